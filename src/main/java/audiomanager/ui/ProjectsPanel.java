/*
 * Shows a modal JavaFX window for browsing and editing the projects that ProjectManager holds. A
 * searchable, filterable project list sits on the left, and a details area with progress, stats
 * and a file table sits on the right. Every change goes through the manager and is followed by
 * loadProjects, which rebuilds the list newest-first and selects a row. The list's selection
 * listener then sets currentProject, refills the details and file table, and enables the buttons.
 * The panel also listens to the manager and replays its events on the JavaFX thread as reloads.
 * Host code hears of selections, changes, queue loads, added files and deletions only through five
 * optional callbacks, whose wiring verifyWiring reports.
 */
package audiomanager.ui;

import audiomanager.core.ProjectManager;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Projects Panel - UI panel for managing projects.
 * Provides an interface for creating, editing, and managing projects.
 */
public class ProjectsPanel implements ProjectManager.ProjectListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectsPanel.class);
    /**
     * The pattern gives an abbreviated month, a two-digit day, the year and 24-hour hours and
     * minutes; no locale is set, so the month text follows the default locale.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm");

    /**
     * Every create, edit, delete, archive, file and import/export operation in this panel goes
     * through this manager, and the constructor registers the panel with it as a listener.
     */
    private final ProjectManager projectManager;
    /**
     * The panel's own window, made application-modal in the constructor, so other windows of the
     * application take no input while it shows.
     */
    private final Stage dialogStage;
    /**
     * Items of the project ListView, shared by reference; loadProjects fills it with every project
     * and filterProjects replaces it with the matching subset.
     */
    private final ObservableList<ProjectManager.Project> projectList;
    /**
     * Rows of the file table, rebuilt from currentProject.files by updateDetailsPanel and emptied
     * by clearDetailsPanel; updateButtonStates reads it to decide whether file removal is allowed.
     */
    private final ObservableList<ProjectFileEntry> fileList;

    /**
     * Children are added by buildUI as header, toolbar, split pane and status bar, and the details
     * methods reach the split pane by casting child index 2.
     */
    private VBox root;
    private ListView<ProjectManager.Project> projectListView;
    private TableView<ProjectFileEntry> fileTableView;
    private TextField searchField;
    private ComboBox<String> filterComboBox;
    private Label projectCountLabel;
    private Label statusLabel;
    private ProgressBar progressBar;
    private Button createProjectButton;
    private Button editProjectButton;
    private Button deleteProjectButton;
    private Button addFilesButton;
    private Button removeFilesButton;
    private Button exportProjectButton;
    private Button importProjectButton;
    private Button refreshButton;
    private Button closeButton;

    /**
     * Mirrors the ListView selection through the selection listener; each operation returns early
     * when it is null. Add and remove operations replace it with the project the manager returns
     * before reloading, so the reselect finds the updated object.
     */
    private ProjectManager.Project currentProject;

    // Callbacks
    private Consumer<ProjectManager.Project> onProjectSelected;
    /**
     * Run after each successful create, edit, delete, archive, duplicate, file add or removal and
     * import in this panel, and after every event the manager reports to onProjectEvent; export
     * does not trigger it.
     */
    private Runnable onProjectChanged;
    /**
     * Receives currentProject from the Load to Queue button or menu item; when it is unset nothing
     * is loaded and the status bar shows a warning.
     */
    private Consumer<ProjectManager.Project> onProjectLoaded;
    /**
     * Receives the updated project after addFilesToProject gets a non-null result from the
     * manager.
     */
    private Consumer<ProjectManager.Project> onProjectFilesAdded;
    /**
     * Receives a deleted project's id, both from deleteCurrentProject and from DELETED events
     * passed to onProjectEvent.
     */
    private Consumer<String> onProjectDeleted;

    /**
     * Table entry for project files.
     */
    public static class ProjectFileEntry {
        /**
         * Each row is a separate copy of a manager file entry, filled field by field in
         * updateDetailsPanel, so the table never holds the manager's own entry objects.
         */
        public String name;
        public String path;
        public long size;
        public long addedAt;
        public ProjectManager.ProjectFileStatus status;
        public String errorMessage;
    }

    /**
     * Creates a new ProjectsPanel instance.
     *
     * @param projectManager The project manager instance
     */
    public ProjectsPanel(ProjectManager projectManager) {
        this.projectManager = projectManager;
        this.projectList = FXCollections.observableArrayList();
        this.fileList = FXCollections.observableArrayList();

        // Create dialog stage
        this.dialogStage = new Stage();
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.setTitle("Projects");
        dialogStage.setMinWidth(850);
        dialogStage.setMinHeight(600);

        // Register as listener
        projectManager.addListener(this);

        // buildUI has to run before loadProjects, because loading writes projectCountLabel and
        // selects in projectListView, and before the Scene is made, which needs root.
        buildUI();
        loadProjects();
        Scene scene = new Scene(root, 1250, 650);
        ThemeManager.applyCurrentThemeToDialog(null, scene);
        dialogStage.setScene(scene);

        LOGGER.debug("ProjectsPanel initialized with {} projects", projectList.size());
    }

    // ========== CALLBACK SETTERS ==========

    /**
     * Sets the callback for when a project is selected.
     *
     * @param callback The callback function
     */
    public void setOnProjectSelected(Consumer<ProjectManager.Project> callback) {
        // The selection listener calls this only for a non-null selection, so clearing the list
        // never reaches it.
        this.onProjectSelected = callback;
    }

    /**
     * Sets the callback for when projects change.
     *
     * @param callback The callback function
     */
    public void setOnProjectChanged(Runnable callback) {
        this.onProjectChanged = callback;
    }

    /**
     * Sets the callback for when a project is loaded.
     * This is called when user selects "Load to Queue" from the context menu or button.
     *
     * @param callback The callback function that receives the loaded project
     */
    public void setOnProjectLoaded(Consumer<ProjectManager.Project> callback) {
        this.onProjectLoaded = callback;
    }

    /**
     * Sets the callback for when files are added to a project.
     * This is called when user adds files with the "Add Files" button.
     *
     * @param callback The callback function that receives the project with updated files
     */
    public void setOnProjectFilesAdded(Consumer<ProjectManager.Project> callback) {
        this.onProjectFilesAdded = callback;
    }

    /**
     * Sets the callback for when a project is deleted.
     * This is called when user deletes project from context menu or delete button.
     *
     * @param callback The callback function that receives the project ID
     */
    public void setOnProjectDeleted(Consumer<String> callback) {
        this.onProjectDeleted = callback;
    }

    // ========== UI BUILDING ==========

    private boolean isDarkMode = false;

    private void buildUI() {
        // The order of the four children added below is fixed: updateDetailsPanel and
        // clearDetailsPanel cast root child 2 to SplitPane, so inserting a node before the split
        // pane would make those casts fail.
        root = new VBox(10);
        root.setPadding(new Insets(15));
        root.getStyleClass().add("theme-fix-surface");

        // Header
        HBox header = createHeader();
        root.getChildren().add(header);

        // Toolbar
        HBox toolbar = createToolbar();
        root.getChildren().add(toolbar);

        // Main Content - Split pane with project list and details
        SplitPane splitPane = createSplitPane();
        root.getChildren().add(splitPane);

        // Status Bar
        HBox statusBar = createStatusBar();
        root.getChildren().add(statusBar);

        // In this class the theme is read only here, once per construction, and the root's inline
        // style reflects the theme active at that moment.
        applyTheme();
    }

    /**
     * Creates the header section.
     *
     * @return The header container
     */
    private HBox createHeader() {
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 10, 0));

        Label iconLabel = new Label("📁");
        iconLabel.setFont(Font.font("System", 22));

        Label titleLabel = new Label("Projects");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 18));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // loadProjects and filterProjects replace this text with the count of projects currently
        // listed.
        projectCountLabel = new Label("0 projects");
        projectCountLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");

        header.getChildren().addAll(iconLabel, titleLabel, spacer, projectCountLabel);
        return header;
    }

    /**
     * Creates the toolbar with action buttons.
     *
     * @return The toolbar container
     */
    private HBox createToolbar() {
        HBox toolbar = new HBox(8);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(0, 0, 8, 0));

        // Search
        searchField = new TextField();
        searchField.setPromptText("🔍 Search projects...");
        searchField.setPrefWidth(200);
        // Every keystroke re-runs filterProjects, which rebuilds the list from the manager rather
        // than from what is shown.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> filterProjects());
        HBox.setHgrow(searchField, Priority.ALWAYS);

        // Filter
        filterComboBox = new ComboBox<>();
        // These four labels are compared as literal strings in filterProjects, so renaming one
        // here needs the same change there, or that filter stops excluding anything.
        filterComboBox.getItems().addAll("All Projects", "Active", "Archived", "Completed");
        filterComboBox.setValue("All Projects");
        filterComboBox.setPrefWidth(120);
        filterComboBox.setOnAction(e -> filterProjects());

        // Action buttons
        createProjectButton = createToolButton("➕ New", "#4CAF50");
        createProjectButton.setOnAction(e -> showCreateProjectDialog());

        editProjectButton = createToolButton("✏️ Edit", "#2196F3");
        editProjectButton.setOnAction(e -> showEditProjectDialog());
        // The buttons that need a selected project start disabled, and updateButtonStates enables
        // them once the selection listener sets currentProject; New and Import need no selection
        // and stay enabled.
        editProjectButton.setDisable(true);

        deleteProjectButton = createToolButton("🗑️ Delete", "#f44336");
        deleteProjectButton.setOnAction(e -> deleteCurrentProject());
        deleteProjectButton.setDisable(true);

        addFilesButton = createToolButton("📎 Add Files", "#FF9800");
        addFilesButton.setOnAction(e -> addFilesToProject());
        addFilesButton.setDisable(true);

        removeFilesButton = createToolButton("✖ Remove Files", "#e74c3c");
        removeFilesButton.setOnAction(e -> removeFilesFromProject());
        removeFilesButton.setDisable(true);

        exportProjectButton = createToolButton("📤 Export", "#9C27B0");
        exportProjectButton.setOnAction(e -> exportProject());
        exportProjectButton.setDisable(true);

        importProjectButton = createToolButton("📥 Import", "#9C27B0");
        importProjectButton.setOnAction(e -> importProject());

        // Load to Queue button
        Button loadToQueueButton = createToolButton("📋 Load to Queue", "#4CAF50");
        loadToQueueButton.setStyle(
            "-fx-background-color: #4CAF50;" +
            "-fx-text-fill: white;" +
            "-fx-font-weight: bold;" +
            "-fx-font-size: 11px;" +
            "-fx-padding: 4 12;" +
            "-fx-background-radius: 4;" +
            "-fx-cursor: hand;"
        );
        loadToQueueButton.setOnAction(e -> loadProjectToQueue());
        loadToQueueButton.setDisable(true);
        loadToQueueButton.setTooltip(new Tooltip("Load project files into the batch queue"));
        // Kept in a field declared below this method so that updateButtonStates can toggle it with
        // the other selection-dependent buttons.
        this.loadToQueueButton = loadToQueueButton;

        refreshButton = new Button("🔄");
        refreshButton.setStyle("-fx-background-color: transparent; -fx-font-size: 14px; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());
        refreshButton.setTooltip(new Tooltip("Refresh project list"));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        closeButton = new Button("✕ Close");
        closeButton.setStyle(
            "-fx-background-color: transparent;" +
            "-fx-text-fill: #999;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 6 16;" +
            "-fx-cursor: hand;"
        );
        // Close only hides the stage; show or showAndWait can display it again and reload the
        // projects first.
        closeButton.setOnAction(e -> dialogStage.close());

        toolbar.getChildren().addAll(
            searchField, filterComboBox,
            createProjectButton, new Separator(),
            editProjectButton, deleteProjectButton,
            new Separator(),
            addFilesButton, removeFilesButton,
            new Separator(),
            exportProjectButton, importProjectButton,
            new Separator(), loadToQueueButton, refreshButton, spacer, closeButton
        );

        return toolbar;
    }
    
    // Reference to Load to Queue button for state management
    private Button loadToQueueButton;

    /**
     * Creates a styled tool button.
     */
    private Button createToolButton(String text, String color) {
        // Each tool button gets the same inline style, with only the background colour taken from
        // the argument.
        Button btn = new Button(text);
        btn.setStyle(
            "-fx-background-color: " + color + ";" +
            "-fx-text-fill: white;" +
            "-fx-font-weight: bold;" +
            "-fx-font-size: 11px;" +
            "-fx-padding: 4 12;" +
            "-fx-background-radius: 4;" +
            "-fx-cursor: hand;"
        );
        return btn;
    }

    /**
     * Creates the main split pane with project list and details.
     *
     * @return The split pane
     */
    private SplitPane createSplitPane() {
        SplitPane splitPane = new SplitPane();
        // The project list starts at 35% of the width and the details panel gets the rest.
        splitPane.setDividerPositions(0.35);

        // Left side - Project list
        VBox leftPanel = createProjectListPanel();

        // Right side - Project details
        VBox rightPanel = createProjectDetailsPanel();

        splitPane.getItems().addAll(leftPanel, rightPanel);
        return splitPane;
    }

    /**
     * Creates the project list panel.
     *
     * @return The project list container
     */
    private VBox createProjectListPanel() {
        VBox panel = new VBox(5);
        panel.setPadding(new Insets(0, 5, 0, 0));

        Label listLabel = new Label("Projects");
        listLabel.setFont(Font.font("System", FontWeight.BOLD, 13));
        listLabel.setStyle("-fx-text-fill: #2c3e50;");

        projectListView = new ListView<>();
        // The view holds projectList itself, so clearing and refilling that list in loadProjects
        // or filterProjects updates the view without resetting its items.
        projectListView.setItems(projectList);
        projectListView.setPrefHeight(400);
        projectListView.setCellFactory(lv -> new ProjectListCell());
        // Order matters here: updateDetailsPanel refills fileList before updateButtonStates reads
        // it, so Remove Files is enabled only when the new project has files.
        projectListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            currentProject = newVal;
            updateDetailsPanel();
            updateButtonStates();
            if (onProjectSelected != null && newVal != null) {
                onProjectSelected.accept(newVal);
            }
        });

        // Double-click to edit
        projectListView.setOnMouseClicked(e -> {
            // A double-click opens the editor only when a row is selected, so double-clicking
            // empty space below the rows does nothing.
            if (e.getClickCount() == 2 && projectListView.getSelectionModel().getSelectedItem() != null) {
                showEditProjectDialog();
            }
        });

        // Context menu
        ContextMenu contextMenu = createProjectContextMenu();
        projectListView.setContextMenu(contextMenu);

        VBox.setVgrow(projectListView, Priority.ALWAYS);
        panel.getChildren().addAll(listLabel, projectListView);
        return panel;
    }

    /**
     * Creates the project details panel.
     *
     * @return The details container
     */
    private VBox createProjectDetailsPanel() {
        VBox panel = new VBox(8);
        panel.setPadding(new Insets(0, 0, 0, 5));

        // Project info section
        VBox infoBox = new VBox(4);
        infoBox.setPadding(new Insets(8));
        infoBox.setStyle("-fx-background-color: #f5f5f5;-fx-border-radius: 4;-fx-background-radius: 4;");
        infoBox.getStyleClass().add("theme-fix-surface-alt");

        Label nameLabel = new Label("No project selected");
        nameLabel.setFont(Font.font("System", FontWeight.BOLD, 14));
        nameLabel.getStyleClass().add("panel-heading");

        Label descLabel = new Label("Select a project from the list");
        descLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
        descLabel.setWrapText(true);

        // Progress bar
        HBox progressBox = new HBox(10);
        progressBox.setAlignment(Pos.CENTER_LEFT);
        // The bar is kept in a field, while the percentage label beside it is found again as child
        // 1 of progressBox by the details methods.
        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(150);
        progressBar.setStyle("-fx-accent: #4CAF50;");
        Label progressLabel = new Label("0%");
        progressLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
        progressBox.getChildren().addAll(progressBar, progressLabel);

        // Stats
        Label statsLabel = new Label();
        statsLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        // Name, description, progress box and stats must stay at indexes 0 to 3, which
        // updateDetailsPanel and clearDetailsPanel cast directly.
        infoBox.getChildren().addAll(nameLabel, descLabel, progressBox, statsLabel);

        // File list section
        Label filesLabel = new Label("Files");
        filesLabel.setFont(Font.font("System", FontWeight.BOLD, 13));
        filesLabel.setStyle("-fx-text-fill: #2c3e50;");

        fileTableView = createFileTable();
        fileTableView.setItems(fileList);
        fileTableView.setPrefHeight(180);
        VBox.setVgrow(fileTableView, Priority.ALWAYS);

        // File count
        Label fileCountLabel = new Label("0 files");
        fileCountLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");

        // The details methods cast child 0 of this panel to the info box and child 3 to the file
        // count label, so this order is part of their contract.
        panel.getChildren().addAll(infoBox, filesLabel, fileTableView, fileCountLabel);
        return panel;
    }

    /**
     * Creates the file table view.
     *
     * @return The table view
     */
    private TableView<ProjectFileEntry> createFileTable() {
        TableView<ProjectFileEntry> table = new TableView<>();

        // Name column
        TableColumn<ProjectFileEntry, String> nameCol = new TableColumn<>("File Name");
        // Each value is wrapped in a new property built from the row's fields, so a row shows new
        // values only when fileList is rebuilt.
        nameCol.setCellValueFactory(cellData ->
            new SimpleStringProperty(cellData.getValue().name));
        nameCol.setPrefWidth(200);

        // Size column
        TableColumn<ProjectFileEntry, String> sizeCol = new TableColumn<>("Size");
        sizeCol.setCellValueFactory(cellData ->
            new SimpleStringProperty(formatFileSize(cellData.getValue().size)));
        sizeCol.setPrefWidth(80);

        // Status column
        TableColumn<ProjectFileEntry, String> statusCol = new TableColumn<>("Status");
        // name() is called on each row's status, so every row needs a status set.
        statusCol.setCellValueFactory(cellData ->
            new SimpleStringProperty(cellData.getValue().status.name()));
        statusCol.setPrefWidth(100);
        statusCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    // Table cells are reused for different rows, so all four status classes are
                    // removed before one is added; otherwise a reused cell could keep an old class
                    // alongside the new one.
                    getStyleClass().removeAll("status-completed", "status-processing", "status-failed", "status-pending");
                    switch (item) {
                        case "COMPLETED" -> getStyleClass().add("status-completed");
                        case "PROCESSING" -> getStyleClass().add("status-processing");
                        case "FAILED" -> getStyleClass().add("status-failed");
                        // Any status other than the three named ones, pending included, gets the
                        // pending style.
                        default -> getStyleClass().add("status-pending");
                    }
                } else {
                    setText(null);
                    // An empty or reused cell loses its text and every status class, so it shows
                    // nothing.
                    getStyleClass().removeAll("status-completed", "status-processing", "status-failed", "status-pending");
                }
            }
        });

        // Date column
        TableColumn<ProjectFileEntry, String> dateCol = new TableColumn<>("Added");
        dateCol.setCellValueFactory(cellData ->
            new SimpleStringProperty(formatDate(cellData.getValue().addedAt)));
        dateCol.setPrefWidth(120);

        table.getColumns().addAll(nameCol, sizeCol, statusCol, dateCol);
        // The constrained policy makes the columns share the table's width instead of scrolling
        // sideways.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Context menu
        ContextMenu contextMenu = createFileContextMenu();
        table.setContextMenu(contextMenu);

        return table;
    }

    /**
     * Creates the status bar.
     *
     * @return The status bar
     */
    private HBox createStatusBar() {
        HBox statusBar = new HBox(10);
        statusBar.setPadding(new Insets(8, 0, 0, 0));
        statusBar.setAlignment(Pos.CENTER_LEFT);

        statusLabel = new Label("Ready");
        statusLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label versionLabel = new Label("Project Manager v1.0");
        versionLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");

        statusBar.getChildren().addAll(statusLabel, spacer, versionLabel);
        return statusBar;
    }

    /**
     * Creates the context menu for projects.
     *
     * @return The context menu
     */
    private ContextMenu createProjectContextMenu() {
        // Each item acts on currentProject through the same handlers as the toolbar, and each of
        // those handlers returns early when nothing is selected.
        ContextMenu menu = new ContextMenu();

        MenuItem editItem = new MenuItem("✏️ Edit Project");
        editItem.setOnAction(e -> showEditProjectDialog());

        MenuItem duplicateItem = new MenuItem("📋 Duplicate Project");
        duplicateItem.setOnAction(e -> duplicateProject());

        MenuItem archiveItem = new MenuItem("📦 Archive Project");
        archiveItem.setOnAction(e -> archiveProject());

        MenuItem deleteItem = new MenuItem("🗑️ Delete Project");
        deleteItem.setOnAction(e -> deleteCurrentProject());

        MenuItem exportItem = new MenuItem("📤 Export Project");
        exportItem.setOnAction(e -> exportProject());

        MenuItem loadToQueueItem = new MenuItem("📋 Load to Queue");
        loadToQueueItem.setOnAction(e -> loadProjectToQueue());

        menu.getItems().addAll(
            editItem, duplicateItem, archiveItem,
            new SeparatorMenuItem(),
            deleteItem, exportItem,
            new SeparatorMenuItem(),
            loadToQueueItem
        );

        return menu;
    }

    /**
     * Creates the context menu for files.
     *
     * @return The context menu
     */
    private ContextMenu createFileContextMenu() {
        ContextMenu menu = new ContextMenu();

        MenuItem removeItem = new MenuItem("✖ Remove Selected");
        // Uses the same confirmation and removal path as the Remove Files button.
        removeItem.setOnAction(e -> removeSelectedFiles());

        MenuItem removeAllItem = new MenuItem("🗑️ Remove All Files");
        removeAllItem.setOnAction(e -> removeAllFiles());

        menu.getItems().addAll(removeItem, removeAllItem);

        return menu;
    }

    // ========== PROJECT MANAGEMENT ==========

    /**
     * Loads all projects from the project manager.
     */
    private void loadProjects() {
        // The list is emptied first so that the reload rebuilds it from the manager alone.
        projectList.clear();

        List<ProjectManager.Project> projects = projectManager.getAllProjects();
        // Newest first by updatedAt: a project updated at 900 comes before one updated at 500.
        // List.sort is stable, so ties keep the manager's order.
        projects.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        projectList.addAll(projects);

        // A reload lists every project and ignores the search field and filter combo, which keep
        // whatever they show.
        projectCountLabel.setText(projects.size() + " projects");

        if (!projectList.isEmpty()) {
            // Selecting index 0 fires the selection listener, which fills the details and buttons;
            // callers that want another project select it after this returns.
            projectListView.getSelectionModel().select(0);
        } else {
            // With no projects nothing can be selected, so the details go back to their
            // placeholders here.
            clearDetailsPanel();
        }

        LOGGER.debug("Loaded {} projects", projects.size());
    }

    /**
     * Hands the current project to the onProjectLoaded callback to load it into the batch queue.
     */
    private void loadProjectToQueue() {
        if (currentProject == null) {
            setStatus("❌ No project selected");
            return;
        }

        // This message is replaced by the success text or the warning below before the method
        // returns.
        setStatus("📋 Loading project to queue: " + currentProject.name);

        // Trigger callback if registered
        if (onProjectLoaded != null) {
            // The callback runs synchronously, so the success message appears only after it
            // returns without throwing.
            onProjectLoaded.accept(currentProject);
            setStatus("✅ Project loaded to queue: " + currentProject.name);
        } else {
            // Fallback: just log
            setStatus("⚠️ No queue handler registered - project not loaded");
            LOGGER.warn("onProjectLoaded callback is not set - project not loaded to queue");
        }
    }

    /**
     * Filters projects based on search text and filter selection.
     */
    private void filterProjects() {
        // The query is lowercased and trimmed, so "  Mix " becomes "mix" and matches a name such
        // as "Final Mix" or a description containing "rough mix"; a blank query matches
        // everything.
        String query = searchField.getText().toLowerCase().trim();
        String filter = filterComboBox.getValue();

        List<ProjectManager.Project> filtered = new ArrayList<>();

        // Reads from the manager rather than projectList, so widening a search brings earlier
        // hidden projects back. The result keeps the manager's order and is not sorted
        // newest-first like loadProjects.
        for (ProjectManager.Project project : projectManager.getAllProjects()) {
            // Apply status filter
            if (filter != null && !filter.equals("All Projects")) {
                if (filter.equals("Active") && project.status != ProjectManager.Project.ProjectStatus.ACTIVE) {
                    continue;
                }
                if (filter.equals("Archived") && project.status != ProjectManager.Project.ProjectStatus.ARCHIVED) {
                    continue;
                }
                // Completed is decided by isComplete rather than by a status value, so a project
                // of any status can pass this filter.
                if (filter.equals("Completed") && !project.isComplete()) {
                    continue;
                }
            }

            // Apply search filter
            if (!query.isEmpty()) {
                String name = project.name.toLowerCase();
                // A null description counts as empty, so only the name can match for such a
                // project.
                String desc = project.description != null ? project.description.toLowerCase() : "";
                if (!name.contains(query) && !desc.contains(query)) {
                    continue;
                }
            }

            filtered.add(project);
        }

        // The ListView's items are replaced in place, and the count label shows the filtered size
        // rather than the total.
        projectList.clear();
        projectList.addAll(filtered);
        projectCountLabel.setText(projectList.size() + " projects");
    }

    /**
     * Updates the details panel based on the selected project.
     */
    private void updateDetailsPanel() {
        if (currentProject == null) {
            clearDetailsPanel();
            return;
        }

        // Update info box
        VBox infoBox = (VBox) ((VBox) ((SplitPane) root.getChildren().get(2))
            .getItems().get(1)).getChildren().get(0);

        // The info box is found by position, root child 2 (split pane), item 1 (details panel),
        // child 0, and its four children are then taken by index.
        Label nameLabel = (Label) infoBox.getChildren().get(0);
        Label descLabel = (Label) infoBox.getChildren().get(1);
        HBox progressBox = (HBox) infoBox.getChildren().get(2);
        Label statsLabel = (Label) infoBox.getChildren().get(3);

        nameLabel.setText(currentProject.name);
        // A null or empty description shows "No description".
        descLabel.setText(currentProject.description != null && !currentProject.description.isEmpty()
            ? currentProject.description : "No description");

        // Update progress
        progressBar.setProgress(currentProject.getProgress());
        ((Label) progressBox.getChildren().get(1)).setText(
            String.format("%.0f%%", currentProject.getProgress() * 100));

        // Update stats
        ProjectManager.ProjectStats stats = currentProject.stats;
        // Progress above is a 0 to 1 fraction from getProgress; 0.375 sets the bar to 0.375 and
        // the label to "38%", since %.0f rounds half up. These stats come from the project's stats
        // object and are not counted from the file list here.
        statsLabel.setText(String.format(
            "📊 %d files · ✅ %d completed · ❌ %d failed · ⏳ %d pending · 📁 %s",
            stats.totalFiles, stats.completed, stats.failed, stats.pending,
            formatFileSize(stats.totalSize)));

        // Update file table
        fileList.clear();
        // The project's entries are copied into new table rows, so the table never edits the
        // manager's entries.
        for (ProjectManager.ProjectFileEntry entry : currentProject.files) {
            ProjectFileEntry tableEntry = new ProjectFileEntry();
            tableEntry.name = entry.name;
            tableEntry.path = entry.path;
            tableEntry.size = entry.size;
            tableEntry.addedAt = entry.addedAt;
            tableEntry.status = entry.status;
            tableEntry.errorMessage = entry.errorMessage;
            fileList.add(tableEntry);
        }

        // Update file count
        Label fileCountLabel = (Label) ((VBox) ((SplitPane) root.getChildren().get(2))
            .getItems().get(1)).getChildren().get(3);
        // The count label is child 3 of the details panel, reached by the same cast path as the
        // info box.
        fileCountLabel.setText(fileList.size() + " files");
    }

    /**
     * Clears the details panel.
     */
    private void clearDetailsPanel() {
        // The same index path as updateDetailsPanel; loadProjects also calls this when the manager
        // has no projects.
        VBox infoBox = (VBox) ((VBox) ((SplitPane) root.getChildren().get(2))
            .getItems().get(1)).getChildren().get(0);

        Label nameLabel = (Label) infoBox.getChildren().get(0);
        Label descLabel = (Label) infoBox.getChildren().get(1);
        HBox progressBox = (HBox) infoBox.getChildren().get(2);
        Label statsLabel = (Label) infoBox.getChildren().get(3);

        nameLabel.setText("No project selected");
        descLabel.setText("Select a project from the list");
        progressBar.setProgress(0);
        ((Label) progressBox.getChildren().get(1)).setText("0%");
        statsLabel.setText("");

        fileList.clear();

        Label fileCountLabel = (Label) ((VBox) ((SplitPane) root.getChildren().get(2))
            .getItems().get(1)).getChildren().get(3);
        fileCountLabel.setText("0 files");
    }

    /**
     * Updates the state of operation buttons based on selection.
     */
    private void updateButtonStates() {
        boolean hasProject = currentProject != null;
        // hasFiles reflects rows that updateDetailsPanel has just built, so this method must run
        // after it, as the selection listener does.
        boolean hasFiles = fileList != null && !fileList.isEmpty();

        editProjectButton.setDisable(!hasProject);
        deleteProjectButton.setDisable(!hasProject);
        addFilesButton.setDisable(!hasProject);
        // Remove Files needs both a project and at least one file row; the other buttons need only
        // a project.
        removeFilesButton.setDisable(!hasProject || !hasFiles);
        exportProjectButton.setDisable(!hasProject);
        loadToQueueButton.setDisable(!hasProject);
    }

    // ========== PROJECT OPERATIONS ==========

    /**
     * Shows the create project dialog.
     */
    private void showCreateProjectDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Owned by the panel's stage, so the dialog stays above the panel window.
        dialog.initOwner(dialogStage);
        dialog.setTitle("Create Project");
        dialog.setHeaderText("Create a new project");
        dialog.setResizable(true);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setMinWidth(400);

        Label nameLabel = new Label("Project Name:");
        nameLabel.setStyle("-fx-font-weight: bold;");
        TextField nameField = new TextField();
        nameField.setPromptText("Enter project name");

        Label descLabel = new Label("Description:");
        descLabel.setStyle("-fx-font-weight: bold;");
        TextArea descArea = new TextArea();
        descArea.setPromptText("Optional project description");
        descArea.setPrefHeight(60);

        Label filesLabel = new Label("Initial Files:");
        filesLabel.setStyle("-fx-font-weight: bold;");

        HBox fileBox = new HBox(8);
        TextField fileField = new TextField();
        fileField.setEditable(false);
        fileField.setPromptText("No files selected");
        HBox.setHgrow(fileField, Priority.ALWAYS);
        Button browseButton = new Button("Browse...");

        // The browse handler captures this list; each browse that returns files replaces its
        // contents, and a cancelled browse keeps the earlier pick.
        List<File> selectedFiles = new ArrayList<>();

        browseButton.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Audio Files");
            chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Audio Files",
                    "*.mp3", "*.wav", "*.flac", "*.ogg", "*.m4a"));
            // showOpenMultipleDialog returns null when the user cancels, which the check below
            // treats like an empty pick.
            List<File> files = chooser.showOpenMultipleDialog(dialog.getOwner());
            if (files != null && !files.isEmpty()) {
                selectedFiles.clear();
                selectedFiles.addAll(files);
                fileField.setText(files.size() + " file(s) selected");
            }
        });

        fileBox.getChildren().addAll(fileField, browseButton);

        content.getChildren().addAll(
            nameLabel, nameField, descLabel, descArea, filesLabel, fileBox);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Disable OK button until name is entered
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled until the name holds non-blank text, so this dialog never passes a
        // blank name to createProject.
        okButton.setDisable(true);

        nameField.textProperty().addListener((obs, oldVal, newVal) -> {
            okButton.setDisable(newVal == null || newVal.trim().isEmpty());
        });

        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        dialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                String name = nameField.getText().trim();
                // An empty description is passed on as an empty string, not null.
                String desc = descArea.getText().trim();

                ProjectManager.Project project = projectManager.createProject(
                    name, desc, selectedFiles);

                // The reload selects the newest project first, and the select call below then
                // moves the selection to the created one.
                loadProjects();
                projectListView.getSelectionModel().select(project);
                setStatus("✅ Project created: " + name);

                if (onProjectChanged != null) {
                    onProjectChanged.run();
                }
            }
        });
    }

    /**
     * Shows the edit project dialog.
     */
    private void showEditProjectDialog() {
        if (currentProject == null) return;

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(dialogStage);
        dialog.setTitle("Edit Project");
        dialog.setHeaderText("Edit project: " + currentProject.name);
        dialog.setResizable(true);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setMinWidth(400);

        Label nameLabel = new Label("Project Name:");
        nameLabel.setStyle("-fx-font-weight: bold;");
        // The fields start from currentProject's values, with a null description shown as empty
        // text.
        TextField nameField = new TextField(currentProject.name);

        Label descLabel = new Label("Description:");
        descLabel.setStyle("-fx-font-weight: bold;");
        TextArea descArea = new TextArea(
            currentProject.description != null ? currentProject.description : "");
        descArea.setPrefHeight(60);

        Label statusLabel = new Label("Status:");
        statusLabel.setStyle("-fx-font-weight: bold;");
        ComboBox<ProjectManager.Project.ProjectStatus> statusCombo = new ComboBox<>();
        // Every status value the enum declares is offered, and the current status is preselected.
        statusCombo.getItems().addAll(ProjectManager.Project.ProjectStatus.values());
        statusCombo.setValue(currentProject.status);

        Label tagsLabel = new Label("Tags:");
        tagsLabel.setStyle("-fx-font-weight: bold;");
        // Tags are shown comma-joined and parsed back into the list when OK is pressed.
        TextField tagsField = new TextField(String.join(", ", currentProject.tags));
        tagsField.setPromptText("Enter tags separated by commas");

        content.getChildren().addAll(
            nameLabel, nameField, descLabel, descArea,
            statusLabel, statusCombo, tagsLabel, tagsField);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        dialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                String name = nameField.getText().trim();
                // Unlike the create dialog, OK is not disabled for a blank name, so it is checked
                // here; a blank name leaves the project unchanged.
                if (name.isEmpty()) {
                    setStatus("❌ Project name cannot be empty");
                    return;
                }

                // The selected project object is edited directly, then handed to updateProject to
                // persist.
                currentProject.name = name;
                currentProject.description = descArea.getText().trim();
                currentProject.status = statusCombo.getValue();

                // Parse tags
                String[] tags = tagsField.getText().split(",");
                currentProject.tags.clear();
                for (String tag : tags) {
                    String trimmed = tag.trim();
                    if (!trimmed.isEmpty()) {
                        currentProject.tags.add(trimmed);
                    }
                }

                boolean updated = projectManager.updateProject(currentProject);
                if (updated) {
                    loadProjects();
                    // The reload selects the newest project, so this restores the edited one,
                    // found through the object currentProject still refers to.
                    projectListView.getSelectionModel().select(currentProject);
                    setStatus("✅ Project updated: " + name);
                    if (onProjectChanged != null) {
                        onProjectChanged.run();
                    }
                } else {
                    setStatus("❌ Failed to update project");
                }
            }
        });
    }

    /**
     * Deletes the current project.
     */
    private void deleteCurrentProject() {
        if (currentProject == null) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete Project");
        alert.setHeaderText("Delete project: " + currentProject.name);
        alert.setContentText("This action cannot be undone. All files and settings will be lost.");

        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);

        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                String name = currentProject.name;
                // Reloading changes the selection, so keep the id of the deleted project
                String id = currentProject.id;
                projectManager.deleteProject(id);
                loadProjects();
                setStatus("🗑️ Project deleted: " + name);
                if (onProjectChanged != null) {
                    onProjectChanged.run();
                }
                if (onProjectDeleted != null) {
                    onProjectDeleted.accept(id);
                }
            }
        });
    }

    /**
     * Archives the current project.
     */
    private void archiveProject() {
        if (currentProject == null) return;

        // On a false result nothing is reloaded and no status is shown.
        boolean archived = projectManager.archiveProject(currentProject.id);
        if (archived) {
            loadProjects();
            setStatus("📦 Project archived: " + currentProject.name);
            if (onProjectChanged != null) {
                onProjectChanged.run();
            }
        }
    }

    /**
     * Duplicates the current project.
     */
    private void duplicateProject() {
        if (currentProject == null) return;

        // The suggested name is the current name with " (Copy)" appended.
        TextInputDialog dialog = new TextInputDialog(currentProject.name + " (Copy)");
        dialog.setTitle("Duplicate Project");
        dialog.setHeaderText("Enter name for duplicated project");
        dialog.setContentText("Project Name:");

        ThemeManager.applyCurrentThemeToDialog(dialog.getDialogPane(), null);

        dialog.showAndWait().ifPresent(name -> {
            // A blank name creates nothing; Cancel gives an empty result and skips this block
            // entirely.
            if (name != null && !name.trim().isEmpty()) {
                // Copy files
                List<File> files = new ArrayList<>();
                for (ProjectManager.ProjectFileEntry entry : currentProject.files) {
                    File file = new File(entry.path);
                    // Only files that still exist on disk are carried over; missing ones are
                    // dropped without notice.
                    if (file.exists()) {
                        files.add(file);
                    }
                }

                ProjectManager.Project project = projectManager.createProject(
                    name.trim(), currentProject.description, files);

                // Copy settings
                project.tags.addAll(currentProject.tags);
                project.config = currentProject.config;

                projectManager.updateProject(project);

                loadProjects();
                projectListView.getSelectionModel().select(project);
                setStatus("📋 Project duplicated: " + project.name);
                if (onProjectChanged != null) {
                    onProjectChanged.run();
                }
            }
        });
    }

    /**
     * Adds files to the current project.
     */
    private void addFilesToProject() {
        if (currentProject == null) return;

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Add Files to Project");
        chooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("Audio Files",
                "*.mp3", "*.wav", "*.flac", "*.ogg", "*.m4a"));

        // Returns null when the chooser is cancelled.
        List<File> files = chooser.showOpenMultipleDialog(dialogStage);
        if (files != null && !files.isEmpty()) {
            // The manager returns the updated project, or null, in which case the panel stays as
            // it is.
            ProjectManager.Project updated = projectManager.addFilesToProject(
                currentProject.id, files);
            if (updated != null) {
                // currentProject is replaced before the reload so that the reselect and the
                // onProjectFilesAdded callback both get the manager's updated project.
                currentProject = updated;
                loadProjects();
                projectListView.getSelectionModel().select(currentProject);
                setStatus("📎 Added " + files.size() + " file(s) to project");
                if (onProjectChanged != null) {
                    onProjectChanged.run();
                }
                if (onProjectFilesAdded != null) {
                    onProjectFilesAdded.accept(currentProject);
                }
            }
        }
    }

    /**
     * Removes files from the current project.
     */
    private void removeFilesFromProject() {
        if (currentProject == null) return;

        // A copy of the selection is taken because the table's selected-items list is live and
        // changes once the reload below refills the table, while the count is still needed for the
        // messages.
        List<ProjectFileEntry> selected = new ArrayList<>(
            fileTableView.getSelectionModel().getSelectedItems());
        // With no file row selected the method returns without asking anything.
        if (selected.isEmpty()) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Remove Files");
        alert.setHeaderText("Remove " + selected.size() + " file(s) from project?");
        alert.setContentText("Files will be removed from the project but not deleted from disk.");

        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);

        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Files are identified to the manager by their path.
                List<String> paths = new ArrayList<>();
                for (ProjectFileEntry entry : selected) {
                    paths.add(entry.path);
                }

                ProjectManager.Project updated = projectManager.removeFilesFromProject(
                    currentProject.id, paths);
                if (updated != null) {
                    currentProject = updated;
                    loadProjects();
                    projectListView.getSelectionModel().select(currentProject);
                    setStatus("✖ Removed " + selected.size() + " file(s) from project");
                    if (onProjectChanged != null) {
                        onProjectChanged.run();
                    }
                }
            }
        });
    }

    /**
     * Removes selected files (callback from context menu).
     */
    private void removeSelectedFiles() {
        removeFilesFromProject();
    }

    /**
     * Removes all files from the current project.
     */
    private void removeAllFiles() {
        // No confirmation is shown when there is no project or it has no files.
        if (currentProject == null || currentProject.files.isEmpty()) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Remove All Files");
        alert.setHeaderText("Remove all files from project?");
        alert.setContentText("This will remove " + currentProject.files.size() + " files from the project.");

        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);

        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                List<String> paths = new ArrayList<>();
                // Every file path of the current project is sent, so the manager is asked to
                // remove them all.
                for (ProjectManager.ProjectFileEntry entry : currentProject.files) {
                    paths.add(entry.path);
                }

                ProjectManager.Project updated = projectManager.removeFilesFromProject(
                    currentProject.id, paths);
                if (updated != null) {
                    currentProject = updated;
                    loadProjects();
                    projectListView.getSelectionModel().select(currentProject);
                    setStatus("🗑️ Removed all files from project");
                    if (onProjectChanged != null) {
                        onProjectChanged.run();
                    }
                }
            }
        });
    }

    /**
     * Exports the current project to a file.
     */
    private void exportProject() {
        if (currentProject == null) return;

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Project");
        chooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("Project Files", "*.json"));
        // Every character that is not an ASCII letter or digit becomes an underscore, so "My Mix
        // #2" suggests "My_Mix__2.json".
        chooser.setInitialFileName(currentProject.name.replaceAll("[^a-zA-Z0-9]", "_") + ".json");

        File file = chooser.showSaveDialog(dialogStage);
        if (file != null) {
            // The manager writes to the chosen absolute path and reports only success or failure,
            // which goes to the status bar.
            boolean success = projectManager.exportProject(
                currentProject.id, file.getAbsolutePath());
            if (success) {
                setStatus("📤 Project exported to: " + file.getName());
            } else {
                setStatus("❌ Failed to export project");
            }
        }
    }

    /**
     * Imports a project from a file.
     */
    private void importProject() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import Project");
        chooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("Project Files", "*.json"));

        File file = chooser.showOpenDialog(dialogStage);
        if (file != null) {
            // A null result means the import failed, shown in the status bar without a reload.
            ProjectManager.Project project = projectManager.importProject(file.getAbsolutePath());
            if (project != null) {
                loadProjects();
                projectListView.getSelectionModel().select(project);
                setStatus("📥 Project imported: " + project.name);
                if (onProjectChanged != null) {
                    onProjectChanged.run();
                }
            } else {
                setStatus("❌ Failed to import project");
            }
        }
    }

    // ========== DIALOG CONTROL ==========

    /**
     * Shows the Projects panel.
     */
    public void show() {
        // Reloading on every show picks up changes made while the panel was hidden.
        loadProjects();
        dialogStage.show();
        // toFront raises the window when it was already showing behind others.
        dialogStage.toFront();
        setStatus("Ready");
    }

    /**
     * Shows the Projects panel and waits for it to close.
     */
    public void showAndWait() {
        loadProjects();
        // Blocks the caller until the window closes; unlike show, the status bar text is left as
        // it was.
        dialogStage.showAndWait();
    }

    /**
     * Gets the root VBox.
     *
     * @return The root VBox
     */
    public VBox getRoot() {
        return root;
    }

    /**
     * Gets the currently selected project.
     *
     * @return The current project, or null if none selected
     */
    public ProjectManager.Project getCurrentProject() {
        return currentProject;
    }

    /**
     * Selects a project by ID.
     *
     * @param projectId The project ID
     */
    public void selectProject(String projectId) {
        // Matches by id, not by reference, and searches only the projects currently listed, so a
        // project hidden by the filter is not selected and the selection stays unchanged.
        for (ProjectManager.Project project : projectList) {
            if (project.id.equals(projectId)) {
                projectListView.getSelectionModel().select(project);
                break;
            }
        }
    }

    /**
     * Refreshes the project list.
     */
    public void refresh() {
        // After the reload the previously current project is selected again when there was one;
        // loadProjects itself selects the newest, so the previous one is kept first.
        ProjectManager.Project previous = currentProject;
        loadProjects();
        if (previous != null) {
            // If the previous project no longer exists, the newest project chosen by loadProjects
            // stays selected.
            selectProject(previous.id);
        }
    }

    /**
     * Closes this panel.
     */
    public void close() {
        dialogStage.close();
    }

    /**
     * Returns whether the panel is currently showing.
     *
     * @return true if showing
     */
    public boolean isShowing() {
        // True only while the stage is on screen, as after show and before close.
        return dialogStage.isShowing();
    }

    // ========== PROJECT LISTENER IMPLEMENTATION ==========

    @Override
    public void onProjectEvent(ProjectManager.ProjectEvent event, ProjectManager.Project project) {
        // UI changes belong on the JavaFX Application Thread, so the whole handler is queued there
        // whatever thread the manager reports from. Each handled event reloads the full list,
        // which resets the selection to the newest project.
        Platform.runLater(() -> {
            switch (event) {
                case CREATED:
                    setStatus("📁 Project created: " + project.name);
                    loadProjects();
                    break;
                case UPDATED:
                    setStatus("📝 Project updated: " + project.name);
                    loadProjects();
                    break;
                case DELETED:
                    setStatus("🗑️ Project deleted");
                    loadProjects();
                    if (onProjectDeleted != null) {
                        // The id comes from the project passed with the event.
                        onProjectDeleted.accept(project.id);
                    }
                    break;
                case ARCHIVED:
                    setStatus("📦 Project archived");
                    loadProjects();
                    break;
                case RESTORED:
                    setStatus("🔄 Project restored");
                    loadProjects();
                    break;
            }
            // Runs after every event, including any event kind the switch does not handle.
            if (onProjectChanged != null) {
                onProjectChanged.run();
            }
        });
    }

    // ========== HELPER METHODS ==========

    /**
     * Sets the status bar message.
     *
     * @param message The message to display
     */
    private void setStatus(String message) {
        // Each message is also logged at debug level, so the log keeps a trail of status changes.
        statusLabel.setText(message);
        LOGGER.debug(message);
    }

    /**
     * Formats a file size for display.
     *
     * @param bytes The size in bytes
     * @return Formatted size string
     */
    private String formatFileSize(long bytes) {
        // Sizes under 1024 are shown as plain bytes, such as "512 B".
        if (bytes < 1024) return bytes + " B";
        // exp is the whole power of 1024 in the size: 1536 gives 1, 5,000,000 gives 2.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        // exp - 1 indexes the prefix letters, so exp 1 picks K and exp 2 picks M.
        String pre = "KMGTPE".charAt(exp - 1) + "B";
        // 1536 / 1024 gives "1.5 KB"; 5,000,000 / 1024² gives about 4.77, shown as "4.8 MB".
        return String.format("%.1f %s", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * Formats a timestamp for display.
     *
     * @param timestamp The timestamp in milliseconds
     * @return Formatted date string
     */
    private String formatDate(long timestamp) {
        // The millisecond timestamp is shown in the system's default time zone.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault())
            .format(DATE_FORMATTER);
    }

    /**
     * Applies the current theme to the UI components.
     */
    private void applyTheme() {
        // The result is stored in the field; the inline root style set below takes precedence over
        // stylesheet rules for the root's background and border colours.
        isDarkMode = ThemeManager.isDarkModeActive();
        if (isDarkMode) {
            root.setStyle("-fx-background-color: #1a1a2e; -fx-border-color: #2a3a6a;");
            root.getStyleClass().add("theme-fix-surface");
        } else {
            root.setStyle("-fx-background-color: #f5f5f5; -fx-border-color: #e0e0e0;");
        }
    }

    // ========== WIRING VERIFICATION ==========

    /**
     * Verifies that all callback dependencies are properly wired.
     *
     * @return Map of callback names to their wiring status (true = wired)
     */
    public Map<String, Boolean> verifyWiring() {
        // A LinkedHashMap keeps insertion order, so the summary always lists the five callbacks in
        // this order.
        Map<String, Boolean> status = new LinkedHashMap<>();
        status.put("onProjectSelected", onProjectSelected != null);
        status.put("onProjectChanged", onProjectChanged != null);
        status.put("onProjectLoaded", onProjectLoaded != null);
        status.put("onProjectFilesAdded", onProjectFilesAdded != null);
        status.put("onProjectDeleted", onProjectDeleted != null);
        return status;
    }

    /**
     * Gets a summary of wiring status.
     *
     * @return Formatted wiring status summary
     */
    public String getWiringSummary() {
        // Each callback becomes one indented line, such as "  onProjectLoaded: ❌ NOT WIRED" when
        // that setter was never called.
        Map<String, Boolean> status = verifyWiring();
        StringBuilder sb = new StringBuilder();
        sb.append("ProjectsPanel Wiring:\n");
        for (Map.Entry<String, Boolean> entry : status.entrySet()) {
            sb.append("  ").append(entry.getKey()).append(": ")
              .append(entry.getValue() ? "✅ WIRED" : "❌ NOT WIRED").append("\n");
        }
        return sb.toString();
    }

    /**
     * Custom cell for project list items.
     */
    private class ProjectListCell extends ListCell<ProjectManager.Project> {
        /**
         * The nodes are built once per cell and reused; updateItem only changes their text,
         * progress and style for each project shown.
         */
        private final VBox content;
        private final Label nameLabel = new Label();
        private final Label infoLabel;
        private final ProgressBar progressBar;

        ProjectListCell() {
            nameLabel.setFont(Font.font("System", FontWeight.BOLD, 13));
            nameLabel.getStyleClass().add("panel-heading");

            infoLabel = new Label();
            infoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 10px;");

            progressBar = new ProgressBar(0);
            progressBar.setPrefWidth(100);
            progressBar.setPrefHeight(6);
            progressBar.setStyle("-fx-accent: #4CAF50;");

            HBox progressBox = new HBox(8, progressBar);
            progressBox.setAlignment(Pos.CENTER_LEFT);

            content = new VBox(2);
            content.getChildren().addAll(nameLabel, infoLabel, progressBox);
            content.setPadding(new Insets(4, 8, 4, 8));
        }

        @Override
        protected void updateItem(ProjectManager.Project project, boolean empty) {
            super.updateItem(project, empty);
            // Cells are recycled, so an empty cell has to drop the graphic it showed for an
            // earlier project.
            if (empty || project == null) {
                setGraphic(null);
                setText(null);
            } else {
                nameLabel.setText(project.name);

                // The info line reads, for example, "12 files · ACTIVE · " followed by the
                // formatted updatedAt; the status part is left out when the status is null.
                String info = project.files.size() + " files";
                if (project.status != null) {
                    info += " · " + project.status;
                }
                info += " · " + formatDate(project.updatedAt);
                infoLabel.setText(info);

                // The bar shows getProgress as a fraction; below, ACTIVE gets a light blue
                // background, ARCHIVED grey, and any other status none.
                progressBar.setProgress(project.getProgress());

                // Style based on status
                if (project.status == ProjectManager.Project.ProjectStatus.ACTIVE) {
                    content.setStyle("-fx-background-color: #e3f2fd; -fx-border-radius: 4; -fx-background-radius: 4;");
                } else if (project.status == ProjectManager.Project.ProjectStatus.ARCHIVED) {
                    content.setStyle("-fx-background-color: #f5f5f5; -fx-border-radius: 4; -fx-background-radius: 4;");
                } else {
                    content.setStyle("-fx-background-color: transparent;");
                }

                // The text is cleared so only the built graphic shows.
                setGraphic(content);
                setText(null);
            }
        }
    }
}
