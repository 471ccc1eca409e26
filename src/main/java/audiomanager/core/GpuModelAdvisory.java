package audiomanager.core;

import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advisory service for Whisper model selection on GPU-less systems.
 *
 * <p>Evaluates three conditions to decide whether the "small model on CPU" warning
 * should be displayed to the user:
 * <ol>
 *   <li>Selected model is NOT {@code "tiny"} — {@code tiny} is safe on any CPU,</li>
 *   <li>No GPU detected — the warning is moot on GPU systems,</li>
 *   <li>Permanent dismissal has NOT been recorded — after 3 dismissals the user is not bothered again.</li>
 * </ol>
 *
 * <h3>Design</h3>
 * <ul>
 *   <li>Self-contained: if GPU detection throws, the method treats the system as having no GPU,
 *       so the warning may still be shown.</li>
 *   <li>Dismissal counts and permanent-dismiss flag are persisted in {@link Preferences}.</li>
 *   <li>Switching to model {@code tiny} resets all counters.</li>
 * </ul>
 *
 * @see GpuConfig
 */
public final class GpuModelAdvisory {

    private static final Logger LOGGER = LoggerFactory.getLogger(GpuModelAdvisory.class);

    /** Whisper model considered safe on CPU-only systems. */
    private static final String SAFE_MODEL = "tiny";

    /** Maximum number of dismissals before permanent silence. */
    public static final int DISMISS_THRESHOLD = 3;

    private static final Preferences PREFS =
            Preferences.userNodeForPackage(GpuModelAdvisory.class);

    private GpuModelAdvisory() { /* utility class */ }

    // ---------- Result type ----------

    /**
     * Outcome of the advisory evaluation.
     */
    public enum Decision {
        /** Condition does not hold; no warning should be shown. */
        NOT_APPLICABLE,
        /** Condition holds and advisory can still be shown. */
        SHOW_WARNING,
        /** Condition holds but the user has permanently dismissed the warning. */
        PERMANENTLY_DISMISSED
    }

    // ---------- Public API ----------

    /**
     * Evaluates the advisory condition and returns the appropriate {@link Decision}.
     *
     * @param selectedModel model identifier (tiny, small, …)
     * @return the decision
     */
    public static Decision consult(String selectedModel) {
        // The model check runs first so that GPU detection only happens for models that are not
        // CPU-safe.
        if (isModelSafe(selectedModel)) {
            LOGGER.debug("GPU advisory not applicable: model '{}' is safe on CPU", selectedModel);
            return Decision.NOT_APPLICABLE;
        }

        if (isGpuAvailable()) {
            LOGGER.debug("GPU advisory not applicable: GPU is available");
            return Decision.NOT_APPLICABLE;
        }

        // Dismissal is checked last, so PERMANENTLY_DISMISSED is only returned when the advisory
        // condition actually holds.
        if (isPermanentlyDismissed()) {
            LOGGER.debug("GPU advisory permanently dismissed");
            return Decision.PERMANENTLY_DISMISSED;
        }

        LOGGER.debug("GPU advisory warranted: model='{}', no GPU, dismissCount={}",
                selectedModel, getDismissCount());
        return Decision.SHOW_WARNING;
    }

    /**
     * Reports whether the advisory condition holds (no GPU and a model that is not CPU-safe selected),
     * ignoring the persisted dismissal state.
     *
     * @param selectedModel current model selection
     * @return {@code true} if the CPU advisory condition holds
     */
    public static boolean conditionHolds(String selectedModel) {
        // The && short-circuits, so GPU detection is skipped for a safe model. Unlike consult,
        // this never looks at the dismissal state.
        return !isModelSafe(selectedModel) && !isGpuAvailable();
    }

    /**
     * Records a user dismissal.
     * Increments the counter and, on reaching {@link #DISMISS_THRESHOLD},
     * sets the permanent-dismiss flag.
     */
    public static void recordDismissal() {
        // The counter keeps growing past the threshold. Because the check is >= rather than ==,
        // every later dismissal writes the flag again. For example, the third call sets count to 3
        // and sets the flag.
        int count = getDismissCount() + 1;
        PREFS.putInt("gpu_advisory_dismiss_count", count);
        LOGGER.debug("GPU advisory dismissed (count={}/{})", count, DISMISS_THRESHOLD);

        if (count >= DISMISS_THRESHOLD) {
            PREFS.putBoolean("gpu_advisory_dismissed", true);
            LOGGER.info("GPU advisory permanently suppressed after {} dismissals", DISMISS_THRESHOLD);
        }
    }

    /**
     * Resets the dismissal counter and the permanent-dismiss flag after the user
     * switched to the {@code tiny} model.
     */
    public static void recordSwitchedToTiny() {
        // This stores 0 instead of removing the key as reset() does. getDismissCount reads 0
        // either way.
        PREFS.putInt("gpu_advisory_dismiss_count", 0);
        PREFS.remove("gpu_advisory_dismissed");
        LOGGER.info("GPU advisory counter reset — user switched to '{}'", SAFE_MODEL);
    }

    /**
     * Resets all counters and the permanent-dismiss flag.
     */
    public static void reset() {
        PREFS.remove("gpu_advisory_dismiss_count");
        PREFS.remove("gpu_advisory_dismissed");
        LOGGER.debug("GPU advisory state reset");
    }

    /**
     * Returns the current dismissal counter from preferences.
     *
     * @return dismissal count (0..DISMISS_THRESHOLD+)
     */
    public static int getDismissCount() {
        return PREFS.getInt("gpu_advisory_dismiss_count", 0);
    }

    /**
     * Returns {@code true} once the user has dismissed the warning
     * {@link #DISMISS_THRESHOLD} times.
     *
     * @return {@code true} if permanently silenced
     */
    public static boolean isPermanentlyDismissed() {
        return PREFS.getBoolean("gpu_advisory_dismissed", false);
    }

    // ---------- Private helpers ----------

    private static boolean isModelSafe(String model) {
        // A null or blank model yields NOT_APPLICABLE, so no warning is shown before a model is
        // chosen.
        if (model == null || model.isBlank()) {
            return true; // no selection counts as safe
        }
        // Trimmed and case-insensitive, so " Tiny " counts as safe. Any other variant name does
        // not.
        return SAFE_MODEL.equalsIgnoreCase(model.trim());
    }

    private static boolean isGpuAvailable() {
        try {
            // Detection runs on every call. Any exception, not only IOException, is caught here
            // and means "no GPU", so the warning can still appear.
            GpuConfig gpuConfig = GpuConfig.getInstance();
            gpuConfig.detectGpu();
            return gpuConfig.isGpuAvailable();
        } catch (Exception e) {
            // Detection failure counts as no GPU
            LOGGER.debug("GPU detection failed ({}); treating as no GPU", e.getMessage());
            return false;
        }
    }
}
