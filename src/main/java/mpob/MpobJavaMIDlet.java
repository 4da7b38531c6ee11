/*
 * Boots the application through two background threads: one optionally paints a splash screen and
 * raises splashDone once it has painted, the other waits for that flag, builds the player canvas,
 * logging and idle timer, then shows the canvas. The static flags splashDone and initialized carry
 * this handshake between the threads. After startup the class routes screen changes through the
 * Display and passes lifecycle callbacks on to the idle timer and the canvas.
 */
package mpob;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ExitCommandListener;
import unnamed.DebugLog;
import unnamed.IdleTimer;
import unnamed.Log;
import unnamed.Strings;
import unnamed.PlayerCanvas;

public class MpobJavaMIDlet extends MIDlet {
  
  private Display display;
  public PlayerCanvas mainCanvas;
  private IdleTimer idleTimer;
  public boolean idleMessageShown = false;
  private static String platform;
  private static boolean sonyEricssonDevice;
  private static boolean splashDone;
  private static boolean initialized;
  public boolean paused = false;
  
  public MpobJavaMIDlet() {
    display = Display.getDisplay(this);
    platform = System.getProperty("microedition.platform");
    // The null check covers devices that report no platform property, which then count as not
    // matching.
    sonyEricssonDevice = platform != null && platform.startsWith("SonyEricsson");
    
    if (Strings.showSplash) {
      new Thread() {
        public final MpobJavaMIDlet midlet;
        
        {
          midlet = MpobJavaMIDlet.this;
        }
        
        public final void run() {
          Canvas c = new Canvas() {
            public final void paint(Graphics g) {
              int w = getWidth();
              int h = getHeight();
              g.setColor(255, 255, 255);
              g.fillRect(0, 0, w, h);
              
              // The margins are rounded fractions of the screen size; for example, a 240x320
              // screen gives mx = (int)(7.2 + 0.5) = 7 and my = (int)(48 + 0.5) = 48, so the outer
              // frame is 226x224 and the inner frame sits 2 pixels inside it.
              int mx = (int) (w * 0.030000000000000001D + 0.5D);
              int my = (int) (h * 0.15D + 0.5D);
              g.setColor(0, 0, 0);
              g.drawRect(mx, my, w - (mx * 2), h - (my * 2));
              g.setColor(200, 200, 255);
              g.drawRect(mx + 2, my + 2, w - (mx * 2) - 4, h - (my * 2) - 4);
              
              g.setColor(0, 0, 0);
              Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
              g.setFont(font1);
              int tx = mx + 5;
              // The first line is placed above the vertical centre so the three lines group around
              // it; with h = 320 and a font height of 16, ty = 160 - 16 - 8 - 8 = 128, and the
              // next lines land at 147 and 166.
              int ty = (h / 2) - font1.getHeight() - 3 - 5 - (font1.getHeight() / 2);
              g.drawString(Strings.splashLine1, tx, ty, Graphics.TOP | Graphics.LEFT);
              
              int ix = w - (mx + 3);
              int iy = mx + 10;
              // The image is reloaded on every paint, and a missing resource is ignored so the
              // text still draws and the splash still completes.
              try {
                g.drawImage(Image.createImage("/JavaPowered.png"), ix, iy, Graphics.TOP | Graphics.RIGHT);
              } catch (IOException ignored) { }
              
              ty = ty + font1.getHeight() + 3;
              g.drawString(Strings.splashLine2, tx, ty, Graphics.TOP | Graphics.LEFT);
              ty = ty + font1.getHeight() + 3;
              g.drawString(Strings.splashLine3, tx, ty, Graphics.TOP | Graphics.LEFT);
              // The flag is set only after a full paint, so the init thread cannot replace the
              // splash before it has appeared at least once.
              setSplashDone(true);
            }
          };
          
          Display d = getDisplay(midlet);
          d.setCurrent(c);
          c.repaint();
          // This keeps the splash thread alive, yielding, until initServices has finished.
          while (!MpobJavaMIDlet.isInitialized()) {
            Thread.yield();
          }
        }
      }.start();
    } else {
      // Without a splash the init thread has nothing to wait for, so the flag is set at once.
      splashDone = true;
    }
    
    new Thread() {
      public final MpobJavaMIDlet midlet;
      
      {
        midlet = MpobJavaMIDlet.this;
      }
      
      public final void run() {
        // The thread spins until the splash canvas has painted, or immediately if the splash was
        // skipped.
        while (!isSplashDone()) {
          Thread.yield();
        }
        // Init must run before showMain, because mainCanvas is null until initServices creates it.
        MpobJavaMIDlet.runInit(midlet);
        midlet.showMain();
      }
    }.start();
  }
  
  /**
   * Runs on the init thread; initialized is set last, so the splash thread stops waiting only once
   * every service exists.
   */
  private void initServices() {
    mainCanvas = new PlayerCanvas(this);
    Log.setMidlet(this);
    DebugLog.install(this);
    DebugLog.attachListener();
    idleTimer = new IdleTimer(this);
    idleTimer.restart();
    initialized = true;
  }
  
  public final void showInfoForm() {
    Form form = new Form(Strings.infoTitle);
    Command cmd = new Command(Strings.exitLabel, Command.OK, 1);
    form.addCommand(cmd);
    // The form's single command carries the exit label that the listener matches, so choosing it
    // ends the MIDlet.
    form.setCommandListener(new ExitCommandListener(this));
    StringItem msg = new StringItem(null, Strings.infoText);
    msg.setLayout(Item.LAYOUT_VCENTER);
    form.append(msg);
    showScreen(form);
  }
  
  public final void startApp() throws MIDletStateChangeException {
    paused = false;
    // startApp can arrive before the init thread has created the timer, hence the null check.
    if (idleTimer != null) {
      idleTimer.restart();
    }
  }
  
  public final void pauseApp() {
    paused = true;
    holdIdleTimer();
  }
  
  public final void destroyApp(boolean unconditional) {
    paused = true;
    if (mainCanvas != null) {
      mainCanvas.releaseResources();
    }
    if (idleTimer != null) {
      idleTimer.cancel();
    }
  }
  
  public final void showMain() {
    display.setCurrent(mainCanvas);
  }
  
  public final void holdIdleTimer() {
    if (idleTimer != null) {
      idleTimer.hold();
    }
  }
  
  public final void restartIdleTimer() {
    if (idleTimer != null) {
      idleTimer.restart();
    }
  }
  
  /**
   * This needs init to have run, since mainCanvas is used without a null check.
   */
  public final void showIdleMessage() {
    idleMessageShown = true;
    mainCanvas.showPlayingCommands();
    mainCanvas.showMessage(Strings.errorMessage);
  }
  
  public final void showScreen(Displayable screen) {
    display.setCurrent(screen);
  }
  
  public final void showAlert(Alert alert, Displayable next) {
    display.setCurrent(alert, next);
  }
  
  public final Displayable getCurrentScreen() {
    return display.getCurrent();
  }
  
  public final boolean isMainShowing() {
    if (display.getCurrent() == mainCanvas) {
      return true;
    }
    return false;
  }
  
  public final boolean flashBacklight(int duration) {
    return display.flashBacklight(duration);
  }
  
  public static boolean isSonyEricsson() {
    return sonyEricssonDevice;
  }
  
  /**
   * Called from the splash canvas paint to release the init thread.
   */
  public static void setSplashDone(boolean flag) {
    MpobJavaMIDlet.splashDone = flag;
  }
  
  public static Display getDisplay(MpobJavaMIDlet m) {
    return m.display;
  }
  
  public static boolean isInitialized() {
    return initialized;
  }
  
  public static boolean isSplashDone() {
    return splashDone;
  }
  
  public static void runInit(MpobJavaMIDlet m) {
    m.initServices();
  }
}
