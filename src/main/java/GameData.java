import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The three save slots: record stores "ds0", "ds1" and "ds2", opened once and kept open.
 * Record 1 of a store is the save (written by saveGame).
 */
final class GameData {
    RecordStore[] saveStores = new RecordStore[3];

    GameData(GameCanvas game) {
        for (int i = 0; i < 3; i++) {
            try {
                saveStores[i] = RecordStore.openRecordStore("ds" + i, true);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    // True when the slot holds a save.
    boolean hasSave(int slot) {
        try {
            return saveStores[slot].getNumRecords() != 0;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
    }
}
