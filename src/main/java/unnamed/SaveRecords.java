/*
 * Keeps save slots in one record store, with record 1 holding an index: byte 0 is the last record
 * id handed out and each other byte maps a slot to its record id, 0 meaning empty. load must run
 * before save or read, since both use the index it fills. Store failures are swallowed, so callers
 * see only null reads or unchanged data.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Save record manager.
 */
public final class SaveRecords {
    public static int tickTotal;

    /**
     * Adds to the tick total.
     */
    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    private static String storeName = "HPC";
    private static byte emptyMarker = 0;
    private static byte[] records;
    public static boolean loaded = false;

    /**
     * Loads save data.
     */
    public static void load() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            int numRecords = recordStore.getNumRecords();
            // More than one record means an index plus saved data already exist, so the stored
            // index is kept and loaded is set; with zero or one record a fresh index is written,
            // overwriting record 1 or creating it.
            if (numRecords > 1) {
                records = recordStore.getRecord(1);
                loaded = true;
            } else {
                records = new byte[11];
                // The counter starts at 1 because record 1 is the index itself, so the first save
                // gets id 2.
                records[0] = 1;
                if (numRecords == 1) {
                    recordStore.setRecord(1, records, 0, records.length);
                } else {
                    recordStore.addRecord(records, 0, records.length);
                }
            }
        } catch (RecordStoreException exc) {
            ;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException exc) {
                    ;
                } catch (RecordStoreException exc) {
                    ;
                }
            }
        }
    }

    /**
     * Saves data to the provided slot index.
     */
    public static void save(int slot, byte[] data) {
        RecordStore recordStore = null;

        try {
            // Slot 0 is the counter byte, so it is rejected; the throw lands in the catch and the
            // call does nothing.
            if (slot == 0 || slot > 11) {
                throw new RecordStoreException();
            }

            recordStore = RecordStore.openRecordStore(storeName, false);
            if (records[slot] == emptyMarker) {
                // A new slot takes the next id, e.g. counter 2 becomes 3, and the index is
                // rewritten so the mapping survives a reload; this expects addRecord to assign
                // that same id.
                records[slot] = ++records[0];
                recordStore.addRecord(data, 0, data.length);
                recordStore.setRecord(1, records, 0, records.length);
            } else if (records[slot] > 11) {
                // Index values above 11 are mapped back by subtracting 11 before writing.
                recordStore.setRecord(records[slot] - 11, data, 0, data.length);
            } else {
                recordStore.setRecord(records[slot], data, 0, data.length);
            }
        } catch (RecordStoreException exc) {
            ;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException exc) {
                    ;
                } catch (RecordStoreException exc) {
                    ;
                }
            }
        }
    }

    /**
     * Reads save data from the provided slot index.
     */
    public static byte[] read(int slot) {
        RecordStore recordStore = null;

        try {
            if (slot == 0 || slot > 11) {
                throw new RecordStoreException();
            }

            // Empty slots and index values above 11 give null without opening the store.
            if (records[slot] == emptyMarker || records[slot] > 11) {
                return null;
            }

            recordStore = RecordStore.openRecordStore(storeName, false);
            return recordStore.getRecord(records[slot]);
        } catch (RecordStoreException exc) {
            return null;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException exc) {
                    ;
                } catch (RecordStoreException exc) {
                    ;
                }
            }
        }
    }
}
