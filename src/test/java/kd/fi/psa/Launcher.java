package kd.fi.psa;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

import host.Main;
import host.Runtime;
import host.Store;

/**
 * Runs launcher commands on a fresh store seeded with the demo data, and gives the lines printed.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void start() throws Exception {
        Store.clear();
        Runtime.reset();
        Runtime.out = new PrintStream(new java.io.ByteArrayOutputStream());
        Store.seed(new File("stubs/data/demo.json"));
    }

    /** Runs the commands and returns what they printed. */
    public static String run(String... commands) {
        int from = Runtime.log().size();
        for (String command : commands) {
            Main.run(command);
        }
        List<String> lines = Runtime.log().subList(from, Runtime.log().size());
        return String.join("\n", lines);
    }
}
