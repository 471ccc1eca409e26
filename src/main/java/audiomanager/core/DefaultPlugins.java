/*
 * Three post-transcription stages, each implementing PipelineStage and reporting a name, an order
 * value (400, 500, 600), a description and a summary. Each afterTranscription call receives the
 * current TranscriptionResult and returns either a replacement or the same object, so a skipped or
 * failed step leaves the transcript as it was. Services and enable flags are read through
 * suppliers on every call rather than captured at construction, so they reflect whatever the
 * suppliers return at that moment. All three classes log through one shared static logger.
 */
package audiomanager.core;

import audiomanager.model.BatchFileItem;
import audiomanager.model.ProcessingConfig;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default plugin implementations that process after transcription completes.
 */
public final class DefaultPlugins {

    /**
     * Shared by all three nested stage classes; they log under the DefaultPlugins category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPlugins.class);

    /**
     * Private so the holder cannot be instantiated; only the nested static classes are meant to be
     * created.
     */
    private DefaultPlugins() {
        // Static utility class
    }

    /**
     * Translation plugin - translates transcription results to configured target language.
     */
    public static class TranslationPlugin implements PipelineStage {
        /**
         * Resolved on each call, so a service made available after construction is still picked
         * up; a null supplier or a null service only logs a warning.
         */
        private final Supplier<TranslationService> serviceSupplier;

        public TranslationPlugin(Supplier<TranslationService> serviceSupplier) {
            this.serviceSupplier = serviceSupplier;
        }

        @Override
        public String getName() {
            return "Translation";
        }

        @Override
        public int getOrder() {
            return 400;
        }

        @Override
        public String getDescription() {
            return "Translates transcripts to another language after transcription.";
        }

        @Override
        public String getConfigurationSummary() {
            return "Runs when translation is enabled in the batch configuration.";
        }

        @Override
        public TranscriptionResult afterTranscription(
                BatchFileItem item,
                TranscriptionResult result,
                ProcessingConfig processingConfig,
                TranscriptionConfig transcriptionConfig) throws Exception {
            
            // A missing result is passed through as null; no later check needs to handle it.
            if (result == null) {
                return null;
            }

            // Unlike the other two stages, this one is gated by TranscriptionConfig rather than an
            // enable supplier, so a null config counts as disabled.
            if (transcriptionConfig == null || !transcriptionConfig.isTranslationEnabled()) {
                LOGGER.debug("Translation skipped for {}: disabled in config", item.getFileName());
                return result;
            }

            String targetLanguage = transcriptionConfig.getTranslationTargetLanguage();
            if (targetLanguage == null || targetLanguage.isBlank()) {
                LOGGER.warn("Translation skipped for {}: no target language specified", item.getFileName());
                return result;
            }

            // Checked before the service is fetched, so an empty transcript never triggers a
            // translation call.
            if (result.getText() == null || result.getText().isBlank()) {
                LOGGER.debug("Translation skipped for {}: empty transcript", item.getFileName());
                return result;
            }

            TranslationService service = serviceSupplier != null ? serviceSupplier.get() : null;
            if (service == null) {
                LOGGER.warn("Translation requested for {} but no TranslationService is configured", item.getFileName());
                return result;
            }

            LOGGER.info("🌐 Translating {} to {}", item.getFileName(), targetLanguage);
            long startMs = System.currentTimeMillis();
            // Any exception from the service propagates out of this method, since nothing here
            // catches it.
            TranscriptionResult translated = service.translateSegments(result, targetLanguage);
            long durationMs = System.currentTimeMillis() - startMs;
            
            // A null return or the very same object counts as "no change", and the original result
            // is kept; only a distinct object replaces it.
            if (translated != null && translated != result) {
                LOGGER.info("🌐 Translation completed for {} in {}ms ({} segments)", 
                    item.getFileName(), durationMs, 
                    translated.getSegments() != null ? translated.getSegments().size() : 0);
                return translated;
            }
            
            LOGGER.info("🌐 Translation produced no change for {}", item.getFileName());
            return result;
        }
    }

    /**
     * AI editing plugin - applies AI-powered corrections/summaries to transcription results.
     */
    public static class AIEditingPlugin implements PipelineStage {
        /**
         * The service, the edit operation and the enable flag each come from their own supplier,
         * all evaluated per call.
         */
        private final Supplier<AIEditingService> serviceSupplier;
        private final Supplier<AIEditingService.EditOperation> operationSupplier;
        private final Supplier<Boolean> enabledSupplier;

        public AIEditingPlugin(
                Supplier<AIEditingService> serviceSupplier,
                Supplier<AIEditingService.EditOperation> operationSupplier,
                Supplier<Boolean> enabledSupplier) {
            this.serviceSupplier = serviceSupplier;
            this.operationSupplier = operationSupplier;
            this.enabledSupplier = enabledSupplier;
        }

        @Override
        public String getName() {
            return "AI Editing";
        }

        @Override
        public int getOrder() {
            return 500;
        }

        @Override
        public String getDescription() {
            return "Applies AI-powered corrections, summaries, and other edits to transcripts.";
        }

        @Override
        public String getConfigurationSummary() {
            return "Runs when AI editing is enabled in the batch configuration.";
        }

        @Override
        public TranscriptionResult afterTranscription(
                BatchFileItem item,
                TranscriptionResult result,
                ProcessingConfig processingConfig,
                TranscriptionConfig transcriptionConfig) throws Exception {
            
            if (result == null) {
                return null;
            }

            // Only an explicit FALSE (or a missing supplier) disables the stage
            boolean enabled = !Boolean.FALSE.equals(enabledSupplier != null ? enabledSupplier.get() : Boolean.FALSE);
            // A supplier that returns null leaves the stage enabled, because only Boolean.FALSE is
            // treated as off.
            if (!enabled) {
                LOGGER.debug("AI editing skipped for {}: disabled in batch config", item.getFileName());
                return result;
            }

            if (result.getText() == null || result.getText().isBlank()) {
                LOGGER.debug("AI editing skipped for {}: empty transcript", item.getFileName());
                return result;
            }

            AIEditingService service = serviceSupplier != null ? serviceSupplier.get() : null;
            // An unavailable service is handled the same as a missing one: the original result is
            // returned with a warning.
            if (service == null || !service.isAvailable()) {
                LOGGER.warn("AI editing requested for {} but no AIEditingService is available", item.getFileName());
                return result;
            }

            // CORRECT is the fallback both when there is no operation supplier and, below, when
            // the supplier yields null.
            AIEditingService.EditOperation operation = operationSupplier != null
                    ? operationSupplier.get()
                    : AIEditingService.EditOperation.CORRECT;

            if (operation == null) {
                operation = AIEditingService.EditOperation.CORRECT;
            }

            LOGGER.info("🤖 Applying AI editing ({}) to {}", operation, item.getFileName());
            long startMs = System.currentTimeMillis();
            
            // Blocks for at most 60 seconds on the returned future; a timeout, interruption or
            // execution failure is thrown out of this method rather than caught here.
            AIEditingService.EditResult editResult = service.editText(
                    result.getText(),
                    operation,
                    null).get(60, TimeUnit.SECONDS);
            
            long durationMs = System.currentTimeMillis() - startMs;
            
            if (editResult != null && editResult.isSuccess()) {
                String editedText = editResult.getText();
                // If the edited text equals the original, the original object is returned, so
                // callers can compare by reference to detect an edit.
                if (editedText != null && !editedText.equals(result.getText())) {
                    LOGGER.info("🤖 AI editing completed for {} in {}ms", item.getFileName(), durationMs);
                    // Only the text is replaced; language, duration and the segment list are
                    // carried over from the original result as they are.
                    return new TranscriptionResult(
                            editedText,
                            result.getLanguage(),
                            result.getDuration(),
                            result.getSegments());
                } else {
                    LOGGER.info("🤖 AI editing produced no change for {}", item.getFileName());
                    return result;
                }
            } else {
                // Covers both a null EditResult and an unsuccessful one; the error field is read
                // directly for the log message.
                String err = editResult != null ? editResult.error : "no result";
                LOGGER.warn("🤖 AI editing failed for {} ({}ms): {}", item.getFileName(), durationMs, err);
                return result;
            }
        }
    }

    /**
     * ID3 tagging plugin - writes tags for the processed file from the transcription result.
     */
    public static class ID3TaggingPlugin implements PipelineStage {
        /**
         * The only dependency; no service supplier is used because tagging is delegated to
         * ID3TagWriter.
         */
        private final Supplier<Boolean> enabledSupplier;

        public ID3TaggingPlugin(Supplier<Boolean> enabledSupplier) {
            this.enabledSupplier = enabledSupplier;
        }

        @Override
        public String getName() {
            return "ID3 Tagging";
        }

        @Override
        public int getOrder() {
            return 600;
        }

        @Override
        public String getDescription() {
            return "Writes metadata sidecar files for transcripts.";
        }

        @Override
        public String getConfigurationSummary() {
            return "Runs when ID3 tagging is enabled in the batch configuration.";
        }

        @Override
        public TranscriptionResult afterTranscription(
                BatchFileItem item,
                TranscriptionResult result,
                ProcessingConfig processingConfig,
                TranscriptionConfig transcriptionConfig) throws Exception {
            
            // Only an explicit FALSE (or a missing supplier) disables the stage
            boolean enabled = !Boolean.FALSE.equals(enabledSupplier != null ? enabledSupplier.get() : Boolean.FALSE);
            // The enable check comes first, so even a null result reaches this point; a disabled
            // stage returns it unchanged.
            if (!enabled) {
                LOGGER.debug("ID3 tagging skipped for {}: disabled in batch config", item.getFileName());
                return result;
            }

            // Without a result or a backing file there is nothing to tag, and the input is
            // returned as is.
            if (result == null || item == null || item.getFile() == null) {
                return result;
            }

            // Failures are caught and logged, so a tagging error never aborts the pipeline for
            // this item.
            try {
                ID3TagWriter.writeTagsFromTranscription(item.getFile(), result);
                LOGGER.debug("ID3 tagging written for {}", item.getFileName());
            } catch (Exception e) {
                LOGGER.warn("ID3 tagging failed for {}: {}", item.getFileName(), e.getMessage());
            }

            // Every path returns the incoming result unmodified; this stage only causes the side
            // effect of writing tags.
            return result;
        }
    }
}
