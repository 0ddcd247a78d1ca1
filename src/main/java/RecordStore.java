/*
 * Each call opens the named store, does one thing and closes it again, so no store is left open
 * between calls. create makes an empty store and swallows any failure; add, read and write open
 * without creating, so their store must already exist or they throw. openResource wraps a
 * class-path stream for reading.
 */
import java.io.DataInputStream;

/**
 * The game's record stores by name (over javax.microedition.rms), and its class-path resources.
 */
public final class RecordStore {
    public static boolean exists(String name) {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        // listRecordStores gives null when the MIDlet owns no stores, which the loop treats as no
        // match.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void create(String name) {
        try {
            javax.microedition.rms.RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void add(String name, byte[] data) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        try {
            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    public static byte[] read(String name, int id) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        try {
            // Record ids start at 1, so the first record added to a store is read as id 1.
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void write(String name, int id, byte[] data) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        try {
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    public static DataInputStream openResource(String path) {
        return new DataInputStream(RecordStore.class.getResourceAsStream(path));
    }
}
