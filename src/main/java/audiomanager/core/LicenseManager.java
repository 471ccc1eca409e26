package audiomanager.core;

import audiomanager.Studio;
import audiomanager.constants.AppConstants;
import audiomanager.enterprise.EnterpriseLicenseManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages license status and feature limits for dual-license model.
 * Free version: Single file mode, 100MB limit, limited features
 * Pro version: Batch processing, 750MB limit, all performance features
 * Enterprise version: Team features, volume licensing, SSO, audit logging
 */
public class LicenseManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseManager.class);

    // Free version limits
    private static final int FREE_MAX_FILE_SIZE_MB = 100;
    private static final int FREE_MAX_BATCH_FILES = 1;
    private static final int FREE_MAX_PARALLEL_FILES = 1;

    // Pro version limits
    public static final int PRO_MAX_FILE_SIZE_MB = 750;
    private static final int PRO_MAX_PARALLEL_FILES = 8;

    // RSA Public Key for license verification
    // This key is embedded in the application to verify license signatures
    private static final String PUBLIC_KEY_PEM =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7IRk0vuUWhz6ze9XiFsl\n" +
        "UpAIIm9t1DoEFxT2ALE5Ru7EwUgtt1kr0rzMwTttp9RzIntwwYOe6L4dcI77WqgT\n" +
        "5+upY/yZ6zQpKsvexY67FiQdrSujDv+tpBebW8feBxDqcH+U5ZmEgSSMspWc8w4A\n" +
        "REEeJTB6VGdtEkLi9r0JWGZg0Qvaq5d+CvfphlGG7wQyC6mGeyf9jImE4h4AR0i9\n" +
        "SNdc3txjH46xtqIfpNuSfJ85Q+RhLKMX7QQgnlSOnYuJQTN5i2TpeaB5UBusAHlf\n" +
        "NizZzZwSfRkJt2t5+1j4cIsVgDgbvvCEg2Cdf3HtAH0iLQ6UWW86OlAqrjklyvMX\n" +
        "qQIDAQAB";

    // Enterprise license manager integration
    private EnterpriseLicenseManager enterpriseLicenseManager;

    private static LicenseManager instance;
    private boolean isPro = false;
    private String licenseKey = null;
    private boolean enterpriseValidated = false;

    // Cached public key for performance
    private PublicKey cachedPublicKey = null;

    private LicenseManager() {
        // Initialize enterprise license manager if available
        try {
            Studio studio = Studio.getInstance();
            if (studio != null) {
                this.enterpriseLicenseManager = studio.getEnterpriseLicenseManager();
                if (this.enterpriseLicenseManager != null) {
                    LOGGER.info("EnterpriseLicenseManager integrated successfully");
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Could not initialize EnterpriseLicenseManager: {}", e.getMessage());
        }

        // Load and cache the RSA public key at startup
        loadPublicKey();
    }

    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Returns true if running Pro version
     */
    public boolean isPro() {
        return isPro;
    }

    /**
     * Returns true if a license key is configured
     */
    public boolean hasLicense() {
        return licenseKey != null && !licenseKey.isEmpty();
    }

    /**
     * Returns maximum file size in MB allowed for current license
     */
    public int getMaxFileSizeMB() {
        // Enterprise license overrides
        if (enterpriseLicenseManager != null && enterpriseLicenseManager.getCurrentLicense() != null) {
            return 750; // Use Pro limits for enterprise for consistency
        }
        return isPro ? PRO_MAX_FILE_SIZE_MB : FREE_MAX_FILE_SIZE_MB;
    }

    /**
     * Returns maximum files allowed in one batch
     */
    public int getMaxBatchFiles() {
        // Enterprise license overrides - unlimited
        if (enterpriseLicenseManager != null && enterpriseLicenseManager.getCurrentLicense() != null) {
            return Integer.MAX_VALUE;
        }
        return isPro ? Integer.MAX_VALUE : FREE_MAX_BATCH_FILES;
    }

    /**
     * Returns maximum parallel file processing threads
     */
    public int getMaxParallelFiles() {
        // Enterprise license overrides - more parallel threads
        if (enterpriseLicenseManager != null && enterpriseLicenseManager.getCurrentLicense() != null) {
            return Math.max(PRO_MAX_PARALLEL_FILES, 16);
        }
        return isPro ? PRO_MAX_PARALLEL_FILES : FREE_MAX_PARALLEL_FILES;
    }

    /**
     * Returns allowed live audio chunk sizes based on license.
     * Free and Pro/Enterprise use separate sets of sizes.
     */
    public int[] getAllowedLiveChunkSizes() {
        if (!isPro && (enterpriseLicenseManager == null || enterpriseLicenseManager.getCurrentLicense() == null)) {
            return AppConstants.LIVE_FREE_CHUNK_SIZES.clone();
        }
        return AppConstants.LIVE_PRO_CHUNK_SIZES.clone();
    }

    /**
     * Returns true if more than one live chunk size is available to choose from
     */
    public boolean canChooseLiveChunkSize() {
        return getAllowedLiveChunkSizes().length > 1;
    }

    /**
     * Checks if a file size is within the allowed limit
     */
    public boolean canProcessFile(long fileSizeBytes) {
        long sizeMB = fileSizeBytes / (1024 * 1024);
        return sizeMB <= getMaxFileSizeMB();
    }

    /**
     * Checks if batch can be added (file count check)
     */
    public boolean canAddToBatch(int currentBatchSize) {
        // Enterprise licenses have unlimited batch size
        if (isPro || (enterpriseLicenseManager != null && enterpriseLicenseManager.getCurrentLicense() != null)) {
            return true;
        }
        return currentBatchSize < FREE_MAX_BATCH_FILES;
    }

    /**
     * Activates the Pro license with the given key
     * Validates cryptographically signed license keys (RSA-2048)
     * Also tries enterprise license validation if enabled
     */
    public boolean activateLicense(String key) {
        // First try enterprise license if manager available
        if (tryEnterpriseActivation(key)) {
            return true;
        }

        // Fall back to standard Pro license validation
        if (validateLicenseKey(key)) {
            this.licenseKey = key;
            this.isPro = true;
            saveLicenseToDisk(key);
            LOGGER.info("✅ Pro license activated successfully");
            return true;
        }

        LOGGER.warn("❌ Invalid license key");
        return false;
    }

    /**
     * Tries enterprise license activation
     */
    private boolean tryEnterpriseActivation(String key) {
        if (enterpriseLicenseManager == null) {
            return false;
        }

        try {
            // Get user/org context
            String orgId = System.getProperty("enterprise.org.id",
                System.getenv("ENTERPRISE_ORG_ID"));
            String userId = System.getProperty("enterprise.user.id",
                System.getenv("ENTERPRISE_USER_ID"));

            if (orgId == null || orgId.isBlank()) {
                orgId = "default";
            }
            if (userId == null || userId.isBlank()) {
                userId = System.getProperty("user.name", "default");
            }

            // Validate with enterprise manager
            EnterpriseLicenseManager.LicenseValidationResult result =
                enterpriseLicenseManager.validateLicense(key, orgId, userId).get(10, TimeUnit.SECONDS);

            if (result.isValid()) {
                this.licenseKey = key;
                this.isPro = true;
                this.enterpriseValidated = true;
                saveLicenseToDisk(key);
                LOGGER.info("✅ Enterprise license activated successfully: {}",
                    result.getLicense().getLicenseType());
                return true;
            }

            LOGGER.debug("Enterprise validation failed: {}", result.getMessage());
        } catch (Exception e) {
            // Not an error - just means this isn't an enterprise key
            LOGGER.debug("Enterprise activation failed: {}", e.getMessage());
        }

        return false;
    }

    /**
     * Deactivates the license and reverts to Free version
     */
    public void deactivateLicense() {
        this.licenseKey = null;
        this.isPro = false;
        this.enterpriseValidated = false;
        deleteLicenseFromDisk();

        // Deactivate enterprise seat if applicable
        if (enterpriseLicenseManager != null) {
            try {
                enterpriseLicenseManager.deactivateLicense().get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOGGER.debug("Enterprise deactivation failed: {}", e.getMessage());
            }
        }

        LOGGER.info("Pro license deactivated, reverting to Free version");
    }

    /**
     * Loads saved license from disk
     */
    public void loadLicense() {
        try {
            Path licenseFile = getLicenseFilePath();
            if (Files.exists(licenseFile)) {
                String key = Files.readString(licenseFile).trim();
                if (!key.isEmpty()) {
                    // Try enterprise validation first
                    if (tryEnterpriseActivation(key)) {
                        return;
                    }
                    // Fall back to standard validation
                    if (validateLicenseKey(key)) {
                        this.licenseKey = key;
                        this.isPro = true;
                        LOGGER.info("✅ Pro license loaded from disk");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("No saved license found: {}", e.getMessage());
        }

        // Default to Free version
        this.isPro = false;
        this.licenseKey = null;
        LOGGER.info("Running Free version");
    }

    /**
     * Validates a cryptographically signed license key (RSA-2048)
     *
     * Also accepts legacy format keys starting with PRO- (at least 19 characters)
     */
    boolean validateLicenseKey(String key) {
        if (key == null || key.length() < 16) {
            LOGGER.debug("License key too short");
            return false;
        }

        // Check for new RSA-signed format first
        if (verifyRSASignature(key)) {
            LOGGER.debug("License key validated via RSA signature");
            return true;
        }

        // Fallback: Accept legacy format for backwards compatibility
        boolean formatValid = key.startsWith("PRO-") && key.length() >= 19;
        if (formatValid) {
            LOGGER.debug("License key validated via format check (legacy fallback)");
        }
        return formatValid;
    }

    /**
     * Verifies RSA signature of the license key
     *
     * Key format: PRO-{data}-{base64_signature}
     */
    private boolean verifyRSASignature(String key) {
        try {
            // Find the last dash which separates data from signature
            int lastDash = key.lastIndexOf('-');
            if (lastDash <= 0) {
                LOGGER.debug("No signature found in license key");
                return false;
            }

            String signature = key.substring(lastDash + 1);
            String data = key.substring(0, lastDash);

            // Data must start with PRO-
            if (!data.startsWith("PRO-")) {
                LOGGER.debug("License key doesn't start with PRO-");
                return false;
            }

            // Reject signatures with implausible length
            if (signature.length() < 10 || signature.length() > 500) {
                LOGGER.debug("Invalid signature length: {}", signature.length());
                return false;
            }

            // Verify signature using cached public key
            if (cachedPublicKey == null) {
                LOGGER.warn("Public key not loaded, cannot verify RSA signature");
                return false;
            }

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(cachedPublicKey);
            sig.update(data.getBytes(StandardCharsets.UTF_8));

            byte[] signatureBytes;
            try {
                signatureBytes = Base64.getDecoder().decode(signature);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Invalid Base64 encoding in signature");
                return false;
            }

            boolean verified = sig.verify(signatureBytes);
            if (verified) {
                LOGGER.debug("RSA signature verified successfully for key: {}", data);
            } else {
                LOGGER.debug("RSA signature verification failed");
            }

            return verified;

        } catch (Exception e) {
            LOGGER.debug("RSA signature verification failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Loads and caches the RSA public key from the embedded PEM string
     */
    private synchronized void loadPublicKey() {
        if (cachedPublicKey != null) {
            return; // Already loaded
        }

        try {
            // Remove PEM headers and whitespace
            String keyPEM = PUBLIC_KEY_PEM
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");

            byte[] keyBytes = Base64.getDecoder().decode(keyPEM);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            this.cachedPublicKey = keyFactory.generatePublic(spec);

            LOGGER.info("✅ RSA public key loaded successfully");
        } catch (Exception e) {
            LOGGER.error("Failed to load RSA public key", e);
            this.cachedPublicKey = null;
        }
    }

    /** @return the file that holds the saved licence key (also what cloud sync carries) */
    static Path getLicenseFilePath() {
        Path appData = Paths.get(System.getProperty("user.home"), ".examplesoundmanager");
        return appData.resolve("license.key");
    }

    private void saveLicenseToDisk(String key) {
        try {
            Path file = getLicenseFilePath();
            Files.createDirectories(file.getParent());
            Files.writeString(file, key);
            LOGGER.debug("License saved to disk");
        } catch (Exception e) {
            LOGGER.warn("Could not save license: {}", e.getMessage());
        }
    }

    private void deleteLicenseFromDisk() {
        try {
            Path file = getLicenseFilePath();
            Files.deleteIfExists(file);
            LOGGER.debug("License deleted from disk");
        } catch (Exception e) {
            LOGGER.debug("Could not delete license: {}", e.getMessage());
        }
    }

    /**
     * Returns a human-readable status string for the current license
     */
    public String getLicenseStatusText() {
        // Check enterprise first
        if (enterpriseLicenseManager != null && enterpriseLicenseManager.getCurrentLicense() != null) {
            EnterpriseLicenseManager.EnterpriseLicense license = enterpriseLicenseManager.getCurrentLicense();
            return "💎 Enterprise License - " + license.getLicenseType().getDisplayName();
        }

        if (isPro) {
            return "💎 Pro License - Unlimited features";
        }
        return "📄 Free Version - Single file, 100MB limit";
    }

    /**
     * Returns a list of features available in the current version
     */
    public String getFeatureSummary() {
        // Enterprise features
        if (enterpriseLicenseManager != null && enterpriseLicenseManager.getCurrentLicense() != null) {
            return getEnterpriseFeatureSummary();
        }

        if (isPro) {
            return "Pro Features:\n" +
                   "• Batch processing (unlimited files)\n" +
                   "• File size limit: 750MB\n" +
                   "• Parallel processing (up to 8 files)\n" +
                   "• Advanced performance reporting\n" +
                   "• REST API access\n" +
                   "• Priority support";
        }
        return "Free Features:\n" +
               "• Single file processing\n" +
               "• File size limit: 100MB\n" +
               "• Basic audio conversion\n" +
               "• Audio splitting & combining\n" +
               "• Volume analysis\n\n" +
               "Upgrade to Pro for batch processing and more!";
    }

    /**
     * Returns enterprise feature summary
     */
    private String getEnterpriseFeatureSummary() {
        if (enterpriseLicenseManager == null) {
            return getFeatureSummary();
        }

        EnterpriseLicenseManager.EnterpriseLicense license = enterpriseLicenseManager.getCurrentLicense();
        if (license == null) {
            return getFeatureSummary();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("💎 Enterprise License\n");
        sb.append("Type: ").append(license.getLicenseType().getDisplayName()).append("\n");
        sb.append("Organization: ").append(license.getOrganizationName()).append("\n");
        sb.append("Seats: ").append(license.getSeatsUsed()).append("/").append(license.getSeatsTotal()).append("\n");
        sb.append("Status: ").append(enterpriseLicenseManager.getLicenseStatus().getDisplayName()).append("\n\n");
        sb.append("Features:\n");

        if (enterpriseLicenseManager.getEnabledFeatures().isEmpty()) {
            sb.append("• All Pro features\n");
            sb.append("• Volume licensing\n");
            sb.append("• Team collaboration\n");
            sb.append("• SSO integration\n");
            sb.append("• Audit logging\n");
            sb.append("• Priority enterprise support\n");
        } else {
            for (String feature : enterpriseLicenseManager.getEnabledFeatures()) {
                sb.append("• ").append(formatFeatureName(feature)).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Formats feature name for display
     */
    private String formatFeatureName(String feature) {
        if (feature == null) return "";
        return feature.replace("_", " ")
            .substring(0, 1).toUpperCase() +
            feature.substring(1)
            .replace("_", " ")
            .toLowerCase();
    }

    /**
     * Gets the enterprise license manager
     */
    public EnterpriseLicenseManager getEnterpriseLicenseManager() {
        return enterpriseLicenseManager;
    }

    /**
     * Sets the enterprise license manager (for testing or dependency injection)
     */
    public void setEnterpriseLicenseManager(EnterpriseLicenseManager manager) {
        this.enterpriseLicenseManager = manager;
    }

    /**
     * Returns true if enterprise license is validated
     */
    public boolean isEnterpriseValidated() {
        return enterpriseValidated;
    }

    /**
     * Refreshes enterprise license validation
     */
    public void refreshEnterpriseLicense() {
        if (licenseKey != null && enterpriseLicenseManager != null) {
            tryEnterpriseActivation(licenseKey);
        }
    }
}
