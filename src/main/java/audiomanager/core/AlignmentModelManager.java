package audiomanager.core;

import audiomanager.Studio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the WAV2VEC2 alignment model for AudioManager.
 * 
 * <h3>Lookup Order</h3>
 * <p>A Studio-bundled model is preferred.
 * This class checks Studio first, then the cache, then legacy locations.</p>
 * 
 * <h3>Download Source</h3>
 * <p>PyTorch Hub:</p>
 * <ul>
 *   <li>https://download.pytorch.org/torchaudio/models/wav2vec2_fairseq_base_ls960_asr_ls960.pth</li>
 *   <li>Size: ~360MB</li>
 * </ul>
 * 
 * <h3>Cache Location</h3>
 * <p>{@code ~/.cache/torch/hub/checkpoints/} (PyTorch Hub standard)</p>
 */
public class AlignmentModelManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AlignmentModelManager.class);
    
    // WAV2VEC2 model filename (same as PyTorch Hub)
    private static final String MODEL_FILENAME = "wav2vec2_fairseq_base_ls960_asr_ls960.pth";
    
    // PyTorch Hub download URL, the default of the setting audiomanager.alignment.url
    private static final String MODEL_URL = 
        "https://download.pytorch.org/torchaudio/models/" + MODEL_FILENAME;
    private static final String MODEL_URL_PROPERTY = "audiomanager.alignment.url";
    
    // Expected file size (~360MB)
    private static final long MIN_MODEL_SIZE = 300_000_000L;  // 300MB minimum
    private static final long EXPECTED_MODEL_SIZE = 360_000_000L;  // Expected ~360MB
    
    // Download configuration
    private static final int BUFFER_SIZE = 8192;           // 8KB buffer
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;      // 60 seconds
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 2000;       // base delay between retries
    
    private final ModelManager modelManager;
    private final AtomicBoolean downloadInProgress = new AtomicBoolean(false);
    
    // Cached model path
    private volatile Path cachedModelPath;
    private volatile boolean modelVerified = false;
    private volatile long lastCheckTime = 0;
    private static final long CACHE_VALIDITY_MS = 5 * 60 * 1000; // 5 minutes
    
    /**
     * Creates an AlignmentModelManager.
     * 
     * @param modelManager The main ModelManager
     */
    public AlignmentModelManager(ModelManager modelManager) {
        this.modelManager = modelManager;
        LOGGER.debug("AlignmentModelManager initialized");
    }
    
    /**
     * Gets the path to the alignment model.
     * 
     * Checks Studio-bundled first, then cache, then legacy locations.
     * 
     * @return Path to model file, or null if not available
     */
    public Path getModelPath() {
        // Check cache first
        if (modelVerified && cachedModelPath != null) {
            long now = System.currentTimeMillis();
            if (now - lastCheckTime < CACHE_VALIDITY_MS) {
                return cachedModelPath;
            }
            // Cache expired, re-verify
            if (isValidModel(cachedModelPath)) {
                lastCheckTime = now;
                return cachedModelPath;
            }
            // Invalid cached file
            cachedModelPath = null;
            modelVerified = false;
        }
        
        // Check Studio-bundled model FIRST
        Path bundledPath = getBundledModelPath();
        if (bundledPath != null && isValidModel(bundledPath)) {
            LOGGER.info("✅ Using Studio-bundled alignment model: {}", bundledPath);
            cachedModelPath = bundledPath;
            modelVerified = true;
            lastCheckTime = System.currentTimeMillis();
            return bundledPath;
        }
        
        // The cache path is where a running download writes: not a model until it has finished
        if (downloadInProgress.get()) {
            return null;
        }
        
        // Check centralized cache
        Path cachePath = getCachePath();
        if (cachePath != null && isValidModel(cachePath)) {
            LOGGER.info("✅ Using cached alignment model: {}", cachePath);
            cachedModelPath = cachePath;
            modelVerified = true;
            lastCheckTime = System.currentTimeMillis();
            return cachePath;
        }
        
        // Check legacy location and migrate
        Path legacyPath = getLegacyPath();
        if (legacyPath != null && isValidModel(legacyPath)) {
            LOGGER.info("✅ Using legacy alignment model: {}", legacyPath);
            try {
                Path newPath = getCachePath();
                if (newPath != null && !newPath.equals(legacyPath)) {
                    Files.createDirectories(newPath.getParent());
                    Files.move(legacyPath, newPath, StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.info("Migrated legacy model to: {}", newPath);
                    cachedModelPath = newPath;
                } else {
                    cachedModelPath = legacyPath;
                }
            } catch (IOException e) {
                LOGGER.warn("Could not migrate legacy model: {}", e.getMessage());
                cachedModelPath = legacyPath;
            }
            modelVerified = true;
            lastCheckTime = System.currentTimeMillis();
            return cachedModelPath;
        }
        
        LOGGER.debug("Alignment model not found in any location");
        return null;
    }
    
    /**
     * Ensures the model is available, downloading if necessary.
     * 
     * @param progressCallback Progress callback (0.0 to 1.0)
     * @return Future with model path
     */
    public CompletableFuture<Path> ensureModelAvailable(Consumer<Double> progressCallback) {
        Path existing = getModelPath();
        if (existing != null) {
            if (progressCallback != null) {
                progressCallback.accept(1.0);
            }
            return CompletableFuture.completedFuture(existing);
        }
        
        // Not available, trigger download
        if (downloadInProgress.get()) {
            LOGGER.info("Alignment model download already in progress");
            return waitForDownload(progressCallback);
        }
        
        return downloadModel(progressCallback);
    }
    
    /**
     * Checks if the model is available.
     * 
     * @return true if a valid model file was found
     */
    public boolean isModelAvailable() {
        return getModelPath() != null;
    }
    
    /**
     * Checks if download is in progress.
     * 
     * @return true if downloading
     */
    public boolean isDownloadInProgress() {
        return downloadInProgress.get();
    }
    
    /**
     * Gets the actual model file size.
     * 
     * @return Size in bytes, or -1 if not found
     */
    public long getModelSize() {
        Path path = getModelPath();
        if (path == null) {
            return -1;
        }
        try {
            return Files.size(path);
        } catch (IOException e) {
            LOGGER.debug("Could not get model size: {}", e.getMessage());
            return -1;
        }
    }
    
    /**
     * Gets the expected download size.
     * 
     * @return Expected size in bytes (~360MB)
     */
    public long getExpectedSize() {
        return EXPECTED_MODEL_SIZE;
    }
    
    /**
     * Gets the model filename.
     * 
     * @return WAV2VEC2 filename
     */
    public String getModelFilename() {
        return MODEL_FILENAME;
    }
    
    /**
     * Gets the download URL: the setting {@code audiomanager.alignment.url}, PyTorch Hub by default.
     * 
     * @return Direct URL to the model file
     */
    public String getModelUrl() {
        return System.getProperty(MODEL_URL_PROPERTY, MODEL_URL);
    }
    
    /**
     * Invalidates the cached model path.
     */
    public void invalidateCache() {
        cachedModelPath = null;
        modelVerified = false;
        lastCheckTime = 0;
        LOGGER.debug("Alignment model cache invalidated");
    }
    
    // ========================================================================
    // INTERNAL METHODS
    // ========================================================================
    
    /**
     * Gets the path to the Studio-bundled alignment model.
     * 
     * Asks Studio for its bundled alignment model.
     * If found, returns the path directly - NO download/cache needed.
     * 
     * @return Path to bundled model, or null if Studio doesn't have one
     */
    private Path getBundledModelPath() {
        try {
            Studio studio = Studio.getInstance();
            if (studio == null) {
                return null;
            }
            
            // Check if Studio has an alignment model
            Path bundledPath = studio.getAlignmentModelPath();
            if (bundledPath == null || !Files.exists(bundledPath)) {
                return null;
            }
            
            return bundledPath;
            
        } catch (Exception e) {
            // Studio not available or no bundled model
            LOGGER.debug("Could not access Studio-bundled model: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Gets the centralized cache path for the alignment model
     * under the user's home directory.
     */
    Path getCachePath() {
        // Use centralized ~/.cache/torch/hub/checkpoints/ path
        Path basePath = Paths.get(
            System.getProperty("user.home"),
            ".cache", "torch", "hub", "checkpoints"
        );
        return basePath.resolve(MODEL_FILENAME);
    }
    
    /**
     * Gets the legacy model path (for migration).
     */
    private Path getLegacyPath() {
        // Check standard PyTorch location first
        Path[] legacyPaths = {
            // Standard PyTorch Hub location
            Paths.get(System.getProperty("user.home"), ".cache", "torch", "hub", 
                     "checkpoints", MODEL_FILENAME),
            // Old AudioManager location
            Paths.get(System.getProperty("user.home"), ".cache", "audiomanager",
                     "models", "alignment", MODEL_FILENAME),
            // Old macOS location
            Paths.get(System.getProperty("user.home"), "Library", "Caches", "audiomanager",
                     "models", "alignment", MODEL_FILENAME),
        };
        
        for (Path path : legacyPaths) {
            if (Files.exists(path) && isValidModel(path)) {
                return path;
            }
        }
        return null;
    }
    
    /**
     * Validates that a model file is complete.
     */
    private boolean isValidModel(Path path) {
        if (path == null) return false;
        try {
            if (!Files.exists(path) || !Files.isRegularFile(path)) {
                return false;
            }
            long size = Files.size(path);
            // Should be at least 300MB for a complete model
            boolean valid = size >= MIN_MODEL_SIZE;
            if (!valid) {
                LOGGER.warn("Model file exists but is too small: {} bytes (expected > {} bytes)",
                    size, MIN_MODEL_SIZE);
            }
            return valid;
        } catch (IOException e) {
            LOGGER.debug("Could not validate model at {}: {}", path, e.getMessage());
            return false;
        }
    }
    
    /**
     * Downloads the alignment model from PyTorch Hub.
     */
    private CompletableFuture<Path> downloadModel(Consumer<Double> progressCallback) {
        if (!downloadInProgress.compareAndSet(false, true)) {
            return waitForDownload(progressCallback);
        }
        
        LOGGER.info("📥 Starting alignment model download from: {}", getModelUrl());
        
        if (progressCallback != null) {
            progressCallback.accept(0.0);
        }
        
        return CompletableFuture.supplyAsync(() -> {
            Path targetPath = getCachePath();
            
            try {
                // Ensure cache directory exists
                Files.createDirectories(targetPath.getParent());
            } catch (IOException e) {
                LOGGER.error("Could not create cache directory: {}", targetPath.getParent());
                downloadInProgress.set(false);
                throw new RuntimeException("Could not create cache directory", e);
            }
            
            Exception lastException = null;
            for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
                try {
                    if (attempt > 1) {
                        LOGGER.info("Retry attempt {}/{}", attempt, MAX_RETRIES);
                        Thread.sleep(RETRY_DELAY_MS * attempt); // Linear backoff
                    }
                    
                    downloadFile(targetPath, progressCallback, attempt);
                    
                    // Verify download
                    if (isValidModel(targetPath)) {
                        LOGGER.info("✅ Alignment model downloaded successfully: {} MB", 
                            Files.size(targetPath) / (1024 * 1024));
                        cachedModelPath = targetPath;
                        modelVerified = true;
                        lastCheckTime = System.currentTimeMillis();
                        
                        if (progressCallback != null) {
                            progressCallback.accept(1.0);
                        }
                        
                        downloadInProgress.set(false);
                        return targetPath;
                    } else {
                        LOGGER.warn("Downloaded file is invalid (attempt {})", attempt);
                        Files.deleteIfExists(targetPath);
                    }
                    
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    downloadInProgress.set(false);
                    throw new RuntimeException("Download interrupted", e);
                } catch (Exception e) {
                    lastException = e;
                    LOGGER.warn("Download attempt {} failed: {}", attempt, e.getMessage());
                    // Clean up partial download
                    try {
                        Files.deleteIfExists(targetPath);
                    } catch (IOException ignored) {}
                }
            }
            
            // All retries failed
            downloadInProgress.set(false);
            LOGGER.error("❌ Alignment model download failed after {} attempts", MAX_RETRIES);
            
            if (progressCallback != null) {
                progressCallback.accept(-1.0); // Indicate failure
            }
            
            throw new RuntimeException("Failed to download alignment model after " + MAX_RETRIES + " attempts", lastException);
        });
    }
    
    /**
     * Downloads file from PyTorch Hub with resume support.
     */
    private void downloadFile(Path targetPath, Consumer<Double> progressCallback, int attempt) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(getModelUrl());
            conn = (HttpURLConnection) url.openConnection();
            
            conn.setRequestProperty("User-Agent", "AudioManager/4.0.3");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept-Encoding", "identity");
            
            // Resume support for large files
            long existingSize = 0;
            if (Files.exists(targetPath)) {
                existingSize = Files.size(targetPath);
                if (existingSize > 0 && existingSize < EXPECTED_MODEL_SIZE) {
                    conn.setRequestProperty("Range", "bytes=" + existingSize + "-");
                    LOGGER.info("Resuming download from {} bytes", existingSize);
                }
            }
            
            conn.connect();
            
            int responseCode = conn.getResponseCode();
            
            boolean isResume = responseCode == 206;
            boolean isNew = responseCode == 200;
            
            if (!isResume && !isNew) {
                throw new IOException("HTTP error: " + responseCode + " - " + conn.getResponseMessage());
            }
            
            // Get total size
            long totalBytes = conn.getContentLengthLong();
            long downloadedBytes = existingSize;
            
            if (isResume) {
                totalBytes = conn.getContentLengthLong();
                String contentRange = conn.getHeaderField("Content-Range");
                if (contentRange != null && contentRange.contains("/")) {
                    String[] parts = contentRange.split("/");
                    if (parts.length == 2) {
                        try {
                            totalBytes = Long.parseLong(parts[1]);
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
            
            // Never report against less than the expected size
            final long progressTotalBytes = Math.max(totalBytes, EXPECTED_MODEL_SIZE);
            
            // Download with progress tracking
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(targetPath.toFile(), isResume)) {
                
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                double lastProgressUpdate = 0.0;
                
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;
                    
                    if (progressCallback != null && progressTotalBytes > 0) {
                        double progress = Math.min(1.0, (double) downloadedBytes / progressTotalBytes);
                        // Only update every 1% to reduce UI overhead
                        if (progress - lastProgressUpdate > 0.01 || progress >= 1.0) {
                            lastProgressUpdate = progress;
                            progressCallback.accept(progress * 0.95);
                        }
                    }
                }
            }
            
            // Validate minimum size
            long actualSize = Files.size(targetPath);
            if (actualSize < MIN_MODEL_SIZE) {
                throw new IOException("Downloaded file is too small: " + actualSize + " bytes (expected > " + MIN_MODEL_SIZE + ")");
            }
            
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Waits for an in-progress download to complete.
     */
    private CompletableFuture<Path> waitForDownload(Consumer<Double> progressCallback) {
        LOGGER.debug("Waiting for existing alignment model download");
        return CompletableFuture.supplyAsync(() -> {
            while (downloadInProgress.get()) {
                try {
                    Thread.sleep(500);
                    Path path = getModelPath();
                    if (path != null) {
                        if (progressCallback != null) {
                            progressCallback.accept(1.0);
                        }
                        return path;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Wait interrupted", e);
                }
            }
            // Download finished, check result
            Path path = getModelPath();
            if (path == null) {
                throw new RuntimeException("Alignment model download failed");
            }
            if (progressCallback != null) {
                progressCallback.accept(1.0);
            }
            return path;
        });
    }
    
    /**
     * Formats bytes as human-readable string.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "KMGTPE".charAt(exp - 1) + "B";
        return String.format("%.1f %s", bytes / Math.pow(1024, exp), pre);
    }
}
