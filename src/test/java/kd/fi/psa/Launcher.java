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

    /** Creates an analysis system from its list; its configuration hub stays open. Returns its id. */
    public static long system(String number) {
        run(Runtime.find("psa_anasystemsetting") == null ? "list psa_anasystemsetting" : "focus p1", "op new", "set number " + number, "set name " + number, "set modulerange gl", "op save", "close");
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("psa_anasystemsetting", "id",
            new kd.bos.orm.query.QFilter("number", "=", number).toArray()).getLong("id");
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
