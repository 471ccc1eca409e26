package audiomanager.model;

/**
 * One recognised word with its start and end in seconds and its confidence 0..1.
 */
public class WordTimestamp {

    private final String word;
    private final double start;
    private final double end;
    private final double confidence;

    /**
     * @param word the word
     * @param start start in seconds
     * @param end end in seconds
     * @param confidence the confidence 0..1
     */
    public WordTimestamp(String word, double start, double end, double confidence) {
        this.word = word;
        this.start = start;
        this.end = end;
        this.confidence = confidence;
    }

    /** @return the word */
    public String getWord() {
        return word;
    }

    /** @return start in seconds */
    public double getStart() {
        return start;
    }

    /** @return end in seconds */
    public double getEnd() {
        return end;
    }

    /** @return the confidence 0..1 */
    public double getConfidence() {
        return confidence;
    }
}
