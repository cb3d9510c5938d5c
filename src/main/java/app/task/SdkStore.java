/*
 * Puts a per-process map in front of per-key files. get fills the map from disk once per key, and
 * put updates the map and rewrites the key's file under the same lock. The typed getters all go
 * through get and fall back to a default for missing or mismatched values. The alias methods only
 * delegate.
 */
package app.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's one key-value store (AppContext.storage, cache, store and prefs). Values live in a
 * map, so get returns the same object until the next write of that key; every write is also
 * serialized to one file per key, and a key is read from its file the first time it is asked for.
 * Null values and the "" key are allowed.
 */
public class SdkStore {
    /**
     * Marks a key whose file was absent or unreadable; get turns it into null for callers.
     */
    private static final Object MISSING = new Object();

    private final File dir;
    private final Map<String, Object> values = new HashMap<>();

    public SdkStore(File dir) {
        this.dir = dir;
        if (dir != null) dir.mkdirs();
    }

    public synchronized Object get(String key) {
        if (key == null) return null;
        Object value = values.get(key);
        // Loads only when the key is not in the map at all, so a stored null is returned without
        // touching the disk.
        if (value == null && !values.containsKey(key)) {
            value = load(key);
            // Cached even when missing, so a key is read from disk at most once per process unless
            // put is called for it.
            values.put(key, value);
        }
        return value == MISSING ? null : value;
    }

    public synchronized void put(String key, Object value) {
        if (key == null) return;
        values.put(key, value);
        // A failed save is only logged. The map still serves the new value, but the next process
        // will read the older file.
        save(key, value);
    }

    public Object getObject(String key) {
        return get(key);
    }

    public void saveObject(String key, Object value) {
        put(key, value);
    }

    public Object getValue(String key) {
        return get(key);
    }

    public void putValue(String key, Object value) {
        put(key, value);
    }

    /** "" when the key is missing or holds null. */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        Object value = get(key);
        // String.valueOf turns a stored Integer 5 into "5".
        return value == null ? defValue : String.valueOf(value);
    }

    public void setString(String key, String value) {
        put(key, value);
    }

    public boolean getBoolean(String key) {
        return getBooleanOrDefault(key, false);
    }

    public boolean getBooleanOrDefault(String key, boolean defValue) {
        Object value = get(key);
        // Any value that is not a Boolean, such as the string "true", gives the default.
        return value instanceof Boolean ? (Boolean) value : defValue;
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    /** 0 when missing; an Integer written by putInt widens to long. */
    public long getLong(String key) {
        Object value = get(key);
        // A stored Float 2.9 gives 2, truncated.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    private File fileOf(String key) {
        // One file per key; the name is a hash of the key so any key (also "") is a valid name.
        return new File(dir, "k_" + Md5Util.md5(key));
    }

    private Object load(String key) {
        if (dir == null) return MISSING;
        File file = fileOf(key);
        if (!file.exists()) return MISSING;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            AdLog.error("SdkStore load " + key, e);
            return MISSING;
        }
    }

    private void save(String key, Object value) {
        if (dir == null) return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            AdLog.error("SdkStore save " + key, e);
        }
    }
}
