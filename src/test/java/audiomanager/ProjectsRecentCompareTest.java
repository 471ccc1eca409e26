/*
 * Tests projects, recent files and transcript comparison, mostly through the main window. Studio
 * is driven on the FX thread through TestSupport.onFx; windows are located by title and by a
 * style-class selector, which tells apart two windows sharing the title "Compare Transcripts". A
 * project loaded into the Free queue keeps only its first file. The fileProcessed and
 * batchFinished calls then update both the recent-files panel and the stored project.
 * ProjectManager persistence is checked by building a fresh ProjectManager, as idsAfterRestart
 * does. The compare view tests cover the picker, the AI editing handoff, CSV export reached by
 * reflection and the window-close callback.
 */
package audiomanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.core.ProjectManager;
import audiomanager.model.BatchFileItem;
import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;
import audiomanager.ui.RecentFilesPanel;
import audiomanager.ui.TranscriptCompareView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Projects (J11), recent files (J12) and transcript comparison (J10) from the main window. */
class ProjectsRecentCompareTest {

    @TempDir
    Path dir;

    @Test
    void projectLoadsWithinFreeLimitAndBatchMarksFileInProjectAndRecentFiles() throws Exception {
        Studio studio = TestSupport.studio();
        File first = audio("first.wav");
        File second = audio("second.wav");
        ProjectManager pm = studio.getProjectManager();
        // System.nanoTime makes the name unique, since projects stay stored between runs.
        ProjectManager.Project project = pm.createProject("Interviews " + System.nanoTime(), "", List.of(first, second));

        Stage projects = TestSupport.onFx(() -> {
            studio.getBatchFiles().clear();
            menuItem(studio, "Projects...").fire();
            // The stage lookup runs in the same FX call as the menu click, so the Projects window
            // must already be showing when the handler returns.
            return stage("Projects", ".split-pane");
        });
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            ListView<Object> list = (ListView<Object>) projects.getScene().getRoot().lookupAll(".list-view").stream()
                    .filter(l -> ((ListView<?>) l).getItems().contains(pm.getProject(project.id))).findFirst().orElseThrow();
            list.getSelectionModel().select(pm.getProject(project.id));
            assertTrue(find(projects.getScene().getRoot(), Label.class, "📊 2 files").isPresent(), "stats line counts the files");
            find(projects.getScene().getRoot(), Button.class, "📋 Load to Queue").get().fire();
            return null;
        });
        List<File> queued = TestSupport.onFx(() -> studio.getBatchFiles().stream().map(BatchFileItem::getFile).toList());
        // Free accepts the first file and refuses the second, even when they come from a project.
        assertEquals(List.of(first), queued, "Free queues one file and refuses the second");
        assertEquals(project.id, pm.getCurrentProject().id);

        // The file is reported as processed with 2500, which the recent entry keeps as its
        // duration. batchFinished then closes the run, which the project history records as one
        // file processed.
        studio.fileProcessed(first, true, 2500);
        studio.batchFinished(1, 0, 4000);
        RecentFilesPanel recent = TestSupport.onFx(() -> (RecentFilesPanel) studio.getPrimaryStage().getScene().lookup("#recentFilesPanel"));
        RecentFilesPanel.RecentFileEntry entry = TestSupport.onFx(() -> recent.getRecentFiles().stream()
                .filter(e -> e.path.equals(first.getAbsolutePath())).findFirst().orElseThrow());
        assertEquals(RecentFilesPanel.FileStatus.PROCESSED, entry.status);
        assertEquals(2500, entry.duration);
        ProjectManager.Project stored = pm.getProject(project.id);
        // The stored project shows the file COMPLETED because the file was loaded from what is now
        // the current project.
        assertEquals(ProjectManager.ProjectFileStatus.COMPLETED, stored.files.get(0).status);
        assertEquals(1, stored.stats.completed);
        assertEquals(1, stored.history.get(0).filesProcessed);

        // One click on the recent file's ➕ puts it back in the queue.
        queued = TestSupport.onFx(() -> {
            studio.getBatchFiles().clear();
            find(recent, Button.class, "➕").get().fire();
            // The projects window is closed and the queue cleared again, so later tests find no
            // leftover window or queued file.
            projects.close();
            List<File> back = studio.getBatchFiles().stream().map(BatchFileItem::getFile).toList();
            studio.getBatchFiles().clear();
            return back;
        });
        assertEquals(List.of(first), queued);
    }

    @Test
    void statsFollowFileChangesAndExportImportGivesTheProjectBack() throws Exception {
        // A bare ProjectManager is used, without Studio, so only storage and stats are involved.
        ProjectManager pm = new ProjectManager();
        ProjectManager.Project project = pm.createProject("Stats", "", List.of(audio("a.wav")));
        assertEquals(1, project.stats.totalFiles);
        // idsAfterRestart builds a new ProjectManager that reads the stored projects, so the
        // project must already be saved when created.
        assertTrue(idsAfterRestart().contains(project.id), "a new project is listed after a restart");
        pm.addFilesToProject(project.id, List.of(audio("b.wav"), audio("c.wav")));
        assertEquals(3, project.stats.totalFiles);
        // Removing the first file by path leaves 2 of 3 files, both pending.
        pm.removeFilesFromProject(project.id, List.of(project.files.get(0).path));
        assertEquals(2, project.stats.totalFiles);
        assertEquals(2, project.stats.pending);

        Path export = dir.resolve("stats.json");
        assertTrue(pm.exportProject(project.id, export.toString()));
        ProjectManager.Project imported = pm.importProject(export.toString());
        assertEquals("Stats", imported.name);
        assertEquals(2, imported.stats.totalFiles);
        assertTrue(idsAfterRestart().contains(imported.id));
        assertTrue(pm.backupProject(project.id));
        // The second argument is null; the restored project's id must be listed after a reload.
        String restored = pm.restoreProject(project.id, null).id;
        assertTrue(idsAfterRestart().contains(restored));
    }

    private static List<String> idsAfterRestart() {
        // A fresh manager sees only what was persisted, which stands in for a program restart.
        return new ProjectManager().getAllProjects().stream().map(p -> p.id).toList();
    }

    @Test
    void compareShowsChosenTranscriptsAndEditWithAiSendsTheFocusedOne() throws Exception {
        Studio studio = TestSupport.studio();
        // The two results differ only in their second segment.
        TranscriptionResult one = result("hello there", "good morning");
        TranscriptionResult two = result("hello there", "good evening");
        TestSupport.onFx(() -> {
            studio.getFinishedResults().clear();
            studio.getFinishedResults().put(audio("one.wav"), one);
            studio.getFinishedResults().put(audio("two.wav"), two);
            return null;
        });
        Platform.runLater(() -> menuItem(studio, "Compare Transcripts...").fire());
        // The picker and the compare window share the same title; the selector ".dialog-pane"
        // versus ".tool-bar" tells them apart.
        Stage picker = waitFor(() -> stage("Compare Transcripts", ".dialog-pane"));
        TestSupport.onFx(() -> {
            ((ListView<?>) picker.getScene().lookup(".list-view")).getSelectionModel().selectAll();
            ((Button) ((DialogPane) picker.getScene().lookup(".dialog-pane")).lookupButton(ButtonType.OK)).fire();
            return null;
        });
        Stage compare = waitFor(() -> stage("Compare Transcripts", ".tool-bar"));
        // Waits up to 300 × 100 ms = 30 seconds for the AI editing service to exist before the
        // Edit with AI button is used.
        for (int i = 0; i < 300 && studio.getAiEditingService() == null; i++) {
            Thread.sleep(100);
        }

        TestSupport.onFx(() -> {
            Parent root = compare.getScene().getRoot();
            assertTrue(find(root, Label.class, "one.wav").isPresent() && find(root, Label.class, "two.wav").isPresent());
            // The second panel's transcript area (each panel has a speaker area before it).
            List<TextArea> areas = root.lookupAll(".text-area").stream().map(TextArea.class::cast)
                    .filter(a -> !a.getText().startsWith("Speakers:")).toList();
            areas.get(1).requestFocus();
            Button edit = find(root, Button.class, "🤖 Edit with AI").get();
            // The button takes focus before firing, so the text sent must be that of the
            // transcript area focused before the click, not the current focus owner.
            edit.requestFocus();
            edit.fire();
            compare.close();
            return null;
        });
        Stage ai = waitFor(() -> stage("AI Editing", ".split-pane"));
        String loaded = TestSupport.onFx(() -> {
            String text = ai.getScene().getRoot().lookupAll(".text-area").stream().map(TextArea.class::cast)
                    .filter(a -> "Paste or load transcript text here...".equals(a.getPromptText())).findFirst().orElseThrow().getText();
            ai.hide();
            return text;
        });
        // The loaded text must be the second transcript, the one focused before the click.
        assertEquals(two.getText(), loaded);
    }

    @Test
    void csvExportPutsEachLabelOverItsTranscript() throws Exception {
        String csv = TestSupport.onFx(() -> {
            TranscriptCompareView view = new TranscriptCompareView(
                    result("alpha", "beta"), "left.wav", result("gamma"), "right.wav");
            // generateCsvComparison is not public, so it is called by reflection after
            // setAccessible.
            Method generate = TranscriptCompareView.class.getDeclaredMethod("generateCsvComparison");
            generate.setAccessible(true);
            return (String) generate.invoke(view);
        });
        List<String> lines = csv.lines().toList();
        assertEquals("Segment,left.wav,right.wav", lines.get(0));
        // Each cell is quoted; row 2 ends with an empty cell because the right transcript has only
        // one segment.
        assertEquals("1,\"alpha\",\"gamma\"", lines.get(1));
        assertEquals("2,\"beta\",", lines.get(2));
    }

    @Test
    void titleBarCloseRunsTheCloseCallback() throws Exception {
        List<String> closed = new java.util.ArrayList<>();
        boolean showing = TestSupport.onFx(() -> {
            TranscriptCompareView view = TranscriptCompareView.builder().addTranscript(result("alpha"), "left.wav")
                    .addTranscript(result("beta"), "right.wav").onClose(() -> closed.add("closed")).build();
            view.show();
            Stage window = stage("Compare Transcripts", ".tool-bar");
            // Firing WINDOW_CLOSE_REQUEST is what a title-bar close sends; the view must run its
            // onClose callback and stop showing.
            window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            return view.isShowing();
        });
        assertEquals(List.of("closed"), closed);
        assertFalse(showing);
    }

    /**
     * The file holds only the four bytes "RIFF", enough for a .wav path that exists on disk.
     */
    private File audio(String name) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, new byte[] {'R', 'I', 'F', 'F'});
        return file.toFile();
    }

    private static TranscriptionResult result(String... segments) {
        List<TranscriptionSegment> list = new java.util.ArrayList<>();
        for (int i = 0; i < segments.length; i++) {
            // Segment i spans i to i+1 seconds with confidence 0.9; for ("alpha", "beta") that
            // gives 0–1 s and 1–2 s.
            list.add(new TranscriptionSegment(i, i + 1, segments[i], 0.9, null));
        }
        // The full text joins the segments with spaces ("alpha beta"), the language is "en", and
        // the count is the number of segments.
        return new TranscriptionResult(String.join(" ", segments), "en", segments.length, list);
    }

    private static MenuItem menuItem(Studio studio, String text) {
        MenuBar bar = (MenuBar) studio.getPrimaryStage().getScene().lookup(".menu-bar");
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    private static Stage stage(String title, String selector) {
        // Must be called on the FX thread; it returns null when no showing stage with that title
        // contains the selector.
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())
                && w.isShowing() && w.getScene().lookup(selector) != null).map(Stage.class::cast)
                .findFirst().orElse(null);
    }

    private static Stage waitFor(java.util.concurrent.Callable<Stage> lookup) throws Exception {
        // Tries 200 times at 100 ms intervals, so about 20 seconds before failing.
        for (int i = 0; i < 200; i++) {
            Stage stage = TestSupport.onFx(lookup);
            if (stage != null) {
                return stage;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("window did not open");
    }

    private static <T extends Labeled> java.util.Optional<T> find(Parent root, Class<T> type, String textStart) {
        // Depth-first search that checks the node itself, then its children, and returns the first
        // labeled control whose text starts with the given prefix.
        if (type.isInstance(root) && ((Labeled) root).getText() != null && ((Labeled) root).getText().startsWith(textStart)) {
            return java.util.Optional.of(type.cast(root));
        }
        return root.getChildrenUnmodifiable().stream().filter(Parent.class::isInstance)
                .map(n -> find((Parent) n, type, textStart)).flatMap(java.util.Optional::stream).findFirst();
    }
}
