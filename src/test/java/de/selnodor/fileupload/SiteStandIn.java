/*
 * Launches the site server as a separate java process on the first call and blocks until it prints
 * its READY line; classes and keystore can be set with system properties.
 */
package de.selnodor.fileupload;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the site stand-in (stubs/standin/SiteServer) once per test JVM, in a JVM of its own; it
 * ends when this one does (its stdin closes).
 */
public final class SiteStandIn {
    /** The stand-in serves /android/&lt;package&gt;/motd.json from here, read on every request. */
    public static final File MOTD_DIR = new File("target/motd");
    /**
     * Non-null after a successful start; start() is synchronized, so two threads cannot launch two
     * servers.
     */
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        MOTD_DIR.mkdirs();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("standin.classes", "target/classes"), "standin.SiteServer",
                System.getProperty("standin.keystore", "target/tls/server.p12"), "stubs/standin/accounts.txt",
                MOTD_DIR.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks for the server's first line; null means the process ended before printing one.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("READY")) {
            throw new IllegalStateException("site stand-in did not start: " + line);
        }
    }
}
