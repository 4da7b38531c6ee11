/*
 * Turns on the sleep timer's first duration and checks that the player screen stays for 18 s. It
 * then jumps the idle count past 15 minutes and expects the message screen to come and go by
 * itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import mpob.MpobJavaMIDlet;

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
		Phone.command(Strings.backLabel);
		Phone.player();
		// 15 minutes, not 15 seconds
		for (long end = System.currentTimeMillis() + 18000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			assertEquals(canvas, Phone.current());
		}
		// past 15 minutes idle on the player screen
		Field timer = MpobJavaMIDlet.class.getDeclaredField("idleTimer");
		timer.setAccessible(true);
		Field idle = IdleTimer.class.getDeclaredField("idleSeconds");
		idle.setAccessible(true);
		idle.setInt(timer.get(Phone.midlet()), 15 * 60);
		Phone.waitFor(() -> Phone.current() == canvas.messageCanvas, 5000);
		// The message screen shows errorMessage, then returns to the player within 10 s.
		assertEquals(Strings.errorMessage, canvas.messageCanvas.message);
		Phone.waitFor(() -> Phone.current() == canvas, 10000);
		Phone.command(Strings.browseLabel);
	}
}
