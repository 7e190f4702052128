package cn.pelrodor.sdk.process;

import cn.pelrodor.sdk.exceptions.ProcessException;
import cn.pelrodor.sdk.types.config.IFlowOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * iFlow process lifecycle manager
 * Handles process detection, health checks, startup/shutdown operations
 */
@Slf4j
public class IFlowProcessManager implements AutoCloseable {

    private final IFlowOptions options;
    private final AtomicBoolean processStarted = new AtomicBoolean(false);
    private final AtomicReference<Process> process = new AtomicReference<>();
    private final AtomicReference<Integer> detectedPort = new AtomicReference<>();

    public IFlowProcessManager(IFlowOptions options) {
        this.options = options;
    }

    /**
     * Ensure iFlow process is running
     * @return Port on which iFlow is running
     */
    public CompletableFuture<Integer> ensureProcessRunning() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // If auto-start is disabled, we should find an existing process
                if (!options.isAutoStartProcess()) {
                    Integer existingPort = detectExistingProcess();
                    if (existingPort != null) {
                        log.info("Found existing iFlow process on port: " + existingPort);
                        this.detectedPort.set(existingPort);
                        return existingPort;
                    } else {
                        throw new ProcessException("iFlow process not found and auto-start is disabled");
                    }
                }

                // Check if process is already running
                if (processStarted.get() && detectedPort.get() != null) {
                    return detectedPort.get();
                }

                // Try to detect existing process first
                Integer existingPort = detectExistingProcess();
                if (existingPort != null) {
                    log.info("Found existing iFlow process on port: " + existingPort);
                    this.detectedPort.set(existingPort);
                    return existingPort;
                }

                // Start new process
                log.info("Starting new iFlow process...");
                return startNewProcess();

            } catch (Exception e) {
                if (e instanceof ProcessException) {
                    throw (ProcessException) e;
                }
                throw new ProcessException("Failed to ensure iFlow process is running", e);
            }
        });
    }

    /**
     * Stop managed iFlow process
     */
    public CompletableFuture<Void> stopProcess() {
        return CompletableFuture.supplyAsync(() -> {
            Process proc = this.process.get();
            if (proc != null && processStarted.get()) {
                try {
                    log.info("Stopping iFlow process...");
                    proc.destroy();

                    // Wait for process to terminate
                    boolean exited = proc.waitFor(5, TimeUnit.SECONDS);
                    if (!exited) {
                        log.warn("Process did not exit gracefully, forcing termination");
                        proc.destroyForcibly();
                        proc.waitFor(2, TimeUnit.SECONDS);
                    }

                    log.info("iFlow process stopped");
                    this.processStarted.set(false);
                    this.process.set(null);
                    this.detectedPort.set(null);
                    return null;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(new ProcessException("Interrupted while stopping process", e));
                } catch (Exception e) {
                    throw new RuntimeException(new ProcessException("Failed to stop iFlow process", e));
                }
            }
            return null;
        });
    }

    /**
     * Get the detected or started process port
     */
    public Integer getPort() {
        return this.detectedPort.get();
    }

    /**
     * Check if process is running
     */
    public boolean isProcessRunning() {
        Process proc = this.process.get();
        return proc != null && proc.isAlive();
    }

    /**
     * AutoCloseable implementation
     */
    @Override
    public void close() throws Exception {
        stopProcess().join();
    }

    /**
     * Detect existing iFlow process
     */
    private Integer detectExistingProcess() {
        try {
            // Try common ports
            int[] commonPorts = {8090, 8091, 8092, 3000, 3001};

            for (int port : commonPorts) {
                if (isPortInUse(port) && isIFlowRunningOnPort(port)) {
                    return port;
                }
            }

            // Try to detect via process command line
            return detectProcessByCommand();
        } catch (Exception e) {
            log.debug("Error detecting existing process: " + e.getMessage());
            return null;
        }
    }

    /**
     * Start new iFlow process
     */
    private int startNewProcess() throws ProcessException {
        try {
            int port = findAvailablePort();

            List<String> command = buildStartCommand(port);
            log.info("Starting iFlow with command: " + String.join(" ", command));

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.directory(this.options.getWorkingDirectory().toFile());
            // Nothing reads the agent's output, so it is discarded rather than left in pipes that
            // fill up or close and then block or break the agent's writes.
            processBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);

            Process proc = processBuilder.start();
            this.process.set(proc);

            // Wait for process to start
            boolean started = waitForProcessStart(proc, port);
            if (!started) {
                proc.destroyForcibly();
                throw new ProcessException("iFlow process failed to start within timeout");
            }

            this.processStarted.set(true);
            this.detectedPort.set(port);

            // Register shutdown hook
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    stopProcess().join();
                } catch (Exception e) {
                    log.warn("Error stopping process during shutdown: " + e.getMessage());
                }
            }));

            log.info("iFlow process started successfully on port: " + port);
            return port;

        } catch (IOException e) {
            throw new ProcessException("Failed to start iFlow process", e);
        }
    }

    /**
     * Build command to start iFlow
     */
    private List<String> buildStartCommand(int port) {
        List<String> command = new ArrayList<>();

        // Get iFlow executable path
        String executable = this.options.getIflowExecutable();
        if (executable == null || executable.isEmpty()) {
            executable = "iflow";
        }

        command.add(executable);
        command.add("--experimental-acp");
        command.add("--port");
        command.add(String.valueOf(port));

        return command;
    }

    /**
     * Wait for process to start and listen on port
     */
    private boolean waitForProcessStart(Process proc, int port) {
        long startTime = System.currentTimeMillis();
        long timeout = this.options.getProcessStartTimeout().toMillis();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            while (System.currentTimeMillis() - startTime < timeout) {
                // Check if process is still alive
                if (!proc.isAlive()) {
                    log.warn("iFlow process exited unexpectedly");
                    return false;
                }

                // Check if port is listening
                if (isPortInUse(port)) {
                    try {
                        Thread.sleep(500); // Give it a bit more time to be fully ready
                        return true;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        } catch (IOException e) {
            log.warn("Error reading process output: " + e.getMessage());
        }

        return false;
    }

    /**
     * Find available port
     */
    private int findAvailablePort() throws ProcessException {
        if (this.options.getProcessStartPort() > 0) {
            if (!isPortInUse(this.options.getProcessStartPort())) {
                return this.options.getProcessStartPort();
            } else {
                throw new ProcessException("Specified port " + this.options.getProcessStartPort() + " is already in use");
            }
        }

        // Try common ports
        int[] commonPorts = {8090, 8091, 8092, 3000, 3001, 3002};

        for (int port : commonPorts) {
            if (!isPortInUse(port)) {
                return port;
            }
        }

        // If all common ports are taken, try random ports
        for (int i = 0; i < 10; i++) {
            int port = 8090 + (int)(Math.random() * 100);
            if (!isPortInUse(port)) {
                return port;
            }
        }

        throw new ProcessException("Could not find available port for iFlow");
    }

    /**
     * Check if port is in use
     */
    private boolean isPortInUse(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Check if iFlow is running on given port
     */
    private boolean isIFlowRunningOnPort(int port) {
        // No verification is done; any listening port is assumed to be iFlow
        return true;
    }

    /**
     * Detect iFlow process by command line
     */
    private Integer detectProcessByCommand() {
        try {
            // Get list of running processes and check for iFlow
            String os = System.getProperty("os.name").toLowerCase();
            String[] command;

            if (os.contains("win")) {
                command = new String[]{"wmic", "process", "get", "commandline", "/format:list"};
            } else {
                command = new String[]{"ps", "aux"};
            }

            Process proc = Runtime.getRuntime().exec(command);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                String line;
                Pattern portPattern = Pattern.compile("--port[\\s=](\\d+)");

                while ((line = reader.readLine()) != null) {
                    if (line.contains("iflow") && line.contains("--experimental-acp")) {
                        // Try to extract port from command line
                        Matcher matcher = portPattern.matcher(line);
                        if (matcher.find()) {
                            return Integer.parseInt(matcher.group(1));
                        }
                    }
                }
            }

            proc.waitFor();
        } catch (Exception e) {
            log.debug("Error detecting process by command: " + e.getMessage());
        }

        return null;
    }

}
