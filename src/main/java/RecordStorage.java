/*
 * Holds static game values (int, extra and string arrays, stage and screen) and moves data to and
 * from record 1 of a named RMS store. openRecordInput copies that record into an in-memory
 * DataInputStream and closes the store at once. openRecordOutput starts an in-memory buffer, and
 * closeRecords writes the buffer into the store, replacing record 1 or adding the first record,
 * then closes the streams. Writes must therefore go between openRecordOutput and closeRecords. The
 * shared static fields allow one reader and one writer at a time, and all failures are caught
 * silently.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    private static int stage = 0;
    private static int screen = 5;
    public static int counter = 0;
    public static int[] flags;
    public static boolean backgroundEnabled;
    private static String recordName = null;
    private static ByteArrayOutputStream recordBuffer = null;
    private static DataOutputStream recordWriter = null;
    private static DataInputStream recordReader = null;
    /**
     * Fixed sizes 12, 25 and 1; an index outside them throws ArrayIndexOutOfBoundsException.
     */
    private static int[] intValues = new int[12];
    private static int[] extraValues = new int[25];
    private static String[] stringValues = new String[1];

    public static final void setIntValue(int idx, int value) {
        intValues[idx] = value;
    }

    public static final int getIntValue(int idx) {
        return intValues[idx];
    }

    public static final void setExtraValue(int idx, int value) {
        extraValues[idx] = value;
    }

    public static final int getExtraValue(int idx) {
        return extraValues[idx];
    }

    public static final void setStringValue(int idx, String value) {
        stringValues[idx] = value;
    }

    public static final String getStringValue(int idx) {
        return stringValues[idx];
    }

    public static final void setStage(int value) {
        stage = value;
    }

    public static final int getStage() {
        return stage;
    }

    public static final void setScreen(int value) {
        screen = value;
    }

    public static final int getScreen() {
        return screen;
    }

    public static final DataInputStream openRecordInput(String storeName) {
        try {
            // Opens without creating, so a missing store throws and the method returns null.
            RecordStore record = RecordStore.openRecordStore(storeName, false);
            try {
                recordReader = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
            } finally {
                // Record bytes are already copied, so the store is closed before the stream is
                // read.
                record.closeRecordStore();
            }
        } catch (Exception e) {
            recordReader = null;
        }
        return recordReader;
    }

    public static final DataOutputStream openRecordOutput(String storeName) {
        try {
            // Only the name is stored here; the store is opened in flushRecord.
            recordName = storeName;
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
        } catch (Exception e) {
        }
        return recordWriter;
    }

    public static final void closeRecords() {
        try {
            if (recordBuffer != null) {
                // The buffer is written to the store before the writer is closed.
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
        } catch (Exception e) {
        }
    }

    private static void flushRecord() {
        try {
            byte[] data = recordBuffer.toByteArray();
            recordBuffer.close();
            // Clearing the buffer first means a second closeRecords does not write it again.
            recordBuffer = null;
            RecordStore record = RecordStore.openRecordStore(recordName, true);
            try {
                // In RMS the first record added to a store gets ID 1, so an empty store gets the
                // data through addRecord.
                if (record.getNumRecords() > 0) {
                    record.setRecord(1, data, 0, data.length);
                } else {
                    record.addRecord(data, 0, data.length);
                }
            } finally {
                record.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
