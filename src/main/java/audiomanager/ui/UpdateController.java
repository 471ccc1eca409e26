package audiomanager.ui;

import audiomanager.core.AutoUpdater;
import audiomanager.core.AutoUpdater.UpdateCheckCallback;
import audiomanager.util.PreferenceManager;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for managing application updates.
 *
 * This class coordinates between the AutoUpdater and the UI, providing
 * a clean interface for checking, displaying, and installing updates.
 *
 * @see AutoUpdater
 * @see PreferenceManager
 */
public class UpdateController {
  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateController.class);

  private final AutoUpdater updater;
  private final PreferenceManager preferences;
  private final String currentVersion;
  private final Stage ownerStage;
  private UpdateCheckCallback callback;
  private ProgressDialog progressDialog;
  /**
   * Set true when a check finds an update and never cleared in this class.
   */
  private boolean isUpdateAvailable = false;
  private AutoUpdater.UpdateInfo pendingUpdate;
  private UpdateNotification currentNotification;

  /**
   * Creates an UpdateController with the specified configuration.
   *
   * @param ownerStage      the parent stage for dialogs (may be null for
   *                        background-only)
   * @param currentVersion  the current version of the application
   */
  public UpdateController(Stage ownerStage, String currentVersion) {
    this.ownerStage = ownerStage;
    this.currentVersion = currentVersion;
    // Preferences are scoped to this class, so update state is shared by all controllers built
    // with this constructor.
    this.preferences = new PreferenceManager(UpdateController.class);
    this.updater = new AutoUpdater(preferences);
  }

  /**
   * Creates an UpdateController with a specific PreferenceManager instance.
   *
   * @param ownerStage      the parent stage for dialogs
   * @param currentVersion  the current version of the application
   * @param preferences     the preference manager for storing update state
   */
  public UpdateController(Stage ownerStage, String currentVersion, PreferenceManager preferences) {
    this.ownerStage = ownerStage;
    this.currentVersion = currentVersion;
    this.preferences = preferences;
    this.updater = new AutoUpdater(preferences);
  }

  /**
   * Sets the callback for update events.
   *
   * @param callback the callback to receive update notifications
   */
  public void setCallback(UpdateCheckCallback callback) {
    this.callback = callback;
    if (updater != null) {
      updater.setCallback(callback);
    }
  }

  /**
   * Sets whether this is a manual check.
   *
   * @param manual true if this is a manual check
   */
  public void setManualCheck(boolean manual) {
    if (updater != null) {
      updater.setManualCheck(manual);
    }
  }

  /**
   * Checks for updates in the background without showing dialogs.
   *
   * @return true if an update is available
   */
  public boolean checkForUpdatesInBackground() {
    if (updater == null) {
      LOGGER.debug("Updater not initialized");
      return false;
    }

    updater.setManualCheck(false);
    // The updater holds one callback at a time; a background check uses its own silent one.
    updater.setCallback(new SilentUpdateCallback());

    try {
      // Waits for the check to finish, so this blocks the calling thread and is not meant for the
      // FX application thread. Failures are only logged and reported as no update.
      AutoUpdater.UpdateInfo update = updater.checkForUpdates(currentVersion).get();
      if (update != null) {
        isUpdateAvailable = true;
        pendingUpdate = update;
        return true;
      }
    } catch (Exception e) {
      LOGGER.debug("Background update check failed: {}", e.getMessage());
    }
    return false;
  }

  /**
   * Checks for updates with UI feedback (manual check).
   */
  public void checkForUpdatesManually() {
    if (updater == null) {
      LOGGER.warn("Updater not initialized - cannot check for updates");
      if (callback != null) {
        callback.onCheckFailed("Update system is not initialized.");
      }
      return;
    }

    // The result is not awaited here; the outcome arrives later through the callback given to
    // setCallback (e.g. the settings panel's), else through ManualUpdateCallback.
    updater.setManualCheck(true);
    updater.setCallback(callback != null ? callback : new ManualUpdateCallback());
    updater.checkForUpdates(currentVersion);
  }

  /**
   * Shows the pending update dialog if an update is available.
   */
  public void showPendingUpdateDialog() {
    if (pendingUpdate != null) {
      showUpdateDialogInternal(pendingUpdate);
    }
  }

  /**
   * Gets the pending update if one is available.
   *
   * @return the pending update info, or null
   */
  public AutoUpdater.UpdateInfo getPendingUpdate() {
    return pendingUpdate;
  }

  /**
   * Checks if an update is currently available.
   *
   * @return true if an update is available
   */
  public boolean isUpdateAvailable() {
    return isUpdateAvailable;
  }

  /**
   * Shows a non-intrusive update notification.
   *
   * @param update the update info to display
   */
  public void showUpdateNotification(AutoUpdater.UpdateInfo update) {
    if (ownerStage == null) {
      LOGGER.warn("Cannot show notification - owner stage is null");
      return;
    }

    // Hide existing notification if showing
    if (currentNotification != null && currentNotification.isShowing()) {
      currentNotification.hide();
    }

    currentNotification = new UpdateNotification(ownerStage, update, this);
    currentNotification.show();
  }

  /**
   * Hides the current update notification.
   */
  public void hideUpdateNotification() {
    if (currentNotification != null && currentNotification.isShowing()) {
      currentNotification.hide();
    }
  }

  /**
   * Gets the preference manager for update settings.
   */
  public PreferenceManager getPreferenceManager() {
    return preferences;
  }

  /**
   * Downloads and installs an update.
   *
   * @param update the update info to download and install
   */
  public void installUpdate(AutoUpdater.UpdateInfo update) {
    // A null update is reported through the external callback's onCheckFailed, since no check is
    // running.
    if (update == null) {
      LOGGER.warn("Cannot install null update");
      if (callback != null) {
        callback.onCheckFailed("No update selected for installation.");
      }
      return;
    }

    // Show progress dialog
    showProgressDialog("Downloading Update", "Downloading " + update.version + "...");

    // Download with progress callback
    updater.setCallback(new InstallUpdateCallback());
    updater.downloadAndInstallUpdate(update);
  }

  /**
   * Shows an update dialog for the given update info.
   *
   * @param update the update info to display
   */
  public void showUpdateDialog(AutoUpdater.UpdateInfo update) {
    if (ownerStage == null) {
      LOGGER.warn("Cannot show update dialog - owner stage is null");
      return;
    }

    showUpdateDialogInternal(update);
  }

  /**
   * Cleans up resources.
   */
  public void shutdown() {
    // Only closes UI windows; the updater itself is not stopped here.
    hideUpdateNotification();
    closeProgressDialog();
    if (updater != null) {
      LOGGER.debug("Update controller shutdown");
    }
  }

  // ==================== Dialog Methods ====================

  /**
   * Shows an update dialog with release notes.
   */
  private void showUpdateDialogInternal(AutoUpdater.UpdateInfo update) {
    Dialog<ButtonType> dialog = new Dialog<>();
    // ownerStage may be null when reached from showPendingUpdateDialog or ManualUpdateCallback.
    // The dialog is then shown without an owner.
    dialog.initOwner(ownerStage);
    dialog.initModality(Modality.APPLICATION_MODAL);
    dialog.setTitle("Update Available");
    dialog.setHeaderText(null);

    // Create main content
    VBox content = createUpdateContent(update);
    dialog.getDialogPane().setContent(content);

    // Add buttons
    ButtonType installBtn = new ButtonType("Install Now", ButtonBar.ButtonData.OK_DONE);
    ButtonType skipBtn = new ButtonType("Skip This Version", ButtonBar.ButtonData.NO);
    ButtonType laterBtn = new ButtonType("Remind Later", ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().addAll(installBtn, skipBtn, laterBtn);

    // Style install button
    Button installButton = (Button) dialog.getDialogPane().lookupButton(installBtn);
    if (installButton != null) {
      installButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-font-weight: bold;");
    }

    // Handle results
    dialog.setResultConverter(buttonType -> {
      if (buttonType == installBtn) {
        installUpdate(update);
      } else if (buttonType == skipBtn) {
        // Flushed at once so the skip survives a restart. createUpdateContent warns when this same
        // version is offered again.
        preferences.setSkippedUpdateVersion(update.version);
        preferences.flush();
        LOGGER.info("User skipped version {}", update.version);
      } else if (buttonType == laterBtn) {
        // Nothing is stored, so pendingUpdate stays set and showPendingUpdateDialog can show it
        // again.
        LOGGER.debug("User chose to remind later");
      }
      return buttonType;
    });

    // The theme is applied before showAndWait so the dialog opens already styled.
    ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
    dialog.showAndWait();
  }

  /**
   * Creates the update dialog content with release notes.
   */
  private VBox createUpdateContent(AutoUpdater.UpdateInfo update) {
    // The outer VBox uses 12 pixels of vertical spacing between its children.
    VBox content = new VBox(12);
    content.setPadding(new Insets(20));
    content.setPrefWidth(500);

    // Title
    Text title = new Text("Version " + update.version + " is now available!");
    title.setFont(Font.font("System", FontWeight.BOLD, 18));

    // Release date
    Label dateLabel = new Label("Released: " + (update.releaseDate != null ? update.releaseDate : "Unknown"));
    dateLabel.setStyle("-fx-text-fill: #666;");

    // Size info
    String sizeStr = formatFileSize(update.sizeBytes);
    Label sizeLabel = new Label("Size: " + sizeStr);
    sizeLabel.setStyle("-fx-text-fill: #666;");

    // Critical badge
    HBox badgeBox = new HBox();
    if (update.isCritical) {
      Label criticalBadge = new Label(" CRITICAL UPDATE ");
      criticalBadge.setStyle("-fx-background-color: #ff4444; -fx-text-fill: white; " +
          "-fx-padding: 2 8 2 8; -fx-border-radius: 4; -fx-background-radius: 4; -fx-font-weight: bold;");
      badgeBox.getChildren().add(criticalBadge);
    }

    // Release notes header
    Label notesLabel = new Label("Release Notes:");
    notesLabel.setFont(Font.font("System", FontWeight.BOLD, 14));

    // Release notes text area
    TextArea notesArea = new TextArea();
    notesArea.setText(update.releaseNotes != null ? update.releaseNotes : "No release notes available.");
    notesArea.setEditable(false);
    notesArea.setWrapText(true);
    notesArea.setPrefHeight(150);
    notesArea.setStyle("-fx-control-inner-background: #f5f5f5;");

    // Check for previously skipped version
    String skippedVersion = preferences.getSkippedUpdateVersion();
    // Compared from the stored side, so a null update version does not throw.
    if (skippedVersion != null && skippedVersion.equals(update.version)) {
      Label warningLabel = new Label("⚠️ You previously skipped this version.");
      warningLabel.setStyle("-fx-text-fill: #ff8800; -fx-font-weight: bold;");
      // Added before the other children, so the warning appears above the title.
      content.getChildren().add(warningLabel);
    }

    content.getChildren().addAll(
        title,
        dateLabel,
        sizeLabel,
        badgeBox,
        new Separator(),
        notesLabel,
        notesArea);

    return content;
  }

  /**
   * Shows a progress dialog for download operations.
   */
  private void showProgressDialog(String title, String message) {
    // The dialog is reused while open. closeProgressDialog discards it, so the next install builds
    // a new Stage.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(ownerStage);
    }
    progressDialog.setTitle(title);
    progressDialog.setMessage(message);
    progressDialog.show();
  }

  /**
   * Updates the progress dialog with download progress.
   */
  private void updateProgress(double progress) {
    if (progressDialog != null) {
      progressDialog.updateProgress(progress);
    }
  }

  /**
   * Closes the progress dialog.
   */
  private void closeProgressDialog() {
    if (progressDialog != null) {
      progressDialog.close();
      // Cleared so updateProgress ignores later events and the next showProgressDialog creates a
      // fresh stage.
      progressDialog = null;
    }
  }

  /**
   * Shows dialog when no updates are available.
   */
  private void showNoUpdateDialog() {
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.initOwner(ownerStage);
    alert.setTitle("No Updates");
    alert.setHeaderText("You're up to date!");
    alert.setContentText("You are running version " + currentVersion + ", which is the latest available version.");
    ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
    alert.showAndWait();
  }

  /**
   * Shows an error dialog.
   */
  private void showErrorDialog(String title, String message) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.initOwner(ownerStage);
    alert.setTitle(title);
    alert.setHeaderText("Update Check Failed");
    alert.setContentText(message);
    ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
    alert.showAndWait();
  }

  /**
   * Shows the restart dialog after the update installer has been launched.
   * Offers the user a choice to close AudioManager immediately.
   */
  private void showRestartDialog() {
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.initOwner(ownerStage);
    alert.setTitle("Update Installing");
    alert.setHeaderText("Update is being installed");
    alert.setContentText(
        "The update installer has been launched and will complete shortly.\n\n" +
            "AudioManager will restart automatically when the installer finishes. " +
            "If it doesn't, please launch it again from the Start Menu or your desktop shortcut.");

    ButtonType closeNowBtn = new ButtonType("Close AudioManager Now", ButtonBar.ButtonData.OK_DONE);
    ButtonType closeLaterBtn = new ButtonType("Keep Working", ButtonBar.ButtonData.CANCEL_CLOSE);

    alert.getButtonTypes().setAll(closeNowBtn, closeLaterBtn);

    ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);

    alert.showAndWait().ifPresent(response -> {
      if (response == closeNowBtn) {
        // Platform.exit stops the FX toolkit first. System.exit then ends the JVM even if other
        // non-daemon threads are still running.
        Platform.exit();
        System.exit(0);
      }
    });
  }

  /**
   * Formats file size to human readable string.
   */
  private String formatFileSize(long bytes) {
    // Zero or negative sizes show as "Unknown".
    if (bytes <= 0)
      return "Unknown";
    final String[] units = { "B", "KB", "MB", "GB" };
    int unitIndex = 0;
    double size = bytes;
    // Divides by 1024 until below 1024 or at GB. For example, 1,572,864 bytes gives 1,536 KB and
    // then 1.5 MB. Sizes past GB stay in GB, so 5 TB shows as 5,120 GB.
    while (size >= 1024 && unitIndex < units.length - 1) {
      size /= 1024;
      unitIndex++;
    }
    // Locale-aware formatting, so the grouping and decimal separators follow the user's locale. At
    // most one fraction digit is shown.
    java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance();
    format.setMaximumFractionDigits(1);
    return format.format(size) + " " + units[unitIndex];
  }

  // ==================== Inner Classes ====================

  private class SilentUpdateCallback implements UpdateCheckCallback {
    @Override
    public void onUpdateAvailable(AutoUpdater.UpdateInfo update) {
      // Callbacks may arrive off the FX thread, so field writes and UI work are moved onto it.
      Platform.runLater(() -> {
        pendingUpdate = update;
        isUpdateAvailable = true;
        LOGGER.info("Update found in background: {}", update.version);
        // Does nothing but log if ownerStage is null.
        showUpdateNotification(update);
      });
    }

    @Override
    public void onNoUpdateAvailable() {
      Platform.runLater(() -> LOGGER.debug("No update found in background"));
    }

    @Override
    public void onCheckFailed(String error) {
      Platform.runLater(() -> LOGGER.debug("Background check failed: {}", error));
    }

    @Override
    public void onDownloadProgress(double progress) {
      // Silent - no progress updates
    }

    @Override
    public void onUpdateInstalled() {
      // Silent - no install notification
    }
  }

  private class ManualUpdateCallback implements UpdateCheckCallback {
    @Override
    public void onUpdateAvailable(AutoUpdater.UpdateInfo update) {
      Platform.runLater(() -> {
        pendingUpdate = update;
        isUpdateAvailable = true;
        showUpdateDialogInternal(update);
      });
    }

    @Override
    public void onNoUpdateAvailable() {
      Platform.runLater(() -> showNoUpdateDialog());
    }

    @Override
    public void onCheckFailed(String error) {
      Platform.runLater(() -> showErrorDialog("Update Check Failed", "Could not check for updates:\n" + error));
    }

    @Override
    public void onDownloadProgress(double progress) {
      // No progress for check
    }

    @Override
    public void onUpdateInstalled() {
      // Not applicable for check
    }
  }

  private class InstallUpdateCallback implements UpdateCheckCallback {
    @Override
    public void onUpdateAvailable(AutoUpdater.UpdateInfo update) {
      // Already installing
    }

    @Override
    public void onNoUpdateAvailable() {
      // Already have update to install
    }

    @Override
    public void onCheckFailed(String error) {
      Platform.runLater(() -> {
        // The modal progress stage is closed first so it does not stay above the error alert.
        closeProgressDialog();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(ownerStage);
        alert.setTitle("Installation Failed");
        alert.setHeaderText("Failed to install update");
        alert.setContentText(error);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
      });
    }

    @Override
    public void onDownloadProgress(double progress) {
      Platform.runLater(() -> updateProgress(progress));
    }

    @Override
    public void onUpdateInstalled() {
      Platform.runLater(() -> {
        // The modal progress stage is closed before the restart prompt opens.
        closeProgressDialog();
        showRestartDialog();
      });
    }
  }

  /**
   * Simple progress dialog for downloads.
   */
  private static class ProgressDialog {
    private final Stage stage;
    private final VBox content;
    private final javafx.scene.control.ProgressBar progressBar;
    private final Label messageLabel;
    private final Label progressLabel;

    public ProgressDialog(Stage owner) {
      stage = new Stage();
      stage.initOwner(owner);
      // Blocks input to the other application windows while the download runs.
      stage.initModality(Modality.APPLICATION_MODAL);
      // No window decorations, so there is no close button; the stage closes only through close().
      stage.initStyle(javafx.stage.StageStyle.UNDECORATED);

      content = new VBox(15);
      content.setAlignment(javafx.geometry.Pos.CENTER);
      content.setPadding(new Insets(30));
      content.setStyle("-fx-background-color: white; -fx-border-color: #ccc; -fx-border-width: 1;");

      messageLabel = new Label("Downloading update...");
      messageLabel.setFont(Font.font("System", FontWeight.BOLD, 14));

      progressBar = new javafx.scene.control.ProgressBar(0);
      progressBar.setPrefWidth(300);
      progressBar.setProgress(0);

      progressLabel = new Label("0%");

      content.getChildren().addAll(messageLabel, progressBar, progressLabel);

      Scene scene = new Scene(content);
      stage.setScene(scene);
      stage.setResizable(false);
    }

    public void setTitle(String title) {
      stage.setTitle(title);
    }

    public void setMessage(String message) {
      messageLabel.setText(message);
    }

    public void updateProgress(double progress) {
      // Keeps the value in 0 to 1. A negative value would switch the ProgressBar to indeterminate,
      // and values above 1 are capped. For example, 0.456 shows as "46%" and 1.2 as "100%".
      double clampedProgress = Math.min(1.0, Math.max(0.0, progress));
      progressBar.setProgress(clampedProgress);
      progressLabel.setText(String.format("%.0f%%", clampedProgress * 100));
    }

    public void show() {
      // Reset because a ProgressDialog instance may be shown again after earlier progress.
      progressBar.setProgress(0);
      progressLabel.setText("0%");
      stage.show();
    }

    public void close() {
      stage.close();
    }
  }
}
