/*
 * Tests the lock table that AppLockStore keeps as a JSON string in shared preferences. The tests
 * cover the on/off switch, adding and removing locks by package, lenient parsing of stored JSON,
 * and export to and import from plain maps. The tests drive the store through its static methods
 * on the Robolectric application context, and storeRaw writes malformed content directly under
 * KEY_LOCKS.
 */
package com.galnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLockStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void storeRaw(String raw) {
        // This bypasses addLock so tests can plant arbitrary text. apply() updates the in-memory
        // preferences at once, so the next read sees the value.
        AppLockStore.getPrefs(context).edit().putString(AppLockStore.KEY_LOCKS, raw).apply();
    }

    private static void assertEntry(String appName, String agentId, String agentName,
            String agentAvatar, AppLockStore.LockEntry entry) {
        assertEquals(appName, entry.appName);
        assertEquals(agentId, entry.agentId);
        assertEquals(agentName, entry.agentName);
        assertEquals(agentAvatar, entry.agentAvatar);
    }

    @Test
    public void lockIsActiveOnlyWhenSwitchedOnWithALock() {
        // A lock counts as active only when the switch is on and at least one lock exists. This
        // test checks three cases: off with a lock, on with a lock, and on with no locks.
        assertFalse(AppLockStore.isEnabled(context));
        AppLockStore.addLock(context, "com.game", "Game", "a1", "Mia", "");
        assertFalse(AppLockStore.isLockActive(context));

        AppLockStore.setEnabled(context, true);
        assertTrue(AppLockStore.isEnabled(context));
        assertTrue(AppLockStore.isLockActive(context));

        AppLockStore.removeLock(context, "com.game");
        assertFalse(AppLockStore.isLockActive(context));
    }

    @Test
    public void addLockStoresEntryAndKeepsFirstOwner() {
        AppLockStore.addLock(context, "com.game", "Game", "a1", "Mia", "http://x/a.png");
        // A second addLock for the same package with a different owner is ignored, and the first
        // entry is kept.
        AppLockStore.addLock(context, "com.game", "Game 2", "a2", "Leo", "");

        Map<String, AppLockStore.LockEntry> locks = AppLockStore.loadLocks(context);
        assertEquals(1, locks.size());
        assertEntry("Game", "a1", "Mia", "http://x/a.png", locks.get("com.game"));
    }

    @Test
    public void removeLockDropsOnlyThatPackage() {
        AppLockStore.addLock(context, "com.game", "Game", "a1", "Mia", "");
        AppLockStore.addLock(context, "com.chat", "Chat", "a1", "Mia", "");

        // Removing a package that is not stored leaves both entries in place.
        AppLockStore.removeLock(context, "com.unknown");
        assertEquals(2, AppLockStore.loadLocks(context).size());

        AppLockStore.removeLock(context, "com.game");
        assertEquals(List.of("com.chat"), new ArrayList<>(AppLockStore.loadLocks(context).keySet()));
    }

    @Test
    public void loadLocksFillsDefaultsSkipsObjectsWithoutPackageAndLaterDuplicateWinsAndNonJsonIsEmpty() {
        // Six elements go in. The object without a package, the number 7 and the empty package are
        // skipped. The two com.chat objects collapse into one, leaving 2 entries.
        storeRaw("[{\"package\":\"com.game\"},"
                + "{\"appName\":\"NoPackage\"}, 7, {\"package\":\"\"},"
                + "{\"package\":\"com.chat\",\"agentName\":\"Mia\"},"
                + "{\"package\":\"com.chat\",\"agentName\":\"Leo\"}]");

        Map<String, AppLockStore.LockEntry> locks = AppLockStore.loadLocks(context);
        assertEquals(2, locks.size());
        // A missing appName falls back to the package name, and a missing agentName to "ta".
        // agentId and agentAvatar default to empty.
        assertEntry("com.game", "", "ta", "", locks.get("com.game"));
        assertEquals("Leo", locks.get("com.chat").agentName);

        // Text that is not JSON yields an empty map rather than an exception.
        storeRaw("not json");
        assertTrue(AppLockStore.loadLocks(context).isEmpty());
    }

    @Test
    public void toLockMapsExportsEveryField() {
        AppLockStore.addLock(context, "com.game", "Game", "a1", "Mia", "http://x/a.png");

        // HashMap equality ignores key order; all five fields must be present.
        Map<String, Object> expected = new HashMap<>();
        expected.put("package", "com.game");
        expected.put("appName", "Game");
        expected.put("agentId", "a1");
        expected.put("agentName", "Mia");
        expected.put("agentAvatar", "http://x/a.png");
        assertEquals(List.of(expected), AppLockStore.toLockMaps(context));
    }

    @Test
    public void saveLockMapsReplacesTableDropsMapsWithoutPackageAndClearsOnNull() {
        AppLockStore.addLock(context, "com.old", "Old", "a1", "Mia", "");

        Map<String, Object> chat = new HashMap<>();
        chat.put("package", "com.chat");
        chat.put("appName", "Chat");
        // A null agentName is stored as "", as the check below shows, unlike the "ta" that
        // loadLocks gives a missing name.
        chat.put("agentName", null);
        Map<String, Object> noPackage = new HashMap<>();
        noPackage.put("appName", "Nothing");
        List<Map<String, Object>> maps = new ArrayList<>();
        maps.add(chat);
        maps.add(noPackage);
        // The null list element and the map without a package are both dropped, and com.old
        // disappears because the whole table is replaced.
        maps.add(null);
        AppLockStore.saveLockMaps(context, maps);

        Map<String, AppLockStore.LockEntry> locks = AppLockStore.loadLocks(context);
        assertEquals(List.of("com.chat"), new ArrayList<>(locks.keySet()));
        assertEntry("Chat", "", "", "", locks.get("com.chat"));

        // A null list clears every lock.
        AppLockStore.saveLockMaps(context, null);
        assertTrue(AppLockStore.loadLocks(context).isEmpty());
    }
}
