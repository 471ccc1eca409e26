package audiomanager.core;

import audiomanager.util.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central registry for managing pipeline stage plugins.
 * 
 * <p>Features:
 * <ul>
 *   <li>Auto-discovery via Java ServiceLoader</li>
 *   <li>Enable/disable plugins at runtime</li>
 *   <li>Ordering of plugins</li>
 *   <li>Preference persistence</li>
 * </ul>
 * </p>
 * 
 * <p>Usage:
 * <pre>
 * // Get singleton instance
 * PluginRegistry registry = PluginRegistry.getInstance();
 * 
 * // Discover plugins (only the first call has an effect)
 * registry.discoverPlugins();
 * 
 * // Enable/disable plugins
 * registry.enablePlugin("Audio Normalization");
 * registry.disablePlugin("Translation");
 * 
 * // Get enabled plugins (sorted by order)
 * List&lt;PipelineStage&gt; enabled = registry.getEnabledPlugins();
 * </pre>
 * </p>
 * 
 * <p>Plugins are stored in a thread-safe collection.</p>
 */
public class PluginRegistry {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginRegistry.class);
    
    // Singleton instance
    private static volatile PluginRegistry instance;
    
    // Plugin storage
    private final List<PipelineStage> plugins = new CopyOnWriteArrayList<>();
    
    // Preferences
    private final PreferenceManager preferenceManager;
    
    // Discovery state
    private volatile boolean discovered = false;
    
    // Preference key prefix
    private static final String PREF_PREFIX = "plugin.enabled.";
    
    // Default state when plugin preference is missing
    private static final boolean DEFAULT_ENABLED = true;
    
    /**
     * Private constructor for singleton pattern.
     */
    private PluginRegistry() {
        this.preferenceManager = new PreferenceManager(PluginRegistry.class);
    }
    
    /**
     * Get the singleton instance of the plugin registry.
     * 
     * @return Plugin registry instance
     */
    public static PluginRegistry getInstance() {
        // Double-checked locking relies on instance being volatile, so another thread never sees a
        // partly built registry.
        if (instance == null) {
            synchronized (PluginRegistry.class) {
                if (instance == null) {
                    instance = new PluginRegistry();
                }
            }
        }
        return instance;
    }
    
    /**
     * Discover plugins using Java ServiceLoader.
     * Only the first call performs discovery.
     * 
     * <p>Discovered plugins are automatically registered.</p>
     */
    public synchronized void discoverPlugins() {
        if (discovered) {
            return; // Already discovered
        }
        
        // The flag is set before loading, so a failed discovery is not retried; clear() does not
        // reset it either.
        discovered = true;
        
        try {
            ServiceLoader<PipelineStage> loader = ServiceLoader.load(PipelineStage.class);
            
            // Providers are instantiated lazily during iteration. An exception stops the loop but
            // keeps the plugins already registered. The catch covers Exception only, so a
            // ServiceConfigurationError, being an Error, propagates to the caller.
            for (PipelineStage plugin : loader) {
                registerPlugin(plugin);
                LOGGER.info("Discovered plugin: {} (order: {})", 
                           plugin.getName(), plugin.getOrder());
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to discover plugins: {}", e.getMessage());
        }
    }
    
    /**
     * Register a plugin manually.
     * 
     * @param plugin Plugin to register
     */
    public void registerPlugin(PipelineStage plugin) {
        // Registration replaces any plugin with the same name, appends the new one, then re-sorts
        // by getOrder. These are separate writes on the copy-on-write list, each copying the
        // array. Readers iterate a snapshot and never get a concurrent modification exception.
        if (plugin == null) {
            return;
        }
        
        // Remove if already registered (replace)
        plugins.removeIf(p -> p.getName().equals(plugin.getName()));
        
        // Add to list
        plugins.add(plugin);
        
        // Sort by order
        plugins.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        
        // Set default enabled state if not already set
        String prefKey = PREF_PREFIX + plugin.getName();
        // An existing preference is kept, so a plugin the user disabled stays disabled across
        // restarts and re-registration. Only a missing key gets the default true.
        if (!preferenceManager.contains(prefKey)) {
            preferenceManager.putBoolean(prefKey, DEFAULT_ENABLED);
            preferenceManager.flush();
        }
        
        LOGGER.info("Registered plugin: {} (order: {})", 
                   plugin.getName(), plugin.getOrder());
    }
    
    /**
     * Unregister a plugin.
     * 
     * @param name Plugin name
     * @return true if plugin was found and removed
     */
    public boolean unregisterPlugin(String name) {
        // The stored preference is left behind, so registering the same name later restores its
        // last state.
        boolean removed = plugins.removeIf(p -> p.getName().equals(name));
        
        if (removed) {
            LOGGER.info("Unregistered plugin: {}", name);
        }
        
        return removed;
    }
    
    /**
     * Enable a plugin by name.
     * 
     * @param name Plugin name
     * @return true if plugin was found and enabled
     */
    public boolean enablePlugin(String name) {
        // Unknown names store nothing and return false. Each call flushes preferences immediately.
        for (PipelineStage plugin : plugins) {
            if (plugin.getName().equals(name)) {
                String prefKey = PREF_PREFIX + name;
                preferenceManager.putBoolean(prefKey, true);
                preferenceManager.flush();
                
                LOGGER.info("✅ Enabled plugin: {}", name);
                return true;
            }
        }
        
        LOGGER.warn("Plugin not found for enable: {}", name);
        return false;
    }
    
    /**
     * Disable a plugin by name.
     * 
     * @param name Plugin name
     * @return true if plugin was found and disabled
     */
    public boolean disablePlugin(String name) {
        for (PipelineStage plugin : plugins) {
            if (plugin.getName().equals(name)) {
                String prefKey = PREF_PREFIX + name;
                preferenceManager.putBoolean(prefKey, false);
                preferenceManager.flush();
                
                LOGGER.info("⛔ Disabled plugin: {}", name);
                return true;
            }
        }
        
        LOGGER.warn("Plugin not found for disable: {}", name);
        return false;
    }
    
    /**
     * Check if a plugin is enabled.
     * 
     * @param name Plugin name
     * @return true if enabled, false otherwise
     */
    public boolean isPluginEnabled(String name) {
        // The stored preference wins. registerPlugin writes a key for each registered name, so the
        // plugin fallback runs only when a key is absent. Such a stage must override isEnabled,
        // because the default calls straight back into this method.
        String prefKey = PREF_PREFIX + name;
        
        // Check preference first
        if (preferenceManager.contains(prefKey)) {
            return preferenceManager.getBoolean(prefKey, DEFAULT_ENABLED);
        }
        
        // Fall back to plugin's default
        for (PipelineStage plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin.isEnabled();
            }
        }
        
        // Names that are neither registered nor stored report enabled.
        return DEFAULT_ENABLED;
    }
    
    /**
     * Toggle a plugin's enabled state.
     * 
     * @param name Plugin name
     * @return New enabled state (true = now enabled), or null if plugin not found
     */
    public Boolean togglePlugin(String name) {
        for (PipelineStage plugin : plugins) {
            if (plugin.getName().equals(name)) {
                // Flips the effective state and stores it explicitly. A plugin enabled only by
                // default becomes explicitly disabled.
                boolean currentState = isPluginEnabled(name);
                boolean newState = !currentState;
                
                if (newState) {
                    enablePlugin(name);
                } else {
                    disablePlugin(name);
                }
                
                return newState;
            }
        }
        
        return null; // Plugin not found
    }

    /**
     * Enable all registered plugins (persists preferences).
     *
     * @return number of plugins updated
     */
    public int enableAllPlugins() {
        // Counts every registered plugin, including ones already enabled, and flushes once after
        // all writes.
        int count = 0;
        for (PipelineStage plugin : plugins) {
            String name = plugin.getName();
            String prefKey = PREF_PREFIX + name;
            preferenceManager.putBoolean(prefKey, true);
            count++;
        }
        preferenceManager.flush();
        LOGGER.info("✅ Enabled all {} plugins", count);
        return count;
    }

    /**
     * Disable all registered plugins (persists preferences).
     *
     * @return number of plugins updated
     */
    public int disableAllPlugins() {
        int count = 0;
        for (PipelineStage plugin : plugins) {
            String name = plugin.getName();
            String prefKey = PREF_PREFIX + name;
            preferenceManager.putBoolean(prefKey, false);
            count++;
        }
        preferenceManager.flush();
        LOGGER.info("⛔ Disabled all {} plugins", count);
        return count;
    }

    /**
     * Reset plugin preferences to default enabled state and persist them.
     */
    public void resetPluginStates() {
        // Only keys of currently registered plugins are rewritten; preferences of other names stay
        // as they were. clearPreferences has the same effect.
        for (PipelineStage plugin : plugins) {
            String name = plugin.getName();
            String prefKey = PREF_PREFIX + name;
            preferenceManager.putBoolean(prefKey, DEFAULT_ENABLED);
        }
        preferenceManager.flush();
        LOGGER.info("Reset all plugin states to default");
    }
    
    /**
     * Get all registered plugins.
     * 
     * @return Immutable list of all plugins
     */
    public List<PipelineStage> getAllPlugins() {
        // This is a snapshot: plugins registered or removed later do not appear in it.
        return Collections.unmodifiableList(new ArrayList<>(plugins));
    }
    
    /**
     * Get enabled plugins sorted by order.
     * 
     * @return Immutable list of enabled plugins
     */
    public List<PipelineStage> getEnabledPlugins() {
        List<PipelineStage> enabled = new ArrayList<>();
        
        for (PipelineStage plugin : plugins) {
            if (isPluginEnabled(plugin.getName())) {
                enabled.add(plugin);
            }
        }
        
        // The backing list is sorted only at registration time. Sorting here uses each plugin's
        // getOrder value at call time.
        enabled.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        
        return Collections.unmodifiableList(enabled);
    }
    
    /**
     * Get count of registered plugins.
     * 
     * @return Total number of plugins
     */
    public int getPluginCount() {
        return plugins.size();
    }
    
    /**
     * Get count of enabled plugins.
     * 
     * @return Number of enabled plugins
     */
    public int getEnabledPluginCount() {
        int count = 0;
        
        for (PipelineStage plugin : plugins) {
            if (isPluginEnabled(plugin.getName())) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Find a plugin by name.
     * 
     * @param name Plugin name
     * @return Plugin or null if not found
     */
    public PipelineStage findPlugin(String name) {
        for (PipelineStage plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }
    
    /**
     * Get plugin information (name, order, enabled state, description).
     * 
     * @return List of plugin info objects
     */
    public List<PluginInfo> getPluginInfos() {
        List<PluginInfo> infos = new ArrayList<>();
        
        for (PipelineStage plugin : plugins) {
            // Unlike the other list getters, this returns a modifiable list.
            boolean enabled = isPluginEnabled(plugin.getName());
            infos.add(new PluginInfo(
                plugin.getName(),
                plugin.getOrder(),
                enabled,
                getPluginDescription(plugin)
            ));
        }
        
        return infos;
    }
    
    /**
     * Plugin information holder.
     */
    public static class PluginInfo {
        public final String name;
        public final int order;
        public final boolean enabled;
        public final String description;
        
        public PluginInfo(String name, int order, boolean enabled, String description) {
            this.name = name;
            this.order = order;
            this.enabled = enabled;
            this.description = description;
        }
        
        @Override
        public String toString() {
            return String.format("PluginInfo{name='%s', order=%d, enabled=%s}", 
                               name, order, enabled);
        }
    }
    
    /**
     * Get description for a built-in plugin or generate a default from the class name.
     */
    private String getPluginDescription(PipelineStage plugin) {
        // Descriptions come from the display name or the class name; PipelineStage.getDescription
        // is not consulted. Fallback example: "NoiseGatePlugin" becomes "Noise Gate plugin", since
        // the regex puts a space before each capital and trim drops the leading one.
        String name = plugin.getName();
        
        // Built-in plugin descriptions
        if (name.equals("Audio Normalization")) {
            return "Normalizes audio volume before transcription";
        } else if (name.equals("Speaker Diarization")) {
            return "Identifies and labels speakers in transcripts";
        } else if (name.equals("ID3 Tagging")) {
            return "Adds ID3 metadata and .meta sidecar files to audio";
        } else if (name.equals("Translation")) {
            return "Translates transcripts to other languages";
        } else if (name.equals("AI Editing")) {
            return "Applies AI-powered edits to transcripts";
        }
        
        // Generate default description
        String simpleName = plugin.getClass().getSimpleName();
        if (simpleName.endsWith("Plugin") && simpleName.length() > 6) {
            String desc = simpleName.substring(0, simpleName.length() - 6)
                .replaceAll("([A-Z])", " $1").trim();
            return desc + " plugin";
        }
        
        // Reached when the class name does not end in "Plugin" or is exactly "Plugin".
        return "Custom plugin";
    }
    
    /**
     * Remove all registered plugins.
     */
    public void clear() {
        // Preferences and the discovered flag survive. discoverPlugins then does nothing, so
        // plugins must be registered manually.
        plugins.clear();
        LOGGER.info("Plugin registry cleared");
    }
    
    /**
     * Reset preferences of all registered plugins to the default enabled state.
     */
    public void clearPreferences() {
        for (PipelineStage plugin : plugins) {
            String name = plugin.getName();
            String prefKey = PREF_PREFIX + name;
            preferenceManager.putBoolean(prefKey, DEFAULT_ENABLED);
        }
        preferenceManager.flush();
        LOGGER.info("Plugin preferences cleared");
    }
    
    /**
     * Get summary of registered plugins.
     * 
     * @return Summary string
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Plugin Registry Summary ===\n");
        sb.append("Total plugins: ").append(getPluginCount()).append("\n");
        sb.append("Enabled plugins: ").append(getEnabledPluginCount()).append("\n");
        sb.append("\nPlugins:\n");
        
        for (PipelineStage plugin : plugins) {
            boolean enabled = isPluginEnabled(plugin.getName());
            String status = enabled ? "✅" : "⛔";
            sb.append(String.format("  %s %s (order: %d)\n", 
                     status, plugin.getName(), plugin.getOrder()));
        }
        
        return sb.toString();
    }
    
    /**
     * Check if discovery has been performed.
     * 
     * @return true if discovered, false otherwise
     */
    public boolean isDiscovered() {
        return discovered;
    }
}
