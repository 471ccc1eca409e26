package audiomanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The one settings store: shared by every instance, kept in settings.json, null removes. */
class PreferenceManagerTest {

    @Test
    void oneStoreSharedPersistedAndNullRemoves() throws Exception {
        PreferenceManager a = new PreferenceManager(String.class);
        PreferenceManager b = new PreferenceManager(Integer.class);
        a.putString("test.shared", "value");
        assertTrue(b.contains("test.shared"));
        assertEquals("value", b.getString("test.shared", null));
        assertTrue(Files.readString(PreferenceManager.getSettingsFile()).contains("\"test.shared\": \"value\""));

        // Another writer (a sync, an import) replaces the file: the store reads it again.
        String exported = a.exportSettings().replace("\"value\"", "\"synced\"");
        Files.writeString(PreferenceManager.getSettingsFile(), exported);
        PreferenceManager.getSettingsFile().toFile().setLastModified(System.currentTimeMillis() + 5000);
        assertEquals("synced", b.getString("test.shared", null));

        b.putString("test.shared", null);
        assertFalse(a.contains("test.shared"));
    }
}
