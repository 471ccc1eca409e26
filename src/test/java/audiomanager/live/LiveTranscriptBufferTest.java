package audiomanager.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;
import audiomanager.model.WordTimestamp;

/** The buffer joins overlapping chunks into one transcript holding every word once. */
class LiveTranscriptBufferTest {

    /** Word i is said from 250 + 500 i ms for 400 ms. */
    private static long wordStart(int i) {
        return 250 + 500L * i;
    }

    /** A chunk as the producer makes it, holding the words wholly inside it; the first ones read {@code heard}. */
    private static TranscribedChunk chunk(int seq, long startMs, long endMs, long overlapMs, String... heard) {
        List<WordTimestamp> words = new ArrayList<>();
        for (int i = 0; wordStart(i) + 400 <= endMs; i++) {
            if (wordStart(i) >= startMs) {
                words.add(new WordTimestamp(words.size() < heard.length ? heard[words.size()] : "w" + i,
                        (wordStart(i) - startMs) / 1000.0,
                        (wordStart(i) + 400 - startMs) / 1000.0, 0.9));
            }
        }
        String text = words.stream().map(WordTimestamp::getWord).collect(Collectors.joining(" "));
        TranscriptionSegment segment = new TranscriptionSegment(words.get(0).getStart(),
                words.get(words.size() - 1).getEnd(), text, 0.9, null, words);
        LiveChunk live = new LiveChunk(seq, startMs, endMs, startMs, startMs + overlapMs, null);
        return new TranscribedChunk(live, new TranscriptionResult(text, "en", (endMs - startMs) / 1000.0,
                List.of(segment)));
    }

    /** The same chunk transcribed without word timing: a segment for each word. */
    private static TranscribedChunk untimed(TranscribedChunk timed) {
        long start = timed.getChunk().getStartMs();
        List<TranscriptionSegment> segments = timed.getWords().stream().map(w -> new TranscriptionSegment(
                (w.getStartMs() - start) / 1000.0, (w.getEndMs() - start) / 1000.0, w.getText(), 0.9, null)).toList();
        return new TranscribedChunk(timed.getChunk(), new TranscriptionResult(timed.getResult().getText(), "en",
                timed.getResult().getDuration(), segments));
    }

    private static String words(int from, int to) {
        return IntStream.rangeClosed(from, to).mapToObj(i -> "w" + i).collect(Collectors.joining(" "));
    }

    @Test
    void overlappingChunksAreCommittedCompletely() {
        // 10 s chunks with 3 s overlap, as a Free session makes them, the last one cut short by Stop.
        LiveTranscriptBuffer buffer = new LiveTranscriptBuffer(3);
        buffer.append(chunk(0, 0, 10_000, 0));
        buffer.append(chunk(1, 7_000, 17_000, 3_000));
        buffer.append(chunk(2, 14_000, 18_000, 3_000));

        // Committed: every word before the last chunk's overlap (the cut lies inside the overlap).
        assertTrue(buffer.getFullText().startsWith(words(0, 27) + " "), buffer.getFullText());
        // Committed plus the last chunk's uncommitted words: every word, once.
        assertEquals(words(0, 34), buffer.getFullTextWithTail());

        // The second chunk begins mid-word and hears its first two words as dashes, which have no token.
        buffer = new LiveTranscriptBuffer(3);
        buffer.append(chunk(0, 0, 10_000, 0));
        buffer.append(chunk(1, 7_000, 17_000, 3_000, "—", "—"));
        assertEquals(words(0, 32), buffer.getFullTextWithTail());

        // A chunk transcribed without word timing between chunks with it.
        buffer = new LiveTranscriptBuffer(3);
        buffer.append(chunk(0, 0, 10_000, 0));
        buffer.append(untimed(chunk(1, 7_000, 17_000, 3_000)));
        buffer.append(chunk(2, 14_000, 24_000, 3_000));
        buffer.append(chunk(3, 21_000, 25_000, 3_000));
        assertEquals(words(0, 48), buffer.getFullTextWithTail());
    }
}
