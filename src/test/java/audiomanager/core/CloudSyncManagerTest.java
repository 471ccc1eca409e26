/*
 * Exercises CloudSyncManager by switching user.home between folders, so each folder acts as one
 * computer with its own projects, preferences and sync settings. The first test pushes a project
 * and a preference from one home through the stub server, then checks that a new manager in the
 * other home pulls them in. The second test answers with a bare local HTTP server and checks that
 * a sync queue file left on disk is uploaded and then emptied. The helpers block until the manager
 * reports completion or an error, then shut it down.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.TestSupport;
import audiomanager.util.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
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
            // The file's content is irrelevant, because projects record its path and that path is
            // what the last assertion compares.
            File audio = Files.writeString(tmp.resolve("talk.wav"), "x").toFile();
            System.setProperty("user.home", tmp.resolve("second").toString());
            // The second home syncs first with a project of its own, so the first home's project
            // later has to arrive beside an existing one.
            new ProjectManager().createProject("Local", "made on the second", List.of(audio));
            sync(url, token);

            System.setProperty("user.home", tmp.resolve("first").toString());
            String id = new ProjectManager().createProject("Interviews", "made on the first", List.of(audio)).id;
            new PreferenceManager(CloudSyncManagerTest.class).putString("whisper.model", "large-v3");
            sync(url, token);

            // The second restarts: the sync it left enabled, token included, brings them
            System.setProperty("user.home", tmp.resolve("second").toString());
            CloudSyncManager restarted = new CloudSyncManager();
            await(restarted, restarted::syncNow);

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

    @Test
    void dataQueuedByAnEarlierSessionGoesUpWithTheNextSync() throws Exception {
        List<String> uploads = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler records every request body and
        // answers 200 to POST and 404 to anything else.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            uploads.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(ex.getRequestMethod().equals("POST") ? 200 : 404, -1);
            ex.close();
        });
        server.start();
        String home = System.getProperty("user.home");
        try {
            System.setProperty("user.home", tmp.toString());
            Path queue = Files.createDirectories(tmp.resolve(".audiomanager/sync")).resolve("sync_queue.json");
            // The queue entry is written before any manager exists, so only reading the file when
            // the sync runs can pick it up.
            Files.writeString(queue, "[{\"id\":\"q1\",\"data\":{\"userId\":\"user-1\",\"settings\":\"queued\"}}]");
            sync("http://127.0.0.1:" + server.getAddress().getPort(), "token");

            // The match expects a space after the colon, which the hand-written queue entry lacks,
            // so the body must be the entry serialised again rather than the file text sent as it
            // is.
            assertTrue(uploads.stream().anyMatch(b -> b.contains("\"settings\": \"queued\"")), uploads.toString());
            // An emptied queue file shows that the upload was treated as done.
            assertEquals("[]", Files.readString(queue));
        } finally {
            server.stop(0);
            System.setProperty("user.home", home);
        }
    }

    /** Enables sync for the same user in the current home and waits for the sync that starts. */
    private static void sync(String url, String token) throws Exception {
        CloudSyncManager manager = new CloudSyncManager();
        await(manager, () -> manager.enableSync(url, token, "user-1"));
    }

    /** Starts a sync and waits for it, failing with its error. */
    private static void await(CloudSyncManager manager, Runnable start) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Listeners are set before start.run(), so a sync that finishes at once still completes
        // the future.
        manager.setOnSyncComplete(() -> done.complete(null));
        manager.setOnError(done::completeExceptionally);
        start.run();
        done.get(30, TimeUnit.SECONDS);
        manager.shutdown();
    }
}
