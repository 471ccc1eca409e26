package audiomanager.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized keyboard shortcut manager for AudioManager.
 * <p>
 * Provides a unified interface for registering, managing, and displaying
 * keyboard shortcuts throughout the application. Automatically handles
 * platform-specific modifier keys (Cmd on Mac, Ctrl on Windows/Linux).
 * <p>
 * Shortcuts are organized by category:
 * <ul>
 *   <li>General: Preferences, Exit, Clear Session</li>
 *   <li>Batch Processing: Settings, Start/Cancel</li>
 *   <li>Professional Tools: Projects, Cloud Sync, AI Editing, Compare</li>
 *   <li>Transcription: Live</li>
 *   <li>Global: Theme Toggle, Troubleshooting</li>
 * </ul>
 */
public class KeyboardShortcuts {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyboardShortcuts.class);

    /**
     * Lowercased once at class load, so the isMac, isWindows and isLinux checks compare against a
     * lowercase substring.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static final boolean IS_MAC = OS.contains("mac");
    /**
     * SHORTCUT_MODIFIER is used only by the static factory helpers below. It is fixed for the life
     * of the JVM.
     */
    private static final KeyCombination.Modifier SHORTCUT_MODIFIER =
            IS_MAC ? KeyCombination.META_DOWN : KeyCombination.CONTROL_DOWN;

    /**
     * All shortcut definitions organized by category.
     */
    public enum Shortcut {

        // General
        PREFERENCES("Preferences", "Shortcut+COMMA", () -> "Open preferences dialog"),
        CLEAR_SESSION("Clear Session", "Shortcut+Shift+C", () -> "Clear session data"),
        EXIT("Exit", "Shortcut+Q", () -> "Exit the application"),

        // Undo/Redo
        UNDO("Undo", "Shortcut+Z", () -> "Undo last action"),
        REDO("Redo", "Shortcut+Shift+Z", () -> "Redo last action"),

        // Batch Processing
        BATCH_SETTINGS("Batch Settings", "Shortcut+B", () -> "Open batch processing settings"),
        PERFORMANCE_REPORT("Performance Report", "Shortcut+Shift+R", () -> "Show performance report"),
        WATCH_FOLDER("Watch Folder", "Shortcut+Alt+W", () -> "Toggle folder watching"),
        CLEAR_TIME_DATA("Clear Time Data", "Shortcut+Shift+X", () -> "Clear time estimation data"),

        // Professional Tools
        PROJECTS("Projects", "Shortcut+Shift+J", () -> "Open projects panel"),
        CLOUD_SYNC("Cloud Sync", "Shortcut+Shift+Y", () -> "Open cloud sync settings"),
        AI_EDIT("AI Editing", "Shortcut+Shift+I", () -> "Open AI editing panel"),
        BENCHMARK("Benchmark", "Shortcut+Shift+B", () -> "Run performance benchmark"),
        COMPARE("Compare Transcripts", "Shortcut+Shift+M", () -> "Compare transcripts"),
        PLUGIN_MANAGEMENT("Plugin Management", "Shortcut+Shift+G", () -> "Open plugin management"),

        // Transcription
        LIVE_TRANSCRIPTION("Live Transcription", "Shortcut+Shift+V", () -> "Open live transcription window"),

        // Global
        TOGGLE_DARK_MODE("Toggle Dark Mode", "Shortcut+Shift+D", () -> "Toggle dark/light mode"),
        TROUBLESHOOTING("Troubleshooting", "F1", () -> "Open troubleshooting guide"),
        CHECK_DEPENDENCIES("Check Dependencies", "F5", () -> "Check system dependencies"),
        SETUP_WIZARD("Setup Wizard", "Shortcut+Shift+S", () -> "Run setup wizard"),
        REFRESH_ESTIMATOR("Refresh Estimator", "Shortcut+Alt+E", () -> "Refresh estimator status"),
        CHECK_UPDATES("Check Updates", "Shortcut+Shift+U", () -> "Check for updates"),

        // Advanced
        INTERACTIVE_TUTORIAL("Interactive Tutorial", "Shortcut+Shift+T", () -> "Launch interactive tutorial"),
        ENTERPRISE_LICENSE("Enterprise License", "Shortcut+Shift+L", () -> "Open enterprise license management"),
        SSO_SETTINGS("SSO Settings", "Shortcut+Shift+O", () -> "Open SSO settings"),
        TEAM_WORKSPACE("Team Workspace", "Shortcut+Shift+W", () -> "Open team workspace"),

        // Batch Processing
        START_PROCESSING("Start Processing", "Shortcut+Enter", () -> "Start/stop batch processing"),
        CANCEL_PROCESSING("Cancel Processing", "Esc", () -> "Cancel processing"),

        // Selection
        SELECT_ALL("Select All", "Shortcut+A", () -> "Select all items"),
        DELETE_SELECTED("Delete Selected", "Delete", () -> "Delete selected items"),

        // View
        SHOW_SHORTCUTS("Show Shortcuts", "Shortcut+Shift+SLASH", () -> "Show all keyboard shortcuts");

        private final String name;
        private final String keyCombination;
        private final Supplier<String> description;

        Shortcut(String name, String keyCombination, Supplier<String> description) {
            this.name = name;
            this.keyCombination = keyCombination;
            this.description = description;
        }

        public String getName() { return name; }
        public String getKeyCombination() { return keyCombination; }
        /**
         * A null supplier yields an empty description rather than an exception. The supplier is
         * evaluated on every call.
         */
        public String getDescription() { return description != null ? description.get() : ""; }

        /**
         * Gets the key combination as a KeyCombination object.
         *
         * @return KeyCombination for this shortcut
         */
        public KeyCombination getKeyCombinationObject() {
            // This parses the string on every call and throws IllegalArgumentException if the
            // string is invalid. The instance maps hold the parsed object from construction.
            return KeyCombination.keyCombination(keyCombination);
        }
    }

    private final Map<Shortcut, KeyCombination> shortcuts = new HashMap<>();
    private final Map<KeyCombination, Shortcut> reverseShortcuts = new HashMap<>();
    private final Map<Shortcut, Runnable> actions = new HashMap<>();
    private final Map<Shortcut, Boolean> enabledStates = new HashMap<>();

    private Scene scene;
    private boolean globallyEnabled = true;
    private Consumer<Shortcut> onShortcutTriggered;

    /**
     * Creates a new KeyboardShortcuts instance.
     * Call {@link #register(Scene)} to attach to a scene.
     */
    public KeyboardShortcuts() {
        initializeShortcuts();
        LOGGER.debug("KeyboardShortcuts initialized with {} shortcuts", shortcuts.size());
    }

    /**
     * Initializes all shortcut definitions.
     */
    private void initializeShortcuts() {
        for (Shortcut shortcut : Shortcut.values()) {
            try {
                // The "Shortcut" token is resolved by JavaFX itself to Meta on macOS and Ctrl
                // elsewhere. The enum strings therefore do not use SHORTCUT_MODIFIER.
                KeyCombination kc = KeyCombination.keyCombination(shortcut.getKeyCombination());
                shortcuts.put(shortcut, kc);
                // If two constants share a combination, the later one in enum order wins here. The
                // shortcuts map keeps both.
                reverseShortcuts.put(kc, shortcut);
                enabledStates.put(shortcut, true);
            } catch (IllegalArgumentException e) {
                // An unparsable combination is left out of every map. getShortcutKey then returns
                // null, getShortcutDisplay returns "", and the key press never matches.
                LOGGER.warn("Invalid key combination for {}: {}", shortcut.getName(), shortcut.getKeyCombination());
            }
        }
        LOGGER.debug("Loaded {} shortcuts", shortcuts.size());
    }

    /**
     * Registers shortcuts on the given scene.
     *
     * @param scene The scene to attach shortcuts to
     * @return This instance for chaining
     */
    public KeyboardShortcuts register(Scene scene) {
        this.scene = scene;

        // Clear existing handlers
        scene.setOnKeyPressed(null);

        // Set up key event handler
        scene.setOnKeyPressed(event -> {
            // While globally disabled, key events pass through unconsumed to the rest of the
            // scene.
            if (!globallyEnabled) {
                return;
            }

            // Iteration follows HashMap order, which is unspecified. If two entries ever matched
            // the same event, which one fires is not fixed. Unlisted modifiers must be up for a
            // KeyCombination to match, so Shortcut+Z does not match Shortcut+Shift+Z.
            for (Map.Entry<Shortcut, KeyCombination> entry : shortcuts.entrySet()) {
                Shortcut shortcut = entry.getKey();
                KeyCombination kc = entry.getValue();

                // A shortcut with no recorded state counts as enabled. A disabled one lets its key
                // press pass through unconsumed.
                if (enabledStates.getOrDefault(shortcut, true) && kc.match(event)) {
                    // Check if this shortcut should be blocked in certain contexts
                    if (shouldBlockShortcut(event.getTarget(), shortcut)) {
                        continue;
                    }

                    // The event is consumed before the action runs. It stays consumed even when no
                    // action is registered or the action throws.
                    event.consume();
                    triggerShortcut(shortcut);
                    // At most one shortcut fires per key press.
                    break;
                }
            }
        });

        LOGGER.debug("Keyboard shortcuts registered on scene");
        return this;
    }

    /**
     * Registers an action for a shortcut.
     *
     * @param shortcut The shortcut
     * @param action   The action to run
     * @return This instance for chaining
     */
    public KeyboardShortcuts registerAction(Shortcut shortcut, Runnable action) {
        // This replaces any earlier action for the shortcut. A null action makes the shortcut a
        // no-op that still consumes its key.
        actions.put(shortcut, action);
        return this;
    }

    /**
     * Registers multiple shortcuts with actions at once.
     *
     * @param actionsMap Map of shortcuts to actions
     * @return This instance for chaining
     */
    public KeyboardShortcuts registerActions(Map<Shortcut, Runnable> actionsMap) {
        // Entries in the map overwrite existing actions. Shortcuts absent from the map keep
        // theirs.
        actions.putAll(actionsMap);
        return this;
    }

    /**
     * Triggers a shortcut.
     */
    private void triggerShortcut(Shortcut shortcut) {
        LOGGER.debug("Shortcut triggered: {}", shortcut.getName());

        // Notify callback
        if (onShortcutTriggered != null) {
            onShortcutTriggered.accept(shortcut);
        }

        // Run action
        Runnable action = actions.get(shortcut);
        if (action != null) {
            try {
                action.run();
            } catch (Exception e) {
                LOGGER.warn("Shortcut action failed for {}: {}", shortcut.getName(), e.getMessage());
            }
        }
    }

    /**
     * Checks if a shortcut should be blocked based on focus context.
     */
    private boolean shouldBlockShortcut(Object target, Shortcut shortcut) {
        // Don't block certain shortcuts from text areas
        if (shortcut == Shortcut.UNDO || shortcut == Shortcut.REDO) {
            return false;  // Always allow undo/redo
        }

        // Check if target is a text area
        if (target instanceof TextArea) {
            // Allow certain shortcuts even in text areas
            return shortcut != Shortcut.DELETE_SELECTED && shortcut != Shortcut.CANCEL_PROCESSING;
        }

        return false;
    }

    /**
     * Sets a callback for when shortcuts are triggered.
     *
     * @param callback Callback receiving the triggered shortcut
     * @return This instance
     */
    public KeyboardShortcuts onShortcutTriggered(Consumer<Shortcut> callback) {
        this.onShortcutTriggered = callback;
        return this;
    }

    /**
     * Enables or disables all shortcuts globally.
     *
     * @param enabled true to enable, false to disable
     * @return This instance
     */
    public KeyboardShortcuts setGloballyEnabled(boolean enabled) {
        this.globallyEnabled = enabled;
        LOGGER.debug("Shortcuts globally {}", enabled ? "enabled" : "disabled");
        return this;
    }

    /**
     * Enables or disables a specific shortcut.
     *
     * @param shortcut The shortcut
     * @param enabled  true to enable, false to disable
     * @return This instance
     */
    public KeyboardShortcuts setShortcutEnabled(Shortcut shortcut, boolean enabled) {
        enabledStates.put(shortcut, enabled);
        LOGGER.debug("Shortcut {} {}", shortcut.getName(), enabled ? "enabled" : "disabled");
        return this;
    }

    /**
     * Checks if a specific shortcut is enabled.
     *
     * @param shortcut The shortcut
     * @return true if enabled
     */
    public boolean isShortcutEnabled(Shortcut shortcut) {
        return enabledStates.getOrDefault(shortcut, true);
    }

    /**
     * Gets the JavaFX KeyCombination for a shortcut.
     *
     * @param shortcut The shortcut
     * @return KeyCombination
     */
    public KeyCombination getShortcutKey(Shortcut shortcut) {
        return shortcuts.get(shortcut);
    }

    /**
     * Gets a display string for a shortcut (e.g., "Cmd+S" or "Ctrl+S").
     *
     * @param shortcut The shortcut
     * @return Display string
     */
    public String getShortcutDisplay(Shortcut shortcut) {
        KeyCombination kc = shortcuts.get(shortcut);
        if (kc == null) {
            return "";
        }
        // The text comes from JavaFX, so it follows the platform's conventions and symbols rather
        // than the raw string in the enum.
        return kc.getDisplayText();
    }

    /**
     * Gets a formatted string of all shortcuts.
     *
     * @return Formatted shortcuts string
     */
    public String getShortcutsDisplay() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Keyboard Shortcuts ===\n\n");

        // Lines follow enum declaration order, and shortcuts that failed to parse are omitted.
        for (Shortcut shortcut : Shortcut.values()) {
            String display = getShortcutDisplay(shortcut);
            if (!display.isEmpty()) {
                // Names pad to 25 characters and keys to 20. Longer values push the following
                // columns right instead of truncating.
                sb.append(String.format("%-25s %-20s %s\n",
                        shortcut.getName(), display, shortcut.getDescription()));
            }
        }

        return sb.toString();
    }

    /**
     * Shows a dialog with all keyboard shortcuts.
     */
    public void showShortcutsDialog() {
        String content = getShortcutsDisplay();

        // The monospace font keeps the padded columns from the format string aligned.
        TextArea area = new TextArea(content);
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefHeight(400);
        area.setPrefWidth(500);
        area.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 12px;");

        javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog = new javafx.scene.control.Dialog<>();
        dialog.setTitle("Keyboard Shortcuts");
        dialog.setHeaderText("All available keyboard shortcuts");
        dialog.getDialogPane().setContent(area);
        dialog.getDialogPane().getButtonTypes().add(javafx.scene.control.ButtonType.CLOSE);

        // Apply theme
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        // This blocks until the dialog closes. Like any JavaFX dialog it must be called on the
        // JavaFX application thread.
        dialog.showAndWait();
    }

    /**
     * Finds conflicting shortcuts.
     *
     * @return Map of conflicting shortcuts (shortcut -> conflicting shortcut)
     */
    public Map<Shortcut, Shortcut> findConflicts() {
        Map<KeyCombination, Shortcut> seen = new HashMap<>();
        Map<Shortcut, Shortcut> conflicts = new HashMap<>();

        // The result is keyed by the first shortcut seen for a combination and holds only the last
        // clash. With three shortcuts on one key, one pair is lost. Which shortcut counts as first
        // depends on HashMap order.
        for (Map.Entry<Shortcut, KeyCombination> entry : shortcuts.entrySet()) {
            KeyCombination kc = entry.getValue();
            Shortcut existing = seen.get(kc);

            if (existing != null) {
                conflicts.put(existing, entry.getKey());
            } else {
                seen.put(kc, entry.getKey());
            }
        }

        return conflicts;
    }

    /**
     * Factory for common shortcut patterns.
     */

    /**
     * Creates a KeyCombination with the platform shortcut modifier.
     *
     * @param keyCode The key code
     * @return KeyCombination with Cmd (Mac) or Ctrl (Windows/Linux)
     */
    public static KeyCombination shortcut(KeyCode keyCode) {
        // The modifiers listed here must be down and all others up, so shortcut(S) does not match
        // Shortcut+Shift+S.
        return new KeyCodeCombination(keyCode, SHORTCUT_MODIFIER);
    }

    /**
     * Creates a KeyCombination with platform shortcut + Shift.
     *
     * @param keyCode The key code
     * @return KeyCombination
     */
    public static KeyCombination shortcutShift(KeyCode keyCode) {
        return new KeyCodeCombination(keyCode, SHORTCUT_MODIFIER, KeyCombination.SHIFT_DOWN);
    }

    /**
     * Creates a KeyCombination with platform shortcut + Alt.
     *
     * @param keyCode The key code
     * @return KeyCombination
     */
    public static KeyCombination shortcutAlt(KeyCode keyCode) {
        return new KeyCodeCombination(keyCode, SHORTCUT_MODIFIER, KeyCombination.ALT_DOWN);
    }

    /**
     * Creates a KeyCombination with platform shortcut + Shift + Alt.
     *
     * @param keyCode The key code
     * @return KeyCombination
     */
    public static KeyCombination shortcutShiftAlt(KeyCode keyCode) {
        return new KeyCodeCombination(keyCode, SHORTCUT_MODIFIER,
                KeyCombination.SHIFT_DOWN, KeyCombination.ALT_DOWN);
    }

    /**
     * Platform utilities.
     */

    /**
     * Checks if running on macOS.
     *
     * @return true if Mac
     */
    public static boolean isMac() {
        return IS_MAC;
    }

    /**
     * Checks if running on Windows.
     *
     * @return true if Windows
     */
    public static boolean isWindows() {
        return OS.contains("win");
    }

    /**
     * Checks if running on Linux.
     *
     * @return true if Linux
     */
    public static boolean isLinux() {
        // Any os.name containing "nux" or "nix" counts as Linux here.
        return OS.contains("nux") || OS.contains("nix");
    }

    /**
     * Registers batch processing shortcuts for the AudioManager application.
     *
     * @param onStartProcessing Action when Shortcut+Enter is pressed
     * @param onCancelProcessing Action when Escape is pressed
     * @return This instance for chaining
     */
    public KeyboardShortcuts registerBatchShortcuts(
            Runnable onStartProcessing,
            Runnable onCancelProcessing) {
        registerAction(Shortcut.START_PROCESSING, onStartProcessing);
        registerAction(Shortcut.CANCEL_PROCESSING, onCancelProcessing);
        return this;
    }

    /**
     * Registers queue editor shortcuts.
     *
     * @param onUndo Undo action
     * @param onRedo Redo action
     * @param onDelete Delete selected action
     * @param onSelectAll Select all action
     * @return This instance for chaining
     */
    public KeyboardShortcuts registerQueueShortcuts(
            Runnable onUndo,
            Runnable onRedo,
            Runnable onDelete,
            Runnable onSelectAll) {
        registerAction(Shortcut.UNDO, onUndo);
        registerAction(Shortcut.REDO, onRedo);
        registerAction(Shortcut.DELETE_SELECTED, onDelete);
        registerAction(Shortcut.SELECT_ALL, onSelectAll);
        return this;
    }

    /**
     * Registers advanced feature shortcuts for enterprise users.
     *
     * @param onProjects Projects panel action
     * @param onCloudSync Cloud sync settings action
     * @param onAIEdit AI editing panel action
     * @param onBenchmark Benchmark action
     * @param onCompare Compare transcripts action
     * @param onTutorial Interactive tutorial action
     * @param onEnterpriseLicense Enterprise license action
     * @param onSSOSettings SSO settings action
     * @param onTeamWorkspace Team workspace action
     * @return This instance for chaining
     */
    public KeyboardShortcuts registerEnterpriseShortcuts(
            Runnable onProjects,
            Runnable onCloudSync,
            Runnable onAIEdit,
            Runnable onBenchmark,
            Runnable onCompare,
            Runnable onTutorial,
            Runnable onEnterpriseLicense,
            Runnable onSSOSettings,
            Runnable onTeamWorkspace) {
        registerAction(Shortcut.PROJECTS, onProjects);
        registerAction(Shortcut.CLOUD_SYNC, onCloudSync);
        registerAction(Shortcut.AI_EDIT, onAIEdit);
        registerAction(Shortcut.BENCHMARK, onBenchmark);
        registerAction(Shortcut.COMPARE, onCompare);
        registerAction(Shortcut.INTERACTIVE_TUTORIAL, onTutorial);
        registerAction(Shortcut.ENTERPRISE_LICENSE, onEnterpriseLicense);
        registerAction(Shortcut.SSO_SETTINGS, onSSOSettings);
        registerAction(Shortcut.TEAM_WORKSPACE, onTeamWorkspace);
        return this;
    }

    /**
     * Registers plugin management shortcuts.
     *
     * @param onPluginManagement Plugin management action
     * @return This instance for chaining
     */
    public KeyboardShortcuts registerPluginShortcuts(Runnable onPluginManagement) {
        registerAction(Shortcut.PLUGIN_MANAGEMENT, onPluginManagement);
        return this;
    }

    /**
     * Creates a new KeyboardShortcuts instance with standard AudioManager shortcuts.
     *
     * @return A new KeyboardShortcuts instance
     */
    public static KeyboardShortcuts create() {
        return new KeyboardShortcuts();
    }

    /**
     * Creates a fully configured KeyboardShortcuts instance for the main window.
     *
     * @param scene The main application scene
     * @param actions Map of shortcuts to their actions
     * @return Configured KeyboardShortcuts instance
     */
    public static KeyboardShortcuts createWithDefaults(
            Scene scene,
            Map<Shortcut, Runnable> actions) {
        KeyboardShortcuts manager = new KeyboardShortcuts();
        // Actions are stored before the handler is attached, so a key press can never reach an
        // unregistered entry. A null map throws, and a null value registers a no-op.
        for (Map.Entry<Shortcut, Runnable> entry : actions.entrySet()) {
            manager.registerAction(entry.getKey(), entry.getValue());
        }
        manager.register(scene);
        // This repeats the default, but it also re-enables an instance whose enabled flag was
        // changed before this point.
        manager.setGloballyEnabled(true);
        return manager;
    }

    /**
     * Triggers a shortcut programmatically.
     */
    public void simulateShortcut(Shortcut shortcut) {
        // This bypasses the global switch, per-shortcut enabled states and the TextArea blocking,
        // so it runs even for disabled shortcuts.
        triggerShortcut(shortcut);
    }

    /**
     * Gets all shortcut definitions.
     */
    public Map<Shortcut, KeyCombination> getAllShortcuts() {
        // This returns a new map, so callers cannot add or remove shortcuts through it.
        return new HashMap<>(shortcuts);
    }

    /**
     * Gets reverse lookup (KeyCombination -> Shortcut).
     */
    public Map<KeyCombination, Shortcut> getReverseShortcuts() {
        // When combinations collide, this holds only the last enum constant for each combination.
        return new HashMap<>(reverseShortcuts);
    }
}
