/*
 * Builds and shows a modal JavaFX performance report for a list of per-file timing reports. show
 * assembles a summary, a memory admission panel, a plugin panel and a table into one window, then
 * blocks in showAndWait until the window closes. The memory and plugin panels start with
 * placeholder text. The public update methods replace that text later by posting work to the
 * JavaFX thread, and they do nothing until show has created those panels. Double-clicking a table
 * row opens a second modal window with that file's stage, resource, GPU, failure and timeline
 * text, and the copy button writes a plain-text digest to the system clipboard.
 */
package audiomanager.ui;

import audiomanager.core.FileTimingReport;
import audiomanager.core.MemoryAwareAdmissionController;
import audiomanager.core.PipelineStage;
import audiomanager.core.PluginRegistry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performance Report Dialog — shows detailed per-file timing breakdown
 * with memory, plugin, and admission information.
 *
 * <p>UX: Modal dialog with a report table, per-file detail on double-click,
 * memory admission section, and plugin status section.</p>
 */
public class PerformanceReportDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceReportDialog.class);

    /**
     * A single stage is created per dialog instance and reused by every show call. Its style and
     * modality are set in the constructor because JavaFX accepts them only before a stage is first
     * shown.
     */
    private final Stage stage;

    // Memory admission grid (for live updates)
    private GridPane memoryGrid;
    // Plugin section (for live updates)
    private VBox pluginList;

    /**
     * Creates only the window and no content. memoryGrid and pluginList stay null until show runs,
     * so the update methods return early before then.
     */
    public PerformanceReportDialog() {
        this.stage = new Stage();
        this.stage.initStyle(StageStyle.UTILITY);
        this.stage.initModality(Modality.APPLICATION_MODAL);
        this.stage.setTitle("Performance Report");
        this.stage.setMinWidth(750);
        this.stage.setMinHeight(500);
        this.stage.setResizable(true);
    }

    /**
     * Show the report for the given file timing reports.
     */
    public void show(List<FileTimingReport> reports) {
        // Each call builds a fresh scene graph. The section builders also reassign memoryGrid and
        // pluginList, so later updates target the panels of the most recent show.
        VBox root = new VBox(15);
        root.setPadding(new Insets(20));
        root.setStyle("-fx-background-color: #f8f9fa;");
        root.getStyleClass().add("theme-fix-surface-alt");

        // ── Title ──
        Label titleLabel = new Label("📊 Performance Report");
        titleLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        // The reports list must be non-null. The summary, the table and the clipboard action are
        // all built from this same list.
        Label subtitleLabel = new Label("Detailed timing breakdown for " + reports.size() + " file(s)");
        subtitleLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #7f8c8d;");

        // Summary section
        VBox summaryBox = buildSummarySection(reports);

        // Memory admission section
        VBox memorySection = buildMemoryAdmissionSection();

        // Plugin section
        VBox pluginSection = buildPluginSection();

        // ── Table ──
        TableView<FileTimingReport> tableView = createReportTable(reports);

        // ── Buttons ──
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));

        Button exportButton = new Button("📋 Copy to Clipboard");
        exportButton.setStyle(
            "-fx-background-color: #3498db; -fx-text-fill: white; " +
            "-fx-font-weight: bold; -fx-padding: 8 16; " +
            "-fx-background-radius: 4;");
        // The action captures the list passed to show, so the copied text is built from that list
        // at click time, not from the table's items.
        exportButton.setOnAction(e -> copyReportToClipboard(reports));

        Button closeButton = new Button("Close");
        closeButton.setStyle("-fx-padding: 8 16; -fx-background-radius: 4;");
        // Closing the stage ends the showAndWait below and returns control to the caller of show.
        closeButton.setOnAction(e -> stage.close());

        buttonBox.getChildren().addAll(exportButton, closeButton);

        // This order is the on-screen order from top to bottom. The two separators split the
        // summary, the live panels and the table.
        root.getChildren().addAll(
            titleLabel, subtitleLabel,
            summaryBox,
            new Separator(),
            memorySection,
            pluginSection,
            new Separator(),
            tableView,
            buttonBox
        );

        Scene scene = new Scene(root);
        stage.setScene(scene);
        // Theming is applied after the scene is attached to the stage and before the stage is
        // shown.
        ThemeManager.applyCurrentThemeToDialog(null, scene);
        // showAndWait blocks the calling thread until the window closes. show must therefore run
        // on the JavaFX application thread, and it returns only after the user closes the dialog.
        stage.showAndWait();
    }

    /**
     * Builds a two-row grid from the reports. Row 0 alternates captions and values across six
     * columns for the counts. Row 1 holds the average time and the summed total.
     */
    private VBox buildSummarySection(List<FileTimingReport> reports) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        box.setStyle("-fx-background-color: #e8f0fe; -fx-border-radius: 4; -fx-background-radius: 4; " +
                     "-fx-border-color: #c5d5ea; -fx-border-width: 1;");
        box.getStyleClass().add("theme-fix-surface-alt");

        Label summaryTitle = new Label("📈 Summary");
        summaryTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(6);

        int total = reports.size();
        // A report counts as completed whenever it is not failed, so failed is the remainder. With
        // an empty list, both counts are 0.
        int completed = (int) reports.stream().filter(r -> !r.isFailed()).count();
        int failed = total - completed;

        // Only positive totals enter the average, so reports without a recorded total don't pull
        // it down. With none left the average is 0, which formatDuration renders as 0.0ms. Totals
        // of 1500 and 2500 average to 2000.0, shown as 2s.
        double avgTotalMs = reports.stream()
                .mapToLong(FileTimingReport::getTotalMillis)
                .filter(t -> t > 0)
                .average().orElse(0);

        // Adds up each report's total milliseconds as seconds and counts non-positive totals as
        // zero. The Total Audio row turns the sum back into milliseconds, so totals of 1500 and
        // 2500 give 4.0 s, shown as "4s".
        double totalAudioDuration = reports.stream()
                .mapToDouble(r -> {
                    long totalMs = r.getTotalMillis();
                    return totalMs > 0 ? totalMs / 1000.0 : 0;
                })
                .sum();

        grid.add(titleLabel("Total Files:"), 0, 0);
        grid.add(valueLabel(String.valueOf(total)), 1, 0);
        grid.add(titleLabel("Completed:"), 2, 0);
        grid.add(valueLabel(String.valueOf(completed), "#2e7d32"), 3, 0);
        grid.add(titleLabel("Failed:"), 4, 0);
        // The failure count is red only when at least one file failed; otherwise it is grey.
        grid.add(valueLabel(String.valueOf(failed), failed > 0 ? "#c62828" : "#666"), 5, 0);

        grid.add(titleLabel("Avg Time:"), 0, 1);
        // formatDuration takes a double and truncates, so an average of 1500.0 shows as 1s rather
        // than rounding up.
        grid.add(valueLabel(formatDuration(avgTotalMs)), 1, 1);
        grid.add(titleLabel("Total Audio:"), 2, 1);
        // The cast drops any fraction of a millisecond before formatting.
        grid.add(valueLabel(formatDuration((long)(totalAudioDuration * 1000))), 3, 1);

        box.getChildren().addAll(summaryTitle, grid);
        return box;
    }

    /**
     * Build and return the memory admission section.
     * Later updated via updateMemoryAdmissionSection().
     */
    private VBox buildMemoryAdmissionSection() {
        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        box.setStyle("-fx-background-color: #f0f4f8; -fx-border-radius: 4; -fx-background-radius: 4; " +
                     "-fx-border-color: #d0d8e0; -fx-border-width: 1;");
        box.getStyleClass().add("theme-fix-surface-alt");

        Label sectionTitle = new Label("💾 Memory Admission");
        sectionTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // The grid is kept in a field so updateMemoryAdmissionSection can clear and refill it. The
        // field is replaced each time this method runs.
        memoryGrid = new GridPane();
        memoryGrid.setHgap(20);
        memoryGrid.setVgap(6);
        memoryGrid.setPadding(new Insets(4, 0, 0, 0));

        // Initial placeholder
        memoryGrid.add(titleLabel("Memory Budget:"), 0, 0);
        // The placeholder rows use the same four captions and grid cells as the live update, so
        // the layout does not shift when real values arrive.
        memoryGrid.add(valueLabel("N/A (not available)"), 1, 0);
        memoryGrid.add(titleLabel("Memory Used:"), 0, 1);
        memoryGrid.add(valueLabel("N/A"), 1, 1);
        memoryGrid.add(titleLabel("Usage:"), 0, 2);
        memoryGrid.add(valueLabel("N/A"), 1, 2);
        memoryGrid.add(titleLabel("Status:"), 0, 3);
        memoryGrid.add(valueLabel("Not available"), 1, 3);

        box.getChildren().addAll(sectionTitle, memoryGrid);
        return box;
    }

    /**
     * Update the memory admission section with live data.
     */
    public void updateMemoryAdmissionSection(MemoryAwareAdmissionController admission) {
        // Does nothing for a null controller, or before show has built the grid.
        if (admission == null || memoryGrid == null) return;

        // All four values are read on the calling thread before posting. The panel therefore shows
        // one snapshot taken at call time, even if the controller changes before the posted task
        // runs.
        long used = admission.getCurrentMemoryUsageMB();
        long total = admission.getTotalMemoryBudgetMB();
        double pct = admission.getMemoryUsageRatio();
        boolean paused = admission.isAdmissionPaused();

        // Scene graph changes go through Platform.runLater, so this method may be called from any
        // thread. The grid is cleared and rebuilt rather than edited cell by cell.
        Platform.runLater(() -> {
            memoryGrid.getChildren().clear();

            // A paused controller shows an orange warning; otherwise the status is green.
            String statusText = paused ? "⚠️ PAUSED (memory full)" : "✅ Active";
            String statusColor = paused ? "#ed6c02" : "#2e7d32";

            memoryGrid.add(titleLabel("Memory Budget:"), 0, 0);
            memoryGrid.add(valueLabel(total + " MB"), 1, 0);
            memoryGrid.add(titleLabel("Memory Used:"), 0, 1);
            memoryGrid.add(valueLabel(used + " MB"), 1, 1);
            memoryGrid.add(titleLabel("Usage:"), 0, 2);
            // The ratio is scaled to a percentage with no decimals, so 0.734 becomes 73%.
            memoryGrid.add(valueLabel(String.format("%.0f%%", pct * 100)), 1, 2);
            memoryGrid.add(titleLabel("Status:"), 0, 3);
            memoryGrid.add(valueLabel(statusText, statusColor), 1, 3);
        });
    }

    /**
     * Build and return the plugin section.
     * Later filled in via updatePluginSection().
     */
    private VBox buildPluginSection() {
        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        box.setStyle("-fx-background-color: #f5f0f8; -fx-border-radius: 4; -fx-background-radius: 4; " +
                     "-fx-border-color: #e0d5ea; -fx-border-width: 1;");
        box.getStyleClass().add("theme-fix-surface-alt");

        Label sectionTitle = new Label("🔌 Plugins");
        sectionTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Kept in a field so updatePluginSection can replace its children. The field is reassigned
        // on every build.
        pluginList = new VBox(4);
        pluginList.setPadding(new Insets(4, 0, 0, 0));

        // Initial placeholder
        Label noPluginsLabel = new Label("  • No plugins available");
        noPluginsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #7f8c8d;");
        pluginList.getChildren().add(noPluginsLabel);

        box.getChildren().addAll(sectionTitle, pluginList);
        return box;
    }

    /**
     * Update the plugin section with current plugin statuses.
     */
    public void updatePluginSection(PluginRegistry registry) {
        // Returns early for a null registry, or before show has created the list.
        if (registry == null || pluginList == null) return;

        // The plugin list is fetched on the calling thread. Each plugin's enabled flag is read
        // later, inside the posted task on the JavaFX thread.
        List<PipelineStage> plugins = registry.getAllPlugins();

        Platform.runLater(() -> {
            pluginList.getChildren().clear();
            // An empty registry replaces the placeholder with a different message, so "none
            // registered" can be told apart from "nothing loaded yet".
            if (plugins.isEmpty()) {
                Label emptyLabel = new Label("  • No plugins registered");
                emptyLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #7f8c8d;");
                pluginList.getChildren().add(emptyLabel);
                return;
            }
            for (PipelineStage plugin : plugins) {
                boolean enabled = registry.isPluginEnabled(plugin.getName());
                String status = enabled ? "✅" : "⛔";
                // Plugins appear in the order getAllPlugins returns them. An enabled plugin named
                // denoise with order 3 shows as "✅ denoise (order: 3)" in green; a disabled one
                // shows ⛔ in grey.
                Label pluginLabel = new Label(String.format("  %s %s (order: %d)",
                        status, plugin.getName(), plugin.getOrder()));
                pluginLabel.setStyle(enabled
                        ? "-fx-font-size: 12px; -fx-text-fill: #2e7d32;"
                        : "-fx-font-size: 12px; -fx-text-fill: #7f8c8d;");
                pluginList.getChildren().add(pluginLabel);
            }
        });
    }

    /**
     * Builds the table over a new observable list filled from the reports, so later additions to
     * or removals from the caller's list do not reach the table. Every column yields a plain
     * string built from the row's report, and the row factory adds the double-click detail view.
     */
    private TableView<FileTimingReport> createReportTable(List<FileTimingReport> reports) {
        TableView<FileTimingReport> tableView = new TableView<>();
        tableView.setItems(FXCollections.observableArrayList(reports));
        tableView.setPrefHeight(300);

        TableColumn<FileTimingReport, String> nameCol = new TableColumn<>("File");
        nameCol.setCellValueFactory(cellData ->
            new javafx.beans.property.SimpleStringProperty(cellData.getValue().getFileName()));
        nameCol.setPrefWidth(180);

        TableColumn<FileTimingReport, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(cellData -> {
            FileTimingReport report = cellData.getValue();
            if (report.isFailed()) {
                return new javafx.beans.property.SimpleStringProperty("❌ Failed");
            } else {
                return new javafx.beans.property.SimpleStringProperty("✅ Success");
            }
        });
        statusCol.setPrefWidth(100);

        TableColumn<FileTimingReport, String> totalCol = new TableColumn<>("Total Time");
        // A non-positive total shows N/A instead of a duration. The three stage columns below
        // apply the same rule.
        totalCol.setCellValueFactory(cellData -> {
            long total = cellData.getValue().getTotalMillis();
            return new javafx.beans.property.SimpleStringProperty(
                total > 0 ? formatDuration(total) : "N/A");
        });
        totalCol.setPrefWidth(100);

        TableColumn<FileTimingReport, String> queueCol = new TableColumn<>("Queue Wait");
        queueCol.setCellValueFactory(cellData -> {
            FileTimingReport report = cellData.getValue();
            // The stage columns look up fixed keys in the report's stage timings: queue_wait,
            // preprocessing and transcription_wall_clock.
            long wait = report.getStageMillis("queue_wait");
            return new javafx.beans.property.SimpleStringProperty(
                wait > 0 ? formatDuration(wait) : "N/A");
        });
        queueCol.setPrefWidth(90);

        TableColumn<FileTimingReport, String> preprocessCol = new TableColumn<>("Preprocess");
        preprocessCol.setCellValueFactory(cellData -> {
            FileTimingReport report = cellData.getValue();
            long pre = report.getStageMillis("preprocessing");
            return new javafx.beans.property.SimpleStringProperty(
                pre > 0 ? formatDuration(pre) : "N/A");
        });
        preprocessCol.setPrefWidth(90);

        TableColumn<FileTimingReport, String> transcribeCol = new TableColumn<>("Transcription");
        transcribeCol.setCellValueFactory(cellData -> {
            FileTimingReport report = cellData.getValue();
            long trans = report.getStageMillis("transcription_wall_clock");
            return new javafx.beans.property.SimpleStringProperty(
                trans > 0 ? formatDuration(trans) : "N/A");
        });
        transcribeCol.setPrefWidth(100);

        TableColumn<FileTimingReport, String> modeCol = new TableColumn<>("Mode");
        modeCol.setCellValueFactory(cellData ->
            new javafx.beans.property.SimpleStringProperty(cellData.getValue().getProcessingMode()));
        modeCol.setPrefWidth(80);

        TableColumn<FileTimingReport, String> gpuCol = new TableColumn<>("GPU");
        // A row that used a GPU shows a check mark followed by the reported GPU name; any other
        // row shows CPU.
        gpuCol.setCellValueFactory(cellData -> {
            FileTimingReport report = cellData.getValue();
            return new javafx.beans.property.SimpleStringProperty(
                report.isGpuUsed() ? "✅ " + report.getGpuName() : "CPU");
        });
        gpuCol.setPrefWidth(100);

        tableView.getColumns().addAll(nameCol, statusCol, totalCol, queueCol, preprocessCol, transcribeCol, modeCol, gpuCol);

        // Each row gets its own click handler. A double click on a row holding an item opens its
        // detail window, and clicks on empty filler rows below the data are ignored.
        tableView.setRowFactory(tv -> {
            TableRow<FileTimingReport> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    showDetailDialog(row.getItem());
                }
            });
            return row;
        });

        // The constrained policy keeps the columns' combined width equal to the table's width,
        // adjusting the preferred widths above to fill it.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        return tableView;
    }

    /**
     * Builds a text report for one file in a second application-modal window and blocks until that
     * window closes. Because it is called from the row handler, it runs nested inside the main
     * dialog's showAndWait.
     */
    private void showDetailDialog(FileTimingReport report) {
        // A null report opens nothing.
        if (report == null) return;

        Stage detailStage = new Stage();
        detailStage.initStyle(StageStyle.UTILITY);
        detailStage.initModality(Modality.APPLICATION_MODAL);
        detailStage.setTitle("File Detail: " + report.getFileName());
        detailStage.setMinWidth(600);
        detailStage.setMinHeight(400);

        VBox root = new VBox(15);
        root.setPadding(new Insets(20));
        root.setStyle("-fx-background-color: #f8f9fa;");
        root.getStyleClass().add("theme-fix-surface-alt");

        Label titleLabel = new Label("📄 " + report.getFileName());
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        Label statusLabel = new Label(report.isFailed() ? "❌ Failed" : "✅ Completed");
        statusLabel.setStyle(report.isFailed() ? "-fx-text-fill: #c62828; -fx-font-weight: bold;" : "-fx-text-fill: #2e7d32; -fx-font-weight: bold;");

        TextArea timingArea = new TextArea();
        timingArea.setEditable(false);
        timingArea.setWrapText(false);
        timingArea.setPrefHeight(200);
        // A monospaced font keeps the %-25s padded stage names below aligned, so the values form
        // one column.
        timingArea.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 12px;");

        StringBuilder sb = new StringBuilder();
        sb.append("=== Stage Timings ===\n\n");

        // Lists every stage with a positive duration, in the map's iteration order. Unboxing each
        // value to long means a null duration would throw.
        Map<String, Long> stages = report.getStageMillis();
        for (Map.Entry<String, Long> entry : stages.entrySet()) {
            String stageName = entry.getKey();
            long duration = entry.getValue();
            if (duration > 0) {
                sb.append(String.format("%-25s: %s\n", stageName, formatDuration(duration)));
            }
        }

        // Python stage timings (if any)
        boolean hasPythonStages = false;
        // The Python header appears only if some key starts with one of these five prefixes.
        for (String key : stages.keySet()) {
            if (key.startsWith("model_load") || key.startsWith("audio_load")
                    || key.startsWith("transcription") || key.startsWith("alignment")
                    || key.startsWith("diarization")) {
                hasPythonStages = true;
                break;
            }
        }
        if (hasPythonStages) {
            sb.append("\n=== Python Stage Timings ===\n\n");
            for (Map.Entry<String, Long> entry : stages.entrySet()) {
                String stageName = entry.getKey();
                long duration = entry.getValue();
                // This listing accepts two more prefixes than the check above, vad and merge.
                // Entries with those prefixes therefore appear here only when one of the five is
                // present. Everything listed here was already printed in the first section, which
                // shows every positive stage.
                if (duration > 0 && (stageName.startsWith("model_load") || stageName.startsWith("audio_load")
                        || stageName.startsWith("transcription") || stageName.startsWith("alignment")
                        || stageName.startsWith("diarization") || stageName.startsWith("vad")
                        || stageName.startsWith("merge"))) {
                    sb.append(String.format("%-25s: %s\n", stageName, formatDuration(duration)));
                }
            }
        }

        sb.append("\n=== Resource Usage ===\n\n");
        // Each resource line is printed only when its value is positive, so the header may stand
        // alone. Heap memory prints as a whole number; Python memory and both CPU figures print
        // with one decimal.
        if (report.getPeakHeapUsedMB() > 0) {
            sb.append(String.format("%-25s: %d MB\n", "Peak Heap Memory", report.getPeakHeapUsedMB()));
        }
        if (report.getPythonPeakMemoryMb() > 0) {
            sb.append(String.format("%-25s: %.1f MB\n", "Python Peak Memory", report.getPythonPeakMemoryMb()));
        }
        if (report.getAvgCpuLoadPercent() > 0) {
            sb.append(String.format("%-25s: %.1f%%\n", "Avg CPU Load", report.getAvgCpuLoadPercent()));
        }
        if (report.getPythonAvgCpuPercent() > 0) {
            sb.append(String.format("%-25s: %.1f%%\n", "Python CPU", report.getPythonAvgCpuPercent()));
        }

        sb.append("\n=== GPU ===\n\n");
        sb.append(String.format("%-25s: %s\n", "GPU Used", report.isGpuUsed() ? "Yes" : "No"));
        // GPU name and compute capability are printed whenever a GPU was used; GPU memory is
        // printed only when positive.
        if (report.isGpuUsed()) {
            sb.append(String.format("%-25s: %s\n", "GPU Name", report.getGpuName()));
            if (report.getGpuMemoryMB() > 0) {
                sb.append(String.format("%-25s: %d MB\n", "GPU Memory", report.getGpuMemoryMB()));
            }
            sb.append(String.format("%-25s: %s\n", "Compute Capability", report.getGpuComputeCapability()));
        }

        if (report.isFailed()) {
            sb.append("\n=== Failure ===\n\n");
            // A failed report always prints its exception type. The message line is added only
            // when a message is present.
            sb.append(String.format("%-25s: %s\n", "Exception", report.getFailureExceptionType()));
            if (report.getFailureExceptionMessage() != null) {
                sb.append(String.format("%-25s: %s\n", "Message", report.getFailureExceptionMessage()));
            }
        }

        sb.append("\n=== Timeline ===\n\n");
        // The batch start is shown as a wall-clock time in HH:mm:ss, using the default time zone.
        // A non-positive epoch shows N/A.
        sb.append(String.format("%-25s: %s\n", "Batch Start",
            report.getBatchStartEpochMs() > 0 ? new SimpleDateFormat("HH:mm:ss").format(new Date(report.getBatchStartEpochMs())) : "N/A"));

        Map<String, Long> stageEpochs = report.getStageStartEpochMs();
        for (Map.Entry<String, Long> entry : stageEpochs.entrySet()) {
            // Each key with a recorded start prints the value getElapsedSinceBatchStartMs returns
            // for it. Negative results are skipped, and 0 prints as 0.0ms.
            long elapsed = report.getElapsedSinceBatchStartMs(entry.getKey());
            if (elapsed >= 0) {
                sb.append(String.format("%-25s: %s\n", entry.getKey(), formatDuration(elapsed)));
            }
        }

        timingArea.setText(sb.toString());

        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        Button closeButton = new Button("Close");
        closeButton.setStyle("-fx-padding: 8 16; -fx-background-radius: 4;");
        closeButton.setOnAction(e -> detailStage.close());
        buttonBox.getChildren().add(closeButton);

        root.getChildren().addAll(titleLabel, statusLabel, timingArea, buttonBox);

        Scene scene = new Scene(root);
        detailStage.setScene(scene);
        ThemeManager.applyCurrentThemeToDialog(null, scene);
        detailStage.showAndWait();
    }

    /**
     * Builds a plain-text digest of all reports, puts it on the system clipboard as a string and
     * confirms with a modal alert. It runs on the JavaFX thread as the copy button's action.
     */
    private void copyReportToClipboard(List<FileTimingReport> reports) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Performance Report ===\n");
        // The Generated line uses Date's default toString form in local time.
        sb.append("Generated: ").append(new Date()).append("\n\n");
        sb.append("Total Files: ").append(reports.size()).append("\n");

        long completed = reports.stream().filter(r -> !r.isFailed()).count();
        long failed = reports.size() - completed;
        sb.append("Completed: ").append(completed).append("\n");
        sb.append("Failed: ").append(failed).append("\n\n");

        sb.append("=== File Details ===\n\n");
        for (FileTimingReport report : reports) {
            sb.append("File: ").append(report.getFileName()).append("\n");
            sb.append("  Status: ").append(report.isFailed() ? "Failed" : "Completed").append("\n");
            // Here the total is not checked for being positive, so a zero total prints as 0.0ms
            // and a negative one as 0s.
            sb.append("  Total Time: ").append(formatDuration(report.getTotalMillis())).append("\n");
            sb.append("  Mode: ").append(report.getProcessingMode()).append("\n");
            // A file that used a GPU lists only the GPU name here, without the check mark the
            // table adds.
            sb.append("  GPU: ").append(report.isGpuUsed() ? report.getGpuName() : "CPU").append("\n");
            if (report.isFailed()) {
                sb.append("  Error: ").append(report.getFailureExceptionType());
                if (report.getFailureExceptionMessage() != null) {
                    sb.append(" - ").append(report.getFailureExceptionMessage());
                }
                sb.append("\n");
            }
            sb.append("\n");
        }

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        // setContent replaces whatever the system clipboard held before.
        clipboard.setContent(content);

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Copied");
        alert.setHeaderText("📋 Report copied to clipboard");
        alert.setContentText("The performance report has been copied to your clipboard.");
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        // The alert blocks until dismissed, and the report dialog stays open behind it.
        alert.showAndWait();
    }

    /**
     * Bold grey caption used in the left-hand cell of each grid pair.
     */
    private Label titleLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: #555;");
        return label;
    }

    /**
     * Value label in the default dark text color.
     */
    private Label valueLabel(String text) {
        return valueLabel(text, "#2c3e50");
    }

    /**
     * Value label with custom color.
     */
    private Label valueLabel(String text, String color) {
        Label label = new Label(text);
        // The color is inserted into the inline style as given, so it must be a valid CSS color
        // such as #2e7d32.
        label.setStyle("-fx-font-size: 12px; -fx-text-fill: " + color + ";");
        return label;
    }

    /**
     * Formats milliseconds by truncating to whole units. Below 1000, the raw double prints with
     * ms, so 250 becomes 250.0ms. Otherwise whole seconds are split into minutes and hours. For
     * 3725000 ms, 3725 s gives 62 m 5 s, then 1 h 2 m, so the result is "1h 2m 5s".
     */
    private String formatDuration(double millis) {
        // Negative input is reported as 0s rather than as a negative time.
        if (millis < 0) return "0s";
        if (millis < 1000) return millis + "ms";
        long seconds = (long)(millis / 1000);
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        seconds = seconds % 60;
        // Under an hour, the hour part is omitted; 125000 ms gives "2m 5s".
        if (minutes < 60) return minutes + "m " + seconds + "s";
        long hours = minutes / 60;
        minutes = minutes % 60;
        return hours + "h " + minutes + "m " + seconds + "s";
    }
}
