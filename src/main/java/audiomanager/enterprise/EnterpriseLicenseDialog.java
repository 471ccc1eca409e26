/*
 * Shows a modal window for entering, validating, activating and deactivating an enterprise license
 * held by a shared EnterpriseLicenseManager, and for viewing its status, features and a compliance
 * report. The constructor builds the whole node tree once, and then loadCurrentLicense fills it
 * from the manager. Each button sends one request to the manager. Asynchronous results come back
 * through Platform.runLater, and updateLicenseDisplay then re-reads the manager to redraw every
 * status label. setProcessing disables the controls while a request is pending, and two optional
 * callbacks tell outside code about validation results and license changes.
 */
package audiomanager.enterprise;

import audiomanager.ui.ThemeManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise License Management Dialog - Comprehensive enterprise license UI.
 * Provides license validation, activation, and status management.
 * 
 * Features:
 * - License key validation
 * - License activation
 * - Status display (type, expiry, seats, features)
 * - Feature toggle management
 * - Compliance report generation
 * - Light/Dark theme support
 */
public class EnterpriseLicenseDialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnterpriseLicenseDialog.class);
    /**
     * Used by formatDate for every timestamp in the status grid and the compliance report;
     * ofPattern uses the default locale, so the month abbreviation follows the machine's locale.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss");

    /**
     * Holds all license state for this dialog: nothing is cached here, so every refresh re-reads
     * it, and every validate, activate, deactivate, report and feature action calls into it.
     */
    private final EnterpriseLicenseManager licenseManager;

    // UI Components
    private final Stage stage;
    /**
     * Root of the scene; applyTheme sets its background style, so it must exist before buildUI
     * calls applyTheme.
     */
    private VBox root;

    // Input Section
    private TextField licenseKeyField;
    private TextField organizationIdField;
    private TextField userIdField;
    /**
     * Masked input whose trimmed text only activateLicense reads; validateLicense ignores it.
     */
    private PasswordField activationCodeField;

    // Status Section
    private Label statusLabel;
    /**
     * These value labels of the status grid are created in createStatusSection and rewritten
     * together by updateLicenseDisplay, which puts each back to a placeholder when there is no
     * license.
     */
    private Label licenseTypeLabel;
    private Label organizationLabel;
    private Label expiryLabel;
    private Label seatsLabel;
    private Label featuresLabel;
    private Label sessionsLabel;
    private Label lastValidatedLabel;

    // Compliance Report Section
    private TextArea complianceReportArea;

    // Controls
    private ProgressIndicator progressIndicator;
    /**
     * Kept as fields so that setProcessing can disable them as a group while an asynchronous
     * request is pending.
     */
    private Button validateButton;
    private Button activateButton;
    /**
     * Starts disabled and is enabled only when updateLicenseDisplay finds a license; setProcessing
     * also keeps it disabled while there is no license.
     */
    private Button deactivateButton;
    private Button generateReportButton;
    private Button refreshButton;
    private Button closeButton;

    // Callbacks
    private Consumer<Boolean> onLicenseChanged;
    /**
     * Optional listeners that stay null until set; every call site checks for null and calls them
     * on the JavaFX thread inside Platform.runLater.
     */
    private Consumer<EnterpriseLicenseManager.LicenseValidationResult> onLicenseValidated;

    // Theme support
    private boolean isDarkMode = false;

    /**
     * Creates a Stage, so it must run on the JavaFX application thread. buildUI has to come before
     * loadCurrentLicense, because loading writes into the text fields and labels that the builders
     * create; in the other order those fields would still be null.
     */
    public EnterpriseLicenseDialog(EnterpriseLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
        this.stage = new Stage();
        // APPLICATION_MODAL blocks input to every other window of the application while this
        // dialog is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Enterprise License Management");
        stage.setMinWidth(700);
        stage.setMinHeight(600);
        stage.setResizable(true);

        buildUI();
        loadCurrentLicense();

        LOGGER.debug("EnterpriseLicenseDialog initialized");
    }

    /**
     * Sets callback for license changes.
     */
    public void setOnLicenseChanged(Consumer<Boolean> callback) {
        // Replaces any earlier listener; passing null turns notifications off, because each call
        // site checks for null first.
        this.onLicenseChanged = callback;
    }

    /**
     * Sets callback for license validation.
     */
    public void setOnLicenseValidated(Consumer<EnterpriseLicenseManager.LicenseValidationResult> callback) {
        // Receives every validation result, valid or not, on the JavaFX thread.
        this.onLicenseValidated = callback;
    }

    /**
     * Gets the current license info.
     */
    public EnterpriseLicenseManager.EnterpriseLicense getCurrentLicense() {
        // Asks the manager on every call; nothing is stored in the dialog.
        return licenseManager.getCurrentLicense();
    }

    /**
     * Checks if a license is currently active.
     */
    public boolean isLicenseActive() {
        // Only checks that a license object exists; it does not look at status, expiry or seat
        // counts.
        return licenseManager.getCurrentLicense() != null;
    }

    // ========== BUILDERS ==========

    private void buildUI() {
        // Stacks the header, the scrolling content and the status bar from top to bottom, with 12
        // pixels between them.
        root = new VBox(12);
        root.setPadding(new Insets(20));
        root.getStyleClass().add("theme-fix-surface");

        // Header
        HBox header = createHeader();
        root.getChildren().add(header);

        // ScrollPane for content
        ScrollPane scrollPane = new ScrollPane(createContent());
        // Fit-to-width stretches the sections to the viewport width, so the pane normally scrolls
        // only vertically.
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        // Gives all extra window height to the scroll area, so the header and status bar keep
        // their preferred heights.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        root.getChildren().add(scrollPane);

        // Status bar
        HBox statusBar = createStatusBar();
        root.getChildren().add(statusBar);

        // Only needs root, so it runs once the children are added and before the Scene wraps root.
        applyTheme();

        Scene scene = new Scene(root);
        stage.setScene(scene);
        // Here the theme helper gets the scene and no dialog pane; showAlert and the confirmation
        // dialog do the reverse.
        ThemeManager.applyCurrentThemeToDialog(null, scene);
    }

    /**
     * Creates the header with title and status.
     */
    private HBox createHeader() {
        // Creates statusLabel and progressIndicator, which setStatus and setProcessing use later,
        // so this must run before any status update.
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 10, 0));

        Label iconLabel = new Label("💎");
        iconLabel.setFont(Font.font("System", 24));

        Label titleLabel = new Label("Enterprise License");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 18));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");

        Label subtitleLabel = new Label("Manage your enterprise license");
        subtitleLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");

        Region spacer = new Region();
        // The growing spacer pushes the status text and spinner to the right edge of the header.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // This placeholder is replaced right away: the constructor's loadCurrentLicense ends in
        // updateLicenseDisplay, and both branches of that method call setStatus.
        statusLabel = new Label("⏳ Loading...");
        statusLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");

        progressIndicator = new ProgressIndicator();
        progressIndicator.setMaxSize(24, 24);
        // Hidden rather than removed, so it keeps its slot in the header row while idle and no
        // layout shift occurs when it appears.
        progressIndicator.setVisible(false);

        header.getChildren().addAll(iconLabel, titleLabel, subtitleLabel, spacer, statusLabel, progressIndicator);
        return header;
    }

    /**
     * Creates the main content area.
     */
    private VBox createContent() {
        // The order of the adds below is the top-to-bottom order of the sections on screen.
        VBox content = new VBox(12);
        content.setPadding(new Insets(0));

        // License Input Section
        TitledPane inputPane = createInputSection();
        content.getChildren().add(inputPane);

        // License Status Section
        TitledPane statusPane = createStatusSection();
        content.getChildren().add(statusPane);

        // Features Section
        TitledPane featuresPane = createFeaturesSection();
        content.getChildren().add(featuresPane);

        // Compliance Report Section
        TitledPane reportPane = createReportSection();
        content.getChildren().add(reportPane);

        // Actions Section
        TitledPane actionsPane = createActionsSection();
        content.getChildren().add(actionsPane);

        return content;
    }

    /**
     * Creates the license input section.
     */
    private TitledPane createInputSection() {
        // Builds four label and field rows plus the Validate and Activate buttons; labels are 100
        // pixels wide so the fields line up in one column.
        VBox content = new VBox(10);
        content.setPadding(new Insets(10));

        // License Key
        HBox keyBox = new HBox(10);
        keyBox.setAlignment(Pos.CENTER_LEFT);
        Label keyLabel = new Label("License Key:");
        keyLabel.setMinWidth(100);
        keyLabel.setStyle("-fx-font-weight: bold;");
        licenseKeyField = new TextField();
        licenseKeyField.setPromptText("Enter enterprise license key");
        licenseKeyField.setPrefWidth(300);
        // Each field grows with the row, so widening the window widens the inputs and not the
        // labels.
        HBox.setHgrow(licenseKeyField, Priority.ALWAYS);
        keyBox.getChildren().addAll(keyLabel, licenseKeyField);

        // Organization ID
        HBox orgBox = new HBox(10);
        orgBox.setAlignment(Pos.CENTER_LEFT);
        Label orgLabel = new Label("Organization ID:");
        orgLabel.setMinWidth(100);
        orgLabel.setStyle("-fx-font-weight: bold;");
        organizationIdField = new TextField();
        organizationIdField.setPromptText("Enter organization ID");
        organizationIdField.setPrefWidth(200);
        HBox.setHgrow(organizationIdField, Priority.ALWAYS);
        orgBox.getChildren().addAll(orgLabel, organizationIdField);

        // User ID
        HBox userBox = new HBox(10);
        userBox.setAlignment(Pos.CENTER_LEFT);
        Label userLabel = new Label("User ID:");
        userLabel.setMinWidth(100);
        userLabel.setStyle("-fx-font-weight: bold;");
        userIdField = new TextField();
        userIdField.setPromptText("Enter user ID");
        userIdField.setPrefWidth(200);
        HBox.setHgrow(userIdField, Priority.ALWAYS);
        userBox.getChildren().addAll(userLabel, userIdField);

        // Activation Code
        HBox actBox = new HBox(10);
        actBox.setAlignment(Pos.CENTER_LEFT);
        Label actLabel = new Label("Activation Code:");
        actLabel.setMinWidth(100);
        actLabel.setStyle("-fx-font-weight: bold;");
        // PasswordField masks what is typed; the prompt calls it optional, but activateLicense
        // rejects an empty value.
        activationCodeField = new PasswordField();
        activationCodeField.setPromptText("Enter activation code (optional)");
        activationCodeField.setPrefWidth(200);
        HBox.setHgrow(activationCodeField, Priority.ALWAYS);
        actBox.getChildren().addAll(actLabel, activationCodeField);

        // Action Buttons
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_LEFT);

        validateButton = new Button("🔍 Validate License");
        validateButton.setStyle(
                "-fx-background-color: #2196F3;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 20;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;");
        // Validation reads the key, organization and user fields; the activation code plays no
        // part.
        validateButton.setOnAction(e -> validateLicense());

        activateButton = new Button("🔑 Activate License");
        activateButton.setStyle(
                "-fx-background-color: #4CAF50;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 20;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;");
        activateButton.setOnAction(e -> activateLicense());

        buttonBox.getChildren().addAll(validateButton, activateButton);

        // Rows are added in the order the user fills them, with the buttons last.
        content.getChildren().addAll(keyBox, orgBox, userBox, actBox, buttonBox);

        TitledPane pane = new TitledPane("🔐 License Input", content);
        // Not collapsible, so the inputs and their buttons can't be hidden.
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Creates the license status section.
     */
    private TitledPane createStatusSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        // Column 0 holds the bold titles and column 1 the values; the last argument of each add
        // call is the row index.
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(6);
        grid.setPadding(new Insets(5, 0, 5, 0));

        // Row 0: License Type
        Label typeTitle = new Label("License Type:");
        typeTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");
        // This text differs from the "No license" that updateLicenseDisplay writes, but it is
        // overwritten during construction.
        licenseTypeLabel = new Label("Not validated");
        licenseTypeLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #999;");
        grid.add(typeTitle, 0, 0);
        grid.add(licenseTypeLabel, 1, 0);

        // Row 1: Organization
        Label orgTitle = new Label("Organization:");
        orgTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");
        organizationLabel = new Label("-");
        organizationLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
        grid.add(orgTitle, 0, 1);
        grid.add(organizationLabel, 1, 1);

        // Row 2: Expiry
        Label expiryTitle = new Label("Expires:");
        expiryTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");
        expiryLabel = new Label("-");
        expiryLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
        grid.add(expiryTitle, 0, 2);
        grid.add(expiryLabel, 1, 2);

        // Row 3: Seats
        Label seatsTitle = new Label("Seats:");
        seatsTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");
        seatsLabel = new Label("-");
        seatsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
        grid.add(seatsTitle, 0, 3);
        grid.add(seatsLabel, 1, 3);

        // Row 4: Sessions
        Label sessionsTitle = new Label("Active Sessions:");
        sessionsTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");
        // Starts at 0 to match the placeholder that updateLicenseDisplay uses when no license
        // exists.
        sessionsLabel = new Label("0");
        sessionsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
        grid.add(sessionsTitle, 0, 4);
        grid.add(sessionsLabel, 1, 4);

        // Row 5: Last Validated
        Label validatedTitle = new Label("Last Validated:");
        validatedTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");
        lastValidatedLabel = new Label("Never");
        lastValidatedLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
        grid.add(validatedTitle, 0, 5);
        grid.add(lastValidatedLabel, 1, 5);

        content.getChildren().add(grid);

        TitledPane pane = new TitledPane("📊 License Status", content);
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Creates the features section.
     */
    private TitledPane createFeaturesSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        // Wrapping lets a long feature list take several lines instead of being cut off with an
        // ellipsis.
        featuresLabel = new Label("No license validated");
        featuresLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
        featuresLabel.setWrapText(true);

        // Feature toggles
        HBox featureControls = new HBox(10);
        featureControls.setAlignment(Pos.CENTER_LEFT);
        featureControls.setPadding(new Insets(4, 0, 0, 0));

        Button enableAllButton = new Button("Enable All");
        enableAllButton.setStyle("-fx-background-color: #4CAF50;-fx-text-fill: white;-fx-font-weight: bold;-fx-padding: 2 12;-fx-background-radius: 4;-fx-cursor: hand;");
        // Enable All and Disable All act at once with no confirmation. They are local variables
        // and not fields, so setProcessing never disables them.
        enableAllButton.setOnAction(e -> enableAllFeatures());

        Button disableAllButton = new Button("Disable All");
        disableAllButton.setStyle("-fx-background-color: #f44336;-fx-text-fill: white;-fx-font-weight: bold;-fx-padding: 2 12;-fx-background-radius: 4;-fx-cursor: hand;");
        disableAllButton.setOnAction(e -> disableAllFeatures());

        featureControls.getChildren().addAll(enableAllButton, disableAllButton);

        content.getChildren().addAll(featuresLabel, featureControls);

        TitledPane pane = new TitledPane("⚡ Features", content);
        // Collapsible and expanded at start, unlike the report section, which starts collapsed.
        pane.setCollapsible(true);
        pane.setExpanded(true);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Creates the compliance report section.
     */
    private TitledPane createReportSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        complianceReportArea = new TextArea();
        complianceReportArea.setPromptText("Generate a compliance report to see details...");
        // Read-only, so only generateReport and the Clear button change its text.
        complianceReportArea.setEditable(false);
        complianceReportArea.setWrapText(true);
        complianceReportArea.setPrefHeight(120);
        // The font list falls back to the generic monospace family if neither named font is
        // installed.
        complianceReportArea.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 11px;");
        VBox.setVgrow(complianceReportArea, Priority.ALWAYS);

        HBox reportControls = new HBox(10);
        reportControls.setAlignment(Pos.CENTER_LEFT);

        generateReportButton = new Button("📊 Generate Report");
        generateReportButton.setStyle(
                "-fx-background-color: #9C27B0;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 4 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;");
        generateReportButton.setOnAction(e -> generateReport());

        Button clearReportButton = new Button("🧹 Clear");
        clearReportButton.setStyle(
                "-fx-background-color: transparent;" +
                        "-fx-text-fill: #999;" +
                        "-fx-underline: true;" +
                        "-fx-cursor: hand;");
        // Clear only empties the text area; the license and manager state are left as they are.
        clearReportButton.setOnAction(e -> complianceReportArea.clear());

        reportControls.getChildren().addAll(generateReportButton, clearReportButton);

        content.getChildren().addAll(complianceReportArea, reportControls);

        TitledPane pane = new TitledPane("📋 Compliance Report", content);
        pane.setCollapsible(true);
        // Starts collapsed, so the user must expand it to see a generated report.
        pane.setExpanded(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Creates the actions section.
     */
    private TitledPane createActionsSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_LEFT);

        deactivateButton = new Button("🚫 Deactivate License");
        deactivateButton.setStyle(
                "-fx-background-color: #f44336;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 20;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;");
        deactivateButton.setOnAction(e -> deactivateLicense());
        // Disabled until updateLicenseDisplay finds a license, so there is nothing to deactivate
        // on a fresh dialog.
        deactivateButton.setDisable(true);

        refreshButton = new Button("🔄 Refresh");
        refreshButton.setStyle(
                "-fx-background-color: #2196F3;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 16;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;");
        // Same path as the public refresh method: copy the stored license into the fields, then
        // redraw the labels.
        refreshButton.setOnAction(e -> loadCurrentLicense());

        closeButton = new Button("✕ Close");
        closeButton.setStyle(
                "-fx-background-color: transparent;" +
                        "-fx-text-fill: #999;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 6 16;" +
                        "-fx-cursor: hand;");
        // Closing only hides the stage; the dialog object and its fields stay intact and show can
        // reopen it.
        closeButton.setOnAction(e -> stage.close());

        buttonBox.getChildren().addAll(deactivateButton, refreshButton, closeButton);
        content.getChildren().add(buttonBox);

        TitledPane pane = new TitledPane("🎯 Actions", content);
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Creates the status bar at bottom.
     */
    private HBox createStatusBar() {
        // Static footer with a hint text and a fixed label pushed to the right by a spacer;
        // nothing updates it later.
        HBox statusBar = new HBox(10);
        statusBar.setPadding(new Insets(8, 0, 0, 0));
        statusBar.setAlignment(Pos.CENTER_LEFT);

        Label statusText = new Label("💡 Enterprise license management");
        statusText.setStyle("-fx-text-fill: #888; -fx-font-size: 10px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label versionLabel = new Label("Enterprise v1.0");
        versionLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");

        statusBar.getChildren().addAll(statusText, spacer, versionLabel);
        return statusBar;
    }

    // ========== BUSINESS LOGIC ==========

    private void validateLicense() {
        // All three inputs are trimmed, so a field holding only spaces counts as empty.
        String licenseKey = licenseKeyField.getText().trim();
        String orgId = organizationIdField.getText().trim();
        String userId = userIdField.getText().trim();

        // The checks run in order (key, organization, user) and stop at the first gap. For
        // example, if both key and user are blank, only the key warning appears.
        if (licenseKey.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Validation Error", "Please enter a license key.");
            return;
        }
        if (orgId.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Validation Error", "Please enter an organization ID.");
            return;
        }
        if (userId.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Validation Error", "Please enter a user ID.");
            return;
        }

        // Disables the controls before the request starts, so a second click can't start another
        // validation while one is pending.
        setProcessing(true);
        setStatus("⏳ Validating license...", "#2196F3");

        CompletableFuture<EnterpriseLicenseManager.LicenseValidationResult> future =
                licenseManager.validateLicense(licenseKey, orgId, userId);

        // thenAccept may run on whatever thread completes the future, so all UI work is wrapped in
        // Platform.runLater.
        future.thenAccept(result -> {
            Platform.runLater(() -> {
                setProcessing(false);

                // Fire callback
                if (onLicenseValidated != null) {
                    // Fired before the validity check, so the listener sees failed results as well
                    // as successful ones.
                    onLicenseValidated.accept(result);
                }

                if (result.isValid()) {
                    setStatus("✅ License validated successfully", "#4CAF50");
                    // Re-reads the manager for the license just validated; it also calls
                    // setStatus, so the header ends up showing the license-active text and not the
                    // line set just above.
                    updateLicenseDisplay();

                    // Fire callback
                    if (onLicenseChanged != null) {
                        onLicenseChanged.accept(true);
                    }

                    // The type shown comes from the result's own license object, not from the
                    // manager.
                    showAlert(Alert.AlertType.INFORMATION, "Validation Complete",
                            "License validated successfully.\nType: " +
                            result.getLicense().getLicenseType().getDisplayName());
                } else {
                    // The manager's message is shown as is, both in the header and in the error
                    // dialog.
                    setStatus("❌ Validation failed: " + result.getMessage(), "#f44336");

                    if (onLicenseChanged != null) {
                        onLicenseChanged.accept(false);
                    }

                    showAlert(Alert.AlertType.ERROR, "Validation Failed", result.getMessage());
                }
            });
        }).exceptionally(ex -> {
            // Only failures of the validation future land here, usually wrapped in a
            // CompletionException, so the message may start with the wrapped exception's class
            // name. Errors thrown inside the runLater block happen later on the FX thread and
            // never reach this handler.
            Platform.runLater(() -> {
                setProcessing(false);
                setStatus("❌ Validation error: " + ex.getMessage(), "#f44336");
                showAlert(Alert.AlertType.ERROR, "Validation Error", ex.getMessage());
            });
            // The chain after thenAccept is a CompletableFuture of Void, so the fallback value is
            // null.
            return null;
        });
    }

    /**
     * Activation reads only the key and the activation code; the organization and user fields are
     * ignored.
     */
    private void activateLicense() {
        String licenseKey = licenseKeyField.getText().trim();
        String activationCode = activationCodeField.getText().trim();

        if (licenseKey.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Activation Error", "Please enter a license key.");
            return;
        }

        // Checked after the key, so with both empty only the key warning is shown.
        if (activationCode.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Activation Error", "Please enter an activation code.");
            return;
        }

        // Orange marks an activation in progress, as the blue status text did for validation.
        setProcessing(true);
        setStatus("⏳ Activating license...", "#FF9800");

        CompletableFuture<EnterpriseLicenseManager.LicenseActivationResult> future =
                licenseManager.activateLicense(licenseKey, activationCode);

        // Same threading pattern as validation: the result is handled on the FX thread through
        // Platform.runLater.
        future.thenAccept(result -> {
            Platform.runLater(() -> {
                setProcessing(false);

                // On success the listener gets true, and on failure false, even if a license was
                // already active before.
                if (result.isSuccess()) {
                    setStatus("✅ License activated successfully", "#4CAF50");
                    updateLicenseDisplay();

                    // Fire callback
                    if (onLicenseChanged != null) {
                        onLicenseChanged.accept(true);
                    }

                    showAlert(Alert.AlertType.INFORMATION, "Activation Complete",
                            "License activated successfully.\nType: " +
                            result.getLicense().getLicenseType().getDisplayName());
                } else {
                    setStatus("❌ Activation failed: " + result.getMessage(), "#f44336");

                    if (onLicenseChanged != null) {
                        onLicenseChanged.accept(false);
                    }

                    showAlert(Alert.AlertType.ERROR, "Activation Failed", result.getMessage());
                }
            });
        }).exceptionally(ex -> {
            // Reached when the activation future fails; the message may include the
            // CompletionException wrapper text.
            Platform.runLater(() -> {
                setProcessing(false);
                setStatus("❌ Activation error: " + ex.getMessage(), "#f44336");
                showAlert(Alert.AlertType.ERROR, "Activation Error", ex.getMessage());
            });
            return null;
        });
    }

    /**
     * Asks for confirmation first and starts the asynchronous deactivation only when the user
     * presses OK.
     */
    private void deactivateLicense() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Deactivate License");
        confirm.setHeaderText("Deactivate current license?");
        confirm.setContentText("This will deactivate the license for this machine.");
        // The theme is applied to the dialog pane and not a scene, as in showAlert.
        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);

        // showAndWait blocks until the dialog closes. Cancel or closing the window gives a non-OK
        // response or an empty result, and both leave the license untouched.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                setProcessing(true);
                setStatus("⏳ Deactivating license...", "#f44336");

                // The returned future carries a Boolean; a false result takes the failure branch,
                // and an exception goes to exceptionally.
                CompletableFuture<Boolean> future = licenseManager.deactivateLicense();
                future.thenAccept(success -> {
                    Platform.runLater(() -> {
                        setProcessing(false);
                        // After success, updateLicenseDisplay re-reads the manager, and the
                        // listener gets false because the license has been removed.
                        if (success) {
                            setStatus("✅ License deactivated", "#4CAF50");
                            updateLicenseDisplay();

                            if (onLicenseChanged != null) {
                                onLicenseChanged.accept(false);
                            }

                            showAlert(Alert.AlertType.INFORMATION, "Deactivation Complete",
                                    "License has been deactivated.");
                        } else {
                            // On failure the labels are not redrawn, so they keep showing the
                            // license as before.
                            setStatus("❌ Deactivation failed", "#f44336");
                            showAlert(Alert.AlertType.ERROR, "Deactivation Failed",
                                    "Failed to deactivate license.");
                        }
                    });
                }).exceptionally(ex -> {
                    // Same unwrapping note as for validation: the message comes from the
                    // completion exception.
                    Platform.runLater(() -> {
                        setProcessing(false);
                        setStatus("❌ Deactivation error: " + ex.getMessage(), "#f44336");
                        showAlert(Alert.AlertType.ERROR, "Deactivation Error", ex.getMessage());
                    });
                    return null;
                });
            }
        });
    }

    /**
     * Builds the report off the FX thread with supplyAsync, which uses the common ForkJoinPool,
     * then formats it on the FX thread. Unlike the other actions it does not call setProcessing.
     */
    private void generateReport() {
        setStatus("⏳ Generating report...", "#9C27B0");

        CompletableFuture.supplyAsync(() -> {
            return licenseManager.generateComplianceReport();
        }).thenAccept(report -> {
            Platform.runLater(() -> {
                setStatus("✅ Report generated", "#4CAF50");

                StringBuilder sb = new StringBuilder();
                sb.append("=== COMPLIANCE REPORT ===\n");
                // generatedAt is formatted directly, while expiresAt and lastValidated below show
                // N/A when zero or negative.
                sb.append("Generated: ").append(formatDate(report.generatedAt)).append("\n");
                sb.append("Organization: ").append(report.organizationId != null ? report.organizationId : "N/A").append("\n");
                // Each nullable field falls back to N/A instead of printing null.
                sb.append("License Type: ").append(report.licenseType != null ? report.licenseType.getDisplayName() : "N/A").append("\n");
                sb.append("Status: ").append(report.status != null ? report.status.getDisplayName() : "N/A").append("\n");
                sb.append("Compliant: ").append(report.isCompliant()).append("\n");
                // Seat counts are printed raw as used/total, so 3 used of 10 gives "Seats: 3/10".
                sb.append("Seats: ").append(report.seatsUsed).append("/").append(report.seatsTotal).append("\n");
                sb.append("Expires: ").append(report.expiresAt > 0 ? formatDate(report.expiresAt) : "N/A").append("\n");
                sb.append("Last Validated: ").append(report.lastValidated > 0 ? formatDate(report.lastValidated) : "N/A").append("\n");
                sb.append("\n--- Features ---\n");
                // A null or empty collection prints a single placeholder line; otherwise each
                // entry gets its own bullet line, so a list holding sso prints "  • sso".
                if (report.features != null && !report.features.isEmpty()) {
                    for (String feature : report.features) {
                        sb.append("  • ").append(feature).append("\n");
                    }
                } else {
                    sb.append("  No features available\n");
                }
                sb.append("\n--- Active Sessions ---\n");
                if (report.activeSessions != null && !report.activeSessions.isEmpty()) {
                    for (String session : report.activeSessions) {
                        sb.append("  • ").append(session).append("\n");
                    }
                } else {
                    sb.append("  No active sessions\n");
                }
                // The audit section is left out entirely when the summary is null; when present,
                // its text is whatever its toString returns.
                if (report.auditSummary != null) {
                    sb.append("\n--- Audit Summary ---\n");
                    sb.append(report.auditSummary.toString());
                }

                complianceReportArea.setText(sb.toString());
                // Scrolls back to the top so a new report starts visible even if an older, longer
                // one had been scrolled down.
                complianceReportArea.setScrollTop(0);
            });
        }).exceptionally(ex -> {
            // Catches exceptions from generateComplianceReport itself, carried through the
            // supplyAsync future.
            Platform.runLater(() -> {
                setStatus("❌ Report generation failed: " + ex.getMessage(), "#f44336");
                showAlert(Alert.AlertType.ERROR, "Report Error", ex.getMessage());
            });
            return null;
        });
    }

    /**
     * Enables all features.
     */
    private void enableAllFeatures() {
        // This fixed list of 14 feature identifiers is repeated in disableAllFeatures, so the two
        // lists must be kept the same. The calls run one by one on the FX thread and block it
        // until each returns.
        String[] features = {
                "batch_processing",
                "gpu_acceleration",
                "rest_api",
                "translation",
                "diarization",
                "cloud_sync",
                "team_collaboration",
                "audit_logging",
                "sso",
                "priority_support",
                "advanced_analytics",
                "custom_models",
                "watermarking",
                "branding"
        };
        for (String feature : features) {
            licenseManager.enableFeature(feature);
        }
        // Redraws first and sets the status after, because updateLicenseDisplay writes its own
        // status line, which would otherwise replace this message.
        updateLicenseDisplay();
        setStatus("✅ All features enabled", "#4CAF50");
    }

    /**
     * Disables all features.
     */
    private void disableAllFeatures() {
        // The same 14 identifiers as in enableAllFeatures, turned off one at a time on the FX
        // thread.
        String[] features = {
                "batch_processing",
                "gpu_acceleration",
                "rest_api",
                "translation",
                "diarization",
                "cloud_sync",
                "team_collaboration",
                "audit_logging",
                "sso",
                "priority_support",
                "advanced_analytics",
                "custom_models",
                "watermarking",
                "branding"
        };
        for (String feature : features) {
            licenseManager.disableFeature(feature);
        }
        // As in enableAllFeatures, the status is set after the redraw so it is the text that
        // stays.
        updateLicenseDisplay();
        setStatus("✅ All features disabled", "#f44336");
    }

    // ========== HELPER METHODS ==========

    /**
     * Loads the current license info if any.
     */
    private void loadCurrentLicense() {
        // Called from the constructor, show, showAndWait, refresh and the Refresh button, so the
        // fields always start from the manager's stored license.
        EnterpriseLicenseManager.EnterpriseLicense license = licenseManager.getCurrentLicense();

        // Fields are filled only when a license exists; with none, whatever the user typed before
        // stays in place.
        if (license != null) {
            licenseKeyField.setText(license.getLicenseKey());
            organizationIdField.setText(license.getOrganizationId());
            userIdField.setText(license.getUserId());
        }

        // Redraws the labels even when no license was found, which resets them to their
        // placeholders.
        updateLicenseDisplay();
    }

    /**
     * Updates the license display info.
     */
    private void updateLicenseDisplay() {
        // License and status are each read once per redraw, so all labels reflect the same moment.
        EnterpriseLicenseManager.EnterpriseLicense license = licenseManager.getCurrentLicense();
        EnterpriseLicenseManager.LicenseStatus status = licenseManager.getLicenseStatus();

        if (license != null) {
            // License type
            licenseTypeLabel.setText(license.getLicenseType().getDisplayName());
            // Green bold type marks an active license. The organization label below shows the
            // name, or the ID when the name is null.
            licenseTypeLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #2e7d32; -fx-font-weight: bold;");

            // Organization
            organizationLabel.setText(license.getOrganizationName() != null ?
                    license.getOrganizationName() : license.getOrganizationId());
            organizationLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #333;");

            // Expiry
            String expiryText = license.getExpiresAt() > 0 ?
                    formatDate(license.getExpiresAt()) : "Never";
            // An expiry of zero or less shows "Never"; a positive value is epoch milliseconds
            // passed to formatDate.
            expiryLabel.setText(expiryText);
            expiryLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #333;");

            // Seats
            seatsLabel.setText(license.getSeatsUsed() + "/" + license.getSeatsTotal());
            // The seats text above is used/total, so 4 used of 25 shows "4/25"; this line only
            // sets the color.
            seatsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #333;");

            // Sessions
            int sessions = licenseManager.getActiveSessions().size();
            // The count is the size of the manager's session list, drawn green when above zero, so
            // 2 sessions show a green "2" and 0 shows a dark "0".
            sessionsLabel.setText(String.valueOf(sessions));
            sessionsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: " +
                    (sessions > 0 ? "#2e7d32" : "#333") + ";");

            // Last validated
            String validatedText = license.getLastValidated() > 0 ?
                    formatDate(license.getLastValidated()) : "Never";
            lastValidatedLabel.setText(validatedText);
            lastValidatedLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #333;");

            // Features
            List<String> features = licenseManager.getEnabledFeatures();
            // Features are joined one per line, so sso and branding give "Enabled
            // features:\nsso\nbranding".
            if (!features.isEmpty()) {
                featuresLabel.setText("Enabled features:\n" + String.join("\n", features));
                featuresLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #2e7d32;");
            } else {
                featuresLabel.setText("No features enabled");
                featuresLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
            }

            // Deactivation is offered only in this branch, when a license exists.
            deactivateButton.setDisable(false);
            // The header text takes the manager's status display name, for example "✅ License
            // active: " followed by that name.
            setStatus("✅ License active: " + status.getDisplayName(), "#4CAF50");
        } else {
            // Without a license, every value label goes back to its placeholder and grey color,
            // matching the values set at construction except the type text.
            licenseTypeLabel.setText("No license");
            licenseTypeLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #999;");
            organizationLabel.setText("-");
            organizationLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
            expiryLabel.setText("-");
            expiryLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
            seatsLabel.setText("-");
            seatsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
            sessionsLabel.setText("0");
            sessionsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
            lastValidatedLabel.setText("Never");
            lastValidatedLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
            featuresLabel.setText("No license validated");
            featuresLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
            deactivateButton.setDisable(true);
            setStatus("No active license", "#999");
        }
    }

    /**
     * Sets button states based on processing.
     */
    private void setProcessing(boolean processing) {
        // Toggles the spinner and the five field buttons together; the feature buttons and Clear
        // are not included.
        progressIndicator.setVisible(processing);
        validateButton.setDisable(processing);
        activateButton.setDisable(processing);
        // Deactivate stays disabled whenever there is no license, even when idle: with processing
        // false and no license, it is still disabled.
        deactivateButton.setDisable(processing || licenseManager.getCurrentLicense() == null);
        generateReportButton.setDisable(processing);
        refreshButton.setDisable(processing);
    }

    /**
     * The color is put straight into the CSS string, so callers pass a value CSS accepts, here
     * always a hex code.
     */
    private void setStatus(String text, String color) {
        statusLabel.setText(text);
        statusLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-size: 12px;");
    }

    /**
     * Modal and blocking: it returns only after the user dismisses the alert, and it is called
     * only from the FX thread here.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header text leaves the alert with just the title and the content message.
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        alert.showAndWait();
    }

    /**
     * Formats a timestamp for display.
     */
    private String formatDate(long timestamp) {
        // Reads the value as milliseconds since the epoch in the machine's default time zone, so
        // the same timestamp can show a different clock time on machines in different zones.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault())
                .format(DATE_FORMATTER);
    }

    // ========== THEME ==========

    private void applyTheme() {
        // Only buildUI calls this, so the dark-mode state is read once and a later theme switch
        // does not change the root background.
        isDarkMode = ThemeManager.isDarkModeActive();
        if (isDarkMode) {
            root.setStyle("-fx-background-color: #1a1a2e;");
            root.getStyleClass().add("theme-fix-surface");
        } else {
            root.setStyle("-fx-background-color: #f5f5f5;");
        }
    }

    // ========== PUBLIC API ==========

    /**
     * Shows the dialog and brings it to the front.
     */
    public void show() {
        // Reloads before showing, so reopening the dialog reflects any license change made while
        // it was hidden.
        loadCurrentLicense();
        stage.show();
        // toFront raises the window even if it was already open behind others.
        stage.toFront();
    }

    /**
     * Shows the dialog and waits for completion.
     */
    public void showAndWait() {
        // Blocks the caller until the window closes, after reloading the license the same way show
        // does.
        loadCurrentLicense();
        stage.showAndWait();
    }

    /**
     * Closes the dialog.
     */
    public void close() {
        // Same effect as the Close button; the dialog can be shown again afterwards.
        stage.close();
    }

    /**
     * Checks if the dialog is showing.
     */
    public boolean isShowing() {
        // True from show until the stage is closed or hidden.
        return stage.isShowing();
    }

    /**
     * Refreshes the display.
     */
    public void refresh() {
        // Reloads the fields from the stored license and redraws all labels, without contacting
        // the manager beyond its getters.
        loadCurrentLicense();
    }

    // ========== WIRING VERIFICATION ==========

    /**
     * Verifies all components are properly wired.
     * @return Map with component names and their wiring status
     */
    public Map<String, Boolean> verifyWiring() {
        // LinkedHashMap keeps insertion order, so reports always list onLicenseChanged before
        // onLicenseValidated.
        Map<String, Boolean> status = new LinkedHashMap<>();

        // A callback counts as wired when it is simply non-null; what it does is not checked.
        status.put("onLicenseChanged", onLicenseChanged != null);
        status.put("onLicenseValidated", onLicenseValidated != null);

        return status;
    }

    /**
     * Gets a summary of wiring status.
     * @return Wiring status summary
     */
    public String getWiringSummary() {
        // With neither callback set, the summary has a heading line and two "❌ NOT WIRED" lines,
        // one per callback, in map order.
        Map<String, Boolean> status = verifyWiring();
        StringBuilder sb = new StringBuilder();
        sb.append("EnterpriseLicenseDialog Wiring:\n");
        for (Map.Entry<String, Boolean> entry : status.entrySet()) {
            sb.append("  ").append(entry.getKey()).append(": ")
              .append(entry.getValue() ? "✅ WIRED" : "❌ NOT WIRED").append("\n");
        }
        return sb.toString();
    }
}
