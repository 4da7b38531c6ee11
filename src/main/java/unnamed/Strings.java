/*
 * Holds the fixed texts of every screen, alert and menu, plus three boolean switches. Being string
 * literals, equal texts are one interned object across all these constants, so an identity
 * comparison cannot tell apart, for example, backLabel and BACK_LABEL, or debugCommandLabel and
 * mainLabel. The tests find commands and screens by these same values with equals and compare
 * alert texts against them, so an edited text changes both sides together.
 */
package unnamed;

/**
 * The texts of the screens, and the build's switches. Menus compare some of
 * these by identity, so they stay constants.
 */
public final class Strings {
	public static final boolean showSplash = true;
	public static final boolean debug = true;
	public static final boolean debugEnabled = true;

	/**
	 * APP_TITLE, alertTitle and splashLine1 share one text and so one object.
	 */
	public static final String APP_TITLE = "MPOB";
	public static final String alertTitle = "MPOB";
	public static final String splashLine1 = "MPOB";
	public static final String splashLine2 = "MP3 player";
	public static final String splashLine3 = "for Bluetooth stereo";

	public static final String infoTitle = "Info";
	/**
	 * NoFileAccessTest waits for the infoTitle screen when listing the card's roots throws.
	 */
	public static final String infoText = "MPOB can't read the memory card. Allow file access and start it again.";
	/**
	 * HelpAboutDebugTest compares this whole text with the Help form's first item.
	 */
	public static final String helpText = "MPOB plays the MP3 files of the memory card on a Bluetooth stereo headset.\n"
			+ "Browse: search for headsets and pick one.\n"
			+ "Tracks: every MP3 found; Play one or see its Info.\n"
			+ "Playlists: make, load and edit playlists.\n"
			+ "Options: shuffle, play mode, sleep timer.\n"
			+ "Left/Right pick a button, Select presses it: previous, play/pause, next.";

	// player screen
	public static final String playLabel = "Play";
	/**
	 * Labels the tests find by equals among the current screen's commands; where two commands of
	 * one screen share a text, Phone.command picks the first one listed.
	 */
	public static final String pauseLabel = "Pause";
	public static final String browseLabel = "Browse";
	public static final String playlistsLabel = "Playlists";
	public static final String tracksLabel = "Tracks";
	public static final String optionsLabel = "Options";
	public static final String helpLabel = "Help";
	public static final String aboutLabel = "About";
	public static final String backLabel = "Back";
	public static final String selectLabel = "Select";
	public static final String exitLabel = "Exit";
	public static final String stopLabel = "Stop";
	public static final String mainLabel = "Player";
	public static final String connectingText = "Connecting...";
	public static final String noTrackText = "No tracks";
	/**
	 * EmptyCardTest expects noPathMessage for play with no headset chosen and emptyListMessage on
	 * an empty card.
	 */
	public static final String noPathMessage = "No headset chosen: Browse for one first.";
	public static final String emptyListMessage = "The list is empty.";
	public static final String invalidStateMessage = "Invalid player state.";
	/**
	 * PlaybackEngine.stream picks one of these four by how far it got: before the signalling
	 * channel opens, while the sink is negotiated, when no file suits the sink, and once packets
	 * flow.
	 */
	public static final String connectFailedMessage = "The headset can't be reached.";
	public static final String refusedMessage = "The headset refused the stream.";
	public static final String noPlayableMessage = "No track of the list can be played on the headset.";
	public static final String linkLostMessage = "The link to the headset was lost.";

	// message screen
	public static final String errorMessage = "MPOB is idle.";
	public static final String stopMessage = "Stopping...";
	public static final String STATE_IDLE = "Press a key.";
	public static final String STATE_WAITING = "Waiting...";
	public static final String STATE_CLOSED = "Closed.";
	public static final String STATE_BUSY = "Busy.";
	public static final String CANCEL_LABEL = "Cancel";

	// tracks
	public static final String fileListTitle = "Tracks";
	/**
	 * infoLabel is the same object as infoTitle.
	 */
	public static final String infoLabel = "Info";
	public static final String listLabel = "List";
	public static final String titleLabel = "Title";
	public static final String artistLabel = "Artist";
	public static final String albumLabel = "Album";
	public static final String defaultTitle = "No title";
	public static final String unknown = "Unknown";

	// playlists
	public static final String playlistsTitle = "Playlists";
	public static final String newLongLabel = "New playlist";
	public static final String newShortLabel = "New";
	public static final String deleteLabel = "Delete";
	public static final String loadLabel = "Load";
	public static final String okLabel = "OK";
	/**
	 * cancelLabel and CANCEL_LABEL are one object.
	 */
	public static final String cancelLabel = "Cancel";
	public static final String yesLabel = "Yes";
	public static final String noLabel = "No";
	public static final String defaultPlaylistName = "My playlist";
	public static final String nameTitle = "Playlist name";
	public static final String deleteConfirmTitle = "Delete";
	public static final String deleteConfirmText = "Delete this playlist?";
	public static final String currentPlaylistMsg = "The current playlist can't be deleted.";
	public static final String deleteFailedMsg = "The playlist could not be deleted.";
	public static final String loadFailedMsg = "The playlist could not be loaded.";
	public static final String createFailedMsg = "The playlist could not be created.";
	public static final String errorTitle = "Error";
	public static final String duplicateNameMsg = "A playlist of that name exists already.";
	public static final String nameTooLongMsg = "The name is too long.";

	// playlist view
	public static final String doneLabel = "Done";
	public static final String addFilesLabel = "Add files";
	public static final String clearListLabel = "Clear list";
	public static final String removeTrackLabel = "Remove track";
	public static final String removePlayingTrackMsg = "The track that is playing can't be removed.";
	public static final String clearCurrentPlaylistMsg = "The current playlist can't be cleared.";
	public static final String trackInfoTitle = "Track info";

	// folder browser
	public static final String SELECT_LABEL = "Open";
	/**
	 * Same object as backLabel; the tests use it to leave the headset search.
	 */
	public static final String BACK_LABEL = "Back";
	public static final String ADD_DIR_LABEL = "Add folder";
	public static final String ROOTS_TITLE = "Roots";
	public static final String ADD_DIR_FAILED = "The folder could not be added.";

	// headset search
	public static final String DEFAULT_TITLE = "Headsets";
	/**
	 * Phone.searchHeadsets treats a search as done when the list shows one item under
	 * DEFAULT_TITLE.
	 */
	public static final String COMPLETED_TITLE = "Search done";
	public static final String SEARCHING_TITLE = "Searching";
	public static final String WAITING_TITLE = "Reading services";
	public static final String START_LABEL = "Start";
	public static final String STOP_LABEL = "Stop";
	public static final String UNNAMED_DEVICE = "Unnamed";
	public static final String NOT_CONNECTED_MESSAGE = "Bluetooth is not ready.";

	// options
	public static final String mainMenuTitle = "Options";
	/**
	 * The menu shows each entry with its choice in brackets, as Shuffle(On), in the order shuffle,
	 * play mode, sleep timer, clock toggle.
	 */
	public static final String repeatTitle = "Shuffle";
	public static final String playModeTitle = "Play mode";
	/**
	 * Play mode choices by index as OptionsTest selects them: 0 playOnce, 1 repeatOne, 2
	 * repeatAll.
	 */
	public static final String playOnce = "Once";
	public static final String repeatOne = "Repeat one";
	public static final String repeatAll = "Repeat all";
	public static final String timerTitle = "Sleep timer";
	public static final String timerDurationTitle = "Sleep after";
	public static final String minutes = "minutes";
	public static final String toggleTitle = "Clock in background";
	/**
	 * In the shuffle, timer and clock menus, choice 0 is on and 1 off.
	 */
	public static final String on = "On";
	public static final String off = "Off";

	// debug log
	public static final String debugFormTitle = "Debug log";
	/**
	 * The same object as mainLabel, so the debug form's command reads the same as the player
	 * screen's label.
	 */
	public static final String debugCommandLabel = mainLabel;
}
