package audiomanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Shared test plumbing: the JavaFX toolkit, the real main window, the stand-in HTTP server and
 * generated speech.
 */
public final class TestSupport {

    private static boolean fxStarted;
    private static String stubUrl;

    private TestSupport() {
    }

    /** Starts the JavaFX toolkit once for the whole test run. */
    public static synchronized void startFx() {
        if (!fxStarted) {
            Platform.setImplicitExit(false);
            CompletableFuture<Void> started = new CompletableFuture<>();
            Platform.startup(() -> started.complete(null));
            started.join();
            fxStarted = true;
        }
    }

    /**
     * Runs code on the FX thread and waits for its answer.
     *
     * @param code the code
     * @param <T> its answer's type
     * @return its answer
     * @throws Exception what the code threw
     */
    public static <T> T onFx(Callable<T> code) throws Exception {
        startFx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * @return the real main window, started once
     * @throws Exception when it cannot start
     */
    public static synchronized Studio studio() throws Exception {
        if (Studio.getInstance() == null) {
            onFx(() -> {
                new Studio().start(new Stage());
                return null;
            });
        }
        return Studio.getInstance();
    }

    /**
     * Starts {@code stubs/StubServer.java} once on a free port.
     *
     * @return its base URL, e.g. {@code http://127.0.0.1:40123}
     * @throws Exception when it does not start
     */
    public static synchronized String stubServerUrl() throws Exception {
        if (stubUrl == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            Process process = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(port))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("StubServer listening")) {
                System.out.println(line);
            }
            if (line == null) {
                throw new IllegalStateException("stub server did not start");
            }
            new Thread(() -> out.lines().forEach(l -> { }), "stub-server-output").start();
            stubUrl = "http://127.0.0.1:" + port;
        }
        return stubUrl;
    }

    /**
     * Speaks a sentence into a WAV file with espeak-ng.
     *
     * @param dir the folder for the file
     * @param name the file's name
     * @param text what is said
     * @return the WAV file
     * @throws Exception when espeak-ng fails
     */
    public static File speech(Path dir, String name, String text) throws Exception {
        Files.createDirectories(dir);
        File wav = dir.resolve(name).toFile();
        Process p = new ProcessBuilder(List.of("espeak-ng", "-s", "150", "-w", wav.getAbsolutePath(), text))
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("espeak-ng failed");
        }
        return wav;
    }
}
