/*
 * Keeps a debug text log and shows info alerts for the MIDlet. Messages are appended to one static
 * string only while Strings.debugEnabled is set, and showLog copies that string into a single
 * shared form and makes it current. install must run first, because every alert and display call
 * goes through the stored MIDlet. attachListener then routes the form's commands to the MIDlet's
 * main canvas, so that canvas must already exist.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import mpob.MpobJavaMIDlet;

public final class DebugLog {
	/**
	 * Null until install is called; the alert, log and listener methods all dereference it.
	 */
	private static MpobJavaMIDlet midlet = null;

	/**
	 * Grows by one line per log call and is reset only by clearLog.
	 */
	private static String logText = "Debug:";

	private static final Form debugForm = new Form(Strings.debugFormTitle);

	public static final Command debugCommand = new Command(
			Strings.debugCommandLabel, Command.OK, 1);

	public static void install(MpobJavaMIDlet parentMidlet) {
		midlet = parentMidlet;
		debugForm.addCommand(debugCommand);

		debugForm.addCommand(PlayerCanvas.clearDebugCommand);
	}

	public static void attachListener() {
		debugForm.setCommandListener(midlet.mainCanvas);
	}

	/**
	 * Does nothing when the MIDlet reports no current screen, so an alert always has a screen to
	 * return to.
	 */
	public static void showAlert(String message, int timeout) {
		Displayable current = midlet.getCurrentScreen();
		if (current == null)
			return;

		Alert alert = new Alert(Strings.alertTitle, message, null,
				AlertType.INFO);
		alert.setTimeout(timeout);
		midlet.showAlert(alert, current);
	}

	public static void showAlertOn(String Message, int timeout, Displayable d) {
		if (d == null)
			return;

		Alert alert = new Alert(Strings.alertTitle, Message, null,
				AlertType.INFO);
		alert.setTimeout(timeout);
		midlet.showAlert(alert, d);
	}

	public static void showTypedAlert(String title, String message,
			AlertType type, int timeout) {
		Displayable current = midlet.getCurrentScreen();
		if (current == null)
			return;

		Alert alert = new Alert(title, message, null, type);
		alert.setTimeout(timeout);
		midlet.showAlert(alert, current);
	}

	public static void log(String message) {
		if (Strings.debugEnabled) {
			logText += "\n";
			logText += message;
		}
	}

	public static void showLog() {
		if (Strings.debugEnabled) {
			// Empties the form first so repeated calls show the log once instead of stacking
			// copies.
			debugForm.deleteAll();
			debugForm.append(logText);
			Display display = Display.getDisplay(midlet);
			display.setCurrent(debugForm);
		}
	}

	public static void clearLog() {
		if (Strings.debugEnabled) {
			debugForm.deleteAll();
			logText = "Debug:";
		}
	}
}
