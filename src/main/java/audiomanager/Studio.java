/*
 * Builds and runs the main window: a file queue with undo and redo, a configuration panel whose
 * every change is written at once to the settings store, a log area and the menus and shortcuts
 * that open the other windows. Queue edits go through QueueCommand objects that execute, undo and
 * redo push between two stacks. A batch runs through the BatchProcessor made in
 * initBatchProcessing; its callbacks arrive off the FX thread and are re-posted with
 * Platform.runLater before they touch the table, finishedResults or the recent-files and project
 * panels. Finished transcripts collect in finishedResults, which the AI Editing window and the
 * compare view read by object identity. start must run before any other method, since it builds
 * every control and manager the rest reads.
 */
package audiomanager;

import audiomanager.core.AIEditingService;
import audiomanager.core.AudioFingerprinter;
import audiomanager.core.AudioProcessor;
import audiomanager.core.BatchProcessor;
import audiomanager.core.CloudSyncManager;
import audiomanager.core.DefaultPlugins;
import audiomanager.core.DependencyManager;
import audiomanager.core.FileTimingReport;
import audiomanager.core.ErrorReporter;
import audiomanager.core.GpuConfig;
import audiomanager.core.GpuModelAdvisory;
import audiomanager.core.LicenseManager;
import audiomanager.core.MemoryAwareAdmissionController;
import audiomanager.core.PluginRegistry;
import audiomanager.core.WhisperXTranscriptionService;
import audiomanager.core.ProjectManager;
import audiomanager.core.TranslationService;
import audiomanager.enterprise.EnterpriseLicenseDialog;
import audiomanager.enterprise.EnterpriseLicenseManager;
import audiomanager.enterprise.SSOAuthHandler;
import audiomanager.enterprise.SSOSettingsDialog;
import audiomanager.enterprise.TeamWorkspaceManager;
import audiomanager.model.BatchFileItem;
import audiomanager.model.ProcessingConfig;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;
import audiomanager.ui.AIEditingPanel;
import audiomanager.ui.BenchmarkDialog;
import audiomanager.ui.CloudSyncPanel;
import audiomanager.ui.DialogFactory;
import audiomanager.ui.InteractiveTutorial;
import audiomanager.ui.KeyboardShortcuts;
import audiomanager.ui.KeyboardShortcuts.Shortcut;
import audiomanager.ui.LiveTranscriptionWindow;
import audiomanager.ui.OrphanedSessionDialog;
import audiomanager.ui.PerformanceReportDialog;
import audiomanager.ui.PluginManagementDialog;
import audiomanager.ui.ProjectsPanel;
import audiomanager.ui.QueueCommand;
import audiomanager.ui.QuickStartPanel;
import audiomanager.ui.RecentFilesPanel;
import audiomanager.ui.TeamWorkspacePanel;
import audiomanager.ui.UpdateController;
import audiomanager.ui.UpdateSettingsPanel;
import audiomanager.ui.ThemeManager;
import audiomanager.ui.TranscriptCompareView;
import audiomanager.util.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.ProgressBarTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main window of AudioManager: the batch queue, the configuration panel, the log and the
 * menus that open every other window.
 */
public class Studio extends Application {

    /**
     * Receives every log line as well, so the log area and the log file show the same messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Studio.class);

    /** The program's version. */
    public static final String VERSION = "4.0.3";

    /**
     * Volatile because it is set on the FX thread in start and may be read by getInstance from any
     * thread.
     */
    private static volatile Studio instance;

    /**
     * Settings store behind every control of the configuration panel; the batch plugins read it as
     * well, off the FX thread.
     */
    private final PreferenceManager prefs = new PreferenceManager(Studio.class);
    /**
     * Backing list of the queue table: adding or removing an item here shows at once in the table.
     */
    private final ObservableList<BatchFileItem> batchFiles = FXCollections.observableArrayList();
    /**
     * Insertion-ordered, so openAiEditing's default choice is the first transcript finished in
     * this session; only written on the FX thread.
     */
    private final Map<File, TranscriptionResult> finishedResults = new LinkedHashMap<>();
    /**
     * Both stacks are used LIFO through push and pop at the head; execute clears the redo stack,
     * so any new edit drops the redo history.
     */
    private final Deque<QueueCommand> undoStack = new ArrayDeque<>();
    private final Deque<QueueCommand> redoStack = new ArrayDeque<>();
    /**
     * One service for the whole program: batches, the live window and the benchmark all share it,
     * and startProcessing sets its GPU flag before each batch.
     */
    private final WhisperXTranscriptionService transcriptionService = new WhisperXTranscriptionService();

    private ProjectManager projectManager;
    private TeamWorkspaceManager teamWorkspaceManager;
    private TeamWorkspacePanel teamWorkspacePanel;
    private EnterpriseLicenseManager enterpriseLicenseManager;
    private Label licenseStatusLabel;
    private CloudSyncManager cloudSyncManager;
    private CloudSyncPanel cloudSyncPanel;
    private final SSOAuthHandler ssoHandler = new SSOAuthHandler();
    private BatchProcessor batchProcessor;
    private LiveTranscriptionWindow liveTranscriptionWindow;
    private Stage primaryStage;
    private Scene scene;
    private TableView<BatchFileItem> queueTable;
    private TextArea logArea;
    private Label statusLabel;
    private Button processButton;
    private ScrollPane configScroll;
    private KeyboardShortcuts shortcuts;
    private QuickStartPanel quickStartPanel;
    private InteractiveTutorial tutorial;
    private UpdateController updateController;
    private ProjectsPanel projectsPanel;
    private RecentFilesPanel recentFilesPanel;
    /** The transcript the next {@link #openAiEditing()} loads (set by compare's "Edit with AI"). */
    private TranscriptionResult aiEditTarget;
    /**
     * Volatile because a pool thread from CompletableFuture.runAsync assigns it while the FX
     * thread reads it; null until that thread finishes or if building the service fails.
     */
    private volatile AIEditingService aiEditingService;
    private AIEditingPanel aiEditingPanel;
    /** The input file of each transcript loaded into the AI Editing window, by identity. */
    private final Map<TranscriptionResult, File> aiEditingFiles = new IdentityHashMap<>();

    /**
     * The configuration panel's controls, built in buildConfigurationPanel and read by
     * buildTranscriptionConfig and buildProcessingConfig, so these methods only work after start
     * has built the panel.
     */
    private ComboBox<String> modelCombo;
    private ComboBox<String> languageCombo;
    private TextField outputDirField;
    private CheckBox gpuCheck;
    private ComboBox<String> formatCombo;
    private CheckBox translationCheck;
    private ComboBox<String> translationTargetCombo;
    private TextField translationEndpointField;
    private CheckBox aiEditCheck;
    private ComboBox<String> aiOperationCombo;
    private CheckBox id3Check;

    /** @return the running main window, or null before it started */
    public static Studio getInstance() {
        // Returns null until start has run, or for the whole run if the service constructor throws
        // inside runAsync.
        return instance;
    }

    /**
     * Starts AudioManager.
     *
     * @param args command-line arguments
     */
    public static void main(String[] args) {
        // Application.launch makes an instance of this class and calls start on the FX thread,
        // then blocks until the platform exits.
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        // Set first, so code reached during the rest of start can already find this window through
        // getInstance.
        instance = this;
        this.primaryStage = stage;
        this.projectManager = new ProjectManager();
        // built off the FX thread: the service's constructor makes a blocking test request. It
        // starts with the connection the AI Editing window saved, so the AI editing plugin uses it.
        CompletableFuture.runAsync(() -> aiEditingService = new AIEditingService(
                AIEditingService.ProviderType.valueOf(prefs.getString("ai.provider", "OLLAMA")),
                prefs.getString("ai.endpoint", null), prefs.getString("ai.apiKey", null), prefs.getString("ai.model", null)));
        this.teamWorkspaceManager = new TeamWorkspaceManager();
        // Before the first LicenseManager.getInstance(), whose constructor asks for it.
        this.enterpriseLicenseManager = new EnterpriseLicenseManager();
        LicenseManager.getInstance().loadLicense();
        this.cloudSyncManager = new CloudSyncManager();
        // Registers the plugins and makes the batch processor before the window is built, so no
        // button or shortcut can reach a null processor.
        initBatchProcessing();

        BorderPane main = new BorderPane();
        main.setTop(buildMenuBar());
        main.setCenter(buildCenter());
        // The configuration panel must be built before the center and status bar handlers run,
        // since startProcessing and openOutputDirectory read its fields.
        main.setRight(new VBox(buildConfigurationPanel(), buildRecentFilesPanel()));
        main.setBottom(buildStatusBar());

        StackPane root = new StackPane(main);
        // Initial size of 1200 by 800 pixels; the scene is kept in a field because the theme
        // toggle, the shortcuts and the tutorial all need it.
        scene = new Scene(root, 1200, 800);
        ThemeManager.applyCurrentThemeToDialog(null, scene);
        // Needs the scene made above, as the shortcuts are bound to it.
        registerShortcuts();

        stage.setTitle("AudioManager " + VERSION);
        stage.setScene(scene);
        // Closing the window ends the whole platform, which makes JavaFX call stop, so any other
        // open windows close too.
        stage.setOnCloseRequest(e -> Platform.exit());
        stage.show();
        log("🎵 AudioManager " + VERSION + " started");
        // Posted to run after start returns and the window is on screen, so the orphaned-session
        // dialog can appear above it.
        Platform.runLater(() -> OrphanedSessionDialog.scanAndNotify(getBatchFiles(), this::log));
        // Must come after buildStatusBar, which creates the label it sets.
        refreshLicenseStatus();
        // Made after the menus that use it; start runs on the FX thread, so no menu action can
        // fire before it returns and this field is set.
        updateController = new UpdateController(stage, VERSION, prefs);
        if (prefs.isAutoUpdateEnabled()) {
            Thread check = new Thread(updateController::checkForUpdatesInBackground, "update-check");
            // A daemon thread, so a slow update check never keeps the JVM alive after the window
            // closes.
            check.setDaemon(true);
            check.start();
        }
    }

    @Override
    public void stop() {
        // JavaFX calls this on exit; each null check covers a manager that start may not have
        // reached if start threw partway.
        LOGGER.info("👋 AudioManager exiting");
        if (aiEditingService != null) {
            aiEditingService.shutdown();
        }
        if (enterpriseLicenseManager != null) {
            enterpriseLicenseManager.shutdown();
        }
        if (cloudSyncManager != null) {
            cloudSyncManager.shutdown();
        }
        // The SSO handler is final and built with the object, so unlike the others it needs no
        // null check.
        ssoHandler.shutdown();
        if (updateController != null) {
            updateController.shutdown();
        }
        if (teamWorkspaceManager != null) {
            teamWorkspaceManager.shutdown();
        }
        if (batchProcessor != null) {
            batchProcessor.cancel();
        }
        if (liveTranscriptionWindow != null) {
            // Caught so a failure in the live window, the last step, ends in a warning instead of
            // an exception out of stop.
            try {
                liveTranscriptionWindow.cancelSessionForExit();
            } catch (Exception e) {
                LOGGER.warn("⚠️ Live session not cancelled cleanly: {}", e.getMessage());
            }
        }
    }

    // ==================== Window ====================

    private MenuBar buildMenuBar() {
        // Each entry goes through item, which wraps a Runnable as the item's action handler.
        Menu fileMenu = new Menu("File");
        fileMenu.getItems().addAll(
                item("Add Files...", this::browseFiles),
                item("Projects...", this::openProjects),
                new SeparatorMenuItem(),
                item("Clear Session", this::clearSession),
                item("Exit", Platform::exit));

        Menu editMenu = new Menu("Edit");
        editMenu.getItems().addAll(
                item("Undo", this::undo),
                item("Redo", this::redo),
                item("Delete Selected", this::deleteSelected),
                item("Select All", this::selectAll));

        Menu viewMenu = new Menu("View");
        viewMenu.getItems().addAll(
                item("Dark Mode", this::toggleDarkMode),
                item("Batch Settings", this::showBatchSettings));

        Menu toolsMenu = new Menu("Tools");
        MenuItem aiEdit = item("AI Editing...", this::openAiEditing);
        aiEdit.setId("aiEditMenuItem");
        toolsMenu.getItems().addAll(
                item("Live Transcription...", this::openLiveTranscription),
                aiEdit,
                item("Compare Transcripts...", this::openCompare),
                item("Cloud Sync...", this::openCloudSync),
                item("Plugins...", this::openPlugins),
                item("Find Duplicates...", this::openFindDuplicates),
                item("Benchmark...", this::openBenchmark),
                item("Performance Report...", this::openPerformanceReport));

        Menu enterpriseMenu = new Menu("Enterprise");
        enterpriseMenu.getItems().addAll(
                item("License...", this::openEnterpriseLicense),
                item("SSO Settings...", this::openSsoSettings),
                item("Team Workspace...", this::openTeamWorkspace));

        Menu helpMenu = new Menu("Help");
        helpMenu.getItems().addAll(
                item("Quick Start", this::showQuickStart),
                item("Interactive Tutorial", this::startTutorial),
                item("Keyboard Shortcuts", () -> shortcuts.showShortcutsDialog()),
                item("Check Dependencies", this::checkDependencies),
                new SeparatorMenuItem(),
                item("License Status", this::openLicenseStatus),
                item("Activate Pro...", this::openActivatePro),
                item("Check for Updates", this::openCheckForUpdates),
                item("Preferences...", this::openPreferences),
                new SeparatorMenuItem(),
                item("About", () -> DialogFactory.showAboutDialog("AudioManager", VERSION)));

        return new MenuBar(fileMenu, editMenu, viewMenu, toolsMenu, enterpriseMenu, helpMenu);
    }

    /**
     * Wraps a Runnable as a menu item's action so the menus can be listed with method references.
     */
    private static MenuItem item(String text, Runnable action) {
        MenuItem menuItem = new MenuItem(text);
        menuItem.setOnAction(e -> action.run());
        return menuItem;
    }

    private VBox buildCenter() {
        // The step callback maps each quick-start step number to a main-window action; see
        // onQuickStartStep.
        quickStartPanel = new QuickStartPanel(prefs, () -> log("👋 Quick start dismissed"), this::onQuickStartStep);
        quickStartPanel.setOnTutorialLaunch(this::startTutorial);
        quickStartPanel.setVisible(quickStartPanel.shouldShow());
        // Managed follows visible so a hidden panel also gives up its layout space in the VBox
        // instead of leaving a blank gap.
        quickStartPanel.setManaged(quickStartPanel.shouldShow());

        Button browseButton = new Button("📁 Browse...");
        browseButton.setId("browseButton");
        browseButton.setOnAction(e -> browseFiles());
        processButton = new Button("🚀 Start Processing");
        processButton.setId("processButton");
        // startProcessing swaps this handler for cancelProcessing while a batch runs and the
        // completion callback swaps it back.
        processButton.setOnAction(e -> startProcessing());
        Button removeButton = new Button("🗑 Remove");
        removeButton.setOnAction(e -> deleteSelected());
        Button clearButton = new Button("Clear Queue");
        clearButton.setOnAction(e -> clearQueue());
        HBox buttons = new HBox(8, browseButton, removeButton, clearButton, processButton);
        buttons.setAlignment(Pos.CENTER_LEFT);

        queueTable = new TableView<>(batchFiles);
        queueTable.setId("batchQueueTableView");
        queueTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        queueTable.setPlaceholder(new Label("No files in the queue: click Browse to add audio files"));
        TableColumn<BatchFileItem, String> nameCol = new TableColumn<>("File");
        // Cell values are made fresh from the item each time; the name and size are not observed,
        // as they do not change.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getFileName()));
        nameCol.setPrefWidth(300);
        TableColumn<BatchFileItem, String> sizeCol = new TableColumn<>("Size");
        sizeCol.setCellValueFactory(c -> new SimpleStringProperty(
                String.format("%.1f MB", c.getValue().getFileSize() / (1024.0 * 1024.0))));
        TableColumn<BatchFileItem, String> statusCol = new TableColumn<>("Status");
        // Bound to the item's own property, so status text set by the batch updates the row
        // without refreshing the table.
        statusCol.setCellValueFactory(c -> c.getValue().statusProperty());
        statusCol.setPrefWidth(180);
        TableColumn<BatchFileItem, Double> progressCol = new TableColumn<>("Progress");
        // asObject turns the item's DoubleProperty into the ObservableValue of Double that
        // ProgressBarTableCell needs.
        progressCol.setCellValueFactory(c -> c.getValue().progressProperty().asObject());
        progressCol.setCellFactory(ProgressBarTableCell.forTableColumn());
        progressCol.setPrefWidth(160);
        List<TableColumn<BatchFileItem, ?>> columns = List.of(nameCol, sizeCol, statusCol, progressCol);
        queueTable.getColumns().addAll(columns);
        // Lets the table take all spare height, so the log area keeps its preferred eight rows.
        VBox.setVgrow(queueTable, Priority.ALWAYS);

        logArea = new TextArea();
        logArea.setEditable(false);
        logArea.setPrefRowCount(8);

        VBox center = new VBox(8, quickStartPanel, buttons, queueTable, new Label("Log"), logArea);
        center.setPadding(new Insets(10));
        return center;
    }

    private ScrollPane buildConfigurationPanel() {
        modelCombo = new ComboBox<>(FXCollections.observableArrayList(
                "tiny", "base", "small", "medium", "large-v2", "large-v3"));
        // Each control starts from its stored value and writes back on every change, so settings
        // outlive a restart and the batch plugins, which read the store off the FX thread, see
        // them.
        modelCombo.setValue(prefs.getWhisperModel());
        modelCombo.setOnAction(e -> prefs.setWhisperModel(modelCombo.getValue()));

        languageCombo = new ComboBox<>(FXCollections.observableArrayList(
                "auto", "en", "es", "de", "fr", "it", "pt", "nl", "ja", "zh"));
        languageCombo.setValue(prefs.getLanguage());
        languageCombo.setOnAction(e -> prefs.setLanguage(languageCombo.getValue()));

        outputDirField = new TextField(prefs.getOutputDirectory() != null ? prefs.getOutputDirectory() : "");
        outputDirField.setPromptText("Next to each input file");
        // Stores null for a blank field, which means transcripts go next to each input file, as
        // the prompt text says.
        outputDirField.textProperty().addListener((o, a, b) -> prefs.setOutputDirectory(b.isBlank() ? null : b));
        Button chooseDirButton = new Button("Choose...");
        chooseDirButton.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Output Directory");
            // showDialog returns null when the user cancels; then the field keeps its text.
            // Setting the text triggers the listener above, which stores the choice.
            File dir = chooser.showDialog(primaryStage);
            if (dir != null) {
                outputDirField.setText(dir.getAbsolutePath());
            }
        });
        Button openDirButton = new Button("📂 Open");
        openDirButton.setId("outputDirectoryButton");
        openDirButton.setOnAction(e -> openOutputDirectory());

        gpuCheck = new CheckBox("Use GPU when available");
        // GPU use defaults to on when nothing is stored.
        gpuCheck.setSelected(prefs.getBoolean("gpu.enabled", true));
        gpuCheck.setOnAction(e -> prefs.putBoolean("gpu.enabled", gpuCheck.isSelected()));

        formatCombo = new ComboBox<>(FXCollections.observableArrayList("txt", "srt", "json"));
        formatCombo.setValue(prefs.getString("output.format", "txt"));
        formatCombo.setOnAction(e -> prefs.putString("output.format", formatCombo.getValue()));

        translationCheck = new CheckBox("Translate transcript");
        translationCheck.setSelected(prefs.getBoolean("batch.translation.enabled", false));
        translationCheck.setOnAction(e -> prefs.putBoolean("batch.translation.enabled", translationCheck.isSelected()));
        translationTargetCombo = new ComboBox<>(FXCollections.observableArrayList("es", "en"));
        translationTargetCombo.setValue(prefs.getString("batch.translation.target", "es"));
        translationTargetCombo.setOnAction(e -> prefs.putString("batch.translation.target", translationTargetCombo.getValue()));
        translationEndpointField = new TextField(prefs.getString("batch.translation.endpoint", ""));
        translationEndpointField.setPromptText("http://host:port");
        // Unlike the output directory, a blank endpoint is stored as an empty string, not null.
        translationEndpointField.textProperty().addListener((o, a, b) -> prefs.putString("batch.translation.endpoint", b));

        aiEditCheck = new CheckBox("AI editing");
        aiEditCheck.setSelected(prefs.getBoolean("batch.ai.enabled", false));
        aiEditCheck.setOnAction(e -> prefs.putBoolean("batch.ai.enabled", aiEditCheck.isSelected()));
        aiOperationCombo = new ComboBox<>(FXCollections.observableArrayList(
                "CORRECT", "SUMMARIZE", "ACTION_ITEMS", "SPEAKER_LABELS", "TOPICS", "SENTIMENT", "QUESTIONS", "KEY_PHRASES"));
        aiOperationCombo.setValue(prefs.getString("batch.ai.operation", "CORRECT"));
        aiOperationCombo.setOnAction(e -> prefs.putString("batch.ai.operation", aiOperationCombo.getValue()));

        id3Check = new CheckBox("ID3 tagging (metadata sidecar)");
        id3Check.setSelected(prefs.getBoolean("batch.id3.enabled", false));
        id3Check.setOnAction(e -> prefs.putBoolean("batch.id3.enabled", id3Check.isSelected()));

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        // Post-increment puts each control on the next row; the two-column spans keep the check
        // boxes from sitting in the label column.
        int row = 0;
        grid.addRow(row++, new Label("Whisper model:"), modelCombo);
        grid.addRow(row++, new Label("Language:"), languageCombo);
        grid.addRow(row++, new Label("Output directory:"), outputDirField);
        // Column 1 puts the buttons under the output directory field, not under its label.
        grid.add(new HBox(6, chooseDirButton, openDirButton), 1, row++);
        grid.addRow(row++, new Label("Output format:"), formatCombo);
        grid.add(gpuCheck, 0, row++, 2, 1);

        GridPane batch = new GridPane();
        batch.setHgap(8);
        batch.setVgap(8);
        // The batch options grid starts its own row count at zero again.
        row = 0;
        batch.add(translationCheck, 0, row++, 2, 1);
        batch.addRow(row++, new Label("Target language:"), translationTargetCombo);
        batch.addRow(row++, new Label("Endpoint:"), translationEndpointField);
        batch.add(aiEditCheck, 0, row++, 2, 1);
        batch.addRow(row++, new Label("Operation:"), aiOperationCombo);
        batch.add(id3Check, 0, row++, 2, 1);

        Label heading = new Label("⚙️ Configuration");
        heading.getStyleClass().add("panel-heading");
        VBox panel = new VBox(10, heading, grid, new TitledPane("Batch options", batch));
        panel.setId("configurationPanel");
        panel.setPadding(new Insets(10));
        panel.setPrefWidth(360);
        // Kept in a field so showBatchSettings can scroll it back to the top.
        configScroll = new ScrollPane(panel);
        configScroll.setFitToWidth(true);
        return configScroll;
    }

    private RecentFilesPanel buildRecentFilesPanel() {
        // Clicking a recent file queues it through addFilesToQueue, so duplicates and licence
        // limits are checked as for browsed files.
        recentFilesPanel = new RecentFilesPanel(prefs, file -> addFilesToQueue(List.of(file)));
        recentFilesPanel.setId("recentFilesPanel");
        return recentFilesPanel;
    }

    private HBox buildStatusBar() {
        statusLabel = new Label("Ready");
        licenseStatusLabel = new Label();
        Region spacer = new Region();
        // The spacer takes all spare width, pushing the licence label to the right end of the bar.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(10, statusLabel, spacer, licenseStatusLabel);
        bar.setPadding(new Insets(4, 10, 4, 10));
        bar.getStyleClass().add("theme-fix-surface-alt");
        return bar;
    }

    private void registerShortcuts() {
        shortcuts = KeyboardShortcuts.create();
        // Each register call returns the shortcuts object, so the whole set is chained; actions
        // are method references on this window, resolved when they fire.
        shortcuts.registerBatchShortcuts(this::startProcessing, this::cancelProcessing)
                .registerQueueShortcuts(this::undo, this::redo, this::deleteSelected, this::selectAll)
                .registerEnterpriseShortcuts(this::openProjects, this::openCloudSync, this::openAiEditing,
                        this::openBenchmark, this::openCompare, this::startTutorial,
                        this::openEnterpriseLicense, this::openSsoSettings, this::openTeamWorkspace)
                .registerPluginShortcuts(this::openPlugins)
                .registerAction(Shortcut.EXIT, Platform::exit)
                .registerAction(Shortcut.CLEAR_SESSION, this::clearSession)
                .registerAction(Shortcut.PREFERENCES, this::openPreferences)
                .registerAction(Shortcut.BATCH_SETTINGS, this::showBatchSettings)
                .registerAction(Shortcut.PERFORMANCE_REPORT, this::openPerformanceReport)
                .registerAction(Shortcut.LIVE_TRANSCRIPTION, this::openLiveTranscription)
                .registerAction(Shortcut.CHECK_UPDATES, this::openCheckForUpdates)
                .registerAction(Shortcut.TOGGLE_DARK_MODE, this::toggleDarkMode)
                .registerAction(Shortcut.CHECK_DEPENDENCIES, this::checkDependencies)
                .registerAction(Shortcut.SHOW_SHORTCUTS, () -> shortcuts.showShortcutsDialog());
        // Binds all the registered keys to the main scene only, so they act while the main window
        // has focus.
        shortcuts.register(scene);
    }

    // ==================== Accessors ====================

    /** @return the main window */
    public Stage getPrimaryStage() {
        return primaryStage;
    }

    /** @return the batch queue */
    public ObservableList<BatchFileItem> getBatchFiles() {
        return batchFiles;
    }

    /** @return the program's settings store */
    public PreferenceManager getPreferences() {
        return prefs;
    }

    /** @return the enterprise licence manager, made at start before the LicenseManager */
    public EnterpriseLicenseManager getEnterpriseLicenseManager() {
        return enterpriseLicenseManager;
    }

    /** @return the program's one team workspace manager */
    public TeamWorkspaceManager getTeamWorkspaceManager() {
        return teamWorkspaceManager;
    }

    /** @return the program's one project manager */
    public ProjectManager getProjectManager() {
        return projectManager;
    }

    /** @return the finished transcripts of this session, by input file */
    public Map<File, TranscriptionResult> getFinishedResults() {
        return finishedResults;
    }

    /**
     * @return the program's one AI editing service (the AI Editing window, the AI editing plugin
     * and the compare view share it), or null while it is still being built at start
     */
    public AIEditingService getAiEditingService() {
        return aiEditingService;
    }

    /** @return the program's one SSO handler (its signed-in user is the team workspace user) */
    public SSOAuthHandler getSsoHandler() {
        return ssoHandler;
    }

    /** @return the keyboard shortcuts bound on the main window */
    public KeyboardShortcuts getShortcuts() {
        return shortcuts;
    }

    /**
     * @return the alignment model shipped beside the program ({@code models/} in the working
     * directory), or null when none ships
     */
    public Path getAlignmentModelPath() {
        Path bundled = Paths.get("models", "wav2vec2_fairseq_base_ls960_asr_ls960.pth");
        // The path is relative, so it is looked up in the current working directory, and only if
        // the file exists is the path returned.
        return Files.exists(bundled) ? bundled : null;
    }

    /**
     * Appends a line to the log area (from any thread).
     *
     * @param message the line
     */
    public void log(String message) {
        LOGGER.info(message);
        // Each line gets a 24-hour time stamp and two spaces, for example "14:03:27  Session
        // cleared" followed by a newline.
        String line = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "  " + message + "\n";
        if (Platform.isFxApplicationThread()) {
            // TextArea may only be touched on the FX thread; calls from other threads are posted
            // there with runLater, which keeps their order.
            logArea.appendText(line);
        } else {
            Platform.runLater(() -> logArea.appendText(line));
        }
    }

    /**
     * Sets the status bar's text.
     *
     * @param text the status
     */
    public void setStatus(String text) {
        // Unlike log, this does not switch threads, so it must be called on the FX thread.
        statusLabel.setText(text);
    }

    // ==================== Configuration ====================

    /** @return the transcription settings chosen in the configuration panel */
    public TranscriptionConfig buildTranscriptionConfig() {
        // Reads the controls directly, so it must run on the FX thread; startProcessing calls it
        // after the model advice, so a switch to tiny is already in the model combo.
        return TranscriptionConfig.builder()
                .model(modelCombo.getValue())
                .language(languageCombo.getValue())
                .outputFormat(formatCombo.getValue())
                .translationEnabled(translationCheck.isSelected())
                .translationTargetLanguage(translationTargetCombo.getValue())
                .translationEndpoint(translationEndpointField.getText().isBlank() ? null : translationEndpointField.getText().trim())
                .build();
    }

    /** @return the audio conversion settings chosen in the configuration panel */
    public ProcessingConfig buildProcessingConfig() {
        return new ProcessingConfig.Builder()
                .outputDirectory(outputDirField.getText().isBlank() ? null : outputDirField.getText().trim())
                .autoVolumeOptimizationEnabled(true)
                .build();
    }

    /**
     * Sets the configuration panel from a transcription config (a loaded project's).
     *
     * @param config the settings to show
     * @param outputDirectory the output directory, or null to keep the current one
     */
    public void applyConfiguration(TranscriptionConfig config, String outputDirectory) {
        modelCombo.setValue(config.getModel());
        languageCombo.setValue(config.getLanguage());
        formatCombo.setValue(config.getOutputFormat());
        translationCheck.setSelected(config.isTranslationEnabled());
        translationTargetCombo.setValue(config.getTranslationTargetLanguage());
        // The store is written directly too: CheckBox handlers run only on user action, not on
        // setSelected, so without these lines the store could keep the old values.
        prefs.setWhisperModel(config.getModel());
        prefs.setLanguage(config.getLanguage());
        prefs.putString("output.format", config.getOutputFormat());
        prefs.putBoolean("batch.translation.enabled", config.isTranslationEnabled());
        prefs.putString("batch.translation.target", config.getTranslationTargetLanguage());
        if (outputDirectory != null) {
            // setText fires the field's listener, which stores the directory, so it needs no
            // separate store write.
            outputDirField.setText(outputDirectory);
        }
    }

    // ==================== Queue ====================

    private void browseFiles() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Add Audio Files");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Audio Files", "*.mp3", "*.wav", "*.flac", "*.ogg", "*.m4a", "*.aac", "*.opus", "*.wma"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        // Returns null when the user cancels, so only a real choice reaches the queue.
        List<File> files = chooser.showOpenMultipleDialog(primaryStage);
        if (files != null) {
            addFilesToQueue(files);
        }
    }

    /**
     * Adds files to the queue as one undoable step, skipping files already queued (with a
     * warning) and files the licence's limits refuse (file size, queue length), saying why.
     *
     * @param files the audio files
     * @return whether every file was added
     */
    public boolean addFilesToQueue(List<File> files) {
        // Each file is checked in turn; refused files are skipped, and the accepted ones are all
        // added at the end as one command, so one undo removes the whole group.
        LicenseManager license = LicenseManager.getInstance();
        List<BatchFileItem> added = new ArrayList<>();
        boolean all = true;
        for (File file : files) {
            // The check looks at the queue and at files accepted earlier in this same call, so a
            // file listed twice is added once; File.equals compares paths, so one file reached by
            // two different paths counts as two.
            boolean queued = batchFiles.stream().anyMatch(i -> i.getFile().equals(file))
                    || added.stream().anyMatch(i -> i.getFile().equals(file));
            if (queued) {
                log("⚠️ Already in the queue: " + file.getName());
                all = false;
                continue;
            }
            String refusal = null;
            // The size shown is bytes over 1,048,576: a 52,428,800-byte file shows as 50.0 MB.
            if (!license.canProcessFile(file.length())) {
                refusal = String.format("❌ Not added: %s is %.1f MB, over the %d MB limit of your licence (%s)",
                        file.getName(), file.length() / (1024.0 * 1024.0), license.getMaxFileSizeMB(),
                        license.getLicenseStatusText());
            } else if (!license.canAddToBatch(batchFiles.size() + added.size())) {
                refusal = "❌ Not added: " + file.getName() + ": your licence allows " + license.getMaxBatchFiles()
                        + " file(s) in the queue (" + license.getLicenseStatusText()
                        + "); upgrade with Help > Activate Pro for batch processing";
            }
            if (refusal != null) {
                log(refusal);
                // The refusal also goes to the status bar, so the last refusal stays visible after
                // the log scrolls.
                setStatus(refusal);
                all = false;
                continue;
            }
            added.add(new BatchFileItem(file));
        }
        // Nothing is pushed onto the undo stack when every file was refused, so undo never meets
        // an empty step.
        if (!added.isEmpty()) {
            execute(new AddFilesCommand(added));
            log("📁 Added " + added.size() + " file(s) to the queue");
        }
        // False when any file was skipped, whether for being queued already or for a licence
        // limit.
        return all;
    }

    private void execute(QueueCommand command) {
        // The command applies itself through redo, so a first run and a later redo take the same
        // path.
        command.redo();
        undoStack.push(command);
        // Any new edit makes the old redo history meaningless, so it is dropped.
        redoStack.clear();
    }

    private void undo() {
        // With nothing to undo the call does nothing and logs nothing.
        if (!undoStack.isEmpty()) {
            QueueCommand command = undoStack.pop();
            command.undo();
            redoStack.push(command);
            log("↩️ Undo: " + command.description());
        }
    }

    private void redo() {
        if (!redoStack.isEmpty()) {
            QueueCommand command = redoStack.pop();
            command.redo();
            undoStack.push(command);
            log("↪️ Redo: " + command.description());
        }
    }

    private void deleteSelected() {
        // Copied because the selection list changes as rows are removed, and the command needs a
        // stable list.
        List<BatchFileItem> selected = new ArrayList<>(queueTable.getSelectionModel().getSelectedItems());
        if (!selected.isEmpty()) {
            execute(new RemoveFilesCommand(selected, "Remove " + selected.size() + " file(s)"));
        }
    }

    private void clearQueue() {
        if (!batchFiles.isEmpty()) {
            // Removing every item as a command, not calling clear, lets the user undo a cleared
            // queue.
            execute(new RemoveFilesCommand(new ArrayList<>(batchFiles), "Clear queue"));
        }
    }

    private void selectAll() {
        queueTable.getSelectionModel().selectAll();
    }

    private void clearSession() {
        // Unlike clearQueue, this is not undoable: both stacks are emptied because their commands
        // refer to rows that are now gone, and all finished transcripts are dropped too.
        batchFiles.clear();
        undoStack.clear();
        redoStack.clear();
        finishedResults.clear();
        logArea.clear();
        log("🧹 Session cleared");
    }

    /** Adds queue rows; undo takes them out again. */
    private final class AddFilesCommand implements QueueCommand {
        private final List<BatchFileItem> items;

        AddFilesCommand(List<BatchFileItem> items) {
            this.items = items;
        }

        @Override
        public void undo() {
            // Removes by equality, so rows queued by other commands since stay in place.
            batchFiles.removeAll(items);
        }

        @Override
        public void redo() {
            batchFiles.addAll(items);
        }

        @Override
        public String description() {
            return "Add " + items.size() + " file(s)";
        }
    }

    /** Removes queue rows; undo puts them back where they were. */
    private final class RemoveFilesCommand implements QueueCommand {
        private final List<BatchFileItem> items;
        /**
         * Filled by each redo from the rows' current places, so a redo after an undo records the
         * places as they are then.
         */
        private final List<Integer> positions = new ArrayList<>();
        private final String description;

        RemoveFilesCommand(List<BatchFileItem> items, String description) {
            this.items = items;
            this.description = description;
        }

        @Override
        public void undo() {
            for (int i = 0; i < items.size(); i++) {
                // Clamped to the list size so an index past the end, after other edits shortened
                // the queue, appends instead of throwing. For a queue A B C D with B and D removed
                // (positions 1 and 3), undo puts B at 1 giving A B C, then D at min(3, 3) = 3
                // giving A B C D.
                batchFiles.add(Math.min(positions.get(i), batchFiles.size()), items.get(i));
            }
        }

        @Override
        public void redo() {
            positions.clear();
            for (BatchFileItem item : items) {
                // Recorded before anything is removed, so each index refers to the queue as it
                // was.
                positions.add(batchFiles.indexOf(item));
            }
            batchFiles.removeAll(items);
        }

        @Override
        public String description() {
            return description;
        }
    }

    // ==================== Processing ====================

    private void initBatchProcessing() {
        // The built-in stages follow the batch options of the configuration panel (read from the
        // settings store, as the batch runs off the FX thread).
        PluginRegistry registry = PluginRegistry.getInstance();
        // The supplier is read for each run, so the translation stage always uses the endpoint
        // stored at that time.
        registry.registerPlugin(new DefaultPlugins.TranslationPlugin(() -> new TranslationService(
                TranscriptionConfig.builder().translationEndpoint(prefs.getString("batch.translation.endpoint", null)).build())));
        // The service getter is passed, not the service, because the service may still be being
        // built on another thread; the operation and switch are read from the store each time for
        // the same reason as the endpoint.
        registry.registerPlugin(new DefaultPlugins.AIEditingPlugin(this::getAiEditingService,
                () -> AIEditingService.EditOperation.valueOf(prefs.getString("batch.ai.operation", "CORRECT")),
                () -> prefs.getBoolean("batch.ai.enabled", false)));
        registry.registerPlugin(new DefaultPlugins.ID3TaggingPlugin(() -> prefs.getBoolean("batch.id3.enabled", false)));
        // Plugins found by discovery join the three built-in stages registered above.
        registry.discoverPlugins();
        // Detected once at start, so the memory budget and the batch's GPU choice know the GPU.
        GpuConfig.getInstance().detectGpu();
        // The admission controller is given the GPU configuration detected just above, and
        // this::log sends the batch's messages to the log area.
        batchProcessor = new BatchProcessor(new AudioProcessor(new DependencyManager(), new ErrorReporter()), transcriptionService,
                new MemoryAwareAdmissionController(GpuConfig.getInstance()), PluginRegistry.getInstance(), this::log);
    }

    /** Runs the queue; while it runs the button cancels it. */
    private void startProcessing() {
        // A second start while one runs is refused with a log line instead of running two batches
        // at once.
        if (batchProcessor.isProcessing()) {
            log("⚠️ A batch is already running");
            return;
        }
        if (batchFiles.isEmpty()) {
            log("⚠️ The queue is empty: add audio files with Browse first");
            return;
        }
        LicenseManager license = LicenseManager.getInstance();
        // The queue length is checked again here because a licence can change after files were
        // queued, for example when a licence dialog changes it.
        if (batchFiles.size() > license.getMaxBatchFiles()) {
            String refusal = "❌ Not started: the queue holds " + batchFiles.size() + " files but your licence ("
                    + license.getLicenseStatusText() + ") processes " + license.getMaxBatchFiles()
                    + " per batch; remove files or activate Pro";
            log(refusal);
            setStatus(refusal);
            return;
        }
        // Must come before the configs are built and the GPU flag set, since it can change the
        // model in the combo and in the store.
        adviseModelForCpu();
        transcriptionService.setGpuEnabled(GpuConfig.getInstance().shouldUseGpu());
        // The batch gets a copy, so edits to the queue while it runs do not change which files it
        // processes; the completion callback matches reports to these items by position.
        List<BatchFileItem> items = new ArrayList<>(batchFiles);
        long batchStart = System.currentTimeMillis();
        boolean started = batchProcessor.start(items, buildProcessingConfig(), buildTranscriptionConfig(),
                (item, result) -> {
                    // The result duration is in seconds: 12.5 seconds becomes 12,500 ms.
                    fileProcessed(item.getFile(), true, (long) (result.getDuration() * 1000));
                    // finishedResults is only touched on the FX thread, so the put is posted there
                    // instead of done on the batch thread.
                    Platform.runLater(() -> finishedResults.put(item.getFile(), result));
                },
                () -> {
                    // Recent files and the loaded project hear of the files that failed, and of the run.
                    List<FileTimingReport> reports = batchProcessor.getLastBatchReports();
                    int failed = 0;
                    // Successes were already reported from the per-file callback, so this loop
                    // only reports failures; the bound on both sizes keeps a short report list
                    // from overrunning items.
                    for (int i = 0; i < reports.size() && i < items.size(); i++) {
                        if (reports.get(i).isFailed()) {
                            fileProcessed(items.get(i).getFile(), false, 0);
                            failed++;
                        }
                    }
                    // With 5 reports of which 2 failed, this records 3 processed and 2 failed.
                    batchFinished(reports.size() - failed, failed, System.currentTimeMillis() - batchStart);
                    // Posted because this callback runs off the FX thread; it restores the start
                    // handler that the code below replaced with cancel.
                    Platform.runLater(() -> {
                        processButton.setText("🚀 Start Processing");
                        processButton.setOnAction(e -> startProcessing());
                        setStatus("Ready");
                    });
                });
        // When the processor refuses to start, the button stays as it was.
        if (started) {
            processButton.setText("⏹ Cancel");
            processButton.setOnAction(e -> cancelProcessing());
            setStatus("Processing " + items.size() + " file(s)...");
        }
    }

    /** Without a GPU, offers the tiny model instead of a slower one. */
    private void adviseModelForCpu() {
        String model = modelCombo.getValue();
        // Only a SHOW_WARNING decision shows the dialog; any other decision lets the chosen model
        // run without asking.
        if (GpuModelAdvisory.consult(model) != GpuModelAdvisory.Decision.SHOW_WARNING) {
            return;
        }
        ButtonType switchButton = new ButtonType("Switch to tiny");
        // CANCEL_CLOSE makes closing the dialog or pressing Escape count as keeping the model.
        ButtonType keepButton = new ButtonType("Keep " + model, ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.WARNING,
                "No GPU was found. The '" + model + "' model can be very slow on the CPU; 'tiny' runs well on any CPU.",
                switchButton, keepButton);
        alert.setTitle("GPU Model Advice");
        alert.setHeaderText("⚠️ Slow model for this machine");
        alert.initOwner(primaryStage);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        // showAndWait blocks the FX thread until the user answers; an empty result (dialog closed)
        // counts as keeping the model.
        if (alert.showAndWait().orElse(keepButton) == switchButton) {
            modelCombo.setValue("tiny");
            prefs.setWhisperModel("tiny");
            GpuModelAdvisory.recordSwitchedToTiny();
            log("💡 Switched to the tiny model");
        } else {
            GpuModelAdvisory.recordDismissal();
        }
    }

    private void cancelProcessing() {
        batchProcessor.cancel();
    }

    /**
     * Tells the recent files list and the loaded project how a file of the batch went. The batch
     * calls it once per file, from any thread.
     *
     * @param file the input file
     * @param success whether its transcript was made
     * @param durationMs the length of the file's audio in milliseconds, 0 when unknown
     */
    public void fileProcessed(File file, boolean success, long durationMs) {
        // Calls from other threads re-post this same method to the FX thread and return, so the
        // body below always runs there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> fileProcessed(file, success, durationMs));
            return;
        }
        recentFilesPanel.addRecentFile(file);
        // The recent entry is added first so the status and duration updates have an entry to
        // change.
        recentFilesPanel.updateFileStatus(file, success ? RecentFilesPanel.FileStatus.PROCESSED : RecentFilesPanel.FileStatus.FAILED);
        recentFilesPanel.updateFileDuration(file, durationMs);
        ProjectManager.Project project = projectManager.getCurrentProject();
        if (project != null) {
            // Files that are not in the loaded project are left alone by the manager.
            projectManager.updateFileStatus(project.id, file.getAbsolutePath(), success
                    ? ProjectManager.ProjectFileStatus.COMPLETED : ProjectManager.ProjectFileStatus.FAILED);
        }
    }

    /**
     * Records a finished batch in the loaded project's history. The batch calls it once at its
     * end, from any thread, after its last {@link #fileProcessed}.
     *
     * @param processed the files transcribed
     * @param failed the files that failed
     * @param totalMs how long the batch took, in milliseconds
     */
    public void batchFinished(int processed, int failed, long totalMs) {
        // Like fileProcessed it re-posts itself; runLater keeps submission order, so this runs
        // after the fileProcessed calls the batch posted earlier.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> batchFinished(processed, failed, totalMs));
            return;
        }
        ProjectManager.Project project = projectManager.getCurrentProject();
        if (project != null) {
            // For example "Batch: 3 processed, 2 failed" with 5 files in all, marked as a success
            // only when no file failed.
            projectManager.addProcessingHistory(project.id, "Batch: " + processed + " processed, " + failed + " failed",
                    processed + failed, totalMs, failed == 0);
        }
    }

    // ==================== Windows ====================

    private void openProjects() {
        // Built once and reused, so its callbacks are wired only on first open.
        if (projectsPanel == null) {
            projectsPanel = new ProjectsPanel(projectManager);
            projectsPanel.setOnProjectLoaded(this::loadProject);
            projectsPanel.setOnProjectFilesAdded(project -> {
                ProjectManager.Project current = projectManager.getCurrentProject();
                // Only files added to the project that is loaded now are queued, and files already
                // queued are filtered out so addFilesToQueue does not warn about them.
                if (current != null && current.id.equals(project.id)) {
                    addFilesToQueue(project.files.stream().map(e -> new File(e.path))
                            .filter(f -> batchFiles.stream().noneMatch(i -> i.getFile().equals(f))).toList());
                }
            });
            projectsPanel.setOnProjectDeleted(id -> {
                ProjectManager.Project current = projectManager.getCurrentProject();
                // Deleting the loaded project unloads it, so later file and batch updates are not
                // sent to a project that is gone.
                if (current != null && current.id.equals(id)) {
                    projectManager.setCurrentProject(null);
                }
            });
        }
        projectsPanel.show();
    }

    /** Makes a project the current one, sets the configuration panel from it and queues its files. */
    private void loadProject(ProjectManager.Project project) {
        // Made current before its files are queued, so results of a later batch are recorded
        // against this project.
        projectManager.setCurrentProject(project);
        ProjectManager.ProjectConfig config = project.config;
        // The configuration panel and store take the project's settings before its files are
        // queued; a null output directory keeps the current one.
        applyConfiguration(TranscriptionConfig.builder().model(config.model).language(config.language)
                .outputFormat(config.outputFormat).translationEnabled(config.translation)
                .translationTargetLanguage(config.targetLanguage).build(), config.outputDirectory);
        log("📁 Project loaded: " + project.name);
        addFilesToQueue(project.files.stream().map(e -> new File(e.path)).toList());
    }

    /** The live transcription window, over the program's one transcription service and batch processor. */
    private void openLiveTranscription() {
        // A closed window is built again, so newly plugged-in microphones are listed.
        if (liveTranscriptionWindow == null || !liveTranscriptionWindow.isShowing()) {
            liveTranscriptionWindow = new LiveTranscriptionWindow(primaryStage, prefs, transcriptionService, batchProcessor);
        }
        liveTranscriptionWindow.show();
    }

    private void openAiEditing() {
        // The service is built on another thread at start; until it is ready the window cannot
        // open.
        if (aiEditingService == null) {
            log("⏳ The AI editing service is still starting: try again in a moment");
            return;
        }
        TranscriptionResult target = aiEditTarget;
        // The target is used only once, so opening the window again from the menu does not reload
        // an old compare choice.
        aiEditTarget = null;
        // Matches by object identity, not equals; with no target this takes the first finished
        // file in insertion order, or null when there is none.
        File file = finishedResults.entrySet().stream().filter(e -> target == null || e.getValue() == target)
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (target == null && finishedResults.size() > 1) {
            // With no target and more than one finished transcript, the user picks one; the first
            // finished file is the preselected choice.
            String chosen = DialogFactory.showChoice("AI Editing", "Choose the transcript to edit", "Transcript:",
                    finishedResults.keySet().stream().map(File::getPath).toList(), file.getPath());
            if (chosen == null) {
                return;
            }
            // The chosen path string is turned back into a File, which equals the map key as
            // File.equals compares paths.
            file = new File(chosen);
        } else if (file == null) {
            // This only informs the user: the window still opens, empty, so text can be pasted in.
            log("⚠️ No finished transcript yet: paste text into the AI Editing window or transcribe a file first");
        }
        if (aiEditingPanel == null) {
            // The window is built once and reused, so the edit callback below is installed only
            // once.
            aiEditingPanel = new AIEditingPanel(aiEditingService);
            aiEditingPanel.setOnResultEdited(edited -> {
                // The file is found by the identity of the transcript the window holds now, so an
                // edit is saved to the file that transcript came from.
                File aiEditingFile = aiEditingFiles.get(aiEditingPanel.getTranscript());
                if (aiEditingFile == null) {
                    log("⚠️ The edited text belongs to no transcript: copy or export it instead");
                    return;
                }
                // The edited result replaces the stored one, and the transcript file on disk is
                // rewritten to match.
                finishedResults.put(aiEditingFile, edited);
                writeTranscript(aiEditingFile, edited);
            });
        }
        if (file != null) {
            // Records which file this exact transcript object belongs to, for the edit callback
            // above.
            aiEditingFiles.put(finishedResults.get(file), file);
        }
        aiEditingPanel.setTranscript(file != null ? finishedResults.get(file) : null);
        aiEditingPanel.show();
    }

    /** Rewrites an input file's transcript with a changed result, as the batch writes it. */
    private void writeTranscript(File input, TranscriptionResult result) {
        TranscriptionConfig config = buildTranscriptionConfig();
        // The path and format come from the current configuration panel, so if they changed since
        // the batch ran, the rewrite goes to the new path and format.
        Path target = BatchProcessor.transcriptPath(input, buildProcessingConfig().getOutputDirectory(), config.getOutputFormat());
        try {
            BatchProcessor.writeTranscript(result, config, target);
            log("✅ Transcript updated: " + target);
        } catch (IOException e) {
            log("❌ Could not write " + target + ": " + e.getMessage());
        }
    }

    private void openCompare() {
        List<TranscriptionResult> chosen = new ArrayList<>();
        // The dialog fills chosen and returns false when cancelled, in which case no compare view
        // opens.
        if (!DialogFactory.showTranscriptSelectionDialog(new ArrayList<>(finishedResults.values()), chosen, "Compare Transcripts")) {
            return;
        }
        List<String> labels = chosen.stream().map(result -> finishedResults.entrySet().stream()
                .filter(e -> e.getValue() == result).map(e -> e.getKey().getName()).findFirst().orElse("")).toList();
        TranscriptCompareView view = new TranscriptCompareView(chosen, labels);
        view.setOnSelect(result -> {
            // Passes the picked transcript to openAiEditing through aiEditTarget, which
            // openAiEditing reads and clears.
            aiEditTarget = result;
            openAiEditing();
        });
        view.show();
    }

    private void openCloudSync() {
        // Built once and reused on each later open.
        if (cloudSyncPanel == null) {
            cloudSyncPanel = new CloudSyncPanel(cloudSyncManager, prefs);
        }
        cloudSyncPanel.show();
    }

    private void openPlugins() {
        PluginManagementDialog.showDialog();
    }

    private void openFindDuplicates() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Find Duplicate Audio Files");
        List<File> files = chooser.showOpenMultipleDialog(primaryStage);
        // Finding duplicates needs at least two files, so a cancel or a single file ends here with
        // no message.
        if (files == null || files.size() < 2) {
            return;
        }
        AudioFingerprinter fingerprinter = new AudioFingerprinter();
        // Checked on the FX thread before any work starts, so a missing tool gives its install
        // hint at once.
        if (!fingerprinter.isFpcalcAvailable()) {
            DialogFactory.showInfo("Find Duplicates", "❌ fpcalc not found.\n" + fingerprinter.getInstallationHint());
            return;
        }
        log("🔍 Looking for duplicates among " + files.size() + " file(s)...");
        // Fingerprinting runs on a pool thread so the window stays responsive; the report is
        // posted back to the FX thread to show the dialog.
        CompletableFuture.supplyAsync(() -> fingerprinter.findDuplicates(files)).thenAccept(groups ->
                Platform.runLater(() -> {
                    StringBuilder sb = new StringBuilder();
                    for (AudioFingerprinter.DuplicateGroup group : groups) {
                        // The score is a fraction shown as a whole percentage: 0.934 becomes
                        // "Similarity 93%".
                        sb.append(String.format("Similarity %.0f%%:%n", group.averageScore * 100));
                        group.files.forEach(f -> sb.append("   ").append(f.getName()).append("\n"));
                    }
                    String text = groups.isEmpty() ? "✅ No duplicates found" : sb.toString().trim();
                    log("🔍 " + groups.size() + " duplicate group(s) found");
                    DialogFactory.showInfo("Find Duplicates", text);
                }));
    }

    private void openBenchmark() {
        new BenchmarkDialog(transcriptionService, GpuConfig.getInstance()).show();
    }

    private void openPerformanceReport() {
        PerformanceReportDialog dialog = new PerformanceReportDialog();
        // Runs once show() below has built the sections it fills.
        Platform.runLater(() -> {
            dialog.updateMemoryAdmissionSection(batchProcessor.getAdmissionController());
            dialog.updatePluginSection(batchProcessor.getPluginRegistry());
        });
        dialog.show(batchProcessor.getLastBatchReports());
    }

    private void openEnterpriseLicense() {
        // A new dialog each time; when it reports a licence change, the status bar label is
        // refreshed.
        EnterpriseLicenseDialog dialog = new EnterpriseLicenseDialog(enterpriseLicenseManager);
        dialog.setOnLicenseChanged(changed -> refreshLicenseStatus());
        dialog.show();
    }

    private void openSsoSettings() {
        SSOSettingsDialog dialog = new SSOSettingsDialog(ssoHandler);
        dialog.setOnAuthSuccess(r -> log("✅ SSO sign-in: " + r.session.profile.userId));
        dialog.setOnAuthFailed(error -> log("❌ SSO sign-in failed: " + error));
        dialog.show();
    }

    private void openTeamWorkspace() {
        if (teamWorkspacePanel == null) {
            // Built once; projects loaded from the workspace are queued but, unlike loadProject,
            // are not made the current project.
            teamWorkspacePanel = new TeamWorkspacePanel(teamWorkspaceManager);
            teamWorkspacePanel.setProjectManager(getProjectManager());
            teamWorkspacePanel.setOnProjectLoaded(project -> {
                log("📋 Project loaded from workspace: " + project.name);
                addFilesToQueue(project.files.stream().map(f -> new File(f.path)).toList());
            });
        }
        // Set on every open, not only when built, since the user can sign in or out through SSO
        // between opens.
        teamWorkspacePanel.setCurrentUserId(currentUserId());
        teamWorkspacePanel.show();
    }

    /**
     * The one place that says who acts in team workspaces: a stable id kept across restarts, the
     * signed-in SSO user when there is one, else the operating-system user name.
     *
     * @return the current user's id
     */
    private String currentUserId() {
        String ssoUser = ssoHandler.getUserId();
        // The SSO user id takes priority, and the operating-system user name is used only when no
        // one is signed in.
        return ssoUser != null ? ssoUser : System.getProperty("user.name");
    }

    private void openLicenseStatus() {
        DialogFactory.showLicenseStatusDialog();
    }

    private void openActivatePro() {
        DialogFactory.showActivationDialog(key -> {
            log("⏳ Checking the license key...");
            // The key check runs off the FX thread; its result comes back through runLater, so the
            // label and dialogs are updated on the FX thread.
            CompletableFuture.supplyAsync(() -> LicenseManager.getInstance().activateLicense(key))
                    .thenAccept(activated -> Platform.runLater(() -> {
                        // Refreshed whether or not activation worked, so the label always shows
                        // the licence now in force.
                        refreshLicenseStatus();
                        if (activated) {
                            log("✅ Pro license activated");
                            DialogFactory.showInfo("License Activated", "✅ " + LicenseManager.getInstance().getLicenseStatusText());
                        } else {
                            log("❌ License key refused: still " + LicenseManager.getInstance().getLicenseStatusText());
                            DialogFactory.showError("Activation Failed", "❌ The license key was not accepted.\n"
                                    + "You are still using: " + LicenseManager.getInstance().getLicenseStatusText());
                        }
                    }));
        });
    }

    private void openCheckForUpdates() {
        updateController.checkForUpdatesManually();
    }

    private void openPreferences() {
        // A new window each time, owned by the main window so it stays above it.
        Stage window = new Stage();
        window.initOwner(primaryStage);
        window.setTitle("Preferences");
        window.setScene(new Scene(new UpdateSettingsPanel(prefs, updateController, VERSION)));
        ThemeManager.applyCurrentThemeToDialog(null, window.getScene());
        window.show();
    }

    // ==================== Helpers ====================

    /** Shows the licence status in the status bar. */
    private void refreshLicenseStatus() {
        licenseStatusLabel.setText(LicenseManager.getInstance().getLicenseStatusText());
    }

    private void showBatchSettings() {
        // Scrolls the configuration panel to the top, where the batch settings start, and moves
        // focus there.
        configScroll.setVvalue(0);
        configScroll.getContent().requestFocus();
    }

    private void toggleDarkMode() {
        // Flips the theme flag, then reapplies the theme to the main scene so the change shows at
        // once.
        ThemeManager.setDarkMode(!ThemeManager.isDarkModeActive());
        ThemeManager.applyCurrentThemeToDialog(null, scene);
    }

    private void showQuickStart() {
        // Resetting first makes the panel show from its first step again, even after it was
        // dismissed.
        quickStartPanel.reset();
        quickStartPanel.showPanel();
    }

    private void onQuickStartStep(int step) {
        // Steps 0 to 4 map to the five quick-start actions; any other number does nothing.
        switch (step) {
            case 0 -> browseFiles();
            case 1 -> showBatchSettings();
            case 2 -> startProcessing();
            case 3 -> openOutputDirectory();
            case 4 -> openAiEditing();
            default -> { }
        }
    }

    private void startTutorial() {
        if (tutorial == null) {
            // Built on first use and then reused, so a restart of the tutorial keeps its state.
            tutorial = InteractiveTutorial.createDefaultTutorial(primaryStage, scene);
        }
        tutorial.start();
    }

    private void openOutputDirectory() {
        String dir = outputDirField.getText().isBlank() ? null : outputDirField.getText().trim();
        // With no directory set, transcripts go next to their input files, so the first queued
        // file's folder is opened instead.
        if (dir == null && !batchFiles.isEmpty()) {
            dir = batchFiles.get(0).getFile().getParent();
        }
        if (dir == null) {
            log("⚠️ No output directory chosen: transcripts are written next to each input file");
            return;
        }
        // Only xdg-open is looked up; where it is not on the PATH, the directory is logged instead
        // of opened.
        String opener = DependencyManager.findOnPath("xdg-open");
        if (opener == null) {
            log("📂 Output directory: " + dir);
            return;
        }
        try {
            // The process is started and not waited for, so the FX thread does not block on the
            // file manager.
            new ProcessBuilder(opener, dir).start();
            log("📂 Opened " + dir);
        } catch (Exception e) {
            log("❌ Could not open " + dir + ": " + e.getMessage());
        }
    }

    private void checkDependencies() {
        StringBuilder sb = new StringBuilder();
        // Checks four programs: the three audio tools and the transcription executable, whose name
        // the transcription service gives.
        for (String program : List.of("ffmpeg", "ffprobe", "fpcalc", WhisperXTranscriptionService.getExecutable())) {
            String path = DependencyManager.findOnPath(program);
            sb.append(path != null ? "✅ " : "❌ ").append(program).append(": ")
                    .append(path != null ? path : "not found").append("\n");
        }
        log("🔍 Dependencies:\n" + sb.toString().trim());
        // The same report goes to the log and a dialog; the log copy is trimmed of its final
        // newline.
        DialogFactory.showInfo("Dependencies", sb.toString());
    }
}
