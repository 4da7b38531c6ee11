package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of tracks that are to be added to a playlist
 */

public final class TrackPicker extends List implements CommandListener {
	
	/**
	 * Static, so each new picker replaces the shared parent and file paths.
	 */
	private static PlaylistScreen2 parentScreen = null;
	
	// holds track URLs
	private static Vector files = null;

	// COMMANDS
	private static final Command okCommand = new Command(Strings.okLabel,
			Command.OK, 1);
	
	private static final Command cancelCommand = new Command(Strings.cancelLabel,
			Command.BACK, 2);

	// CONSTRUCTOR
	public TrackPicker(PlaylistScreen2 parent) {
		// MULTIPLE lets several tracks be ticked and added in one go.
		super("Add tracks", Choice.MULTIPLE);

		parentScreen = parent;

		// set file path vector
		files = Mp3Browser.getFilePaths();

		// populate with track names
		List tracks = Mp3Browser.getTrackList();
		
		// Entry i matches element i of files. getTrack relies on that order.
		for (int i = 0; i < tracks.size(); i++) {
			this.append(tracks.getString(i), null);
		}
		
		// show ok and cancel commands
		if (this.size() != 0) {
			this.addCommand(okCommand);
		}
		
		this.addCommand(cancelCommand);

		this.setCommandListener(this);
	}

	// returns a mp3 url from the vector
	public static String getTrack(int z) {
		// Out-of-range indexes give null instead of throwing.
		if ((z >= 0) && (z < files.size())) {
			return (String) files.elementAt(z);
		} else {
			// index out of range
			return null;
		}
	}
	
	// COMMAND LISTENER
	public final void commandAction(Command c, Displayable d) {
		
		// ok pressed
		if (c.getLabel().equals(Strings.okLabel)) {
			
			// add selected tracks to current playlist and save
			PlaylistScreen2.addFilesToPlaylist((TrackPicker) d);
			// reload the playlist to the canvas
			PlaylistScreen2.loadPlaylist(PlaylistScreen2.getCurrPlaylistName());
			// set the current track
			PlaylistScreen2.reloadCurrent();
			// show the playlist
			PlaylistScreen2.showPlaylist();
		}
		
        // cancel and go to the playlist
        if (c.getLabel().equals(Strings.cancelLabel)) {      
            PlaylistScreen2.showPlaylist();
        }
	}

}
