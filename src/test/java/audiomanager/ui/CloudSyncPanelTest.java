/*
 * Drives the Cloud Sync panel and the settings dialog through their controls as a user would,
 * finding each control by its text or prompt text. Each test runs with user.home pointed at its
 * own temporary folder, restored afterwards together with closing the panel and any failure alert.
 * Modal alerts are answered with pressOk, and anything that happens in the background is polled by
 * waitFor for up to 30 seconds. The restart test closes a panel and opens a new one with a fresh
 * manager over the same home folder.
 */
package audiomanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.TestSupport;
import audiomanager.core.CloudSyncManager;
import audiomanager.util.PreferenceManager;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Cloud Sync window, typed into and clicked as a user would, in its own home folder. */
class CloudSyncPanelTest {

    /**
     * JUnit makes a new empty folder for each test.
     */
    @TempDir
    Path home;
    private String savedHome;
    private CloudSyncPanel panel;

    @BeforeEach
    void useOwnHome() {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() throws Exception {
        TestSupport.onFx(() -> {
            // The window array is copied so closing stages does not change the list being walked;
            // panel is null in the dialog test, which never calls open(), so only its "Sync
            // Failed" match applies there.
            for (Window w : Window.getWindows().toArray(new Window[0])) {
                if (w instanceof Stage s && s.getScene() != null
                        && ((panel != null && s.getScene().getRoot() == panel.getRoot()) || s.getTitle().equals("Sync Failed"))) {
                    s.close();
                }
            }
            return null;
        });
        // Restored only after the windows are closed.
        System.setProperty("user.home", savedHome);
    }

    @Test
    void enablingWithEmptyFieldsWarnsAndLeavesSyncOff() throws Exception {
        open();
        CheckBox enable = node(CheckBox.class, "Enable Cloud Sync");
        // The warning waits for its OK inside the tick, so the tick is not waited for
        Platform.runLater(() -> enable.setSelected(true));
        // The tick with empty fields raises this warning; after OK the box must be unticked again
        // and the stored preference still off.
        pressOk("Incomplete Configuration");
        assertFalse(TestSupport.onFx(enable::isSelected));
        assertFalse(new PreferenceManager(CloudSyncPanelTest.class).isSyncEnabled());
    }

    @Test
    void storedEncryptionOpensWithAKeyOfFullLength() throws Exception {
        PreferenceManager prefs = new PreferenceManager(CloudSyncPanelTest.class);
        prefs.setSyncEncryptionEnabled(true);
        // Flushed so the PreferenceManager that open() builds for the same class reads the stored
        // setting.
        prefs.flush();
        open();
        // The key field, found by its "32+" prompt, is filled with at least 32 characters when
        // encryption is stored on.
        assertTrue(TestSupport.onFx(() -> field(PasswordField.class, "32+").getText().length()) >= 32);
    }

    @Test
    void cloudSyncDialogSavesTheTypedConnection() throws Exception {
        String url = TestSupport.stubServerUrl();
        CloudSyncManager manager = new CloudSyncManager();
        // Platform.runLater throws unless the FX toolkit is running, so it is started first.
        TestSupport.startFx();
        // The dialog waits for its Save inside the runnable, so the runnable is not waited for
        Platform.runLater(() -> DialogFactory.showCloudSyncDialog(manager, null));
        waitFor(() -> TestSupport.onFx(() -> window("Cloud Sync Settings") != null));
        TestSupport.onFx(() -> {
            DialogPane pane = (DialogPane) window("Cloud Sync Settings").getScene().getRoot();
            // The first check box turns sync on, each password field gets the token and every
            // other text field the URL, and the first button type is fired as Save.
            pane.lookupAll(".check-box").stream().map(CheckBox.class::cast).findFirst().orElseThrow().setSelected(true);
            pane.lookupAll(".text-field").stream().map(TextField.class::cast).forEach(f -> f.setText(
                    f instanceof PasswordField ? "secret" : url));
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return null;
        });
        pressOk("Settings Saved");
        assertTrue(manager.isSyncEnabled());
        assertEquals(url, manager.getSyncState().endpoint);
        assertEquals("secret", manager.getSyncState().token);
    }

    /** Waits for the alert with this title and presses its OK. */
    private static void pressOk(String title) throws Exception {
        // Waits for the alert to appear, fires its OK, then waits for it to close, so the caller
        // sees the state after the alert.
        waitFor(() -> TestSupport.onFx(() -> window(title) != null));
        TestSupport.onFx(() -> {
            window(title).getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.getText().equals("OK")).findFirst().orElseThrow().fire();
            return null;
        });
        waitFor(() -> TestSupport.onFx(() -> window(title) == null));
    }

    private static Window window(String title) {
        // The first stage with exactly this title, or null when none is open.
        return Window.getWindows().stream().filter(w -> w instanceof Stage s
                && title.equals(s.getTitle())).findFirst().orElse(null);
    }

    @Test
    void failedSyncToAWrongEndpointMakesSyncNowUsableAgain() throws Exception {
        open();
        // Nothing listens on port 1: the initial sync from enabling fails first
        TestSupport.onFx(() -> {
            // Found by its prompt containing "https".
            field(TextField.class, "https").setText("http://127.0.0.1:1");
            field(PasswordField.class, "token").setText("secret");
            node(CheckBox.class, "Enable Cloud Sync").setSelected(true);
            return null;
        });
        waitFor(() -> log().contains("❌ Sync failed"));

        Button syncNow = node(Button.class, "Sync Now");
        // Firing and reading isDisabled in the same FX call shows the button disabled while the
        // sync is running.
        assertTrue(TestSupport.onFx(() -> {
            syncNow.fire();
            return syncNow.isDisabled();
        }));
        // The button must come back once the failed sync has ended.
        waitFor(() -> !syncNow.isDisabled());
        assertTrue(TestSupport.onFx(() -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage s && "Sync Failed".equals(s.getTitle()))));
        // After the failure the progress bar is hidden and reset to 0.
        ProgressBar bar = (ProgressBar) panel.getRoot().lookup(".progress-bar");
        assertFalse(bar.isVisible());
        assertEquals(0, bar.getProgress());
        assertTrue(log().contains("http://127.0.0.1:1"));
    }

    @Test
    void restartKeepsSyncEnabledWithItsTokenAndCounters() throws Exception {
        String url = TestSupport.stubServerUrl();
        // A random token, so a value left from earlier runs cannot match.
        String token = "token-" + UUID.randomUUID();
        open();
        assertTrue(TestSupport.onFx(() -> panel.getRoot().getScene().getWindow().isShowing()));
        // Typed first, then ticked, as a new user does
        TestSupport.onFx(() -> {
            // The fields must be editable before the box is ticked.
            assertFalse(field(TextField.class, "https").isDisabled() || field(PasswordField.class, "token").isDisabled());
            field(TextField.class, "https").setText(url);
            field(PasswordField.class, "token").setText(token);
            node(CheckBox.class, "Enable Cloud Sync").setSelected(true);
            return null;
        });
        waitFor(() -> log().contains("✅ Sync completed"));

        // Restart: a new manager and panel over the same home folder
        TestSupport.onFx(() -> {
            // Closing the panel and calling open() again builds a new manager and panel over the
            // same home folder.
            panel.close();
            return null;
        });
        open();
        assertTrue(TestSupport.onFx(() -> node(CheckBox.class, "Enable Cloud Sync").isSelected()));
        assertEquals(url, TestSupport.onFx(() -> field(TextField.class, "https").getText()));
        assertEquals(token, TestSupport.onFx(() -> field(PasswordField.class, "token").getText()));
        // One completed sync so far, counted across the restart.
        assertEquals("1", TestSupport.onFx(() -> labelAfter("Syncs:").getText()));
        // An outside status listener is told, and the panel's own status still shows
        List<CloudSyncManager.SyncStatus> told = new CopyOnWriteArrayList<>();
        List<String> shown = new CopyOnWriteArrayList<>();
        TestSupport.onFx(() -> {
            // The outside listener is added next to the panel's own, and the status label's
            // changes are recorded, so both can be checked after one sync.
            panel.setOnSyncStatusChanged(told::add);
            labelAfter("Status:").textProperty().addListener((obs, old, text) -> shown.add(text));
            node(Button.class, "Sync Now").fire();
            return null;
        });
        waitFor(() -> log().contains("✅ Sync completed"));
        // The count rises to 2 after the second sync.
        waitFor(() -> TestSupport.onFx(() -> labelAfter("Syncs:").getText()).equals("2"));
        assertTrue(told.contains(CloudSyncManager.SyncStatus.COMPLETED));
        assertTrue(shown.contains("COMPLETED"), shown.toString());
    }

    private void open() throws Exception {
        panel = TestSupport.onFx(() -> {
            CloudSyncPanel p = new CloudSyncPanel(new CloudSyncManager(), new PreferenceManager(CloudSyncPanelTest.class));
            p.show();
            return p;
        });
    }

    private <T extends Node> T node(Class<T> type, String text) {
        // The first Labeled in lookup order whose text contains the given text.
        return find(type, n -> n instanceof Labeled l && l.getText().contains(text));
    }

    private <T extends TextField> T field(Class<T> type, String prompt) {
        // An exact class match, because PasswordField extends TextField and would otherwise match
        // a TextField lookup.
        return find(type, n -> n.getClass() == type && ((TextField) n).getPromptText().contains(prompt));
    }

    private <T extends Node> T find(Class<T> type, Predicate<Node> match) {
        // lookupAll("*") walks every node under the panel's root.
        return type.cast(panel.getRoot().lookupAll("*").stream()
                .filter(type::isInstance).filter(match).findFirst().orElseThrow());
    }

    private String log() throws Exception {
        // The first TextArea in the panel is the sync log.
        return TestSupport.onFx(() -> find(TextArea.class, n -> true).getText());
    }

    /** The value beside a caption, such as the "Syncs:" count: the label after the caption. */
    private Labeled labelAfter(String caption) {
        var labels = panel.getRoot().lookupAll(".label").stream().map(Labeled.class::cast).toList();
        // The value label is the one right after the caption in lookup order; a missing caption
        // gives index -1 and so returns the first label.
        return labels.get(labels.stream().map(Labeled::getText).toList().indexOf(caption) + 1);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 30-second deadline, polled every 100 ms; the condition runs at least once.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
