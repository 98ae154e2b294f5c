// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.*;

/**
 * The console host: java -jar bukkit-standin-1.0-host.jar &lt;serverFolder&gt;. Ticks 20 times a second on the main
 * thread and runs one queued stdin line between two ticks; "stop" or the end of input stops the server.
 */
public final class ConsoleHost {
    private ConsoleHost() {
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = StubServer.startWithJars(new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("Console input failed: " + e);
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            String line = lines.poll();
            if (line != null) {
                server.print("> " + line);
                if (line.trim().equals("stop")) {
                    break;
                }
                server.runLine(line);
            }
            server.tickOnce();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        server.stop();
        System.exit(0);
    }
}
