/*
 * Builds a two-segment result, the first segment with word timestamps, and writes it through
 * BatchProcessor as txt, srt and json. For each format it checks the path that transcriptPath
 * chooses and then the exact or parsed content of the file.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;
import audiomanager.model.WordTimestamp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The transcript formats: txt, srt within the line limits, json with the words. */
class TranscriptWritersTest {

    @Test
    void writesTxtSrtAndJson() throws Exception {
        TranscriptionResult result = new TranscriptionResult("hello big world again", "en", 4.0, List.of(
                new TranscriptionSegment(0.5, 2.5, "hello big world", 0.9, null, List.of(
                        new WordTimestamp("hello", 0.5, 1.0, 0.9),
                        new WordTimestamp("big", 1.1, 1.4, 0.8),
                        new WordTimestamp("world", 1.5, 2.5, 0.95))),
                new TranscriptionSegment(3.0, 4.0, "again", null, null)));
        Path dir = Files.createTempDirectory(Path.of("target"), "writers").toAbsolutePath();
        File input = dir.resolve("talk.mp3").toFile();

        // With no output folder the transcript goes beside the input with its extension swapped,
        // so talk.mp3 becomes talk.txt.
        Path txt = BatchProcessor.transcriptPath(input, null, "txt");
        BatchProcessor.writeTranscript(result, TranscriptionConfig.builder().outputFormat("txt").build(), txt);
        assertEquals(dir.resolve("talk.txt"), txt);
        assertEquals("hello big world again\n", Files.readString(txt));

        // With a folder the base name is kept and only the folder changes, giving out/talk.srt, a
        // folder the test never creates itself.
        Path srt = BatchProcessor.transcriptPath(input, dir.resolve("out").toString(), "srt");
        BatchProcessor.writeTranscript(result,
                TranscriptionConfig.builder().outputFormat("srt").srtMaxChars(10).srtMaxLines(1).build(), srt);
        // With 10 characters per cue and one line, the words split the first segment. "hello big"
        // is 9 characters and adding " world" would make 15, so the first cue ends at big's end,
        // 1.4 s, and world starts a new cue at 1.5 s.
        assertEquals("1\n00:00:00,500 --> 00:00:01,400\nhello big\n\n"
                + "2\n00:00:01,500 --> 00:00:02,500\nworld\n\n"
                + "3\n00:00:03,000 --> 00:00:04,000\nagain\n\n", Files.readString(dir.resolve("out/talk.srt")));

        Path json = BatchProcessor.transcriptPath(input, null, "json");
        BatchProcessor.writeTranscript(result, TranscriptionConfig.builder().outputFormat("json").build(), json);
        JsonObject root = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        assertEquals("en", root.get("language").getAsString());
        JsonObject world = root.getAsJsonArray("segments").get(0).getAsJsonObject()
                .getAsJsonArray("words").get(2).getAsJsonObject();
        assertEquals("world", world.get("word").getAsString());
        assertEquals(1.5, world.get("start").getAsDouble());
    }
}
