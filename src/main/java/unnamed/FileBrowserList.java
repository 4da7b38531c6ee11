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
import javax.microedition.lcdui.List;

/**
 * Directory browser screen.  It lets the user enter each
 * sub-directory and add a directory to the playlist.
 */
public final class FileBrowserList
    extends List implements CommandListener {

    /** The PlaylistScreen2. */
    private static PlaylistScreen2 controller;

    /** The file system URL. */
    private static String currentUrl = "file://localhost/";

    /** Recognized file system roots. */
    private static final Vector roots = new Vector();

    /** FileBrowserList select command. */
    private static final Command selectCommand = 
        new Command( Strings.SELECT_LABEL, Command.OK, 1 );

    /** FileBrowserList back command. */
    private static final Command backCommand = 
        new Command( Strings.BACK_LABEL, Command.BACK, 1 );

    /** FileBrowserList add directory command. */
    private static final Command addDirCommand = 
        new Command( Strings.ADD_DIR_LABEL, Command.SCREEN, 2 );

    /** Empty, uninitialized FileBrowserList.
     *
     * @param controller the PlaylistScreen2.
     */
    public FileBrowserList( final PlaylistScreen2 controller ) {
        // The title is set later. Navigation compares it with ROOTS_TITLE and the root names.
        super( null, List.IMPLICIT );

        // This field is static, so the most recently constructed screen's controller serves all
        // instances.
        FileBrowserList.controller = controller;

        // "Open" selection command
        setSelectCommand( selectCommand );
        addCommand( backCommand );
        addCommand( addDirCommand );
        setCommandListener( this );

        String rootName;
        // Enumeration of the file system roots
        Enumeration eRoots = FileSystemRegistry.listRoots();

        // Obtain all the roots available on the device
        while( eRoots.hasMoreElements() ) {
            // roots is static, so every construction appends the enumerated roots again.
            rootName = (String)eRoots.nextElement();
            roots.addElement( rootName );
        }
    }

    /**
     * Lists the sub-directories of the directory specified
     * by the method argument.  Only the folder names are
     * displayed; currentUrl is set to the given URL.
     * @param url The URL of the directory.
     * @return <code>true</code> if operation succeeds.
     */
    private boolean listDirectory( final String url ) {
        Enumeration e;

        // Cleared before opening, so on any failure the list stays empty and currentUrl is
        // unchanged. Callers then redraw.
        if( size() != 0 ) {
            deleteAll();
        }
        DebugLog.log( "clean first!" );
        DebugLog.log( "ListDir.size=" + size() );

        FileConnection fconn = null;

        try {
            // Create a connection with the file
            fconn = (FileConnection)Connector.open( url, Connector.READ );

            if( fconn == null ) {
                // connector failed!
                DebugLog.log( "fconn == null, failed" );
                return false;
            } else if( fconn.exists() == false ) {
                // not exist
                DebugLog.log( url + " not exist" );
                fconn.close();
                return false;
            }
        } catch( Exception ex ) {
            // open error
            DebugLog.log( "exception, open " + url + " failed!" );
            return false;
        }
        // Get a list of files and directories in this
        // file system directory
        e = null;

        try {
            e = fconn.list();
        } catch( IOException ex ) {
            DebugLog.log( "list " + url + " failed!(exception)" );
            try {
                fconn.close();
            } catch( IOException closeFailed ) {
                DebugLog.log( "close fconn failed(exception)!" );
            }
            return false;
        }
        DebugLog.log( "enumeration ok!" );

        // The enumeration is taken before closing, and its names are used after close.
        try {
            // Close the connection
            fconn.close();
        } catch( IOException ex ) {
            DebugLog.log("close fconn failed(exception)!" );
            return false;
        }
        DebugLog.log( "close fconn ok!" );

        String nextElement;

        // On SonyEricsson platforms other than W800 and K750,
        // directory names with characters outside 8 bits are skipped.
        String platform = System.getProperty("microedition.platform");
        // A null property becomes "", so the prefix tests below all fail.
        if( platform == null ) platform = "";

        // Browse through the enumeration of files and sub-directories
        while( e.hasMoreElements() ) {
            // Retrieve the file name
            nextElement = (String)e.nextElement();

            // We reach a folder object check the 
            // capability of the platform then add
            if( nextElement.endsWith( "/" ) ) {
                // Names are filtered only on platforms matching the first prefix but neither of
                // the two excluded ones.
                if( platform.startsWith("SonyEricsson") && 
                    !platform.startsWith("SonyEricssonW800") && 
                    !platform.startsWith("SonyEricssonK750") ) 
                {
                    char[] ca = nextElement.toCharArray();
                    boolean bad = false;

                    for( int i = 0; i < ca.length; i++ ) {
                        // The test below checks whether
                        // the character fits in 8 bits.
                        // If the test fails, then the
                        // name is discarded.
                        if( (ca[i] & 0xFF) != ca[i] ) {
                            bad = true;
                            break;
                        }
                    }
                    if( bad == true ) {
                        continue;
                    }
                }
                append( nextElement, null );
                DebugLog.log( "append " + nextElement + " ok!" );
            }
        }
        // At this point, the folder names have been
        // added to the List element.
        // The currentUrl variable will hold the current 
        // file system URL which is url in this case.

        if( size() == 0 ) {
            // there are no valid dir in this directory
            removeCommand( selectCommand );
            removeCommand( addDirCommand );
        } else {
            setSelectCommand( selectCommand );
            addCommand( addDirCommand );
        }
        DebugLog.log( "total append " + size() + " dirs" );

        // The URL is updated only after a successful listing.
        currentUrl = url;
        DebugLog.log( "currentParentDir=" + currentUrl );

        return true;
    }

    /**
     * Display the roots of the file system
     * to the form. This method is called when
     * the user hits the back key while
     * a root directory is displayed on
     * the form.  
     */
    public final void showRoots() {
        // First the form is emptied from any previous list
        deleteAll();

        if( roots.size() != 0 ) {
            // In the case where some roots were found
            // The roots are added consecutively to
            // the form window
            for( int i = 0; i < roots.size(); i++ ) {
                // Retrieve the next root in the list
                append( (String)roots.elementAt( i ), null );
            }
            addCommand( addDirCommand );
            setSelectCommand( selectCommand );
        } else {
            // The case where no roots were found
            append( "There is no available root", null );
            // As there is no available root to 
            // display, the select and add commands
            // should be hidden from the user.
            removeCommand( selectCommand );
            removeCommand( addDirCommand );
        }
        // reset the current URL to the file system base
        currentUrl = "file://localhost/";
        setTitle( Strings.ROOTS_TITLE );
    }

    /**
     * return true if title is a root name.
     */
    private static boolean isRoot( final String title ) {
        String temp = null;
        boolean result = false;

        for( int i = 0; i < roots.size(); i++ ) {
            temp = (String)roots.elementAt( i );
            if( temp.equals( title ) == true ) {
                result = true;
            }
        }
        return result;
    }

    /*
     * Implements CommandListener.commandAction()
     */
    public final void commandAction( 
        final Command command, final Displayable displayable )
    {
        if( command == selectCommand ) {
            // The itemTitle string holds the name
            // of the directory that was
            // selected by the user
            int idx = getSelectedIndex();
            String itemTitle = getString( idx );

            // The sub-directories are added to the current List.
            if( listDirectory( currentUrl + getString( idx ) ) ) {

                // The title of the current List is set
                // equal to the directory selected by the user.
                setTitle( itemTitle );
            } else if( getTitle().equals( Strings.ROOTS_TITLE ) ) {
                // it can't be opened: list the roots again
                showRoots();
            } else {
                // it can't be opened: list again the directory shown
                listDirectory( currentUrl );
            }
            return ;
        } else if( command == backCommand ) {
            // At the roots, Back falls through to showPlaylist() at the end.
            if( getTitle().equals(Strings.ROOTS_TITLE) ) {
                // at the roots, back returns
                // to the PlaylistScreen2
            } else {
                // If the title of this List is a root
                // we then display the roots of the
                // system otherwise we list the directory
                // that contains the current directory contents.
                if( isRoot( getTitle() ) == true ) {
                    // display all roots
                    showRoots();
                    return ;
                } else {
                    // calculate parent directory
                    currentUrl = currentUrl.substring( 0, 
                        (currentUrl.length() - getTitle().length()) );

                    // get the folder name
                    String parentDir = 
                        currentUrl.substring( 0, currentUrl.length()-1 );
                    parentDir = parentDir.substring( parentDir.lastIndexOf( '/' ) + 1, 
                                                     parentDir.length() );

                    // display all directories in the parent directory
                    listDirectory( currentUrl );
                    // set title
                    setTitle( parentDir + '/' );
                    return ;
                }
            }
        } else if( command == addDirCommand ) {
            // add the selected directory
            // to the playlist
            String parentDir = 
                currentUrl + getString( getSelectedIndex() );

            // On failure the browser stays shown after a 2 s alert.
            if( controller.addDirectory( parentDir ) == false ) {
                DebugLog.log( "addDir(" + parentDir + ") failed!" );
                DebugLog.showAlert( Strings.ADD_DIR_FAILED, 2000 );
                return ;
            }
            DebugLog.log( "addDir(" + parentDir + ") ok!" );

            // reload the current playlist so that
            // the new entries show in the list.
            PlaylistScreen2.loadPlaylist( PlaylistScreen2.getCurrPlaylistName() );
            PlaylistScreen2.reloadCurrent();
        } else {
            return ;
        }
        // This is reached after Back at the roots and after a successful add.
        PlaylistScreen2.showPlaylist();
    }
}
