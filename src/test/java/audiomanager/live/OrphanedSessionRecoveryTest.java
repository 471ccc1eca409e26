/*
 * Starts a live session on a stub microphone fed with generated speech, then scans for orphaned
 * sessions while it is still running, as after a crash. The entry for this session's folder must
 * report a start time between the moment before start() and the session's own recorded start, and
 * a summary that opens with today's date. The session is cancelled in finally.
 */
package audiomanager.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import audiomanager.TestSupport;
import audiomanager.core.WhisperXTranscriptionService;

/** A session folder left behind is offered with the time its session started. */
class OrphanedSessionRecoveryTest {

    @Test
    void leftSessionFolderShowsItsStartTime() throws Exception {
        Path dir = Path.of("target", "orphan-test");
        // The stub microphone reads this file, so the property must be set before the devices are
        // listed.
        System.setProperty("audiomanager.stub.mic",
                TestSupport.speech(dir, "mic.wav", "hello").getAbsolutePath());
        var mic = LiveAudioCapture.listCaptureDevices().stream()
                .filter(d -> d.getName().startsWith("Stub Microphone")).findFirst().orElseThrow();
        LiveTranscriptionSession session = new LiveTranscriptionSession(LiveTranscriptionConfig.builder().build(),
                Files.createDirectories(dir), mic, new WhisperXTranscriptionService());
        long before = System.currentTimeMillis();
        session.start();
        try {
            // As after a crash: the folder is there while the session has not ended.
            OrphanedSessionRecovery.OrphanedSession orphan = OrphanedSessionRecovery.scan(0).stream()
                    .filter(o -> o.getDirectory().equals(session.getSessionDirectory())).findFirst().orElseThrow();
            // The lower bound is taken just before start() and the upper bound is the session's
            // own start time.
            assertTrue(orphan.getStartedAtMs() >= before && orphan.getStartedAtMs() <= session.getStartedAtMs(),
                    orphan.getStartedAtMs() + " not within " + before + ".." + session.getStartedAtMs());
            assertTrue(orphan.getSummary().startsWith("Session started: " + LocalDate.now()), orphan.getSummary());
        } finally {
            session.cancel();
        }
    }
}
