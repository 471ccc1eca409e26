/*
 * Tests the Live Transcription window end to end, first by opening it from the Tools menu and then
 * by building it directly. Each test points the audiomanager.whisperx property at a small shell
 * wrapper around stubs/whisperx, starts a session on the Stub Microphone device, stops it, and
 * polls the window's labels and buttons until it settles. The first test reads what the wrapper
 * logged for each chunk and compares it with the saved transcript and recording. The second reads
 * the window's private session field to watch an old session finish while a new one runs. Both
 * tests change system properties and preferences and put them back in finally blocks.
 */
package audiomanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioSystem;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import audiomanager.Studio;
import audiomanager.TestSupport;
import audiomanager.core.WhisperXTranscriptionService;
import audiomanager.live.LiveTranscriptionSession;
import audiomanager.live.OrphanedSessionRecovery;
import audiomanager.util.PreferenceManager;

/** J7: Tools > Live Transcription on the stand-in microphone, from Start to the saved transcript and recording. */
class LiveTranscriptionWindowTest {

    /**
     * Duration is frame count over frame rate, so 441000 frames at 44100 frames per second gives
     * 10.0 seconds.
     */
    private static double seconds(File wav) throws Exception {
        try (var in = AudioSystem.getAudioInputStream(wav)) {
            return in.getFrameLength() / in.getFormat().getFrameRate();
        }
    }

    /**
     * Casts every node with the label style class to Label and requires an exact text match.
     */
    private static boolean showsLabel(Stage stage, String text) {
        return stage.getScene().getRoot().lookupAll(".label").stream().anyMatch(l -> text.equals(((Label) l).getText()));
    }

    /**
     * Returns the first button whose text matches exactly, and throws NoSuchElementException when
     * none does.
     */
    private static Button button(Stage stage, String text) {
        return stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    /**
     * Lists the entries directly under the live-session root, or an empty set when the root
     * doesn't exist yet. The test compares this set before and after a session.
     */
    private static Set<Path> sessionFolders() throws Exception {
        Path root = OrphanedSessionRecovery.getLiveRoot();
        if (!Files.isDirectory(root)) {
            return Set.of();
        }
        try (Stream<Path> dirs = Files.list(root)) {
            return dirs.collect(Collectors.toSet());
        }
    }

    /**
     * Splits on runs of whitespace after trimming. Blank text gives a one-element array holding an
     * empty string.
     */
    private static String[] words(String text) {
        return text.trim().split("\\s+");
    }

    @Test
    void liveSessionShowsTheSpeechAndSavesItWhole() throws Exception {
        Path dir = Path.of("target", "live-window-test").toAbsolutePath();
        Path out = dir.resolve("out");
        // The output folder is emptied so the live_*.txt search further down can only find this
        // run's transcript. Only its top-level files are deleted.
        Files.createDirectories(out);
        try (Stream<Path> old = Files.list(out)) {
            old.forEach(p -> p.toFile().delete());
        }
        File speech = TestSupport.speech(dir, "mic.wav", "The weather today is bright and clear. We walked "
                + "along the river to the old mill and watched the boats go by. In the afternoon we read "
                + "books in the garden with our friends.");
        // The test expects the device named Stub Microphone to read its audio from this spoken
        // WAV.
        System.setProperty("audiomanager.stub.mic", speech.getAbsolutePath());
        // Word timestamps need the alignment model, downloaded from the stand-in server.
        System.setProperty("audiomanager.alignment.url", TestSupport.stubServerUrl() + "/alignment/model.pth");
        // A wrapper around the stand-in WhisperX records each chunk's arguments and transcript.
        Path runs = dir.resolve("runs.log");
        Path results = dir.resolve("results.log");
        Files.deleteIfExists(runs);
        Files.deleteIfExists(results);
        Path wrapper = dir.resolve("whisperx");
        // The script appends its arguments as one line to runs.log and runs stubs/whisperx with
        // the same arguments. It then finds the value after --output_dir and appends that folder's
        // JSON with newlines removed, so results.log gets one JSON object per chunk. It exits with
        // the stub's return code.
        Files.writeString(wrapper, "#!/bin/sh\necho \"$@\" >> " + runs + "\n"
                + new File("stubs/whisperx").getAbsolutePath() + " \"$@\"\nrc=$?\nprev=\n"
                + "for a in \"$@\"; do if [ \"$prev\" = --output_dir ]; then cat \"$a\"/*.json | tr -d '\\n' >> "
                + results + "; echo >> " + results + "; fi; prev=$a; done\nexit $rc\n");
        wrapper.toFile().setExecutable(true);
        // The previous value is kept so the finally block can restore it.
        String whisperx = System.getProperty("audiomanager.whisperx");
        System.setProperty("audiomanager.whisperx", wrapper.toString());

        Studio studio = TestSupport.studio();
        PreferenceManager prefs = studio.getPreferences();
        String outputBefore = prefs.getOutputDirectory();
        String languageBefore = prefs.getLanguage();
        Set<Path> foldersBefore = sessionFolders();
        // A one-element array lets the lambda hand the window to the finally block, so the window
        // is closed even when a later step fails.
        Stage[] shown = new Stage[1];
        try {
            prefs.setOutputDirectory(out.toString());
            prefs.setLanguage("auto");
            // Fires the menu item on the FX thread, then picks the showing Stage whose title is
            // Live Transcription.
            Stage window = shown[0] = TestSupport.onFx(() -> {
                MenuBar bar = (MenuBar) studio.getPrimaryStage().getScene().getRoot().lookup(".menu-bar");
                bar.getMenus().stream().filter(m -> m.getText().equals("Tools")).findFirst().orElseThrow()
                        .getItems().stream().filter(i -> "Live Transcription...".equals(i.getText()))
                        .findFirst().orElseThrow().fire();
                return (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s
                        && "Live Transcription".equals(s.getTitle()) && s.isShowing()).findFirst().orElseThrow();
            });
            long started = System.nanoTime();
            TestSupport.onFx(() -> {
                // Free: 10 s chunks, not to be chosen.
                ComboBox<?> chunkSize = (ComboBox<?>) window.getScene().getRoot().lookupAll(".combo-box").iterator().next();
                assertEquals(10, chunkSize.getValue());
                assertTrue(chunkSize.isDisabled());
                @SuppressWarnings("unchecked")
                ComboBox<String> device = (ComboBox<String>) new ArrayList<>(window.getScene().getRoot()
                        .lookupAll(".combo-box")).get(1);
                device.getSelectionModel().select(device.getItems().stream()
                        .filter(d -> d.startsWith("Stub Microphone")).findFirst().orElseThrow());
                button(window, "▶ Start").fire();
                return null;
            });
            // Waits for the whole speech plus 300 ms. The time is measured from before Start was
            // pressed, so captured includes the FX hand-off.
            Thread.sleep((long) (seconds(speech) * 1000) + 300);
            double captured = (System.nanoTime() - started) / 1e9;
            TestSupport.onFx(() -> {
                button(window, "⏹ Stop and Save").fire();
                return null;
            });
            // Stop drains the queued chunks and saves, then the window is idle again.
            for (int i = 0; i < 300 && !TestSupport.onFx(() -> showsLabel(window, "Idle")); i++) {
                Thread.sleep(200);
            }
            assertTrue(TestSupport.onFx(() -> showsLabel(window, "Idle")), "still stopping");

            // A whole chunk and the audio after it, the second sent with the language the first found.
            List<String> args = Files.readAllLines(runs);
            // Each wrapper run adds one line, so two lines mean one full chunk and one shorter
            // remainder.
            assertEquals(2, args.size(), args.toString());
            assertTrue(!args.get(0).contains("--language") && args.get(1).contains("--language en"), args.toString());
            List<String[]> chunkWords = new ArrayList<>();
            for (String json : Files.readAllLines(results)) {
                StringBuilder text = new StringBuilder();
                // Joins the text of every segment with spaces before splitting it into words, so
                // each entry holds one chunk's words.
                for (JsonElement s : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("segments")) {
                    text.append(' ').append(s.getAsJsonObject().get("text").getAsString());
                }
                chunkWords.add(words(text.toString()));
            }
            String[] first = chunkWords.get(0);
            String[] last = chunkWords.get(1);
            assertTrue(first.length >= 3 && last.length >= 1, "no speech recognised");

            File[] saved = out.toFile().listFiles();
            File transcript = Stream.of(saved).filter(f -> f.getName().matches("live_\\d+\\.txt")).findFirst().orElseThrow();
            File recording = new File(out.toFile(), transcript.getName().replace(".txt", ".wav"));
            String[] text = words(Files.readString(transcript.toPath()));
            String all = String.join(" ", text);
            // The saved transcript must begin with the first chunk's first word and end with the
            // last chunk's last word.
            assertEquals(first[0], text[0], all);
            assertEquals(last[last.length - 1], text[text.length - 1], all);
            // Requires more words than half of each chunk combined. For example, chunks of 20 and
            // 6 words need more than 13 words.
            assertTrue(text.length > first.length / 2 + last.length / 2, all);
            // The recording's length must be within half a second of the measured capture time.
            assertEquals(captured, seconds(recording), 0.5);
            // Stopped cleanly: no folder left for the orphan dialog.
            assertEquals(foldersBefore, sessionFolders());
        } finally {
            if (shown[0] != null) {
                TestSupport.onFx(() -> {
                    shown[0].close();
                    return null;
                });
            }
            // The preferences are shared with other tests, so they are restored even when an
            // assertion fails.
            prefs.setOutputDirectory(outputBefore);
            prefs.setLanguage(languageBefore);
            System.setProperty("audiomanager.whisperx", whisperx);
        }
    }

    @Test
    void aSessionStartedWhileTheLastOneStopsKeepsItsControls() throws Exception {
        Path dir = Path.of("target", "live-restart-test").toAbsolutePath();
        Files.createDirectories(dir);
        System.setProperty("audiomanager.stub.mic", TestSupport.speech(dir, "mic.wav", "one two three four").getAbsolutePath());
        System.setProperty("audiomanager.alignment.url", TestSupport.stubServerUrl() + "/alignment/model.pth");
        // Each chunk takes three seconds, so the first stop is still draining when Start is pressed again.
        Path wrapper = dir.resolve("whisperx");
        // The wrapper sleeps 3 seconds and then execs the stub, so a chunk is still being
        // transcribed when the session is stopped.
        Files.writeString(wrapper, "#!/bin/sh\nsleep 3\nexec " + new File("stubs/whisperx").getAbsolutePath() + " \"$@\"\n");
        wrapper.toFile().setExecutable(true);
        String whisperx = System.getProperty("audiomanager.whisperx");
        System.setProperty("audiomanager.whisperx", wrapper.toString());
        PreferenceManager prefs = TestSupport.studio().getPreferences();
        String outputBefore = prefs.getOutputDirectory();
        prefs.setOutputDirectory(dir.toString());
        // Reflection reads the window's private session field to tell the two sessions apart.
        Field session = LiveTranscriptionWindow.class.getDeclaredField("session");
        session.setAccessible(true);
        LiveTranscriptionWindow window = TestSupport.onFx(() -> {
            // Built directly, with null for the first and last constructor arguments, instead of
            // through the main window's menu.
            LiveTranscriptionWindow w = new LiveTranscriptionWindow(null, prefs, new WhisperXTranscriptionService(), null);
            w.show();
            return w;
        });
        Stage stage = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s
                && "Live Transcription".equals(s.getTitle()) && s.isShowing()).findFirst().orElseThrow();
        LiveTranscriptionSession second = null;
        try {
            TestSupport.onFx(() -> {
                button(stage, "▶ Start").fire();
                return null;
            });
            // Records for 1.5 seconds, less than one chunk, so Stop has a pending chunk to drain.
            Thread.sleep(1500);
            LiveTranscriptionSession first = (LiveTranscriptionSession) session.get(window);
            TestSupport.onFx(() -> {
                button(stage, "⏹ Stop and Save").fire();
                return null;
            });
            // Waits at most 50 × 100 ms for Start to be enabled again after Stop.
            for (int i = 0; i < 50 && TestSupport.onFx(() -> button(stage, "▶ Start").isDisabled()); i++) {
                Thread.sleep(100);
            }
            second = TestSupport.onFx(() -> {
                button(stage, "▶ Start").fire();
                return (LiveTranscriptionSession) session.get(window);
            });
            // Start must create a new session object while the first one is still STOPPING.
            assertTrue(second != first && first.getState() == LiveTranscriptionSession.SessionState.STOPPING);
            // Waits at most 30 seconds for the first session to reach STOPPED, then 500 ms more so
            // any UI updates from its stop can arrive.
            for (int i = 0; i < 300 && first.getState() != LiveTranscriptionSession.SessionState.STOPPED; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            // The first stop's late reset leaves the running second session in the window's hands.
            assertTrue(TestSupport.onFx(() -> showsLabel(stage, "🔴 Recording and transcribing")
                    && !button(stage, "⏹ Stop and Save").isDisabled()));
        } finally {
            if (second != null) {
                // Cancelling the second session keeps it from recording into later tests.
                second.cancel();
            }
            TestSupport.onFx(() -> {
                stage.close();
                return null;
            });
            prefs.setOutputDirectory(outputBefore);
            System.setProperty("audiomanager.whisperx", whisperx);
        }
    }
}
