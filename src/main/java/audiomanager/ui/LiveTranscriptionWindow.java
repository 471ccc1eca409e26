/*
 * Builds a non-modal JavaFX window that records from a chosen microphone and shows a live
 * transcript produced by a LiveTranscriptionSession. The constructor builds the controls, then
 * fills the microphone and chunk-size lists from the capture devices and the licence. Start checks
 * for a running batch and resolves the device, chunk size, preferences and output folder into a
 * config. It then starts a new session and registers a listener whose events are replayed on the
 * FX thread to refresh the state label, transcript areas and stats. Stop and Cancel run the
 * blocking session call on a worker thread. Back on the FX thread they clear the shared session
 * field only if it still holds the session they acted on, and updateStateUi then sets which
 * controls are enabled.
 */
package audiomanager.ui;

import audiomanager.core.BatchProcessor;
import audiomanager.core.LicenseManager;
import audiomanager.core.WhisperXTranscriptionService;
import audiomanager.live.LiveAudioCapture;
import audiomanager.live.LiveTranscriptionConfig;
import audiomanager.live.LiveTranscriptionSession;
import audiomanager.util.PreferenceManager;

import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live transcription window.
 *
 * <h2>Lifecycle</h2>
 * The window is constructed hidden and shown on demand via {@link #show()}.
 * {@link #cancelSessionForExit()} cancels any session still in progress when
 * the application shuts down.
 *
 * <h2>Close button behaviour</h2>
 * If a live session is active, closing prompts the user: closing stops the
 * session and discards the current recording and transcript. To keep them,
 * the user should press "Stop and Save" BEFORE closing.
 *
 * <h2>Batch queue conflict</h2>
 * {@link #onStartClicked()} consults {@link BatchProcessor#isProcessing()}
 * before starting a session. If a batch is running, a message is shown and
 * the live session is NOT started.
 *
 * <h2>Licence gating</h2>
 * The chunk-size dropdown reflects the current licence via
 * {@link LicenseManager#getAllowedLiveChunkSizes()} and
 * {@link LicenseManager#canChooseLiveChunkSize()}.
 *
 * All UI event handlers run on the JavaFX Application Thread. Stop and
 * cancel from the buttons run on background threads and marshal UI updates
 * back via {@link Platform#runLater(Runnable)}.
 */
public final class LiveTranscriptionWindow {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveTranscriptionWindow.class);

    private static final String MIC_LOCK_OWNER = "LiveTranscriptionSession";

    private final Stage stage;
    private final PreferenceManager prefManager;
    private final WhisperXTranscriptionService transcriptionService;
    private final BatchProcessor batchProcessor;

    // UI controls
    private TextArea committedArea;
    private TextArea provisionalArea;
    private Label stateLabel;
    private Label statsLabel;
    private Label languageLabel;
    private Label limitationLabel;
    private Button startButton;
    private Button stopButton;
    private Button cancelButton;
    /**
     * Holds chunk lengths in seconds; the chosen value becomes baseChunkSeconds in the session
     * config.
     */
    private ComboBox<Integer> chunkSizeCombo;
    /**
     * Holds only device display names; getSelectedMixer maps the chosen name back to a Mixer.Info
     * when Start is pressed.
     */
    private ComboBox<String> deviceCombo;

    // Active session
    private LiveTranscriptionSession session;

    /**
     * Constructs the window. The stage is NOT shown automatically — call
     * {@link #show()} to reveal it.
     *
     * @param owner parent window (may be null); the window is non-modal
     * @param prefManager preference manager for output directory, model, etc.
     * @param transcriptionService the WhisperX service to share with the
     *             session
     * @param batchProcessor batch processor to query for conflict checks
     *             (may be null)
     */
    public LiveTranscriptionWindow(Window owner,
            PreferenceManager prefManager,
            WhisperXTranscriptionService transcriptionService,
            BatchProcessor batchProcessor) {
        // prefManager and transcriptionService are required, but batchProcessor may be null, in
        // which case onStartClicked skips the batch-conflict check.
        if (prefManager == null) {
            throw new IllegalArgumentException("prefManager must not be null");
        }
        if (transcriptionService == null) {
            throw new IllegalArgumentException("transcriptionService must not be null");
        }
        this.prefManager = prefManager;
        this.transcriptionService = transcriptionService;
        this.batchProcessor = batchProcessor;

        stage = new Stage();
        stage.setTitle("Live Transcription");
        // Without an owner the stage gets neither an owner nor an explicit modality and stays at
        // the JavaFX default.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.NONE);
        }
        stage.setMinWidth(640);
        stage.setMinHeight(520);

        // buildScene creates every control that the two following calls touch, so it must run
        // first or they would hit null fields.
        buildScene();
        // buildScene already calls this once; calling it again is harmless because it clears and
        // refills the list each time.
        refreshLicenceDependentUi();
        updateStateUi();
    }

    // ========== Public API ==========

    /** Shows the window and brings it to front. */
    public void show() {
        // Calling show on an already visible stage would not raise it, so a visible window is
        // brought to the front and focused instead.
        if (stage.isShowing()) {
            stage.toFront();
            stage.requestFocus();
        } else {
            stage.show();
        }
    }

    /** Returns true if the window is currently visible. */
    public boolean isShowing() {
        return stage.isShowing();
    }

    /** Returns true if a live session is starting, running, paused or stopping. */
    public boolean isSessionActive() {
        // The field is copied to a local so the null check and getState act on the same object
        // even if a handler replaces the field meanwhile.
        LiveTranscriptionSession s = session;
        if (s == null) {
            return false;
        }
        LiveTranscriptionSession.SessionState state = s.getState();
        // STOPPING counts as active here, so closing the window while a stop is still finishing
        // also triggers the confirmation prompt.
        return state == LiveTranscriptionSession.SessionState.RUNNING
                || state == LiveTranscriptionSession.SessionState.PAUSED
                || state == LiveTranscriptionSession.SessionState.STARTING
                || state == LiveTranscriptionSession.SessionState.STOPPING;
    }

    /**
     * Cancels any in-progress session when the application is shutting
     * down. Safe to call when no session is active.
     *
     * @throws Exception if the session cannot be cancelled cleanly
     */
    public void cancelSessionForExit() throws Exception {
        LiveTranscriptionSession s = session;
        if (s == null) {
            return;
        }
        LOGGER.info("Cancelling live session due to application exit");
        // If cancel throws, the exception propagates before the next line, so the field keeps
        // pointing at the session.
        s.cancel();
        session = null;
    }

    // ========== Scene ==========

    private void buildScene() {
        VBox root = new VBox(10);
        root.setPadding(new Insets(12));

        // ── Header row: title + state
        Label title = new Label("🎙️ Live Transcription");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");
        stateLabel = new Label("Idle");
        stateLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #666;");
        HBox headerRow = new HBox(12, title, stateLabel);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // ── Controls row: chunk size + device + buttons
        Label chunkSizeLabel = new Label("Chunk size:");
        chunkSizeCombo = new ComboBox<>();
        chunkSizeCombo.setPrefWidth(110);
        // Starts disabled; refreshLicenceDependentUi enables it only when the licence allows
        // choosing.
        chunkSizeCombo.setDisable(true);

        Label deviceLabel = new Label("Microphone:");
        deviceCombo = new ComboBox<>();
        deviceCombo.setPrefWidth(260);
        // Starts disabled; populateDevices enables it once at least one capture device is found.
        deviceCombo.setDisable(true);

        startButton = new Button("▶ Start");
        startButton.setStyle("-fx-background-color: #2e7d32; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 16; -fx-background-radius: 4;");
        startButton.setOnAction(e -> onStartClicked());

        stopButton = new Button("⏹ Stop and Save");
        stopButton.setStyle("-fx-padding: 6 16; -fx-background-radius: 4;");
        // Stop and Cancel stay disabled until updateStateUi sees a starting, running or paused
        // session.
        stopButton.setDisable(true);
        stopButton.setOnAction(e -> onStopClicked());

        cancelButton = new Button("✕ Cancel");
        cancelButton.setStyle("-fx-padding: 6 16; -fx-background-radius: 4;");
        cancelButton.setDisable(true);
        cancelButton.setOnAction(e -> onCancelClicked());

        HBox controlsRow = new HBox(10, chunkSizeLabel, chunkSizeCombo,
                deviceLabel, deviceCombo, startButton, stopButton, cancelButton);
        controlsRow.setAlignment(Pos.CENTER_LEFT);

        // ── Committed transcript area
        Label committedLabel = new Label("Transcript");
        committedLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        committedArea = new TextArea();
        committedArea.setEditable(false);
        committedArea.setWrapText(true);
        committedArea.setPrefRowCount(14);
        committedArea.setStyle("-fx-font-family: 'Segoe UI', 'Roboto', 'Arial'; -fx-font-size: 14px;");
        VBox.setVgrow(committedArea, Priority.ALWAYS);

        // ── Provisional tail area
        Label provisionalLabel = new Label("Provisional (may be revised)");
        provisionalLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: #888;");
        provisionalArea = new TextArea();
        provisionalArea.setEditable(false);
        provisionalArea.setWrapText(true);
        provisionalArea.setPrefRowCount(3);
        provisionalArea.setStyle("-fx-font-family: 'Segoe UI', 'Roboto', 'Arial'; -fx-font-size: 13px; -fx-text-fill: #888;");

        // ── Stats + language indicator
        statsLabel = new Label();
        statsLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
        languageLabel = new Label();
        languageLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
        HBox statsRow = new HBox(20, statsLabel, languageLabel);
        statsRow.setAlignment(Pos.CENTER_LEFT);

        // ── English-only precision notice
        limitationLabel = new Label("Note: non-English live transcription uses "
                + "segment-level reconciliation. Word-level accuracy is English-only "
                + "in this version.");
        limitationLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: #999;");
        limitationLabel.setWrapText(true);

        root.getChildren().addAll(headerRow, controlsRow, new Separator(),
                committedLabel, committedArea, provisionalLabel, provisionalArea,
                new Separator(), statsRow, limitationLabel);

        // 720×560 is the initial size, larger than the stage minimum of 640×520 set in the
        // constructor.
        Scene scene = new Scene(root, 720, 560);
        try {
            // A missing resource yields null and is skipped, so the window still opens with
            // default JavaFX styling.
            java.net.URL lightCss = getClass().getResource("/audiomanager/styles.css");
            if (lightCss != null) {
                scene.getStylesheets().add(lightCss.toExternalForm());
            }
            // The dark sheet is added after the light one and the root gets the dark-mode class,
            // so dark rules layer over the base sheet.
            if (ThemeManager.isDarkModeActive()) {
                java.net.URL darkCss = getClass().getResource("/audiomanager/styles/dark.css");
                if (darkCss != null) {
                    scene.getStylesheets().add(darkCss.toExternalForm());
                }
                scene.getRoot().getStyleClass().add("dark-mode");
            }
        } catch (Exception e) {
            LOGGER.debug("Could not apply stylesheet to live window: {}", e.getMessage());
        }
        stage.setScene(scene);

        // This must follow the creation of startButton, because an empty device list disables that
        // button and sets its tooltip.
        populateDevices();
        refreshLicenceDependentUi();

        // Close handler -- intercept close to prompt if session is active
        stage.setOnCloseRequest(e -> {
            // Consuming the event keeps the stage open; confirmCloseWhileRunning closes it itself
            // only if the user picks Stop and Close.
            if (isSessionActive()) {
                e.consume();
                confirmCloseWhileRunning();
            }
            // Otherwise let the stage close normally
        });
    }

    // ========== Licence-dependent UI ==========

    /** Updates chunk-size dropdown to reflect current licence. */
    private void refreshLicenceDependentUi() {
        LicenseManager licence = LicenseManager.getInstance();

        int[] allowed = licence.getAllowedLiveChunkSizes();
        // Clearing the items also drops the current selection, so every call resets the choice to
        // the default picked below.
        chunkSizeCombo.getItems().clear();
        for (int s : allowed) {
            chunkSizeCombo.getItems().add(s);
        }
        // Five seconds is preferred when the licence offers it, otherwise the first allowed size;
        // for example, {3, 5, 10} gives 5 and {10, 15} gives 10. An empty array leaves the value
        // null, which onStartClicked reports as no chunk size selected.
        Integer defaultChoice = null;
        if (chunkSizeCombo.getItems().contains(5)) {
            defaultChoice = 5;
        } else if (!chunkSizeCombo.getItems().isEmpty()) {
            defaultChoice = chunkSizeCombo.getItems().get(0);
        }
        chunkSizeCombo.setValue(defaultChoice);

        // The dropdown is only enabled when the licence allows choosing and
        // no session is active.
        boolean canChoose = licence.canChooseLiveChunkSize()
                && !isSessionActive();
        // The combo is enabled only if the licence allows choosing and isSessionActive reports no
        // session.
        chunkSizeCombo.setDisable(!canChoose);
    }

    private void populateDevices() {
        deviceCombo.getItems().clear();
        List<javax.sound.sampled.Mixer.Info> devices =
                LiveAudioCapture.listCaptureDevices();
        // With no devices the Start button is disabled and explains why; updateStateUi keeps it
        // disabled because it also checks for an empty device list.
        if (devices.isEmpty()) {
            deviceCombo.setPromptText("No microphone detected");
            deviceCombo.setDisable(true);
            startButton.setDisable(true);
            startButton.setTooltip(new Tooltip(
                    "No microphone detected — plug one in and reopen this window"));
            return;
        }
        // Only names go into the combo and the first one is preselected, so a usable device is
        // chosen without user action.
        for (javax.sound.sampled.Mixer.Info info : devices) {
            deviceCombo.getItems().add(info.getName());
        }
        deviceCombo.getSelectionModel().selectFirst();
        deviceCombo.setDisable(false);
        startButton.setDisable(false);
        startButton.setTooltip(null);
    }

    /**
     * The combo holds only device names, in the order populateDevices listed them. The selected
     * name is looked up in a fresh listing, so a device plugged in or removed since then does not
     * shift the choice; this returns null when nothing is selected or the device is gone.
     */
    private javax.sound.sampled.Mixer.Info getSelectedMixer() {
        String name = deviceCombo.getValue();
        List<javax.sound.sampled.Mixer.Info> devices =
                LiveAudioCapture.listCaptureDevices();
        // If two devices share a name, the first one in the fresh listing wins.
        return devices.stream().filter(d -> d.getName().equals(name)).findFirst().orElse(null);
    }

    // ========== Button handlers ==========

    private void onStartClicked() {
        // Conflict check: batch processor must not be running
        if (batchProcessor != null && batchProcessor.isProcessing()) {
            // The batch check comes before anything else, so no session is built or started while
            // a batch is processing.
            showInfo("Batch processing is running",
                    "Live transcription cannot start while a batch is in progress.\n\n"
                    + "Wait for the batch to finish, or cancel it, then try again.");
            return;
        }

        // Resolve inputs
        javax.sound.sampled.Mixer.Info selected = getSelectedMixer();
        // A device that was unplugged after the list was filled resolves to null here and is
        // reported as not selected.
        if (selected == null) {
            showInfo("No microphone selected", "Please select a microphone before starting.");
            return;
        }
        // Null when the licence offered no sizes or the user cleared nothing into the combo; the
        // session is never built without a chunk size.
        Integer chunkSeconds = chunkSizeCombo.getValue();
        if (chunkSeconds == null) {
            showInfo("No chunk size selected", "Please select a chunk size before starting.");
            return;
        }

        // Blank or missing preferences fall back to the small model and the auto language setting;
        // GPU use defaults to enabled when the preference is absent.
        String model = prefManager.getWhisperModel();
        if (model == null || model.isBlank()) {
            model = "small";
        }
        String language = prefManager.getLanguage();
        if (language == null || language.isBlank()) {
            language = "auto";
        }

        // Build the session config from preferences and licence.
        LicenseManager licence = LicenseManager.getInstance();
        // Both save flags are set to true, so a normal stop is expected to keep the recording and
        // transcript; only cancel or closing discards them.
        LiveTranscriptionConfig config = LiveTranscriptionConfig.builder()
                .baseChunkSeconds(chunkSeconds)
                .model(model)
                .language(language)
                .gpuEnabled(prefManager.getBoolean("gpu.enabled", true))
                .saveRecordingOnStop(true)
                .saveTranscriptOnStop(true)
                .isPro(licence.isPro())
                .build();

        Path outputDir;
        try {
            // A blank output directory falls back to the user's home folder.
            String outStr = prefManager.getOutputDirectory();
            if (outStr == null || outStr.isBlank()) {
                outStr = System.getProperty("user.home");
            }
            // Path.of throws on a malformed path string; the catch below turns that into an error
            // dialog and aborts the start.
            outputDir = Path.of(outStr);
        } catch (Exception e) {
            showError("Invalid output directory",
                    "The configured output directory is invalid:\n" + e.getMessage());
            return;
        }

        LiveTranscriptionSession newSession = new LiveTranscriptionSession(
                config, outputDir, selected, transcriptionService);
        // The listener is attached before start so events fired during startup also reach the
        // window.
        newSession.addListener(this::onSessionEvent);
        try {
            // Each failure type gets its own dialog and returns early, so the session field is
            // never set for a session that failed to start.
            newSession.start();
        } catch (IllegalStateException e) {
            showInfo("Cannot start live transcription", e.getMessage());
            return;
        } catch (java.io.IOException e) {
            showError("Could not start live transcription",
                    "Failed to create the session directory:\n" + e.getMessage());
            return;
        } catch (Exception e) {
            showError("Could not start live transcription",
                    "An unexpected error occurred:\n" + e.getMessage());
            LOGGER.error("Failed to start live session", e);
            return;
        }
        // The field is assigned only after start returns, so STATE_CHANGED events fired during
        // start still render as Idle until updateStateUi runs below.
        session = newSession;

        // The previous session's text, which stop leaves on screen, is cleared only once the new
        // session has started.
        committedArea.clear();
        provisionalArea.clear();
        updateStateUi();
    }

    private void onStopClicked() {
        LiveTranscriptionSession s = session;
        if (s == null) {
            return;
        }
        // Both buttons are disabled at once so a second click cannot start a parallel stop or
        // cancel while this one runs.
        stopButton.setDisable(true);
        cancelButton.setDisable(true);
        // stop can block, so it runs on a named worker thread to keep the FX thread responsive.
        Thread stopThread = new Thread(() -> {
            try {
                s.stop();
            } catch (Exception e) {
                LOGGER.error("Session stop failed", e);
                // The error dialog is posted to the FX thread because Alert must not be shown from
                // the worker thread.
                Platform.runLater(() -> showError("Stop failed",
                        "The session could not be stopped cleanly:\n" + e.getMessage()));
            } finally {
                // This runs in finally, so the session is cleared and the UI reset whether stop
                // succeeded or threw. A session started meanwhile is kept. The committed text is
                // not cleared here; after stop, the saved transcript stays on screen. Cancel
                // clears it.
                Platform.runLater(() -> {
                    if (session == s) {
                        session = null;
                    }
                    updateStateUi();
                });
            }
        }, "live-window-stop");
        stopThread.start();
    }

    private void onCancelClicked() {
        // The session is captured before the dialog so the worker below cancels the session that
        // was active when the button was pressed.
        LiveTranscriptionSession s = session;
        if (s == null) {
            return;
        }
        // The custom buttons replace the defaults; closing the dialog without choosing gives an
        // empty result, which counts as keep.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Cancel Live Transcription");
        confirm.setHeaderText("Discard the current session?");
        confirm.setContentText("The recording and transcript so far will be permanently "
                + "discarded. This cannot be undone.");
        ButtonType discard = new ButtonType("Discard", ButtonBar.ButtonData.OK_DONE);
        ButtonType keep = new ButtonType("Keep Recording", ButtonBar.ButtonData.CANCEL_CLOSE);
        confirm.getButtonTypes().setAll(discard, keep);
        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), stage.getScene());
        java.util.Optional<ButtonType> result = confirm.showAndWait();
        if (result.isEmpty() || result.get() != discard) {
            return;
        }
        // Buttons are disabled only after the user confirms; declining leaves the session and
        // controls untouched.
        stopButton.setDisable(true);
        cancelButton.setDisable(true);
        // Unlike stop, a failed cancel is only logged with no dialog, and the UI reset below runs
        // either way.
        Thread cancelThread = new Thread(() -> {
            try {
                s.cancel();
            } catch (Exception e) {
                LOGGER.error("Session cancel failed", e);
            } finally {
                Platform.runLater(() -> {
                    // If a new session started while the cancel ran, the newer session and its
                    // text are left alone.
                    if (session != s) {
                        return;
                    }
                    session = null;
                    committedArea.clear();
                    provisionalArea.clear();
                    updateStateUi();
                });
            }
        }, "live-window-cancel");
        cancelThread.start();
    }

    /**
     * Called when the user tries to close the window while a session is
     * running. Explicit warning: closing destroys recording and transcript.
     */
    private void confirmCloseWhileRunning() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Close Live Transcription");
        confirm.setHeaderText("A live session is currently running");
        confirm.setContentText("Closing this window will stop the session and "
                + "discard the current recording and transcript.\n\n"
                + "To save the recording and transcript instead, use "
                + "\"Stop and Save\" first.");
        ButtonType close = new ButtonType("Stop and Close", ButtonBar.ButtonData.OK_DONE);
        ButtonType keep = new ButtonType("Keep Recording", ButtonBar.ButtonData.CANCEL_CLOSE);
        confirm.getButtonTypes().setAll(close, keep);
        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), stage.getScene());
        java.util.Optional<ButtonType> result = confirm.showAndWait();
        if (result.isEmpty() || result.get() != close) {
            return; // keep running -- do not close
        }
        // Here cancel runs on the FX thread itself, so the window is unresponsive until it
        // returns. A failure is logged and the window closes anyway.
        LiveTranscriptionSession s = session;
        if (s != null) {
            try {
                s.cancel();
            } catch (Exception e) {
                LOGGER.error("Session cancel failed on close", e);
            }
        }
        // The field is cleared even when cancel threw, so nothing refers to the discarded session
        // after the stage closes.
        session = null;
        stage.close();
    }

    // ========== Session listener ==========

    private void onSessionEvent(LiveTranscriptionSession.SessionEvent event) {
        // Every branch defers its work to Platform.runLater, so the listener may be invoked from
        // any thread without touching controls directly.
        switch (event.kind) {
            // Handlers read the session field, not the event source, so events from a session that
            // is no longer current update the view of the current one or do nothing.
            case STATE_CHANGED -> Platform.runLater(this::updateStateUi);
            case CHUNK_TRANSCRIBED -> Platform.runLater(this::refreshTranscript);
            case CHUNK_FAILED -> Platform.runLater(() -> {
                if (event.detail != null) {
                    LOGGER.warn("Live chunk failed: {}", event.detail);
                }
                refreshTranscript();
            });
            // The detail string is shown as is after the Language prefix.
            case LANGUAGE_PINNED -> Platform.runLater(() ->
                    languageLabel.setText("Language: " + event.detail));
            // OUTPUT_SAVED and ERROR only log; neither changes any control.
            case OUTPUT_SAVED -> Platform.runLater(() -> {
                String path = event.detail;
                if (path != null) {
                    LOGGER.info("Live output saved: {}", path);
                }
            });
            case ERROR -> Platform.runLater(() -> {
                if (event.detail != null) {
                    LOGGER.error("Live session error: {}", event.detail);
                }
            });
            default -> {
                // other event kinds need no UI update
            }
        }
    }

    // ========== UI refresh ==========

    private void refreshTranscript() {
        LiveTranscriptionSession s = session;
        if (s == null) {
            return;
        }
        String committed = s.getCommittedTranscriptText();
        String provisional = s.getProvisionalTailText();

        // Text is replaced only when it changed, so identical refreshes do not reset the caret or
        // scroll position. The session getters must return non-null strings, since equals is
        // called on them.
        if (!committed.equals(committedArea.getText())) {
            committedArea.setText(committed);
            // Moving the caret to the end scrolls the committed area to the newest text; the
            // provisional area is not scrolled.
            committedArea.positionCaret(committedArea.getLength());
        }
        if (!provisional.equals(provisionalArea.getText())) {
            provisionalArea.setText(provisional);
        }

        // Stats are refreshed with each transcript update, so they change as chunks complete or
        // fail.
        updateStatsUi(s);
    }

    private void updateStatsUi(LiveTranscriptionSession s) {
        // Stats are built from a snapshot of getters on the same session object passed in, not
        // from the field.
        int queueDepth = s.getQueueDepth();
        int chunkSeconds = s.getCurrentChunkSeconds();
        double ringFill = s.getRingFillFraction();
        int spilled = s.getSpilledSequenceNumbers().size();
        int failed = s.getFailedChunks().size();

        StringBuilder sb = new StringBuilder();
        sb.append("Chunk: ").append(chunkSeconds).append("s");
        sb.append("   Queue: ").append(queueDepth);
        // The fraction is scaled and rounded to a whole percent. For example, chunk 5, queue 2,
        // fill 0.437, no spills and 1 failure gives "Chunk: 5s   Queue: 2   Buffer: 44%   Failed:
        // 1".
        sb.append("   Buffer: ").append(String.format("%.0f%%", ringFill * 100.0));
        // Spilled and Failed appear only when non-zero, keeping the line short in the normal case.
        if (spilled > 0) {
            sb.append("   Spilled: ").append(spilled);
        }
        if (failed > 0) {
            sb.append("   Failed: ").append(failed);
        }
        statsLabel.setText(sb.toString());
    }

    private void updateStateUi() {
        LiveTranscriptionSession s = session;
        LiveTranscriptionSession.SessionState state =
                (s == null) ? LiveTranscriptionSession.SessionState.IDLE : s.getState();
        String text;
        String color;
        // With no session the label shows Idle; any state not listed falls back to its enum name
        // in grey.
        switch (state) {
            case IDLE -> { text = "Idle"; color = "#666"; }
            case STARTING -> { text = "Starting…"; color = "#1976d2"; }
            case RUNNING -> { text = "🔴 Recording and transcribing"; color = "#c62828"; }
            case PAUSED -> { text = "Paused"; color = "#ed6c02"; }
            case STOPPING -> { text = "Stopping…"; color = "#1976d2"; }
            case STOPPED -> { text = "Stopped"; color = "#2e7d32"; }
            case CANCELLED -> { text = "Cancelled"; color = "#888"; }
            case FAILED -> { text = "Failed"; color = "#c62828"; }
            default -> { text = state.toString(); color = "#666"; }
        }
        stateLabel.setText(text);
        stateLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: " + color + ";");

        // STOPPING is not counted as running here, unlike isSessionActive. During a stop, Start is
        // enabled and Stop and Cancel are disabled.
        boolean running = state == LiveTranscriptionSession.SessionState.RUNNING
                || state == LiveTranscriptionSession.SessionState.STARTING
                || state == LiveTranscriptionSession.SessionState.PAUSED;
        // Start and the device combo also stay disabled whenever the device list is empty,
        // matching what populateDevices set.
        startButton.setDisable(running || deviceCombo.getItems().isEmpty());
        stopButton.setDisable(!running);
        cancelButton.setDisable(!running);
        deviceCombo.setDisable(running || deviceCombo.getItems().isEmpty());
        chunkSizeCombo.setDisable(running
                || !LicenseManager.getInstance().canChooseLiveChunkSize());

        // The transcript is pulled only in active states; after a stop or cancel it is left as the
        // handlers put it.
        if (running) {
            refreshTranscript();
        }
    }

    // ========== Alerts ==========

    private void showInfo(String header, String message) {
        // showAndWait blocks until dismissed, so this must run on the FX thread, as every caller
        // here does or arranges through runLater.
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.setTitle("Live Transcription");
        a.setHeaderText(header);
        a.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(a.getDialogPane(), stage.getScene());
        a.showAndWait();
    }

    private void showError(String header, String message) {
        // Same as showInfo but with the error icon; the stop worker reaches it only through
        // Platform.runLater.
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle("Live Transcription");
        a.setHeaderText(header);
        a.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(a.getDialogPane(), stage.getScene());
        a.showAndWait();
    }
}
