package audiomanager.core;

import audiomanager.util.PreferenceManager;
import audiomanager.util.ProcessRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The machine's GPU: detects an NVIDIA GPU once with {@code nvidia-smi} and caches the answer.
 * Without one (or without nvidia-smi) it reports no GPU.
 */
public final class GpuConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(GpuConfig.class);
    private static final GpuConfig INSTANCE = new GpuConfig();

    private boolean detected;
    private boolean gpuAvailable;
    private String gpuName = "";
    private long gpuMemoryMB;
    private String computeCapability = "";

    private GpuConfig() {
    }

    /** @return the one GPU configuration */
    public static GpuConfig getInstance() {
        return INSTANCE;
    }

    /** Detects the GPU; only the first call asks nvidia-smi. */
    public synchronized void detectGpu() {
        if (detected) {
            return;
        }
        detected = true;
        if (DependencyManager.findOnPath("nvidia-smi") == null) {
            LOGGER.info("💻 No NVIDIA GPU found (nvidia-smi not on PATH): CPU mode");
            return;
        }
        List<String> lines = new ArrayList<>();
        try {
            int exit = ProcessRunner.runCommand(List.of("nvidia-smi",
                    "--query-gpu=name,memory.total,compute_cap", "--format=csv,noheader,nounits"),
                    10, TimeUnit.SECONDS, lines::add);
            if (exit == 0 && !lines.isEmpty()) {
                String[] parts = lines.get(0).split(",");
                gpuName = parts[0].trim();
                gpuMemoryMB = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0;
                computeCapability = parts.length > 2 ? parts[2].trim() : "";
                gpuAvailable = true;
                LOGGER.info("🎮 GPU found: {} ({} MB)", gpuName, gpuMemoryMB);
            }
        } catch (Exception e) {
            LOGGER.info("💻 GPU detection failed ({}): CPU mode", e.getMessage());
        }
    }

    /** @return whether {@link #detectGpu()} found a GPU */
    public boolean isGpuAvailable() {
        return gpuAvailable;
    }

    /** @return whether a GPU is there and the user's {@code gpu.enabled} setting allows it */
    public boolean shouldUseGpu() {
        return isGpuAvailable() && new PreferenceManager(GpuConfig.class).getBoolean("gpu.enabled", true);
    }

    /** @return the GPU's name, empty without one */
    public String getGpuName() {
        return gpuName;
    }

    /** @return the GPU's memory in MB, 0 without one */
    public long getGpuMemoryMB() {
        return gpuMemoryMB;
    }

    /** @return the GPU's compute capability, empty without one */
    public String getComputeCapability() {
        return computeCapability;
    }
}
