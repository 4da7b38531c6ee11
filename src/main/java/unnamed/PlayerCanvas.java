/*
 * Draws the player's main screen and turns key presses and soft-key commands into playback actions
 * on a PlaybackEngine, using a static PlaylistManager for track data. The constructor builds the
 * collaborators and computes a layout from the canvas size; paint recomputes that layout whenever
 * the height changes. The display mode comes from the `state` string, which only setState changes.
 * Outside touch mode a key press or the select command only sets keyActionPending and repaints;
 * the next paint then performs the action for the highlighted button. Calls that read or change
 * `state` synchronize on this canvas.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mpob.MpobJavaMIDlet;

public final class PlayerCanvas extends Canvas implements CommandListener
{


	private MpobJavaMIDlet midlet;
	
	/**
	 * The priority numbers order the soft-key menu: play and pause share 1, and the other screen
	 * commands follow from 2 to 7.
	 */
	private final Command playCommand = new Command (Strings.playLabel, Command.SCREEN, 1);
	private final Command pauseCommand = new Command (Strings.pauseLabel, Command.SCREEN, 1);
	private final Command browseCommand = new Command (Strings.browseLabel, Command.SCREEN, 2);
	private final Command playlistsCommand = new Command (Strings.playlistsLabel, Command.SCREEN, 3);
	private final Command tracksCommand = new Command (Strings.tracksLabel, Command.SCREEN, 4);
	private final Command optionsCommand = new Command (Strings.optionsLabel, Command.SCREEN, 5);
	private final Command helpCommand = new Command (Strings.helpLabel, Command.SCREEN, 6);
	private final Command aboutCommand = new Command (Strings.aboutLabel, Command.SCREEN, 7);
	private final Command backCommand = new Command (Strings.backLabel, Command.BACK, 1);
	private final Form helpForm = new Form ("Help");
	private final Command selectCommand = new Command (Strings.selectLabel, Command.OK, 1);
	private final Command exitCommand = new Command (Strings.exitLabel, Command.EXIT, 1);
	private final Command stopCommand = new Command (Strings.stopLabel, Command.OK, 1);
	/**
	 * Index of the highlighted on-screen button: 100, 101 or 102, matching the three cases in
	 * paint; it starts at 101.
	 */
	private int selectedButton ;
	/**
	 * Set by the select command or key -5 and cleared by paint once it has run the action for
	 * selectedButton, so each press acts once.
	 */
	private boolean keyActionPending ;
	/**
	 * One of "idle", "connecting", "playing" or "paused"; setState rejects any other value.
	 */
	public String state = null;
	/**
	 * Static, so getPlaylist returns the instance made by the most recently built canvas.
	 */
	private static PlaylistManager playlist = null;
	private PlaybackEngine engine = null;
	private DeviceDiscoveryList browser = null;
	/**
	 * Stays null until setHeadset runs; each play path checks it and shows the no-path alert while
	 * it is null.
	 */
	private String headsetAddress = null;
	private PlayTimer clock = null;
	public MessageCanvas messageCanvas = null;
	private ControllerTimer refreshTimer = null;
	/**
	 * When set, the three drawn buttons and their highlight are skipped, keys act at once rather
	 * than through paint, and the select command is not shown.
	 */
	private boolean touchMode;
		
	
	/**
	 * Added to the menu only when Strings.debugEnabled is true.
	 */
	private Command debugCommand = new Command ("Debuglist", Command.SCREEN, 8);
	/**
	 * Public and static so other screens can add it; commandAction matches it by its label, not by
	 * identity.
	 */
	public static final Command clearDebugCommand = new Command ("ClearDebugInfo", Command.SCREEN, 2);
	
	
	
	// layout values computed from the screen size
	private static double scaleX;
	private static double scaleY;
	private static int screenWidth;
	private static int screenHeight;

	private static int progressX, progressY;
	private static int progressWidth, progressHeight;

	private static int button3X, button3Y, button2X, button2Y, button1X, button1Y;
	private static int buttonWidth, buttonHeight;

	private static int rewindBarWidth;
	private static int iconHeight;

	private static int rewindX, rewindY;
	private static int rewindTri1X, rewindTri1Y, rewindTri2X, rewindTri2Y, rewindTri3X, rewindTri3Y;
	private static int forwardX, forwardY;
	private static int forwardTri1X, forwardTri1Y, forwardTri2X, forwardTri2Y, forwardTri3X, forwardTri3Y;

	private static int stopTri1X, stopTri1Y, stopTri2X, stopTri2Y, stopTri3X, stopTri3Y;

	private static int idleBarX, idleBarY, idleBarWidth, idleBarHeight;
	private static int playBar1X, playBar1Y, playBar1Width, playBar1Height;
	private static int playTri1X, playTri1Y, playTri2X, playTri2Y, playTri3X, playTri3Y;
	private static int pausedBarX, pausedBarY, pausedBarWidth, pausedBarHeight;

	private static int textMaxWidth;

	private static int titleX, titleY;
	private static int artistX, artistY;
	private static int albumX, albumY;
	private static int timeX, timeY;

	/**
	 * Stay null when loading fails in layoutLayers.
	 */
	private static Image logo176 = null;
	private static Image logo240 = null;

	/**
	 * Set by hideNotify when it shows a playing track as paused; showNotify reads it to decide
	 * whether to switch back to "playing".
	 */
	private String previousState = null;

	/**
	 * Builds the canvas, its commands, the help form and the playback objects, then loads the
	 * current playlist file if there is one. PlaylistManager is built before PlaybackEngine
	 * because the engine receives it.
	 */
	public PlayerCanvas ( MpobJavaMIDlet midlet )
	{
		
		this.midlet = midlet;

		// Layout runs first because paint and the touch logo placement use the static coordinates.
		layoutLayers();

		// The same device check is repeated below to replace select with play in the menu.
		touchMode = MpobJavaMIDlet.isSonyEricsson();

		messageCanvas = new MessageCanvas ( midlet );

		addCommand ( selectCommand );
		addCommand ( exitCommand );
		addCommand ( browseCommand );
		addCommand ( tracksCommand );
		addCommand ( playlistsCommand );
		addCommand ( optionsCommand );
		addCommand ( helpCommand );
		addCommand ( aboutCommand );

		helpForm.append ( Strings.helpText );
		helpForm.addCommand ( backCommand );
		helpForm.setCommandListener ( this );

		if ( MpobJavaMIDlet.isSonyEricsson() )
		{
			removeCommand ( selectCommand );
			addCommand ( playCommand );
		}
		
		if ( Strings.debugEnabled )
		{
			addCommand ( debugCommand );
			
		}
		
		setCommandListener ( this );

		// 101 highlights the middle play/stop button first.
		selectedButton = 101 ;
		this.keyActionPending = false ;

		state = "idle";
		
		new Mp3Browser(this.midlet);
	
		playlist = new PlaylistManager(this.midlet);
		
		new PlaylistScreen(this.midlet);
		
		engine = new PlaybackEngine ( this , PlayerCanvas.playlist);


		// With an empty playlist nothing is loaded, and paint shows the no-track text once the
		// current index is -1.
		if (PlaylistManager.getFileCount () != 0)
		{
			
			
			String fileName = PlaylistManager.getCurrentFile ();
			engine .loadTrack ( fileName );
		}

		browser = new DeviceDiscoveryList ( this, this.midlet );

		

		refreshTimer = new ControllerTimer ( this );

		clock = new PlayTimer ( this );

		// Runs after all collaborators and timers exist; the debug log is cleared last.
		System.gc ();
		DebugLog.clearLog ();
		
	}

	public final void resetClock ()
	{
		clock.reset ();
	}

	/**
	 * Only the height is compared, so a change of width alone keeps the old layout.
	 */
	private boolean isHeightChanged ()
	{
		if ( screenHeight != getHeight () )
		{
			return true;
		}
		return false;
	}

	/**
	 * Draws the background, the state icon, the buttons and the track text from the static layout.
	 * Outside touch mode it also runs the action for the highlighted button if keyActionPending is
	 * set, which can load a track, play, pause or skip from inside the paint call.
	 */
	public final void paint ( Graphics g )
	{
		// Recomputes the layout before drawing so every coordinate matches the current screen
		// size.
		if ( isHeightChanged() )
		{
			layoutLayers();
		}

		g.setColor ( 0xffffff );
		g.fillRect ( 0, 0, screenWidth, screenHeight );

		g.setColor ( 0xed4902 );
		g.fillRect ( progressX, progressY, progressWidth, progressHeight );


		// draw buttons
		if ( !touchMode )
		{
			g.setColor ( 121, 157, 201 );
			g.fillRoundRect ( button1X, button1Y, buttonWidth, buttonHeight, 3, 3 );
			g.fillRoundRect ( button2X, button2Y, buttonWidth, buttonHeight, 3, 3 );
			g.fillRoundRect ( button3X, button3Y, buttonWidth, buttonHeight, 3, 3 );

			g.setColor ( 214, 227, 245 );
			g.fillRect ( button1X + 2, button1Y + 2, buttonWidth - 4, buttonHeight - 4 );
			g.fillRect ( button2X + 2, button2Y + 2, buttonWidth - 4, buttonHeight - 4 );
			g.fillRect ( button3X + 2, button3Y + 2, buttonWidth - 4, buttonHeight - 4 );

			g.setColor ( 0x000099 );
			g.fillRect ( rewindX, rewindY, rewindBarWidth, iconHeight );
			g.fillTriangle ( rewindTri1X, rewindTri1Y, rewindTri2X, rewindTri2Y, rewindTri3X, rewindTri3Y );
			g.fillRect ( forwardX, forwardY, rewindBarWidth, iconHeight );
			g.fillTriangle ( forwardTri1X, forwardTri1Y, forwardTri2X, forwardTri2Y, forwardTri3X, forwardTri3Y );
		}


		// draw state
		if ( state == "idle" )
		{
			if ( !touchMode )
			{
				g.setColor ( 0x000099 );
				g.fillTriangle ( stopTri1X, stopTri1Y, stopTri2X, stopTri2Y, stopTri3X, stopTri3Y );
			}
			g.setColor ( 0x000099 );
			g.fillRect ( idleBarX, idleBarY, idleBarWidth, idleBarHeight );
		}
		else if ( state == "connecting" )
		{
			if ( !touchMode )
			{
				g.setColor ( 0x000099 );
				g.fillTriangle ( stopTri1X, stopTri1Y, stopTri2X, stopTri2Y, stopTri3X, stopTri3Y );
			}
			g.setColor ( 0x009900 );
			g.fillRect ( idleBarX, idleBarY, idleBarWidth, idleBarHeight );

			g.setColor ( 0x000000 );
			g.setFont ( Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
			g.drawString ( Strings.connectingText, idleBarX + idleBarWidth + 5, idleBarY - 2, Graphics.TOP | Graphics.LEFT );
		}
		else if ( state == "playing" )
		{
			if ( !touchMode )
			{
				g.setColor ( 0x000099 );
				g.fillRect ( playBar1X, playBar1Y, playBar1Width, playBar1Height );
				g.fillRect ( playBar1X + playBar1Width + 2, playBar1Y, playBar1Width, playBar1Height );
			}

			g.setColor ( 0x009900 );
			g.fillTriangle ( playTri1X, playTri1Y, playTri2X, playTri2Y, playTri3X, playTri3Y );
		}
		else if ( state == "paused" )
		{

			if ( !touchMode )
			{
				g.setColor ( 0x000099 );
				g.fillTriangle ( stopTri1X, stopTri1Y, stopTri2X, stopTri2Y, stopTri3X, stopTri3Y );
			}
			g.setColor ( 0x009900 );
			g.fillRect ( pausedBarX, pausedBarY, pausedBarWidth, pausedBarHeight );
			g.fillRect ( pausedBarX + pausedBarWidth + 2, pausedBarY, pausedBarWidth, pausedBarHeight );
		}

		// draw highlighted button
		if ( !touchMode )
		{
    		// check if control keys are pressed
			synchronized ( this )
			{

				// The highlight rectangle is drawn 2 pixels outside the button, and 3 pixels wider
				// and taller than the button.
				g.setColor ( 125, 125, 255 );
				switch ( selectedButton )
				{
					case 100: // back
						g.drawRect ( button1X - 2, button1Y - 2, buttonWidth + 3, buttonHeight + 3 );
						if ( keyActionPending )
						{
							// Cleared before the action so a repaint triggered by the action does
							// not run it again.
							keyActionPending = false ;
							
							// An empty playlist only shows a 2000 ms alert and leaves the engine
							// untouched.
							if (PlaylistManager.getFileCount () == 0)
							{
								DebugLog.showAlert(Strings.emptyListMessage, 2000);
							}
							else if ( state == "idle" )
							{
								
									// When idle, moving back only loads the previous track without
									// playing it; in the other states the engine's previous()
									// handles the skip.
									String fileName = playlist.previousTrack();
									engine.loadTrack ( fileName );
									repaint();
							
							}
							else
							{
								
								engine.previous();
							}
						}
					break;

					case 101: // play/stop
						g.drawRect ( button2X - 2, button2Y - 2, buttonWidth + 3, buttonHeight + 3 );
						if ( keyActionPending )
						{
							keyActionPending = false ;
							// No headset address means nothing can play, so the alert stays until
							// dismissed and the state is left unchanged.
							if ( headsetAddress == null )
							{
								DebugLog.showAlert(Strings.noPathMessage, Alert.FOREVER);
							}
							else if ( state == "playing" )
							{
								
								engine.pause();
							}
							else if ( state == "paused" )
							{
								engine.play();
							}
							else if ( state == "idle" )
							{
								// In play mode 1 the end index is set to the current index before
								// playback starts; the clock is reset so elapsed time counts from
								// zero.
								if ( PlaylistManager.getPlayMode() == 1 )
								{
									PlaylistManager.setEndIndex( PlaylistManager.getCurrentIndex() );
								}
								resetClock();
								engine.play();
							}
						}
					break;

					case 102: // forward
						g.drawRect ( button3X - 2, button3Y - 2, buttonWidth + 3, buttonHeight + 3 );
						if ( keyActionPending )
						{
							keyActionPending = false ;
							

							if (PlaylistManager.getFileCount () == 0)
							{
								DebugLog.showAlert(Strings.emptyListMessage, 2000);
							}
							else if ( state == "idle" )
							{
								String fileName;
								fileName = playlist.nextTrack ();
								// At the end of the list nextTrack returns the "NoMoreFile"
								// marker, and the current file is loaded again instead.
								if ( fileName == "NoMoreFile" )
								{
									fileName = PlaylistManager.getCurrentFile ();
								}

								engine .loadTrack ( fileName );
								repaint();
							
							}
							else
							{
								
								engine.next();
							}
						}
					break;
				} // switch

			
			}
		} // end if

		// draw touch mode logo
		if ( touchMode )
		{
			// Only widths 176 and 240 have a logo; other widths draw nothing there.
			switch ( getWidth() )
			{
				case 176:
					g.drawImage ( logo176, button1X + 2, button1Y - 2, Graphics.TOP | Graphics.LEFT );
				break;
				case 240:
					g.drawImage ( logo240, button1X, button1Y, Graphics.TOP | Graphics.LEFT );
				break;
				default:

				break;
			}
		}

		// draw track information
		g.setColor ( 0xffffff );
		Font f = Font.getFont ( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		g.setFont ( f );
		// An index of -1 means no current track, which selects the no-track text in the else
		// branch.
		if ( PlaylistManager.getCurrentIndex () != -1 )
		{

			String artist = PlaylistManager.getArtist ();
			String title = PlaylistManager.getTitle ();
			String album = PlaylistManager.getAlbum ();

			// get total time
			int tm = PlaylistManager.getDuration ();
			// Example: a duration of 185 seconds gives tmin 3 and tsec 5, shown as "03:05"; a
			// duration of 0 or less shows "??:??".
			int tmin = tm / 60;
			int tsec = tm % 60;
			String stmin = null;
			String stsec = null;

			if ( tm > 0 )
			{
				
				 stmin = (tmin < 10) ? ("0" + tmin ) : ("" + tmin );
				 stsec = (tsec < 10) ? ("0" + tsec ) : ("" + tsec );
			}
			else
			{
				stmin = "??";
				stsec = "??";
			}
			String stotal = stmin + ":" + stsec;

			// get elapsed time
			int em, es, et;
			em = 0;
			es = 0;
			String sem = null;
			String ses = null;
			if ( clock != null )
			{
				em = clock.minutes;
				es = clock.seconds;
			}
			et = em * 60 + es;
			// Elapsed time is capped at the total, so a clock running past the track end shows the
			// total time; with a duration of 0, any nonnegative elapsed time shows as 00:00.
			if ( et >= tm )
			{
				em = tmin;
				es = tsec;
			}

			 sem = (em < 10) ? ("0" + em ) : ("" + em );
			 ses = (es < 10) ? ("0" + es ) : ("" + es );

			String selapsed = sem + ":" + ses;


			int trackNumber = PlaylistManager.getCurrentIndex () + 1;
			String trackText = trackNumber + ". " + artist;
			// Removes one character at a time and appends "..." until the whole string fits within
			// textMaxWidth; the title and album below are shortened the same way.
			if ( f.stringWidth ( trackText ) > textMaxWidth )
			{
				String trackTemp = trackText;
				while ( f.stringWidth ( trackText ) > textMaxWidth )
				{
					trackTemp = trackTemp.substring ( 0, trackTemp.length() - 1 );
					trackText = trackTemp + "...";
				}
			}
			g.drawString ( trackText, titleX, titleY, Graphics.TOP | Graphics.HCENTER );

			Font titleFont = Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			g.setFont ( titleFont );
			if ( titleFont.stringWidth ( title ) > textMaxWidth )
			{
				String titleTemp = title;
				while ( titleFont.stringWidth ( title ) > textMaxWidth )
				{
					titleTemp = titleTemp.substring ( 0, titleTemp.length() - 1 );
					title = titleTemp + "...";
				}
			}
			// Each line's y is worked out from the line above it, using that line's font height
			// plus 3 pixels, so the lines stay apart when fonts change.
			artistY = titleY + f.getHeight() + 3 ;
			g.drawString ( title, artistX, artistY, Graphics.TOP | Graphics.HCENTER );

			Font albumFont = Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );

			g.setFont ( albumFont );
			if ( albumFont.stringWidth ( album ) > textMaxWidth )
			{
				String albumTemp = album;
				while ( albumFont.stringWidth ( album ) > textMaxWidth )
				{
					albumTemp = albumTemp.substring ( 0, albumTemp.length() - 1 );
					album = albumTemp + "...";
				}
			}
			albumY = artistY + titleFont.getHeight() + 3 ;
			g.drawString ( album, albumX, albumY, Graphics.TOP | Graphics.HCENTER );

			g.setFont ( Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
			// Aligned by its right edge at timeX, so the string grows leftwards as it gets longer.
			g.drawString ( selapsed + " | " + stotal, timeX, timeY, Graphics.TOP | Graphics.RIGHT );
		}
		else
		{
			// Left-aligned at titleX, which is the screen centre, so this text starts in the
			// middle of the screen.
			g.drawString ( Strings.noTrackText, titleX, titleY, Graphics.TOP | Graphics.LEFT );
		}




	} // paint

	/**
	 * Handles commands from this canvas, the help form and the about screen, and restarts the
	 * midlet's idle timer after every handled command.
	 */
	public final void commandAction ( Command c, Displayable d )
	{
		
		// While the idle message is shown, no command is dispatched: the message canvas shows
		// either the stop text or the error text, and the method returns early.
		if ( midlet.idleMessageShown)
		{

			if (c == stopCommand)
			{
				messageCanvas .setMessage ( Strings.stopMessage );
			}
			else
			{
				messageCanvas .setMessage ( Strings.errorMessage );
			}

			midlet .showScreen ( this.messageCanvas );
			midlet.restartIdleTimer();
			return;
		}
		
		if ( c == exitCommand )
		{
			midlet.destroyApp( true );
			midlet.notifyDestroyed();
		}
		else if ( c == browseCommand )
		{
			
			 if (browser == null)
				{
					browser = new DeviceDiscoveryList(this, this.midlet);
				}
			
			 midlet.showScreen ( browser );
		}
		else if ( c == playlistsCommand )
		{
				PlaylistScreen.showPlaylists();
		}
		else if ( c == debugCommand )
		{
			DebugLog.log(state);
			DebugLog.showLog();
		}
		else if (c.getLabel().equals("ClearDebugInfo"))
		{
			DebugLog.clearLog ();
		}
		else if ( c == selectCommand )
		{
			// The select command acts like key -5 outside touch mode: paint runs the action for
			// the highlighted button.
			keyActionPending = true;
			repaint();
		}
		else if ( c == optionsCommand )
		{
			// The previous playlist is saved before the main menu opens.
			PlaylistManager.savePreviousPlaylist ();
			PlaylistManager.showMainMenu ();
		}
		else if ( c == tracksCommand )
		{
			Mp3Browser.showTrackList ();
		}
		else if (c.getLabel().equals(Strings.mainLabel))
		{
			midlet.showMain();
		}
		else if ( c == helpCommand )
		{
			midlet.showScreen ( helpForm );
		}

		else if ( c == backCommand )
		{
			midlet.showMain();
		}
		else if ( c == aboutCommand )
		{
			// A new splash screen is built for each about request and gets the back command, which
			// returns to the main screen through this listener.
			SplashCanvas splash = new SplashCanvas();
			splash.addCommand ( backCommand );
			splash.setCommandListener ( this );
			midlet.showScreen ( splash );
		}
		else if ( c == playCommand || c == pauseCommand )
		{
			
			// Does the same play, pause and resume steps as paint's middle button, but runs them
			// at once instead of waiting for a repaint.
			synchronized ( this )
			{
			
				if ( headsetAddress != null )
				{
					if ( state == "playing" )
					{
						
						
						
						engine.pause();
					}
					else if ( state == "paused" )
					{
						
						engine.play();
					}
					else if ( state == "idle" )
					{
						if ( PlaylistManager.getPlayMode() == 1 )
						{
							PlaylistManager.setEndIndex( PlaylistManager.getCurrentIndex() );
						}
						resetClock();
						engine.play();
					}
				}
				else
				{
					DebugLog.showAlert(Strings.noPathMessage, Alert.FOREVER);
				}
			}
		}
		// Also reached after the exit branch, since only the idle-message branch returns early.
		midlet.restartIdleTimer();
	}

	/**
	 * Outside touch mode, keys -3 and -4 move the highlight and -5 marks it for action; in touch
	 * mode the same codes skip back, skip forward and toggle playback at once. Keys -2 and -1 open
	 * the current list in both modes.
	 */
	public final void keyPressed ( int keyCode )
	{

		// While the idle message is shown, a key press only shows the error message; the idle
		// timer is still restarted at the end.
		if ( midlet.idleMessageShown )
		{

			messageCanvas .setMessage ( Strings.errorMessage );

			midlet .showScreen ( this.messageCanvas ); 
			
		}
		else
		{
					
			if ( !touchMode )
			{
				if ( keyCode == -3 )
				{
					// The highlight wraps around: from 100 it drops to 99 and is set to 102, and
					// +1 from 102 wraps to 100.
					selectedButton = selectedButton - 1 ;
					if ( selectedButton == 99 )
					{
						selectedButton = 102;
					}
					repaint();
				}
				else if ( keyCode == -4 )
				{
					selectedButton = selectedButton + 1 ;
					if ( selectedButton == 103 )
					{
						selectedButton = 100;
					}
					repaint();
				}
				else if ( keyCode == -5 )
				{
					// The action itself happens inside paint, which reads this flag under the same
					// lock.
					keyActionPending = true ;
					repaint();
				}
			}
			else  // touch mode
			{
		
				// Mirrors paint's button actions, including the 2000 ms empty-list alert and the
				// no-path alert.
				synchronized ( this )
				{
		
					if ( keyCode == -3 ) // backward
					{
						if (PlaylistManager.getFileCount () != 0)
						{
							if ( state == "idle" )
							{
								String fileName = playlist .previousTrack ();
								engine .loadTrack ( fileName );
								repaint();
							}
							else
							{
								engine.previous();
							}
						}
						else
						{
							DebugLog.showAlert(Strings.emptyListMessage, 2000);
						}
					}
					else if ( keyCode == -4 ) // forward
					{
						if (PlaylistManager.getFileCount () != 0)
						{
							if ( state == "idle" )
							{
								String fileName;
								fileName = playlist .nextTrack ();
								if ( fileName == "NoMoreFile" )
								{
									fileName = PlaylistManager.getCurrentFile ();
								}

								engine .loadTrack ( fileName );
								repaint();
								
							}
							else
							{
								
								engine.next();
							}
						}
						else
						{
							DebugLog.showAlert(Strings.emptyListMessage, 2000);
						}
					}
					else if ( keyCode == -5 ) // play/pause
					{
						if ( headsetAddress != null )
						{
							if ( state == "playing" )
							{
								engine.pause();

							}
							else if ( state == "paused" )
							{
								engine.play();
							}
							else if ( state == "idle" )
							{
								if ( PlaylistManager.getPlayMode() == 1 )
								{
									PlaylistManager.setEndIndex( PlaylistManager.getCurrentIndex() );
								}
								resetClock();
								engine.play();
							}
						}
						else
						{
							DebugLog.showAlert(Strings.noPathMessage, Alert.FOREVER);
						}
					}
				} // synchronized

			} // end else

			// A playlist named "Default playlist" opens the track browser at the current index;
			// any other name is loaded into PlaylistScreen2 with the same index selected.
			if (keyCode == -2)
			{
				int index = PlaylistManager.getCurrentIndex ();
				String name = PlaylistManager.getPlaylistName();

				if ( name .equals("Default playlist"))
				{
					Mp3Browser.selectTrack (index);
					Mp3Browser.showTrackList ();
				}
				else
				{
					PlaylistScreen2.loadPlaylist (name);
					PlaylistScreen2.selectIndex (index);
					PlaylistScreen2.showPlaylist ();
				}

			}
			else if (keyCode == -1)
			{
				int index = PlaylistManager.getCurrentIndex ();
				String name = PlaylistManager.getPlaylistName();

				if ( name .equals("Default playlist"))
				{
					Mp3Browser.selectTrack (index);
					Mp3Browser.showTrackList ();
	
				}
				else
				{
					PlaylistScreen2.loadPlaylist (name);
					PlaylistScreen2.selectIndex (index);
					PlaylistScreen2.showPlaylist ();
				}
			}
			
		}
		
		midlet.restartIdleTimer();
	
	} // keyPressed

	/**
	 * Returns the static PlaylistManager set by the constructor, or null before any canvas has
	 * been built.
	 */
	public static PlaylistManager getPlaylist()
	{
		return playlist;
	}

	/**
	 * Shows the text on the shared message canvas and restarts the idle timer.
	 */
	public final void showMessage ( String message )
	{
		messageCanvas .setMessage ( message );

		midlet .showScreen ( messageCanvas );
		
		midlet.restartIdleTimer();
	}

	/**
	 * Makes the given index current. With a headset it starts playback, either at once when idle
	 * or through the engine's next() with a pending-play flag; without one it only loads the track
	 * and shows the no-path alert.
	 */
	public final void selectTrack ( int index )
	{
		if ( headsetAddress != null )
		{
			// In play mode 1 the end index is set to the chosen track, as the play paths do with
			// the current index.
			if ( PlaylistManager.getPlayMode() == 1 )
			{
				PlaylistManager.setEndIndex( index );
			}

			if ( state == "idle" )
			{
				PlaylistManager.setCurrentIndex( index );
				PlaylistManager.loadCurrentTrackInfo();

				String fileName = PlaylistManager.getCurrentFile ();
				engine.loadTrack ( fileName );
				engine.play();
			}
			else
			{
				// While a track is active, the pending flag and new index are set before next(),
				// so the engine's skip moves to the chosen index.
				PlaylistManager.setPendingPlay( true );
				PlaylistManager.setCurrentIndex( index );
				engine.next();
			}

			midlet.showMain();
		}
		else
		{
			PlaylistManager.setCurrentIndex( index );
			PlaylistManager.loadCurrentTrackInfo();
			engine.loadTrack ( PlaylistManager.getCurrentFile () );

			midlet.showMain();
			DebugLog.showAlert(Strings.noPathMessage, Alert.FOREVER);
		}

	}

	/**
	 * Accepts only the four known states; any other value shows an alert and leaves state,
	 * commands and screen unchanged.
	 */
	public final synchronized void setState ( String newState )
	{
		
		if ( newState == "idle" || newState == "connecting" || newState == "playing" || newState == "paused" )			
		{
			state = newState;
		}
		else
		{
			DebugLog.showAlert(Strings.invalidStateMessage, 2000);
			return;
		}

		// Under the same device check as touchMode, and only while no idle message is shown, the
		// menu offers pause while playing and play otherwise.
		if ( MpobJavaMIDlet.isSonyEricsson() && !midlet.idleMessageShown)
		{
			if ( state.equals ( "playing" ) )
			{	
				this.removeCommand ( playCommand );
				this.addCommand ( pauseCommand );
			}
			else
			{
				this.removeCommand ( pauseCommand );
				this.addCommand ( playCommand );
			}
		}

		repaint();
	}

	/**
	 * Replaces the browsing commands with the stop command alone; it must be paired with
	 * showStoppedCommands to bring them back.
	 */
	public final void showPlayingCommands ()
	{
		this.removeCommand ( selectCommand );
		this.removeCommand ( exitCommand );
		this.removeCommand ( browseCommand );
		this.removeCommand ( tracksCommand );
		this.removeCommand ( playlistsCommand );
		this.removeCommand ( optionsCommand );

		if ( MpobJavaMIDlet.isSonyEricsson() )
		{
			this.removeCommand ( pauseCommand );
			this.removeCommand ( playCommand );
		}

		this.addCommand ( stopCommand );
	}

	/**
	 * Restores the commands removed by showPlayingCommands. The play or pause choice follows the
	 * current state, as setState does.
	 */
	public final void showStoppedCommands ()
	{
		this.removeCommand ( stopCommand );

		this.addCommand ( selectCommand );
		this.addCommand ( exitCommand );

		this.addCommand ( browseCommand );
		this.addCommand ( tracksCommand );
		this.addCommand ( playlistsCommand );
		this.addCommand ( optionsCommand );

		if ( MpobJavaMIDlet.isSonyEricsson() )
		{

			if ( state.equals ( "playing" ) )
			{
				this.addCommand ( pauseCommand );
			}
			else
			{
				this.addCommand ( playCommand );
			}
		}

		// Select was just re-added above, so in touch mode it is taken away again to match the
		// constructor.
		if ( touchMode )
		{
			this.removeCommand ( selectCommand );
		}
	}

	/**
	 * Flashes the backlight with the value 10 only when this canvas is the current screen and
	 * touch mode is on.
	 */
	public final void reFlash ()
	{
		DebugLog.log("reFlash()");
		if ( midlet.getCurrentScreen() == this && touchMode )
		{
			midlet.flashBacklight( 10 );
		}
	}

	/**
	 * The tick value is not used; each call only schedules a repaint so the elapsed time updates.
	 */
	public final void logTick ( int tick )
	{
		repaint();
	}

	/**
	 * Stops the device browser, releases the playlist data and cancels the refresh timer; the
	 * browser and timer steps are skipped when those objects are null.
	 */
	public final void releaseResources ()
	{
		if ( browser != null )
		{
			browser.shutdown ();
		}

		PlaylistManager.release ();

		if ( refreshTimer != null )
		{
			refreshTimer.cancel ();
		}

	}

	/**
	 * The name becomes the canvas title and the address goes to the engine; a non-null address
	 * enables the play paths.
	 */
	public final void setHeadset ( String address, String name )
	{
		setTitle ( name );
		headsetAddress = address;
		engine .setAddress ( address );
	}

	public final boolean isEngineReady ()
	{
		return engine .isReady ();
	}

	public final boolean isMainShowing ()
	{
		return midlet .isMainShowing ();
	}

	public final boolean isMidletPaused ()
	{
		return midlet .paused ;
	}

	/**
	 * When the canvas is hidden, a playing track is shown as paused unless the toggle option is
	 * set or the message canvas is the current screen. The engine's state is not changed here, and
	 * previousState keeps what was shown.
	 */
	public final void hideNotify()
	{
		DebugLog.log("hideNotify");

		if ( !PlaylistManager.isToggleOption() )
		{
			if ( midlet.getCurrentScreen() != this.messageCanvas )
			{
				synchronized( this )
				{

					if ( state.equals( "playing" ) )
					{
						previousState = state;
						setState( "paused" );
					}
				}
			}
		}
		DebugLog.log("Engine State=" + engine.state);
		DebugLog.log("Canvas State=" + state);
	}

	/**
	 * On return, a paused display goes back to playing only if hideNotify recorded "playing" and
	 * the engine still reports STREAMING.
	 */
	public final void showNotify ()
	{
		DebugLog.log("showNotify");

		if ( !PlaylistManager.isToggleOption() )
		{
			synchronized( this )
			{
				if ( state.equals( "paused" ) && "playing".equals( previousState ) )
				{
					if ( engine.state == PlaybackEngine.STREAMING)
					{
						setState( "playing" );
					}	
				}
			}
		}
		DebugLog.log("Engine State=" + engine.state);
		DebugLog.log("Canvas State=" + state);
	}

	/**
	 * Synchronized with setState so the returned value matches a complete state change.
	 */
	public synchronized final boolean isPlaying ()
	{
		return state.equals( "playing" );
	}

	/**
	 * Stores every coordinate as a percentage of the canvas size in static fields, then loads the
	 * two logo images.
	 */
	private void layoutLayers ()
	{
		// One unit is 1% of the width or height, so each coordinate below is a percentage cast to
		// int.
		scaleX = getWidth () / 100.0;
		scaleY = getHeight () / 100.0;

		screenWidth = getWidth ();
		screenHeight = getHeight ();

		progressX = ( int ) ( 2 * scaleX );
		progressY = ( int ) ( 1 * scaleY );
		progressWidth = ( int ) ( 97 * scaleX );
		progressHeight = ( int ) ( 73 * scaleY );

		// buttons dimensions
		button3X = ( int ) ( 2 * scaleX ) + ( int ) ( 31 * scaleX ) * 2 + 6;
		button3Y = ( int ) ( 79 * scaleY );
		// Example at 176 wide: scaleX is 1.76, button1X is 3, buttonWidth is 54, button2X is
		// 3+54+3=60, and button3X is 3+108+6=117, so gaps of 3 pixels separate the buttons.
		button2X = ( int ) ( 2 * scaleX ) + ( int ) ( 31 * scaleX ) + 3;
		button2Y = ( int ) ( 79 * scaleY );
		button1X = ( int ) ( 2 * scaleX );
		button1Y = ( int ) ( 79 * scaleY );

		buttonWidth = ( int ) ( 31 * scaleX );
		buttonHeight = ( int ) ( 20 * scaleY );

		rewindBarWidth = ( int ) ( 2 * scaleX );
		iconHeight = ( int ) ( 12 * scaleY );

		rewindX = ( int ) ( 10 * scaleX );
		rewindY = ( int ) ( 82 * scaleY );
		rewindTri1X = ( int ) ( 12 * scaleX );
		rewindTri1Y = ( int ) ( 88 * scaleY );
		rewindTri2X = ( int ) ( 24 * scaleX );
		rewindTri2Y = ( int ) ( 82 * scaleY );
		rewindTri3X = ( int ) ( 24 * scaleX );
		rewindTri3Y = ( int ) ( 94 * scaleY );

		forwardX = ( int ) ( 87 * scaleX );
		forwardY = ( int ) ( 82 * scaleY );
		forwardTri1X = ( int ) ( 75 * scaleX );
		forwardTri1Y = ( int ) ( 82 * scaleY );
		forwardTri2X = ( int ) ( 87 * scaleX );
		forwardTri2Y = ( int ) ( 88 * scaleY );
		forwardTri3X = ( int ) ( 75 * scaleX );
		forwardTri3Y = ( int ) ( 94 * scaleY );

		stopTri1X = ( int ) ( 43 * scaleX );
		stopTri1Y = ( int ) ( 82 * scaleY );
		stopTri2X = ( int ) ( 55 * scaleX );
		stopTri2Y = ( int ) ( 88 * scaleY );
		stopTri3X = ( int ) ( 43 * scaleX );
		stopTri3Y = ( int ) ( 94 * scaleY );

		idleBarX = ( int ) ( 10 * scaleX );
		idleBarY = ( int ) ( 57 * scaleY );
		idleBarWidth = ( int ) ( 10 * scaleX );
		idleBarHeight = ( int ) ( 10 * scaleY );

		playBar1X = ( int ) ( 46 * scaleX );
		playBar1Y = ( int ) ( 82 * scaleY );
		playBar1Width = ( int ) ( 3 * scaleX );
		playBar1Height = ( int ) ( 12 * scaleY );

		playTri1X = ( int ) ( 10 * scaleX );
		playTri1Y = ( int ) ( 57 * scaleY );
		playTri2X = ( int ) ( 20 * scaleX );
		playTri2Y = ( int ) ( 62 * scaleY );
		playTri3X = ( int ) ( 10 * scaleX );
		playTri3Y = ( int ) ( 67 * scaleY );

		pausedBarX = ( int ) ( 10 * scaleX );
		pausedBarY = ( int ) ( 57 * scaleY );
		pausedBarWidth = ( int ) ( 3 * scaleX );
		pausedBarHeight = ( int ) ( 10 * scaleY );

		// Rounded rather than truncated: 97*1.76+0.5 is 171.22, which gives 171 at a width of 176.
		textMaxWidth = ( int ) ( 97 * scaleX + 0.5 );

		// The three text lines are centred on the screen's horizontal midpoint.
		titleX = screenWidth / 2;
		titleY = ( int ) ( 4 * scaleY );
		artistX = screenWidth / 2;
		albumX = screenWidth / 2 ;
		timeX = ( int ) ( 95 * scaleX );
		timeY = ( int ) ( 56 * scaleY );

		try
		{
			// If the first image fails to load, the second is not tried; both then stay as they
			// were, which is null on the first layout.
			logo176 = Image.createImage( "/msi-w800-logo.png" );
			logo240 = Image.createImage( "/msi-w900-logo.png" );
		}
		catch ( IOException e )
		{
			// missing logo images are ignored
	  }
	}

}
