package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import mpob.MpobJavaMIDlet;

/**
 * MPOB in MicroEmulator, headless, used as a person would: MP3 files on the
 * card, the headset stand-in on the emulated radio, keys and commands.
 */
final class Phone {
	static File home;

	static Process headset;

	static final StringBuffer headsetLog = new StringBuffer();

	static File received;

	static Displayable firstScreen;

	/** A fresh phone home with these test files (src/test/resources/card) on its card. */
	static void card(String... files) throws IOException {
		// A new temporary home each call, so no files or records carry over between tests.
		home = Files.createTempDirectory("phone").toFile();
		File card = new File(home, ".microemulator/filesystem/card/music");
		card.mkdirs();
		for (String f : files) {
			File target = new File(card, f);
			target.getParentFile().mkdirs();
			// Looked up by file name only: "more/three.mp3" copies three.mp3 into a subfolder.
			try (InputStream in = Phone.class.getResourceAsStream("/card/" + new File(f).getName())) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Starts the headset stand-in in its own VM and points this VM's Bluetooth at its radio. */
	static void startHeadset(String... settings) throws Exception {
		int port;
		// Port 0 lets the system pick a free port; closing it leaves the port for the headset
		// process.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		received = File.createTempFile("received", ".mp3");
		java.util.List<String> cmd = new java.util.ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Dheadset.port=" + port);
		cmd.add("-Dheadset.out=" + received);
		for (String s : settings) {
			cmd.add("-D" + s);
		}
		cmd.add("headset.Headset");
		// Output merged and read on a daemon thread, so the process doesn't block on a full pipe.
		headset = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(headset.getInputStream()));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					headsetLog.append(line).append('\n');
				}
			} catch (IOException e) {
				// the stand-in ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The headset process prints "headset ready" once its radio is up.
		waitFor(() -> headsetLog.indexOf("headset ready") >= 0, 20000);
		// Ends the headset process when this VM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(headset::destroy));
		// BlueCove's emulator stack reaches the headset's radio through an RMI registry on that
		// port; psm_minimum_off lifts the JSR-82 minimum PSM, so 0x19 can be used.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
		System.setProperty("bluecove.jsr82.psm_minimum_off", "true");
	}

	/** Starts the MIDlet as the host does and waits for the player screen. */
	static MpobJavaMIDlet start() {
		System.setProperty("user.home", home.getPath());
		org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "--appclassloader", "system",
				"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "mpob.MpobJavaMIDlet"});
		// The first screen shown is kept in firstScreen.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MpobJavaMIDlet && (firstScreen = current()) != null, 20000);
		// headless, the host drops a repaint asked for before the MIDlet is registered: the screen paints
		waitFor(() -> {
			paint();
			return midlet().mainCanvas != null;
		}, 20000);
		player();
		return midlet();
	}

	/** Browse and Start, until the search has found the headset. */
	static void searchHeadsets() throws Exception {
		command(Strings.browseLabel);
		shows(Strings.DEFAULT_TITLE);
		command(Strings.START_LABEL);
		// One headset listed and the list title back: the search has ended.
		waitFor(() -> items().length == 1 && title().equals(Strings.DEFAULT_TITLE), 20000);
	}

	/** Browse, Start, and pick the headset that the search finds. */
	static void chooseHeadset() throws Exception {
		searchHeadsets();
		select(0);
		player();
	}

	/** From the player screen: Options, an entry of the options menu, a choice in its own menu. */
	static void option(int entry, int choice) throws Exception {
		// showMain first, so this works from any screen.
		midlet().showMain();
		player();
		command(Strings.optionsLabel);
		shows(Strings.mainMenuTitle);
		select(entry);
		// The submenu is open once the title is no longer the options menu's.
		waitFor(() -> !Strings.mainMenuTitle.equals(title()), 5000);
		select(choice);
	}

	/**
	 * Starts the phone again in a new VM, on the same card and records, and returns what it shows;
	 * given a playlist, the phone then uses Clear list on its view.
	 */
	static String restart(String... clear) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// The new VM gets the same Bluetooth settings, so it reaches the same headset process.
		for (String p : new String[] {"bluecove.stack", "bluecove.emu.rmiRegistryHost", "bluecove.emu.rmiRegistryPort",
				"bluecove.jsr82.psm_minimum_off", "file.encoding"}) {
			cmd.add("-D" + p + "=" + System.getProperty(p));
		}
		cmd.add("unnamed.Phone");
		cmd.add(home.getPath());
		cmd.addAll(java.util.Arrays.asList(clear));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child can't block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		p.waitFor();
		return out;
	}

	/** The restarted phone: prints its player title, the headsets a search finds, playlist, track and options. */
	public static void main(String[] args) throws Exception {
		home = new File(args[0]);
		try {
			start();
			System.out.println("title=" + current().getTitle());
			if (current().getTitle() != null) {
				searchHeadsets();
				System.out.println("found=" + java.util.Arrays.toString(items()));
				command(Strings.BACK_LABEL);
				player();
			}
			System.out.println("playlist=" + PlaylistManager.getPlaylistName() + "#" + PlaylistManager.getCurrentIndex());
			command(Strings.optionsLabel);
			shows(Strings.mainMenuTitle);
			System.out.println("options=" + java.util.Arrays.toString(items()));
			if (args.length > 1) {
				PlaylistsTest.playlists();
				// args[1] names the playlist to open and clear.
				select(java.util.Arrays.asList(items()).indexOf(args[1]));
				shows(args[1]);
				command(Strings.clearListLabel);
				dismissAny();
				settle();
				System.out.println("cleared=" + items().length + " tracks, playlist="
						+ PlaylistManager.getPlaylistName() + "#" + PlaylistManager.getCurrentIndex());
			}
		} catch (Throwable e) {
			// a phone that does not start: its threads would keep this VM, and restart(), waiting
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	static MpobJavaMIDlet midlet() {
		return (MpobJavaMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static String title() {
		return current().getTitle();
	}

	/** The text of the alert on screen, waiting for one to come up. */
	static String alert() {
		waitFor(() -> current() instanceof Alert, 5000);
		return ((Alert) current()).getString();
	}

	/** Checks the alert on screen and waits for it to go, pressing Done where it waits for that. */
	static void dismiss(String text) {
		assertEquals(text, alert());
		Alert a = (Alert) current();
		// Only an alert with no timeout waits for Done; a timed one goes by itself.
		if (a.getTimeout() == Alert.FOREVER) {
			display().commandAction(Alert.DISMISS_COMMAND, a);
		}
		waitFor(() -> !(current() instanceof Alert), 5000);
		settle();
	}

	/**
	 * After a screen change and an alert asked for at once (a track picked with
	 * no headset chosen): the host shows the one it takes last.
	 */
	static void dismissAny() {
		settle();
		if (current() instanceof Alert) {
			dismiss(((Alert) current()).getString());
		}
	}

	/** Lets the screen changes asked for so far take place. */
	static void settle() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses the key and lets the screen paint, as the phone does. */
	static void key(int code) {
		// A press and a release, as one key stroke on the phone.
		display().keyPressed(code);
		display().keyReleased(code);
		settle();
		paint();
	}

	static void paint() {
		// Headless there is no screen, so it paints onto a 240x320 image.
		display().paint(Image.createImage(240, 320).getGraphics());
	}

	/** Picks the command of that label on the current screen. */
	static void command(String label) throws Exception {
		Displayable d = current();
		// Displayable keeps its commands private, so they are reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				display().commandAction((Command) c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Selects a list item and presses select on it. */
	static void select(int index) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		// List's private select command; firing it acts as pressing select on the item.
		java.lang.reflect.Field sel = List.class.getDeclaredField("selCommand");
		sel.setAccessible(true);
		display().commandAction((Command) sel.get(list), list);
	}

	/** Waits for the player screen. */
	static void player() {
		waitFor(() -> current() == midlet().mainCanvas, 5000);
	}

	/** Waits for the screen of that title. */
	static void shows(String title) {
		waitFor(() -> title.equals(current().getTitle()), 5000);
	}

	static String[] items() {
		waitFor(() -> current() instanceof List, 5000);
		List list = (List) current();
		String[] s = new String[list.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = list.getString(i);
		}
		return s;
	}

	static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// Fails the test once the time is up; the condition is checked at least once first.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
