/*
 * Checks the limits of the Free version and the refusal of keys that are not genuine. It covers
 * the queue limits through addFilesToQueue, a Pro key typed into the Help "Activate Pro..."
 * dialog, and enterprise validation against the license URL built from TestSupport.stubServerUrl.
 * Dialog steps fire controls with Platform.runLater and then find the dialog with waitForDialog,
 * which scans showing windows for a DialogPane every 200 ms for up to 30 seconds. The enterprise
 * test sets a system property and clears it in finally.
 */
package audiomanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.core.LicenseManager;
import audiomanager.enterprise.EnterpriseLicenseManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Free is what the program runs as: its limits hold in the queue and no made-up key lifts them. */
class LicenceTest {

    @TempDir
    Path dir;

    @Test
    void freeQueueRefusesASecondFileAndOneOver100Mb() throws Exception {
        Studio studio = TestSupport.studio();
        // Two 1 KiB zero-filled files stay far under the size limit, so the refusal of the second
        // comes from the file count alone.
        File first = Files.write(dir.resolve("one.wav"), new byte[1024]).toFile();
        File second = Files.write(dir.resolve("two.wav"), new byte[1024]).toFile();
        File big = dir.resolve("big.wav").toFile();
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // setLength gives a 101 MiB file (105,906,176 bytes), just over 100 MiB, without
            // writing any content.
            raf.setLength(101L * 1024 * 1024);
        }

        boolean allAdded = TestSupport.onFx(() -> {
            studio.getBatchFiles().clear();
            return studio.addFilesToQueue(List.of(first, second));
        });
        // false means not every file was added; the queue must still hold the first file and only
        // that one.
        assertFalse(allAdded);
        assertEquals(List.of(first), TestSupport.onFx(() -> studio.getBatchFiles().stream().map(i -> i.getFile()).toList()));

        TestSupport.onFx(() -> {
            studio.getBatchFiles().clear();
            return null;
        });
        // With an empty queue, the single over-size file is refused outright and nothing is
        // queued.
        assertFalse(TestSupport.onFx(() -> studio.addFilesToQueue(List.of(big))));
        assertTrue(TestSupport.onFx(() -> studio.getBatchFiles().isEmpty()));
    }

    @Test
    void madeUpProKeyIsRefusedThroughHelpActivateProAndFreeStays() throws Exception {
        Studio studio = TestSupport.studio();
        MenuItem activate = TestSupport.onFx(() -> ((MenuBar) studio.getPrimaryStage().getScene().getRoot()
                .lookup(".menu-bar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> "Activate Pro...".equals(i.getText())).findFirst().orElseThrow());
        // The click goes through runLater so the test thread is free to look for the key dialog
        // while it is showing.
        Platform.runLater(activate::fire);

        DialogPane keyDialog = waitForDialog("Enter your Pro license key");
        TestSupport.onFx(() -> {
            ((TextField) keyDialog.lookup(".text-field")).setText("ABCD-1234-EFGH-5678-IJKL");
            ((Button) keyDialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        DialogPane refusal = waitForDialog("not accepted");
        TestSupport.onFx(() -> {
            ((Button) refusal.lookupButton(ButtonType.OK)).fire();
            return null;
        });

        // Both the Pro flag and the status text must still show Free after the refusal.
        assertFalse(LicenseManager.getInstance().isPro());
        assertTrue(LicenseManager.getInstance().getLicenseStatusText().startsWith("📄 Free Version"));
    }

    @Test
    void enterpriseValidationIsRefusedByTheLicenceServerAndAudited() throws Exception {
        EnterpriseLicenseManager enterprise = TestSupport.studio().getEnterpriseLicenseManager();
        System.setProperty("audiomanager.license.url", TestSupport.stubServerUrl() + "/license");
        try {
            // The audit count before validation is taken as a baseline, so the check below
            // requires exactly one new entry whatever earlier tests logged.
            long before = enterprise.generateComplianceReport().auditSummary.totalEntries;

            EnterpriseLicenseManager.LicenseValidationResult result =
                    enterprise.validateLicense("ENT-0000-1111-2222", "acme", "tester").get(20, TimeUnit.SECONDS);

            assertFalse(result.isValid());
            assertTrue(result.getMessage().contains("not recognized"), result.getMessage());
            // A refused key must not be stored as the current license, and the compliance status
            // turns INVALID.
            assertNull(enterprise.getCurrentLicense());
            EnterpriseLicenseManager.ComplianceReport report = enterprise.generateComplianceReport();
            assertEquals(EnterpriseLicenseManager.LicenseStatus.INVALID, report.status);
            assertEquals(before + 1, report.auditSummary.totalEntries);
        } finally {
            System.clearProperty("audiomanager.license.url");
        }
    }

    /** Waits for a showing dialog whose header or content holds the text. */
    private static DialogPane waitForDialog(String text) throws Exception {
        // String.valueOf turns a null header or content into "null", so contains never throws on a
        // dialog without one.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            DialogPane pane = TestSupport.onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot())
                    .filter(p -> String.valueOf(p.getHeaderText()).contains(text)
                            || String.valueOf(p.getContentText()).contains(text))
                    .findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no dialog showing " + text);
    }
}
