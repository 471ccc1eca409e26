/*
 * Runs real shell commands through ProcessRunner.runCommand to check that the exit status is
 * returned, that both output streams reach the line consumer, and that an overdue command is
 * stopped.
 */
package audiomanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Exit codes, stdout and stderr lines, the added environment and the timeout. */
class ProcessRunnerTest {

    @Test
    void exitCodeAndEveryLineOfBothStreams() throws Exception {
        List<String> lines = new ArrayList<>();
        // The command writes one line to each stream and expands $EXTRA, so "err added" shows both
        // stderr capture and the added environment.
        int exit = ProcessRunner.runCommand(List.of("sh", "-c", "echo out; echo \"err $EXTRA\" >&2; exit 3"),
                10, TimeUnit.SECONDS, lines::add, Map.of("EXTRA", "added"));
        assertEquals(3, exit);
        // containsAll is used because the two streams may interleave in any order.
        assertTrue(lines.containsAll(List.of("out", "err added")), lines.toString());
    }

    @Test
    void aCommandRunningTooLongIsKilled() throws Exception {
        long start = System.nanoTime();
        int exit = ProcessRunner.runCommand(List.of("sleep", "30"), 1, TimeUnit.SECONDS, line -> { });
        assertEquals(-1, exit);
        // Ten seconds leaves slack over the one-second timeout but fails if the full thirty-second
        // sleep ran.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }
}
