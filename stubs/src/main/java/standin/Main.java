// Stand-in server: the console, java standin.Main [--no-economy] [--folder DIR] PLUGIN_JAR_OR_CLASSES_DIR.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        boolean economy = true;
        File folder = new File("server");
        File plugin = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-economy")) {
                economy = false;
            } else if (args[i].equals("--folder") && i + 1 < args.length) {
                folder = new File(args[++i]);
            } else if (plugin == null && !args[i].startsWith("--")) {
                plugin = new File(args[i]);
            } else {
                plugin = null;
                break;
            }
        }
        if (plugin == null) {
            System.err.println("usage: java -jar dirtbounties-standin.jar [--no-economy] [--folder DIR] PLUGIN_JAR_OR_CLASSES_DIR");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(folder, plugin, economy, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            // Each line runs in server.run; "stop" ends the loop.
        }
        server.stop();
        System.out.flush();
        // Ends threads the plug-in may have left behind, after stop() gave its async tasks their time.
        System.exit(0);
    }
}
