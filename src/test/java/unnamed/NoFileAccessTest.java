/*
 * Starts the MIDlet under a host whose file registry refuses access, and checks that the Info
 * screen with its Exit command appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Enumeration;
import java.util.Map;

import javax.microedition.io.file.FileSystemListener;

import org.junit.Test;
import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;

public class NoFileAccessTest {
	/** A host that refuses the MIDlet file access. */
	public static final class Refusing implements ImplementationInitialization, FileSystemRegistryDelegate, Implementation {
		public void registerImplementation(Map parameters) {
			ImplFactory.register(FileSystemRegistryDelegate.class, this);
		}

		public void notifyMIDletStart() {
		}

		public void notifyMIDletDestroyed() {
		}

		public boolean addFileSystemListener(FileSystemListener listener) {
			return false;
		}

		public boolean removeFileSystemListener(FileSystemListener listener) {
			return false;
		}

		public Enumeration listRoots() {
			throw new SecurityException("no file access");
		}
	}

	@Test
	public void showsTheInfoFormWithExit() throws Exception {
		Phone.card();
		Phone.startHeadset();
		System.setProperty("user.home", Phone.home.getPath());
		// Refusing is the only --impl given, in place of the card file system Phone.start uses;
		// user.home is set just before, as Phone.start does.
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--impl", Refusing.class.getName(),
				"mpob.MpobJavaMIDlet"});
		Phone.waitFor(() -> Phone.midlet() != null && Phone.current() != null, 10000);
		// Exit must be present, or Phone.command fails the test.
		Phone.shows(Strings.infoTitle);
		Phone.command(Strings.exitLabel);
	}
}
