package audiomanager.live;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the live-recording root for session directories that were left
 * behind, e.g. after a crash or force-quit, so the user can decide
 * what to do with the audio still on disk.
 * 
 * <p>The directory name carries the session's start timestamp,
 * e.g. {@code live_recording_1745448000000_<suffix>}, which is used to
 * reconstruct a human-readable "recorded at" time.
 * 
 * <p><b>Safety policy:</b> orphan directories are never auto-deleted.
 * They are only removed through an explicit {@link #discard} call.
 */
public final class OrphanedSessionRecovery {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(OrphanedSessionRecovery.class);
    
    private static final String LIVE_ROOT_RELATIVE = ".audiomanager/live";
    private static final String SESSION_DIR_PREFIX = "live_recording_";
    
    /** Minimum age threshold (ms) before we even consider a directory for recovery-UI prompting. */
    public static final long DEFAULT_MIN_AGE_MS = 5L * 60 * 1000;  // 5 minutes
    
    /**
     * Pattern for session directory names:
     * {@code live_recording_<ts>} optionally followed by
     * {@code _<suffix>} of word characters.
     */
    private static final Pattern SESSION_DIR_PATTERN = Pattern.compile(
        "^" + Pattern.quote(SESSION_DIR_PREFIX) + "(\\d+)" +   // ts required
        "(?:_\\w+)?$"                                          // optional extra part
    );
    
    private OrphanedSessionRecovery() {}
    
    /** Metadata about one orphaned live-session directory. */
    public static final class OrphanedSession {
        private final Path directory;
        private final long startedAtMs;      // epoch millis; -1 if undecodable from dir name
        private final FileTime lastModified;
        /**
         * Captured at scan time; it does not advance afterwards.
         */
        private final long ageMs;
        private final long totalSizeBytes;
        private final int wavSegmentCount;
        
        OrphanedSession(Path directory, long startedAtMs, FileTime lastModified,
                        long ageMs, long totalSizeBytes, int wavSegmentCount) {
            this.directory = directory;
            this.startedAtMs = startedAtMs;
            this.lastModified = lastModified;
            this.ageMs = ageMs;
            this.totalSizeBytes = totalSizeBytes;
            this.wavSegmentCount = wavSegmentCount;
        }
        
        public Path getDirectory() { return directory; }
        public long getStartedAtMs() { return startedAtMs; }
        public FileTime getLastModified() { return lastModified; }
        public long getAgeMs() { return ageMs; }
        public long getTotalSizeBytes() { return totalSizeBytes; }
        public int getWavSegmentCount() { return wavSegmentCount; }
        
        /** Human-friendly multi-line summary: start time, last activity, segment count, size and location. */
        public String getSummary() {
            StringBuilder sb = new StringBuilder();
            // Both 0 and the -1 "undecodable" marker omit the start line instead of printing the
            // epoch.
            if (startedAtMs > 0) {
                LocalDateTime started = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(startedAtMs),
                    ZoneId.systemDefault());
                sb.append("Session started: ").append(started).append("\n");
            }
            LocalDateTime lastWritten = LocalDateTime.ofInstant(
                lastModified.toInstant(),
                ZoneId.systemDefault());
            sb.append("Last activity: ").append(lastWritten).append("\n");
            sb.append("Audio segments: ").append(wavSegmentCount).append("\n");
            sb.append("Total size: ").append(formatBytes(totalSizeBytes)).append("\n");
            sb.append("Location: ").append(directory);
            return sb.toString();
        }
        
        @Override
        public String toString() {
            return String.format("OrphanedSession{dir='%s', age=%dms, wavSegments=%d, size=%d}",
                directory.getFileName(), ageMs, wavSegmentCount, totalSizeBytes);
        }
        
        private static String formatBytes(long bytes) {
            if (bytes < 1024) return bytes + " B";
            // exp is at least 1 because bytes >= 1024 here, and a long stays below 1024^7, so
            // charAt(exp - 1) stays inside "KMGTPE". E.g. 1536 gives exp 1 and "1.5 KB".
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = "KMGTPE".charAt(exp - 1) + "B";
            return String.format("%.1f %s", bytes / Math.pow(1024, exp), pre);
        }
    }
    
    /**
     * Root directory where live-recording session directories are stored.
     */
    public static Path getLiveRoot() {
        // Resolved from user.home on every call, so a changed property takes effect on the next
        // scan.
        return Paths.get(System.getProperty("user.home"), LIVE_ROOT_RELATIVE);
    }
    
    /**
     * Scan for orphaned live-session directories. Uses the default
     * minimum-age threshold ({@link #DEFAULT_MIN_AGE_MS}).
     * 
     * @return orphans, sorted oldest-first (longest-idle first)
     */
    public static List<OrphanedSession> scan() {
        return scan(DEFAULT_MIN_AGE_MS);
    }
    
    /**
     * Scan for orphaned live-session directories.
     * 
     * @param minAgeMs ignore directories whose last modification is more recent than this many ms
     * @return orphans, sorted oldest-first (longest-idle first)
     */
    public static List<OrphanedSession> scan(long minAgeMs) {
        Path liveRoot = getLiveRoot();
        if (!Files.isDirectory(liveRoot)) {
            LOGGER.debug("Live-session root does not exist: {}", liveRoot);
            return Collections.emptyList();
        }
        
        List<OrphanedSession> orphans = new ArrayList<>();
        
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(liveRoot)) {
            for (Path entry : stream) {
                // Files.isDirectory follows symbolic links, so a link to a directory is also
                // examined.
                if (!Files.isDirectory(entry)) {
                    continue;
                }
                String name = entry.getFileName().toString();
                // Only the prefix is checked; names that do not fully match the pattern are still
                // listed, with a start time of -1.
                if (!name.startsWith(SESSION_DIR_PREFIX)) {
                    continue;
                }
                
                OrphanedSession orphan = examine(entry, minAgeMs);
                if (orphan != null) {
                    orphans.add(orphan);
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Could not scan live-session root {}: {}", liveRoot, e.getMessage());
            // A failure partway through drops every orphan found so far and returns an empty list.
            return Collections.emptyList();
        }
        
        // Longest-idle first.
        orphans.sort((a, b) -> Long.compare(b.ageMs, a.ageMs));
        
        if (!orphans.isEmpty()) {
            LOGGER.info("Found {} orphaned live-session director{}",
                orphans.size(), orphans.size() == 1 ? "y" : "ies");
            for (OrphanedSession o : orphans) {
                LOGGER.debug("  {}", o);
            }
        } else {
            LOGGER.debug("No orphaned live-session directories found in {}", liveRoot);
        }
        
        return orphans;
    }
    
    /**
     * Inspect one candidate directory and return an {@link OrphanedSession}
     * if it qualifies. Returns null if it's too recent or unreadable.
     */
    private static OrphanedSession examine(Path dir, long minAgeMs) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(dir, BasicFileAttributes.class);
            if (!attrs.isDirectory()) {
                return null;
            }
            
            FileTime lastModified = attrs.lastModifiedTime();
            // Uses the directory's own modification time. A time in the future gives a negative
            // age, which is below any non-negative threshold, so such a directory is skipped.
            long ageMs = System.currentTimeMillis() - lastModified.toMillis();
            if (ageMs < minAgeMs) {
                LOGGER.debug("Skipping recent directory (age {}ms < {}ms): {}",
                    ageMs, minAgeMs, dir.getFileName());
                return null;
            }
            
            // Parse the timestamp out of the directory name (may be -1)
            long startedAtMs = parseStartFromName(dir.getFileName().toString());
            
            // Size + WAV count: walk the tree.
            long totalSize = computeSize(dir);
            // Size and count come from two separate walks, so files changing between them can make
            // the two disagree.
            int wavCount = countWavSegments(dir);
            
            return new OrphanedSession(dir, startedAtMs, lastModified, ageMs, totalSize, wavCount);
            
        } catch (IOException e) {
            LOGGER.debug("Could not examine candidate {}: {}", dir, e.getMessage());
            return null;
        }
    }
    
    private static long parseStartFromName(String name) {
        Matcher m = SESSION_DIR_PATTERN.matcher(name);
        if (!m.matches()) {
            return -1;
        }
        try {
            // A digit run too long for a long throws NumberFormatException and is treated as
            // undecodable.
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    private static long computeSize(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk
                .filter(path -> Files.isRegularFile(path))
                .mapToLong(p -> {
                    try {
                        return Files.size(p);
                    } catch (IOException ignore) {
                        // Files that vanish or cannot be read count as zero bytes instead of
                        // failing the scan.
                        return 0;
                    }
                })
                .sum();
        } catch (IOException | UncheckedIOException e) {
            LOGGER.debug("Could not compute size of {}: {}", dir, e.getMessage());
            return 0;
        }
    }
    
    private static int countWavSegments(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Matches ".wav" in any letter case, at any depth in the tree.
            return (int) walk
                .filter(path -> Files.isRegularFile(path))
                .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".wav"))
                .count();
        } catch (IOException | UncheckedIOException e) {
            LOGGER.debug("Could not count WAV segments in {}: {}", dir, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Permanently remove an orphaned session's recording directory
     * and everything in it.
     * 
     * @param session to discard
     * @return true if every entry was deleted; false if the session is null,
     *         the directory could not be walked, or any entry could not be deleted
     */
    public static boolean discard(OrphanedSession session) {
        if (session == null) return false;
        Path dir = session.getDirectory();
        LOGGER.info("Discarding orphaned live-session directory: {}", dir);
        
        // Recursive delete — children before their parents
        try {
            boolean ok = true;
            try (Stream<Path> walk = Files.walk(dir)) {
                // Descending order puts every child before its parent, since a path sorts after
                // any prefix of it: dir/a/b.wav, dir/a, dir.
                List<Path> paths = walk
                    .sorted((a, b) -> b.compareTo(a)) // reverse order: deepest-first
                    .toList();
                for (Path p : paths) {
                    try {
                        // Keeps going after a failure so as much as possible is removed; a parent
                        // whose child survived then fails to delete too.
                        Files.deleteIfExists(p);
                    } catch (IOException e) {
                        LOGGER.warn("Could not delete {}: {}", p, e.getMessage());
                        ok = false;
                    }
                }
            }
            return ok;
        } catch (IOException | UncheckedIOException e) {
            LOGGER.warn("Could not walk {} for discard: {}", dir, e.getMessage());
            return false;
        }
    }
}
