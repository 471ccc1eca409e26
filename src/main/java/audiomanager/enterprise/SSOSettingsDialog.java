/*
 * Builds and runs a modal JavaFX window for editing, enabling and testing a single sign-on
 * configuration held by an SSOAuthHandler. The constructor lays out the controls, copies the
 * handler's stored config into them and registers a sign-in listener whose results are replayed on
 * the FX thread. Button handlers read the fields back into a fresh SSOConfig, call the handler,
 * then repaint shared widgets such as the header status label, the action buttons and the session
 * list. MFA setup and verification return futures, and their completion code is posted back with
 * Platform.runLater before it touches any control. Three optional Consumer callbacks let the
 * caller learn of saved configs and sign-in outcomes.
 */
package audiomanager.enterprise;

import audiomanager.ui.ThemeManager;

import com.google.gson.Gson;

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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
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

public class SSOSettingsDialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSOSettingsDialog.class);

    /**
     * Renders session expiry times in refreshSessions as a month abbreviation, two-digit day, year
     * and 24-hour time; the month name follows the default locale.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss");

    /**
     * Status and button refreshes re-query this handler for the enabled flag, user and sessions
     * instead of tracking that state locally.
     */
    private final SSOAuthHandler ssoHandler;
    /**
     * Created in the constructor and application-modal, so while it shows, input to the
     * application's other windows is blocked.
     */
    private final Stage stage;

    // UI Components
    private VBox root;
    /**
     * A value change fires updateEndpointsForProvider, which overwrites the endpoint, issuer and
     * redirect fields with templates.
     */
    private ComboBox<SSOAuthHandler.SSOProvider> providerComboBox;
    private TextField clientIdField;
    private PasswordField clientSecretField;
    private TextField redirectUriField;
    private TextField authorizationEndpointField;
    private TextField tokenEndpointField;
    private TextField userInfoEndpointField;
    private TextField issuerField;
    private TextField scopeField;
    private TextField promptField;
    /**
     * Its value is stored as SSOConfig.sessionTimeoutMinutes by buildConfig and restored by
     * loadCurrentConfig when that field is non-null.
     */
    private Spinner<Integer> sessionTimeoutSpinner;
    private CheckBox autoProvisionCheckBox;
    /**
     * Holds free-form JSON text; buildConfig parses it into SSOConfig.extraConfig and throws when
     * it is not a JSON object.
     */
    private TextArea extraConfigArea;

    /**
     * Header status line shared by every action through setStatus; updateUIState also writes it,
     * so whichever call runs last decides the visible text.
     */
    private Label statusLabel;
    private Label userInfoLabel;
    private Label sessionCountLabel;
    private Label authStatusLabel;

    private Button enableButton;
    private Button disableButton;
    private Button testAuthButton;
    private Button logoutAllButton;
    private Button refreshButton;
    private Button closeButton;

    // MFA components
    private ComboBox<SSOAuthHandler.MFAType> mfaTypeComboBox;
    private TextField mfaCodeField;
    private Button enableMfaButton;
    private Button verifyMfaButton;
    private Label mfaStatusLabel;

    /**
     * Holds one preformatted text row per session of the current user, rebuilt by refreshSessions.
     */
    private ListView<String> sessionListView;

    // Callbacks
    private Consumer<SSOAuthHandler.SSOConfig> onConfigSaved;
    /**
     * Fired from onAuthCompleted on the FX thread with the full result, while onAuthFailed
     * receives only the error message. Either may be left null and is then skipped.
     */
    private Consumer<SSOAuthHandler.AuthResult> onAuthSuccess;
    private Consumer<String> onAuthFailed;

    // State
    private boolean isDarkMode = false;
    /**
     * Last config loaded from the handler or successfully enabled; set to null after a disable and
     * returned as-is by getConfig.
     */
    private SSOAuthHandler.SSOConfig currentConfig;
    /**
     * Guard for enableSSO: a call that arrives while one is still running returns at once.
     */
    private boolean isSaving = false;

    /**
     * Constructor
     */
    public SSOSettingsDialog(SSOAuthHandler ssoHandler) {
        // Must not be null: setAuthListener and loadCurrentConfig below call it before the
        // constructor returns.
        this.ssoHandler = ssoHandler;

        // Window settings are fixed before buildUI, which attaches the scene to this stage.
        stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("SSO Settings");
        stage.setMinWidth(750);
        stage.setMinHeight(650);
        stage.setResizable(true);

        // buildUI must run first, because loadCurrentConfig writes into the fields it creates and
        // would hit null references otherwise.
        buildUI();
        loadCurrentConfig();
        // A sign-in completed (or refused) at the handler's loopback listener reports here.
        ssoHandler.setAuthListener(result -> Platform.runLater(() -> onAuthCompleted(result)));

        LOGGER.debug("SSOSettingsDialog initialized");
    }

    /**
     * Set callback for config saved
     */
    public void setOnConfigSaved(Consumer<SSOAuthHandler.SSOConfig> callback) {
        this.onConfigSaved = callback;
    }

    /**
     * Set callback for auth success
     */
    public void setOnAuthSuccess(Consumer<SSOAuthHandler.AuthResult> callback) {
        this.onAuthSuccess = callback;
    }

    /**
     * Set callback for auth failed
     */
    public void setOnAuthFailed(Consumer<String> callback) {
        this.onAuthFailed = callback;
    }

    /**
     * Get current SSO configuration
     */
    public SSOAuthHandler.SSOConfig getConfig() {
        return currentConfig;
    }

    /**
     * Check if SSO is enabled
     */
    public boolean isSSOEnabled() {
        // Null-checked view of the handler's enabled flag for callers outside the dialog.
        return ssoHandler != null && ssoHandler.isEnabled();
    }

    /**
     * Build the UI
     */
    private void buildUI() {
        // Three stacked rows: a header, a scrolling body holding all settings panes, and a footer
        // status bar.
        root = new VBox(12);
        root.setPadding(new Insets(20));
        root.getStyleClass().add("theme-fix-surface");

        // Header
        HBox header = createHeader();
        root.getChildren().add(header);

        // Scrollable content area
        ScrollPane scrollPane = new ScrollPane(createContent());
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        // Only the scroll pane takes extra vertical space, so header and footer keep their natural
        // height as the window is resized.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        root.getChildren().add(scrollPane);

        // Footer
        HBox statusBar = createStatusBar();
        root.getChildren().add(statusBar);

        // Apply theme
        applyTheme();

        // Create scene
        Scene scene = new Scene(root);
        stage.setScene(scene);
        // Same theming helper the alerts use, here called with a null dialog pane and the new
        // scene.
        ThemeManager.applyCurrentThemeToDialog(null, scene);
    }

    /**
     * Create header section
     */
    private HBox createHeader() {
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 10, 0));

        Label iconLabel = new Label("🔐");
        iconLabel.setFont(Font.font("System", 24));

        Label titleLabel = new Label("SSO Settings");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 18));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");

        Label subtitleLabel = new Label("Single Sign-On Configuration");
        subtitleLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Created with a placeholder; loadCurrentConfig's call to updateUIState replaces the text
        // before the window first shows.
        statusLabel = new Label("SSO: Disabled");
        statusLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");

        header.getChildren().addAll(iconLabel, titleLabel, subtitleLabel, spacer, statusLabel);
        return header;
    }

    /**
     * Create content section with all settings panels
     */
    private VBox createContent() {
        VBox content = new VBox(12);
        content.setPadding(new Insets(0));

        // Provider Configuration
        TitledPane providerPane = createProviderSection();
        content.getChildren().add(providerPane);

        // Endpoints
        TitledPane endpointsPane = createEndpointsSection();
        content.getChildren().add(endpointsPane);

        // Advanced Settings
        TitledPane advancedPane = createAdvancedSection();
        content.getChildren().add(advancedPane);

        // MFA Settings
        TitledPane mfaPane = createMFASection();
        content.getChildren().add(mfaPane);

        // Sessions
        TitledPane sessionsPane = createSessionsSection();
        content.getChildren().add(sessionsPane);

        // Actions
        TitledPane actionsPane = createActionsSection();
        content.getChildren().add(actionsPane);

        return content;
    }

    /**
     * Create provider configuration section
     */
    private TitledPane createProviderSection() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(10));

        // Provider selection
        HBox providerBox = new HBox(10);
        providerBox.setAlignment(Pos.CENTER_LEFT);

        Label providerLabel = new Label("Provider:");
        providerLabel.setMinWidth(100);
        providerLabel.setStyle("-fx-font-weight: bold;");

        providerComboBox = new ComboBox<>();
        providerComboBox.getItems().addAll(SSOAuthHandler.SSOProvider.values());
        // The default is set before the action handler is attached below, so a fresh dialog does
        // not fill endpoint templates; they appear only once the value changes.
        providerComboBox.setValue(SSOAuthHandler.SSOProvider.OKTA);
        providerComboBox.setPrefWidth(150);
        providerComboBox.setOnAction(e -> updateEndpointsForProvider());

        providerBox.getChildren().addAll(providerLabel, providerComboBox);

        // Client ID
        HBox clientBox = new HBox(10);
        clientBox.setAlignment(Pos.CENTER_LEFT);

        Label clientLabel = new Label("Client ID:");
        clientLabel.setMinWidth(100);
        clientLabel.setStyle("-fx-font-weight: bold;");

        clientIdField = new TextField();
        clientIdField.setPromptText("Enter client ID");
        clientIdField.setPrefWidth(250);
        HBox.setHgrow(clientIdField, Priority.ALWAYS);

        clientBox.getChildren().addAll(clientLabel, clientIdField);

        // Client Secret
        HBox secretBox = new HBox(10);
        secretBox.setAlignment(Pos.CENTER_LEFT);

        Label secretLabel = new Label("Client Secret:");
        secretLabel.setMinWidth(100);
        secretLabel.setStyle("-fx-font-weight: bold;");

        clientSecretField = new PasswordField();
        clientSecretField.setPromptText("Enter client secret");
        clientSecretField.setPrefWidth(250);
        HBox.setHgrow(clientSecretField, Priority.ALWAYS);

        Button toggleSecretButton = new Button("👁️");
        toggleSecretButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
        toggleSecretButton.setTooltip(new Tooltip("Show/hide client secret"));
        toggleSecretButton.setOnAction(e -> {
            // Only acts when the field has text. It flips the field's inline style between a dark
            // text fill and the prompt-text colour, telling the current state apart by searching
            // the style string.
            if (clientSecretField.getText() != null && !clientSecretField.getText().isEmpty()) {
                // Switch the text colour between normal and prompt colour
                if (clientSecretField.getStyle().contains("-fx-prompt-text-fill")) {
                    clientSecretField.setStyle("-fx-text-fill: #2c3e50;");
                } else {
                    clientSecretField.setStyle("-fx-text-fill: -fx-prompt-text-fill;");
                }
            }
        });

        secretBox.getChildren().addAll(secretLabel, clientSecretField, toggleSecretButton);

        // Redirect URI
        HBox redirectBox = new HBox(10);
        redirectBox.setAlignment(Pos.CENTER_LEFT);

        Label redirectLabel = new Label("Redirect URI:");
        redirectLabel.setMinWidth(100);
        redirectLabel.setStyle("-fx-font-weight: bold;");

        redirectUriField = new TextField();
        // Prompt only: a blank field is saved as an empty string by buildConfig, while
        // testAuthentication falls back to this same localhost callback when the field is blank.
        redirectUriField.setPromptText("http://localhost:8756/callback");
        redirectUriField.setPrefWidth(250);
        HBox.setHgrow(redirectUriField, Priority.ALWAYS);

        redirectBox.getChildren().addAll(redirectLabel, redirectUriField);

        // Auto-provision
        HBox provisionBox = new HBox(10);
        provisionBox.setAlignment(Pos.CENTER_LEFT);

        autoProvisionCheckBox = new CheckBox("Auto-provision users on first login");
        autoProvisionCheckBox.setStyle("-fx-font-weight: bold;");
        autoProvisionCheckBox
                .setTooltip(new Tooltip("Automatically create user accounts when they first log in via SSO"));

        provisionBox.getChildren().add(autoProvisionCheckBox);

        content.getChildren().addAll(providerBox, clientBox, secretBox, redirectBox, provisionBox);

        TitledPane pane = new TitledPane("🔧 Provider Configuration", content);
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Create OAuth2 endpoints section
     */
    private TitledPane createEndpointsSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        // Authorization endpoint
        HBox authBox = new HBox(10);
        authBox.setAlignment(Pos.CENTER_LEFT);

        Label authLabel = new Label("Authorization:");
        authLabel.setMinWidth(100);
        authLabel.setStyle("-fx-font-weight: bold;");

        authorizationEndpointField = new TextField();
        authorizationEndpointField.setPromptText("https://example.com/authorize");
        authorizationEndpointField.setPrefWidth(350);
        HBox.setHgrow(authorizationEndpointField, Priority.ALWAYS);

        authBox.getChildren().addAll(authLabel, authorizationEndpointField);

        // Token endpoint
        HBox tokenBox = new HBox(10);
        tokenBox.setAlignment(Pos.CENTER_LEFT);

        Label tokenLabel = new Label("Token:");
        tokenLabel.setMinWidth(100);
        tokenLabel.setStyle("-fx-font-weight: bold;");

        tokenEndpointField = new TextField();
        tokenEndpointField.setPromptText("https://example.com/token");
        tokenEndpointField.setPrefWidth(350);
        HBox.setHgrow(tokenEndpointField, Priority.ALWAYS);

        tokenBox.getChildren().addAll(tokenLabel, tokenEndpointField);

        // UserInfo endpoint
        HBox userBox = new HBox(10);
        userBox.setAlignment(Pos.CENTER_LEFT);

        Label userLabel = new Label("User Info:");
        userLabel.setMinWidth(100);
        userLabel.setStyle("-fx-font-weight: bold;");

        userInfoEndpointField = new TextField();
        userInfoEndpointField.setPromptText("https://example.com/userinfo");
        userInfoEndpointField.setPrefWidth(350);
        HBox.setHgrow(userInfoEndpointField, Priority.ALWAYS);

        userBox.getChildren().addAll(userLabel, userInfoEndpointField);

        // Issuer
        HBox issuerBox = new HBox(10);
        issuerBox.setAlignment(Pos.CENTER_LEFT);

        Label issuerLabel = new Label("Issuer:");
        issuerLabel.setMinWidth(100);
        issuerLabel.setStyle("-fx-font-weight: bold;");

        issuerField = new TextField();
        issuerField.setPromptText("https://example.com");
        issuerField.setPrefWidth(350);
        HBox.setHgrow(issuerField, Priority.ALWAYS);

        issuerBox.getChildren().addAll(issuerLabel, issuerField);

        // Scope
        HBox scopeBox = new HBox(10);
        scopeBox.setAlignment(Pos.CENTER_LEFT);

        Label scopeLabel = new Label("Scope:");
        scopeLabel.setMinWidth(100);
        scopeLabel.setStyle("-fx-font-weight: bold;");

        scopeField = new TextField();
        // Unlike the endpoint fields, scope starts with real text, so buildConfig sends these
        // three scopes unless edited; loadCurrentConfig restores the same default when the stored
        // scope is null.
        scopeField.setText("openid profile email");
        scopeField.setPrefWidth(250);
        HBox.setHgrow(scopeField, Priority.ALWAYS);

        scopeBox.getChildren().addAll(scopeLabel, scopeField);

        content.getChildren().addAll(authBox, tokenBox, userBox, issuerBox, scopeBox);

        TitledPane pane = new TitledPane("🌐 Endpoints", content);
        pane.setCollapsible(true);
        // The endpoint, advanced and MFA panes start collapsed; their fields still exist and
        // buildConfig reads them whether expanded or not.
        pane.setExpanded(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Create advanced settings section
     */
    private TitledPane createAdvancedSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        // Prompt
        HBox promptBox = new HBox(10);
        promptBox.setAlignment(Pos.CENTER_LEFT);

        Label promptLabel = new Label("Prompt:");
        promptLabel.setMinWidth(100);
        promptLabel.setStyle("-fx-font-weight: bold;");

        promptField = new TextField();
        promptField.setPromptText("login, consent, select_account, or none");
        promptField.setPrefWidth(250);
        HBox.setHgrow(promptField, Priority.ALWAYS);

        promptBox.getChildren().addAll(promptLabel, promptField);

        // Session timeout
        HBox timeoutBox = new HBox(10);
        timeoutBox.setAlignment(Pos.CENTER_LEFT);

        Label timeoutLabel = new Label("Session Timeout:");
        timeoutLabel.setMinWidth(100);
        timeoutLabel.setStyle("-fx-font-weight: bold;");

        // Arguments are minimum, maximum, initial value and step: from 480 one up-click gives 510,
        // and the value cannot go below 60 or above 1440.
        sessionTimeoutSpinner = new Spinner<>(60, 1440, 480, 30);
        sessionTimeoutSpinner.setPrefWidth(100);
        sessionTimeoutSpinner.setEditable(true);

        Label minutesLabel = new Label("minutes");
        minutesLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");

        timeoutBox.getChildren().addAll(timeoutLabel, sessionTimeoutSpinner, minutesLabel);

        // Extra config (JSON)
        Label extraLabel = new Label("Extra Configuration (JSON):");
        extraLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");

        // Not validated while typing; a parse error surfaces only when enableSSO calls
        // buildConfig.
        extraConfigArea = new TextArea();
        extraConfigArea.setPromptText("{\n  \"key\": \"value\"\n}");
        extraConfigArea.setPrefHeight(60);
        extraConfigArea.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 11px;");

        content.getChildren().addAll(promptBox, timeoutBox, extraLabel, extraConfigArea);

        TitledPane pane = new TitledPane("⚙️ Advanced Settings", content);
        pane.setCollapsible(true);
        pane.setExpanded(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Create MFA section
     */
    private TitledPane createMFASection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        // MFA Type
        HBox mfaTypeBox = new HBox(10);
        mfaTypeBox.setAlignment(Pos.CENTER_LEFT);

        Label mfaTypeLabel = new Label("MFA Type:");
        mfaTypeLabel.setMinWidth(100);
        mfaTypeLabel.setStyle("-fx-font-weight: bold;");

        mfaTypeComboBox = new ComboBox<>();
        mfaTypeComboBox.getItems().addAll(SSOAuthHandler.MFAType.values());
        // TOTP is preselected, so the null-type checks in enableMFA and verifyMFA only matter if
        // the selection becomes empty.
        mfaTypeComboBox.setValue(SSOAuthHandler.MFAType.TOTP);
        mfaTypeComboBox.setPrefWidth(100);

        mfaTypeBox.getChildren().addAll(mfaTypeLabel, mfaTypeComboBox);

        // MFA Code
        HBox codeBox = new HBox(10);
        codeBox.setAlignment(Pos.CENTER_LEFT);

        Label codeLabel = new Label("Verification Code:");
        codeLabel.setMinWidth(100);
        codeLabel.setStyle("-fx-font-weight: bold;");

        mfaCodeField = new TextField();
        // verifyMFA trims this text and sends it as-is; length and digits are not checked here.
        mfaCodeField.setPromptText("Enter 6-digit code");
        mfaCodeField.setPrefWidth(150);

        codeBox.getChildren().addAll(codeLabel, mfaCodeField);

        // MFA buttons
        HBox mfaButtonBox = new HBox(10);
        mfaButtonBox.setAlignment(Pos.CENTER_LEFT);

        enableMfaButton = new Button("🔐 Enable MFA");
        enableMfaButton.setStyle(
                "-fx-background-color: #4CAF50;-fx-text-fill: white;-fx-font-weight: bold;-fx-padding: 4 16;-fx-background-radius: 4;-fx-cursor: hand;");
        // updateUIState does not disable the MFA buttons, so enableMFA and verifyMFA check for a
        // logged-in user themselves.
        enableMfaButton.setOnAction(e -> enableMFA());

        verifyMfaButton = new Button("✅ Verify MFA");
        verifyMfaButton.setStyle(
                "-fx-background-color: #2196F3;-fx-text-fill: white;-fx-font-weight: bold;-fx-padding: 4 16;-fx-background-radius: 4;-fx-cursor: hand;");
        verifyMfaButton.setOnAction(e -> verifyMFA());

        mfaStatusLabel = new Label("MFA: Disabled");
        mfaStatusLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");

        mfaButtonBox.getChildren().addAll(enableMfaButton, verifyMfaButton, mfaStatusLabel);

        content.getChildren().addAll(mfaTypeBox, codeBox, mfaButtonBox);

        TitledPane pane = new TitledPane("🔐 Multi-Factor Authentication", content);
        pane.setCollapsible(true);
        pane.setExpanded(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Create sessions section
     */
    private TitledPane createSessionsSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        // Session count
        HBox sessionHeader = new HBox(10);
        sessionHeader.setAlignment(Pos.CENTER_LEFT);

        Label sessionLabel = new Label("Active Sessions:");
        sessionLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");

        // Shows the number of sessions returned by the handler, or 0 when SSO is off, no user is
        // logged in or loading fails.
        sessionCountLabel = new Label("0");
        sessionCountLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");

        sessionHeader.getChildren().addAll(sessionLabel, sessionCountLabel);

        // Session list
        sessionListView = new ListView<>();
        sessionListView.setPrefHeight(80);
        sessionListView.setCellFactory(lv -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty or null row must clear its text or
                // it would keep showing an earlier session's line.
                if (!empty && item != null) {
                    setText(item);
                } else {
                    setText(null);
                }
            }
        });

        // User info
        Label userInfoTitle = new Label("User Information:");
        userInfoTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");

        userInfoLabel = new Label("No user logged in");
        userInfoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        userInfoLabel.setWrapText(true);

        VBox userInfoBox = new VBox(4);
        userInfoBox.getChildren().addAll(userInfoTitle, userInfoLabel);

        content.getChildren().addAll(sessionHeader, sessionListView, userInfoBox);

        TitledPane pane = new TitledPane("👤 Sessions & Users", content);
        pane.setCollapsible(true);
        // The only collapsible pane that starts expanded, so sessions and user info are visible on
        // open.
        pane.setExpanded(true);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Create actions section
     */
    private TitledPane createActionsSection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_LEFT);

        enableButton = new Button("✅ Enable SSO");
        enableButton.setStyle(
                "-fx-background-color: #4CAF50;-fx-text-fill: white;-fx-font-weight: bold;-fx-padding: 6 20;-fx-background-radius: 4;-fx-cursor: hand;");
        enableButton.setOnAction(e -> enableSSO());

        disableButton = new Button("🚫 Disable SSO");
        disableButton.setStyle(
                "-fx-background-color: #f44336;-fx-text-fill: white;-fx-font-weight: bold;-fx-padding: 6 20;-fx-background-radius: 4;-fx-cursor: hand;");
        disableButton.setOnAction(e -> disableSSO());

        testAuthButton = new Button("🔍 Test Authentication");
        testAuthButton.setStyle(
                "-fx-background-color: #FF9800;-fx-text-fill: white;-fx-font-weight: bold;-fx-padding: 6 16;-fx-background-radius: 4;-fx-cursor: hand;");
        testAuthButton.setOnAction(e -> testAuthentication());

        logoutAllButton = new Button("🚪 Logout All Sessions");
        logoutAllButton.setStyle(
                "-fx-background-color: #f44336;-fx-text-fill: white;-fx-font-weight: bold;-fx-padding: 6 16;-fx-background-radius: 4;-fx-cursor: hand;");
        logoutAllButton.setOnAction(e -> logoutAll());

        refreshButton = new Button("🔄 Refresh");
        refreshButton.setStyle(
                "-fx-background-color: #2196F3;-fx-text-fill: white;-fx-font-weight: bold;-fx-padding: 6 16;-fx-background-radius: 4;-fx-cursor: hand;");
        refreshButton.setOnAction(e -> refreshAll());

        closeButton = new Button("✕ Close");
        closeButton.setStyle(
                "-fx-background-color: transparent;-fx-text-fill: #999;-fx-font-weight: bold;-fx-padding: 6 16;-fx-cursor: hand;");
        // Only hides the stage and saves nothing; show() later reloads from the handler, which
        // overwrites the fields when a stored config exists.
        closeButton.setOnAction(e -> stage.close());

        authStatusLabel = new Label("Authentication: Not tested");
        authStatusLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");

        buttonBox.getChildren().addAll(enableButton, disableButton, testAuthButton, logoutAllButton, refreshButton,
                closeButton);

        content.getChildren().addAll(buttonBox, authStatusLabel);

        TitledPane pane = new TitledPane("🎯 Actions", content);
        pane.setCollapsible(false);
        pane.getStyleClass().add("theme-fix-surface-alt");
        return pane;
    }

    /**
     * Create status bar
     */
    private HBox createStatusBar() {
        HBox statusBar = new HBox(10);
        statusBar.setPadding(new Insets(8, 0, 0, 0));
        statusBar.setAlignment(Pos.CENTER_LEFT);

        Label statusText = new Label("💡 SSO configuration for enterprise authentication");
        statusText.setStyle("-fx-text-fill: #888; -fx-font-size: 10px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label versionLabel = new Label("SSO v1.0");
        versionLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");

        statusBar.getChildren().addAll(statusText, spacer, versionLabel);
        return statusBar;
    }

    /**
     * Update endpoints when provider changes
     */
    private void updateEndpointsForProvider() {
        // Template filler: writes the authorization, token, userinfo, issuer and redirect fields,
        // leaving client ID, secret, scope and prompt untouched.
        SSOAuthHandler.SSOProvider provider = providerComboBox.getValue();
        if (provider == null)
            return;

        String baseUrl;
        String domain = "your-tenant";

        switch (provider) {
            case OKTA:
                baseUrl = "https://" + domain + ".okta.com";
                authorizationEndpointField.setText(baseUrl + "/oauth2/v1/authorize");
                tokenEndpointField.setText(baseUrl + "/oauth2/v1/token");
                userInfoEndpointField.setText(baseUrl + "/oauth2/v1/userinfo");
                issuerField.setText(baseUrl + "/oauth2/default");
                redirectUriField.setText("http://localhost:8756/callback");
                break;
            case AZURE_AD:
                baseUrl = "https://login.microsoftonline.com/" + domain;
                authorizationEndpointField.setText(baseUrl + "/oauth2/v2.0/authorize");
                tokenEndpointField.setText(baseUrl + "/oauth2/v2.0/token");
                userInfoEndpointField.setText(baseUrl + "/oauth2/v2.0/userinfo");
                issuerField.setText(baseUrl + "/v2.0");
                redirectUriField.setText("http://localhost:8756/callback");
                break;
            case GOOGLE:
                authorizationEndpointField.setText("https://accounts.google.com/o/oauth2/v2/auth");
                tokenEndpointField.setText("https://oauth2.googleapis.com/token");
                userInfoEndpointField.setText("https://www.googleapis.com/oauth2/v3/userinfo");
                issuerField.setText("https://accounts.google.com");
                redirectUriField.setText("http://localhost:8756/callback");
                break;
            case AUTH0:
                baseUrl = "https://" + domain + ".auth0.com";
                authorizationEndpointField.setText(baseUrl + "/authorize");
                tokenEndpointField.setText(baseUrl + "/oauth/token");
                userInfoEndpointField.setText(baseUrl + "/userinfo");
                issuerField.setText(baseUrl + "/");
                redirectUriField.setText("http://localhost:8756/callback");
                break;
            // Any other provider constant keeps whatever the fields already contain.
            default:
                break;
        }
    }

    /**
     * Enable SSO
     */
    private void enableSSO() {
        if (isSaving)
            return;

        // Set before any work and cleared in finally, so an exception from buildConfig or the
        // handler cannot leave enabling blocked.
        isSaving = true;
        try {
            // buildConfig throws IllegalArgumentException for bad extra JSON; the catch below
            // turns it into a status line and an error alert, and the handler is not called.
            SSOAuthHandler.SSOConfig config = buildConfig();
            boolean success = ssoHandler.enableSSO(config);

            if (success) {
                // Recorded only after the handler accepts it, so a failed enable leaves getConfig
                // returning the previous value.
                currentConfig = config;
                setStatus("✅ SSO enabled successfully", "#4CAF50");
                // Replaces the success message just set with the enabled/disabled header line, and
                // flips which action buttons are usable.
                updateUIState();
                showAlert(Alert.AlertType.INFORMATION, "SSO Enabled", "SSO has been enabled successfully.");

                // The caller is told only on success, and only after the alert is dismissed,
                // because showAlert blocks.
                if (onConfigSaved != null) {
                    onConfigSaved.accept(config);
                }
            } else {
                setStatus("❌ Failed to enable SSO", "#f44336");
                showAlert(Alert.AlertType.ERROR, "SSO Enable Failed",
                        "Failed to enable SSO. Please check your configuration.");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to enable SSO", e);
            setStatus("❌ Error: " + e.getMessage(), "#f44336");
            showAlert(Alert.AlertType.ERROR, "SSO Enable Error", e.getMessage());
        } finally {
            isSaving = false;
        }
    }

    /**
     * Disable SSO
     */
    private void disableSSO() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Disable SSO");
        confirm.setHeaderText("Disable Single Sign-On?");
        confirm.setContentText("This will disable SSO authentication for all users.");

        // Themes the confirmation's pane before it is shown.
        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);

        confirm.showAndWait().ifPresent(response -> {
            // Only OK proceeds; Cancel or closing the confirmation leaves SSO enabled.
            if (response == ButtonType.OK) {
                ssoHandler.disableSSO();
                // Clearing the cached config makes getConfig return null after a disable.
                currentConfig = null;
                setStatus("✅ SSO disabled", "#f44336");
                updateUIState();

                if (onConfigSaved != null) {
                    // Null signals that no config is active, so listeners must accept a null
                    // argument.
                    onConfigSaved.accept(null);
                }

                showAlert(Alert.AlertType.INFORMATION, "SSO Disabled", "SSO has been disabled.");
            }
        });
    }

    /**
     * Test authentication
     */
    private void testAuthentication() {
        // Checked against the handler rather than currentConfig, so testing is possible only after
        // a successful enable.
        if (!ssoHandler.isEnabled()) {
            showAlert(Alert.AlertType.WARNING, "SSO Not Enabled", "Please enable SSO first.");
            return;
        }

        setStatus("⏳ Testing authentication...", "#FF9800");
        authStatusLabel.setText("⏳ Testing...");
        authStatusLabel.setStyle("-fx-text-fill: #FF9800; -fx-font-size: 11px;");

        String callbackUrl = redirectUriField.getText().trim();
        if (callbackUrl.isEmpty()) {
            callbackUrl = "http://localhost:8756/callback";
        }

        // The returned URL is only displayed; any sign-in outcome arrives later through the auth
        // listener registered in the constructor, not from this call.
        String authUrl = ssoHandler.initiateAuth(callbackUrl, "test_state");

        setStatus("✅ Auth URL generated", "#4CAF50");
        // Shows at most 60 characters plus an ellipsis that is always appended: a 150-character
        // URL shows its first 60, a 40-character one shows all 40 followed by "...". The tooltip
        // carries the full text.
        authStatusLabel.setText("✅ Auth URL: " + authUrl.substring(0, Math.min(60, authUrl.length())) + "...");
        authStatusLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-size: 11px;");
        authStatusLabel.setTooltip(new Tooltip(authUrl));

        // Show auth URL in dialog
        TextArea urlArea = new TextArea(authUrl);
        urlArea.setEditable(false);
        urlArea.setWrapText(true);
        urlArea.setPrefHeight(100);
        urlArea.setStyle("-fx-font-family: 'Consolas', 'Monaco', monospace; -fx-font-size: 11px;");

        Alert dialog = new Alert(Alert.AlertType.INFORMATION);
        dialog.setTitle("Auth URL");
        dialog.setHeaderText("Authentication URL");
        dialog.getDialogPane().setContent(urlArea);
        dialog.getButtonTypes().setAll(ButtonType.CLOSE);
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
        // The read-only, wrapping text area lets the user select and copy the whole URL.
        dialog.showAndWait();
    }

    /**
     * Show the outcome of a sign-in and fire the auth callbacks
     */
    private void onAuthCompleted(SSOAuthHandler.AuthResult result) {
        // Reached through the constructor's runLater wrapper, so it runs on the FX thread and can
        // update controls directly.
        if (result.success) {
            // A successful result is expected to carry a session with a profile; its userId goes
            // into the header.
            setStatus("✅ Signed in as " + result.session.profile.userId, "#4CAF50");
            authStatusLabel.setText("✅ Authentication succeeded");
            authStatusLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-size: 11px;");
            // Reloads the list so the new session appears before the caller's callback runs.
            refreshSessions();
            if (onAuthSuccess != null) {
                onAuthSuccess.accept(result);
            }
        } else {
            setStatus("❌ Sign-in failed: " + result.errorMessage, "#f44336");
            authStatusLabel.setText("❌ " + result.errorMessage);
            authStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-size: 11px;");
            if (onAuthFailed != null) {
                onAuthFailed.accept(result.errorMessage);
            }
        }
    }

    /**
     * Logout all sessions
     */
    private void logoutAll() {
        // The id read here, before the confirmation, is the one passed to logoutAll inside the
        // lambda.
        String userId = ssoHandler.getUserId();
        if (userId == null || userId.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No User", "No user is currently logged in.");
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Logout All");
        confirm.setHeaderText("Logout all sessions?");
        confirm.setContentText("This will log out all active sessions for the current user.");

        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);

        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // False means the handler had nothing to log out; that case only updates the
                // status, with no alert and no list refresh.
                boolean success = ssoHandler.logoutAll(userId);

                if (success) {
                    setStatus("✅ All sessions logged out", "#4CAF50");
                    refreshSessions();
                    showAlert(Alert.AlertType.INFORMATION, "Logout Complete", "All sessions have been logged out.");
                } else {
                    setStatus("❌ No sessions to logout", "#f44336");
                }
            }
        });
    }

    /**
     * Enable MFA
     */
    private void enableMFA() {
        // MFA needs a signed-in user and a selected type; if either is missing, a warning is shown
        // and nothing is sent.
        String userId = ssoHandler.getUserId();
        if (userId == null || userId.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No User", "Please log in first to enable MFA.");
            return;
        }

        SSOAuthHandler.MFAType mfaType = mfaTypeComboBox.getValue();
        if (mfaType == null) {
            showAlert(Alert.AlertType.WARNING, "MFA Type Required", "Please select an MFA type.");
            return;
        }

        setStatus("⏳ Setting up MFA...", "#FF9800");

        CompletableFuture<SSOAuthHandler.MFASetupResult> future = ssoHandler.enableMFA(userId, mfaType);
        // The future may complete on another thread, so all UI work is posted with
        // Platform.runLater. The header says complete while the MFA label stays pending until
        // verifyMFA succeeds.
        future.thenAccept(result -> Platform.runLater(() -> {
            setStatus("✅ MFA setup complete", "#4CAF50");
            mfaStatusLabel.setText("MFA: " + mfaType + " (Pending Verification)");
            mfaStatusLabel.setStyle("-fx-text-fill: #FF9800; -fx-font-size: 12px;");

            // Show MFA details
            StringBuilder info = new StringBuilder();
            info.append("MFA Type: ").append(result.mfaType).append("\n");
            // Only details the handler filled in are listed; a result with a secret and QR data
            // but no phone or email yields three lines: type, secret and QR code.
            if (result.secret != null) {
                info.append("Secret: ").append(result.secret).append("\n");
            }
            if (result.qrCodeData != null) {
                info.append("QR Code: ").append(result.qrCodeData).append("\n");
            }
            if (result.phoneNumber != null) {
                info.append("Phone: ").append(result.phoneNumber).append("\n");
            }
            if (result.email != null) {
                info.append("Email: ").append(result.email).append("\n");
            }

            TextArea infoArea = new TextArea(info.toString());
            infoArea.setEditable(false);
            infoArea.setWrapText(true);
            infoArea.setPrefHeight(100);

            Alert dialog = new Alert(Alert.AlertType.INFORMATION);
            dialog.setTitle("MFA Setup");
            dialog.setHeaderText("MFA Setup Complete");
            dialog.getDialogPane().setContent(infoArea);
            dialog.getButtonTypes().setAll(ButtonType.CLOSE);
            ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);
            dialog.showAndWait();
        })).exceptionally(ex -> {
            Platform.runLater(() -> {
                setStatus("❌ MFA setup failed: " + ex.getMessage(), "#f44336");
                showAlert(Alert.AlertType.ERROR, "MFA Setup Failed", ex.getMessage());
            });
            // Returning null completes the recovered stage normally; the value is unused.
            return null;
        });
    }

    /**
     * Verify MFA
     */
    private void verifyMFA() {
        String userId = ssoHandler.getUserId();
        if (userId == null || userId.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No User", "Please log in first to verify MFA.");
            return;
        }

        // Trimmed, so surrounding spaces are dropped and an all-space entry is rejected as empty.
        String code = mfaCodeField.getText().trim();
        if (code.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Code Required", "Please enter the verification code.");
            return;
        }

        SSOAuthHandler.MFAType mfaType = mfaTypeComboBox.getValue();
        if (mfaType == null) {
            showAlert(Alert.AlertType.WARNING, "MFA Type Required", "Please select an MFA type.");
            return;
        }

        setStatus("⏳ Verifying MFA...", "#2196F3");

        // Same threading pattern as enableMFA: false means the code was rejected, while an
        // exception goes to the exceptionally branch.
        CompletableFuture<Boolean> future = ssoHandler.verifyMFA(userId, mfaType, code);
        future.thenAccept(verified -> Platform.runLater(() -> {
            if (verified) {
                setStatus("✅ MFA verified successfully", "#4CAF50");
                mfaStatusLabel.setText("MFA: Enabled (" + mfaType + ")");
                mfaStatusLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-size: 12px;");
                showAlert(Alert.AlertType.INFORMATION, "MFA Verified", "MFA has been verified and enabled.");
            } else {
                setStatus("❌ MFA verification failed", "#f44336");
                showAlert(Alert.AlertType.ERROR, "MFA Verification Failed",
                        "The verification code was invalid. Please try again.");
            }
        })).exceptionally(ex -> {
            Platform.runLater(() -> {
                setStatus("❌ MFA verification error: " + ex.getMessage(), "#f44336");
                showAlert(Alert.AlertType.ERROR, "MFA Verification Error", ex.getMessage());
            });
            return null;
        });
    }

    /**
     * Load current configuration into UI
     */
    private void loadCurrentConfig() {
        // Copies the handler's stored config into the fields. With no stored config the fields
        // keep their current contents, and only button states and the session list are refreshed.
        SSOAuthHandler.SSOConfig config = ssoHandler.getConfig();
        if (config != null) {
            currentConfig = config;

            // Setting the provider first matters: a value change fires the combo box's action
            // handler, which fills the endpoint and redirect fields with templates, and the lines
            // below then put the stored values back.
            providerComboBox.setValue(config.provider);
            clientIdField.setText(config.clientId);
            clientSecretField.setText(config.clientSecret);
            redirectUriField.setText(config.redirectUri);
            authorizationEndpointField.setText(config.authorizationEndpoint);
            tokenEndpointField.setText(config.tokenEndpoint);
            userInfoEndpointField.setText(config.userInfoEndpoint);
            issuerField.setText(config.issuer);
            // A null stored scope is shown as the standard default instead of an empty field.
            scopeField.setText(config.scope != null ? config.scope : "openid profile email");
            promptField.setText(config.prompt);
            // A null timeout leaves the spinner at its current value, which is 480 on a fresh
            // dialog.
            if (config.sessionTimeoutMinutes != null) {
                sessionTimeoutSpinner.getValueFactory().setValue(config.sessionTimeoutMinutes);
            }
            autoProvisionCheckBox.setSelected(config.autoProvision);
            // When the stored extra config is empty, the area keeps its previous text. The text is
            // JSON, so enabling again reads it back.
            if (config.extraConfig != null && !config.extraConfig.isEmpty()) {
                extraConfigArea.setText(new Gson().toJson(config.extraConfig));
            }
        }

        // Runs whether or not a config exists, so buttons and sessions match the handler's current
        // state after each load.
        updateUIState();
        refreshSessions();
    }

    /**
     * Build configuration from UI
     */
    private SSOAuthHandler.SSOConfig buildConfig() {
        // Builds a new object from the current field text alone and takes nothing from
        // currentConfig, so a field cleared in the UI is sent as an empty string.
        SSOAuthHandler.SSOConfig config = new SSOAuthHandler.SSOConfig();

        config.provider = providerComboBox.getValue();
        // Text values are trimmed, e.g. " abc " is stored as "abc".
        config.clientId = clientIdField.getText().trim();
        config.clientSecret = clientSecretField.getText().trim();
        config.redirectUri = redirectUriField.getText().trim();
        config.authorizationEndpoint = authorizationEndpointField.getText().trim();
        config.tokenEndpoint = tokenEndpointField.getText().trim();
        config.userInfoEndpoint = userInfoEndpointField.getText().trim();
        config.issuer = issuerField.getText().trim();
        config.scope = scopeField.getText().trim();
        config.prompt = promptField.getText().trim();
        config.sessionTimeoutMinutes = sessionTimeoutSpinner.getValue();
        config.autoProvision = autoProvisionCheckBox.isSelected();

        // Parse extra config
        String extraJson = extraConfigArea.getText().trim();
        // Blank text leaves extraConfig at whatever SSOConfig initialises it to, instead of an
        // empty map.
        if (!extraJson.isEmpty()) {
            try {
                Gson gson = new Gson();
                // Parsed into an untyped map, so Gson reads JSON numbers as doubles: {"retries":
                // 3} stores 3.0, which loadCurrentConfig later writes back as "retries":3.0. A
                // top-level array or malformed text throws.
                config.extraConfig = gson.fromJson(extraJson, Map.class);
            } catch (Exception e) {
                LOGGER.warn("Invalid extra config JSON: {}", e.getMessage());
                // Rethrown unchecked with the parser message so enableSSO's catch can show it; no
                // config is returned.
                throw new IllegalArgumentException("Invalid extra configuration JSON: " + e.getMessage(), e);
            }
        }

        return config;
    }

    /**
     * Update UI state based on SSO status
     */
    private void updateUIState() {
        // The handler's flag drives the header text and four buttons: Enable is usable only while
        // SSO is off; Disable, Test and Logout All only while it is on. Refresh, Close and the MFA
        // buttons are not touched.
        boolean enabled = ssoHandler.isEnabled();

        setStatus(enabled ? "✅ SSO: Enabled" : "❌ SSO: Disabled", enabled ? "#4CAF50" : "#999");

        enableButton.setDisable(enabled);
        disableButton.setDisable(!enabled);
        testAuthButton.setDisable(!enabled);
        logoutAllButton.setDisable(!enabled);
    }

    /**
     * Refresh session list
     */
    private void refreshSessions() {
        // Each early exit clears the list and zeroes the count, with a message naming which
        // precondition failed.
        if (!ssoHandler.isEnabled()) {
            sessionListView.getItems().clear();
            sessionCountLabel.setText("0");
            userInfoLabel.setText("SSO not enabled");
            return;
        }

        String userId = ssoHandler.getUserId();
        if (userId == null || userId.isEmpty()) {
            sessionListView.getItems().clear();
            sessionCountLabel.setText("0");
            userInfoLabel.setText("No user logged in");
            return;
        }

        try {
            // Rows are rebuilt from scratch: the list is cleared, then one row is added per
            // session in the order the handler returns them.
            List<SSOAuthHandler.UserSession> sessions = ssoHandler.getUserSessions(userId);
            sessionListView.getItems().clear();

            if (sessions != null && !sessions.isEmpty()) {
                for (SSOAuthHandler.UserSession session : sessions) {
                    // Each row shows the first eight characters of the session id and the expiry
                    // from formatDate, e.g. an id abcdef0123456 gives "Session: abcdef01... |
                    // Expires: " followed by the formatted time.
                    String display = "Session: " + session.sessionId.substring(0, 8) + "... | " + "Expires: "
                            + formatDate(session.expiresAt);
                    sessionListView.getItems().add(display);
                }
                sessionCountLabel.setText(String.valueOf(sessions.size()));
            } else {
                sessionCountLabel.setText("0");
            }

            // Get user profile
            if (sessions != null && !sessions.isEmpty()) {
                // Profile details come from the first listed session only, looked up again through
                // getActiveSession; a null session or profile shows a fallback line instead.
                String sessionId = sessions.get(0).sessionId;
                SSOAuthHandler.UserSession activeSession = ssoHandler.getActiveSession(sessionId);
                if (activeSession != null && activeSession.profile != null) {
                    SSOAuthHandler.UserProfile profile = activeSession.profile;
                    userInfoLabel.setText("User: " + profile.userId + "\n" + "Email: "
                            + (profile.email != null ? profile.email : "N/A") + "\n" + "Provider: " + profile.provider
                            + "\n" + "MFA: " + (profile.mfaEnabled ? "Enabled" : "Disabled"));
                } else {
                    userInfoLabel.setText("Logged in but user info not available");
                }
            } else {
                userInfoLabel.setText("No active sessions");
            }
        } catch (Exception e) {
            // Failures are logged at debug level and reported in the user info label; nothing is
            // rethrown.
            LOGGER.debug("Failed to get sessions: {}", e.getMessage());
            sessionCountLabel.setText("0");
            userInfoLabel.setText("Failed to load session info: " + e.getMessage());
        }
    }

    /**
     * Refresh all
     */
    private void refreshAll() {
        // loadCurrentConfig ends with updateUIState, which rewrites the header; the setStatus call
        // after it is what leaves "Refreshed" showing.
        loadCurrentConfig();
        refreshSessions();
        setStatus("🔄 Refreshed", "#2196F3");
    }

    /**
     * Set status with color
     */
    private void setStatus(String text, String color) {
        // Replaces the whole inline style, so each call must pass its colour; the font size is
        // reset to 12px every time.
        statusLabel.setText(text);
        statusLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-size: 12px;");
    }

    /**
     * Show alert
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // With no header text the message sits directly in the content area.
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        // Blocks until dismissed, so code after a showAlert call, such as enableSSO's callback,
        // waits for the user.
        alert.showAndWait();
    }

    /**
     * Format date
     */
    private String formatDate(long timestamp) {
        // Treats the value as epoch milliseconds and converts it with the machine's default time
        // zone, so the same session shows different clock times in different zones.
        return LocalDateTime
                .ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault())
                .format(DATE_FORMATTER);
    }

    /**
     * Apply theme
     */
    private void applyTheme() {
        // Called only from buildUI, so the inline background reflects the theme that was active
        // when the dialog was built.
        isDarkMode = ThemeManager.isDarkModeActive();

        if (isDarkMode) {
            // An inline style takes precedence over stylesheet rules for the same property.
            root.setStyle("-fx-background-color: #1a1a2e;");
            root.getStyleClass().add("theme-fix-surface");
        } else {
            root.setStyle("-fx-background-color: #f5f5f5;");
        }
    }

    /**
     * Show the dialog
     */
    public void show() {
        // Reloads from the handler first so the fields reflect changes made since the last show,
        // then shows without blocking and raises the window.
        loadCurrentConfig();
        stage.show();
        stage.toFront();
    }

    /**
     * Show and wait
     */
    public void showAndWait() {
        loadCurrentConfig();
        // Same reload, but blocks the caller until the window closes.
        stage.showAndWait();
    }

    /**
     * Close the dialog
     */
    public void close() {
        stage.close();
    }

    /**
     * Check if dialog is showing
     */
    public boolean isShowing() {
        return stage.isShowing();
    }

    /**
     * Refresh dialog
     */
    public void refresh() {
        // Public equivalent of refreshAll without the status message.
        loadCurrentConfig();
        refreshSessions();
    }

    /**
     * Report which callbacks are set
     */
    public Map<String, Boolean> verifyWiring() {
        // LinkedHashMap keeps insertion order, so reports always list onConfigSaved, onAuthSuccess
        // and onAuthFailed in that order; each value only says whether the callback is non-null.
        Map<String, Boolean> status = new LinkedHashMap<>();
        status.put("onConfigSaved", onConfigSaved != null);
        status.put("onAuthSuccess", onAuthSuccess != null);
        status.put("onAuthFailed", onAuthFailed != null);
        return status;
    }

    /**
     * Get wiring summary as string
     */
    public String getWiringSummary() {
        Map<String, Boolean> status = verifyWiring();
        StringBuilder sb = new StringBuilder("SSOSettingsDialog Wiring:\n");
        for (Map.Entry<String, Boolean> entry : status.entrySet()) {
            // One indented line per entry, e.g. with only onAuthFailed unset the third line reads
            // "  onAuthFailed: ❌ NOT WIRED".
            sb.append("  ").append(entry.getKey()).append(": ").append(entry.getValue() ? "✅ WIRED" : "❌ NOT WIRED")
                    .append("\n");
        }
        return sb.toString();
    }
}
