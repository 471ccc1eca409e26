package audiomanager.live;

import javax.sound.sampled.Mixer;

/**
 * Creates a {@link LiveAudioCapture} for the given device and ring-buffer capacity.
 */
@FunctionalInterface
public interface AudioCaptureFactory {
    /**
     * LiveAudioCapture treats a null mixerInfo as the system default device.
     */
    LiveAudioCapture create(Mixer.Info mixerInfo, int ringCapacitySeconds);
}
