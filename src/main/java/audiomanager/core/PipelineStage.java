package audiomanager.core;

import audiomanager.model.BatchFileItem;
import audiomanager.model.ProcessingConfig;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;

import org.slf4j.LoggerFactory;

/**
 * Interface for pipeline stage plugins.
 * Each stage can modify processing and transcription configs before/after transcription.
 * 
 * <p>Stages are executed in order determined by {@link #getOrder()}.
 * Lower numbers execute first.</p>
 * 
 * <p>Plugin lifecycle:
 * <ol>
 *   <li>Discovery (via ServiceLoader)</li>
 *   <li>Registration (via PluginRegistry)</li>
 *   <li>Enable/Disable (user preference)</li>
 *   <li>Execution (in pipeline order)</li>
 * </ol>
 * </p>
 */
public interface PipelineStage {
    
    /**
     * Get the name of this pipeline stage.
     * Used as the plugin's key in the registry.
     * 
     * @return Stage name
     */
    default String getName() {
        // The registry keys plugins and their preferences by this name. Two stages whose classes
        // share a simple name therefore replace each other on registration.
        return this.getClass().getSimpleName();
    }
    
    /**
     * Check if this plugin is enabled.
     * Default implementation checks PluginRegistry.
     * Plugins can override to provide custom enable/disable logic.
     * 
     * @return true if plugin is enabled, false to skip it
     */
    default boolean isEnabled() {
        // Answers from the stored "plugin.enabled." preference, which registerPlugin writes for
        // every registered name.
        return PluginRegistry.getInstance().isPluginEnabled(getName());
    }
    
    /**
     * Enable or disable this plugin.
     * Default implementation delegates to PluginRegistry.
     * 
     * @param enabled true to enable, false to disable
     */
    default void setEnabled(boolean enabled) {
        if (enabled) {
            PluginRegistry.getInstance().enablePlugin(getName());
        } else {
            PluginRegistry.getInstance().disablePlugin(getName());
        }
    }
    
    /**
     * Get a human-readable description of this plugin's purpose.
     * 
     * @return Plugin description
     */
    default String getDescription() {
        String name = getName();
        // The length check leaves a class named exactly "Plugin" unchanged. Example:
        // "NoiseGatePlugin" gives "NoiseGate plugin". Unlike the registry's description, no space
        // is inserted inside the name.
        if (name.endsWith("Plugin") && name.length() > 6) {
            return name.substring(0, name.length() - 6) + " plugin";
        }
        return name;
    }
    
    /**
     * Get the execution order for this pipeline stage.
     * Lower numbers execute first. Default is 500.
     * 
     * @return Execution order (lower = earlier)
     */
    default int getOrder() {
        // Stages with equal order keep their relative list order, since List.sort is stable.
        return 500;
    }
    
    /**
     * Called before transcription starts.
     * Can modify processing and transcription configs.
     * 
     * @param file The batch file item being processed
     * @param processing The processing configuration
     * @param transcription The transcription configuration
     * @return Modified processing configuration
     * @throws Exception if processing fails
     */
    default ProcessingConfig beforeTranscription(BatchFileItem file,
                                                 ProcessingConfig processing,
                                                 TranscriptionConfig transcription) throws Exception {
        // Only the processing config is returned, so this hook cannot swap in a different
        // TranscriptionConfig.
        return processing;
    }
    
    /**
     * Called after transcription completes.
     * Can modify transcription results.
     * 
     * @param file The batch file item that was processed
     * @param result The transcription result
     * @param processing The processing configuration used
     * @param transcription The transcription configuration used
     * @return Modified transcription result
     * @throws Exception if processing fails
     */
    default TranscriptionResult afterTranscription(BatchFileItem file,
                                                   TranscriptionResult result,
                                                   ProcessingConfig processing,
                                                   TranscriptionConfig transcription) throws Exception {
        return result;
    }
    
    /**
     * Get the plugin version.
     * 
     * @return Plugin version (e.g., "1.0.0")
     */
    default String getVersion() {
        return "1.0.0";
    }
    
    /**
     * Get the plugin author.
     * 
     * @return Plugin author
     */
    default String getAuthor() {
        return "AudioManager Project Contributors";
    }
    
    /**
     * Called when plugin is loaded.
     * Use for initialization that should happen once.
     */
    default void onLoad() {
        // Default: no initialization needed
    }
    
    /**
     * Called when plugin is unloaded.
     * Use for cleanup and resource deallocation.
     */
    default void onUnload() {
        // Default: no cleanup needed
    }
    
    /**
     * Check if this is a built-in plugin or external.
     * Built-in plugins are recognized by their name.
     * 
     * @return true if built-in, false if external
     */
    default boolean isBuiltIn() {
        String name = getName();
        // These are display names with spaces, which a class simple name cannot contain. A stage
        // matches only if it overrides getName.
        return name.equals("Audio Normalization") ||
               name.equals("Speaker Diarization") ||
               name.equals("ID3 Tagging") ||
               name.equals("Translation") ||
               name.equals("AI Editing");
    }
    
    /**
     * Get plugin configuration summary.
     * 
     * @return Configuration summary string
     */
    default String getConfigurationSummary() {
        return "Default configuration";
    }
    
    /**
     * Check if plugin requires restart to apply changes.
     * 
     * @return true if restart required, false otherwise
     */
    default boolean requiresRestart() {
        return false;
    }

    /**
     * Called before transcription with both result and config tracking.
     * 
     * <p>Returns the configs (possibly modified).</p>
     * 
     * @param file The batch file item being processed
     * @param processing The processing configuration
     * @param transcription The transcription configuration
     * @return Object array with [modified ProcessingConfig, TranscriptionConfig]
     */
    default Object[] beforeTranscriptionWithResult(BatchFileItem file,
                                                   ProcessingConfig processing,
                                                   TranscriptionConfig transcription) {
        // Default: delegate to beforeTranscription
        try {
            // Index 0 is the ProcessingConfig and index 1 the TranscriptionConfig, and callers
            // must cast. Any exception from beforeTranscription is logged, and the inputs come
            // back unchanged.
            ProcessingConfig newProc = beforeTranscription(file, processing, transcription);
            return new Object[] { newProc, transcription };
        } catch (Exception e) {
            // If it fails, return original configs
            LoggerFactory.getLogger(getClass()).error("{} failed before transcription", getName(), e);
            return new Object[] { processing, transcription };
        }
    }
}
