/*
 * One test plays a process of the host app end to end. It shows the screen, lets two seconds pass,
 * pauses and stops it, lets a minute pass, and destroys it. It then lists the files under the
 * app's data directory and saves the files directory for the next process.
 */
package ai.belmetor.example;

import ai.belmetor.archbridge.ArchResolver;
import ai.belmetor.stubs.HostRunner;
import android.app.Application;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** One process of the host app: start (provider, then ExampleApp.onCreate), a screen shown, then the app sent to the background. */
@RunWith(HostRunner.class)
@Config(application = ExampleApp.class)
public class ExampleProcess {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The architecture is printed first, which ExampleMain describes as legacy in the first
        // process and phoenix in the second.
        System.out.println("architecture of this process: " + ArchResolver.resolve());
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        pass(Duration.ofSeconds(2));
        activity.pause().stop();
        // A minute passes in the background before the activity is destroyed.
        pass(Duration.ofMinutes(1));
        activity.destroy();
        System.out.println("files the SDK wrote:");
        Path files = app.getDataDir().toPath();
        try (Stream<Path> paths = Files.walk(files)) {
            paths.forEach(p -> {
                File file = p.toFile();
                // Files are listed with their size, and only empty directories are listed, with a
                // trailing slash.
                if (file.isFile()) System.out.println("  " + files.relativize(p) + " (" + file.length() + " bytes)");
                else if (file.list().length == 0) System.out.println("  " + files.relativize(p) + "/");
            });
        }
        Device.save(app);
    }

    /** Lets [time] pass on the main thread's clock, and the SDK's background lanes work meanwhile. */
    private static void pass(Duration time) throws InterruptedException {
        // The main looper's clock moves in 20 equal slices, and after each slice the thread sleeps
        // 100 ms in real time, so 20 slices give about 2 s of real waiting.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(time.dividedBy(20));
            Thread.sleep(100);
        }
    }
}
