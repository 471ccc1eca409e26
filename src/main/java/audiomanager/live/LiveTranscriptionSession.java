package audiomanager.live;

import audiomanager.core.GpuConfig;
import audiomanager.core.MicrophoneLock;
import audiomanager.core.WhisperXTranscriptionService;
import audiomanager.model.TranscriptionConfig;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.sound.sampled.Mixer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrator facade managing the full lifecycle of a live
 * transcription session.
 *
 * <p><b>Threading:</b>
 * <ul>
 *   <li>{@link #start()}, {@link #stop()}, {@link #cancel()} are
 *       {@code synchronized} on the session instance.</li>
 *   <li>{@link #getState()}, {@link #getTranscriptText()},
 *       {@link #getCurrentChunkSeconds()}, {@link #getQueueDepth()}
 *       are safe to read from any thread.</li>
 * </ul>
 *
 * <p><b>Lifecycle:</b>
 * <pre>
 *   new LiveTranscriptionSession(config, outputDir, mixerInfo, service)
 *     → addListener(...)
 *     → start()   (IDLE → STARTING → RUNNING)
 *     → ... user records for N seconds ...
 *     → stop()    (RUNNING → STOPPING → STOPPED, outputs saved)
 *   OR
 *     → cancel()  (RUNNING → CANCELLED, everything deleted, nothing kept)
 * </pre>
 *
 * <p>Session outputs are written to the output directory given to the constructor:
 * <ul>
 *   <li>{@code live_N.txt} — if
 *       {@link LiveTranscriptionConfig#isSaveTranscriptOnStop()} is true</li>
 *   <li>{@code live_N.wav} — if
 *       {@link LiveTranscriptionConfig#isSaveRecordingOnStop()} is true</li>
 * </ul>
 * where N is milliseconds since epoch at session start.
 */
public final class LiveTranscriptionSession {
    /**
     * Instance fields below are set once by start() and never replaced, so the getters copy each
     * into a local before use. That way a null check and the call that follows always act on the
     * same object.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LiveTranscriptionSession.class);

    /** Lock-owner identifier for {@link MicrophoneLock}. */
    private static final String MIC_LOCK_OWNER = "LiveTranscriptionSession";
    private static final String MIC_LOCK_REASON = "Live Transcription";

    /**
     * Timeout (ms) for {@link LiveTranscriptionWorker#awaitTermination}
     * during {@link #stop()}. Cancel uses a much shorter timeout.
     */
    private static final long DRAIN_TIMEOUT_MS = 30_000L;

    private final LiveTranscriptionConfig config;
    private final Path outputDirectory;
    private final Mixer.Info mixerInfo;
    private final WhisperXTranscriptionService service;
    private final AudioCaptureFactory captureFactory;

    /** States in the live-transcription session lifecycle. */
    public enum SessionState {
        IDLE, STARTING, RUNNING, PAUSED, STOPPING, STOPPED, CANCELLED, FAILED
    }

    /**
     * Event describing a state transition or progress update. Carries
     * enough information for the UI to update itself without reaching
     * back into the session.
     */
    public static final class SessionEvent {
        /** Kind of event. */
        public enum Kind {
            /** State machine transition (e.g. IDLE → RUNNING). */
            STATE_CHANGED,
            /** A chunk completed transcription with results appended. */
            CHUNK_TRANSCRIBED,
            /** A chunk failed transcription. */
            CHUNK_FAILED,
            /** Language was pinned for the session. */
            LANGUAGE_PINNED,
            /** An error occurred. */
            ERROR,
            /** Output file saved. */
            OUTPUT_SAVED
        }

        /** The kind of event. */
        public final Kind kind;
        /** Session state at the time of the event. */
        public final SessionState state;
        /** Free-form detail message for display. */
        public final String detail;
        /** Optional payload (e.g., {@link LiveChunk} or {@link Path}). */
        public final Object payload;

        /** All-field constructor. */
        public SessionEvent(Kind kind, SessionState state, String detail, Object payload) {
            this.kind = kind;
            this.state = state;
            this.detail = detail;
            this.payload = payload;
        }
    }

    // ── Runtime state ──────────────────────────────────────────────────────

    private final AtomicReference<SessionState> state =
            new AtomicReference<>(SessionState.IDLE);

    /** Session-start wall-clock time (ms). Only meaningful in RUNNING+. */
    private volatile long startedAtMs = 0L;

    private LiveAudioCapture capture;
    private LiveChunkProducer producer;
    private LiveTranscriptionWorker worker;
    private AdaptiveChunkSizer sizer;
    private LiveTranscriptBuffer buffer;
    private BlockingQueue<LiveChunk> chunkQueue;
    private Path sessionDirectory;

    /** Registered listeners. */
    private final List<Consumer<SessionEvent>> listeners =
            Collections.synchronizedList(new ArrayList<>());

    /** Overlap at the head of each chunk file, in bytes, which the previous file also holds. */
    private final Map<Path, Long> chunkOverlapBytes = new ConcurrentHashMap<>();

    /** Tracks per-chunk failures for {@link #getFailedChunks()}. */
    private final ConcurrentHashMap<Integer, String> failedChunks = new ConcurrentHashMap<>();

    /**
     * Constructs a session.
     *
     * @param config configuration
     * @param outputDirectory destination directory for saved outputs
     * @param mixerInfo input mixer
     * @param service transcription service — owned elsewhere; not shut
     *                down by this session
     */
    public LiveTranscriptionSession(LiveTranscriptionConfig config,
                                    Path outputDirectory,
                                    Mixer.Info mixerInfo,
                                    WhisperXTranscriptionService service) {
        // The production constructor supplies LiveAudioCapture::new as the factory. Only the
        // package-private constructor lets a different capture be injected.
        this(config, outputDirectory, mixerInfo, service,
                LiveAudioCapture::new);
    }

    /**
     * Package-private constructor for tests — allows injection of a
     * test-specific capture factory.
     *
     * @param config configuration
     * @param outputDirectory output directory
     * @param mixerInfo input mixer
     * @param service transcription service
     * @param captureFactory factory returning capture instances
     */
    LiveTranscriptionSession(LiveTranscriptionConfig config,
                             Path outputDirectory,
                             Mixer.Info mixerInfo,
                             WhisperXTranscriptionService service,
                             AudioCaptureFactory captureFactory) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        if (outputDirectory == null) {
            throw new IllegalArgumentException("outputDirectory must not be null");
        }
        if (service == null) {
            throw new IllegalArgumentException("service must not be null");
        }
        if (captureFactory == null) {
            throw new IllegalArgumentException("captureFactory must not be null");
        }
        this.config = config;
        this.outputDirectory = outputDirectory;
        // mixerInfo is the one argument not checked for null; it is handed to the capture factory
        // as given.
        this.mixerInfo = mixerInfo;
        this.service = service;
        this.captureFactory = captureFactory;
    }

    // ── Event subscription ────────────────────────────────────────────────

    /**
     * Registers an event listener. Not removed automatically — the
     * caller must use {@link #removeListener(Consumer)} if the
     * listener's lifetime is shorter than the session's.
     *
     * @param listener listener to add (null allowed; silently ignored)
     */
    public void addListener(Consumer<SessionEvent> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Unregisters a listener previously added with {@link #addListener}.
     *
     * @param listener listener to remove (null allowed)
     */
    public void removeListener(Consumer<SessionEvent> listener) {
        listeners.remove(listener);
    }

    // ── State queries (thread-safe) ───────────────────────────────────────

    /** @return the current session state */
    public SessionState getState() {
        return state.get();
    }

    /** @return session start time in epoch ms, or 0 if not yet started */
    public long getStartedAtMs() {
        return startedAtMs;
    }

    /**
     * @return the current accumulated transcript text (including the
     *         provisional tail), or an empty string if the session
     *         hasn't produced any output yet
     */
    public String getTranscriptText() {
        // This reads the field once into a local, so the null check and the call use the same
        // reference. Before start() this returns "", and it keeps returning the last buffer's text
        // after stop or cancel.
        LiveTranscriptBuffer b = buffer;
        return b != null ? b.getFullTextWithTail() : "";
    }

    /**
     * @return only the committed transcript text, excluding the
     *         provisional tail
     */
    public String getCommittedTranscriptText() {
        LiveTranscriptBuffer b = buffer;
        return b != null ? b.getFullText() : "";
    }

    /**
     * @return the provisional tail text, or an empty string
     */
    public String getProvisionalTailText() {
        LiveTranscriptBuffer b = buffer;
        return b != null ? b.getProvisionalTailText() : "";
    }

    /**
     * @return the current chunk duration in seconds
     */
    public int getCurrentChunkSeconds() {
        AdaptiveChunkSizer s = sizer;
        // Before start() builds the sizer, this falls back to the configured base size rather than
        // 0.
        return s != null ? s.getCurrentSeconds() : config.getBaseChunkSeconds();
    }

    /**
     * @return the number of chunks queued and not-yet-started (for UI
     *         display of transcription lag)
     */
    public int getQueueDepth() {
        BlockingQueue<LiveChunk> q = chunkQueue;
        return q != null ? q.size() : 0;
    }

    /**
     * @return fraction of capture ring buffer currently filled [0.0, 1.0]
     */
    public double getRingFillFraction() {
        LiveAudioCapture c = capture;
        return c != null ? c.getRingFillFraction() : 0.0;
    }

    /**
     * @return sequence numbers of chunks flagged as spilled during
     *         this session
     */
    public Set<Integer> getSpilledSequenceNumbers() {
        LiveChunkProducer p = producer;
        return p != null ? p.getSpilledSequenceNumbers() : Collections.emptySet();
    }

    /**
     * @return a snapshot of failed chunks since session start, as a
     *         map of sequence-number → error detail
     */
    public Map<Integer, String> getFailedChunks() {
        // The copy makes this a point-in-time snapshot. Later failures from the producer or worker
        // thread do not show up in a map already returned.
        return Collections.unmodifiableMap(new HashMap<>(failedChunks));
    }

    /**
     * @return the resolved (pinned) language code, or {@code null} if
     *         there is none
     */
    public String getDetectedLanguage() {
        LiveTranscriptionWorker w = worker;
        return w != null ? w.getDetectedLanguage() : null;
    }

    /**
     * @return the session directory path (capture backing files)
     */
    public Path getSessionDirectory() {
        return sessionDirectory;
    }

    // ── Lifecycle control ─────────────────────────────────────────────────

    /**
     * Starts the session. Must be called exactly once, in
     * {@link SessionState#IDLE}.
     *
     * <p>Acquires the microphone lock; fails if another mic consumer
     * holds it. On failure leaves the session in
     * {@link SessionState#FAILED} and throws a {@link RuntimeException}.
     *
     * <p>Creates the session directory
     * {@code live_recording_<epoch ms>_<hex>} under the live-recording root.
     *
     * @throws IllegalStateException if session is not in IDLE state
     * @throws IOException if session directory creation fails
     */
    public synchronized void start() throws IOException {
        // The IDLE check makes start() strictly one-shot. A session that has reached STOPPED,
        // CANCELLED or FAILED cannot be restarted; create a new instance instead.
        if (state.get() != SessionState.IDLE) {
            throw new IllegalStateException(
                    "Session cannot be started from state " + state.get());
        }
        transitionTo(SessionState.STARTING);

        // Lock the microphone — MIC-only constraint
        MicrophoneLock micLock = MicrophoneLock.getInstance();
        // This runs outside the try/finally below on purpose. When the lock is not acquired there
        // is nothing to clean up, and cleanupAfterFailedStart() would release a lock this session
        // never held.
        if (!micLock.tryAcquire(MIC_LOCK_OWNER, MIC_LOCK_REASON)) {
            String heldBy = micLock.getHeldReason();
            transitionTo(SessionState.FAILED);
            throw new IllegalStateException(
                    "The microphone is already in use by " + heldBy
                            + ". Stop the other recording before starting live transcription.");
        }

        // startedOk becomes true only after every component has started. Any exception thrown in
        // between, including from capture, producer or worker start(), triggers the cleanup in
        // finally and still propagates to the caller.
        boolean startedOk = false;
        try {
            sessionDirectory = createSessionDirectory();
            LOGGER.info("Live transcription session directory: {}", sessionDirectory);

            // The producer and the worker are both handed this one sizer, so it must exist before
            // either is constructed.
            sizer = new AdaptiveChunkSizer(config.getBaseChunkSeconds(),
                    LiveTranscriptionConfig.GROWTH_MULTIPLIER_CAP, LiveTranscriptionConfig.ABSOLUTE_MAX_CHUNK_SECONDS);
            buffer = new LiveTranscriptBuffer(config.getOverlapSeconds());
            chunkQueue =
                    new ArrayBlockingQueue<>(config.getQueueCapacityChunks());

            capture = captureFactory.create(mixerInfo, 60);
            producer = new LiveChunkProducer(
                    capture,
                    sizer,
                    sessionDirectory,
                    config,
                    this::onChunkProduced);

            TranscriptionConfig txConfig = TranscriptionConfig.builder()
                    .model(config.getModel())
                    .language(config.getLanguage())
                    .timestampsEnabled(true)
                    .confidenceEnabled(true)
                    .diarizeEnabled(false)
                    .requireWordTimestamps(true)
                    .skipSegmentation(true)
                    .streamingEnabled(false)
                    .enabled(true)
                    .build();

            worker = new LiveTranscriptionWorker(
                    chunkQueue,
                    service,
                    buffer,
                    sizer,
                    txConfig,
                    config.getLanguage(),
                    this::onWorkerEvent);

            // The user's GPU choice, where the machine has a GPU (as GpuConfig decides)
            service.setGpuEnabled(config.isGpuEnabled() && GpuConfig.getInstance().isGpuAvailable());

            // Start capture first, then producer and worker
            capture.start();
            producer.start();
            worker.start();

            startedAtMs = System.currentTimeMillis();
            // STATE_CHANGED listeners run synchronously inside transitionTo and their exceptions
            // are swallowed, so this call cannot leave startedOk false.
            transitionTo(SessionState.RUNNING); startedOk = true;
            LOGGER.info("Live transcription session started (model={}, base={}s)",
                    config.getModel(), config.getBaseChunkSeconds());
        } finally {
            if (!startedOk) {
                cleanupAfterFailedStart();
                // FAILED is set only after cleanup, so listeners reacting to it see the lock
                // released and the session directory deleted.
                transitionTo(SessionState.FAILED);
            }
        }
    }

    /**
     * Stops the session cleanly: stops capture and producer, drains
     * queued chunks, saves outputs (if configured), deletes the session
     * directory and releases the microphone lock.
     *
     * <p>Blocks up to {@value #DRAIN_TIMEOUT_MS}ms waiting for the
     * worker to finish queued chunks.
     *
     * <p>Only acts in {@link SessionState#RUNNING} or
     * {@link SessionState#PAUSED}; in any other state it is a no-op.
     *
     * <p>Does not shut down the transcription service — that's the
     * caller's responsibility.
     */
    public synchronized void stop() {
        SessionState current = state.get();
        if (current != SessionState.RUNNING && current != SessionState.PAUSED) {
            LOGGER.debug("stop() called in state {} — ignoring", current);
            return;
        }
        // This order matters. Capture is stopped first so no new audio arrives, and the producer
        // is awaited before the worker is stopped so its last chunk is already queued. Saving
        // comes after the worker drains, so the transcript includes those chunks.
        transitionTo(SessionState.STOPPING);

        // 1. Stop capture
        if (capture != null) {
            capture.stop();
        }
        // 2. Stop producer
        if (producer != null) {
            producer.stop();
            try {
                // If either timeout expires the shutdown continues anyway. The interrupt flag is
                // restored rather than aborting, so the lock is still released and the state still
                // reaches STOPPED.
                producer.awaitTermination(5_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // 3. Drain worker queue with timeout
        if (worker != null) {
            worker.stop();
            try {
                worker.awaitTermination(DRAIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // 4. Write output files (if save-on-stop is enabled)
        try {
            // A save failure is reported as an ERROR event and does not block the remaining steps.
            // The mic lock is released and the state becomes STOPPED either way.
            saveOutputs();
            // Saved, so nothing is left for OrphanedSessionRecovery to offer.
            deleteSessionDirectory();
        } catch (IOException e) {
            LOGGER.error("Failed to save session outputs: {}", e.getMessage(), e);
            fireEvent(new SessionEvent(SessionEvent.Kind.ERROR, SessionState.STOPPING,
                    "Failed to save outputs: " + e.getMessage(), e));
        }

        // 5. Release the microphone lock
        MicrophoneLock.getInstance().release(MIC_LOCK_OWNER);
        transitionTo(SessionState.STOPPED);
        LOGGER.info("Live transcription session stopped ({} chunks, {} failed)",
                producer != null ? producer.getProducedChunkCount() : 0,
                failedChunks.size());
    }

    /**
     * Cancels the session — discards all transcribed output, deletes
     * the session directory, releases the microphone lock. Unlike
     * {@link #stop()}, does not attempt to drain queued chunks.
     *
     * <p>Safe to call from any state; from {@link SessionState#STOPPED},
     * {@link SessionState#CANCELLED} or {@link SessionState#FAILED}
     * it is a no-op.
     */
    public synchronized void cancel() {
        SessionState current = state.get();
        if (current == SessionState.STOPPED
                || current == SessionState.CANCELLED
                || current == SessionState.FAILED) {
            LOGGER.debug("cancel() called in terminal state {} — ignoring", current);
            return;
        }

        LOGGER.info("Cancelling live transcription session — discarding all output");
        // CANCELLED is set before the components are stopped, so any event fired during teardown
        // carries CANCELLED. A second cancel() then returns at the terminal-state check.
        transitionTo(SessionState.CANCELLED);

        // Every component is told to stop before any wait begins, so they wind down in parallel.
        // The total wait is at most 2 s for the producer plus 2 s for the worker.
        if (capture != null) {
            capture.stop();
        }
        if (producer != null) {
            producer.stop();
        }
        if (worker != null) {
            worker.stop();
        }
        try {
            if (producer != null) {
                producer.awaitTermination(2_000L);
            }
            if (worker != null) {
                worker.awaitTermination(2_000L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        MicrophoneLock.getInstance().release(MIC_LOCK_OWNER);
        // Nothing is saved here. The directory holding the chunk files is removed, and any
        // transcript text stays only in memory.
        deleteSessionDirectory();
        LOGGER.info("Live transcription session cancelled");
    }

    /**
     * Called on application exit — ensures nothing of a live session
     * survives. Equivalent to {@link #cancel()}.
     *
     * @throws Exception declared for callers; not thrown by the cancel itself
     */
    public void cancelSessionForExit() throws Exception {
        // This method takes no lock itself; cancel() synchronizes on the session.
        LOGGER.info("Cancelling live session due to application exit");
        cancel();
    }

    // ── Internal callbacks ────────────────────────────────────────────────

    /**
     * Callback from the producer — enqueue the chunk for transcription.
     * If the queue is full (capacity exhausted), drops the chunk with
     * a log entry rather than blocking the producer.
     */
    private void onChunkProduced(LiveChunk chunk) {
        int frame = LiveAudioCapture.CAPTURE_FORMAT.getFrameSize();
        chunkOverlapBytes.put(chunk.getAudioFile(),
                chunk.getOverlapDurationMs() * LiveAudioCapture.BYTES_PER_SECOND / 1000L / frame * frame);
        // offer() never blocks, so a slow worker can never stall the producer. Queue capacity
        // comes from getQueueCapacityChunks(). This callback takes no session lock, because stop()
        // holds that lock while awaiting the producer.
        boolean enqueued = chunkQueue.offer(chunk);
        if (!enqueued) {
            // Queue full — drop this chunk rather than block the producer.
            // Mark it as failed so the UI shows the gap.
            LOGGER.warn("Chunk queue full — dropping chunk {} (worker is behind)",
                    chunk.getSequenceNumber());
            // Dropped chunks share failedChunks with transcription failures, keyed by sequence
            // number. A later entry for the same number replaces the earlier one.
            failedChunks.put(chunk.getSequenceNumber(), "dropped: chunk queue full");
            fireEvent(new SessionEvent(SessionEvent.Kind.CHUNK_FAILED, state.get(),
                    "Dropped chunk " + chunk.getSequenceNumber()
                            + " — worker behind",
                    chunk));
        }
    }

    /**
     * Callback from the worker — forward events to listeners and
     * maintain the failed-chunks map.
     */
    private void onWorkerEvent(LiveTranscriptionWorker.WorkerEvent event) {
        // This runs on whichever thread the worker reports from. WorkerEvent kinds not listed here
        // are ignored.
        switch (event.kind) {
            case CHUNK_TRANSCRIBED:
                fireEvent(new SessionEvent(SessionEvent.Kind.CHUNK_TRANSCRIBED,
                        state.get(), buffer != null
                                ? buffer.getFullTextWithTail() : "",
                        event.chunk));
                break;
            case CHUNK_FAILED:
                // A failure without a chunk still reaches listeners but is not recorded in
                // failedChunks. A null detail is stored as "unknown" because ConcurrentHashMap
                // rejects null values.
                if (event.chunk != null) {
                    failedChunks.put(event.chunk.getSequenceNumber(),
                            event.detail != null ? event.detail : "unknown");
                }
                fireEvent(new SessionEvent(SessionEvent.Kind.CHUNK_FAILED,
                        state.get(), event.detail, event.chunk));
                break;
            case LANGUAGE_PINNED:
                fireEvent(new SessionEvent(SessionEvent.Kind.LANGUAGE_PINNED,
                        state.get(), event.detail, null));
                break;
            default:
                break;
        }
    }

    private void transitionTo(SessionState newState) {
        // getAndSet swaps the state atomically and returns the previous one. No event fires when
        // the state does not change, and the event payload is the old state.
        SessionState old = state.getAndSet(newState);
        if (old != newState) {
            LOGGER.debug("Session state: {} → {}", old, newState);
            fireEvent(new SessionEvent(SessionEvent.Kind.STATE_CHANGED,
                    newState, null, old));
        }
    }

    private void fireEvent(SessionEvent event) {
        // Snapshot listeners under the synchronizedList lock to avoid
        // ConcurrentModificationException if a listener removes itself
        // during iteration.
        List<Consumer<SessionEvent>> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        // Listeners run synchronously on the calling thread. That may be the producer or worker
        // thread, or a thread holding the session lock inside start(), stop() or cancel().
        for (Consumer<SessionEvent> listener : snapshot) {
            try {
                listener.accept(event);
            } catch (Exception e) {
                LOGGER.debug("Session listener threw: {}", e.getMessage());
            }
        }
    }

    /**
     * Creates the per-session capture directory under the
     * live-recording-temp root.
     */
    private Path createSessionDirectory() throws IOException {
        Path root = OrphanedSessionRecovery.getLiveRoot();
        Files.createDirectories(root);
        // The name carries the start in epoch milliseconds, which OrphanedSessionRecovery reads
        // back, plus hex nanoTime, so two sessions started in the same millisecond still get
        // distinct directories.
        String dirName = "live_recording_"
                + System.currentTimeMillis()
                + "_" + Long.toHexString(System.nanoTime());
        Path dir = root.resolve(dirName);
        Files.createDirectories(dir);
        return dir;
    }

    /**
     * Deletes the session directory and all its contents. Safe to call
     * when the directory doesn't exist. Swallows disk-cleanup exceptions
     * — by design we'd rather leave stray files than fail a cancel.
     */
    private void deleteSessionDirectory() {
        if (sessionDirectory == null) {
            return;
        }
        // Walk depth-first, deleting everything — files then parent dir.
        // Uses Files.walk(...) with reverse ordering so deeper paths are
        // visited before their parents.
        try (Stream<Path> walk = Files.walk(sessionDirectory)) {
            // Sorting paths in reverse lexical order puts every child before its parent directory.
            // For example, "dir/chunk_1.wav" sorts ahead of "dir", so each directory is already
            // empty when deleteIfExists reaches it.
            List<Path> paths = walk.sorted(
                    (a, b) -> b.compareTo(a)).toList();
            for (Path p : paths) {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    LOGGER.debug("Could not delete {}: {}", p, e.getMessage());
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not delete session directory {}: {}",
                    sessionDirectory, e.getMessage());
        }
        // The field is cleared even if some deletions failed, so a later call never walks the same
        // path again.
        sessionDirectory = null;
    }

    /**
     * Cleanup called when {@link #start()} throws partway through setup.
     * Stops any capture/producer/worker that was started and releases
     * the mic lock and session directory.
     */
    private void cleanupAfterFailedStart() {
        // One try covers all three stops, so an exception from capture.stop() skips stopping the
        // producer and worker. The lock release and directory deletion below run regardless.
        try {
            if (capture != null) {
                capture.stop();
            }
            if (producer != null) {
                producer.stop();
            }
            if (worker != null) {
                worker.stop();
            }
        } catch (Exception e) {
            LOGGER.debug("Error during failed-start cleanup: {}", e.getMessage());
        }
        MicrophoneLock.getInstance().release(MIC_LOCK_OWNER);
        deleteSessionDirectory();
    }

    /**
     * Writes the session's transcript and/or combined audio file to
     * the output directory based on config flags.
     *
     * @throws IOException if the filesystem write fails
     */
    private void saveOutputs() throws IOException {
        if (buffer == null) {
            LOGGER.debug("saveOutputs: no buffer — nothing to save");
            return;
        }

        // The fallback to the current time applies only if startedAtMs was never set. A second
        // session started in the same millisecond would resolve to the same file names.
        long epoch = startedAtMs > 0 ? startedAtMs : System.currentTimeMillis();
        String prefix = "live_" + epoch;

        if (config.isSaveTranscriptOnStop()) {
            Path transcriptPath = outputDirectory.resolve(prefix + ".txt");
            // The saved text includes the provisional tail, not just committed text. writeString
            // replaces any existing file of the same name.
            String text = buffer.getFullTextWithTail();
            Files.writeString(transcriptPath, text);
            LOGGER.info("💾 Saved transcript: {} ({} chars)", transcriptPath, text.length());
            fireEvent(new SessionEvent(SessionEvent.Kind.OUTPUT_SAVED,
                    state.get(), transcriptPath.toString(), transcriptPath));
        }

        // The recording is skipped once sessionDirectory has been cleared. A failed recording save
        // does not undo a transcript already written above.
        if (config.isSaveRecordingOnStop() && sessionDirectory != null) {
            Path recordingPath = outputDirectory.resolve(prefix + ".wav");
            try {
                combineChunksIntoWav(sessionDirectory, recordingPath);
                LOGGER.info("💾 Saved recording: {}", recordingPath);
                fireEvent(new SessionEvent(SessionEvent.Kind.OUTPUT_SAVED,
                        state.get(), recordingPath.toString(), recordingPath));
            } catch (IOException e) {
                LOGGER.error("Could not save combined recording: {}", e.getMessage());
                // Don't rethrow — transcript save may have succeeded.
                // A partial save is better than an exception that
                // hides the successful part.
            }
        }
    }

    /**
     * Concatenates all {@code chunk_*.wav} files in the session
     * directory into a single WAV at the given target path, leaving out
     * each chunk's overlap with the previous one, and
     * rewrites the WAV header to reflect the combined length.
     *
     * <p>Implementation: writes a placeholder header, appends the PCM
     * data of each chunk, then seeks back to overwrite the header with
     * the final sizes.
     *
     * @param sessionDir directory containing chunk WAV files
     * @param target output file path to create
     * @throws IOException if any file operation fails
     */
    private void combineChunksIntoWav(Path sessionDir, Path target) throws IOException {
        List<Path> chunkFiles = new ArrayList<>();
        try (Stream<Path> stream = Files.list(sessionDir)) {
            // Chunks are joined in lexical file-name order, not by sequence number.
            stream.filter(p -> p.getFileName().toString().startsWith("chunk_"))
                    .filter(p -> p.getFileName().toString().endsWith(".wav"))
                    .sorted()
                    .forEach(chunkFiles::add);
        }
        // With no chunk files, no target file is created and no OUTPUT_SAVED event fires.
        if (chunkFiles.isEmpty()) {
            LOGGER.warn("No chunk files found in {} — skipping recording save", sessionDir);
            return;
        }

        // Build the output file with a placeholder header, then
        // update the size fields once we know the final data length.
        try (BufferedOutputStream out = new BufferedOutputStream(
                Files.newOutputStream(target))) {
            // 44-byte placeholder — overwritten at the end
            out.write(new byte[44]);
            long totalPcmBytes = 0;

            byte[] copyBuf = new byte[8192];
            for (Path chunkFile : chunkFiles) {
                byte[] all = Files.readAllBytes(chunkFile);
                // A file of 44 bytes or less is treated as header-only and contributes no audio.
                // Every chunk is assumed to carry exactly a 44-byte header before its PCM data.
                if (all.length <= 44) {
                    continue;
                }
                // Skip the chunk's 44-byte header and the overlap the previous chunk already
                // gave; copy just the rest of the PCM payload
                int skip = (int) Math.min(all.length - 44, chunkOverlapBytes.getOrDefault(chunkFile, 0L));
                int pcmLen = all.length - 44 - skip;
                out.write(all, 44 + skip, pcmLen);
                totalPcmBytes += pcmLen;
            }
            out.flush();
            // The stream must be flushed and closed before the FileChannel opens. Otherwise
            // buffered bytes could be written after the header patch, or the file could still be
            // held open. The second close from try-with-resources has no further effect.
            out.close();

            // Patch the header now that we know total PCM length
            try (FileChannel ch = FileChannel.open(target,
                    StandardOpenOption.READ,
                    StandardOpenOption.WRITE)) {
                ch.position(0);
                // The header overwrites the 44 placeholder bytes in place without changing the
                // file length. For example, 3 chunks of 1,044 bytes each give 3,000 PCM bytes and
                // a 3,044-byte file.
                byte[] header = buildWavHeader((int) totalPcmBytes);
                ch.write(ByteBuffer.wrap(header));
            }
        }
    }

    /**
     * Builds a 44-byte mono 16-bit PCM WAV header using the live-capture
     * sample rate and frame size.
     */
    private static byte[] buildWavHeader(int pcmLength) {
        // The RIFF size counts everything after its own 8-byte prefix: the 36 remaining header
        // bytes plus the data. For example, 1,000 PCM bytes give 1,036, and 1,036 + 8 = 1,044
        // bytes in total.
        int riffChunkSize = 36 + pcmLength;
        int byteRate = LiveAudioCapture.BYTES_PER_SECOND;
        short blockAlign = (short) LiveAudioCapture.CAPTURE_FORMAT.getFrameSize();
        int sampleRate = (int) LiveAudioCapture.CAPTURE_FORMAT.getSampleRate();

        // Every multi-byte field is written little-endian. For example, 1,036 = 0x040C becomes
        // 0x0C, 0x04, 0x00, 0x00.
        return new byte[]{
                'R', 'I', 'F', 'F',
                (byte) (riffChunkSize & 0xff),
                (byte) ((riffChunkSize >> 8) & 0xff),
                (byte) ((riffChunkSize >> 16) & 0xff),
                (byte) ((riffChunkSize >> 24) & 0xff),
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ',
                16, 0, 0, 0,                      // fmt chunk size
                1, 0,                             // PCM format
                1, 0,                             // channels
                (byte) (sampleRate & 0xff),       // sampleRate LE
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff),
                (byte) (byteRate & 0xff),         // byteRate LE
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff),
                (byte) (blockAlign & 0xff),       // blockAlign LE
                (byte) ((blockAlign >> 8) & 0xff),
                16, 0,                            // bits per sample
                'd', 'a', 't', 'a',
                (byte) (pcmLength & 0xff),
                (byte) ((pcmLength >> 8) & 0xff),
                (byte) ((pcmLength >> 16) & 0xff),
                (byte) ((pcmLength >> 24) & 0xff)
        };
    }
}
