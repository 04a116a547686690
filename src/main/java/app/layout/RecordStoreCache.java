/*
 * Keeps a persistent key-to-bytes cache in a single record store, which the first get or set opens
 * lazily while it builds an in-memory index from each record's leading UTF key to its record id.
 * get finds the id and returns the bytes after the key; set overwrites that record, adds a new
 * one, or deletes it when given null. The store handle and index are shared state, so every method
 * that touches them is synchronized. After clearStore the next call opens a fresh, empty store.
 */
package app.layout;

import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.util.List;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Persistent byte cache, seen by scripts as the global Cache. The keys are URLs, longer than a
 * record store name may be, so every entry is a record of one store: the key as UTF, then the
 * bytes.
 */
public final class RecordStoreCache implements Scriptable {
    private static final String STORE_NAME = "MJX_CACHE";
    private static RecordStoreCache instance;

    private RecordStore store;
    // key -> Integer record id, read from the store when it is opened
    private Hashtable index;

    private RecordStoreCache() {
    }

    public static synchronized RecordStoreCache getInstance() {
        if (instance == null) {
            instance = new RecordStoreCache();
        }
        return instance;
    }

    /**
     * Returns at once while a store is open, so the index is built only on first use and again
     * after clearStore.
     */
    private void open() throws RecordStoreException, IOException {
        if (store != null) {
            return;
        }
        store = RecordStore.openRecordStore(STORE_NAME, true);
        index = new Hashtable();
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            index.put(in.readUTF(), new Integer(id));
        }
        records.destroy();
    }

    public synchronized Object get(String key) {
        try {
            open();
            Integer id = (Integer) index.get(key);
            if (id == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id.intValue())));
            // Skips the key. The rest of the record is the value, e.g. a 20-byte record whose key
            // "abcde" takes 7 bytes (2 length bytes plus 5) yields 13 value bytes.
            in.readUTF();
            byte[] value = new byte[in.available()];
            in.readFully(value);
            return value;
        } catch (Exception e) {
            throw new CoreException("Failed to read cache entry " + key, e);
        }
    }

    public synchronized void set(String key, Object value) {
        try {
            open();
            Integer id = (Integer) index.get(key);
            // A null value removes the entry; removing a key that is not there does nothing.
            if (value == null) {
                if (id != null) {
                    store.deleteRecord(id.intValue());
                    index.remove(key);
                }
                return;
            }
            // Anything but a byte array is stored as its string's UTF-8 bytes, so get hands it
            // back as bytes.
            byte[] bytes = (value instanceof byte[]) ? (byte[]) value : value.toString().getBytes("UTF-8");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(key);
            out.write(bytes);
            byte[] record = buffer.toByteArray();
            // An existing key reuses its record id, so the index entry stays valid; a new key
            // records the id addRecord returns.
            if (id != null) {
                store.setRecord(id.intValue(), record, 0, record.length);
            } else {
                index.put(key, new Integer(store.addRecord(record, 0, record.length)));
            }
        } catch (Exception e) {
            throw new CoreException("Failed to store cache entry " + key, e);
        }
    }

    public synchronized void clearStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (RecordStoreException e) {
            // Nothing stored yet
        }
    }

    /**
     * Scripts can call no methods on Cache, so every name fails.
     */
    public void invoke(String method, List args, Frame frame) {
        throw new CoreException("Cache object does not understand: " + method);
    }
}
