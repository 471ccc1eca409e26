package audiomanager.core;

import audiomanager.model.BatchFileItem;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory-aware admission controller for intelligent batch processing.
 * Manages memory budgets and dynamically admits/rejects files for processing.
 *
 * Benefits:
 * - Prevents OOM by tracking memory usage
 * - Adaptive admission based on file size (estimated duration)
 * - Supports both GPU and CPU-only systems
 */
public class MemoryAwareAdmissionController {
    private static final Logger LOGGER = LoggerFactory.getLogger(MemoryAwareAdmissionController.class);

    // Memory budget configuration
    private static final double DEFAULT_MEMORY_BUDGET_PERCENT = 0.7;  // Use 70% of available memory
    private static final double MIN_MEMORY_BUDGET_PERCENT = 0.3;      // Minimum 30%
    private static final double MAX_MEMORY_BUDGET_PERCENT = 0.85;     // Maximum 85%
    private static final long MIN_BUDGET_MB = 1024;                    // At least 1GB
    private static final long MAX_BUDGET_MB = 32768;                   // Max 32GB (practical limit)

    // Whisper memory requirements (in MB)
    // Base overhead for model loading + processing overhead
    private static final long BASE_MEMORY_PER_FILE_MB = 200;
    // Additional memory per minute of audio
    private static final long MEMORY_PER_MINUTE_MB = 50;
    // GPU memory per concurrent file
    private static final long GPU_MEMORY_PER_FILE_MB = 500;
    // Assumed seconds of audio per MB when duration is unknown
    private static final double FALLBACK_SECONDS_PER_MB = 120.0;

    private final GpuConfig gpuConfig;
    private final long totalMemoryBudgetMB;
    private final AtomicLong currentAllocatedMemoryMB = new AtomicLong(0);
    private final Map<String, Long> fileMemoryEstimates = new ConcurrentHashMap<>();

    // Admission state
    private volatile boolean admissionPaused = false;

    public MemoryAwareAdmissionController(GpuConfig gpuConfig) {
        this.gpuConfig = gpuConfig;
        this.totalMemoryBudgetMB = calculateMemoryBudget();
        LOGGER.info("Memory budget initialized: {} MB ({}% of available)", totalMemoryBudgetMB,
                    (int)(DEFAULT_MEMORY_BUDGET_PERCENT * 100));
    }

    /**
     * Calculate total memory budget based on system resources
     */
    private long calculateMemoryBudget() {
        long totalSystemMemoryMB = getTotalSystemMemoryMB();

        if (totalSystemMemoryMB <= 0) {
            // Fallback to conservative estimate
            LOGGER.warn("Could not determine system memory, using default budget: {} MB", MIN_BUDGET_MB);
            return MIN_BUDGET_MB;
        }

        // Calculate based on percentage of available memory
        long budget = (long)(totalSystemMemoryMB * DEFAULT_MEMORY_BUDGET_PERCENT);

        // Apply min/max constraints
        budget = Math.max(MIN_BUDGET_MB, Math.min(MAX_BUDGET_MB, budget));

        // Adjust for GPU availability
        if (gpuConfig.isGpuAvailable() && gpuConfig.shouldUseGpu()) {
            long gpuMemoryMB = gpuConfig.getGpuMemoryMB();
            if (gpuMemoryMB > 0) {
                // If we have GPU, reserve some for GPU operations
                long gpuReserve = Math.min(gpuMemoryMB / 2, 2048); // Reserve up to 2GB for GPU
                budget = Math.max(MIN_BUDGET_MB, budget - gpuReserve);
                LOGGER.info("Reserved {} MB for GPU operations", gpuReserve);
            }
        }

        LOGGER.info("System memory: {} MB, budget: {} MB", totalSystemMemoryMB, budget);
        return budget;
    }

    /**
     * Get total system physical memory in MB
     */
    private long getTotalSystemMemoryMB() {
        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

            if (osBean instanceof com.sun.management.OperatingSystemMXBean sunBean) {
                long total = sunBean.getTotalMemorySize();
                return total / (1024 * 1024);
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to get system memory: {}", e.getMessage());
        }

        return -1;
    }

    /**
     * Estimate memory required for a file
     *
     * @param file The file to estimate
     * @param modelName Whisper model name (affects memory usage)
     * @param usingGpu Whether GPU will be used
     * @return Estimated memory in MB
     */
    public long estimateMemoryUsage(BatchFileItem file, String modelName, boolean usingGpu) {
        double durationMinutes = file.getTotalAudioDurationSeconds() / 60.0;

        /* Fallback: if duration is 0 (probing not completed or failed), derive from file size.
         * This ensures bulk adds of many files don't all estimate as 200 MB base memory. */
        if (durationMinutes <= 0) {
            try {
                long fileBytes = (file.getFile() != null) ? file.getFile().length() : 0;
                double fileSizeMB = fileBytes / (1024.0 * 1024.0);
                if (fileSizeMB > 0) {
                    double fallbackSeconds = fileSizeMB * FALLBACK_SECONDS_PER_MB;
                    durationMinutes = fallbackSeconds / 60.0;
                    LOGGER.debug("Memory estimate for '{}': duration not yet populated (fileSize={}MB → fallback duration≈{}s)",
                        file.getFileName(),
                        String.format("%.2f", fileSizeMB),
                        String.format("%.1f", fallbackSeconds));
                }
            } catch (Exception ex) {
                LOGGER.debug("Could not derive fallback duration for '{}': {}", file.getFileName(), ex.getMessage());
            }
        }

        // Base memory
        long estimated = BASE_MEMORY_PER_FILE_MB;

        // Add memory for audio processing (duration-based)
        estimated += (long)(durationMinutes * MEMORY_PER_MINUTE_MB);

        // Model-specific overhead
        estimated += getModelMemoryOverhead(modelName);

        // GPU overhead if applicable
        if (usingGpu && gpuConfig.isGpuAvailable()) {
            estimated += GPU_MEMORY_PER_FILE_MB;
        }

        // Minimum estimate
        estimated = Math.max(estimated, BASE_MEMORY_PER_FILE_MB);

        return estimated;
    }

    /**
     * Get memory overhead for specific Whisper model
     */
    private long getModelMemoryOverhead(String modelName) {
        if (modelName == null) {
            return 0;
        }

        switch (modelName.toLowerCase()) {
            case "tiny":
                return 100;
            case "base":
                return 150;
            case "small":
                return 300;
            case "medium":
                return 600;
            case "large":
            case "large-v2":
            case "large-v3":
                return 1200;
            default:
                return 200; // Conservative default
        }
    }

    /**
     * Try to admit a file to the processing pool
     * Checks if sufficient memory is available
     *
     * @param file The file to admit
     * @param modelName Model being used
     * @param usingGpu Whether GPU will be used
     * @return true if admitted, false if rejected
     */
    public synchronized boolean tryAdmit(BatchFileItem file, String modelName, boolean usingGpu) {
        if (admissionPaused) {
            LOGGER.debug("Admission paused, rejecting: {}", file.getFileName());
            return false;
        }

        long estimatedMemory = estimateMemoryUsage(file, modelName, usingGpu);
        long currentUsage = currentAllocatedMemoryMB.get();

        // Check if we have enough budget
        if (currentUsage + estimatedMemory > totalMemoryBudgetMB) {
            LOGGER.warn("Memory budget exceeded for '{}': {} MB used + {} MB requested > {} MB budget (duration={}s)",
                       file.getFileName(), currentUsage, estimatedMemory, totalMemoryBudgetMB,
                       String.format("%.1f", file.getTotalAudioDurationSeconds()));
            // Paused only while admitted files hold memory, as their release resumes admission
            admissionPaused = currentUsage > 0;
            return false;
        }

        // Admit the file
        currentAllocatedMemoryMB.addAndGet(estimatedMemory);
        fileMemoryEstimates.put(file.getFileName(), estimatedMemory);

        LOGGER.debug("Admitted: {} ({} MB), usage: {}/{} MB",
                    file.getFileName(), estimatedMemory,
                    currentAllocatedMemoryMB.get(), totalMemoryBudgetMB);

        return true;
    }

    /**
     * Release memory allocated for a file
     */
    public synchronized void releaseFile(String fileName) {
        Long estimated = fileMemoryEstimates.remove(fileName);
        if (estimated != null) {
            long newUsage = Math.max(0, currentAllocatedMemoryMB.addAndGet(-estimated));
            LOGGER.debug("Released: {} ({} MB), usage: {}/{} MB",
                        fileName, estimated, newUsage, totalMemoryBudgetMB);

            // Resume admission if memory pressure relieved
            if (admissionPaused && newUsage < (totalMemoryBudgetMB * 0.6)) {
                admissionPaused = false;
                LOGGER.info("Memory pressure relieved, resuming admission");
            }
        }
    }

    /**
     * Get currently allocated memory in MB
     */
    public long getCurrentMemoryUsageMB() {
        return currentAllocatedMemoryMB.get();
    }

    /**
     * Get total memory budget
     */
    public long getTotalMemoryBudgetMB() {
        return totalMemoryBudgetMB;
    }

    /**
     * Check if admission is currently paused
     */
    public boolean isAdmissionPaused() {
        return admissionPaused;
    }

    /**
     * Get memory usage ratio (0.0 to 1.0)
     */
    public double getMemoryUsageRatio() {
        return totalMemoryBudgetMB > 0
            ? (double)currentAllocatedMemoryMB.get() / totalMemoryBudgetMB
            : 0;
    }

    /**
     * Reset for new batch
     */
    public synchronized void reset() {
        currentAllocatedMemoryMB.set(0);
        fileMemoryEstimates.clear();
        admissionPaused = false;
        LOGGER.debug("Admission controller reset");
    }
}
