/*
 * Builds and shows the application's JavaFX dialogs through static methods: plain alerts, text and
 * choice inputs, file and directory choosers, a progress window that does not block, and feature
 * dialogs for licenses, projects, cloud sync, AI editing and single sign-on. Most methods build a
 * dialog, pass its pane to ThemeManager and then block in showAndWait. They either return the
 * user's answer or pass it to a callback or manager object supplied by the caller. The feature
 * dialogs reuse the plain alerts here for their follow-up messages and confirmations. Work started
 * by dialog buttons returns asynchronous results whose callbacks go back to the FX thread through
 * Platform.runLater before touching controls.
 */
package audiomanager.ui;

import audiomanager.core.AIEditingService;
import audiomanager.core.CloudSyncManager;
import audiomanager.core.LicenseManager;
import audiomanager.core.ProjectManager;
import audiomanager.enterprise.EnterpriseLicenseManager;
import audiomanager.enterprise.SSOAuthHandler;
import audiomanager.model.TranscriptionResult;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static members and no static state apart from the logger, so each call builds its dialog
 * from scratch and nothing carries over between dialogs. Methods that block in showAndWait must be
 * called on the JavaFX application thread.
 */
public class DialogFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DialogFactory.class);
    
    /**
     * Private so the class cannot be instantiated; every entry point is static.
     */
    private DialogFactory() {}
    
    // ==================== Basic Dialogs ====================
    
    public static void showError(String title, String message) {
        // Delegates with a null header, so only the title bar text and the message body are set.
        showError(title, null, message);
    }
    
    public static void showError(String title, String header, String message) {
        // The button the user presses is not returned; the call simply blocks until the alert is
        // dismissed.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        // The theme is applied after the content is set and before the alert is shown, the same
        // order every dialog in this class follows.
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
    }

    public static void showErrorForException(String title, Throwable throwable) {
        // getMessage() can be null, for example for a bare new RuntimeException(). The content
        // then falls back to toString(), which still names the exception class.
        String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText("An error occurred");
        alert.setContentText(message);

        // Expandable details
        TextArea details = new TextArea(throwable.toString());
        // The expandable area holds throwable.toString(), which is the class name plus message and
        // not a stack trace. It is read-only and starts collapsed, so the alert opens at its
        // normal size.
        details.setEditable(false);
        details.setWrapText(true);
        details.setPrefHeight(150);
        details.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 11px;");
        alert.getDialogPane().setExpandableContent(details);
        alert.getDialogPane().setExpanded(false);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
    }

    public static void showUserFriendlyError(Throwable throwable, String context) {
        // Hands the exception and context to UserFriendlyErrorDialog unchanged; this class builds
        // no alert of its own for this case.
        UserFriendlyErrorDialog.showForException(throwable, context);
    }
    
    /**
     * Null header, as in the two-argument showError.
     */
    public static boolean showConfirmation(String title, String message) {
        return showConfirmation(title, null, message);
    }
    
    public static boolean showConfirmation(String title, String header, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        
        // Only the OK button counts as consent. Cancel, closing the window or any other outcome
        // gives an empty or non-OK result and so returns false.
        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }
    
    public static boolean showConfirmation(String title, String message, String confirmText, String cancelText) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        
        ButtonType confirmBtn = new ButtonType(confirmText, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelBtn = new ButtonType(cancelText, ButtonBar.ButtonData.CANCEL_CLOSE);
        // setAll replaces the default OK and Cancel buttons, so the result must be compared with
        // confirmBtn itself and not with ButtonType.OK. The CANCEL_CLOSE data on the second button
        // lets the window's close control dismiss the alert.
        alert.getButtonTypes().setAll(confirmBtn, cancelBtn);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        
        Optional<ButtonType> result = alert.showAndWait();
        // Identity comparison works because confirmBtn is the very instance placed in the button
        // bar. For example, with confirmText "Delete", only that button returns true.
        return result.isPresent() && result.get() == confirmBtn;
    }
    
    public static void showInfo(String title, String message) {
        showInfo(title, null, message);
    }
    
    public static void showInfo(String title, String header, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
    }
    
    /**
     * Blocks like the other alerts, but can end on its own when the timeline fires before the user
     * clicks.
     */
    public static void showNotification(String message, int durationSeconds) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Notification");
        alert.setHeaderText(null);
        alert.setContentText(message);
        // One custom OK button replaces the defaults, so the alert waits either for that click or
        // for the timeline below.
        alert.getButtonTypes().setAll(new ButtonType("OK", ButtonBar.ButtonData.OK_DONE));
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        
        // The timeline starts before showAndWait blocks, so its single key frame fires on the FX
        // thread while the alert is still waiting and calls close() after durationSeconds. For
        // example, 3 schedules the close about three seconds after the call. The timeline is not
        // stopped if the user clicks OK first.
        Timeline timeline = new Timeline(new KeyFrame(
            Duration.seconds(durationSeconds), ae -> alert.close()
        ));
        timeline.setCycleCount(1);
        timeline.play();
        
        alert.showAndWait();
    }
    
    // ==================== Input Dialogs ====================
    
    public static String showTextInput(String title, String header, String prompt, String initialValue) {
        // initialValue pre-fills the editor. A null return means the user cancelled, while an
        // empty string means OK was pressed on an empty field.
        TextInputDialog dialog = new TextInputDialog(initialValue);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText(prompt);
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        Optional<String> result = dialog.showAndWait();
        return result.orElse(null);
    }
    
    public static String showTextInput(String title, String header, String prompt, String initialValue, 
                                       Predicate<String> validator) {
        TextInputDialog dialog = new TextInputDialog(initialValue);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText(prompt);
        
        // OK starts disabled even when initialValue would pass the validator, because the listener
        // below reacts only to later edits. For example, an initialValue of "42" keeps OK blocked
        // until the user changes the text.
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setDisable(true);
        
        dialog.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            // Null or empty text disables OK without calling the validator, so the predicate only
            // ever receives non-empty strings.
            okButton.setDisable(newVal == null || newVal.isEmpty() || !validator.test(newVal));
        });
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        Optional<String> result = dialog.showAndWait();
        // Returns null on cancel; after OK, the returned text passed the validator at its last
        // edit.
        return result.orElse(null);
    }
    
    public static String showChoice(String title, String header, String prompt, 
                                    List<String> choices, String defaultChoice) {
        // defaultChoice is preselected. The return value is the chosen entry, or null when the
        // user cancels.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(defaultChoice, choices);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText(prompt);
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        Optional<String> result = dialog.showAndWait();
        return result.orElse(null);
    }
    
    // ==================== Progress Dialog ====================
    
    public static class ProgressDialog {
        /**
         * A modal utility Stage rather than a Dialog, so it opens with show() and never blocks the
         * caller; it stays up until close() or Cancel. Every control is created once in the
         * constructor, and afterwards only their text and progress values change.
         */
        private final Stage stage;
        private final Label messageLabel;
        private final ProgressBar progressBar;
        private final Label detailLabel;
        private final Button cancelButton;
        /**
         * Volatile because a background worker polls isCancelled() while the FX thread sets the
         * flag from the Cancel button. Only that button sets it; close() or closing the window
         * another way leaves it false.
         */
        private volatile boolean cancelled = false;
        /**
         * Optional hook run by the Cancel button after the flag is set and before the stage
         * closes. If it is still null when Cancel is pressed, only the flag is set.
         */
        private Runnable onCancel;
        
        private ProgressDialog(String title, String message) {
            stage = new Stage();
            // APPLICATION_MODAL blocks input to every other window of the application while the
            // progress stage is open.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initStyle(StageStyle.UTILITY);
            stage.setTitle(title);
            stage.setMinWidth(400);
            stage.setResizable(false);
            
            VBox root = new VBox(15);
            root.setPadding(new Insets(20));
            root.getStyleClass().add("theme-fix-surface");
            
            messageLabel = new Label(message);
            messageLabel.setFont(Font.font("System", FontWeight.BOLD, 14));
            messageLabel.setWrapText(true);
            
            progressBar = new ProgressBar(0);
            progressBar.setPrefWidth(Double.MAX_VALUE);
            progressBar.setStyle("-fx-accent: #4CAF50;");
            
            detailLabel = new Label();
            detailLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
            detailLabel.setWrapText(true);
            
            cancelButton = new Button("Cancel");
            cancelButton.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
            // The order matters. The flag is set first, so a worker that checks isCancelled() from
            // inside onCancel or just after sees true. Then the hook runs, and only then does the
            // window close.
            cancelButton.setOnAction(e -> {
                cancelled = true;
                if (onCancel != null) onCancel.run();
                stage.close();
            });
            
            HBox buttonBox = new HBox();
            buttonBox.setAlignment(Pos.CENTER_RIGHT);
            buttonBox.getChildren().add(cancelButton);
            
            root.getChildren().addAll(messageLabel, progressBar, detailLabel, buttonBox);
            
            Scene scene = new Scene(root);
            stage.setScene(scene);
            // The theme is applied to the scene rather than to a dialog pane, because this window
            // is a plain Stage.
            ThemeManager.applyCurrentThemeToDialog(null, scene);
        }
        
        public void updateProgress(double progress) {
            // Callable from any thread, since the change is queued onto the FX thread. The value
            // is clamped to 0..1: for example, 1.3 becomes 1.0 and -1 becomes 0.0, which also
            // keeps a negative value from switching the bar into indeterminate mode.
            Platform.runLater(() -> progressBar.setProgress(Math.min(1.0, Math.max(0.0, progress))));
        }
        
        public void updateMessage(String message) {
            // Queued with runLater like updateProgress, so a worker thread can call it. Several
            // calls in a row are applied in the order they were made.
            Platform.runLater(() -> messageLabel.setText(message));
        }
        
        public void updateDetail(String detail) {
            Platform.runLater(() -> detailLabel.setText(detail));
        }
        
        public void show() {
            // Returns at once. The caller keeps the dialog and is expected to call close() when
            // its work ends.
            stage.show();
        }
        
        public void close() {
            // Unlike the update methods, this touches the stage directly and is not wrapped in
            // runLater, so a worker thread should route the call through Platform.runLater.
            stage.close();
        }
        
        public boolean isCancelled() {
            // Read by the worker to stop early; it is true only after the Cancel button was
            // pressed.
            return cancelled;
        }
        
        public void setOnCancel(Runnable onCancel) {
            this.onCancel = onCancel;
        }
    }
    
    public static ProgressDialog showProgress(String title, String message) {
        // Construction and show() run on the calling thread, which must be the FX thread because a
        // Stage is created. The dialog is returned already visible.
        ProgressDialog dialog = new ProgressDialog(title, message);
        dialog.show();
        return dialog;
    }
    
    // ==================== File Dialogs ====================
    
    public static File showFileChooser(String title, File initialDir, String... extensions) {
        // Opens with no owner window and returns the chosen file, or null when the user cancels.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        
        // A null or nonexistent initialDir is skipped, leaving the platform's default starting
        // directory.
        if (initialDir != null && initialDir.exists()) {
            fileChooser.setInitialDirectory(initialDir);
        }
        
        // Extensions are glob patterns such as "*.wav", grouped into one Supported Files filter
        // with All Files added after it. With no patterns, no filter is added at all.
        if (extensions != null && extensions.length > 0) {
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
                "Supported Files", Arrays.asList(extensions));
            fileChooser.getExtensionFilters().add(filter);
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
        }
        
        return fileChooser.showOpenDialog(null);
    }
    
    public static File showFileSaver(String title, File initialDir, String initialFileName, 
                                     String... extensions) {
        // Same directory and filter handling as showFileChooser, plus an optional suggested file
        // name. Returns the save target, or null on cancel.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        
        if (initialDir != null && initialDir.exists()) {
            fileChooser.setInitialDirectory(initialDir);
        }
        
        if (initialFileName != null) {
            fileChooser.setInitialFileName(initialFileName);
        }
        
        if (extensions != null && extensions.length > 0) {
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
                "Supported Files", Arrays.asList(extensions));
            fileChooser.getExtensionFilters().add(filter);
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
        }
        
        return fileChooser.showSaveDialog(null);
    }
    
    public static File showDirectoryChooser(String title, File initialDir) {
        // Returns the chosen directory, or null on cancel. A null or absent initialDir is ignored,
        // as in the file choosers.
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(title);
        
        if (initialDir != null && initialDir.exists()) {
            chooser.setInitialDirectory(initialDir);
        }
        
        return chooser.showDialog(null);
    }
    
    // ==================== Custom Dialog ====================
    
    public static Dialog<ButtonType> createDialog(String title, Node content, ButtonType... buttons) {
        // Returned without being shown, so the caller can add handlers and then call show() or
        // showAndWait(). The dialog's result is the ButtonType that was pressed.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.getDialogPane().setContent(content);
        
        // A dialog with no buttons could not be dismissed, so CLOSE is added as a fallback. For
        // example, createDialog("Help", node) gets a single Close button.
        if (buttons != null && buttons.length > 0) {
            dialog.getDialogPane().getButtonTypes().addAll(buttons);
        } else {
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        }
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        return dialog;
    }
    
    public static <T> Dialog<T> createDialog(String title, Node content,
                                              Callback<ButtonType, T> resultConverter,
                                              ButtonType... buttons) {
        Dialog<T> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.getDialogPane().setContent(content);
        // The converter maps the pressed ButtonType to T, and showAndWait on the returned dialog
        // yields that value. If the converter returns null for a button, showAndWait yields an
        // empty Optional.
        dialog.setResultConverter(resultConverter);
        
        if (buttons != null && buttons.length > 0) {
            dialog.getDialogPane().getButtonTypes().addAll(buttons);
        } else {
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        }
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        return dialog;
    }
    
    // ==================== About Dialog ====================
    
    public static void showAboutDialog(String title, String version) {
        // Fixed text with only the version string inserted. The title argument becomes the header,
        // while the window title is always "About".
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("About");
        alert.setHeaderText(title);
        alert.setContentText(
            "Version: " + version + "\n\n" +
            "A professional audio processing tool with advanced transcription capabilities.\n\n" +
            "Features:\n" +
            "• Batch audio file processing with adaptive concurrency\n" +
            "• WhisperX transcription with speaker diarization\n" +
            "• Advanced performance monitoring and reporting\n" +
            "• REST API for headless automation\n" +
            "• Real-time progress tracking and time estimation\n" +
            "• Cloud sync and project management\n" +
            "• AI-powered editing and analysis\n" +
            "• Enterprise SSO and team collaboration\n\n" +
            "Built with JavaFX and WhisperX"
        );
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
    }
    
    // ==================== License Dialogs ====================
    
    public static void showLicenseStatusDialog() {
        // The singleton's state is read once per call, so the alert does not update if the license
        // changes while it is open.
        LicenseManager license = LicenseManager.getInstance();
        
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("License Status");
        alert.setHeaderText(license.isPro() ? "💎 Pro License - Active" : "📄 Free Version");
        
        StringBuilder content = new StringBuilder();
        
        // The features and size limits in both branches are literal text, not values read from the
        // license manager, so they must be kept in step by hand.
        if (license.isPro()) {
            content.append("You have an active Pro license with full access to all features.\n\n");
            content.append("Pro Features:\n");
            content.append("• Batch processing (unlimited files)\n");
            content.append("• File size limit: 750MB\n");
            content.append("• Parallel processing (up to 8 files)\n");
            content.append("• Advanced performance reporting\n");
            content.append("• REST API access\n");
            content.append("• Priority support");
        } else {
            content.append("You are using the Free version.\n\n");
            content.append("Free Features:\n");
            content.append("• Single file processing\n");
            content.append("• File size limit: 100MB\n");
            content.append("• Basic audio conversion\n");
            content.append("• Audio splitting & combining\n");
            content.append("• Volume analysis\n\n");
            content.append("💡 Upgrade to Pro for batch processing and more!");
        }
        
        alert.setContentText(content.toString());
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
    }
    
    public static void showActivationDialog(Consumer<String> onActivate) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Activate Pro License");
        dialog.setHeaderText("Enter your Pro license key");
        dialog.setContentText("License Key:");
        
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK starts disabled because the editor begins empty.
        okButton.setDisable(true);
        
        dialog.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            // The length check counts untrimmed text, but the key passed on is trimmed. So "
            // ABCDEFGH " (11 characters) enables OK yet reaches onActivate as the 8-character
            // ABCDEFGH.
            okButton.setDisable(newVal == null || newVal.length() < 10);
        });
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        Optional<String> result = dialog.showAndWait();
        // Nothing runs on cancel. This method shows no success or failure message; the callback
        // decides what happens to the key.
        result.ifPresent(key -> {
            if (onActivate != null) {
                onActivate.accept(key.trim());
            }
        });
    }
    
    // ==================== Transcript Comparison Dialog ====================
    
    public static boolean showTranscriptSelectionDialog(List<TranscriptionResult> transcripts, 
                                                        List<TranscriptionResult> selected, 
                                                        String title) {
        // Null or empty input ends with an info message and false, and selected is left untouched.
        if (transcripts == null || transcripts.isEmpty()) {
            showInfo("No Transcripts", "No transcripts available for comparison.");
            return false;
        }
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title != null ? title : "Select Transcripts");
        dialog.setHeaderText("Select up to 4 transcripts to compare");
        
        VBox content = new VBox(10);
        content.setPadding(new Insets(10));
        
        Label instruction = new Label("Select the transcripts you want to compare:");
        instruction.setStyle("-fx-font-size: 13px;");
        
        ListView<TranscriptionResult> listView = new ListView<>();
        listView.getItems().addAll(transcripts);
        // Each row shows the language, or "auto" when none is set, then at most the first 60
        // characters of the text. For example, a 100-character text shows 60 characters plus
        // "...". A null text shows as "null".
        listView.setCellFactory(lv -> new ListCell<TranscriptionResult>() {
            @Override
            protected void updateItem(TranscriptionResult item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    String text = item.getText();
                    String preview = text != null && text.length() > 60 ? text.substring(0, 60) + "..." : text;
                    String language = item.getLanguage() != null ? item.getLanguage() : "auto";
                    setText(language + " - " + preview);
                }
            }
        });
        // MULTIPLE lets Ctrl-click and Shift-click add rows, which the listener below caps.
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.setPrefHeight(300);
        
        // Limit to 4 selections
        listView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // When a fifth row is added by Ctrl-click, size becomes 5. The selection is copied,
            // cleared and rebuilt without newVal, leaving the first four. The clear and select
            // calls fire this listener again, but in that case they see at most four items, so it
            // does not loop.
            int size = listView.getSelectionModel().getSelectedItems().size();
            if (size > 4) {
                List<TranscriptionResult> previous = new ArrayList<>(listView.getSelectionModel().getSelectedItems());
                listView.getSelectionModel().clearSelection();
                // Restore the earlier selection without the newly added item
                for (TranscriptionResult item : previous) {
                    if (item != null && !item.equals(newVal)) {
                        listView.getSelectionModel().select(item);
                    }
                }
                showInfo("Limit Reached", "You can select a maximum of 4 transcripts for comparison.");
            }
        });
        
        content.getChildren().addAll(instruction, listView);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // The caller's list serves as output. On OK it is replaced by the current selection,
            // and true is returned only if at least one row was chosen. Cancel or closing the
            // window leaves the list as it was and returns false.
            selected.clear();
            selected.addAll(listView.getSelectionModel().getSelectedItems());
            return !selected.isEmpty();
        }
        return false;
    }
    
    // ==================== Project Dialogs ====================
    
    public static void showCreateProjectDialog(ProjectManager projectManager, 
                                               Consumer<ProjectManager.Project> onProjectCreated) {
        // A null manager ends with an error alert instead of a dialog; every later step relies on
        // the manager being present.
        if (projectManager == null) {
            showError("Project Manager Unavailable", "Project manager is not available.");
            return;
        }
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Create New Project");
        dialog.setHeaderText("Create a new project to organize your files");
        
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setMinWidth(400);
        
        Label nameLabel = new Label("Project Name:");
        nameLabel.setStyle("-fx-font-weight: bold;");
        TextField nameField = new TextField();
        nameField.setPromptText("Enter project name...");
        
        Label descLabel = new Label("Description (optional):");
        descLabel.setStyle("-fx-font-weight: bold;");
        TextArea descArea = new TextArea();
        descArea.setPromptText("Enter project description...");
        descArea.setPrefHeight(80);
        
        Label filesLabel = new Label("Initial Files (optional):");
        filesLabel.setStyle("-fx-font-weight: bold;");
        
        HBox fileBox = new HBox(10);
        fileBox.setAlignment(Pos.CENTER_LEFT);
        TextField fileField = new TextField();
        fileField.setPromptText("Click browse to select files...");
        // Read-only, so a path can come only from Browse. It holds at most one file, and each new
        // Browse replaces it.
        fileField.setEditable(false);
        HBox.setHgrow(fileField, Priority.ALWAYS);
        
        Button browseButton = new Button("Browse...");
        browseButton.setOnAction(e -> {
            // Audio patterns only, but showFileChooser also adds All Files, so any file can still
            // be picked.
            File selected = showFileChooser("Select Audio Files", null, 
                "*.mp3", "*.wav", "*.flac", "*.ogg", "*.m4a");
            if (selected != null) {
                fileField.setText(selected.getAbsolutePath());
            }
        });
        
        fileBox.getChildren().addAll(fileField, browseButton);
        
        content.getChildren().addAll(nameLabel, nameField, descLabel, descArea, filesLabel, fileBox);
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(
            new ButtonType("Create", ButtonBar.ButtonData.OK_DONE),
            ButtonType.CANCEL
        );
        
        // Create stays disabled until a name is entered
        Button createButton = (Button) dialog.getDialogPane().lookupButton(
            dialog.getDialogPane().getButtonTypes().stream()
                .filter(bt -> "Create".equals(bt.getText()))
                .findFirst()
                .orElse(null)
        );
        // The Create button is located by its label text, so the filter above must stay in step
        // with the ButtonType label. The null check skips the disabling when no button is found.
        if (createButton != null) {
            createButton.setDisable(true);
            nameField.textProperty().addListener((obs, oldVal, newVal) -> {
                // Whitespace-only names keep Create disabled, which matches the trim applied when
                // the name is read below.
                createButton.setDisable(newVal == null || newVal.trim().isEmpty());
            });
        }
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        dialog.showAndWait().ifPresent(response -> {
            // Button data is checked rather than identity because the Create ButtonType instance
            // is not kept in a variable.
            if (response.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                String name = nameField.getText().trim();
                String description = descArea.getText().trim();
                List<File> files = new ArrayList<>();
                String filePath = fileField.getText();
                // An empty path means Browse was never used, so the project starts with an empty
                // file list instead of a File with an empty name.
                if (!filePath.isEmpty()) {
                    files.add(new File(filePath));
                }
                
                try {
                    // The callback and the success message are inside the try, so an exception
                    // thrown by onProjectCreated is also reported as "Failed to Create Project".
                    ProjectManager.Project project = projectManager.createProject(name, description, files);
                    if (onProjectCreated != null) {
                        onProjectCreated.accept(project);
                    }
                    showInfo("Project Created", "✅ Project '" + name + "' created successfully.");
                } catch (Exception e) {
                    showError("Failed to Create Project", "Error: " + e.getMessage());
                }
            }
        });
    }
    
    public static void showLoadProjectDialog(ProjectManager projectManager,
                                             Consumer<ProjectManager.Project> onProjectLoaded) {
        if (projectManager == null) {
            showError("Project Manager Unavailable", "Project manager is not available.");
            return;
        }
        
        // getAllProjects must not return null. An empty list ends here with an info message
        // instead of an empty picker.
        List<ProjectManager.Project> projects = projectManager.getAllProjects();
        if (projects.isEmpty()) {
            showInfo("No Projects", "No projects found. Create a new project first.");
            return;
        }
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Load Project");
        dialog.setHeaderText("Select a project to load");
        
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setMinWidth(400);
        
        ListView<ProjectManager.Project> listView = new ListView<>();
        listView.getItems().addAll(projects);
        listView.setCellFactory(lv -> new ListCell<ProjectManager.Project>() {
            @Override
            protected void updateItem(ProjectManager.Project item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    String status = item.isComplete() ? "✅" : "📋";
                    // Each row shows a completion marker from isComplete(), the name and the file
                    // count. For example, a project with 3 files ends in "(3 files)".
                    setText(status + " " + item.name + " (" + item.files.size() + " files)");
                }
            }
        });
        listView.setPrefHeight(300);
        
        content.getChildren().addAll(new Label("Select a project:"), listView);
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(
            new ButtonType("Load", ButtonBar.ButtonData.OK_DONE),
            new ButtonType("Delete", ButtonBar.ButtonData.OTHER),
            ButtonType.CANCEL
        );
        
        Button loadButton = (Button) dialog.getDialogPane().lookupButton(
            dialog.getDialogPane().getButtonTypes().stream()
                .filter(bt -> "Load".equals(bt.getText()))
                .findFirst()
                .orElse(null)
        );
        // As in the create dialog, Load is found by its label and stays disabled until a row is
        // selected. Delete has no such gate.
        if (loadButton != null) {
            loadButton.setDisable(true);
            listView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
                loadButton.setDisable(newVal == null);
            });
        }
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        dialog.showAndWait().ifPresent(response -> {
            // Every button reaches this handler, Cancel included. With no row selected it stops
            // here, which is what makes Delete do nothing without a selection. Cancel matches
            // neither branch below.
            ProjectManager.Project selected = listView.getSelectionModel().getSelectedItem();
            if (selected == null) return;
            
            if (response.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                if (onProjectLoaded != null) {
                    onProjectLoaded.accept(selected);
                }
                showInfo("Project Loaded", "✅ Project '" + selected.name + "' loaded successfully.");
            } else if ("Delete".equals(response.getText())) {
                if (showConfirmation("Delete Project", "Delete project '" + selected.name + "'?")) {
                    projectManager.deleteProject(selected.id);
                    showInfo("Project Deleted", "🗑️ Project '" + selected.name + "' deleted.");
                }
            }
        });
    }
    
    // ==================== Cloud Sync Dialog ====================
    
    public static void showCloudSyncDialog(CloudSyncManager syncManager, Runnable onSyncEnabled) {
        // A null manager ends with an error alert before any control is built.
        if (syncManager == null) {
            showError("Cloud Sync Unavailable", "Cloud sync manager is not available.");
            return;
        }
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Cloud Sync Settings");
        dialog.setHeaderText("Configure cloud synchronization");
        
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setMinWidth(450);
        
        Label statusLabel = new Label();
        // The status line reflects the manager's state when the dialog opens and does not follow
        // the checkbox.
        if (syncManager.isSyncEnabled()) {
            statusLabel.setText("✅ Cloud sync is enabled");
            statusLabel.setStyle("-fx-text-fill: #2e7d32; -fx-font-weight: bold;");
        } else {
            statusLabel.setText("⛔ Cloud sync is disabled");
            statusLabel.setStyle("-fx-text-fill: #666;");
        }
        
        CheckBox enableCheckBox = new CheckBox("Enable Cloud Sync");
        enableCheckBox.setSelected(syncManager.isSyncEnabled());
        // The state is read once. Its endpoint and token prefill the fields, and on Save they are
        // compared to tell whether the connection changed.
        CloudSyncManager.SyncState state = syncManager.getSyncState();
        
        Label endpointLabel = new Label("Endpoint URL:");
        endpointLabel.setStyle("-fx-font-weight: bold;");
        // A missing endpoint is replaced by a fixed placeholder address, so the field never starts
        // empty.
        TextField endpointField = new TextField(state.endpoint != null ? state.endpoint : "https://sync.service.example/sync");
        // The fields start enabled or disabled according to the manager's current state; after
        // that, the checkbox listener toggles them.
        endpointField.setDisable(!syncManager.isSyncEnabled());
        
        Label tokenLabel = new Label("API Token:");
        tokenLabel.setStyle("-fx-font-weight: bold;");
        PasswordField tokenField = new PasswordField();
        tokenField.setPromptText("Enter your API token...");
        if (state.token != null) tokenField.setText(state.token);
        tokenField.setDisable(!syncManager.isSyncEnabled());
        
        Button syncNowButton = new Button("🔄 Sync Now");
        syncNowButton.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white; -fx-font-weight: bold;");
        syncNowButton.setDisable(!syncManager.isSyncEnabled());
        
        Label lastSyncLabel = new Label();
        long lastSync = syncManager.getLastSyncTime();
        // The last sync time is in epoch milliseconds and is shown in the local time zone; 0 or
        // less means no sync has been recorded.
        if (lastSync > 0) {
            String date = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(lastSync),
                ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            lastSyncLabel.setText("Last sync: " + date);
        } else {
            lastSyncLabel.setText("Never synced");
        }
        lastSyncLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        
        content.getChildren().addAll(statusLabel, enableCheckBox, endpointLabel, endpointField,
            tokenLabel, tokenField, syncNowButton, lastSyncLabel);
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(
            new ButtonType("Save", ButtonBar.ButtonData.OK_DONE),
            ButtonType.CANCEL
        );
        
        // Wire up enable checkbox
        enableCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            endpointField.setDisable(!newVal);
            tokenField.setDisable(!newVal);
            syncNowButton.setDisable(!newVal);
        });
        
        // Wire up sync now button
        syncNowButton.setOnAction(e -> {
            // The check uses the manager's saved state, not the checkbox. Ticking the box and
            // pressing Sync Now before saving therefore starts no sync.
            if (syncManager.isSyncEnabled()) {
                // The future may complete off the FX thread, so both outcomes move their UI work
                // into runLater. The label shows the local clock at completion, not a time read
                // back from the manager.
                syncManager.syncNow().thenRun(() -> {
                    Platform.runLater(() -> {
                        String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                        lastSyncLabel.setText("Last sync: " + date);
                        showInfo("Sync Complete", "✅ Cloud sync completed successfully.");
                    });
                }).exceptionally(ex -> {
                    // Returning null lets the chained stage complete normally once the error has
                    // been shown.
                    Platform.runLater(() -> showError("Sync Failed", "Cloud sync failed: " + ex.getMessage()));
                    return null;
                });
            }
        });
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        dialog.showAndWait().ifPresent(response -> {
            if (response.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                // Values are trimmed before the comparison below. For example, a token field
                // holding "  abc " matches a stored "abc", so an already enabled connection with
                // the same endpoint is not re-enabled.
                boolean enabled = enableCheckBox.isSelected();
                String endpoint = endpointField.getText().trim();
                String token = tokenField.getText().trim();
                // Only a changed connection is handed on, since enableSync resets the counters and
                // starts a sync. Saving with the box unticked disables sync.
                if (enabled && !(syncManager.isSyncEnabled() && endpoint.equals(state.endpoint) && token.equals(state.token))
                        && !syncManager.enableSync(endpoint, token, state.userId)) {
                    // Reached only when the box is ticked, the connection differs from the saved
                    // one and enableSync returns false. The return skips disableSync, the callback
                    // and the success message; the dialog itself is already closed.
                    showError("Settings Not Saved", "❌ Please enter both the endpoint URL and API token.");
                    return;
                }
                if (!enabled) syncManager.disableSync();
                // onSyncEnabled runs only when the box is ticked.
                if (enabled && onSyncEnabled != null) {
                    onSyncEnabled.run();
                }
                showInfo("Settings Saved", "✅ Cloud sync settings updated.");
            }
        });
    }
    
    // ==================== AI Editing Dialog ====================
    
    public static void showAIEditDialog(AIEditingService aiService, TranscriptionResult result,
                                        Consumer<TranscriptionResult> onResultEdited) {
        // A missing service and one reporting itself unavailable end with the same error, before
        // any dialog is built.
        if (aiService == null || !aiService.isAvailable()) {
            showError("AI Service Unavailable", 
                "AI editing service is not available.\n\n" +
                "Please check your AI service configuration in Settings.");
            return;
        }
        
        if (result == null) {
            showError("No Transcript", "No transcript available for editing.");
            return;
        }
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("AI Editing");
        dialog.setHeaderText("AI-Powered Transcript Editing");
        dialog.setResizable(true);
        
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setMinWidth(500);
        
        Label previewLabel = new Label("Original Transcript (preview):");
        previewLabel.setStyle("-fx-font-weight: bold;");
        // Read-only, so the text sent to the service is always the original result text, never
        // something typed here.
        TextArea previewArea = new TextArea(result.getText());
        previewArea.setEditable(false);
        previewArea.setWrapText(true);
        previewArea.setPrefHeight(120);
        
        Label operationLabel = new Label("Select Operation:");
        operationLabel.setStyle("-fx-font-weight: bold;");
        ComboBox<String> operationCombo = new ComboBox<>();
        // These labels are also the keys used in mapOperation. A label added here without a
        // matching case there is sent as CORRECT.
        operationCombo.getItems().addAll(
            "Correct Errors",
            "Summarize",
            "Extract Action Items",
            "Enhance Speaker Labels",
            "Detect Topics",
            "Analyze Sentiment",
            "Extract Questions",
            "Key Phrases"
        );
        // Preselecting a value means getValue() below is not null unless the combo is cleared
        // elsewhere.
        operationCombo.setValue("Correct Errors");
        
        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setVisible(false);
        progressIndicator.setMaxSize(30, 30);
        
        Label resultLabel = new Label("Result:");
        resultLabel.setStyle("-fx-font-weight: bold;");
        TextArea resultArea = new TextArea();
        resultArea.setEditable(false);
        resultArea.setWrapText(true);
        resultArea.setPrefHeight(150);
        resultArea.setPromptText("AI edited result will appear here...");
        
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        Button processButton = new Button("🤖 Process");
        processButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-font-weight: bold;");
        Button copyButton = new Button("📋 Copy");
        copyButton.setDisable(true);
        buttonBox.getChildren().addAll(processButton, copyButton);
        
        content.getChildren().addAll(previewLabel, previewArea, operationLabel, operationCombo,
            progressIndicator, resultLabel, resultArea, buttonBox);
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(
            new ButtonType("Apply to Transcript", ButtonBar.ButtonData.OK_DONE),
            ButtonType.CANCEL
        );
        
        // Process button action
        processButton.setOnAction(e -> {
            // Process stays disabled until the request completes either way, so this dialog cannot
            // start overlapping requests.
            processButton.setDisable(true);
            progressIndicator.setVisible(true);
            // Clearing first means a failed run leaves the result area empty, so Apply is refused
            // and Copy has nothing to copy.
            resultArea.clear();
            resultArea.setPromptText("Processing with AI...");
            
            String operation = operationCombo.getValue();
            // The label is captured now and reused in the success message, even if the combo
            // changes while the request runs.
            AIEditingService.EditOperation op = mapOperation(operation);
            
            // Completion callbacks may run on a worker thread, so everything that touches controls
            // is wrapped in runLater.
            aiService.editText(result.getText(), op, null).thenAccept(editResult -> {
                Platform.runLater(() -> {
                    progressIndicator.setVisible(false);
                    processButton.setDisable(false);
                    
                    // A future that completes normally can still report failure through
                    // isSuccess(); that path shows editResult.error. The exceptionally branch
                    // below covers a future that failed outright.
                    if (editResult.isSuccess()) {
                        resultArea.setText(editResult.getText());
                        resultArea.setPromptText("");
                        copyButton.setDisable(false);
                        showInfo("AI Processing Complete", "✅ " + operation + " completed successfully.");
                    } else {
                        resultArea.setPromptText("Error: " + editResult.error);
                        showError("AI Processing Failed", editResult.error);
                    }
                });
            }).exceptionally(ex -> {
                Platform.runLater(() -> {
                    progressIndicator.setVisible(false);
                    processButton.setDisable(false);
                    // The exception seen here can be a CompletionException wrapping the real
                    // cause, so its message may include the cause's class name.
                    resultArea.setPromptText("Error: " + ex.getMessage());
                    showError("AI Processing Failed", ex.getMessage());
                });
                return null;
            });
        });
        
        // Copy button action
        copyButton.setOnAction(e -> {
            // Copy is enabled only after a successful run. The empty check covers a later failed
            // run that cleared the text while Copy stayed enabled.
            String text = resultArea.getText();
            if (text != null && !text.isEmpty()) {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent clipboardContent = new ClipboardContent();
                clipboardContent.putString(text);
                clipboard.setContent(clipboardContent);
                showInfo("Copied", "📋 Result copied to clipboard.");
            }
        });
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        // Apply button
        Button applyButton = (Button) dialog.getDialogPane().lookupButton(
            dialog.getDialogPane().getButtonTypes().stream()
                .filter(bt -> "Apply to Transcript".equals(bt.getText()))
                .findFirst()
                .orElse(null)
        );
        if (applyButton != null) {
            // A filter, so consuming the event keeps the dialog pane's own handler from closing
            applyButton.addEventFilter(ActionEvent.ACTION, e -> {
                // Apply needs result text that is non-empty and differs from the current prompt.
                // For example, after a failure the area is empty, so the click is consumed with a
                // message and the dialog stays open.
                String editedText = resultArea.getText();
                if (editedText != null && !editedText.isEmpty() && !editedText.equals(resultArea.getPromptText())) {
                    if (onResultEdited != null) {
                        // Create new result with edited text
                        TranscriptionResult editedResult = new TranscriptionResult(
                            editedText,
                            result.getLanguage(),
                            result.getDuration(),
                            result.getSegments()
                        );
                        // The new result copies language, duration and segments from the original
                        // and replaces only the text; the original object is not modified here.
                        onResultEdited.accept(editedResult);
                    }
                    // Closes even when onResultEdited is null, in which case the edited text is
                    // not passed anywhere.
                    dialog.close();
                } else {
                    e.consume();
                    showInfo("No Changes", "No AI edited text to apply.");
                }
            });
        }
        
        // The return value is ignored; the caller learns the outcome only through onResultEdited.
        dialog.showAndWait();
    }
    
    /**
     * Maps a combo label to an operation by exact string match, falling back to CORRECT for any
     * unknown label. operation must be non-null, because a switch on a null String throws
     * NullPointerException.
     */
    private static AIEditingService.EditOperation mapOperation(String operation) {
        switch (operation) {
            case "Correct Errors": return AIEditingService.EditOperation.CORRECT;
            case "Summarize": return AIEditingService.EditOperation.SUMMARIZE;
            case "Extract Action Items": return AIEditingService.EditOperation.ACTION_ITEMS;
            case "Enhance Speaker Labels": return AIEditingService.EditOperation.SPEAKER_LABELS;
            case "Detect Topics": return AIEditingService.EditOperation.TOPICS;
            case "Analyze Sentiment": return AIEditingService.EditOperation.SENTIMENT;
            case "Extract Questions": return AIEditingService.EditOperation.QUESTIONS;
            case "Key Phrases": return AIEditingService.EditOperation.KEY_PHRASES;
            default: return AIEditingService.EditOperation.CORRECT;
        }
    }
    
    // ==================== Enterprise License Dialog ====================
    
    public static void showEnterpriseLicenseDialog(EnterpriseLicenseManager licenseManager) {
        if (licenseManager == null) {
            showError("Enterprise License Unavailable", "Enterprise license manager is not available.");
            return;
        }
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Enterprise License");
        dialog.setHeaderText("Enterprise License Management");
        dialog.setResizable(true);
        
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setMinWidth(500);
        
        // License status
        Label statusLabel = new Label();
        // Status and license are read once when the dialog opens. The status name is shown only
        // when a license exists; otherwise a fixed message is shown.
        EnterpriseLicenseManager.LicenseStatus status = licenseManager.getLicenseStatus();
        EnterpriseLicenseManager.EnterpriseLicense license = licenseManager.getCurrentLicense();
        if (license != null) {
            statusLabel.setText("✅ License: " + status.getDisplayName());
            statusLabel.setStyle("-fx-text-fill: #2e7d32; -fx-font-weight: bold; -fx-font-size: 14px;");
        } else {
            statusLabel.setText("⛔ No active enterprise license");
            statusLabel.setStyle("-fx-text-fill: #c62828; -fx-font-weight: bold; -fx-font-size: 14px;");
        }
        
        // License info
        TextArea infoArea = new TextArea(licenseManager.getLicenseSummary());
        infoArea.setEditable(false);
        infoArea.setWrapText(true);
        infoArea.setPrefHeight(200);
        infoArea.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 12px;");
        
        // Action buttons
        HBox actionBox = new HBox(10);
        actionBox.setAlignment(Pos.CENTER_LEFT);
        
        Button validateButton = new Button("🔄 Validate License");
        validateButton.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white;");
        
        Button deactivateButton = new Button("🚫 Deactivate");
        deactivateButton.setStyle("-fx-background-color: #f44336; -fx-text-fill: white;");
        // Deactivate and the report need a current license, so both start disabled without one,
        // and nothing re-enables them while this dialog is open.
        deactivateButton.setDisable(license == null);
        
        Button reportButton = new Button("📊 Compliance Report");
        reportButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white;");
        reportButton.setDisable(license == null);
        
        actionBox.getChildren().addAll(validateButton, deactivateButton, reportButton);
        
        content.getChildren().addAll(statusLabel, new Separator(), infoArea, actionBox);
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        
        // Validate button action
        validateButton.setOnAction(e -> {
            String licenseKey = showTextInput("Enter License Key", 
                "Enter your enterprise license key:", "License Key:", "");
            // Cancelling the key prompt or entering nothing ends the action without any request.
            if (licenseKey != null && !licenseKey.isEmpty()) {
                // showInfo blocks, so the validation request starts only after the user dismisses
                // this message.
                showInfo("Validating", "Validating license key...");
                // The current operating-system user name, read from the user.name property, is
                // passed for both of the last two arguments.
                licenseManager.validateLicense(licenseKey, System.getProperty("user.name"), 
                    System.getProperty("user.name")).thenAccept(result -> {
                    // The result may arrive off the FX thread, so the alerts are shown via
                    // runLater. On success a fresh copy of this dialog opens on top, while this
                    // one stays open beneath it with its earlier text until closed.
                    Platform.runLater(() -> {
                        if (result.isValid()) {
                            showInfo("License Valid", "✅ Enterprise license is valid.");
                            showEnterpriseLicenseDialog(licenseManager); // Reopen with the updated license
                        } else {
                            showError("License Invalid", "❌ " + result.getMessage());
                        }
                    });
                });
            }
        });
        
        // Deactivate button action
        deactivateButton.setOnAction(e -> {
            if (showConfirmation("Deactivate License", 
                "Are you sure you want to deactivate the enterprise license?")) {
                // Same pattern as validation: the confirmation blocks first, then the asynchronous
                // result is handled on the FX thread, and a fresh dialog opens on success.
                licenseManager.deactivateLicense().thenAccept(success -> {
                    Platform.runLater(() -> {
                        if (success) {
                            showInfo("Deactivated", "✅ License deactivated successfully.");
                            showEnterpriseLicenseDialog(licenseManager); // Reopen with the updated license
                        } else {
                            showError("Deactivation Failed", "Failed to deactivate license.");
                        }
                    });
                });
            }
        });
        
        // Report button action
        reportButton.setOnAction(e -> {
            // The report is built synchronously on the FX thread and shown in its own dialog over
            // this one.
            EnterpriseLicenseManager.ComplianceReport report = licenseManager.generateComplianceReport();
            showComplianceReportDialog(report);
        });
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        // Only a Close button is offered. The buttons' asynchronous work can still finish after
        // this returns and then show its alerts.
        dialog.showAndWait();
    }
    
    // ==================== SSO Settings Dialog ====================
    
    public static void showSSOSettingsDialog(SSOAuthHandler ssoHandler) {
        if (ssoHandler == null) {
            showError("SSO Unavailable", "SSO authentication handler is not available.");
            return;
        }
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("SSO Settings");
        dialog.setHeaderText("Single Sign-On Configuration");
        
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setMinWidth(500);
        
        Label statusLabel = new Label();
        // The status line reflects the handler's state at open time and does not follow the
        // checkbox.
        if (ssoHandler.isEnabled()) {
            statusLabel.setText("✅ SSO is enabled");
            statusLabel.setStyle("-fx-text-fill: #2e7d32; -fx-font-weight: bold;");
        } else {
            statusLabel.setText("⛔ SSO is disabled");
            statusLabel.setStyle("-fx-text-fill: #666;");
        }
        
        CheckBox enableCheckBox = new CheckBox("Enable SSO Authentication");
        enableCheckBox.setSelected(ssoHandler.isEnabled());
        
        Label providerLabel = new Label("Identity Provider:");
        providerLabel.setStyle("-fx-font-weight: bold;");
        ComboBox<String> providerCombo = new ComboBox<>();
        // The combo holds the enum constant names, so valueOf on save turns the chosen name back
        // into its constant.
        for (SSOAuthHandler.SSOProvider provider : SSOAuthHandler.SSOProvider.values()) {
            providerCombo.getItems().add(provider.name());
        }
        SSOAuthHandler.SSOConfig config = ssoHandler.getConfig();
        if (config != null) {
            providerCombo.setValue(config.provider.name());
        } else {
            // With no saved config, a fixed provider name is preselected. It must match an
            // SSOProvider constant, or valueOf on save throws IllegalArgumentException.
            providerCombo.setValue("OKTA");
        }
        providerCombo.setDisable(!ssoHandler.isEnabled());
        
        Label clientIdLabel = new Label("Client ID:");
        clientIdLabel.setStyle("-fx-font-weight: bold;");
        // Without a config the client ID starts empty, and the redirect URI below starts from a
        // local callback default.
        TextField clientIdField = new TextField(config != null ? config.clientId : "");
        clientIdField.setDisable(!ssoHandler.isEnabled());
        
        Label clientSecretLabel = new Label("Client Secret:");
        clientSecretLabel.setStyle("-fx-font-weight: bold;");
        PasswordField clientSecretField = new PasswordField();
        if (config != null && config.clientSecret != null) {
            clientSecretField.setText(config.clientSecret);
        }
        clientSecretField.setDisable(!ssoHandler.isEnabled());
        
        Label redirectLabel = new Label("Redirect URI:");
        redirectLabel.setStyle("-fx-font-weight: bold;");
        TextField redirectField = new TextField(config != null ? config.redirectUri : "http://localhost:8756/callback");
        redirectField.setDisable(!ssoHandler.isEnabled());
        
        content.getChildren().addAll(statusLabel, enableCheckBox, providerLabel, providerCombo,
            clientIdLabel, clientIdField, clientSecretLabel, clientSecretField, redirectLabel, redirectField);
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(
            new ButtonType("Save", ButtonBar.ButtonData.OK_DONE),
            ButtonType.CANCEL
        );
        
        // Wire up enable checkbox
        enableCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            providerCombo.setDisable(!newVal);
            clientIdField.setDisable(!newVal);
            clientSecretField.setDisable(!newVal);
            redirectField.setDisable(!newVal);
        });
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        dialog.showAndWait().ifPresent(response -> {
            if (response.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                boolean enabled = enableCheckBox.isSelected();
                // A ticked box builds a whole new config from the fields on every save. The text
                // is taken as typed, without trimming.
                if (enabled) {
                    SSOAuthHandler.SSOConfig newConfig = new SSOAuthHandler.SSOConfig();
                    newConfig.enabled = true;
                    newConfig.provider = SSOAuthHandler.SSOProvider.valueOf(providerCombo.getValue());
                    newConfig.clientId = clientIdField.getText();
                    newConfig.clientSecret = clientSecretField.getText();
                    newConfig.redirectUri = redirectField.getText();
                    // Endpoints derived from the provider name
                    newConfig.authorizationEndpoint = "https://" + newConfig.provider.name().toLowerCase() + ".okta.com/oauth2/v1/authorize";
                    newConfig.tokenEndpoint = "https://" + newConfig.provider.name().toLowerCase() + ".okta.com/oauth2/v1/token";
                    newConfig.userInfoEndpoint = "https://" + newConfig.provider.name().toLowerCase() + ".okta.com/oauth2/v1/userinfo";
                    
                    ssoHandler.enableSSO(newConfig);
                    showInfo("SSO Enabled", "✅ SSO authentication has been enabled.");
                } else {
                    // An unticked box disables SSO even if it was already off; Cancel changes
                    // nothing.
                    ssoHandler.disableSSO();
                    showInfo("SSO Disabled", "⛔ SSO authentication has been disabled.");
                }
            }
        });
    }
    
    // ==================== Compliance Report Dialog ====================
    
    private static void showComplianceReportDialog(EnterpriseLicenseManager.ComplianceReport report) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Compliance Report");
        dialog.setHeaderText("Enterprise License Compliance Report");
        dialog.setResizable(true);
        
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setMinWidth(600);
        
        StringBuilder sb = new StringBuilder();
        sb.append("📊 Compliance Report\n");
        sb.append("===================\n\n");
        // Each nullable field has its own fallback text, so a report taken without a license still
        // renders.
        sb.append("Organization: ").append(report.organizationId != null ? report.organizationId : "N/A").append("\n");
        sb.append("License Type: ").append(report.licenseType != null ? report.licenseType.getDisplayName() : "None").append("\n");
        sb.append("Status: ").append(report.status != null ? report.status.getDisplayName() : "Unknown").append("\n");
        sb.append("Compliant: ").append(report.isCompliant() ? "✅ Yes" : "❌ No").append("\n\n");
        // Seats appear as used/total, so 3 used of 10 gives "3/10". The available count is printed
        // as reported and not computed here.
        sb.append("Seats: ").append(report.seatsUsed).append("/").append(report.seatsTotal).append("\n");
        sb.append("Available: ").append(report.seatsAvailable).append("\n\n");
        // Timestamps are epoch milliseconds shown in the local zone to the minute; 0 or less shows
        // N/A.
        sb.append("Expires: ").append(report.expiresAt > 0 ? 
            LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(report.expiresAt), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) : "N/A").append("\n");
        sb.append("Last Validated: ").append(report.lastValidated > 0 ? 
            LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(report.lastValidated), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) : "N/A").append("\n\n");
        sb.append("Features:\n");
        // features and activeSessions are used without null checks, so the report must supply
        // both, even if they are empty.
        for (String feature : report.features) {
            sb.append("  • ").append(feature).append("\n");
        }
        sb.append("\nActive Sessions: ").append(report.activeSessions.size()).append("\n");
        
        TextArea reportArea = new TextArea(sb.toString());
        reportArea.setEditable(false);
        reportArea.setWrapText(true);
        reportArea.setPrefHeight(400);
        reportArea.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 12px;");
        
        content.getChildren().add(reportArea);
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        
        dialog.showAndWait();
    }
    
    // ==================== Utility Methods ====================
    
    public static String formatDuration(long millis) {
        // Values below one second stay in milliseconds, so 999 gives "999ms". Negative input also
        // lands here, so -5 gives "-5ms".
        if (millis < 1000) {
            return millis + "ms";
        }
        // Integer division drops the sub-second part, so 45999 gives "45s".
        long seconds = millis / 1000;
        if (seconds < 60) {
            return seconds + "s";
        }
        long minutes = seconds / 60;
        // Seconds keep only the remainder once minutes are split off, so 125000 ms (125 s) gives
        // "2m 5s".
        seconds = seconds % 60;
        if (minutes < 60) {
            return minutes + "m " + seconds + "s";
        }
        // Hours take whole minutes and minutes keep their remainder, so 3725000 ms (62 min 5 s)
        // gives "1h 2m 5s". There is no day unit, so 90000000 ms gives "25h 0m 0s".
        long hours = minutes / 60;
        minutes = minutes % 60;
        return hours + "h " + minutes + "m " + seconds + "s";
    }
    
    public static String escapeHtml(String text) {
        // Null becomes an empty string rather than "null". For example, a<b & 'c' becomes a&lt;b
        // &amp; &apos;c&apos;.
        if (text == null) return "";
        // The ampersand must be replaced first. Otherwise the ampersands inside the entities added
        // by the later replacements would be escaped again, turning "<" into "&amp;lt;".
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&apos;");
    }
}
