package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * The tests run in name order and build on each other's playlists. Renaming a test can change the
 * order and break the tests after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaylistsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.card("one.mp3", "two.mp3", "more/three.mp3");
		Phone.startHeadset();
		// a phone that names no platform: microedition.platform is not set
		MIDletSystemProperties.applyToJavaSystemProperties = false;
		Phone.start();
	}

	// from the player screen, as each test starts
	static void playlists() throws Exception {
		Phone.midlet().showMain();
		Phone.player();
		Phone.command(Strings.playlistsLabel);
		Phone.shows(Strings.playlistsTitle);
	}

	static void newPlaylist(String name) throws Exception {
		Phone.shows(Strings.playlistsTitle);
		Phone.command(Strings.newShortLabel);
		Phone.shows(Strings.nameTitle);
		((TextBox) Phone.current()).setString(name);
		Phone.command(Strings.okLabel);
	}

	@Test
	public void playlistsAreMadeLoadedAndDeleted() throws Exception {
		playlists();
		// A new store lists only the entry for making a playlist. Selecting it opens the name box,
		// just as New does.
		assertEquals("[New playlist]", Arrays.toString(Phone.items()));
		Phone.select(0);
		Phone.shows(Strings.nameTitle);
		((TextBox) Phone.current()).setString("Road");
		Phone.command(Strings.okLabel);
		Phone.shows("Road");
		Phone.command(Strings.addFilesLabel);
		Phone.waitFor(() -> Phone.current() instanceof TrackPicker, 5000);
		((List) Phone.current()).setSelectedFlags(new boolean[] {true, true, true});
		Phone.command(Strings.okLabel);
		Phone.waitFor(() -> !(Phone.current() instanceof TrackPicker), 5000);
		assertEquals(3, Phone.items().length);
		Phone.command(Strings.backLabel);

		newPlaylist("Spare");
		Phone.shows("Spare");
		Phone.command(Strings.backLabel);
		Phone.shows(Strings.playlistsTitle);
		assertEquals("[Road, Spare]", Arrays.toString(Phone.items()));

		// Spare, empty, loads with nothing to play (and is deleted below, once Road is loaded)
		((List) Phone.current()).setSelectedIndex(1, true);
		Phone.command(Strings.loadLabel);
		// An alert may or may not be up here, so it is dismissed if present.
		Phone.dismissAny();
		// An empty playlist loads with index -1: there is no track to play.
		assertEquals("Spare#-1", PlaylistManager.getPlaylistName() + "#" + PlaylistManager.getCurrentIndex());
		PlaylistScreen.showPlaylists();
		Phone.shows(Strings.playlistsTitle);

		// Load takes the first track to play (with no headset chosen, the alert says so)
		((List) Phone.current()).setSelectedIndex(0, true);
		Phone.command(Strings.loadLabel);
		Phone.dismissAny();
		assertEquals("Road#0", PlaylistManager.getPlaylistName() + "#" + PlaylistManager.getCurrentIndex());
		assertEquals(3, PlaylistManager.getFileCount());

		// after the alert, whichever screen it came over: to the playlists
		PlaylistScreen.showPlaylists();
		Phone.shows(Strings.playlistsTitle);
		((List) Phone.current()).setSelectedIndex(1, true);
		Phone.command(Strings.deleteLabel);
		Phone.shows(Strings.deleteConfirmTitle);
		Phone.command(Strings.yesLabel);
		Phone.shows(Strings.playlistsTitle);
		assertEquals("[Road]", Arrays.toString(Phone.items()));
	}

	@Test
	public void refusesADuplicateOrLongNameAndDeletingTheCurrentPlaylist() throws Exception {
		playlists();
		newPlaylist("Road");
		Phone.dismiss(Strings.duplicateNameMsg);
		// After the refusal, the name box is shown again so a new name can be entered.
		Phone.shows(Strings.nameTitle);
		((TextBox) Phone.current()).setString("A name longer than stores allow");
		Phone.command(Strings.okLabel);
		Phone.dismiss(Strings.nameTooLongMsg);
		Phone.command(Strings.backLabel);

		Phone.shows(Strings.playlistsTitle);
		((List) Phone.current()).setSelectedIndex(0, true);
		Phone.command(Strings.deleteLabel);
		Phone.dismiss(Strings.currentPlaylistMsg);
		assertEquals("[Road]", Arrays.toString(Phone.items()));
	}

	@Test
	public void viewAddsAFolderRemovesShowsInfoClearsAndPlays() throws Exception {
		playlists();
		newPlaylist("Mix");
		Phone.shows("Mix");
		Phone.command(Strings.ADD_DIR_LABEL);
		Phone.shows(Strings.ROOTS_TITLE);
		// The folder browser starts at the card roots.
		assertEquals("[card/]", Arrays.toString(Phone.items()));
		Phone.select(0);
		Phone.shows("card/");
		Phone.select(0);
		Phone.shows("music/");
		// The browser lists only subfolders, not files, so music/ shows just more/.
		assertEquals("[more/]", Arrays.toString(Phone.items()));
		Phone.command(Strings.BACK_LABEL);
		Phone.shows("card/");
		// Adding card/ takes tracks from nested folders too, including more/three.mp3.
		Phone.command(Strings.ADD_DIR_LABEL);
		Phone.shows("Mix");
		String[] tracks = Phone.items();
		Arrays.sort(tracks);
		assertEquals("[one.mp3, three.mp3, two.mp3]", Arrays.toString(tracks));

		((List) Phone.current()).setSelectedIndex(Arrays.asList(Phone.items()).indexOf("two.mp3"), true);
		Phone.command(Strings.removeTrackLabel);
		Phone.waitFor(() -> Phone.items().length == 2, 5000);
		((List) Phone.current()).setSelectedIndex(Arrays.asList(Phone.items()).indexOf("one.mp3"), true);
		Phone.command(Strings.infoLabel);
		Phone.shows(Strings.trackInfoTitle);
		Form info = (Form) Phone.current();
		// Only the first item of the info form is checked.
		assertEquals("Title: First Song\n", ((StringItem) info.get(0)).getText());
		Phone.command(Strings.doneLabel);
		Phone.shows("Mix");

		// Play takes the selected track of the view: Mix is now the current playlist
		Phone.select(1);
		Phone.dismissAny();
		assertEquals("Mix#1", PlaylistManager.getPlaylistName() + "#" + PlaylistManager.getCurrentIndex());
		PlaylistScreen2.showPlaylist();
		Phone.settle();
		((List) Phone.current()).setSelectedIndex(1, true);
		Phone.command(Strings.removeTrackLabel);
		Phone.dismiss(Strings.removePlayingTrackMsg);
		Phone.command(Strings.clearListLabel);
		Phone.dismiss(Strings.clearCurrentPlaylistMsg);
		assertEquals(2, Phone.items().length);

		// a playlist that is not the current one is cleared
		Phone.command(Strings.backLabel);
		Phone.shows(Strings.playlistsTitle);
		// Road sorts first in the playlists screen.
		Phone.select(0);
		Phone.shows("Road");
		Phone.command(Strings.clearListLabel);
		Phone.waitFor(() -> Phone.items().length == 0, 5000);
	}

	@Test
	public void viewWithAFolderGoneFromTheCardStaysInItsFolderAndLeavesThePlaylistClosed() throws Exception {
		File gone = new File(Phone.home, ".microemulator/filesystem/card/music/gone");
		// The folder exists while music/ is listed, then is deleted before it is added or opened.
		gone.mkdirs();
		playlists();
		newPlaylist("Gone");
		Phone.shows("Gone");
		Phone.command(Strings.ADD_DIR_LABEL);
		Phone.shows(Strings.ROOTS_TITLE);
		Phone.select(0);
		Phone.shows("card/");
		Phone.select(0);
		Phone.shows("music/");

		// listed, then taken off the card: it is not added, it does not open (music/ is listed again), and Back goes up
		gone.delete();
		((List) Phone.current()).setSelectedIndex(Arrays.asList(Phone.items()).indexOf("gone/"), true);
		Phone.command(Strings.ADD_DIR_LABEL);
		Phone.dismiss(Strings.ADD_DIR_FAILED);
		// Opening a vanished folder leaves the browser in music/ with a fresh listing.
		Phone.select(Arrays.asList(Phone.items()).indexOf("gone/"));
		Phone.settle();
		assertEquals("music/", Phone.title());
		assertEquals("[more/]", Arrays.toString(Phone.items()));
		Phone.command(Strings.BACK_LABEL);
		Phone.shows("card/");
		assertEquals("[music/]", Arrays.toString(Phone.items()));

		// the playlist's store was closed again: the playlist can be deleted
		PlaylistScreen.showPlaylists();
		Phone.shows(Strings.playlistsTitle);
		((List) Phone.current()).setSelectedIndex(Arrays.asList(Phone.items()).indexOf("Gone"), true);
		Phone.command(Strings.deleteLabel);
		Phone.shows(Strings.deleteConfirmTitle);
		Phone.command(Strings.yesLabel);
		Phone.shows(Strings.playlistsTitle);
		assertFalse(Arrays.asList(Phone.items()).contains("Gone"));
	}

	@Test
	public void whenTheSavedPlaylistLostTracksTheNextStartTakesItsFirst() throws Exception {
		// after the view's test: Mix is current at its second track, Road is empty
		assertEquals("Mix#1", PlaylistManager.getPlaylistName() + "#" + PlaylistManager.getCurrentIndex());
		Phone.midlet().showMain();
		Phone.player();
		// the options menu saves the playlist and track
		Phone.command(Strings.optionsLabel);
		Phone.shows(Strings.mainMenuTitle);

		// Road, empty, is loaded (nothing to save at Exit), and Mix loses a track
		playlists();
		((List) Phone.current()).setSelectedIndex(Arrays.asList(Phone.items()).indexOf("Road"), true);
		Phone.command(Strings.loadLabel);
		Phone.dismissAny();
		// Road is empty, so its index is -1.
		assertEquals("Road#-1", PlaylistManager.getPlaylistName() + "#" + PlaylistManager.getCurrentIndex());
		PlaylistScreen.showPlaylists();
		Phone.shows(Strings.playlistsTitle);
		Phone.select(Arrays.asList(Phone.items()).indexOf("Mix"));
		Phone.shows("Mix");
		((List) Phone.current()).setSelectedIndex(0, true);
		Phone.command(Strings.removeTrackLabel);
		Phone.waitFor(() -> Phone.items().length == 1, 5000);
		Phone.midlet().showMain();
		Phone.player();
		Phone.command(Strings.exitLabel);

		String shown = Phone.restart();
		// Mix was saved at index 1 but now has one track. Index 1 is past its end, so the next
		// start takes index 0.
		assertTrue(shown, shown.contains("playlist=Mix#0"));
	}

	@Test
	public void whileCurrentAfterARestartAPlaylistIsNotCleared() throws Exception {
		// after the test before: Mix, with one track left, is the current playlist of the next start
		String shown = Phone.restart("Mix");
		assertTrue(shown, shown.contains("cleared=1 tracks, playlist=Mix#0"));
	}
}
