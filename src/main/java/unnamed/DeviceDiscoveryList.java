package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import mpob.MpobJavaMIDlet;

/**
 * This class provides a searching Bluetooth UI List screen.  It presents a
 * simple menu with the available commands:
 * Start: Launches a search for Devices known to provide the service we desire.
 * Stop: Halts an ongoing search.
 * Back: Returns to the player screen.
 */
public final class DeviceDiscoveryList
    extends List implements CommandListener, DiscoveryListener, Runnable {

    /** The default title for this screen. */
    private static final String defaultTitle = Strings.DEFAULT_TITLE;

    /** The completed screen title. */
    private static final String completedTitle = Strings.COMPLETED_TITLE;

    /** Handles the animation .... for a status indication. */
    private static final String[] dotFrames =
        {"", ".", "..", "...", "....", };

    /** Our thread that does the performing of searches. */
    private volatile Thread searchThread;

    /** The UUID to search for. */
    private final UUID serviceUuid =
        new UUID("0000110B00001000800000805F9B34FB", false);

    /** The selected Device name a.k.a. key. */
    private String selectedKey;

    /** The discovery agent (LocalDevice record). */
    private DiscoveryAgent discoveryAgent;

    /** Whether currently making an inquiry. */
    private volatile boolean inquiring = false;

    /** The number of pending service search transactions. */
    private volatile int pendingSearches = 0;

    /** Holds the list of found devices. */
    private Vector foundDevices = new Vector();

    /** Holds the list of key elements for devices. */
    private Vector deviceKeys = new Vector();

    /** Holds the list of label elements for devices. */
    private Vector deviceLabels = new Vector();

    /** Our collection of currently pending service search transactions. */
    private Vector searchIds = new Vector();

    /** The Start command. */
    private final Command startCommand;
    
    /** The Stop command. */
    private final Command stopCommand;

    /** The Back command. */
    private final Command backCommand;

    /** The player screen that receives the selected device. */
    private final PlayerCanvas player;

    /** The MIDlet. */
    private final MpobJavaMIDlet midlet;

    /** Max pending service searches for this device. */
    private final int maxTransactions;    

    /** Handles reading and writing our persistent store. */
    private final ConfigStore configStore = 
        new ConfigStore();

    /** Hash of supported and known devices. */
    private Hashtable knownDevices = 
        new Hashtable();

    /** User defined trusted device key. */
    private String preferredKey = null;

    /** User defined trusted device label. */
    private String preferredLabel = null;

    /**
     * Constructor.
     *
     * @param player The player screen.
     * @param midlet The MIDlet.
     */
    public DeviceDiscoveryList( 
        final PlayerCanvas player, 
        final MpobJavaMIDlet midlet ) 
    {
        // IMPLICIT makes a row selection deliver SELECT_COMMAND to commandAction.
        super( defaultTitle, List.IMPLICIT );
        this.player = player;
        this.midlet = midlet;

        // create the commands --
        startCommand = new Command( Strings.START_LABEL, 
                                    Command.ITEM, 1 );
        stopCommand  = new Command( Strings.STOP_LABEL, 
                                    Command.ITEM, 1 );
        backCommand  = new Command( Strings.BACK_LABEL, 
                                    Command.BACK, 1 );

        // read our persistence mapping array --
        configStore.open();
        preferredKey = configStore.deviceAddress;
        preferredLabel = configStore.deviceName;

        // collect any already known devices into array --
        configStore.copyDevices( knownDevices );

        String key   = null;
        String label = null;

        // then update the view list with these 
        // persistently known devices. (but do not connect yet!)
        for( Enumeration e = knownDevices.keys(); e.hasMoreElements(); ) {
            key   = (String)e.nextElement();
            label = (String)knownDevices.get( key );

            if( preferredKey != null ) {
                if( preferredLabel == null ) {
                    // When the store has no name, the address is used as the label.
                    preferredLabel = preferredKey;
                }
                // preferred or not, the label is shown unchanged
                append( ( key.compareTo( preferredKey ) != 0 ? label : label ), null );
            } else {
                append( label, null );
            }

            // deviceKeys and deviceLabels must stay index-aligned with the list rows, because
            // commandAction reads both by getSelectedIndex().
            deviceKeys.addElement( key );
            deviceLabels.addElement( label );
        } // end for

        // append the preferred device if there is one and it
        // is not among the known devices yet.
        if( preferredKey != null ) {
            if( preferredLabel == null ) {
                preferredLabel = preferredKey;
            }
            // The player gets the stored device before any search runs.
            player.setHeadset( preferredKey, preferredLabel );

            // We may, or may not already have, 
            // added this preferred device to the view
            if( knownDevices.containsKey( preferredKey ) == false ) {
                append( preferredLabel, null );

                deviceKeys.addElement( preferredKey );
                deviceLabels.addElement( preferredLabel );
            }
        }

        addCommand( backCommand );
        setCommandListener( this );

        // get the max number of service search transactions that are
        // supported for this Bluetooth device. We use this in
        // searchNextDevice() later on.
        String maxTransactionsProp = 
            LocalDevice.getProperty( "bluetooth.sd.trans.max" );

        Log.log("sd.trans.max=" + maxTransactionsProp);

        if( maxTransactionsProp != null ) {
            // A non-numeric property value throws NumberFormatException out of the constructor.
            maxTransactions = Integer.parseInt( maxTransactionsProp );
        } else {
            // default when the platform does not report a limit
            maxTransactions = 5;
        }
        try {
            // Start and the search thread exist only when an agent is obtained. Otherwise the
            // screen offers Back alone.
            discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            addCommand( startCommand );
            startThread();
        } catch( BluetoothStateException bse ) {
            Log.log( "Couldn't get a discovery agent: '" +
                     bse.getMessage() + "'\n" );
        }
    }

    /**
     * Starts the search loop thread.
     */
    private synchronized void startThread() {
        searchThread = new Thread( this );
        searchThread.start();
    }

    /**
     * Stops the search thread.
     */
    private synchronized void stopThread() {
        // run() notices the cleared field only after its current 500 ms wait ends.
        searchThread = null;
    }

    /**
     * Run the search thread.  If service search transactions are available
     * perform one.  Each execution performs maximum one service search
     * transaction.  Update the status of the search.
     */
    public final void run() {
        int animationOffset = 0;
        Thread mythread = Thread.currentThread();

        while( true ) {
            if( searchThread != mythread ) {
                break;
            }
            synchronized( this ) {
                // Checked again under the lock, because stopThread() clears the field while
                // holding the same monitor.
                if( searchThread != mythread ) {
                    break;
                }
                // if not inquiring look for more devices to search
                if( !inquiring ) {
                    // Service searches start only while no inquiry runs. Devices found during an
                    // inquiry wait in foundDevices.
                    searchNextDevice();
                }
                if( inquiring ) {
                    // Offsets 0 to 4 give 0 to 4 trailing dots, one frame per 500 ms, so a full
                    // cycle takes 2.5 s.
                    setTitle( Strings.SEARCHING_TITLE + dotFrames[animationOffset] );
                    animationOffset++;

                    if( animationOffset >= dotFrames.length) {
                        animationOffset = 0;
                    }
                } else if( !inquiring && pendingSearches > 0 ) {
                    setTitle( Strings.WAITING_TITLE + dotFrames[animationOffset] );
                    animationOffset++;

                    if( animationOffset >= dotFrames.length ) {
                        animationOffset = 0;
                    }
                }
                // wait .5 seconds before repeating the loop
                try {
                    // wait() releases the monitor, so stopThread() and the Bluetooth callbacks
                    // that lock this object can run during the pause.
                    wait( 500 );
                } catch( InterruptedException ie ) {
                    /* whatever */
                }
            }
        }
    }

    /**
     * Find the next device in the search queue.  Performs a single service
     * search transaction.
     *
     * Note: this method assumes it is called in a synchronized block.
     */
    private void searchNextDevice() {
        int transID;
        // only search the devices if some were found during inquiry
        // and there is a free service search transaction.
        if( foundDevices.size() <= 0 || 
            pendingSearches >= maxTransactions ) 
        {
            return ;
        }
        //
        // Search the first queued device:
        //
        synchronized( this ) {
            // Devices are searched in the order they were discovered.
            RemoteDevice dev = (RemoteDevice)foundDevices.elementAt(0);
            foundDevices.removeElementAt(0);

            UUID uuidSet[] = new UUID[1];
            uuidSet[0] = serviceUuid;

            try {
                // Count the search before starting it and undo on failure, so pendingSearches
                // matches the searches that serviceSearchCompleted will later decrement.
                pendingSearches++;

                transID = discoveryAgent.searchServices(
                                 null, uuidSet, dev, this );

                Log.log("starting service search on device=" +
                            dev.getBluetoothAddress() + " transId=" + transID + "\n" );
                // store transID
                searchIds.addElement( new Integer( transID) );
            } catch( BluetoothStateException bse ) {
                pendingSearches--;
                Log.log( "Error, could not perform service search: '" +
                            bse.getMessage() );
            }
        }
        return ;
    }

    /**
     * Start an inquiry for available Devices.
     */
    private void startInquiry() {
        // A new inquiry rebuilds the list from the known devices only, so earlier discovery
        // results are dropped.
        foundDevices.removeAllElements();
        deviceKeys.removeAllElements();
        deviceLabels.removeAllElements();

        while( size() > 0 ) {
            delete( 0 );
        }

        String key   = null;
        String label = null;

        // display the known devices
        for( Enumeration e = knownDevices.keys(); e.hasMoreElements(); ) {
            key    = (String)e.nextElement();
            label  = (String)knownDevices.get( key );

            if( key == preferredKey ) {
            }
            append( label, null );

            deviceKeys.addElement( key );
            deviceLabels.addElement( label );
        }

        try {
            LocalDevice ld = LocalDevice.getLocalDevice();
            ld.setDiscoverable( DiscoveryAgent.NOT_DISCOVERABLE );
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);

            // Set only after startInquiry() returned without throwing.
            inquiring = true;

            // swap the Start command for Stop.
            addCommand( stopCommand );
            removeCommand( startCommand );
        } catch( BluetoothStateException bse ) {
            // failed to start the inquiry for some reason
            // swap controls back to Start etc.
            addCommand( startCommand );
            removeCommand( stopCommand );

            Log.log( "Error during startInquiry: '" +
                        bse.getMessage() + "'\n" );
        }
    }

    /*
     * Implements CommandListener.commandAction()
     */
    public final void commandAction( 
        final Command command, 
        final Displayable displayable )
    {
        if( command == startCommand ) {
            if( !player.isEngineReady() ) {
                // the player must be ready before searching
                DebugLog.showAlert( Strings.NOT_CONNECTED_MESSAGE, 2000 );
                return;
            }
            // if not already starting the scan, then
            // search for discoverable devices
            if( !inquiring && pendingSearches == 0 ) {
                startInquiry();
            }
        } else if( command == stopCommand ) {
            // The Start and Stop commands swap back only when every cancellation succeeded.
            if( cancelSearches() ) {
                inquiring = false;

                removeCommand( stopCommand );
                addCommand( startCommand );
            }
        } else if( command == SELECT_COMMAND ) {
            if( cancelSearches() ) {
                inquiring = false;

                removeCommand( stopCommand );
                addCommand( startCommand );
            }
            int idx = getSelectedIndex();
            Log.log("idx=" + idx);

            String key   = (String)deviceKeys.elementAt( idx );
            String label = (String)deviceLabels.elementAt( idx );

            Log.log( key );
            Log.log( label );

            // move the selected item to the top of the list
            if( idx != 0 ) {
                String keyFirst   = (String)deviceKeys.firstElement();
                String labelFirst = (String)deviceLabels.firstElement();

                if( knownDevices.containsKey( keyFirst ) ) {
                }

                // set this old label and then remove the idx specified
                set( 0, labelFirst, null );

                // and remove it from the device tables after.
                deviceKeys.removeElementAt( idx );
                deviceLabels.removeElementAt( idx );

                delete( idx );

                // put the selected device first
                deviceKeys.insertElementAt( key, 0 );
                deviceLabels.insertElementAt( label, 0 );

                insert( 0, label, null );
            }

            // remember as preferred device if the store accepts it --
            if( configStore.storeSelectedDevice( key, label ) == true ) {
                preferredKey = key;
                preferredLabel = label;
            }
            selectedKey = key;

            player.setHeadset( selectedKey, label );
            midlet.showScreen( player );
        } else if( command == backCommand ) {
            if( cancelSearches() ) {
                inquiring = false;

                removeCommand( stopCommand );
                addCommand( startCommand );
            }
            midlet.showScreen( player );
        }
    }

    /**
     * Cancel any pending service searches and any device inquiry.
     *
     * @return <code>true</code> if all searches were cancelled.
     */
    private boolean cancelSearches() {
        boolean success = true;

        // clear any devices not yet searched
        synchronized( this ) {
            // Cleared under the lock, so the search thread cannot take a device while the queue is
            // emptied.
            foundDevices.removeAllElements();
        }

        // cancel device discovery
        if( inquiring ) {
            // If the inquiry cannot be cancelled, inquiring stays true and the result is false.
            if( discoveryAgent.cancelInquiry( this ) ) {
                inquiring = false;
            } else {
                success = false;
            }
        }

        // cancel service searches            
        Vector completedAlready = new Vector();

        // collect the searches that were cancelled --
        for( int i = 0; i < searchIds.size(); i++ ) {
            Integer id = (Integer)searchIds.elementAt(i);
            // A search that cannot be cancelled keeps its id and makes the result false.
            if( discoveryAgent.cancelServiceSearch( id.intValue() ) ) {
                completedAlready.addElement( id );
            } else {
                success = false;
            }
        }

        // remove the cancelled searches    
        for( int i = 0; i < completedAlready.size(); i++ ) {
            searchIds.removeElement( completedAlready.elementAt( i ) );
        }

        completedAlready.removeAllElements();

        return success;
    }

    /*
     * Implements javax.bluetooth.DiscoveryListener.
     * Called when a Bluetooth Device is discovered.
     */
    public final void deviceDiscovered(
        final RemoteDevice btDevice, 
        final DeviceClass cod) 
    {
        foundDevices.addElement( btDevice );
    }

    /*
     * Implements javax.bluetooth.DiscoveryListener.
     * Called when device discover completed.
     */
    public final void inquiryCompleted( final int discType ) {
        // The search thread starts service searches on its next tick.
        inquiring = false;

        // Decide the next course of action based on whether we
        // found any devices during inquiry.
        if( foundDevices.size() == 0 ) {
            setTitle( defaultTitle );

            addCommand( startCommand );
            removeCommand( stopCommand );

            Log.log( 
                "No matching Bluetooth devices were " +
                "found that run the desired service" );
        }
        // The thread will perform service search on discovered
        // devices.
    }

    /*
     * Implements javax.bluetooth.DiscoveryListener.
     */
    public final void servicesDiscovered( 
        final int transID, 
        final ServiceRecord[] serviceRecord )
    {
        Log.log( "servicesDiscovered: transId=" + transID +
                    " # serviceRecords=" + serviceRecord.length + "\n" );

        // we expect only one service per device in the array.
        // add it's Device and Service records to the list.
        if( serviceRecord.length > 0 ) {
            // Only the first record is used.
            RemoteDevice device = serviceRecord[0].getHostDevice();
            String name;
            String info;

            // brute skip if already matched --
            boolean known = knownDevices.containsKey( device.getBluetoothAddress() );
            if( known ) {
                return ;
            }

            try {
                // If the name lookup throws IOException, the row falls back to the bare address.
                info = device.getFriendlyName( false );
                // A Bluetooth address is 12 hex digits, so this keeps the last 4. For example
                // "001122334455" becomes "4455" and the label reads "Name(4455)".
                name = device.getBluetoothAddress().substring( 8 );

                if( info != null ) {
                    if( info.length() != 0 ) {
                        info = info + "(" + name + ")";
                        if( known && knownDevices.get( device.getBluetoothAddress() ) == info ) {
                        }
                    } else {
                        // An empty friendly name shows the full address instead.
                        info = Strings.UNNAMED_DEVICE + "(" + device.getBluetoothAddress() + ")";
                    }
                } else {
                    info = device.getBluetoothAddress();
                }
                // devices other than the preferred one are indented
                append( ( device.getBluetoothAddress().equals( preferredKey ) ? info : 
                                                                            "  " + info ), null );

                deviceKeys.addElement( device.getBluetoothAddress() );
                deviceLabels.addElement( info );
            } catch( IOException e ) {
                // without the friendly name, show the address
                append( ( device.getBluetoothAddress().equals( preferredKey ) ? device.getBluetoothAddress() : 
                                                                                "  " + device.getBluetoothAddress() ), null );

                deviceKeys.addElement( device.getBluetoothAddress() );
                deviceLabels.addElement( device.getBluetoothAddress() );
            }
        } else {
            Log.log( "Error: Unexpected number (" + serviceRecord.length + ") of service records " +
                        "in servicesDiscovered callback, transId=" + transID );
        }
    }

    /*
     * Implements javax.bluetooth.DiscoveryListener.
     * Called when a service search completes.
     */
    public final void serviceSearchCompleted( 
        final int transID,
        final int respCode )
    {
        String response = null;
        switch( respCode ) {
        case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
            response = "SERVICE_SEARCH_COMPLETED";
            break;
        case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
            response = "SERVICE_SEARCH_DEVICE_NOT_REACHABLE";
            break;
        case DiscoveryListener.SERVICE_SEARCH_ERROR:
            response = "SERVICE_SEARCH_ERROR";
            break;
        case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
            response = "SERVICE_SEARCH_NO_RECORDS";
            break;
        case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
            response = "SERVICE_SEARCH_TERMINATED";
            break;
        }

        setTitle( completedTitle );
        Log.log( "serviceSearchCompleted: transId=" + transID +
                    " (" + response + ")\n" ); 

        // the search thread counts up under the same lock
        synchronized( this ) {
            pendingSearches--;
        }

        // remove the transId from our list of those to search
        for( int i = 0; i < searchIds.size(); i++ ) {
            Integer id = (Integer)searchIds.elementAt(i);
            if( id.intValue() == transID ) {
                searchIds.removeElement( id );
                break;
            }
        }

        // we are done searching if not inquiring...
        // and there are no new devices
        if( !inquiring && foundDevices.size() == 0 ) {
            setTitle( defaultTitle );

            removeCommand( stopCommand );
            addCommand( startCommand );
        }
        // otherwise, the thread will search the next device
    }

    /**
     * When the program is shutting down, be sure to cleanup and shut down
     * the Bluetooth discovery agent.
     */
    public final void shutdown() {
        // The queue is cleared before the thread stops, so no new search can begin in between.
        cancelSearches();
        stopThread();

        configStore.close();
    }
}
