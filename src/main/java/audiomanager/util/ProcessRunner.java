package audiomanager.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an outside program, handing every line it writes to stdout and stderr to a consumer.
 */
public final class ProcessRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessRunner.class);

    private ProcessRunner() {
    }

    /**
     * Runs a command with the inherited environment.
     *
     * @param command the program and its arguments
     * @param timeout how long it may run
     * @param unit the unit of timeout
     * @param lineConsumer receives each line of stdout and stderr
     * @return the exit code, or -1 when the command was killed for running too long
     * @throws IOException when the program cannot be started
     * @throws InterruptedException when the waiting thread is interrupted (the process is killed)
     */
    public static int runCommand(List<String> command, int timeout, TimeUnit unit,
                                 Consumer<String> lineConsumer) throws IOException, InterruptedException {
        return runCommand(command, timeout, unit, lineConsumer, null);
    }

    /**
     * Runs a command with extra environment variables.
     *
     * @param command the program and its arguments
     * @param timeout how long it may run
     * @param unit the unit of timeout
     * @param lineConsumer receives each line of stdout and stderr
     * @param environment variables added to the inherited environment, or null
     * @return the exit code, or -1 when the command was killed for running too long
     * @throws IOException when the program cannot be started
     * @throws InterruptedException when the waiting thread is interrupted (the process is killed)
     */
    public static int runCommand(List<String> command, int timeout, TimeUnit unit,
                                 Consumer<String> lineConsumer, Map<String, String> environment)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        Process process = builder.start();
        process.getOutputStream().close();
        Thread out = pump(process.getInputStream(), lineConsumer);
        Thread err = pump(process.getErrorStream(), lineConsumer);
        try {
            if (!process.waitFor(timeout, unit)) {
                LOGGER.warn("⏱️ {} ran longer than {} {}: killed", command.get(0), timeout, unit);
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly().waitFor();
                return -1;
            }
            out.join();
            err.join();
            return process.exitValue();
        } catch (InterruptedException e) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            throw e;
        }
    }

    private static Thread pump(InputStream stream, Consumer<String> lineConsumer) {
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (lineConsumer != null) {
                        synchronized (lineConsumer) {
                            lineConsumer.accept(line);
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.debug("Process output closed: {}", e.getMessage());
            }
        }, "process-output");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
