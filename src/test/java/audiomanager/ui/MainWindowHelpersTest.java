/*
 * Drives the real main window by firing key events at its scene root and reading the resulting
 * state. It checks that shortcuts reach their listener and the theme, that delete, undo and redo
 * act on the batch queue, and that the tutorial arrow sits over each step's control. It also
 * checks that the quick-start panel collapses and expands, and that its step titles contrast in
 * dark mode. Each step runs on the FX thread through TestSupport.onFx. Tests that toggle dark mode
 * restore the earlier setting.
 */
package audiomanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.Studio;
import audiomanager.TestSupport;
import audiomanager.ui.KeyboardShortcuts.Shortcut;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

/** Keyboard shortcuts, queue undo/redo and the tutorial, on the real main window. */
class MainWindowHelpersTest {

    /**
     * KeyEvent takes shift before control, so the arguments are passed in that order, and alt and
     * meta are always up.
     */
    private static void press(Scene scene, KeyCode code, boolean ctrl, boolean shift) {
        Event.fireEvent(scene.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, ctrl, false, false));
    }

    @Test
    void shortcutsReachTheirActionsIncludingEsc() throws Exception {
        Studio studio = TestSupport.studio();
        Scene scene = studio.getPrimaryStage().getScene();
        List<Shortcut> fired = new ArrayList<>();
        boolean dark = ThemeManager.isDarkModeActive();
        TestSupport.onFx(() -> {
            // The listener records each triggered shortcut in order. Escape maps to
            // CANCEL_PROCESSING and Ctrl+Shift+D maps to TOGGLE_DARK_MODE, and the toggle also
            // flips the theme.
            studio.getShortcuts().onShortcutTriggered(fired::add);
            press(scene, KeyCode.ESCAPE, false, false);
            press(scene, KeyCode.D, true, true);
            return null;
        });
        assertEquals(List.of(Shortcut.CANCEL_PROCESSING, Shortcut.TOGGLE_DARK_MODE), fired);
        assertEquals(!dark, ThemeManager.isDarkModeActive());
        TestSupport.onFx(() -> {
            // A second toggle returns to the starting theme, and the null listener stops
            // recording.
            press(scene, KeyCode.D, true, true);
            studio.getShortcuts().onShortcutTriggered(null);
            return null;
        });
        assertEquals(dark, ThemeManager.isDarkModeActive());
    }

    @Test
    void deleteUndoAndRedoOfAQueueRow() throws Exception {
        Studio studio = TestSupport.studio();
        Scene scene = studio.getPrimaryStage().getScene();
        Path dir = Files.createTempDirectory("queue");
        // A 44-byte file is written so the queue has a real file to add. The assertions compare
        // only the File object.
        File wav = Files.write(dir.resolve("a.wav"), new byte[44]).toFile();
        TestSupport.onFx(() -> {
            // The queue is cleared first so it holds exactly one row before Ctrl+A selects it and
            // Delete removes it.
            studio.getBatchFiles().clear();
            studio.addFilesToQueue(List.of(wav));
            press(scene, KeyCode.A, true, false);
            press(scene, KeyCode.DELETE, false, false);
            return null;
        });
        assertTrue(studio.getBatchFiles().isEmpty());
        TestSupport.onFx(() -> {
            // Ctrl+Z brings the row back, and Ctrl+Shift+Z then removes it again.
            press(scene, KeyCode.Z, true, false);
            return null;
        });
        assertEquals(wav, studio.getBatchFiles().get(0).getFile());
        TestSupport.onFx(() -> {
            press(scene, KeyCode.Z, true, true);
            return null;
        });
        assertTrue(studio.getBatchFiles().isEmpty());
    }

    @Test
    void tutorialArrowPointsAtEachStepsControl() throws Exception {
        Studio studio = TestSupport.studio();
        Scene scene = studio.getPrimaryStage().getScene();
        TestSupport.onFx(() -> {
            // Ctrl+Shift+T opens the tutorial, and the sleep gives it time to appear.
            press(scene, KeyCode.T, true, true);
            return null;
        });
        Thread.sleep(400);
        // There is one entry per step. A null entry means the arrow must be hidden on that step.
        List<String> targets = java.util.Arrays.asList(null, "browseButton", "batchQueueTableView",
                "configurationPanel", "processButton", null, null);
        List<String> pointedAt = TestSupport.onFx(() -> {
            List<String> ids = new ArrayList<>();
            Label arrow = (Label) scene.getRoot().lookupAll(".label").stream()
                    .filter(n -> "\u2b06".equals(((Label) n).getText())).findFirst().orElseThrow();
            Button next = (Button) scene.getRoot().lookupAll(".button").stream()
                    .filter(n -> ((Button) n).getText().startsWith("Next")).findFirst().orElseThrow();
            // The step's text box (the button row's parent) keeps its content's height
            assertTrue(((Region) next.getParent().getParent()).getHeight() < scene.getHeight() / 2);
            for (String id : targets) {
                if (arrow.isVisible()) {
                    Bounds a = arrow.localToScene(arrow.getBoundsInLocal());
                    Node target = scene.getRoot().lookup("#" + id);
                    Bounds t = target.localToScene(target.getBoundsInLocal());
                    double centre = (a.getMinX() + a.getMaxX()) / 2;
                    // The arrow counts as pointing at a control when its horizontal centre is
                    // within 20 px of the control's centre and its bottom is at most 60 px above
                    // the control's top. For example, an arrow centred at 110 with its bottom at
                    // 180 matches a control centred at 115 whose top is at 200.
                    if (Math.abs(centre - (t.getMinX() + t.getMaxX()) / 2) < 20
                            && a.getMaxY() <= t.getMinY() && a.getMaxY() >= t.getMinY() - 60) {
                        // A visible arrow that matches nothing adds no entry, so the list comes
                        // out shorter and the final comparison fails.
                        ids.add(id);
                    }
                } else {
                    ids.add(null);
                }
                next.fire();
            }
            return ids;
        });
        assertEquals(targets, pointedAt);
    }

    @Test
    void quickStartCollapseButtonShrinksThePanelToItsHeader() throws Exception {
        Scene scene = TestSupport.studio().getPrimaryStage().getScene();
        // Finds the panel among the nodes styled theme-fix-surface, then resets it and lays out
        // the scene to measure its full height.
        QuickStartPanel quick = TestSupport.onFx(() -> (QuickStartPanel) scene.getRoot().lookupAll(".theme-fix-surface")
                .stream().filter(QuickStartPanel.class::isInstance).findFirst().orElseThrow());
        double full = TestSupport.onFx(() -> {
            quick.reset();
            scene.getRoot().layout();
            return quick.getHeight();
        });
        List<Double> heights = new ArrayList<>();
        // Presses the collapse button and then the expand button, and waits 500 ms after each
        // before measuring.
        for (String button : List.of("\u2212", "+")) {
            TestSupport.onFx(() -> {
                ((Button) quick.lookupAll(".button").stream().filter(n -> button.equals(((Button) n).getText()))
                        .findFirst().orElseThrow()).fire();
                return null;
            });
            Thread.sleep(500);
            heights.add(TestSupport.onFx(() -> {
                scene.getRoot().layout();
                return quick.getHeight();
            }));
        }
        // Collapsed must be under a third of the full height, and expanded must be within 1 px of
        // it.
        assertTrue(heights.get(0) < full / 3, "collapsed " + heights.get(0) + " of " + full);
        assertEquals(full, heights.get(1), 1);
    }

    @Test
    void darkQuickStartStepTitlesContrastWithTheirRows() throws Exception {
        boolean dark = ThemeManager.isDarkModeActive();
        List<Double> lightness = TestSupport.onFx(() -> {
            ThemeManager.setDarkMode(true);
            try {
                QuickStartPanel quick = new QuickStartPanel(null, null);
                // The panel is placed in a Scene so applyCss can style it.
                new Scene(quick);
                List<Double> found = new ArrayList<>();
                // The active first step on its light highlight, then a pending step on the dark panel
                for (String title : List.of("Add Audio Files", "Start Processing")) {
                    quick.applyCss();
                    Label label = (Label) quick.lookupAll(".label").stream()
                            .filter(n -> ((Label) n).getText().endsWith(title)).findFirst().orElseThrow();
                    // The red channel of the grayscale text colour is taken as its lightness, on a
                    // scale from 0 to 1.
                    found.add(((Color) label.getTextFill()).grayscale().getRed());
                    // Moves the active step away from the first, so the second title read belongs
                    // to a pending step.
                    quick.goToStep(1);
                }
                return found;
            } finally {
                ThemeManager.setDarkMode(dark);
            }
        });
        assertTrue(lightness.get(0) < 0.5 && lightness.get(1) > 0.5, lightness.toString());
    }
}
