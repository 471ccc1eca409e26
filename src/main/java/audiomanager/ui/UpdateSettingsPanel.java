/*
 * Shows an update-settings pane that reads and writes update preferences and lets the user start a
 * manual update check. The constructor stores its collaborators, buildUI stacks a title, four
 * sections and a status bar vertically, and loadPreferences then copies stored values into the
 * controls. Checkbox and button handlers write preferences straight away. A manual check installs
 * a callback on the update controller whose results are moved to the JavaFX thread before they
 * change labels, the progress indicator and the button. The skipped-version label is found again
 * by walking the node tree, so the nesting built here must stay as it is.
 */
package audiomanager.ui;

import audiomanager.core.AutoUpdater;
import audiomanager.util.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update Settings Panel - Legge et scrive le preferenze di aggiornamento
 *
 * Questo pannello fornisce:
 * - Toggle auto-update
 * - Informazioni versione corrente
 * - Sezione dedicata agli aggiornamenti
 */
public class UpdateSettingsPanel extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateSettingsPanel.class);

    /**
     * Read while the UI is being built and by every handler, so it must be non-null before
     * construction; it holds the auto-update flag, the skipped version and the last-check
     * timestamp.
     */
    private final PreferenceManager preferences;
    /**
     * May be null: the version section then keeps "Up to date", and pressing the check button only
     * shows an error dialog.
     */
    private final UpdateController updateController;
    private final String currentVersion;

    // UI Components
    private CheckBox autoUpdateCheckBox;
    private Label currentVersionLabel;
    /**
     * Shared by the version section and the manual-check callbacks; every writer sets text and
     * colour together, e.g. green "Up to date", orange "Update available!", blue "Checking..." and
     * red "Check failed".
     */
    private Label updateStatusLabel;
    private Button checkNowButton;
    /**
     * Enabled only while a non-empty skipped version is stored; it is set when the Advanced
     * section is built and disabled again after a confirmed clear.
     */
    private Button clearSkippedButton;
    private Hyperlink releaseNotesLink;
    /**
     * Its text is only ever set through updateLastCheckLabel, which formats the stored last-check
     * timestamp.
     */
    private Label lastCheckLabel;
    /**
     * Hidden except between the start of a manual check and the callback that reports its result.
     */
    private ProgressIndicator checkingIndicator;

    /**
     * Costruttore
     *
     * @param preferences Preference manager per leggere/scrivere preferenze
     * @param updateController Update controller per check manuali
     * @param currentVersion Versione corrente dell'applicazione
     */
    public UpdateSettingsPanel(PreferenceManager preferences,
                               UpdateController updateController,
                               String currentVersion) {
        // All three fields are assigned before buildUI, because the section builders read
        // currentVersion, updateController and preferences.
        this.preferences = preferences;
        this.updateController = updateController;
        this.currentVersion = currentVersion;

        setSpacing(15);
        setPadding(new Insets(20));
        setStyle("-fx-background-color: white;");

        // buildUI must run first: loadPreferences uses autoUpdateCheckBox and walks the children
        // that buildUI adds.
        buildUI();
        loadPreferences();
    }

    /**
     * Costruisce l'interfaccia utente del pannello
     */
    private void buildUI() {
        // Title
        Text title = new Text("Software Updates");
        title.setFont(Font.font("System", FontWeight.BOLD, 18));
        title.setStyle("-fx-fill: #333;");

        // Description
        Label description = new Label(
                "Configure how AudioManager checks for and installs updates.\n" +
                        "Updates are downloaded from the official AudioManager server."
        );
        description.setWrapText(true);
        description.setStyle("-fx-text-fill: #666; -fx-font-size: 13px;");

        // Separator
        Separator separator1 = new Separator();

        // === SECTION: Auto-Update ===
        Group autoUpdateGroup = createAutoUpdateSection();

        // === SECTION: Version Info ===
        Group versionGroup = createVersionSection();

        // === SECTION: Manual Check ===
        Group manualCheckGroup = createManualCheckSection();

        // === SECTION: Advanced ===
        Group advancedGroup = createAdvancedSection();

        // Separator
        Separator separator2 = new Separator();

        // Status bar
        HBox statusBar = createStatusBar();

        // Children are laid out top to bottom in this order. Each section is a Group holding a
        // single VBox, and the skipped-label scans depend on that shape. The status bar is a bare
        // HBox, not a Group, so those scans never enter it.
        getChildren().addAll(
                title,
                description,
                separator1,
                autoUpdateGroup,
                versionGroup,
                manualCheckGroup,
                advancedGroup,
                separator2,
                statusBar
        );
    }

    /**
     * Crea la sezione Auto-Update
     */
    private Group createAutoUpdateSection() {
        VBox section = new VBox(8);
        section.setPadding(new Insets(10, 0, 10, 0));

        Label sectionTitle = new Label("Automatic Updates");
        sectionTitle.setFont(Font.font("System", FontWeight.BOLD, 14));
        sectionTitle.setStyle("-fx-text-fill: #444;");

        // Auto-update checkbox
        autoUpdateCheckBox = new CheckBox("Check for updates automatically");
        autoUpdateCheckBox.setStyle("-fx-font-size: 13px;");
        // Each user toggle is saved at once; there is no separate save step.
        autoUpdateCheckBox.setOnAction(e -> saveAutoUpdatePreference());

        // Help text
        Label helpText = new Label(
                "When enabled, AudioManager will periodically check for new versions " +
                        "in the background. You will be notified when an update is available."
        );
        helpText.setWrapText(true);
        helpText.setStyle("-fx-text-fill: #888; -fx-font-size: 11px;");
        helpText.setPadding(new Insets(0, 0, 0, 24));

        section.getChildren().addAll(sectionTitle, autoUpdateCheckBox, helpText);
        // Group takes the preferred size of its content and does not resize it, so the section
        // VBox keeps its natural width instead of stretching to the panel.
        return new Group(section);
    }

    /**
     * Crea la sezione Version Info
     */
    private Group createVersionSection() {
        VBox section = new VBox(8);
        section.setPadding(new Insets(10, 0, 10, 0));

        Label sectionTitle = new Label("Current Version");
        sectionTitle.setFont(Font.font("System", FontWeight.BOLD, 14));
        sectionTitle.setStyle("-fx-text-fill: #444;");

        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(8);

        // Version
        Label versionLabel = new Label("Version:");
        versionLabel.setStyle("-fx-text-fill: #666; -fx-font-weight: bold;");
        // Shows the constructor string as given; a null version would produce an empty label.
        currentVersionLabel = new Label(currentVersion);
        currentVersionLabel.setStyle("-fx-text-fill: #333; -fx-font-weight: bold;");

        // Build date
        Label buildLabel = new Label("Build:");
        buildLabel.setStyle("-fx-text-fill: #666; -fx-font-weight: bold;");
        // Resolved once at build time; see getBuildDate for the fallback order.
        Label buildValue = new Label(getBuildDate());
        buildValue.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");

        // Update status
        Label statusLabel = new Label("Status:");
        statusLabel.setStyle("-fx-text-fill: #666; -fx-font-weight: bold;");
        updateStatusLabel = new Label("Up to date");
        updateStatusLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-weight: bold;");

        // Check if update available
        if (updateController != null && updateController.isUpdateAvailable()) {
            updateStatusLabel.setText("Update available!");
            updateStatusLabel.setStyle("-fx-text-fill: #FF9800; -fx-font-weight: bold;");
        }

        // Column 0 holds captions and column 1 holds values, one row each for version, build and
        // status.
        grid.add(versionLabel, 0, 0);
        grid.add(currentVersionLabel, 1, 0);
        grid.add(buildLabel, 0, 1);
        grid.add(buildValue, 1, 1);
        grid.add(statusLabel, 0, 2);
        grid.add(updateStatusLabel, 1, 2);

        section.getChildren().addAll(sectionTitle, grid);
        return new Group(section);
    }

    /**
     * Crea la sezione Manual Check
     */
    private Group createManualCheckSection() {
        VBox section = new VBox(8);
        section.setPadding(new Insets(10, 0, 10, 0));

        Label sectionTitle = new Label("Manual Check");
        sectionTitle.setFont(Font.font("System", FontWeight.BOLD, 14));
        sectionTitle.setStyle("-fx-text-fill: #444;");

        HBox buttonBox = new HBox(15);
        buttonBox.setAlignment(Pos.CENTER_LEFT);

        // Check Now button
        checkNowButton = new Button("Check for Updates Now");
        checkNowButton.setStyle(
                "-fx-background-color: #2196F3;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 8 20 8 20;" +
                        "-fx-background-radius: 6;" +
                        "-fx-cursor: hand;"
        );
        // setStyle replaces the whole inline style, so the hover and exit strings repeat every
        // property and differ only in the background colour.
        checkNowButton.setOnMouseEntered(e ->
                checkNowButton.setStyle(
                        "-fx-background-color: #1976D2;" +
                                "-fx-text-fill: white;" +
                                "-fx-font-weight: bold;" +
                                "-fx-padding: 8 20 8 20;" +
                                "-fx-background-radius: 6;" +
                                "-fx-cursor: hand;"
                )
        );
        checkNowButton.setOnMouseExited(e ->
                checkNowButton.setStyle(
                        "-fx-background-color: #2196F3;" +
                                "-fx-text-fill: white;" +
                                "-fx-font-weight: bold;" +
                                "-fx-padding: 8 20 8 20;" +
                                "-fx-background-radius: 6;" +
                                "-fx-cursor: hand;"
                )
        );
        // A check starts only from this button; automatic checks are not started here.
        checkNowButton.setOnAction(e -> checkForUpdatesManually());

        // Checking indicator
        checkingIndicator = new ProgressIndicator();
        // Still added to the layout while hidden, so showing it later does not shift the button.
        checkingIndicator.setVisible(false);
        checkingIndicator.setMaxSize(24, 24);

        // Last check label
        lastCheckLabel = new Label();
        lastCheckLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 11px;");
        // Filled at build time from the stored timestamp, so a past check shows immediately.
        updateLastCheckLabel();

        // The second child here is a ProgressIndicator, not a Label, so the skipped-label scans
        // pass over this HBox.
        buttonBox.getChildren().addAll(checkNowButton, checkingIndicator);

        section.getChildren().addAll(sectionTitle, buttonBox, lastCheckLabel);
        return new Group(section);
    }

    /**
     * Crea la sezione Advanced
     */
    private Group createAdvancedSection() {
        VBox section = new VBox(8);
        section.setPadding(new Insets(10, 0, 10, 0));

        Label sectionTitle = new Label("Advanced");
        sectionTitle.setFont(Font.font("System", FontWeight.BOLD, 14));
        sectionTitle.setStyle("-fx-text-fill: #444;");

        // Clear skipped version button
        clearSkippedButton = new Button("Clear Skipped Version");
        clearSkippedButton.setStyle(
                "-fx-background-color: transparent;" +
                        "-fx-text-fill: #F44336;" +
                        "-fx-border-color: #F44336;" +
                        "-fx-border-width: 1;" +
                        "-fx-border-radius: 4;" +
                        "-fx-padding: 6 16 6 16;" +
                        "-fx-cursor: hand;"
        );
        clearSkippedButton.setOnMouseEntered(e ->
                clearSkippedButton.setStyle(
                        "-fx-background-color: #F44336;" +
                                "-fx-text-fill: white;" +
                                "-fx-border-color: #F44336;" +
                                "-fx-border-width: 1;" +
                                "-fx-border-radius: 4;" +
                                "-fx-padding: 6 16 6 16;" +
                                "-fx-cursor: hand;"
                )
        );
        clearSkippedButton.setOnMouseExited(e ->
                clearSkippedButton.setStyle(
                        "-fx-background-color: transparent;" +
                                "-fx-text-fill: #F44336;" +
                                "-fx-border-color: #F44336;" +
                                "-fx-border-width: 1;" +
                                "-fx-border-radius: 4;" +
                                "-fx-padding: 6 16 6 16;" +
                                "-fx-cursor: hand;"
                )
        );
        clearSkippedButton.setOnAction(e -> clearSkippedVersion());

        // Skipped version label
        String skippedVersion = preferences.getSkippedUpdateVersion();
        Label skippedLabel = new Label();
        if (skippedVersion != null && !skippedVersion.isEmpty()) {
            skippedLabel.setText("Skipped version: " + skippedVersion);
            skippedLabel.setStyle("-fx-text-fill: #FF9800; -fx-font-size: 12px;");
            // The button is enabled only when there is something to clear; clearSkippedVersion
            // also returns early for the empty case.
            clearSkippedButton.setDisable(false);
        } else {
            skippedLabel.setText("No skipped versions");
            skippedLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 12px;");
            clearSkippedButton.setDisable(true);
        }

        HBox advancedBox = new HBox(15);
        advancedBox.setAlignment(Pos.CENTER_LEFT);
        // The label must stay the second child: loadPreferences and clearSkippedVersion locate it
        // as child index 1 of an HBox.
        advancedBox.getChildren().addAll(clearSkippedButton, skippedLabel);

        section.getChildren().addAll(sectionTitle, advancedBox);
        return new Group(section);
    }

    /**
     * Crea la status bar
     */
    private HBox createStatusBar() {
        HBox statusBar = new HBox();
        statusBar.setPadding(new Insets(8, 0, 0, 0));
        statusBar.setAlignment(Pos.CENTER_LEFT);

        // Informational only; each control's own handler writes its preference.
        Label statusText = new Label("\ud83d\udca1 Changes are saved automatically.");
        statusText.setStyle("-fx-text-fill: #888; -fx-font-size: 11px;");

        statusBar.getChildren().add(statusText);
        return statusBar;
    }

    /**
     * Carica le preferenze e aggiorna la UI
     */
    private void loadPreferences() {
        // Auto-update preference
        boolean autoUpdate = preferences.isAutoUpdateEnabled();
        // setSelected does not fire the checkbox's action handler, so loading the value does not
        // write it back.
        autoUpdateCheckBox.setSelected(autoUpdate);

        // Update skipped version label
        String skippedVersion = preferences.getSkippedUpdateVersion();
        // Tracing the scan: the auto-update VBox has no HBox, the version VBox holds a GridPane,
        // and the manual-check HBox has a ProgressIndicator second. Only the Advanced HBox, whose
        // second child is skippedLabel, matches.
        if (skippedVersion != null && !skippedVersion.isEmpty()) {
            // Find the label through the UI hierarchy: second child of an HBox inside a section
            for (Node node : getChildren()) {
                if (node instanceof Group) {
                    Group group = (Group) node;
                    for (Node child : group.getChildren()) {
                        if (child instanceof VBox) {
                            VBox vbox = (VBox) child;
                            for (Node n : vbox.getChildren()) {
                                if (n instanceof HBox) {
                                    HBox hbox = (HBox) n;
                                    if (hbox.getChildren().size() >= 2) {
                                        Node labelNode = hbox.getChildren().get(1);
                                        if (labelNode instanceof Label) {
                                            Label label = (Label) labelNode;
                                            label.setText("Skipped version: " + skippedVersion);
                                            label.setStyle("-fx-text-fill: #FF9800; -fx-font-size: 12px;");
                                            // This break only leaves the loop over one section's
                                            // children; the outer loops keep going but find no
                                            // other match.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Salva la preferenza auto-update
     */
    private void saveAutoUpdatePreference() {
        // Reads the state after the click, so the stored value always matches what the box shows.
        boolean enabled = autoUpdateCheckBox.isSelected();
        preferences.setAutoUpdateEnabled(enabled);
        LOGGER.info("Auto-update preference saved: {}", enabled);
    }

    /**
     * Controlla manualmente gli aggiornamenti
     */
    private void checkForUpdatesManually() {
        // With no controller there is nothing to call, so the UI state is left untouched and only
        // the dialog is shown.
        if (updateController == null) {
            showErrorDialog("Update Error", "Update system is not initialized.");
            return;
        }

        // Update UI state
        checkNowButton.setDisable(true);
        // The button disabled just above and this indicator stay that way until onUpdateAvailable,
        // onNoUpdateAvailable, onCheckFailed or onUpdateInstalled reverts them.
        checkingIndicator.setVisible(true);
        updateStatusLabel.setText("Checking...");
        updateStatusLabel.setStyle("-fx-text-fill: #2196F3; -fx-font-weight: bold;");

        // Set callback to handle the check result
        updateController.setCallback(new AutoUpdater.UpdateCheckCallback() {
            // Each callback body is wrapped in Platform.runLater, because scene-graph nodes may
            // only be changed on the JavaFX application thread and these methods may be called
            // from elsewhere.
            @Override
            public void onUpdateAvailable(AutoUpdater.UpdateInfo update) {
                Platform.runLater(() -> {
                    checkingIndicator.setVisible(false);
                    checkNowButton.setDisable(false);
                    updateStatusLabel.setText("Update available!");
                    updateStatusLabel.setStyle("-fx-text-fill: #FF9800; -fx-font-weight: bold;");
                    // Re-reads the stored timestamp; this panel does not write it here, so the
                    // label changes only if something else saved a new value.
                    updateLastCheckLabel();

                    // Show update dialog
                    updateController.showUpdateDialog(update);
                });
            }

            @Override
            public void onNoUpdateAvailable() {
                Platform.runLater(() -> {
                    checkingIndicator.setVisible(false);
                    checkNowButton.setDisable(false);
                    updateStatusLabel.setText("Up to date");
                    updateStatusLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-weight: bold;");
                    updateLastCheckLabel();

                    // Show no update message
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("No Updates");
                    alert.setHeaderText("You're up to date!");
                    alert.setContentText("You are running version " + currentVersion +
                            ", which is the latest available version.");
                    // showAndWait blocks inside this runLater task until the user closes the
                    // alert; the button has already been re-enabled.
                    alert.showAndWait();
                });
            }

            @Override
            public void onCheckFailed(String error) {
                Platform.runLater(() -> {
                    // A failed check restores the button and indicator but leaves the last-check
                    // label as it was.
                    checkingIndicator.setVisible(false);
                    checkNowButton.setDisable(false);
                    updateStatusLabel.setText("Check failed");
                    updateStatusLabel.setStyle("-fx-text-fill: #F44336; -fx-font-weight: bold;");

                    // Show error dialog
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Update Check Failed");
                    alert.setHeaderText("Could not check for updates");
                    // The error string from the updater is shown as it is; a null value gives an
                    // empty content area.
                    alert.setContentText(error);
                    alert.showAndWait();
                });
            }

            @Override
            public void onDownloadProgress(double progress) {
                // Not used in this context
            }

            @Override
            public void onUpdateInstalled() {
                // Resets the same controls as the other callbacks and sets a green "Update
                // installed!".
                Platform.runLater(() -> {
                    checkingIndicator.setVisible(false);
                    checkNowButton.setDisable(false);
                    updateStatusLabel.setText("Update installed!");
                    updateStatusLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-weight: bold;");
                });
            }
        });

        // Trigger manual check
        updateController.setManualCheck(true);
        // The manual flag is set first, so it is already in place when the check begins.
        updateController.checkForUpdatesManually();
    }

    /**
     * Cancella la versione skippata
     */
    private void clearSkippedVersion() {
        String skippedVersion = preferences.getSkippedUpdateVersion();
        // Nothing to clear: no dialog is shown and the preferences are not touched.
        if (skippedVersion == null || skippedVersion.isEmpty()) {
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Clear Skipped Version");
        confirm.setHeaderText("Clear skipped version?");
        confirm.setContentText(
                "You previously chose to skip version " + skippedVersion + ".\n\n" +
                        "Clearing this will allow AudioManager to notify you about this version again."
        );

        // Closing the dialog without a choice gives an empty Optional, and Cancel is not OK, so in
        // both cases nothing changes.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Stores null, which the checks elsewhere in this panel treat the same as an empty
                // value, i.e. as "no skipped version".
                preferences.setSkippedUpdateVersion(null);
                LOGGER.info("Cleared skipped version: {}", skippedVersion);

                // Update UI
                for (Node node : getChildren()) {
                    // Same walk as in loadPreferences; only the Advanced HBox has a Label as its
                    // second child, so only skippedLabel is reset.
                    if (node instanceof Group) {
                        Group group = (Group) node;
                        for (Node child : group.getChildren()) {
                            if (child instanceof VBox) {
                                VBox vbox = (VBox) child;
                                for (Node n : vbox.getChildren()) {
                                    if (n instanceof HBox) {
                                        HBox hbox = (HBox) n;
                                        if (hbox.getChildren().size() >= 2) {
                                            Node labelNode = hbox.getChildren().get(1);
                                            if (labelNode instanceof Label) {
                                                Label label = (Label) labelNode;
                                                label.setText("No skipped versions");
                                                label.setStyle("-fx-text-fill: #888; -fx-font-size: 12px;");
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Disable button
                clearSkippedButton.setDisable(true);
            }
        });
    }

    /**
     * Aggiorna il label dell'ultimo controllo
     */
    private void updateLastCheckLabel() {
        // Timestamp in epoch milliseconds; 0 is the default when no value is stored, so 0 or a
        // negative value reads as "Never checked".
        long lastCheck = preferences.getLong(AutoUpdater.LAST_CHECK_KEY, 0);
        if (lastCheck > 0) {
            // A new formatter on each call, using the default locale and time zone. For example,
            // 86,400,000 ms is one day after the epoch and is shown in the local zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
            String formatted = sdf.format(new Date(lastCheck));
            lastCheckLabel.setText("Last checked: " + formatted);
        } else {
            lastCheckLabel.setText("Never checked");
        }
    }

    /**
     * Ottiene la build date dall'applicazione
     */
    private String getBuildDate() {
        try {
            // A system property takes priority. Any non-empty value is returned as it is, without
            // checking its format.
            String buildDate = System.getProperty("build.date");
            if (buildDate != null && !buildDate.isEmpty()) {
                return buildDate;
            }

            // Try to get from package info
            Package pkg = this.getClass().getPackage();
            if (pkg != null) {
                String implVersion = pkg.getImplementationVersion();
                // Takes the text after the first hyphen, so "2.0-rc-7" gives "rc-7". A version
                // with no hyphen, or a package with no implementation version, falls through to
                // "Unknown".
                if (implVersion != null && implVersion.contains("-")) {
                    return implVersion.substring(implVersion.indexOf("-") + 1);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        // Also reached when either lookup throws, for example a SecurityException from reading the
        // property.
        return "Unknown";
    }

    /**
     * Mostra un dialog di errore
     */
    private void showErrorDialog(String title, String message) {
        // Modal: showAndWait blocks the calling handler until the user closes the alert.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText("Error");
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Salva la data dell'ultimo controllo nelle preferenze
     */
    public void saveLastCheckTimestamp() {
        // Writes the current time under the same key updateLastCheckLabel reads, then refreshes
        // the label. It must run on the JavaFX thread because it changes a label.
        preferences.putLong(AutoUpdater.LAST_CHECK_KEY, System.currentTimeMillis());
        updateLastCheckLabel();
    }
}
