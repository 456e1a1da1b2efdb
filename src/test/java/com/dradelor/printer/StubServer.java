/*
 * Starts the stub template server as a child JVM on a free local port and gives tests its base
 * URL; close destroys the process. start binds port 0 to learn a free port, releases it, then
 * launches stubs/TemplateServer.java with that port and the stores folder. It returns only after
 * the child's first output line confirms it is up.
 */
package com.dradelor.printer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;

/** Test side: runs stubs/TemplateServer.java on a free port over a folder of stores. */
public final class StubServer implements AutoCloseable {
    public final String baseUrl;
    private final Process process;

    private StubServer(String baseUrl, Process process) {
        this.baseUrl = baseUrl;
        this.process = process;
    }

    public static StubServer start(Path stores) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The script path is relative, so it resolves against the test run's working directory;
        // the child uses the same Java home as the running JVM.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/TemplateServer.java", String.valueOf(port), stores.toString())
                .redirectErrorStream(true).start();
        // Stderr is merged into stdout, so a startup error becomes the first line and shows up in
        // the exception; readLine blocks until the child prints a line or exits.
        String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (first == null || !first.startsWith("Template server")) {
            process.destroy();
            throw new IllegalStateException("Template server did not start: " + first);
        }
        return new StubServer("http://127.0.0.1:" + port + "/api/v3", process);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
