/*
 * Persists a six-byte progress array as record 1 of a record store. open uses the existing store,
 * or creates one that holds a default record. load copies the record into the static array and
 * save writes it back. getLevel and setLevel change only memory until save runs, and all instances
 * share the array.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {

    private RecordStore r;
    private String db_Name = "Kalia_RMS";       // Game Name RMS
    private static byte[] bLevel = new byte[6];
    private byte byteHighScore = 0;

    public final void open() {
        try {
            // Passing false throws when the store is missing, which routes control to the creation
            // branch.
            r = RecordStore.openRecordStore(db_Name, false); // already exists
        } // Try block close 
        catch (Exception e) {
            System.out.println(" Creating new record store ");
            try {
                r = RecordStore.openRecordStore(db_Name, true);
                for (int index = 0; index < bLevel.length; index++) {
                    bLevel[index] = 0;
                }
                // Default progress is all zeros except slots 2 and 5, which are -1. This first
                // addRecord gets ID 1, the ID save and load use.
                bLevel[2] = -1;
                bLevel[5] = -1;
                r.addRecord(bLevel, 0, bLevel.length);
            } catch (Exception err) {
                System.out.println(" Error creating new record store " + err);
                err.printStackTrace();
            }
        }

    } // Open Method Close

    public final void close() {
        try {
            r.closeRecordStore();
        } catch (Exception e) {
            System.out.println(" Error closing record store " + e);
            e.printStackTrace();
        }
    }

    public static byte getLevel(byte index) {
        return bLevel[index];
    }

    public static void setLevel(byte index, byte value) {
        // Index -1 fills every slot with -1 and ignores value.
        if (index == -1) {
            for (int i = 0; i < bLevel.length; i++) {
                bLevel[i] = index;
            }
        } else {
            bLevel[index] = value;
            System.out.println(" bLevel[index] " + bLevel[index]);
        }
    }

    public final void save() {
        try {
            r.setRecord(1, bLevel, 0, bLevel.length);

        } // Try block close
        catch (Exception err) {
            System.out.println(" Error adding record in record store " + err);
            err.printStackTrace();
        }

    } // Save Method Close

    public final void load() {

        try {
            // Copies the stored bytes into bLevel from offset 0; an error is only logged.
            r.getRecord(1, bLevel, 0);
        } // Try block close
        catch (Exception err) {
            System.out.println(" Error getting record from record store " + err);
            err.printStackTrace();
        }

    } // Load Method Close
} // Class Close
