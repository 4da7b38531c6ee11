/*
 * Puts seven MP3 files on the card, starts the phone once, and checks track selection and the
 * metadata Mp3File reads. The metadata checks cover tag titles in several encodings, durations
 * from Xing or Info tags, and the fallback for a file with no frame header. indexOf and info go
 * from the player screen each time, so no test depends on the screen the one before left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class TracksTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.card("one.mp3", "two.mp3", "more/three.mp3", "utf16.mp3", "vbr.mp3", "vbr22k.mp3", "khz32.mp3");
		Phone.startHeadset();
		Phone.start();
	}

	static int indexOf(String track) throws Exception {
		Phone.midlet().showMain();
		Phone.player();
		Phone.command(Strings.tracksLabel);
		// Gives -1 when the track is not listed.
		return Arrays.asList(Phone.items()).indexOf(track);
	}

	static String info(String track) throws Exception {
		int index = indexOf(track);
		((List) Phone.current()).setSelectedIndex(index, true);
		Phone.command(Strings.infoLabel);
		Phone.shows(Strings.infoTitle);
		Form form = (Form) Phone.current();
		String text = "";
		for (int i = 0; i < form.size(); i++) {
			// Each item ends in a newline, so the joined text has one line per field.
			text += ((StringItem) form.get(i)).getText();
		}
		Phone.command(Strings.listLabel);
		return text;
	}

	@Test
	public void aTrackPlayedFromTheListIsTheCurrentTrack() throws Exception {
		int three = indexOf("three.mp3");
		Phone.select(three);
		Phone.dismissAny();
		// The current index equals the track's position in the list.
		assertEquals("Default playlist#" + three, PlaylistManager.getPlaylistName() + "#" + PlaylistManager.getCurrentIndex());
		assertEquals("three.mp3", PlaylistManager.getTitle());
		assertEquals(PlaylistManager.getCurrentFile(), PlaybackEngine.getFileUrl());
	}

	@Test
	public void infoShowsTheId3v2OrId3v1TagsOrTheFileName() throws Exception {
		assertEquals("Title: First Song\nArtist: Tester\nAlbum: Tones\n", info("one.mp3"));
		assertEquals("Title: \u4f60\u597d\nArtist: Tester\nAlbum: Tones\n", info("two.mp3"));
		// With no tags, the title comes from the file name and artist and album read Unknown.
		assertEquals("Title: three.mp3\nArtist: Unknown\nAlbum: Unknown\n", info("three.mp3"));
		// UTF-16 texts, their byte-order mark FF FE looking like a frame sync before the first frame
		String[] utf16 = info("utf16.mp3").split("\n");
		assertTrue(utf16[0], utf16[0].endsWith("Morning Tune") && utf16[1].endsWith("Anna Field") && utf16[2].endsWith("Test Album"));
		// The byte-order mark must not be taken for the first frame; the file lasts 1 s.
		assertEquals(1, new Mp3File("file://localhost/card/music/utf16.mp3").durationSeconds);
		// an ID3v1 text ending in a byte of 161 or above with no second byte: Latin-1, and GB2312 cut short
		assertEquals("Caf\u00e9", id3v1Title(new byte[] {'C', 'a', 'f', (byte) 0xE9}));
		// C4 E3 and BA C3 decode as GB2312 pairs, and the lone A1 falls back to Latin-1.
		assertEquals("\u4f60\u597d\u00a1", id3v1Title(new byte[] {(byte) 0xC4, (byte) 0xE3, (byte) 0xBA, (byte) 0xC3, (byte) 0xA1}));
	}

	/** The title of two.mp3 (GB2312 ID3v1, no ID3v2) with these bytes for its ID3v1 title. */
	static String id3v1Title(byte[] title) throws Exception {
		byte[] file = Files.readAllBytes(Paths.get(Phone.home.getPath(), ".microemulator/filesystem/card/music/two.mp3"));
		// The ID3v1 tag is the last 128 bytes, "TAG" and then the 30-byte title, so the title
		// starts at length - 125.
		System.arraycopy(title, 0, file, file.length - 125, title.length);
		Files.write(Paths.get(Phone.home.getPath(), ".microemulator/filesystem/card/music/title.mp3"), file);
		// title.mp3 is overwritten on each call.
		return new Mp3File("file://localhost/card/music/title.mp3").title;
	}

	@Test
	public void aFileTakesItsLengthFromItsXingOrInfoTag() throws Exception {
		// lame -V 9, 2 s: MPEG-1 44.1 kHz and MPEG-2 22.05 kHz, both stereo
		assertEquals(2, new Mp3File("file://localhost/card/music/vbr.mp3").durationSeconds);
		assertEquals(2, new Mp3File("file://localhost/card/music/vbr22k.mp3").durationSeconds);
		// lame -b 40 -m m --resample 32, 2 s: its Info tag counts 57 frames of 36 ms
		assertEquals(2, new Mp3File("file://localhost/card/music/khz32.mp3").durationSeconds);
	}

	@Test
	public void aFileWithNoFrameHeaderIsNamedByItsFileName() throws Exception {
		try (FileOutputStream out = new FileOutputStream(Phone.home + "/.microemulator/filesystem/card/music/notes.mp3")) {
			out.write("not an MP3 at all".getBytes());
		}
		Mp3File notes = new Mp3File("file://localhost/card/music/notes.mp3");
		// The fields are joined by slashes into one string, so a single assertion checks all
		// three: the default title first, then the file name, then a zero duration.
		assertEquals(Strings.defaultTitle + "/notes.mp3/0", notes.title + "/" + notes.artist + "/" + notes.durationSeconds);
	}
}
