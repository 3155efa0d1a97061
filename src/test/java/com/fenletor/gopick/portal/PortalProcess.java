// Test helper for the stand-in web portal (stubs/portal, portal.PortalServer), which stands in for
// the real portal that cannot be had. Starts the portal in its own JVM for JVM and Robolectric tests.
package com.fenletor.gopick.portal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@code portal.PortalServer --port 0 <extraArgs>} in a child JVM with this JVM's class path
 * (override with the system property {@code portal.classpath}), waits for its
 * {@code PORTAL LISTENING <port>} line and forwards its output to System.out / System.err.
 * Use with try-with-resources or call {@link #close()} (e.g. in @AfterClass).
 */
public final class PortalProcess implements AutoCloseable {
    private static final long START_TIMEOUT_SECONDS = 30;
    private final Process process;
    private final int port;

    /** extraArgs: further portal options, e.g. "--shop", "S009:Other", "--broker", "tcp://127.0.0.1:1883". */
    public PortalProcess(String... extraArgs) throws IOException {
        // The child uses the java of this JVM's own installation.
        String java = Paths.get(System.getProperty("java.home"), "bin",
                System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java").toString();
        List<String> cmd = new ArrayList<>(Arrays.asList(java, "-cp",
                System.getProperty("portal.classpath", System.getProperty("java.class.path")),
                "portal.PortalServer", "--port", "0"));
        cmd.addAll(Arrays.asList(extraArgs));
        process = new ProcessBuilder(cmd).start();
        // Both streams are drained on their own threads; a full, unread pipe would block the
        // child.
        CompletableFuture<Integer> listening = new CompletableFuture<>();
        pump(process.getInputStream(), System.out, listening);
        pump(process.getErrorStream(), System.err, null);
        try {
            // If the portal fails to start or is too slow, close() kills the child so it does not
            // outlive the test.
            port = listening.get(START_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            close();
            throw new IOException("portal did not start: " + cmd, e);
        }
    }

    public int port() { return port; }

    /** "http://127.0.0.1:<port>/", usable as the app's server address / Retrofit base URL. */
    public String url() { return "http://127.0.0.1:" + port + "/"; }

    @Override
    public void close() {
        process.destroy();
        try {
            // destroy() asks the process to end; if it hasn't ended within 5 s, it is killed
            // forcibly.
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // Restores the interrupt flag cleared by waitFor.
            Thread.currentThread().interrupt();
        }
    }

    private static void pump(InputStream in, PrintStream to, CompletableFuture<Integer> listening) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    // Only the first listening line is consumed; later lines and all other lines
                    // are forwarded. 17 is the length of "PORTAL LISTENING ".
                    if (listening != null && !listening.isDone() && line.startsWith("PORTAL LISTENING ")) {
                        // A port that isn't a number throws, ends the reader and fails the start
                        // through the line below.
                        listening.complete(Integer.parseInt(line.substring(17).trim()));
                    } else {
                        to.println(line);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // process gone
            }
            // Has no effect once the port is known, so the start fails only when the output ends
            // first.
            if (listening != null) listening.completeExceptionally(new IOException("portal exited before listening"));
        }, "portal-output");
        // Daemon threads, so the readers don't keep the test JVM alive.
        t.setDaemon(true);
        t.start();
    }
}
