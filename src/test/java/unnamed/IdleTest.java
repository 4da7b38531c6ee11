package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdleTest {
	@Test
	public void withTheTimerOnTheMessageScreenComesAndGoesByItself() throws Exception {
		Phone.card("one.mp3");
		Phone.startHeadset();
		PlayerCanvas canvas = Phone.start().mainCanvas;
		Phone.option(2, 0);
		Phone.shows(Strings.timerDurationTitle);
		Phone.select(0);
		Phone.shows(Strings.mainMenuTitle);
		Phone.command(Strings.back);
		Phone.player();
		Phone.waitFor(() -> Phone.current() == canvas.messageCanvas, 30000);
		assertEquals(Strings.errorMessage, canvas.messageCanvas.message);
		Phone.waitFor(() -> Phone.current() == canvas, 10000);
		Phone.command(Strings.browseLabel);
	}
}
