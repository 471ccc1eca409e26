/*
 * Drives the Studio window end to end for batch processing. Each GUI test clears the queue and
 * applies a TranscriptionConfig on the FX thread through queue, then fires the process button with
 * Platform.runLater. It then polls through waitFor until finished sees the button back at "Start"
 * and the row marked ✅ or ❌. Dialogs and report windows are found by scanning Window.getWindows on
 * the FX thread. Two tests skip the UI and exercise MemoryAwareAdmissionController and
 * TelemetryRecord directly. The whisperx system property is set once before any test here builds a
 * Studio.
 */
package audiomanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.core.FileTimingReport;
import audiomanager.core.GpuConfig;
import audiomanager.core.GpuModelAdvisory;
import audiomanager.core.MemoryAwareAdmissionController;
import audiomanager.core.TelemetryRecord;
import audiomanager.model.BatchFileItem;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3/J4/J25: Start Processing runs the queue through Studio's own wiring. */
class BatchProcessingTest {

    @BeforeAll
    static void useStandInWhisperX() {
        // The path is made absolute because a relative File resolves against the working
        // directory, and the property holds for the whole JVM.
        System.setProperty("audiomanager.whisperx", new File("stubs/whisperx").getAbsolutePath());
    }

    @Test
    void startProcessingTranscribesSpeechAndReportsIt() throws Exception {
        Studio studio = TestSupport.studio();
        Path dir = Files.createTempDirectory(Path.of("target"), "batch");
        File wav = TestSupport.speech(dir, "speech.wav", "Hello world. The weather is nice today.");
        // The reset comes before queueing because the test goes on to wait for the "Slow model"
        // advice dialog and answer it.
        GpuModelAdvisory.reset();
        queue(studio, TranscriptionConfig.builder().model("base").outputFormat("json").build(), wav);

        // The click goes through runLater rather than onFx, so the test thread is not held while
        // the click handler shows the advice dialog.
        Platform.runLater(() -> processButton(studio).fire());
        // J25: no GPU here, so the advice comes up; take the tiny model
        DialogPane advice = waitFor(() -> dialogPane("Slow model"));
        TestSupport.onFx(() -> {
            // The button type is found by its text because no ButtonType constant for it is at
            // hand here.
            ButtonType tiny = advice.getButtonTypes().stream()
                    .filter(b -> b.getText().equals("Switch to tiny")).findFirst().orElseThrow();
            ((Button) advice.lookupButton(tiny)).fire();
            return null;
        });
        BatchFileItem row = studio.getBatchFiles().get(0);
        // The ternary turns false into null, because waitFor only returns on a non-null value; the
        // call polls for up to 180 seconds.
        waitFor(() -> finished(studio, row) ? true : null);

        assertEquals("✅ Completed", row.getStatus());
        // Choosing "Switch to tiny" in the dialog is expected to persist as the preferred model,
        // not just change this run.
        assertEquals("tiny", studio.getPreferences().getWhisperModel());
        TranscriptionResult result = TestSupport.onFx(() -> studio.getFinishedResults().get(wav));
        assertFalse(result.getText().isBlank());
        // The output sits next to the input, named after the wav with the json extension; the
        // first word of the first segment must have an end after its start.
        JsonObject json = JsonParser.parseString(Files.readString(dir.resolve("speech.json"))).getAsJsonObject();
        JsonObject firstWord = json.getAsJsonArray("segments").get(0).getAsJsonObject()
                .getAsJsonArray("words").get(0).getAsJsonObject();
        assertTrue(firstWord.get("end").getAsDouble() > firstWord.get("start").getAsDouble());

        // J4: the performance report lists the file with its stage times
        Platform.runLater(() -> menuItem(studio, "Performance Report...").fire());
        // reportTable only matches a showing stage titled "Performance Report", so this waits
        // until the window is actually open.
        TableView<?> table = waitFor(() -> reportTable());
        TestSupport.onFx(() -> {
            assertEquals(1, table.getItems().size());
            FileTimingReport report = (FileTimingReport) table.getItems().get(0);
            assertEquals("speech.wav", report.getFileName());
            assertTrue(report.getStageMillis("transcription_wall_clock") > 0);
            assertTrue(report.getStageMillis("preprocessing") > 0);
            ((Stage) table.getScene().getWindow()).close();
            return null;
        });
    }

    @Test
    void translationPluginWritesTheTranslatedTranscript() throws Exception {
        Studio studio = TestSupport.studio();
        Path dir = Files.createTempDirectory(Path.of("target"), "batch");
        File wav = TestSupport.speech(dir, "talk.wav", "Hello world. This is a test.");
        // The translation endpoint preference points at the URL from TestSupport.stubServerUrl, so
        // translation needs no outside service.
        studio.getPreferences().putString("batch.translation.endpoint", TestSupport.stubServerUrl());
        queue(studio, TranscriptionConfig.builder().model("tiny").outputFormat("txt")
                .translationEnabled(true).translationTargetLanguage("es").build(), wav);

        Platform.runLater(() -> processButton(studio).fire());
        BatchFileItem row = studio.getBatchFiles().get(0);
        waitFor(() -> finished(studio, row) ? true : null);

        assertEquals("✅ Completed", row.getStatus());
        TranscriptionResult result = TestSupport.onFx(() -> studio.getFinishedResults().get(wav));
        // After translation the result carries the target language "es", and the txt file must
        // hold that same text, compared trimmed.
        assertEquals("es", result.getLanguage());
        assertEquals(result.getText().trim(), Files.readString(dir.resolve("talk.txt")).trim());
    }

    @Test
    void unreadableFileFailsWithAMessage() throws Exception {
        Studio studio = TestSupport.studio();
        Path dir = Files.createTempDirectory(Path.of("target"), "batch");
        File broken = dir.resolve("broken.wav").toFile();
        // The file has a .wav name but plain text content, so the conversion step fails on it.
        Files.writeString(broken.toPath(), "this is not audio");
        queue(studio, TranscriptionConfig.builder().model("tiny").outputFormat("txt").build(), broken);

        Platform.runLater(() -> processButton(studio).fire());
        BatchFileItem row = studio.getBatchFiles().get(0);
        waitFor(() -> finished(studio, row) ? true : null);

        // Passing the status as the message shows the actual text if the prefix check fails.
        assertTrue(row.getStatus().startsWith("❌ broken.wav could not be converted"), row.getStatus());
        assertFalse(Files.exists(dir.resolve("broken.txt")));
        assertFalse(TestSupport.onFx(() -> studio.getFinishedResults().containsKey(broken)));
    }

    @Test
    void fileBeyondTheMemoryBudgetLeavesAdmissionOpenForTheNext() {
        MemoryAwareAdmissionController admission = new MemoryAwareAdmissionController(GpuConfig.getInstance());
        BatchFileItem huge = new BatchFileItem(new File("huge.wav"));
        // 5,000,000 seconds is far beyond the budget and is refused; the 60-second file is then
        // admitted, so a refusal does not block the files after it.
        huge.setTotalAudioDurationSeconds(5_000_000);
        BatchFileItem talk = new BatchFileItem(new File("talk.wav"));
        talk.setTotalAudioDurationSeconds(60);
        assertFalse(admission.tryAdmit(huge, "tiny", false));
        assertTrue(admission.tryAdmit(talk, "tiny", false));
    }

    @Test
    void telemetryRowKeepsItsColumnsWhereTheDecimalSignIsAComma() {
        Locale before = Locale.getDefault();
        try {
            // Under the German locale 73.46 would format as "73,46" if the default locale were
            // used, adding a column; the column counts of header and row must match.
            Locale.setDefault(Locale.GERMANY);
            String row = new TelemetryRecord.Builder().systemMemoryPct(73.46).reasonCode("ADMISSION_PAUSED").build().toCsv();
            // The -1 limit keeps trailing empty fields, so columns left empty at the end still
            // count.
            assertEquals(TelemetryRecord.getCsvHeader().split(",").length, row.split(",", -1).length, row);
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * The queue is cleared, the config is applied with an empty second argument, and then the file
     * is added, all in one FX-thread call; the add result is returned but unused.
     */
    private static void queue(Studio studio, TranscriptionConfig config, File file) throws Exception {
        TestSupport.onFx(() -> {
            studio.getBatchFiles().clear();
            studio.applyConfiguration(config, "");
            return studio.addFilesToQueue(List.of(file));
        });
    }

    private static Button processButton(Studio studio) {
        return (Button) studio.getPrimaryStage().getScene().lookup("#processButton");
    }

    private static MenuItem menuItem(Studio studio, String text) {
        MenuBar bar = (MenuBar) studio.getPrimaryStage().getScene().lookup(".menu-bar");
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    private static boolean finished(Studio studio, BatchFileItem row) throws Exception {
        // Both must hold: the button text back to "Start" and a final ✅ or ❌ status, so a status
        // set before the run winds down does not end the wait early.
        return TestSupport.onFx(() -> processButton(studio).getText().contains("Start")
                && (row.getStatus().startsWith("✅") || row.getStatus().startsWith("❌")));
    }

    private static DialogPane dialogPane(String header) throws Exception {
        // Returns null when no matching dialog is open, so waitFor keeps polling; a pane with no
        // header text is skipped.
        return TestSupport.onFx(() -> Window.getWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(p -> p.getHeaderText() != null && p.getHeaderText().contains(header))
                .findFirst().orElse(null));
    }

    private static TableView<?> reportTable() throws Exception {
        return TestSupport.onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "Performance Report".equals(s.getTitle()) && w.isShowing())
                .map(w -> (TableView<?>) w.getScene().getRoot().lookup(".table-view"))
                .findFirst().orElse(null));
    }

    /**
     * Polls every 200 ms with a 180-second deadline; an exception from the probe ends the wait at
     * once, and an AssertionError is thrown on timeout.
     */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        long deadline = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < deadline) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("timed out");
    }
}
