/*
 * Points user.home at a temporary folder and the alignment download URL at the stub server. It
 * then checks that a second ensureModelAvailable call, made while the first download is still
 * running, does not finish early and resolves to the same path once the whole file is written. The
 * progress callback runs inside the download, so sleeping there holds the download part-way
 * through.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import audiomanager.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The alignment model download from the stand-in server, with a second caller asking meanwhile. */
class AlignmentModelManagerTest {

    @TempDir
    Path home;

    @Test
    void callerDuringTheDownloadGetsTheWholeModel() throws Exception {
        // Both properties are saved so the finally block can put them back, because other tests in
        // the same JVM also read user.home.
        String savedHome = System.getProperty("user.home");
        String savedUrl = System.getProperty("audiomanager.alignment.url");
        System.setProperty("user.home", home.toString());
        System.setProperty("audiomanager.alignment.url", TestSupport.stubServerUrl() + "/alignment/model.pth");
        try {
            AlignmentModelManager manager = new AlignmentModelManager(new ModelManager());
            AtomicReference<CompletableFuture<Path>> second = new AtomicReference<>();
            // A one-element array is used because the lambda can only capture effectively final
            // locals but still has to record a result.
            boolean[] secondDoneEarly = new boolean[1];
            // Between 0.8 and 0.9 more than 300 MB of the 360 MB are written; the download then
            // pauses while a second caller asks for the model
            Path model = manager.ensureModelAvailable(p -> {
                // The second.get() == null check makes the second request happen at most once,
                // even though progress is reported many times within that range.
                if (p > 0.8 && p < 0.9 && second.get() == null) {
                    second.set(manager.ensureModelAvailable(null));
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    secondDoneEarly[0] = second.get().isDone();
                }
            }).get(120, TimeUnit.SECONDS);

            assertFalse(secondDoneEarly[0], "the second caller got the model while it was written");
            assertEquals(model, second.get().get(30, TimeUnit.SECONDS));
            assertEquals(360_000_000L, Files.size(model));
        } finally {
            System.setProperty("user.home", savedHome);
            if (savedUrl == null) {
                System.clearProperty("audiomanager.alignment.url");
            } else {
                System.setProperty("audiomanager.alignment.url", savedUrl);
            }
        }
    }
}
