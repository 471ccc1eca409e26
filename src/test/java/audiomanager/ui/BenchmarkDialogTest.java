package audiomanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.TestSupport;
import audiomanager.core.GpuConfig;
import audiomanager.core.WhisperXTranscriptionService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The benchmark run over a generated speech file, with its parallel levels. */
class BenchmarkDialogTest {

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    void parallelLevelsRunTheirTranscriptionsAtOnce() throws Exception {
        Path dir = Files.createTempDirectory("bench");
        File speech = TestSupport.speech(dir, "speech.wav", "hello world this is a benchmark");
        // A wrapper around the stand-in records when each transcription starts and ends, and
        // waits a second first, so that a level's files waiting side by side show its speedup.
        Path log = dir.resolve("runs.log");
        Path wrapper = dir.resolve("whisperx");
        Files.writeString(wrapper, "#!/bin/sh\necho start >> " + log + "\nsleep 1\n"
                + new File("stubs/whisperx").getAbsolutePath() + " \"$@\"\nrc=$?\necho end >> " + log + "\nexit $rc\n");
        wrapper.toFile().setExecutable(true);
        String before = System.getProperty("audiomanager.whisperx");
        System.setProperty("audiomanager.whisperx", wrapper.toString());
        try {
            // Opened as Tools > Benchmark opens it, at a normal size.
            BenchmarkDialog dialog = TestSupport.onFx(() -> {
                BenchmarkDialog d = new BenchmarkDialog(new WhisperXTranscriptionService(), GpuConfig.getInstance());
                d.show();
                return d;
            });
            assertTrue(TestSupport.onFx(() -> ((Stage) field(dialog, "stage")).getWidth()) < 2000);
            Field file = BenchmarkDialog.class.getDeclaredField("testFile");
            file.setAccessible(true);
            file.set(dialog, speech);
            TestSupport.onFx(() -> {
                ((ComboBox<String>) field(dialog, "modelComboBox")).setValue("small");
                ((Button) field(dialog, "runButton")).fire();
                return null;
            });
            AtomicBoolean running = (AtomicBoolean) field(dialog, "running");
            for (int i = 0; i < 600 && running.get(); i++) {
                Thread.sleep(200);
            }
            List<?> results = (List<?>) field(dialog, "results");
            assertEquals(3, results.size());
            // The x4 level runs four transcriptions side by side: four starts before an end.
            List<String> runs = Files.readAllLines(log);
            assertEquals(14, runs.size());
            assertEquals(List.of("start", "start", "start", "start"), runs.subList(6, 10));
            String text = TestSupport.onFx(() -> ((javafx.scene.control.TextArea) field(dialog, "resultsArea")).getText());
            assertTrue(text.contains("small"), text);
            // x4 transcribes four files: its words count all four, and its speedup is its
            // throughput against x1, so four files waiting side by side print well above 1.0x.
            assertEquals(4 * (int) field(results.get(0), "wordCount"), (int) field(results.get(2), "wordCount"));
            java.util.regex.Matcher x4 = java.util.regex.Pattern.compile("x4: ([0-9.]+)x").matcher(text);
            assertTrue(x4.find(), text);
            assertTrue(Double.parseDouble(x4.group(1)) > 1.5, text);
            TestSupport.onFx(() -> {
                dialog.close();
                return null;
            });
        } finally {
            System.setProperty("audiomanager.whisperx", before);
        }
    }
}
