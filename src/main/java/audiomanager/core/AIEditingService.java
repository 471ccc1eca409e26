/*
 * Sends transcript text to a large-language-model HTTP API and turns the reply into corrected
 * transcripts, summaries, action items, relabelled speakers, topic scores, sentiment figures,
 * questions, key phrases or free-form edits. Each public operation runs on a two-thread pool: it
 * builds an operation-specific prompt and hands it to callAI, which retries callAIInternal; that
 * builds a provider-specific request, checks the HTTP status and unwraps the provider's JSON
 * reply, after which an operation-specific parser reads the plain text. Configuration fields are
 * plain mutable state read when each request is built, while the availability flag and last error
 * are volatile because worker threads write them. Progress goes out as ProgressUpdate objects to
 * one optional listener, and shutdown should be called once no further work will be submitted.
 */
package audiomanager.core;

import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AIEditingService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AIEditingService.class);
    
    /**
     * Sent as the reply length cap under each provider's own key: max_tokens for Ollama and the
     * chat-style APIs, max_tokens_to_sample for Anthropic, and max_new_tokens inside parameters
     * for HuggingFace.
     */
    private static final int DEFAULT_MAX_TOKENS = 2048;
    /**
     * Temperature is kept as an integer in hundredths and divided by 100 when a request body is
     * built, so 70 goes out as 0.7.
     */
    private static final int DEFAULT_TEMPERATURE = 70;
    /**
     * Applies to each single HTTP request; callAI makes up to MAX_RETRIES attempts and a timeout
     * leads straight to the next one, so one call can wait about three times this, roughly fifteen
     * minutes with the default.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5);
    /**
     * Total attempts per callAI, counting the first one.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Base of a linear pause taken only after an attempt returns an empty reply: 1000 ms after the
     * first attempt, 2000 ms after the second, none after the last.
     */
    private static final long RETRY_DELAY_MS = 1000;
    /**
     * Character cap applied to each transcript in buildBatchPrompt; longer text is cut to this
     * many characters plus "...".
     */
    private static final int CHUNK_SIZE = 4000;
    
    /**
     * Selects which request builder, reply parser, default endpoint and default model are used;
     * the display name also appears in progress messages and in EditResult.provider.
     */
    public enum ProviderType {
        OLLAMA("Ollama (Local)", true),
        
        OPENAI("OpenAI (Cloud)", false),
        
        ANTHROPIC("Anthropic (Cloud)", false),
        
        LOCALAI("LocalAI (Local)", true),
        
        HUGGINGFACE("HuggingFace (Cloud)", false),
        
        GROQ("Groq (Cloud)", false);
        
        private final String displayName;
        /**
         * True for OLLAMA and LOCALAI, the two whose default endpoints point at localhost; exposed
         * through isLocal() and not read by the request builders.
         */
        private final boolean isLocal;
        
        ProviderType(String displayName, boolean isLocal) {
            this.displayName = displayName;
            this.isLocal = isLocal;
        }
        
        public String getDisplayName() { return displayName; }
        public boolean isLocal() { return isLocal; }
    }
    
    /**
     * The description doubles as the instruction sentence in buildCustomPrompt and
     * buildBatchPrompt, so COMPRESS yields "You are a professional editor. Compress/condense.",
     * and it is also shown in editText's progress messages.
     */
    public enum EditOperation {
        CORRECT("Correct transcription errors"),
        
        SUMMARIZE("Generate summary"),
        
        ACTION_ITEMS("Extract action items"),
        
        SPEAKER_LABELS("Enhance speaker labels"),
        
        TOPICS("Detect topics"),
        
        SENTIMENT("Analyze sentiment"),
        
        QUESTIONS("Extract questions"),
        
        KEY_PHRASES("Extract key phrases"),
        
        PARAPHRASE("Paraphrase text"),
        
        EXPAND("Expand/elaborate"),
        
        COMPRESS("Compress/condense");
        
        private final String description;
        
        EditOperation(String description) {
            this.description = description;
        }
        
        public String getDescription() { return description; }
    }
    
    /**
     * One progress event; each factory fills only the fields that belong to its Type, so readers
     * should check type or the isX helpers before reading message, progress, chunk or error, which
     * otherwise stay null.
     */
    public static class ProgressUpdate {
        public Type type;
        public String message;
        public Double progress;
        public String chunk;
        /**
         * Wall-clock milliseconds at creation, set by the shared private constructor for every
         * factory.
         */
        public Long timestamp;
        public Throwable error;
        
        private ProgressUpdate(Type type) {
            this.type = type;
            this.timestamp = System.currentTimeMillis();
        }
        
        public static ProgressUpdate status(String status) {
            ProgressUpdate p = new ProgressUpdate(Type.STATUS);
            p.message = status;
            return p;
        }
        
        /**
         * Out-of-range fractions are clamped to [0, 1], so progress(1.3, m) stores 1.0 and
         * progress(-0.2, m) stores 0.0.
         */
        public static ProgressUpdate progress(double progress, String message) {
            ProgressUpdate p = new ProgressUpdate(Type.PROGRESS);
            p.progress = Math.min(1.0, Math.max(0.0, progress));
            p.message = message;
            return p;
        }
        
        public static ProgressUpdate chunk(String chunk) {
            ProgressUpdate p = new ProgressUpdate(Type.CHUNK);
            p.chunk = chunk;
            return p;
        }
        
        /**
         * Success is encoded only in the progress field, 1.0 for success and 0.0 for failure;
         * isSuccess reads it back from there.
         */
        public static ProgressUpdate complete(boolean success, String message) {
            ProgressUpdate p = new ProgressUpdate(Type.COMPLETE);
            p.message = message;
            p.progress = success ? 1.0 : 0.0;
            return p;
        }
        
        /**
         * message copies the throwable's own message, which may be null; toString prefers the
         * throwable's message anyway.
         */
        public static ProgressUpdate error(Throwable error) {
            ProgressUpdate p = new ProgressUpdate(Type.ERROR);
            p.error = error;
            p.message = error.getMessage();
            return p;
        }
        
        public boolean isStatus() { return type == Type.STATUS; }
        public boolean isProgress() { return type == Type.PROGRESS; }
        public boolean isChunk() { return type == Type.CHUNK; }
        public boolean isComplete() { return type == Type.COMPLETE; }
        public boolean isError() { return type == Type.ERROR; }
        /**
         * True only for a COMPLETE update built with success=true, because that is the one path
         * storing 1.0 on a COMPLETE event.
         */
        public boolean isSuccess() { return type == Type.COMPLETE && progress != null && progress >= 1.0; }
        
        @Override
        public String toString() {
            switch (type) {
                case STATUS: return "STATUS: " + message;
                // Progress is printed as a whole percentage, so 0.756 with message "x" renders as
                // "PROGRESS: 76% - x".
                case PROGRESS: return "PROGRESS: " + String.format("%.0f%%", progress * 100) + " - " + message;
                case CHUNK: return "CHUNK: " + chunk;
                case COMPLETE: return "COMPLETE: " + message;
                case ERROR: return "ERROR: " + (error != null ? error.getMessage() : message);
                default: return "UNKNOWN";
            }
        }
    }
    
    /**
     * Kind tag for ProgressUpdate, declared beside it in the outer class and referenced as Type
     * from inside ProgressUpdate.
     */
    public enum Type {
        STATUS,
        PROGRESS,
        CHUNK,
        COMPLETE,
        ERROR
    }
    
    /**
     * Outcome of editText or batchProcess; on failure success is false, error holds a message and
     * editedText stays null.
     */
    public static class EditResult {
        public String originalText;
        public String editedText;
        public EditOperation operation;
        public long processingTimeMs;
        public String provider;
        public String model;
        public boolean success;
        public String error;
        /**
         * Each instance starts with its own empty map.
         */
        public Map<String, Object> metadata = new HashMap<>();
        
        public EditResult() {
        }
        
        /**
         * Marks the result successful without looking at editedText; the no-argument constructor
         * leaves success false.
         */
        public EditResult(String originalText, String editedText, EditOperation operation) {
            this.originalText = originalText;
            this.editedText = editedText;
            this.operation = operation;
            this.success = true;
        }
        
        /**
         * Falls back to the original text when no edit was produced, so a failed edit still yields
         * the input text as long as originalText was set.
         */
        public String getText() {
            return editedText != null ? editedText : originalText;
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        @Override
        public String toString() {
            return String.format("EditResult{operation=%s, success=%s, chars=%d}",
                operation, success, editedText != null ? editedText.length() : 0);
        }
    }
    
    /**
     * Built with pretty printing, so request bodies are sent as indented JSON.
     */
    private final Gson gson;
    /**
     * One client shared by every request; only the connect phase is limited here, to 10 seconds,
     * while each request sets its own overall timeout.
     */
    private final HttpClient httpClient;
    /**
     * Runs every asynchronous operation; with two threads at most two operations execute at once
     * and further ones wait in the pool's queue.
     */
    private final ExecutorService executor;
    
    /**
     * These defaults describe a local Ollama server and are in place before the no-argument
     * constructor runs its availability probe.
     */
    private ProviderType provider = ProviderType.OLLAMA;
    private String endpoint = "http://localhost:11434/api/generate";
    private String apiKey;
    /**
     * The no-argument constructor keeps this value; getDefaultModel is consulted only by the
     * four-argument constructor for a null model, or by setProvider when the model is null or
     * empty.
     */
    private String model = "tinyllama";
    private int maxTokens = DEFAULT_MAX_TOKENS;
    /**
     * Kept within 0..100 by setTemperature and scaled as described for DEFAULT_TEMPERATURE.
     */
    private int temperature = DEFAULT_TEMPERATURE;
    private Duration timeout = DEFAULT_TIMEOUT;
    
    /**
     * Receives every ProgressUpdate on whichever thread produced it, usually a pool worker; when
     * null, updates only reach the debug log.
     */
    private Consumer<ProgressUpdate> progressListener;
    /**
     * Volatile because worker threads and constructors write it while other threads read it
     * through isAvailable.
     */
    private volatile boolean available = false;
    /**
     * Holds the latest failure message from callAI's last attempt or from checkAvailability, and
     * is cleared only by a successful checkAvailability.
     */
    private volatile String lastError;
    
    /**
     * Creates the HTTP client and pool, then blocks on a real request to the default provider; no
     * listener can be registered yet, so that probe's updates go only to the log.
     */
    public AIEditingService() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
        // Daemon workers, so pending AI calls do not keep the JVM alive at exit; both threads
        // carry the same name.
        this.executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "AIEditing-Worker");
            t.setDaemon(true);
            return t;
        });
        
        checkAvailability();
    }
    
    /**
     * Calls this() first, which already probes the default local Ollama setup, then applies the
     * given settings and probes again, so construction makes two rounds of requests. A null
     * endpoint or model is replaced by the provider's default, while a null apiKey is stored as
     * is.
     */
    public AIEditingService(ProviderType provider, String endpoint, String apiKey, String model) {
        this();
        this.provider = provider;
        this.endpoint = endpoint != null ? endpoint : getDefaultEndpoint(provider);
        this.apiKey = apiKey;
        this.model = model != null ? model : getDefaultModel(provider);
        
        checkAvailability();
    }
    
    
    /**
     * Endpoint and model are replaced with the provider's defaults only when null or empty, so an
     * instance still holding the Ollama URL keeps that URL after switching provider; set or clear
     * endpoint and model before calling this. Ends with a blocking availability probe.
     */
    public void setProvider(ProviderType provider) {
        this.provider = provider;
        if (this.endpoint == null || this.endpoint.isEmpty()) {
            this.endpoint = getDefaultEndpoint(provider);
        }
        if (this.model == null || this.model.isEmpty()) {
            this.model = getDefaultModel(provider);
        }
        checkAvailability();
    }
    
    /**
     * Like the other setters, takes effect at the next request without re-running
     * checkAvailability, so isAvailable may still describe the earlier settings until it is
     * called.
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
    
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    
    public void setModel(String model) {
        this.model = model;
    }
    
    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }
    
    /**
     * Clamps to 0..100, so setTemperature(150) stores 100, which is sent as 1.0.
     */
    public void setTemperature(int temperature) {
        this.temperature = Math.max(0, Math.min(100, temperature));
    }
    
    /**
     * Becomes the overall timeout of each HTTP request built afterwards.
     */
    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
    }
    
    /**
     * The listener is called from pool threads and, during checkAvailability, from the caller's
     * thread; exceptions it throws are caught and logged by notifyProgress.
     */
    public void setProgressListener(Consumer<ProgressUpdate> listener) {
        this.progressListener = listener;
    }
    
    /**
     * Reflects only the most recent checkAvailability run, not the outcome of later operations.
     */
    public boolean isAvailable() {
        return available;
    }
    
    public String getLastError() {
        return lastError;
    }
    
    public ProviderType getProvider() {
        return provider;
    }
    
    public String getModel() {
        return model;
    }
    
    
    /**
     * Replaces the transcript's full text with the model's correction while keeping language,
     * duration and the original segment list, whose own text is left as it was. Each failure path
     * returns the input unchanged and logs a warning without sending a COMPLETE update of its own.
     */
    public CompletableFuture<TranscriptionResult> correctTranscript(TranscriptionResult result) {
        return CompletableFuture.supplyAsync(() -> {
            notifyProgress(ProgressUpdate.status("Correcting transcript..."));
            
            String prompt = buildCorrectionPrompt(result);
            String response = callAI(prompt);
            
            if (response == null) {
                LOGGER.warn("Correction failed - returning original");
                return result;
            }
            
            // Drops any lead-in before a known marker, so "Sure! Corrected transcript: Hello
            // there." yields "Hello there."
            String correctedText = extractCorrectedText(response);
            if (correctedText == null || correctedText.isEmpty()) {
                LOGGER.warn("No corrected text found - returning original");
                return result;
            }
            
            // The segments passed in are handed to the new result as they are.
            TranscriptionResult corrected = new TranscriptionResult(
                correctedText,
                result.getLanguage(),
                result.getDuration(),
                result.getSegments()
            );
            
            notifyProgress(ProgressUpdate.complete(true, "Correction complete"));
            return corrected;
        }, executor);
    }
    
    /**
     * Completes with null rather than exceptionally when no reply arrives, so callers must check
     * for null.
     */
    public CompletableFuture<String> generateSummary(TranscriptionResult result, int maxWords) {
        return CompletableFuture.supplyAsync(() -> {
            notifyProgress(ProgressUpdate.status("Generating summary..."));
            
            // maxWords is used as a word limit inside the prompt; the reply is not cut to that
            // length.
            String prompt = buildSummaryPrompt(result, maxWords);
            String response = callAI(prompt);
            
            if (response == null) {
                notifyProgress(ProgressUpdate.complete(false, "Summary generation failed"));
                return null;
            }
            
            // An echoed "Summary:" label and anything before it are removed by extractSummary.
            String summary = extractSummary(response);
            notifyProgress(ProgressUpdate.complete(true, "Summary generated"));
            return summary;
        }, executor);
    }
    
    /**
     * Failure completes with an empty list, which looks the same as a reply with no recognised
     * items except through the COMPLETE update's success flag.
     */
    public CompletableFuture<List<String>> extractActionItems(TranscriptionResult result) {
        return CompletableFuture.supplyAsync(() -> {
            notifyProgress(ProgressUpdate.status("Extracting action items..."));
            
            String prompt = buildActionItemsPrompt(result);
            String response = callAI(prompt);
            
            if (response == null) {
                notifyProgress(ProgressUpdate.complete(false, "Action items extraction failed"));
                return new ArrayList<>();
            }
            
            List<String> actionItems = parseActionItems(response);
            notifyProgress(ProgressUpdate.complete(true, "Extracted " + actionItems.size() + " action items"));
            return actionItems;
        }, executor);
    }
    
    /**
     * Asks the model for "SPEAKER_xx -> label" lines and rewrites each segment's speaker through
     * the parsed mapping, keeping text, language and duration. speakerNames only adds hints to the
     * prompt and is not applied to the segments directly.
     */
    public CompletableFuture<TranscriptionResult> enhanceSpeakerLabels(TranscriptionResult result, 
                                                                       Map<String, String> speakerNames) {
        return CompletableFuture.supplyAsync(() -> {
            notifyProgress(ProgressUpdate.status("Enhancing speaker labels..."));
            
            String prompt = buildSpeakerEnhancementPrompt(result, speakerNames);
            String response = callAI(prompt);
            
            if (response == null) {
                LOGGER.warn("Speaker enhancement failed - returning original");
                return result;
            }
            
            Map<String, String> speakerMapping = parseSpeakerMapping(response);
            if (speakerMapping.isEmpty()) {
                LOGGER.warn("No speaker mapping found - returning original");
                return result;
            }
            
            List<TranscriptionSegment> enhancedSegments = new ArrayList<>();
            // Segments without a speaker, or whose speaker the model did not map, keep their
            // label; every segment is rebuilt, so the result holds new segment objects.
            for (TranscriptionSegment seg : result.getSegments()) {
                String speaker = seg.getSpeaker();
                if (speaker != null && speakerMapping.containsKey(speaker)) {
                    speaker = speakerMapping.get(speaker);
                }
                enhancedSegments.add(new TranscriptionSegment(
                    seg.getStart(), seg.getEnd(), seg.getText(),
                    seg.getConfidence(), speaker
                ));
            }
            
            TranscriptionResult enhanced = new TranscriptionResult(
                result.getText(),
                result.getLanguage(),
                result.getDuration(),
                enhancedSegments
            );
            
            notifyProgress(ProgressUpdate.complete(true, "Speaker labels enhanced"));
            return enhanced;
        }, executor);
    }
    
    /**
     * Completes with an empty map on failure; topic order follows the reply because parseTopics
     * fills a LinkedHashMap.
     */
    public CompletableFuture<Map<String, Double>> detectTopics(TranscriptionResult result) {
        return CompletableFuture.supplyAsync(() -> {
            notifyProgress(ProgressUpdate.status("Detecting topics..."));
            
            String prompt = buildTopicsPrompt(result);
            String response = callAI(prompt);
            
            if (response == null) {
                notifyProgress(ProgressUpdate.complete(false, "Topic detection failed"));
                return new HashMap<>();
            }
            
            Map<String, Double> topics = parseTopics(response);
            notifyProgress(ProgressUpdate.complete(true, "Detected " + topics.size() + " topics"));
            return topics;
        }, executor);
    }
    
    /**
     * On failure completes with a default SentimentResult: overall null, all numbers 0.0 and no
     * indicators, which getSummary shows as "Unknown".
     */
    public CompletableFuture<SentimentResult> analyzeSentiment(TranscriptionResult result) {
        return CompletableFuture.supplyAsync(() -> {
            notifyProgress(ProgressUpdate.status("Analyzing sentiment..."));
            
            String prompt = buildSentimentPrompt(result);
            String response = callAI(prompt);
            
            if (response == null) {
                notifyProgress(ProgressUpdate.complete(false, "Sentiment analysis failed"));
                return new SentimentResult();
            }
            
            SentimentResult sentiment = parseSentiment(response);
            notifyProgress(ProgressUpdate.complete(true, "Sentiment analysis complete"));
            return sentiment;
        }, executor);
    }
    
    /**
     * Only reply lines ending in "?" survive; see parseQuestions.
     */
    public CompletableFuture<List<String>> extractQuestions(TranscriptionResult result) {
        return CompletableFuture.supplyAsync(() -> {
            notifyProgress(ProgressUpdate.status("Extracting questions..."));
            
            String prompt = buildQuestionsPrompt(result);
            String response = callAI(prompt);
            
            if (response == null) {
                notifyProgress(ProgressUpdate.complete(false, "Question extraction failed"));
                return new ArrayList<>();
            }
            
            List<String> questions = parseQuestions(response);
            notifyProgress(ProgressUpdate.complete(true, "Extracted " + questions.size() + " questions"));
            return questions;
        }, executor);
    }
    
    /**
     * Failure yields an empty list, while a reply lacking the PHRASE format still yields one
     * 0.5-scored phrase per line.
     */
    public CompletableFuture<List<KeyPhrase>> extractKeyPhrases(TranscriptionResult result) {
        return CompletableFuture.supplyAsync(() -> {
            notifyProgress(ProgressUpdate.status("Extracting key phrases..."));
            
            String prompt = buildKeyPhrasesPrompt(result);
            String response = callAI(prompt);
            
            if (response == null) {
                notifyProgress(ProgressUpdate.complete(false, "Key phrase extraction failed"));
                return new ArrayList<>();
            }
            
            List<KeyPhrase> phrases = parseKeyPhrases(response);
            notifyProgress(ProgressUpdate.complete(true, "Extracted " + phrases.size() + " key phrases"));
            return phrases;
        }, executor);
    }
    
    /**
     * Generic single edit whose future completes normally with an EditResult; failures are
     * recorded in success and error rather than thrown.
     */
    public CompletableFuture<EditResult> editText(String text, EditOperation operation, String customPrompt) {
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            EditResult result = new EditResult();
            result.originalText = text;
            result.operation = operation;
            result.provider = provider.getDisplayName();
            result.model = model;
            
            notifyProgress(ProgressUpdate.status("Processing with AI: " + operation.getDescription()));
            
            try {
                // A non-null customPrompt is sent exactly as given and replaces the built prompt
                // entirely, so text reaches the model only if the caller placed it in
                // customPrompt; operation is still used for labels and progress messages.
                String prompt = customPrompt != null ? customPrompt : buildCustomPrompt(text, operation);
                
                String response = callAI(prompt);
                
                if (response == null) {
                    result.success = false;
                    result.error = "No response from AI service";
                    notifyProgress(ProgressUpdate.complete(false, "Failed: " + result.error));
                    return result;
                }
                
                // editedText holds the whole provider reply, without the marker stripping the
                // transcript-specific methods apply.
                result.editedText = response;
                result.success = true;
                // Measured only on success; failed results keep processingTimeMs at 0.
                result.processingTimeMs = System.currentTimeMillis() - startTime;
                
                // Integer division reports whole seconds, so 2500 ms prints as "2s".
                notifyProgress(ProgressUpdate.complete(true, 
                    operation.getDescription() + " completed in " + (result.processingTimeMs / 1000) + "s"));
                
            } catch (Exception e) {
                result.success = false;
                result.error = e.getMessage();
                notifyProgress(ProgressUpdate.error(e));
                LOGGER.error("Edit operation failed", e);
            }
            
            return result;
        }, executor);
    }
    
    /**
     * Processes the list one item at a time on a single worker, so n items cost n sequential AI
     * calls; each item gets its own EditResult followed by a PROGRESS update.
     */
    public CompletableFuture<Map<TranscriptionResult, EditResult>> batchProcess(
            List<TranscriptionResult> results, EditOperation operation) {
        return CompletableFuture.supplyAsync(() -> {
            int total = results.size();
            notifyProgress(ProgressUpdate.status("Starting batch of " + total + " items"));
            
            // Keyed by the input objects, so two inputs that are equal keys share one entry and
            // the later result replaces the earlier.
            Map<TranscriptionResult, EditResult> map = new HashMap<>();
            int completed = 0;
            int failed = 0;
            
            for (TranscriptionResult result : results) {
                // Unlike editText, these results carry no provider, model or processing time.
                EditResult editResult = new EditResult();
                editResult.originalText = result.getText();
                editResult.operation = operation;
                
                try {
                    String prompt = buildBatchPrompt(result, operation);
                    String response = callAI(prompt);
                    
                    if (response != null) {
                        editResult.editedText = response;
                        editResult.success = true;
                        completed++;
                    } else {
                        editResult.success = false;
                        editResult.error = "No response";
                        failed++;
                    }
                } catch (Exception e) {
                    editResult.success = false;
                    editResult.error = e.getMessage();
                    failed++;
                    LOGGER.error("Batch item failed", e);
                }
                
                map.put(result, editResult);
                
                // Fraction done after this item, so the third of four gives 0.75, shown as "75%";
                // an empty list never enters the loop, so total is never used as a zero divisor.
                double progress = (double) (completed + failed) / total;
                notifyProgress(ProgressUpdate.progress(progress, 
                    "Processed " + (completed + failed) + "/" + total + " items"));
            }
            
            // Reports success=true whatever the counts, so failures show only in the message text
            // and in each EditResult.
            notifyProgress(ProgressUpdate.complete(true, 
                "Batch complete: " + completed + " succeeded, " + failed + " failed"));
            return map;
        }, executor);
    }
    
    /**
     * Sends a real prompt through the full retry path on the calling thread, so it can block for
     * up to MAX_RETRIES request timeouts; any non-empty reply counts as available, whatever it
     * says.
     */
    public boolean checkAvailability() {
        notifyProgress(ProgressUpdate.status("Checking connection to " + provider.getDisplayName() + "..."));
        
        try {
            String testPrompt = "Reply with 'OK' if you can read this.";
            String response = callAI(testPrompt);
            
            available = response != null && !response.isEmpty();
            
            if (!available) {
                // callAI reports failure by returning null rather than throwing, so a failed probe
                // normally ends here with this generic message replacing the one callAI stored.
                lastError = "No response from AI service";
                notifyProgress(ProgressUpdate.complete(false, "Connection failed: " + lastError));
            } else {
                lastError = null;
                notifyProgress(ProgressUpdate.complete(true, 
                    "Connected to " + provider.getDisplayName()));
            }
            
            LOGGER.info("AI service availability: {}", available ? "✅ Available" : "❌ Unavailable");
            return available;
            
        } catch (Exception e) {
            available = false;
            lastError = e.getMessage();
            notifyProgress(ProgressUpdate.error(e));
            LOGGER.warn("AI service not available: {}", e.getMessage());
            return false;
        }
    }
    
    
    /**
     * Returns the unwrapped reply text, or null when the prompt is null or empty, when every
     * attempt fails, or when the thread is interrupted; it catches every exception, so callers
     * only test for null. An empty reply counts as a failed attempt.
     */
    private String callAI(String prompt) {
        if (prompt == null || prompt.isEmpty()) {
            return null;
        }
        
        notifyProgress(ProgressUpdate.status("Sending request to " + provider.getDisplayName() + "..."));
        
        // Attempt numbers run from 1 to MAX_RETRIES, which the "Retry attempt 2/3" messages and
        // the linear delay both use.
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                if (attempt > 1) {
                    notifyProgress(ProgressUpdate.status("Retry attempt " + attempt + "/" + MAX_RETRIES));
                }
                
                String response = callAIInternal(prompt);
                
                if (response != null && !response.isEmpty()) {
                    return response;
                }
                
                // The pause happens only after an empty reply; a thrown exception goes straight to
                // the next attempt.
                if (attempt < MAX_RETRIES) {
                    Thread.sleep(RETRY_DELAY_MS * attempt);
                }
                
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up at once, skipping the remaining
                // attempts.
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception e) {
                // Earlier failures are only logged; lastError and the ERROR update are produced
                // only when the last attempt fails.
                LOGGER.warn("AI call attempt {} failed: {}", attempt, e.getMessage());
                if (attempt >= MAX_RETRIES) {
                    lastError = e.getMessage();
                    notifyProgress(ProgressUpdate.error(e));
                }
            }
        }
        
        return null;
    }
    
    /**
     * One attempt: build the request, send it synchronously on the current thread, reject a
     * non-2xx status, then unwrap the provider's JSON.
     */
    private String callAIInternal(String prompt) throws IOException, InterruptedException {
        HttpRequest request = buildRequest(prompt);
        
        HttpResponse<String> response = httpClient.send(
            request,
            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
        );
        
        int statusCode = response.statusCode();
        // A non-2xx reply becomes an IOException carrying the status and body, so callAI treats it
        // like a network failure and retries.
        if (statusCode < 200 || statusCode >= 300) {
            LOGGER.warn("AI API returned HTTP {}: {}", statusCode, response.body());
            throw new IOException("HTTP " + statusCode + ": " + response.body());
        }
        
        return parseResponse(response.body());
    }
    
    /**
     * Picks body format and auth header from the provider field as it stands at each attempt, so a
     * provider change during a call affects later attempts.
     */
    private HttpRequest buildRequest(String prompt) {
        switch (provider) {
            case OLLAMA:
                return buildOllamaRequest(prompt);
            case OPENAI:
                return buildOpenAIRequest(prompt);
            case ANTHROPIC:
                return buildAnthropicRequest(prompt);
            case LOCALAI:
                return buildLocalAIRequest(prompt);
            case HUGGINGFACE:
                return buildHuggingFaceRequest(prompt);
            case GROQ:
                return buildGroqRequest(prompt);
            default:
                throw new UnsupportedOperationException("Unsupported provider: " + provider);
        }
    }
    
    /**
     * Requests a non-streaming reply so the answer comes back as one JSON object whose "response"
     * field parseOllamaResponse reads; no auth header is sent.
     */
    private HttpRequest buildOllamaRequest(String prompt) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("prompt", prompt);
        body.addProperty("stream", false);
        body.addProperty("temperature", temperature / 100.0);
        body.addProperty("max_tokens", maxTokens);
        
        return HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .timeout(timeout)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8))
            .build();
    }
    
    /**
     * Chat-style body with a single user message; the reply text is read from
     * choices[0].message.content, and apiKey goes into a Bearer header as given.
     */
    private HttpRequest buildOpenAIRequest(String prompt) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        
        JsonArray messages = new JsonArray();
        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", prompt);
        messages.add(userMessage);
        
        body.add("messages", messages);
        body.addProperty("temperature", temperature / 100.0);
        body.addProperty("max_tokens", maxTokens);
        body.addProperty("stream", false);
        
        return HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .timeout(timeout)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + apiKey)
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8))
            .build();
    }
    
    /**
     * Uses the Human/Assistant text-completion format with max_tokens_to_sample; the key travels
     * in x-api-key and the reply text is read from the "completion" field.
     */
    private HttpRequest buildAnthropicRequest(String prompt) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("prompt", "\n\nHuman: " + prompt + "\n\nAssistant:");
        body.addProperty("max_tokens_to_sample", maxTokens);
        body.addProperty("temperature", temperature / 100.0);
        body.addProperty("stream", false);
        
        return HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .timeout(timeout)
            .header("Content-Type", "application/json")
            .header("x-api-key", apiKey)
            .header("anthropic-version", "2023-06-01")
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8))
            .build();
    }
    
    /**
     * LocalAI takes the same chat-style body and Bearer header as OPENAI.
     */
    private HttpRequest buildLocalAIRequest(String prompt) {
        return buildOpenAIRequest(prompt);
    }
    
    /**
     * Body holds "inputs" and a nested "parameters" object; the model field is not sent in this
     * body, and the reply is read from generated_text of the first array element.
     */
    private HttpRequest buildHuggingFaceRequest(String prompt) {
        JsonObject body = new JsonObject();
        body.addProperty("inputs", prompt);
        
        JsonObject parameters = new JsonObject();
        parameters.addProperty("temperature", temperature / 100.0);
        parameters.addProperty("max_new_tokens", maxTokens);
        body.add("parameters", parameters);
        
        return HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .timeout(timeout)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + apiKey)
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8))
            .build();
    }
    
    /**
     * Same body and headers as buildOpenAIRequest; only the default endpoint and model differ.
     */
    private HttpRequest buildGroqRequest(String prompt) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        
        JsonArray messages = new JsonArray();
        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", prompt);
        messages.add(userMessage);
        
        body.add("messages", messages);
        body.addProperty("temperature", temperature / 100.0);
        body.addProperty("max_tokens", maxTokens);
        body.addProperty("stream", false);
        
        return HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .timeout(timeout)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + apiKey)
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8))
            .build();
    }
    
    /**
     * LOCALAI and GROQ share the OpenAI parser. Each parser returns the raw body when the JSON
     * lacks the expected field, so unexpected shapes reach the operation parsers as JSON text
     * instead of failing.
     */
    private String parseResponse(String responseBody) {
        try {
            switch (provider) {
                case OLLAMA:
                    return parseOllamaResponse(responseBody);
                case OPENAI:
                case LOCALAI:
                    return parseOpenAIResponse(responseBody);
                case ANTHROPIC:
                    return parseAnthropicResponse(responseBody);
                case HUGGINGFACE:
                    return parseHuggingFaceResponse(responseBody);
                case GROQ:
                    return parseOpenAIResponse(responseBody);
                default:
                    return responseBody;
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to parse response: {}", e.getMessage());
            return responseBody;
        }
    }
    
    /**
     * Returns the "response" string; a non-object body or a missing field yields the raw body.
     */
    private String parseOllamaResponse(String responseBody) {
        try {
            JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
            if (json.has("response")) {
                return json.get("response").getAsString();
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to parse Ollama response: {}", e.getMessage());
        }
        return responseBody;
    }
    
    /**
     * Walks choices[0].message.content; an absent or empty choices array or a missing message
     * falls back to the raw body.
     */
    private String parseOpenAIResponse(String responseBody) {
        try {
            JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
            JsonArray choices = json.getAsJsonArray("choices");
            if (choices != null && choices.size() > 0) {
                JsonObject choice = choices.get(0).getAsJsonObject();
                JsonObject message = choice.getAsJsonObject("message");
                if (message != null && message.has("content")) {
                    return message.get("content").getAsString();
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to parse OpenAI response: {}", e.getMessage());
        }
        return responseBody;
    }
    
    /**
     * Reads the top-level "completion" field, otherwise returns the raw body.
     */
    private String parseAnthropicResponse(String responseBody) {
        try {
            JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
            if (json.has("completion")) {
                return json.get("completion").getAsString();
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to parse Anthropic response: {}", e.getMessage());
        }
        return responseBody;
    }
    
    /**
     * Expects a JSON array and reads generated_text of its first element; an object body or an
     * empty array yields the raw body.
     */
    private String parseHuggingFaceResponse(String responseBody) {
        try {
            JsonArray array = JsonParser.parseString(responseBody).getAsJsonArray();
            if (array != null && array.size() > 0) {
                JsonObject item = array.get(0).getAsJsonObject();
                if (item.has("generated_text")) {
                    return item.get("generated_text").getAsString();
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to parse HuggingFace response: {}", e.getMessage());
        }
        return responseBody;
    }
    
    
    /**
     * Keeps only the first 8000 characters, so a 10000-character transcript becomes its first 8000
     * plus "...", 8003 characters in all; a null language shows as "auto". The text is a format
     * argument, so a '%' inside it is not read as a specifier.
     */
    private String buildCorrectionPrompt(TranscriptionResult result) {
        String text = result.getText();
        
        if (text.length() > 8000) {
            text = text.substring(0, 8000) + "...";
        }
        
        // The prompt ends with "Corrected transcript:", the first marker extractCorrectedText
        // looks for if the model echoes it.
        return String.format(
            "You are a professional transcription editor. Correct the following transcript.\n\n" +
            "Rules:\n" +
            "- Fix misheard words\n" +
            "- Add proper punctuation\n" +
            "- Fix capitalization\n" +
            "- Correct grammar\n" +
            "- Do not change the meaning\n" +
            "- Keep the original language (%s)\n\n" +
            "Transcript:\n%s\n\n" +
            "Corrected transcript:",
            result.getLanguage() != null ? result.getLanguage() : "auto",
            text
        );
    }
    
    /**
     * Allows 12000 characters, more than the 8000 used by most other prompts.
     */
    private String buildSummaryPrompt(TranscriptionResult result, int maxWords) {
        String text = result.getText();
        
        if (text.length() > 12000) {
            text = text.substring(0, 12000) + "...";
        }
        
        return String.format(
            "Summarize the following transcript in %d words or less.\n\n" +
            "Focus on the main points, key topics, and important conclusions.\n\n" +
            "Transcript:\n%s\n\n" +
            "Summary:",
            maxWords, text
        );
    }
    
    /**
     * Asks for "TASK: ... | WHO: ... | BY: ..." lines, which parseActionItems keeps whole.
     */
    private String buildActionItemsPrompt(TranscriptionResult result) {
        String text = result.getText();
        
        if (text.length() > 8000) {
            text = text.substring(0, 8000) + "...";
        }
        
        return String.format(
            "Extract action items from the following transcript.\n\n" +
            "Identify:\n" +
            "- Tasks that need to be done\n" +
            "- Decisions that were made\n" +
            "- Follow-up items\n" +
            "- Who is responsible for what\n\n" +
            "Format each action item as: TASK: [description] | WHO: [person] | BY: [deadline]\n\n" +
            "Transcript:\n%s\n\n" +
            "Action Items:",
            text
        );
    }
    
    /**
     * The model sees only the first 1000 characters as a preview, without the "..." marker the
     * other prompts add; the speaker IDs it is asked to map come from the segments, not from the
     * text.
     */
    private String buildSpeakerEnhancementPrompt(TranscriptionResult result, Map<String, String> speakerNames) {
        String text = result.getText();
        StringBuilder speakerContext = new StringBuilder();
        
        if (speakerNames != null && !speakerNames.isEmpty()) {
            speakerContext.append("Known speaker names:\n");
            for (Map.Entry<String, String> entry : speakerNames.entrySet()) {
                speakerContext.append("- ").append(entry.getKey())
                    .append(" → ").append(entry.getValue()).append("\n");
            }
        }
        
        // A HashSet, so the speaker list in the prompt, such as "[SPEAKER_00, SPEAKER_01]", has no
        // fixed order.
        Set<String> speakers = new HashSet<>();
        for (TranscriptionSegment seg : result.getSegments()) {
            if (seg.getSpeaker() != null) {
                speakers.add(seg.getSpeaker());
            }
        }
        
        // With no labelled segment this fixed sentence is returned in place of a prompt.
        if (speakers.isEmpty()) {
            return "No speakers detected in the transcript.";
        }
        
        return String.format(
            "Enhance speaker labels in the following transcript.\n\n" +
            "Current speakers: %s\n\n" +
            "%s" +
            "Rules:\n" +
            "- Identify each speaker's role (e.g., Host, Guest, Expert)\n" +
            "- Suggest names if possible\n" +
            "- Keep the same speaker for same person\n\n" +
            "Output format: SPEAKER_ID -> NEW_LABEL\n" +
            "Example: SPEAKER_00 -> Dr. Smith (Host)\n" +
            "         SPEAKER_01 -> Jane Doe (Guest)\n\n" +
            "Transcript preview:\n%s\n\n" +
            "Speaker mapping:",
            speakers, speakerContext, text.substring(0, Math.min(1000, text.length()))
        );
    }
    
    /**
     * Requests "TOPIC: name | SCORE: x" lines, the shape parseTopics' regex matches.
     */
    private String buildTopicsPrompt(TranscriptionResult result) {
        String text = result.getText();
        
        if (text.length() > 8000) {
            text = text.substring(0, 8000) + "...";
        }
        
        return String.format(
            "Detect the main topics in the following transcript.\n\n" +
            "For each topic, provide:\n" +
            "- Topic name (short, clear)\n" +
            "- Relevance score (0.0 to 1.0)\n\n" +
            "Output format: TOPIC: [name] | SCORE: [score]\n\n" +
            "Transcript:\n%s\n\n" +
            "Topics:",
            text
        );
    }
    
    /**
     * Requests labelled OVERALL, CONFIDENCE, POSITIVE, NEGATIVE, NEUTRAL and INDICATORS lines, the
     * labels parseSentiment searches for one by one.
     */
    private String buildSentimentPrompt(TranscriptionResult result) {
        String text = result.getText();
        
        if (text.length() > 8000) {
            text = text.substring(0, 8000) + "...";
        }
        
        return String.format(
            "Analyze the sentiment of the following transcript.\n\n" +
            "Provide:\n" +
            "- Overall sentiment (Positive, Negative, Neutral, or Mixed)\n" +
            "- Confidence score (0.0 to 1.0)\n" +
            "- Key emotional indicators\n" +
            "- Sentiment distribution (percentage of positive, negative, neutral)\n\n" +
            "Output format:\n" +
            "OVERALL: [sentiment] | CONFIDENCE: [score]\n" +
            "POSITIVE: [%] | NEGATIVE: [%] | NEUTRAL: [%]\n" +
            "INDICATORS: [key phrases]\n\n" +
            "Transcript:\n%s\n\n" +
            "Sentiment Analysis:",
            text
        );
    }
    
    /**
     * Requests one question per line, matching the line-by-line "?" filter in parseQuestions.
     */
    private String buildQuestionsPrompt(TranscriptionResult result) {
        String text = result.getText();
        
        if (text.length() > 8000) {
            text = text.substring(0, 8000) + "...";
        }
        
        return String.format(
            "Extract all questions from the following transcript.\n\n" +
            "Include:\n" +
            "- Direct questions asked during the conversation\n" +
            "- Implied questions or uncertainties\n" +
            "- Rhetorical questions\n\n" +
            "Format each question as a separate line.\n\n" +
            "Transcript:\n%s\n\n" +
            "Questions:",
            text
        );
    }
    
    /**
     * Requests "PHRASE | SCORE | CATEGORY" lines, the shape parseKeyPhrases' regex matches.
     */
    private String buildKeyPhrasesPrompt(TranscriptionResult result) {
        String text = result.getText();
        
        if (text.length() > 8000) {
            text = text.substring(0, 8000) + "...";
        }
        
        return String.format(
            "Extract key phrases and important terms from the following transcript.\n\n" +
            "For each phrase, provide:\n" +
            "- The phrase\n" +
            "- Importance score (0.0 to 1.0)\n" +
            "- Category (e.g., Technology, Business, Science, etc.)\n\n" +
            "Output format: PHRASE: [text] | SCORE: [score] | CATEGORY: [category]\n\n" +
            "Transcript:\n%s\n\n" +
            "Key Phrases:",
            text
        );
    }
    
    /**
     * No truncation here, so editText sends text of any length.
     */
    private String buildCustomPrompt(String text, EditOperation operation) {
        String instruction = operation.getDescription();
        return String.format(
            "You are a professional editor. %s.\n\n" +
            "Text:\n%s\n\n" +
            "Edited text:",
            instruction, text
        );
    }
    
    /**
     * Caps each item at CHUNK_SIZE characters; a language "en" appears as "Transcript (en):",
     * while a null language leaves "Transcript :".
     */
    private String buildBatchPrompt(TranscriptionResult result, EditOperation operation) {
        String instruction = operation.getDescription();
        String text = result.getText();
        
        if (text.length() > CHUNK_SIZE) {
            text = text.substring(0, CHUNK_SIZE) + "...";
        }
        
        return String.format(
            "You are a professional editor. %s.\n\n" +
            "Transcript %s:\n%s\n\n" +
            "Edited text:",
            instruction,
            result.getLanguage() != null ? "(" + result.getLanguage() + ")" : "",
            text
        );
    }
    
    
    /**
     * Markers are tried in array order, not by position in the reply; the first one found anywhere
     * wins and everything after it is returned trimmed, and without any marker the whole reply is
     * returned trimmed.
     */
    private String extractCorrectedText(String response) {
        String[] markers = {"Corrected transcript:", "Edited text:", "Here is the corrected version:"};
        for (String marker : markers) {
            int idx = response.indexOf(marker);
            if (idx >= 0) {
                return response.substring(idx + marker.length()).trim();
            }
        }
        return response.trim();
    }
    
    /**
     * Same scheme as extractCorrectedText; matching is case-sensitive, so "Here is the summary:
     * Costs fell." does not contain "Summary:" and yields "Costs fell." through the second marker.
     */
    private String extractSummary(String response) {
        String[] markers = {"Summary:", "Here is the summary:", "In summary:"};
        for (String marker : markers) {
            int idx = response.indexOf(marker);
            if (idx >= 0) {
                return response.substring(idx + marker.length()).trim();
            }
        }
        return response.trim();
    }
    
    /**
     * Keeps each trimmed non-empty line that is a bullet ("-" or "•", marker removed), a TASK:
     * line (kept whole), a numbered line (number removed), or any other non-header line containing
     * "will", "should", "need to" or "must".
     */
    private List<String> parseActionItems(String response) {
        List<String> items = new ArrayList<>();
        String[] lines = response.split("\n");
        
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty()) {
                if (line.startsWith("-") || line.startsWith("•")) {
                    items.add(line.substring(1).trim());
                } else if (line.startsWith("TASK:")) {
                    items.add(line);
                } else if (line.matches("^\\d+\\.\\s+.*")) {
                    items.add(line.replaceFirst("^\\d+\\.\\s+", ""));
                } else if (!line.startsWith("Action Items:") && 
                          !line.startsWith("Here are")) {
                    // Case-sensitive substring test, so "willing" matches while "Will" at the
                    // start of a sentence does not.
                    if (line.contains("will") || line.contains("should") || 
                        line.contains("need to") || line.contains("must")) {
                        items.add(line);
                    }
                }
            }
        }
        
        return items;
    }
    
    /**
     * The first pass collects "SPEAKER_n -> label" pairs anywhere in the reply; the looser
     * line-based pass runs only when that found nothing, and later entries for the same ID
     * overwrite earlier ones.
     */
    private Map<String, String> parseSpeakerMapping(String response) {
        Map<String, String> mapping = new HashMap<>();
        
        // Without MULTILINE, $ means end of input, so each label runs lazily up to the next
        // newline or the end: "SPEAKER_00 -> Host\nSPEAKER_01 -> Guest" yields SPEAKER_00=Host and
        // SPEAKER_01=Guest.
        Pattern pattern = Pattern.compile(
            "(SPEAKER_\\d+)\\s*->\\s*(.+?)(?=\\s*$|\\n)"
        );
        Matcher matcher = pattern.matcher(response);
        
        while (matcher.find()) {
            mapping.put(matcher.group(1), matcher.group(2).trim());
        }
        
        // Accepts "SPEAKER_00: Host" or "SPEAKER_00 → Host"; the text before the first separator
        // becomes the key only if it starts with SPEAKER_, and everything after that separator
        // becomes the label.
        if (mapping.isEmpty()) {
            String[] lines = response.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.contains(":")) {
                    String[] parts = line.split(":", 2);
                    String id = parts[0].trim();
                    String label = parts[1].trim();
                    if (id.startsWith("SPEAKER_")) {
                        mapping.put(id, label);
                    }
                }
                if (line.contains("→")) {
                    String[] parts = line.split("→", 2);
                    String id = parts[0].trim();
                    String label = parts[1].trim();
                    if (id.startsWith("SPEAKER_")) {
                        mapping.put(id, label);
                    }
                }
            }
        }
        
        return mapping;
    }
    
    /**
     * Scores are clamped to [0, 1], so "TOPIC: Budget | SCORE: 1.5" stores Budget=1.0; a repeated
     * topic keeps its first position but takes the later score.
     */
    private Map<String, Double> parseTopics(String response) {
        Map<String, Double> topics = new LinkedHashMap<>();
        
        Pattern pattern = Pattern.compile(
            "TOPIC:\\s*(.+?)\\s*\\|\\s*SCORE:\\s*([0-9.]+)"
        );
        Matcher matcher = pattern.matcher(response);
        
        while (matcher.find()) {
            String topic = matcher.group(1).trim();
            double score = Double.parseDouble(matcher.group(2));
            topics.put(topic, Math.min(1.0, Math.max(0.0, score)));
        }
        
        // Each non-header line becomes a topic: with "|", the digits and dots of the second part
        // form the score ("Budget | about 0.7" gives 0.7) and a part without digits gives 0.5,
        // while a line without "|" is stored whole at 0.5.
        if (topics.isEmpty()) {
            String[] lines = response.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("Topics:")) {
                    String[] parts = line.split("\\|");
                    if (parts.length >= 2) {
                        String topic = parts[0].trim();
                        try {
                            double score = Double.parseDouble(parts[1].replaceAll("[^0-9.]", "").trim());
                            topics.put(topic, Math.min(1.0, Math.max(0.0, score)));
                        } catch (NumberFormatException e) {
                            topics.put(topic, 0.5);
                        }
                    } else {
                        topics.put(line, 0.5);
                    }
                }
            }
        }
        
        return topics;
    }
    
    /**
     * Each label is searched independently and only its first occurrence counts, so labels not
     * found keep their defaults; a percentage is read only when "%" follows the number directly,
     * and OVERALL captures a single word.
     */
    private SentimentResult parseSentiment(String response) {
        SentimentResult result = new SentimentResult();
        
        Pattern overallPattern = Pattern.compile(
            "OVERALL:\\s*(\\w+)"
        );
        Matcher overallMatcher = overallPattern.matcher(response);
        if (overallMatcher.find()) {
            result.overall = overallMatcher.group(1);
        }
        
        Pattern confidencePattern = Pattern.compile(
            "CONFIDENCE:\\s*([0-9.]+)"
        );
        Matcher confidenceMatcher = confidencePattern.matcher(response);
        if (confidenceMatcher.find()) {
            result.confidence = Double.parseDouble(confidenceMatcher.group(1));
        }
        
        Pattern positivePattern = Pattern.compile(
            "POSITIVE:\\s*([0-9.]+)%"
        );
        Matcher positiveMatcher = positivePattern.matcher(response);
        if (positiveMatcher.find()) {
            result.positivePct = Double.parseDouble(positiveMatcher.group(1));
        }
        
        Pattern negativePattern = Pattern.compile(
            "NEGATIVE:\\s*([0-9.]+)%"
        );
        Matcher negativeMatcher = negativePattern.matcher(response);
        if (negativeMatcher.find()) {
            result.negativePct = Double.parseDouble(negativeMatcher.group(1));
        }
        
        Pattern neutralPattern = Pattern.compile(
            "NEUTRAL:\\s*([0-9.]+)%"
        );
        Matcher neutralMatcher = neutralPattern.matcher(response);
        if (neutralMatcher.find()) {
            result.neutralPct = Double.parseDouble(neutralMatcher.group(1));
        }
        
        Pattern indicatorsPattern = Pattern.compile(
            "INDICATORS:\\s*(.+?)(?=\\n|$)"
        );
        Matcher indicatorsMatcher = indicatorsPattern.matcher(response);
        if (indicatorsMatcher.find()) {
            String indicators = indicatorsMatcher.group(1).trim();
            // Indicators are split on commas and trimmed, so "tense, hopeful" gives the list
            // ["tense", "hopeful"].
            result.indicators = Arrays.stream(indicators.split(","))
                .map(String::trim)
                .collect(Collectors.toList());
        }
        
        return result;
    }
    
    /**
     * Keeps whole trimmed lines ending in "?", bullets and numbering included, so a question
     * followed by more text on the same line is dropped.
     */
    private List<String> parseQuestions(String response) {
        List<String> questions = new ArrayList<>();
        String[] lines = response.split("\n");
        
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty() && line.endsWith("?")) {
                questions.add(line);
            }
        }
        
        return questions;
    }
    
    /**
     * The score is stored as parsed, without the clamping parseTopics applies, and a missing
     * CATEGORY part becomes "General"; "PHRASE: cloud costs | SCORE: 0.9 | CATEGORY: Business"
     * gives text "cloud costs", 0.9 and "Business".
     */
    private List<KeyPhrase> parseKeyPhrases(String response) {
        List<KeyPhrase> phrases = new ArrayList<>();
        
        Pattern pattern = Pattern.compile(
            "PHRASE:\\s*(.+?)\\s*\\|\\s*SCORE:\\s*([0-9.]+)(?:\\s*\\|\\s*CATEGORY:\\s*(.+?))?(?=\\n|$)"
        );
        Matcher matcher = pattern.matcher(response);
        
        while (matcher.find()) {
            KeyPhrase phrase = new KeyPhrase();
            phrase.text = matcher.group(1).trim();
            phrase.score = Double.parseDouble(matcher.group(2));
            phrase.category = matcher.group(3) != null ? matcher.group(3).trim() : "General";
            phrases.add(phrase);
        }
        
        // When no line matches, every non-header line becomes a phrase with score 0.5 and category
        // General, so a free-form reply still produces results.
        if (phrases.isEmpty()) {
            String[] lines = response.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("Key Phrases:")) {
                    KeyPhrase phrase = new KeyPhrase();
                    phrase.text = line;
                    phrase.score = 0.5;
                    phrase.category = "General";
                    phrases.add(phrase);
                }
            }
        }
        
        return phrases;
    }
    
    
    /**
     * Used by the four-argument constructor and by setProvider; the HuggingFace default ends at
     * "/models/" and names no model.
     */
    private String getDefaultEndpoint(ProviderType provider) {
        switch (provider) {
            case OLLAMA:
                return "http://localhost:11434/api/generate";
            case OPENAI:
                return "https://api.openai.com/v1/chat/completions";
            case ANTHROPIC:
                return "https://api.anthropic.com/v1/complete";
            case LOCALAI:
                return "http://localhost:8080/v1/chat/completions";
            case HUGGINGFACE:
                return "https://api-inference.huggingface.co/models/";
            case GROQ:
                return "https://api.groq.com/openai/v1/chat/completions";
            default:
                throw new UnsupportedOperationException("Unsupported provider: " + provider);
        }
    }
    
    /**
     * Consulted only when no model was given; the no-argument constructor's "tinyllama" does not
     * come from here.
     */
    private String getDefaultModel(ProviderType provider) {
        switch (provider) {
            case OLLAMA:
                return "llama3.2";
            case OPENAI:
                return "gpt-4o-mini";
            case ANTHROPIC:
                return "claude-3-haiku-20240307";
            case LOCALAI:
                return "hermes-2-pro-mistral-7b";
            case HUGGINGFACE:
                return "mistralai/Mistral-7B-Instruct-v0.2";
            case GROQ:
                return "mixtral-8x7b-32768";
            default:
                throw new UnsupportedOperationException("Unsupported provider: " + provider);
        }
    }
    
    
    /**
     * Listener exceptions are caught and logged, so a faulty listener does not abort the AI call
     * that reported progress; every update is also written to the debug log.
     */
    private void notifyProgress(ProgressUpdate update) {
        if (progressListener != null) {
            try {
                progressListener.accept(update);
            } catch (Exception e) {
                LOGGER.warn("Progress listener error", e);
            }
        }
        LOGGER.debug("Progress: {}", update);
    }
    
    /**
     * Figures read by parseSentiment; confidence is a 0..1 fraction, while the three percentages
     * hold the numbers the model wrote.
     */
    public static class SentimentResult {
        public String overall;
        public double confidence;
        public double positivePct;
        public double negativePct;
        public double neutralPct;
        public List<String> indicators = new ArrayList<>();
        
        /**
         * Overall "Positive", confidence 0.85 and 60/10/30 format as "Positive (85.0% confidence)
         * | +60% -10% =30%".
         */
        public String getSummary() {
            return String.format("%s (%.1f%% confidence) | +%.0f%% -%.0f%% =%.0f%%",
                overall != null ? overall : "Unknown",
                confidence * 100,
                positivePct,
                negativePct,
                neutralPct);
        }
        
        @Override
        public String toString() {
            return getSummary();
        }
    }
    
    /**
     * One extracted phrase; toString prints it as, for instance, "cloud costs (0.90) [Business]".
     */
    public static class KeyPhrase {
        public String text;
        public double score;
        public String category;
        
        @Override
        public String toString() {
            return String.format("%s (%.2f) [%s]", text, score, category);
        }
    }
    
    /**
     * Stops accepting work, waits up to 5 seconds for running calls, then interrupts them; an
     * interrupted wait inside callAI makes it return null, and the pool rejects tasks from async
     * methods called afterwards.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag before forcing the pool down.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }
}
