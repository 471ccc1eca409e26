package audiomanager.live;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads PCM audio from a {@link LiveAudioCapture}, slices it into windows using
 * the current size from an {@link AdaptiveChunkSizer}, snaps cuts to nearby
 * zero-crossings, writes each window to a WAV file, and hands a
 * {@link LiveChunk} descriptor to the consumer supplied at construction
 * time.
 *
 * <p>Chunks are handed to the consumer in order, once each.
 *
 * <h2>Disk I/O</h2>
 *
 * <p>Chunk files are written under {@code sessionDirectory} with filenames
 * {@code chunk_NNNNN.wav}. They are <em>not</em> deleted by this class.
 * Each file holds its chunk's whole window, as its {@link LiveChunk} says: from the second
 * chunk on it begins with the last overlap of the previous file. When the capture ends, the
 * audio read since the last whole chunk becomes a shorter last chunk.
 *
 * <h2>Zero-crossing snap</h2>
 *
 * <p>The implementation searches backward from the nominal cut point for
 * up to {@link #ZERO_CROSS_SEARCH_MS} milliseconds, looking for any sign
 * change between adjacent samples. If no crossing is found within the
 * window, we fall back to the nominal cut point.
 */
public final class LiveChunkProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveChunkProducer.class);

    /** Maximum backward search distance for a zero-crossing. */
    private static final int ZERO_CROSS_SEARCH_MS = 10;

    /** Maximum supported chunk size regardless of scaling. Keeps memory bounded. */
    private static final int MAX_CHUNK_BYTES =
            LiveTranscriptionConfig.ABSOLUTE_MAX_CHUNK_SECONDS * LiveAudioCapture.BYTES_PER_SECOND;

    private final LiveAudioCapture capture;
    private final AdaptiveChunkSizer sizer;
    private final Path sessionDirectory;
    private final int baseChunkSeconds;
    private final int overlapSeconds;
    private final Consumer<LiveChunk> onChunk;

    /** Set of sequence numbers whose ring was under spill pressure at cut time. */
    private final ConcurrentHashMap<Integer, Boolean> spilledSequences = new ConcurrentHashMap<>();

    /** Audio-timeline position, in bytes, of the next chunk's first byte. */
    private long chunkStartBytes = 0L;
    private int nextSequenceNumber = 0;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Thread producerThread;
    private final AtomicLong framesConsumed = new AtomicLong(0L);

    /**
     * @param capture          shared PCM ring buffer to drain
     * @param sizer            adaptive chunk size controller
     * @param sessionDirectory directory where chunk WAVs should be written
     * @param config           provides base chunk and overlap seconds
     * @param onChunk          callback invoked for each produced chunk
     */
    public LiveChunkProducer(LiveAudioCapture capture,
                             AdaptiveChunkSizer sizer,
                             Path sessionDirectory,
                             LiveTranscriptionConfig config,
                             Consumer<LiveChunk> onChunk) {
        this.capture = capture;
        this.sizer = sizer;
        this.sessionDirectory = sessionDirectory;
        this.baseChunkSeconds = config.getBaseChunkSeconds();
        this.overlapSeconds = config.getOverlapSeconds();
        this.onChunk = onChunk;
    }

    /** Starts the background producer thread. */
    public synchronized void start() {
        if (running.get()) {
            throw new IllegalStateException("Chunk producer is already running");
        }
        running.set(true);
        // A thread of an earlier start that is still blocked in a read leaves the capture to the
        // new one.
        if (producerThread != null) {
            producerThread.interrupt();
        }
        producerThread = new Thread(this::produceLoop, "live-chunk-producer");
        // Daemon, so a producer blocked in a read does not keep the JVM alive.
        producerThread.setDaemon(true);
        producerThread.start();
        LOGGER.debug("Chunk producer started (base={}s, overlap={}s)", baseChunkSeconds, overlapSeconds);
    }

    /**
     * Signals the producer to exit its loop on the next iteration.
     * Returns immediately; use {@link #awaitTermination(long)} to block.
     */
    public synchronized void stop() {
        // The loop checks the flag only between chunks; a read already blocked in the capture
        // continues until data arrives or the capture closes.
        running.set(false);
    }

    /**
     * Blocks until the producer thread has terminated or the timeout
     * elapses.
     *
     * @return {@code true} if the thread exited, {@code false} on timeout
     */
    public boolean awaitTermination(long timeoutMs) throws InterruptedException {
        Thread t = producerThread;
        if (t == null) {
            // Never started counts as terminated.
            return true;
        }
        t.join(timeoutMs);
        return !t.isAlive();
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Returns the set of chunk sequence numbers that were produced while
     * the capture ring was in spill-pressure state.
     */
    public Set<Integer> getSpilledSequenceNumbers() {
        // A snapshot, so callers never see later additions.
        return Set.copyOf(spilledSequences.keySet());
    }

    public int getProducedChunkCount() {
        // Counts sequence numbers used, including chunks whose write failed.
        return nextSequenceNumber;
    }

    /** Main body of the producer thread. */
    private void produceLoop() {
        // Audio already read that the next chunk starts with: the last overlap of the previous
        // chunk's file (its first sharedBytes) and whatever followed that chunk's snapped cut.
        byte[] carry = new byte[0];
        int sharedBytes = 0;
        try {
            while (running.get() && producerThread == Thread.currentThread()) {
                // The size is read fresh on each pass, so a change from the sizer takes effect
                // from the next chunk on.
                int currentSeconds = sizer.getCurrentSeconds();
                int currentOverlapSeconds = scaleOverlap(currentSeconds);

                long chunkAudioMs = currentSeconds * 1_000L;
                long overlapMs = currentOverlapSeconds * 1_000L;
                // A shrunk overlap drops the oldest carried audio, which the previous file holds.
                int drop = Math.max(0, sharedBytes - toBytes(overlapMs));
                carry = Arrays.copyOfRange(carry, drop, carry.length);
                sharedBytes -= drop;
                chunkStartBytes += drop;
                // For example, 10 s with 3 s overlap reads 7 s of new audio after the first chunk,
                // which reads all 10 s.
                int needed = toBytes(chunkAudioMs) - carry.length;

                byte[] fresh = readExactly(needed);
                // A later start() may have replaced this thread while it waited for the audio.
                if (producerThread != Thread.currentThread()) {
                    break;
                }
                // Less than asked means the capture has ended: this is the last chunk, unless no
                // new audio is left at all.
                boolean last = fresh.length < needed;
                if (last && carry.length + fresh.length <= sharedBytes) {
                    break;
                }
                byte[] audio = Arrays.copyOf(carry, carry.length + fresh.length);
                System.arraycopy(fresh, 0, audio, carry.length, fresh.length);

                long startMs = toMs(chunkStartBytes);
                long overlapStartMs = startMs;
                long overlapEndMs = startMs + toMs(sharedBytes);
                long endMs = toMs(chunkStartBytes + audio.length);
                // The file ends at the snapped cut; the audio after it starts the next chunk.
                long snappedEndMs = last ? endMs : snapToZeroCrossing(endMs, audio, audio.length);
                int cutBytes = audio.length - toBytes(endMs - snappedEndMs);
                if (snappedEndMs != endMs) {
                    LOGGER.debug("Chunk {} cut snapped {}ms → {}ms", nextSequenceNumber, endMs, snappedEndMs);
                }

                Path chunkFile = sessionDirectory.resolve(String.format("chunk_%05d.wav", nextSequenceNumber));
                // The pressure state is sampled before the write, so the flag reflects the ring at
                // cut time rather than after disk I/O.
                boolean spilled = capture.isSpillPressure();
                // The next chunk repeats this file's last overlap.
                int nextShared = Math.min(toBytes(overlapMs), cutBytes);
                try {
                    writeWav(chunkFile, audio, cutBytes);
                } catch (IOException e) {
                    LOGGER.error("Failed to write chunk {} to {}: {}",
                            nextSequenceNumber, chunkFile, e.getMessage());
                    // Skip this chunk and keep producing; the next one shares nothing with it.
                    chunkStartBytes += cutBytes;
                    carry = Arrays.copyOfRange(audio, cutBytes, audio.length);
                    sharedBytes = 0;
                    nextSequenceNumber++;
                    continue;
                }

                LiveChunk chunk = new LiveChunk(
                        nextSequenceNumber,
                        startMs, toMs(chunkStartBytes + cutBytes),
                        overlapStartMs, overlapEndMs,
                        chunkFile);

                if (spilled) {
                    spilledSequences.put(nextSequenceNumber, Boolean.TRUE);
                    LOGGER.debug("Chunk {} marked as spilled (ring fill={})",
                            nextSequenceNumber, String.format("%.2f", capture.getRingFillFraction()));
                }

                try {
                    onChunk.accept(chunk);
                } catch (Exception e) {
                    // Consumer exceptions must not stop production.
                    LOGGER.error("Chunk consumer threw for chunk {}: {}",
                            nextSequenceNumber, e.getMessage(), e);
                }

                // The next window begins the overlap before this one's end. For example, 10 s
                // chunks with 3 s overlap: chunk 0 ends at 10000, chunk 1 starts at 7000.
                chunkStartBytes += cutBytes - nextShared;
                carry = Arrays.copyOfRange(audio, cutBytes - nextShared, audio.length);
                sharedBytes = nextShared;
                nextSequenceNumber++;
                LOGGER.debug("Produced chunk {} ({}ms audio, {}ms overlap, spilled={})",
                        chunk.getSequenceNumber(), chunk.getDurationMs(), chunk.getOverlapDurationMs(), spilled);
                if (last) {
                    break;
                }
            }
            LOGGER.debug("Chunk producer loop exited after {} chunks", nextSequenceNumber);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.debug("Chunk producer interrupted");
        } catch (Exception e) {
            LOGGER.error("Chunk producer failed: {}", e.getMessage(), e);
        } finally {
            // Cleared on every exit path, including errors and capture close, so isRunning turns
            // false without a stop call; a thread replaced by a later start() leaves it alone.
            synchronized (this) {
                if (producerThread == Thread.currentThread()) {
                    running.set(false);
                }
            }
        }
    }

    /** Whole frames of audio in {@code ms} milliseconds. */
    private static int toBytes(long ms) {
        int frame = LiveAudioCapture.CAPTURE_FORMAT.getFrameSize();
        return (int) (ms * LiveAudioCapture.BYTES_PER_SECOND / 1000L / frame * frame);
    }

    /** Milliseconds of audio in {@code bytes}. */
    private static long toMs(long bytes) {
        return bytes * 1000L / LiveAudioCapture.BYTES_PER_SECOND;
    }

    /**
     * Reads exactly {@code needed} bytes of audio from the capture ring.
     *
     * @return the filled byte array, or the whole frames read so far if the
     * capture was closed before enough audio accumulated
     */
    private byte[] readExactly(int needed) throws InterruptedException {
        if (needed <= 0) {
            return new byte[0];
        }
        // 30 s at 88200 bytes/s is 2646000 bytes; a larger request fails the producer instead of
        // allocating.
        if (needed > MAX_CHUNK_BYTES) {
            throw new IllegalStateException(
                    "Chunk size " + toMs(needed) + "ms exceeds maximum 30s");
        }
        byte[] out = new byte[needed];
        int filled = 0;
        while (filled < needed) {
            int n = capture.read(out, filled, needed - filled);
            if (n < 0) {
                return Arrays.copyOf(out, filled - filled % LiveAudioCapture.CAPTURE_FORMAT.getFrameSize());
            }
            filled += n;
            // Counts whole frames from each partial read.
            framesConsumed.addAndGet(n / LiveAudioCapture.CAPTURE_FORMAT.getFrameSize());
        }
        return out;
    }

    /**
     * Searches backward up to {@link #ZERO_CROSS_SEARCH_MS} ms from the end
     * of {@code audio} for a sign change between samples and returns
     * {@code nominalEndMs} moved back by that distance. If no crossing
     * exists in that window, returns {@code nominalEndMs}.
     */
    private long snapToZeroCrossing(long nominalEndMs, byte[] audio, int audioBytes) {
        // At least two samples are needed to compare a pair.
        if (audioBytes < 4) {
            return nominalEndMs;
        }
        int samplesPerMs = (int) (LiveAudioCapture.CAPTURE_FORMAT.getSampleRate() / 1000.0);
        // At 44100 Hz samplesPerMs is 44, so the search covers 440 samples, capped so idx stays
        // within the buffer.
        int searchSamples = Math.min(ZERO_CROSS_SEARCH_MS * samplesPerMs, audioBytes / 2 - 1);
        if (searchSamples <= 0) {
            return nominalEndMs;
        }
        int lastSampleIndex = audioBytes / 2 - 1;
        int previousSign = signOf(sampleAt(audio, lastSampleIndex));
        for (int i = 1; i <= searchSamples; i++) {
            int idx = lastSampleIndex - i;
            if (idx < 0) {
                break;
            }
            int s = signOf(sampleAt(audio, idx));
            if (s != 0 && previousSign != 0 && s != previousSign) {
                // Crossing found next to idx, in either direction.
                long msAfterCrossing = (lastSampleIndex - idx) * 1000L
                        / (long) LiveAudioCapture.CAPTURE_FORMAT.getSampleRate();
                return nominalEndMs - msAfterCrossing;
            }
            // Zero samples keep the last nonzero sign, so silence is never counted as a crossing
            // and a crossing spanning zeros is still found.
            if (s != 0) {
                previousSign = s;
            }
        }
        return nominalEndMs;
    }

    private static short sampleAt(byte[] audio, int sampleIndex) {
        int byteIndex = sampleIndex * 2;
        // Little-endian signed 16-bit.
        return (short) ((audio[byteIndex + 1] << 8) | (audio[byteIndex] & 0xFF));
    }

    private static int signOf(short sample) {
        // Yields -1, 0 or 1.
        return Integer.compare(sample, 0);
    }

    /**
     * Scales the configured overlap proportionally when the sizer has
     * grown past the base size. At least 1 second once scaled.
     */
    private int scaleOverlap(int currentChunkSeconds) {
        // At or below the base size the configured overlap is used unchanged.
        if (currentChunkSeconds <= baseChunkSeconds) {
            return overlapSeconds;
        }
        double ratio = (double) overlapSeconds / (double) baseChunkSeconds;
        // For example, base 10 s, overlap 2 s and a current size of 15 s give a ratio of 0.2 and 3
        // s of overlap.
        int scaled = (int) Math.round(currentChunkSeconds * ratio);
        return Math.max(1, scaled);
    }

    /**
     * Writes a PCM WAV file with the canonical 44-byte RIFF header
     * (44100 Hz, mono, 16-bit) followed by {@code pcmLength} bytes of audio.
     */
    private static void writeWav(Path path, byte[] pcm, int pcmLength) throws IOException {
        int dataChunkSize = pcmLength;
        // 36 is the 44-byte header minus the 8 bytes of the RIFF id and size field.
        int riffChunkSize = 36 + dataChunkSize;
        // For 16-bit mono, frame size 2 at 44100 Hz gives 88200.
        int byteRate = (int) LiveAudioCapture.CAPTURE_FORMAT.getSampleRate()
                * LiveAudioCapture.CAPTURE_FORMAT.getFrameSize();
        short blockAlign = (short) LiveAudioCapture.CAPTURE_FORMAT.getFrameSize();

        // TRUNCATE_EXISTING makes a reused sequence number overwrite an older file instead of
        // leaving trailing bytes.
        try (OutputStream out = new BufferedOutputStream(
                Files.newOutputStream(path, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))) {
            // All multi-byte header fields are little-endian, lowest byte first.
            out.write(new byte[]{
                    'R', 'I', 'F', 'F',
                    (byte) (riffChunkSize & 0xFF),
                    (byte) ((riffChunkSize >> 8) & 0xFF),
                    (byte) ((riffChunkSize >> 16) & 0xFF),
                    (byte) ((riffChunkSize >> 24) & 0xFF),
                    'W', 'A', 'V', 'E',
                    'f', 'm', 't', ' ',
                    16, 0, 0, 0,                     // fmt chunk size
                    1, 0,                            // PCM format
                    1, 0,                            // mono
                    (byte) (44100 & 0xFF), (byte) ((44100 >> 8) & 0xFF),
                    (byte) ((44100 >> 16) & 0xFF), (byte) ((44100 >> 24) & 0xFF),
                    (byte) (byteRate & 0xFF),
                    (byte) ((byteRate >> 8) & 0xFF),
                    (byte) ((byteRate >> 16) & 0xFF),
                    (byte) ((byteRate >> 24) & 0xFF),
                    (byte) (blockAlign & 0xFF),
                    (byte) ((blockAlign >> 8) & 0xFF),
                    16, 0,                           // bits per sample
                    'd', 'a', 't', 'a',
                    (byte) (dataChunkSize & 0xFF),
                    (byte) ((dataChunkSize >> 8) & 0xFF),
                    (byte) ((dataChunkSize >> 16) & 0xFF),
                    (byte) ((dataChunkSize >> 24) & 0xFF),
            });
            out.write(pcm, 0, pcmLength);
        }
    }
}
