/*
 * Records audit events, persists them as JSON Lines files under the user's home directory, and
 * lets callers search, summarize and export them. Every typed log method funnels into log, which
 * builds an entry, masks sensitive detail values, hashes it, queues it and notifies listeners on
 * the caller's thread. A single daemon scheduler thread drains the queue every five seconds and
 * deletes expired files every hour. flush is synchronized because log and shutdown may also call
 * it directly. Search, summary and export read only the files, newest first, so entries still
 * queued are not visible until a flush writes them.
 */
package audiomanager.enterprise;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 감사 로거 - Enterprise 모드용
 * 시스템 작업 감사 로깅
 * 
 * 기능:
 * - 다중 카테고리 로깅
 * - 해시 기반 변조 방지
 * - 로그 로테이션
 * - 다중 포맷 내보내기
 */
public class AuditLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogger.class);
    
    private static final String AUDIT_DIR = "audit_logs";
    private static final String LOG_FILE_PREFIX = "audit_";
    private static final String LOG_FILE_EXTENSION = ".jsonl";
    /**
     * When the day's file is larger than this, the next flush renames it aside and starts a fresh
     * file under the same dated name.
     */
    private static final long MAX_LOG_FILE_SIZE = 100 * 1024 * 1024; // 100 MB
    /**
     * search reads only the 50 most recently modified files; older files stay on disk until
     * retention deletes them.
     */
    private static final int MAX_LOG_FILES = 50;
    /**
     * log triggers a synchronous flush once the queue holds more than half of this, i.e. more than
     * 5000 entries.
     */
    private static final int MAX_QUEUE_SIZE = 10000;
    private static final long FLUSH_INTERVAL_MS = 5000;
    /**
     * Default for retentionDays; at 365 days the cleanup cutoff is 31,536,000,000 ms before now.
     */
    private static final long RETENTION_DAYS = 365;
    /**
     * setLimit clamps every query limit to this value.
     */
    private static final int MAX_SEARCH_RESULTS = 10000;
    
    // 큐 및 실행자
    private final Gson gson;
    /**
     * Resolved once in the constructor; every read, write, rotation and deletion works inside this
     * one directory.
     */
    private final Path auditDir;
    /**
     * Logging threads add entries here without locking, and flush is the only method that removes
     * them.
     */
    private final ConcurrentLinkedQueue<AuditEntry> queue;
    /**
     * Counts entries accepted by log since construction, whether or not they have been written
     * yet, so getSummary's total restarts at zero with each new instance.
     */
    private final AtomicLong entryCount;
    /**
     * A single worker thread means the periodic flush and cleanup tasks never run at the same time
     * as each other.
     */
    private final ScheduledExecutorService executor;
    
    // 설정
    private volatile boolean enabled = true;
    private volatile boolean signingEnabled = false;
    private volatile String signingKey;
    private volatile boolean remoteLoggingEnabled = false;
    private volatile String remoteEndpoint;
    private volatile String remoteApiKey;
    /**
     * Volatile so a value from setRetentionDays is seen by the next hourly cleanup run on the
     * scheduler thread.
     */
    private volatile long retentionDays = RETENTION_DAYS;
    private volatile boolean consoleLoggingEnabled = true;
    
    // 리스너
    private final java.util.List<AuditListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 생성자
     */
    public AuditLogger() {
        // The queue and counter are created before the scheduled tasks start, because the first
        // flush may run on another thread.
        this.queue = new ConcurrentLinkedQueue<>();
        this.entryCount = new AtomicLong(0);
        // One entry per line in the .jsonl files, so no pretty printing.
        this.gson = new GsonBuilder()
                .create();
        
        // For example, a home directory of /home/u gives /home/u/.audiomanager/audit_logs.
        this.auditDir = Paths.get(System.getProperty("user.home"), 
                ".audiomanager", AUDIT_DIR);
        
        try {
            // A failure here is only logged, so construction still succeeds; later flushes and
            // searches then fail with IOException and log that instead.
            Files.createDirectories(auditDir);
        } catch (IOException e) {
            LOGGER.error("Failed to create audit directory", e);
        }
        
        // The thread is a daemon, so it does not keep the JVM alive; shutdown is the way to write
        // out entries still queued.
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "AuditLogger-Flush");
            t.setDaemon(true);
            return t;
        });
        
        // 주기적 플러시 시작
        executor.scheduleAtFixedRate(
                this::flush,
                FLUSH_INTERVAL_MS,
                FLUSH_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );
        
        // 오래된 로그 정리 스케줄
        executor.scheduleAtFixedRate(
                this::cleanupOldLogs,
                1,
                1,
                TimeUnit.HOURS
        );
        
        LOGGER.info("AuditLogger initialized at: {}", auditDir);
    }

    /**
     * 로그 항목 추가
     * 
     * @param category 카테고리
     * @param action 액션
     * @param userId 사용자 ID
     * @param details 상세 정보
     */
    public void log(AuditCategory category, String action, String userId, 
                   Map<String, Object> details) {
        // While disabled, nothing is counted, queued, printed or sent to listeners.
        if (!enabled) {
            return;
        }
        
        AuditEntry entry = new AuditEntry();
        entry.id = java.util.UUID.randomUUID().toString();
        entry.timestamp = System.currentTimeMillis();
        entry.category = category;
        entry.action = action;
        entry.userId = userId;
        // A new random UUID is drawn on every call, so each entry gets a different sessionId.
        entry.sessionId = getSessionId();
        entry.ipAddress = getClientIp();
        entry.userAgent = getUserAgent();
        // The masked copy replaces the caller's map, so the hash, file, listeners and console all
        // see only masked values.
        entry.details = maskSensitiveData(details);
        // The hash is computed last because it reads id, timestamp, category, action, userId and
        // details, which must already be set.
        entry.hash = computeHash(entry);
        
        queue.offer(entry);
        entryCount.incrementAndGet();
        
        // 리스너 알림
        notifyListeners(entry);
        
        // 큐 크기 제한
        if (queue.size() > MAX_QUEUE_SIZE / 2) {
            // This flush runs on the caller's thread and writes at most 1000 entries, so a queue
            // well above 5000 shrinks over several calls.
            flush();
        }
        
        // 콘솔 로그
        if (consoleLoggingEnabled) {
            // Prints entry.details, which holds the masked copy rather than the caller's map.
            LOGGER.info("AUDIT: {} | {} | {} | {}", 
                    category.name(), action, userId, entry.details);
        }
    }

    /**
     * 보안 로그
     */
    public void logSecurity(String action, String userId, boolean success,
                           Map<String, Object> details) {
        // The caller's map is copied (it may be read-only) before the "success" key is added.
        details = details == null ? new HashMap<>() : new HashMap<>(details);
        // The flag is stored as a Boolean under "success", so it can be matched later through a
        // details filter.
        details.put("success", success);
        
        log(AuditCategory.SECURITY, action, userId, details);
    }

    /**
     * 라이선스 로그
     */
    public void logLicense(String action, String userId, String licenseKey,
                          Map<String, Object> details) {
        // Unlike logSecurity, a non-null map is modified in place, so the caller's own map gains
        // the licenseKey entry.
        if (details == null) {
            details = new HashMap<>();
        }
        // A key ABCD1234WXYZ becomes ABCD***WXYZ here. Because the name "licenseKey" contains
        // "key", maskSensitiveData then shortens that 11-character value to AB***.
        details.put("licenseKey", maskLicenseKey(licenseKey));
        
        log(AuditCategory.LICENSE, action, userId, details);
    }

    /**
     * 처리 로그
     */
    public void logProcessing(String action, String userId, String filePath,
                             Map<String, Object> details) {
        if (details == null) {
            details = new HashMap<>();
        }
        // Only the last path element is kept, so a null path is stored as a null value under
        // "filePath".
        details.put("filePath", maskFilePath(filePath));
        
        log(AuditCategory.PROCESSING, action, userId, details);
    }

    /**
     * 사용자 작업 로그
     */
    public void logUserAction(String action, String userId, Map<String, Object> details) {
        log(AuditCategory.USER, action, userId, details);
    }

    /**
     * 시스템 이벤트 로그
     */
    public void logSystem(String action, Map<String, Object> details) {
        // The user id is the literal "SYSTEM", so getByUser("SYSTEM") returns these entries.
        log(AuditCategory.SYSTEM, action, "SYSTEM", details);
    }

    /**
     * 감사 기록 로그
     */
    public void logCompliance(String action, String userId, Map<String, Object> details) {
        log(AuditCategory.COMPLIANCE, action, userId, details);
    }

    /**
     * 관리자 작업 로그
     */
    public void logAdmin(String action, String userId, Map<String, Object> details) {
        log(AuditCategory.ADMIN, action, userId, details);
    }

    /**
     * 로그 검색
     */
    public java.util.List<AuditEntry> search(AuditQuery query) {
        // Files are scanned newest first, line by line, and the scan stops once results reach
        // query.getLimit(); a limit of zero or less returns an empty list at once.
        java.util.List<AuditEntry> results = new java.util.ArrayList<>();
        
        try {
            java.util.List<Path> logFiles = getLogFiles();
            if (logFiles.isEmpty()) {
                return results;
            }
            
            for (Path file : logFiles) {
                // Checked before opening each file, so no further files are opened once the limit
                // is reached.
                if (results.size() >= query.getLimit()) {
                    return results;
                }
                
                try (java.io.BufferedReader reader = Files.newBufferedReader(
                        file, java.nio.charset.StandardCharsets.UTF_8)) {
                    
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (results.size() >= query.getLimit()) {
                            break;
                        }
                        
                        try {
                            // Each line is parsed on its own, so one corrupt line is skipped
                            // without losing the rest of the file.
                            AuditEntry entry = gson.fromJson(line, AuditEntry.class);
                            if (matchesQuery(entry, query)) {
                                results.add(entry);
                            }
                        } catch (Exception e) {
                            // Parse and match failures, including a stored entry with a null
                            // action when an action filter is set, are logged at debug level and
                            // the line is skipped.
                            LOGGER.debug("Failed to parse audit entry: {}", e.getMessage());
                        }
                    }
                }
            }
            
        } catch (IOException e) {
            // An I/O failure while listing or reading returns whatever matched before the failure.
            LOGGER.error("Failed to search audit logs", e);
        }
        
        return results;
    }

    /**
     * 사용자별 로그 조회
     */
    public java.util.List<AuditEntry> getByUser(String userId, int limit) {
        AuditQuery query = new AuditQuery();
        query.setUserId(userId);
        query.setLimit(limit);
        return search(query);
    }

    /**
     * 카테고리별 로그 조회
     */
    public java.util.List<AuditEntry> getByCategory(AuditCategory category, int limit) {
        AuditQuery query = new AuditQuery();
        query.setCategory(category);
        query.setLimit(limit);
        return search(query);
    }

    /**
     * 날짜 범위별 로그 조회
     */
    public java.util.List<AuditEntry> getByDateRange(long from, long to, int limit) {
        AuditQuery query = new AuditQuery();
        query.setFrom(from);
        query.setTo(to);
        query.setLimit(limit);
        return search(query);
    }

    /**
     * 로그 통계 조회
     */
    public AuditSummary getSummary() {
        AuditSummary summary = new AuditSummary();
        // Taken from the in-memory counter, not from the files, so it can differ from what the
        // files hold.
        summary.totalEntries = entryCount.get();
        
        // 카테고리별 카운트
        Map<AuditCategory, Long> counts = new HashMap<>();
        // Runs one full search per category, each capped at 1000 results, so a category with more
        // entries still reports 1000. With seven categories plus the 24-hour query, this makes
        // eight scans of the files.
        for (AuditCategory category : AuditCategory.values()) {
            AuditQuery query = new AuditQuery();
            query.setCategory(category);
            query.setLimit(1000);
            java.util.List<AuditEntry> entries = search(query);
            counts.put(category, (long) entries.size());
        }
        summary.byCategory = counts;
        
        // 최근 24시간 활동
        long dayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
        // The window starts 86,400,000 ms before now; no upper bound is set because to stays 0.
        AuditQuery dayQuery = new AuditQuery();
        dayQuery.setFrom(dayAgo);
        dayQuery.setLimit(1000);
        summary.last24Hours = search(dayQuery).size();
        
        return summary;
    }

    /**
     * 로그 내보내기
     */
    public boolean export(AuditQuery query, ExportFormat format, String outputPath) {
        try {
            // The query's limit also caps the export, e.g. at most 1000 entries if the limit was
            // never set.
            java.util.List<AuditEntry> entries = search(query);
            // Returns false without creating or touching the output file.
            if (entries.isEmpty()) {
                LOGGER.warn("No entries to export");
                return false;
            }
            
            Path path = Paths.get(outputPath);
            // getParent is null for a bare file name, so the file is then written relative to the
            // working directory.
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            
            // Each writer replaces an existing file at the path rather than appending to it.
            switch (format) {
                case JSONL:
                    exportJsonl(entries, path);
                    break;
                case JSON:
                    exportJson(entries, path);
                    break;
                case CSV:
                    exportCsv(entries, path);
                    break;
                case HTML:
                    exportHtml(entries, path);
                    break;
                case XML:
                    exportXml(entries, path);
                    break;
                default:
                    // Not an IOException, so this exception leaves the method instead of being
                    // turned into false.
                    throw new UnsupportedOperationException("Unsupported format: " + format);
            }
            
            LOGGER.info("Exported {} audit entries to: {}", entries.size(), outputPath);
            return true;
            
        } catch (IOException e) {
            LOGGER.error("Failed to export audit logs", e);
            return false;
        }
    }

    /**
     * 내보내기 형식
     */
    public enum ExportFormat {
        JSONL,  // JSON Lines
        JSON,   // Single JSON array
        CSV,
        HTML,
        XML
    }

    /**
     * 로깅 활성화
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        LOGGER.info("Audit logging {}", enabled ? "enabled" : "disabled");
    }

    /**
     * 해시 기반 서명 활성화
     */
    public void enableSigning(String key) {
        this.signingEnabled = true;
        this.signingKey = key;
        LOGGER.info("Audit signing enabled");
    }

    /**
     * 해시 기반 서명 비활성화
     */
    public void disableSigning() {
        this.signingEnabled = false;
        this.signingKey = null;
        LOGGER.info("Audit signing disabled");
    }

    /**
     * 원격 로깅 활성화
     */
    public void enableRemoteLogging(String endpoint, String apiKey) {
        this.remoteLoggingEnabled = true;
        this.remoteEndpoint = endpoint;
        this.remoteApiKey = apiKey;
        LOGGER.info("Remote audit logging enabled: {}", endpoint);
    }

    /**
     * 원격 로깅 비활성화
     */
    public void disableRemoteLogging() {
        this.remoteLoggingEnabled = false;
        this.remoteEndpoint = null;
        this.remoteApiKey = null;
        LOGGER.info("Remote audit logging disabled");
    }

    /**
     * 보관 기간 설정
     */
    public void setRetentionDays(int days) {
        this.retentionDays = days;
        LOGGER.info("Audit retention set to {} days", days);
    }

    /**
     * 콘솔 로깅 설정
     */
    public void setConsoleLoggingEnabled(boolean enabled) {
        this.consoleLoggingEnabled = enabled;
        LOGGER.info("Console audit logging {}", enabled ? "enabled" : "disabled");
    }

    /**
     * 리스너 추가
     */
    public void addListener(AuditListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * 리스너 제거
     */
    public void removeListener(AuditListener listener) {
        listeners.remove(listener);
    }

    /**
     * 큐 플러시
     */
    private synchronized void flush() {
        // Returns early so the periodic task opens no file when nothing is queued.
        if (queue.isEmpty()) {
            return;
        }
        
        try {
            Path logFile = getCurrentLogFile();
            // Computed before the size check because rotation can change whether the dated file
            // exists.
            boolean isNewFile = !Files.exists(logFile);
            
            // 로그 파일 크기 체크
            if (Files.exists(logFile) && Files.size(logFile) > MAX_LOG_FILE_SIZE) {
                // Rotation renames the dated file aside, so the same dated name becomes free and
                // the batch goes into a new, empty file.
                rotateLogFile();
                logFile = getCurrentLogFile();
                isNewFile = true;
            }
            
            // CREATE_NEW makes the open fail with an IOException if the file appeared after the
            // exists check, instead of silently appending to it.
            try (BufferedWriter writer = Files.newBufferedWriter(
                    logFile, 
                    java.nio.charset.StandardCharsets.UTF_8,
                    isNewFile ? StandardOpenOption.CREATE_NEW : StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE)) {
                
                AuditEntry entry;
                int count = 0;
                // At most 1000 entries per call; anything left waits for the next periodic or
                // threshold-triggered flush.
                while (count < 1000 && (entry = queue.poll()) != null) {
                    String json = gson.toJson(entry);
                    writer.write(json);
                    writer.newLine();
                    count++;
                }
            }
            
        } catch (IOException e) {
            LOGGER.error("Failed to flush audit log", e);
        }
    }

    /**
     * 현재 로그 파일 경로 획득
     */
    private Path getCurrentLogFile() {
        // Uses the local date, so the file name changes at local midnight and each calendar day
        // gets its own file.
        String date = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        return auditDir.resolve(LOG_FILE_PREFIX + date + LOG_FILE_EXTENSION);
    }

    /**
     * 로그 파일 로테이션
     */
    private void rotateLogFile() throws IOException {
        Path current = getCurrentLogFile();
        if (!Files.exists(current)) {
            return;
        }
        
        // The millisecond name still ends in .jsonl, so rotated files remain visible to search and
        // cleanup.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Path rotated = auditDir.resolve(LOG_FILE_PREFIX + timestamp + LOG_FILE_EXTENSION);
        
        Files.move(current, rotated);
    }

    /**
     * 로그 파일 목록 조회
     */
    private java.util.List<Path> getLogFiles() throws IOException {
        java.util.List<Path> files;
        try (java.util.stream.Stream<Path> list = Files.list(auditDir)) {
            // Only .jsonl files count, sorted by last-modified time with the newest first.
            files = list
                .filter(p -> p.toString().endsWith(LOG_FILE_EXTENSION))
                .sorted((a, b) -> {
                    // A file whose modification time cannot be read compares as equal, so it keeps
                    // an arbitrary place in the order rather than stopping the listing.
                    try {
                        return Long.compare(
                                Files.getLastModifiedTime(b).toMillis(),
                                Files.getLastModifiedTime(a).toMillis()
                        );
                    } catch (IOException e) {
                        return 0;
                    }
                })
                .collect(Collectors.toList());
        }
        
        // 최대 개수 제한
        if (files.size() > MAX_LOG_FILES) {
            // Drops the oldest files beyond the 50 most recent; search never reads them.
            files = files.subList(0, MAX_LOG_FILES);
        }
        
        return files;
    }

    /**
     * 오래된 로그 정리
     */
    private void cleanupOldLogs() {
        try {
            // retentionDays is a long, so the product is computed in long arithmetic; with 365
            // days the cutoff is 31,536,000,000 ms before now.
            long cutoff = System.currentTimeMillis() - 
                    (retentionDays * 24 * 60 * 60 * 1000);
            
            try (java.util.stream.Stream<Path> files = Files.list(auditDir)) {
                files
                    .filter(p -> p.toString().endsWith(LOG_FILE_EXTENSION))
                    .forEach(p -> {
                        try {
                            // Age is judged by last-modified time, so a file that is still being
                            // appended to is kept even if it was created long ago.
                            if (Files.getLastModifiedTime(p).toMillis() < cutoff) {
                                Files.delete(p);
                                LOGGER.debug("Deleted old audit log: {}", p);
                            }
                        } catch (IOException e) {
                            LOGGER.warn("Failed to delete old audit log: {}", e.getMessage());
                        }
                    });
            }
        } catch (IOException e) {
            LOGGER.error("Failed to cleanup old logs", e);
        }
    }

    /**
     * 쿼리 매칭
     */
    private boolean matchesQuery(AuditEntry entry, AuditQuery query) {
        // Every criterion that is set must hold. A null, zero or empty value leaves that criterion
        // unchecked.
        if (query.getCategory() != null && entry.category != query.getCategory()) {
            return false;
        }
        if (query.getUserId() != null && !query.getUserId().equals(entry.userId)) {
            return false;
        }
        // Action is a case-sensitive substring match, so the query "LOG" matches "LOGIN" but not
        // "login".
        if (query.getAction() != null && !entry.action.contains(query.getAction())) {
            return false;
        }
        // Both bounds are inclusive, and a bound of 0 means the range is open on that side.
        if (query.getFrom() > 0 && entry.timestamp < query.getFrom()) {
            return false;
        }
        if (query.getTo() > 0 && entry.timestamp > query.getTo()) {
            return false;
        }
        
        // 키워드 검색 (toString 결과 기준)
        if (query.getKeyword() != null && !query.getKeyword().isEmpty()) {
            // The keyword is compared without case against toString, which holds only id,
            // category, action, userId and timestamp, so detail values cannot be found this way.
            String keyword = query.getKeyword().toLowerCase();
            String entryString = entry.toString().toLowerCase();
            if (!entryString.contains(keyword)) {
                return false;
            }
        }
        
        // 상세 정보 필터
        if (query.getDetailsFilter() != null && !query.getDetailsFilter().isEmpty()) {
            for (Map.Entry<String, Object> filter : query.getDetailsFilter().entrySet()) {
                // Each filter key must be present and have the same string form as the filter
                // value; a missing key fails the match.
                Object value = entry.details.get(filter.getKey());
                if (value == null || !value.toString().equals(filter.getValue().toString())) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * 해시 계산
     */
    private String computeHash(AuditEntry entry) {
        try {
            // The fields are joined with no separator, and details contribute their Map.toString
            // form, whose order follows the HashMap.
            String data = entry.id + entry.timestamp + entry.category + 
                         entry.action + entry.userId + entry.details;
            java.security.MessageDigest digest = 
                    java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // A SHA-256 digest is 32 bytes, which encodes to a 44-character Base64 string.
            return java.util.Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            LOGGER.warn("Failed to compute hash", e);
            // If hashing fails, the hash holds a random UUID, so it then matches no content.
            return java.util.UUID.randomUUID().toString();
        }
    }

    /**
     * 민감 데이터 마스킹
     */
    private Map<String, Object> maskSensitiveData(Map<String, Object> details) {
        if (details == null) {
            return new HashMap<>();
        }
        
        // Works on a copy, so the caller's map is never changed; only top-level values are masked,
        // not values inside nested maps.
        Map<String, Object> masked = new HashMap<>(details);
        String[] sensitiveKeys = {"password", "token", "key", "secret", 
                                 "credit", "ssn", "email"};
        
        // Key names are matched in lower case against each fragment. For example, "apiKey"
        // contains "key", so "abcdef" becomes "ab***" and "1234" becomes "***".
        for (String key : sensitiveKeys) {
            for (Map.Entry<String, Object> entry : masked.entrySet()) {
                if (entry.getKey().toLowerCase().contains(key) && entry.getValue() != null) {
                    String value = entry.getValue().toString();
                    // Values longer than four characters keep their first two characters; shorter
                    // values are fully replaced.
                    if (value.length() > 4) {
                        entry.setValue(value.substring(0, 2) + "***");
                    } else {
                        entry.setValue("***");
                    }
                }
            }
        }
        
        return masked;
    }

    /**
     * 라이선스 키 마스킹
     */
    private String maskLicenseKey(String key) {
        // Keys shorter than eight characters are fully hidden, so the first four and last four
        // characters shown for longer keys never overlap.
        if (key == null || key.length() < 8) {
            return "***";
        }
        return key.substring(0, 4) + "***" + key.substring(key.length() - 4);
    }

    /**
     * 파일 경로 마스킹
     */
    private String maskFilePath(String path) {
        if (path == null) {
            return null;
        }
        // Keeps only the last path element, e.g. "/home/u/song.wav" gives "song.wav".
        File file = new File(path);
        return file.getName();
    }

    /**
     * 세션 ID 획득 (시뮬레이션)
     */
    private String getSessionId() {
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * 클라이언트 IP 획득 (시뮬레이션)
     */
    private String getClientIp() {
        // Always the loopback literal, whatever the actual caller is.
        return "127.0.0.1";
    }

    /**
     * User-Agent 획득 (시뮬레이션)
     */
    private String getUserAgent() {
        // The two system properties are joined with a single space.
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    /**
     * 리스너 알림
     */
    private void notifyListeners(AuditEntry entry) {
        // The copy-on-write list iterates over a snapshot, so listeners may be added or removed
        // during notification. Each listener's exception is logged without stopping the others.
        for (AuditListener listener : listeners) {
            try {
                listener.onAuditEntry(entry);
            } catch (Exception e) {
                LOGGER.warn("Audit listener error", e);
            }
        }
    }

    /**
     * JSONL 내보내기
     */
    private void exportJsonl(java.util.List<AuditEntry> entries, Path path) throws IOException {
        // The default open options create or truncate the file, so an earlier export at the same
        // path is replaced.
        try (BufferedWriter writer = Files.newBufferedWriter(path, 
                java.nio.charset.StandardCharsets.UTF_8)) {
            for (AuditEntry entry : entries) {
                writer.write(gson.toJson(entry));
                writer.newLine();
            }
        }
    }

    /**
     * JSON 내보내기
     */
    private void exportJson(java.util.List<AuditEntry> entries, Path path) throws IOException {
        // The whole array is built in memory as one string before it is written.
        String json = gson.toJson(entries);
        Files.writeString(path, json, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * CSV 내보내기
     */
    private void exportCsv(java.util.List<AuditEntry> entries, Path path) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, 
                java.nio.charset.StandardCharsets.UTF_8)) {
            
            // 헤더
            writer.write("ID,Timestamp,Category,Action,UserId,Details");
            writer.newLine();
            
            // 데이터
            for (AuditEntry entry : entries) {
                // The details JSON contains quotes and commas, so escapeCsv wraps it: {"a":1} is
                // written as "{""a"":1}".
                String details = entry.details != null ? 
                        gson.toJson(entry.details) : "";
                // id, timestamp and category are written unescaped; a UUID, a number and an enum
                // name contain no comma, quote or line break.
                writer.write(String.format("%s,%d,%s,%s,%s,%s",
                        entry.id, entry.timestamp, entry.category, escapeCsv(entry.action), 
                        escapeCsv(entry.userId), escapeCsv(details)));
                writer.newLine();
            }
        }
    }

    /**
     * HTML 내보내기
     */
    private void exportHtml(java.util.List<AuditEntry> entries, Path path) throws IOException {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head>");
        html.append("<title>Audit Log Export</title>");
        html.append("<style>");
        html.append("body { font-family: Arial, sans-serif; margin: 20px; }");
        html.append("table { border-collapse: collapse; width: 100%; }");
        html.append("th, td { border: 1px solid #ddd; padding: 8px; text-align: left; }");
        html.append("th { background-color: #4CAF50; color: white; }");
        html.append("tr:nth-child(even) { background-color: #f2f2f2; }");
        html.append("</style></head><body>");
        html.append("<h1>Audit Log Export</h1>");
        html.append("<p>Generated: ").append(new Date()).append("</p>");
        html.append("<p>Total entries: ").append(entries.size()).append("</p>");
        html.append("<table>");
        html.append("<tr><th>ID</th><th>Timestamp</th><th>Category</th><th>Action</th><th>User</th><th>Details</th></tr>");
        
        for (AuditEntry entry : entries) {
            // Formatted in the system default time zone, so the same export can show different
            // times on different machines.
            String timestamp = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(entry.timestamp), 
                    ZoneId.systemDefault()
                    ).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            
            html.append("<tr>");
            // Shows only the first eight characters of the id, i.e. the first group of a UUID.
            html.append("<td>").append(entry.id.substring(0, 8)).append("</td>");
            html.append("<td>").append(timestamp).append("</td>");
            html.append("<td>").append(entry.category).append("</td>");
            html.append("<td>").append(escapeXml(entry.action)).append("</td>");
            html.append("<td>").append(escapeXml(entry.userId)).append("</td>");
            html.append("<td>").append(entry.details != null ? 
                    escapeXml(gson.toJson(entry.details)) : "").append("</td>");
            html.append("</tr>");
        }
        
        html.append("</table></body></html>");
        
        Files.writeString(path, html.toString(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * XML 내보내기
     */
    private void exportXml(java.util.List<AuditEntry> entries, Path path) throws IOException {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<auditLog>\n");
        xml.append("  <generated>").append(new Date()).append("</generated>\n");
        xml.append("  <count>").append(entries.size()).append("</count>\n");
        xml.append("  <entries>\n");
        
        for (AuditEntry entry : entries) {
            xml.append("    <entry>\n");
            xml.append("      <id>").append(entry.id).append("</id>\n");
            xml.append("      <timestamp>").append(entry.timestamp).append("</timestamp>\n");
            xml.append("      <category>").append(entry.category).append("</category>\n");
            xml.append("      <action>").append(escapeXml(entry.action)).append("</action>\n");
            xml.append("      <userId>").append(escapeXml(entry.userId)).append("</userId>\n");
            // The details element is left out entirely when the map is null.
            if (entry.details != null) {
                xml.append("      <details>").append(escapeXml(gson.toJson(entry.details))).append("</details>\n");
            }
            xml.append("    </entry>\n");
        }
        
        xml.append("  </entries>\n");
        xml.append("</auditLog>");
        
        Files.writeString(path, xml.toString(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * CSV 이스케이프: a field holding a comma, quote or line break is quoted, its quotes doubled
     */
    private String escapeCsv(String text) {
        // (?s) lets the dot match line breaks, so a value containing a newline is also quoted. A
        // null value becomes the text "null", because String.valueOf receives it as an Object.
        if (text == null || !text.matches("(?s).*[\",\r\n].*")) {
            return String.valueOf(text);
        }
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /**
     * XML 이스케이프
     */
    private String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first; otherwise the ampersands added by the later
        // replacements would be escaped again, turning "<" into "&amp;lt;".
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&apos;");
    }

    /**
     * 감사 카테고리
     */
    public enum AuditCategory {
        SECURITY,
        LICENSE,
        PROCESSING,
        USER,
        SYSTEM,
        COMPLIANCE,
        ADMIN
    }

    /**
     * 감사 항목
     */
    public static class AuditEntry {
        public String id;
        public long timestamp;
        public AuditCategory category;
        public String action;
        public String userId;
        public String sessionId;
        public String ipAddress;
        public String userAgent;
        /**
         * Starts as an empty map; parsing a stored line overwrites it with whatever the JSON
         * holds.
         */
        public Map<String, Object> details = new HashMap<>();
        public String hash;
        
        @Override
        public String toString() {
            // search relies on this text for keyword matching, so adding fields here widens what a
            // keyword can match.
            return String.format("AuditEntry{id=%s, category=%s, action=%s, userId=%s, timestamp=%d}",
                    id, category, action, userId, timestamp);
        }
    }

    /**
     * 검색 쿼리
     */
    public static class AuditQuery {
        private AuditCategory category;
        private String userId;
        private String action;
        /**
         * 0 leaves the lower time bound open.
         */
        private long from;
        /**
         * 0 leaves the upper time bound open.
         */
        private long to;
        private String keyword;
        private Map<String, Object> detailsFilter = new HashMap<>();
        /**
         * The default is assigned directly, not through setLimit; every value passed to setLimit
         * is clamped.
         */
        private int limit = 1000;
        
        // Getters and setters
        public AuditCategory getCategory() { return category; }
        public void setCategory(AuditCategory category) { this.category = category; }
        
        public String getUserId() { return userId; }
        public void setUserId(String userId) { this.userId = userId; }
        
        public String getAction() { return action; }
        public void setAction(String action) { this.action = action; }
        
        public long getFrom() { return from; }
        public void setFrom(long from) { this.from = from; }
        
        public long getTo() { return to; }
        public void setTo(long to) { this.to = to; }
        
        public String getKeyword() { return keyword; }
        public void setKeyword(String keyword) { this.keyword = keyword; }
        
        public Map<String, Object> getDetailsFilter() { return detailsFilter; }
        public void setDetailsFilter(Map<String, Object> detailsFilter) { this.detailsFilter = detailsFilter; }
        
        public int getLimit() { return limit; }
        /**
         * Clamped to MAX_SEARCH_RESULTS, e.g. setLimit(50000) stores 10000. Zero and negative
         * values are kept and make search return nothing.
         */
        public void setLimit(int limit) { this.limit = Math.min(limit, MAX_SEARCH_RESULTS); }
    }

    /**
     * 감사 요약
     */
    public static class AuditSummary {
        public long totalEntries;
        /**
         * Maps each category to its match count, which getSummary caps at 1000.
         */
        public Map<AuditCategory, Long> byCategory = new HashMap<>();
        public long last24Hours;
        
        @Override
        public String toString() {
            // categories is the number of map keys, not a count of entries.
            return String.format("AuditSummary{total=%d, last24h=%d, categories=%d}",
                    totalEntries, last24Hours, byCategory.size());
        }
    }

    /**
     * 감사 리스너
     */
    public interface AuditListener {
        /**
         * Called on the thread that called log, after the entry is queued and usually before it is
         * written to a file.
         */
        void onAuditEntry(AuditEntry entry);
    }

    /**
     * 워크스페이스 이벤트 로그
     */
    public void logWorkspace(String action, String userId, String workspaceId,
            Map<String, Object> details) {
        // Copies the caller's map first, so it is not modified and a read-only map is accepted.
        details = details == null ? new HashMap<>() : new HashMap<>(details);
        details.put("workspaceId", workspaceId);
        // Workspace events are recorded under the ADMIN category, so getByCategory(ADMIN) also
        // returns them.
        log(AuditCategory.ADMIN, action, userId, details);
    }

    /**
     * 종료
     */
    public void shutdown() {
        LOGGER.info("Shutting down AuditLogger");
        
        // 마지막 플러시: one flush writes at most 1000 entries, so it runs once per 1000 queued
        for (int left = queue.size(); left > 0; left -= 1000) {
            // For example, 2500 queued entries give three flushes of up to 1000, 1000 and 500
            // entries.
            flush();
        }
        
        // The scheduler is stopped only after the queue has been drained; a periodic flush still
        // running is given up to 10 seconds to finish.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
        
        LOGGER.info("AuditLogger shutdown complete. Total entries: {}", entryCount.get());
    }
}
