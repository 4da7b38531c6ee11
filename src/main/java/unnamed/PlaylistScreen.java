/*
 * Lets the user list, create, delete, open and load playlists, each kept as its own MIDP record
 * store named "PL:" plus the playlist name. All of its state is static: the constructor fills the
 * shared list and wires the commands, and the other methods work on that shared state.
 * commandAction dispatches on currentScreen, which showPlaylists, showNameInput and the delete
 * confirmation set, and it matches commands by their label text. Opening a playlist for editing
 * goes through PlaylistScreen2. Loading one for playback goes through PlaylistManager and the main
 * canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import mpob.MpobJavaMIDlet;

/**
 * This class shows a GUI for playlist management
 */
public final class PlaylistScreen implements CommandListener {
	private static MpobJavaMIDlet midlet;

	private static PlaylistManager manager = null;

	// ///////////////////
	// SCREEN NAVIGATION
	// ///////////////////

	// name of the screen currently shown
	public static String currentScreen = null;

	// ////////////////
	// PLAYLISTS LIST
	// ////////////////

	// number of playlists
	private static int playlistCount;

	/**
	 * Shows playlist names without the "PL:" prefix. When there are none, it holds a single
	 * placeholder entry labelled with the new-playlist text.
	 */
	private static final List playlistList = new List(Strings.playlistsTitle,
			List.IMPLICIT);

	private static final Command selectCommand = new Command(Strings.selectLabel,
			Command.SCREEN, 1);

	private static final Command newCommand = new Command(
			Strings.newShortLabel, Strings.newLongLabel, Command.SCREEN, 2);

	private static final Command deleteCommand = new Command(
			Strings.deleteLabel, Command.SCREEN, 4);

	private static final Command loadCommand = new Command(
			Strings.loadLabel, Command.SCREEN, 3);

	// playlist name typed by user
	// ///////////////////////////////

	private static final String defaultName = Strings.defaultPlaylistName;

	/**
	 * A capacity of 32 lets users type names longer than the 29 characters that createPlaylist
	 * accepts; those names are rejected there with result 1.
	 */
	private static final TextBox nameBox = new TextBox(Strings.nameTitle,
			defaultName, 32, TextField.ANY);

	private static final Command okCommand = new Command(Strings.okLabel,
			Command.OK, 1);

	private static final Command backCommand = new Command(Strings.backLabel,
			Command.BACK, 1);

	public PlaylistScreen(MpobJavaMIDlet parent) {
		midlet = parent;
		manager = PlayerCanvas.getPlaylist();
		new PlaylistScreen2(parent);

		// number of playlists
		playlistCount = loadPlaylists();

		// With no playlists, the placeholder entry acts as a button: selecting it fires
		// newCommand, which commandAction treats as a request for the name box.
		if (playlistCount == 0) {
			playlistList.append(Strings.newLongLabel, null);
			playlistList.setSelectCommand(newCommand);
			playlistList.addCommand(backCommand);
		} else {
			playlistList.setSelectCommand(selectCommand);
			playlistList.addCommand(loadCommand);
			playlistList.addCommand(deleteCommand);
			playlistList.addCommand(newCommand);
		}

		playlistList.addCommand(backCommand);
		playlistList.setCommandListener(this);

		// for playlist name input box
		nameBox.addCommand(okCommand);
		nameBox.addCommand(backCommand);
		nameBox.setCommandListener(this);
	}

	// list playlists and load names from RS
	private static int loadPlaylists() {
		// MIDP returns null, not an empty array, when the suite owns no record stores.
		String[] storeNames = RecordStore.listRecordStores();

		if (storeNames == null) {
			return 0;
		}

		Vector recordNames = new Vector();

		for (int i = 0; i < storeNames.length; i++) {
			// Only prefixed stores are playlists; other stores, such as MpobConfig, are skipped.
			if (storeNames[i].startsWith("PL:")) {
				recordNames.addElement(storeNames[i]);
			}
		}

		for (int i = 0; i < recordNames.size(); i++) {
			String playlist = (String) recordNames.elementAt(i);

			// strip off the prefix
			String simpleRecordName = playlist.substring("PL:".length());
			playlistList.append(simpleRecordName, null);
		}

		return recordNames.size();
	}

	/**
	 * Returns 0 for a duplicate name, 1 for a name that is too long, 2 if the store could not be
	 * created and 3 on success; commandAction maps each code to an alert or to opening the new
	 * playlist.
	 */
	private static int createPlaylist(String name) {
		// 32 max recordstore name length
		if (name.length() > 32 - "PL:".length()) {
			return 1;
		}

		// Duplicates are found by comparing against the visible list entries, which hold the names
		// without the prefix.
		for (int i = 0; i < playlistList.size(); i++) {
			if (name.equals(playlistList.getString(i))) {
				DebugLog.log("have duplicate name");
				return 0;
			}
		}

		/*
		 * add the prefix and make the recordstore
		 */

		// create recordstore
		RecordStore rs = RecordStoreHelper.openOrCreate("PL:" + name);

		if (rs == null) {
			DebugLog.log("create recordstore " + name + " failed");
			return 2;
		}
		DebugLog.log("create recordstore " + name + " ok");

		// had no playlists before?
		if (playlistCount == 0) {
			// The first playlist replaces the placeholder entry and its newCommand select action
			// with the real commands.
			playlistList.deleteAll();
			playlistList.setSelectCommand(selectCommand);
			playlistList.addCommand(deleteCommand);
			playlistList.addCommand(loadCommand);
			playlistList.addCommand(newCommand);
		}

		playlistList.append(name, null);

		playlistCount++;

		DebugLog.log("append " + name + " ok");

		// close the recordstore
		RecordStoreHelper.close(rs);

		return 3;
	}

	// delete record from RS
	private static void deletePlaylist(int marked) {
		String recordName = playlistList.getString(marked);

		// dont delete current playlist and show alert
		if (recordName.equals(PlaylistManager.getPlaylistName())) {
			DebugLog.showAlert(Strings.currentPlaylistMsg, 2000);
			return; // get out of here
		}

		// after check succeeded delete from RS
		if (RecordStoreHelper.delete("PL:" + recordName)) {
			playlistList.delete(marked);

			// show this command
			if (playlistList.size() == 0) {
				playlistList.removeCommand(selectCommand);
				playlistList.removeCommand(deleteCommand);
				playlistList.removeCommand(loadCommand);
				playlistList.append(Strings.newLongLabel, null);
				playlistList.setSelectCommand(newCommand);
			}

			playlistCount--;
		} else {
			DebugLog.showAlert(Strings.deleteFailedMsg, 1500);
			return;
		}
	}

	// show playlist select screen
	public static void showPlaylists() {
		if (playlistList == null) {
			return;
		}

		currentScreen = "playlistsList";

		midlet.showScreen(playlistList);
	}

	private static void showNameInput() {
		currentScreen = "nameInputBox";

		// Resets the box so that text from an earlier entry does not carry over.
		nameBox.setString(defaultName);

		midlet.showScreen(nameBox);
	}

	public final void commandAction(Command c, Displayable s) {
		// The three screen checks are separate ifs, so a block that changes currentScreen is
		// followed by checks against the new value.
		if (currentScreen.equals("playlistsList")) {
			// show the name input box
			if (c.getLabel().equals(Strings.newLongLabel)
					|| c.getLabel().equals(Strings.newShortLabel)) {
				showNameInput();
			}

			// open the selected playlist into a playlist
			if (c.getLabel().equals(Strings.selectLabel)) {
				int marked = playlistList.getSelectedIndex();
				String recordName = playlistList.getString(marked);
				// load this playlist
				PlaylistScreen2.loadPlaylist(recordName);
				PlaylistScreen2.showPlaylist();
			}

			// delete record from RS
			if (c.getLabel().equals(Strings.deleteLabel)) {
				int marked = playlistList.getSelectedIndex();
				String recname = playlistList.getString(marked);

				// check so wont delete current playlist
				if (recname.equals(PlaylistManager.getPlaylistName())) {
					DebugLog.showAlert(Strings.currentPlaylistMsg, 3000);

					return; // get out of here
				}

				// show confirmation alert
				Alert confirmDeletion = new Alert(Strings.deleteConfirmTitle,
						Strings.deleteConfirmText, null, AlertType.WARNING);

				confirmDeletion.addCommand(new Command(Strings.yesLabel,
						Command.OK, 1));

				confirmDeletion.addCommand(new Command(Strings.noLabel,
						Command.CANCEL, 1));

				// FOREVER keeps the alert up until yes or no is chosen.
				confirmDeletion.setTimeout(Alert.FOREVER);
				confirmDeletion.setCommandListener(this);
				midlet.showScreen(confirmDeletion);

				currentScreen = "delete alert";
			}

			// back to mainMenu
			if (c.getLabel().equals(Strings.backLabel)) {
				midlet.showMain();
			}

			if (c.getLabel().equals(Strings.loadLabel)) {

				int marked = playlistList.getSelectedIndex();
				String recordName = playlistList.getString(marked);

				// null means no playlist is loaded yet.
				String pName = PlaylistManager.getPlaylistName();

				// compare playlists if a currentPlaylist
				if (pName != null) {

					// same playlist as the current one
					if (pName.equals(recordName)) {

						// The playlist is already loaded, so it is not reloaded: at track 0 this
						// just returns to the main screen, otherwise it jumps back to track 0.
						if (PlaylistManager.getCurrentIndex() == 0) {

							midlet.showMain();
						} else {

							midlet.mainCanvas.selectTrack(0);

						}
					}
					// a different playlist
					else {
						// load this playlist and select the first track
						PlaylistManager.loadPlaylist(recordName);

						// loading failed
						if (PlaylistManager.getCurrentIndex() == -1) {
							DebugLog.showAlertOn(Strings.loadFailedMsg, 2000,
									midlet.mainCanvas);
							return;
						}

						// set the selected track
						midlet.mainCanvas.selectTrack(0);
					}
				}
				// no current playlist
				else {

					PlaylistManager.loadPlaylist(recordName);

					// loading failed
					if (PlaylistManager.getCurrentIndex() == -1) {
						DebugLog.showAlertOn(Strings.loadFailedMsg, 2000,
								midlet.mainCanvas);
						return;
					}

					// set default track 0 to start play
					midlet.mainCanvas.selectTrack(0);

					return; // get out of here
				}

			}

		}

		if (currentScreen.equals("delete alert")) {
			if (c.getLabel().equals(Strings.yesLabel)) {
				// The alert does not change the list selection, so this still finds the playlist
				// chosen before confirming.
				int marked = playlistList.getSelectedIndex();
				deletePlaylist(marked);
				showPlaylists();
			} else if (c.getLabel().equals(Strings.noLabel)) {
				showPlaylists();
			}
		}

		if (currentScreen.equals("nameInputBox")) {

			if (c.getLabel().equals(Strings.okLabel)) {
				String name = nameBox.getString();
				DebugLog.log("Input PlaylistName=" + name);

				int result = createPlaylist(name);

				switch (result) {
				case 0: {
					DebugLog.showTypedAlert(Strings.errorTitle,
							Strings.duplicateNameMsg, AlertType.ERROR, 2000);
					break;
				}

				case 1: {
					DebugLog.showTypedAlert(Strings.errorTitle,
							Strings.nameTooLongMsg, AlertType.ERROR, 2000);
					break;
				}

				case 2: {
					DebugLog.showTypedAlert(Strings.errorTitle,
							Strings.createFailedMsg, AlertType.ERROR, 2000);
					break;
				}

				case 3: {
					DebugLog.log("add playlist " + name + " ok!");

					// A successfully created playlist opens straight away in PlaylistScreen2.
					PlaylistScreen2.loadPlaylist(name);
					PlaylistScreen2.showPlaylist();

					break;
				}

				default: {
					// do nothing
					break;
				}
				}

			}

			if (c.getLabel().equals(Strings.backLabel)) {
				showPlaylists();
			}
		}
	}
}
