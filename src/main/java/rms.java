/*
 * Keeps the four size fields and the browse path in the record store "my" as UTF-8 strings under
 * record IDs 1–5. The static initializer seeds defaults on first use, so the readers called while
 * M's fields are built find records. save overwrites the five records in place. Failures are
 * swallowed: readers return null and writers do nothing.
 */
import javax.microedition.rms.RecordStore;

public class rms {

    /**
     * Shared handle that each method opens and closes again, so between calls it refers to a
     * closed store.
     */
    public static RecordStore recordStore;

    static {
        initStore();
    }

    public static void save(String tf1, String tf2, String tf3, String tf4, String p) {
        try {
            // Opened without create, so if the store is missing save does nothing.
            recordStore = RecordStore.openRecordStore("my", false);
            //key, daten, data offset, anzahl
            recordStore.setRecord(1, toBytes(tf1), 0, toBytes(tf1).length);
            recordStore.setRecord(2, toBytes(tf2), 0, toBytes(tf2).length);
            recordStore.setRecord(3, toBytes(tf3), 0, toBytes(tf3).length);
            recordStore.setRecord(4, toBytes(tf4), 0, toBytes(tf4).length);
            // Record 5 holds the folder URL restored into M's path at startup.
            recordStore.setRecord(5, toBytes(p), 0, toBytes(p).length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void initStore() {
        try {
            recordStore = RecordStore.openRecordStore("my", true);
            // Seeds only an empty store; in a new store the five addRecord calls get IDs 1 to 5,
            // which the readers below depend on.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(toBytes("176"), 0, toBytes("176").length);
                recordStore.addRecord(toBytes("220"), 0, toBytes("220").length);
                recordStore.addRecord(toBytes("240"), 0, toBytes("240").length);
                recordStore.addRecord(toBytes("320"), 0, toBytes("320").length);
                recordStore.addRecord(toBytes("file:///"), 0, toBytes("file:///").length);
            }
            recordStore.closeRecordStore();

        } catch (Exception e) {
        }
    }

    public static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String toText(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String readRecord(int id) {
        try {
            // If getRecord throws, for example for a missing ID, the finally still closes the
            // store and the outer catch returns null.
            recordStore = RecordStore.openRecordStore("my", true);
            try {
                return toText(recordStore.getRecord(id));
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String width() {
        return readRecord(1);
    }

    public static String height() {
        return readRecord(2);
    }

    public static String newWidth() {
        return readRecord(3);
    }

    public static String newHeight() {
        return readRecord(4);
    }

    public static String path() {
        return readRecord(5);
    }
}
