/*
 * Builds and runs a modal JavaFX settings window for cloud sync. It loads the stored sync
 * preferences into its controls and writes each control change straight back to PreferenceManager.
 * It passes connection, data-type and encryption choices on to CloudSyncManager. The constructor
 * fixes the order: user id, widget tree, scene, data types, stored preferences, status labels,
 * then manager callbacks. Manager callbacks, status-label changes and log entries are posted to
 * the FX thread with Platform.runLater, so they apply in the order they were queued. Backups are
 * Gson JSON files holding the user id, a timestamp, a version and the exported settings, and a
 * host can hook in through three optional callbacks that verifyWiring reports on.
 */
package audiomanager.ui;

import audiomanager.core.CloudSyncManager;
import audiomanager.util.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CloudSyncPanel - Settings panel for cloud synchronization configuration.
 * <p>
 * Features:
 * - Enable/disable cloud sync
 * - Configure sync endpoint and API token
 * - View sync status (last sync, sync count, progress)
 * - Manual sync trigger
 * - Sync queue management
 * - Encryption settings
 * - Backup/restore via local backup files
 */
public class CloudSyncPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudSyncPanel.class);

    /**
     * Formats the last-sync time in the status area as month, day, year and a 24-hour clock time;
     * addLogEntry builds its own HH:mm:ss formatter for log lines.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss");

    // Dependencies
    private final CloudSyncManager syncManager;
    private final PreferenceManager prefManager;
    /**
     * One modal stage per panel, reused by show, showAndWait and close; the export and import file
     * choosers use it as their owner window.
     */
    private final Stage dialogStage;

    // UI Components
    private VBox root;
    private CheckBox enableSyncCheckBox;
    private CheckBox enableEncryptionCheckBox;
    private TextField endpointField;
    private PasswordField tokenField;
    private PasswordField encryptionKeyField;
    /**
     * Shows only the first eight characters of the user id, with the full id in its tooltip;
     * rewritten when a backup is imported or the id is reset.
     */
    private Label userIdLabel;
    private Label syncStatusLabel;
    private Label lastSyncLabel;
    private Label syncCountLabel;
    private ProgressBar syncProgressBar;
    private Label progressLabel;
    /**
     * Read-only; entries are appended on the FX thread by addLogEntry.
     */
    private TextArea syncLogArea;
    private CheckBox syncSettingsCheckBox;
    private CheckBox syncProjectsCheckBox;
    private CheckBox syncRecentFilesCheckBox;
    private CheckBox syncLicenseCheckBox;
    private CheckBox syncModelsCheckBox;
    /**
     * Disabled while sync is off and while a sync runs; the completion, error and progress
     * handlers turn it back on.
     */
    private Button syncNowButton;
    private Button clearQueueButton;
    private Button exportBackupButton;
    private Button importBackupButton;
    private Button resetUserIdButton;
    private Button closeButton;

    // State
    private Consumer<Boolean> onSyncEnabled;
    /**
     * When set, the Sync Now button runs this instead of triggerSync.
     */
    private Runnable onSyncNow;
    private Consumer<CloudSyncManager.SyncStatus> onSyncStatusChanged;
    /**
     * Set by applyTheme from ThemeManager when the widget tree is built.
     */
    private boolean isDarkMode = false;
    /**
     * Read from preferences or newly generated as a random UUID string; the header cuts it to
     * eight characters, and applyConnection compares it with the manager's state.
     */
    private String currentUserId;
    private boolean isInitialized = false;

    /**
     * Constructor for the Cloud Sync Panel.
     *
     * @param syncManager   The CloudSyncManager instance
     * @param prefManager   The PreferenceManager instance
     */
    public CloudSyncPanel(CloudSyncManager syncManager, PreferenceManager prefManager) {
        this.syncManager = syncManager;
        this.prefManager = prefManager;

        // Create dialog stage
        this.dialogStage = new Stage();
        // Application-modal, so the rest of the app is blocked while the window shows.
        this.dialogStage.initModality(Modality.APPLICATION_MODAL);
        this.dialogStage.setTitle("Cloud Sync Settings");
        this.dialogStage.setMinWidth(700);
        this.dialogStage.setMinHeight(550);

        // Generate user ID if not exists
        this.currentUserId = prefManager.getSyncUserId();
        // A null or empty stored id gets a fresh random UUID, saved at once so later panels reuse
        // it; this must come before buildUI, whose header takes the id's first eight characters.
        if (currentUserId == null || currentUserId.isEmpty()) {
            currentUserId = UUID.randomUUID().toString();
            prefManager.setSyncUserId(currentUserId);
        }

        // Builds the controls and assigns root, which the Scene needs on the next line.
        buildUI();
        // Initial size of 760 by 640, above the stage minimums of 700 by 550.
        Scene scene = new Scene(root, 760, 640);
        ThemeManager.applyCurrentThemeToDialog(null, scene);
        dialogStage.setScene(scene);
        // Before loadPreferences, whose ticking of "enabled" may start a sync
        applyDataTypes();
        loadPreferences();
        updateStatus();
        // Wired last, after every label exists and the stored preferences have been applied;
        // triggerSync later registers its own completion, error and progress handlers.
        wireSyncManagerCallbacks();

        LOGGER.debug("CloudSyncPanel initialized for user: {}", currentUserId);
    }

    // ==================== Callbacks ====================

    public void setOnSyncEnabled(Consumer<Boolean> callback) {
        this.onSyncEnabled = callback;
    }

    public void setOnSyncNow(Runnable callback) {
        this.onSyncNow = callback;
    }

    /**
     * The panel's own status callback, set in wireSyncManagerCallbacks, updates the status label
     * and then forwards each status to the given consumer on the FX thread.
     */
    public void setOnSyncStatusChanged(Consumer<CloudSyncManager.SyncStatus> callback) {
        this.onSyncStatusChanged = callback;
    }

    // ==================== Getters ====================

    public String getEndpoint() {
        // Null only before the field exists; otherwise the trimmed text, so a blank field yields
        // an empty string.
        return endpointField != null ? endpointField.getText().trim() : null;
    }

    public String getToken() {
        return tokenField != null ? tokenField.getText().trim() : null;
    }

    public boolean isSyncEnabled() {
        return enableSyncCheckBox != null && enableSyncCheckBox.isSelected();
    }

    // ==================== UI Building ====================

    private void buildUI() {
        root = new VBox(12);
        root.setPadding(new Insets(15));
        root.getStyleClass().add("theme-fix-surface");

        // Header
        HBox header = createHeader();
        root.getChildren().add(header);

        // Main content in scroll pane
        ScrollPane scrollPane = new ScrollPane(createContent());
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        // The scroll pane takes all spare height, so the header and status bar keep their size.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        root.getChildren().add(scrollPane);

        // Status bar at bottom
        HBox statusBar = createStatusBar();
        root.getChildren().add(statusBar);

        // applyTheme is only called here, so the panel's inline background is fixed when it is
        // built.
        applyTheme();
    }

    private HBox createHeader() {
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 10, 0));

        Label iconLabel = new Label("☁️");
        iconLabel.setFont(Font.font("System", 22));

        Label titleLabel = new Label("Cloud Sync");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 18));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Needs an id of at least eight characters; a UUID string has 36.
        userIdLabel = new Label("User: " + currentUserId.substring(0, 8) + "...");
        userIdLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");
        userIdLabel.setTooltip(new Tooltip("User ID: " + currentUserId));

        header.getChildren().addAll(iconLabel, titleLabel, spacer, userIdLabel);
        return header;
    }

    private VBox createContent() {
        VBox content = new VBox(12);
        content.setPadding(new Insets(0));

        // Configuration section
        TitledPane settingsPane = createSettingsSection();
        content.getChildren().add(settingsPane);

        // Sync types section
        TitledPane typesPane = createSyncTypesSection();
        content.getChildren().add(typesPane);

        // Advanced section
        TitledPane advancedPane = createAdvancedSection();
        content.getChildren().add(advancedPane);

        // Sync log section
        TitledPane logPane = createLogSection();
        content.getChildren().add(logPane);

        return content;
    }

    private TitledPane createSettingsSection() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(10));

        // Enable sync checkbox
        enableSyncCheckBox = new CheckBox("Enable Cloud Sync");
        enableSyncCheckBox.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        // Runs on every change, including setSelected from loadPreferences. The buttons, the host
        // callback and the stored flag are updated before the connection check, so a refused tick
        // is saved as true and then as false when it is undone.
        enableSyncCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            updateControlsEnabled(newVal);
            if (onSyncEnabled != null) onSyncEnabled.accept(newVal);
            prefManager.setSyncEnabled(newVal);
            prefManager.flush();
            if (newVal) {
                String endpoint = endpointField.getText().trim();
                String token = tokenField.getText().trim();
                // Both trimmed values must be non-empty; applyConnection only calls enableSync
                // when the endpoint, token or user id differ from the manager's state.
                if (!endpoint.isEmpty() && !token.isEmpty()) {
                    applyConnection(endpoint, token);
                    updateStatus();
                    addLogEntry("☁️ Cloud sync enabled");
                } else {
                    showAlert(Alert.AlertType.WARNING, "Incomplete Configuration",
                            "Please enter both the endpoint URL and token before enabling sync.");
                    // Unticking fires this listener again with false, which disables sync in the
                    // manager, stores false and logs the disable.
                    enableSyncCheckBox.setSelected(false);
                }
            } else {
                syncManager.disableSync();
                updateStatus();
                addLogEntry("☁️ Cloud sync disabled");
            }
        });

        // Endpoint
        HBox endpointBox = new HBox(10);
        endpointBox.setAlignment(Pos.CENTER_LEFT);
        Label endpointLabel = new Label("Endpoint:");
        endpointLabel.setMinWidth(80);
        endpointLabel.setStyle("-fx-font-weight: bold;");
        endpointField = new TextField();
        endpointField.setPromptText("https://sync.service.example/sync");
        endpointField.setPrefWidth(350);
        // Saved whether or not sync is enabled, so it can be typed before ticking "enabled".
        // Every keystroke stores and flushes the untrimmed text, while getEndpoint and the sync
        // calls trim it.
        endpointField.textProperty().addListener((obs, oldVal, newVal) -> {
            prefManager.setSyncEndpoint(newVal);
            prefManager.flush();
        });
        endpointBox.getChildren().addAll(endpointLabel, endpointField);
        HBox.setHgrow(endpointField, Priority.ALWAYS);

        // API Token
        HBox tokenBox = new HBox(10);
        tokenBox.setAlignment(Pos.CENTER_LEFT);
        Label tokenLabel = new Label("API Token:");
        tokenLabel.setMinWidth(80);
        tokenLabel.setStyle("-fx-font-weight: bold;");
        tokenField = new PasswordField();
        tokenField.setPromptText("Enter your sync API token");
        tokenField.setPrefWidth(250);
        // Like the endpoint, every change to the token is stored and flushed as typed, untrimmed.
        tokenField.textProperty().addListener((obs, oldVal, newVal) -> {
            prefManager.setSyncToken(newVal);
            prefManager.flush();
        });
        HBox.setHgrow(tokenField, Priority.ALWAYS);

        Button toggleTokenButton = new Button("👁️");
        toggleTokenButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
        toggleTokenButton.setTooltip(new Tooltip("Show/hide token"));
        // Acts only when the field has text. It alternates the text colour between a fixed dark
        // value and the prompt-text colour, chosen by whether the current style contains the
        // prompt-fill name.
        toggleTokenButton.setOnAction(e -> {
            if (tokenField.getText() != null && !tokenField.getText().isEmpty()) {
                if (tokenField.getStyle().contains("-fx-prompt-text-fill")) {
                    tokenField.setStyle("-fx-text-fill: #2c3e50;");
                } else {
                    tokenField.setStyle("-fx-text-fill: -fx-prompt-text-fill;");
                }
            }
        });

        tokenBox.getChildren().addAll(tokenLabel, tokenField, toggleTokenButton);

        // User ID info
        Label userIdInfo = new Label("🔑 User ID: " + currentUserId);
        userIdInfo.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");

        // Status row
        HBox statusBox = new HBox(15);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        Label statusLabel = new Label("Status:");
        statusLabel.setStyle("-fx-font-weight: bold;");
        // Starting text only; updateStatus replaces it during construction.
        syncStatusLabel = new Label("Not configured");
        syncStatusLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");
        statusBox.getChildren().addAll(statusLabel, syncStatusLabel);

        // Last sync row
        HBox lastSyncBox = new HBox(15);
        lastSyncBox.setAlignment(Pos.CENTER_LEFT);
        Label lastSyncLabelText = new Label("Last Sync:");
        lastSyncLabelText.setStyle("-fx-font-weight: bold;");
        lastSyncLabel = new Label("Never");
        lastSyncLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");
        Label syncCountLabelText = new Label("Syncs:");
        syncCountLabelText.setStyle("-fx-font-weight: bold;");
        syncCountLabel = new Label("0");
        syncCountLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");
        lastSyncBox.getChildren().addAll(lastSyncLabelText, lastSyncLabel, syncCountLabelText, syncCountLabel);

        // Progress bar
        HBox progressBox = new HBox(10);
        progressBox.setAlignment(Pos.CENTER_LEFT);
        // Hidden until a progress callback or updateSyncProgress shows it.
        syncProgressBar = new ProgressBar(0);
        syncProgressBar.setPrefWidth(200);
        syncProgressBar.setStyle("-fx-accent: #4CAF50;");
        syncProgressBar.setVisible(false);
        progressLabel = new Label("0%");
        progressLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        progressLabel.setVisible(false);
        progressBox.getChildren().addAll(syncProgressBar, progressLabel);

        // Sync controls
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_LEFT);

        syncNowButton = new Button("🔄 Sync Now");
        syncNowButton.setStyle(
                "-fx-background-color: #4CAF50;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 20;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        // A host-supplied onSyncNow takes over completely, and the checks in triggerSync are then
        // skipped.
        syncNowButton.setOnAction(e -> {
            if (onSyncNow != null) {
                onSyncNow.run();
            } else {
                triggerSync();
            }
        });

        clearQueueButton = new Button("🧹 Clear Queue");
        clearQueueButton.setStyle(
                "-fx-background-color: #FF9800;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        // clearQueue asks for confirmation before touching the manager.
        clearQueueButton.setOnAction(e -> clearQueue());
        clearQueueButton.setTooltip(new Tooltip("Clear pending sync queue"));

        buttonBox.getChildren().addAll(syncNowButton, clearQueueButton);

        content.getChildren().addAll(enableSyncCheckBox, endpointBox, tokenBox, userIdInfo,
                statusBox, lastSyncBox, progressBox, buttonBox);

        TitledPane pane = new TitledPane("🔧 Sync Configuration", content);
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    private TitledPane createSyncTypesSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        Label description = new Label("Select which data types to synchronize:");
        description.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");

        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(8);
        grid.setPadding(new Insets(8, 0, 0, 0));

        syncSettingsCheckBox = new CheckBox("Settings");
        // Four of the five types start ticked and Model Status does not; the constructor passes
        // this default set to the manager before preferences load, and these ticks are not stored
        // in preferences.
        syncSettingsCheckBox.setSelected(true);
        syncSettingsCheckBox.setTooltip(new Tooltip("Sync application settings and preferences"));

        syncProjectsCheckBox = new CheckBox("Projects");
        syncProjectsCheckBox.setSelected(true);
        syncProjectsCheckBox.setTooltip(new Tooltip("Sync project data (not audio files)"));

        syncRecentFilesCheckBox = new CheckBox("Recent Files");
        syncRecentFilesCheckBox.setSelected(true);
        syncRecentFilesCheckBox.setTooltip(new Tooltip("Sync list of recent files"));

        syncLicenseCheckBox = new CheckBox("License");
        syncLicenseCheckBox.setSelected(true);
        syncLicenseCheckBox.setTooltip(new Tooltip("Sync license information (encrypted)"));

        syncModelsCheckBox = new CheckBox("Model Status");
        syncModelsCheckBox.setSelected(false);
        syncModelsCheckBox.setTooltip(new Tooltip("Sync model download status (large data)"));

        grid.add(syncSettingsCheckBox, 0, 0);
        grid.add(syncProjectsCheckBox, 1, 0);
        grid.add(syncRecentFilesCheckBox, 0, 1);
        grid.add(syncLicenseCheckBox, 1, 1);
        grid.add(syncModelsCheckBox, 0, 2);
        // Each toggle resends the whole set. Select All fires one listener per box that actually
        // changes, up to five, and only the last of those calls carries the final set.
        for (CheckBox box : List.of(syncSettingsCheckBox, syncProjectsCheckBox, syncRecentFilesCheckBox,
                syncLicenseCheckBox, syncModelsCheckBox)) {
            box.selectedProperty().addListener((obs, oldVal, newVal) -> applyDataTypes());
        }

        // Select/Deselect all
        HBox selectBox = new HBox(10);
        selectBox.setAlignment(Pos.CENTER_LEFT);
        Button selectAllButton = new Button("Select All");
        selectAllButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #2196F3; -fx-underline: true; -fx-cursor: hand;");
        selectAllButton.setOnAction(e -> {
            syncSettingsCheckBox.setSelected(true);
            syncProjectsCheckBox.setSelected(true);
            syncRecentFilesCheckBox.setSelected(true);
            syncLicenseCheckBox.setSelected(true);
            syncModelsCheckBox.setSelected(true);
        });

        Button deselectAllButton = new Button("Deselect All");
        deselectAllButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #2196F3; -fx-underline: true; -fx-cursor: hand;");
        deselectAllButton.setOnAction(e -> {
            syncSettingsCheckBox.setSelected(false);
            syncProjectsCheckBox.setSelected(false);
            syncRecentFilesCheckBox.setSelected(false);
            syncLicenseCheckBox.setSelected(false);
            syncModelsCheckBox.setSelected(false);
        });

        selectBox.getChildren().addAll(selectAllButton, deselectAllButton);

        content.getChildren().addAll(description, grid, selectBox);

        TitledPane pane = new TitledPane("📋 Data Types", content);
        pane.setCollapsible(true);
        pane.setExpanded(true);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    private TitledPane createAdvancedSection() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(10));

        // Encryption section
        enableEncryptionCheckBox = new CheckBox("Enable End-to-End Encryption");
        enableEncryptionCheckBox.setStyle("-fx-font-weight: bold;");
        // Refers to encryptionKeyField, which is assigned further down, so this checkbox must not
        // change state before then. Only the enabled flag is persisted, never the key; without a
        // key of 32+ characters one is generated first.
        enableEncryptionCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // The key field is editable only while encryption is on.
            encryptionKeyField.setDisable(!newVal);
            if (newVal) {
                // At construction the field is empty, so a stored enabled flag generates a new key
                // each time the panel is built. Setting the text also fires the key field's
                // listener, which hands the key to the manager before the explicit call below.
                if (encryptionKeyField.getText().length() < 32) {
                    encryptionKeyField.setText(generateEncryptionKey());
                }
                syncManager.enableEncryption(encryptionKeyField.getText());
            } else {
                syncManager.disableEncryption();
            }
            prefManager.setSyncEncryptionEnabled(newVal);
            prefManager.flush();
        });

        HBox keyBox = new HBox(10);
        keyBox.setAlignment(Pos.CENTER_LEFT);
        Label keyLabel = new Label("Encryption Key:");
        keyLabel.setMinWidth(100);
        keyLabel.setStyle("-fx-font-weight: bold;");
        encryptionKeyField = new PasswordField();
        encryptionKeyField.setPromptText("32+ character encryption key");
        encryptionKeyField.setPrefWidth(300);
        // Starts disabled; loadPreferences and the encryption checkbox enable it.
        encryptionKeyField.setDisable(true);
        encryptionKeyField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Keys shorter than 32 characters are ignored while typing, so the manager keeps its
            // previous key until 32 or more are entered.
            if (enableEncryptionCheckBox.isSelected() && newVal != null && newVal.length() >= 32) {
                syncManager.enableEncryption(newVal);
            }
        });
        HBox.setHgrow(encryptionKeyField, Priority.ALWAYS);

        Button generateKeyButton = new Button("🔑 Generate");
        generateKeyButton.setStyle("-fx-background-color: #9C27B0;-fx-text-fill: white;-fx-padding: 4 12;-fx-background-radius: 4;-fx-cursor: hand;");
        // The generated key is always 32 characters, so when encryption is on the key field's
        // listener has already handed it to the manager and the explicit call repeats that.
        generateKeyButton.setOnAction(e -> {
            String key = generateEncryptionKey();
            encryptionKeyField.setText(key);
            if (enableEncryptionCheckBox.isSelected()) {
                syncManager.enableEncryption(key);
            }
        });

        keyBox.getChildren().addAll(keyLabel, encryptionKeyField, generateKeyButton);

        // Backup/Restore section
        HBox backupBox = new HBox(10);
        backupBox.setAlignment(Pos.CENTER_LEFT);

        exportBackupButton = new Button("📤 Export Backup");
        exportBackupButton.setStyle(
                "-fx-background-color: #2196F3;" +
                        "-fx-text-fill: white;" +
                        "-fx-padding: 6 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        exportBackupButton.setOnAction(e -> exportBackup());

        importBackupButton = new Button("📥 Import Backup");
        importBackupButton.setStyle(
                "-fx-background-color: #2196F3;" +
                        "-fx-text-fill: white;" +
                        "-fx-padding: 6 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        importBackupButton.setOnAction(e -> importBackup());

        resetUserIdButton = new Button("🔄 Reset User ID");
        resetUserIdButton.setStyle(
                "-fx-background-color: #f44336;" +
                        "-fx-text-fill: white;" +
                        "-fx-padding: 6 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        resetUserIdButton.setOnAction(e -> resetUserId());
        resetUserIdButton.setTooltip(new Tooltip("Generate a new user ID (will require re-sync)"));

        backupBox.getChildren().addAll(exportBackupButton, importBackupButton, resetUserIdButton);

        Label noteLabel = new Label(
                "⚠️ Exporting a backup creates a local file with all sync data. Importing restores from a backup file.");
        noteLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");
        noteLabel.setWrapText(true);

        content.getChildren().addAll(enableEncryptionCheckBox, keyBox, new Separator(),
                backupBox, noteLabel);

        TitledPane pane = new TitledPane("🔒 Advanced Settings", content);
        pane.setCollapsible(true);
        // Collapsed by default, unlike the data-type and log sections.
        pane.setExpanded(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    private TitledPane createLogSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        HBox logControls = new HBox(10);
        logControls.setAlignment(Pos.CENTER_LEFT);

        Button clearLogButton = new Button("🧹 Clear Log");
        clearLogButton.setStyle("-fx-background-color: transparent;-fx-text-fill: #999;-fx-underline: true;-fx-cursor: hand;");
        // Clears only the text area; log entries are kept nowhere else.
        clearLogButton.setOnAction(e -> syncLogArea.clear());
        logControls.getChildren().add(clearLogButton);

        syncLogArea = new TextArea();
        syncLogArea.setEditable(false);
        syncLogArea.setWrapText(true);
        syncLogArea.setPrefHeight(120);
        syncLogArea.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 11px;");
        syncLogArea.setPromptText("Sync activity will appear here...");
        VBox.setVgrow(syncLogArea, Priority.ALWAYS);

        content.getChildren().addAll(logControls, syncLogArea);

        TitledPane pane = new TitledPane("📝 Sync Log", content);
        pane.setCollapsible(true);
        pane.setExpanded(true);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    private HBox createStatusBar() {
        HBox statusBar = new HBox(10);
        statusBar.setPadding(new Insets(8, 0, 0, 0));
        statusBar.setAlignment(Pos.CENTER_LEFT);

        Label statusText = new Label("💡 Changes are saved automatically.");
        statusText.setStyle("-fx-text-fill: #888; -fx-font-size: 11px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        closeButton = new Button("✕ Close");
        closeButton.setStyle(
                "-fx-background-color: transparent;" +
                        "-fx-text-fill: #999;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 16;" +
                        "-fx-cursor: hand;"
        );
        // Closing only hides the stage; the manager callbacks stay registered, and show can reopen
        // it.
        closeButton.setOnAction(e -> dialogStage.close());

        statusBar.getChildren().addAll(statusText, spacer, closeButton);
        return statusBar;
    }

    // ==================== Sync Operations ====================

    private void triggerSync() {
        // Three guards run in order: sync ticked, no sync already running, endpoint and token
        // non-empty after trimming. Each failure shows a modal alert and returns before anything
        // is changed.
        if (!enableSyncCheckBox.isSelected()) {
            showAlert(Alert.AlertType.WARNING, "Sync Disabled",
                    "Please enable sync first.");
            return;
        }

        if (syncManager.isSyncInProgress()) {
            showAlert(Alert.AlertType.INFORMATION, "Sync in Progress",
                    "A sync is already in progress.");
            return;
        }

        String endpoint = endpointField.getText().trim();
        String token = tokenField.getText().trim();

        if (endpoint.isEmpty() || token.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Incomplete Configuration",
                    "Please enter both the endpoint URL and token.");
            return;
        }

        // Show progress UI
        setSyncStatus("🔄 Syncing...", "#2196F3");
        // The progress display is shown and the button disabled before the manager is called; the
        // completion and error handlers below undo both.
        syncProgressBar.setVisible(true);
        progressLabel.setVisible(true);
        syncNowButton.setDisable(true);

        // Registered after those in wireSyncManagerCallbacks. They differ in that completion here
        // also stores sync.last_sync and an error also opens an alert, while progress here leaves
        // the bar's visibility as set above.
        syncManager.setProgressCallback(progress -> {
            Platform.runLater(() -> {
                syncProgressBar.setProgress(progress);
                // Progress is a fraction, so 0.456 prints as 46%.
                progressLabel.setText(String.format("%.0f%%", progress * 100));
            });
        });

        syncManager.setOnSyncComplete(() -> {
            // Runs on the FX thread. updateStatus queues Active or Ready, and the setSyncStatus
            // after it queues Sync complete, so the label ends on Sync complete.
            Platform.runLater(() -> {
                syncNowButton.setDisable(false);
                syncProgressBar.setVisible(false);
                progressLabel.setVisible(false);
                updateStatus();
                addLogEntry("✅ Sync completed successfully");
                setSyncStatus("✅ Sync complete", "#4CAF50");
                // Save last sync time to prefs
                prefManager.putLong("sync.last_sync", System.currentTimeMillis());
                prefManager.flush();
            });
        });

        syncManager.setOnError(error -> {
            Platform.runLater(() -> {
                syncNowButton.setDisable(false);
                syncProgressBar.setVisible(false);
                syncProgressBar.setProgress(0);
                progressLabel.setVisible(false);
                addLogEntry("❌ Sync failed: " + error.getMessage());
                setSyncStatus("❌ Sync failed", "#f44336");
                // The exception's message is also shown in a blocking alert, after the log entry
                // and status change are queued.
                showAlert(Alert.AlertType.ERROR, "Sync Failed", error.getMessage());
            });
        });

        // Trigger the actual sync (enableSync syncs by itself when the connection changed)
        addLogEntry("🔄 Starting manual sync...");
        // applyConnection returns false when nothing changed and also when enableSync itself
        // returned false; in both cases syncNow is called.
        if (!applyConnection(endpoint, token)) {
            syncManager.syncNow();
        }
    }

    /**
     * Hands the manager the typed connection. Only a changed endpoint, token or user id enables
     * sync again, since enableSync resets the counters and starts a sync.
     *
     * @return whether enableSync was called
     */
    private boolean applyConnection(String endpoint, String token) {
        // The connection counts as unchanged only if sync is already on and the endpoint, token
        // and user id all match exactly, case included.
        CloudSyncManager.SyncState state = syncManager.getSyncState();
        if (syncManager.isSyncEnabled() && endpoint.equals(state.endpoint) && token.equals(state.token)
                && currentUserId.equals(state.userId)) {
            return false;
        }
        // The result is enableSync's own return value, not a plain true.
        return syncManager.enableSync(endpoint, token, currentUserId);
    }

    /**
     * Hands the manager the data types ticked in the Data Types section.
     */
    private void applyDataTypes() {
        // Built fresh each time from the five checkboxes; with none ticked, an empty set is
        // passed.
        Set<CloudSyncManager.SyncDataType> types = EnumSet.noneOf(CloudSyncManager.SyncDataType.class);
        if (syncSettingsCheckBox.isSelected()) types.add(CloudSyncManager.SyncDataType.SETTINGS);
        if (syncProjectsCheckBox.isSelected()) types.add(CloudSyncManager.SyncDataType.PROJECTS);
        if (syncRecentFilesCheckBox.isSelected()) types.add(CloudSyncManager.SyncDataType.RECENT_FILES);
        if (syncLicenseCheckBox.isSelected()) types.add(CloudSyncManager.SyncDataType.LICENSE);
        if (syncModelsCheckBox.isSelected()) types.add(CloudSyncManager.SyncDataType.MODELS);
        syncManager.setSyncDataTypes(types);
    }

    private void clearQueue() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Clear Sync Queue");
        confirm.setHeaderText("Clear pending sync queue?");
        confirm.setContentText("This will remove all pending sync items from the queue.");
        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);
        // Only an OK press clears; Cancel or closing the dialog leaves the queue as it is.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                syncManager.clearQueue();
                addLogEntry("🧹 Sync queue cleared");
                setSyncStatus("Queue cleared", "#FF9800");
                showAlert(Alert.AlertType.INFORMATION, "Queue Cleared",
                        "Sync queue has been cleared.");
            }
        });
    }

    private void exportBackup() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Sync Backup");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Backup Files", "*.backup"));
        // The default name carries the current epoch milliseconds, so repeated exports normally
        // get distinct names.
        chooser.setInitialFileName("sync_backup_" + System.currentTimeMillis() + ".backup");

        // Null when the user cancels, and then nothing is written.
        File file = chooser.showSaveDialog(dialogStage);
        if (file != null) {
            try {
                // Build backup data from the current user ID and exported settings
                CloudSyncManager.SyncData data = new CloudSyncManager.SyncData();
                data.userId = currentUserId;
                data.timestamp = System.currentTimeMillis();
                data.version = "1.0";
                // Only the user id and the preference export are saved, together with the current
                // time and the fixed version string 1.0.
                data.settings = prefManager.exportSettings();

                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                // Writes pretty-printed JSON as UTF-8, replacing any existing file at that path.
                Files.writeString(file.toPath(), gson.toJson(data));

                addLogEntry("📤 Backup exported to: " + file.getName());
                setSyncStatus("✅ Backup exported", "#4CAF50");
                showAlert(Alert.AlertType.INFORMATION, "Export Complete",
                        "Backup exported to: " + file.getName());

            } catch (Exception e) {
                // Any failure, from serialising to writing, is logged and shown in an alert; the
                // sync log gets no entry.
                LOGGER.error("Failed to export backup", e);
                showAlert(Alert.AlertType.ERROR, "Export Failed", e.getMessage());
            }
        }
    }

    private void importBackup() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import Sync Backup");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Backup Files", "*.backup"));

        // Cancelling the chooser returns without asking anything.
        File file = chooser.showOpenDialog(dialogStage);
        if (file != null) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Import Backup");
            confirm.setHeaderText("Restore from backup?");
            confirm.setContentText("This will overwrite current data. This action cannot be undone.");
            ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);
            confirm.showAndWait().ifPresent(response -> {
                if (response == ButtonType.OK) {
                    try {
                        // Read as UTF-8 text; an empty file makes fromJson return null, so the
                        // field access below throws and the catch reports it.
                        String json = Files.readString(file.toPath());
                        Gson gson = new Gson();
                        CloudSyncManager.SyncData data = gson.fromJson(json, CloudSyncManager.SyncData.class);

                        // Settings are imported before the user id is switched and before
                        // loadPreferences pushes the new values into the controls.
                        if (data.settings != null) {
                            prefManager.importSettings(data.settings);
                        }

                        // Restore user ID if different
                        if (data.userId != null && !data.userId.equals(currentUserId)) {
                            currentUserId = data.userId;
                            prefManager.setSyncUserId(currentUserId);
                            // Needs an id of at least eight characters, as a UUID string has.
                            userIdLabel.setText("User: " + currentUserId.substring(0, 8) + "...");
                            userIdLabel.setTooltip(new Tooltip("User ID: " + currentUserId));
                        }

                        addLogEntry("📥 Backup imported from: " + file.getName());
                        setSyncStatus("✅ Backup imported", "#4CAF50");
                        // Reloads the fields from the imported preferences; the enable and
                        // encryption listeners run only where a stored flag differs from the
                        // current tick.
                        loadPreferences();
                        showAlert(Alert.AlertType.INFORMATION, "Import Complete",
                                "Backup imported successfully.");

                    } catch (Exception e) {
                        LOGGER.error("Failed to import backup", e);
                        showAlert(Alert.AlertType.ERROR, "Import Failed", e.getMessage());
                    }
                }
            });
        }
    }

    private void resetUserId() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Reset User ID");
        confirm.setHeaderText("Generate new user ID?");
        confirm.setContentText(
                "This will create a new user ID.\n\n" +
                        "⚠️ This will break synchronization with existing cloud data.\n" +
                        "Existing data will not be associated with the new ID.");
        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // A fresh random UUID replaces the id and is stored at once.
                currentUserId = UUID.randomUUID().toString();
                prefManager.setSyncUserId(currentUserId);
                userIdLabel.setText("User: " + currentUserId.substring(0, 8) + "...");
                userIdLabel.setTooltip(new Tooltip("User ID: " + currentUserId));

                // Reinitialize sync manager with new user ID
                if (enableSyncCheckBox.isSelected()) {
                    syncManager.enableSync(
                            endpointField.getText().trim(),
                            tokenField.getText().trim(),
                            currentUserId
                    );
                }

                addLogEntry("🔄 User ID reset: " + currentUserId.substring(0, 8) + "...");
                setSyncStatus("User ID reset", "#FF9800");
                showAlert(Alert.AlertType.INFORMATION, "User ID Reset",
                        "New user ID: " + currentUserId);
            }
        });
    }

    // ==================== Utility Methods ====================

    /**
     * Wires the CloudSyncPanel UI to the CloudSyncManager's status, progress, completion and error callbacks.
     * This ensures that the UI reacts to sync state changes originating from the CloudSyncManager.
     */
    private void wireSyncManagerCallbacks() {
        if (syncManager == null) {
            return;
        }

        // Wire status callback - single callback for all status changes
        syncManager.setStatusCallback(status -> {
            Platform.runLater(() -> {
                // Shows the raw enum name, for example IN_PROGRESS, unlike the emoji texts set
                // elsewhere.
                String statusText = status != null ? status.name() : "Unknown";
                String color = getStatusColor(status);
                setSyncStatus(statusText, color);

                // Notify external listener
                if (onSyncStatusChanged != null) {
                    // Forwarded after the label update has been queued, still on the FX thread.
                    onSyncStatusChanged.accept(status);
                }
            });
        });

        // Wire progress callback
        syncManager.setProgressCallback(progress -> {
            Platform.runLater(() -> {
                // Unlike the handler in triggerSync, this one also makes the bar visible, so
                // progress shows for syncs that the Sync Now button did not start.
                syncProgressBar.setVisible(true);
                syncProgressBar.setProgress(progress);
                progressLabel.setVisible(true);
                progressLabel.setText(String.format("%.0f%%", progress * 100));
            });
        });

        // Wire completion callback
        syncManager.setOnSyncComplete(() -> {
            Platform.runLater(() -> {
                // Does not store sync.last_sync, unlike the completion handler in triggerSync.
                syncProgressBar.setVisible(false);
                progressLabel.setVisible(false);
                syncNowButton.setDisable(false);
                updateStatus();
                addLogEntry("✅ Sync completed successfully");
                setSyncStatus("✅ Sync complete", "#4CAF50");
            });
        });

        // Wire error callback
        syncManager.setOnError(error -> {
            Platform.runLater(() -> {
                syncProgressBar.setVisible(false);
                syncProgressBar.setProgress(0);
                progressLabel.setVisible(false);
                syncNowButton.setDisable(false);
                addLogEntry("❌ Sync failed: " + error.getMessage());
                setSyncStatus("❌ Sync failed", "#f44336");
            });
        });

        LOGGER.debug("Sync manager callbacks wired");
    }

    private String getStatusColor(CloudSyncManager.SyncStatus status) {
        if (status == null) return "#999";
        // STARTED and CONFLICT share orange; OFFLINE, null and any other value are grey.
        return switch (status) {
            case COMPLETED -> "#4CAF50";
            case IN_PROGRESS -> "#2196F3";
            case STARTED -> "#FF9800";
            case FAILED -> "#f44336";
            case OFFLINE -> "#999";
            case CONFLICT -> "#FF9800";
            default -> "#999";
        };
    }

    private void loadPreferences() {
        // Read first but applied last, below.
        boolean syncEnabled = prefManager.isSyncEnabled();

        String endpoint = prefManager.getSyncEndpoint();
        // When the text differs, this fires the endpoint listener, which writes the same text back
        // to preferences and flushes.
        endpointField.setText(endpoint);

        String token = prefManager.getSyncToken();
        // An empty stored token leaves whatever the field already holds.
        if (token != null && !token.isEmpty()) {
            tokenField.setText(token);
        }

        boolean encryptionEnabled = prefManager.isSyncEncryptionEnabled();
        // Fires the encryption listener only if the flag differs from the current tick; at
        // construction, a stored true generates a key and enables encryption.
        enableEncryptionCheckBox.setSelected(encryptionEnabled);
        encryptionKeyField.setDisable(!encryptionEnabled);

        // Set last: the checkbox's listener reads the endpoint and token filled in above and may
        // start a sync, which encrypts as set above.
        enableSyncCheckBox.setSelected(syncEnabled);

        // Set from the stored flag as well, because setSelected does not run the listener, and so
        // does not update the buttons, when the tick is unchanged.
        updateControlsEnabled(syncEnabled);
        updateStatus();
    }

    private void updateStatus() {
        if (syncManager == null) return;

        CloudSyncManager.SyncState state = syncManager.getSyncState();
        // A null state and a disabled one both read as Not configured, with the labels reset to
        // Never and 0.
        if (state != null && state.enabled) {
            // A lastSync above zero picks Active in green; with sync on and lastSync 0, the panel
            // shows Ready in blue and Never.
            String status = state.lastSync > 0 ? "✅ Active" : "⏳ Ready";
            setSyncStatus(status, state.lastSync > 0 ? "#4CAF50" : "#2196F3");

            // lastSync is in epoch milliseconds and is shown in the system time zone.
            lastSyncLabel.setText(state.lastSync > 0 ? formatDate(state.lastSync) : "Never");
            syncCountLabel.setText(String.valueOf(state.syncCount));
        } else {
            setSyncStatus("Not configured", "#999");
            lastSyncLabel.setText("Never");
            syncCountLabel.setText("0");
        }
    }

    private void setSyncStatus(String text, String color) {
        // Guards against calls made before buildUI created the label.
        if (syncStatusLabel == null) return;
        // Always deferred, even on the FX thread, so the last queued call decides the text and
        // colour.
        Platform.runLater(() -> {
            syncStatusLabel.setText(text);
            syncStatusLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-size: 12px;");
        });
    }

    /**
     * The enable checkbox, the endpoint and token fields and the encryption controls are left
     * enabled, so they can be filled in and sync switched back on.
     */
    private void updateControlsEnabled(boolean enabled) {
        syncNowButton.setDisable(!enabled);
        clearQueueButton.setDisable(!enabled);
    }

    private void addLogEntry(String entry) {
        Platform.runLater(() -> {
            // The time is taken when the runnable runs, not when the entry was requested.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            syncLogArea.appendText("[" + timestamp + "] " + entry + "\n");
            // Scrolls to the bottom so the newest entry is visible.
            syncLogArea.setScrollTop(Double.MAX_VALUE);
        });
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        // Blocks until dismissed, so callers continue only afterwards; for example, the enable
        // listener unticks the box after the warning closes.
        alert.showAndWait();
    }

    private String formatDate(long timestamp) {
        return LocalDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp),
                ZoneId.systemDefault()
        ).format(DATE_FORMATTER);
    }

    private String generateEncryptionKey() {
        // Each UUID yields 32 hex digits once its dashes are removed, so cutting the 64-character
        // string keeps exactly the first UUID's digits; the key is always 32 characters, the key
        // field's minimum.
        String base = UUID.randomUUID().toString().replace("-", "") +
                      UUID.randomUUID().toString().replace("-", "");
        return base.substring(0, 32);
    }

    private void applyTheme() {
        // Dark mode is read once, and the inline background and border styles set here take
        // precedence over stylesheet rules.
        isDarkMode = ThemeManager.isDarkModeActive();
        if (isDarkMode) {
            root.setStyle("-fx-background-color: #1a1a2e; -fx-border-color: #2a3a6a;");
            root.getStyleClass().add("theme-fix-surface");
        } else {
            root.setStyle("-fx-background-color: #f5f5f5; -fx-border-color: #e0e0e0;");
        }
    }

    // ==================== Public API ====================

    public void show() {
        // Reloading on every show picks up preferences changed elsewhere; the checkbox listeners
        // fire only on a change, so reopening does not restart sync by itself.
        loadPreferences();
        updateStatus();
        dialogStage.show();
        dialogStage.toFront();
        // Only show logs the opening; showAndWait does not.
        addLogEntry("📂 Cloud sync panel opened");
    }

    public void showAndWait() {
        loadPreferences();
        updateStatus();
        // Blocks the caller until the window is closed.
        dialogStage.showAndWait();
    }

    /**
     * Returns the root node of this panel's scene graph.
     * Useful for embedding this UI in other containers or dialogs.
     *
     * @return The root VBox container
     */
    public VBox getRoot() {
        return root;
    }

    public void close() {
        dialogStage.close();
    }

    public boolean isShowing() {
        return dialogStage.isShowing();
    }

    public void refresh() {
        // The same reload as show, without opening the window.
        loadPreferences();
        updateStatus();
    }

    /**
     * Updates the sync progress display.
     * Call this method periodically during a sync operation to show progress.
     *
     * @param progress Progress value between 0.0 and 1.0
     */
    public void updateSyncProgress(double progress) {
        // Posted with runLater, so it may be called from a thread other than the FX thread.
        Platform.runLater(() -> {
            if (syncProgressBar != null && progressLabel != null) {
                // A value of 1.0 or more counts as finished, and values of 0 or below are ignored;
                // for example, 0.25 shows 25% with the button disabled.
                if (progress >= 1.0) {
                    // Sync completed
                    syncProgressBar.setVisible(false);
                    progressLabel.setVisible(false);
                    syncNowButton.setDisable(false);
                    // setSyncStatus and updateStatus both queue label updates, and updateStatus
                    // queues last, so the label settles on Active or Ready rather than Sync
                    // complete.
                    setSyncStatus("✅ Sync complete", "#4CAF50");
                    addLogEntry("✅ Sync completed");
                    updateStatus();
                } else if (progress > 0) {
                    // Sync in progress
                    syncProgressBar.setVisible(true);
                    syncProgressBar.setProgress(progress);
                    progressLabel.setVisible(true);
                    progressLabel.setText(String.format("%.0f%%", progress * 100));
                    syncNowButton.setDisable(true);
                    setSyncStatus("⏳ Syncing...", "#2196F3");
                }
            }
        });
    }

    // ==================== Verification ====================

    /**
     * Verifies all callbacks are properly wired.
     *
     * @return Map of callback names to their wiring status (true = wired)
     */
    public Map<String, Boolean> verifyWiring() {
        // Checks only the three host-facing callbacks, not the ones registered with the manager.
        Map<String, Boolean> status = new HashMap<>();
        status.put("onSyncEnabled", onSyncEnabled != null);
        status.put("onSyncNow", onSyncNow != null);
        status.put("onSyncStatusChanged", onSyncStatusChanged != null);
        return status;
    }

    /**
     * Returns a readable summary of the wiring status of all callbacks for debugging.
     */
    public String getWiringSummary() {
        Map<String, Boolean> status = verifyWiring();
        StringBuilder sb = new StringBuilder("CloudSyncPanel Wiring:\n");
        // Iterates a HashMap, so the three lines can appear in any order.
        for (Map.Entry<String, Boolean> entry : status.entrySet()) {
            sb.append("  ").append(entry.getKey()).append(": ")
                    .append(entry.getValue() ? "✅ WIRED" : "❌ NOT WIRED").append("\n");
        }
        return sb.toString();
    }
}
