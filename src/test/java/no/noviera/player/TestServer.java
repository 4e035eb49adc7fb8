package no.noviera.player;

import java.io.File;
import java.net.Socket;

/**
 * Runs the stand-in server (stubs/PlayerServer.java, with the test class path for its zxing jar) on the port that assets/player-config.json names,
 * once for the test JVM; a server already listening there is used as it is.
 */
public final class TestServer {
    public static final int PORT = 8765;
    private static Process process;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (process != null || listening()) return;
        File java = new File(System.getProperty("java.home"), "bin/java");
        process = new ProcessBuilder(java.getPath(), "-cp", System.getProperty("java.class.path"), "stubs/PlayerServer.java", String.valueOf(PORT), "target/test-server-out")
                .redirectErrorStream(true).redirectOutput(new File("target/test-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 150 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
