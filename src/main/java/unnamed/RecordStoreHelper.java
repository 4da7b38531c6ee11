/*
 * Wraps MIDP record store calls so failures come back as null or false instead of exceptions, and
 * packs record data with DataOutputStream and unpacks it with DataInputStream. Each encoder pairs
 * with one decoder, encodeStringInt with decodeStringInt, encodeStrings with decodeStrings and
 * encodeHeader with decodeInts, and a decoder must read fields in the order they were written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper {
	public static RecordStore openOrCreate(String recordName) {
		RecordStore rs = null;

		// Names longer than 32 characters are refused here without calling the record store.
		if (recordName.length() > 32)
			return null;

		try {
			rs = RecordStore.openRecordStore(recordName, true);
		} catch (Exception e) {
			return null;
		}

		return rs;
	}

	public static RecordStore open(String recordName) {
		RecordStore rs = null;

		if (recordName.length() > 32)
			return null;

		try {
			rs = RecordStore.openRecordStore(recordName, false);
		} catch (Exception e) {
			return null;
		}

		return rs;
	}

	public static boolean delete(String recordName) {
		if (recordName.length() > 32)
			return false;

		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Loops until closeRecordStore stops throwing; a store that is not open counts as closed.
	 */
	public static void close(RecordStore rs) {
		boolean closed = false;
		while (!closed) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreNotOpenException notOpen) {
				// already closed
			} catch (RecordStoreException rse) {
				continue;
			}
			closed = true;
		}
	}

	/**
	 * Writes the string with a 2-byte length prefix, then a 4-byte int: ("ab", 3) gives 00 02 61
	 * 62 00 00 00 03. An index of -1 is refused with null.
	 */
	public static byte[] encodeStringInt(String item, int index) {
		ByteArrayOutputStream bas = null;
		DataOutputStream dos = null;

		if (item == null || index == -1)
			return null;

		byte[] data = null;
		try {
			bas = new ByteArrayOutputStream();
			dos = new DataOutputStream(bas);
			dos.writeUTF(item);
			dos.writeInt(index);
			data = bas.toByteArray();
			dos.close();
			dos = null;
			bas.close();
			bas = null;
		} catch (Exception e) {
			return null;
		}

		return data;
	}

	public static byte[] encodeStrings(String item1, String item2) {
		ByteArrayOutputStream bas = null;
		DataOutputStream dos = null;
		if (item1 == null)
			return null;

		byte[] data = null;
		try {
			bas = new ByteArrayOutputStream();
			dos = new DataOutputStream(bas);

			dos.writeUTF(item1);
			// A null second string makes writeUTF throw, which is caught and turned into a null
			// result.
			dos.writeUTF(item2);

			data = bas.toByteArray();

			dos.close();
			dos = null;
			bas.close();
			bas = null;
		} catch (Exception e) {
			return null;
		}

		return data;
	}

	/**
	 * Produces 16 bytes: four big-endian ints, with the flag stored as 1 or 0.
	 */
	public static byte[] encodeHeader(int shuffleMode, int playMode, int sleepMinutes, boolean toggleOption) {
		ByteArrayOutputStream bas = null;
		DataOutputStream dos = null;

		byte[] data = null;

		try {
			bas = new ByteArrayOutputStream();
			dos = new DataOutputStream(bas);
			dos.writeInt(shuffleMode);
			dos.writeInt(playMode);
			dos.writeInt(sleepMinutes);
			dos.writeInt(toggleOption ? 1 : 0);
			data = bas.toByteArray();
			dos.close();
			dos = null;
			bas.close();
			bas = null;
		} catch (Exception e) {
			return null;
		}

		return data;
	}

	/**
	 * Reads the four ints back in encodeHeader's order; data shorter than 16 bytes ends the read
	 * early and returns null.
	 */
	public static int[] decodeInts(byte[] data) {
		int[] ints = new int[4];
		DataInputStream dis = null;
		ByteArrayInputStream bis = null;
		try {
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);

			ints[0] = dis.readInt();
			ints[1] = dis.readInt();
			ints[2] = dis.readInt();
			ints[3] = dis.readInt();

			dis.close();
			dis = null;
			bis.close();
			bis = null;
		} catch (Exception e) {
			return null;
		}

		return ints;
	}

	public static String[] decodeStrings(byte[] data) {
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		String[] strings = new String[2];
		try {
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);

			strings[0] = dis.readUTF();
			strings[1] = dis.readUTF();

			dis.close();
			dis = null;
			bis.close();
			bis = null;
		} catch (Exception e) {
			return null;
		}

		return strings;
	}

	/**
	 * Returns a two-element Vector holding the String and an Integer, or null when either read
	 * fails.
	 */
	public static Vector decodeStringInt(byte[] data) {
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		Vector vec = new Vector();

		try {
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);

			vec.addElement(dis.readUTF());
			vec.addElement(new Integer(dis.readInt()));

			dis.close();
			dis = null;
			bis.close();
			bis = null;
		} catch (Exception e) {
			return null;
		}

		if (vec.size() != 2) {
			return null;
		}

		return vec;
	}
}
