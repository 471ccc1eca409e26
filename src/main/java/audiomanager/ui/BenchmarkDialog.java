/*
 * Times transcriptions of one chosen audio file under combinations of model, CPU or GPU mode and
 * parallel count, and shows the timings as a text report, a bar chart and an exportable text file,
 * all in a modal JavaFX window. Pressing Run fixes the file and builds an ordered list of plans
 * from the option controls. A background task then runs each plan through runSingleBenchmark, adds
 * each result to the shared results list under that list's lock, and posts display updates to the
 * FX thread. updateResultsDisplay rebuilds the whole report each time from results, the stored
 * failure lines and buildRecommendation, and updateChart redraws both series from the same list.
 * The running flag and the disabled Run button keep a second run from starting until the
 * background loop posts its completion step.
 */
package audiomanager.ui;

import audiomanager.core.GpuConfig;
import audiomanager.core.WhisperXTranscriptionService;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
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
 * Benchmark Dialog - Allows users to test and compare transcription performance.
 * Supports GPU vs CPU comparison, different model sizes, and parallel processing testing.
 */
public class BenchmarkDialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(BenchmarkDialog.class);
    
    // Benchmark configuration
    private static final int DEFAULT_BENCHMARK_DURATION_SECONDS = 10;
    private static final int MAX_BENCHMARK_FILES = 3;
    /**
     * Models used when the combo box shows "All Models"; medium and large are benchmarked only
     * when picked on their own.
     */
    private static final String[] BENCHMARK_MODELS = {"tiny", "base", "small"};
    /**
     * The levels buildBenchmarkPlan builds. The parallel section of the recommendation looks
     * results up by these exact values.
     */
    private static final int[] BENCHMARK_PARALLEL = {1, 2, 4};
    
    private final Stage stage;
    /**
     * Shared with the rest of the application: runSingleBenchmark flips its GPU flag for each plan
     * and restores the earlier value afterwards.
     */
    private final WhisperXTranscriptionService transcriptionService;
    /**
     * Read for GPU availability, name, memory and compute capability by the option controls, the
     * system info line, the plan builder and the report.
     */
    private final GpuConfig gpuConfig;
    
    // Benchmark results
    private final List<BenchmarkResult> results = new ArrayList<>();
    /**
     * Set on the FX thread when a run starts and cleared only by the completion step the
     * background loop posts, so a second press of Run during a run returns at once.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Written only by selectTestFile; runBenchmark checks that it is non-null and exists before
     * using it.
     */
    private File testFile;
    /** The file of the run in progress, fixed when Run is pressed; Browse changes only testFile. */
    private volatile File benchmarkFile;
    /** Failure lines of the run in progress, kept so each rebuilt report still lists them. */
    private final StringBuilder failures = new StringBuilder();
    
    // UI components
    private ProgressBar progressBar;
    private Label progressLabel;
    private TextArea resultsArea;
    private BarChart<String, Number> chart;
    private ComboBox<String> modelComboBox;
    private CheckBox gpuCheckBox;
    private CheckBox cpuCheckBox;
    private CheckBox batchCheckBox;
    private Button runButton;
    private Button exportButton;
    private Button closeButton;
    private Label statusLabel;
    private Label systemInfoLabel;
    private TitledPane resultsPane;
    private TitledPane chartPane;
    private TitledPane systemInfoPane;
    
    // Benchmark result holder
    private static class BenchmarkResult {
        String model;
        boolean useGpu;
        int parallel;
        long durationMs;
        int wordCount;
        int segmentCount;
        String language;
        boolean success;
        double avgConfidence;
    }
    
    /**
     * Create a new BenchmarkDialog.
     */
    public BenchmarkDialog(WhisperXTranscriptionService transcriptionService, GpuConfig gpuConfig) {
        this.transcriptionService = transcriptionService;
        this.gpuConfig = gpuConfig;
        // A JavaFX Stage has to be created on the FX application thread, so this constructor must
        // be called there.
        this.stage = new Stage();

        // Application-modal: while it is open, input to the application's other windows is
        // blocked.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("⚡ Performance Benchmark");
        stage.setMinWidth(750);
        stage.setMinHeight(600);

        buildUI();
        LOGGER.debug("BenchmarkDialog initialized");
    }

    /**
     * Build the main UI.
     */
    private void buildUI() {
        // GPU detection runs before the controls are built, so the GPU checkbox reads its result.
        gpuConfig.detectGpu();

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(15));
        root.getStyleClass().add("theme-fix-surface");
        
        // Top section - Title and system info
        VBox top = createTopSection();
        root.setTop(top);
        
        // Center section - Split pane with options and results
        SplitPane center = createCenterSection();
        root.setCenter(center);
        
        // Bottom section - Buttons
        HBox bottom = createBottomSection();
        root.setBottom(bottom);
        
        // The scene is created after all three sections exist, so the theme is applied to the full
        // node tree.
        Scene scene = new Scene(root);
        stage.setScene(scene);
        ThemeManager.applyCurrentThemeToDialog(null, scene);
        
        updateSystemInfo();
    }

    /**
     * Create the top section with title and system info.
     */
    private VBox createTopSection() {
        VBox top = new VBox(10);
        top.setPadding(new Insets(0, 0, 10, 0));
        
        // Title
        Label titleLabel = new Label("⚡ Performance Benchmark");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 20));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");
        
        // Description
        Label subtitleLabel = new Label("Test transcription performance on your hardware to find the optimal settings.\n"
                + "A short audio file will be used for benchmarking.");
        subtitleLabel.setWrapText(true);
        subtitleLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 13px;");
        
        // System info panel
        systemInfoLabel = new Label();
        systemInfoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px; -fx-padding: 4 0 4 0;");
        updateSystemInfo();
        
        top.getChildren().addAll(titleLabel, subtitleLabel, systemInfoLabel);
        return top;
    }

    /**
     * Create the center section with options and results.
     */
    private SplitPane createCenterSection() {
        SplitPane splitPane = new SplitPane();
        // Gives the options column about 40% of the width and the results column the rest.
        splitPane.setDividerPositions(0.40);
        
        // Left side - Options and file selection
        VBox left = createLeftSection();
        
        // Right side - Results and chart
        VBox right = createRightSection();
        
        splitPane.getItems().addAll(left, right);
        return splitPane;
    }

    /**
     * Create the left section with options.
     */
    private VBox createLeftSection() {
        VBox left = new VBox(15);
        left.setPadding(new Insets(0, 10, 0, 0));
        
        // File selection
        TitledPane filePane = createFileSelectionPane();
        left.getChildren().add(filePane);
        
        // Benchmark options
        TitledPane optionsPane = createOptionsPane();
        left.getChildren().add(optionsPane);
        
        // Progress
        VBox progressBox = createProgressBox();
        left.getChildren().add(progressBox);
        
        VBox.setVgrow(left, Priority.ALWAYS);
        return left;
    }

    /**
     * Create file selection pane.
     */
    private TitledPane createFileSelectionPane() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));
        
        Label infoLabel = new Label("Select a short audio file (10-30 seconds) for benchmarking.\n"
                + "The file will be transcribed multiple times with different settings.");
        infoLabel.setWrapText(true);
        infoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        
        HBox fileBox = new HBox(10);
        fileBox.setAlignment(Pos.CENTER_LEFT);
        
        // Read-only: only selectTestFile writes to it, so the path shown always comes from the
        // file chooser.
        TextField fileField = new TextField();
        fileField.setPromptText("No file selected");
        fileField.setEditable(false);
        fileField.setPrefWidth(200);
        HBox.setHgrow(fileField, Priority.ALWAYS);
        
        Button browseButton = new Button("📁 Browse...");
        // The field is passed to the handler so it can show the chosen path.
        browseButton.setOnAction(e -> selectTestFile(fileField));
        
        fileBox.getChildren().addAll(fileField, browseButton);
        
        Label sampleLabel = new Label("💡 Use a short file (10-30s) for faster benchmarking");
        sampleLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");
        
        content.getChildren().addAll(infoLabel, fileBox, sampleLabel);
        
        TitledPane pane = new TitledPane("📁 Test File", content);
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Create benchmark options pane.
     */
    private TitledPane createOptionsPane() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(10));
        
        // Model selection
        HBox modelBox = new HBox(10);
        modelBox.setAlignment(Pos.CENTER_LEFT);
        Label modelLabel = new Label("Models:");
        modelLabel.setMinWidth(80);
        modelComboBox = new ComboBox<>();
        // getModelsToTest turns "All Models" into BENCHMARK_MODELS and passes any other entry
        // through as the model name.
        modelComboBox.getItems().addAll("All Models", "tiny", "base", "small", "medium", "large");
        modelComboBox.setValue("All Models");
        modelComboBox.setPrefWidth(120);
        modelBox.getChildren().addAll(modelLabel, modelComboBox);
        
        // CPU vs GPU
        VBox modeBox = new VBox(8);
        Label modeLabel = new Label("Benchmark Modes:");
        modeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        
        cpuCheckBox = new CheckBox("CPU Mode");
        cpuCheckBox.setSelected(true);
        
        gpuCheckBox = new CheckBox("GPU Mode (if available)");
        // Starts checked only when detection found a GPU.
        gpuCheckBox.setSelected(gpuConfig.isGpuAvailable());
        
        // Decides whether levels 2 and 4 are planned and whether the recommendation prints its
        // parallel section; the recommendation reads it again at every rebuild, not only at run
        // start.
        batchCheckBox = new CheckBox("Parallel Processing (1, 2, 4 files)");
        batchCheckBox.setSelected(true);
        
        // With no GPU the box is unchecked and locked, so the hasGpu value in runBenchmark stays
        // false.
        if (!gpuConfig.isGpuAvailable()) {
            gpuCheckBox.setSelected(false);
            gpuCheckBox.setDisable(true);
            gpuCheckBox.setText("GPU Mode (not available)");
        }
        
        modeBox.getChildren().addAll(modeLabel, cpuCheckBox, gpuCheckBox, batchCheckBox);
        
        content.getChildren().addAll(modelBox, new Separator(), modeBox);
        
        TitledPane pane = new TitledPane("⚙️ Benchmark Options", content);
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Create progress box.
     */
    private VBox createProgressBox() {
        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        box.setStyle("-fx-background-color: #f8f9fa; -fx-border-radius: 4; -fx-background-radius: 4;");
        box.getStyleClass().add("theme-fix-surface-alt");

        progressLabel = new Label("Ready to run benchmark");
        progressLabel.setStyle("-fx-font-weight: bold;");

        // Moves from 0 to completed/total as plans finish; for example, after 3 of 9 plans it
        // shows about 0.33.
        progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setStyle("-fx-accent: #4CAF50;");

        statusLabel = new Label("Select a test file and click 'Run Benchmark'");
        statusLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        statusLabel.setWrapText(true);
        
        box.getChildren().addAll(progressLabel, progressBar, statusLabel);
        return box;
    }

    /**
     * Create the right section with results and chart.
     */
    private VBox createRightSection() {
        VBox right = new VBox(10);
        right.setPadding(new Insets(0, 0, 0, 10));
        
        // Results area
        resultsArea = new TextArea();
        resultsArea.setEditable(false);
        resultsArea.setWrapText(true);
        resultsArea.setPromptText("Benchmark results will appear here...");
        resultsArea.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 12px;");
        resultsArea.getStyleClass().add("theme-fix-surface-alt");
        VBox.setVgrow(resultsArea, Priority.ALWAYS);
        
        resultsPane = new TitledPane("📊 Results", resultsArea);
        resultsPane.setCollapsible(false);
        resultsPane.getStyleClass().add("theme-fix-surface-alt");
        
        // Chart
        chart = createChart();
        // The chart starts collapsed, but updateChart still fills it while collapsed, so it is
        // complete when expanded.
        chartPane = new TitledPane("📈 Chart", chart);
        chartPane.setCollapsible(true);
        chartPane.setExpanded(false);
        chartPane.getStyleClass().add("theme-fix-surface-alt");
        
        right.getChildren().addAll(resultsPane, chartPane);
        VBox.setVgrow(right, Priority.ALWAYS);
        
        return right;
    }

    /**
     * Create the performance chart.
     */
    private BarChart<String, Number> createChart() {
        CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel("Configuration");
        
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Time (seconds)");
        
        // Bars are grouped by category label, so CPU and GPU bars for the same model and level
        // appear side by side.
        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setTitle("Transcription Time Comparison");
        chart.setAnimated(true);
        chart.setPrefHeight(200);
        chart.getStyleClass().add("theme-fix-surface-alt");
        
        return chart;
    }

    /**
     * Create the bottom section with buttons.
     */
    private HBox createBottomSection() {
        HBox bottom = new HBox(10);
        bottom.setPadding(new Insets(10, 0, 0, 0));
        bottom.setAlignment(Pos.CENTER_RIGHT);
        
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        runButton = new Button("🚀 Run Benchmark");
        runButton.setStyle("-fx-background-color: #4CAF50;"
                + "-fx-text-fill: white;"
                + "-fx-font-weight: bold;"
                + "-fx-padding: 8 24;"
                + "-fx-background-radius: 4;"
                + "-fx-cursor: hand;");
        // The button is disabled while a run is in progress and enabled again by the completion
        // step.
        runButton.setOnAction(e -> runBenchmark());
        
        exportButton = new Button("📥 Export Results");
        exportButton.setStyle("-fx-background-color: #2196F3;"
                + "-fx-text-fill: white;"
                + "-fx-padding: 8 16;"
                + "-fx-background-radius: 4;"
                + "-fx-cursor: hand;");
        exportButton.setOnAction(e -> exportResults());
        // Stays disabled until a run finishes with at least one result.
        exportButton.setDisable(true);
        
        closeButton = new Button("✕ Close");
        closeButton.setStyle("-fx-background-color: transparent;"
                + "-fx-text-fill: #666;"
                + "-fx-padding: 8 16;"
                + "-fx-cursor: hand;");
        closeButton.setOnAction(e -> stage.close());
        
        bottom.getChildren().addAll(runButton, exportButton, closeButton);
        return bottom;
    }

    /**
     * Select test file.
     */
    private void selectTestFile(TextField fileField) {
        // The extension filter only narrows what the chooser lists; runBenchmark checks only that
        // the file exists.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Test Audio File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Audio Files", "*.mp3", "*.wav", "*.flac", "*.ogg", "*.m4a")
        );

        File file = fileChooser.showOpenDialog(stage);
        // Cancelling returns null, which leaves any earlier selection and the field text
        // unchanged.
        if (file != null) {
            // Choosing a new file during a run does not affect it, because the run reads
            // benchmarkFile, fixed when Run was pressed.
            testFile = file;
            fileField.setText(file.getAbsolutePath());
            statusLabel.setText("Test file selected: " + file.getName());
            LOGGER.debug("Test file selected: {}", file.getAbsolutePath());
        }
    }

    /**
     * Run the benchmark.
     */
    private void runBenchmark() {
        // The file check comes first, so a missing file shows an error even while a run is in
        // progress.
        if (testFile == null || !testFile.exists()) {
            showError("No Test File", "Please select a test audio file first.");
            return;
        }
        
        if (running.get()) {
            return;
        }

        boolean hasCpu = cpuCheckBox.isSelected();
        // GPU counts only when it is both checked and detected.
        boolean hasGpu = gpuCheckBox.isSelected() && gpuConfig.isGpuAvailable();
        
        if (!hasCpu && !hasGpu) {
            showError("No Mode Selected", "Please select at least CPU or GPU mode.");
            return;
        }
        
        // Every piece of earlier run state (results, report text, failure lines, chart, export
        // button) is reset here on the FX thread before the background task starts, so no stale
        // result mixes into the new report.
        running.set(true);
        runButton.setDisable(true);
        results.clear();
        resultsArea.clear();
        failures.setLength(0);
        // Fixes the file for the whole run; the worker threads and the report header read this
        // copy.
        benchmarkFile = testFile;
        chart.getData().clear();
        exportButton.setDisable(true);

        // Create benchmark plan
        List<BenchmarkPlan> plans = buildBenchmarkPlan(hasCpu, hasGpu);

        statusLabel.setText("Running benchmark...");
        progressLabel.setText("Preparing benchmark...");
        progressBar.setProgress(0);
        
        LOGGER.info("Starting benchmark with {} configurations", plans.size());

        // runAsync without an executor runs on the common ForkJoin pool, so the plans run one
        // after another off the FX thread.
        CompletableFuture.runAsync(() -> {
            int total = plans.size();
            int completed = 0;

            for (BenchmarkPlan plan : plans) {
                // The loop stops early only if the thread running it has been interrupted.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                
                try {
                    // Update UI
                    String status = String.format("Testing %s... (%d/%d)", 
                            plan.getDescription(), completed + 1, total);
                    Platform.runLater(() -> {
                        progressLabel.setText(status);
                        statusLabel.setText("Running: " + plan.getDescription());
                    });

                    // Run the benchmark
                    BenchmarkResult result = runSingleBenchmark(plan);

                    // Reached only when the plan succeeds, so after a failure the bar and the
                    // following status counters count only successful plans.
                    completed++;
                    double progress = (double) completed / total;

                    // Add to results
                    synchronized (results) {
                        results.add(result);
                    }

                    // Update UI
                    Platform.runLater(() -> {
                        progressBar.setProgress(progress);
                        updateResultsDisplay();
                    });

                    // Update chart in real-time
                    Platform.runLater(() -> updateChart());

                } catch (Exception e) {
                    LOGGER.error("Benchmark failed: {}", plan.getDescription(), e);
                    Platform.runLater(() -> {
                        String failure = "❌ Failed: " + plan.getDescription() + "\n"
                                + "   Error: " + e.getMessage() + "\n\n";
                        // Appended inside runLater so failures is only ever touched on the FX
                        // thread.
                        failures.append(failure);
                        resultsArea.appendText(failure);
                    });
                }
            }

            // Benchmark complete
            Platform.runLater(() -> {
                running.set(false);
                runButton.setDisable(false);
                progressLabel.setText("Benchmark complete!");
                statusLabel.setText("Benchmark completed. Results shown below.");
                // Export stays disabled when every plan failed.
                exportButton.setDisable(results.isEmpty());
                showRecommendation();
            });
            
            LOGGER.info("Benchmark completed with {} results", results.size());
        });
    }

    /**
     * Build benchmark plan based on selected options.
     */
    private List<BenchmarkPlan> buildBenchmarkPlan(boolean hasCpu, boolean hasGpu) {
        // Plans are ordered by model first, then CPU before GPU, then ascending level. For
        // example, "base" with both modes and batch on gives base CPU x1, x2, x4, then base GPU
        // x1, x2, x4.
        List<BenchmarkPlan> plans = new ArrayList<>();
        
        // Get selected models
        List<String> models = getModelsToTest();
        
        // Get parallel processing levels
        List<Integer> parallelLevels = batchCheckBox.isSelected() 
                ? Arrays.stream(BENCHMARK_PARALLEL).boxed().toList() 
                : Arrays.asList(1);
        
        for (String model : models) {
            // CPU benchmarks
            if (hasCpu) {
                for (int parallel : parallelLevels) {
                    if (parallel == 1 || batchCheckBox.isSelected()) {
                        plans.add(new BenchmarkPlan(model, false, parallel));
                    }
                }
            }
            
            // GPU benchmarks
            if (hasGpu && gpuConfig.isGpuAvailable()) {
                for (int parallel : parallelLevels) {
                    if (parallel == 1 || batchCheckBox.isSelected()) {
                        plans.add(new BenchmarkPlan(model, true, parallel));
                    }
                }
            }
        }
        
        return plans;
    }

    /**
     * Get list of models to test.
     */
    private List<String> getModelsToTest() {
        // A null selection is treated like "All Models".
        String selected = modelComboBox.getValue();
        if (selected == null || "All Models".equals(selected)) {
            return Arrays.asList(BENCHMARK_MODELS);
        }
        return Collections.singletonList(selected);
    }

    /**
     * Run a single benchmark.
     */
    private BenchmarkResult runSingleBenchmark(BenchmarkPlan plan) throws Exception {
        // Set GPU mode
        boolean originalGpu = transcriptionService.isGpuEnabled();
        // The flag is set on the shared service, so all parallel runs of this plan use the same
        // mode.
        transcriptionService.setGpuEnabled(plan.useGpu);
        
        // Create transcription config
        TranscriptionConfig config = TranscriptionConfig.builder()
                .model(plan.model)
                .language("en")
                .timestampsEnabled(true)
                .confidenceEnabled(false)
                .build();
        
        // Run transcription
        long startTime = System.currentTimeMillis();
        TranscriptionResult result;
        StringBuilder allText = new StringBuilder();
        long duration;
        // plan.parallel transcriptions of the file run at once and are timed together.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, plan.parallel));
        try {
            List<Future<TranscriptionResult>> runs = new ArrayList<>();
            for (int i = 0; i < Math.max(1, plan.parallel); i++) {
                // Each task transcribes the same file with the same config, so the level's time
                // measures running that many copies at once.
                runs.add(pool.submit(() -> transcriptionService.transcribe(benchmarkFile.getAbsolutePath(), config, null, 0.0)));
            }
            // result keeps the first future's result in submission order; Math.max(1, ...)
            // guarantees at least one run, so it is non-null when the loop ends normally.
            result = null;
            for (Future<TranscriptionResult> run : runs) {
                // get blocks in submission order, so the loop ends only after every run has
                // returned or the first failure is thrown.
                try {
                    TranscriptionResult r = run.get();
                    result = result != null ? result : r;
                    allText.append(r.getText() != null ? r.getText() : "").append(' ');
                } catch (ExecutionException e) {
                    // Unwraps the task's exception so the caller logs the real cause; a cause that
                    // is not an Exception is rethrown still wrapped.
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
            // Duration is wall-clock time around all the transcribe calls, and it is taken only
            // when they all return. A thrown exception skips the result entirely and is handled
            // by the caller's catch.
            duration = System.currentTimeMillis() - startTime;
        } finally {
            // shutdownNow interrupts runs still in progress when an earlier get threw, and
            // releases the pool's threads in every case.
            pool.shutdownNow();
            // Restore GPU setting
            transcriptionService.setGpuEnabled(originalGpu);
        }
        
        // Calculate word count from the text of all plan.parallel transcripts, so words/s is the
        // level's throughput
        String transcriptText = allText.toString();
        int wordCount = 0;
        if (transcriptText != null && !transcriptText.isEmpty()) {
            String[] words = transcriptText.trim().split("\\s+");
            wordCount = words.length;
        }
        
        // Build result
        BenchmarkResult benchmarkResult = new BenchmarkResult();
        benchmarkResult.model = plan.model;
        benchmarkResult.useGpu = plan.useGpu;
        benchmarkResult.parallel = plan.parallel;
        benchmarkResult.durationMs = duration;
        benchmarkResult.wordCount = wordCount;
        // Segments and language come from the first run only; running the same file more than once
        // does not multiply the segment count.
        benchmarkResult.segmentCount = result.getSegments() != null ? result.getSegments().size() : 0;
        // Falls back to "en" when the service reports no language.
        benchmarkResult.language = result.getLanguage() != null ? result.getLanguage() : "en";
        benchmarkResult.success = true;
        
        // Calculate average confidence
        if (result.getSegments() != null && !result.getSegments().isEmpty()) {
            benchmarkResult.avgConfidence = result.getSegments().stream()
                    .filter(s -> s.getConfidence() != null)
                    .mapToDouble(TranscriptionSegment::getConfidence)
                    .average()
                    .orElse(0.0);
        }
        
        LOGGER.debug("Benchmark result: model={}, gpu={}, duration={}ms, words={}, segments={}",
                plan.model, plan.useGpu, duration, wordCount, benchmarkResult.segmentCount);
        
        return benchmarkResult;
    }

    /**
     * Update results display.
     */
    private void updateResultsDisplay() {
        synchronized (results) {
            // With no results it returns without touching the area, so text appended there
            // earlier, such as failure lines, stays visible.
            if (results.isEmpty()) {
                return;
            }
            
            StringBuilder sb = new StringBuilder();
            sb.append("===== BENCHMARK RESULTS =====\n");
            sb.append("File: ").append(benchmarkFile.getName()).append("\n");
            // The date is the time of this rebuild, not the run's start time.
            sb.append("Date: ").append(LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n");
            sb.append("System: ").append(System.getProperty("os.name")).append(" ")
                    .append(System.getProperty("os.arch")).append("\n");
            sb.append("CPU Cores: ").append(Runtime.getRuntime().availableProcessors()).append("\n");
            // maxMemory is the JVM's maximum heap, not the machine's physical RAM.
            sb.append("Memory: ").append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append(" MB\n");
            
            if (gpuConfig.isGpuAvailable()) {
                sb.append("GPU: ").append(gpuConfig.getGpuName()).append("\n");
                sb.append("GPU Memory: ").append(gpuConfig.getGpuMemoryMB()).append(" MB\n");
                sb.append("Compute Capability: ").append(gpuConfig.getComputeCapability()).append("\n");
            } else {
                sb.append("GPU: Not available\n");
            }
            sb.append("\n");
            sb.append("Model\tGPU\tParallel\tTime (s)\tSpeed (words/s)\tSegments\tAvg Conf\n");
            sb.append("-----\t---\t--------\t--------\t--------------\t--------\t---------\n");

            for (BenchmarkResult r : results) {
                if (!r.success) continue;
                
                // For example, 9000 ms and 450 words give "9.00" seconds and "50.0" words/s; a
                // time of 0 ms prints speed 0.
                double timeSec = r.durationMs / 1000.0;
                double speed = timeSec > 0 ? r.wordCount / timeSec : 0;
                sb.append(r.model).append("\t")
                        .append(r.useGpu ? "Yes" : "No").append("\t")
                        .append(r.parallel).append("\t")
                        .append(String.format("%.2f", timeSec)).append("\t")
                        .append(String.format("%.1f", speed)).append("\t")
                        .append(r.segmentCount).append("\t")
                        .append(String.format("%.2f", r.avgConfidence)).append("\n");
            }

            // Add summary
            if (results.size() > 1) {
                sb.append("\n===== SUMMARY =====\n");
                
                // Fastest overall
                BenchmarkResult fastest = results.stream()
                        .filter(r -> r.success)
                        .min(Comparator.comparingLong(r -> r.durationMs))
                        .orElse(null);
                if (fastest != null) {
                    sb.append("Fastest: ").append(fastest.model)
                            .append(fastest.useGpu ? " (GPU)" : " (CPU)")
                            .append(" - ")
                            .append(String.format("%.2f", fastest.durationMs / 1000.0)).append("s\n");
                }
                
                // Fastest speed (words per second)
                BenchmarkResult fastestSpeed = results.stream()
                        .filter(r -> r.success && r.durationMs > 0)
                        .max(Comparator.comparingDouble(r -> r.wordCount / (r.durationMs / 1000.0)))
                        .orElse(null);
                if (fastestSpeed != null) {
                    double speed = fastestSpeed.wordCount / (fastestSpeed.durationMs / 1000.0);
                    sb.append("Fastest Speed: ").append(fastestSpeed.model)
                            .append(fastestSpeed.useGpu ? " (GPU)" : " (CPU)")
                            .append(" - ")
                            .append(String.format("%.1f", speed)).append(" words/s\n");
                }
                
                // GPU vs CPU comparison
                Optional<BenchmarkResult> cpuResult = results.stream()
                        .filter(r -> !r.useGpu && r.success && r.parallel == 1)
                        .findFirst();
                Optional<BenchmarkResult> gpuResult = results.stream()
                        .filter(r -> r.useGpu && r.success && r.parallel == 1)
                        .findFirst();
                
                if (cpuResult.isPresent() && gpuResult.isPresent()) {
                    double speedup = (double) cpuResult.get().durationMs / gpuResult.get().durationMs;
                    sb.append("GPU Speedup: ").append(String.format("%.1fx", speedup)).append("\n");
                    
                    // Compare confidence
                    if (cpuResult.get().avgConfidence > 0 && gpuResult.get().avgConfidence > 0) {
                        double confDiff = gpuResult.get().avgConfidence - cpuResult.get().avgConfidence;
                        // Printed only when the gap exceeds one percentage point; a gap of 0.03
                        // prints "+3.00%".
                        if (Math.abs(confDiff) > 0.01) {
                            sb.append("GPU Confidence: ")
                                    .append(confDiff > 0 ? "+" : "")
                                    .append(String.format("%.2f%%", confDiff * 100)).append("\n");
                        }
                    }
                }
            }
            
            // Add recommendation
            sb.append("\n===== RECOMMENDATION =====\n");
            // buildRecommendation locks results again; Java monitors are reentrant, so this nested
            // lock on the same thread does not block.
            sb.append(buildRecommendation());
            // Failures of earlier plans stay listed below the report, in the view and the export.
            sb.append(failures.length() > 0 ? "\n" + failures : "");

            resultsArea.setText(sb.toString());
            // Scrolls back to the top so the header stays in view after each rebuild.
            resultsArea.setScrollTop(0);
        }
    }

    /**
     * Update the performance chart.
     */
    private void updateChart() {
        // The chart is rebuilt from scratch after every result, so bars never double up.
        chart.getData().clear();
        
        XYChart.Series<String, Number> cpuSeries = new XYChart.Series<>();
        cpuSeries.setName("CPU");
        
        XYChart.Series<String, Number> gpuSeries = new XYChart.Series<>();
        gpuSeries.setName("GPU");
        
        synchronized (results) {
            for (BenchmarkResult r : results) {
                if (!r.success) continue;
                
                // Level 1 uses the bare model name and higher levels add the count, for example
                // "small (x4)".
                String label = r.model + (r.parallel > 1 ? " (x" + r.parallel + ")" : "");
                double timeSec = r.durationMs / 1000.0;
                
                if (r.useGpu) {
                    gpuSeries.getData().add(new XYChart.Data<>(label, timeSec));
                } else {
                    cpuSeries.getData().add(new XYChart.Data<>(label, timeSec));
                }
            }
        }
        
        // An empty series is not added, so a CPU-only run shows no empty GPU legend entry.
        if (!cpuSeries.getData().isEmpty()) {
            chart.getData().add(cpuSeries);
        }
        if (!gpuSeries.getData().isEmpty()) {
            chart.getData().add(gpuSeries);
        }
        
        chart.setLegendVisible(true);
        chart.setAnimated(true);
    }

    /**
     * Show recommendation based on results.
     */
    private void showRecommendation() {
        // This is called when benchmark completes
        // The recommendation is already in the results area via buildRecommendation()
    }

    /**
     * Build recommendation text based on results.
     */
    private String buildRecommendation() {
        // Called while updateResultsDisplay already holds this lock; it locks on its own so it
        // also reads a consistent list when called alone.
        synchronized (results) {
            if (results.isEmpty()) return "No data available.";
            
            // Unlike the summary, which takes the first x1 result, this takes the fastest x1
            // result per mode, possibly from different models.
            Optional<BenchmarkResult> fastestCpu = results.stream()
                    .filter(r -> !r.useGpu && r.success && r.parallel == 1)
                    .min(Comparator.comparingLong(r -> r.durationMs));
            
            Optional<BenchmarkResult> fastestGpu = results.stream()
                    .filter(r -> r.useGpu && r.success && r.parallel == 1)
                    .min(Comparator.comparingLong(r -> r.durationMs));
            
            // Considers all levels, like the summary's "Fastest" line.
            Optional<BenchmarkResult> fastestOverall = results.stream()
                    .filter(r -> r.success)
                    .min(Comparator.comparingLong(r -> r.durationMs));
            
            StringBuilder sb = new StringBuilder();
            
            if (fastestOverall.isPresent()) {
                BenchmarkResult fastest = fastestOverall.get();
                sb.append("✅ Fastest configuration: ").append(fastest.model)
                        .append(fastest.useGpu ? " (GPU)" : " (CPU)").append("\n");
                sb.append("   Time: ").append(String.format("%.2f", fastest.durationMs / 1000.0)).append("s\n");
                // The speed line is left out when the transcript had no words.
                if (fastest.wordCount > 0) {
                    sb.append("   Speed: ").append(String.format("%.1f", 
                            fastest.wordCount / (fastest.durationMs / 1000.0))).append(" words/second\n");
                }
                if (fastest.avgConfidence > 0) {
                    sb.append("   Confidence: ").append(String.format("%.1f%%", fastest.avgConfidence * 100)).append("\n");
                }
                sb.append("\n");
            }
            
            if (fastestCpu.isPresent() && fastestGpu.isPresent()) {
                double speedup = (double) fastestCpu.get().durationMs / fastestGpu.get().durationMs;
                sb.append("📊 GPU Speedup: ").append(String.format("%.1fx", speedup)).append("\n");
                
                // For example, 12000 ms on CPU and 4000 ms on GPU give 3.0, the "significant"
                // case; 1.5 is "moderate"; 1.1 or lower falls to "minimal".
                if (speedup > 2.0) {
                    sb.append("   ✅ GPU acceleration provides significant speedup!\n");
                    sb.append("   Recommendation: Enable GPU acceleration in settings.\n");
                } else if (speedup > 1.2) {
                    sb.append("   ✅ GPU provides moderate speedup.\n");
                    sb.append("   Recommendation: GPU acceleration is beneficial.\n");
                } else {
                    sb.append("   ℹ️ GPU speedup is minimal on your hardware.\n");
                    sb.append("   Recommendation: CPU mode may be sufficient.\n");
                }
                
                // Confidence comparison
                if (fastestCpu.get().avgConfidence > 0 && fastestGpu.get().avgConfidence > 0) {
                    double confDiff = fastestGpu.get().avgConfidence - fastestCpu.get().avgConfidence;
                    // This threshold is two percentage points, stricter than the summary's one.
                    if (Math.abs(confDiff) > 0.02) {
                        sb.append("   GPU Confidence: ")
                                .append(confDiff > 0 ? "+" : "")
                                .append(String.format("%.1f%%", confDiff * 100)).append(" vs CPU\n");
                    }
                }
                sb.append("\n");
            }
            
            // Model-specific recommendations
            sb.append("📈 Model Recommendations:\n");
            // Walks a fixed model list in size order, so lines appear tiny to large whatever order
            // the plans ran in; models not benchmarked are skipped.
            for (String model : Arrays.asList("tiny", "base", "small", "medium", "large")) {
                Optional<BenchmarkResult> result = results.stream()
                        .filter(r -> r.model.equals(model) && r.success && r.parallel == 1)
                        .findFirst();
                if (result.isPresent()) {
                    double time = result.get().durationMs / 1000.0;
                    sb.append("   ").append(model).append(": ")
                            .append(String.format("%.1f", time)).append("s");
                    
                    // These tags follow from the model name alone, not from the measured times.
                    if (model.equals("tiny")) {
                        sb.append(" (fastest)");
                    } else if (model.equals("large")) {
                        sb.append(" (most accurate)");
                    }
                    
                    if (result.get().avgConfidence > 0) {
                        // For example, an average confidence of 0.87 prints "[87%]".
                        sb.append(" [").append(String.format("%.0f%%", result.get().avgConfidence * 100)).append("]");
                    }
                    sb.append("\n");
                }
            }
            
            // Parallel processing recommendation
            if (batchCheckBox.isSelected()) {
                sb.append("\n📊 Parallel Processing:\n");
                for (int parallel : BENCHMARK_PARALLEL) {
                    Optional<BenchmarkResult> result = results.stream()
                            .filter(r -> r.success && r.parallel == parallel && r.model.equals("small"))
                            .findFirst();
                    if (result.isPresent() && parallel > 1) {
                        Optional<BenchmarkResult> single = results.stream()
                                .filter(r -> r.success && r.parallel == 1 && r.model.equals("small"))
                                .findFirst();
                        if (single.isPresent()) {
                            // The speedup is the level's throughput against single runs: the
                            // single-run time times the level's file count, divided by the run
                            // time at this level. For example, 9000 ms at x1 and 9000 ms at x2
                            // prints "2.0x speedup (9.0s)".
                            double speedup = (double) parallel * single.get().durationMs / result.get().durationMs;
                            sb.append("   x").append(parallel).append(": ")
                                    .append(String.format("%.1fx", speedup)).append(" speedup (")
                                    .append(String.format("%.1f", result.get().durationMs / 1000.0)).append("s)\n");
                        }
                    }
                }
            }
            
            return sb.toString();
        }
    }

    /**
     * Export results to file.
     */
    private void exportResults() {
        // Export is disabled while results is empty; this check shows an error if it is reached
        // anyway.
        if (results.isEmpty()) {
            showError("No Results", "No benchmark results to export.");
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Benchmark Results");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Text Files", "*.txt"),
                new FileChooser.ExtensionFilter("CSV Files", "*.csv"),
                new FileChooser.ExtensionFilter("JSON Files", "*.json")
        );
        // The text of the report is written whatever extension or filter is chosen; the CSV and
        // JSON filters only affect the file name.
        fileChooser.setInitialFileName("benchmark_results.txt");
        
        File file = fileChooser.showSaveDialog(stage);
        if (file == null) return;
        
        try {
            String content = resultsArea.getText();
            // Writes the report exactly as shown, failure lines included, as UTF-8, replacing any
            // existing file of that name.
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
            
            statusLabel.setText("Results exported to: " + file.getName());
            LOGGER.info("Benchmark results exported to: {}", file.getAbsolutePath());
            
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Export Complete");
            alert.setHeaderText("Results exported successfully");
            // The size is read after the write, so it is the written file's length on disk.
            alert.setContentText("File: " + file.getName() + "\nSize: " + file.length() + " bytes");
            ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
            alert.showAndWait();
            
        } catch (IOException e) {
            LOGGER.error("Failed to export results", e);
            showError("Export Failed", "Could not export results: " + e.getMessage());
        }
    }

    /**
     * Update system info display.
     */
    private void updateSystemInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("🖥️ ")
                .append(System.getProperty("os.name")).append(" ")
                .append(System.getProperty("os.version")).append(" | ")
                .append(System.getProperty("os.arch")).append(" | ")
                .append(Runtime.getRuntime().availableProcessors()).append(" cores").append(" | ")
                .append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append(" MB RAM");
        
        if (gpuConfig.isGpuAvailable()) {
            sb.append(" | 🎮 ").append(gpuConfig.getGpuName())
                    .append(" (").append(gpuConfig.getGpuMemoryMB()).append(" MB)");
        } else {
            sb.append(" | 🎮 No GPU detected");
        }
        
        systemInfoLabel.setText(sb.toString());
    }

    /**
     * Show error alert.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
    }

    /**
     * Show the dialog.
     */
    public void show() {
        // toFront raises the window if it was already open behind others.
        stage.show();
        stage.toFront();
        LOGGER.debug("BenchmarkDialog shown");
    }

    /**
     * Show and wait for the dialog.
     */
    public void showAndWait() {
        // Blocks the caller until the window closes, and must be called on the FX application
        // thread.
        stage.showAndWait();
    }

    /**
     * Close the dialog.
     */
    public void close() {
        stage.close();
    }
    
    /**
     * Benchmark plan helper class.
     */
    private static class BenchmarkPlan {
        final String model;
        final boolean useGpu;
        final int parallel;
        
        BenchmarkPlan(String model, boolean useGpu, int parallel) {
            this.model = model;
            this.useGpu = useGpu;
            this.parallel = parallel;
        }
        
        String getDescription() {
            // For example, "small (GPU) x4", or "tiny (CPU)" at level 1, where no count is added.
            return model + (useGpu ? " (GPU)" : " (CPU)") + (parallel > 1 ? " x" + parallel : "");
        }
    }
}
