/*
 * Writes entries with one AuditLogger, shuts it down, and reads them back with a new instance. It
 * searches by a random user id, so only this run's entries match.
 */
package audiomanager.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The audit log's round trip: an entry written to the .jsonl file is found again by search. */
class AuditLoggerTest {

    @Test
    void writtenLicenceEntryIsFoundBySearch() {
        String user = "audit-" + UUID.randomUUID();
        AuditLogger writer = new AuditLogger();
        writer.logLicense("LICENSE_VALIDATE", user, "ABCD-1234-WXYZ", null);
        writer.shutdown();

        List<AuditLogger.AuditEntry> found = new AuditLogger().getByUser(user, 10);

        assertEquals(1, found.size());
        assertEquals(AuditLogger.AuditCategory.LICENSE, found.get(0).category);
        assertEquals("LICENSE_VALIDATE", found.get(0).action);
    }

    @Test
    void entriesQueuedBeyondOneFlushAreWrittenAtShutdown() {
        String user = "audit-" + UUID.randomUUID();
        AuditLogger writer = new AuditLogger();
        // Console logging is turned off so that 1500 entries do not flood the test output.
        writer.setConsoleLoggingEnabled(false);
        for (int i = 0; i < 1500; i++) {
            writer.logUserAction("EDIT", user, null);
        }
        writer.shutdown();

        // All 1500 entries must come back, so shutdown has to write everything still queued, not
        // just one batch.
        assertEquals(1500, new AuditLogger().getByUser(user, 2000).size());
    }
}
