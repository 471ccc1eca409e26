package audiomanager.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's one settings store: the JSON file {@code ~/.audiomanager/settings.json}.
 *
 * <p>Every instance reads and writes the same file, whatever class it was made with, so a value
 * put by one part of the program is seen by all others. Each put is written at once; the file is
 * read again when another writer (cloud sync, a settings import) has changed it.</p>
 */
public class PreferenceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreferenceManager.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Object LOCK = new Object();

    private static JsonObject store;
    private static Path loadedFrom;
    private static long loadedModified = -1;

    /** Creates a store handle for the whole program. */
    public PreferenceManager() {
    }

    /**
     * Creates a store handle; the class only names the caller, the store is the same for all.
     *
     * @param owner the class that uses the store
     */
    public PreferenceManager(Class<?> owner) {
    }

    /** @return the settings file, {@code ~/.audiomanager/settings.json} */
    public static Path getSettingsFile() {
        return Paths.get(System.getProperty("user.home"), ".audiomanager", "settings.json");
    }

    private static JsonObject data() {
        Path file = getSettingsFile();
        long modified = Files.exists(file) ? file.toFile().lastModified() : -1;
        if (store == null || !file.equals(loadedFrom) || modified != loadedModified) {
            store = new JsonObject();
            if (modified != -1) {
                try {
                    JsonElement parsed = JsonParser.parseString(Files.readString(file));
                    if (parsed.isJsonObject()) {
                        store = parsed.getAsJsonObject();
                    }
                } catch (Exception e) {
                    LOGGER.warn("⚠️ Could not read settings {}: {}", file, e.getMessage());
                }
            }
            loadedFrom = file;
            loadedModified = modified;
        }
        return store;
    }

    private static void write() {
        Path file = getSettingsFile();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(store));
            loadedFrom = file;
            loadedModified = file.toFile().lastModified();
        } catch (IOException e) {
            LOGGER.error("❌ Could not write settings {}: {}", file, e.getMessage());
        }
    }

    private void set(String key, JsonElement value) {
        synchronized (LOCK) {
            if (value == null) {
                data().remove(key);
            } else {
                data().add(key, value);
            }
            write();
        }
    }

    private JsonPrimitive get(String key) {
        synchronized (LOCK) {
            JsonElement e = data().get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
        }
    }

    /**
     * @param key the setting's key
     * @return whether the key holds a value
     */
    public boolean contains(String key) {
        synchronized (LOCK) {
            return data().has(key);
        }
    }

    /**
     * @param key the setting's key
     * @param def the value when the key is absent
     * @return the stored text, or def
     */
    public String getString(String key, String def) {
        JsonPrimitive p = get(key);
        return p == null ? def : p.getAsString();
    }

    /**
     * @param key the setting's key
     * @param value the text to store; null removes the key
     */
    public void putString(String key, String value) {
        set(key, value == null ? null : new JsonPrimitive(value));
    }

    /**
     * @param key the setting's key
     * @param def the value when the key is absent or not a boolean
     * @return the stored flag, or def
     */
    public boolean getBoolean(String key, boolean def) {
        JsonPrimitive p = get(key);
        return p == null ? def : p.isBoolean() ? p.getAsBoolean() : Boolean.parseBoolean(p.getAsString());
    }

    /**
     * @param key the setting's key
     * @param value the flag to store
     */
    public void putBoolean(String key, boolean value) {
        set(key, new JsonPrimitive(value));
    }

    /**
     * @param key the setting's key
     * @param def the value when the key is absent or not a number
     * @return the stored number, or def
     */
    public int getInt(String key, int def) {
        return (int) getLong(key, def);
    }

    /**
     * @param key the setting's key
     * @param value the number to store
     */
    public void putInt(String key, int value) {
        set(key, new JsonPrimitive(value));
    }

    /**
     * @param key the setting's key
     * @param def the value when the key is absent or not a number
     * @return the stored number, or def
     */
    public long getLong(String key, long def) {
        JsonPrimitive p = get(key);
        try {
            return p == null ? def : p.getAsLong();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * @param key the setting's key
     * @param value the number to store
     */
    public void putLong(String key, long value) {
        set(key, new JsonPrimitive(value));
    }

    /**
     * @param key the key to remove
     */
    public void remove(String key) {
        set(key, null);
    }

    /** Writes the store to its file. Every put is already written; this never throws. */
    public void flush() {
        synchronized (LOCK) {
            data();
            write();
        }
    }

    /** @return the whole store as JSON */
    public String exportSettings() {
        synchronized (LOCK) {
            return GSON.toJson(data());
        }
    }

    /**
     * Replaces the whole store with the given JSON, as produced by {@link #exportSettings()}.
     *
     * @param json the settings as a JSON object
     */
    public void importSettings(String json) {
        JsonObject imported = JsonParser.parseString(json).getAsJsonObject();
        synchronized (LOCK) {
            store = imported;
            write();
        }
    }

    // ==================== Typed settings ====================

    /** @return the Whisper model, default "base" */
    public String getWhisperModel() {
        return getString("whisper.model", "base");
    }

    /** @param model the Whisper model */
    public void setWhisperModel(String model) {
        putString("whisper.model", model);
    }

    /** @return the transcription language, default "auto" */
    public String getLanguage() {
        return getString("whisper.language", "auto");
    }

    /** @param language the transcription language ("auto" detects) */
    public void setLanguage(String language) {
        putString("whisper.language", language);
    }

    /** @return the output directory, or null for "next to the input file" */
    public String getOutputDirectory() {
        return getString("output.directory", null);
    }

    /** @param dir the output directory; null writes next to each input file */
    public void setOutputDirectory(String dir) {
        putString("output.directory", dir);
    }

    /** @return the version the user chose to skip, or null */
    public String getSkippedUpdateVersion() {
        return getString("update.skipped_version", null);
    }

    /** @param version the version to skip; null clears it */
    public void setSkippedUpdateVersion(String version) {
        putString("update.skipped_version", version);
    }

    /** @return whether automatic update checks are on (default on) */
    public boolean isAutoUpdateEnabled() {
        return getBoolean("update.auto", true);
    }

    /** @param enabled whether automatic update checks run */
    public void setAutoUpdateEnabled(boolean enabled) {
        putBoolean("update.auto", enabled);
    }

    /** @return whether cloud sync is on */
    public boolean isSyncEnabled() {
        return getBoolean("sync.enabled", false);
    }

    /** @param enabled whether cloud sync is on */
    public void setSyncEnabled(boolean enabled) {
        putBoolean("sync.enabled", enabled);
    }

    /** @return the sync server's address, or an empty string */
    public String getSyncEndpoint() {
        return getString("sync.endpoint", "");
    }

    /** @param endpoint the sync server's address */
    public void setSyncEndpoint(String endpoint) {
        putString("sync.endpoint", endpoint);
    }

    /** @return the sync token, or null */
    public String getSyncToken() {
        return getString("sync.token", null);
    }

    /** @param token the sync token */
    public void setSyncToken(String token) {
        putString("sync.token", token);
    }

    /** @return the sync user id, or null */
    public String getSyncUserId() {
        return getString("sync.user_id", null);
    }

    /** @param userId the sync user id */
    public void setSyncUserId(String userId) {
        putString("sync.user_id", userId);
    }

    /** @return whether synced data is encrypted */
    public boolean isSyncEncryptionEnabled() {
        return getBoolean("sync.encryption", false);
    }

    /** @param enabled whether synced data is encrypted */
    public void setSyncEncryptionEnabled(boolean enabled) {
        putBoolean("sync.encryption", enabled);
    }
}
