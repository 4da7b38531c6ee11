/*
 * Keeps the current playlist as two parallel vectors of file paths and display names, plus a
 * current position and playback options (shuffle, play mode, sleep timer, a toggle). All of this
 * lives in static fields shared by every caller. The constructor restores the last session from
 * the "Previous playlist" record store or falls back to Mp3Browser's files, then builds the
 * settings menus. nextTrack and previousTrack move the position, read tags through Mp3File and
 * hand the chosen path to PlaybackEngine. commandAction drives the menus, and savePreviousPlaylist
 * writes name, index and options back for the next start.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import mpob.MpobJavaMIDlet;

public final class PlaylistManager implements CommandListener {
   private static MpobJavaMIDlet midlet;
   /**
    * Paths, parallel with fileNames: when filled by the constructor or loadPlaylist, index i in
    * both vectors refers to the same track.
    */
   private static final Vector fileList = new Vector();
   private static final Vector fileNames = new Vector();
   private static String playlistName = null;
   /**
    * Position in fileList; -1 means no track is selected, which getCurrentFile and
    * loadCurrentTrackInfo treat as empty.
    */
   private static int currentIndex = -1;
   private static String title = null;
   private static String artist = null;
   private static String album = null;
   private static int duration = 0;
   /**
    * Filled by loadPreviousPlaylist and read only by the constructor to rebuild the last session.
    */
   private static String savedPlaylistName = null;
   private static int savedIndex = -1;
   private static List mainMenu = null;
   private static List shuffleMenu = null;
   private static List playModeMenu = null;
   private static List timerMenu = null;
   private static List timerDurationMenu = null;
   private static List toggleMenu = null;
   /**
    * shuffleMode 0 plays in list order and 1 follows shuffleOrder; playMode 1 plays once, 2
    * repeats the current track, 3 repeats the whole list.
    */
   private static int shuffleMode;
   private static int playMode;
   /**
    * Minutes for the sleep timer, or -1 when the timer is off; the menus only ever set 15, 30, 45
    * or 60.
    */
   private static int sleepMinutes = -1;
   private static boolean toggleOption = false;
   /**
    * Permutation of fileList indices used when shuffleMode is 1; it is rebuilt whenever its length
    * no longer matches the list size.
    */
   private static int[] shuffleOrder = null;
   // index at which sequential playback stops with "NoMoreFile"
   private static int endIndex = -1;
   private static final Command backCommand;
   /**
    * Identifies which menu is on screen; commandAction compares it with the Strings title fields
    * to route both Back and Select.
    */
   private static String currentMenuTitle = null;
   /**
    * When set, the next nextTrack call returns the current index instead of advancing.
    */
   private static boolean pendingPlay = false;

   /**
    * Must run before nextTrack or previousTrack, since both use midlet, which is assigned only
    * here.
    */
   public PlaylistManager(MpobJavaMIDlet midlet) {
      PlaylistManager.midlet = midlet;
      // With no usable saved session, the defaults are no shuffle and play once, and the list is
      // copied from Mp3Browser.
      if (!loadPreviousPlaylist()) {
         shuffleMode = 0;
         playMode = 1;
         Vector files = Mp3Browser.getFilePaths();

         int index;
         for(index = 0; index < files.size(); ++index) {
            fileList.addElement(files.elementAt(index));
         }

         List names = Mp3Browser.getTrackList();

         for(index = 0; index < names.size(); ++index) {
            fileNames.addElement(names.getString(index));
         }

         playlistName = "Default playlist";
         if (fileList.size() != 0) {
            currentIndex = 0;
            loadCurrentTrackInfo();
            // Starting the stop point at index 0 means play-once mode plays each file once and
            // stops when it would come back around to 0.
            endIndex = currentIndex;
         }
      } else {
         int i;
         Vector files;
         List names;
         // The default playlist is rebuilt from Mp3Browser rather than read from a record store;
         // any other saved name goes through loadPlaylist.
         if (savedPlaylistName.equals("Default playlist")) {
            files = Mp3Browser.getFilePaths();

            for(i = 0; i < files.size(); ++i) {
               fileList.addElement(files.elementAt(i));
            }

            names = Mp3Browser.getTrackList();

            for(i = 0; i < names.size(); ++i) {
               fileNames.addElement(names.getString(i));
            }

            playlistName = "Default playlist";
         } else {
            loadPlaylist(savedPlaylistName);
         }

         if (fileList.size() != 0) {
            // A saved index at or beyond the list size falls back to the first track, e.g.
            // savedIndex 7 with 5 files starts at index 0.
            currentIndex = savedIndex;
            if (currentIndex >= fileList.size()) {
               currentIndex = 0;
            }

            loadCurrentTrackInfo();
         }

         // Play-once restarts its stop point at the restored track, so a resumed session plays the
         // whole list once from there.
         if (playMode == 1) {
            endIndex = currentIndex;
         }
      }

      // Labels show each option's state. Their order (0 shuffle, 1 play mode, 2 timer, 3 toggle)
      // must match the switch on getSelectedIndex and the mainMenu.set calls in commandAction.
      String[] items = new String[4];
      if (shuffleMode == 1) {
         items[0] = Strings.repeatTitle + "(" + Strings.on + ")";
      } else {
         items[0] = Strings.repeatTitle + "(" + Strings.off + ")";
      }

      switch(playMode) {
      case 1:
         items[1] = Strings.playModeTitle + "(" + Strings.playOnce + ")";
         break;
      case 2:
         items[1] = Strings.playModeTitle + "(" + Strings.repeatOne + ")";
         break;
      case 3:
         items[1] = Strings.playModeTitle + "(" + Strings.repeatAll + ")";
         break;
      // An unknown stored play mode is reset to play once, since nextTrack returns "NoMoreFile"
      // for any mode other than 1, 2 or 3.
      default:
         playMode = 1;
         items[1] = Strings.playModeTitle + "(" + Strings.playOnce + ")";
      }

      if (sleepMinutes == -1) {
         items[2] = Strings.timerTitle + "(" + Strings.off + ")";
      } else {
         items[2] = Strings.timerTitle + "(" + Strings.on + ")";
      }

      if (toggleOption) {
         items[3] = Strings.toggleTitle + "(" + Strings.on + ")";
      } else {
         items[3] = Strings.toggleTitle + "(" + Strings.off + ")";
      }

      // Every menu shares backCommand and this listener, so commandAction tells them apart by
      // currentMenuTitle rather than by the Displayable.
      mainMenu = new List(Strings.mainMenuTitle, List.IMPLICIT, items, null);
      mainMenu.addCommand(backCommand);
      mainMenu.setCommandListener(this);
      items = new String[]{Strings.on, Strings.off};
      shuffleMenu = new List(Strings.repeatTitle, List.IMPLICIT, items, null);
      shuffleMenu.addCommand(backCommand);
      shuffleMenu.setCommandListener(this);
      items = new String[]{Strings.playOnce, Strings.repeatOne, Strings.repeatAll};
      playModeMenu = new List(Strings.playModeTitle, List.IMPLICIT, items, null);
      playModeMenu.addCommand(backCommand);
      playModeMenu.setCommandListener(this);
      items = new String[]{Strings.on, Strings.off};
      timerMenu = new List(Strings.timerTitle, List.IMPLICIT, items, null);
      timerMenu.addCommand(backCommand);
      timerMenu.setCommandListener(this);
      // The order 15, 30, 45, 60 is relied on by both the preselection and the selection switch in
      // commandAction.
      items = new String[]{"15 " + Strings.minutes, "30 " + Strings.minutes, "45 " + Strings.minutes, "60 " + Strings.minutes};
      timerDurationMenu = new List(Strings.timerDurationTitle, List.IMPLICIT, items, null);
      timerDurationMenu.addCommand(backCommand);
      timerDurationMenu.setCommandListener(this);
      items = new String[]{Strings.on, Strings.off};
      toggleMenu = new List(Strings.toggleTitle, List.IMPLICIT, items, null);
      toggleMenu.addCommand(backCommand);
      toggleMenu.setCommandListener(this);
   }

   /**
    * Replaces both vectors with the records of the store "PL:" + name, where each record decodes
    * to a path followed by a display name. Returns false only when the store cannot be opened or
    * read. An empty store yields an empty playlist with currentIndex -1 and returns true.
    * playlistName changes even when loading fails.
    */
   public static boolean loadPlaylist(String name) {
      if (fileList.size() != 0) {
         fileList.removeAllElements();
         fileNames.removeAllElements();
      }

      playlistName = name;
      RecordStore rs;
      if ((rs = RecordStoreHelper.open("PL:" + name)) == null) {
         DebugLog.log("open RS " + name + " false!");
         return false;
      } else {
         try {
            if (rs.getNumRecords() == 0) {
               currentIndex = -1;
               title = null;
               artist = null;
               duration = 0;
               RecordStoreHelper.close(rs);
               return true;
            }
         } catch (RecordStoreNotOpenException rsnoe) {
            DebugLog.log("getNumRecords failed");
            return false;
         }

         RecordEnumeration re = null;

         try {
            re = rs.enumerateRecords(null, null, false);
         } catch (RecordStoreNotOpenException rsnoe) {
            DebugLog.log("enumerate rs failed");
            return false;
         }

         // Records that throw on read or fail to decode are skipped, so a bad record shortens the
         // list instead of aborting the load.
         while(re.hasNextElement()) {
            byte[] buf = null;

            try {
               buf = re.nextRecord();
            } catch (Exception e) {
               continue;
            }

            String[] strings = null;
            if (buf == null || (strings = RecordStoreHelper.decodeStrings(buf)) == null) {
               continue;
            }

            fileList.addElement(strings[0]);
            fileNames.addElement(strings[1]);
         }

         re.destroy();
         RecordStoreHelper.close(rs);
         // Loading always restarts at the first track; the constructor then overrides this with
         // savedIndex.
         currentIndex = 0;
         return true;
      }
   }

   /**
    * Reads the two-record session store. Record 1 holds the playlist name and index; record 2
    * holds four ints: shuffleMode, playMode, sleepMinutes, and the toggle (1 means on). Returns
    * true only when both records read and decode; on false the constructor uses defaults.
    */
   private static boolean loadPreviousPlaylist() {
      RecordStore rs;
      if ((rs = RecordStoreHelper.open("Previous playlist")) == null) {
         DebugLog.log("open RS=Previous playlist failed!(null)");
         return false;
      } else {
         boolean deleted;
         try {
            // Any count other than two means an unknown layout, so the store is deleted, retrying
            // until delete reports success, and is created afresh by the next save.
            if (rs.getNumRecords() != 2) {
               DebugLog.log("recordstorePrevious playlisthas wrong number records!");
               RecordStoreHelper.close(rs);
               deleted = false;

               // keep trying until the broken store is removed
               while(!deleted) {
                  deleted = RecordStoreHelper.delete("Previous playlist");
               }

               return false;
            }
         } catch (RecordStoreNotOpenException rsnoe) {
            DebugLog.log("getNumRecords failed!");
            return false;
         }

         byte[] b1;
         try {
            if ((b1 = rs.getRecord(1)) == null) {
               RecordStoreHelper.close(rs);
               return false;
            }
         } catch (Exception re) {
            DebugLog.log("exception,get next record(1) failed!");
            RecordStoreHelper.close(rs);
            return false;
         }

         Vector v = null;
         if ((v = RecordStoreHelper.decodeStringInt(b1)) == null) {
            DebugLog.log("Vector v=null, decode failed!");
            RecordStoreHelper.close(rs);
            return false;
         } else {
            savedPlaylistName = (String)v.elementAt(0);
            // Relies on decodeStringInt yielding a String and then an Integer; the cast unboxes to
            // int.
            savedIndex = (Integer)v.elementAt(1);

            byte[] b2;
            try {
               if ((b2 = rs.getRecord(2)) == null) {
                  RecordStoreHelper.close(rs);
                  return false;
               }
            } catch (Exception e) {
               DebugLog.log("exception,get next record(1) failed!");
               RecordStoreHelper.close(rs);
               return false;
            }

            int[] is = null;
            if ((is = RecordStoreHelper.decodeInts(b2)) == null) {
               DebugLog.log("Vector v=null, decode failed!");
               RecordStoreHelper.close(rs);
               return false;
            } else {
               shuffleMode = is[0];
               playMode = is[1];
               sleepMinutes = is[2];
               toggleOption = is[3] == 1;
               RecordStoreHelper.close(rs);
               return true;
            }
         }
      }
   }

   /**
    * Writes the session in the layout loadPreviousPlaylist expects. Nothing is written when there
    * is no playlist name or no current track (index -1), so the last stored session stays as it
    * was.
    */
   public static void savePreviousPlaylist() {
      if (playlistName == null || currentIndex == -1) {
         return;
      }

      RecordStore rs;
      if ((rs = RecordStoreHelper.openOrCreate("Previous playlist")) == null) {
         return;
      }

      byte[] b1;
      if ((b1 = RecordStoreHelper.encodeStringInt(playlistName, currentIndex)) == null) {
         return;
      }

      byte[] b2;
      if ((b2 = RecordStoreHelper.encodeHeader(shuffleMode, playMode, sleepMinutes, toggleOption)) == null) {
         return;
      }

      int len;
      try {
         len = rs.getNumRecords();
      } catch (RecordStoreNotOpenException rsnoe) {
         DebugLog.log("getNumRecords failed!");
         return;
      }

      // In a new store, addRecord numbers the two records 1 and 2 in that order; an existing store
      // has IDs 1 and 2 overwritten in place.
      if (len == 0) {
         try {
            rs.addRecord(b1, 0, b1.length);
            rs.addRecord(b2, 0, b2.length);
            DebugLog.log("addRecord ok!");
         } catch (Exception re) {
            DebugLog.log("addRecord failed!");
            return;
         }
      } else {
         try {
            rs.setRecord(1, b1, 0, b1.length);
            rs.setRecord(2, b2, 0, b2.length);
            DebugLog.log("setRecord ok!");
         } catch (Exception re) {
            DebugLog.log("setRecord failed!");
            return;
         }
      }

      RecordStoreHelper.close(rs);
      DebugLog.log("close rs=Previous playlist OK!");
   }

   public static void release() {
      // Saving here lets the next constructor run resume this playlist, position and options.
      savePreviousPlaylist();
   }

   public static String getPlaylistName() {
      return playlistName;
   }

   public static void setCurrentIndex(int i) {
      currentIndex = i;
   }

   public static int getCurrentIndex() {
      return currentIndex;
   }

   public static String getCurrentFile() {
      // Returns null when no track is selected, otherwise the path at currentIndex.
      return currentIndex == -1 ? null : (String)fileList.elementAt(currentIndex);
   }

   public static String getTitle() {
      return title;
   }

   public static String getArtist() {
      return artist;
   }

   public static String getAlbum() {
      return album;
   }

   public static int getDuration() {
      return duration;
   }

   public static void setPendingPlay(boolean pending) {
      pendingPlay = pending;
   }

   /**
    * Parses the file at currentIndex with Mp3File and copies its tags and length into the fields
    * behind getTitle, getArtist, getAlbum and getDuration.
    */
   public static void loadCurrentTrackInfo() {
      if (currentIndex == -1) {
         return;
      }

      String path = (String)fileList.elementAt(currentIndex);
      Mp3File m = new Mp3File(path);
      artist = m.artist;
      title = m.title;
      album = m.album;
      duration = m.durationSeconds;
   }

   public static void setPlaylistName(String name) {
      playlistName = name;
   }

   /**
    * Copies the entries into fileList and leaves the passed vector untouched; null is ignored.
    * fileNames is not changed here, so callers set both to keep indices aligned.
    */
   public static void setFileList(Vector list) {
      if (list == null) {
         return;
      }

      if (fileList.size() != 0) {
         fileList.removeAllElements();
      }

      for(int i = 0; i < list.size(); ++i) {
         fileList.addElement(list.elementAt(i));
      }

   }

   /**
    * Counterpart of setFileList for display names, copied from the List's strings.
    */
   public static void setFileNames(List list) {
      if (list == null) {
         return;
      }

      if (fileNames.size() != 0) {
         fileNames.removeAllElements();
      }

      for(int i = 0; i < list.size(); ++i) {
         fileNames.addElement(list.getString(i));
      }

   }

   public static int getFileCount() {
      return fileList.size();
   }

   /**
    * Returns the path of the next track, or "NoMoreFile" when playback should stop or the list is
    * empty. Play-once and repeat-all moves load the new track's tags and pass its path to
    * PlaybackEngine.setFileUrl. Repeat-one only returns the current path.
    */
   public final String nextTrack() {
      System.gc();
      midlet.mainCanvas.resetClock();
      if (fileList.size() == 0) {
         return "NoMoreFile";
      } else if (pendingPlay) {
         pendingPlay = false;
         String sameUrl = (String)fileList.elementAt(currentIndex);
         if (!PlaybackEngine.getFileUrl().equals(sameUrl)) {
            loadCurrentTrackInfo();
            PlaybackEngine.setFileUrl(sameUrl);
         }

         DebugLog.log("PlayerEngine.getFileUrl()=" + PlaybackEngine.getFileUrl());
         DebugLog.log("urlToPlay=" + sameUrl);
         return sameUrl;
      } else if (playMode == 2) {
         return (String)fileList.elementAt(currentIndex);
      } else if (playMode == 1) {
         switch(shuffleMode) {
         case 0:
            // Play-once in order: advance by one, wrap from the last index to 0, and stop when the
            // next index would equal endIndex. With 4 files and endIndex 1, starting at 1 it plays
            // 2, 3, wraps to 0, then 0 + 1 equals endIndex and "NoMoreFile" is returned.
            if (currentIndex >= 0 && currentIndex < fileList.size()) {
               label72: {
                  // At the last index with endIndex 0, the run began at 0 and the list is
                  // complete.
                  if (currentIndex == fileList.size() - 1) {
                     if (endIndex == 0) {
                        return "NoMoreFile";
                     }

                     currentIndex = 0;
                     break label72;
                  }

                  if (currentIndex + 1 == endIndex) {
                     return "NoMoreFile";
                  }

                  ++currentIndex;
                  break label72;
               }
            }
            break;
         case 1:
            // Play-once shuffled: find the slot holding the current index, take the next slot
            // (wrapping to slot 0), and stop when that entry equals endIndex. With order
            // {2,0,3,1}, current 3 and endIndex 2, the next call gives 1, and the one after finds
            // 2 and stops.
            if (shuffleOrder == null || fileList.size() != shuffleOrder.length) {
               shuffleOrder = createShuffleOrder(fileList.size());
            }

            for(int i = 0; i < fileList.size(); ++i) {
               if (shuffleOrder[i] == currentIndex) {
                  if (i == fileList.size() - 1) {
                     if (shuffleOrder[0] == endIndex) {
                        return "NoMoreFile";
                     }

                     currentIndex = shuffleOrder[0];
                     break;
                  }

                  if (shuffleOrder[i + 1] == endIndex) {
                     return "NoMoreFile";
                  }

                  currentIndex = shuffleOrder[i + 1];
                  break;
               }
            }
         }

         // Tags are read for the new index and the engine is pointed at its path.
         String url = (String)fileList.elementAt(currentIndex);
         Mp3File m = new Mp3File(url);
         artist = m.artist;
         title = m.title;
         album = m.album;
         duration = m.durationSeconds;
         PlaybackEngine.setFileUrl(url);
         return url;
      } else if (playMode == 3) {
         label95:
         switch(shuffleMode) {
         case 0:
            // Repeat-all in order: step forward and wrap from the last index to 0, so 3 files play
            // 0, 1, 2, 0, 1 and so on; any other out-of-range index is left unchanged.
            if (currentIndex + 1 <= fileList.size() - 1 && currentIndex + 1 >= 0) {
               ++currentIndex;
            } else {
               if (currentIndex + 1 != fileList.size()) {
                  break label95;
               }

               currentIndex = 0;
            }
            break;
         case 1:
            if (shuffleOrder == null || fileList.size() != shuffleOrder.length) {
               shuffleOrder = createShuffleOrder(fileList.size());
            }

            // Same slot walk as play-once shuffle but with no stop check, so the same shuffled
            // order repeats until the list size changes.
            for(int i = 0; i < fileList.size(); ++i) {
               if (shuffleOrder[i] == currentIndex) {
                  if (i == fileList.size() - 1) {
                     currentIndex = shuffleOrder[0];
                  } else {
                     currentIndex = shuffleOrder[i + 1];
                  }
                  break;
               }
            }
         }

         String url = (String)fileList.elementAt(currentIndex);
         Mp3File m = new Mp3File(url);
         artist = m.artist;
         title = m.title;
         album = m.album;
         duration = m.durationSeconds;
         PlaybackEngine.setFileUrl(url);
         return url;
      } else {
         return "NoMoreFile";
      }
   }

   /**
    * Steps back one track, wrapping from index 0 to the last file, and ignores the shuffle order.
    * It loads the track's tags and sets its path on PlaybackEngine. Returns null and changes
    * nothing when currentIndex - 1 is neither a valid index nor -1, e.g. when currentIndex is -1.
    */
   public final String previousTrack() {
      midlet.mainCanvas.resetClock();
      if (currentIndex - 1 <= fileList.size() - 1 && currentIndex - 1 >= 0) {
         --currentIndex;
      } else {
         if (currentIndex - 1 != -1) {
            return null;
         }

         currentIndex = fileList.size() - 1;
      }

      // In play-once mode, stepping back moves the stop point to the new track, so the whole list
      // plays once from here.
      if (getPlayMode() == 1) {
         setEndIndex(currentIndex);
      }

      String url = (String)fileList.elementAt(currentIndex);
      Mp3File m = new Mp3File(url);
      artist = m.artist;
      title = m.title;
      album = m.album;
      duration = m.durationSeconds;
      PlaybackEngine.setFileUrl(url);
      return url;
   }

   public static boolean isToggleOption() {
      return toggleOption;
   }

   public static int getPlayMode() {
      return playMode;
   }

   public static int getSleepMinutes() {
      return sleepMinutes;
   }

   public static void setEndIndex(int index) {
      endIndex = index;
   }

   public static void showMainMenu() {
      // Each show method sets currentMenuTitle before displaying its list, so commandAction can
      // route the next command to that menu.
      currentMenuTitle = Strings.mainMenuTitle;
      midlet.showScreen(mainMenu);
   }

   private static void showShuffleMenu() {
      currentMenuTitle = Strings.repeatTitle;
      midlet.showScreen(shuffleMenu);
   }

   private static void showPlayModeMenu() {
      currentMenuTitle = Strings.playModeTitle;
      midlet.showScreen(playModeMenu);
   }

   private static void showTimerMenu() {
      currentMenuTitle = Strings.timerTitle;
      midlet.showScreen(timerMenu);
   }

   private static void showToggleMenu() {
      currentMenuTitle = Strings.toggleTitle;
      midlet.showScreen(toggleMenu);
   }

   private static void showTimerDurationMenu() {
      currentMenuTitle = Strings.timerDurationTitle;
      midlet.showScreen(timerDurationMenu);
   }

   // random permutation of 0..listSize-1
   private static int[] createShuffleOrder(int listSize) {
      int[] order = new int[listSize];
      Random random = new Random();
      int i = 0;

      // Draws a value in 0..listSize-1 and keeps it only if no earlier slot holds it, so each
      // index appears once. Later slots need more draws as fewer values remain. For listSize 0 the
      // loop never runs and an empty array is returned.
      while(i < listSize) {
         boolean isInOrder = false;
         int num = random.nextInt(listSize);

         for(int j = 0; j < i; ++j) {
            if (num == order[j]) {
               isInOrder = true;
               break;
            }
         }

         if (!isInOrder) {
            order[i] = num;
            ++i;
         }
      }

      return order;
   }

   /**
    * Handles Back and the implicit Select for all six menus, routing by currentMenuTitle. Choices
    * update the option fields and the matching main-menu label, then show the next menu.
    */
   public final void commandAction(Command c, Displayable s) {
      int index;
      if (c == backCommand) {
         // Back from an option menu returns to the main menu, from the duration menu to the timer
         // menu, and from the main menu to midlet.showMain.
         if (currentMenuTitle != Strings.repeatTitle && currentMenuTitle != Strings.playModeTitle && currentMenuTitle != Strings.timerTitle && currentMenuTitle != Strings.toggleTitle) {
            if (currentMenuTitle.equals(Strings.timerDurationTitle)) {
               showTimerMenu();
            } else {
               midlet.showMain();
            }
         } else {
            showMainMenu();
         }
      }

      // Back has been handled above; anything other than the list's implicit select stops here.
      if (c != List.SELECT_COMMAND) {
         return;
      }

      String selected;
      // These branches compare titles by reference, relying on the show methods assigning
      // currentMenuTitle from the same Strings fields; the later branches use equals.
      if (currentMenuTitle == Strings.mainMenuTitle) {
         switch(mainMenu.getSelectedIndex()) {
         case 0:
            showShuffleMenu();
            break;
         case 1:
            showPlayModeMenu();
            break;
         case 2:
            showTimerMenu();
            break;
         case 3:
            showToggleMenu();
         }
      } else if (currentMenuTitle == Strings.repeatTitle) {
         index = shuffleMenu.getSelectedIndex();
         selected = shuffleMenu.getString(index);
         // Turning shuffle on builds a new order only if none exists or the list size changed.
         // Turning it off drops the order, so a fresh one is made next time.
         if (selected == Strings.on) {
            shuffleMode = 1;
            mainMenu.set(0, Strings.repeatTitle + "(" + Strings.on + ")", null);
            if (fileList.size() != 0) {
               if (shuffleOrder == null) {
                  shuffleOrder = createShuffleOrder(fileList.size());
               } else if (fileList.size() != shuffleOrder.length) {
                  shuffleOrder = createShuffleOrder(fileList.size());
               }
            }
         } else {
            shuffleMode = 0;
            shuffleOrder = null;
            mainMenu.set(0, Strings.repeatTitle + "(" + Strings.off + ")", null);
         }

         showMainMenu();
      } else if (currentMenuTitle == Strings.playModeTitle) {
         index = playModeMenu.getSelectedIndex();
         selected = playModeMenu.getString(index);
         // Choosing play once sets the stop point to the current track, so the list then plays
         // once from here.
         if (selected == Strings.playOnce) {
            playMode = 1;
            endIndex = currentIndex;
            mainMenu.set(1, Strings.playModeTitle + "(" + Strings.playOnce + ")", null);
         } else if (selected == Strings.repeatOne) {
            playMode = 2;
            mainMenu.set(1, Strings.playModeTitle + "(" + Strings.repeatOne + ")", null);
         } else if (selected == Strings.repeatAll) {
            playMode = 3;
            mainMenu.set(1, Strings.playModeTitle + "(" + Strings.repeatAll + ")", null);
         }

         showMainMenu();
      } else if (currentMenuTitle.equals(Strings.timerTitle)) {
         index = timerMenu.getSelectedIndex();
         selected = timerMenu.getString(index);
         if (selected.equals(Strings.on)) {
            // Preselects the duration matching the current sleepMinutes; with the timer off (-1)
            // nothing is preselected. The return keeps the main menu from replacing the duration
            // menu.
            switch(sleepMinutes) {
            case 15:
               timerDurationMenu.setSelectedIndex(0, true);
               break;
            case 30:
               timerDurationMenu.setSelectedIndex(1, true);
               break;
            case 45:
               timerDurationMenu.setSelectedIndex(2, true);
               break;
            case 60:
               timerDurationMenu.setSelectedIndex(3, true);
            }

            showTimerDurationMenu();
            return;
         }

         // Choosing off stores -1, which getSleepMinutes reports as the timer being off.
         sleepMinutes = -1;
         mainMenu.set(2, Strings.timerTitle + "(" + Strings.off + ")", null);
         showMainMenu();
      } else if (currentMenuTitle.equals(Strings.timerDurationTitle)) {
         switch(timerDurationMenu.getSelectedIndex()) {
         case 0:
            sleepMinutes = 15;
            break;
         case 1:
            sleepMinutes = 30;
            break;
         case 2:
            sleepMinutes = 45;
            break;
         case 3:
            sleepMinutes = 60;
         }

         mainMenu.set(2, Strings.timerTitle + "(" + Strings.on + ")", null);
         showMainMenu();
      } else if (currentMenuTitle.equals(Strings.toggleTitle)) {
         // Index 0 is on and 1 is off, matching the item order of toggleMenu.
         switch(toggleMenu.getSelectedIndex()) {
         case 0:
            toggleOption = true;
            mainMenu.set(3, Strings.toggleTitle + "(" + Strings.on + ")", null);
            break;
         case 1:
            toggleOption = false;
            mainMenu.set(3, Strings.toggleTitle + "(" + Strings.off + ")", null);
         }

         showMainMenu();
      }

   }

   static {
      // One Back command instance is shared by all six menus, and commandAction recognises it by
      // identity.
      backCommand = new Command(Strings.backLabel, Command.BACK, 1);
   }
}
