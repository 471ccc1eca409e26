/*
 * Opens a modal window that shows up to four transcription results side by side, one bordered
 * panel per result, with a toolbar to switch how each transcript is rendered, search all panels,
 * sync their scrolling, export, and hand one result to a caller-supplied consumer. The constructor
 * copies results, labels and colours into parallel lists indexed by panel position. buildUI then
 * creates the toolbar before the panels, because building a panel reads the toolbar's check boxes.
 * Per-panel widgets sit in maps keyed by that same position, and handlers capture the position, so
 * removing a panel rebuilds every panel from the shortened lists. Callers learn of selection and
 * closing only through the two callbacks, set directly or through the Builder.
 */
package audiomanager.ui;

import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member runs on the JavaFX application thread: the constructor creates a Stage, and the
 * handlers change controls directly.
 */
public class TranscriptCompareView {

    private static final Logger LOGGER = LoggerFactory.getLogger(TranscriptCompareView.class);

    /**
     * Upper bound checked by the constructor; the Builder does not check it, so an oversized
     * Builder fails when build() calls the constructor.
     */
    private static final int MAX_COMPARE_FILES = 4;
    /**
     * Translucent fills for the segment number marks drawn by highlightDifferences: DIFF where the
     * transcripts disagree at a position, SAME where all of them agree.
     */
    private static final Color DIFF_HIGHLIGHT_COLOR = Color.rgb(255, 235, 59, 0.3);
    private static final Color SAME_HIGHLIGHT_COLOR = Color.rgb(76, 175, 80, 0.2);
    /**
     * Indexed by panel position modulo its length; toHex drops the alpha, so only the RGB part
     * reaches CSS and the HTML export.
     */
    private static final Color[] PANEL_COLORS = {
        Color.rgb(33, 150, 243), Color.rgb(255, 152, 0), Color.rgb(76, 175, 80),
        Color.rgb(156, 39, 176), Color.rgb(233, 30, 99), Color.rgb(0, 188, 212),
        Color.rgb(255, 193, 7), Color.rgb(96, 125, 139)
    };
    /** Inline style of the transcript text areas; search adds its highlight fill to it. */
    private static final String TEXT_AREA_STYLE = "-fx-font-family: 'Segoe UI', 'Arial', sans-serif;" +
                                                  "-fx-font-size: 13px;" +
                                                  "-fx-line-spacing: 2px;";

    private final Stage stage;
    /**
     * Mutable copies owned by this view; removePanel shrinks results, labels and panelColors
     * together, so the three lists must keep the same length and order.
     */
    private final List<TranscriptionResult> results;
    private final List<String> labels;
    private final List<Color> panelColors;

    /**
     * Widget maps keyed by panel position; createTranscriptPanel puts fresh entries in them, so
     * after a rebuild the keys of live panels point at the new widgets.
     */
    private final Map<Integer, TextArea> textAreas = new HashMap<>();
    /**
     * Holds only panels built while the mode was TEXT_WITH_SPEAKERS or SEGMENTED; for other panels
     * the lookup returns null and callers skip them.
     */
    private final Map<Integer, TextArea> speakerAreas = new HashMap<>();
    private final Map<Integer, Label> statsLabels = new HashMap<>();
    private final Map<Integer, HBox> panelHeaders = new HashMap<>();
    /**
     * Every panel gets a bar here, so highlightDifferences can look one up for any live index
     * without a null check.
     */
    private final Map<Integer, FlowPane> diffBars = new HashMap<>();

    private ScrollPane mainScrollPane;
    private HBox contentBox;
    private TextField searchField;
    private CheckBox syncScrollCheckBox;
    private CheckBox highlightDiffsCheckBox;
    private ComboBox<String> viewModeComboBox;
    private Label statusLabel;
    private Button exportButton;
    private Button closeButton;

    /**
     * Both callbacks may stay null; selectTranscriptForAI and close test for that before calling
     * them.
     */
    private Consumer<TranscriptionResult> onSelectCallback;
    private Runnable onCloseCallback;

    /**
     * Read when panels are built, when text is formatted and in the HTML export; only the view
     * combo box changes it.
     */
    private ViewMode currentViewMode = ViewMode.TEXT_WITH_SPEAKERS;
    /** Index of the text area that last held focus: toolbar buttons take the focus when clicked. */
    private int lastFocusedIndex = 0;

    /**
     * The combo box lists modes by display name and maps a choice back by comparing names, so each
     * display name must be unique.
     */
    public enum ViewMode {
        TEXT("Text Only"),
        TEXT_WITH_SPEAKERS("Text + Speakers"),
        SEGMENTED("Segmented View"),
        TIMELINE("Timeline View"),
        STATS("Statistics Only");

        private final String displayName;

        ViewMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Accepts from 1 to MAX_COMPARE_FILES results, and anything outside that range throws. Missing
     * labels become "Transcript 1", "Transcript 2" and so on, and a null label list is allowed.
     * Colors cycle through PANEL_COLORS, but the size limit means only the first four are ever
     * used.
     */
    public TranscriptCompareView(List<TranscriptionResult> results, List<String> labels) {
        if (results == null || results.isEmpty()) {
            throw new IllegalArgumentException("At least one transcription result is required");
        }
        if (results.size() > MAX_COMPARE_FILES) {
            throw new IllegalArgumentException("Maximum " + MAX_COMPARE_FILES + " files can be compared");
        }

        // The caller's lists are copied, so later changes to them do not reach the panels, and
        // removePanel does not change the caller's lists.
        this.results = new ArrayList<>(results);
        this.labels = new ArrayList<>();
        this.panelColors = new ArrayList<>();
        
        for (int i = 0; i < results.size(); i++) {
            // Labels are matched by position: for results [a, b, c] and labels ["X"], the labels
            // become X, Transcript 2 and Transcript 3. Extra labels are ignored.
            if (labels != null && i < labels.size()) {
                this.labels.add(labels.get(i));
            } else {
                this.labels.add("Transcript " + (i + 1));
            }
            this.panelColors.add(PANEL_COLORS[i % PANEL_COLORS.length]);
        }

        stage = new Stage();
        // Application-modal, so the other windows of the application take no input while this one
        // is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Compare Transcripts");
        stage.setMinWidth(800);
        stage.setMinHeight(600);

        // buildUI reads stage, results, labels and panelColors, so it must run after all of them
        // are set.
        buildUI();
        LOGGER.debug("TranscriptCompareView initialized with {} transcripts", results.size());
    }

    public TranscriptCompareView(TranscriptionResult result1, String label1,
                                  TranscriptionResult result2, String label2) {
        // The two results fill panels 0 and 1 in the order given.
        this(Arrays.asList(result1, result2), Arrays.asList(label1, label2));
    }

    public void setOnSelect(Consumer<TranscriptionResult> callback) {
        this.onSelectCallback = callback;
    }

    public void setOnClose(Runnable callback) {
        this.onCloseCallback = callback;
    }

    /**
     * Returns null for an index outside the current panels, which can be fewer than were passed in
     * once removePanel has run.
     */
    public TranscriptionResult getTranscriptAt(int index) {
        if (index >= 0 && index < results.size()) {
            return results.get(index);
        }
        return null;
    }

    /**
     * A fresh list on each call, so callers cannot add or remove panels through it.
     */
    public List<TranscriptionResult> getTranscripts() {
        return new ArrayList<>(results);
    }

    /**
     * Order matters: createToolbar must run before createContent, because panel listeners and
     * highlightDifferences read the check boxes. applyTheme needs the scene set and contentBox
     * filled.
     */
    private void buildUI() {
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        root.getStyleClass().add("theme-fix-surface");

        ToolBar toolbar = createToolbar();
        root.setTop(toolbar);

        statusLabel = new Label("Ready");
        statusLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        HBox statusBar = new HBox(statusLabel);
        statusBar.setPadding(new Insets(8, 10, 4, 10));
        root.setBottom(statusBar);

        contentBox = createContent();
        mainScrollPane = new ScrollPane(contentBox);
        // Fitting to width lets the panel row stretch across the window, while vertical overflow
        // scrolls.
        mainScrollPane.setFitToWidth(true);
        mainScrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        mainScrollPane.getStyleClass().add("theme-fix-surface-alt");
        root.setCenter(mainScrollPane);

        Scene scene = new Scene(root);
        stage.setScene(scene);

        applyTheme();

        ThemeManager.applyCurrentThemeToDialog(null, scene);

        // Escape and the title bar's close button go through close(), so onCloseCallback runs. F
        // moves focus to the search field.
        stage.setOnCloseRequest(event -> {
            // Without consume the window would close by itself; close() does the closing and then
            // runs the callback.
            event.consume();
            close();
        });
        scene.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case ESCAPE -> close();
                case F -> searchField.requestFocus();
            }
        });
    }

    /**
     * Creates the controls whose fields other methods read later: the view combo box, both check
     * boxes, the search field and the buttons.
     */
    private ToolBar createToolbar() {
        ToolBar toolbar = new ToolBar();
        toolbar.getStyleClass().add("theme-fix-surface-alt");

        Label titleLabel = new Label("📊 Transcript Comparison");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 14));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");

        Region spacer1 = new Region();
        HBox.setHgrow(spacer1, Priority.ALWAYS);

        Label viewLabel = new Label("View:");
        viewLabel.setStyle("-fx-font-size: 12px;");
        viewModeComboBox = new ComboBox<>();
        for (ViewMode mode : ViewMode.values()) {
            viewModeComboBox.getItems().add(mode.getDisplayName());
        }
        // Starts on the current mode, so the combo box text matches the mode the panels were built
        // with.
        viewModeComboBox.setValue(currentViewMode.getDisplayName());
        viewModeComboBox.setStyle("-fx-font-size: 12px;");
        // Maps the chosen display name back to its mode. If no name matches, the mode stays as it
        // was, and updateContent still runs.
        viewModeComboBox.setOnAction(e -> {
            String selected = viewModeComboBox.getValue();
            for (ViewMode mode : ViewMode.values()) {
                if (mode.getDisplayName().equals(selected)) {
                    currentViewMode = mode;
                    break;
                }
            }
            updateContent();
        });

        syncScrollCheckBox = new CheckBox("Sync Scroll");
        // On by default; each scroll listener reads the box at the time it fires, so unticking
        // takes effect at once.
        syncScrollCheckBox.setSelected(true);
        syncScrollCheckBox.setStyle("-fx-font-size: 12px;");

        highlightDiffsCheckBox = new CheckBox("Highlight Differences");
        highlightDiffsCheckBox.setSelected(true);
        highlightDiffsCheckBox.setStyle("-fx-font-size: 12px;");
        // Redoes the diff marks when ticked; when unticked, the same call clears and hides the
        // bars.
        highlightDiffsCheckBox.setOnAction(e -> highlightDifferences());

        Label searchLabel = new Label("🔍");
        searchLabel.setStyle("-fx-font-size: 12px;");
        searchField = new TextField();
        searchField.setPromptText("Search all transcripts...");
        searchField.setPrefWidth(200);
        searchField.setStyle("-fx-font-size: 12px;");
        // Runs on every change of the text, so each keystroke rescans all panels; emptying the
        // field restores them.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> searchInTranscripts(newVal));

        exportButton = new Button("📥 Export");
        exportButton.setStyle("-fx-background-color: #4CAF50;" +
                              "-fx-text-fill: white;" +
                              "-fx-font-weight: bold;" +
                              "-fx-padding: 4 12;" +
                              "-fx-background-radius: 4;" +
                              "-fx-cursor: hand;");
        exportButton.setOnAction(e -> exportComparison());

        Button selectButton = new Button("🤖 Edit with AI");
        selectButton.setStyle("-fx-background-color: #9C27B0;" +
                              "-fx-text-fill: white;" +
                              "-fx-font-weight: bold;" +
                              "-fx-padding: 4 12;" +
                              "-fx-background-radius: 4;" +
                              "-fx-cursor: hand;");
        // Same action as the Edit with AI item in each text area's context menu.
        selectButton.setOnAction(e -> selectTranscriptForAI());
        selectButton.setTooltip(new Tooltip("Load selected transcript into AI Editing panel"));

        closeButton = new Button("✕ Close");
        closeButton.setStyle("-fx-background-color: transparent;" +
                             "-fx-text-fill: #999;" +
                             "-fx-font-weight: bold;" +
                             "-fx-padding: 4 12;" +
                             "-fx-cursor: hand;");
        closeButton.setOnAction(e -> close());

        toolbar.getItems().addAll(
            titleLabel,
            spacer1,
            viewLabel, viewModeComboBox,
            new Separator(),
            syncScrollCheckBox, highlightDiffsCheckBox,
            new Separator(),
            searchLabel, searchField,
            new Separator(),
            exportButton, selectButton, closeButton
        );

        return toolbar;
    }

    /**
     * Panels are added in results order, so child i of the box is panel i; removePanel rebuilds
     * with the same layout.
     */
    private HBox createContent() {
        HBox box = new HBox(15);
        box.setPadding(new Insets(10));
        box.setAlignment(Pos.TOP_LEFT);

        for (int i = 0; i < results.size(); i++) {
            VBox panel = createTranscriptPanel(i);
            box.getChildren().add(panel);
        }

        // Growth lets the panels share the window's extra width instead of keeping their preferred
        // size.
        for (int i = 0; i < results.size(); i++) {
            HBox.setHgrow(box.getChildren().get(i), Priority.ALWAYS);
        }
        // Runs after every panel exists, because it fetches each panel's bar from diffBars.
        highlightDifferences();

        return box;
    }

    /**
     * Registers the panel's widgets in the maps under index and wires listeners that capture
     * index. This is why a removal rebuilds all panels instead of shifting them.
     */
    private VBox createTranscriptPanel(int index) {
        TranscriptionResult result = results.get(index);
        String label = labels.get(index);
        Color color = panelColors.get(index);

        VBox panel = new VBox(5);
        panel.setPadding(new Insets(10));
        // The border takes the panel's colour; applyTheme later replaces this style on the panels
        // present when the window is first built.
        panel.setStyle("-fx-background-color: white;" +
                       "-fx-border-color: " + toHex(color) + ";" +
                       "-fx-border-width: 2;" +
                       "-fx-border-radius: 8;" +
                       "-fx-background-radius: 8;");
        panel.getStyleClass().add("theme-fix-surface");
        panel.setMinWidth(200);

        HBox header = createPanelHeader(index, label, color);
        panel.getChildren().add(header);
        panelHeaders.put(index, header);

        Label statsLabel = createStatsLabel(index, result);
        panel.getChildren().add(statsLabel);
        statsLabels.put(index, statsLabel);

        FlowPane diffBar = new FlowPane(3, 3);
        panel.getChildren().add(diffBar);
        diffBars.put(index, diffBar);

        TextArea speakerArea = null;
        // The speaker area is created only in the two modes that show speakers; updateContent can
        // later hide or show it but never creates it.
        if (currentViewMode == ViewMode.TEXT_WITH_SPEAKERS || currentViewMode == ViewMode.SEGMENTED) {
            speakerArea = createSpeakerArea(index, result);
            panel.getChildren().add(speakerArea);
            speakerAreas.put(index, speakerArea);
        }

        TextArea textArea = createTextArea(index, result);
        panel.getChildren().add(textArea);
        textAreas.put(index, textArea);
        // Only gaining focus updates the index, so the value survives focus moving to the toolbar.
        textArea.focusedProperty().addListener((obs, was, focused) -> {
            if (focused) {
                lastFocusedIndex = index;
            }
        });

        // Each scroll change is pushed to the other panels. Their listeners then fire with the
        // same value, and a property reports only real changes, so the echo stops once the values
        // match.
        textArea.scrollTopProperty().addListener((obs, oldVal, newVal) -> {
            if (syncScrollCheckBox.isSelected()) {
                syncScroll(index, newVal.doubleValue());
            }
        });

        return panel;
    }

    /**
     * Panel 0 gets no remove button, so the first transcript can never be removed from its header.
     */
    private HBox createPanelHeader(int index, String label, Color color) {
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 4, 0));

        Label colorIndicator = new Label("●");
        colorIndicator.setStyle("-fx-text-fill: " + toHex(color) + "; -fx-font-size: 16px;");

        Label titleLabel = new Label(label);
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 14));
        titleLabel.setStyle("-fx-text-fill: " + toHex(color) + ";");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label infoLabel = new Label();
        infoLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");
        // Counts words in the full result text, not in the mode's formatted text.
        infoLabel.setText("Words: " + getWordCount(results.get(index)));

        Button removeButton = null;
        if (index > 0) {
            removeButton = new Button("✕");
            removeButton.setStyle("-fx-background-color: transparent;" +
                                  "-fx-text-fill: #999;" +
                                  "-fx-font-size: 10px;" +
                                  "-fx-cursor: hand;");
            removeButton.setOnAction(e -> removePanel(index));
        }

        header.getChildren().addAll(colorIndicator, titleLabel, spacer, infoLabel);
        if (removeButton != null) {
            header.getChildren().add(removeButton);
        }

        return header;
    }

    private Label createStatsLabel(int index, TranscriptionResult result) {
        Label stats = new Label();
        stats.setStyle("-fx-text-fill: #666; -fx-font-size: 10px; -fx-padding: 0 0 4 0;");
        stats.setText(buildStatsString(result));
        return stats;
    }

    /**
     * Lists each speaker once, in order of first appearance (kept by LinkedHashMap), with its
     * segment count. Segments with a null or empty speaker are not counted; for speakers A, B, A
     * it shows A: 2 and B: 1.
     */
    private TextArea createSpeakerArea(int index, TranscriptionResult result) {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefHeight(60);
        area.setMaxHeight(100);
        area.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace;" +
                      "-fx-font-size: 11px;" +
                      "-fx-background-color: #f5f5f5;" +
                      "-fx-border-color: #e0e0e0;" +
                      "-fx-border-radius: 4;" +
                      "-fx-background-radius: 4;");
        area.getStyleClass().add("theme-fix-surface-alt");

        StringBuilder speakerText = new StringBuilder();
        speakerText.append("Speakers:\n");

        Map<String, Integer> speakerCounts = new LinkedHashMap<>();
        for (TranscriptionSegment seg : result.getSegments()) {
            if (seg.getSpeaker() != null && !seg.getSpeaker().isEmpty()) {
                speakerCounts.merge(seg.getSpeaker(), 1, Integer::sum);
            }
        }

        // With no labelled segment at all, the fallback line replaces the empty list.
        if (speakerCounts.isEmpty()) {
            speakerText.append("No speaker labels available");
        } else {
            for (Map.Entry<String, Integer> entry : speakerCounts.entrySet()) {
                speakerText.append("  ").append(entry.getKey())
                           .append(": ").append(entry.getValue())
                           .append(" segments\n");
            }
        }

        area.setText(speakerText.toString());
        return area;
    }

    /**
     * Read-only, so the shown text always comes from formatTranscript; the context menu captures
     * index for its per-panel actions.
     */
    private TextArea createTextArea(int index, TranscriptionResult result) {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.setStyle(TEXT_AREA_STYLE);
        area.getStyleClass().add("theme-fix-surface-alt");
        area.setPrefHeight(400);

        updateTextArea(index, area, result);

        ContextMenu contextMenu = createTextContextMenu(index);
        area.setContextMenu(contextMenu);

        return area;
    }

    /**
     * Formats with the current mode, so the same call serves construction, mode changes and
     * clearing a search.
     */
    private void updateTextArea(int index, TextArea area, TranscriptionResult result) {
        String text = formatTranscript(result, currentViewMode);
        area.setText(text);
    }

    /**
     * TEXT returns the raw result text; the other modes build their text from the segments.
     */
    private String formatTranscript(TranscriptionResult result, ViewMode mode) {
        return switch (mode) {
            case TEXT -> result.getText();
            case TEXT_WITH_SPEAKERS -> formatWithSpeakers(result);
            case SEGMENTED -> formatSegmented(result);
            case TIMELINE -> formatTimeline(result);
            case STATS -> formatStatsOnly(result);
            default -> result.getText();
        };
    }

    /**
     * A header line is written only when the speaker changes, and segments with no speaker carry
     * on under the previous header. For (A, hi), (A, there), (B, ok) the result is [A], then "hi
     * there", then [B], then "ok" on separate lines; trim removes the leading newline and the
     * trailing space.
     */
    private String formatWithSpeakers(TranscriptionResult result) {
        StringBuilder sb = new StringBuilder();
        String currentSpeaker = null;
        
        for (TranscriptionSegment seg : result.getSegments()) {
            String speaker = seg.getSpeaker();
            if (speaker != null && !speaker.isEmpty() && !speaker.equals(currentSpeaker)) {
                currentSpeaker = speaker;
                sb.append("\n[").append(speaker).append("]\n");
            }
            sb.append(seg.getText()).append(" ");
        }
        
        return sb.toString().trim();
    }

    /**
     * One line per segment, for example "[A] [0:05 → 0:09] hello"; the speaker tag is left out
     * when there is none.
     */
    private String formatSegmented(TranscriptionResult result) {
        StringBuilder sb = new StringBuilder();
        
        for (TranscriptionSegment seg : result.getSegments()) {
            String speaker = seg.getSpeaker();
            if (speaker != null && !speaker.isEmpty()) {
                sb.append("[").append(speaker).append("] ");
            }
            sb.append("[")
              .append(formatTimestamp(seg.getStart()))
              .append(" → ")
              .append(formatTimestamp(seg.getEnd()))
              .append("] ");
            sb.append(seg.getText())
              .append("\n");
        }
        
        return sb.toString().trim();
    }

    /**
     * Draws each segment as a 40-cell bar scaled to the whole result's duration. With a duration
     * of 100 s and a segment from 25 s to 50 s, startPos is 10 and endPos is 20, so cells 10 to 19
     * are filled. A duration of 0 leaves both positions at 0 and the bar all dots.
     */
    private String formatTimeline(TranscriptionResult result) {
        StringBuilder sb = new StringBuilder();
        
        for (TranscriptionSegment seg : result.getSegments()) {
            double duration = result.getDuration();
            double startPct = duration > 0 ? (seg.getStart() / duration * 100) : 0;
            double endPct = duration > 0 ? (seg.getEnd() / duration * 100) : 0;
            
            int barLength = 40;
            // The casts truncate, so a segment shorter than one cell (2.5% of the duration) can
            // map both ends to the same cell and fill none.
            int startPos = (int) (startPct / 100 * barLength);
            int endPos = (int) (endPct / 100 * barLength);
            
            sb.append("[");
            for (int i = 0; i < barLength; i++) {
                if (i >= startPos && i < endPos) {
                    sb.append("█");
                } else {
                    sb.append("·");
                }
            }
            sb.append("] ");
            
            sb.append(formatTimestamp(seg.getStart())).append(" ");
            sb.append(seg.getText()).append("\n");
        }
        
        return sb.toString().trim();
    }

    private String formatStatsOnly(TranscriptionResult result) {
        return buildStatsString(result);
    }

    /**
     * Used by the stats label, the STATS mode and both the text and HTML exports, so a change here
     * shows in all of them.
     */
    private String buildStatsString(TranscriptionResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append("📊 Statistics:\n");
        sb.append("  Duration: ").append(formatDuration(result.getDuration())).append("\n");
        sb.append("  Words: ").append(getWordCount(result)).append("\n");
        sb.append("  Characters: ").append(result.getText().length()).append("\n");
        sb.append("  Segments: ").append(result.getSegments().size()).append("\n");
        sb.append("  Language: ").append(result.getLanguage() != null ? result.getLanguage() : "auto").append("\n");
        
        Map<String, Integer> speakerCounts = new LinkedHashMap<>();
        for (TranscriptionSegment seg : result.getSegments()) {
            if (seg.getSpeaker() != null && !seg.getSpeaker().isEmpty()) {
                speakerCounts.merge(seg.getSpeaker(), 1, Integer::sum);
            }
        }
        
        if (!speakerCounts.isEmpty()) {
            sb.append("  Speakers: ").append(speakerCounts.size()).append("\n");
            for (Map.Entry<String, Integer> entry : speakerCounts.entrySet()) {
                // Share of all segments, unlabelled ones included: 3 of 4 segments gives 75.0%.
                // The listed shares add up to less than 100 when some segments have no speaker.
                double pct = (double) entry.getValue() / result.getSegments().size() * 100;
                sb.append("    ").append(entry.getKey()).append(": ")
                  .append(entry.getValue()).append(" (").append(String.format("%.1f", pct)).append("%)\n");
            }
        }
        
        // With no segments the confidence line is left out.
        if (!result.getSegments().isEmpty()) {
            // Segments with null confidence are skipped; if every one is null, the average falls
            // back to 0 and prints as 0.00.
            double avgConfidence = result.getSegments().stream()
                .filter(s -> s.getConfidence() != null)
                .mapToDouble(TranscriptionSegment::getConfidence)
                .average()
                .orElse(0);
            sb.append("  Avg Confidence: ").append(String.format("%.2f", avgConfidence)).append("\n");
        }
        
        return sb.toString();
    }

    /**
     * Re-renders every panel for the new mode without rebuilding it. The text is reformatted,
     * speaker areas are shown or hidden, and the stats are refreshed.
     */
    private void updateContent() {
        for (int i = 0; i < results.size(); i++) {
            TextArea area = textAreas.get(i);
            if (area != null) {
                updateTextArea(i, area, results.get(i));
            }
            
            if (currentViewMode == ViewMode.TEXT_WITH_SPEAKERS || currentViewMode == ViewMode.SEGMENTED) {
                TextArea speakerArea = speakerAreas.get(i);
                if (speakerArea != null) {
                    speakerArea.setVisible(true);
                    speakerArea.setManaged(true);
                }
            } else {
                TextArea speakerArea = speakerAreas.get(i);
                if (speakerArea != null) {
                    // Unmanaging as well as hiding takes the area out of layout, so the text area
                    // below moves up into its space.
                    speakerArea.setVisible(false);
                    speakerArea.setManaged(false);
                }
            }
            
            Label stats = statsLabels.get(i);
            if (stats != null) {
                stats.setText(buildStatsString(results.get(i)));
            }
        }
        
        statusLabel.setText("View mode: " + currentViewMode.getDisplayName());
    }

    /**
     * Refuses while two or fewer panels remain. Otherwise it drops the entry at index from all
     * three lists and rebuilds every panel, because each panel's handlers and map keys carry its
     * old position.
     */
    private void removePanel(int index) {
        if (results.size() <= 2) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Cannot Remove");
            alert.setHeaderText("Need at least 2 transcripts for comparison");
            alert.setContentText("Please keep at least 2 transcripts to compare.");
            ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
            alert.showAndWait();
            return;
        }
        
        results.remove(index);
        labels.remove(index);
        panelColors.remove(index);
        
        // The new panels register their widgets in the maps under their new positions.
        contentBox.getChildren().clear();
        for (int i = 0; i < results.size(); i++) {
            VBox panel = createTranscriptPanel(i);
            contentBox.getChildren().add(panel);
            HBox.setHgrow(panel, Priority.ALWAYS);
        }
        // Diff marks depend on every transcript, so all bars are redone, not just the neighbours
        // of the removed panel.
        highlightDifferences();
        
        // The message uses the 1-based position the panel had before removal.
        statusLabel.setText("Removed transcript " + (index + 1));
        LOGGER.debug("Panel {} removed from comparison", index);
    }

    /**
     * Marks each panel's segments by number under its stats: the diff colour where the segment's
     * text (case and outer spaces ignored) differs from the segment at the same position in another
     * transcript, or another transcript has none there; the same colour where all agree. The marks
     * are hidden while "Highlight Differences" is unticked.
     */
    private void highlightDifferences() {
        boolean on = highlightDiffsCheckBox.isSelected();
        for (int i = 0; i < results.size(); i++) {
            FlowPane bar = diffBars.get(i);
            bar.getChildren().clear();
            bar.setVisible(on);
            bar.setManaged(on);
            List<TranscriptionSegment> segments = results.get(i).getSegments();
            // The on test in the loop condition skips marking entirely while highlighting is off,
            // leaving the bar empty and hidden.
            for (int s = 0; on && s < segments.size(); s++) {
                boolean same = true;
                // The loop also compares the transcript with itself, which always matches, so only
                // the others decide. With A at 3 segments and B at 2, A's third mark gets the diff
                // colour because B has no third segment, and B shows only two marks.
                for (TranscriptionResult other : results) {
                    same &= s < other.getSegments().size()
                            && other.getSegments().get(s).getText().trim().equalsIgnoreCase(segments.get(s).getText().trim());
                }
                Label mark = new Label(String.valueOf(s + 1));
                mark.setPadding(new Insets(0, 4, 0, 4));
                mark.setBackground(new Background(new BackgroundFill(
                        same ? SAME_HIGHLIGHT_COLOR : DIFF_HIGHLIGHT_COLOR, new CornerRadii(3), Insets.EMPTY)));
                // The tooltip shows the segment's text, so a mark can be read without finding it
                // in the text area.
                mark.setTooltip(new Tooltip(segments.get(s).getText()));
                bar.getChildren().add(mark);
            }
        }
    }

    /**
     * Counts transcripts that contain the query, not occurrences, and selects only the first
     * occurrence in each.
     */
    private void searchInTranscripts(String query) {
        if (query == null || query.isEmpty()) {
            for (int i = 0; i < results.size(); i++) {
                TextArea area = textAreas.get(i);
                if (area != null) {
                    updateTextArea(i, area, results.get(i));
                    // Putting the base style back with a null fill drops the yellow left by an
                    // earlier search.
                    area.setStyle(TEXT_AREA_STYLE + "-fx-highlight-fill: null;");
                }
            }
            statusLabel.setText("Search cleared");
            return;
        }
        
        String lowerQuery = query.toLowerCase();
        int matches = 0;
        
        for (int i = 0; i < results.size(); i++) {
            TextArea area = textAreas.get(i);
            if (area != null) {
                // Searches the text as currently shown, which depends on the view mode; both sides
                // are lowercased, so the match ignores case.
                String text = area.getText().toLowerCase();
                if (text.contains(lowerQuery)) {
                    matches++;
                    int index = text.indexOf(lowerQuery);
                    if (index >= 0) {
                        // The selection marks the match, and the yellow fill only colours that
                        // selection.
                        area.selectRange(index, index + query.length());
                        area.setStyle(TEXT_AREA_STYLE + "-fx-highlight-fill: #ffeb3b;");
                    }
                } else {
                    area.setStyle(TEXT_AREA_STYLE + "-fx-highlight-fill: null;");
                }
            }
        }
        
        statusLabel.setText("Found " + matches + " matching transcripts");
    }

    /**
     * Copies the source panel's scrollTop, a pixel offset, to the others. Panels with texts of
     * different lengths reach the same offset, not the same point in the transcript.
     */
    private void syncScroll(int sourceIndex, double scrollTop) {
        for (int i = 0; i < textAreas.size(); i++) {
            if (i != sourceIndex) {
                TextArea area = textAreas.get(i);
                if (area != null) {
                    area.setScrollTop(scrollTop);
                }
            }
        }
    }

    /**
     * The format follows the ending of the chosen file name, not the filter picked: .html and .csv
     * get their own generators, and any other name, including one with no ending, gets plain text.
     */
    private void exportComparison() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Comparison");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("HTML Files", "*.html"),
            new FileChooser.ExtensionFilter("Text Files", "*.txt"),
            new FileChooser.ExtensionFilter("CSV Files", "*.csv")
        );
        fileChooser.setInitialFileName("transcript_comparison.html");
        
        File file = fileChooser.showSaveDialog(stage);
        if (file == null) return;
        
        try {
            String content;
            String name = file.getName().toLowerCase();
            
            if (name.endsWith(".html")) {
                content = generateHtmlComparison();
            } else if (name.endsWith(".csv")) {
                content = generateCsvComparison();
            } else {
                content = generateTextComparison();
            }
            
            // Overwrites an existing file. It is written as UTF-8, so emoji and other non-ASCII
            // text survive.
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
            
            statusLabel.setText("Exported to: " + file.getName());
            LOGGER.info("Comparison exported to: {}", file.getAbsolutePath());
            
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Export Complete");
            alert.setHeaderText("Comparison exported successfully");
            alert.setContentText("File: " + file.getName() + "\n" +
                                "Size: " + file.length() + " bytes");
            ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
            alert.showAndWait();
            
        } catch (IOException e) {
            LOGGER.error("Failed to export comparison", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Export Failed");
            alert.setHeaderText("Could not export comparison");
            alert.setContentText("Error: " + e.getMessage());
            ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
            alert.showAndWait();
        }
    }

    /**
     * Builds a self-contained page with inline CSS and one flex panel per transcript, in the
     * window's order and colours. Labels, stats and text pass through escapeHtml, so transcript
     * text cannot add markup.
     */
    private String generateHtmlComparison() {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head>");
        html.append("<meta charset='UTF-8'>");
        html.append("<title>Transcript Comparison</title>");
        html.append("<style>");
        html.append("body { font-family: 'Segoe UI', Arial, sans-serif; margin: 20px; background: #f5f5f5; }");
        html.append(".container { display: flex; gap: 20px; flex-wrap: wrap; }");
        html.append(".panel { flex: 1; min-width: 250px; background: white; border-radius: 8px; padding: 15px; box-shadow: 0 2px 4px rgba(0,0,0,0.1); }");
        html.append(".panel h2 { color: #2c3e50; border-bottom: 2px solid #3498db; padding-bottom: 8px; }");
        html.append(".panel .text { font-size: 14px; line-height: 1.6; white-space: pre-wrap; }");
        html.append(".stats { font-size: 12px; color: #666; background: #f8f9fa; padding: 10px; border-radius: 4px; margin-bottom: 10px; }");
        html.append(".speaker { color: #2980b9; font-weight: bold; }");
        html.append(".timestamp { color: #999; font-size: 12px; }");
        html.append("</style></head><body>");
        
        html.append("<h1>📊 Transcript Comparison</h1>");
        html.append("<p>Generated: ").append(new Date()).append("</p>");
        html.append("<div class='container'>");
        
        for (int i = 0; i < results.size(); i++) {
            TranscriptionResult result = results.get(i);
            html.append("<div class='panel' style='border-top: 4px solid ").append(toHex(panelColors.get(i))).append(";'>");
            html.append("<h2>").append(escapeHtml(labels.get(i))).append("</h2>");
            html.append("<div class='stats'>");
            // Escaping runs before newlines become <br>, so the inserted tags are not escaped
            // themselves.
            html.append(escapeHtml(buildStatsString(result)).replace("\n", "<br>"));
            html.append("</div>");
            html.append("<div class='text'>");
            
            // Only TEXT_WITH_SPEAKERS gets speaker headers. Every other mode exports the plain
            // result text, and the pre-wrap style keeps its line breaks.
            if (currentViewMode == ViewMode.TEXT_WITH_SPEAKERS) {
                html.append(formatHtmlWithSpeakers(result));
            } else {
                html.append(escapeHtml(result.getText()));
            }
            
            html.append("</div>");
            html.append("</div>");
        }
        
        html.append("</div></body></html>");
        return html.toString();
    }

    /**
     * HTML version of formatWithSpeakers: the same change-only headers, each wrapped in a styled
     * span, with all text escaped. Nothing is trimmed, so a leading <br> remains.
     */
    private String formatHtmlWithSpeakers(TranscriptionResult result) {
        StringBuilder sb = new StringBuilder();
        String currentSpeaker = null;
        
        for (TranscriptionSegment seg : result.getSegments()) {
            String speaker = seg.getSpeaker();
            if (speaker != null && !speaker.isEmpty() && !speaker.equals(currentSpeaker)) {
                currentSpeaker = speaker;
                sb.append("<br><span class='speaker'>[").append(escapeHtml(speaker)).append("]</span><br>");
            }
            sb.append(escapeHtml(seg.getText())).append(" ");
        }
        
        return sb.toString();
    }

    /**
     * One row per segment position and one column per transcript. For transcripts with 3 and 1
     * segments there are 3 rows, and rows 2 and 3 end in an empty field. Text is quoted with inner
     * quotes doubled, so He said "hi" becomes "He said ""hi""".
     */
    private String generateCsvComparison() {
        StringBuilder csv = new StringBuilder();
        
        csv.append("Segment");
        for (String label : labels) {
            csv.append(",").append(label);
        }
        csv.append("\n");
        
        // The longest transcript sets the row count; when no transcript has segments, only the
        // header row is written.
        int maxSegments = results.stream()
            .mapToInt(r -> r.getSegments().size())
            .max()
            .orElse(0);
        
        for (int i = 0; i < maxSegments; i++) {
            csv.append(i + 1);
            for (TranscriptionResult result : results) {
                if (i < result.getSegments().size()) {
                    String text = result.getSegments().get(i).getText();
                    csv.append(",\"").append(text.replace("\"", "\"\"")).append("\"");
                } else {
                    csv.append(",");
                }
            }
            csv.append("\n");
        }
        
        return csv.toString();
    }

    /**
     * Plain-text report with the generation time, then each label, its stats and the raw result
     * text regardless of view mode, separated by a rule of 50 equals signs.
     */
    private String generateTextComparison() {
        StringBuilder text = new StringBuilder();
        text.append("===== TRANSCRIPT COMPARISON =====\n");
        text.append("Generated: ").append(new Date()).append("\n\n");
        
        for (int i = 0; i < results.size(); i++) {
            text.append("--- ").append(labels.get(i)).append(" ---\n");
            text.append(buildStatsString(results.get(i))).append("\n\n");
            text.append(results.get(i).getText()).append("\n\n");
            text.append("=".repeat(50)).append("\n\n");
        }
        
        return text.toString();
    }

    /**
     * The per-panel items look up the text area by the captured index at click time, so they act
     * on whichever area is registered at that index then.
     */
    private ContextMenu createTextContextMenu(int index) {
        ContextMenu menu = new ContextMenu();

        MenuItem copyItem = new MenuItem("📋 Copy Text");
        copyItem.setOnAction(e -> {
            TextArea area = textAreas.get(index);
            if (area != null) {
                ClipboardContent content = new ClipboardContent();
                // Copies the text as shown, so it follows the view mode; Copy All Transcripts uses
                // the raw result text instead.
                content.putString(area.getText());
                Clipboard.getSystemClipboard().setContent(content);
                statusLabel.setText("Copied to clipboard");
            }
        });

        MenuItem selectAllItem = new MenuItem("Select All");
        selectAllItem.setOnAction(e -> {
            TextArea area = textAreas.get(index);
            if (area != null) area.selectAll();
        });

        MenuItem copyAllItem = new MenuItem("📋 Copy All Transcripts");
        copyAllItem.setOnAction(e -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < results.size(); i++) {
                sb.append("=== ").append(labels.get(i)).append(" ===\n");
                sb.append(results.get(i).getText()).append("\n\n");
            }
            ClipboardContent content = new ClipboardContent();
            content.putString(sb.toString());
            Clipboard.getSystemClipboard().setContent(content);
            statusLabel.setText("All transcripts copied to clipboard");
        });
        
        MenuItem selectAIItem = new MenuItem("🤖 Edit with AI");
        selectAIItem.setOnAction(e -> selectTranscriptForAI());

        menu.getItems().addAll(copyItem, selectAllItem, new SeparatorMenuItem(), 
                               copyAllItem, new SeparatorMenuItem(), selectAIItem);
        return menu;
    }
    
    /**
     * Select the focused transcript and load it into the AI Editor.
     */
    private void selectTranscriptForAI() {
        // The last focused transcript, or the first when none has been focused (or it was removed).
        int selectedIndex = lastFocusedIndex < results.size() ? lastFocusedIndex : 0;
        TranscriptionResult selected = results.get(selectedIndex);
        
        // results.get returns null here only if a null element was passed in the results list.
        if (selected == null) {
            statusLabel.setText("❌ No transcript selected");
            return;
        }
        
        statusLabel.setText("📤 Loading transcript into AI Editor...");
        
        // Without a registered consumer nothing is loaded, and the status line and log report it
        // instead.
        if (onSelectCallback != null) {
            onSelectCallback.accept(selected);
            statusLabel.setText("✅ Transcript loaded into AI Editor");
        } else {
            statusLabel.setText("⚠️ No AI editor handler registered");
            LOGGER.warn("onSelectCallback is not set - transcript not loaded to AI editor");
        }
    }

    /**
     * Counts whitespace-separated runs in the trimmed text, so "  hello   world " gives 2. Null or
     * blank text returns 0, where splitting an empty string would give 1.
     */
    private int getWordCount(TranscriptionResult result) {
        if (result.getText() == null || result.getText().isBlank()) {
            return 0;
        }
        return result.getText().trim().split("\\s+").length;
    }

    /**
     * Drops the fraction, then prints m:ss, or h:mm:ss once an hour is reached: 65.9 gives 1:05
     * and 3725 gives 1:02:05.
     */
    private String formatTimestamp(double seconds) {
        long totalSeconds = (long) seconds;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long secs = totalSeconds % 60;
        
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * Same split as formatTimestamp, but under a minute it prints the seconds alone: 45 gives 45s
     * and 65 gives 1:05.
     */
    private String formatDuration(double seconds) {
        long totalSeconds = (long) seconds;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long secs = totalSeconds % 60;
        
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%d:%02d", minutes, secs);
        }
        return String.format("%ds", secs);
    }

    /**
     * Scales each 0–1 channel to 0–255 and truncates; the alpha is dropped, so a translucent
     * colour turns opaque in CSS.
     */
    private String toHex(Color color) {
        return String.format("#%02x%02x%02x",
            (int)(color.getRed() * 255),
            (int)(color.getGreen() * 255),
            (int)(color.getBlue() * 255));
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped again;
     * null becomes an empty string.
     */
    private String escapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&apos;");
    }

    /**
     * Picks fixed dark or light colours from ThemeManager and sets them on the root and on every
     * panel in contentBox. Each panel's whole inline style is replaced, its coloured border
     * included. It is called only from buildUI.
     */
    private void applyTheme() {
        boolean isDark = ThemeManager.isDarkModeActive();
        
        if (isDark) {
            stage.getScene().getRoot().setStyle("-fx-background-color: #1a1a2e;");
            for (VBox panel : getPanels()) {
                panel.setStyle("-fx-background-color: #1a1a2e;" +
                               "-fx-border-color: #2a3a6a;" +
                               "-fx-border-width: 2;" +
                               "-fx-border-radius: 8;" +
                               "-fx-background-radius: 8;");
            }
        } else {
            stage.getScene().getRoot().setStyle("-fx-background-color: #f5f5f5;");
            for (VBox panel : getPanels()) {
                panel.setStyle("-fx-background-color: white;" +
                               "-fx-border-color: #e0e0e0;" +
                               "-fx-border-width: 2;" +
                               "-fx-border-radius: 8;" +
                               "-fx-background-radius: 8;");
            }
        }
    }

    /**
     * Collects the direct VBox children of contentBox, which are the transcript panels.
     */
    private List<VBox> getPanels() {
        List<VBox> panels = new ArrayList<>();
        for (int i = 0; i < contentBox.getChildren().size(); i++) {
            if (contentBox.getChildren().get(i) instanceof VBox) {
                panels.add((VBox) contentBox.getChildren().get(i));
            }
        }
        return panels;
    }

    /**
     * Does not block; the status line is set after the stage appears.
     */
    public void show() {
        stage.show();
        stage.toFront();
        statusLabel.setText("Comparing " + results.size() + " transcripts");
        LOGGER.debug("TranscriptCompareView shown with {} transcripts", results.size());
    }

    /**
     * Blocks until the stage closes and leaves the status line at its initial text.
     */
    public void showAndWait() {
        stage.showAndWait();
    }

    /**
     * The stage closes before the callback runs. Escape, the Close button and the title bar's
     * close button all come through here.
     */
    public void close() {
        stage.close();
        if (onCloseCallback != null) {
            onCloseCallback.run();
        }
        LOGGER.debug("TranscriptCompareView closed");
    }

    public boolean isShowing() {
        return stage.isShowing();
    }
    
    /**
     * Reports which callbacks are set, in a fixed order kept by LinkedHashMap.
     */
    public Map<String, Boolean> verifyWiring() {
        Map<String, Boolean> status = new LinkedHashMap<>();
        status.put("onSelectCallback", onSelectCallback != null);
        status.put("onCloseCallback", onCloseCallback != null);
        return status;
    }
    
    /**
     * One line per callback, for example "onCloseCallback: ❌ NOT WIRED" when none was set.
     */
    public String getWiringSummary() {
        Map<String, Boolean> status = verifyWiring();
        StringBuilder sb = new StringBuilder("TranscriptCompareView Wiring:\n");
        for (Map.Entry<String, Boolean> entry : status.entrySet()) {
            sb.append("  ").append(entry.getKey()).append(": ")
              .append(entry.getValue() ? "✅ WIRED" : "❌ NOT WIRED").append("\n");
        }
        return sb.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects results, labels and callbacks. build passes them to the constructor, which checks
     * the count and copies the lists.
     */
    public static class Builder {
        private final List<TranscriptionResult> results = new ArrayList<>();
        private final List<String> labels = new ArrayList<>();
        private Consumer<TranscriptionResult> onSelect;
        private Runnable onClose;

        public Builder addTranscript(TranscriptionResult result, String label) {
            results.add(result);
            // A null label becomes Transcript n, where n is the result's 1-based position, because
            // size is read after the add.
            labels.add(label != null ? label : "Transcript " + results.size());
            return this;
        }

        public Builder addTranscript(TranscriptionResult result) {
            return addTranscript(result, null);
        }

        public Builder onSelect(Consumer<TranscriptionResult> callback) {
            this.onSelect = callback;
            return this;
        }

        public Builder onClose(Runnable callback) {
            this.onClose = callback;
            return this;
        }

        /**
         * An empty builder throws IllegalStateException here; more than MAX_COMPARE_FILES results
         * fail in the constructor with IllegalArgumentException.
         */
        public TranscriptCompareView build() {
            if (results.isEmpty()) {
                throw new IllegalStateException("At least one transcript is required");
            }
            TranscriptCompareView view = new TranscriptCompareView(results, labels);
            if (onSelect != null) view.setOnSelect(onSelect);
            if (onClose != null) view.setOnClose(onClose);
            return view;
        }

        /**
         * Each call builds a new view, so calling show twice opens two windows.
         */
        public void show() {
            build().show();
        }

        public void showAndWait() {
            build().showAndWait();
        }
    }
}
