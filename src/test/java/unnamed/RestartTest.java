/*
 * Runs one start with a headset whose name has a non-ASCII letter, sets options, plays the second
 * track and exits. It then checks that the report of the next start has the same headset title,
 * playlist position and options.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class RestartTest {
	@Test
	public void exitSavesTheHeadsetPlaylistTrackAndOptionsForTheNextStart() throws Exception {
		Phone.card("one.mp3", "two.mp3", "more/three.mp3");
		// a headset whose name is not ASCII
		Path settings = Files.createTempFile("headset", ".properties");
		// The replacement is a properties-file escape, so the settings loader reads ö in the name.
		Files.write(settings, new String(Files.readAllBytes(Paths.get("stubs/headset.properties")))
				.replace("=MPOB Headset", "=Kopfh\\u00F6rer").getBytes());
		Phone.startHeadset("bluecove.emulator.properties=" + settings);
		PlayerCanvas canvas = Phone.start().mainCanvas;
		Phone.chooseHeadset();
		assertEquals("Kopfh\u00F6rer(00AA)", canvas.getTitle());

		Phone.option(0, 0);
		Phone.option(1, 2);
		Phone.option(2, 0);
		Phone.shows(Strings.timerDurationTitle);
		// Chooses the second timer duration.
		Phone.select(1);
		Phone.shows(Strings.mainMenuTitle);
		Phone.command(Strings.backLabel);
		Phone.player();

		Phone.command(Strings.tracksLabel);
		Phone.items();
		// The second track, so the saved position is #1.
		Phone.select(1);
		Phone.waitFor(() -> canvas.state == "playing", 10000);
		Phone.command(Strings.exitLabel);

		String shown = Phone.restart();
		assertTrue(shown, shown.contains("title=Kopfh\u00F6rer(00AA)"));
		// found again, the remembered headset is listed as such, not indented like the others
		assertTrue(shown, shown.contains("found=[Kopfh\u00F6rer(00AA)]"));
		assertTrue(shown, shown.contains("playlist=Default playlist#1"));
		assertTrue(shown, shown.contains("options=[Shuffle(On), Play mode(Repeat all), Sleep timer(On), Clock in background(Off)]"));
	}
}
