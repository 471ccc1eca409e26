package audiomanager.ui;

import audiomanager.core.AutoUpdater;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small non-modal notice in the lower right corner of the owner window telling that a newer
 * version is available, with a button that opens the update dialog.
 */
public class UpdateNotification {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateNotification.class);

    private final Stage owner;
    private final Popup popup = new Popup();

    /**
     * @param owner      the window the notice sits on
     * @param update     the update found
     * @param controller opens the update dialog
     */
    public UpdateNotification(Stage owner, AutoUpdater.UpdateInfo update, UpdateController controller) {
        this.owner = owner;

        Label title = new Label("🔔 Update available");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        Label text = new Label("AudioManager " + update.version + " is ready to install."
                + (update.isCritical ? "\n⚠️ This is a critical update." : ""));
        text.setWrapText(true);

        Button viewButton = new Button("View Update");
        viewButton.setDefaultButton(true);
        viewButton.setOnAction(e -> {
            hide();
            controller.showUpdateDialog(update);
        });
        Button laterButton = new Button("Later");
        laterButton.setOnAction(e -> hide());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox buttons = new HBox(8, spacer, laterButton, viewButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox box = new VBox(8, title, text, buttons);
        box.setPadding(new Insets(12));
        box.setPrefWidth(300);
        box.setStyle(ThemeManager.isDarkModeActive()
                ? "-fx-background-color: #2b2b2b; -fx-border-color: #555; -fx-background-radius: 6; -fx-border-radius: 6;"
                        + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.4), 10, 0, 0, 2);"
                : "-fx-background-color: white; -fx-border-color: #ccc; -fx-background-radius: 6; -fx-border-radius: 6;"
                        + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 10, 0, 0, 2);");
        if (ThemeManager.isDarkModeActive()) {
            title.setStyle(title.getStyle() + " -fx-text-fill: white;");
            text.setStyle("-fx-text-fill: #ddd;");
        }
        popup.getContent().add(box);
        popup.setAutoHide(false);
    }

    /** Shows the notice in the owner window's lower right corner. */
    public void show() {
        if (owner == null || !owner.isShowing()) {
            LOGGER.warn("Update notification not shown: the owner window is not showing");
            return;
        }
        popup.show(owner);
        popup.setX(owner.getX() + owner.getWidth() - popup.getWidth() - 20);
        popup.setY(owner.getY() + owner.getHeight() - popup.getHeight() - 20);
    }

    /** Hides the notice. */
    public void hide() {
        popup.hide();
    }

    /** @return whether the notice is showing */
    public boolean isShowing() {
        return popup.isShowing();
    }
}
