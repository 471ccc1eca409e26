package audiomanager.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global microphone mutual-exclusion lock.
 *
 * <p>Only one logical owner at a time may hold the microphone. Features must
 * attempt to acquire the lock before starting a microphone-facing action and
 * must release the lock when their mic-using operation stops.
 *
 * <p>This class only tracks which logical owner holds the microphone; it does
 * not touch any OS-level audio device state.
 *
 * <p>Thread-safe: all access is synchronized on the singleton instance.
 */
public final class MicrophoneLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophoneLock.class);
    /**
     * Created eagerly when the class loads. The constructor is private, so this is the only
     * instance and every feature contends on the same owner field.
     */
    private static final MicrophoneLock INSTANCE = new MicrophoneLock();

    private String owner = null;
    private String heldReason = null;
    private long acquiredAtMs = 0L;

    private MicrophoneLock() {}

    /**
     * Returns the singleton microphone lock instance.
     */
    public static MicrophoneLock getInstance() {
        return INSTANCE;
    }

    /**
     * Attempts to acquire exclusive microphone access.
     *
     * @param ownerId unique logical string identifying the requesting feature
     * @param reason  human-readable reason for holding the mic (shown in logs);
     *                falls back to {@code ownerId} when blank
     * @return {@code true} if acquired (or already held by the same owner);
     *         {@code false} if held by another owner or {@code ownerId} is blank
     */
    public synchronized boolean tryAcquire(String ownerId, String reason) {
        if (ownerId == null || ownerId.isBlank()) {
            LOGGER.warn("MicrophoneLock.tryAcquire called with blank ownerId");
            return false;
        }

        if (owner == null) {
            owner = ownerId;
            // A null or blank reason falls back to the owner id, so heldReason is non-null
            // whenever owner is set.
            heldReason = reason != null && !reason.isBlank() ? reason : ownerId;
            acquiredAtMs = System.currentTimeMillis();
            LOGGER.info("🎙️ Microphone acquired by: {} ({})", ownerId, heldReason);
            return true;
        }

        // Re-entry is not counted, and it leaves the reason and start time unchanged. Two acquires
        // by "dictation" followed by one release free the mic.
        if (owner.equals(ownerId)) {
            // Re-entrant acquisition by the same owner
            LOGGER.debug("Microphone re-acquired by same owner: {}", ownerId);
            return true;
        }

        LOGGER.info("Microphone acquisition refused for: {} — currently held by: {} ({})",
                ownerId, owner, heldReason);
        return false;
    }

    /**
     * Releases microphone access held by {@code ownerId}.
     * If {@code ownerId} does not hold the lock, this is a no-op.
     *
     * @param ownerId logical string identifying the feature releasing the mic
     */
    public synchronized void release(String ownerId) {
        // A blank, non-null ownerId never matches below, because tryAcquire refuses blank ids and
        // so owner is never blank.
        if (ownerId == null) {
            return;
        }
        if (owner == null) {
            LOGGER.debug("Microphone release by: {} — already free", ownerId);
            return;
        }
        if (!owner.equals(ownerId)) {
            LOGGER.debug("Microphone release ignored: {} attempted release, but current owner is: {}",
                    ownerId, owner);
            return;
        }

        long heldMs = System.currentTimeMillis() - acquiredAtMs;
        LOGGER.info("🎙️ Microphone released by: {} (was held for {} ms, reason: {})",
                ownerId, heldMs, heldReason);
        // All three fields are reset together. Whenever the lock is free, owner, heldReason and
        // acquiredAtMs are null, null and 0.
        owner = null;
        heldReason = null;
        acquiredAtMs = 0L;
    }

    /**
     * Returns {@code true} if the microphone is currently held by any owner.
     */
    public synchronized boolean isHeld() {
        return owner != null;
    }

    /**
     * Returns {@code true} if {@code ownerId} currently holds the microphone.
     */
    public synchronized boolean isHeldBy(String ownerId) {
        return owner != null && owner.equals(ownerId);
    }

    /**
     * Returns the current microphone owner string, or {@code null} if free.
     */
    public synchronized String getOwner() {
        return owner;
    }

    /**
     * Returns the human-readable reason the microphone is currently held.
     */
    public synchronized String getHeldReason() {
        return heldReason;
    }

    /**
     * Returns the duration in milliseconds that the microphone has been held
     * by the current owner, or 0 if the microphone is free.
     */
    public synchronized long getHeldDurationMs() {
        return owner != null ? System.currentTimeMillis() - acquiredAtMs : 0L;
    }

    /**
     * Forcibly releases the microphone regardless of owner.
     */
    public synchronized void forceClear() {
        // The previous owner is not told. Its later release finds the lock free or held by someone
        // else, and does nothing.
        if (owner != null) {
            LOGGER.warn("Microphone lock forcibly cleared (owner was: {}, reason: {})", owner, heldReason);
        }
        owner = null;
        heldReason = null;
        acquiredAtMs = 0L;
    }
}
