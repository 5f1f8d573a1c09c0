/*
 * Static store for game state: fixed-size int-slot, settings and string arrays, plus state and
 * level values. It also has helpers that read and write a single-record RMS store. Reading copies
 * record 1 of an existing store into an in-memory stream. Writing is buffered: `openRecordWriter`
 * remembers the name and returns a stream over a byte buffer. Nothing reaches the store until
 * `closeRecords`, which saves the buffer and closes both streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Storage {
	private static int state = 0;
	private static int level = 5;
	public static int cursor = 0;
	public static int[] cursors;
	public static boolean dirty;
	private static String recordName = null;
	private static ByteArrayOutputStream recordBuffer = null;
	private static DataOutputStream recordWriter = null;
	private static DataInputStream recordReader = null;
	private static int[] intSlots;
	private static int[] settings;
	private static String[] strings;

	static {
		// The sizes fix the valid indexes: int slots 0 to 14, settings 0 to 55, strings 0 only;
		// others throw `ArrayIndexOutOfBoundsException`.
		intSlots = new int[15];
		settings = new int[56];
		strings = new String[1];
	}

  public static void setIntSlot(int slot, int value) {
	intSlots[slot] = value;
  }

  public static int getIntSlot(int slot) {
	return intSlots[slot];
  }

  public static void setSetting(int slot, int value) {
	settings[slot] = value;
  }

  public static int getSetting(int slot) {
	return settings[slot];
  }

  public static void setString(int slot, String value) {
	strings[slot] = value;
  }

  public static String getString(int slot) {
	return strings[slot];
  }

  public static void setState(int value) {
	state = value;
  }

  public static int getState() {
	return state;
  }

  public static void setLevel(int value) {
	level = value;
  }

  public static int getLevel() {
	return level;
  }

  public static DataInputStream openRecordReader(String name) {
	try {
	  RecordStore store = RecordStore.openRecordStore(name, false);
	  try {
		// The whole record is read into memory first, so the returned stream stays usable after
		// the store closes.
		recordReader = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
	  } finally {
		store.closeRecordStore();
	  }
	} catch (Exception ex) {
	  // A missing store or record, or any read error, yields null.
	  recordReader = null;
	}
	return recordReader;
  }

  public static DataOutputStream openRecordWriter(String name) {
	try {
	  recordName = name;
	  recordBuffer = new ByteArrayOutputStream();
	  recordWriter = new DataOutputStream(recordBuffer);
	} catch (Exception ex) {
	}
	return recordWriter;
  }

  public static void closeRecords() {
	try {
	  if (recordBuffer != null) {
		// The buffer is flushed before the writer closes; `flushRecord` nulls it, so a second
		// `closeRecords` writes nothing.
		flushRecord();
	  }
	  if (recordWriter != null) {
		recordWriter.close();
		recordWriter = null;
	  }
	  if (recordReader != null) {
		recordReader.close();
		recordReader = null;
	  }
	} catch (Exception ex) {
	}
  }

  private static void flushRecord() {
	try {
	  byte[] data = recordBuffer.toByteArray();
	  recordBuffer.close();
	  recordBuffer = null;
	  RecordStore store = RecordStore.openRecordStore(recordName, true);
	  try {
		// Once the store has any record, record 1 is overwritten; an empty store gets the data
		// added as its first record.
		if (store.getNumRecords() > 0) {
		  store.setRecord(1, data, 0, data.length);
		} else {
		  store.addRecord(data, 0, data.length);
		}
	  } finally {
		store.closeRecordStore();
	  }
	} catch (Exception ex) {
	}
  }
}
