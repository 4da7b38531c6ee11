/*
 * Plays the card's three tracks from the player screen to a headset chosen once for the whole
 * class, then checks what that headset got: the audio bytes in Phone.received and the AVDTP lines
 * in Phone.headsetLog. All tests share one canvas and one headset connection. Each test starts
 * playback with SELECT from an idle canvas, which the @After wait restores. Keys go in as raw key
 * codes, and each change is awaited by polling canvas.state or PlaylistManager's index rather than
 * by fixed sleeps.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlaybackTest {
	/**
	 * Shared by every test; taken from the started phone before the headset is chosen.
	 */
	static PlayerCanvas canvas;

	static final int LEFT = -3, RIGHT = -4, SELECT = -5;

	@BeforeClass
	public static void chooseTheHeadset() throws Exception {
		// The card must hold the tracks before the phone starts and lists them.
		Phone.card("one.mp3", "two.mp3", "more/three.mp3");
		Phone.startHeadset();
		canvas = Phone.start().mainCanvas;
		Phone.chooseHeadset();
	}

	@After
	public void endsIdle() {
		// Twenty seconds is enough for a whole list to play out, so a test that leaves playback
		// running cannot disturb the next one.
		Phone.waitFor(() -> canvas.state == "idle", 20000);
	}

	static int count(String line) {
		// Counts matches of the regex in the log; split with limit -1 keeps trailing empty pieces,
		// so two matches always give three pieces and a count of 2, even when the log ends in a
		// match.
		return Phone.headsetLog.toString().split(line, -1).length - 1;
	}

	@Test
	public void streamsEachTrackOfTheListInRealTimeAndStopsAtItsEnd() throws Exception {
		// Audio from earlier tests stays in the file, so this test's audio starts at this offset.
		long before = Phone.received.length();
		// Tracks play in list order from this index and wrap at 3.
		int first = PlaylistManager.getCurrentIndex();
		long start = System.currentTimeMillis();
		Phone.key(SELECT);
		Phone.waitFor(() -> canvas.state == "playing", 10000);
		Phone.waitFor(() -> canvas.state == "idle", 20000);
		assertTrue("6 s of audio", System.currentTimeMillis() - start > 5000);

		// the stand-in got each file's frames, from 4 bytes past the first frame header on
		byte[] got = Files.readAllBytes(Phone.received.toPath());
		int at = (int) before;
		for (int k = 0; k < 3; k++) {
			String url = (String) Mp3Browser.getFilePaths().elementAt((first + k) % 3);
			byte[] file = Files.readAllBytes(new File(Phone.home, ".microemulator/filesystem/"
					+ url.substring("file://localhost/".length())).toPath());
			int body = 0;
			// Finds the first frame sync, a 0xFF byte followed by one whose top three bits are
			// set.
			while (!((file[body] & 0xFF) == 0xFF && (file[body + 1] & 0xE0) == 0xE0)) {
				body++;
			}
			// The comparison starts after that frame's 4-byte header, as the received data does.
			body += 4;
			int sent = 0;
			while (at + sent < got.length && body + sent < file.length && got[at + sent] == file[body + sent]) {
				sent++;
			}
			// Up to 1500 bytes at each file's end may go unmatched.
			assertTrue(url + " sent " + sent, sent > file.length - body - 1500);
			at += sent;
		}
		// Every received byte belongs to one of the three files, with nothing extra after them.
		assertEquals(got.length, at);
		assertTrue(Phone.headsetLog.toString(), Phone.headsetLog.indexOf("RECONFIGURE accepted: MPEG-1,2 Audio 21010020") > 0);
		// Matches any stream summary with a nonzero error count.
		assertEquals(0, count(", [1-9][0-9]* RTP errors"));
	}

	@Test
	public void pausesAndResumes() throws Exception {
		Phone.key(SELECT);
		Phone.waitFor(() -> canvas.state == "playing", 10000);
		Phone.key(SELECT);
		Phone.waitFor(() -> canvas.state == "paused", 5000);
		int suspended = count("SUSPEND accepted");
		long size = Phone.received.length();
		Thread.sleep(500);
		// While paused, no media arrives for 500 ms.
		assertEquals(size, Phone.received.length());
		int started = count("START accepted");
		Phone.key(SELECT);
		Phone.waitFor(() -> canvas.state == "playing", 5000);
		Phone.waitFor(() -> Phone.received.length() > size, 5000);
		// Resuming must send exactly one START.
		assertEquals(started + 1, count("START accepted"));
		assertTrue(suspended > 0);
	}

	@Test
	public void nextAndPreviousWhilePlayingThenTheListEnds() throws Exception {
		Phone.key(SELECT);
		Phone.waitFor(() -> canvas.state == "playing", 10000);
		Phone.key(RIGHT);
		Phone.key(SELECT);
		Phone.waitFor(() -> PlaylistManager.getCurrentIndex() == 1, 5000);
		Phone.key(LEFT);
		Phone.key(LEFT);
		Phone.key(SELECT);
		Phone.waitFor(() -> PlaylistManager.getCurrentIndex() == 0, 5000);
		assertEquals("playing", canvas.state);
		assertEquals(PlaylistManager.getCurrentFile(), PlaybackEngine.getFileUrl());
		Phone.key(RIGHT);
		Phone.key(RIGHT);
		Phone.key(SELECT);
		Phone.waitFor(() -> PlaylistManager.getCurrentIndex() == 1, 5000);
		Phone.key(SELECT);
		Phone.waitFor(() -> PlaylistManager.getCurrentIndex() == 2, 5000);
		// Taken while the last track plays, so the count below shows a CLOSE when the list ends.
		int closed = count("CLOSE accepted");
		// play once: past the last track the stream ends
		Phone.key(SELECT);
		Phone.waitFor(() -> canvas.state == "idle", 5000);
		assertEquals(closed + 1, count("CLOSE accepted"));
		Phone.key(LEFT);
	}

	@Test
	public void anSbcFilesPacketsHoldItsFramesFromTheFirstOn() throws Exception {
		// SBC frames of 83 bytes: 44.1 kHz, 16 blocks, joint stereo, 8 subbands, bitpool 35
		byte[] sbc = new byte[700];
		// Counting filler bytes make any shift in the payload show up in the comparison.
		for (int i = 0; i < sbc.length; i++) {
			sbc[i] = (byte) i;
		}
		sbc[0] = (byte) 0x9C;
		sbc[1] = (byte) 0xBD;
		sbc[2] = 35;
		Files.write(new File(Phone.home, ".microemulator/filesystem/card/music/tone.sbc").toPath(), sbc);
		SbcMp3Reader reader = new SbcMp3Reader(PlayerCanvas.getPlaylist());
		reader.selectFile("file://localhost/card/music/tone.sbc");
		assertTrue(reader.findPlayableFile(2, true));
		assertEquals(0, reader.openFile());
		// 672 bytes, the headset's MTU.
		byte[] packet = new byte[672];
		int[] length = new int[1];
		reader.readPacket(packet, length);
		reader.closeStreams();
		// 13 bytes come before the frames, the amount the headset skips for SBC. Seven 83-byte
		// frames take 581 bytes, so 594 in all fit in 672, while eight (13 + 664 = 677) do not.
		assertEquals(13 + 7 * 83, length[0]);
		assertArrayEquals(Arrays.copyOf(sbc, 7 * 83), Arrays.copyOfRange(packet, 13, length[0]));
	}
}
