/*
 * Keeps local application data in step with a remote HTTP endpoint: each sync downloads the latest
 * upload and merges it into local files and preferences, then builds a snapshot of the selected
 * data types and posts it after any earlier failed uploads. All network work runs on one daemon
 * worker thread, marked by the syncInProgress flag, and reports through status, progress,
 * completion and error callbacks. Configuration and counters live in a SyncState saved as JSON
 * under the user's home folder. Failed uploads wait in a queue file and are sent again on the next
 * sync. Nothing is sent until enableSync succeeds or an enabled state file is found at
 * construction.
 */
package audiomanager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import audiomanager.Studio;
import audiomanager.util.PreferenceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CloudSyncManager - Manages cloud synchronization of settings, data, and preferences
 * 
 * Features:
 * - Optional payload encoding before upload
 * - Merge of remote data (remote settings replace local ones)
 * - Queue of failed uploads, persisted to disk
 * - One-call sync
 * 
 * Supported Data Types:
 * - Settings & preferences
 * - Recent files list
 * - Project configurations
 * - License key and status
 * - Model download status
 */
public class CloudSyncManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudSyncManager.class);
    
    // File names
    private static final String SYNC_STATE_FILE = "sync_state.json";
    /**
     * Holds the JSON array of SyncQueueItem written by saveQueue and read back by loadQueue in the
     * constructor.
     */
    private static final String QUEUE_FILE = "sync_queue.json";
    private static final String META_FILE = "sync_meta.json";
    /** ProjectManager's list of its projects, kept in the projects folder beside them */
    private static final String PROJECT_INDEX_FILE = "index.json";
    /** The settings key under which RecentFilesPanel keeps its list (JSON) */
    private static final String RECENT_FILES_KEY = "recent_files";
    
    // Limits
    private static final int MAX_QUEUE_SIZE = 1000;
    private static final int BATCH_SIZE = 50;
    private static final long SYNC_INTERVAL_MS = 300000; // 5 minutes
    private static final long RETRY_DELAY_MS = 30000; // 30 seconds
    private static final int MAX_RETRIES = 3;
    
    // Network timeouts
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Both timeouts apply to each connection in doPost and doGet: 15 s to connect and 30 s per
     * read, so a stalled server ends a sync with an exception instead of holding the worker
     * thread.
     */
    private static final int READ_TIMEOUT_MS = 30000;
    
    // Dependencies
    private final Gson gson;
    /**
     * All state files sit in ~/.audiomanager/sync; settings and projects are read from
     * ~/.audiomanager and model sizes from ~/.cache/audiomanager/models.
     */
    private final Path appDataDir;
    private final Path stateFilePath;
    private final Path queueFilePath;
    private final Path metaFilePath;
    /**
     * Preference store holding the recent-files list under RECENT_FILES_KEY; mergeSettings imports
     * remote settings through it and mergeRecentFiles writes the merged list back to it.
     */
    private final PreferenceManager prefs = new PreferenceManager(CloudSyncManager.class);
    
    // Configuration
    private volatile boolean syncEnabled = false;
    /**
     * The enabled flag above is set by enableSync, disableSync and loadState and is checked first
     * by syncNow, queueForSync, uploadDataType and downloadDataType; endpoint and token are read
     * by doPost and doGet on each request.
     */
    private volatile String syncEndpoint;
    private volatile String syncToken;
    private volatile String userId;
    private volatile boolean encryptionEnabled = false;
    /**
     * Neither this nor encryptionEnabled is part of SyncState, so a new instance starts with
     * encoding off until enableEncryption is called again.
     */
    private volatile String encryptionKey; // In-memory only
    /**
     * Replaced whole by setSyncDataTypes rather than changed in place, so a reader that copies the
     * reference, as buildSyncData and mergeSyncData do, sees one consistent set for a whole run.
     */
    private volatile Set<SyncDataType> syncDataTypes = EnumSet.allOf(SyncDataType.class);
    
    // State
    private volatile SyncState currentState;
    /**
     * Pending uploads in insertion order, oldest at index 0; code that may run alongside a sync
     * locks this list itself before reading or changing it and saves it under that lock.
     */
    private final List<SyncQueueItem> syncQueue = new ArrayList<>();
    /**
     * Set on the worker thread when a sync task starts and cleared in its finally block; syncNow
     * and queueForSync only read it to decide whether to start another sync.
     */
    private final AtomicBoolean syncInProgress = new AtomicBoolean(false);
    private final ExecutorService syncExecutor;
    /**
     * Copy of currentState.lastSync, 0 until a sync succeeds; used as the download's since value,
     * as the cutoff in mergeSyncData and by getCurrentStatus.
     */
    private volatile long lastSyncTime = 0;
    private volatile boolean isOnline = true;
    
    // Callbacks
    private Consumer<SyncStatus> statusCallback;
    /**
     * This and the other callbacks run on the CloudSync-Worker thread during a sync; only the
     * status and progress callbacks are wrapped so that their exceptions are logged instead of
     * ending the sync.
     */
    private Consumer<Double> progressCallback;
    private Runnable onSyncComplete;
    private Consumer<Throwable> onError;
    
    /**
     * Sync status enumeration
     */
    public enum SyncStatus {
        /**
         * getCurrentStatus returns only DISABLED, IN_PROGRESS, NEVER_SYNCED and COMPLETED, while
         * the status callback receives STARTED, COMPLETED and FAILED.
         */
        DISABLED,
        NEVER_SYNCED,
        IN_PROGRESS,
        STARTED,
        COMPLETED,
        FAILED,
        OFFLINE,
        CONFLICT
    }
    
    /**
     * Sync data types that can be synchronized
     */
    public enum SyncDataType {
        SETTINGS,
        PROJECTS,
        RECENT_FILES,
        LICENSE,
        MODELS,
        /**
         * buildSyncData and mergeSyncData test only the five members above, so a selection holding
         * just ALL selects no data.
         */
        ALL
    }
    
    /**
     * Sync state data structure
     */
    public static class SyncState {
        /**
         * Written whole to sync_state.json by saveState; loadState copies endpoint, token, userId
         * and lastSync back into the live fields only when enabled is true.
         */
        public boolean enabled = false;
        public String endpoint;
        public String token;
        public String userId;
        /**
         * Epoch milliseconds of the last successful upload; 0 means none yet.
         */
        public long lastSync = 0;
        /**
         * Counts successful syncs since the last enableSync, which resets it to 0.
         */
        public long syncCount = 0;
        public String lastError;
        public Map<String, Long> lastSyncByType = new HashMap<>();
    }
    
    /**
     * Sync queue item
     */
    private static class SyncQueueItem {
        /**
         * Gson writes these, with their whole SyncData, into sync_queue.json; id is a random UUID
         * and timestamp the time the item was queued.
         */
        public String id;
        public long timestamp;
        public SyncData data;
        public int retryCount;
    }
    
    /**
     * Sync data structure
     */
    public static class SyncData {
        /**
         * Filled by buildSyncData from local data or passed in by a caller, and also parsed by
         * Gson from the server reply in downloadFromCloud.
         */
        public String userId;
        /**
         * Epoch milliseconds when the snapshot was made; mergeSyncData merges a downloaded copy
         * only when this is later than lastSyncTime.
         */
        public long timestamp;
        public String version;
        /**
         * The settings file's raw text; null when the file is missing or SETTINGS is not selected.
         */
        public String settings; // JSON string
        /**
         * Left empty when PROJECTS is not selected; mergeSyncData treats an empty list as nothing
         * to merge, so local projects are kept.
         */
        public List<ProjectData> projects = new ArrayList<>();
        public List<RecentFileData> recentFiles = new ArrayList<>();
        public LicenseData license;
        /**
         * Model folder name mapped to its total size in bytes as a decimal string, filled by
         * loadModelStatus.
         */
        public Map<String, String> models = new HashMap<>();
        /**
         * Not part of the body that uploadToCloud builds.
         */
        public Map<String, Object> customData = new HashMap<>();
    }
    
    /**
     * Project data for sync: a project in the shape ProjectManager stores it
     */
    public static class ProjectData extends ProjectManager.Project {
    }
    
    /**
     * Recent file data for sync
     */
    public static class RecentFileData {
        /**
         * path is the merge key: mergeRecentFiles drops entries without one, and timestamp decides
         * which copy of a path survives and the order of the list.
         */
        public String path;
        public String name;
        public long timestamp;
        public long size;
        public long duration;
        public String status;
        public String model;
        public String language;
        public Map<String, Object> metadata = new HashMap<>();
    }
    
    /**
     * License data for sync (key and validity)
     */
    public static class LicenseData {
        /**
         * key is the trimmed license file text and valid the local LicenseManager verdict;
         * loadLicenseInfo leaves expiresAt at 0 and type null.
         */
        public String key;
        public boolean valid;
        public long expiresAt;
        public String type;
    }
    
    /**
     * Constructor
     */
    public CloudSyncManager() {
        // Pretty printing applies to everything this instance writes: state, queue, project and
        // recent-files JSON as well as request bodies.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // Built from the user.home system property, giving ~/.audiomanager/sync.
        this.appDataDir = Paths.get(System.getProperty("user.home"), ".audiomanager", "sync");
        this.stateFilePath = appDataDir.resolve(SYNC_STATE_FILE);
        this.queueFilePath = appDataDir.resolve(QUEUE_FILE);
        this.metaFilePath = appDataDir.resolve(META_FILE);
        
        // Create single-thread executor for sync operations
        this.syncExecutor = Executors.newSingleThreadExecutor(r -> {
            // One worker runs sync tasks one after another in submission order; being a daemon, it
            // does not keep the JVM running, so a sync still in flight at exit is cut off.
            Thread t = new Thread(r, "CloudSync-Worker");
            t.setDaemon(true);
            return t;
        });
        
        // Create app data directory
        try {
            // A failure is only logged; each later save then fails and logs on its own write.
            Files.createDirectories(appDataDir);
        } catch (IOException e) {
            LOGGER.error("Failed to create sync directory", e);
        }
        
        // Load existing state
        loadState();
        // Neither load starts a sync; with an enabled saved state the first sync happens only when
        // syncNow or queueForSync is called.
        loadQueue();
        
        LOGGER.info("CloudSyncManager initialized");
    }
    
    /**
     * Enable cloud sync with configuration
     * 
     * @param endpoint API endpoint
     * @param token Authentication token
     * @param userId User identifier
     * @return true if enabled successfully
     */
    public synchronized boolean enableSync(String endpoint, String token, String userId) {
        // Both checks run before any field changes, so a rejected call leaves the previous
        // configuration in place.
        if (endpoint == null || endpoint.isBlank()) {
            LOGGER.error("Cannot enable sync: endpoint is null or blank");
            return false;
        }
        
        if (token == null || token.isBlank()) {
            LOGGER.error("Cannot enable sync: token is null or blank");
            return false;
        }
        
        this.syncEnabled = true;
        this.syncEndpoint = endpoint;
        this.syncToken = token;
        // A null or blank userId gets a random UUID, so each such call yields a new identity under
        // which the server files the uploads.
        this.userId = (userId != null && !userId.isBlank()) ? userId : generateUserId();
        
        // Update state
        currentState = new SyncState();
        // The fresh state drops the old count and lastSyncByType, but the lastSyncTime field is
        // left as it was, so the first download still asks for changes since the previous
        // configuration's last sync.
        currentState.enabled = true;
        currentState.endpoint = endpoint;
        currentState.token = token;
        currentState.userId = this.userId;
        currentState.lastSync = 0;
        currentState.syncCount = 0;
        
        // Saved before the first sync so the enabled configuration survives a restart even when
        // that sync fails.
        saveState();
        
        LOGGER.info("✅ Cloud sync enabled for user: {}", this.userId);
        
        // Trigger initial sync
        syncNow();
        
        // true only means the configuration was accepted; the first sync runs asynchronously and
        // reports through the callbacks.
        return true;
    }
    
    /**
     * Disable cloud sync
     */
    public synchronized void disableSync() {
        // userId, the encoding settings and the queue are kept; only the flag and the connection
        // details are cleared.
        this.syncEnabled = false;
        // A sync already running is not stopped; its next request throws because doPost and doGet
        // find no endpoint.
        this.syncEndpoint = null;
        this.syncToken = null;
        
        // The endpoint and token stay in the saved state, but loadState restores them only when
        // enabled is true, so a restart stays disabled.
        currentState.enabled = false;
        saveState();
        
        LOGGER.info("Cloud sync disabled");
    }
    
    /**
     * Check if sync is currently enabled
     */
    public boolean isSyncEnabled() {
        return syncEnabled;
    }
    
    /**
     * Check if sync is currently in progress
     */
    public boolean isSyncInProgress() {
        return syncInProgress.get();
    }
    
    /**
     * Set status callback
     */
    public void setStatusCallback(Consumer<SyncStatus> callback) {
        this.statusCallback = callback;
    }
    
    /**
     * Set progress callback (0.0 - 1.0)
     */
    public void setProgressCallback(Consumer<Double> callback) {
        this.progressCallback = callback;
    }
    
    /**
     * Set completion callback
     */
    public void setOnSyncComplete(Runnable callback) {
        this.onSyncComplete = callback;
    }
    
    /**
     * Set error callback
     */
    public void setOnError(Consumer<Throwable> callback) {
        this.onError = callback;
    }
    
    /**
     * Enable end-to-end encryption with a key
     * 
     * @param key Encryption key, at least 32 characters (kept in memory only)
     */
    public void enableEncryption(String key) {
        if (key == null || key.length() < 32) {
            throw new IllegalArgumentException("Encryption key must be at least 32 characters");
        }
        
        // Both fields are read afresh by each upload, download and encode call, so the change
        // applies from the next such call, even inside a running sync.
        this.encryptionEnabled = true;
        this.encryptionKey = key; // Keep in memory only
        
        LOGGER.info("🔒 End-to-end encryption enabled for cloud sync");
    }
    
    /**
     * Disable end-to-end encryption
     */
    public void disableEncryption() {
        // After this, a download whose reply is marked encrypted throws, so the whole sync fails
        // before any upload.
        this.encryptionEnabled = false;
        this.encryptionKey = null;
        
        LOGGER.info("🔓 End-to-end encryption disabled for cloud sync");
    }
    
    /**
     * Choose which data types a sync sends and merges (all by default)
     * 
     * @param types the data types to sync
     */
    public void setSyncDataTypes(Set<SyncDataType> types) {
        // Copying into a new EnumSet detaches the stored set from the caller's; a null argument
        // throws NullPointerException from addAll, and an empty set leaves every data field of the
        // snapshot at its default.
        Set<SyncDataType> chosen = EnumSet.noneOf(SyncDataType.class);
        chosen.addAll(types);
        this.syncDataTypes = chosen;
    }
    
    /**
     * Clear the queue of failed uploads waiting for a retry
     */
    public void clearQueue() {
        // saveQueue runs inside the list's lock so the file matches the emptied list; a sync
        // already running still holds its own copy of earlier items and may upload them.
        synchronized (syncQueue) {
            syncQueue.clear();
            saveQueue();
        }
        LOGGER.info("🧹 Sync queue cleared");
    }
    
    /**
     * Sync now (manually triggered)
     */
    public CompletableFuture<Void> syncNow() {
        // With null the worker builds a fresh snapshot through buildSyncData.
        return syncNow(null);
    }
    
    /**
     * Sync specific data (manually triggered)
     */
    public CompletableFuture<Void> syncNow(SyncData data) {
        // Both early returns give an already completed future, so a caller cannot tell a skipped
        // sync from a finished one.
        if (!syncEnabled) {
            LOGGER.debug("Sync skipped - not enabled");
            return CompletableFuture.completedFuture(null);
        }
        
        // The flag is only read here and set by the task itself, so two calls close together can
        // both pass; the single-thread executor then runs the two syncs one after the other.
        if (syncInProgress.get()) {
            LOGGER.debug("Sync already in progress");
            return CompletableFuture.completedFuture(null);
        }
        
        // The future completes normally whether the sync succeeds or fails, as the catch below
        // takes every Exception; results reach callers through the callbacks, and only an
        // exception thrown by onError itself completes it exceptionally.
        return CompletableFuture.runAsync(() -> {
            syncInProgress.set(true);
            
            try {
                notifyStatus(SyncStatus.STARTED, "Starting cloud sync...");
                // Progress goes 0.0, then 0.2 after the merge, 0.5 after the snapshot, 0.9 after
                // the upload and 1.0 at the end; a failed upload leaves it at 0.5.
                updateProgress(0.0);
                
                // Download any remote changes first: the server keeps the latest upload only, so
                // what goes up must already hold them
                SyncData remoteData = downloadFromCloud();
                // downloadFromCloud throws on every failure except 404, jumping to the catch below
                // so nothing is uploaded; null means the server holds no data yet.
                if (remoteData != null) {
                    mergeSyncData(remoteData);
                }
                // buildSyncData reads the files the merge just wrote, but a SyncData passed in by
                // the caller is uploaded as given and does not include them.
                updateProgress(0.2);
                
                // Prepare sync data
                SyncData syncData = (data != null) ? data : buildSyncData();
                updateProgress(0.5);
                
                // Upload the queued data first, so that this sync's data goes up last
                List<SyncQueueItem> sent;
                // The copy is taken under the lock so the network calls below run without it,
                // letting queueForSync add items meanwhile.
                synchronized (syncQueue) {
                    sent = new ArrayList<>(syncQueue);
                }
                // Each queued item is tried once per sync, oldest first; failures are removed from
                // sent, leaving only items that went up, while the failed ones stay queued.
                sent.removeIf(item -> !uploadToCloud(item.data));
                
                // Try to upload
                boolean uploaded = uploadToCloud(syncData);
                // On failure the fresh snapshot joins the queue and the return skips the removal
                // below, so queued items that did go up in this run stay queued and are sent again
                // next time; lastSync is not advanced.
                if (!uploaded) {
                    // Queue for retry
                    queueForRetry(syncData);
                    notifyStatus(SyncStatus.FAILED, "Upload failed - queued for retry");
                    if (onError != null) {
                        onError.accept(new IOException("Upload to " + syncEndpoint + " failed - queued for retry"));
                    }
                    return;
                }
                updateProgress(0.9);
                
                // Update state
                currentState.lastSync = System.currentTimeMillis();
                currentState.syncCount++;
                saveState();
                
                // lastSync is taken after the upload, so it is later than a buildSyncData
                // snapshot's timestamp, and the next download of this same upload is skipped by
                // mergeSyncData. Example: snapshot at 1000, upload done at 1400; the downloaded
                // copy carries 1000, which is not above 1400.
                lastSyncTime = currentState.lastSync;
                
                // Clear the uploaded items from the queue on success
                synchronized (syncQueue) {
                    // SyncQueueItem does not override equals, so removeAll matches the exact
                    // objects copied into sent; items added by queueForSync during the upload stay
                    // queued.
                    syncQueue.removeAll(sent);
                    saveQueue();
                }
                
                updateProgress(1.0);
                notifyStatus(SyncStatus.COMPLETED, "Sync completed successfully");
                
                // Unlike the status callback this is not wrapped: if it throws, the catch below
                // reports FAILED after COMPLETED was already sent.
                if (onSyncComplete != null) {
                    onSyncComplete.run();
                }
                
                LOGGER.info("✅ Cloud sync completed");
                
            } catch (Exception e) {
                LOGGER.error("Sync failed", e);
                notifyStatus(SyncStatus.FAILED, "Sync failed: " + e.getMessage());
                
                if (onError != null) {
                    onError.accept(e);
                }
            } finally {
                // Runs on every exit, including the early return after a failed upload, so a
                // failed or aborted sync does not block later ones.
                syncInProgress.set(false);
            }
        }, syncExecutor);
    }
    
    /**
     * Queue sync operation for later execution
     */
    public void queueForSync(SyncData data) {
        // Data offered while sync is disabled is dropped, not kept for later.
        if (!syncEnabled) {
            LOGGER.debug("Sync not enabled - queue ignored");
            return;
        }
        
        synchronized (syncQueue) {
            // At 1000 items the oldest, at index 0, is removed before the new one is appended, so
            // the list stays at 1000.
            if (syncQueue.size() >= MAX_QUEUE_SIZE) {
                LOGGER.warn("Sync queue full - removing oldest entry");
                syncQueue.remove(0);
            }
            
            SyncQueueItem item = new SyncQueueItem();
            item.id = UUID.randomUUID().toString();
            item.timestamp = System.currentTimeMillis();
            item.data = data;
            item.retryCount = 0;
            
            syncQueue.add(item);
            // Saved while still under the lock, so the item survives a restart even if no sync
            // runs before it.
            saveQueue();
            
            LOGGER.debug("Added to sync queue ({} items)", syncQueue.size());
        }
        
        // Trigger processing if not in progress
        if (!syncInProgress.get()) {
            // The triggered sync sends this item in its queue pass, then a fresh snapshot; while
            // another sync runs, the item waits for whichever sync next copies the queue.
            syncNow();
        }
    }
    
    /**
     * Upload specific data type
     */
    public boolean uploadDataType(SyncDataType dataType, String data) {
        // Posts one named data type to /api/sync/upload without touching the queue, the saved
        // state or the callbacks.
        if (!syncEnabled) return false;
        
        try {
            Map<String, String> payload = new HashMap<>();
            payload.put("type", dataType.name());
            payload.put("data", data);
            payload.put("userId", userId);
            payload.put("timestamp", String.valueOf(System.currentTimeMillis()));
            
            // The plain value put above is overwritten with the encoded text; the other fields
            // stay plain.
            if (encryptionEnabled) {
                payload.put("data", encrypt(data));
            }
            
            String json = gson.toJson(payload);
            int responseCode = doPost("/api/sync/upload", json);
            
            // Any 2xx counts as success; other statuses and any exception, including a missing
            // endpoint, return false.
            if (responseCode >= 200 && responseCode < 300) {
                LOGGER.debug("Uploaded {} successfully", dataType);
                return true;
            }
            
            LOGGER.warn("Upload of {} failed with HTTP {}", dataType, responseCode);
            return false;
            
        } catch (Exception e) {
            LOGGER.error("Upload of {} failed", dataType, e);
            return false;
        }
    }
    
    /**
     * Download specific data type (the response body is not read; always returns null)
     */
    public String downloadDataType(SyncDataType dataType) {
        if (!syncEnabled) return null;
        
        try {
            // The query carries the type name, userId and lastSyncTime, in this HashMap's
            // iteration order, which is not fixed.
            Map<String, String> params = new HashMap<>();
            params.put("type", dataType.name());
            params.put("userId", userId);
            params.put("timestamp", String.valueOf(lastSyncTime));
            
            String query = buildQuery(params);
            // getResponseCode is what sends the GET, since doGet only configures the connection.
            int responseCode = doGet("/api/sync/download?" + query).getResponseCode();
            
            if (responseCode >= 200 && responseCode < 300) {
                return null;
            }
            
            return null;
            
        } catch (Exception e) {
            LOGGER.error("Download of {} failed", dataType, e);
            return null;
        }
    }
    
    /**
     * Get last sync time
     */
    public long getLastSyncTime() {
        return lastSyncTime;
    }
    
    /**
     * Get current sync status
     */
    public SyncStatus getCurrentStatus() {
        // Checks run in order of precedence: DISABLED wins even while a sync is still running. A
        // failed sync after an earlier success still reports COMPLETED, since only lastSyncTime is
        // consulted.
        if (!syncEnabled) {
            return SyncStatus.DISABLED;
        }
        
        if (syncInProgress.get()) {
            return SyncStatus.IN_PROGRESS;
        }
        
        if (lastSyncTime == 0) {
            return SyncStatus.NEVER_SYNCED;
        }
        
        return SyncStatus.COMPLETED;
    }
    
    /**
     * Get sync state for UI display
     */
    public SyncState getSyncState() {
        // Returns the live object rather than a copy, so changes the worker makes later show
        // through.
        return currentState != null ? currentState : new SyncState();
    }
    
    /**
     * Shutdown sync manager
     */
    public void shutdown() {
        LOGGER.info("Shutting down CloudSyncManager");
        
        // Stops new tasks; a queued or running sync may still finish within the 5-second wait.
        syncExecutor.shutdown();
        
        try {
            if (!syncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                // shutdownNow interrupts the worker and discards syncs still waiting in the
                // executor.
                syncExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and falls through so the saves still
            // happen.
            Thread.currentThread().interrupt();
        }
        
        // Save final state
        saveState();
        // Saved last so the files reflect what the worker changed before stopping.
        saveQueue();
    }
    
    // ==================== PRIVATE METHODS ====================
    
    /**
     * Build sync data from local state
     */
    private SyncData buildSyncData() {
        SyncData data = new SyncData();
        data.userId = userId;
        data.timestamp = System.currentTimeMillis();
        // Fixed version string sent with every snapshot, the same one used in the User-Agent
        // header of doPost and doGet.
        data.version = "4.0.3";
        
        // Read once so a snapshot uses one selection even if setSyncDataTypes runs meanwhile; an
        // unselected type keeps its field default: null settings and license, empty projects,
        // recent files and models.
        Set<SyncDataType> types = syncDataTypes;
        
        // Load settings
        if (types.contains(SyncDataType.SETTINGS)) data.settings = loadSettings();
        
        // Load projects
        if (types.contains(SyncDataType.PROJECTS)) data.projects = loadProjects();
        
        // Load recent files
        if (types.contains(SyncDataType.RECENT_FILES)) data.recentFiles = loadRecentFiles();
        
        // Load license info
        if (types.contains(SyncDataType.LICENSE)) data.license = loadLicenseInfo();
        
        // Load model status
        if (types.contains(SyncDataType.MODELS)) data.models = loadModelStatus();
        
        return data;
    }
    
    /**
     * Load settings from local storage
     */
    private String loadSettings() {
        // Read as raw text without parsing, so its contents are uploaded as they are; a missing
        // file or a read error gives null.
        Path settingsFile = Paths.get(System.getProperty("user.home"), ".audiomanager", "settings.json");
        try {
            if (!Files.exists(settingsFile)) return null;
            return Files.readString(settingsFile);
        } catch (IOException e) {
            LOGGER.debug("Could not load settings: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Load projects from local storage
     */
    private List<ProjectData> loadProjects() {
        List<ProjectData> projects = new ArrayList<>();
        Path projectsDir = Paths.get(System.getProperty("user.home"), ".audiomanager", "projects");
        
        try {
            // Only the folder's top level is listed, and index.json is skipped as a list of
            // projects rather than a project; a file that cannot be read or parsed is logged and
            // left out, so one bad file does not stop the rest.
            if (Files.exists(projectsDir)) {
                try (Stream<Path> files = Files.list(projectsDir)) {
                files
                    .filter(p -> p.toString().endsWith(".json"))
                    .filter(p -> !p.getFileName().toString().equals(PROJECT_INDEX_FILE))
                    .forEach(p -> {
                        try {
                            String json = Files.readString(p);
                            ProjectData project = gson.fromJson(json, ProjectData.class);
                            projects.add(project);
                        } catch (IOException | JsonSyntaxException e) {
                            LOGGER.debug("Could not load project {}: {}", p, e.getMessage());
                        }
                    });
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Could not list projects: {}", e.getMessage());
        }
        
        return projects;
    }
    
    /**
     * Load recent files from local storage
     */
    private List<RecentFileData> loadRecentFiles() {
        List<RecentFileData> files = new ArrayList<>();
        
        try {
            // A missing, empty or malformed value gives an empty list rather than null, so the
            // snapshot always carries an array.
            String json = prefs.getString(RECENT_FILES_KEY, null);
            if (json != null && !json.isEmpty()) {
                RecentFileData[] data = gson.fromJson(json, RecentFileData[].class);
                if (data != null) {
                    files.addAll(Arrays.asList(data));
                }
            }
        } catch (JsonSyntaxException e) {
            LOGGER.debug("Could not load recent files: {}", e.getMessage());
        }
        
        return files;
    }
    
    /**
     * Load license info from local storage
     */
    private LicenseData loadLicenseInfo() {
        // Use the existing LicenseManager instance
        Path licenseFile = LicenseManager.getLicenseFilePath();
        try {
            if (!Files.exists(licenseFile)) return null;
            
            // Trimmed so a trailing newline reaches neither validation nor the upload.
            String key = Files.readString(licenseFile).trim();
            LicenseData data = new LicenseData();
            data.key = key;
            // Computed on this machine; mergeLicense on the receiving side relies on this flag
            // when deciding whether to replace its own key.
            data.valid = LicenseManager.getInstance().validateLicenseKey(key);
            return data;
            
        } catch (IOException e) {
            LOGGER.debug("Could not load license: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Load model status from local storage
     */
    private Map<String, String> loadModelStatus() {
        Map<String, String> models = new HashMap<>();
        // Each direct subfolder of the model cache counts as one model; loose files at that level
        // are ignored.
        Path modelDir = Paths.get(System.getProperty("user.home"), ".cache", "audiomanager", "models");
        
        try {
            if (Files.exists(modelDir)) {
                try (Stream<Path> dirs = Files.list(modelDir)) {
                dirs
                    .filter(Files::isDirectory)
                    .forEach(p -> {
                        try (Stream<Path> files = Files.walk(p)) {
                            // Sizes of all regular files below the folder are summed, an
                            // unreadable one counting 0. Example: files of 100 and 250 bytes in
                            // folder a give a mapped to "350".
                            long size = files
                                .filter(Files::isRegularFile)
                                .mapToLong(f -> {
                                    try { return Files.size(f); }
                                    catch (IOException e) { return 0; }
                                })
                                .sum();
                            models.put(p.getFileName().toString(), String.valueOf(size));
                        } catch (IOException e) {
                            // A folder that cannot be walked is left out of the map.
                            LOGGER.debug("Could not get model size: {}", e.getMessage());
                        }
                    });
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Could not list models: {}", e.getMessage());
        }
        
        return models;
    }
    
    /**
     * Upload data to cloud
     */
    private boolean uploadToCloud(SyncData data) {
        try {
            // The body is built field by field, leaving out customData; Gson serialises the nested
            // lists and objects.
            Map<String, Object> payload = new HashMap<>();
            payload.put("userId", data.userId);
            payload.put("timestamp", data.timestamp);
            payload.put("version", data.version);
            payload.put("settings", data.settings);
            payload.put("projects", data.projects);
            payload.put("recentFiles", data.recentFiles);
            payload.put("license", data.license);
            payload.put("models", data.models);
            
            String json = gson.toJson(payload);
            
            // Encrypt if enabled
            if (encryptionEnabled) {
                // The whole JSON body is encoded and wrapped in an object with userId, encrypted
                // set to true and data, the same shape downloadFromCloud checks for.
                json = encrypt(json);
                payload = new HashMap<>();
                payload.put("userId", data.userId); // the server files the upload under it
                payload.put("encrypted", true);
                payload.put("data", json);
                json = gson.toJson(payload);
            }
            
            // Posts to the same path that downloadFromCloud reads with GET.
            int responseCode = doPost("/api/sync/sync", json);
            
            // Only 2xx counts as success; 401 and other 4xx are logged as errors and anything else
            // as a warning, but all return false and so all make syncNow queue the data.
            if (responseCode >= 200 && responseCode < 300) {
                LOGGER.debug("Upload successful");
                return true;
            }
            
            if (responseCode == 401) {
                LOGGER.error("Authentication failed - check sync token");
                return false;
            }
            
            if (responseCode >= 400 && responseCode < 500) {
                LOGGER.error("Client error during upload: HTTP {}", responseCode);
                return false;
            }
            
            LOGGER.warn("Upload failed with HTTP {}", responseCode);
            return false;
            
        } catch (Exception e) {
            // Exceptions, including the one doPost throws when no endpoint is set, also return
            // false instead of propagating.
            LOGGER.error("Upload failed", e);
            return false;
        }
    }
    
    /**
     * Download data from cloud (the latest upload, decoded when it was encrypted; null when there
     * is none). A failure throws, so that nothing goes up over remote changes not merged.
     */
    private SyncData downloadFromCloud() throws IOException {
        try {
            // since is lastSyncTime, 0 before the first successful sync.
            Map<String, String> params = new HashMap<>();
            params.put("userId", userId);
            params.put("since", String.valueOf(lastSyncTime));
            
            String query = buildQuery(params);
            // doGet only configures the connection; getResponseCode sends the request.
            HttpURLConnection conn = doGet("/api/sync/sync?" + query);
            int responseCode = conn.getResponseCode();
            
            if (responseCode == 200) {
                LOGGER.debug("Download successful");
                // The whole body is read into memory and decoded as UTF-8.
                String json = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // The reply must be a JSON object or getAsJsonObject throws; an encrypted reply
                // holds the encoded SyncData in its data field, a plain reply is the SyncData
                // itself.
                JsonObject reply = JsonParser.parseString(json).getAsJsonObject();
                if (reply.has("encrypted") && reply.get("encrypted").getAsBoolean()) {
                    if (!encryptionEnabled) {
                        throw new IOException("the synced data is encrypted - turn on encryption to read it");
                    }
                    // decrypt returns null for text that is not valid Base64; Gson then yields
                    // null for it, so the sync skips the merge and goes on to upload.
                    json = decrypt(reply.get("data").getAsString());
                }
                return gson.fromJson(json, SyncData.class);
            }
            
            // Only 200 and 404 are handled as normal; any other status, including other 2xx codes,
            // throws below.
            if (responseCode == 404) {
                LOGGER.debug("No remote sync data available");
                return null;
            }
            
            LOGGER.warn("Download failed with HTTP {}", responseCode);
            throw new IOException("HTTP " + responseCode);
            
        } catch (Exception e) {
            LOGGER.error("Download failed", e);
            // Every failure, the ones thrown above included, is wrapped once more with the
            // endpoint in the message. Example: a 500 ends up as "Download from <endpoint> failed:
            // HTTP 500".
            throw new IOException("Download from " + syncEndpoint + " failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * Merge remote sync data with local data
     */
    private void mergeSyncData(SyncData remoteData) {
        if (remoteData == null) return;
        
        // Check if remote data is newer
        if (remoteData.timestamp <= lastSyncTime) {
            // Equal timestamps count as not newer; with lastSyncTime 0, any positive timestamp is
            // merged.
            LOGGER.debug("Remote data is not newer - skipping merge");
            return;
        }
        
        LOGGER.info("Merging remote sync data from {}", Instant.ofEpochMilli(remoteData.timestamp));
        
        // Read once, as in buildSyncData, so a deselected type is neither sent nor merged.
        Set<SyncDataType> types = syncDataTypes;
        
        // Merge settings (server wins strategy)
        if (remoteData.settings != null && !remoteData.settings.isEmpty() && types.contains(SyncDataType.SETTINGS)) {
            // Settings run first; mergeSettings keeps the local recent-files value across its
            // import, so mergeRecentFiles below still finds the local list to merge with.
            mergeSettings(remoteData.settings);
        }
        
        // Merge projects (update if remote is newer)
        if (remoteData.projects != null && !remoteData.projects.isEmpty() && types.contains(SyncDataType.PROJECTS)) {
            // Empty lists and a null license are skipped, so a merge adds or updates local data
            // but removes none.
            mergeProjects(remoteData.projects);
        }
        
        // Merge recent files (combine lists)
        if (remoteData.recentFiles != null && !remoteData.recentFiles.isEmpty()
                && types.contains(SyncDataType.RECENT_FILES)) {
            mergeRecentFiles(remoteData.recentFiles);
        }
        
        // Merge license (remote replaces an invalid local key)
        if (remoteData.license != null && types.contains(SyncDataType.LICENSE)) {
            // Model sizes have no merge step, so MODELS only affects what is sent.
            mergeLicense(remoteData.license);
        }
        
        LOGGER.info("✅ Sync merge completed successfully");
    }
    
    /**
     * Merge remote settings with local settings (server wins strategy)
     */
    private void mergeSettings(String remoteSettings) {
        try {
            // The settings file is checked only to choose the log message.
            Path settingsFile = PreferenceManager.getSettingsFile();
            // Kept for mergeRecentFiles, which merges it with the remote list
            String localRecentFiles = prefs.getString(RECENT_FILES_KEY, null);
            
            boolean existed = Files.exists(settingsFile);
            
            // Server wins strategy - replace local with remote (through the store, so its copy follows)
            prefs.importSettings(remoteSettings);
            prefs.putString(RECENT_FILES_KEY, localRecentFiles);
            LOGGER.info(existed ? "Settings updated from remote" : "Settings created from remote");
        } catch (RuntimeException e) {
            // Only runtime errors are caught; the remaining merges in mergeSyncData still run
            // after one.
            LOGGER.error("Failed to merge settings", e);
        }
    }
    
    /**
     * Merge projects (update if remote is newer)
     */
    private void mergeProjects(List<ProjectData> remoteProjects) {
        Path projectsDir = Paths.get(System.getProperty("user.home"), ".audiomanager", "projects");
        
        try {
            // Creating the folder first lets Files.list below succeed on a first run.
            Files.createDirectories(projectsDir);
            
            // Build map of existing local projects
            Map<String, ProjectData> localProjects = new HashMap<>();
            try (Stream<Path> files = Files.list(projectsDir)) {
            files
                .filter(p -> p.toString().endsWith(".json"))
                .filter(p -> !p.getFileName().toString().equals(PROJECT_INDEX_FILE))
                .forEach(p -> {
                    try {
                        String content = Files.readString(p);
                        ProjectData project = gson.fromJson(content, ProjectData.class);
                        // A project without an id cannot be matched and is left out of the map, so
                        // a remote project with the same id is treated as new.
                        if (project.id != null) {
                            localProjects.put(project.id, project);
                        }
                    } catch (IOException | JsonSyntaxException e) {
                        LOGGER.debug("Could not read project: {}", e.getMessage());
                    }
                });
            }
            
            // Merge remote projects
            for (ProjectData remoteProject : remoteProjects) {
                // Matching is by id, not by file name; new and updated projects are both written
                // as <id>.json.
                ProjectData localProject = localProjects.get(remoteProject.id);
                
                if (localProject == null) {
                    // New project from remote - add it
                    String json = gson.toJson(remoteProject);
                    Files.writeString(projectsDir.resolve(remoteProject.id + ".json"), json);
                    // Only brand-new projects are appended to the index; an updated one is already
                    // listed there.
                    addToProjectIndex(projectsDir, remoteProject);
                    LOGGER.info("Project updated from remote: {}", remoteProject.name);
                } else if (remoteProject.updatedAt > localProject.updatedAt) {
                    // Remote is newer - update local
                    String json = gson.toJson(remoteProject);
                    // The remote copy wins only when strictly newer. Example: remote 2000 against
                    // local 1500 overwrites the file, 1500 against 1500 keeps local.
                    Files.writeString(projectsDir.resolve(remoteProject.id + ".json"), json);
                    LOGGER.info("Project updated from remote: {}", remoteProject.name);
                }
                // Else: local is newer - keep local
            }
        } catch (IOException e) {
            // An I/O error stops the merge at that project; projects already written stay written.
            LOGGER.error("Failed to merge projects", e);
        }
    }
    
    /**
     * Add a project from remote to ProjectManager's index, which lists the projects it loads, and
     * to the running ProjectManager
     */
    private void addToProjectIndex(Path projectsDir, ProjectData project) throws IOException {
        Path indexFile = projectsDir.resolve(PROJECT_INDEX_FILE);
        // Without an index ProjectManager scans the folder and finds the project itself
        if (Files.exists(indexFile)) {
            // The index must parse as a JSON array; a parse error or another shape throws an
            // unchecked exception that passes mergeProjects' IOException catch and fails the sync.
            JsonArray index = JsonParser.parseString(Files.readString(indexFile)).getAsJsonArray();
            JsonObject entry = new JsonObject();
            entry.addProperty("id", project.id);
            entry.addProperty("name", project.name);
            entry.addProperty("updatedAt", project.updatedAt);
            index.add(entry);
            Files.writeString(indexFile, gson.toJson(index));
        }
        // When a running Studio with a ProjectManager exists, it is asked for the project by id
        // after the file and index are written; otherwise only the files change.
        Studio studio = Studio.getInstance();
        if (studio != null && studio.getProjectManager() != null) {
            studio.getProjectManager().getProject(project.id);
        }
    }
    
    /**
     * Merge recent files (combine lists, deduplicate, keep latest)
     */
    private void mergeRecentFiles(List<RecentFileData> remoteFiles) {
        try {
            // Build map of all recent files (combine local and remote)
            Map<String, RecentFileData> merged = new LinkedHashMap<>();
            
            // Add remote files
            for (RecentFileData file : remoteFiles) {
                // Remote entries go in first, keyed by path; a later remote entry with the same
                // path replaces an earlier one.
                if (file.path != null) {
                    merged.put(file.path, file);
                }
            }
            
            // Merge local files (newer timestamps win)
            String localJson = prefs.getString(RECENT_FILES_KEY, null);
            if (localJson != null && !localJson.isEmpty()) {
                RecentFileData[] localFiles = gson.fromJson(localJson, RecentFileData[].class);
                
                if (localFiles != null) {
                    for (RecentFileData file : localFiles) {
                        if (file.path != null) {
                            RecentFileData existing = merged.get(file.path);
                            // A local entry wins only with a strictly newer timestamp. Example:
                            // remote 500 and local 500 keep the remote entry, local 600 replaces
                            // it.
                            if (existing == null || file.timestamp > existing.timestamp) {
                                merged.put(file.path, file);
                            }
                        }
                    }
                }
            }
            
            // Convert to list, sort by timestamp (newest first), limit to 20
            List<RecentFileData> sorted = new ArrayList<>(merged.values());
            // Newest first; List.sort is stable, so equal timestamps keep map order, remote paths
            // ahead of local-only ones.
            sorted.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
            
            // Caps the list at 20: with 25 merged entries the 5 oldest are dropped.
            if (sorted.size() > 20) {
                sorted = sorted.subList(0, 20);
            }
            
            // Save merged list
            String json = gson.toJson(sorted);
            prefs.putString(RECENT_FILES_KEY, json);
            
            LOGGER.info("Recent files merged from remote: {} entries", sorted.size());
            
        } catch (JsonSyntaxException e) {
            // Only malformed local JSON is caught here, since the remote list arrived already
            // parsed.
            LOGGER.error("Failed to merge recent files", e);
        }
    }
    
    /**
     * Merge license info (remote replaces local only if remote is valid and local is not)
     */
    private void mergeLicense(LicenseData remoteLicense) {
        // A remote entry without a key is ignored whatever its valid flag says.
        if (remoteLicense.key == null || remoteLicense.key.isEmpty()) {
            return;
        }
        
        Path licenseFile = LicenseManager.getLicenseFilePath();
        
        try {
            // Check if local license exists
            if (Files.exists(licenseFile)) {
                String localKey = Files.readString(licenseFile).trim();
                
                // Replace only when remote is valid and local is not
                boolean replaceLocal = remoteLicense.valid && 
                    !LicenseManager.getInstance().validateLicenseKey(localKey);
                
                // Remote valid and local invalid replaces the file; both valid, or remote invalid,
                // keeps local. The remote flag is the sender's verdict and is not checked again
                // here.
                if (replaceLocal) {
                    Files.writeString(licenseFile, remoteLicense.key);
                    LOGGER.info("License updated from remote");
                }
            } else {
                // Local doesn't exist - create from remote
                Files.createDirectories(licenseFile.getParent());
                // With no local file the remote key is written even when its valid flag is false.
                Files.writeString(licenseFile, remoteLicense.key);
                LOGGER.info("License created from remote");
            }
        } catch (IOException e) {
            LOGGER.error("Failed to merge license", e);
        }
    }
    
    /**
     * Queue sync data for retry
     */
    private void queueForRetry(SyncData data) {
        // Builds the same item as queueForSync but triggers no sync, since it is called from
        // inside one.
        synchronized (syncQueue) {
            SyncQueueItem item = new SyncQueueItem();
            item.id = UUID.randomUUID().toString();
            item.timestamp = System.currentTimeMillis();
            item.data = data;
            item.retryCount = 0;
            
            syncQueue.add(item);
            saveQueue();
        }
    }
    
    /**
     * Generate user ID
     */
    private String generateUserId() {
        // A random type-4 UUID string, 36 characters long.
        return UUID.randomUUID().toString();
    }
    
    /**
     * Encode data when encryption is enabled: an "ENC:" prefix plus Base64, not a real cipher
     */
    private String encrypt(String data) {
        // With encoding off or no key, the input comes back unchanged, so callers may call it
        // unconditionally.
        if (!encryptionEnabled || encryptionKey == null) {
            return data;
        }
        
        // Example: "ab" becomes "ENC:YWI=".
        return "ENC:" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Decode data produced by encrypt
     */
    private String decrypt(String data) {
        // With encoding off, the text comes back unchanged even when it carries the prefix.
        if (!encryptionEnabled || encryptionKey == null) {
            return data;
        }
        
        if (data != null && data.startsWith("ENC:")) {
            try {
                // Skips the four characters of "ENC:".
                String encoded = data.substring(4);
                byte[] decoded = Base64.getDecoder().decode(encoded);
                return new String(decoded, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Failed to decrypt data", e);
                // Invalid Base64 gives null rather than an exception.
                return null;
            }
        }
        
        // Text without the prefix passes through as it is.
        return data;
    }
    
    /**
     * Perform HTTP POST request
     */
    private int doPost(String path, String body) throws IOException {
        // Checked here instead of by callers, so any upload after disableSync fails with this
        // exception.
        if (syncEndpoint == null) {
            throw new IOException("Sync endpoint not configured");
        }
        
        // The path is appended to the endpoint as text, so an endpoint ending in a slash gives a
        // double slash.
        URL url = new URL(syncEndpoint + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Every request carries the token as a bearer token.
        conn.setRequestProperty("Authorization", "Bearer " + syncToken);
        conn.setRequestProperty("User-Agent", "AudioManager/4.0.3");
        // Must be set before getOutputStream, or that call throws.
        conn.setDoOutput(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        
        // Closing the stream completes the body; getResponseCode then waits for the reply, bounded
        // by the read timeout.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.flush();
        }
        
        return conn.getResponseCode();
    }
    
    /**
     * Perform HTTP GET request (the connection, for its response code and body)
     */
    private HttpURLConnection doGet(String path) throws IOException {
        if (syncEndpoint == null) {
            throw new IOException("Sync endpoint not configured");
        }
        
        URL url = new URL(syncEndpoint + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + syncToken);
        conn.setRequestProperty("User-Agent", "AudioManager/4.0.3");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        
        // No request is sent until the caller asks for the response code or the input stream.
        return conn;
    }
    
    /**
     * Build query string from parameters
     */
    private String buildQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair but the first. Example: type=SETTINGS and
            // userId "u 1" give type=SETTINGS&userId=u+1, in the map's iteration order.
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=");
            try {
                // Values are form-encoded as UTF-8 while keys are added as given; a null value
                // makes URLEncoder throw NullPointerException.
                sb.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this fallback is not expected to run.
                sb.append(entry.getValue());
            }
        }
        return sb.toString();
    }
    
    /**
     * Save sync state to disk
     */
    private synchronized void saveState() {
        try {
            // Synchronised on the instance so the worker and callers such as disableSync do not
            // interleave writes; the whole file is rewritten each time.
            String json = gson.toJson(currentState);
            Files.writeString(stateFilePath, json);
        } catch (IOException e) {
            LOGGER.error("Failed to save sync state", e);
        }
    }
    
    /**
     * Load sync state from disk
     */
    private synchronized void loadState() {
        try {
            if (Files.exists(stateFilePath)) {
                String json = Files.readString(stateFilePath);
                // Gson gives null for an empty file, which the check below and the fallback at the
                // end handle.
                currentState = gson.fromJson(json, SyncState.class);
                
                // A disabled saved state is kept in currentState but leaves syncEnabled false and
                // the connection fields unset.
                if (currentState != null && currentState.enabled) {
                    syncEnabled = true;
                    syncEndpoint = currentState.endpoint;
                    syncToken = currentState.token;
                    userId = currentState.userId;
                    lastSyncTime = currentState.lastSync;
                    
                    LOGGER.info("Loaded sync state for user: {}", userId);
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            LOGGER.error("Failed to load sync state", e);
        }
        
        // Guarantees currentState is non-null after construction, so disableSync and syncNow use
        // it without checks.
        if (currentState == null) {
            currentState = new SyncState();
        }
    }
    
    /**
     * Save sync queue to disk
     */
    private synchronized void saveQueue() {
        try {
            // Serialises the live list; the sync paths take the list's lock before calling this,
            // which then takes the instance lock.
            String json = gson.toJson(syncQueue);
            Files.writeString(queueFilePath, json);
        } catch (IOException e) {
            LOGGER.error("Failed to save sync queue", e);
        }
    }
    
    /**
     * Load sync queue from disk
     */
    private synchronized void loadQueue() {
        try {
            if (Files.exists(queueFilePath)) {
                String json = Files.readString(queueFilePath);
                // A missing file or one holding null leaves the queue as it was, empty at
                // construction; a malformed file is logged and also leaves it empty.
                SyncQueueItem[] items = gson.fromJson(json, SyncQueueItem[].class);
                if (items != null) {
                    syncQueue.clear();
                    syncQueue.addAll(Arrays.asList(items));
                    LOGGER.info("Loaded {} items from sync queue", syncQueue.size());
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            LOGGER.error("Failed to load sync queue", e);
        }
    }
    
    /**
     * Notify status change
     */
    private void notifyStatus(SyncStatus status, String message) {
        // Exceptions from the listener are logged and swallowed so they cannot abort a sync; the
        // message text goes only to the debug log.
        if (statusCallback != null) {
            try {
                statusCallback.accept(status);
            } catch (Exception e) {
                LOGGER.warn("Status callback failed", e);
            }
        }
        
        // Also log
        LOGGER.debug("Sync status: {} - {}", status, message);
    }
    
    /**
     * Update progress callback
     */
    private void updateProgress(double progress) {
        if (progressCallback != null) {
            try {
                // Clamped to 0.0 to 1.0; for example 1.2 is reported as 1.0 and -0.1 as 0.0.
                progressCallback.accept(Math.min(1.0, Math.max(0.0, progress)));
            } catch (Exception e) {
                LOGGER.warn("Progress callback failed", e);
            }
        }
    }
}
