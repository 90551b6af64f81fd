import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * String settings kept in a record store, one record a "key|value" pair in UTF-8
 *
 */
public class Preferences {

    private String recordStoreName;

    private Hashtable table = new Hashtable();

    /**
     * Opens the store of that name, creating it, and loads every pair.
     */
    public Preferences(String recordStoreName) throws RecordStoreException {
        this.recordStoreName = recordStoreName;
        // Passing true creates the store when it is missing, so a first run loads an empty table.
        RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                String pair = new String(re.nextRecord(), "UTF-8");
                int bar = pair.indexOf('|');
                // The key is everything before the first '|', so keys must not contain '|'. Values
                // may contain it.
                table.put(pair.substring(0, bar), pair.substring(bar + 1));
            }
            re.destroy();
        } catch (UnsupportedEncodingException e) {
            // Rethrown so the constructor only ever fails with RecordStoreException.
            throw new RecordStoreException(e.toString());
        } finally {
            // In MIDP every openRecordStore must be matched by a close, so the store is closed
            // even when reading fails.
            rs.closeRecordStore();
        }
    }

    /**
     * The value of key, or null when unset.
     */
    public String get(String key) {
        return (String) table.get(key);
    }

    /**
     * Sets key in memory; a null value unsets it.
     */
    public void put(String key, String value) {
        if (value == null) {
            table.remove(key);
        } else {
            // The change stays in memory only; nothing reaches the store until save.
            table.put(key, value);
        }
    }

    /**
     * Writes all pairs to the store, replacing what it held.
     */
    public void save() throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                // Every record is deleted and then written again, so record ids change on each
                // save.
                rs.deleteRecord(re.nextRecordId());
            }
            re.destroy();
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                byte[] pair = (key + "|" + table.get(key)).getBytes("UTF-8");
                rs.addRecord(pair, 0, pair.length);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RecordStoreException(e.toString());
        } finally {
            rs.closeRecordStore();
        }
    }

}
