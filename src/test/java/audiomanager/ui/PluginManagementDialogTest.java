/*
 * Registers an empty PipelineStage with the PluginRegistry singleton and opens the Plugins dialog
 * through its private stage field. It unticks the plugin's Enabled box and checks that the Status
 * cell in the same row reads Disabled. The plugin is unregistered in finally so the registry is
 * left as it was.
 */
package audiomanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import audiomanager.TestSupport;
import audiomanager.core.PipelineStage;
import audiomanager.core.PluginRegistry;

import java.lang.reflect.Field;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Tools > Plugins: a third-party plugin's Enabled box and its Status column. */
class PluginManagementDialogTest {

    /** A third-party stage that changes nothing. */
    static class StatusProbePlugin implements PipelineStage {
    }

    /**
     * Finds the cell whose row holds a PluginItem wrapping StatusProbePlugin and whose column
     * header equals the given text. It throws if none is rendered.
     */
    private static TableCell<?, ?> cell(Stage stage, String column) {
        return stage.getScene().getRoot().lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                .filter(c -> c.getTableRow() != null && c.getTableRow().getItem() instanceof PluginManagementDialog.PluginItem p
                        && p.getPlugin() instanceof StatusProbePlugin && column.equals(c.getTableColumn().getText()))
                .findFirst().orElseThrow();
    }

    @Test
    void statusFollowsTheEnabledBox() throws Exception {
        PluginRegistry registry = PluginRegistry.getInstance();
        registry.registerPlugin(new StatusProbePlugin());
        // The plugin is enabled by its simple class name, so the click below turns it off.
        registry.enablePlugin("StatusProbePlugin");
        Stage stage = TestSupport.onFx(() -> {
            // The dialog's Stage is private, so reflection reads it in order to show it.
            Field f = PluginManagementDialog.class.getDeclaredField("stage");
            f.setAccessible(true);
            Stage s = (Stage) f.get(new PluginManagementDialog());
            s.show();
            return s;
        });
        try {
            // Gives the table time to create its cells before they are looked up.
            Thread.sleep(500);
            TestSupport.onFx(() -> {
                ((CheckBox) cell(stage, "Enabled").getGraphic()).fire();
                return null;
            });
            Thread.sleep(300);
            assertEquals("⛔ Disabled", TestSupport.onFx(() -> cell(stage, "Status").getText()));
        } finally {
            TestSupport.onFx(() -> {
                stage.close();
                return null;
            });
            registry.unregisterPlugin("StatusProbePlugin");
        }
    }
}
