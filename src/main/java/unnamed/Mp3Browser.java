/*
 * Builds a selectable list of MP3 files found on the device's file roots and hands the chosen
 * track to the playlist and main canvas. The constructor scans once, filling trackList and
 * filePaths in step so an index in one names the same file in the other. commandAction then plays
 * a track, shows its tag info or returns to main. All state is static, so every instance shares
 * the same list, paths and forms.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import mpob.MpobJavaMIDlet;

public final class Mp3Browser implements CommandListener {
	private static MpobJavaMIDlet midlet;
    /**
     * Full URLs, parallel to trackList entries by index; passed whole to PlaylistManager when
     * playing.
     */
    private static final Vector filePaths=new Vector();
	private static final List trackList=new List(Strings.fileListTitle, List.IMPLICIT);
	
	private static final Command playCommand= new Command(Strings.playLabel, Command.SCREEN , 1);
	private static final Command backCommand= new Command(Strings.backLabel, Command.BACK , 1);
	private static final Command infoCommand= new Command(Strings.infoLabel, Command.SCREEN , 1);
	private static final Form infoForm=new Form(Strings.infoTitle);
	private static final Command listCommand= new Command(Strings.listLabel, Command.OK , 1);
	public Mp3Browser(MpobJavaMIDlet newMidlet)
	{
		midlet=newMidlet;
		scanDirectories();
		// Play and info are offered only when at least one track was found; back is always added
		// so an empty list can be left.
		if (trackList.size()!=0)
		{
			
			trackList.setSelectCommand(playCommand);
			trackList.addCommand(infoCommand);
			infoForm.addCommand(listCommand);
			infoForm.setCommandListener(this);
		}
		trackList.addCommand(backCommand);
		trackList.setCommandListener(this);
	}
	
	public static Vector getFilePaths(){return filePaths;};
	public static List getTrackList(){return trackList;}
	
	private void scanDirectories() {
		Vector roots;
        // getRoots returns null only when listing roots is refused, which shows the info form and
        // leaves the list empty.
        if ((roots=getRoots())==null){midlet.showInfoForm();return;}
		// roots grows as subdirectories are appended below, and size() is read on each pass, so
		// this walks the whole tree breadth-first from the roots.
		for (int i=0;i<roots.size();i++)
		{
			String rootPath=(String)roots.elementAt(i);
			// Any root, and thus any subdirectory under it, whose URL starts with the Internal
			// prefix is skipped.
			if (rootPath.startsWith("file://localhost/Internal")) continue;
			FileConnection fc;
			try
			{
				if ((fc=(FileConnection)Connector.open(rootPath))==null) {DebugLog.log("open fc="+rootPath+" failed!(null)");continue;}
			}
			catch(IOException e) {DebugLog.log("open fc="+rootPath+" failed!(exception)");continue;}
			catch (SecurityException e){continue;}
			Enumeration files;
			try
			{
				files=fc.list();
			}
			catch (IOException e) {DebugLog.log("list fc="+rootPath+" failed!");try {fc.close();} catch (IOException e2) {}continue;}
			DebugLog.log("Dir:"+fc.getName());
			try {fc.close();} catch (IOException e) {}
			
			// On SonyEricsson phones other than W800 and K750, names holding any char above 0xFF
			// are skipped below: directory names as given, and MP3 files by the name without its
			// four-character extension.
			String phoneModel=System.getProperty("microedition.platform");
			if (phoneModel==null) phoneModel="";
			while (files.hasMoreElements()) {
                String fileName = (String) files.nextElement();
                if (fileName.endsWith("/")) {
            		if (phoneModel.startsWith("SonyEricsson") && !phoneModel.startsWith("SonyEricssonW800") && !phoneModel.startsWith("SonyEricssonK750"))
            		{
            			char[] c=fileName.toCharArray();
            			boolean notpure=false;
            			// (c&0xFF)!=c is true exactly for chars above 0xFF, e.g. 0x0100 masks to
            			// 0x00.
            			for (int j=0;j<c.length;j++) if ((c[j]&0xFF)!=c[j]) {notpure=true;break;}
            			if (notpure) continue;
            		}
                	
                    // Directory names end in "/", so rootPath+fileName is a URL that this loop
                    // later opens and lists.
                    roots.addElement(rootPath+fileName); //init directory loop
                } else if (fileName.toUpperCase().endsWith(".MP3")) {
                	
            		if (phoneModel.startsWith("SonyEricsson") && !phoneModel.startsWith("SonyEricssonW800") && !phoneModel.startsWith("SonyEricssonK750"))
            		{
            			String fileNameWithoutExtension = fileName.substring(0, fileName.length() - 4 );
            			char[] c=fileNameWithoutExtension .toCharArray();
            			boolean notpure=false;
            			for (int j=0; j<c.length; j++) if ((c[j]&0xFF)!=c[j]) {notpure=true;break;}
            			if (notpure) continue;
            		}
                	
                	trackList.append(fileName, null);
                    filePaths.addElement(rootPath+fileName);   
                    DebugLog.log("add: "+fileName);
                }
            }
		}
    }
	
	private static Vector getRoots()
	{
		Vector roots = new Vector();
		Enumeration files=null;
		try
		{
			// A null registry listing gives an empty vector, so scanning finds nothing and the
			// info form is not shown.
			if ((files = FileSystemRegistry.listRoots())==null) return roots;
		}
		catch (SecurityException e){return null;}
        while (files.hasMoreElements()) {
            String fileName = (String) files.nextElement();
            roots.addElement("file://localhost/"+fileName);
        }
		return roots;
	}
	
    private static void showTrackInfo(int index)
    {
    	infoForm.deleteAll();
    	String filePath=(String)filePaths.elementAt(index);
    	String title=null;
    	String artist=null;
    	String album=null;
        Mp3File file;
        // For the file currently loaded, tags come from PlaylistManager instead of reading the
        // file again through Mp3File.
        if (PlaylistManager.getCurrentFile().equals(filePath))
        {
        	title=PlaylistManager.getTitle();
        	artist=PlaylistManager.getArtist();
        	album=PlaylistManager.getAlbum();
        }
        else
        {
	        file=new Mp3File(filePath);
	        title=file.title;
	        artist=file.artist;
	        album=file.album;
        }

        infoForm.append(Strings.titleLabel+": "+title+"\n");
        infoForm.append(Strings.artistLabel+": "+artist+"\n");
        infoForm.append(Strings.albumLabel+": "+album+"\n");
        midlet.showScreen(infoForm);
    }
	public static void showTrackList() {midlet.showScreen(trackList);}
	public static void selectTrack(int index)
	{
		// Out-of-range indices, including -1, are ignored.
		if (index>=0 && index<trackList.size()) trackList.setSelectedIndex(index, true);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == playCommand) 
        {
        	int selectedIndex=trackList.getSelectedIndex();
        	String filePath=(String)filePaths.elementAt(selectedIndex);
        	String currentPlaylist=PlaylistManager.getPlaylistName();
        	// If the browser list is already the playlist ("Default playlist"), choosing the track
        	// already loaded in the engine just returns to main; otherwise the list replaces the
        	// playlist before the track is selected, as when no playlist exists.
        	if (currentPlaylist!=null)
        	{
        		if (currentPlaylist.equals("Default playlist"))
        		{
        			if (PlaybackEngine.getFileUrl().equals(filePath))
        			{midlet.showMain();return;}
        			midlet.mainCanvas.selectTrack(selectedIndex);
        		}
        		else
        		{
        			PlaylistManager.setFileList(filePaths);
        			PlaylistManager.setFileNames(trackList);
        			PlaylistManager.setPlaylistName("Default playlist");
        			midlet.mainCanvas.selectTrack(selectedIndex);
        		}
        		return;
        	}
        	PlaylistManager.setFileList(filePaths);
			PlaylistManager.setFileNames(trackList);
			PlaylistManager.setPlaylistName("Default playlist");
			midlet.mainCanvas.selectTrack(selectedIndex);
		} 
    	else if (c == backCommand) 
        {
    		midlet.showMain();
        }
    	else if (c == infoCommand)
        {
    		int selectedIndex=trackList.getSelectedIndex();
    		showTrackInfo(selectedIndex);
        }
    	else if (c == listCommand)
    	{
    		showTrackList();
    	}
	}
}
