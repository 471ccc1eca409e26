package audiomanager.enterprise;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise licence management: validates, activates and deactivates enterprise licence keys
 * against the licence server named by the system property {@code audiomanager.license.url}, keeps
 * the licence the server accepted, and builds the compliance report. Every licence action is
 * written to the audit log.
 */
public class EnterpriseLicenseManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnterpriseLicenseManager.class);

    /** System property holding the licence server's base address. */
    public static final String LICENSE_URL_PROPERTY = "audiomanager.license.url";

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final Gson gson = new Gson();
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final AuditLogger auditLogger = new AuditLogger();
    private final String machineId = computeMachineId();

    private volatile EnterpriseLicense currentLicense;
    private volatile LicenseStatus lastStatus = LicenseStatus.NOT_ACTIVATED;
    private final List<String> enabledFeatures = new ArrayList<>();
    private final List<String> activeSessions = new ArrayList<>();

    /**
     * Creates a manager holding no licence; only a licence server's acceptance gives it one.
     */
    public EnterpriseLicenseManager() {
        LOGGER.info("EnterpriseLicenseManager initialized (license server: {})",
                serverUrl() != null ? serverUrl() : "not configured");
    }

    // ========== LICENCE SERVER ACTIONS ==========

    /**
     * Asks the licence server whether the key is valid for the organization and user. A key the
     * server accepts becomes the current licence.
     */
    public CompletableFuture<LicenseValidationResult> validateLicense(String licenseKey, String organizationId,
                                                                       String userId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("licenseKey", licenseKey);
        body.put("organizationId", organizationId);
        body.put("userId", userId);
        body.put("machineId", machineId);

        return post("validate", body).thenApply(answer -> {
            LicenseValidationResult result = new LicenseValidationResult();
            result.valid = answer.accepted("valid");
            result.message = answer.message;
            if (result.valid) {
                result.license = acceptLicense(answer, licenseKey, organizationId, userId);
                result.message = result.message != null ? result.message : "✅ License is valid";
            } else {
                lastStatus = answer.status(LicenseStatus.INVALID);
            }
            audit("LICENSE_VALIDATE", userId, licenseKey, result.valid, result.message);
            return result;
        });
    }

    /**
     * Asks the licence server to activate the key on this machine with the given activation code.
     * An activation the server accepts makes the licence current and records this machine's session.
     */
    public CompletableFuture<LicenseActivationResult> activateLicense(String licenseKey, String activationCode) {
        String userId = System.getProperty("user.name");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("licenseKey", licenseKey);
        body.put("activationCode", activationCode);
        body.put("machineId", machineId);
        body.put("userId", userId);

        return post("activate", body).thenApply(answer -> {
            LicenseActivationResult result = new LicenseActivationResult();
            result.success = answer.accepted("success");
            result.message = answer.message;
            if (result.success) {
                result.license = acceptLicense(answer, licenseKey, null, userId);
                synchronized (activeSessions) {
                    if (!activeSessions.contains(machineId)) {
                        activeSessions.add(machineId);
                    }
                }
                result.message = result.message != null ? result.message : "✅ License activated";
            } else {
                lastStatus = answer.status(LicenseStatus.INVALID);
            }
            audit("LICENSE_ACTIVATE", userId, licenseKey, result.success, result.message);
            return result;
        });
    }

    /**
     * Asks the licence server to release this machine's seat. The current licence is dropped only
     * when the server confirms; without a current licence there is nothing to deactivate.
     */
    public CompletableFuture<Boolean> deactivateLicense() {
        EnterpriseLicense license = currentLicense;
        if (license == null) {
            LOGGER.info("No enterprise license to deactivate");
            return CompletableFuture.completedFuture(false);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("licenseKey", license.licenseKey);
        body.put("machineId", machineId);

        return post("deactivate", body).thenApply(answer -> {
            boolean success = answer.accepted("success");
            if (success) {
                currentLicense = null;
                lastStatus = LicenseStatus.NOT_ACTIVATED;
                synchronized (enabledFeatures) {
                    enabledFeatures.clear();
                }
                synchronized (activeSessions) {
                    activeSessions.clear();
                }
            }
            audit("LICENSE_DEACTIVATE", license.userId, license.licenseKey, success, answer.message);
            return success;
        });
    }

    // ========== STATE ==========

    /**
     * Returns the licence a licence server accepted, or null when there is none or it has expired.
     */
    public EnterpriseLicense getCurrentLicense() {
        EnterpriseLicense license = currentLicense;
        if (license != null && license.isExpired()) {
            return null;
        }
        return license;
    }

    /**
     * Returns the status of the current licence (or of the last refusal when there is none).
     */
    public LicenseStatus getLicenseStatus() {
        EnterpriseLicense license = currentLicense;
        if (license == null) {
            return lastStatus;
        }
        return license.isExpired() ? LicenseStatus.EXPIRED : LicenseStatus.ACTIVE;
    }

    /**
     * Returns the features enabled for the current licence.
     */
    public List<String> getEnabledFeatures() {
        synchronized (enabledFeatures) {
            return new ArrayList<>(enabledFeatures);
        }
    }

    /**
     * Enables a feature of the current licence; without a current licence nothing is enabled.
     */
    public void enableFeature(String feature) {
        if (getCurrentLicense() == null) {
            LOGGER.warn("⚠️ Cannot enable '{}': no active enterprise license", feature);
            return;
        }
        synchronized (enabledFeatures) {
            if (!enabledFeatures.contains(feature)) {
                enabledFeatures.add(feature);
            }
        }
    }

    /**
     * Disables a feature of the current licence.
     */
    public void disableFeature(String feature) {
        synchronized (enabledFeatures) {
            enabledFeatures.remove(feature);
        }
    }

    /**
     * Returns the machines holding a seat of the current licence through this manager.
     */
    public List<String> getActiveSessions() {
        synchronized (activeSessions) {
            return new ArrayList<>(activeSessions);
        }
    }

    /**
     * Returns a readable summary of the current licence and the licence server in use.
     */
    public String getLicenseSummary() {
        StringBuilder sb = new StringBuilder();
        EnterpriseLicense license = getCurrentLicense();
        if (license == null) {
            sb.append("No enterprise license active.\n");
            sb.append("Status: ").append(getLicenseStatus().getDisplayName()).append("\n");
        } else {
            sb.append("License Type: ").append(license.getLicenseType().getDisplayName()).append("\n");
            sb.append("Organization: ").append(license.getOrganizationName() != null
                    ? license.getOrganizationName() : license.getOrganizationId()).append("\n");
            sb.append("Seats: ").append(license.getSeatsUsed()).append("/").append(license.getSeatsTotal()).append("\n");
            sb.append("Status: ").append(getLicenseStatus().getDisplayName()).append("\n");
            sb.append("Features: ").append(String.join(", ", getEnabledFeatures())).append("\n");
        }
        String url = serverUrl();
        sb.append("License server: ").append(url != null ? url : "not configured");
        return sb.toString();
    }

    /**
     * Builds the compliance report of the current licence, including the audit log's summary.
     */
    public ComplianceReport generateComplianceReport() {
        ComplianceReport report = new ComplianceReport();
        report.generatedAt = System.currentTimeMillis();
        report.status = getLicenseStatus();
        EnterpriseLicense license = currentLicense;
        if (license != null) {
            report.organizationId = license.organizationId;
            report.licenseType = license.getLicenseType();
            report.seatsUsed = license.seatsUsed;
            report.seatsTotal = license.seatsTotal;
            report.seatsAvailable = Math.max(0, license.seatsTotal - license.seatsUsed);
            report.expiresAt = license.expiresAt;
            report.lastValidated = license.lastValidated;
        }
        report.features = getEnabledFeatures();
        report.activeSessions = getActiveSessions();
        report.auditSummary = auditLogger.getSummary();
        return report;
    }

    /**
     * Writes the queued audit entries and stops the audit logger; called when the program stops.
     */
    public void shutdown() {
        auditLogger.shutdown();
    }

    // ========== HELPERS ==========

    private static String serverUrl() {
        String url = System.getProperty(LICENSE_URL_PROPERTY);
        if (url == null || url.isBlank()) {
            return null;
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * POSTs the JSON body to {url}/{action}; never completes exceptionally: a missing server
     * address or an unreachable server is an answer that refuses.
     */
    private CompletableFuture<ServerAnswer> post(String action, Map<String, Object> body) {
        String url = serverUrl();
        if (url == null) {
            return CompletableFuture.completedFuture(ServerAnswer.refusal(
                    "License server is not configured (set -D" + LICENSE_URL_PROPERTY + ")"));
        }
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url + "/" + action))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException e) {
            return CompletableFuture.completedFuture(ServerAnswer.refusal("Invalid license server address: " + url));
        }
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> ServerAnswer.parse(response.statusCode(), response.body()))
                .exceptionally(ex -> {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    LOGGER.warn("❌ License server {} unreachable: {}", url, cause.toString());
                    return ServerAnswer.refusal("Cannot reach license server: " + cause.getMessage());
                });
    }

    private EnterpriseLicense acceptLicense(ServerAnswer answer, String key, String organizationId, String userId) {
        EnterpriseLicense license = null;
        if (answer.json != null && answer.json.has("license") && answer.json.get("license").isJsonObject()) {
            license = gson.fromJson(answer.json.get("license"), EnterpriseLicense.class);
        }
        if (license == null) {
            license = new EnterpriseLicense();
        }
        license.licenseKey = key;
        if (license.organizationId == null) {
            license.organizationId = organizationId;
        }
        if (license.userId == null) {
            license.userId = userId;
        }
        license.lastValidated = System.currentTimeMillis();
        synchronized (enabledFeatures) {
            enabledFeatures.clear();
            if (license.features != null) {
                enabledFeatures.addAll(license.features);
            }
        }
        currentLicense = license;
        lastStatus = LicenseStatus.ACTIVE;
        LOGGER.info("✅ Enterprise license accepted by the license server: {}", license.getLicenseType());
        return license;
    }

    private void audit(String action, String userId, String licenseKey, boolean success, String message) {
        Map<String, Object> details = new HashMap<>();
        details.put("success", success);
        details.put("message", message);
        details.put("machineId", machineId);
        auditLogger.logLicense(action, userId, licenseKey, details);
        if (!success) {
            LOGGER.warn("❌ {} refused: {}", action, message);
        }
    }

    private static String computeMachineId() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "unknown-host";
        }
        String seed = host + "|" + System.getProperty("user.name") + "|" + System.getProperty("os.name");
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The licence server's answer to one request. */
    private static final class ServerAnswer {
        int statusCode;
        JsonObject json;
        String message;

        static ServerAnswer refusal(String message) {
            ServerAnswer answer = new ServerAnswer();
            answer.message = message;
            return answer;
        }

        static ServerAnswer parse(int statusCode, String body) {
            ServerAnswer answer = new ServerAnswer();
            answer.statusCode = statusCode;
            try {
                JsonElement element = JsonParser.parseString(body == null ? "" : body);
                if (element.isJsonObject()) {
                    answer.json = element.getAsJsonObject();
                }
            } catch (Exception e) {
                LOGGER.debug("License server answer is not JSON: {}", e.getMessage());
            }
            if (answer.json != null && answer.json.has("message") && !answer.json.get("message").isJsonNull()) {
                answer.message = answer.json.get("message").getAsString();
            } else if (statusCode / 100 != 2) {
                answer.message = "License server answered HTTP " + statusCode;
            }
            return answer;
        }

        /** True only for a 2xx answer whose JSON says {@code field: true}. */
        boolean accepted(String field) {
            return statusCode / 100 == 2 && json != null && json.has(field)
                    && json.get(field).isJsonPrimitive() && json.get(field).getAsBoolean();
        }

        LicenseStatus status(LicenseStatus fallback) {
            if (json != null && json.has("status")) {
                try {
                    return LicenseStatus.valueOf(json.get("status").getAsString());
                } catch (Exception e) {
                    return fallback;
                }
            }
            return fallback;
        }
    }

    // ========== NESTED TYPES ==========

    /** Kinds of enterprise licence. */
    public enum LicenseType {
        TRIAL("Enterprise Trial"),
        STANDARD("Enterprise Standard"),
        ENTERPRISE("Enterprise"),
        VOLUME("Volume License");

        private final String displayName;

        LicenseType(String displayName) {
            this.displayName = displayName;
        }

        /** Returns the name shown to the user. */
        public String getDisplayName() {
            return displayName;
        }
    }

    /** Status of the enterprise licence. */
    public enum LicenseStatus {
        ACTIVE("Active"),
        EXPIRED("Expired"),
        INVALID("Invalid"),
        NOT_ACTIVATED("Not Activated");

        private final String displayName;

        LicenseStatus(String displayName) {
            this.displayName = displayName;
        }

        /** Returns the name shown to the user. */
        public String getDisplayName() {
            return displayName;
        }
    }

    /** An enterprise licence as the licence server describes it. */
    public static class EnterpriseLicense {
        private String licenseKey;
        private String organizationId;
        private String organizationName;
        private String userId;
        private LicenseType licenseType;
        private long expiresAt;
        private int seatsUsed;
        private int seatsTotal;
        private long lastValidated;
        private List<String> features;

        /** Returns the licence key. */
        public String getLicenseKey() { return licenseKey; }

        /** Returns the organization id. */
        public String getOrganizationId() { return organizationId; }

        /** Returns the organization name, or null when the server gave none. */
        public String getOrganizationName() { return organizationName; }

        /** Returns the user id the licence was validated for. */
        public String getUserId() { return userId; }

        /** Returns the licence type (ENTERPRISE when the server named none). */
        public LicenseType getLicenseType() { return licenseType != null ? licenseType : LicenseType.ENTERPRISE; }

        /** Returns the expiry time in epoch milliseconds, 0 when it never expires. */
        public long getExpiresAt() { return expiresAt; }

        /** Returns the seats in use. */
        public int getSeatsUsed() { return seatsUsed; }

        /** Returns the seats bought. */
        public int getSeatsTotal() { return seatsTotal; }

        /** Returns when the server last accepted the licence, in epoch milliseconds. */
        public long getLastValidated() { return lastValidated; }

        boolean isExpired() {
            return expiresAt > 0 && expiresAt < System.currentTimeMillis();
        }
    }

    /** Result of a validation. */
    public static class LicenseValidationResult {
        private boolean valid;
        private String message;
        private EnterpriseLicense license;

        /** True when the licence server accepted the key. */
        public boolean isValid() { return valid; }

        /** Returns the server's (or the refusal's) message. */
        public String getMessage() { return message; }

        /** Returns the accepted licence, null when refused. */
        public EnterpriseLicense getLicense() { return license; }
    }

    /** Result of an activation. */
    public static class LicenseActivationResult {
        private boolean success;
        private String message;
        private EnterpriseLicense license;

        /** True when the licence server activated the key. */
        public boolean isSuccess() { return success; }

        /** Returns the server's (or the refusal's) message. */
        public String getMessage() { return message; }

        /** Returns the activated licence, null when refused. */
        public EnterpriseLicense getLicense() { return license; }
    }

    /** Compliance report of the enterprise licence. */
    public static class ComplianceReport {
        /** When the report was made, epoch milliseconds. */
        public long generatedAt;
        /** Organization of the licence, null without one. */
        public String organizationId;
        /** Licence type, null without a licence. */
        public LicenseType licenseType;
        /** Licence status. */
        public LicenseStatus status;
        /** Seats in use. */
        public int seatsUsed;
        /** Seats bought. */
        public int seatsTotal;
        /** Seats still free. */
        public int seatsAvailable;
        /** Expiry, epoch milliseconds; 0 when none. */
        public long expiresAt;
        /** Last acceptance by the server, epoch milliseconds; 0 when never. */
        public long lastValidated;
        /** Enabled features. */
        public List<String> features = new ArrayList<>();
        /** Machines holding a seat. */
        public List<String> activeSessions = new ArrayList<>();
        /** The audit log's summary. */
        public AuditLogger.AuditSummary auditSummary;

        /**
         * True when an active licence is held and no more seats are used than bought.
         */
        public boolean isCompliant() {
            return status == LicenseStatus.ACTIVE && licenseType != null && seatsUsed <= seatsTotal;
        }
    }
}
