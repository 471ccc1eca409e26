// STAND-IN for a real microphone's capture line: a TargetDataLine that delivers the PCM of the
// WAV file named by the system property audiomanager.stub.mic, converted by AudioSystem to the
// format the line is opened with, at real-time pace (read() blocks so that data arrives no faster
// than real time). After the file ends it delivers silence until the line is closed.
// Used only by the stand-in start command and the tests.
package audiomanager.stubs.mic;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Paces delivery by a byte credit: start and flush reset a clock base, credit() turns elapsed
 * nanoseconds into whole frames on top of that base and caps the backlog at the buffer size, and
 * read() waits in short slices until credit exists, then fill() copies file bytes and pads the
 * rest with zeros. Unlike a javax.sound.sampled line, it sends no LineEvents to anyone.
 */
public class StubMicLine implements TargetDataLine {

    static final AudioFormat DEFAULT_FORMAT =
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100f, 16, 1, 2, 44100f, false);

    private final StubMicMixer mixer;

    private AudioFormat format = DEFAULT_FORMAT;
    private int bufferSize;
    private AudioInputStream stream;
    private boolean open;
    private boolean active;
    private boolean fileEnded;

    /** Bytes handed out by read() since open. */
    private long delivered;
    /** Real-time clock: at clockStart, creditBase bytes had become available. */
    private long clockStart;
    private long creditBase;

    StubMicLine(StubMicMixer mixer) {
        this.mixer = mixer;
    }

    @Override
    public void open() throws LineUnavailableException {
        open(DEFAULT_FORMAT, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (open) {
            return;
        }
        if (!StubMicMixer.TARGET_INFO.isFormatSupported(format)
                || format.getSampleRate() == AudioSystem.NOT_SPECIFIED) {
            throw new IllegalArgumentException("Unsupported capture format: " + format);
        }
        String path = StubMicMixerProvider.wavPath();
        if (path == null) {
            throw new LineUnavailableException(
                    "No WAV file set (system property " + StubMicMixerProvider.PROPERTY + ")");
        }
        AudioInputStream source;
        try {
            source = AudioSystem.getAudioInputStream(new File(path));
        } catch (UnsupportedAudioFileException | IOException e) {
            throw new LineUnavailableException("Cannot read WAV file " + path + ": " + e.getMessage());
        }
        try {
            stream = source.getFormat().matches(format)
                    ? source : AudioSystem.getAudioInputStream(format, source);
        } catch (IllegalArgumentException e) {
            closeQuietly(source);
            throw new LineUnavailableException("Cannot convert " + path + " from "
                    + source.getFormat() + " to " + format + ": " + e.getMessage());
        }
        this.format = format;
        int frame = format.getFrameSize();
        int size = bufferSize > 0 ? bufferSize : (int) (format.getSampleRate() / 2) * frame;
        this.bufferSize = Math.max(frame, size - size % frame);
        delivered = 0;
        fileEnded = false;
        open = true;
        mixer.open();
    }

    @Override
    public void close() {
        AudioInputStream s;
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
            active = false;
            s = stream;
            stream = null;
            notifyAll();
        }
        closeQuietly(s);
        mixer.lineClosed(this);
    }

    @Override
    public synchronized void start() {
        if (open && !active) {
            active = true;
            clockStart = System.nanoTime();
            creditBase = delivered;
            notifyAll();
        }
    }

    @Override
    public synchronized void stop() {
        active = false;
        notifyAll();
    }

    @Override
    public synchronized void flush() {
        // Drop whatever has piled up since the last read.
        clockStart = System.nanoTime();
        creditBase = delivered;
        notifyAll();
    }

    @Override
    public synchronized void drain() {
        try {
            while (open && active && credit() > 0) {
                wait(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocks until len bytes have been read, or the line is stopped or closed (then returns the
     * bytes read so far).
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) {
        int frame = format.getFrameSize();
        if (len % frame != 0) {
            throw new IllegalArgumentException("Length " + len + " is not a whole number of frames");
        }
        int done = 0;
        try {
            while (done < len && open && active) {
                long credit = credit();
                if (credit <= 0) {
                    long missing = len - done;
                    long waitMs = missing * 1000L / bytesPerSecond();
                    wait(Math.max(1, Math.min(50, waitMs)));
                    continue;
                }
                int n = (int) Math.min(len - done, credit);
                fill(b, off + done, n);
                done += n;
                delivered += n;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return done;
    }

    /** Whole frames that real time has made available but nobody has read, at most the buffer size. */
    private long credit() {
        long now = System.nanoTime();
        int frame = format.getFrameSize();
        long allowed = creditBase + (long) ((now - clockStart) / 1e9 * format.getFrameRate()) * frame;
        if (allowed - delivered > bufferSize) {
            // A full buffer: the backlog stops growing.
            creditBase = delivered + bufferSize;
            clockStart = now;
            allowed = creditBase;
        }
        return allowed - delivered;
    }

    private long bytesPerSecond() {
        return Math.max(1, (long) (format.getFrameRate() * format.getFrameSize()));
    }

    /** Copies n bytes (whole frames) of the file; silence once the file has ended. */
    private void fill(byte[] b, int off, int n) {
        int got = 0;
        while (!fileEnded && got < n) {
            int r;
            try {
                r = stream.read(b, off + got, n - got);
            } catch (IOException e) {
                r = -1;
            }
            if (r < 0) {
                fileEnded = true;
            } else {
                got += r;
            }
        }
        int frame = format.getFrameSize();
        got -= got % frame;
        Arrays.fill(b, off + got, off + n, (byte) 0);
    }

    private static void closeQuietly(AudioInputStream s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    @Override
    public synchronized int available() {
        return open && active ? (int) Math.max(0, credit()) : 0;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized boolean isActive() {
        return active;
    }

    @Override
    public synchronized boolean isRunning() {
        return active;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferSize;
    }

    @Override
    public synchronized int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        return delivered / format.getFrameSize();
    }

    @Override
    public synchronized long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return StubMicMixer.TARGET_INFO;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Control not supported: " + control);
    }

    /**
     * Listeners are ignored here, so open, close, start and stop never send OPEN, CLOSE, START or
     * STOP events, whereas the Line contract notifies registered listeners of these changes.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
