package audiomanager.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import audiomanager.live.TranscribedChunk.AbsoluteSegment;

/**
 * Streaming Transcript Buffer.
 *
 * Receives word-timestamped {@link TranscribedChunk}s in sequence order
 * and builds a de-duplicated rolling transcript using overlap-point
 * selection and conservative text alignment.
 *
 * <h3>Buffer model</h3>
 * <pre>
 * Chunk A:  [  provisional tail  ]
 *           0 ---- safeCut_A --────
 * Chunk B:        ───[ overlap  ]───
 *                      safeCut_B → safeCut_C → ...
 * Committed text:  [    safe zone    ]
 * </pre>
 *
 * Only the <em>safe zone</em> of each chunk (up to its safe cut point) enters
 * committed text. The provisional audio after the cut is kept as
 * {@link #provisionalTail} until the next chunk arrives. {@link #getFullText()}
 * returns committed text only; {@link #getFullTextWithTail()} adds the tail.
 *
 * <h3>Cut-point resolution (in order of preference)</h3>
 * <ol>
 *   <li><b>Word-timestamp alignment</b> — {@link TextAligner} finds the
 *       longest common contiguous run between the two overlapping word
 *       sequences. The cut is placed at the start timestamp of the first
 *       shared word.</li>
 *   <li><b>Confidence-weighted cut</b> — when alignment is ambiguous,
 *       candidate cut points inside the overlap window are scored by
 *       {@code min(meanConf(words before cut), meanConf(words after cut))}.
 *       The highest-scoring candidate wins. Words with missing confidence
 *       ({@code -1.0}) are treated as "unknown quality" and excluded from
 *       the mean; if all words lack confidence the strategy is skipped.</li>
 *   <li><b>Overlap midpoint fallback</b> — the geometric centre of the overlap
 *       zone. Used when neither of the above yields a usable cut.</li>
 * </ol>
 *
 * <p>Text-list mode is used as a fallback when either chunk lacks usable
 * word timestamps.
 *
 * <h3>Concurrency</h3>
 * All public methods are {@code synchronized} on {@code this}. {@link #append}
 * is expected to be called from a single result-handler thread; the
 * synchronization protects {@link #getFullText} and {@link #clear} from
 * concurrent reads on the UI thread.
 */
public final class LiveTranscriptBuffer {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveTranscriptBuffer.class);

    /**
     * Maximum number of tokens from each side of the overlap
     * zone fed into the alignment step. Capping the window keeps alignment O(N×M)
     * bounded regardless of how long the recording session grows.
     */
    private static final int ALIGNMENT_WINDOW_TOKENS = 25;

    /**
     * Minimum contiguous common-token run length required to accept an alignment.
     */
    private static final int MIN_MATCHING_RUN = 2;

    /** Sentinel value for a {@link Word} with no confidence data. */
    private static final double NO_CONFIDENCE = -1.0;

    private final int overlapMs;

    /** Ordered word list for the committed transcript. */
    private final List<Word> committedWords = new ArrayList<>();

    /** Ordered segment list for the committed transcript (text mode). */
    private final List<AbsoluteSegment> committedSegments = new ArrayList<>();

    /** Most recently appended chunk — holds the provisional (uncommitted) tail. */
    private TranscribedChunk latestChunk;

    /** Text produced from {@link #committedWords} or {@link #committedSegments}. */
    private String committedText = "";

    /**
     * Text of the provisional tail: the portion of {@link #latestChunk} that
     * lies after {@link #provisionalCutMs}. Not included in {@link #committedText}.
     */
    private String provisionalTail = "";

    /**
     * Audio-timeline position (ms) where the provisional tail begins: the cut chosen when
     * {@link #latestChunk} arrived (its start for the first chunk). Committed text ends here, and
     * the next append commits {@link #latestChunk}'s words from here on.
     */
    private long provisionalCutMs = 0L;

    /**
     * Creates a buffer that expects chunks produced with the given overlap.
     *
     * @param overlapSeconds the fixed overlap carried by each padded chunk (1–3 s)
     * @throws IllegalArgumentException if {@code overlapSeconds} is less than 1
     */
    public LiveTranscriptBuffer(int overlapSeconds) {
        // Zero or negative overlap is rejected here: chunks without overlap leave nothing to align.
        if (overlapSeconds < 1) {
            throw new IllegalArgumentException(
                "Overlap must be at least 1 second, got " + overlapSeconds);
        }
        // Example: 2 s gives 2000 ms.
        this.overlapMs = overlapSeconds * 1_000;
    }

    // ── Append ────────────────────────────────────────────────────────────────

    /**
     * Commits {@code tc} into the buffer.
     *
     * <p>On the first call nothing is committed; the chunk only becomes the
     * latest chunk. On every subsequent call the best cut point is chosen per
     * the strategy in the class Javadoc, the stable slice is committed, and
     * {@code tc} becomes the new latest chunk. The caller must guarantee in-order
     * delivery by sequence number; this method logs a warning on violation but
     * does not reject the chunk.
     *
     * @param tc the completed, timestamped chunk to append; {@code null} is ignored
     */
    public synchronized void append(TranscribedChunk tc) {
        // A null chunk leaves all state untouched, including the latest chunk, the cut and the
        // tail.
        if (tc == null) {
            LOGGER.warn("append called with null chunk — ignoring");
            return;
        }

        // This only logs. An out-of-order or repeated sequence number still goes through the
        // normal commit path below, where the cut clamp keeps the cut above the previous one.
        if (latestChunk != null
                && tc.getChunk().getSequenceNumber() <= latestChunk.getChunk().getSequenceNumber()) {
            LOGGER.warn("Out-of-order chunk append: got seq={}, expected > {}",
                tc.getChunk().getSequenceNumber(),
                latestChunk.getChunk().getSequenceNumber());
        }

        // The first chunk has no predecessor to cut against, so it only sets the provisional cut
        // and tail. Committed text stays empty until the second append.
        if (latestChunk == null) {
            // First chunk: nothing committed yet.
            latestChunk = tc;
            provisionalCutMs = tc.getChunk().getStartMs();
            recomputeFromLatest();
            LOGGER.debug("Buffer: appended first chunk {}", tc);
            return;
        }

        // The previous cut (where committed text ends) is captured before anything changes,
        // because provisionalCutMs is later overwritten with the new cut.
        long previousCutMs = provisionalCutMs;
        long cutMs = chooseCut(latestChunk, tc, previousCutMs);
        // The commit range is [previousCutMs, cutMs), so a cut at or below the previous one would
        // make it empty or inverted. Results from the alignment and confidence strategies reach
        // here unclamped.
        if (cutMs <= previousCutMs) {
            LOGGER.warn("Non-monotonic cut time: previous={}ms, chosen={}ms — using previous+1",
                previousCutMs, cutMs);
            cutMs = previousCutMs + 1;
        }

        // This commits from the outgoing chunk only, before it is replaced. Words of tc are
        // committed on the next append, starting from this cut.
        commitSlice(latestChunk, previousCutMs, cutMs);

        // This must follow commitSlice, because both the slice source and previousCutMs belong to
        // the outgoing chunk.
        latestChunk = tc;
        provisionalCutMs = cutMs;
        recomputeFromLatest();

        LOGGER.debug("Buffer: appended chunk {} (committed={} words, provisionalTail={} chars)",
            tc, committedWords.size(), provisionalTail.length());
    }

    // ── Read accessors ────────────────────────────────────────────────────────

    /**
     * Returns the full committed transcript as a single string.
     *
     * <p>Safe to call from any thread. Does <em>not</em> include the provisional
     * tail — use {@link #getFullTextWithTail()} for a live-typing preview.
     * Returns an empty string before any chunks are appended.
     *
     * @return the rolling committed transcript text
     */
    public synchronized String getFullText() {
        return committedText;
    }

    /**
     * Returns the provisional tail: the transcript fragment from {@link #latestChunk}
     * that has not yet been committed.
     *
     * @return the provisional tail text, never null
     */
    public synchronized String getProvisionalTailText() {
        return provisionalTail;
    }

    /**
     * Returns {@code committedText + " " + provisionalTail}. When either part is
     * empty the other is returned unchanged.
     *
     * @return combined display string, never null
     */
    public synchronized String getFullTextWithTail() {
        // Parts are joined with a single space, with no extra space when either side is empty.
        // Example: committed "a b" and tail "c" give "a b c".
        if (provisionalTail.isEmpty()) return committedText;
        if (committedText.isEmpty())   return provisionalTail;
        return committedText + " " + provisionalTail;
    }

    /**
     * Returns an unmodifiable snapshot of the committed ordered word stream.
     *
     * <p>When the buffer contains only segment-mode data (fallback) the list is
     * empty. The returned list is a copy — mutating it has no effect on the buffer.
     *
     * @return read-only snapshot of committed words, in chronological order
     */
    public synchronized List<Word> getCommittedWords() {
        // The list is copied before wrapping so that later appends do not show through the
        // returned view.
        return Collections.unmodifiableList(new ArrayList<>(committedWords));
    }

    /**
     * Returns {@code true} if a non-empty provisional tail currently exists.
     */
    public synchronized boolean hasProvisionalTail() {
        return !provisionalTail.isEmpty();
    }

    /**
     * Returns the number of words committed so far. Returns 0 after
     * {@link #clear()}.
     */
    public synchronized int getCommittedWordCount() {
        return committedWords.size();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Discards all accumulated state, committed text, and provisional tail.
     */
    public synchronized void clear() {
        committedWords.clear();
        committedSegments.clear();
        // Nulling latestChunk makes the next append take the first-chunk path again.
        latestChunk = null;
        committedText = "";
        provisionalTail = "";
        provisionalCutMs = 0L;
        LOGGER.debug("Transcript buffer cleared");
    }

    // ── Cut-point resolution ──────────────────────────────────────────────────

    /**
     * Selects the best <em>absolute audio time (ms)</em> at which to transition
     * committed text from {@code previousChunk} to {@code newChunk}.
     *
     * <p>Words before {@code cutMs} (from {@code previousChunk}) and words at or
     * after {@code cutMs} (from {@code newChunk}) enter committed text.
     *
     * <p>The caller enforces that the cut lies strictly above {@code previousCutMs}.
     *
     * @param previousChunk  chunk whose tail was previously provisional
     * @param newChunk       chunk just arrived and not yet committed
     * @param previousCutMs  prior cut position; the chosen cut must be above this
     * @return absolute audio time to use as the next cut point
     */
    private long chooseCut(TranscribedChunk previousChunk,
                           TranscribedChunk newChunk,
                           long previousCutMs) {
        LiveChunk chunk      = newChunk.getChunk();
        long overlapStart    = chunk.getOverlapStartMs();
        long overlapEnd      = chunk.getOverlapEndMs();

        // No overlap: cut at the overlap start, kept above the previous cut.
        if (overlapEnd <= overlapStart) {
            // An empty or inverted overlap window leaves nothing to align, so the cut goes to its
            // start, still forced above the previous cut.
            return Math.max(overlapStart, previousCutMs + 1);
        }

        // Written as start plus half the width to avoid long overflow in (start + end). Integer
        // division floors, e.g. 4000..7001 gives 5500.
        long midpoint = overlapStart + (overlapEnd - overlapStart) / 2;

        // ── Strategy 1 & 2: word-timestamp mode ──────────────────────────────
        if (previousChunk.hasWordTimestamps() && newChunk.hasWordTimestamps()) {
            // Words are selected by start time in [overlapStart, overlapEnd), so a word starting
            // before the window but running into it is excluded.
            List<Word> prevOverlap = wordsInRange(previousChunk.getWords(), overlapStart, overlapEnd);
            List<Word> nextOverlap = wordsInRange(newChunk.getWords(),      overlapStart, overlapEnd);

            // If either side has no words in the window, both word strategies are skipped. Since
            // both chunks have timestamps, the text-list block is skipped too and the midpoint is
            // used.
            if (!prevOverlap.isEmpty() && !nextOverlap.isEmpty()) {
                Long aligned = alignAndChoose(prevOverlap, nextOverlap, midpoint);
                // This result is not clamped here; append raises any cut not above previousCutMs.
                if (aligned != null) return aligned;

                LOGGER.debug(
                    "Word alignment inconclusive for chunk {}; falling back to confidence-weighted selection",
                    newChunk.getChunk().getSequenceNumber());
                aligned = confidenceWeightedCut(prevOverlap, nextOverlap);
                if (aligned != null) return aligned;
            }
        }

        // ── Fallback: text-list mode ──────────────────────────────────────────
        if (!previousChunk.hasWordTimestamps() || !newChunk.hasWordTimestamps()) {
            // Reached only when at least one chunk lacks word timestamps. If both have them but
            // both word strategies failed, control goes straight to the midpoint.
            Long aligned = alignSegmentsAndChoose(previousChunk, newChunk, overlapStart, overlapEnd);
            if (aligned != null) return aligned;
        }

        // ── Final fallback: overlap midpoint ─────────────────────────────────
        LOGGER.debug(
            "No usable alignment for chunk {}; cutting at overlap midpoint ({}ms)",
            newChunk.getChunk().getSequenceNumber(), midpoint);
        // Clamped so that the commit range in append is never empty on this path.
        return Math.max(midpoint, previousCutMs + 1);
    }

    /**
     * Attempts word-level alignment and returns an absolute cut time, or
     * {@code null} if no safe alignment can be established.
     *
     * <h4>Algorithm</h4>
     * <ol>
     *   <li>Normalize both word lists; cap each at {@link #ALIGNMENT_WINDOW_TOKENS}
     *       from the relevant overlap boundary (last K of prev, first K of next).</li>
     *   <li>Call {@link TextAligner#findAlignment} to locate the longest common
     *       contiguous run (minimum {@value #MIN_MATCHING_RUN} tokens).</li>
     *   <li>Discard results with multiple equal-length maximal runs (ambiguous).</li>
     *   <li>Cut placed at {@link Word#getStartMs()} of
     *       {@code nextOverlap[nextRelIdx]}. The first shared word is whichever
     *       is at that index in {@code nextOverlap} — from which it enters
     *       committed text — and appears in {@code prevOverlap} at some earlier
     *       position, so it is excluded from previous-chunk committed text.</li>
     *   <li>Sanity-check the computed position lies within the overlap window.</li>
     * </ol>
     *
     * @return absolute cut time in ms, or {@code null} on failure
     */
    private Long alignAndChoose(List<Word> prevOverlap, List<Word> nextOverlap, long fallbackMs) {
        // Words without a token are left out here too, so token and word indices stay parallel.
        prevOverlap = prevOverlap.stream().filter(w -> !w.getNormalizedText().isEmpty()).toList();
        nextOverlap = nextOverlap.stream().filter(w -> !w.getNormalizedText().isEmpty()).toList();
        // Build normalised-token lists (skip zero-length normalizations, e.g. "---")
        List<String> prevTokens = tokensOf(prevOverlap);
        List<String> nextTokens = tokensOf(nextOverlap);

        // Cap to window size: last K from prev, first K from next.
        int aFrom = Math.max(0, prevTokens.size() - ALIGNMENT_WINDOW_TOKENS);
        // Window bounds come from token counts. Example: 40 prev tokens give aFrom = 15, keeping
        // the last 25; 10 next tokens give bTo = 10, keeping all.
        int bTo   = Math.min(nextTokens.size(), ALIGNMENT_WINDOW_TOKENS);

        prevTokens = prevTokens.subList(aFrom, prevTokens.size());
        nextTokens = nextTokens.subList(0, bTo);

        // Keep parallel Word sub-lists for timestamp lookup
        List<Word> prevWindow = prevOverlap.subList(aFrom, prevOverlap.size());
        List<Word> nextWindow = nextOverlap.subList(0, bTo);

        int alignIndex = TextAligner.findAlignment(prevTokens, nextTokens, MIN_MATCHING_RUN);
        // With no run of at least MIN_MATCHING_RUN tokens, null sends chooseCut on to the
        // confidence strategy.
        if (alignIndex < 0) return null;

        // Reject ambiguous alignments (≥2 maximal runs of equal length)
        if (countMaximalRuns(prevTokens, nextTokens) > 1) {
            LOGGER.debug("Alignment ambiguous: multiple maximal runs in overlap");
            return null;
        }

        // alignIndex is an index into nextTokens (= nextWindow).
        // The shared words appear at nextWindow[alignIndex..alignIndex+k].
        // Committed text gets nextWindow[alignIndex..] from the new chunk,
        // and prevWindow only contributes words before the alignment point.
        if (alignIndex >= nextWindow.size()) {
            // Alignment index points past the end of nextWindow: use the fallback cut.
            return fallbackMs;
        }

        // The cut is the first shared word's start, so that word is committed from the new chunk
        // and not from the previous one.
        long cutMs = nextWindow.get(alignIndex).getStartMs();

        // Sanity-check: cutMs must lie within the overlap window.
        long windowStart = prevWindow.get(0).getStartMs();
        // The accepted range runs from the first prev-window word's start to the last next-window
        // word's end. A cut outside it returns null rather than a clamped value.
        long windowEnd   = nextWindow.get(nextWindow.size() - 1).getEndMs();
        if (cutMs < windowStart || cutMs > windowEnd) {
            LOGGER.debug("Aligned cut {}ms lies outside overlap window; rejecting", cutMs);
            return null;
        }

        return cutMs;
    }

    /**
     * Counts the common contiguous runs of length ≥ {@link #MIN_MATCHING_RUN}
     * between {@code a} and {@code b} that share the maximal length.
     * A result above 1 signals an ambiguous alignment, so the caller can reject it.
     */
    private int countMaximalRuns(List<String> a, List<String> b) {
        int bestLen = 0;
        int count   = 0;
        // Every start pair (i, j) is tried, so with 25-token windows the work is at most 25 × 25
        // pairs times the run length. Example: a = [x, y, z] and b = [x, y, q, x, y] give two runs
        // of length 2, so the count is 2.
        for (int i = 0; i < a.size(); i++) {
            for (int j = 0; j < b.size(); j++) {
                int run = 0;
                while (i + run < a.size()
                        && j + run < b.size()
                        && a.get(i + run).equals(b.get(j + run))) {
                    run++;
                }
                if (run >= MIN_MATCHING_RUN) {
                    // A longer run resets the count and an equal one adds to it. Suffixes of a
                    // longer run are shorter, so they do not add.
                    if (run > bestLen) {
                        bestLen = run;
                        count   = 1;
                    } else if (run == bestLen) {
                        count++;
                    }
                }
            }
        }
        return count; // 0 = no runs, 1 = unique best, ≥2 = ambiguous
    }

    /**
     * Scores candidate cut points inside {@code nextOverlap} using
     * {@code min(meanConf(before), meanConf(after))} and returns the candidate
     * with the highest score, or {@code null} if no candidate can be scored
     * (e.g. all confidences are missing).
     *
     * <p>Each word's {@link Word#getStartMs()} is used as a candidate cut: the
     * loop considers every word in {@code nextOverlap} as a potential new start
     * and selects the one where both sides have the highest minimal confidence.
     * Words with confidence {@value #NO_CONFIDENCE} contribute neither to the
     * numerator nor to the denominator; if either side is entirely unknown the
     * candidate is treated as unscoreable and skipped.
     */
    private Long confidenceWeightedCut(List<Word> prevOverlap, List<Word> nextOverlap) {
        if (prevOverlap.isEmpty() || nextOverlap.isEmpty()) return null;

        // Confidence is only useful when at least one word in the overlap carries it.
        if (!hasUsableConfidence(prevOverlap) || !hasUsableConfidence(nextOverlap)) return null;

        Long  bestCut  = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        // Try every word start in nextOverlap as a potential boundary:
        // words ending before it come from prevOverlap; words from it onward from nextOverlap.
        for (Word boundary : nextOverlap) {
            long cutCandidate = boundary.getStartMs();

            // The before side uses prev words ending at or before the cut, and the after side uses
            // next words starting at or after it. A prev word that straddles the cut is in
            // neither.
            double prevMean = meanConfidence(wordsEndingAtOrBefore(prevOverlap, cutCandidate));
            double nextMean = meanConfidence(wordsStartingAtOrAfter(nextOverlap, cutCandidate));

            // Only score if both sides have usable data
            if (Double.isNaN(prevMean) || Double.isNaN(nextMean)) continue;

            // Example: before-side confidences 0.9 and 0.7 (mean 0.8) with an after-side mean of
            // 0.6 score 0.6. Taking the minimum favours cuts where neither side is weak.
            double score = Math.min(prevMean, nextMean);
            // Strict comparison means that among equal scores the earliest candidate in
            // nextOverlap order is kept.
            if (score > bestScore) {
                bestScore = score;
                bestCut   = cutCandidate;
            }
        }

        if (bestCut != null) {
            LOGGER.debug("Confidence-weighted cut chosen at {}ms (score={})", bestCut,
                String.format("%.3f", bestScore));
        }
        return bestCut;
    }

    /**
     * Fallback for text-list mode: concatenates the overlap-segment text from
     * each chunk and aligns them. Returns the start time of the first matching
     * segment in {@code newChunk}'s overlap window, or {@code null} on failure.
     */
    private Long alignSegmentsAndChoose(TranscribedChunk previousChunk,
                                        TranscribedChunk newChunk,
                                        long overlapStart,
                                        long overlapEnd) {
        // Segments are selected by start time in the same half-open window as words.
        List<AbsoluteSegment> prevSegs = segmentsInRange(previousChunk.getSegments(), overlapStart, overlapEnd);
        List<AbsoluteSegment> nextSegs = segmentsInRange(newChunk.getSegments(),      overlapStart, overlapEnd);

        if (prevSegs.isEmpty() || nextSegs.isEmpty()) return null;

        List<String> prevTokens = new ArrayList<>();
        for (AbsoluteSegment s : prevSegs) prevTokens.addAll(TextAligner.tokenize(s.getText()));

        List<String> nextTokens = new ArrayList<>();
        for (AbsoluteSegment s : nextSegs) nextTokens.addAll(TextAligner.tokenize(s.getText()));

        // This uses every token in the window, without the 25-token cap or the ambiguity check of
        // word mode.
        int alignIndex = TextAligner.findAlignment(prevTokens, nextTokens, MIN_MATCHING_RUN);
        if (alignIndex < 0) return null;

        // Map the token index back to a segment cut point.
        int tokenCursor = 0;
        // Walks the segments to find the one holding token alignIndex. Example: token counts 3 and
        // 4 with alignIndex 5 skip the first segment (0 + 3 ≤ 5) and return the second segment's
        // start.
        for (AbsoluteSegment seg : nextSegs) {
            int segTokens = TextAligner.tokenize(seg.getText()).size();
            if (tokenCursor + segTokens > alignIndex) return seg.getStartMs();
            tokenCursor += segTokens;
        }
        // An index beyond all segment tokens yields null, so chooseCut falls through to the
        // midpoint.
        return null;
    }

    // ── Helpers (private static) ─────────────────────────────────────────────

    /** Returns words whose {@code startMs} lies in {@code [fromMs, toMs)}. */
    private static List<Word> wordsInRange(List<Word> words, long fromMs, long toMs) {
        List<Word> out = new ArrayList<>();
        for (Word w : words) {
            if (w.getStartMs() >= fromMs && w.getStartMs() < toMs) out.add(w);
        }
        return out;
    }

    /** Returns segments whose {@code startMs} lies in {@code [fromMs, toMs)}. */
    private static List<AbsoluteSegment> segmentsInRange(List<AbsoluteSegment> segs, long fromMs, long toMs) {
        List<AbsoluteSegment> out = new ArrayList<>();
        for (AbsoluteSegment s : segs) {
            if (s.getStartMs() >= fromMs && s.getStartMs() < toMs) out.add(s);
        }
        return out;
    }

    /** Normalised token list from a word list (drops zero-length normalizations). */
    private static List<String> tokensOf(List<Word> words) {
        List<String> out = new ArrayList<>(words.size());
        for (Word w : words) {
            String norm = w.getNormalizedText();
            // Words whose normalized text is empty are dropped, so the token list can be shorter
            // than the word list.
            if (!norm.isEmpty()) out.add(norm);
        }
        return out;
    }

    /** Returns {@code true} if at least one word has a usable (non-missing) confidence value. */
    private static boolean hasUsableConfidence(List<Word> words) {
        for (Word w : words) {
            // Exact comparison works because the sentinel -1.0 is exactly representable. Any other
            // value, including 0.0, counts as usable.
            if (w.getConfidence() != NO_CONFIDENCE) return true;
        }
        return false;
    }

    /**
     * Words from {@code words} whose {@code endMs ≤ ms} ("the words before {@code ms}").
     */
    private static List<Word> wordsEndingAtOrBefore(List<Word> words, long ms) {
        List<Word> out = new ArrayList<>();
        for (Word w : words) {
            if (w.getEndMs() <= ms) out.add(w);
        }
        return out;
    }

    /**
     * Words from {@code words} whose {@code startMs ≥ ms} ("the words from {@code ms} onward").
     */
    private static List<Word> wordsStartingAtOrAfter(List<Word> words, long ms) {
        List<Word> out = new ArrayList<>();
        for (Word w : words) {
            if (w.getStartMs() >= ms) out.add(w);
        }
        return out;
    }

    /**
     * Mean of all usable (non-{@value #NO_CONFIDENCE}) confidence values in
     * {@code words}. Returns {@code Double.NaN} if no usable values exist.
     */
    private static double meanConfidence(List<Word> words) {
        // An empty side yields NaN just like an all-missing side, and confidenceWeightedCut skips
        // such candidates.
        if (words.isEmpty()) return Double.NaN;
        double sum   = 0.0;
        int    count = 0;
        for (Word w : words) {
            double c = w.getConfidence();
            if (c == NO_CONFIDENCE) continue;
            sum   += c;
            count++;
        }
        return count == 0 ? Double.NaN : sum / count;
    }

    // ── Slice commitment ──────────────────────────────────────────────────────

    /**
     * Adds words (or segments) from {@code chunk} whose start time falls in
     * {@code [fromMs, toMs)} to the committed stream, then rebuilds
     * {@link #committedText}.
     *
     * @param chunk  source chunk
     * @param fromMs lower bound (inclusive)
     * @param toMs   upper bound (exclusive)
     */
    private void commitSlice(TranscribedChunk chunk, long fromMs, long toMs) {
        // A chunk without content commits nothing and leaves committedText as it was.
        if (!chunk.hasContent()) {
            LOGGER.debug("commitSlice: chunk {} has no content, skipping",
                chunk.getChunk().getSequenceNumber());
            return;
        }

        // The mode follows the outgoing chunk alone: word mode fills committedWords, otherwise
        // committedSegments is filled.
        if (chunk.hasWordTimestamps()) {
            List<Word> slice = new ArrayList<>();
            for (Word w : chunk.getWords()) {
                // Membership is by start time only, so a word starting just before toMs is
                // committed whole even if it ends after the cut.
                if (w.getStartMs() >= fromMs && w.getStartMs() < toMs) slice.add(w);
            }
            committedWords.addAll(slice);
            // The text is rebuilt in full each time, so the cost grows with the length of the
            // committed transcript.
            rebuildCommittedText();

        } else {
            List<AbsoluteSegment> slice = new ArrayList<>();
            for (AbsoluteSegment seg : chunk.getSegments()) {
                if (seg.getStartMs() >= fromMs && seg.getStartMs() < toMs) {
                    slice.add(seg);
                }
            }
            committedSegments.addAll(slice);
            rebuildCommittedText();
        }
    }

    /** Rebuilds {@link #committedText} from {@link #committedWords} and {@link #committedSegments}. */
    private void rebuildCommittedText() {
        // Segments come from chunks without word timing. Slices are committed in time order, so
        // each segment goes before the first word that starts after it.
        if (!committedWords.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int s = 0;
            for (Word w : committedWords) {
                while (s < committedSegments.size() && committedSegments.get(s).getStartMs() < w.getStartMs()) {
                    appendSegmentText(sb, committedSegments.get(s++));
                }
                if (sb.length() > 0) sb.append(' ');
                // Word text is appended as is, unlike segment text, which is trimmed.
                sb.append(w.getText());
            }
            while (s < committedSegments.size()) {
                appendSegmentText(sb, committedSegments.get(s++));
            }
            this.committedText = sb.toString();
        } else if (!committedSegments.isEmpty()) {
            rebuildCommittedTextFromSegments();
        } else {
            this.committedText = "";
        }
    }

    /** Appends a segment's trimmed text, skipping a blank one. */
    private static void appendSegmentText(StringBuilder sb, AbsoluteSegment seg) {
        String t = seg.getText().trim();
        if (t.isEmpty()) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(t);
    }

    /** Rebuilds {@link #committedText} from {@link #committedSegments}. */
    private void rebuildCommittedTextFromSegments() {
        StringBuilder sb = new StringBuilder();
        for (AbsoluteSegment seg : committedSegments) {
            // Blank segments are skipped so that they add no double spaces.
            String t = seg.getText().trim();
            if (t.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(t);
        }
        this.committedText = sb.toString();
    }

    /**
     * Recomputes {@link #provisionalTail} from the current {@link #latestChunk}: its words
     * from {@link #provisionalCutMs} on.
     * Solid-foot text for the live display is {@link #committedText}; provisional
     * text is ephemeral and may change on the next append call.
     */
    private void recomputeFromLatest() {
        if (latestChunk == null) {
            this.provisionalTail  = "";
            this.provisionalCutMs = 0L;
            return;
        }
        if (latestChunk.hasWordTimestamps()) {
            StringBuilder sb = new StringBuilder();
            for (Word w : latestChunk.getWords()) {
                // Tail words are chosen by start time at or after the cut, matching the start-time
                // bounds used for commits.
                if (w.getStartMs() >= provisionalCutMs) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(w.getText());
                }
            }
            this.provisionalTail = sb.toString();
        } else if (latestChunk.hasContent()) {
            StringBuilder sb = new StringBuilder();
            for (AbsoluteSegment seg : latestChunk.getSegments()) {
                if (seg.getStartMs() >= provisionalCutMs) {
                    String t = seg.getText().trim();
                    if (t.isEmpty()) continue;
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(t);
                }
            }
            this.provisionalTail = sb.toString();
        } else {
            this.provisionalTail = "";
        }
    }
}
