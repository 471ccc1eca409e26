package audiomanager.live;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds where one token sequence aligns with another by locating the
 * longest unbroken run of matching tokens between them.
 */
final class TextAligner {
    
    private TextAligner() {}
    
    /**
     * Find the longest run of consecutive tokens shared by {@code a} and
     * {@code b} that is at least {@code minRunLength} long.
     * 
     * @param a the reference sequence
     * @param b the hypothesis sequence
     * @param minRunLength minimum run length before declaring a match
     * @return index in {@code b} of the midpoint of the best matching run,
     *         or -1 if no such run was found
     */
    static int findAlignment(List<String> a, List<String> b, int minRunLength) {
        if (a.isEmpty() || b.isEmpty()) {
            return -1;
        }
        
        // Try every pair of start offsets in a and b and compute the
        // matching run length. Keep the longest run that satisfies minRunLength.
        int bestRunLength = 0;
        int bestRunStartInB = 0;
        
        // Checks every start pair, so the cost grows with a.size() times b.size() times run
        // length.
        for (int i = 0; i < a.size(); i++) {
            for (int j = 0; j < b.size(); j++) {
                int runLength = 0;
                while (i + runLength < a.size()
                    && j + runLength < b.size()
                    && a.get(i + runLength).equals(b.get(j + runLength))) {
                    runLength++;
                }
                // Strict > keeps the first longest run found, meaning the smallest start in a,
                // then in b. Runs shorter than minRunLength are ignored, and a run of 0 never
                // qualifies.
                if (runLength > bestRunLength && runLength >= minRunLength) {
                    bestRunLength = runLength;
                    bestRunStartInB = j;
                }
            }
        }
        
        if (bestRunLength == 0) {
            return -1;
        }
        
        // Midpoint of the best matching run within b.
        return bestRunStartInB + (bestRunLength / 2);
    }
    
    /**
     * Normalise a transcript segment's text into tokens.
     * Splits on whitespace, lowercases, and keeps only ASCII letters and
     * digits, so "good, yes." and "good yes" tokenize the same.
     */
    static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return tokens;
        }
        for (String raw : text.split("\\s+")) {
            // Strip punctuation so "yes." == "yes"
            String normalized = raw.toLowerCase().replaceAll("[^a-z0-9]", "");
            if (!normalized.isEmpty()) {
                tokens.add(normalized);
            }
        }
        return tokens;
    }
}
