/*
 * Keeps device entries in a MIDP record store named MpobConfig. Each record is a six-letter tag, a
 * twelve-character address and a name. open must succeed before storeSelectedDevice can write.
 * open reads every record: SAVEBD entries fill an address-to-name table and an
 * address-to-record-id table, and a PREVBD entry sets the public selected-device fields.
 * storeSelectedDevice adds one PREVBD record when no device is selected and afterwards overwrites
 * that same record. close empties both tables but leaves the selected-device fields as they were.
 */
package unnamed;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ConfigStore {

	private RecordStore recordStore = null;
	/**
	 * Keyed by the 12-character address; values are the Integer record ids of SAVEBD records.
	 */
	private Hashtable recordIds = new Hashtable();
	/**
	 * Maps each address to its device name for SAVEBD records; copyDevices copies from here.
	 */
	private Hashtable devices = new Hashtable();

	// the selected device 
    public String deviceAddress = null; 
    /**
     * Set from a PREVBD record on load or by storeSelectedDevice; both stay null until one exists,
     * and close does not reset them.
     */
    public String deviceName = null;
    
    // record id of current device    
    private int currentRecordId = -1;

	

	// Open the data store, creating it if needed, and load its records.
	public final boolean open() {

		// openStore rejects names over 32 characters, so this name must stay within that limit.
		final String recordStoreName = "MpobConfig";
		
		recordStore = openStore(recordStoreName);
		if(recordStore != null) {
			// Records are read only here; later writes by storeSelectedDevice update the fields
			// directly instead of reloading.
			loadRecords();
			Log.log("open rs");
			return true;
		} else {
			Log.log("failed to open rs");
			return false;
		}
	}

    // Load records from the record store.
    private void loadRecords() {
        RecordEnumeration re = null;

        try {
            // No filter, no comparator and no tracking, so records arrive in an unspecified order;
            // if several PREVBD records exist, the last one read sets the selected device.
            re = recordStore.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException e) {
        	Log.log("ds->failed to enumerateRecords");
            return;
        }
        
        while (re.hasNextElement()) {
            try {
            	int id = re.nextRecordId();
                byte record[] = recordStore.getRecord(id);
               
                // Decoded with the platform default encoding, the same default that getBytes uses
                // when storeSelectedDevice writes.
                String recordStr = new String(record);
                Log.log("rc:" + recordStr);
                
            	// Parse the recordStr and store its parts in member variables
            	parseRecord(recordStr, id);
                
            } catch (RecordStoreException e) {
            	// A read failure stops loading but keeps whatever records were already parsed.
            	Log.log("ds->failed to nextRecord");
                re.destroy();
                return;
            }
        }
        re.destroy();
	}

	/**
	 * Example: "PREVBD" + "AAAAAAAAAAAA" + "Speaker" gives mac "AAAAAAAAAAAA" (characters 6 to 17)
	 * and name "Speaker" (18 to end); records with any other tag change nothing.
	 */
	private void parseRecord(String recordStr, int id) {
		
		String mac = recordStr.substring(6, 18);
		String name = recordStr.substring(18);
		
		if (recordStr.startsWith("SAVEBD")) {
			recordIds.put(mac, new Integer(id));
			devices.put(mac, name);
		}
		else 
		if (recordStr.startsWith("PREVBD")) {
            deviceAddress = mac;
            deviceName = name;
            currentRecordId = id;
		}
		
	}

	// fill the device names and mac addresses into a hashtable
	public final void copyDevices(Hashtable d) {
        d.clear();

        Enumeration e = devices.keys();

        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            d.put(key, devices.get(key));
        }
	}
	
	
	// close the record store
	public final void close() {
		
		// A second call finds the store null and only prints.
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				// The caches are cleared only when closing succeeds, but the store reference is
				// dropped either way.
				clearCache();
			} catch (RecordStoreException e) {
				// ignored
			}
			recordStore = null;
            System.out.println("closeStore");
		} else {
            System.out.println("closeStore-1");
        }
	}
	
	private void clearCache() {
		recordIds.clear();
		devices.clear();
	}
	
	/**
	 * Returns true when a record was added or rewritten, and false when the store is not open,
	 * nothing changed, or the write failed.
	 */
	public final boolean storeSelectedDevice(String mac, String name) {
		if(recordStore == null){
			Log.log("storeSelectedDevice::Rs not open");
			return false;
		}
        
        /*
         * Check Current Device Exists
         */
        if (deviceAddress == null) { // No device stored
            deviceAddress = mac;
            deviceName = name;
            String s = "PREVBD" + mac + name;
            try {
            	// The new record id is kept so that later calls overwrite this record instead of
            	// adding more.
            	currentRecordId = recordStore.addRecord(s.getBytes(), 0, s.getBytes().length);
			} catch (RecordStoreException e) {
				Log.log("failed to add curr dev record");
				currentRecordId = -1;
				// Rolling back leaves the fields null, so the next call tries to add the record
				// again.
				deviceAddress = null;
				deviceName = null;
				return false;
			}
			Log.log(s);
			return true;
        }

        if (mac.equals(deviceAddress)) {
            if (name.equals(deviceName)) {
                return false; 
                // No need to update Current for same Name and Address
            } else {
                // Update the Address associated with current device Name
                String s = "PREVBD" + mac + name;
                try{
                	recordStore.setRecord(currentRecordId, s.getBytes(), 0, s.getBytes().length);
                }catch (RecordStoreException e){
                	Log.log("failed to update curr dev record");
					return false;
                }
                deviceName = name;
                Log.log(s);
            }
        } else { // Replace current device with new mac and name
            String s = "PREVBD" + mac + name;
            try{
            	// Overwrites the existing PREVBD record in place, so the selected device stays in
            	// one record.
            	recordStore.setRecord(currentRecordId, s.getBytes(), 0, s.getBytes().length);
            }catch (RecordStoreException e){
            	Log.log("failed to change curr dev record");
				return false;
            }
            deviceAddress =  mac;
            deviceName = name;
            Log.log(s);
       }
       return true;
	}

	private static RecordStore openStore(String recordStoreName) {
		// 32 is the MIDP limit on record store names; any exception while opening also yields
		// null.
		if (recordStoreName.length() > 32) {
			return null;
		} else {
			try {
				return RecordStore.openRecordStore(recordStoreName, true);
			} catch (Exception e) {
				return null;
			}
		}
	}
}
