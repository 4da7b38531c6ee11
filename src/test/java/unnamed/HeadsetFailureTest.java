package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HeadsetFailureTest {
	static PlayerCanvas canvas;

	@BeforeClass
	public static void startWithARefusingHeadset() throws Exception {
		Phone.card("one.mp3");
		Phone.startHeadset("headset.refuse=true");
		canvas = Phone.start().mainCanvas;
	}

	@Test
	public void stopCancelsTheSearch() throws Exception {
		Phone.command(Strings.browseLabel);
		Phone.shows(Strings.DEFAULT_TITLE);
		Phone.command(Strings.START_LABEL);
		Phone.command(Strings.STOP_LABEL);
		// the inquiry takes 3 s: past it, a search left running would have listed the headset
		Thread.sleep(5000);
		assertEquals(0, Phone.items().length);
		Phone.command(Strings.BACK_LABEL);
		Phone.waitFor(() -> Phone.current() == canvas, 5000);
	}

	@Test
	public void aRefusedStreamEndsIdleWithTheAlert() throws Exception {
		// The signalling channel opens, so the refusal comes after it and gives refusedMessage.
		Phone.chooseHeadset();
		Phone.key(-5);
		assertEquals(Strings.refusedMessage, Phone.alert());
		assertEquals("idle", canvas.state);
		Phone.waitFor(() -> Phone.current() == canvas, 5000);
	}

	@Test
	public void aHeadsetThatIsNotThereEndsIdleWithTheAlert() throws Exception {
		// An address no emulated radio answers makes the first L2CAP open fail, giving
		// connectFailedMessage instead.
		canvas.setHeadset("0B1CE00000BB", "Gone");
		Phone.key(-5);
		assertEquals(Strings.connectFailedMessage, Phone.alert());
		assertEquals("idle", canvas.state);
		Phone.waitFor(() -> Phone.current() == canvas, 5000);
	}
}
