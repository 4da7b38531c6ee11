/*
 * Starts the phone over a three-track card and checks that a canvas other than the player screen
 * shows first. It also checks that the track list holds the card's three files with the default
 * playlist at its first track, and that no file connection is left open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;

public class StartTest {
	@Test
	public void showsTheSplashThenThePlayerWithTheCardsTracks() throws Exception {
		Phone.card("one.mp3", "two.mp3", "more/three.mp3");
		Phone.startHeadset();
		Phone.start();
		assertTrue(Phone.firstScreen instanceof Canvas && Phone.firstScreen != Phone.midlet().mainCanvas);
		Phone.command(Strings.tracksLabel);
		String[] tracks = Phone.items();
		// Sorted, so the order in which folders were read does not matter.
		Arrays.sort(tracks);
		assertEquals("[one.mp3, three.mp3, two.mp3]", Arrays.toString(tracks));
		assertEquals("Default playlist#0", PlaylistManager.getPlaylistName() + "#" + PlaylistManager.getCurrentIndex());
		// the card's folders were listed and closed again
		Object files = ImplFactory.getCGFImplementation("file://localhost/");
		// Reads the emulator's list of open connections by reflection.
		Field open = files.getClass().getDeclaredField("openConnection");
		open.setAccessible(true);
		assertEquals(0, ((java.util.List<?>) open.get(files)).size());
	}
}
