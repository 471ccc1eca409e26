/*
 * Opens the real main window once through TestSupport.studio and checks that it is showing, that
 * its scene root is a StackPane and that five controls can be found by id.
 */
package audiomanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

/** The start: Studio opens the main window with the controls other parts look up. */
class StudioTest {

    @Test
    void mainWindowOpensWithItsControls() throws Exception {
        Studio studio = TestSupport.studio();
        assertTrue(TestSupport.onFx(() -> studio.getPrimaryStage().isShowing()));
        var root = studio.getPrimaryStage().getScene().getRoot();
        assertInstanceOf(StackPane.class, root);
        for (String id : List.of("browseButton", "batchQueueTableView", "configurationPanel",
                "processButton", "outputDirectoryButton")) {
            // lookup takes a CSS selector, so the id needs its leading #; the id also serves as
            // the failure message.
            assertNotNull(root.lookup("#" + id), id);
        }
        assertEquals("4.0.3", Studio.VERSION);
    }
}
