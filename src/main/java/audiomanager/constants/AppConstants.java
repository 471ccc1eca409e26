package audiomanager.constants;

/**
 * Constants shared across the program.
 */
public final class AppConstants {

    /** The live chunk sizes in seconds that Free users get. */
    public static final int[] LIVE_FREE_CHUNK_SIZES = {10};

    /** The live chunk sizes in seconds that Pro users choose from. */
    public static final int[] LIVE_PRO_CHUNK_SIZES = {3, 5, 10};

    private AppConstants() {
    }
}
