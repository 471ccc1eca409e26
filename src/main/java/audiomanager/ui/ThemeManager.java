package audiomanager.ui;

import audiomanager.util.PreferenceManager;

import java.net.URL;

import javafx.scene.Scene;
import javafx.scene.control.DialogPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the light or dark theme to the program's windows and dialogs. Dark mode is a stored
 * setting, {@code ui.dark_mode}.
 */
public final class ThemeManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeManager.class);
    private static final String PREF_DARK_MODE = "ui.dark_mode";
    private static final URL LIGHT_CSS = ThemeManager.class.getResource("/audiomanager/styles.css");
    private static final URL DARK_CSS = ThemeManager.class.getResource("/audiomanager/styles/dark.css");

    private ThemeManager() {
    }

    /** @return whether dark mode is on */
    public static boolean isDarkModeActive() {
        return new PreferenceManager(ThemeManager.class).getBoolean(PREF_DARK_MODE, false);
    }

    /**
     * Switches dark mode and stores the choice.
     *
     * @param dark whether dark mode is on
     */
    public static void setDarkMode(boolean dark) {
        new PreferenceManager(ThemeManager.class).putBoolean(PREF_DARK_MODE, dark);
        LOGGER.info("🎨 Dark mode {}", dark ? "on" : "off");
    }

    /**
     * Applies the current theme to a dialog and/or a scene; either may be null.
     *
     * @param dialogPane a dialog's pane, or null
     * @param scene a window's scene, or null
     */
    public static void applyCurrentThemeToDialog(DialogPane dialogPane, Scene scene) {
        boolean dark = isDarkModeActive();
        if (dialogPane != null) {
            apply(dialogPane.getStylesheets(), dark);
            dialogPane.getStyleClass().remove("dark-mode");
            if (dark) {
                dialogPane.getStyleClass().add("dark-mode");
            }
        }
        if (scene != null) {
            apply(scene.getStylesheets(), dark);
            if (scene.getRoot() != null) {
                scene.getRoot().getStyleClass().remove("dark-mode");
                if (dark) {
                    scene.getRoot().getStyleClass().add("dark-mode");
                }
            }
        }
    }

    private static void apply(java.util.List<String> sheets, boolean dark) {
        sheets.remove(LIGHT_CSS.toExternalForm());
        sheets.remove(DARK_CSS.toExternalForm());
        sheets.add(LIGHT_CSS.toExternalForm());
        if (dark) {
            sheets.add(DARK_CSS.toExternalForm());
        }
    }
}
