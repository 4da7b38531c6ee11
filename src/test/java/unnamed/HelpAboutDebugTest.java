/*
 * Walks Help, About and the debug log from the player screen, each returning there by its back
 * command.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpAboutDebugTest {
	/**
	 * The first item's text, or empty once the form has been cleared.
	 */
	static String text() {
		Form form = (Form) Phone.current();
		return form.size() == 0 ? "" : ((StringItem) form.get(0)).getText();
	}

	@Test
	public void helpAboutAndTheDebugLogOpenAndGoBack() throws Exception {
		Phone.card("one.mp3");
		Phone.startHeadset();
		PlayerCanvas canvas = Phone.start().mainCanvas;
		Phone.command(Strings.helpLabel);
		Phone.shows("Help");
		assertEquals(Strings.helpText, text());
		Phone.command(Strings.backLabel);
		Phone.player();

		Phone.command(Strings.aboutLabel);
		Phone.waitFor(() -> Phone.current() instanceof SplashCanvas, 5000);
		Phone.command(Strings.backLabel);
		Phone.player();

		Phone.command("Debuglist");
		Phone.shows(Strings.debugFormTitle);
		// The log's last line is the idle state the player screen was last set to.
		assertTrue(text(), text().startsWith("Debug:") && text().endsWith("\nidle"));
		Phone.command("ClearDebugInfo");
		// Clearing empties the form rather than leaving an empty item.
		Phone.waitFor(() -> ((Form) Phone.current()).size() == 0, 5000);
		Phone.command(Strings.mainLabel);
		Phone.player();
	}
}
