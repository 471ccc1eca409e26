package audiomanager.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The timings and resource figures of one file in a batch: the time of each stage, when each
 * stage started, memory, CPU and GPU, and the failure if the file failed.
 */
public class FileTimingReport {

    private final String fileName;
    private final long batchStartEpochMs;
    private final Map<String, Long> stageMillis = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Long> stageStartEpochMs = Collections.synchronizedMap(new LinkedHashMap<>());
    private long totalMillis;
    private String processingMode = "CPU";
    private boolean gpuUsed;
    private String gpuName = "";
    private long gpuMemoryMB;
    private String gpuComputeCapability = "";
    private long peakHeapUsedMB;
    private double avgCpuLoadPercent;
    private double pythonPeakMemoryMb;
    private double pythonAvgCpuPercent;
    private boolean failed;
    private String failureExceptionType;
    private String failureExceptionMessage;

    /**
     * @param fileName the file's name
     * @param batchStartEpochMs when the batch started
     */
    public FileTimingReport(String fileName, long batchStartEpochMs) {
        this.fileName = fileName;
        this.batchStartEpochMs = batchStartEpochMs;
    }

    /**
     * Records a stage.
     *
     * @param stage the stage's name
     * @param startEpochMs when it started
     * @param millis how long it took
     */
    public void recordStage(String stage, long startEpochMs, long millis) {
        stageStartEpochMs.put(stage, startEpochMs);
        stageMillis.put(stage, millis);
    }

    /** @return the file's name */
    public String getFileName() {
        return fileName;
    }

    /** @return when the batch started */
    public long getBatchStartEpochMs() {
        return batchStartEpochMs;
    }

    /** @return each stage's time in ms, in the order recorded */
    public Map<String, Long> getStageMillis() {
        synchronized (stageMillis) {
            return new LinkedHashMap<>(stageMillis);
        }
    }

    /**
     * @param stage the stage's name
     * @return its time in ms, 0 when not recorded
     */
    public long getStageMillis(String stage) {
        return stageMillis.getOrDefault(stage, 0L);
    }

    /** @return when each stage started */
    public Map<String, Long> getStageStartEpochMs() {
        synchronized (stageStartEpochMs) {
            return new LinkedHashMap<>(stageStartEpochMs);
        }
    }

    /**
     * @param stage the stage's name
     * @return how long after the batch start it began, -1 when not recorded
     */
    public long getElapsedSinceBatchStartMs(String stage) {
        Long start = stageStartEpochMs.get(stage);
        return start == null ? -1 : start - batchStartEpochMs;
    }

    /** @return the file's total time in ms */
    public long getTotalMillis() {
        return totalMillis;
    }

    /** @param totalMillis the file's total time in ms */
    public void setTotalMillis(long totalMillis) {
        this.totalMillis = totalMillis;
    }

    /** @return "CPU" or "GPU" */
    public String getProcessingMode() {
        return processingMode;
    }

    /**
     * Records the GPU the file ran on.
     *
     * @param name the GPU's name
     * @param memoryMB its memory
     * @param computeCapability its compute capability
     */
    public void setGpu(String name, long memoryMB, String computeCapability) {
        this.gpuUsed = true;
        this.processingMode = "GPU";
        this.gpuName = name;
        this.gpuMemoryMB = memoryMB;
        this.gpuComputeCapability = computeCapability;
    }

    /** @return whether the file ran on the GPU */
    public boolean isGpuUsed() {
        return gpuUsed;
    }

    /** @return the GPU's name */
    public String getGpuName() {
        return gpuName;
    }

    /** @return the GPU's memory in MB */
    public long getGpuMemoryMB() {
        return gpuMemoryMB;
    }

    /** @return the GPU's compute capability */
    public String getGpuComputeCapability() {
        return gpuComputeCapability;
    }

    /** @return the peak Java heap used while the file ran, in MB */
    public long getPeakHeapUsedMB() {
        return peakHeapUsedMB;
    }

    /** @param mb the peak Java heap used, in MB */
    public void setPeakHeapUsedMB(long mb) {
        this.peakHeapUsedMB = mb;
    }

    /** @return the average system CPU load while the file ran, in percent */
    public double getAvgCpuLoadPercent() {
        return avgCpuLoadPercent;
    }

    /** @param percent the average system CPU load, in percent */
    public void setAvgCpuLoadPercent(double percent) {
        this.avgCpuLoadPercent = percent;
    }

    /** @return the transcription engine's peak memory in MB */
    public double getPythonPeakMemoryMb() {
        return pythonPeakMemoryMb;
    }

    /** @return the transcription engine's average CPU in percent */
    public double getPythonAvgCpuPercent() {
        return pythonAvgCpuPercent;
    }

    /** @return whether the file failed */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Marks the file failed.
     *
     * @param error the failure
     */
    public void setFailure(Throwable error) {
        this.failed = true;
        this.failureExceptionType = error.getClass().getSimpleName();
        this.failureExceptionMessage = error.getMessage();
    }

    /** @return the failure's type, or null */
    public String getFailureExceptionType() {
        return failureExceptionType;
    }

    /** @return the failure's message, or null */
    public String getFailureExceptionMessage() {
        return failureExceptionMessage;
    }
}
