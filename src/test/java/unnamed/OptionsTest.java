/*
 * Drives the options menu and checks what it sets, then walks nextTrack and previousTrack through
 * each play mode with shuffle off and on. The tests share one phone with three tracks, and each
 * sets the options it needs first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
	static PlaylistManager playlist;

	@BeforeClass
	public static void start() throws Exception {
		Phone.card("one.mp3", "two.mp3", "more/three.mp3");
		Phone.startHeadset();
		Phone.start();
		playlist = PlayerCanvas.getPlaylist();
	}

	/**
	 * url == "NoMoreFile" holds only if nextTrack returns the same interned literal; the result is
	 * the new index, or "end".
	 */
	static String next() {
		String url = playlist.nextTrack();
		return url == "NoMoreFile" ? "end" : "" + PlaylistManager.getCurrentIndex();
	}

	@Test
	public void theMenuSetsShufflePlayModeSleepTimerAndToggle() throws Exception {
		Phone.option(0, 0);
		Phone.option(1, 1);
		Phone.option(2, 0);
		Phone.shows(Strings.timerDurationTitle);
		// The fourth duration sets 60 sleep minutes; turning the timer off gives -1.
		Phone.select(3);
		Phone.option(3, 0);
		Phone.shows(Strings.mainMenuTitle);
		assertEquals("[Shuffle(On), Play mode(Repeat one), Sleep timer(On), Clock in background(On)]",
				Arrays.toString(Phone.items()));
		assertEquals(60, PlaylistManager.getSleepMinutes());
		Phone.option(2, 1);
		Phone.option(0, 1);
		Phone.option(3, 1);
		Phone.shows(Strings.mainMenuTitle);
		assertEquals(-1, PlaylistManager.getSleepMinutes());
		assertEquals("[Shuffle(Off), Play mode(Repeat one), Sleep timer(Off), Clock in background(Off)]",
				Arrays.toString(Phone.items()));
	}

	@Test
	public void nextTrackFollowsThePlayModeShuffleAndTheEndIndex() throws Exception {
		// Shuffle off and play once, starting at 1 with end index 1: next gives 2, wraps to 0,
		// then stops at the end index.
		Phone.option(0, 1);
		Phone.option(1, 0);
		PlaylistManager.setCurrentIndex(1);
		PlaylistManager.setEndIndex(1);
		assertEquals("2 0 end", next() + " " + next() + " " + next());
		assertEquals(PlaylistManager.getCurrentFile(), PlaybackEngine.getFileUrl());

		Phone.option(1, 1);
		// Repeat one keeps returning the current track.
		assertEquals("0 0", next() + " " + next());

		Phone.option(1, 2);
		// Repeat all goes on past the end index.
		assertEquals("1 2 0 1", next() + " " + next() + " " + next() + " " + next());

		// previous wraps to the last track, and in play once ends the list there
		Phone.option(1, 0);
		PlaylistManager.setCurrentIndex(0);
		playlist.previousTrack();
		assertEquals("2 0 1 end", PlaylistManager.getCurrentIndex() + " " + next() + " " + next() + " " + next());

		// shuffle: each track once, then the end in play once; round and round in repeat all
		Phone.option(0, 0);
		// With the end at the current track, the two next picks and the current track together
		// cover all three tracks.
		PlaylistManager.setEndIndex(PlaylistManager.getCurrentIndex());
		HashSet<String> seen = new HashSet<>(Arrays.asList(next(), next()));
		seen.add("" + PlaylistManager.getCurrentIndex() + next());
		assertEquals(3, seen.size());
		Phone.option(1, 2);
		String round = next() + next() + next();
		// In repeat all, shuffle repeats the same order of three every round.
		assertEquals(round, next() + next() + next());
	}
}
