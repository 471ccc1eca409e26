package audiomanager.ui;

import audiomanager.core.PipelineStage;
import audiomanager.core.PluginRegistry;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin management dialog.
 *
 * <p>Displays all discovered pipeline plugins in a table and allows the user to
 * enable/disable third-party plugins or perform bulk actions.
 *
 * <p>Built-in plugins are shown but their enabled checkbox is disabled; their
 * state is controlled by batch settings.
 *
 * <p>The dialog uses {@link PluginRegistry} as the authoritative backend.
 *
 * @see PluginRegistry
 */
public class PluginManagementDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginManagementDialog.class);

    private final Stage stage;
    private final PluginRegistry registry;
    private final ObservableList<PluginItem> pluginItems = FXCollections.observableArrayList();
    private TableView<PluginItem> tableView;
    private Label statusLabel;

    /**
     * Creates the plugin management dialog and builds its UI.
     *
     * <p>Call {@link #show()} to display the dialog.
     */
    public PluginManagementDialog() {
        this.registry = PluginRegistry.getInstance();

        // The stage is created before buildUI() because buildUI sets its scene.
        this.stage = new Stage();
        stage.initStyle(StageStyle.UTILITY);
        // Application-modal blocks input to every other window until the dialog closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("🔌 Plugin Management");
        stage.setMinWidth(750);
        stage.setMinHeight(500);
        stage.setResizable(true);

        buildUI();
    }

    /**
     * Builds and wires up the dialog layout.
     */
    private void buildUI() {
        VBox root = new VBox(15);
        root.setPadding(new Insets(20));
        root.setStyle("-fx-background-color: #f8f9fa;");
        root.getStyleClass().add("theme-fix-surface-alt");

        // Header section
        Label headerLabel = new Label("🔌 Plugin Management");
        headerLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        Label subtitleLabel = new Label(
            "View the pipeline stages the application runs. "
            + "Built-in stages are controlled by batch settings and cannot be "
            + "disabled here; third-party plugins can be toggled on or off."
        );
        subtitleLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #7f8c8d;");
        subtitleLabel.setWrapText(true);

        // Toolbar with refresh and enable/disable all buttons
        HBox toolbar = buildToolbar();

        // Plugin table
        tableView = createTable();

        // Status bar
        statusLabel = new Label("Loading plugins...");
        statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666; -fx-padding: 4 0 0 0;");

        // Button bar
        HBox buttonBox = buildButtonBox();

        // The order of children here sets the top-to-bottom layout of the dialog.
        root.getChildren().addAll(headerLabel, subtitleLabel, toolbar, tableView, statusLabel, buttonBox);

        // The label and table fields must already be assigned, since the queued refresh uses both.
        refreshPluginList();

        Scene scene = new Scene(root);
        stage.setScene(scene);
        // The theme is applied only after the scene is attached to the stage.
        ThemeManager.applyCurrentThemeToDialog(null, scene);
    }

    /**
     * Builds the toolbar with global enable/disable controls.
     *
     * @return the toolbar {@link HBox}
     */
    private HBox buildToolbar() {
        HBox toolbar = new HBox(10);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(5, 0, 5, 0));

        Button refreshButton = new Button("🔄 Refresh");
        refreshButton.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; -fx-padding: 6 14; -fx-background-radius: 4;");
        refreshButton.setOnAction(e -> refreshPluginList());

        Button enableAllButton = new Button("✅ Enable All (Third-Party)");
        enableAllButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-padding: 6 14; -fx-background-radius: 4;");
        enableAllButton.setOnAction(e -> enableAllThirdPartyPlugins());

        Button disableAllButton = new Button("⛔ Disable All (Third-Party)");
        disableAllButton.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-padding: 6 14; -fx-background-radius: 4;");
        disableAllButton.setOnAction(e -> disableAllThirdPartyPlugins());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label infoLabel = new Label("💡 Double-click a third-party plugin to toggle it");
        infoLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        toolbar.getChildren().addAll(refreshButton, enableAllButton, disableAllButton, spacer, infoLabel);
        return toolbar;
    }

    /**
     * Creates the plugin table with all columns configured.
     *
     * @return a configured {@link TableView} for plugin display
     */
    private TableView<PluginItem> createTable() {
        TableView<PluginItem> table = new TableView<>();
        table.setItems(pluginItems);
        table.setPrefHeight(300);

        // Name column
        TableColumn<PluginItem, String> nameCol = new TableColumn<>("Plugin Name");
        nameCol.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
        nameCol.setPrefWidth(180);
        nameCol.setStyle("-fx-alignment: CENTER-LEFT;");

        // Description column
        TableColumn<PluginItem, String> descCol = new TableColumn<>("Description");
        descCol.setCellValueFactory(cellData -> cellData.getValue().descriptionProperty());
        descCol.setPrefWidth(300);
        descCol.setStyle("-fx-alignment: CENTER-LEFT;");

        // Order column
        TableColumn<PluginItem, String> orderCol = new TableColumn<>("Order");
        orderCol.setCellValueFactory(cellData -> cellData.getValue().orderProperty());
        orderCol.setPrefWidth(70);
        orderCol.setStyle("-fx-alignment: CENTER;");

        // Type column - shows "Built-in" or "Third-party"
        TableColumn<PluginItem, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(cellData -> {
            PipelineStage p = cellData.getValue().getPlugin();
            String label = p.isBuiltIn() ? "Built-in" : "Third-party";
            return new SimpleStringProperty(label);
        });
        typeCol.setPrefWidth(100);
        typeCol.setStyle("-fx-alignment: CENTER;");
        typeCol.setCellFactory(column -> new TableCell<PluginItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    // This literal must match the one produced by the type column's value factory;
                    // any other text is styled as third-party.
                    if ("Built-in".equals(item)) {
                        setStyle("-fx-text-fill: #666; -fx-font-style: italic;");
                    } else {
                        setStyle("-fx-text-fill: #2e7d32; -fx-font-weight: bold;");
                    }
                }
            }
        });

        // Enabled column with checkbox cell factory
        TableColumn<PluginItem, Boolean> enabledCol = new TableColumn<>("Enabled");
        enabledCol.setCellValueFactory(cellData -> cellData.getValue().enabledProperty());
        enabledCol.setPrefWidth(100);
        enabledCol.setStyle("-fx-alignment: CENTER;");
        enabledCol.setCellFactory(column -> new TableCell<PluginItem, Boolean>() {
            private final CheckBox checkBox = new CheckBox();

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    // A cell can be updated before it is attached to a row. It can also hold a
                    // value while its row has no item, so both cases fall back to an empty cell.
                    PluginItem pluginItem = getTableRow() != null ? getTableRow().getItem() : null;
                    if (pluginItem == null) {
                        setGraphic(null);
                        setText(null);
                        return;
                    }

                    // The same CheckBox instance is kept per cell and only reconfigured on each
                    // update.
                    checkBox.setSelected(item);
                    boolean builtIn = pluginItem.getPlugin().isBuiltIn();
                    checkBox.setDisable(builtIn);
                    if (builtIn) {
                        checkBox.setTooltip(new Tooltip(
                            "Built-in plugins are always active. "
                            + "Their behavior is controlled by batch settings, not by this dialog."));
                    } else {
                        checkBox.setTooltip(new Tooltip("Enable or disable this third-party plugin."));
                    }

                    // Cells are recycled across rows, so the handler is replaced on every update.
                    // This way it always acts on the item the cell shows now, not one it showed
                    // earlier.
                    checkBox.setOnAction(e -> {
                        boolean enabled = checkBox.isSelected();
                        pluginItem.setEnabled(enabled);
                        updatePluginEnabled(pluginItem.getPlugin(), enabled);
                        // The Status column is computed per cell, so the rows are redrawn.
                        getTableView().refresh();
                    });

                    setGraphic(checkBox);
                    setText(null);
                }
            }
        });

        // Status column
        TableColumn<PluginItem, String> statusCol = new TableColumn<>("Status");
        // The text is computed from isEnabled() each time the cell value is requested, rather than
        // bound to the enabled property.
        statusCol.setCellValueFactory(cellData -> {
            PluginItem item = cellData.getValue();
            return new SimpleStringProperty(
                item.isEnabled() ? "✅ Active" : "⛔ Disabled");
        });
        statusCol.setPrefWidth(90);
        statusCol.setStyle("-fx-alignment: CENTER;");
        statusCol.setCellFactory(column -> new TableCell<PluginItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    // Styling keys on the check-mark emoji in the status text, so changing that
                    // text must keep the emoji or enabled rows turn red.
                    if (item.contains("✅")) {
                        setStyle("-fx-text-fill: #2e7d32; -fx-font-weight: bold;");
                    } else {
                        setStyle("-fx-text-fill: #c62828;");
                    }
                }
            }
        });

        // Row factory for double-click toggle
        table.setRowFactory(view -> {
            TableRow<PluginItem> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Only a double-click on a row that holds an item acts. Single clicks and clicks
                // on empty filler rows are ignored.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    PluginItem item = row.getItem();
                    if (item != null && !item.getPlugin().isBuiltIn()) {
                        togglePlugin(item);
                    } else if (item != null) {
                        // The row factory reads statusLabel when the click happens, so the label
                        // may be created after the table.
                        statusLabel.setText("ℹ️ Built-in plugins cannot be toggled from this dialog");
                        statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666; -fx-padding: 4 0 0 0;");
                    }
                }
            });
            return row;
        });

        table.getColumns().addAll(nameCol, descCol, orderCol, typeCol, enabledCol, statusCol);

        // Columns share the table width, so the preferred widths act as starting proportions, and
        // no horizontal scrollbar appears.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        return table;
    }

    /**
     * Builds the bottom button bar.
     *
     * @return the button {@link HBox}
     */
    private HBox buildButtonBox() {
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));

        Button closeButton = new Button("Close");
        closeButton.setStyle("-fx-padding: 8 20; -fx-background-radius: 4;");
        closeButton.setOnAction(e -> stage.close());

        buttonBox.getChildren().add(closeButton);
        return buttonBox;
    }

    /**
     * Refreshes the plugin list by re-running plugin discovery and populating
     * the table with the current registry state.
     *
     * <p>Runs on the FX Application Thread; safe to call from any thread.
     */
    private void refreshPluginList() {
        // Work is queued on the FX thread, not run at once, so the table and status text change
        // only after the caller returns. The constructor and show() each queue a refresh. Each run
        // clears the items before re-adding them, so repeated refreshes never leave duplicate
        // rows.
        Platform.runLater(() -> {
            pluginItems.clear();
            registry.discoverPlugins();
            List<PipelineStage> plugins = registry.getAllPlugins();
            // With no plugins, the method returns after the message. The table stays empty and the
            // summary and log line are skipped.
            if (plugins.isEmpty()) {
                statusLabel.setText("ℹ️ No plugins found.");
                statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #7f8c8d; -fx-padding: 4 0 0 0;");
                return;
            }
            for (PipelineStage plugin : plugins) {
                pluginItems.add(new PluginItem(plugin));
            }
            // For example, 5 plugins of which 3 are built-in yields "5 plugin(s) loaded: 3
            // built-in, 2 third-party".
            long builtInCount = plugins.stream().filter(PipelineStage::isBuiltIn).count();
            long thirdPartyCount = plugins.size() - builtInCount;
            statusLabel.setText(String.format(
                "✅ %d plugin(s) loaded: %d built-in, %d third-party",
                plugins.size(), builtInCount, thirdPartyCount));
            statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #2e7d32; -fx-padding: 4 0 0 0;");
            LOGGER.info("Plugin list refreshed: {} plugins ({} built-in, {} third-party)",
                plugins.size(), builtInCount, thirdPartyCount);
        });
    }

    /**
     * Toggles a plugin's enable/disable state and updates the display.
     *
     * @param item the plugin item to toggle
     */
    private void togglePlugin(PluginItem item) {
        // Both this method and the row handler reject built-ins, so callers other than the row
        // handler get the same message.
        if (item == null) return;
        if (item.getPlugin().isBuiltIn()) {
            statusLabel.setText("ℹ️ Built-in plugins cannot be toggled from this dialog");
            statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666; -fx-padding: 4 0 0 0;");
            return;
        }
        // The new state is the inverse of the item's current view state, not a value read from the
        // registry.
        boolean newState = !item.isEnabled();
        item.setEnabled(newState);
        updatePluginEnabled(item.getPlugin(), newState);
        // The refresh is queued after the registry call. When it runs, it rebuilds every row from
        // the registry and replaces the "Enabled/Disabled" status text with the load summary.
        refreshPluginList();
    }

    /**
     * Delegates enable/disable to {@link PluginRegistry}. This method is a
     * no-op for built-in plugins.
     *
     * @param plugin  the plugin to update
     * @param enabled whether the plugin should be active
     */
    private void updatePluginEnabled(PipelineStage plugin, boolean enabled) {
        // A null plugin and built-in stages both return before the registry is touched. The
        // disabled checkbox in the table is therefore not the only guard.
        if (plugin == null) return;
        if (plugin.isBuiltIn()) {
            // Built-in stages are never toggled from this dialog; their state is
            // controlled by batch settings.
            LOGGER.debug("Ignoring enable toggle for built-in plugin '{}'", plugin.getName());
            return;
        }
        String name = plugin.getName();
        if (enabled) {
            // The registry is addressed by plugin name, so two plugins sharing a name would be
            // switched together.
            registry.enablePlugin(name);
            LOGGER.info("✅ Enabled plugin '{}'", name);
            statusLabel.setText("✅ Enabled: " + name);
        } else {
            registry.disablePlugin(name);
            LOGGER.info("⛔ Disabled plugin '{}'", name);
            statusLabel.setText("⛔ Disabled: " + name);
        }
        statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666; -fx-padding: 4 0 0 0;");
    }

    /**
     * Enables all plugins that are not built-in. Built-in stages are not
     * affected.
     */
    private void enableAllThirdPartyPlugins() {
        // The list is fixed before the confirmation opens, so the count in the header matches the
        // items changed. For example, with three third-party plugins of which one is already on,
        // the header asks to enable 2.
        List<PluginItem> thirdParty = pluginItems.stream()
            .filter(item -> !item.getPlugin().isBuiltIn())
            .filter(item -> !item.isEnabled())
            .toList();
        if (thirdParty.isEmpty()) {
            statusLabel.setText("ℹ️ No disabled third-party plugins to enable");
            statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666; -fx-padding: 4 0 0 0;");
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Enable All Third-Party Plugins");
        confirm.setHeaderText("Enable " + thirdParty.size() + " third-party plugin(s)?");
        confirm.setContentText("Built-in plugins are not affected by this operation; their state is controlled by batch settings.");
        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);
        // Waits for the user's answer while keeping events flowing, so the main dialog still
        // repaints.
        Optional<ButtonType> result = confirm.showAndWait();
        // Cancel or closing the alert leaves every item and the registry unchanged.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            for (PluginItem item : thirdParty) {
                item.setEnabled(true);
                updatePluginEnabled(item.getPlugin(), true);
            }
            refreshPluginList();
        }
    }

    /**
     * Disables all plugins that are not built-in. Built-in stages are not
     * affected.
     */
    private void disableAllThirdPartyPlugins() {
        // Only enabled third-party items are taken, so a plugin that is already off is neither
        // counted nor touched again.
        List<PluginItem> thirdParty = pluginItems.stream()
            .filter(item -> !item.getPlugin().isBuiltIn())
            .filter(PluginItem::isEnabled)
            .toList();
        if (thirdParty.isEmpty()) {
            statusLabel.setText("ℹ️ No enabled third-party plugins to disable");
            statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666; -fx-padding: 4 0 0 0;");
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Disable All Third-Party Plugins");
        confirm.setHeaderText("Disable " + thirdParty.size() + " third-party plugin(s)?");
        confirm.setContentText("Built-in plugins are not affected by this operation; their state is controlled by batch settings.");
        ThemeManager.applyCurrentThemeToDialog(confirm.getDialogPane(), null);
        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            for (PluginItem item : thirdParty) {
                item.setEnabled(false);
                updatePluginEnabled(item.getPlugin(), false);
            }
            refreshPluginList();
        }
    }

    /**
     * Shows the plugin management dialog and blocks until it is closed.
     */
    public void show() {
        refreshPluginList();
        // This blocks until the window closes. The refresh queued just above runs while it waits.
        stage.showAndWait();
    }

    /**
     * Convenience factory for external callers. Creates and shows a new
     * {@code PluginManagementDialog}. Requires the JavaFX application thread.
     */
    public static void showDialog() {
        // A new dialog, stage and table are built on each call; nothing is reused between calls.
        PluginManagementDialog dialog = new PluginManagementDialog();
        dialog.show();
    }

    /**
     * View model for a plugin item in the dialog table.
     *
     * <p>Exposes plugin metadata as {@link SimpleStringProperty} /
     * {@link SimpleBooleanProperty} so it can be used directly with JavaFX
     * table column cell value factories.
     *
     * @see PipelineStage
     */
    public static class PluginItem {
        private final PipelineStage plugin;
        private final SimpleStringProperty name;
        private final SimpleStringProperty description;
        private final SimpleStringProperty order;
        private final SimpleBooleanProperty enabled;

        /**
         * Creates a new plugin item wrapping the given {@link PipelineStage} instance.
         *
         * @param plugin the plugin to represent
         */
        public PluginItem(PipelineStage plugin) {
            this.plugin = plugin;
            this.name = new SimpleStringProperty(plugin.getName());
            this.description = new SimpleStringProperty(plugin.getDescription());
            this.order = new SimpleStringProperty(String.valueOf(plugin.getOrder()));
            // This is a snapshot of the plugin's state when the item is built. setEnabled changes
            // only this view model; the registry is changed separately through
            // updatePluginEnabled.
            this.enabled = new SimpleBooleanProperty(plugin.isEnabled());
        }

        /** @return the plugin name */
        public String getName() { return name.get(); }
        /** @return the plugin description */
        public String getDescription() { return description.get(); }
        /** @return the order hint as a string */
        public String getOrder() { return order.get(); }
        /** @return {@code true} if the plugin is currently enabled */
        public boolean isEnabled() { return enabled.get(); }

        /** @return the name property for use in JavaFX binding */
        public SimpleStringProperty nameProperty() { return name; }
        /** @return the description property for use in JavaFX binding */
        public SimpleStringProperty descriptionProperty() { return description; }
        /** @return the order property for use in JavaFX binding */
        public SimpleStringProperty orderProperty() { return order; }
        /** @return the enabled property for use in JavaFX binding */
        public SimpleBooleanProperty enabledProperty() { return enabled; }

        /** @return the wrapped {@link PipelineStage} instance */
        public PipelineStage getPlugin() { return plugin; }

        /**
         * Updates the observable enabled state of this item.
         *
         * @param enabled the new enable state
         */
        public void setEnabled(boolean enabled) {
            this.enabled.set(enabled);
        }

        @Override
        public String toString() {
            return String.format("PluginItem{name='%s', enabled=%s}", name.get(), enabled.get());
        }
    }
}
