/*
 * Keeps one playlist's tracks in an on-screen list. The list is filled from, and written back to,
 * a record store named "PL:" plus the playlist name, where each record encodes a track path and
 * its display name. All state is static, so the constructor must run first: it stores the midlet
 * and playlist manager and wires up the list, both file pickers and the info form. trackKeys and
 * playlistView run in parallel, with index i in one matching index i in the other, so every edit
 * changes both. commandAction routes each menu command to the load, add, remove, clear, info or
 * play steps.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import mpob.MpobJavaMIDlet;

public final class PlaylistScreen2 implements CommandListener {
	private static MpobJavaMIDlet midlet;
	
	private static PlaylistManager manager = null;
	
	/**
	 * Track paths, the first decoded string of each record, kept at the same indices as the rows
	 * of playlistView.
	 */
	private static final Vector trackKeys=new Vector();

	//显示正在加载的播放列表
	private static String currPlaylist = null;
	
	/**
	 * IMPLICIT type, so choosing a row fires the list's select command, which updateCommands sets
	 * to playCommand.
	 */
	private static final List playlistView =
		new List("",Choice.IMPLICIT);
	
	//离开播放列表，播放选中的track
	private static final Command playCommand = new Command(Strings.playLabel, Command.SCREEN, 1);
	//播放列表界面，添加文件
	private static final Command addFilesCommand = new Command(Strings.addFilesLabel, Command.SCREEN, 2);
	//播放列表界面，添加文件夹
	private static final Command addDirCommand = new Command(Strings.ADD_DIR_LABEL, Command.SCREEN, 3);
	//清空播放列表
	private static final Command clearListCommand = new Command(Strings.clearListLabel, Command.SCREEN, 5);
	//删除选中曲目
	private static final Command removeTrackCommand = new Command(Strings.removeTrackLabel, Command.SCREEN, 4);
	//返回
	private static final Command backCommand = new Command(Strings.backLabel, Command.BACK, 1);
	//显示选中曲目信息
	private static final Command infoCommand = new Command(Strings.infoLabel, Command.SCREEN, 6);
	
	private static TrackPicker addFilesForm = null;
	
	private static FileBrowserList addDirForm = null;
	
	private static final Form infoForm =
		new Form(Strings.trackInfoTitle);
	
	private static final Command doneCommand = new Command(Strings.doneLabel, Command.OK, 1);
	
	public PlaylistScreen2(MpobJavaMIDlet midlet) {
		PlaylistScreen2.midlet=midlet ;
		// Shares the manager held by the player canvas so this screen can load playlists into
		// playback.
		manager=PlayerCanvas.getPlaylist();
		
		playlistView.addCommand(addFilesCommand);
		playlistView.addCommand(addDirCommand);										
		playlistView.addCommand(backCommand);
		playlistView.setCommandListener(this);
				
		// Both pickers receive this screen as a reference when they are built.
		addFilesForm = new TrackPicker(this);
		addDirForm = new FileBrowserList(this);
		
		infoForm.addCommand(doneCommand);
		infoForm.setCommandListener(this);
	}
	
	/**
	 * Re-syncs the playback manager after an edit. The playlist is reloaded there only when the
	 * manager holds the playlist shown here and its file count differs from the row count, e.g. 5
	 * loaded files against 4 rows after a removal.
	 */
	public static void reloadCurrent(){
		if(PlaylistManager.getPlaylistName()!=null){
			if(PlaylistManager.getPlaylistName().equals(currPlaylist) && 
					(PlaylistManager.getFileCount()!= playlistView.size())){
				manager.loadPlaylist(currPlaylist);		
			}
		}
		else{
			DebugLog.log("tracklist.getCurrPlaylistName() == null");
		}
	}
	
	
	
	//把播放列表 name 的曲目从记录库载入列表界面
	public static boolean loadPlaylist(String name){
		DebugLog.log("in loadPlaylist("+name+")");
		
		DebugLog.log("start clean playlist tracks container");
		////清空列表里已经有的东东。
		if(playlistView.size() != 0){
			// Keys and rows are cleared together to keep their indices aligned.
			trackKeys.removeAllElements();
			playlistView.deleteAll();
		}
		
		// currPlaylist changes here, before the store is opened, so a failed open leaves an empty
		// view titled and tracked as the new playlist.
		playlistView.setTitle(name);
		
		currPlaylist=name;		
		
		DebugLog.log("List size="+playlistView.size());
		DebugLog.log("List title="+playlistView.getTitle());
		DebugLog.log("currPlaylist="+currPlaylist);
		
		RecordStore rs = null;
			
		rs = RecordStoreHelper.open("PL:" + name);
		if (rs == null) {			
			DebugLog.log("open rs "+name+" failed");
			return false;
		}
			
		//get record size
		int rsSize = 0;
		try {
			rsSize = rs.getNumRecords();
		} 
		catch (RecordStoreNotOpenException e) {
			DebugLog.log("get rs size failed");
			return false;
		}
		
		if(rsSize != 0){			
			RecordEnumeration re = null;
			try {
				// No filter or comparator, so rows appear in the record store's own enumeration
				// order, not sorted.
				re = rs.enumerateRecords(null, null, false);
			} 
			catch (RecordStoreNotOpenException e) {
				DebugLog.log(" get enumeration failed");
			}
			
			
			DebugLog.log("in while re.hasNextElement");
			while(re.hasNextElement()){
				byte[] anRMS = null;
				String[] str = null;
				try{
					anRMS = re.nextRecord();
				}
				catch(Exception e){
					DebugLog.log("read a record failed");
					// A read failure stops the load with the rows appended so far left in place.
					return false;
				}
				
				// str[0] is the track path used as key, and str[1] is the text shown as the row.
				str = RecordStoreHelper.decodeStrings(anRMS);
				if(str == null){
					DebugLog.log("str == null, decode failed");
					return false;
				}
				trackKeys.addElement(str[0]);
				playlistView.append(str[1], null );
		
				DebugLog.log("List append "+str[1]);
			}			
			re.destroy();
		}
		
		
		
		DebugLog.log("List size="+playlistView.size());
		
		RecordStoreHelper.close(rs);		
		
		DebugLog.log("close rs "+name+" ok");
		
		return true;
	}
	
	private static void showAddFilesForm() {
		// A fresh all-false array clears every checkmark left from the previous visit before the
		// picker is shown.
		addFilesForm.setSelectedFlags(new boolean[addFilesForm.size()]);
				
		addFilesForm.setTitle(currPlaylist);
		
		DebugLog.log("add file form title= "+addFilesForm.getTitle());
		midlet.showScreen(addFilesForm);
	}
	
	/**
	 * Appends one record per selected picker row, pairing getTrack(i) with its visible text. A
	 * failed add is only logged and the loop goes on, so the result is true whenever the store
	 * opened, even if nothing was added.
	 */
	public static boolean addFilesToPlaylist(TrackPicker trackPicker) {
		DebugLog.log("start adding files to playlist "+currPlaylist);
		RecordStore rs=null;
		
		rs=RecordStoreHelper.open("PL:" + currPlaylist);
		if(rs!=null){
			DebugLog.log("open rs "+currPlaylist+" ok");
		}else{
			DebugLog.log("open rs "+currPlaylist+" failed");
			return false;
		}
		
		
		
		for(int i = 0; i < trackPicker.size(); i++) {
			
			if(trackPicker.isSelected(i)){
				
				byte[] anRMS = RecordStoreHelper.encodeStrings(
						trackPicker.getTrack(i), trackPicker.getString(i));
				
				if(anRMS!=null){
					String logstr="";
					try{
						rs.addRecord(anRMS, 0, anRMS.length);
						logstr="add record ok!";
					}
					catch(Exception e){
						logstr="add record failed!(exception)";
					}
					DebugLog.log(logstr);
				}
			}
							
		}
		
			
		RecordStoreHelper.close(rs);	
				
		DebugLog.log("close RS "+currPlaylist+" ok");
		
		return true;
	}
	
	private static void showAddDirForm() {
		DebugLog.log("In showAddDirForm");
		addDirForm.showRoots();
		midlet.showScreen(addDirForm);
	}
	
	
	/**
	 * Recursively adds every .mp3 or .MP3 file under dir to the store of currPlaylist, each as
	 * full path plus bare file name. dir must end with a separator because names are joined to it
	 * directly. A false result can come after some records were already added.
	 */
	public final boolean addDirectory(final String dir) {
		RecordStore rs = null;
		
		try{
			rs = RecordStoreHelper.open("PL:" + currPlaylist);
			if(rs==null){
				DebugLog.log("rs == null,Open RS = "+currPlaylist+" failed!");
				return false;
			}
		}
		catch(Exception e){
			DebugLog.log("Open RS = "+currPlaylist+" failed!");
			return false;
		}
		DebugLog.log("open RS="+currPlaylist+" ok!");	
		
		FileConnection fconn = null;
		
		try{
		    fconn = (FileConnection) Connector.open(dir, Connector.READ);
		    if (!fconn.exists() || !fconn.isDirectory()) {
		    	fconn.close();
		    	RecordStoreHelper.close(rs);
		    	return false;
		    }
		}
		catch(IOException e){
			DebugLog.log("open connextion failed!");
			RecordStoreHelper.close(rs);
			return false;
		}
		DebugLog.log("open conn = "+dir+" ok!");
    
		Enumeration e = null;
		
		try{
			// The listing is taken before the connection is closed and walked afterwards.
			e = fconn.list();
		}
		catch(IOException io){
			DebugLog.log("enumeration failed!");
			try{
				fconn.close();
			}
			catch(IOException closeFailed){
				DebugLog.log("Can't close the fconn!");
			}
			RecordStoreHelper.close(rs);
			return false;
		}
		
		try
		{
			fconn.close();
		}
		catch(IOException io)
		{
			DebugLog.log("Can't close the fconn!");
			return false;
		}
		DebugLog.log("enumeration ok!\nclose fconn ok!");
		
		// A missing platform property becomes an empty string so the startsWith checks below
		// simply fail.
		String platform = System.getProperty("microedition.platform");
		if (platform == null) platform = "";
		while (e.hasMoreElements()){
			String fileName = (String)e.nextElement();
			
			// Subdirectory names in the listing end in "/".
			if (fileName.endsWith("/")){
				boolean skipThis=false;
				// on these phones, skip names with characters outside Latin-1
				if ( platform.startsWith("SonyEricsson") &&
						!(platform.startsWith("SonyEricssonW800") || platform.startsWith("SonyEricssonK750")) ) {
					char[] s=fileName.toCharArray();
					for (int i = 0; i < s.length; i++) {
						// True for any char above 255: 'é' (233) passes, while a CJK character
						// fails.
						if ((s[i] & 0xFF) != s[i]) {
							skipThis=true;
							break;
						}
					}
				}
				if (skipThis) {
					continue;
				}
				else {
					// the host may not count nested opens of one store
					RecordStoreHelper.close(rs);
					// The recursive call opens and closes the store itself, and rs is reopened
					// afterwards. Paths build up by concatenation, e.g. "a/" plus "b/" gives
					// "a/b/". The directory name then fails the .mp3 test below and is skipped.
					addDirectory(dir+fileName);
					rs = RecordStoreHelper.open("PL:" + currPlaylist);
				}
			}
			
			// Only exact .mp3 or .MP3 suffixes count, so a name ending .Mp3 is skipped.
			if (!fileName.endsWith(".mp3") && !fileName.endsWith(".MP3")) continue;
				
			boolean skipThis = false;
			
			if ( platform.startsWith("SonyEricsson") &&
					!(platform.startsWith("SonyEricssonW800") || platform.startsWith("SonyEricssonK750")) ) 
				{
				// Only the name without its four-character extension is checked for chars above
				// 255.
				String tmpname = fileName.substring(0, fileName.length()-4);
				char[] tmpnameChar = tmpname.toCharArray();
				for (int i = 0; i < tmpnameChar.length; i++) {
					if ((tmpnameChar[i] & 0xFF) != tmpnameChar[i]) {
						skipThis= true;
						break;
					}
				}
			}				
			if( skipThis){
				continue;
			}
								
			// The stored key is the full path, while the display text is the bare file name.
			String tmp = dir + fileName;
						
			byte[] anRMS=RecordStoreHelper.encodeStrings(tmp, fileName );
				
			if(anRMS==null){
				DebugLog.log("tmp = null, decode failed!");
				return false;
			}		
			
			try{
				rs.addRecord(anRMS, 0, anRMS.length);
			}
			catch(Exception err){
				DebugLog.log("add record failed!");
				return false;
			}
			
			DebugLog.log("add "+fileName+" to rs ok!");			
		}		
	
		RecordStoreHelper.close(rs);
		DebugLog.log("close rs ok!");
		return true;
    }
	/**
	 * Deletes the first record whose path equals the key at index, then drops that row and key.
	 * Returns false when this playlist is the loaded one and index is its current track. It also
	 * returns false on any open, read or decode failure, or when no record matches.
	 */
	private static boolean removeTrack(int index){
		
		String tmp = (String)trackKeys.elementAt(index);
		
		if( currPlaylist.equals(PlaylistManager.getPlaylistName())
				  && PlaylistManager.getCurrentIndex() == index){
			return false;
		}
		
		RecordStore rs = null;
		RecordEnumeration re;
		
		rs=RecordStoreHelper.open("PL:" + currPlaylist);
		
		if (rs==null){
			DebugLog.log("open rs="+currPlaylist+" failed(rs==null)");
			return false;
		}
				
		DebugLog.log("open rs="+currPlaylist+" ok");
		
		try{
			re = rs.enumerateRecords(null, null, false);
		}
		catch(Exception e){
			DebugLog.log("enumerate rs="+currPlaylist+" failed(exception)");
			return false;
		}
		
		DebugLog.log("enumerate rs="+currPlaylist+" ok");

		// Record ids are not row indices, so the matching record is found by comparing decoded
		// paths.
		while (re.hasNextElement()){
			
			int rsID = 0;
			try{
				rsID = re.nextRecordId();
			}
			catch(InvalidRecordIDException e){
				DebugLog.log("getRecordid failed!(exception)");
				return false;
			}
			
			
			byte[] anRMS = null;
			try{
				anRMS = rs.getRecord(rsID);
			}
			catch(Exception e1){
				DebugLog.log("getRecord failed!(exception)");
				return false;
			}
			
			if(anRMS == null){
				DebugLog.log("getRecord failed!");
				return false;
			}
		
			String[] str = RecordStoreHelper.decodeStrings(anRMS);
			if(str == null){
				DebugLog.log("decode failed!");
				return false;
			}
		
			//如果存在这个文件就删除
			if(tmp.equals(str[0])){
				try{
					rs.deleteRecord(rsID);
				}
				catch(Exception e2){
					DebugLog.log("delete record failed!(exception)");
					return false;
				}
				// Row and key are removed only after the record is gone, keeping store, view and
				// keys aligned.
				playlistView.delete(index);
				trackKeys.removeElementAt(index);
				
				updateCommands();
				RecordStoreHelper.close(rs);
				return true;
			}			
		}
		
		RecordStoreHelper.close(rs);
		return false;
	}
	
	/**
	 * Deletes every record of the shown playlist and empties the view. Returns false while this
	 * playlist is the one loaded for playback.
	 */
	private static boolean clearPlaylist(){
				
		if(currPlaylist.equals(PlaylistManager.getPlaylistName())){
			return false;
		}
			
		RecordStore rs = null;
		RecordEnumeration re;
		
		rs=RecordStoreHelper.open("PL:" + currPlaylist);
		
		if (rs==null){
			DebugLog.log("open rs="+currPlaylist+" failed(rs==null)");
			return false;
		}
				
		DebugLog.log("open rs="+currPlaylist+" ok");
		
		try{
			re = rs.enumerateRecords(null, null, false);
		}
		catch(Exception e){
			DebugLog.log("enumerate rs="+currPlaylist+" failed(exception)");
			return false;
		}
		
		DebugLog.log("enumerate rs="+currPlaylist+" ok");
		
		while (re.hasNextElement()){
			
			int rsID = 0;
			try{
				rsID = re.nextRecordId();
			}
			catch(InvalidRecordIDException e){
				DebugLog.log("getRecordid failed!(exception)");
				return false;
			}
				
			try{
				rs.deleteRecord(rsID);
			}
			catch(Exception e){
				DebugLog.log("delete record failed!(exception)");
				return false;
			}
		}
		
		// The in-memory containers are emptied only after every delete succeeded, because a failed
		// delete returns before this.
		playlistView.deleteAll();
		trackKeys.removeAllElements();
				
		RecordStoreHelper.close(rs);
	
		
		updateCommands();
		
		return true;		
	}
	
	/**
	 * Shows the track commands only while the playlist has entries
	 */
	private static void updateCommands() {
		// In MIDP, setSelectCommand also adds playCommand to the list, so it appears beside the
		// other commands.
		int selCount = playlistView.size();
		
		if(selCount == 0){
			playlistView.removeCommand(removeTrackCommand);
			playlistView.removeCommand(clearListCommand);
			playlistView.removeCommand(playCommand);
			playlistView.removeCommand(infoCommand);
		}
		else{
			playlistView.addCommand(removeTrackCommand);
			playlistView.addCommand(clearListCommand);
			playlistView.addCommand(infoCommand);
			playlistView.setSelectCommand(playCommand);
		}
	}
		
	// public access for showing the form
	public static void showPlaylist() {
		// Commands are refreshed on every show because edits may have changed the row count.
		updateCommands();
		midlet.showScreen(playlistView);
	}
	
	public static String getCurrPlaylistName()
	{
		return currPlaylist;
	}
	
	/** Opens a form showing information about a track */
	private static void showTrackInfo(int index) {
		// Old items are removed first so the form holds only the selected track.
		infoForm.deleteAll();
				
		String currFilePath=(String) trackKeys.elementAt(index);
			
		String title=null;
		String artist=null;
		String album=null;
		
		if (PlaylistManager.getCurrentFile().equals(currFilePath)) {
			// get from player
			title=PlaylistManager.getTitle();
			artist=PlaylistManager.getArtist();
			album=PlaylistManager.getAlbum();	
		}else {
			// read the tags from the file
			Mp3File mp3=new Mp3File(currFilePath);
			title=mp3.title;
			artist=mp3.artist;
			album=mp3.album;
		}
			
		// A tag left null shows as the text "null" after string concatenation.
		infoForm.append(Strings.titleLabel+": "+title+"\n");
		infoForm.append(Strings.artistLabel+": "+artist+"\n");
		infoForm.append(Strings.albumLabel+": "+album+"\n");
								
		midlet.showScreen(infoForm);
	}

	/** Selects the given item in the list if the index is valid */
	public static void selectIndex(int index) {
		if (index >= 0 && index < playlistView.size())
			playlistView.setSelectedIndex(index, true);
	}
	/**
	 * Dispatches by comparing each command's label text, not the Command object, so two commands
	 * sharing a label run the same branch.
	 */
	public final void commandAction(Command c, Displayable d) {	
		if (c.getLabel().equals(Strings.backLabel)) {
			// Syncs the manager with any edits before returning to the playlists screen.
			reloadCurrent();
			PlaylistScreen.showPlaylists();
		}
		else if (c.getLabel().equals(Strings.playLabel)) {// play selected track
			int index = playlistView.getSelectedIndex();
			String selectedPath=(String) trackKeys.elementAt(index);
			
			String currPlaylistName=null;
			if ((currPlaylistName=PlaylistManager.getPlaylistName())!=null) {// loaded
				// The names are compared by reference, so equal text held in different String
				// objects still takes the reload branch.
				if (currPlaylistName!=currPlaylist) {// switch playlist
					manager.loadPlaylist(currPlaylist);
					
					// Loading first makes index refer to the newly loaded playlist's tracks.
					midlet.mainCanvas.selectTrack(index);
				}else {// the same playlist
					// Also a reference comparison: only the same String object counts as already
					// loaded.
					if (PlaybackEngine.getFileUrl() == selectedPath) {
						// already loaded: go to the play screen
						midlet.showMain();
					}else {
						midlet.mainCanvas.selectTrack(index);
					}
				}
			}else {
				manager.loadPlaylist(currPlaylist);
				
				midlet.mainCanvas.selectTrack(index);
			}
		}
		else if (c.getLabel().equals(Strings.infoLabel)) { // action track info
			int index = playlistView.getSelectedIndex();
			showTrackInfo(index);
		}
		else if (c.getLabel().equals(Strings.doneLabel)) {
			showPlaylist();
		}
				
		//To add files
		else if (c.getLabel().equals(Strings.addFilesLabel)) {
			DebugLog.log("to add files ");
			showAddFilesForm();
		}
				
		//To add dir
		else if (c.getLabel().equals(Strings.ADD_DIR_LABEL)) {
			showAddDirForm();
		}
		else if(c.getLabel().equals(Strings.removeTrackLabel)) {
			int index = playlistView.getSelectedIndex();			
			// Every false result, not only the playing-track case, shows this same alert.
			if( !removeTrack(index)){
				DebugLog.showTypedAlert(Strings.errorTitle,Strings.removePlayingTrackMsg,
								AlertType.ERROR, 2000);
			}
			else{
				reloadCurrent();
			}
		}
		else if(c.getLabel().equals(Strings.clearListLabel)) {
			if( !clearPlaylist() ){
				DebugLog.showTypedAlert(Strings.errorTitle,Strings.clearCurrentPlaylistMsg,
								AlertType.ERROR, 2000);
				// After a refused or failed clear, the view is rebuilt from the store so it
				// matches what was actually deleted.
				loadPlaylist(currPlaylist);
			}	
			else{
				reloadCurrent();
			}
				
			
		}
	}

}
