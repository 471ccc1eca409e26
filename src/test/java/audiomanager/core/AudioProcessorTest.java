/*
 * Synthesises a quiet tone and pure silence with ffmpeg. It checks that analyzeVolume parses
 * loudness values from the tone and that the recommended boost lifts the tone to -16. It also
 * checks that silence gives an invalid result.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The loudness analysis reads the JSON that ffmpeg's loudnorm prints. */
class AudioProcessorTest {

    @Test
    void loudnessAnalysisReadsLoudnormJson() throws Exception {
        Path dir = Files.createTempDirectory(Path.of("target"), "loudnorm");
        File tone = ffmpeg(dir, "tone.wav", "sine=frequency=440:duration=3", "volume=-5dB");
        File silence = ffmpeg(dir, "silence.wav", "anullsrc=duration=2", "anull");
        AudioProcessor processor = new AudioProcessor(new DependencyManager(), new ErrorReporter());

        AudioProcessor.VolumeAnalysisResult quiet = processor.analyzeVolume(tone);
        assertTrue(quiet.isValid());
        // The wide range and the peak bound only check that real values were parsed from the
        // lowered tone, not an exact figure.
        assertTrue(quiet.integratedLoudness < -24 && quiet.integratedLoudness > -30, quiet.toString());
        assertTrue(quiet.truePeak < -20, quiet.toString());
        // The boost is the gap to a -16 target: a reading of -27 gives 11, which must match within
        // 0.01.
        assertEquals(-16 - quiet.integratedLoudness, processor.getOptimalVolumeSettings(quiet).recommendedBoost, 0.01);
        // silence measures "-inf": no loudness, so no boost is derived from it
        assertFalse(processor.analyzeVolume(silence).isValid());
    }

    private static File ffmpeg(Path dir, String name, String source, String filter) throws Exception {
        File out = dir.resolve(name).toFile();
        // -nostdin stops ffmpeg from reading the test's standard input. Reading all of its output
        // before waitFor keeps a full pipe from blocking the process.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", source,
                "-af", filter, out.getAbsolutePath()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return out;
    }
}
