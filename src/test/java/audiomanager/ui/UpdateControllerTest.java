/*
 * Runs UpdateController and AutoUpdater against the update feed named by the
 * audiomanager.update.url property, which is set before JavaFX starts. One test checks for updates
 * by hand, presses the dialog buttons and looks for the installer's marker file. Another checks
 * that a skipped version blocks the background check. A third checks that a download of the wrong
 * size is reported and its file removed. The tests share a PreferenceManager and the updates
 * folder under the user's home.
 */
package audiomanager.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.TestSupport;
import audiomanager.core.AutoUpdater;
import audiomanager.util.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Update check, install and skip against the stand-in update feed. */
class UpdateControllerTest {
    /**
     * The updates folder where the installer leaves its marker and where the downloaded
     * installer.sh is placed.
     */
    private static final Path UPDATES = Path.of(System.getProperty("user.home"), ".audiomanager", "updates");
    private final PreferenceManager prefs = new PreferenceManager(UpdateControllerTest.class);

    @BeforeAll
    static void feed() throws Exception {
        System.setProperty("audiomanager.update.url", TestSupport.stubServerUrl() + "/update/feed.json");
        TestSupport.startFx();
    }

    @AfterAll
    static void noFeed() {
        System.clearProperty("audiomanager.update.url");
    }

    @Test
    void manualCheckOffersUpdateAndInstallRunsInstaller() throws Exception {
        // The marker is deleted first so its presence proves this run's installer wrote it.
        Path mark = UPDATES.resolve("installed-4.1.0.txt");
        Files.deleteIfExists(mark);
        // Removing the last-check time means a positive value afterwards must come from this
        // check.
        prefs.remove("update.last_check");
        Stage stage = TestSupport.onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane(), 400, 300));
            s.show();
            return s;
        });
        // Current version 4.0.3 is older than the 4.1.0 that the tests expect the feed to offer.
        UpdateController controller = new UpdateController(stage, "4.0.3", prefs);

        TestSupport.onFx(() -> {
            controller.checkForUpdatesManually();
            return null;
        });
        // press waits for each dialog to appear, so Install Now is answered before Keep Working.
        press("Install Now");
        press("Keep Working");

        assertTrue(Files.exists(mark), "stand-in installer left its mark");
        assertTrue(prefs.getLong("update.last_check", 0) > 0, "check time recorded");
        TestSupport.onFx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void backgroundCheckHonoursSkippedVersion() {
        UpdateController controller = new UpdateController(null, "4.0.3", prefs);
        prefs.setSkippedUpdateVersion("4.1.0");
        // A skipped version equal to the one offered makes the background check return false, and
        // clearing the skip makes it return true.
        assertFalse(controller.checkForUpdatesInBackground());
        prefs.setSkippedUpdateVersion(null);
        assertTrue(controller.checkForUpdatesInBackground());
    }

    @Test
    void downloadOfWrongSizeIsReported() throws Exception {
        AutoUpdater updater = new AutoUpdater(prefs);
        AutoUpdater.UpdateInfo update = updater.checkForUpdates("4.0.3").get(30, TimeUnit.SECONDS);
        // One extra expected byte makes the download fail the size check.
        update.sizeBytes += 1;
        CompletableFuture<String> outcome = new CompletableFuture<>();
        // The future is completed with either the error text or installed, so a wrong outcome
        // fails the contains check instead of hanging.
        updater.setCallback(new AutoUpdater.UpdateCheckCallback() {
            public void onUpdateAvailable(AutoUpdater.UpdateInfo u) { }
            public void onNoUpdateAvailable() { }
            public void onCheckFailed(String error) { outcome.complete(error); }
            public void onDownloadProgress(double progress) { }
            public void onUpdateInstalled() { outcome.complete("installed"); }
        });

        updater.downloadAndInstallUpdate(update);

        assertTrue(outcome.get(30, TimeUnit.SECONDS).contains("bytes"));
        assertFalse(Files.exists(UPDATES.resolve("installer.sh")), "wrong-size file removed");
    }

    /** Waits for a dialog offering the button and presses it. */
    private static void press(String text) throws Exception {
        // Polls at most 300 times at 100 ms intervals, which is about 30 seconds. Each pass looks
        // only at showing windows whose scene root is a DialogPane and fires the first button with
        // matching text.
        for (int i = 0; i < 300; i++) {
            boolean pressed = TestSupport.onFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane) {
                        for (ButtonType type : pane.getButtonTypes()) {
                            if (type.getText().equals(text)) {
                                ((Button) pane.lookupButton(type)).fire();
                                return true;
                            }
                        }
                    }
                }
                return false;
            });
            if (pressed) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + text);
    }
}
