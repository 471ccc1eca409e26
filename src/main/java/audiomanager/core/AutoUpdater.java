package audiomanager.core;

import audiomanager.util.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the update feed named by the system property {@code audiomanager.update.url} for a newer
 * version, and downloads and starts its installer.
 *
 * <p>Work runs on a background thread; results arrive through the {@link UpdateCheckCallback} that
 * was set when the check or download began.
 */
public class AutoUpdater {
    private static final Logger LOGGER = LoggerFactory.getLogger(AutoUpdater.class);

    /** System property holding the address of the update feed (JSON). */
    public static final String UPDATE_URL_PROPERTY = "audiomanager.update.url";
    /** Settings key holding the time (epoch milliseconds) of the last successful check. */
    public static final String LAST_CHECK_KEY = "update.last_check";

    private final PreferenceManager preferences;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "auto-updater");
        t.setDaemon(true);
        return t;
    });
    private volatile UpdateCheckCallback callback;
    private volatile boolean manualCheck;

    /**
     * Receives the outcome of update checks and downloads. Methods may be called off the FX thread.
     */
    public interface UpdateCheckCallback {
        /** @param update the newer version found */
        void onUpdateAvailable(UpdateInfo update);

        /** Called when the feed offers nothing newer (or only the skipped version). */
        void onNoUpdateAvailable();

        /** @param error what went wrong in the check, download or install */
        void onCheckFailed(String error);

        /** @param progress the fraction downloaded, 0 to 1 */
        void onDownloadProgress(double progress);

        /** Called once the downloaded installer has been started. */
        void onUpdateInstalled();
    }

    /**
     * One release as the update feed describes it.
     */
    public static class UpdateInfo {
        /** The release's version, e.g. "4.1.0". */
        public String version;
        /** The release date as the feed gives it. */
        public String releaseDate;
        /** The installer's size in bytes (0 when unknown). */
        public long sizeBytes;
        /** Whether the release is marked critical. */
        public boolean isCritical;
        /** The release notes. */
        public String releaseNotes;
        /** Where the installer is downloaded from. */
        public String downloadUrl;
    }

    /**
     * @param preferences the settings store holding the skipped version and last check time
     */
    public AutoUpdater(PreferenceManager preferences) {
        this.preferences = preferences;
    }

    /** @param callback receives the outcome of the next checks and downloads */
    public void setCallback(UpdateCheckCallback callback) {
        this.callback = callback;
    }

    /** @param manual true if the next checks are asked for by the user (skipped version offered) */
    public void setManualCheck(boolean manual) {
        this.manualCheck = manual;
    }

    /**
     * Reads the update feed and compares its version with the running one. Unless the check is
     * manual, a version the user skipped counts as no update. The outcome goes to the callback.
     *
     * @param currentVersion the running version
     * @return the newer version found, or null; failed when the check failed
     */
    public CompletableFuture<UpdateInfo> checkForUpdates(String currentVersion) {
        UpdateCheckCallback cb = callback;
        boolean manual = manualCheck;
        CompletableFuture<UpdateInfo> result = new CompletableFuture<>();
        executor.execute(() -> {
            UpdateInfo found;
            try {
                found = check(currentVersion, manual);
            } catch (Exception e) {
                String message = "❌ Update check failed: " + describe(e);
                LOGGER.warn(message);
                result.completeExceptionally(e);
                notify(cb, c -> c.onCheckFailed(message));
                return;
            }
            result.complete(found);
            notify(cb, c -> {
                if (found != null) {
                    c.onUpdateAvailable(found);
                } else {
                    c.onNoUpdateAvailable();
                }
            });
        });
        return result;
    }

    private UpdateInfo check(String currentVersion, boolean manual) throws IOException, InterruptedException {
        String feedUrl = System.getProperty(UPDATE_URL_PROPERTY);
        if (feedUrl == null || feedUrl.isBlank()) {
            throw new IOException("no update feed is configured (system property " + UPDATE_URL_PROPERTY + ")");
        }
        HttpResponse<String> response = http.send(
                HttpRequest.newBuilder(URI.create(feedUrl.trim())).timeout(Duration.ofSeconds(30)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("update feed answered HTTP " + response.statusCode());
        }
        UpdateInfo info;
        try {
            info = new Gson().fromJson(response.body(), UpdateInfo.class);
        } catch (JsonParseException e) {
            throw new IOException("update feed is not valid JSON");
        }
        if (info == null || info.version == null || info.version.isBlank()) {
            throw new IOException("update feed names no version");
        }
        preferences.putLong(LAST_CHECK_KEY, System.currentTimeMillis());

        if (compareVersions(info.version, currentVersion) <= 0) {
            LOGGER.info("✅ Up to date: {} (feed offers {})", currentVersion, info.version);
            return null;
        }
        if (!manual && info.version.equals(preferences.getSkippedUpdateVersion())) {
            LOGGER.info("Version {} was skipped by the user; not offered", info.version);
            return null;
        }
        LOGGER.info("Update available: {} (running {})", info.version, currentVersion);
        return info;
    }

    /**
     * Downloads the update's installer into ~/.audiomanager/updates/ with progress, checks its size
     * and starts it. Ends in the callback's onUpdateInstalled or onCheckFailed.
     *
     * @param update the update to install
     */
    public void downloadAndInstallUpdate(UpdateInfo update) {
        UpdateCheckCallback cb = callback;
        executor.execute(() -> {
            try {
                Path installer = download(update, cb);
                startInstaller(installer);
                LOGGER.info("✅ Installer for {} started: {}", update.version, installer);
                notify(cb, UpdateCheckCallback::onUpdateInstalled);
            } catch (Exception e) {
                String message = "❌ Update " + (update != null ? update.version : "") + " could not be installed: "
                        + describe(e);
                LOGGER.warn(message);
                notify(cb, c -> c.onCheckFailed(message));
            }
        });
    }

    private Path download(UpdateInfo update, UpdateCheckCallback cb) throws IOException, InterruptedException {
        if (update == null || update.downloadUrl == null || update.downloadUrl.isBlank()) {
            throw new IOException("the update names no download address");
        }
        URI uri = URI.create(update.downloadUrl.trim());
        String name = Paths.get(uri.getPath() == null || uri.getPath().isEmpty() ? "/installer" : uri.getPath())
                .getFileName().toString();
        Path dir = Paths.get(System.getProperty("user.home"), ".audiomanager", "updates");
        Files.createDirectories(dir);
        Path target = dir.resolve(name);

        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(uri).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("download answered HTTP " + response.statusCode());
        }
        long total = update.sizeBytes > 0 ? update.sizeBytes
                : response.headers().firstValueAsLong("Content-Length").orElse(-1);
        long read = 0;
        double reported = 0;
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                read += n;
                double fraction = total > 0 ? Math.min(1.0, (double) read / total) : 0;
                if (fraction - reported >= 0.01) {
                    reported = fraction;
                    notify(cb, c -> c.onDownloadProgress(fraction));
                }
            }
        }
        if (update.sizeBytes > 0 && read != update.sizeBytes) {
            Files.deleteIfExists(target);
            throw new IOException("downloaded " + read + " bytes but the update is " + update.sizeBytes + " bytes");
        }
        notify(cb, c -> c.onDownloadProgress(1.0));
        return target;
    }

    private void startInstaller(Path installer) throws IOException, InterruptedException {
        ProcessBuilder pb;
        if (installer.getFileName().toString().endsWith(".sh")) {
            pb = new ProcessBuilder("sh", installer.toString());
        } else {
            installer.toFile().setExecutable(true);
            pb = new ProcessBuilder(installer.toString());
        }
        // The installer works in the program's home, which may differ from the shell's HOME.
        pb.environment().put("HOME", System.getProperty("user.home"));
        pb.redirectErrorStream(true).redirectOutput(installer.resolveSibling(installer.getFileName() + ".log").toFile());
        Process process = pb.start();
        // An installer that fails at once is reported; one still running is left to finish.
        if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() != 0) {
            throw new IOException("the installer exited with code " + process.exitValue());
        }
    }

    private static String describe(Exception e) {
        if (e instanceof java.net.ConnectException) {
            return "could not connect to the update server";
        }
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static void notify(UpdateCheckCallback cb, java.util.function.Consumer<UpdateCheckCallback> event) {
        if (cb == null) {
            return;
        }
        try {
            event.accept(cb);
        } catch (RuntimeException e) {
            LOGGER.warn("Update callback failed: {}", e.toString());
        }
    }

    /**
     * Compares dotted versions number by number ("4.10.0" is newer than "4.9.1").
     *
     * @return negative, zero or positive as a is older than, equal to or newer than b
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("[.\\-]");
        String[] pb = b.trim().split("[.\\-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(number(pa, i), number(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
