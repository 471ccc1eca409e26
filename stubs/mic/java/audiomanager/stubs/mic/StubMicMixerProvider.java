// STAND-IN for a real microphone: a javax.sound.sampled MixerProvider (registered through
// META-INF/services/javax.sound.sampled.spi.MixerProvider) offering one capture mixer,
// "Stub Microphone (WAV file)", whose TargetDataLine plays the WAV file named by the Java system
// property audiomanager.stub.mic at real-time pace. With the property unset it offers no mixer.
// Used only by the stand-in start command and the tests.
package audiomanager.stubs.mic;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StubMicMixerProvider extends MixerProvider {

    /** Java system property naming the WAV file the stand-in microphone plays. */
    public static final String PROPERTY = "audiomanager.stub.mic";

    static final Mixer.Info INFO = new StubInfo();

    private static StubMicMixer mixer;

    @Override
    public Mixer.Info[] getMixerInfo() {
        return wavPath() == null ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    @Override
    public synchronized Mixer getMixer(Mixer.Info info) {
        if (wavPath() == null || (info != null && !INFO.equals(info))) {
            throw new IllegalArgumentException("Mixer not supported: " + info);
        }
        if (mixer == null) {
            mixer = new StubMicMixer(INFO);
        }
        return mixer;
    }

    static String wavPath() {
        String path = System.getProperty(PROPERTY);
        return path == null || path.isBlank() ? null : path;
    }

    private static final class StubInfo extends Mixer.Info {
        StubInfo() {
            super("Stub Microphone (WAV file)", "AudioManager stand-in",
                    "Plays the WAV file named by -D" + PROPERTY + " as microphone input", "1.0");
        }
    }
}
