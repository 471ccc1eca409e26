package audiomanager.live;

import audiomanager.core.WhisperXTranscriptionService;
import audiomanager.exceptions.TranscriptionException;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrator for the live-recording transcription pipeline.
 * 
 * <p>Runs a single consumer thread that pulls {@link LiveChunk}s off a
 * queue, calls {@link WhisperXTranscriptionService#transcribe} on each
 * chunk's audio file, wraps each result in a
 * {@link TranscribedChunk}, and appends it to a
 * {@link LiveTranscriptBuffer}.
 * 
 * <p>Also tracks the detected language for the session and reports
 * transcription timing into {@link AdaptiveChunkSizer} so chunk size
 * can adjust in response to observed transcription speed.
 */
public final class LiveTranscriptionWorker {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(LiveTranscriptionWorker.class);
    
    /** Poll interval on the queue so stop() is responsive. */
    private static final long POLL_INTERVAL_MS = 250L;
    
    /** Minimum word count in a chunk to trigger language pinning. */
    private static final int LANGUAGE_PIN_MIN_WORDS = 3;
    
    /** Event emitted by the worker so the controller can update UI. */
    public static final class WorkerEvent {
        public enum Kind {
            /** Chunk transcribed and appended to buffer. */
            CHUNK_TRANSCRIBED,
            /** Transcription failed — chunk discarded. */
            CHUNK_FAILED,
            /** Language pinned for this session. */
            LANGUAGE_PINNED,
            /** Worker thread is shutting down. */
            WORKER_STOPPED,
        }
        
        public final Kind kind;
        public final LiveChunk chunk;          // null for WORKER_STOPPED
        public final long durationMs;          // wall-clock transcription time, or 0
        public final String detail;            // free-form info (error message, detected language, etc.)
        
        public WorkerEvent(Kind kind, LiveChunk chunk, long durationMs, String detail) {
            this.kind = kind;
            this.chunk = chunk;
            this.durationMs = durationMs;
            this.detail = detail;
        }
    }
    
    private final BlockingQueue<LiveChunk> queue;
    private final WhisperXTranscriptionService service;
    private final LiveTranscriptBuffer buffer;
    private final AdaptiveChunkSizer sizer;
    /** Replaced once by {@link #maybePinLanguage} so later chunks are sent with the pinned language. */
    private volatile TranscriptionConfig config;
    private final String pinnedLanguage;        // user-specified, or null for auto
    private final Consumer<WorkerEvent> listener;
    
    /**
     * Set before the thread starts and cleared by stop() or when the loop exits; together with the
     * queue it decides when the loop ends.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Thread workerThread;
    /**
     * Written only by the constructor and the worker thread; volatile so getDetectedLanguage() on
     * another thread sees the pinned value.
     */
    private volatile String detectedLanguage = null;
    
    /**
     * Construct a worker.
     * 
     * @param queue             chunks to be transcribed
     * @param service           the transcription service
     * @param buffer            where transcribed chunks land
     * @param sizer             adaptive sizer, updated after each chunk
     * @param config            transcription config
     * @param pinnedLanguage    user-selected language, or null/blank/"auto" for auto-detection
     * @param listener          callback for worker events; may be null
     */
    public LiveTranscriptionWorker(BlockingQueue<LiveChunk> queue,
                                    WhisperXTranscriptionService service,
                                    LiveTranscriptBuffer buffer,
                                    AdaptiveChunkSizer sizer,
                                    TranscriptionConfig config,
                                    String pinnedLanguage,
                                    Consumer<WorkerEvent> listener) {
        this.queue = queue;
        this.service = service;
        this.buffer = buffer;
        this.sizer = sizer;
        this.config = config;
        this.listener = listener;
        // Null, blank or "auto" in any case all mean auto-detection, stored as null.
        this.pinnedLanguage = (pinnedLanguage == null || pinnedLanguage.isBlank() || "auto".equalsIgnoreCase(pinnedLanguage))
            ? null
            : pinnedLanguage;
        // Seeding with a user choice makes maybePinLanguage return at once, so auto-detection
        // never overrides it.
        this.detectedLanguage = this.pinnedLanguage;
    }
    
    /**
     * Start the worker thread. Raises {@link IllegalStateException}
     * if the worker is already running.
     */
    public synchronized void start() {
        if (running.get()) {
            throw new IllegalStateException("Worker is already running");
        }
        // Set before the thread starts so the loop's first check sees true even when the queue is
        // empty.
        running.set(true);
        workerThread = new Thread(this::workLoop, "live-transcription-worker");
        // Daemon, so a worker still draining does not keep the JVM alive at exit.
        workerThread.setDaemon(true);
        workerThread.start();
        LOGGER.debug("Transcription worker started (pinned language: {})",
            detectedLanguage != null ? detectedLanguage : "<auto>");
    }
    
    /**
     * Signal the worker to stop once the queue has been drained.
     * Does NOT block — call {@link #awaitTermination(long)} if you
     * need to wait.
     */
    public synchronized void stop() {
        // Chunks already queued are still transcribed; the loop ends only once running is false
        // and the queue is empty.
        running.set(false);
        // Don't interrupt — the loop exits on its own once running is false
        // and the queue is empty, letting an in-flight transcribe() call finish.
    }
    
    /** Wait for the worker thread to exit. Returns true if it exited within the timeout. */
    public boolean awaitTermination(long timeoutMs) throws InterruptedException {
        // Null only if start() was never called, which counts as already terminated.
        Thread t = workerThread;
        if (t == null) {
            return true;
        }
        t.join(timeoutMs);
        return !t.isAlive();
    }
    
    /**
     * The language being used for this session — either the user-pinned
     * value or the auto-detected one from the first successful transcription.
     * Null until a language has been pinned.
     */
    public String getDetectedLanguage() {
        return detectedLanguage;
    }
    
    private void workLoop() {
        try {
            // Keeps going after stop() until the queue is drained, so chunks queued before the
            // stop are still processed.
            // A thread replaced by a later start() leaves the queue to the new one.
            while ((running.get() || !queue.isEmpty()) && workerThread == Thread.currentThread()) {
                LiveChunk chunk;
                try {
                    // Timed poll instead of take(), so a stop with an empty queue is noticed
                    // within about 250 ms.
                    chunk = queue.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restore the interrupt flag and exit; any chunks still queued are left
                    // unprocessed.
                    Thread.currentThread().interrupt();
                    LOGGER.debug("Transcription worker interrupted");
                    break;
                }
                
                if (chunk == null) {
                    // Timed out waiting for next chunk. Loop continues to check running flag.
                    continue;
                }
                
                processChunk(chunk);
            }
        } catch (Exception e) {
            LOGGER.error("Transcription worker failed: {}", e.getMessage(), e);
        } finally {
            // Cleared here too, so running is false even after an unexpected exception, unless a
            // later start() has replaced this thread; WORKER_STOPPED fires once per loop exit.
            synchronized (this) {
                if (workerThread == Thread.currentThread()) {
                    running.set(false);
                }
            }
            if (listener != null) {
                try {
                    listener.accept(new WorkerEvent(WorkerEvent.Kind.WORKER_STOPPED, null, 0, null));
                } catch (Exception e) {
                    LOGGER.debug("Worker listener threw on stop: {}", e.getMessage());
                }
            }
        }
    }
    
    private void processChunk(LiveChunk chunk) {
        long wallStart = System.currentTimeMillis();
        
        if (!chunk.hasAudioFile()) {
            LOGGER.warn("Chunk {} has no audio file at {} — skipping",
                chunk.getSequenceNumber(), chunk.getAudioFile());
            // A missing file reports 0 ms and never reaches the sizer or the buffer.
            fireEvent(WorkerEvent.Kind.CHUNK_FAILED, chunk, 0, "missing audio file");
            return;
        }
        
        TranscriptionResult result;
        try {
            // Duration is passed in seconds, e.g. 7500 ms becomes 7.5.
            result = service.transcribe(
                chunk.getAudioFile().toString(),
                config,
                null,  // resourceDir not needed
                chunk.getDurationMs() / 1000.0
            );
        } catch (TranscriptionException e) {
            LOGGER.warn("Chunk {} transcription failed ({}): {}",
                chunk.getSequenceNumber(),
                e.isRecoverable() ? "recoverable" : "non-recoverable",
                e.getUserMessage());
            // Failures report the elapsed wall time but are neither buffered nor fed to the sizer.
            fireEvent(WorkerEvent.Kind.CHUNK_FAILED, chunk, System.currentTimeMillis() - wallStart, e.getUserMessage());
            return;
        } catch (Exception e) {
            LOGGER.error("Chunk {} transcription threw unexpectedly: {}",
                chunk.getSequenceNumber(), e.getMessage(), e);
            fireEvent(WorkerEvent.Kind.CHUNK_FAILED, chunk, System.currentTimeMillis() - wallStart, e.getMessage());
            return;
        }
        
        long wallElapsed = System.currentTimeMillis() - wallStart;
        
        TranscribedChunk tc = new TranscribedChunk(chunk, result);
        // Appended before language pinning and event firing, so the buffer already holds the chunk
        // when listeners get LANGUAGE_PINNED or CHUNK_TRANSCRIBED.
        buffer.append(tc);
        
        // First successful chunk pins the language for this session (unless user pinned one).
        maybePinLanguage(tc);
        
        // Report timing to the adaptive sizer
        reportAdaptiveTiming(chunk, wallElapsed);
        
        // Detail counts words when word timing exists, otherwise segments.
        fireEvent(WorkerEvent.Kind.CHUNK_TRANSCRIBED, chunk, wallElapsed,
            tc.hasWordTimestamps() ? tc.getWords().size() + " words" : tc.getSegments().size() + " segments");
        
        LOGGER.debug("Chunk {} transcribed in {}ms ({} words, {} segments)",
            chunk.getSequenceNumber(), wallElapsed,
            tc.getWords().size(), tc.getSegments().size());
    }
    
    private void maybePinLanguage(TranscribedChunk tc) {
        // Once set, the language stays the same for the rest of the session.
        if (detectedLanguage != null) {
            return;  // Already pinned (user-specified or from earlier chunk)
        }
        if (tc.getResult() == null) {
            return;
        }
        String lang = tc.getResult().getLanguage();
        if (lang == null || lang.isBlank() || "unknown".equalsIgnoreCase(lang)) {
            return;
        }
        
        // Require the chunk to contain enough content before pinning the language;
        // without word timing, each segment counts as three words.
        int wordCount = tc.hasWordTimestamps() ? tc.getWords().size() : tc.getSegments().size() * 3;
        // E.g. one segment without word timing counts as 3 and pins; two timed words do not.
        if (wordCount < LANGUAGE_PIN_MIN_WORDS) {
            LOGGER.debug("Chunk {} too short to pin language ({} words)", tc.getChunk().getSequenceNumber(), wordCount);
            return;
        }
        
        detectedLanguage = lang;
        config = TranscriptionConfig.builder()
                .model(config.getModel())
                .language(lang)
                .timestampsEnabled(config.isTimestampsEnabled())
                .confidenceEnabled(config.isConfidenceEnabled())
                .diarizeEnabled(config.isDiarizeEnabled())
                .requireWordTimestamps(config.isRequireWordTimestamps())
                .skipSegmentation(config.isSkipSegmentation())
                .streamingEnabled(config.isStreamingEnabled())
                .enabled(config.isEnabled())
                .build();
        LOGGER.info("🔤 Language pinned for session: {}", lang);
        fireEvent(WorkerEvent.Kind.LANGUAGE_PINNED, tc.getChunk(), 0, lang);
    }
    
    private void reportAdaptiveTiming(LiveChunk chunk, long wallElapsedMs) {
        // Prefer the service's transcription-stage timing when available;
        // fall back to wall-clock otherwise.
        long stageMs = wallElapsedMs;
        try {
            // Read right after transcribe() on this same thread, so the timings belong to the
            // chunk just processed.
            Map<String, Long> timings = service.getLastPythonStageTimingsMs();
            if (timings != null) {
                Long transcriptionStage = timings.get("transcription");
                // A missing or non-positive stage time keeps the wall-clock figure.
                if (transcriptionStage != null && transcriptionStage > 0) {
                    stageMs = transcriptionStage;
                }
            }
        } catch (Exception e) {
            // Swallowed so a chunk already appended to the buffer is never reported as failed
            // because of timing lookup.
            LOGGER.debug("Could not read stage timings: {}", e.getMessage());
        }
        
        int newSize = sizer.recordAndAdvance(stageMs, chunk.getDurationMs());
        if (newSize != sizer.getCurrentSeconds()) {
            LOGGER.debug("Chunk size adjusted to {}s (stageMs={}, audioMs={})",
                newSize, stageMs, chunk.getDurationMs());
        }
    }
    
    private void fireEvent(WorkerEvent.Kind kind, LiveChunk chunk, long durationMs, String detail) {
        // Listener exceptions are logged and swallowed so a failing callback cannot stop the
        // worker.
        if (listener == null) return;
        try {
            listener.accept(new WorkerEvent(kind, chunk, durationMs, detail));
        } catch (Exception e) {
            LOGGER.debug("Worker listener threw: {}", e.getMessage());
        }
    }
}
