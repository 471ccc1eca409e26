/*
 * Captures microphone audio into a fixed-size byte ring so a consumer can read it as a blocking
 * stream at its own pace. start() obtains a line from the line factory, opens it in
 * CAPTURE_FORMAT, resets the ring and launches a daemon thread running captureLoop, which copies
 * line reads into the ring and counts frames. read() drains the ring, blocking while it is empty,
 * and returns -1 once the ring is empty and capture has ended. The capturing flag and targetLine
 * are the state shared by start(), stop(), the capture thread and readers.
 */
package audiomanager.live;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures raw microphone audio on a daemon thread and exposes it as a byte stream backed by a fixed-capacity ring buffer.
 *
 * Captured audio beyond the ring capacity overwrites the oldest data. Use {@link #isSpillPressure()} as the signal that
 * the reader has fallen behind and audio is at risk of being dropped.
 *
 * Capture format (fixed 44.1 kHz mono PCM S16LE signed, little-endian) — constants below
 */
public final class LiveAudioCapture {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveAudioCapture.class);

    public static final AudioFormat CAPTURE_FORMAT =
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100.0f, 16, 1, 2, 44100.0f, false);

    /**
     * Sample rate times frame size: 44100 × 2 = 88,200 bytes per second of mono 16-bit audio.
     */
    public static final int BYTES_PER_SECOND = (int) (CAPTURE_FORMAT.getSampleRate() * CAPTURE_FORMAT.getFrameSize());

    private static final int READ_BUFFER_BYTES = 4096;

    /**
     * With a 30 s ring (2,646,000 bytes), pressure is reported once 1,984,500 unread bytes, about
     * 22.5 s of audio, are waiting.
     */
    private static final double SPILL_PRESSURE_THRESHOLD = 0.75;
    private final int ringCapacityBytes;
    private final RingBuffer ring;

    private final AtomicBoolean capturing = new AtomicBoolean(false);
    /**
     * Only the thread from the latest start() keeps running; captureLoop compares targetLine with
     * its own line to detect that.
     */
    private Thread captureThread;
    private volatile TargetDataLine targetLine;
    /**
     * Written only by the capture thread and reset by start() before that thread exists; readers
     * get the latest count through the volatile read.
     */
    private volatile long capturedFrames = 0;

    private final Mixer.Info mixerInfo;
    private final Supplier<TargetDataLine> lineFactory;

    public LiveAudioCapture(Mixer.Info mixerInfo, int ringCapacitySeconds) {
        this(mixerInfo, ringCapacitySeconds, defaultLineFactory(mixerInfo));
    }

    /**
     * Accepts any line supplier, so the device line can be substituted; a null mixerInfo means the
     * system default capture line.
     */
    LiveAudioCapture(Mixer.Info mixerInfo, int ringCapacitySeconds, Supplier<TargetDataLine> lineFactory) {
        if (ringCapacitySeconds <= 0)
            throw new IllegalArgumentException(
                    "ringCapacitySeconds must be positive, got " + ringCapacitySeconds);
        if (lineFactory == null)
            throw new IllegalArgumentException("lineFactory must not be null");
        this.mixerInfo = mixerInfo;
        // Capacity in bytes, e.g. 10 s gives 882,000 bytes; large second counts can overflow int.
        this.ringCapacityBytes = ringCapacitySeconds * BYTES_PER_SECOND;
        this.ring = new RingBuffer(ringCapacityBytes);
        this.lineFactory = lineFactory;
        LOGGER.debug("LiveAudioCapture constructed: ring={}s ({} bytes), mixer={}",
                ringCapacitySeconds, ringCapacityBytes, mixerInfo != null ? mixerInfo.getName() : "<default>");
    }

    private static Supplier<TargetDataLine> defaultLineFactory(Mixer.Info mixerInfo) {
        return () -> {
            try {
                DataLine.Info info = new DataLine.Info(TargetDataLine.class, CAPTURE_FORMAT);
                if (mixerInfo != null) {
                    Mixer mixer = AudioSystem.getMixer(mixerInfo);
                    return (TargetDataLine) mixer.getLine(info);
                }
                return (TargetDataLine) AudioSystem.getLine(info);
            } catch (LineUnavailableException e) {
                // Wrapped because Supplier.get cannot throw a checked exception; start() unwraps
                // the cause for its message.
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Returns only mixers that can supply a target line in CAPTURE_FORMAT; an empty list on
     * enumeration failure, and mixers that throw are skipped.
     */
    public static List<Mixer.Info> listCaptureDevices() {
        List<Mixer.Info> usable = new ArrayList<>();
        Mixer.Info[] mixerInfos;
        try {
            mixerInfos = AudioSystem.getMixerInfo();
        } catch (Exception e) {
            LOGGER.warn("Could not enumerate audio input devices: {}", e.getMessage());
            return usable;
        }
        DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, CAPTURE_FORMAT);
        for (Mixer.Info info : mixerInfos) {
            try {
                Mixer mixer = AudioSystem.getMixer(info);
                if (mixer.isLineSupported(targetInfo)) {
                    usable.add(info);
                }
            } catch (Exception e) {
                LOGGER.debug("Skipping unusable mixer '{}': {}", info.getName(), e.getMessage());
            }
        }
        return usable;
    }

    /**
     * Fails fast rather than opening a second line while one capture is running.
     */
    public synchronized void start() {
        if (capturing.get()) {
            throw new IllegalStateException("Capture is already running");
        }
        try {
            targetLine = lineFactory.get();
            targetLine.open(CAPTURE_FORMAT);
            targetLine.start();
        } catch (LineUnavailableException e) {
            targetLine = null;
            throw new IllegalStateException(
                    "Could not open the microphone for live transcription. "
                            + "The device may be in use by another application: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            targetLine = null;
            // Unwraps the LineUnavailableException that defaultLineFactory packed into a
            // RuntimeException, so callers see the device error.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException(
                    "Could not open the microphone for live transcription. "
                            + "The device may be in use by another application: " + cause.getMessage(), cause);
        } catch (Exception e) {
            targetLine = null;
            throw new IllegalStateException(
                    "Could not open the microphone for live transcription: " + e.getMessage(), e);
        }

        // Reset happens before the flag is set and the thread starts, so the new capture never
        // mixes with bytes left from a previous one.
        ring.reset();
        capturedFrames = 0;
        capturing.set(true);

        // The local copy pins this thread to this line even if targetLine is later replaced or
        // cleared.
        TargetDataLine line = targetLine;
        captureThread = new Thread(() -> captureLoop(line), "live-capture");
        captureThread.setDaemon(true);
        captureThread.start();
        LOGGER.info("🎙️ Live capture started ({})", mixerInfo != null ? mixerInfo.getName() : "default device");
    }

    /**
     * Clears the flag and stops the line but does not close it; captureLoop sees the flag, leaves
     * its loop and closes the line in its finally block.
     */
    public synchronized void stop() {
        if (!capturing.getAndSet(false))
            return;
        TargetDataLine line = targetLine;
        if (line != null) {
            try {
                line.stop();
            } catch (Exception e) {
                LOGGER.debug("Error stopping capture line: {}", e.getMessage());
            }
        }
        LOGGER.info("🎙️ Live capture stopped ({} frames, {} ms)", capturedFrames, getCapturedMillis());
    }

    public boolean isCapturing() {
        return capturing.get();
    }

    /**
     * Blocks while the ring is empty; returns -1 only after capture has ended and every buffered
     * byte has been read.
     */
    public int read(byte[] dest, int offset, int length) throws InterruptedException {
        return ring.read(dest, offset, length, capturing::get);
    }

    public int available() {
        return ring.available();
    }

    public boolean isSpillPressure() {
        return ring.fillFraction() >= SPILL_PRESSURE_THRESHOLD;
    }

    public double getRingFillFraction() {
        return ring.fillFraction();
    }

    public long getCapturedMillis() {
        // Frames to milliseconds using the sample rate, e.g. 88,200 frames × 1000 / 44100 = 2000
        // ms.
        return capturedFrames * 1000 / (long) CAPTURE_FORMAT.getSampleRate();
    }

    public long getCapturedFrames() {
        return capturedFrames;
    }

    private void captureLoop(TargetDataLine line) {
        byte[] buffer = new byte[READ_BUFFER_BYTES];
        try {
            // The thread reads only the line it was started with; a later start() opens another.
            while (capturing.get() && targetLine == line) {
                int bytesRead = line.read(buffer, 0, buffer.length);
                if (bytesRead > 0) {
                    ring.write(buffer, 0, bytesRead);
                    // Each frame is 2 bytes, so a full 4096-byte read adds 2048 frames.
                    capturedFrames += bytesRead / CAPTURE_FORMAT.getFrameSize();
                }
            }
        } catch (Exception e) {
            // Errors after stop() cleared the flag are expected side effects of shutting the line
            // down, so only failures during active capture are logged.
            if (capturing.get()) {
                LOGGER.error("Capture loop failed: {}", e.getMessage(), e);
            }
        } finally {
            // The flag is cleared here too, so a failed loop shows as not capturing and readers
            // can reach end of stream, unless a later start() has begun a new capture meanwhile.
            synchronized (this) {
                if (targetLine == line) {
                    capturing.set(false);
                    targetLine = null;
                }
            }
            // Closing happens even when this thread was superseded, since each thread owns only
            // the line it was started with.
            if (line != null) {
                try {
                    line.close();
                } catch (Exception e) {
                    LOGGER.debug("Error closing capture line: {}", e.getMessage());
                }
            }
        }
    }

    private static final class RingBuffer {
        private final byte[] buffer;
        private final Object lock = new Object();

        private int readPos = 0;
        private int writePos = 0;
        private int size = 0;

        RingBuffer(int capacity) {
            this.buffer = new byte[capacity];
        }

        /**
         * Never blocks the writer: when full, each new byte overwrites the oldest and readPos
         * moves with it, so size stays at capacity. With capacity 4 holding 4 bytes, writing 2
         * more drops the two oldest.
         */
        void write(byte[] src, int offset, int length) {
            synchronized (lock) {
                for (int i = 0; i < length; i++) {
                    buffer[writePos] = src[offset + i];
                    writePos = (writePos + 1) % buffer.length;
                    if (size < buffer.length) {
                        size++;
                    } else {
                        // Full: drop the oldest byte
                        readPos = (readPos + 1) % buffer.length;
                    }
                }
                // Wakes readers waiting in read() for data.
                lock.notifyAll();
            }
        }

        int read(byte[] dest, int offset, int length, BooleanSupplier stillRunning)
                throws InterruptedException {
            synchronized (lock) {
                // The timed wait matters because captureLoop clears the capturing flag without
                // notifying this lock; a waiting reader notices within 200 ms and returns -1.
                while (size == 0) {
                    if (!stillRunning.getAsBoolean()) return -1;
                    lock.wait(200);
                }
                // Returns whatever is buffered up to length, so reads can be shorter than
                // requested.
                int toRead = Math.min(length, size);
                for (int i = 0; i < toRead; i++) {
                    dest[offset + i] = buffer[readPos];
                    readPos = (readPos + 1) % buffer.length;
                }
                size -= toRead;
                return toRead;
            }
        }

        int available() {
            synchronized (lock) {
                return size;
            }
        }

        double fillFraction() {
            synchronized (lock) {
                return (double) size / buffer.length;
            }
        }

        void reset() {
            synchronized (lock) {
                readPos = 0;
                writePos = 0;
                size = 0;
                // Wakes waiting readers so they recheck size and the running flag.
                lock.notifyAll();
            }
        }
    }
}
