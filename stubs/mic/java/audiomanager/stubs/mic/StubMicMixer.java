// STAND-IN for a real microphone's mixer: offers one TargetDataLine (StubMicLine) delivering
// 16-bit signed little-endian mono PCM at any sample rate, read from the WAV file named by the
// system property audiomanager.stub.mic. Used only by the stand-in start command and the tests.
package audiomanager.stubs.mic;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Hands out a new StubMicLine for every matching getLine call and keeps it in a list until the
 * line's close reports back through lineClosed, so getTargetLines gives only lines that are still
 * open. Its open flag is set whenever one of its lines opens and is cleared only by close().
 */
public class StubMicMixer implements Mixer {

    /** Formats the capture line can deliver; the sample rate is converted to whatever is asked. */
    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2,
                AudioSystem.NOT_SPECIFIED, false)
    };

    static final DataLine.Info TARGET_INFO = new DataLine.Info(TargetDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private final Mixer.Info info;
    private final List<StubMicLine> lines = new ArrayList<>();
    private boolean open;

    StubMicMixer(Mixer.Info info) {
        this.info = info;
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return info;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] {TARGET_INFO};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return isLineSupported(info) ? new Line.Info[] {TARGET_INFO} : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info != null && info.matches(TARGET_INFO);
    }

    @Override
    public synchronized Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        StubMicLine line = new StubMicLine(this);
        lines.add(line);
        return line;
    }

    synchronized void lineClosed(StubMicLine line) {
        lines.remove(line);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return new Line[0];
    }

    @Override
    public synchronized Line[] getTargetLines() {
        return lines.stream().filter(Line::isOpen).toArray(Line[]::new);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public synchronized void open() {
        open = true;
    }

    @Override
    public synchronized void close() {
        open = false;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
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
     * Listeners are ignored, so opening or closing this mixer sends no LineEvent, unlike the Line
     * contract.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
