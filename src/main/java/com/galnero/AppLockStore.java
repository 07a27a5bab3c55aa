/*
 * Persists the lock table and an on/off switch in one private SharedPreferences file, with the
 * table stored as a single JSON array string. Each mutation loads the whole table into a map keyed
 * by package, edits it and rewrites the full array. Two write paths exist: saveLocks() for
 * LockEntry objects, and saveLockMaps() for the plain List<Map> shape that toLockMaps() produces.
 * loadLocks() skips unusable items and fills defaults for missing fields.
 */
package com.galnero;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and every method reads or writes prefs directly with no in-memory copy.
 */
public final class AppLockStore {

    public static final String PREFS_NAME = "galnero_app_lock";
    public static final String KEY_LOCKS = "locks";
    public static final String KEY_ENABLED = "enabled";

    public static final class LockEntry {
        /**
         * Also serves as the map key in loadLocks().
         */
        public final String packageName;
        /** 应用的显示名。 */
        public final String appName;
        public final String agentId;
        /** 遮罩文案里引用的 Agent 名。 */
        public final String agentName;
        /** 给了就拉来当遮罩头像，拉不到退字母占位。 */
        public final String agentAvatar;

        /**
         * Performs no null checks; fields keep whatever is passed.
         */
        public LockEntry(
                String packageName,
                String appName,
                String agentId,
                String agentName,
                String agentAvatar) {
            this.packageName = packageName;
            this.appName = appName;
            this.agentId = agentId;
            this.agentName = agentName;
            this.agentAvatar = agentAvatar;
        }
    }

    /** 开关开了且至少锁了一个包，才算有“活锁”。 */
    public static boolean isLockActive(Context context) {
        // Each call reads the flag and parses the whole JSON table.
        return isEnabled(context) && !loadLocks(context).isEmpty();
    }

    public static boolean isEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // apply() updates the in-memory prefs immediately and writes to disk asynchronously.
        getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** 同包名已有锁就不动——一个包只有一个主人。 */
    public static void addLock(
            Context context,
            String packageName,
            String appName,
            String agentId,
            String agentName,
            String agentAvatar) {
        // An existing entry is kept unchanged even when the new agent or app details differ.
        Map<String, LockEntry> locks = loadLocks(context);
        if (locks.containsKey(packageName)) {
            return;
        }
        locks.put(
                packageName,
                new LockEntry(packageName, appName, agentId, agentName, agentAvatar));
        // Written in HashMap iteration order, not insertion order.
        saveLocks(context, locks.values());
    }

    public static void removeLock(Context context, String packageName) {
        Map<String, LockEntry> locks = loadLocks(context);
        // Writes only when an entry was actually removed.
        if (locks.remove(packageName) != null) {
            saveLocks(context, locks.values());
        }
    }

    public static Map<String, LockEntry> loadLocks(Context context) {
        // Returns a fresh map each call; edits to it persist only through saveLocks().
        Map<String, LockEntry> locks = new HashMap<>();
        try {
            // A missing key yields "", which returns an empty table.
            String raw = getPrefs(context).getString(KEY_LOCKS, "");
            if (raw == null || raw.isEmpty()) {
                return locks;
            }
            JSONArray array = new JSONArray(raw);
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                // Items without a package are skipped; a later item with the same package
                // overwrites an earlier one.
                String packageName = item.optString("package", "");
                if (packageName.isEmpty()) {
                    continue;
                }
                locks.put(
                        packageName,
                        new LockEntry(
                                packageName,
                                item.optString("appName", packageName),
                                item.optString("agentId", ""),
                                item.optString("agentName", "ta"),
                                item.optString("agentAvatar", "")));
            }
        } catch (Exception ignored) {
            // 解析出错就返回已读到的部分。
        }
        // Malformed top-level JSON throws at the JSONArray constructor and returns an empty map; a
        // failure mid-loop keeps the entries read so far.
        return locks;
    }

    /** 把锁表转成 List&lt;Map&gt;。 */
    public static List<Map<String, Object>> toLockMaps(Context context) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (LockEntry entry : loadLocks(context).values()) {
            Map<String, Object> map = new HashMap<>();
            // Keys match the JSON field names, so this output round-trips through saveLockMaps().
            map.put("package", entry.packageName);
            map.put("appName", entry.appName);
            map.put("agentId", entry.agentId);
            map.put("agentName", entry.agentName);
            map.put("agentAvatar", entry.agentAvatar);
            maps.add(map);
        }
        return maps;
    }

    /** 用传入的整张锁表整份覆盖。 */
    public static void saveLockMaps(Context context, List<Map<String, Object>> maps) {
        JSONArray array = new JSONArray();
        // A null list writes an empty array, which clears every lock.
        if (maps != null) {
            for (Map<String, Object> map : maps) {
                if (map == null) {
                    continue;
                }
                Object packageValue = map.get("package");
                // Entries without a package are skipped; null fields become "" through
                // toStringSafe().
                if (packageValue == null || String.valueOf(packageValue).isEmpty()) {
                    continue;
                }
                try {
                    JSONObject item = new JSONObject();
                    item.put("package", String.valueOf(packageValue));
                    item.put("appName", toStringSafe(map.get("appName")));
                    item.put("agentId", toStringSafe(map.get("agentId")));
                    item.put("agentName", toStringSafe(map.get("agentName")));
                    item.put("agentAvatar", toStringSafe(map.get("agentAvatar")));
                    array.put(item);
                } catch (Exception ignored) {
                }
            }
        }
        getPrefs(context).edit().putString(KEY_LOCKS, array.toString()).apply();
    }

    /**
     * Overwrites the whole table; putting a null field removes that key, so loadLocks() applies
     * its default on the next read.
     */
    public static void saveLocks(Context context, Collection<LockEntry> locks) {
        JSONArray array = new JSONArray();
        for (LockEntry entry : locks) {
            try {
                JSONObject item = new JSONObject();
                item.put("package", entry.packageName);
                item.put("appName", entry.appName);
                item.put("agentId", entry.agentId);
                item.put("agentName", entry.agentName);
                item.put("agentAvatar", entry.agentAvatar);
                array.put(item);
            } catch (Exception ignored) {
            }
        }
        getPrefs(context).edit().putString(KEY_LOCKS, array.toString()).apply();
    }

    public static String toStringSafe(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    public static SharedPreferences getPrefs(Context context) {
        // Every call opens the same private file, so all methods share one store.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
