// Part of the stand-in host: the server console. Starts the server for a loader, runs each line of standard input as a console command and prints the answers.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

public final class Console {
    private Console() {}

    /** {@code Console fabric|neoforge [folder]}: the folder defaults to {@code run/}. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Console fabric|neoforge [folder]");
            System.exit(2);
        }
        Host.Loader loader = Host.Loader.valueOf(args[0].toUpperCase(Locale.ROOT));
        Host host = Host.start(loader, Path.of(args.length > 1 ? args[1] : "run").toAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            host.console(line).forEach(System.out::println);
            host.tick(1);
        }
    }
}
