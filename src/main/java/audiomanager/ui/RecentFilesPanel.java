/*
 * Keeps a capped list of recently used files in preferences and shows it as a searchable, grouped
 * JavaFX list that hands chosen files to a callback. The list is read as JSON. When that yields
 * nothing, it falls back to a semicolon-separated path string with per-path timestamps, and every
 * save writes both forms back. Each change to the list or to the search, group or type controls
 * goes through updateList, which filters, sorts newest first, groups and rebuilds every row from
 * scratch. Rows route double-clicks, the add button and the context menu to the callback or to
 * removal, and a row whose file is gone offers removal instead. New and re-added files go to the
 * front, so trimming from the end keeps at most fifty entries.
 */
package audiomanager.ui;

import audiomanager.util.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recent Files Panel for quick access to recently processed files.
 * Provides history tracking, search, filtering, and batch processing shortcuts.
 * 
 * Features:
 * - Recent files history
 * - Search and filter functionality
 * - Group by date/status/type
 * - One-click addition to batch queue
 * - File status indicators
 * - Persistence across sessions via PreferenceManager
 * - Dark/Light theme support
 */
public class RecentFilesPanel extends VBox {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RecentFilesPanel.class);
    
    // Constants
    private static final int MAX_RECENT_FILES = 50;
    /**
     * Preference key holding the entry list as Gson JSON; the legacy path string and the per-path
     * timestamps use keys built inline in loadRecentFiles and saveRecentFiles.
     */
    private static final String PREF_KEY = "recent_files";
    private static final String PREF_TIMESTAMPS_KEY = "recent_files_timestamps";
    /**
     * Names longer than this many characters are cut and suffixed with three dots by
     * getDisplayName.
     */
    private static final int MAX_DISPLAY_NAME_LENGTH = 40;
    
    /**
     * Row timestamp pattern: abbreviated month, day, four-digit year and 24-hour time, using the
     * default locale, with the system time zone applied by getFormattedTimestamp.
     */
    private static final DateTimeFormatter DATE_FORMATTER = 
        DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm");
    
    // Services
    private final PreferenceManager prefManager;
    private final Gson gson;
    
    // Data
    private final List<RecentFileEntry> recentFiles;
    /**
     * Receives the File for double-clicks, the add button and the Add to Queue menu item; it may
     * be null, in which case those actions only log.
     */
    private final java.util.function.Consumer<File> onFileSelected;
    
    // UI Components
    private VBox listContainer;
    private TextField searchField;
    private Label countLabel;
    private Button clearAllButton;
    private Button refreshButton;
    private ToggleGroup groupByToggle;
    private RadioButton groupByDateRadio;
    private RadioButton groupByStatusRadio;
    private RadioButton groupByTypeRadio;
    private ComboBox<String> filterComboBox;
    private Label emptyLabel;
    
    // State
    private String currentFilter = "";
    /**
     * Starts as DATE to match the Date radio button that createControls selects.
     */
    private GroupByMode currentGroupMode = GroupByMode.DATE;
    /**
     * Read by the row hover handlers when the pointer moves; it is set only by applyTheme.
     */
    private boolean isDarkMode = false;
    
    /**
     * Grouping modes for recent files.
     */
    public enum GroupByMode {
        DATE("Date"),
        STATUS("Status"),
        TYPE("File Type");
        
        private final String displayName;
        
        GroupByMode(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * File status types.
     */
    public enum FileStatus {
        /**
         * The display name is also the STATUS group key and the row badge text, so changing it
         * changes both.
         */
        PROCESSED("✅ Processed"),
        FAILED("❌ Failed"),
        PENDING("⏳ Pending"),
        CANCELLED("⏹️ Cancelled");
        
        private final String displayName;
        
        FileStatus(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Recent file entry with metadata.
     */
    public static class RecentFileEntry {
        /**
         * Public fields plus the no-argument constructor let Gson read and write entries directly;
         * path holds an absolute path and is the identity used by addRecentFile and the update
         * methods.
         */
        public String path;
        public String name;
        /**
         * Epoch milliseconds of the last add, refreshed when the same path is added again.
         */
        public long timestamp;
        public long size;
        /**
         * Milliseconds; zero or less counts as unknown and hides the duration from the row.
         */
        public long duration;
        /**
         * May be null, for example when read from JSON without a status; rows then show a generic
         * icon and an empty badge, and STATUS grouping puts the entry under Unknown.
         */
        public FileStatus status;
        public String model;
        public String language;
        public Map<String, Object> metadata = new HashMap<>();
        
        // Default constructor for Gson
        public RecentFileEntry() {}
        
        /**
         * Captures path, name and size when the entry is made and starts it as PENDING with the
         * current time.
         */
        public RecentFileEntry(File file) {
            this.path = file.getAbsolutePath();
            this.name = file.getName();
            this.timestamp = System.currentTimeMillis();
            this.size = file.length();
            this.status = FileStatus.PENDING;
        }
        
        public boolean exists() {
            // Checks the disk on every call; loading and saving use it to drop entries whose files
            // are gone.
            return path != null && new File(path).exists();
        }
        
        public String getFormattedSize() {
            return formatFileSize(size);
        }
        
        public String getFormattedTimestamp() {
            // Converts the stored epoch milliseconds to local time in the system zone before
            // formatting.
            return LocalDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp), 
                ZoneId.systemDefault()
            ).format(DATE_FORMATTER);
        }
        
        public String getFormattedDuration() {
            // Works in whole seconds: 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min,
            // printed as 1h 2m 5s. Sub-second remainders are dropped, so 999 ms prints as 0s.
            if (duration <= 0) return "Unknown";
            long seconds = duration / 1000;
            if (seconds < 60) return seconds + "s";
            long minutes = seconds / 60;
            seconds = seconds % 60;
            if (minutes < 60) return minutes + "m " + seconds + "s";
            long hours = minutes / 60;
            minutes = minutes % 60;
            return hours + "h " + minutes + "m " + seconds + "s";
        }
        
        public String getDisplayName() {
            // A 45-character name keeps its first 40 characters plus three dots; names of 40
            // characters or fewer pass through unchanged.
            if (name.length() > MAX_DISPLAY_NAME_LENGTH) {
                return name.substring(0, MAX_DISPLAY_NAME_LENGTH) + "...";
            }
            return name;
        }
        
        public String getFileExtension() {
            // Takes the text after the last dot, lower-cased, so song.Live.MP3 gives mp3. No dot,
            // or a dot only at index 0, gives an empty string, so .profile counts as having no
            // extension.
            int dot = name.lastIndexOf('.');
            return dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
        }
        
        public String getGroupKey(GroupByMode mode) {
            // DATE keys returned here must match the fixed order list in sortGroupKeys; the other
            // modes sort their keys by natural String order.
            switch (mode) {
                case DATE:
                    return getDateGroup();
                case STATUS:
                    return status != null ? status.displayName : "Unknown";
                case TYPE:
                    String ext = getFileExtension();
                    // Extensions are upper-cased, so mp3 and MP3 share one group, and an empty
                    // extension groups under No Extension.
                    return ext.isEmpty() ? "No Extension" : ext.toUpperCase();
                default:
                    return "Other";
            }
        }
        
        private String getDateGroup() {
            // Checks run in order and the first match wins: calendar today, calendar yesterday,
            // then within 7 days and within 30 days counted back from this moment. An entry 8 days
            // old lands in This Month, and one 31 days old is Older. A later timestamp on another
            // day also counts as This Week.
            LocalDateTime date = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp), 
                ZoneId.systemDefault()
            );
            LocalDateTime now = LocalDateTime.now();
            
            if (date.toLocalDate().equals(now.toLocalDate())) {
                return "Today";
            } else if (date.toLocalDate().equals(now.minusDays(1).toLocalDate())) {
                return "Yesterday";
            } else if (date.isAfter(now.minusDays(7))) {
                return "This Week";
            } else if (date.isAfter(now.minusDays(30))) {
                return "This Month";
            } else {
                return "Older";
            }
        }
        
        private static String formatFileSize(long bytes) {
            // Powers of 1024 choose the unit. For 1536 bytes the log ratio is about 1.06, so exp
            // is 1 and the unit is KB, and 1536/1024 prints as 1.5 KB. exp 2 maps to M, and so on.
            // String.format uses the default locale, so the decimal mark may be a comma.
            if (bytes < 1024) return bytes + " B";
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = "KMGTPE".charAt(exp - 1) + "B";
            return String.format("%.1f %s", bytes / Math.pow(1024, exp), pre);
        }
    }
    
    /**
     * Create a new recent files panel.
     * 
     * @param prefManager preference manager for persistence
     * @param onFileSelected callback when a file is selected
     */
    public RecentFilesPanel(PreferenceManager prefManager, java.util.function.Consumer<File> onFileSelected) {
        this.prefManager = prefManager;
        this.onFileSelected = onFileSelected;
        this.recentFiles = new ArrayList<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        
        // This inline style gives the light look until applyTheme replaces it at the end of
        // buildUI.
        setSpacing(8);
        setPadding(new Insets(10));
        setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #e0e0e0; " +
                 "-fx-border-radius: 4; -fx-background-radius: 4;");
        getStyleClass().add("theme-fix-surface-alt");
        
        // Entries must be loaded before buildUI, because its updateList call renders them; loading
        // touches no UI field.
        loadRecentFiles();
        buildUI();
        
        LOGGER.debug("RecentFilesPanel initialized with {} files", recentFiles.size());
    }
    
    /**
     * Build the UI components.
     */
    private void buildUI() {
        // Clearing first lets buildUI rebuild the whole panel. The order below matters: updateList
        // reads countLabel, filterComboBox, listContainer and emptyLabel, and applyTheme reads
        // searchField, and each is created before those calls.
        getChildren().clear();
        
        // Header
        HBox header = createHeader();
        getChildren().add(header);
        
        // Search and filter
        HBox searchBox = createSearchBar();
        getChildren().add(searchBox);
        
        // Controls
        HBox controls = createControls();
        getChildren().add(controls);
        
        // File list container
        listContainer = new VBox(4);
        listContainer.setPadding(new Insets(8, 0, 8, 0));
        
        ScrollPane scrollPane = new ScrollPane(listContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(300);
        scrollPane.setMaxHeight(400);
        scrollPane.setMinHeight(100);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        scrollPane.getStyleClass().add("theme-fix-surface-alt");
        getChildren().add(scrollPane);
        
        // Empty state
        emptyLabel = new Label("No recent files\n\nFiles you process will appear here for quick access.");
        // This single label is reused, and updateList re-adds it whenever the stored list is
        // empty.
        emptyLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 12px; -fx-alignment: center;");
        emptyLabel.setWrapText(true);
        emptyLabel.setAlignment(Pos.CENTER);
        emptyLabel.setPadding(new Insets(40));
        emptyLabel.setMaxWidth(Double.MAX_VALUE);
        
        // applyTheme sets isDarkMode and then calls updateList again, so building renders the list
        // twice.
        updateList();
        applyTheme();
    }
    
    /**
     * Create the header section.
     */
    private HBox createHeader() {
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 4, 0));
        
        // Icon
        Label iconLabel = new Label("📁");
        iconLabel.setFont(Font.font("System", 16));
        
        // Title
        Label titleLabel = new Label("Recent Files");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 14));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");
        
        // Spacer
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // File count
        countLabel = new Label("0 files");
        // Shows the filtered count, not the stored total; updateList rewrites it on each render.
        countLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");
        
        // Clear all button
        clearAllButton = new Button("Clear All");
        clearAllButton.setStyle("-fx-background-color: transparent;" +
                               "-fx-text-fill: #e74c3c;" +
                               "-fx-font-size: 11px;" +
                               "-fx-cursor: hand;" +
                               "-fx-underline: true;");
        // Opens a confirmation dialog; nothing is removed unless OK is chosen.
        clearAllButton.setOnAction(e -> clearAll());
        clearAllButton.setTooltip(new Tooltip("Remove all files from recent list"));
        
        header.getChildren().addAll(iconLabel, titleLabel, spacer, countLabel, clearAllButton);
        return header;
    }
    
    /**
     * Create the search bar.
     */
    private HBox createSearchBar() {
        HBox searchBox = new HBox(8);
        searchBox.setAlignment(Pos.CENTER_LEFT);
        searchBox.setPadding(new Insets(0, 0, 4, 0));
        
        Label searchLabel = new Label("🔍");
        searchLabel.setStyle("-fx-font-size: 12px;");
        
        searchField = new TextField();
        searchField.setPromptText("Filter recent files...");
        searchField.setPrefWidth(200);
        searchField.getStyleClass().add("theme-fix-surface-alt");
        // Each keystroke rebuilds the list. The stored filter is lower-cased and trimmed, so
        // matching ignores case and surrounding spaces.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            currentFilter = newVal.toLowerCase().trim();
            updateList();
        });
        
        // Refresh button
        refreshButton = new Button("🔄");
        refreshButton.setStyle("-fx-background-color: transparent;" +
                              "-fx-font-size: 12px;" +
                              "-fx-cursor: hand;");
        // Refresh reloads from preferences, which also drops missing files and rewrites both
        // stored forms.
        refreshButton.setOnAction(e -> refresh());
        refreshButton.setTooltip(new Tooltip("Refresh recent files list"));
        
        HBox.setHgrow(searchField, Priority.ALWAYS);
        
        searchBox.getChildren().addAll(searchLabel, searchField, refreshButton);
        return searchBox;
    }
    
    /**
     * Create controls for grouping and filtering.
     */
    private HBox createControls() {
        HBox controls = new HBox(15);
        controls.setAlignment(Pos.CENTER_LEFT);
        controls.setPadding(new Insets(2, 0, 6, 0));
        
        // Group by label
        Label groupLabel = new Label("Group by:");
        groupLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        
        // Group by radio buttons
        ToggleGroup toggleGroup = new ToggleGroup();
        
        groupByDateRadio = new RadioButton("Date");
        groupByDateRadio.setToggleGroup(toggleGroup);
        // Selected by default to match the DATE starting mode; the shared toggle group keeps only
        // one of the three buttons on.
        groupByDateRadio.setSelected(true);
        groupByDateRadio.setStyle("-fx-font-size: 11px;");
        groupByDateRadio.setOnAction(e -> {
            currentGroupMode = GroupByMode.DATE;
            updateList();
        });
        
        groupByStatusRadio = new RadioButton("Status");
        groupByStatusRadio.setToggleGroup(toggleGroup);
        groupByStatusRadio.setStyle("-fx-font-size: 11px;");
        groupByStatusRadio.setOnAction(e -> {
            currentGroupMode = GroupByMode.STATUS;
            updateList();
        });
        
        groupByTypeRadio = new RadioButton("Type");
        groupByTypeRadio.setToggleGroup(toggleGroup);
        groupByTypeRadio.setStyle("-fx-font-size: 11px;");
        groupByTypeRadio.setOnAction(e -> {
            currentGroupMode = GroupByMode.TYPE;
            updateList();
        });
        
        // Filter dropdown
        Label filterLabel = new Label("Filter:");
        filterLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        
        filterComboBox = new ComboBox<>();
        // These labels are matched literally in filterFiles, so renaming one here needs the same
        // change there.
        filterComboBox.getItems().addAll("All Files", "Audio", "Video", "Text", "Other");
        // The value is set before the action handler is attached, so setting it here cannot run
        // updateList while listContainer is still null.
        filterComboBox.setValue("All Files");
        filterComboBox.setStyle("-fx-font-size: 11px; -fx-pref-width: 100px;");
        filterComboBox.setOnAction(e -> updateList());
        
        // Spacer
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        controls.getChildren().addAll(groupLabel, groupByDateRadio, groupByStatusRadio, groupByTypeRadio,
                                      spacer, filterLabel, filterComboBox);
        return controls;
    }
    
    /**
     * Update the file list display.
     */
    private void updateList() {
        // Each render removes every row and builds new ones, so row nodes and their context menus
        // are not reused between renders.
        listContainer.getChildren().clear();
        
        // An empty stored list shows the shared empty-state label. A non-empty list whose entries
        // are all filtered out shows a separate no-match message instead.
        if (recentFiles.isEmpty()) {
            listContainer.getChildren().add(emptyLabel);
            countLabel.setText("0 files");
            return;
        }
        
        // Filter files
        List<RecentFileEntry> filtered = filterFiles(recentFiles);
        
        if (filtered.isEmpty()) {
            Label noMatch = new Label("No files match your filters");
            noMatch.setStyle("-fx-text-fill: #999; -fx-font-size: 12px; -fx-alignment: center;");
            noMatch.setAlignment(Pos.CENTER);
            noMatch.setPadding(new Insets(20));
            listContainer.getChildren().add(noMatch);
            countLabel.setText("0 files");
            return;
        }
        
        // Group files
        Map<String, List<RecentFileEntry>> groups = groupFiles(filtered);
        
        // Sort group keys
        List<String> groupKeys = new ArrayList<>(groups.keySet());
        // The key order from groupFiles is discarded here; sortGroupKeys decides the display
        // order.
        sortGroupKeys(groupKeys);
        
        // Display groups
        for (String groupKey : groupKeys) {
            List<RecentFileEntry> groupFiles = groups.get(groupKey);
            if (groupFiles == null || groupFiles.isEmpty()) continue;
            
            // Group header
            Label groupHeader = new Label(groupKey + " (" + groupFiles.size() + ")");
            groupHeader.setFont(Font.font("System", FontWeight.BOLD, 12));
            groupHeader.setStyle("-fx-text-fill: #666; -fx-padding: 4 0 2 0;");
            groupHeader.getStyleClass().add("panel-heading");
            listContainer.getChildren().add(groupHeader);
            
            // File items
            for (RecentFileEntry entry : groupFiles) {
                Node item = createFileItem(entry);
                listContainer.getChildren().add(item);
            }
        }
        
        // The shown count is taken after filtering, so a search that narrows 20 stored entries
        // down to 3 shows 3 files.
        countLabel.setText(filtered.size() + " files");
    }
    
    /**
     * Filter files based on current search and type filter.
     */
    private List<RecentFileEntry> filterFiles(List<RecentFileEntry> files) {
        // Search text is matched against the full file name, not the shortened display name, so
        // text past the 40th character still matches. Results come back newest first by timestamp.
        return files.stream()
            .filter(entry -> {
                // Search filter
                if (!currentFilter.isEmpty()) {
                    String name = entry.name.toLowerCase();
                    if (!name.contains(currentFilter)) {
                        return false;
                    }
                }
                
                // Type filter
                String filter = filterComboBox.getValue();
                // A combo value outside the four cases falls out of the switch and keeps the
                // entry, just as All Files does.
                if (filter != null && !filter.equals("All Files")) {
                    String ext = entry.getFileExtension();
                    switch (filter) {
                        case "Audio":
                            return isAudioFile(ext);
                        case "Video":
                            return isVideoFile(ext);
                        case "Text":
                            return isTextFile(ext);
                        case "Other":
                            // Other means the extension is in none of the three lists, which
                            // includes files with no extension.
                            return !isAudioFile(ext) && !isVideoFile(ext) && !isTextFile(ext);
                    }
                }
                
                return true;
            })
            .sorted((a, b) -> Long.compare(b.timestamp, a.timestamp))
            .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }
    
    /**
     * Group files by the current grouping mode.
     */
    private Map<String, List<RecentFileEntry>> groupFiles(List<RecentFileEntry> files) {
        // LinkedHashMap keeps keys in first-seen order, and each entry is added to exactly one
        // group.
        Map<String, List<RecentFileEntry>> groups = new LinkedHashMap<>();
        
        for (RecentFileEntry entry : files) {
            String key = entry.getGroupKey(currentGroupMode);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
        }
        
        // Sort each group by timestamp
        for (List<RecentFileEntry> group : groups.values()) {
            // Each group ends newest first, matching the order of the filtered input.
            group.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        }
        
        return groups;
    }
    
    /**
     * Sort group keys based on grouping mode.
     */
    private void sortGroupKeys(List<String> keys) {
        // DATE keys follow the fixed order below, and any key missing from it gets index 5 and
        // sorts after Older. Other modes use natural String order, so TYPE keys sort
        // alphabetically, with FLAC before MP3, and STATUS keys sort by their full display text
        // including the leading symbol.
        if (currentGroupMode == GroupByMode.DATE) {
            // Sort date groups in logical order
            List<String> order = Arrays.asList("Today", "Yesterday", "This Week", "This Month", "Older");
            keys.sort((a, b) -> {
                int idxA = order.indexOf(a);
                int idxB = order.indexOf(b);
                if (idxA == -1) idxA = order.size();
                if (idxB == -1) idxB = order.size();
                return Integer.compare(idxA, idxB);
            });
        } else {
            // Alphabetical sort
            Collections.sort(keys);
        }
    }
    
    /**
     * Create a file item UI component.
     */
    private Node createFileItem(RecentFileEntry entry) {
        // Handlers below capture this entry object, so queueing, selecting and removing all act on
        // that exact instance.
        HBox item = new HBox(10);
        item.setAlignment(Pos.CENTER_LEFT);
        item.setPadding(new Insets(6, 8, 6, 8));
        item.setStyle("-fx-background-color: white;" +
                      "-fx-border-radius: 4;" +
                      "-fx-background-radius: 4;" +
                      "-fx-cursor: hand;");
        item.getStyleClass().add("theme-fix-surface");
        
        // Status icon
        Label statusLabel = new Label();
        // A null status is handled before the switch, because switching on a null enum throws
        // NullPointerException.
        if (entry.status == null) {
            statusLabel.setText("📄");
            statusLabel.setStyle("-fx-font-size: 14px;");
        } else switch (entry.status) {
            case PROCESSED:
                statusLabel.setText("✅");
                statusLabel.setStyle("-fx-font-size: 14px;");
                break;
            case FAILED:
                statusLabel.setText("❌");
                statusLabel.setStyle("-fx-font-size: 14px;");
                break;
            case PENDING:
                statusLabel.setText("⏳");
                statusLabel.setStyle("-fx-font-size: 14px;");
                break;
            case CANCELLED:
                statusLabel.setText("⏹️");
                statusLabel.setStyle("-fx-font-size: 14px;");
                break;
            default:
                statusLabel.setText("📄");
                statusLabel.setStyle("-fx-font-size: 14px;");
        }
        
        // File info
        VBox infoBox = new VBox(2);
        HBox.setHgrow(infoBox, Priority.ALWAYS);
        
        Label nameLabel = new Label(entry.getDisplayName());
        nameLabel.setFont(Font.font("System", 12));
        nameLabel.setStyle("-fx-text-fill: #2c3e50;");
        nameLabel.setWrapText(true);
        
        HBox detailsBox = new HBox(12);
        detailsBox.setAlignment(Pos.CENTER_LEFT);
        
        Label sizeLabel = new Label(entry.getFormattedSize());
        sizeLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");
        
        Label timeLabel = new Label(entry.getFormattedTimestamp());
        timeLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");
        
        Label durationLabel = new Label(entry.getFormattedDuration());
        durationLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");
        
        detailsBox.getChildren().addAll(sizeLabel, timeLabel);
        // Duration is added only when positive, so the Unknown text from getFormattedDuration
        // never appears in a row.
        if (entry.duration > 0) {
            detailsBox.getChildren().add(durationLabel);
        }
        
        infoBox.getChildren().addAll(nameLabel, detailsBox);
        
        // Status badge
        Label statusTextLabel = new Label(entry.status != null ? entry.status.displayName : "");
        // With a null status, the two helpers give an empty badge with grey text and a transparent
        // background.
        statusTextLabel.setStyle("-fx-font-size: 10px;" +
                                "-fx-text-fill: " + getStatusColor(entry.status) + ";" +
                                "-fx-padding: 2 8;" +
                                "-fx-background-color: " + getStatusBackground(entry.status) + ";" +
                                "-fx-background-radius: 4;");
        
        // Add to queue button
        Button addButton = new Button("➕");
        addButton.setStyle("-fx-background-color: #4CAF50;" +
                          "-fx-text-fill: white;" +
                          "-fx-font-size: 12px;" +
                          "-fx-padding: 2 6;" +
                          "-fx-background-radius: 4;" +
                          "-fx-cursor: hand;");
        // The add button and a double-click both end in the same callback once the file is found
        // on disk.
        addButton.setOnAction(e -> addToQueue(entry));
        addButton.setTooltip(new Tooltip("Add to batch queue"));
        
        // Remove button
        Button removeButton = new Button("✕");
        removeButton.setStyle("-fx-background-color: transparent;" +
                             "-fx-text-fill: #999;" +
                             "-fx-font-size: 10px;" +
                             "-fx-cursor: hand;");
        removeButton.setOnAction(e -> removeFile(entry));
        removeButton.setTooltip(new Tooltip("Remove from recent list"));
        
        // Double-click to select
        item.setOnMouseClicked(e -> {
            // Only a primary-button double click selects; single clicks do nothing.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                selectFile(entry);
            }
        });
        
        // Hover effect
        item.setOnMouseEntered(e -> {
            // The hover and exit styles replace the whole inline style string, so any other inline
            // property of the row must be repeated in each of these strings and in the initial
            // one.
            if (isDarkMode) {
                item.setStyle("-fx-background-color: #2a2a4a;" +
                              "-fx-border-radius: 4;" +
                              "-fx-background-radius: 4;" +
                              "-fx-cursor: hand;");
            } else {
                item.setStyle("-fx-background-color: #f0f0f0;" +
                              "-fx-border-radius: 4;" +
                              "-fx-background-radius: 4;" +
                              "-fx-cursor: hand;");
            }
        });
        
        item.setOnMouseExited(e -> {
            if (isDarkMode) {
                item.setStyle("-fx-background-color: #1a1a2e;" +
                              "-fx-border-radius: 4;" +
                              "-fx-background-radius: 4;" +
                              "-fx-cursor: hand;");
            } else {
                item.setStyle("-fx-background-color: white;" +
                              "-fx-border-radius: 4;" +
                              "-fx-background-radius: 4;" +
                              "-fx-cursor: hand;");
            }
        });
        
        // Context menu
        ContextMenu contextMenu = createContextMenu(entry);
        // The menu is built once per row and shown at the pointer's screen position.
        item.setOnContextMenuRequested(e -> contextMenu.show(item, e.getScreenX(), e.getScreenY()));
        
        item.getChildren().addAll(statusLabel, infoBox, statusTextLabel, addButton, removeButton);
        return item;
    }
    
    /**
     * Create context menu for a file entry.
     */
    private ContextMenu createContextMenu(RecentFileEntry entry) {
        // Remove and Clear All here call the same methods as the row's remove button and the
        // header button.
        ContextMenu menu = new ContextMenu();
        
        MenuItem addItem = new MenuItem("➕ Add to Queue");
        addItem.setOnAction(e -> addToQueue(entry));
        
        MenuItem openItem = new MenuItem("📂 Open File Location");
        openItem.setOnAction(e -> openFileLocation(entry));
        
        MenuItem removeItem = new MenuItem("🗑️ Remove from Recent");
        removeItem.setOnAction(e -> removeFile(entry));
        
        MenuItem clearAllItem = new MenuItem("🗑️ Clear All Recent");
        clearAllItem.setOnAction(e -> clearAll());
        
        menu.getItems().addAll(addItem, openItem, new SeparatorMenuItem(), removeItem, clearAllItem);
        return menu;
    }
    
    /**
     * Select a file and notify the selection callback.
     */
    private void selectFile(RecentFileEntry entry) {
        // A missing file opens a dialog offering removal instead of reaching the callback.
        if (!entry.exists()) {
            showFileNotFoundDialog(entry);
            return;
        }
        
        if (onFileSelected != null) {
            // The File is built from the stored absolute path, so the callback gets an absolute
            // path even when the file was first added through a relative one.
            onFileSelected.accept(new File(entry.path));
        }
        
        LOGGER.debug("File selected: {}", entry.path);
    }
    
    /**
     * Add a file to the batch queue.
     */
    private void addToQueue(RecentFileEntry entry) {
        // Same check and callback as selectFile; only the log level and message differ.
        if (!entry.exists()) {
            showFileNotFoundDialog(entry);
            return;
        }
        
        File file = new File(entry.path);
        if (onFileSelected != null) {
            onFileSelected.accept(file);
        }
        
        LOGGER.info("File added to queue: {}", entry.name);
    }
    
    /**
     * Remove a file from the recent list.
     */
    private void removeFile(RecentFileEntry entry) {
        // RecentFileEntry does not override equals, so this removes by identity. Saving then also
        // prunes any other entries whose files have vanished.
        recentFiles.remove(entry);
        saveRecentFiles();
        updateList();
        LOGGER.debug("File removed from recent: {}", entry.name);
    }
    
    /**
     * Clear all recent files.
     */
    private void clearAll() {
        // showAndWait blocks until the dialog closes, and any answer other than OK leaves the list
        // as it was.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Clear Recent Files");
        confirm.setHeaderText("Remove all files from recent list?");
        confirm.setContentText("This action cannot be undone.");
        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);
        
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Saving an empty list writes an empty JSON array and an empty legacy string, so
                // the next load finds nothing in either form.
                recentFiles.clear();
                saveRecentFiles();
                updateList();
                LOGGER.info("All recent files cleared");
            }
        });
    }
    
    /**
     * Open the file location in file explorer.
     */
    private void openFileLocation(RecentFileEntry entry) {
        try {
            File file = new File(entry.path);
            if (file.exists()) {
                // The platform is picked from the os.name property. Windows and macOS reveal the
                // file itself, while other systems open its parent folder with xdg-open.
                String os = System.getProperty("os.name").toLowerCase();
                if (os.contains("win")) {
                    Runtime.getRuntime().exec("explorer.exe /select,\"" + file.getAbsolutePath() + "\"");
                } else if (os.contains("mac")) {
                    Runtime.getRuntime().exec(new String[]{"open", "-R", file.getAbsolutePath()});
                } else {
                    Runtime.getRuntime().exec(new String[]{"xdg-open", file.getParent()});
                }
            } else {
                showFileNotFoundDialog(entry);
            }
        } catch (IOException e) {
            // Launch failures are only logged, and no dialog is shown.
            LOGGER.warn("Failed to open file location: {}", e.getMessage());
        }
    }
    
    /**
     * Refresh the file list.
     */
    private void refresh() {
        // Replaces the in-memory list with what preferences hold, then re-renders using the
        // current search, type filter and grouping.
        loadRecentFiles();
        updateList();
        LOGGER.debug("Recent files refreshed");
    }
    
    /**
     * Show file not found dialog.
     */
    private void showFileNotFoundDialog(RecentFileEntry entry) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("File Not Found");
        alert.setHeaderText("The file no longer exists");
        alert.setContentText("File: " + entry.name + "\n\nRemove it from the recent list?");
        // Yes and No replace the default buttons; only Yes removes the entry, which also saves and
        // re-renders.
        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        ThemeManager.applyCurrentThemeToDialog(alert.getDialogPane(), null);
        
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.YES) {
                removeFile(entry);
            }
        });
    }
    
    /**
     * Load recent files from preferences.
     */
    private void loadRecentFiles() {
        // Clearing first means that if an exception stops the load, the panel keeps only what was
        // added before it, possibly nothing.
        recentFiles.clear();
        
        try {
            String json = prefManager.getString(PREF_KEY, "");
            if (json != null && !json.isEmpty()) {
                Type type = new TypeToken<List<RecentFileEntry>>(){}.getType();
                // Gson builds each entry through the no-argument constructor, so fields missing
                // from the JSON keep their defaults: zero numbers, null strings and a null status.
                List<RecentFileEntry> loaded = gson.fromJson(json, type);
                if (loaded != null) {
                    recentFiles.addAll(loaded);
                }
            }
            
            // Also load from legacy format for compatibility
            if (recentFiles.isEmpty()) {
                // The legacy form is read only when the JSON gave no entries. It is a
                // semicolon-separated path list, and each timestamp comes from a key built from
                // the path's hashCode, defaulting to the current time.
                String legacy = prefManager.getString("recent_files_legacy", "");
                if (!legacy.isEmpty()) {
                    String[] paths = legacy.split(";");
                    for (String path : paths) {
                        File file = new File(path);
                        // Legacy paths that no longer exist are skipped; each rebuilt entry starts
                        // as PENDING with its size read now.
                        if (file.exists()) {
                            RecentFileEntry entry = new RecentFileEntry(file);
                            entry.timestamp = prefManager.getLong(
                                "recent_file_ts_" + path.hashCode(), 
                                System.currentTimeMillis()
                            );
                            recentFiles.add(entry);
                        }
                    }
                }
            }
            
            // Remove non-existing files
            recentFiles.removeIf(entry -> !entry.exists());
            
            // Limit to max count
            while (recentFiles.size() > MAX_RECENT_FILES) {
                // Trimming removes from the end of the list, where addRecentFile leaves the least
                // recently added or used entries.
                recentFiles.remove(recentFiles.size() - 1);
            }
            
            // Saving right after loading rewrites both stored forms, so a list recovered from the
            // legacy string is kept as JSON from then on.
            saveRecentFiles();
            LOGGER.debug("Loaded {} recent files", recentFiles.size());
            
        } catch (Exception e) {
            // On any failure, such as malformed JSON, the save above is skipped, so the stored
            // data stays as it was while the panel shows what was loaded.
            LOGGER.warn("Failed to load recent files: {}", e.getMessage());
        }
    }
    
    /**
     * Save recent files to preferences.
     */
    private void saveRecentFiles() {
        // Pruning missing files on every save means any status or duration update can also drop
        // other entries whose files were deleted.
        try {
            // Clean up non-existing files
            recentFiles.removeIf(entry -> !entry.exists());
            
            // Limit to max count
            while (recentFiles.size() > MAX_RECENT_FILES) {
                recentFiles.remove(recentFiles.size() - 1);
            }
            
            // Save as JSON
            String json = gson.toJson(recentFiles);
            prefManager.putString(PREF_KEY, json);
            
            // Save paths and timestamps for legacy compatibility
            StringBuilder legacy = new StringBuilder();
            for (RecentFileEntry entry : recentFiles) {
                if (legacy.length() > 0) legacy.append(";");
                legacy.append(entry.path);
                // One timestamp key per path, named from the path's hashCode, matching what
                // loadRecentFiles reads back.
                prefManager.putLong("recent_file_ts_" + entry.path.hashCode(), entry.timestamp);
            }
            prefManager.putString("recent_files_legacy", legacy.toString());
            
            prefManager.flush();
            
        } catch (Exception e) {
            // Save errors are only logged, so after one the in-memory list may differ from the
            // stored one.
            LOGGER.warn("Failed to save recent files: {}", e.getMessage());
        }
    }
    
    /**
     * Add a file to recent files.
     * 
     * @param file the file to add
     */
    public void addRecentFile(File file) {
        // Null or missing files are ignored silently, and nothing is saved or re-rendered for
        // them.
        if (file == null || !file.exists()) return;
        
        // Check if already exists
        for (RecentFileEntry entry : recentFiles) {
            // Matching is by absolute path string. A repeat add refreshes the timestamp and moves
            // the entry to the front, so trimming drops it last.
            if (entry.path.equals(file.getAbsolutePath())) {
                // Update timestamp
                entry.timestamp = System.currentTimeMillis();
                // The loop returns straight after this removal, because continuing to iterate the
                // changed list would throw ConcurrentModificationException. Status and duration
                // carry over to the moved entry.
                recentFiles.remove(entry);
                recentFiles.add(0, entry);
                saveRecentFiles();
                updateList();
                return;
            }
        }
        
        // Add new entry
        RecentFileEntry entry = new RecentFileEntry(file);
        // New entries go to the front, so trimming from the end drops the least recently added
        // or used entries first.
        recentFiles.add(0, entry);
        
        // Limit to max count
        while (recentFiles.size() > MAX_RECENT_FILES) {
            // With 50 entries already stored, adding a new file makes 51, and this loop drops the
            // last one to leave 50.
            recentFiles.remove(recentFiles.size() - 1);
        }
        
        saveRecentFiles();
        updateList();
        
        LOGGER.debug("File added to recent: {}", file.getName());
    }
    
    /**
     * Update file status.
     * 
     * @param file the file to update
     * @param status new status
     */
    public void updateFileStatus(File file, FileStatus status) {
        // Only the first entry with the same absolute path changes. A file not in the list is
        // ignored, and no entry is created for it.
        if (file == null) return;
        
        for (RecentFileEntry entry : recentFiles) {
            if (entry.path.equals(file.getAbsolutePath())) {
                // A null status is stored as given and later shown with the generic icon.
                entry.status = status;
                saveRecentFiles();
                updateList();
                return;
            }
        }
    }
    
    /**
     * Update file duration.
     * 
     * @param file the file to update
     * @param durationMs duration in milliseconds
     */
    public void updateFileDuration(File file, long durationMs) {
        // Same lookup as updateFileStatus; a duration of zero or less hides the duration from the
        // row.
        if (file == null) return;
        
        for (RecentFileEntry entry : recentFiles) {
            if (entry.path.equals(file.getAbsolutePath())) {
                entry.duration = durationMs;
                saveRecentFiles();
                updateList();
                return;
            }
        }
    }
    
    /**
     * Check if a file is an audio file.
     */
    private boolean isAudioFile(String ext) {
        // The extension is lower-cased and checked against a list built on each call; an empty
        // extension matches none of the three lists.
        return Arrays.asList("mp3", "wav", "flac", "ogg", "m4a", "wma", "aac", 
                            "opus", "alac", "aiff", "amr", "ac3").contains(ext.toLowerCase());
    }
    
    /**
     * Check if a file is a video file.
     */
    private boolean isVideoFile(String ext) {
        return Arrays.asList("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", 
                            "m4v", "mpg", "mpeg").contains(ext.toLowerCase());
    }
    
    /**
     * Check if a file is a text file.
     */
    private boolean isTextFile(String ext) {
        // The audio, video and text lists share no extension, so each extension fits at most one
        // type filter, and Other catches the rest.
        return Arrays.asList("txt", "srt", "vtt", "csv", "json", "xml", "html", 
                            "md", "log").contains(ext.toLowerCase());
    }
    
    /**
     * Get color for status.
     */
    private String getStatusColor(FileStatus status) {
        // A null status gets the same grey as CANCELLED.
        if (status == null) return "#666";
        switch (status) {
            case PROCESSED: return "#2e7d32";
            case FAILED: return "#c62828";
            case PENDING: return "#ed6c02";
            case CANCELLED: return "#666";
            default: return "#666";
        }
    }
    
    /**
     * Get background color for status.
     */
    private String getStatusBackground(FileStatus status) {
        // A null status gives a transparent badge, unlike CANCELLED, which gets a light
        // background.
        if (status == null) return "transparent";
        switch (status) {
            case PROCESSED: return "#e8f5e9";
            case FAILED: return "#ffebee";
            case PENDING: return "#fff3e0";
            case CANCELLED: return "#f5f5f5";
            default: return "transparent";
        }
    }
    
    /**
     * Apply theme colors.
     */
    private void applyTheme() {
        // isDarkMode is set only here, and applyTheme runs only from buildUI, so the mode is fixed
        // when the panel is built.
        isDarkMode = ThemeManager.isDarkModeActive();
        if (isDarkMode) {
            setStyle("-fx-background-color: #1a1a2e;" +
                     "-fx-border-color: #2a3a6a;" +
                     "-fx-border-radius: 4;" +
                     "-fx-background-radius: 4;");
            searchField.setStyle("-fx-background-color: #2a2a4a; -fx-text-fill: #e0e0e0;");
            searchField.getStyleClass().add("theme-fix-surface-alt");
        } else {
            setStyle("-fx-background-color: #f8f9fa;" +
                     "-fx-border-color: #e0e0e0;" +
                     "-fx-border-radius: 4;" +
                     "-fx-background-radius: 4;");
            searchField.setStyle("-fx-background-color: white;");
        }
        updateList();
    }
    
    /**
     * Get all recent files.
     */
    public List<RecentFileEntry> getRecentFiles() {
        // Returns a shallow copy: callers cannot reorder or trim the panel's list, but the entries
        // are the same objects, so changes to their public fields show on the next render.
        return new ArrayList<>(recentFiles);
    }
    
    /**
     * Get the number of recent files.
     */
    public int getFileCount() {
        // Counts all stored entries and ignores the search and type filter, unlike the count
        // label.
        return recentFiles.size();
    }
    
    /**
     * Check if there are any recent files.
     */
    public boolean hasFiles() {
        return !recentFiles.isEmpty();
    }
}
