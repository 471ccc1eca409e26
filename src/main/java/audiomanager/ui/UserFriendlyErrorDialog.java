package audiomanager.ui;

import audiomanager.exceptions.AudioManagerException;

import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a failure to the user in plain words: the program's own user message where the failure
 * carries one, else the failure's message.
 */
public final class UserFriendlyErrorDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserFriendlyErrorDialog.class);

    private UserFriendlyErrorDialog() {
    }

    /**
     * Shows an error dialog for a failure.
     *
     * @param throwable the failure
     * @param context what the user was doing
     */
    public static void showForException(Throwable throwable, String context) {
        LOGGER.error("❌ {}", context, throwable);
        String message = throwable instanceof AudioManagerException
                && ((AudioManagerException) throwable).getUserMessage() != null
                ? ((AudioManagerException) throwable).getUserMessage()
                : throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText("❌ " + context);
        alert.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
    }
}
