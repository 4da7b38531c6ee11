package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RestartTest {
	@Test
	public void exitSavesTheHeadsetPlaylistTrackAndOptionsForTheNextStart() throws Exception {
		Phone.card("one.mp3", "two.mp3", "more/three.mp3");
		Phone.startHeadset();
		PlayerCanvas canvas = Phone.start().mainCanvas;
		Phone.chooseHeadset();
		assertEquals("MPOB Headset(00AA)", canvas.getTitle());

		Phone.option(0, 0);
		Phone.option(1, 2);
		Phone.option(2, 0);
		Phone.shows(Strings.timerDurationTitle);
		Phone.select(1);
		Phone.shows(Strings.mainMenuTitle);
		Phone.command(Strings.backLabel);
		Phone.player();

		Phone.command(Strings.tracksLabel);
		Phone.items();
		Phone.select(1);
		Phone.waitFor(() -> canvas.state == "playing", 10000);
		Phone.command(Strings.exitLabel);

		String shown = Phone.restart();
		assertTrue(shown, shown.contains("title=MPOB Headset(00AA)"));
		assertTrue(shown, shown.contains("playlist=Default playlist#1"));
		assertTrue(shown, shown.contains("options=[Shuffle(On), Play mode(Repeat all), Sleep timer(On), Clock in background(Off)]"));
	}
}
