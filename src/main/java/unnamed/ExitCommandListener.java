/*
 * Ends the MIDlet when a command whose label equals Strings.exitLabel is chosen: it first releases
 * resources through destroyApp, then tells the platform the MIDlet is destroyed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import mpob.MpobJavaMIDlet;

public final class ExitCommandListener implements CommandListener {
  public MpobJavaMIDlet midlet = null;
  
  public ExitCommandListener(MpobJavaMIDlet m) {
    midlet = m;
  }
  
  public final void commandAction(Command cmd, Displayable screen) {
    // The match is by label text, so any command sharing that label exits.
    if (cmd.getLabel().equals(Strings.exitLabel)) {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
    }
    return;
  }
}
