/*
 * Tests the AI editing window against a local HTTP server at TestSupport.stubServerUrl(), both as
 * opened from the Studio's Tools menu and as a bare AIEditingPanel or edit dialog. Each test finds
 * controls by their visible text, prompt text or item type using the recursive find helper. It
 * drives them on the JavaFX side through TestSupport.onFx or Platform.runLater, then polls with
 * waitFor until results or dialogs appear. Tests that make their own AIEditingService shut it down
 * in a finally block.
 */
package audiomanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.core.AIEditingService;
import audiomanager.core.AIEditingService.ProviderType;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;
import audiomanager.ui.AIEditingPanel;
import audiomanager.ui.DialogFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** J9: AI editing of a finished transcript against the AI provider stand-in. */
class AiEditingTest {

    /**
     * Used only to locate the endpoint field by its prompt text; the tests type their own endpoint
     * into that field.
     */
    private static final String ENDPOINT_PROMPT = "http://localhost:11434/api/generate";

    /**
     * Runs one correction end to end, then checks that the typed endpoint persists across a
     * reopened window and across a new service and panel.
     */
    @Test
    void correctionAppliedRewritesTranscriptAndEndpointIsKept() throws Exception {
        Studio studio = TestSupport.studio();
        String endpoint = TestSupport.stubServerUrl() + "/api/generate";
        Path dir = Files.createDirectories(Path.of("target", "test-home", "aiedit"));
        // The input is an empty file; it serves as the key in the Studio's finished results, and
        // the test reads the transcript from meeting.txt beside it.
        File input = Files.write(dir.resolve("meeting.wav"), new byte[0]).toFile();
        Parent root = openStudioPanel(studio, input, "um the the budget meeting starts at noon", endpoint);

        click(root, "🚀 Process");
        // A non-empty result area is the only signal that the reply has arrived, so Apply must
        // wait for it.
        waitFor(() -> !resultArea(root).getText().isEmpty());
        click(root, "✅ Apply to Transcript");

        String written = Files.readString(dir.resolve("meeting.txt")).trim();
        assertTrue(written.contains("budget meeting starts at noon"), written);
        assertFalse(written.contains("the the"), written);
        // Apply must update both the written file and the Studio's stored result; comparing them
        // catches an update to only one.
        assertEquals(written, studio.getFinishedResults().get(input).getText().trim());

        // the endpoint typed once is still there when the window opens again, and after a restart
        String reopened = TestSupport.onFx(() -> {
            // Hide and reopen happen in one call, and aiWindow only accepts showing windows, so
            // the field read comes from the reopened window.
            root.getScene().getWindow().hide();
            menuItem(studio, "aiEditMenuItem").fire();
            return endpointField(aiWindow().getScene().getRoot()).getText();
        });
        assertEquals(endpoint, reopened);
        // A new service and panel, given no endpoint, must still show the one typed earlier.
        AIEditingService restarted = new AIEditingService();
        try {
            assertEquals(endpoint, TestSupport.onFx(() -> endpointField(new AIEditingPanel(restarted).getRoot()).getText()));
        } finally {
            restarted.shutdown();
        }
    }

    /**
     * Cancelling one run must not break the next run on the same Studio-owned service.
     */
    @Test
    void cancelLeavesTheSharedServiceUsable() throws Exception {
        Studio studio = TestSupport.studio();
        Path dir = Files.createDirectories(Path.of("target", "test-home", "aiedit"));
        File input = Files.write(dir.resolve("call.wav"), new byte[0]).toFile();
        Parent root = openStudioPanel(studio, input, "so we we ship on friday",
                TestSupport.stubServerUrl() + "/api/generate");

        // Both fires go in one runnable, so Cancel lands straight after Process starts and before
        // any reply.
        Platform.runLater(() -> {
            button(root, "🚀 Process").fire();
            button(root, "⏹ Cancel").fire();
        });
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> dialog(w, "AI processing was cancelled.") != null));
        TestSupport.onFx(() -> {
            // Iterates over a copy, because pressing OK closes the dialog and changes
            // Window.getWindows() during the loop.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                DialogPane pane = dialog(w, "AI processing was cancelled.");
                if (pane != null) {
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                }
            }
            // Clearing first means the next waitFor can only pass on the second run's output.
            resultArea(root).clear();
            button(root, "🚀 Process").fire();
            return null;
        });
        waitFor(() -> !resultArea(root).getText().isEmpty());
        assertTrue(TestSupport.onFx(() -> resultArea(root).getText()).contains("ship on friday"));
    }

    /**
     * Choosing LOCALAI and then typing an endpoint must give a connection test that uses that
     * endpoint, not a default tied to the provider.
     */
    @Test
    void providerAndEndpointAreAppliedTogether() throws Exception {
        String endpoint = TestSupport.stubServerUrl() + "/v1/chat/completions";
        AIEditingService service = new AIEditingService();
        try {
            boolean available = TestSupport.onFx(() -> {
                Parent root = new AIEditingPanel(service).getRoot();
                find(root, ComboBox.class, c -> c.getItems().contains(ProviderType.OLLAMA)).setValue(ProviderType.LOCALAI);
                endpointField(root).setText(endpoint);
                button(root, "🔌 Test Connection").fire();
                return service.isAvailable();
            });
            assertTrue(available, "the availability check must use the endpoint applied with the provider");
        } finally {
            service.shutdown();
        }
    }

    /**
     * Each loop pass loads one transcript into the panel and adds it with ➕; the batch list must
     * then hold both.
     */
    @Test
    void batchResultsRewriteEachTranscript() throws Exception {
        Studio studio = TestSupport.studio();
        String endpoint = TestSupport.stubServerUrl() + "/api/generate";
        Path dir = Files.createDirectories(Path.of("target", "test-home", "aiedit"));
        for (String[] take : new String[][] {{"first", "the the first take ends here"}, {"second", "we we meet again at noon"}}) {
            File input = Files.write(dir.resolve(take[0] + ".wav"), new byte[0]).toFile();
            // Deleting old output keeps a previous run's file from satisfying the later
            // assertions.
            Files.deleteIfExists(dir.resolve(take[0] + ".txt"));
            Parent root = openStudioPanel(studio, input, take[1], endpoint);
            TestSupport.onFx(() -> {
                find(root, CheckBox.class, c -> "Enable Batch Processing".equals(c.getText())).setSelected(true);
                button(root, "➕").fire();
                return null;
            });
        }
        Parent root = aiWindow().getScene().getRoot();
        // The batch list is recognised by its first item being a TranscriptionResult, so an empty
        // list would not match and find returns null.
        assertEquals(2, TestSupport.onFx(() -> find(root, ListView.class, l -> !l.getItems().isEmpty() && l.getItems().get(0) instanceof TranscriptionResult).getItems().size()));
        // Fired without waiting, so this thread stays free to find and close the completion
        // dialog.
        Platform.runLater(() -> button(root, "📦 Process Batch").fire());
        String done = "2 out of 2 transcripts processed successfully.";
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> dialog(w, done) != null));
        TestSupport.onFx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                DialogPane pane = dialog(w, done);
                if (pane != null) {
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                }
            }
            return null;
        });
        assertTrue(Files.readString(dir.resolve("first.txt")).contains("first take ends here"));
        assertFalse(Files.readString(dir.resolve("first.txt")).contains("the the"));
        assertTrue(Files.readString(dir.resolve("second.txt")).contains("meet again at noon"));
    }

    /**
     * The input has a double space between "fix" and "this", so the label must count runs of
     * words: fix, this, now gives 3, not the 4 that a split on single spaces would give.
     */
    @Test
    void statsLabelsFollowTheInput() throws Exception {
        AIEditingService service = new AIEditingService();
        try {
            String words = TestSupport.onFx(() -> {
                Parent root = new AIEditingPanel(service).getRoot();
                find(root, TextArea.class, a -> a.getPromptText().startsWith("Paste or load")).setText("fix  this now");
                return find(root, Label.class, l -> l.getText().startsWith("Words:")).getText();
            });
            assertEquals("Words: 3", words);
        } finally {
            service.shutdown();
        }
    }

    /**
     * The service is checked at the server, then its endpoint is moved to port 1 so Process fails;
     * Apply must then report "No Changes" and never pass the failure text to the callback.
     */
    @Test
    void editDialogAppliesNoErrorAsTranscript() throws Exception {
        TestSupport.startFx();
        AIEditingService service = new AIEditingService(ProviderType.OLLAMA,
                TestSupport.stubServerUrl() + "/api/generate", null, null);
        try {
            // Checked as available at the stand-in; its requests now go where nothing listens
            service.setEndpoint("http://127.0.0.1:1/api/generate");
            List<TranscriptionResult> applied = new ArrayList<>();
            // The dialogs wait inside the runnables, so these are not waited for
            Platform.runLater(() -> DialogFactory.showAIEditDialog(service,
                    new TranscriptionResult("so we we ship", "en", 3.0, List.of()), applied::add));
            waitFor(() -> editDialog() != null);
            Platform.runLater(() -> button(editDialog(), "🤖 Process").fire());
            pressOk("AI Processing Failed");
            Platform.runLater(() -> button(editDialog(), "Apply to Transcript").fire());
            pressOk("No Changes");
            assertTrue(applied.isEmpty());
        } finally {
            // Cancels a dialog still open after a failure, so later tests do not find it.
            TestSupport.onFx(() -> {
                if (editDialog() != null) {
                    button(editDialog(), "Cancel").fire();
                }
                return null;
            });
            service.shutdown();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The AI Editing dialog that edits one transcript, or null. */
    private static DialogPane editDialog() {
        return Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane
                && "AI-Powered Transcript Editing".equals(pane.getHeaderText())).map(w -> (DialogPane) w.getScene().getRoot())
                .findFirst().orElse(null);
    }

    /** Waits for the alert with this title, presses its OK and waits for it to close. */
    private static void pressOk(String title) throws Exception {
        // Kept as a Callable so the same lookup can run both before pressing OK and while waiting
        // for the alert to close.
        Callable<Stage> alert = () -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().orElse(null);
        waitFor(() -> alert.call() != null);
        TestSupport.onFx(() -> {
            button(alert.call().getScene().getRoot(), "OK").fire();
            return null;
        });
        // Waiting for the close keeps the next step from matching this same alert again.
        waitFor(() -> alert.call() == null);
    }

    /** Opens Tools > AI Editing with one finished transcript and points it at the stand-in. */
    private static Parent openStudioPanel(Studio studio, File input, String text, String endpoint) throws Exception {
        // The menu action needs the Studio's AI service, which may not exist yet right after
        // startup.
        waitFor(() -> studio.getAiEditingService() != null);
        return TestSupport.onFx(() -> {
            // Sets txt output so Apply writes a .txt file for the assertions to read.
            studio.applyConfiguration(TranscriptionConfig.builder().model("base").outputFormat("txt").build(), "");
            // Clearing first leaves exactly this one input as the finished transcript shown in the
            // panel.
            studio.getFinishedResults().clear();
            studio.getFinishedResults().put(input, new TranscriptionResult(text, "en", 3.0, List.of()));
            menuItem(studio, "aiEditMenuItem").fire();
            Parent root = aiWindow().getScene().getRoot();
            find(root, ComboBox.class, c -> c.getItems().contains(ProviderType.OLLAMA)).setValue(ProviderType.OLLAMA);
            endpointField(root).setText(endpoint);
            return root;
        });
    }

    /**
     * Throws NoSuchElementException when no showing window has this title.
     */
    private static Stage aiWindow() {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "AI Editing".equals(s.getTitle()) && s.isShowing())
                .findFirst().orElseThrow();
    }

    /**
     * Matches the content text exactly, so any change to a dialog's wording makes the callers wait
     * until timeout.
     */
    private static DialogPane dialog(Window window, String text) {
        return window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane
                && text.equals(pane.getContentText()) ? pane : null;
    }

    /**
     * Searches only the direct items of each top-level menu; an item inside a submenu is not found
     * and fails with AssertionError.
     */
    private static MenuItem menuItem(Studio studio, String id) {
        MenuBar bar = find(studio.getPrimaryStage().getScene().getRoot(), MenuBar.class, b -> true);
        for (Menu menu : bar.getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (id.equals(item.getId())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private static void click(Parent root, String text) throws Exception {
        TestSupport.onFx(() -> {
            button(root, text).fire();
            return null;
        });
    }

    private static Button button(Parent root, String text) {
        return find(root, Button.class, b -> text.equals(b.getText()));
    }

    private static TextField endpointField(Parent root) {
        return find(root, TextField.class, f -> ENDPOINT_PROMPT.equals(f.getPromptText()));
    }

    private static TextArea resultArea(Parent root) {
        return find(root, TextArea.class, a -> a.getPromptText().startsWith("Results will appear"));
    }

    /**
     * A depth-first search that returns the first match in visiting order. TitledPane content and
     * SplitPane items are added explicitly, because a control lists its parts as children only
     * once its skin exists. A node reached twice is only tested twice. Returns null when nothing
     * matches.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Node> T find(Node node, Class<T> type, Predicate<T> test) {
        if (type.isInstance(node) && test.test((T) node)) {
            return (T) node;
        }
        List<Node> children = new ArrayList<>();
        if (node instanceof Parent parent) {
            children.addAll(parent.getChildrenUnmodifiable());
        }
        if (node instanceof TitledPane pane && pane.getContent() != null) {
            children.add(pane.getContent());
        }
        if (node instanceof SplitPane split) {
            children.addAll(split.getItems());
        }
        for (Node child : children) {
            T found = find(child, type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Checks the condition through TestSupport.onFx every 100 ms for up to 30 seconds, then throws
     * AssertionError. A condition that turns true after 350 ms passes on about the fourth check.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!TestSupport.onFx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
