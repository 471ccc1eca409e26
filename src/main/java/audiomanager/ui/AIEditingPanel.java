/*
 * Builds and runs a modal JavaFX dialog that sends transcript text to an AI editing service, shows
 * the streamed answer and hands edited transcripts back through a callback. Settings typed into
 * the provider section reach the service and are saved through applySettings, which runs on
 * provider change, before every single or batch run and before a connection test. A single run
 * calls editText once and follows it through progress updates from the service's listener, which
 * Platform.runLater moves onto the FX thread. A batch run starts one request per queued transcript
 * and applies each successful result in turn. The service takes one progress listener through
 * setProgressListener, so batch runs and connection tests set their own and setupProgressListener
 * sets the panel's again when they end. isProcessing and runningRequests are the shared state that
 * Process, Process Batch, Cancel and close check and change.
 */
package audiomanager.ui;

import audiomanager.core.AIEditingService;
import audiomanager.model.TranscriptionResult;
import audiomanager.util.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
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
 * UI panel for AI-powered transcript editing.
 * Features:
 * - Provider selection (Ollama, OpenAI, Anthropic, LocalAI, Hugging Face, Groq)
 * - Model configuration
 * - Operation selection
 * - Batch processing
 * - Result preview
 * - Apply to transcript
 * - Streaming progress display
 */
public class AIEditingPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AIEditingPanel.class);

    // Keys of the connection settings in the program's settings store
    private static final String PREF_PROVIDER = "ai.provider";
    private static final String PREF_ENDPOINT = "ai.endpoint";
    private static final String PREF_MODEL = "ai.model";
    private static final String PREF_API_KEY = "ai.apiKey";

    /**
     * The shared service receives settings, edit requests and the progress listener; Cancel and
     * close do not stop it, they only cancel the futures it returned.
     */
    private final AIEditingService aiService;
    /**
     * Modal to the whole application, so other windows take no input while it is showing;
     * showAndWait blocks its caller until the stage closes, show returns at once.
     */
    private final Stage dialogStage;

    // UI Components
    private ComboBox<AIEditingService.ProviderType> providerComboBox;
    private TextField endpointField;
    private PasswordField apiKeyField;
    private ComboBox<String> modelComboBox;
    private Slider temperatureSlider;
    private Label temperatureLabel;
    private Button testConnectionButton;
    private Label connectionStatusLabel;

    private ComboBox<AIEditingService.EditOperation> operationComboBox;
    private TextArea originalTextArea;
    private TextArea resultTextArea;
    private ProgressBar progressBar;
    private Label progressLabel;
    private Label statusLabel;

    private VBox resultsBox;
    private Label wordCountLabel;
    private Label charCountLabel;
    private Label processingTimeLabel;

    private Button applyButton;
    private Button copyButton;
    private Button exportButton;
    private Button closeButton;
    private Button cancelButton;

    private CheckBox batchModeCheckBox;
    private ListView<TranscriptionResult> batchListView;
    private Button addToBatchButton;
    private Button removeFromBatchButton;
    private Button processBatchButton;
    private Label batchCountLabel;
    private ProgressBar batchProgressBar;
    private Label batchProgressLabel;

    /**
     * Backing list of the batch ListView, so adds, removes and the clear after a finished batch
     * appear in the list at once; unticking batch mode keeps its items.
     */
    private final ObservableList<TranscriptionResult> batchQueue = FXCollections.observableArrayList();
    /** The requests of the running edit or batch, which Cancel cancels. */
    private final List<CompletableFuture<?>> runningRequests = new ArrayList<>();
    /**
     * Store for the four connection settings; savePreferences writes them after every
     * applySettings and loadPreferences reads them back.
     */
    private final PreferenceManager prefs = new PreferenceManager(AIEditingPanel.class);
    /**
     * True only while loadPreferences selects the saved provider, so that updateModels does not
     * push and save the provider defaults before the saved endpoint, model and key are put into
     * the fields.
     */
    private boolean loadingPreferences;
    /**
     * Transcript last given to setTranscript, or null when none; Apply copies its language,
     * duration and segments, Add to batch queues it, and a finished batch swaps it briefly for
     * each item.
     */
    private TranscriptionResult currentResult;
    /**
     * Successful result of the last single run; it is set to null by Clear, a new transcript and
     * the start of a new run, and Apply acts only on a non-null successful value.
     */
    private AIEditingService.EditResult currentEditResult;
    /**
     * The Process button is a local in createOperationSection and is never disabled, so this flag
     * is what stops processText and processBatch from starting a second run while one is going.
     */
    private boolean isProcessing = false;
    private boolean isDarkMode = false;
    private boolean isStreamingActive = false;

    /**
     * Receives each edited transcript from applyResult; when it is null, neither Apply nor batch
     * completion changes anything outside the panel.
     */
    private Consumer<TranscriptionResult> onResultEdited;

    // Streaming buffer
    private StringBuilder streamingBuffer = new StringBuilder();

    // Available models for each provider
    private static final String[] OLLAMA_MODELS = {
            "tinyllama", "llama2", "llama3", "mistral", "codellama", "phi3"
    };

    /**
     * As with the Ollama list, updateModels fills the model box with the chosen provider's array
     * and selects its first entry, so the order of each array decides the default model.
     */
    private static final String[] OPENAI_MODELS = {
            "gpt-4o", "gpt-4o-mini", "gpt-4-turbo", "gpt-3.5-turbo"
    };

    private static final String[] ANTHROPIC_MODELS = {
            "claude-3-opus", "claude-3-sonnet", "claude-3-haiku"
    };

    private static final String[] LOCALAI_MODELS = {
            "hermes-2-pro-mistral-7b", "llama3-8b"
    };

    private static final String[] HUGGINGFACE_MODELS = {
            "mistralai/Mistral-7B-Instruct-v0.2"
    };

    private static final String[] GROQ_MODELS = {
            "mixtral-8x7b-32768", "llama3-70b-8192"
    };

    // Root node, used for theming and node lookups
    private VBox root;

    /**
     * Steps run in a fixed order: buildUI creates root and every control before the Scene wraps
     * root, loadPreferences needs those controls and a non-null aiService because it ends in
     * applySettings, and the panel's progress listener is set last.
     */
    public AIEditingPanel(AIEditingService aiService) {
        this.aiService = aiService;

        // Create dialog
        this.dialogStage = new Stage();
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.setTitle("AI Editing");
        dialogStage.setMinWidth(900);
        dialogStage.setMinHeight(700);

        // Build UI
        buildUI();
        dialogStage.setScene(new Scene(root, 1000, 750));
        ThemeManager.applyCurrentThemeToDialog(null, dialogStage.getScene());

        // Load preferences
        loadPreferences();

        // Setup streaming progress listener
        setupProgressListener();

        LOGGER.debug("AIEditingPanel initialized with streaming support");
    }

    /**
     * Hands onAIProgress to the service's setProgressListener; batch runs and connection tests
     * call the same setter with their own handlers, and this method runs again when they end to go
     * back to the panel's handler.
     */
    private void setupProgressListener() {
        if (aiService == null) {
            LOGGER.warn("AI service is null - progress listener not set");
            return;
        }

        aiService.setProgressListener(this::onAIProgress);
        LOGGER.info("✅ AI progress listener configured for streaming");
    }

    /**
     * Service updates may arrive on any thread, so the whole dispatch runs inside
     * Platform.runLater and every handler touches controls only on the FX thread, in the order the
     * updates were posted.
     */
    private void onAIProgress(AIEditingService.ProgressUpdate update) {
        Platform.runLater(() -> {
            switch (update.type) {
                case PROGRESS:
                    handleProgressUpdate(update);
                    break;
                case STATUS:
                    handleStatusUpdate(update);
                    break;
                case COMPLETE:
                    handleCompleteUpdate(update);
                    break;
                case ERROR:
                    handleErrorUpdate(update);
                    break;
                case CHUNK:
                    handleChunkUpdate(update);
                    break;
                default:
                    LOGGER.debug("Unknown update type: {}", update.type);
                    break;
            }
        });
    }

    private void handleStatusUpdate(AIEditingService.ProgressUpdate update) {
        statusLabel.setText("💬 " + update.message);
        addLogEntry("📋 " + update.message);
    }

    /**
     * A null progress counts as 0; the fraction is shown on the bar and as a rounded percentage,
     * for example 0.456 becomes 45.6 and %.0f prints it as "46%".
     */
    private void handleProgressUpdate(AIEditingService.ProgressUpdate update) {
        progressBar.setVisible(true);
        progressBar.setProgress(update.progress != null ? update.progress.doubleValue() : 0);
        progressLabel.setVisible(true);
        progressLabel.setText(String.format("%.0f%%", (update.progress != null ? update.progress.doubleValue() : 0) * 100));
        statusLabel.setText("⏳ " + update.message);
    }

    /**
     * Appends one streamed piece of the answer to both the result area and streamingBuffer, so
     * getStreamingText returns what has been shown since the last reset.
     */
    private void handleChunkUpdate(AIEditingService.ProgressUpdate update) {
        // Null or empty chunks are dropped before they can count as the first chunk or mark
        // streaming as active.
        if (update.chunk == null || update.chunk.isEmpty()) return;

        // First chunk clears the result area
        String currentText = resultTextArea.getText();
        // The area and buffer are cleared only when the area is empty or holds exactly this text;
        // any other content, including text typed by the user mid-stream, is kept and the chunk is
        // appended after it.
        if (currentText.isEmpty() || currentText.equals("Results will appear here...")) {
            resultTextArea.clear();
            streamingBuffer.setLength(0);
        }

        // Append chunk to streaming buffer and result area
        streamingBuffer.append(update.chunk);
        // Chunks are appended in the order the FX thread runs the posted updates, which is the
        // order they were posted.
        resultTextArea.appendText(update.chunk);

        // Auto-scroll to bottom
        resultTextArea.setScrollTop(Double.MAX_VALUE);

        // Update status with char count
        statusLabel.setText("📝 Receiving AI response... (" + resultTextArea.getText().length() + " chars)");

        // Mark streaming as active
        isStreamingActive = true;
    }

    /**
     * Ends the streamed phase by hiding the progress widgets and clearing isStreamingActive; on
     * success it enables Apply, though currentEditResult is set only by processText's own
     * completion handler.
     */
    private void handleCompleteUpdate(AIEditingService.ProgressUpdate update) {
        progressBar.setVisible(false);
        progressLabel.setVisible(false);
        isStreamingActive = false;

        if (update.isSuccess()) {
            statusLabel.setText("✅ " + update.message);
            applyButton.setDisable(false);
            addLogEntry("✅ " + update.message);

            // Update stats
            if (resultTextArea.getText() != null && !resultTextArea.getText().isEmpty()) {
                // The status is written again with the length the area now holds, so a
                // 1520-character answer reads "✅ <message> (1520 chars)".
                int charCount = resultTextArea.getText().length();
                statusLabel.setText("✅ " + update.message + " (" + charCount + " chars)");
            }
        } else {
            statusLabel.setText("❌ " + update.message);
            addLogEntry("❌ " + update.message);
            // An unsuccessful completion is shown as a warning, not an error, and the Apply button
            // is left as it was.
            showAlert(Alert.AlertType.WARNING, "Processing Incomplete", update.message);
        }
    }

    /**
     * Chooses the text to show: the exception's message when an exception is attached, otherwise
     * the update's own message.
     */
    private void handleErrorUpdate(AIEditingService.ProgressUpdate update) {
        progressBar.setVisible(false);
        progressLabel.setVisible(false);
        isStreamingActive = false;

        String errorMsg = update.error != null ? update.error.getMessage() : update.message;
        if (errorMsg == null && update.error != null) {
            // e.g. a refused connection carries no message of its own
            errorMsg = update.error.getClass().getSimpleName() + " (" + endpointField.getText().trim() + ")";
        }
        statusLabel.setText("❌ Error: " + errorMsg);
        addLogEntry("❌ Error: " + errorMsg);
        showAlert(Alert.AlertType.ERROR, "AI Error", errorMsg);
    }

    /**
     * The VBox is stored in the root field at once because applyTheme, run last here, styles that
     * field, and later root.lookup calls search it for the streaming label.
     */
    private void buildUI() {
        VBox root = new VBox(12);
        root.setPadding(new Insets(15));
        root.getStyleClass().add("theme-fix-surface");
        this.root = root; // Store reference for later use

        // Header
        HBox header = createHeader();
        root.getChildren().add(header);

        // Main content area (split pane)
        SplitPane splitPane = createSplitPane();
        // The split pane takes all spare height, so the header and status bar keep their preferred
        // size when the window grows.
        VBox.setVgrow(splitPane, Priority.ALWAYS);
        root.getChildren().add(splitPane);

        // Status bar
        HBox statusBar = createStatusBar();
        root.getChildren().add(statusBar);

        // Apply theme
        applyTheme();
    }

    private HBox createHeader() {
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 10, 0));

        Label iconLabel = new Label("🤖");
        iconLabel.setFont(Font.font("System", 22));

        Label titleLabel = new Label("AI Editing");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 18));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");

        Label subtitleLabel = new Label("Powered by Large Language Models");
        subtitleLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Streaming indicator
        Label streamingIndicator = new Label("⏺");
        streamingIndicator.setStyle("-fx-text-fill: #4CAF50; -fx-font-size: 16px;");
        streamingIndicator.setVisible(false);
        streamingIndicator.setId("streamingIndicator");

        // Connection status
        connectionStatusLabel = new Label("⏳ Checking...");
        connectionStatusLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");

        header.getChildren().addAll(iconLabel, titleLabel, subtitleLabel, spacer, streamingIndicator, connectionStatusLabel);

        return header;
    }

    private SplitPane createSplitPane() {
        SplitPane splitPane = new SplitPane();
        // The left controls start with 40% of the width and the results pane with the rest.
        splitPane.setDividerPositions(0.4);

        // Left panel - Controls
        VBox leftPanel = createLeftPanel();

        // Right panel - Results
        VBox rightPanel = createRightPanel();

        splitPane.getItems().addAll(leftPanel, rightPanel);

        return splitPane;
    }

    private VBox createLeftPanel() {
        VBox panel = new VBox(10);
        panel.setPadding(new Insets(0, 5, 0, 0));

        // Provider Section
        TitledPane providerPane = createProviderSection();
        panel.getChildren().add(providerPane);

        // Operation Section
        TitledPane operationPane = createOperationSection();
        VBox.setVgrow(operationPane, Priority.ALWAYS);
        panel.getChildren().add(operationPane);

        // Batch Section
        TitledPane batchPane = createBatchSection();
        panel.getChildren().add(batchPane);

        return panel;
    }

    /**
     * Builds the provider form; the provider and model boxes start at Ollama and its first model,
     * and loadPreferences may change both right after construction.
     */
    private TitledPane createProviderSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        // Provider selection
        HBox providerBox = new HBox(10);
        providerBox.setAlignment(Pos.CENTER_LEFT);

        Label providerLabel = new Label("Provider:");
        providerLabel.setMinWidth(80);
        providerLabel.setStyle("-fx-font-weight: bold;");

        providerComboBox = new ComboBox<>();
        providerComboBox.getItems().addAll(AIEditingService.ProviderType.values());
        providerComboBox.setValue(AIEditingService.ProviderType.OLLAMA);
        providerComboBox.setPrefWidth(150);
        // Every provider change calls updateModels, which resets endpoint and model and, outside
        // preference loading, pushes and saves the settings.
        providerComboBox.setOnAction(e -> updateModels());

        providerBox.getChildren().addAll(providerLabel, providerComboBox);

        // Endpoint
        HBox endpointBox = new HBox(10);
        endpointBox.setAlignment(Pos.CENTER_LEFT);

        Label endpointLabel = new Label("Endpoint:");
        endpointLabel.setMinWidth(80);
        endpointLabel.setStyle("-fx-font-weight: bold;");

        endpointField = new TextField();
        endpointField.setPromptText("http://localhost:11434/api/generate");
        endpointField.setPrefWidth(250);
        HBox.setHgrow(endpointField, Priority.ALWAYS);

        endpointBox.getChildren().addAll(endpointLabel, endpointField);

        // API Key
        HBox keyBox = new HBox(10);
        keyBox.setAlignment(Pos.CENTER_LEFT);

        Label keyLabel = new Label("API Key:");
        keyLabel.setMinWidth(80);
        keyLabel.setStyle("-fx-font-weight: bold;");

        apiKeyField = new PasswordField();
        apiKeyField.setPromptText("Optional: Enter API key");
        apiKeyField.setPrefWidth(200);
        HBox.setHgrow(apiKeyField, Priority.ALWAYS);

        keyBox.getChildren().addAll(keyLabel, apiKeyField);

        // Model
        HBox modelBox = new HBox(10);
        modelBox.setAlignment(Pos.CENTER_LEFT);

        Label modelLabel = new Label("Model:");
        modelLabel.setMinWidth(80);
        modelLabel.setStyle("-fx-font-weight: bold;");

        modelComboBox = new ComboBox<>();
        modelComboBox.setPrefWidth(150);
        modelComboBox.getItems().addAll(OLLAMA_MODELS);
        modelComboBox.setValue(OLLAMA_MODELS[0]);

        modelBox.getChildren().addAll(modelLabel, modelComboBox);

        // Temperature
        HBox tempBox = new HBox(10);
        tempBox.setAlignment(Pos.CENTER_LEFT);

        Label tempLabel = new Label("Temperature:");
        tempLabel.setMinWidth(80);
        tempLabel.setStyle("-fx-font-weight: bold;");

        // Range 0 to 100 starting at 70; applySettings casts the value to int, so a drag stopping
        // at 72.6 sends 72, the same number the label shows.
        temperatureSlider = new Slider(0, 100, 70);
        temperatureSlider.setPrefWidth(150);
        temperatureSlider.setShowTickMarks(true);
        temperatureSlider.setShowTickLabels(true);
        temperatureSlider.setMajorTickUnit(20);
        temperatureSlider.setTooltip(new Tooltip("0 = Deterministic, 100 = Creative"));

        temperatureLabel = new Label("70");
        temperatureLabel.setMinWidth(30);
        temperatureSlider.valueProperty().addListener((obs, oldVal, newVal) -> temperatureLabel.setText(String.valueOf(newVal.intValue())));

        tempBox.getChildren().addAll(tempLabel, temperatureSlider, temperatureLabel);

        // Test Connection button
        HBox testBox = new HBox(10);
        testBox.setAlignment(Pos.CENTER_LEFT);

        testConnectionButton = new Button("🔌 Test Connection");
        testConnectionButton.setStyle(
                "-fx-background-color: #2196F3;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 4 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        // testConnection calls applySettings first, so the check uses what is typed at the moment
        // of the click.
        testConnectionButton.setOnAction(e -> testConnection());

        testBox.getChildren().add(testConnectionButton);

        content.getChildren().addAll(providerBox, endpointBox, keyBox, modelBox, tempBox, testBox);

        TitledPane pane = new TitledPane("🔧 AI Provider", content);
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");

        return pane;
    }

    /**
     * Builds the operation form, the input area, the progress widgets and the Process, Clear,
     * Cancel and Apply buttons.
     */
    private TitledPane createOperationSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        // Operation selection
        HBox opBox = new HBox(10);
        opBox.setAlignment(Pos.CENTER_LEFT);

        Label opLabel = new Label("Operation:");
        opLabel.setMinWidth(80);
        opLabel.setStyle("-fx-font-weight: bold;");

        operationComboBox = new ComboBox<>();
        operationComboBox.getItems().addAll(AIEditingService.EditOperation.values());
        operationComboBox.setValue(AIEditingService.EditOperation.CORRECT);
        operationComboBox.setPrefWidth(180);
        operationComboBox.setOnAction(e -> updateOperationDescription());

        opBox.getChildren().addAll(opLabel, operationComboBox);

        // Operation description
        Label opDescLabel = new Label();
        opDescLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        opDescLabel.setWrapText(true);
        // The label is stored in its field before updateOperationDescription runs, because that
        // method reads the field and does nothing while it is null.
        this.opDescLabel = opDescLabel;
        updateOperationDescription();

        // Original text area
        Label inputLabel = new Label("Input Text:");
        inputLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");

        originalTextArea = new TextArea();
        originalTextArea.setPromptText("Paste or load transcript text here...");
        originalTextArea.setWrapText(true);
        originalTextArea.setPrefHeight(120);
        // Every change to the input text refreshes the word and character counts, including
        // setText from setTranscript and clear from Clear.
        originalTextArea.textProperty().addListener((obs, oldVal, newVal) -> updateWordCount());
        VBox.setVgrow(originalTextArea, Priority.ALWAYS);

        // Progress
        HBox progressBox = new HBox(10);
        progressBox.setAlignment(Pos.CENTER_LEFT);

        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(150);
        progressBar.setVisible(false);

        progressLabel = new Label();
        progressLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        progressLabel.setVisible(false);

        progressBox.getChildren().addAll(progressBar, progressLabel);

        // Action buttons
        HBox actionBox = new HBox(10);
        actionBox.setAlignment(Pos.CENTER_LEFT);

        Button processButton = new Button("🚀 Process");
        processButton.setStyle(
                "-fx-background-color: #4CAF50;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 20;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        processButton.setOnAction(e -> processText());

        Button clearButton = new Button("🧹 Clear");
        clearButton.setStyle(
                "-fx-background-color: #e0e0e0;" +
                        "-fx-text-fill: #333;" +
                        "-fx-padding: 6 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        clearButton.setOnAction(e -> clearText());

        cancelButton = new Button("⏹ Cancel");
        cancelButton.setStyle(
                "-fx-background-color: #f44336;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        // Cancel starts disabled and is enabled only by updateUIForProcessing(true).
        cancelButton.setDisable(true);
        cancelButton.setOnAction(e -> cancelProcessing());

        applyButton = new Button("✅ Apply to Transcript");
        applyButton.setStyle(
                "-fx-background-color: #FF9800;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        // Apply starts disabled; a successful COMPLETE update or a successful run enables it, and
        // applyResult, Clear, setTranscript and the start of a run disable it.
        applyButton.setDisable(true);
        applyButton.setOnAction(e -> applyResult());

        actionBox.getChildren().addAll(processButton, clearButton, cancelButton, applyButton);

        content.getChildren().addAll(opBox, opDescLabel, inputLabel, originalTextArea, progressBox, actionBox);

        TitledPane pane = new TitledPane("📝 Edit Operation", content);
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");

        return pane;
    }

    /**
     * Filled by createOperationSection; it is declared after that method but is an ordinary
     * instance field.
     */
    private Label opDescLabel;

    /**
     * Builds the collapsed batch section; its list and buttons stay disabled until the checkbox is
     * ticked.
     */
    private TitledPane createBatchSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        batchModeCheckBox = new CheckBox("Enable Batch Processing");
        batchModeCheckBox.setStyle("-fx-font-weight: bold;");
        // Ticking or unticking only enables or disables the four batch controls; the queue itself
        // is not changed.
        batchModeCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            batchListView.setDisable(!newVal);
            addToBatchButton.setDisable(!newVal);
            removeFromBatchButton.setDisable(!newVal);
            processBatchButton.setDisable(!newVal);
        });

        HBox listBox = new HBox(8);
        listBox.setAlignment(Pos.CENTER_LEFT);

        batchListView = new ListView<>(batchQueue);
        batchListView.setPrefHeight(80);
        batchListView.setCellFactory(lv -> new ListCell<TranscriptionResult>() {
            @Override
            protected void updateItem(TranscriptionResult item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Shows at most the first 40 characters plus "..."; a 100-character transcript
                    // appears as its first 40 characters and an ellipsis, while one of 40 or fewer
                    // appears whole.
                    String preview = item.getText().length() > 40
                            ? item.getText().substring(0, 40) + "..."
                            : item.getText();
                    setText(preview);
                }
            }
        });
        batchListView.setDisable(true);
        HBox.setHgrow(batchListView, Priority.ALWAYS);

        VBox listButtons = new VBox(4);
        addToBatchButton = new Button("➕");
        addToBatchButton.setDisable(true);
        addToBatchButton.setOnAction(e -> addToBatch());
        removeFromBatchButton = new Button("➖");
        removeFromBatchButton.setDisable(true);
        removeFromBatchButton.setOnAction(e -> removeFromBatch());
        listButtons.getChildren().addAll(addToBatchButton, removeFromBatchButton);

        listBox.getChildren().addAll(batchListView, listButtons);

        HBox batchControls = new HBox(10);
        batchControls.setAlignment(Pos.CENTER_LEFT);

        batchCountLabel = new Label("0 items in batch");
        batchCountLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");

        processBatchButton = new Button("📦 Process Batch");
        // Disabled here and through the checkbox; updateBatchCount later disables it again
        // whenever the queue is empty.
        processBatchButton.setDisable(true);
        processBatchButton.setStyle(
                "-fx-background-color: #9C27B0;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 4 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        processBatchButton.setOnAction(e -> processBatch());

        batchProgressBar = new ProgressBar(0);
        batchProgressBar.setPrefWidth(100);
        batchProgressBar.setVisible(false);

        batchProgressLabel = new Label();
        batchProgressLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        batchProgressLabel.setVisible(false);

        batchControls.getChildren().addAll(batchCountLabel, processBatchButton, batchProgressBar, batchProgressLabel);

        content.getChildren().addAll(batchModeCheckBox, listBox, batchControls);

        TitledPane pane = new TitledPane("📦 Batch Processing", content);
        pane.setCollapsible(true);
        pane.setExpanded(false);
        pane.getStyleClass().add("theme-fix-surface-alt");

        return pane;
    }

    private VBox createRightPanel() {
        VBox panel = new VBox(8);
        panel.setPadding(new Insets(0, 0, 0, 5));

        // Results section
        VBox resultsSection = new VBox(8);
        VBox.setVgrow(resultsSection, Priority.ALWAYS);

        Label resultsLabel = new Label("📊 Results");
        resultsLabel.setFont(Font.font("System", FontWeight.BOLD, 13));
        resultsLabel.setStyle("-fx-text-fill: #2c3e50;");

        // Streaming indicator row
        HBox streamingIndicatorBox = new HBox(8);
        streamingIndicatorBox.setAlignment(Pos.CENTER_LEFT);
        streamingIndicatorBox.setPadding(new Insets(2, 0, 2, 0));

        // Found later through root.lookup("#streamingLabel"), which processText, cancelProcessing,
        // clearText, setTranscript and show use to show or hide it.
        Label streamingLabel = new Label("⏺ Streaming...");
        streamingLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-weight: bold; -fx-font-size: 11px;");
        streamingLabel.setVisible(false);
        streamingLabel.setId("streamingLabel");

        streamingIndicatorBox.getChildren().add(streamingLabel);

        // Editable, so the user can change the answer before Copy or Export; Apply, however, sends
        // currentEditResult.editedText, not this area's text.
        resultTextArea = new TextArea();
        resultTextArea.setPromptText("Results will appear here in real-time...");
        resultTextArea.setWrapText(true);
        resultTextArea.setEditable(true);
        resultTextArea.setPrefHeight(250);
        resultTextArea.setStyle("-fx-font-family: 'Segoe UI', Arial, sans-serif; -fx-font-size: 13px;");
        VBox.setVgrow(resultTextArea, Priority.ALWAYS);

        // Stats box
        HBox statsBox = new HBox(15);
        statsBox.setAlignment(Pos.CENTER_LEFT);
        statsBox.setPadding(new Insets(4, 0, 0, 0));

        // These labels are shared: updateWordCount fills them from the input area, and
        // updateResultStats overwrites them from the result after a successful run.
        wordCountLabel = new Label("Words: 0");
        wordCountLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");

        charCountLabel = new Label("Chars: 0");
        charCountLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");

        processingTimeLabel = new Label("Time: -");
        processingTimeLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");

        statsBox.getChildren().addAll(wordCountLabel, charCountLabel, processingTimeLabel);

        // Result buttons
        HBox resultButtons = new HBox(10);
        resultButtons.setAlignment(Pos.CENTER_RIGHT);
        resultButtons.setPadding(new Insets(4, 0, 0, 0));

        copyButton = new Button("📋 Copy");
        copyButton.setStyle(
                "-fx-background-color: #2196F3;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 4 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        copyButton.setOnAction(e -> copyResult());

        exportButton = new Button("📥 Export");
        exportButton.setStyle(
                "-fx-background-color: #4CAF50;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 4 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;"
        );
        exportButton.setOnAction(e -> exportResult());

        resultButtons.getChildren().addAll(copyButton, exportButton);

        resultsSection.getChildren().addAll(resultsLabel, streamingIndicatorBox, resultTextArea, statsBox, resultButtons);

        // Status area
        statusLabel = new Label("Ready");
        statusLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        statusLabel.setPadding(new Insets(4, 0, 0, 0));

        panel.getChildren().addAll(resultsSection, statusLabel);

        return panel;
    }

    private HBox createStatusBar() {
        HBox statusBar = new HBox(10);
        statusBar.setPadding(new Insets(8, 0, 0, 0));
        statusBar.setAlignment(Pos.CENTER_RIGHT);

        Label statusText = new Label("💡 AI editing powered by LLMs");
        statusText.setStyle("-fx-text-fill: #888; -fx-font-size: 10px;");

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
        // Closes the stage only; close() is the method that also cancels a running edit first.
        closeButton.setOnAction(e -> dialogStage.close());

        statusBar.getChildren().addAll(statusText, spacer, closeButton);

        return statusBar;
    }

    // ==================== Actions ====================

    private void updateModels() {
        // Sets the model list, default endpoint and API-key enablement for the selected provider;
        // any endpoint typed earlier is replaced by the provider's default URL.
        AIEditingService.ProviderType provider = providerComboBox.getValue();
        String[] models;

        switch (provider) {
            case OLLAMA:
                models = OLLAMA_MODELS;
                endpointField.setText("http://localhost:11434/api/generate");
                // The key field is disabled for the two local providers, Ollama and LocalAI, and
                // enabled for the other four.
                apiKeyField.setDisable(true);
                break;
            case OPENAI:
                models = OPENAI_MODELS;
                endpointField.setText("https://api.openai.com/v1/chat/completions");
                apiKeyField.setDisable(false);
                break;
            case ANTHROPIC:
                models = ANTHROPIC_MODELS;
                endpointField.setText("https://api.anthropic.com/v1/complete");
                apiKeyField.setDisable(false);
                break;
            case LOCALAI:
                models = LOCALAI_MODELS;
                endpointField.setText("http://localhost:8080/v1/chat/completions");
                apiKeyField.setDisable(true);
                break;
            case HUGGINGFACE:
                models = HUGGINGFACE_MODELS;
                endpointField.setText("https://api-inference.huggingface.co/models/");
                apiKeyField.setDisable(false);
                break;
            case GROQ:
                models = GROQ_MODELS;
                endpointField.setText("https://api.groq.com/openai/v1/chat/completions");
                apiKeyField.setDisable(false);
                break;
            // An unlisted provider gets the Ollama models but keeps the current endpoint and
            // key-field state.
            default:
                models = OLLAMA_MODELS;
                break;
        }

        modelComboBox.getItems().clear();
        modelComboBox.getItems().addAll(models);
        // Selects the first model, or null when the array is empty.
        modelComboBox.setValue(models.length > 0 ? models[0] : null);

        // Every provider change is pushed to the service immediately, not just when processing
        // starts; while preferences load, they are pushed once the saved values are in the fields.
        if (!loadingPreferences) applySettings();
    }

    /**
     * Reads the form, pushes it to the service and saves it; it runs on provider change, before
     * single and batch runs, on Test Connection and at the end of loadPreferences.
     */
    private void applySettings() {
        AIEditingService.ProviderType provider = providerComboBox.getValue();
        String endpoint = endpointField.getText().trim();
        String apiKey = apiKeyField.getText().trim();
        String model = modelComboBox.getValue();
        int temperature = (int) temperatureSlider.getValue();

        // An empty endpoint, key or model is not sent, so this method never hands the service a
        // blank value; temperature and provider are sent every time.
        if (!endpoint.isEmpty()) aiService.setEndpoint(endpoint);
        if (!apiKey.isEmpty()) aiService.setApiKey(apiKey);
        if (model != null && !model.isEmpty()) aiService.setModel(model);
        aiService.setTemperature(temperature);
        // The provider goes last: setting it checks availability, which must use the new endpoint.
        aiService.setProvider(provider);

        savePreferences();
    }

    /**
     * Shows the chosen operation's description; with no operation chosen the label keeps its text.
     */
    private void updateOperationDescription() {
        AIEditingService.EditOperation op = operationComboBox.getValue();
        if (op != null && opDescLabel != null) {
            opDescLabel.setText(op.getDescription());
        }
    }

    private void updateWordCount() {
        String text = originalTextArea.getText();
        if (text == null || text.isEmpty()) {
            wordCountLabel.setText("Words: 0");
            charCountLabel.setText("Chars: 0");
        } else {
            // Example: "  hello   world " trims to "hello   world" and splits on runs of
            // whitespace into 2 words, while the character count uses the untrimmed text, 16.
            String[] words = text.trim().split("\\s+");
            // A blank text such as "   " trims to "" and split returns one empty element, so
            // isBlank forces the word count to 0.
            wordCountLabel.setText("Words: " + (text.isBlank() ? 0 : words.length));
            charCountLabel.setText("Chars: " + text.length());
        }
    }

    /**
     * Writes the result's counts into the labels the input uses; an empty result returns early and
     * leaves the input's counts in place.
     */
    private void updateResultStats() {
        String text = resultTextArea.getText();
        if (text == null || text.isEmpty()) {
            return;
        }
        String[] words = text.trim().split("\\s+");
        wordCountLabel.setText("Words: " + (text.isBlank() ? 0 : words.length));
        charCountLabel.setText("Chars: " + text.length());
    }

    /**
     * Runs one edit of the input text: validates it, pushes settings, checks availability, resets
     * the result side, starts the request and handles its outcome on the FX thread.
     */
    private void processText() {
        if (isProcessing) return;

        // Only null or empty text is refused here; whitespace-only text passes on to the service.
        String text = originalTextArea.getText();
        if (text == null || text.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Text", "Please enter or load some text to process.");
            return;
        }

        // Apply settings before processing
        applySettings();

        // Check availability
        if (!aiService.isAvailable()) {
            showAlert(Alert.AlertType.WARNING, "Service Unavailable",
                    "AI service is not available. Please check your connection and settings.");
            return;
        }

        // Read once and captured by the completion handlers for their log lines; the box is
        // disabled during the run anyway.
        AIEditingService.EditOperation operation = operationComboBox.getValue();

        // Start processing
        isProcessing = true;
        // These resets happen before editText is called, so the new run's chunks start in an empty
        // area and buffer.
        isStreamingActive = false;
        streamingBuffer.setLength(0);
        updateUIForProcessing(true);
        resultTextArea.clear();
        applyButton.setDisable(true);
        currentEditResult = null;

        // Show streaming indicator
        Label streamingLabel = (Label) root.lookup("#streamingLabel");
        if (streamingLabel != null) {
            streamingLabel.setVisible(true);
        }

        statusLabel.setText("⏳ Starting AI processing with streaming...");
        progressBar.setVisible(true);
        progressBar.setProgress(0);
        progressLabel.setVisible(true);
        progressLabel.setText("0%");

        // Wall-clock start in milliseconds, captured by the success handler to compute the
        // duration.
        long startTime = System.currentTimeMillis();

        // Process with streaming - the progress listener handles updates
        CompletableFuture<AIEditingService.EditResult> request = aiService.editText(text, operation, null);
        // The list is cleared and refilled with this run's request, so Cancel acts only on it; the
        // future returned by the service is stored, not the dependent stages built below.
        runningRequests.clear();
        runningRequests.add(request);
        // thenAccept handles a normal result; exceptionally receives a failed or cancelled request
        // and also any exception thrown inside the thenAccept lambda, which itself only posts to
        // runLater.
        request
                .thenAccept(result -> {
                    Platform.runLater(() -> {
                        isProcessing = false;
                        updateUIForProcessing(false);

                        // Hide streaming indicator
                        Label indicatorLabel = (Label) root.lookup("#streamingLabel");
                        if (indicatorLabel != null) {
                            indicatorLabel.setVisible(false);
                        }

                        // A result can report failure without any exception; that path shows its
                        // error and leaves Apply disabled.
                        if (result.isSuccess()) {
                            currentEditResult = result;

                            // Final result should already be streamed into the text area
                            // Just make sure we have the complete result
                            if (resultTextArea.getText().isEmpty()) {
                                // The final text is written in only when no chunk arrived;
                                // otherwise the streamed text stays as shown, even where it
                                // differs from editedText.
                                resultTextArea.setText(result.editedText);
                            }

                            applyButton.setDisable(false);

                            long duration = System.currentTimeMillis() - startTime;
                            // Example: 12345 ms shows "Time: 12.345s" and, being over 10000, also
                            // opens the completion alert.
                            processingTimeLabel.setText("Time: " + (duration / 1000.0) + "s");
                            updateResultStats();

                            statusLabel.setText("✅ Processing complete (" + duration + "ms)");
                            addLogEntry("✅ " + operation + " completed in " + duration + "ms");

                            // Show completion notification for long operations
                            if (duration > 10000) {
                                showAlert(Alert.AlertType.INFORMATION, "Processing Complete",
                                        "AI processing completed in " + (duration / 1000.0) + " seconds.");
                            }
                        } else {
                            statusLabel.setText("❌ Processing failed: " + result.error);
                            addLogEntry("❌ " + operation + " failed: " + result.error);
                            showAlert(Alert.AlertType.ERROR, "Processing Failed", result.error);
                        }

                        progressBar.setVisible(false);
                        progressLabel.setVisible(false);
                    });
                })
                .exceptionally(ex -> {
                    // A cancelled request completes the thenAccept stage with a
                    // CompletionException whose cause is the CancellationException, so the cause
                    // is tested rather than ex itself.
                    if (ex.getCause() instanceof CancellationException) {
                        return null; // Cancel has already reset the panel
                    }
                    Platform.runLater(() -> {
                        isProcessing = false;
                        updateUIForProcessing(false);

                        // Hide streaming indicator
                        Label indicatorLabel = (Label) root.lookup("#streamingLabel");
                        if (indicatorLabel != null) {
                            indicatorLabel.setVisible(false);
                        }

                        // ex is normally a CompletionException here, whose message is the cause's
                        // class name followed by its message.
                        statusLabel.setText("❌ Error: " + ex.getMessage());
                        progressBar.setVisible(false);
                        progressLabel.setVisible(false);
                        showAlert(Alert.AlertType.ERROR, "Error", ex.getMessage());
                        addLogEntry("❌ " + operation + " error: " + ex.getMessage());
                    });
                    return null;
                });
    }

    /**
     * Cancels this run's futures and resets the panel at once; the completion handlers that run
     * afterwards see the cancellation and skip their status and alert steps.
     */
    private void cancelProcessing() {
        // Does nothing when no run is active, so a second click or call has no effect.
        if (!isProcessing) return;

        // The running requests are cancelled (the shared service stays up for later edits) and the
        // UI is reset immediately, without waiting for the pending future.
        runningRequests.forEach(request -> request.cancel(true));
        isProcessing = false;
        isStreamingActive = false;
        updateUIForProcessing(false);

        // Hide streaming indicator
        Label streamingLabel = (Label) root.lookup("#streamingLabel");
        if (streamingLabel != null) {
            streamingLabel.setVisible(false);
        }

        progressBar.setVisible(false);
        progressLabel.setVisible(false);
        statusLabel.setText("⏹ Cancelled by user");
        addLogEntry("⏹ AI processing cancelled by user");
        // The information alert blocks until dismissed; when close() calls this, the stage closes
        // only after the user dismisses it.
        showAlert(Alert.AlertType.INFORMATION, "Cancelled", "AI processing was cancelled.");
    }

    /**
     * Edits every queued transcript with the current operation, starting one request per item
     * without waiting between them, and applies each success through applyResult once all are
     * done.
     */
    private void processBatch() {
        // Nothing happens while a run is active or the queue is empty.
        if (isProcessing || batchQueue.isEmpty()) return;

        // Apply settings before processing, as a single run does
        applySettings();

        isProcessing = true;
        updateUIForProcessing(true);
        batchProgressBar.setVisible(true);
        batchProgressLabel.setVisible(true);

        // Operation and total are fixed at the start; total is the queue size now and is the
        // denominator for the progress shown below.
        AIEditingService.EditOperation operation = operationComboBox.getValue();
        int total = batchQueue.size();
        // Filled only inside thenRun after every future is done, on one thread, in the same order
        // as futures.
        List<AIEditingService.EditResult> results = new ArrayList<>();
        // Counts finished items across the threads that complete the service's futures, so each
        // thenApply gets its own count.
        AtomicInteger completed = new AtomicInteger(0);

        statusLabel.setText("⏳ Processing batch...");
        addLogEntry("📦 Starting batch of " + total + " items");

        // Set up progress listener for batch
        aiService.setProgressListener(update -> {
            // The batch handler shows service progress on the batch bar; CHUNK has no case here,
            // so streamed text never reaches the result area during a batch.
            Platform.runLater(() -> {
                switch (update.type) {
                    case PROGRESS:
                        batchProgressBar.setProgress(update.progress != null ? update.progress.doubleValue() : 0);
                        batchProgressLabel.setText(String.format("%.0f%%", (update.progress != null ? update.progress.doubleValue() : 0) * 100));
                        break;
                    case STATUS:
                        statusLabel.setText("💬 " + update.message);
                        break;
                    case COMPLETE:
                        batchProgressBar.setProgress(1.0);
                        batchProgressLabel.setText("Complete!");
                        break;
                    case ERROR:
                        statusLabel.setText("❌ Error: " + update.message);
                        break;
                }
            });
        });

        List<CompletableFuture<AIEditingService.EditResult>> futures = new ArrayList<>();

        runningRequests.clear();
        // Snapshot of the queue in request order, so results.get(i) pairs with items.get(i) even
        // if the queue changes while the batch runs.
        List<TranscriptionResult> items = new ArrayList<>(batchQueue);
        for (TranscriptionResult item : batchQueue) {
            String text = item.getText();
            // Each text is sent as a separate request with the same operation, read from the
            // transcript at this moment.
            CompletableFuture<AIEditingService.EditResult> request = aiService.editText(text, operation, null);
            runningRequests.add(request);
            CompletableFuture<AIEditingService.EditResult> future = request
                    .thenApply(result -> {
                        // Example: with total 4, the third finished item gives current 3 and
                        // progress 0.75, shown as "3/4 (75%)"; items can finish out of order, so
                        // current counts completions, not positions.
                        int current = completed.incrementAndGet();
                        double progress = (double) current / total;
                        Platform.runLater(() -> {
                            batchProgressBar.setProgress(progress);
                            batchProgressLabel.setText(String.format("%d/%d (%.0f%%)", current, total, progress * 100));
                            statusLabel.setText("⏳ Processing " + current + "/" + total);
                        });
                        return result;
                    });
            futures.add(future);
        }

        // Wait for all futures
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                futures.toArray(new CompletableFuture[0])
        );

        // CompletableFuture.allOf completes once every item's future is done, exceptionally if any
        // of them failed. In that case this thenRun block is skipped, and the exceptionally handler
        // below reports the whole batch as failed. When this block does run, every future is already
        // done, so f.get() returns at once without blocking.
        allFutures.thenRun(() -> {
                    for (CompletableFuture<AIEditingService.EditResult> f : futures) {
                        try {
                            AIEditingService.EditResult result = f.get();
                            results.add(result);
                        } catch (Exception e) {
                            // A get that throws is recorded as an unsuccessful EditResult carrying
                            // the exception's message, so results keeps one entry per item.
                            AIEditingService.EditResult errorResult = new AIEditingService.EditResult();
                            errorResult.success = false;
                            errorResult.error = e.getMessage();
                            results.add(errorResult);
                        }
                    }

                    Platform.runLater(() -> {
                        isProcessing = false;
                        updateUIForProcessing(false);
                        batchProgressBar.setVisible(false);
                        batchProgressLabel.setVisible(false);
                        // The panel's own listener is set again before the results are counted and
                        // applied.
                        setupProgressListener();

                        int successCount = (int) results.stream().filter(AIEditingService.EditResult::isSuccess).count();

                        // Each edited text is applied as Apply does for a single result, with its
                        // own transcript loaded meanwhile; the loaded transcript and its result are
                        // restored after.
                        TranscriptionResult loaded = currentResult;
                        AIEditingService.EditResult loadedResult = currentEditResult;
                        // applyResult reads currentResult and currentEditResult, which is why both
                        // are swapped per item; failed items are skipped, so applyResult never
                        // shows its No Result alert here.
                        for (int i = 0; i < results.size(); i++) {
                            currentResult = items.get(i);
                            currentEditResult = results.get(i);
                            if (currentEditResult.isSuccess()) applyResult();
                        }
                        // The transcript and pending result that were loaded before the loop are
                        // put back after it.
                        currentResult = loaded;
                        currentEditResult = loadedResult;

                        statusLabel.setText("✅ Batch complete: " + successCount + "/" + total + " succeeded");
                        addLogEntry("✅ Batch complete: " + successCount + "/" + total + " succeeded");

                        // Build summary
                        StringBuilder summary = new StringBuilder();
                        // Example: 5 items with 3 successes give Total 5, Succeeded 3, Failed 2,
                        // and the alert reads "3 out of 5 transcripts processed successfully."
                        summary.append("Batch Results:\n");
                        summary.append("=============\n");
                        summary.append("Total: ").append(total).append("\n");
                        summary.append("Succeeded: ").append(successCount).append("\n");
                        summary.append("Failed: ").append(total - successCount).append("\n");

                        // The summary replaces the result area, so Copy and Export afterwards take
                        // the summary text; emptying the queue then also disables Process Batch.
                        resultTextArea.setText(summary.toString());
                        batchQueue.clear();
                        updateBatchCount();

                        // Show notification
                        if (successCount > 0) {
                            showAlert(Alert.AlertType.INFORMATION, "Batch Complete",
                                    successCount + " out of " + total + " transcripts processed successfully.");
                        }
                    });
                })
                .exceptionally(ex -> {
                    // Reached when any item failed or was cancelled; nothing is applied and the
                    // queue is kept, so the same batch can be run again.
                    Platform.runLater(() -> {
                        isProcessing = false;
                        updateUIForProcessing(false);
                        batchProgressBar.setVisible(false);
                        batchProgressLabel.setVisible(false);
                        setupProgressListener();
                        // The listener and batch widgets are reset before this check, so they are
                        // restored after a cancel as well.
                        if (ex.getCause() instanceof CancellationException) {
                            return; // Cancel has already reset the rest of the panel
                        }
                        statusLabel.setText("❌ Batch failed: " + ex.getMessage());
                        showAlert(Alert.AlertType.ERROR, "Batch Failed", ex.getMessage());
                        addLogEntry("❌ Batch failed: " + ex.getMessage());
                    });
                    return null;
                });
    }

    /**
     * Builds a new TranscriptionResult from the edited text and passes it to onResultEdited; the
     * text comes from currentEditResult, not from the result area.
     */
    private void applyResult() {
        if (currentEditResult == null || !currentEditResult.isSuccess()) {
            showAlert(Alert.AlertType.WARNING, "No Result", "No valid result to apply.");
            return;
        }

        if (onResultEdited != null) {
            // Without a loaded transcript the language falls back to "en", duration to 0 and
            // segments to an empty list; with one, its segment list is passed as it is alongside
            // the edited text.
            TranscriptionResult edited = new TranscriptionResult(
                    currentEditResult.editedText,
                    currentResult != null ? currentResult.getLanguage() : "en",
                    currentResult != null ? currentResult.getDuration() : 0,
                    currentResult != null ? currentResult.getSegments() : new ArrayList<>()
            );
            onResultEdited.accept(edited);
            statusLabel.setText("✅ Result applied to transcript");
            addLogEntry("✅ Result applied to transcript");
            // Apply is disabled once used, so the button sends a result at most once; with no
            // callback set nothing is sent and the button stays enabled.
            applyButton.setDisable(true);
        }
    }

    /**
     * Queues the loaded transcript object itself, so the batch edits the text it holds when the
     * batch starts.
     */
    private void addToBatch() {
        if (currentResult == null) {
            showAlert(Alert.AlertType.WARNING, "No Transcript", "Please load a transcript first.");
            return;
        }

        // contains relies on TranscriptionResult's equals, so what counts as a duplicate follows
        // that class.
        if (batchQueue.contains(currentResult)) {
            showAlert(Alert.AlertType.INFORMATION, "Already Added", "This transcript is already in the batch.");
            return;
        }

        batchQueue.add(currentResult);
        updateBatchCount();
        addLogEntry("📎 Added transcript to batch");
    }

    private void removeFromBatch() {
        // With no selection nothing is removed and nothing is logged.
        TranscriptionResult selected = batchListView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            batchQueue.remove(selected);
            updateBatchCount();
            addLogEntry("🗑️ Removed transcript from batch");
        }
    }

    private void updateBatchCount() {
        batchCountLabel.setText(batchQueue.size() + " items in batch");
        processBatchButton.setDisable(batchQueue.isEmpty());
    }

    /**
     * Pushes the form to the service, then runs checkAvailability on a background thread and shows
     * its outcome in the header label through a temporary listener.
     */
    private void testConnection() {
        applySettings();
        testConnectionButton.setDisable(true);
        connectionStatusLabel.setText("⏳ Testing connection...");
        connectionStatusLabel.setStyle("-fx-text-fill: #2196F3; -fx-font-size: 11px;");

        // The service-wide progress listener is replaced for the test, and the panel's own listener
        // is restored when the check ends. The test button is re-enabled only when a COMPLETE or
        // ERROR update arrives, so a check that reports neither leaves the button disabled.
        aiService.setProgressListener(update -> {
            Platform.runLater(() -> {
                if (update.type == AIEditingService.Type.STATUS) {
                    connectionStatusLabel.setText("⏳ " + update.message);
                } else if (update.type == AIEditingService.Type.COMPLETE) {
                    testConnectionButton.setDisable(false);
                    if (update.isSuccess()) {
                        connectionStatusLabel.setText("✅ Connected");
                        connectionStatusLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-size: 11px;");
                        addLogEntry("✅ Connection test successful");
                    } else {
                        connectionStatusLabel.setText("❌ Failed: " + update.message);
                        connectionStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-size: 11px;");
                        addLogEntry("❌ Connection test failed: " + update.message);
                    }
                } else if (update.type == AIEditingService.Type.ERROR) {
                    testConnectionButton.setDisable(false);
                    connectionStatusLabel.setText("❌ Failed: " + update.message);
                    connectionStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-size: 11px;");
                    addLogEntry("❌ Connection test failed: " + update.message);
                }
            });
        });

        // supplyAsync runs on the common fork-join pool, so the FX thread is not blocked; the
        // returned boolean is ignored and only the listener's updates are shown.
        CompletableFuture.supplyAsync(() -> aiService.checkAvailability())
                .whenComplete((available, ex) -> setupProgressListener());
    }

    /**
     * Locks or unlocks the settings controls, the input and Cancel for a run; the batch controls
     * and the Process, Clear and Apply buttons are not touched here.
     */
    private void updateUIForProcessing(boolean processing) {
        providerComboBox.setDisable(processing);
        endpointField.setDisable(processing);
        apiKeyField.setDisable(processing);
        modelComboBox.setDisable(processing);
        temperatureSlider.setDisable(processing);
        operationComboBox.setDisable(processing);
        originalTextArea.setDisable(processing);
        cancelButton.setDisable(!processing);

        // Cancel gets the red style while a run is active and a grey style with the default cursor
        // otherwise.
        if (processing) {
            cancelButton.setStyle(
                    "-fx-background-color: #f44336;" +
                            "-fx-text-fill: white;" +
                            "-fx-font-weight: bold;" +
                            "-fx-padding: 6 16;" +
                            "-fx-background-radius: 4;" +
                            "-fx-cursor: hand;"
            );
        } else {
            cancelButton.setStyle(
                    "-fx-background-color: #e0e0e0;" +
                            "-fx-text-fill: #999;" +
                            "-fx-padding: 6 16;" +
                            "-fx-background-radius: 4;" +
                            "-fx-cursor: default;"
            );
        }
    }

    /**
     * Resets the input, result and streaming state; the loaded transcript and the batch queue are
     * kept, and clearing the input fires its listener, which sets the counts to 0.
     */
    private void clearText() {
        originalTextArea.clear();
        resultTextArea.clear();
        streamingBuffer.setLength(0);
        currentEditResult = null;
        applyButton.setDisable(true);
        processingTimeLabel.setText("Time: -");
        statusLabel.setText("Cleared");
        isStreamingActive = false;

        // Hide streaming indicator
        Label streamingLabel = (Label) root.lookup("#streamingLabel");
        if (streamingLabel != null) {
            streamingLabel.setVisible(false);
        }

        progressBar.setVisible(false);
        progressLabel.setVisible(false);
    }

    private void copyResult() {
        String text = resultTextArea.getText();
        // An empty result is ignored without any message.
        if (text != null && !text.isEmpty()) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            clipboard.setContent(content);
            statusLabel.setText("📋 Copied to clipboard");
        }
    }

    private void exportResult() {
        String text = resultTextArea.getText();
        if (text == null || text.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Data", "No result to export.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Result");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Text Files", "*.txt")
        );
        // The default name ends in the current epoch milliseconds, so each export proposes a new
        // name.
        chooser.setInitialFileName("ai_edit_result_" + System.currentTimeMillis() + ".txt");

        File file = chooser.showSaveDialog(dialogStage);
        if (file != null) {
            try {
                // Written as UTF-8; Files.writeString by default creates the file or replaces the
                // content of an existing one.
                Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
                statusLabel.setText("📥 Exported to: " + file.getName());
                addLogEntry("📥 Result exported to: " + file.getName());
            } catch (Exception e) {
                LOGGER.error("Export failed", e);
                showAlert(Alert.AlertType.ERROR, "Export Failed", e.getMessage());
            }
        }
    }

    /**
     * showAndWait blocks the calling handler until the alert is closed; every caller runs on the
     * FX thread, either as an event handler or inside Platform.runLater.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
    }

    /**
     * Writes only to the class logger at info level, prefixed with the local time as HH:mm:ss;
     * nothing is shown in the panel.
     */
    private void addLogEntry(String entry) {
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        LOGGER.info("[{}] AI: {}", timestamp, entry);
    }

    // ==================== Preferences ====================

    private void loadPreferences() {
        // The saved values are read first, because choosing the provider fills in its defaults.
        // applySettings pushes them to the service, so aiService must be non-null by now.
        String provider = prefs.getString(PREF_PROVIDER, AIEditingService.ProviderType.OLLAMA.name());
        // A null default means a missing key leaves that field as the provider step sets it.
        String endpoint = prefs.getString(PREF_ENDPOINT, null);
        String model = prefs.getString(PREF_MODEL, null);
        String apiKey = prefs.getString(PREF_API_KEY, null);
        loadingPreferences = true;
        try {
            // valueOf throws IllegalArgumentException for an unknown saved name before setValue
            // runs, so the provider box keeps its value and updateModels is skipped.
            providerComboBox.setValue(AIEditingService.ProviderType.valueOf(provider));
            updateModels();
        } catch (IllegalArgumentException e) {
            LOGGER.warn("⚠️ Unknown saved AI provider: {}", provider);
        } finally {
            // The flag is cleared in finally, so a bad saved provider cannot leave updateModels'
            // applySettings call switched off.
            loadingPreferences = false;
        }
        // Saved values are written over the provider defaults that updateModels has just set.
        if (endpoint != null) endpointField.setText(endpoint);
        if (model != null) modelComboBox.setValue(model);
        if (apiKey != null) apiKeyField.setText(apiKey);
        // Pushes the loaded settings to the service and saves them back.
        applySettings();
    }

    private void savePreferences() {
        String endpoint = endpointField.getText().trim();
        String apiKey = apiKeyField.getText().trim();
        // A provider must be selected, since name() is called on the box's value.
        prefs.putString(PREF_PROVIDER, providerComboBox.getValue().name());
        // An empty endpoint or key is written as null; the model is written as the box holds it.
        prefs.putString(PREF_ENDPOINT, endpoint.isEmpty() ? null : endpoint);
        prefs.putString(PREF_MODEL, modelComboBox.getValue());
        prefs.putString(PREF_API_KEY, apiKey.isEmpty() ? null : apiKey);
    }

    // ==================== Theme ====================

    private void applyTheme() {
        // Dark or light is read once while the UI is built; a later theme change does not restyle
        // the panel through this method.
        isDarkMode = ThemeManager.isDarkModeActive();
        if (isDarkMode) {
            root.setStyle("-fx-background-color: #1a1a2e; -fx-border-color: #2a3a6a;");
            root.getStyleClass().add("theme-fix-surface");
        } else {
            root.setStyle("-fx-background-color: #f5f5f5; -fx-border-color: #e0e0e0;");
        }
    }

    // ==================== Public API ====================

    /**
     * Set the transcript to edit
     */
    public void setTranscript(TranscriptionResult result) {
        currentResult = result;
        if (result != null) {
            // setText fires the input's listener, which updates the counts; the explicit
            // updateWordCount below also covers the null case.
            originalTextArea.setText(result.getText());
            statusLabel.setText("📄 Transcript loaded: " + result.getText().length() + " characters");
        } else {
            originalTextArea.clear();
            statusLabel.setText("Ready");
        }
        // Loading a transcript, or clearing it with null, discards the result and streamed text of
        // earlier runs and disables Apply.
        resultTextArea.clear();
        streamingBuffer.setLength(0);
        currentEditResult = null;
        applyButton.setDisable(true);
        updateWordCount();

        // Hide streaming indicator
        Label streamingLabel = (Label) root.lookup("#streamingLabel");
        if (streamingLabel != null) {
            streamingLabel.setVisible(false);
        }
    }

    /**
     * Get the loaded transcript; while the edited callback runs, the transcript its result was
     * edited from
     */
    public TranscriptionResult getTranscript() {
        return currentResult;
    }

    /**
     * Set callback for when result is edited/applied (by Apply, or for each item of a batch)
     */
    public void setOnResultEdited(Consumer<TranscriptionResult> callback) {
        this.onResultEdited = callback;
    }

    /**
     * Show the dialog
     */
    public void show() {
        // The fields keep the settings loaded at construction and typed since; they are not
        // reloaded or reset here.
        dialogStage.show();
        // Returns at once; the status, streaming flag, buffer and progress widgets are reset for
        // this showing, but the input and result areas keep their text.
        dialogStage.toFront();
        statusLabel.setText("Ready");
        addLogEntry("📂 AI Editing panel opened");
        isStreamingActive = false;
        streamingBuffer.setLength(0);

        // Hide streaming indicator
        Label streamingLabel = (Label) root.lookup("#streamingLabel");
        if (streamingLabel != null) {
            streamingLabel.setVisible(false);
        }

        progressBar.setVisible(false);
        progressLabel.setVisible(false);
    }

    /**
     * Show dialog and wait
     */
    public void showAndWait() {
        // Unlike show, reloads the saved settings, which applySettings pushes and saves, before
        // blocking until the dialog closes.
        loadPreferences();
        dialogStage.showAndWait();
    }

    /**
     * Get the root node
     */
    public VBox getRoot() {
        return root;
    }

    /**
     * Close the dialog
     */
    public void close() {
        // Closing during a run cancels its requests first; the service stays up.
        if (isProcessing) {
            // cancelProcessing shows its Cancelled alert and returns only after it is dismissed,
            // so the stage closes after that.
            cancelProcessing();
        }
        dialogStage.close();
    }

    /**
     * Check if showing
     */
    public boolean isShowing() {
        return dialogStage.isShowing();
    }

    /**
     * Refresh with current settings
     */
    public void refresh() {
        // Reloads the saved settings, applies the provider's model list and defaults again, and
        // hands the panel's listener back to the service.
        loadPreferences();
        updateModels();
        statusLabel.setText("Ready");
        setupProgressListener();
    }

    /**
     * Get whether streaming is active
     */
    public boolean isStreamingActive() {
        return isStreamingActive;
    }

    /**
     * Get the current streaming buffer content
     */
    public String getStreamingText() {
        // Holds the chunks received since the last reset by a run start, Clear, setTranscript,
        // show or a first chunk into an empty area; text typed into the result area does not
        // change it.
        return streamingBuffer.toString();
    }
}
