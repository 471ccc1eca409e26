/*
 * Looks for leftover live-session directories on a background thread and, if any exist, passes the
 * list to the JavaFX application thread, where a confirmation alert describes them and waits for a
 * choice. Recovering walks each session directory and appends every non-empty .wav file to the
 * caller's batch list. Discarding hands each session to the recovery class and counts the ones it
 * reports as removed. Opening a folder uses desktop integration and then shows the same alert
 * again. The only shared state is the static logger; the batch list is changed only from inside
 * the dialog, which runs on the JavaFX thread.
 */
package audiomanager.ui;

import audiomanager.live.OrphanedSessionRecovery;
import audiomanager.model.BatchFileItem;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startup dialog shown when {@link OrphanedSessionRecovery#scan()} finds
 * leftover live-session directories that never got cleaned up.
 *
 * <p>Offers four paths: recover into the batch queue, open the folder in
 * the file manager for hand-recovery, discard the directories, or
 * decide later. The scan runs asynchronously so the UI stays responsive.
 */
public final class OrphanedSessionDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrphanedSessionDialog.class);

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private OrphanedSessionDialog() {}

    /**
     * Runs the orphan scan and, if any orphan sessions are found, shows a
     * dialog offering recovery options. No-op if no orphans exist.
     *
     * @param batchFiles observable list to append recovered WAVs to; may be null
     *                   in which case "recover" degrades to a no-op + log
     * @param logger     optional batch-log consumer
     */
    public static void scanAndNotify(ObservableList<BatchFileItem> batchFiles, Consumer<String> logger) {
        // Do the scan on a background thread so the UI never blocks.
        Thread scanThread = new Thread(() -> {
            List<OrphanedSessionRecovery.OrphanedSession> orphans;
            try {
                // Any exception from the scan, unchecked ones included, ends the thread after a
                // debug-level log, so startup goes on with no dialog and no batch-log message.
                orphans = OrphanedSessionRecovery.scan();
            } catch (Exception e) {
                LOGGER.debug("Orphan scan failed: {}", e.getMessage());
                return;
            }
            // An empty result means no alert is built at all, which lets showDialog assume the
            // list has at least one entry.
            if (orphans.isEmpty()) {
                return;
            }
            LOGGER.info("Found {} orphaned live-transcription session(s)", orphans.size());
            // The alert must be created and shown on the JavaFX application thread, so the work is
            // queued there instead of being run on the scan thread.
            Platform.runLater(() -> showDialog(orphans, batchFiles, logger));
        }, "orphan-scan");
        scanThread.start();
    }

    private static void showDialog(
            List<OrphanedSessionRecovery.OrphanedSession> orphans,
            ObservableList<BatchFileItem> batchFiles,
            Consumer<String> logger) {

        // Only this first session is used by "Open Folder", so with several orphans the other
        // directories are listed but never opened.
        OrphanedSessionRecovery.OrphanedSession first = orphans.get(0);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Incomplete Live Recording Found");
        // The header switches between singular and plural wording, so three orphans give "3
        // incomplete live transcription sessions were found".
        alert.setHeaderText(orphans.size() == 1
                ? "An incomplete live transcription session was found"
                : orphans.size() + " incomplete live transcription sessions were found");
        alert.setResizable(true);

        StringBuilder body = new StringBuilder();
        if (orphans.size() == 1) {
            body.append("The app did not shut down cleanly during a previous live "
                    + "transcription session. The following session directory was left behind:\n\n");
            body.append(first.getSummary()).append("\n\n");
        } else {
            body.append("The app did not shut down cleanly during ")
                    .append(orphans.size())
                    .append(" previous live transcription sessions. The following session directories were left behind:\n\n");
            // Each line gets a 1-based index, the directory's last path element and a segment
            // count; for example, a second session holding one segment reads "2. <dirname> (1
            // segment)".
            for (int i = 0; i < orphans.size(); i++) {
                OrphanedSessionRecovery.OrphanedSession o = orphans.get(i);
                body.append(i + 1).append(". ");
                body.append(o.getDirectory().getFileName());
                body.append(" (").append(o.getWavSegmentCount()).append(" segment")
                        .append(o.getWavSegmentCount() == 1 ? "" : "s").append(")\n");
            }
            body.append("\n");
        }
        body.append("You can recover the recorded audio into the batch queue, open the folder "
                + "to inspect it first, or discard it entirely.");

        TextArea info = new TextArea(body.toString());
        info.setEditable(false);
        info.setWrapText(true);
        info.setPrefSize(560, 320);
        info.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 12px;");
        VBox content = new VBox(8, info);
        content.setPadding(new Insets(4));
        alert.getDialogPane().setContent(content);

        ButtonType recoverBtn = new ButtonType("Recover", ButtonBar.ButtonData.OK_DONE);
        ButtonType openBtn = new ButtonType("Open Folder", ButtonBar.ButtonData.OTHER);
        ButtonType discardBtn = new ButtonType("Discard", ButtonBar.ButtonData.NO);
        ButtonType laterBtn = new ButtonType("Decide Later", ButtonBar.ButtonData.CANCEL_CLOSE);
        // Calling setAll replaces the default buttons of a CONFIRMATION alert. The CANCEL_CLOSE
        // data on "Decide Later" lets the window's close control dismiss the dialog, and JavaFX
        // reports that as this button.
        alert.getButtonTypes().setAll(recoverBtn, openBtn, discardBtn, laterBtn);

        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);

        // Loop so the user can pick "Open Folder" without the dialog closing.
        boolean decided = false;
        // Only "Open Folder" leaves decided false, so the same alert instance is shown again by
        // the next showAndWait call.
        while (!decided) {
            Optional<ButtonType> choice = alert.showAndWait();
            if (choice.isEmpty() || choice.get() == laterBtn) {
                LOGGER.debug("User deferred orphan decision ({} orphan(s))", orphans.size());
                decided = true;
            } else if (choice.get() == openBtn) {
                openFolderInOs(first.getDirectory(), logger);
                // Fall through — keep the dialog open for another decision.
            } else if (choice.get() == recoverBtn) {
                int recovered = recoverToQueue(orphans, batchFiles, logger);
                // A recovery that adds nothing, such as a null queue or only empty segments,
                // writes nothing to the batch log.
                if (logger != null && recovered > 0) {
                    logger.accept("♻️ Recovered " + recovered + " audio file(s) from live session(s)");
                }
                decided = true;
            } else if (choice.get() == discardBtn) {
                int removed = discardAll(orphans);
                if (logger != null && removed > 0) {
                    logger.accept("🗑️ Discarded " + removed + " orphaned live session(s)");
                }
                decided = true;
            }
        }
    }

    private static int recoverToQueue(
            List<OrphanedSessionRecovery.OrphanedSession> orphans,
            ObservableList<BatchFileItem> batchFiles,
            Consumer<String> logger) {
        // Without a queue nothing is added and 0 is returned, so the caller shows no recovery
        // message.
        if (batchFiles == null) {
            LOGGER.warn("Cannot recover orphans: batch queue is not available");
            return 0;
        }
        int added = 0;
        for (OrphanedSessionRecovery.OrphanedSession orphan : orphans) {
            // Files.walk descends into subdirectories too. The try-with-resources closes the
            // directory stream whether the listing succeeds or fails.
            try (Stream<Path> walk = Files.walk(orphan.getDirectory())) {
                List<Path> segments = walk
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".wav"))
                        .sorted()  // path order within the session
                        .toList();
                for (Path seg : segments) {
                    File f = seg.toFile();
                    // Zero-length files hold no audio and are left out of the queue; File.length
                    // also returns 0 for a file that no longer exists.
                    if (f.length() == 0) {
                        LOGGER.debug("Skipping empty segment {}", seg);
                        continue;
                    }
                    batchFiles.add(new BatchFileItem(f));
                    added++;
                }
            } catch (IOException e) {
                LOGGER.warn("Could not read segments from {}: {}", orphan.getDirectory(), e.getMessage());
            }
        }
        LOGGER.info("Recovered {} audio file(s) from {} orphaned session(s)", added, orphans.size());
        return added;
    }

    private static void openFolderInOs(Path directory, Consumer<String> logger) {
        try {
            // When desktop support is missing, only the application log is told; the batch logger
            // gets no message.
            if (!Desktop.isDesktopSupported()) {
                LOGGER.warn("Desktop integration not supported; cannot open folder");
                return;
            }
            Desktop.getDesktop().open(directory.toFile());
        } catch (IOException | UnsupportedOperationException e) {
            LOGGER.warn("Could not open {}: {}", directory, e.getMessage());
            if (logger != null) {
                logger.accept("❌ Could not open folder: " + e.getMessage());
            }
        }
    }

    private static int discardAll(List<OrphanedSessionRecovery.OrphanedSession> orphans) {
        int ok = 0;
        for (OrphanedSessionRecovery.OrphanedSession orphan : orphans) {
            // Only sessions for which discard returns true are counted, so the batch-log total can
            // be lower than the number of orphans shown.
            if (OrphanedSessionRecovery.discard(orphan)) {
                ok++;
            } else {
                LOGGER.warn("Could not fully discard {}", orphan.getDirectory());
            }
        }
        return ok;
    }
}
