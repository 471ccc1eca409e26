/*
 * Runs the fpcalc tool on audio files to get acoustic fingerprints, scores pairs of fingerprints
 * by bitwise agreement, and clusters files into duplicate groups. generateFingerprint is the
 * single path to fpcalc: it checks a path-keyed cache, runs the command, parses the FINGERPRINT
 * and DURATION lines, and stores each success in that cache. findDuplicates builds on
 * generateFingerprints and compareFingerprints, first grouping identical fingerprints and then
 * greedily grouping the rest by score. saveCache and loadCache write and read the same cache as
 * pipe-separated text lines, so a loaded cache lets later calls skip fpcalc for those paths.
 */
package audiomanager.core;

import audiomanager.util.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for audio fingerprinting and duplicate detection.
 * Uses Chromaprint's fpcalc to generate acoustic fingerprints and compare them.
 */
public class AudioFingerprinter {
    private static final Logger LOGGER = LoggerFactory.getLogger(AudioFingerprinter.class);
    
    // fpcalc commands
    private static final String FPCALC_COMMAND = "fpcalc";
    /**
     * Handed to ProcessRunner together with TimeUnit.SECONDS as the limit for a single fpcalc run.
     */
    private static final int FPCALC_TIMEOUT_SECONDS = 30;
    
    // Similarity thresholds
    private static final double SIMILARITY_THRESHOLD = 0.75;  // 75% similarity is considered duplicate
    private static final double HIGH_SIMILARITY_THRESHOLD = 0.90;  // 90% for high confidence
    
    // Patterns for parsing fpcalc output
    private static final Pattern FINGERPRINT_PATTERN = Pattern.compile("FINGERPRINT=([A-Za-z0-9_+/=-]+)");  // fpcalc prints URL-safe base64
    /**
     * Only the leading digits are captured, so a value such as 215.7 yields 215.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("DURATION=(\\d+)");
    
    /**
     * Keyed by absolute path and guarded by synchronizing on the map itself. Entries are not
     * invalidated when a file changes on disk; only clearCache or loadCache removes them.
     */
    private final Map<String, FingerprintData> fingerprintCache;
    /**
     * Supplies the fpcalc availability check made before each uncached run.
     */
    private final DependencyManager dependencyManager;
    
    /**
     * Data class holding fingerprint information.
     */
    public static class FingerprintData {
        public final String fingerprint;
        public final long durationSeconds;
        /**
         * Milliseconds at construction; saveCache does not write it, so entries rebuilt by
         * loadCache get the load time.
         */
        public final long timestamp;
        
        public FingerprintData(String fingerprint, long durationSeconds) {
            this.fingerprint = fingerprint;
            this.durationSeconds = durationSeconds;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * A fingerprint whose output lacked a DURATION line parses to duration 0 and fails here,
         * so generateFingerprints drops it even though generateFingerprint cached and returned it.
         */
        public boolean isValid() {
            return fingerprint != null && !fingerprint.isEmpty() && durationSeconds > 0;
        }
        
        @Override
        public String toString() {
            // Shows at most 20 characters followed by "...", even when the fingerprint is shorter
            // than that.
            return String.format("FingerprintData{duration=%ds, fingerprint=%s}", 
                durationSeconds, fingerprint != null ? fingerprint.substring(0, Math.min(20, fingerprint.length())) + "..." : "null");
        }
    }
    
    /**
     * Result of fingerprint comparison.
     */
    public static class SimilarityResult {
        public final File file1;
        public final File file2;
        public final String fingerprint1;
        public final String fingerprint2;
        public final double score;  // 0.0 to 1.0
        public final boolean isDuplicate;
        
        public SimilarityResult(File file1, File file2, String fp1, String fp2, double score) {
            this.file1 = file1;
            this.file2 = file2;
            this.fingerprint1 = fp1;
            this.fingerprint2 = fp2;
            this.score = score;
            // Uses the same threshold that findDuplicates applies to each pair it compares.
            this.isDuplicate = score >= SIMILARITY_THRESHOLD;
        }
        
        @Override
        public String toString() {
            return String.format("SimilarityResult{%.2f%% duplicate=%s}", score * 100, isDuplicate);
        }
    }
    
    /**
     * Duplicate group result.
     */
    public static class DuplicateGroup {
        public final List<File> files;
        public final File representative;
        public final double averageScore;
        
        public DuplicateGroup(File representative, List<File> files, double averageScore) {
            this.files = new ArrayList<>();
            this.representative = representative;
            // Copying into a fresh list means later changes to the caller's list do not alter the
            // group.
            this.files.addAll(files);  // Store copy as mutable list
            this.averageScore = averageScore;
        }
        
        public int getSize() {
            return files.size();
        }
        
        @Override
        public String toString() {
            return String.format("DuplicateGroup{size=%d, representative=%s, avgScore=%.2f}", 
                files.size(), representative.getName(), averageScore);
        }
    }
    
    /**
     * Creates its own DependencyManager; the second constructor lets a caller share or substitute
     * one.
     */
    public AudioFingerprinter() {
        this.fingerprintCache = new HashMap<>();
        this.dependencyManager = new DependencyManager();
    }
    
    public AudioFingerprinter(DependencyManager dependencyManager) {
        this.fingerprintCache = new HashMap<>();
        this.dependencyManager = dependencyManager;
    }
    
    /**
     * Check if fpcalc is available on the system.
     */
    public boolean isFpcalcAvailable() {
        return dependencyManager.isFpcalcAvailable();
    }
    
    /**
     * Get installation hint for fpcalc.
     */
    public String getInstallationHint() {
        // Dispatches on a lowercase substring of os.name: "win" is tested first, then "mac", and
        // anything else gets the Linux package-manager hints.
        String os = System.getProperty("os.name").toLowerCase();
        
        if (os.contains("win")) {
            return "Download fpcalc from: https://acoustid.org/chromaprint\n" +
                   "Place fpcalc.exe in: C:\\AI\\fpcalc\\ or add to PATH";
        } else if (os.contains("mac")) {
            return "Install fpcalc via Homebrew: brew install chromaprint";
        } else {
            return "Install fpcalc via package manager:\n" +
                   "Ubuntu/Debian: sudo apt install libchromaprint-tools\n" +
                   "Fedora: sudo dnf install chromaprint-tools\n" +
                   "Arch: sudo pacman -S chromaprint";
        }
    }
    
    /**
     * Generate audio fingerprint for a file.
     */
    public FingerprintData generateFingerprint(File audioFile) {
        // A null or missing file returns null without touching the cache or running fpcalc.
        if (audioFile == null || !audioFile.exists()) {
            LOGGER.warn("File does not exist: {}", audioFile);
            return null;
        }
        
        // The absolute path is the cache key, so two File objects naming the same path in
        // different relative forms share one entry.
        String cacheKey = audioFile.getAbsolutePath();
        
        // Check cache first
        synchronized (fingerprintCache) {
            // The cache is read before the availability check, so cached results are still served
            // when fpcalc is absent.
            if (fingerprintCache.containsKey(cacheKey)) {
                LOGGER.debug("Cache hit for: {}", audioFile.getName());
                return fingerprintCache.get(cacheKey);
            }
        }
        
        // Check if fpcalc is available
        if (!isFpcalcAvailable()) {
            LOGGER.warn("fpcalc not available - install Chromaprint");
            return null;
        }
        
        // The lock is not held while fpcalc runs, so concurrent calls for the same uncached file
        // may each run it, and the later put replaces the earlier entry.
        try {
            LOGGER.debug("Generating fingerprint for: {}", audioFile.getName());
            
            // Run fpcalc
            List<String> command = List.of(
                FPCALC_COMMAND,
                "-length", "120",  // Analyze first 120 seconds
                audioFile.getAbsolutePath()
            );
            
            StringBuilder output = new StringBuilder();
            // Each output line is appended with a newline so that the regexes in parseFingerprint
            // and parseDuration can scan the whole output as one string.
            int exitCode = ProcessRunner.runCommand(command, FPCALC_TIMEOUT_SECONDS, TimeUnit.SECONDS, 
                line -> output.append(line).append("\n"));
            
            // Some fpcalc versions exit non-zero after printing a valid fingerprint; a printed
            // fingerprint is accepted.
            if (exitCode != 0 && parseFingerprint(output.toString()) == null) {
                LOGGER.warn("fpcalc failed for {}: exit code {}", audioFile.getName(), exitCode);
                return null;
            }
            
            // Parse output
            String outputStr = output.toString();
            String fingerprint = parseFingerprint(outputStr);
            long duration = parseDuration(outputStr);
            
            // Failures return null and are not cached, so a later call for the same file runs
            // fpcalc again.
            if (fingerprint == null || fingerprint.isEmpty()) {
                LOGGER.warn("No fingerprint generated for: {}", audioFile.getName());
                return null;
            }
            
            // A missing DURATION line leaves duration 0; the entry is still cached and returned,
            // and isValid is what filters it out later.
            FingerprintData data = new FingerprintData(fingerprint, duration);
            
            // Cache the result
            synchronized (fingerprintCache) {
                fingerprintCache.put(cacheKey, data);
            }
            
            LOGGER.debug("Generated fingerprint for: {} (duration: {}s)", audioFile.getName(), duration);
            return data;
            
        } catch (Exception e) {
            // Any exception from running or parsing is logged and turned into null, so callers see
            // failure only as a null result.
            LOGGER.warn("Failed to generate fingerprint for {}: {}", audioFile.getName(), e.getMessage());
            return null;
        }
    }
    
    /**
     * Parse fingerprint from fpcalc output.
     */
    private String parseFingerprint(String output) {
        Matcher m = FINGERPRINT_PATTERN.matcher(output);
        if (m.find()) {
            // Only the first FINGERPRINT line in the output is used.
            return m.group(1);
        }
        return null;
    }
    
    /**
     * Parse duration from fpcalc output.
     */
    private long parseDuration(String output) {
        Matcher m = DURATION_PATTERN.matcher(output);
        if (m.find()) {
            try {
                // parseLong fails only when the digit run exceeds the long range; that case and a
                // missing line both give 0.
                return Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * Generate fingerprints for multiple files.
     * Returns a map of File -> FingerprintData.
     */
    public Map<File, FingerprintData> generateFingerprints(List<File> files) {
        // Files that fail or give invalid data are left out, and a File listed twice keeps one
        // entry because the map is keyed by File.
        Map<File, FingerprintData> results = new HashMap<>();
        
        for (File file : files) {
            FingerprintData data = generateFingerprint(file);
            if (data != null && data.isValid()) {
                results.put(file, data);
            }
        }
        
        return results;
    }
    
    /**
     * Compare two fingerprints by the share of matching bits over their common length.
     * Returns a score between 0.0 (different) and 1.0 (identical).
     */
    public double compareFingerprints(String fp1, String fp2) {
        // Null or empty input scores 0 rather than throwing.
        if (fp1 == null || fp2 == null || fp1.isEmpty() || fp2.isEmpty()) {
            return 0.0;
        }
        
        // Identical fingerprints are a perfect match
        if (fp1.equals(fp2)) {
            return 1.0;
        }
        
        // Decode the base64 fingerprints to byte arrays
        byte[] bytes1 = base64ToByteArray(fp1);
        byte[] bytes2 = base64ToByteArray(fp2);
        
        // An undecodable fingerprint comes back as an empty array and so scores 0 here.
        if (bytes1.length == 0 || bytes2.length == 0) {
            return 0.0;
        }
        
        // Compare only over the shorter of the two fingerprints
        int commonLength = Math.min(bytes1.length, bytes2.length);
        
        // Count matching bits
        int matchingBits = 0;
        int totalBits = commonLength * 8;
        
        for (int i = 0; i < commonLength; i++) {
            byte b1 = bytes1[i];
            byte b2 = bytes2[i];
            
            // Count matching bits
            for (int bit = 0; bit < 8; bit++) {
                // Bits are compared position by position, least significant first; the order does
                // not affect the count.
                if (((b1 >> bit) & 1) == ((b2 >> bit) & 1)) {
                    matchingBits++;
                }
            }
        }
        
        // Calculate similarity with length penalty
        double lengthPenalty = (double) commonLength / Math.max(bytes1.length, bytes2.length);
        // Below half, for example 40 bytes against 100 giving 0.4, the bit count is discarded and
        // the pair scores 0.
        if (lengthPenalty < 0.5) {
            // Files are very different in length - return 0 similarity
            return 0.0;
        }
        
        double rawScore = (double) matchingBits / totalBits;
        return rawScore * lengthPenalty;
    }
    
    /**
     * Decode a fingerprint as fpcalc prints it (URL-safe base64); an undecodable one is empty.
     */
    private byte[] base64ToByteArray(String fingerprint) {
        // An empty array makes compareFingerprints score the pair 0.
        try {
            // Mapping '+' to '-' and '/' to '_' lets fingerprints in either base64 alphabet decode
            // with the URL-safe decoder.
            return java.util.Base64.getUrlDecoder().decode(fingerprint.replace('+', '-').replace('/', '_'));
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /**
     * Compare two files and return a similarity result.
     */
    public SimilarityResult compareFiles(File file1, File file2) {
        // Both files go through the cache-backed generateFingerprint, so repeated comparisons
        // against one file run fpcalc for it only once.
        FingerprintData data1 = generateFingerprint(file1);
        FingerprintData data2 = generateFingerprint(file2);
        
        // A failure on either side returns null rather than a zero-score result; unlike
        // generateFingerprints, this method does not check isValid.
        if (data1 == null || data2 == null) {
            return null;
        }
        
        double score = compareFingerprints(data1.fingerprint, data2.fingerprint);
        return new SimilarityResult(file1, file2, data1.fingerprint, data2.fingerprint, score);
    }
    
    /**
     * Find duplicates in a list of files.
     * Uses a clustering algorithm to group similar files.
     */
    public List<DuplicateGroup> findDuplicates(List<File> files) {
        // Fewer than two files cannot form a group, and a null list is treated as empty.
        if (files == null || files.size() < 2) {
            return Collections.emptyList();
        }
        
        // Generate fingerprints for all files
        Map<File, FingerprintData> fingerprints = generateFingerprints(files);
        
        // Group files by identical fingerprint
        Map<String, List<File>> exactMatches = new HashMap<>();
        // Only files with valid fingerprints reach this point, so files that could not be
        // fingerprinted never appear in any group.
        for (Map.Entry<File, FingerprintData> entry : fingerprints.entrySet()) {
            String fp = entry.getValue().fingerprint;
            exactMatches.computeIfAbsent(fp, k -> new ArrayList<>()).add(entry.getKey());
        }
        
        List<DuplicateGroup> groups = new ArrayList<>();
        Set<File> processed = new HashSet<>();
        
        // First pass: exact fingerprint matches
        for (Map.Entry<String, List<File>> entry : exactMatches.entrySet()) {
            List<File> exactGroup = entry.getValue();
            if (exactGroup.size() > 1) {
                // The representative is the first file in the group, whose order follows iteration
                // of the fingerprint HashMap rather than the input list.
                File representative = exactGroup.get(0);
                // Create DuplicateGroup with all files in the cluster
                List<File> groupFiles = new ArrayList<>(exactGroup);
                processed.addAll(groupFiles);
                // Identical fingerprints get a fixed average of 1.0 without calling
                // compareFingerprints.
                groups.add(new DuplicateGroup(representative, groupFiles, 1.0));
            }
        }
        
        // Second pass: similar fingerprints
        List<File> remaining = new ArrayList<>();
        // Iterating the input list rather than the map keeps the similarity pass in caller order;
        // files without fingerprints are skipped.
        for (File f : files) {
            if (!processed.contains(f) && fingerprints.containsKey(f)) {
                remaining.add(f);
            }
        }
        
        // Group remaining files by similarity
        for (int i = 0; i < remaining.size(); i++) {
            if (processed.contains(remaining.get(i))) continue;
            
            File file1 = remaining.get(i);
            FingerprintData data1 = fingerprints.get(file1);
            
            List<File> groupFiles = new ArrayList<>();
            groupFiles.add(file1);
            // The seed file counts as a 1.0 self-match, so with members scoring 0.8 and 0.9 the
            // average is (1.0 + 0.8 + 0.9) / 3 = 0.9.
            double totalScore = 1.0;
            
            for (int j = i + 1; j < remaining.size(); j++) {
                if (processed.contains(remaining.get(j))) continue;
                
                File file2 = remaining.get(j);
                FingerprintData data2 = fingerprints.get(file2);
                
                if (data1 == null || data2 == null) continue;
                
                // Each candidate is compared only with the seed file1, not with members already
                // added, so the grouping is greedy and depends on list order.
                double score = compareFingerprints(data1.fingerprint, data2.fingerprint);
                
                if (score >= SIMILARITY_THRESHOLD) {
                    groupFiles.add(file2);
                    totalScore += score;
                    // Marking a matched file as processed keeps it from seeding or joining another
                    // group later.
                    processed.add(file2);
                }
            }
            
            if (groupFiles.size() > 1) {
                double avgScore = totalScore / groupFiles.size();
                groups.add(new DuplicateGroup(file1, groupFiles, avgScore));
                // A seed with no match is not marked, but it is never revisited because later
                // seeds only look forward in the list.
                processed.add(file1);
            }
        }
        
        // Sort groups by size (largest first)
        groups.sort((a, b) -> Integer.compare(b.getSize(), a.getSize()));
        
        LOGGER.info("Found {} duplicate groups", groups.size());
        return groups;
    }
    
    /**
     * Find duplicates with additional filtering.
     * @param files List of audio files to check
     * @param minFileSizeMB Minimum file size to consider (in MB)
     * @param maxDurationSeconds Maximum duration (currently not applied)
     */
    public List<DuplicateGroup> findDuplicates(List<File> files, 
                                              long minFileSizeMB, 
                                              long maxDurationSeconds) {
        // Filter files by size
        List<File> filtered = new ArrayList<>();
        for (File file : files) {
            // Integer division truncates, so a 1.9 MB file counts as 1 MB; a nonexistent file has
            // length 0 and is dropped whenever minFileSizeMB is above 0.
            long sizeMB = file.length() / (1024 * 1024);
            if (sizeMB >= minFileSizeMB) {
                filtered.add(file);
            }
        }
        
        // Filtering before delegating means files below the limit are never fingerprinted.
        return findDuplicates(filtered);
    }
    
    /**
     * Clear the fingerprint cache.
     */
    public void clearCache() {
        synchronized (fingerprintCache) {
            // After clearing, every file is fingerprinted again by fpcalc the next time it is
            // requested.
            fingerprintCache.clear();
        }
        LOGGER.debug("Fingerprint cache cleared");
    }
    
    /**
     * Get the number of cached fingerprints.
     */
    public int getCacheSize() {
        return fingerprintCache.size();
    }
    
    /**
     * Save cache to file for persistence.
     */
    public void saveCache(String filePath) throws IOException {
        // Each entry becomes one line of the form path|fingerprint|duration, the format loadCache
        // splits on the pipe character; the timestamp is not written.
        Path path = Paths.get(filePath);
        StringBuilder sb = new StringBuilder();
        
        synchronized (fingerprintCache) {
            for (Map.Entry<String, FingerprintData> entry : fingerprintCache.entrySet()) {
                sb.append(entry.getKey())
                  .append("|")
                  .append(entry.getValue().fingerprint)
                  .append("|")
                  .append(entry.getValue().durationSeconds)
                  .append("\n");
            }
        }
        
        // Files.write with no options creates or truncates the file, so earlier contents are
        // replaced; the text is built under the lock and written after the lock is released.
        Files.write(path, sb.toString().getBytes(StandardCharsets.UTF_8));
        LOGGER.debug("Cache saved to: {}", filePath);
    }
    
    /**
     * Load cache from file.
     */
    public void loadCache(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        // A missing file returns early and leaves the current cache unchanged.
        if (!Files.exists(path)) {
            return;
        }
        
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        synchronized (fingerprintCache) {
            // Existing entries are dropped before loading, so the cache ends up matching the file
            // rather than merging with it.
            fingerprintCache.clear();
            for (String line : lines) {
                String[] parts = line.split("\\|");
                // Lines with fewer than three fields, such as blank lines, are skipped, and any
                // fields beyond the third are ignored.
                if (parts.length >= 3) {
                    String cacheKey = parts[0];
                    String fingerprint = parts[1];
                    // A duration that is not a number makes parseLong throw NumberFormatException
                    // out of this method, after the cache has already been cleared and partly
                    // refilled.
                    long duration = Long.parseLong(parts[2]);
                    fingerprintCache.put(cacheKey, new FingerprintData(fingerprint, duration));
                }
            }
        }
        LOGGER.debug("Cache loaded from: {} ({} entries)", filePath, fingerprintCache.size());
    }
}
