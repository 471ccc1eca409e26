package audiomanager.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.Test;

import audiomanager.TestSupport;
import audiomanager.core.AudioProcessor;
import audiomanager.core.WhisperXTranscriptionService;
import audiomanager.exceptions.TranscriptionException;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;

/** A live session on the stand-in microphone, from Start to the saved transcript and recording. */
class LiveTranscriptionSessionTest {

    private static final Path DIR = Path.of("target", "live-test");

    private static Mixer.Info stubMicrophone(File wav) {
        System.setProperty("audiomanager.stub.mic", wav.getAbsolutePath());
        List<Mixer.Info> devices = LiveAudioCapture.listCaptureDevices();
        return devices.stream().filter(d -> d.getName().startsWith("Stub Microphone")).findFirst().orElseThrow();
    }

    private static double seconds(File wav) throws Exception {
        try (var in = AudioSystem.getAudioInputStream(wav)) {
            return in.getFrameLength() / in.getFormat().getFrameRate();
        }
    }

    private static String[] words(String text) {
        return text.trim().split("\\s+");
    }

    @Test
    void sessionTranscribesEveryChunkAndSavesTheWholeRecording() throws Exception {
        System.setProperty("audiomanager.alignment.url", TestSupport.stubServerUrl() + "/alignment/model.pth");
        File speech = TestSupport.speech(DIR, "mic.wav", "The weather today is bright and clear. We walked "
                + "along the river to the old mill and watched the boats go by. In the afternoon we read "
                + "books in the garden with our friends.");
        Path out = Files.createDirectories(DIR.resolve("out"));
        // What each chunk was sent with and what came back.
        List<String> languages = new CopyOnWriteArrayList<>();
        List<TranscriptionResult> results = new CopyOnWriteArrayList<>();
        WhisperXTranscriptionService service = new WhisperXTranscriptionService() {
            @Override
            public TranscriptionResult transcribe(String audio, TranscriptionConfig config,
                    AudioProcessor.ProgressCallback progress, double weight)
                    throws TranscriptionException, InterruptedException {
                languages.add(config.getLanguage());
                TranscriptionResult result = super.transcribe(audio, config, progress, weight);
                results.add(result);
                return result;
            }
        };
        // A Free session: 10 s chunks with 3 s overlap, the language detected.
        LiveTranscriptionConfig config = LiveTranscriptionConfig.builder().isPro(false).build();
        LiveTranscriptionSession session = new LiveTranscriptionSession(config, out, stubMicrophone(speech), service);

        session.start();
        Path sessionDir = session.getSessionDirectory();
        long started = System.nanoTime();
        Thread.sleep((long) (seconds(speech) * 1000) + 300);
        double captured = (System.nanoTime() - started) / 1e9;
        session.stop();

        assertEquals(LiveTranscriptionSession.SessionState.STOPPED, session.getState());
        assertTrue(session.getFailedChunks().isEmpty(), session.getFailedChunks().toString());
        // A whole chunk and the audio after it, the second sent with the language the first found.
        assertEquals(List.of("auto", results.get(0).getLanguage()), languages);
        String[] first = words(results.get(0).getText());
        String[] last = words(results.get(1).getText());
        String text = Files.readString(out.resolve("live_" + session.getStartedAtMs() + ".txt")).trim();
        String[] saved = words(text);
        assertTrue(first.length >= 3 && last.length >= 1, "no speech recognised");
        assertEquals(first[0], saved[0], text);
        assertEquals(last[last.length - 1], saved[saved.length - 1], text);
        assertTrue(saved.length > first.length / 2 + last.length / 2, text);

        File recording = out.resolve("live_" + session.getStartedAtMs() + ".wav").toFile();
        assertEquals(captured, seconds(recording), 0.5);
        assertFalse(Files.exists(sessionDir), "session folder left behind");
    }
}
