package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import audiomanager.TestSupport;
import audiomanager.util.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cloud sync between two computers of one user, each a home folder, through the stand-in server. */
class CloudSyncManagerTest {

    @TempDir
    Path tmp;

    @Test
    void projectAndSettingMadeOnOneHomeArriveOnTheOther() throws Exception {
        String url = TestSupport.stubServerUrl();
        String token = "token-" + UUID.randomUUID();
        String home = System.getProperty("user.home");
        try {
            System.setProperty("user.home", tmp.resolve("first").toString());
            File audio = Files.writeString(tmp.resolve("talk.wav"), "x").toFile();
            String id = new ProjectManager().createProject("Interviews", "made on the first", List.of(audio)).id;
            new PreferenceManager(CloudSyncManagerTest.class).putString("whisper.model", "large-v3");
            sync(url, token);

            System.setProperty("user.home", tmp.resolve("second").toString());
            new ProjectManager().createProject("Local", "made on the second", List.of(audio));
            sync(url, token);

            // Listed in the index ProjectManager loads at start, in the shape it reads
            ProjectManager.Project arrived = new ProjectManager().getAllProjects().stream()
                    .filter(p -> p.id.equals(id)).findFirst().orElseThrow();
            assertEquals("Interviews", arrived.name);
            assertEquals(audio.getAbsolutePath(), arrived.files.get(0).path);
            assertEquals("large-v3", new PreferenceManager(CloudSyncManagerTest.class).getString("whisper.model", null));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /** Enables sync for the same user in the current home and waits for the sync that starts. */
    private static void sync(String url, String token) throws Exception {
        CloudSyncManager manager = new CloudSyncManager();
        CompletableFuture<Void> done = new CompletableFuture<>();
        manager.setOnSyncComplete(() -> done.complete(null));
        manager.setOnError(done::completeExceptionally);
        manager.enableSync(url, token, "user-1");
        done.get(30, TimeUnit.SECONDS);
        manager.shutdown();
    }
}
