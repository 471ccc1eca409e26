package audiomanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.TestSupport;
import audiomanager.core.CloudSyncManager;
import audiomanager.util.PreferenceManager;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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
            for (Window w : Window.getWindows().toArray(new Window[0])) {
                if (w instanceof Stage s && s.getScene() != null
                        && (s.getScene().getRoot() == panel.getRoot() || s.getTitle().equals("Sync Failed"))) {
                    s.close();
                }
            }
            return null;
        });
        System.setProperty("user.home", savedHome);
    }

    @Test
    void enablingWithEmptyFieldsWarnsAndLeavesSyncOff() throws Exception {
        open();
        CheckBox enable = node(CheckBox.class, "Enable Cloud Sync");
        // The warning waits for its OK inside the tick, so the tick is not waited for
        Platform.runLater(() -> enable.setSelected(true));
        waitFor(() -> TestSupport.onFx(() -> warning() != null));
        TestSupport.onFx(() -> {
            warning().getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.getText().equals("OK")).findFirst().orElseThrow().fire();
            return null;
        });
        waitFor(() -> TestSupport.onFx(() -> warning() == null));
        assertFalse(TestSupport.onFx(enable::isSelected));
        assertFalse(new PreferenceManager(CloudSyncPanelTest.class).isSyncEnabled());
    }

    private static Window warning() {
        return Window.getWindows().stream().filter(w -> w instanceof Stage s
                && "Incomplete Configuration".equals(s.getTitle())).findFirst().orElse(null);
    }

    @Test
    void failedSyncToAWrongEndpointMakesSyncNowUsableAgain() throws Exception {
        open();
        // Nothing listens on port 1: the initial sync from enabling fails first
        TestSupport.onFx(() -> {
            field(TextField.class, "https").setText("http://127.0.0.1:1");
            field(PasswordField.class, "token").setText("secret");
            node(CheckBox.class, "Enable Cloud Sync").setSelected(true);
            return null;
        });
        waitFor(() -> log().contains("❌ Sync failed"));

        Button syncNow = node(Button.class, "Sync Now");
        assertTrue(TestSupport.onFx(() -> {
            syncNow.fire();
            return syncNow.isDisabled();
        }));
        waitFor(() -> !syncNow.isDisabled());
        assertTrue(TestSupport.onFx(() -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage s && "Sync Failed".equals(s.getTitle()))));
        ProgressBar bar = (ProgressBar) panel.getRoot().lookup(".progress-bar");
        assertFalse(bar.isVisible());
        assertEquals(0, bar.getProgress());
        assertTrue(log().contains("http://127.0.0.1:1"));
    }

    @Test
    void restartKeepsSyncEnabledWithItsTokenAndCounters() throws Exception {
        String url = TestSupport.stubServerUrl();
        String token = "token-" + UUID.randomUUID();
        open();
        // Typed first, then ticked, as a new user does
        TestSupport.onFx(() -> {
            field(TextField.class, "https").setText(url);
            field(PasswordField.class, "token").setText(token);
            node(CheckBox.class, "Enable Cloud Sync").setSelected(true);
            return null;
        });
        waitFor(() -> log().contains("✅ Sync completed"));

        // Restart: a new manager and panel over the same home folder
        TestSupport.onFx(() -> {
            panel.close();
            return null;
        });
        open();
        assertTrue(TestSupport.onFx(() -> node(CheckBox.class, "Enable Cloud Sync").isSelected()));
        assertEquals(url, TestSupport.onFx(() -> field(TextField.class, "https").getText()));
        assertEquals(token, TestSupport.onFx(() -> field(PasswordField.class, "token").getText()));
        assertEquals("1", countLabel());
        TestSupport.onFx(() -> {
            node(Button.class, "Sync Now").fire();
            return null;
        });
        waitFor(() -> log().contains("✅ Sync completed"));
        waitFor(() -> countLabel().equals("2"));
    }

    private void open() throws Exception {
        panel = TestSupport.onFx(() -> {
            CloudSyncPanel p = new CloudSyncPanel(new CloudSyncManager(), new PreferenceManager(CloudSyncPanelTest.class));
            p.show();
            return p;
        });
    }

    private <T extends Node> T node(Class<T> type, String text) {
        return find(type, n -> n instanceof Labeled l && l.getText().contains(text));
    }

    private <T extends TextField> T field(Class<T> type, String prompt) {
        return find(type, n -> n.getClass() == type && ((TextField) n).getPromptText().contains(prompt));
    }

    private <T extends Node> T find(Class<T> type, Predicate<Node> match) {
        return type.cast(panel.getRoot().lookupAll("*").stream()
                .filter(type::isInstance).filter(match).findFirst().orElseThrow());
    }

    private String log() throws Exception {
        return TestSupport.onFx(() -> find(TextArea.class, n -> true).getText());
    }

    /** The "Syncs:" count: the label after the one reading "Syncs:". */
    private String countLabel() throws Exception {
        return TestSupport.onFx(() -> {
            var labels = panel.getRoot().lookupAll(".label").stream().map(n -> ((Labeled) n).getText()).toList();
            return labels.get(labels.indexOf("Syncs:") + 1);
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
