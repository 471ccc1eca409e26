/*
 * Holds one snapshot of system load and the concurrency decision made for an adaptive concurrency
 * event, for debugging and tuning. A Builder fills the private fields, and the record is then
 * written out as a CSV row matching getCsvHeader, as pretty-printed JSON, or as a short log
 * string. fromJson reverses toJson through Gson, which reads and writes the same private fields by
 * reflection.
 */
package audiomanager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

/**
 * Telemetry record for adaptive concurrency events.
 * Captures system state and decision context for debugging and tuning.
 */
public class TelemetryRecord {
    
    /**
     * Shared by toJson and fromJson; pretty printing spreads each record over several lines, so
     * the JSON form is not one record per line the way the CSV form is.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    private long timestamp;
    private double systemMemoryPct;
    private double jvmMemoryPct;
    private double cpuUsagePct;
    private double admissionMemoryPct;
    private int targetConcurrencyBefore;
    private int targetConcurrencyAfter;
    private int activeWorkers;
    private int queueSize;
    private String reasonCode;
    private String reasonDescription;
    private long batchId;
    
    /**
     * Builder for TelemetryRecord.
     */
    public static class Builder {
        /**
         * Each Builder writes straight into this one record, and build hands it back without
         * copying. Calling a setter after build therefore changes the record already returned, and
         * a second build returns the same object.
         */
        private final TelemetryRecord record = new TelemetryRecord();
        
        public Builder timestamp(long timestamp) {
            record.timestamp = timestamp;
            return this;
        }
        
        public Builder systemMemoryPct(double pct) {
            record.systemMemoryPct = pct;
            return this;
        }
        
        public Builder jvmMemoryPct(double pct) {
            record.jvmMemoryPct = pct;
            return this;
        }
        
        public Builder cpuUsagePct(double pct) {
            record.cpuUsagePct = pct;
            return this;
        }
        
        public Builder admissionMemoryPct(double pct) {
            record.admissionMemoryPct = pct;
            return this;
        }
        
        public Builder targetConcurrencyBefore(int before) {
            record.targetConcurrencyBefore = before;
            return this;
        }
        
        public Builder targetConcurrencyAfter(int after) {
            record.targetConcurrencyAfter = after;
            return this;
        }
        
        public Builder activeWorkers(int workers) {
            record.activeWorkers = workers;
            return this;
        }
        
        public Builder queueSize(int size) {
            record.queueSize = size;
            return this;
        }
        
        public Builder reasonCode(String code) {
            record.reasonCode = code;
            return this;
        }
        
        public Builder reasonDescription(String description) {
            record.reasonDescription = description;
            return this;
        }
        
        public Builder batchId(long id) {
            record.batchId = id;
            return this;
        }
        
        /**
         * Fields that were never set keep Java defaults: 0 for the numbers and null for the two
         * strings. toCsv then prints the null strings as empty fields.
         */
        public TelemetryRecord build() {
            return record;
        }
    }
    
    // Getters only
    public long getTimestamp() { return timestamp; }
    public double getSystemMemoryPct() { return systemMemoryPct; }
    public double getJvmMemoryPct() { return jvmMemoryPct; }
    public double getCpuUsagePct() { return cpuUsagePct; }
    public double getAdmissionMemoryPct() { return admissionMemoryPct; }
    public int getTargetConcurrencyBefore() { return targetConcurrencyBefore; }
    public int getTargetConcurrencyAfter() { return targetConcurrencyAfter; }
    public int getActiveWorkers() { return activeWorkers; }
    public int getQueueSize() { return queueSize; }
    public String getReasonCode() { return reasonCode; }
    public String getReasonDescription() { return reasonDescription; }
    public long getBatchId() { return batchId; }
    
    /**
     * CSV header line matching {@link #toCsv()}.
     */
    public static String getCsvHeader() {
        // The column order must match the argument order of the format in toCsv, so a column added
        // or moved in one place must be changed in the other.
        return "timestamp,systemMemoryPct,jvmMemoryPct,cpuUsagePct,admissionMemoryPct," +
               "targetConcurrencyBefore,targetConcurrencyAfter,activeWorkers,queueSize," +
               "reasonCode,reasonDescription,batchId";
    }
    
    /**
     * Export to CSV format.
     */
    public String toCsv() {
        // Percentages are rounded to one decimal, with a point in any locale; for example, 73.46
        // prints as "73.5". Commas in the description become semicolons to keep twelve columns.
        // reasonCode is written as is, so it must contain no commas. Null strings become empty
        // fields.
        return String.format(Locale.ROOT, "%d,%.1f,%.1f,%.1f,%.1f,%d,%d,%d,%d,%s,%s,%d",
            timestamp, systemMemoryPct, jvmMemoryPct, cpuUsagePct, admissionMemoryPct,
            targetConcurrencyBefore, targetConcurrencyAfter, activeWorkers, queueSize,
            reasonCode != null ? reasonCode : "", 
            reasonDescription != null ? reasonDescription.replace(",", ";") : "",
            batchId);
    }
    
    /**
     * Export to JSON format.
     */
    public String toJson() {
        // Only instance fields are written; the static GSON field is left out. With Gson's default
        // settings, null reasonCode or reasonDescription fields are omitted from the output rather
        // than written as null.
        return GSON.toJson(this);
    }
    
    /**
     * Parse from JSON.
     */
    public static TelemetryRecord fromJson(String json) {
        // Any field missing from the JSON keeps its default value, 0 or null, just as with an
        // unset Builder field.
        return GSON.fromJson(json, TelemetryRecord.class);
    }
    
    @Override
    public String toString() {
        // %% prints a literal percent sign; for example, an admissionMemoryPct of 82.04 gives
        // "admissionPct=82.0%". Unlike toCsv, this uses the default locale, so the decimal
        // separator can differ.
        return String.format("TelemetryRecord{timestamp=%d, reason=%s, before=%d, after=%d, admissionPct=%.1f%%}",
            timestamp, reasonCode, targetConcurrencyBefore, targetConcurrencyAfter, admissionMemoryPct);
    }
}
