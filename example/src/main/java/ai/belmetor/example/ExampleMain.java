package ai.belmetor.example;

import ai.belmetor.stubs.BackendStandIn;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs the host app twice, each time as a process of its own: the first process runs the legacy architecture and its
 * sync writes the phoenix marker, so the second runs phoenix. Prints what the SDK wrote and what reached the stand-in.
 */
public final class ExampleMain {
    private ExampleMain() {}

    public static void main(String[] args) throws Exception {
        if (args.length == 1) {
            // A child process exits with 0 only if ExampleProcess passed.
            System.exit(process(args[0]));
        }
        // Wiping the device first means the first process starts with no files from earlier runs.
        Device.delete(Path.of(System.getProperty("example.device")));
        for (String process : new String[] {"1", "2"}) {
            List<String> command = new ArrayList<>(List.of(
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Drobolectric.usePreinstrumentedJars=false",
                    "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                    "-Dexample.device=" + System.getProperty("example.device"),
                    "-cp", System.getProperty("java.class.path"),
                    ExampleMain.class.getName(), process));
            int status = new ProcessBuilder(command).inheritIO().start().waitFor();
            // The first failing process stops the run before the next one starts.
            if (status != 0) System.exit(status);
        }
    }

    private static int process(String number) {
        System.out.println("=== process " + number);
        BackendStandIn.start();
        BackendStandIn.setCredentials(ExampleApp.TOKEN, ExampleApp.SECRET);
        // A probability of 1.0 is served for phoenix_enabled.
        BackendStandIn.setPhoenixEnabled(1.0);
        BackendStandIn.setFeatures("{\"session\":{},\"transport\":{}}");
        BackendStandIn.setLegacyFeatures("{}");
        Result result = JUnitCore.runClasses(ExampleProcess.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.out.println("requests the backend stand-in received:");
        BackendStandIn.requests().forEach(r -> System.out.println("  " + r));
        // Only envelopes accepted on these three paths are printed, oldest first on each path.
        for (String path : new String[] {"/api/sdk/v4/streaming", "/api/sdk/v4/session_end", "/api/sdk/v4/crashes"}) {
            BackendStandIn.envelopes(path).forEach(e -> System.out.println("  envelope " + e.path() + " items "
                    + e.items().stream().map(BackendStandIn.Item::type).toList()));
        }
        return result.wasSuccessful() ? 0 : 1;
    }
}
