package air.com.sqstudio.express;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Test helpers: the stand-in server on port 80 (the settings file's URLs and the hosts file in
 * surefire's argLine point there) over a data folder of the test's own, and waiting on the main
 * looper for the HTTP client's callbacks.
 */
public final class StandIn {
    private StandIn() {
    }

    /** A data folder holding the given shipments.json and posts.json texts (either may be null). */
    public static File dataDir(File parent, String shipments, String posts) throws IOException {
        File pics = new File(parent, "pics");
        pics.mkdirs();
        write(new File(parent, "shipments.json"), shipments == null ? "[]" : shipments);
        write(new File(parent, "posts.json"), posts == null ? "{}" : posts);
        return parent;
    }

    public static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static HttpServer start(File dataDir) throws IOException {
        return StandInServer.start(80, dataDir);
    }

    /** Idles the main looper (running delayed tasks too) until the condition holds, or fails. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
