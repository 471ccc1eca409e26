/*
 * Builds a modal JavaFX window for team workspaces and keeps it in step with a
 * TeamWorkspaceManager, which the constructor registers it with as a listener. Selecting a
 * workspace in the left list sets currentWorkspace, and updateDetailsPanel then uses that field to
 * fill the member, invite, activity, role and permission views; every toolbar and table action
 * reads the same field. Each action calls the manager, then reloads through refreshAll and fires
 * onWorkspaceChanged. Manager events arrive through onWorkspaceEvent and onActivity and are
 * replayed on the JavaFX thread with Platform.runLater. A separate path links a workspace to a
 * ProjectManager project through a "workspaceId" metadata entry, caches that link per workspace
 * id, and hands the project to the onProjectLoaded callback.
 */
package audiomanager.ui;

import audiomanager.core.ProjectManager;
import audiomanager.enterprise.TeamWorkspaceManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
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
 * TeamWorkspacePanel - UI for team collaboration workspaces.
 *
 * Features:
 * - Workspace creation and management
 * - Member management with role assignments
 * - Invite system
 * - Activity feed / audit log
 * - Real-time updates via workspace manager listener
 */
public class TeamWorkspacePanel implements TeamWorkspaceManager.WorkspaceListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(TeamWorkspacePanel.class);

    /**
     * Source of all workspace, member, invite, activity and role data; every change made in this
     * window goes through it, always with currentUserId as the acting user.
     */
    private final TeamWorkspaceManager workspaceManager;
    /**
     * The window this panel lives in; it is created by the constructor, shown and closed by the
     * public API, and used as the owner of the create and edit dialogs.
     */
    private final Stage dialogStage;
    /**
     * Backing list of the left ListView. loadWorkspaces and filterWorkspaces rebuild it wholesale,
     * while the CREATED and DELETED events patch it in place.
     */
    private final ObservableList<TeamWorkspaceManager.TeamWorkspace> workspaceList = FXCollections.observableArrayList();
    /**
     * Members of currentWorkspace only. updateDetailsPanel refills it from the workspace object's
     * own members list, and clearDetailsPanel empties it.
     */
    private final ObservableList<TeamWorkspaceManager.TeamMember> memberList = FXCollections.observableArrayList();
    /**
     * Invites of currentWorkspace as returned by the manager; refilled and emptied at the same
     * points as memberList.
     */
    private final ObservableList<TeamWorkspaceManager.TeamInvite> inviteList = FXCollections.observableArrayList();
    /**
     * Activity of currentWorkspace, newest first. A selection loads at most 20 entries, onActivity
     * grows the list up to 100, and the Clear button empties it without touching the manager.
     */
    private final ObservableList<TeamWorkspaceManager.ActivityEntry> activityList = FXCollections.observableArrayList();

    /**
     * Top container whose child order (header, toolbar, split pane, activity pane, status bar) is
     * relied on by index in updateDetailsPanel and clearDetailsPanel.
     */
    private VBox root;
    private ListView<TeamWorkspaceManager.TeamWorkspace> workspaceListView;
    private TableView<TeamWorkspaceManager.TeamMember> memberTableView;
    private TableView<TeamWorkspaceManager.TeamInvite> inviteTableView;
    private ListView<TeamWorkspaceManager.ActivityEntry> activityListView;
    private Label workspaceNameLabel;
    private Label workspaceIdLabel;
    private Label workspaceStatusLabel;
    private Label workspaceOwnerLabel;
    private Label workspaceCreatedLabel;
    private Label memberCountLabel;
    private TextArea workspaceDescArea;
    private TextField searchField;
    private ComboBox<String> filterComboBox;
    /**
     * Buttons that need a workspace start disabled; updateButtonStates and the two table selection
     * listeners switch them on and off.
     */
    private Button createWorkspaceButton;
    private Button editWorkspaceButton;
    private Button deleteWorkspaceButton;
    private Button addMemberButton;
    private Button removeMemberButton;
    private Button changeRoleButton;
    private Button inviteMemberButton;
    private Button cancelInviteButton;
    private Button refreshButton;
    private Button closeButton;
    private Button loadProjectButton;  // Load project from workspace
    /**
     * Status bar label at the bottom, written through setStatus; the Status caption in the details
     * grid is a separate local label.
     */
    private Label statusLabel;

    // Callbacks
    private java.util.function.Consumer<TeamWorkspaceManager.TeamWorkspace> onWorkspaceSelected;
    /**
     * Receives the project from loadProjectFromWorkspace and createProjectForWorkspace. When it is
     * unset, loading only reports a warning, while creation still makes and tags the project.
     */
    private java.util.function.Consumer<ProjectManager.Project> onProjectLoaded;  // Project load callback
    /**
     * Runs after each successful change made here, on every manager event, and on every selection
     * change, including deselection.
     */
    private Runnable onWorkspaceChanged;

    // State
    private TeamWorkspaceManager.TeamWorkspace currentWorkspace;
    /**
     * Read from ThemeManager once, in applyTheme; nothing else in this class reads it.
     */
    private boolean isDarkMode = false;
    /**
     * Acting user for every manager call and role lookup. Until setCurrentUserId replaces it, it
     * is user_ followed by the epoch milliseconds at construction.
     */
    private String currentUserId = "user_" + System.currentTimeMillis();
    /**
     * May stay null. The constructor fills it from the Studio singleton when that works,
     * setProjectManager can set it later, and the project actions stop with a status message while
     * it is null.
     */
    private ProjectManager projectManager;  // For loading associated projects
    /**
     * In-memory cache for this panel only. The lasting link is the project's workspaceId metadata
     * entry, which loadProjectFromWorkspace scans for when the cache has no entry.
     */
    private Map<String, String> workspaceToProjectMap = new java.util.HashMap<>();  // Workspace ID -> Project ID

    // Formatting
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss");
    /**
     * DATE_FORMATTER serves the table columns and the details grid, TIME_FORMATTER the activity
     * cells. Both patterns use the default locale for text such as month names.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Order of steps: set up the stage, register as listener, look up the ProjectManager, build
     * the UI, then fill the list. buildUI must run before the Scene is created, because root is
     * null until then.
     */
    public TeamWorkspacePanel(TeamWorkspaceManager workspaceManager) {
        this.workspaceManager = workspaceManager;
        this.dialogStage = new Stage();
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // open.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.setTitle("Team Workspaces");
        dialogStage.setMinWidth(950);
        dialogStage.setMinHeight(700);

        // Add as listener
        workspaceManager.addListener(this);

        // Get ProjectManager from Studio
        try {
            // Any exception from the Studio lookup is only logged at debug level, so the panel
            // still opens without a ProjectManager.
            audiomanager.Studio studio = audiomanager.Studio.getInstance();
            if (studio != null) {
                this.projectManager = studio.getProjectManager();
                if (projectManager != null) {
                    LOGGER.info("ProjectManager integrated into TeamWorkspacePanel");
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Could not get ProjectManager: {}", e.getMessage());
        }

        buildUI();
        Scene scene = new Scene(root, 1200, 760);
        ThemeManager.applyCurrentThemeToDialog(null, scene);
        dialogStage.setScene(scene);
        // Fills the list once now; show and showAndWait reload it again through refreshAll before
        // each display.
        loadWorkspaces();

        LOGGER.debug("TeamWorkspacePanel initialized");
    }

    /**
     * Set callback when workspace is selected.
     */
    public void setOnWorkspaceSelected(java.util.function.Consumer<TeamWorkspaceManager.TeamWorkspace> callback) {
        this.onWorkspaceSelected = callback;
    }

    /**
     * Set callback when project is loaded from workspace.
     */
    public void setOnProjectLoaded(java.util.function.Consumer<ProjectManager.Project> callback) {
        this.onProjectLoaded = callback;
    }

    /**
     * Set callback when workspace data changes.
     */
    public void setOnWorkspaceChanged(Runnable callback) {
        this.onWorkspaceChanged = callback;
    }

    /**
     * Set current user ID.
     */
    public void setCurrentUserId(String userId) {
        // Takes effect on the next manager call. The role and permissions already shown keep the
        // previous user's values until updateDetailsPanel runs again.
        this.currentUserId = userId;
    }

    /**
     * Set ProjectManager for project integration.
     */
    public void setProjectManager(ProjectManager projectManager) {
        // Replaces any ProjectManager the constructor found through the Studio singleton; null is
        // accepted and turns the project actions back into status messages.
        this.projectManager = projectManager;
    }

    // Accessors for integration
    public TeamWorkspaceManager.TeamWorkspace getCurrentWorkspace() { return currentWorkspace; }
    public String getCurrentUserId() { return currentUserId; }

    /**
     * Builds the whole tree in a fixed order. updateDetailsPanel and clearDetailsPanel reach the
     * role and permission views by child index, so the split pane must remain child 2 of root.
     */
    private void buildUI() {
        root = new VBox(10);
        root.setPadding(new Insets(15));
        root.getStyleClass().add("theme-fix-surface");

        // Header
        HBox header = createHeader();
        root.getChildren().add(header);

        // Toolbar
        HBox toolbar = createToolbar();
        root.getChildren().add(toolbar);

        // Main content: Split Pane
        SplitPane splitPane = createSplitPane();
        VBox.setVgrow(splitPane, Priority.ALWAYS);
        root.getChildren().add(splitPane);

        // Activity section
        TitledPane activityPane = createActivitySection();
        root.getChildren().add(activityPane);

        // Status bar
        HBox statusBar = createStatusBar();
        root.getChildren().add(statusBar);

        applyTheme();
    }

    /**
     * Decorative header. The Online indicator is fixed text that nothing in this class changes
     * afterwards.
     */
    private HBox createHeader() {
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 10, 0));

        Label iconLabel = new Label("👥");
        iconLabel.setFont(Font.font("System", 22));

        Label titleLabel = new Label("Team Workspaces");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 18));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");

        Label subtitleLabel = new Label("Collaborate with your team");
        subtitleLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Online indicator
        Label statusIndicator = new Label("🟢 Online");
        statusIndicator.setStyle("-fx-text-fill: #4CAF50; -fx-font-size: 11px;");

        header.getChildren().addAll(iconLabel, titleLabel, subtitleLabel, spacer, statusIndicator);
        return header;
    }

    /**
     * Builds the search field, status filter and action buttons. Buttons that need a workspace
     * start disabled until a list selection passes through updateButtonStates.
     */
    private HBox createToolbar() {
        HBox toolbar = new HBox(8);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(0, 0, 8, 0));

        // Search
        searchField = new TextField();
        searchField.setPromptText("🔍 Search workspaces...");
        searchField.setPrefWidth(200);
        // Each keystroke runs filterWorkspaces, which queries the manager again instead of
        // narrowing the list already shown.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> filterWorkspaces());
        HBox.setHgrow(searchField, Priority.ALWAYS);

        // Filter
        filterComboBox = new ComboBox<>();
        filterComboBox.getItems().addAll("All Workspaces", "Active", "Archived");
        filterComboBox.setValue("All Workspaces");
        filterComboBox.setPrefWidth(120);
        // Changing the filter choice runs the same rebuild as typing, so both conditions are
        // always applied together.
        filterComboBox.setOnAction(e -> filterWorkspaces());

        // Create
        createWorkspaceButton = createToolButton("➕ New Workspace", "#4CAF50");
        createWorkspaceButton.setOnAction(e -> showCreateWorkspaceDialog());

        // Edit
        editWorkspaceButton = createToolButton("✏️ Edit", "#2196F3");
        editWorkspaceButton.setOnAction(e -> showEditWorkspaceDialog());
        editWorkspaceButton.setDisable(true);

        // Delete
        deleteWorkspaceButton = createToolButton("🗑️ Delete", "#f44336");
        deleteWorkspaceButton.setOnAction(e -> deleteCurrentWorkspace());
        deleteWorkspaceButton.setDisable(true);

        // Member management
        addMemberButton = createToolButton("👤 Add Member", "#FF9800");
        addMemberButton.setOnAction(e -> showAddMemberDialog());
        addMemberButton.setDisable(true);

        // Invite
        inviteMemberButton = createToolButton("📧 Invite", "#9C27B0");
        inviteMemberButton.setOnAction(e -> showInviteDialog());
        inviteMemberButton.setDisable(true);

        // Load Project
        loadProjectButton = createToolButton("📋 Load Project", "#4CAF50");
        loadProjectButton.setStyle("-fx-background-color: #4CAF50;" +
                                    "-fx-text-fill: white;" +
                                    "-fx-font-weight: bold;" +
                                    "-fx-font-size: 11px;" +
                                    "-fx-padding: 4 12;" +
                                    "-fx-background-radius: 4;" +
                                    "-fx-cursor: hand;");
        loadProjectButton.setOnAction(e -> loadProjectFromWorkspace());
        loadProjectButton.setDisable(true);
        loadProjectButton.setTooltip(new Tooltip("Load the project associated with this workspace"));

        // Refresh
        refreshButton = new Button("🔄");
        refreshButton.setStyle("-fx-background-color: transparent; -fx-font-size: 14px; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refreshAll());
        refreshButton.setTooltip(new Tooltip("Refresh workspace data"));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Close button
        closeButton = new Button("✕ Close");
        closeButton.setStyle("-fx-background-color: transparent;" +
                             "-fx-text-fill: #999;" +
                             "-fx-font-weight: bold;" +
                             "-fx-padding: 6 16;" +
                             "-fx-cursor: hand;");
        // Only closes the stage; nothing here removes the manager listener, so events keep
        // updating the lists while the window is hidden.
        closeButton.setOnAction(e -> dialogStage.close());

        toolbar.getChildren().addAll(searchField, filterComboBox,
            createWorkspaceButton, new Separator(),
            editWorkspaceButton, deleteWorkspaceButton, new Separator(),
            addMemberButton, inviteMemberButton, new Separator(),
            loadProjectButton,  // Load project button
            refreshButton, spacer, closeButton);

        return toolbar;
    }

    /**
     * Shared style for the coloured action buttons. The colour string is inserted into the inline
     * CSS as given, e.g. "#f44336" gives a red background with bold white 11px text.
     */
    private Button createToolButton(String text, String color) {
        Button btn = new Button(text);
        btn.setStyle("-fx-background-color: " + color + ";" +
            "-fx-text-fill: white;" +
            "-fx-font-weight: bold;" +
            "-fx-font-size: 11px;" +
            "-fx-padding: 4 12;" +
            "-fx-background-radius: 4;" +
            "-fx-cursor: hand;");
        return btn;
    }

    private SplitPane createSplitPane() {
        SplitPane splitPane = new SplitPane();
        // Two dividers for three panes, at 0.3 and 0.5 of the width. The list, members and details
        // panes therefore start with about 30%, 20% and 50% of the space.
        splitPane.setDividerPositions(0.3, 0.5);

        // Left: Workspace list
        VBox leftPanel = createWorkspaceListPanel();

        // Center: Member management
        VBox centerPanel = createMemberManagementPanel();

        // Right: Workspace details
        VBox rightPanel = createDetailsPanel();

        splitPane.getItems().addAll(leftPanel, centerPanel, rightPanel);
        return splitPane;
    }

    private VBox createWorkspaceListPanel() {
        VBox panel = new VBox(5);
        panel.setPadding(new Insets(0, 5, 0, 0));

        Label listLabel = new Label("Workspaces");
        listLabel.setFont(Font.font("System", FontWeight.BOLD, 13));
        listLabel.setStyle("-fx-text-fill: #2c3e50;");

        workspaceListView = new ListView<>();
        workspaceListView.setItems(workspaceList);
        workspaceListView.setPrefHeight(300);
        // Custom cells show name, member count and a status badge instead of the item's toString.
        workspaceListView.setCellFactory(lv -> new WorkspaceListCell());
        // Order matters here: currentWorkspace is set first because updateDetailsPanel and
        // updateButtonStates both read it. A null newVal, as when the list is cleared, clears the
        // details and disables the buttons.
        workspaceListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            currentWorkspace = newVal;
            updateDetailsPanel();
            updateButtonStates();

            // The selection callback fires only for a real workspace, while onWorkspaceChanged
            // also fires on deselection.
            if (onWorkspaceSelected != null && newVal != null) {
                onWorkspaceSelected.accept(newVal);
            }
            if (onWorkspaceChanged != null) {
                onWorkspaceChanged.run();
            }
        });

        // Double-click to edit
        workspaceListView.setOnMouseClicked(e -> {
            // Only a double click with a selected row opens the editor; a double click on empty
            // space does nothing.
            if (e.getClickCount() == 2 && workspaceListView.getSelectionModel().getSelectedItem() != null) {
                showEditWorkspaceDialog();
            }
        });

        VBox.setVgrow(workspaceListView, Priority.ALWAYS);

        panel.getChildren().addAll(listLabel, workspaceListView);
        return panel;
    }

    /**
     * Middle pane: the member table, the pending-invite table, and the three buttons that act on
     * their selections.
     */
    private VBox createMemberManagementPanel() {
        VBox panel = new VBox(5);
        panel.setPadding(new Insets(0, 5, 0, 5));

        Label memberLabel = new Label("Members");
        memberLabel.setFont(Font.font("System", FontWeight.BOLD, 13));
        memberLabel.setStyle("-fx-text-fill: #2c3e50;");

        // Member table
        memberTableView = createMemberTable();
        memberTableView.setItems(memberList);
        memberTableView.setPrefHeight(200);
        VBox.setVgrow(memberTableView, Priority.ALWAYS);

        // Invites section
        Label inviteLabel = new Label("Pending Invitations");
        inviteLabel.setFont(Font.font("System", FontWeight.BOLD, 12));
        inviteLabel.setStyle("-fx-text-fill: #2c3e50;");

        inviteTableView = createInviteTable();
        inviteTableView.setItems(inviteList);
        inviteTableView.setPrefHeight(100);

        // Member action buttons
        HBox memberActions = new HBox(8);
        memberActions.setAlignment(Pos.CENTER_LEFT);
        memberActions.setPadding(new Insets(4, 0, 0, 0));

        removeMemberButton = createToolButton("✖ Remove", "#f44336");
        removeMemberButton.setOnAction(e -> removeMember());
        removeMemberButton.setDisable(true);

        changeRoleButton = createToolButton("🎯 Change Role", "#FF9800");
        changeRoleButton.setOnAction(e -> changeRole());
        changeRoleButton.setDisable(true);

        cancelInviteButton = createToolButton("✖ Cancel Invite", "#f44336");
        cancelInviteButton.setOnAction(e -> cancelInvite());
        cancelInviteButton.setDisable(true);

        memberActions.getChildren().addAll(removeMemberButton, changeRoleButton, cancelInviteButton);

        panel.getChildren().addAll(memberLabel, memberTableView, inviteLabel, inviteTableView, memberActions);
        return panel;
    }

    /**
     * Each column wraps a plain field in a new SimpleStringProperty, so a cell shows the value
     * read when it was rendered. A changed field appears after memberList is refilled.
     */
    private TableView<TeamWorkspaceManager.TeamMember> createMemberTable() {
        TableView<TeamWorkspaceManager.TeamMember> table = new TableView<>();

        TableColumn<TeamWorkspaceManager.TeamMember, String> userCol = new TableColumn<>("User");
        userCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().userId));
        userCol.setPrefWidth(120);

        TableColumn<TeamWorkspaceManager.TeamMember, String> roleCol = new TableColumn<>("Role");
        roleCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().role.name()));
        roleCol.setPrefWidth(100);

        TableColumn<TeamWorkspaceManager.TeamMember, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().status.name()));
        statusCol.setPrefWidth(80);

        TableColumn<TeamWorkspaceManager.TeamMember, String> joinedCol = new TableColumn<>("Joined");
        // joinedAt is epoch milliseconds and is shown through formatDate, like the invite expiry
        // column.
        joinedCol.setCellValueFactory(cellData -> new SimpleStringProperty(formatDate(cellData.getValue().joinedAt)));
        joinedCol.setPrefWidth(120);

        table.getColumns().addAll(userCol, roleCol, statusCol, joinedCol);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Remove and Change Role need both a selected member and a current workspace; if either is
        // missing, both buttons are disabled.
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            removeMemberButton.setDisable(newVal == null || currentWorkspace == null);
            changeRoleButton.setDisable(newVal == null || currentWorkspace == null);
        });

        return table;
    }

    private TableView<TeamWorkspaceManager.TeamInvite> createInviteTable() {
        TableView<TeamWorkspaceManager.TeamInvite> table = new TableView<>();

        TableColumn<TeamWorkspaceManager.TeamInvite, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().email));
        emailCol.setPrefWidth(120);

        TableColumn<TeamWorkspaceManager.TeamInvite, String> roleCol = new TableColumn<>("Role");
        roleCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().role.name()));
        roleCol.setPrefWidth(80);

        TableColumn<TeamWorkspaceManager.TeamInvite, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().status.name()));
        statusCol.setPrefWidth(80);

        TableColumn<TeamWorkspaceManager.TeamInvite, String> expiresCol = new TableColumn<>("Expires");
        expiresCol.setCellValueFactory(cellData -> new SimpleStringProperty(formatDate(cellData.getValue().expiresAt)));
        expiresCol.setPrefWidth(120);

        table.getColumns().addAll(emailCol, roleCol, statusCol, expiresCol);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        table.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // Cancel Invite needs both a selected invite and a current workspace.
            cancelInviteButton.setDisable(newVal == null || currentWorkspace == null);
        });

        return table;
    }

    /**
     * Right pane. Its children are infoBox, roleBox, permTitle and permArea in that order, and the
     * role and permission updates find roleBox at index 1 and permArea at index 3.
     */
    private VBox createDetailsPanel() {
        VBox panel = new VBox(8);
        panel.setPadding(new Insets(0, 0, 0, 5));

        // Workspace info box
        VBox infoBox = new VBox(6);
        infoBox.setPadding(new Insets(10));
        infoBox.setStyle("-fx-background-color: #f5f5f5;-fx-border-radius: 4;-fx-background-radius: 4;");
        infoBox.getStyleClass().add("theme-fix-surface-alt");

        workspaceNameLabel = new Label("No workspace selected");
        workspaceNameLabel.setFont(Font.font("System", FontWeight.BOLD, 14));
        workspaceNameLabel.getStyleClass().add("panel-heading");

        // Read-only here; a description changes only through the edit dialog.
        workspaceDescArea = new TextArea();
        workspaceDescArea.setPromptText("No description");
        workspaceDescArea.setEditable(false);
        workspaceDescArea.setWrapText(true);
        workspaceDescArea.setPrefHeight(40);
        workspaceDescArea.setStyle("-fx-font-size: 12px;");

        // Details grid
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(10);
        detailsGrid.setVgap(4);

        Label idLabel = new Label("ID:");
        idLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 11px;");
        workspaceIdLabel = new Label("-");
        workspaceIdLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        // Local caption that shadows the statusLabel field; the field keeps pointing at the status
        // bar label.
        Label statusLabel = new Label("Status:");
        statusLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 11px;");
        workspaceStatusLabel = new Label("-");
        workspaceStatusLabel.setStyle("-fx-font-size: 11px;");

        Label ownerLabel = new Label("Owner:");
        ownerLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 11px;");
        workspaceOwnerLabel = new Label("-");
        workspaceOwnerLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        Label createdLabel = new Label("Created:");
        createdLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 11px;");
        workspaceCreatedLabel = new Label("-");
        workspaceCreatedLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        Label membersLabel = new Label("Members:");
        membersLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 11px;");
        memberCountLabel = new Label("0");
        memberCountLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        // Two columns: bold captions in column 0 and values in column 1, one row per fact.
        detailsGrid.add(idLabel, 0, 0);
        detailsGrid.add(workspaceIdLabel, 1, 0);
        detailsGrid.add(statusLabel, 0, 1);
        detailsGrid.add(workspaceStatusLabel, 1, 1);
        detailsGrid.add(ownerLabel, 0, 2);
        detailsGrid.add(workspaceOwnerLabel, 1, 2);
        detailsGrid.add(createdLabel, 0, 3);
        detailsGrid.add(workspaceCreatedLabel, 1, 3);
        detailsGrid.add(membersLabel, 0, 4);
        detailsGrid.add(memberCountLabel, 1, 4);

        infoBox.getChildren().addAll(workspaceNameLabel, workspaceDescArea, detailsGrid);

        // Your role indicator
        Label roleTitle = new Label("Your Role");
        roleTitle.setFont(Font.font("System", FontWeight.BOLD, 12));
        roleTitle.setStyle("-fx-text-fill: #2c3e50;");

        // Not kept in a field; updateDetailsPanel finds it again as child 1 of roleBox and
        // rewrites its text and colour.
        Label roleInfoLabel = new Label("Select a workspace to view your role");
        roleInfoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        roleInfoLabel.setWrapText(true);

        VBox roleBox = new VBox(4);
        roleBox.setPadding(new Insets(8));
        roleBox.setStyle("-fx-background-color: #e8f5e9;-fx-border-radius: 4;-fx-background-radius: 4;");
        roleBox.getStyleClass().add("theme-fix-surface-alt");
        roleBox.getChildren().addAll(roleTitle, roleInfoLabel);

        // Permissions info
        Label permTitle = new Label("Your Permissions");
        permTitle.setFont(Font.font("System", FontWeight.BOLD, 12));
        permTitle.setStyle("-fx-text-fill: #2c3e50;");

        // Not kept in a field either; later code reaches it as child 3 of this panel.
        TextArea permArea = new TextArea();
        permArea.setPromptText("Select a workspace to view permissions");
        permArea.setEditable(false);
        permArea.setWrapText(true);
        permArea.setPrefHeight(80);
        permArea.setStyle("-fx-font-size: 11px;");
        VBox.setVgrow(permArea, Priority.ALWAYS);

        panel.getChildren().addAll(infoBox, roleBox, permTitle, permArea);
        return panel;
    }

    /**
     * Bottom feed for the current workspace's activity. The ListView shares activityList with
     * onActivity and updateDetailsPanel.
     */
    private TitledPane createActivitySection() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));

        activityListView = new ListView<>();
        activityListView.setItems(activityList);
        activityListView.setPrefHeight(100);
        activityListView.setCellFactory(lv -> new ActivityListCell());

        HBox activityControls = new HBox(10);
        activityControls.setAlignment(Pos.CENTER_LEFT);

        Button clearActivityButton = new Button("🧹 Clear");
        clearActivityButton.setStyle("-fx-background-color: transparent;" +
            "-fx-text-fill: #999;" +
            "-fx-underline: true;" +
            "-fx-cursor: hand;");
        // Empties only the local view; the entries the manager keeps come back on the next
        // selection or refresh.
        clearActivityButton.setOnAction(e -> activityList.clear());

        Label activityCountLabel = new Label("0 activities");
        activityCountLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");
        // The count follows the list size through a binding, e.g. three entries show 3 activities,
        // with no manual update needed.
        activityCountLabel.textProperty().bind(javafx.beans.binding.Bindings.size(activityList).asString("%d activities"));

        activityControls.getChildren().addAll(clearActivityButton, activityCountLabel);

        content.getChildren().addAll(activityListView, activityControls);

        TitledPane pane = new TitledPane("📊 Activity Feed", content);
        pane.setCollapsible(true);
        pane.setExpanded(true);
        pane.getStyleClass().add("theme-fix-surface-alt");

        return pane;
    }

    private HBox createStatusBar() {
        HBox statusBar = new HBox(10);
        statusBar.setPadding(new Insets(8, 0, 0, 0));
        statusBar.setAlignment(Pos.CENTER_LEFT);

        statusLabel = new Label("Ready");
        statusLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label versionLabel = new Label("Team Workspace v1.0");
        versionLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");

        statusBar.getChildren().addAll(statusLabel, spacer, versionLabel);
        return statusBar;
    }

    /**
     * Posts the label change with Platform.runLater so it can be called from any thread. The log
     * line is written at once, even before the label exists.
     */
    private void setStatus(String message) {
        if (statusLabel != null) {
            Platform.runLater(() -> {
                statusLabel.setText(message);
                statusLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
            });
        }
        LOGGER.debug(message);
    }

    // === Operations ===

    private void loadWorkspaces() {
        // Clearing the list can drop the selection, which runs the selection listener with null;
        // callers that want the selection back, such as refreshAll, save it first.
        workspaceList.clear();
        List<TeamWorkspaceManager.TeamWorkspace> workspaces = new ArrayList<>();
        workspaces.addAll(workspaceManager.getActiveWorkspaces());
        workspaces.addAll(workspaceManager.getArchivedWorkspaces());
        // Newest first by updatedAt, because b is compared to a: values 100, 300, 200 end up as
        // 300, 200, 100. Active and archived workspaces are mixed by this sort, and the search
        // text and filter choice are not applied here.
        workspaces.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        workspaceList.addAll(workspaces);
    }

    /**
     * Rebuilds from the manager each time, so removing search text brings entries back. The result
     * keeps the manager's order, active first then archived, without the updatedAt sort of
     * loadWorkspaces.
     */
    private void filterWorkspaces() {
        String query = searchField.getText().toLowerCase().trim();
        String filter = filterComboBox.getValue();

        List<TeamWorkspaceManager.TeamWorkspace> allWorkspaces = new ArrayList<>();
        allWorkspaces.addAll(workspaceManager.getActiveWorkspaces());
        allWorkspaces.addAll(workspaceManager.getArchivedWorkspaces());

        List<TeamWorkspaceManager.TeamWorkspace> filtered = allWorkspaces;

        // Case-insensitive match on the name or a non-null description. A query of " Mix " becomes
        // mix and matches a workspace named Final Mixdown, and blank input skips this step.
        if (!query.isEmpty()) {
            filtered = allWorkspaces.stream()
                .filter(ws -> ws.name.toLowerCase().contains(query) ||
                             (ws.description != null && ws.description.toLowerCase().contains(query)))
                .collect(Collectors.toList());
        }

        // Active or Archived keeps only that exact status; a workspace with any other status shows
        // only under All Workspaces.
        if (filter != null && !filter.equals("All Workspaces")) {
            filtered = filtered.stream()
                .filter(ws -> {
                    if (filter.equals("Active") && ws.status == TeamWorkspaceManager.WorkspaceStatus.ACTIVE) return true;
                    if (filter.equals("Archived") && ws.status == TeamWorkspaceManager.WorkspaceStatus.ARCHIVED) return true;
                    return false;
                })
                .collect(Collectors.toList());
        }

        workspaceList.clear();
        workspaceList.addAll(filtered);
    }

    /**
     * Refills every details view from currentWorkspace and the manager; a null workspace goes to
     * clearDetailsPanel instead.
     */
    private void updateDetailsPanel() {
        if (currentWorkspace == null) {
            clearDetailsPanel();
            return;
        }

        workspaceNameLabel.setText(currentWorkspace.name);
        workspaceDescArea.setText(currentWorkspace.description != null ? currentWorkspace.description : "No description");
        // Shows the first eight characters of the id followed by an ellipsis; substring requires
        // the id to have at least eight characters.
        workspaceIdLabel.setText(currentWorkspace.id.substring(0, 8) + "...");
        workspaceStatusLabel.setText(currentWorkspace.status.name());
        workspaceOwnerLabel.setText(currentWorkspace.ownerId);
        workspaceCreatedLabel.setText(formatDate(currentWorkspace.createdAt));
        memberCountLabel.setText(String.valueOf(currentWorkspace.members.size()));

        // Update member table
        memberList.clear();
        // Member rows come from the workspace object itself, while invites and activity are
        // fetched from the manager by id.
        memberList.addAll(currentWorkspace.members);

        // Update invite table
        inviteList.clear();
        inviteList.addAll(workspaceManager.getWorkspaceInvites(currentWorkspace.id));

        // Update activity feed
        activityList.clear();
        // At most 20 entries are requested here; later onActivity calls can grow the list to 100.
        List<TeamWorkspaceManager.ActivityEntry> activities = workspaceManager.getActivityFeed(currentWorkspace.id, 20);
        activityList.addAll(activities);

        // Update role
        VBox roleBox = (VBox) ((VBox) ((SplitPane) root.getChildren().get(2)).getItems().get(2)).getChildren().get(1);
        Label roleInfoLabel = (Label) roleBox.getChildren().get(1);
        // A null role means currentUserId is not a member, which gives red text here and the
        // no-permissions message below.
        TeamWorkspaceManager.Role userRole = workspaceManager.getUserRole(currentWorkspace.id, currentUserId);
        if (userRole != null) {
            roleInfoLabel.setText("Your role: " + userRole.name());
            roleInfoLabel.setStyle("-fx-text-fill: #2e7d32; -fx-font-size: 11px;");
        } else {
            roleInfoLabel.setText("You are not a member of this workspace");
            roleInfoLabel.setStyle("-fx-text-fill: #f44336; -fx-font-size: 11px;");
        }

        // Update permissions
        TextArea permArea = (TextArea) ((VBox) ((SplitPane) root.getChildren().get(2)).getItems().get(2)).getChildren().get(3);
        StringBuilder perms = new StringBuilder();
        if (userRole != null) {
            perms.append("Role: ").append(userRole.name()).append("\n");
            perms.append("Permissions:\n");
            // One bullet line per permission the role returns, after a heading such as Role:
            // MEMBER followed by Permissions:.
            for (TeamWorkspaceManager.Permission p : userRole.getPermissions()) {
                perms.append("  • ").append(p.name()).append("\n");
            }
        } else {
            perms.append("No permissions - not a member");
        }
        permArea.setText(perms.toString());

        // Update Load Project button for this workspace
        loadProjectButton.setDisable(currentWorkspace == null);
    }

    /**
     * Resets every details view to its placeholder. It is used on deselection and when the shown
     * workspace is deleted.
     */
    private void clearDetailsPanel() {
        workspaceNameLabel.setText("No workspace selected");
        workspaceDescArea.clear();
        workspaceIdLabel.setText("-");
        workspaceStatusLabel.setText("-");
        workspaceOwnerLabel.setText("-");
        workspaceCreatedLabel.setText("-");
        memberCountLabel.setText("0");
        memberList.clear();
        inviteList.clear();
        activityList.clear();

        // Same index path as in updateDetailsPanel; the two must change together if the layout
        // changes.
        VBox roleBox = (VBox) ((VBox) ((SplitPane) root.getChildren().get(2)).getItems().get(2)).getChildren().get(1);
        Label roleInfoLabel = (Label) roleBox.getChildren().get(1);
        roleInfoLabel.setText("Select a workspace to view your role");
        roleInfoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");

        TextArea permArea = (TextArea) ((VBox) ((SplitPane) root.getChildren().get(2)).getItems().get(2)).getChildren().get(3);
        permArea.setText("Select a workspace to view permissions");

        // Disable Load Project button
        loadProjectButton.setDisable(true);
    }

    /**
     * Switches the five workspace-level buttons together; the member and invite buttons follow
     * their own table selections instead.
     */
    private void updateButtonStates() {
        boolean hasWorkspace = currentWorkspace != null;
        editWorkspaceButton.setDisable(!hasWorkspace);
        deleteWorkspaceButton.setDisable(!hasWorkspace);
        addMemberButton.setDisable(!hasWorkspace);
        inviteMemberButton.setDisable(!hasWorkspace);
        loadProjectButton.setDisable(!hasWorkspace);
    }

    /**
     * Reloads the list first, selecting the current workspace again when it is still listed. The
     * details are redrawn only if a workspace is still current after that reload.
     */
    private void refreshAll() {
        // Saved before loadWorkspaces, because clearing the list can reset currentWorkspace to
        // null through the selection listener.
        TeamWorkspaceManager.TeamWorkspace selected = currentWorkspace;
        loadWorkspaces();
        if (selected != null && workspaceList.contains(selected)) {
            workspaceListView.getSelectionModel().select(selected);
        }
        if (currentWorkspace != null) {
            updateDetailsPanel();
        }
    }

    // === Project Integration Methods ===

    /**
     * Load project from the currently selected workspace.
     */
    private void loadProjectFromWorkspace() {
        // Lookup order: stop without a workspace or ProjectManager, then try the cache, then scan
        // the projects, and offer to create a project when both find nothing.
        if (currentWorkspace == null) {
            setStatus("❌ No workspace selected");
            return;
        }

        if (projectManager == null) {
            setStatus("❌ Project manager not available");
            return;
        }

        // Get associated project ID from the cached mapping
        String projectId = workspaceToProjectMap.get(currentWorkspace.id);

        if (projectId == null) {
            // Try to find a project whose metadata references this workspace
            List<ProjectManager.Project> allProjects = projectManager.getAllProjects();
            // The first project whose metadata workspaceId equals this workspace's id wins and is
            // cached, so later loads skip the scan.
            for (ProjectManager.Project project : allProjects) {
                String wsId = (String) project.metadata.get("workspaceId");
                if (wsId != null && wsId.equals(currentWorkspace.id)) {
                    projectId = project.id;
                    workspaceToProjectMap.put(currentWorkspace.id, projectId);
                    break;
                }
            }
        }

        if (projectId == null) {
            // No project associated - offer to create one
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("No Project Found");
            confirm.setHeaderText("No project associated with this workspace");
            confirm.setContentText("Would you like to create a new project for this workspace?");
            ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);
            // Only OK leads to creation; Cancel or closing the alert leaves everything as it was.
            confirm.showAndWait().ifPresent(response -> {
                if (response == ButtonType.OK) {
                    createProjectForWorkspace(currentWorkspace);
                }
            });
            return;
        }

        // Load the project
        ProjectManager.Project project = projectManager.getProject(projectId);
        // A cached id for which the manager returns no project is reported here, and the cache
        // entry is kept.
        if (project == null) {
            setStatus("❌ Project not found: " + projectId);
            return;
        }

        // Fire callback to load project
        if (onProjectLoaded != null) {
            onProjectLoaded.accept(project);
            setStatus("✅ Project loaded from workspace: " + project.name);
        } else {
            setStatus("⚠️ No project load handler registered");
        }
    }

    /**
     * Create a new project for the workspace.
     */
    private void createProjectForWorkspace(TeamWorkspaceManager.TeamWorkspace workspace) {
        // Asks for a name, prefilled as the workspace name plus Project, then creates, tags and
        // caches the project before handing it to onProjectLoaded.
        if (projectManager == null) {
            setStatus("❌ Project manager not available");
            return;
        }

        TextInputDialog dialog = new TextInputDialog(workspace.name + " Project");
        dialog.setTitle("Create Project");
        dialog.setHeaderText("Create a project for workspace: " + workspace.name);
        dialog.setContentText("Project Name:");
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        dialog.showAndWait().ifPresent(name -> {
            // Blank names are ignored without a message; other names are trimmed before use.
            if (name != null && !name.trim().isEmpty()) {
                try {
                    ProjectManager.Project project = projectManager.createProject(
                        name.trim(),
                        "Project for workspace: " + workspace.name,
                        null
                    );

                    // Associate project with workspace
                    project.metadata.put("workspaceId", workspace.id);
                    // Called after the metadata change so the manager receives the project with
                    // its workspaceId entry, which the scan in loadProjectFromWorkspace looks for.
                    projectManager.updateProject(project);

                    // Store mapping
                    workspaceToProjectMap.put(workspace.id, project.id);

                    setStatus("✅ Project created: " + project.name);

                    // Load the new project
                    if (onProjectLoaded != null) {
                        onProjectLoaded.accept(project);
                    }
                } catch (Exception e) {
                    // Any failure during creation, tagging or the callback is logged and shown; a
                    // project created before the failure is not removed.
                    LOGGER.error("Failed to create project for workspace", e);
                    setStatus("❌ Failed to create project: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Associate a project with the current workspace.
     */
    public void associateProjectWithWorkspace(String projectId) {
        // Links an existing project to the current workspace, and silently does nothing without a
        // current workspace or ProjectManager.
        if (currentWorkspace == null || projectManager == null) return;

        ProjectManager.Project project = projectManager.getProject(projectId);
        if (project == null) {
            setStatus("❌ Project not found");
            return;
        }

        // Update project metadata with workspace ID
        project.metadata.put("workspaceId", currentWorkspace.id);
        // Overwrites any earlier workspaceId on that project, and the cache entry below replaces
        // any earlier project mapped to this workspace.
        projectManager.updateProject(project);

        // Store mapping
        workspaceToProjectMap.put(currentWorkspace.id, projectId);

        setStatus("✅ Project associated with workspace: " + project.name);
    }

    /**
     * Create dialog owned by dialogStage; OK stays disabled until the name has at least one
     * non-blank character.
     */
    private void showCreateWorkspaceDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(dialogStage);
        dialog.setTitle("Create Workspace");
        dialog.setHeaderText("Create a new team workspace");
        dialog.setResizable(true);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setMinWidth(400);

        Label nameLabel = new Label("Workspace Name:");
        nameLabel.setStyle("-fx-font-weight: bold;");
        TextField nameField = new TextField();
        nameField.setPromptText("Enter workspace name");

        Label descLabel = new Label("Description:");
        descLabel.setStyle("-fx-font-weight: bold;");
        TextArea descArea = new TextArea();
        descArea.setPromptText("Optional description");
        descArea.setPrefHeight(60);

        content.getChildren().addAll(nameLabel, nameField, descLabel, descArea);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setDisable(true);
        nameField.textProperty().addListener((obs, oldVal, newVal) -> {
            okButton.setDisable(newVal == null || newVal.trim().isEmpty());
        });

        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        dialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                String name = nameField.getText().trim();
                String desc = descArea.getText().trim();
                TeamWorkspaceManager.TeamWorkspace workspace;
                try {
                    // currentUserId is passed as the owner, and the last argument is passed as
                    // null; the two caught exception types end in a status message.
                    workspace = workspaceManager.createWorkspace(name, desc, currentUserId, null);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    setStatus("❌ Workspace not created: " + e.getMessage());
                    return;
                }
                // A null result is ignored without a message. On success the list is reloaded and
                // the new workspace selected, and the selection listener then fills the details.
                if (workspace != null) {
                    loadWorkspaces();
                    workspaceListView.getSelectionModel().select(workspace);
                    if (onWorkspaceChanged != null) {
                        onWorkspaceChanged.run();
                    }
                }
            }
        });
    }

    /**
     * Edit dialog prefilled from currentWorkspace; the status combo offers every WorkspaceStatus
     * value.
     */
    private void showEditWorkspaceDialog() {
        if (currentWorkspace == null) return;

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(dialogStage);
        dialog.setTitle("Edit Workspace");
        dialog.setHeaderText("Edit: " + currentWorkspace.name);
        dialog.setResizable(true);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setMinWidth(400);

        Label nameLabel = new Label("Workspace Name:");
        nameLabel.setStyle("-fx-font-weight: bold;");
        TextField nameField = new TextField(currentWorkspace.name);

        Label descLabel = new Label("Description:");
        descLabel.setStyle("-fx-font-weight: bold;");
        TextArea descArea = new TextArea(currentWorkspace.description != null ? currentWorkspace.description : "");

        Label statusLabel = new Label("Status:");
        statusLabel.setStyle("-fx-font-weight: bold;");
        ComboBox<TeamWorkspaceManager.WorkspaceStatus> statusCombo = new ComboBox<>();
        statusCombo.getItems().addAll(TeamWorkspaceManager.WorkspaceStatus.values());
        statusCombo.setValue(currentWorkspace.status);

        content.getChildren().addAll(nameLabel, nameField, descLabel, descArea, statusLabel, statusCombo);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        dialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                TeamWorkspaceManager.WorkspaceUpdates updates = new TeamWorkspaceManager.WorkspaceUpdates();
                // The name is trimmed and passed on even when empty; only the create dialog blocks
                // a blank name.
                updates.name = nameField.getText().trim();
                updates.description = descArea.getText().trim();
                updates.status = statusCombo.getValue();

                // Only a true result from updateWorkspace refreshes the view and notifies
                // listeners; false is reported in the status bar.
                if (workspaceManager.updateWorkspace(currentWorkspace.id, updates, currentUserId)) {
                    refreshAll();
                    if (onWorkspaceChanged != null) {
                        onWorkspaceChanged.run();
                    }
                } else {
                    setStatus("❌ Workspace not updated: your role does not allow editing it");
                }
            }
        });
    }

    /**
     * Asks for confirmation, then deletes as currentUserId; only OK goes on to the manager.
     */
    private void deleteCurrentWorkspace() {
        if (currentWorkspace == null) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete Workspace");
        alert.setHeaderText("Delete workspace: " + currentWorkspace.name);
        alert.setContentText("This action cannot be undone. All data will be lost.");
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);

        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                if (workspaceManager.deleteWorkspace(currentWorkspace.id, currentUserId)) {
                    // The reload drops the deleted entry; the DELETED event also clears the
                    // details when that workspace was shown.
                    loadWorkspaces();
                    if (onWorkspaceChanged != null) {
                        onWorkspaceChanged.run();
                    }
                } else {
                    setStatus("❌ Workspace not deleted: only its owner can delete it");
                }
            }
        });
    }

    /**
     * Two prompts in turn: a user id, then a role defaulting to MEMBER. Cancelling either, or
     * entering a blank id, ends the flow without a manager call.
     */
    private void showAddMemberDialog() {
        if (currentWorkspace == null) return;

        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Member");
        dialog.setHeaderText("Add a member to workspace: " + currentWorkspace.name);
        dialog.setContentText("User ID:");
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        dialog.showAndWait().ifPresent(userId -> {
            if (userId != null && !userId.trim().isEmpty()) {
                ChoiceDialog<TeamWorkspaceManager.Role> roleDialog = new ChoiceDialog<>(
                    TeamWorkspaceManager.Role.MEMBER, TeamWorkspaceManager.Role.values());
                roleDialog.setTitle("Select Role");
                roleDialog.setHeaderText("Select role for " + userId.trim());
                roleDialog.setContentText("Role:");
                ThemeManager.applyCurrentThemeToDialog(roleDialog.getDialogPane(), null);

                roleDialog.showAndWait().ifPresent(role -> {
                    if (workspaceManager.addMember(currentWorkspace.id, userId.trim(), role, currentUserId)) {
                        refreshAll();
                        if (onWorkspaceChanged != null) {
                            onWorkspaceChanged.run();
                        }
                    } else {
                        setStatus("❌ " + userId.trim() + " not added: already a member, or your role does not allow it");
                    }
                });
            }
        });
    }

    /**
     * Invite dialog with an email field and a role combo defaulting to MEMBER; the manager may
     * refuse the invite with an exception.
     */
    private void showInviteDialog() {
        if (currentWorkspace == null) return;

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Invite Member");
        dialog.setHeaderText("Invite someone to workspace: " + currentWorkspace.name);
        dialog.setResizable(true);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setMinWidth(350);

        Label emailLabel = new Label("Email Address:");
        emailLabel.setStyle("-fx-font-weight: bold;");
        TextField emailField = new TextField();
        emailField.setPromptText("Enter email address");

        Label roleLabel = new Label("Role:");
        roleLabel.setStyle("-fx-font-weight: bold;");
        ComboBox<TeamWorkspaceManager.Role> roleCombo = new ComboBox<>();
        roleCombo.getItems().addAll(TeamWorkspaceManager.Role.values());
        roleCombo.setValue(TeamWorkspaceManager.Role.MEMBER);

        content.getChildren().addAll(emailLabel, emailField, roleLabel, roleCombo);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setDisable(true);
        emailField.textProperty().addListener((obs, oldVal, newVal) -> {
            // OK is enabled only while the text contains an @, e.g. a@b passes and ab does not; no
            // further address check is made here.
            okButton.setDisable(newVal == null || !newVal.contains("@"));
        });

        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        dialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Trimmed only after the @ check, so leading or trailing spaces do not affect
                // whether OK is enabled.
                String email = emailField.getText().trim();
                TeamWorkspaceManager.Role role = roleCombo.getValue();
                // A refused invite is reported in the status bar, and nothing is refreshed.
                TeamWorkspaceManager.TeamInvite invite;
                try {
                    invite = workspaceManager.createInvite(currentWorkspace.id, email, role, currentUserId);
                } catch (IllegalArgumentException | SecurityException e) {
                    setStatus("❌ Invite refused: " + e.getMessage());
                    return;
                }
                // A null invite is ignored without a status message.
                if (invite != null) {
                    refreshAll();
                    if (onWorkspaceChanged != null) {
                        onWorkspaceChanged.run();
                    }
                }
            }
        });
    }

    /**
     * Removes the selected member after confirmation; the button is enabled only while both a
     * member and a workspace are selected.
     */
    private void removeMember() {
        TeamWorkspaceManager.TeamMember selected = memberTableView.getSelectionModel().getSelectedItem();
        if (selected == null || currentWorkspace == null) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Remove Member");
        alert.setHeaderText("Remove " + selected.userId + " from workspace?");
        alert.setContentText("This action cannot be undone.");
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);

        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                if (workspaceManager.removeMember(currentWorkspace.id, selected.userId, currentUserId)) {
                    refreshAll();
                    if (onWorkspaceChanged != null) {
                        onWorkspaceChanged.run();
                    }
                } else {
                    setStatus("❌ " + selected.userId + " not removed: the owner stays, and your role must allow it");
                }
            }
        });
    }

    private void changeRole() {
        TeamWorkspaceManager.TeamMember selected = memberTableView.getSelectionModel().getSelectedItem();
        if (selected == null || currentWorkspace == null) return;

        ChoiceDialog<TeamWorkspaceManager.Role> dialog = new ChoiceDialog<>(
            selected.role, TeamWorkspaceManager.Role.values());
        dialog.setTitle("Change Role");
        dialog.setHeaderText("Change role for " + selected.userId);
        dialog.setContentText("New Role:");
        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        dialog.showAndWait().ifPresent(newRole -> {
            // Picking the current role again skips the manager call, e.g. MEMBER to MEMBER does
            // nothing.
            if (newRole != selected.role) {
                if (workspaceManager.updateMemberRole(currentWorkspace.id, selected.userId, newRole, currentUserId)) {
                    refreshAll();
                    if (onWorkspaceChanged != null) {
                        onWorkspaceChanged.run();
                    }
                } else {
                    setStatus("❌ Role of " + selected.userId + " not changed: the owner stays owner, and your role must allow it");
                }
            }
        });
    }

    private void cancelInvite() {
        TeamWorkspaceManager.TeamInvite selected = inviteTableView.getSelectionModel().getSelectedItem();
        if (selected == null || currentWorkspace == null) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Cancel Invitation");
        alert.setHeaderText("Cancel invitation for " + selected.email + "?");
        alert.setContentText("This action cannot be undone.");
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);

        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // A false result leaves the tables as they are and shows no message.
                if (workspaceManager.cancelInvite(selected.id, currentUserId)) {
                    refreshAll();
                    if (onWorkspaceChanged != null) {
                        onWorkspaceChanged.run();
                    }
                }
            }
        });
    }

    // === WorkspaceListener implementation ===

    @Override
    public void onWorkspaceEvent(TeamWorkspaceManager.WorkspaceEvent event,
                                  TeamWorkspaceManager.TeamWorkspace workspace,
                                  String userId) {
        // Events can arrive on any thread, so every list and label change is posted to the JavaFX
        // thread.
        Platform.runLater(() -> {
            switch (event) {
                case CREATED:
                    // Inserts at the top so it matches the newest-first order of loadWorkspaces,
                    // unless the create dialog's reload already listed it. The search and status
                    // filters are not re-applied to this entry.
                    if (!workspaceList.contains(workspace)) {
                        workspaceList.add(0, workspace);
                    }
                    addActivity(workspace.id, TeamWorkspaceManager.ActivityType.WORKSPACE_CREATED, userId,
                        java.util.Map.of("name", workspace.name));
                    break;
                case UPDATED:
                    // UPDATED, MEMBER_ADDED, MEMBER_REMOVED and INVITE_ACCEPTED reload the list
                    // and details, and each also logs an activity back to the manager.
                    refreshAll();
                    addActivity(workspace.id, TeamWorkspaceManager.ActivityType.WORKSPACE_UPDATED, userId,
                        java.util.Map.of("name", workspace.name));
                    break;
                case DELETED:
                    // Removed by id rather than by object equality, so another instance of the
                    // same workspace is also taken out.
                    workspaceList.removeIf(w -> w.id.equals(workspace.id));
                    // The shown workspace is also matched by id, then reset and its details
                    // cleared; no activity is logged for a deletion.
                    if (currentWorkspace != null && currentWorkspace.id.equals(workspace.id)) {
                        currentWorkspace = null;
                        clearDetailsPanel();
                    }
                    break;
                case MEMBER_ADDED:
                    refreshAll();
                    addActivity(workspace.id, TeamWorkspaceManager.ActivityType.MEMBER_ADDED, userId,
                        java.util.Map.of("user", userId));
                    break;
                case MEMBER_UPDATED:
                    // MEMBER_UPDATED only logs; the member table keeps its rows until the next
                    // refresh.
                    addActivity(workspace.id, TeamWorkspaceManager.ActivityType.MEMBER_UPDATED, userId,
                        java.util.Map.of("user", userId));
                    break;
                case MEMBER_REMOVED:
                    refreshAll();
                    addActivity(workspace.id, TeamWorkspaceManager.ActivityType.MEMBER_REMOVED, userId,
                        java.util.Map.of("user", userId));
                    break;
                case INVITE_ACCEPTED:
                    refreshAll();
                    // An accepted invite is logged with the MEMBER_ADDED activity type.
                    addActivity(workspace.id, TeamWorkspaceManager.ActivityType.MEMBER_ADDED, userId,
                        java.util.Map.of("user", userId));
                    break;
                // Other event types change nothing here but still reach onWorkspaceChanged below.
                default:
                    break;
            }
            // Runs for every event, including events for workspaces that are not currently shown.
            if (onWorkspaceChanged != null) {
                onWorkspaceChanged.run();
            }
        });
    }

    @Override
    public void onActivity(String workspaceId, TeamWorkspaceManager.ActivityEntry entry) {
        Platform.runLater(() -> {
            // Entries for other workspaces are dropped, so the feed only ever shows the current
            // one.
            if (currentWorkspace != null && currentWorkspace.id.equals(workspaceId)) {
                activityList.add(0, entry);
                // Caps the feed at 100: the 101st insert removes the oldest entry at the end,
                // leaving 100.
                if (activityList.size() > 100) {
                    activityList.remove(activityList.size() - 1);
                }
            }
        });
    }

    private void addActivity(String workspaceId, TeamWorkspaceManager.ActivityType type,
                              String userId, java.util.Map<String, Object> details) {
        // Writes through to the manager; the entry reaches this view only if the manager reports
        // it back through onActivity.
        workspaceManager.addActivity(workspaceId, type, userId, details);
    }

    // === Public API ===

    public void show() {
        // Reloads before showing so that changes made while hidden appear. show returns at once,
        // while showAndWait below blocks until the window closes.
        refreshAll();
        dialogStage.show();
        dialogStage.toFront();
    }

    public void showAndWait() {
        refreshAll();
        dialogStage.showAndWait();
    }

    /**
     * Returns the node that is already the root of this panel's own Scene.
     */
    public VBox getRoot() {
        return root;
    }

    /**
     * Hides the window without unregistering the listener; show can open it again.
     */
    public void close() {
        dialogStage.close();
    }

    public boolean isShowing() {
        return dialogStage.isShowing();
    }

    // === Helper Classes ===

    private String formatDate(long timestamp) {
        // Epoch milliseconds in the system zone, e.g. 0 in a UTC zone prints Jan 01, 1970
        // 00:00:00.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault())
            .format(DATE_FORMATTER);
    }

    /**
     * Cell nodes are built once per cell and reused; updateItem only swaps text and styles.
     */
    private class WorkspaceListCell extends ListCell<TeamWorkspaceManager.TeamWorkspace> {
        private final VBox content;
        private final Label nameLabel;
        private final Label infoLabel;
        private final Label statusBadge;

        WorkspaceListCell() {
            nameLabel = new Label();
            nameLabel.setFont(Font.font("System", FontWeight.BOLD, 13));
            nameLabel.getStyleClass().add("panel-heading");

            infoLabel = new Label();
            infoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 10px;");

            statusBadge = new Label();
            statusBadge.setStyle("-fx-font-size: 9px; -fx-padding: 1 6; -fx-background-radius: 8;");

            HBox headerBox = new HBox(8);
            headerBox.setAlignment(Pos.CENTER_LEFT);
            headerBox.getChildren().addAll(nameLabel, statusBadge);

            content = new VBox(2);
            content.getChildren().addAll(headerBox, infoLabel);
            content.setPadding(new Insets(4, 8, 4, 8));
        }

        @Override
        protected void updateItem(TeamWorkspaceManager.TeamWorkspace workspace, boolean empty) {
            super.updateItem(workspace, empty);

            // Empty or null rows clear the graphic, so a reused cell shows nothing stale.
            if (!empty && workspace != null) {
                nameLabel.setText(workspace.name);
                infoLabel.setText(workspace.members.size() + " members");

                // Status badge
                if (workspace.status == TeamWorkspaceManager.WorkspaceStatus.ACTIVE) {
                    statusBadge.setText("● Active");
                    statusBadge.setStyle("-fx-font-size: 9px; -fx-text-fill: #4CAF50; -fx-padding: 1 6; -fx-background-radius: 8;");
                } else if (workspace.status == TeamWorkspaceManager.WorkspaceStatus.ARCHIVED) {
                    statusBadge.setText("📦 Archived");
                    statusBadge.setStyle("-fx-font-size: 9px; -fx-text-fill: #999; -fx-padding: 1 6; -fx-background-radius: 8;");
                } else {
                    statusBadge.setText("⛔ " + workspace.status);
                    statusBadge.setStyle("-fx-font-size: 9px; -fx-text-fill: #f44336; -fx-padding: 1 6; -fx-background-radius: 8;");
                }

                content.setStyle("-fx-background-color: transparent; -fx-border-radius: 4; -fx-background-radius: 4;");

                setGraphic(content);
                setText(null);
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }

    /**
     * Activity row with the time on the left and the description on the right.
     */
    private class ActivityListCell extends ListCell<TeamWorkspaceManager.ActivityEntry> {
        private final HBox content;
        private final Label timeLabel;
        private final Label textLabel;

        ActivityListCell() {
            timeLabel = new Label();
            timeLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");
            timeLabel.setMinWidth(60);

            textLabel = new Label();
            textLabel.setStyle("-fx-font-size: 12px;");
            textLabel.setWrapText(true);

            content = new HBox(8);
            content.setAlignment(Pos.CENTER_LEFT);
            content.getChildren().addAll(timeLabel, textLabel);
            content.setPadding(new Insets(2, 8, 2, 8));
        }

        @Override
        protected void updateItem(TeamWorkspaceManager.ActivityEntry entry, boolean empty) {
            super.updateItem(entry, empty);

            if (!empty && entry != null) {
                // Shows only the time of day in the system zone; the date is not part of the row.
                timeLabel.setText(LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.timestamp), ZoneId.systemDefault())
                    .format(TIME_FORMATTER));

                String emoji = getActivityEmoji(entry.type);
                // The text is the type symbol, the enum name and the user, e.g. MEMBER_ADDED by
                // u1, followed by the details map's toString when it is non-empty, such as
                // {user=u2}.
                textLabel.setText(emoji + " " + entry.type + " by " + entry.userId);
                if (entry.details != null && !entry.details.isEmpty()) {
                    textLabel.setText(textLabel.getText() + " " + entry.details.toString());
                }

                setGraphic(content);
                setText(null);
            } else {
                setGraphic(null);
                setText(null);
            }
        }

        /**
         * One symbol per activity type; types without a case fall back to the default symbol.
         */
        private String getActivityEmoji(TeamWorkspaceManager.ActivityType type) {
            switch (type) {
                case WORKSPACE_CREATED: return "📁";
                case WORKSPACE_UPDATED: return "📝";
                case MEMBER_ADDED: return "👤";
                case MEMBER_REMOVED: return "🚫";
                case MEMBER_UPDATED: return "🔄";
                case PROJECT_CREATED: return "📄";
                case PROJECT_UPDATED: return "✏️";
                case PROJECT_COMPLETED: return "✅";
                case FILE_ADDED: return "📎";
                case FILE_PROCESSED: return "⚡";
                case COMMENT_ADDED: return "💬";
                case APPROVAL_REQUESTED: return "📋";
                case APPROVAL_COMPLETED: return "✔️";
                case SHARED: return "🔗";
                case EXPORTED: return "📤";
                case SETTINGS_CHANGED: return "⚙️";
                default: return "📌";
            }
        }
    }

    /**
     * Apply theme colors.
     */
    private void applyTheme() {
        // Called once, from buildUI, so the mode is fixed at construction; in light mode only the
        // inline style changes.
        isDarkMode = ThemeManager.isDarkModeActive();
        if (isDarkMode) {
            root.setStyle("-fx-background-color: #1a1a2e; -fx-border-color: #2a3a6a;");
            root.getStyleClass().add("theme-fix-surface");
        } else {
            root.setStyle("-fx-background-color: #f5f5f5; -fx-border-color: #e0e0e0;");
        }
    }
    
    /**
     * Verify all callbacks are properly wired.
     */
    public java.util.Map<String, Boolean> verifyWiring() {
        // LinkedHashMap keeps insertion order, so the summary always lists these four keys in this
        // order.
        java.util.Map<String, Boolean> status = new java.util.LinkedHashMap<>();
        
        status.put("onWorkspaceSelected", onWorkspaceSelected != null);
        status.put("onProjectLoaded", onProjectLoaded != null);
        status.put("onWorkspaceChanged", onWorkspaceChanged != null);
        status.put("projectManager", projectManager != null);
        
        return status;
    }
    
    /**
     * Get a summary of wiring status.
     */
    public String getWiringSummary() {
        // One line per key, e.g. an unset onProjectLoaded prints onProjectLoaded followed by NOT
        // WIRED.
        java.util.Map<String, Boolean> status = verifyWiring();
        StringBuilder sb = new StringBuilder("TeamWorkspacePanel Wiring:\n");
        for (java.util.Map.Entry<String, Boolean> entry : status.entrySet()) {
            sb.append("  ").append(entry.getKey()).append(": ")
              .append(entry.getValue() ? "✅ WIRED" : "❌ NOT WIRED").append("\n");
        }
        return sb.toString();
    }
}
