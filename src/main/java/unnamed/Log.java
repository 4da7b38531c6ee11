/*
 * Debug helpers that act only when Strings.debug is set: log appends each string plus a newline to
 * a static buffer, and showInfo shows a two-second info alert over the current screen of the
 * midlet given to setMidlet.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import mpob.MpobJavaMIDlet;

public final class Log {
	public static MpobJavaMIDlet midlet;
	public static String logBuffer="Debug:";
	public static void log(String string)
	{
		if (Strings.debug)
		{
		if (logBuffer==null) logBuffer="@:";
		logBuffer+=string;logBuffer+="\n";
		}
	}
	public static void showInfo(String string)
	{
		if (Strings.debug)
		{
		Displayable currentDisplay;
		if ((currentDisplay=midlet.getCurrentScreen())==null) return;
		Alert errAlert=new Alert("Info:",string,null,AlertType.INFO);
		errAlert.setTimeout(2000);
		midlet.showAlert(errAlert, currentDisplay);
		}
	}
	public static void setMidlet(MpobJavaMIDlet newMidlet){if (Strings.debug) midlet=newMidlet;}
}
