package com.callelio.dirtbounties;

import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Runs the built plug-in in the stand-in server and reads what it prints. */
abstract class Harness {
    @TempDir
    File dir;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private StandInServer server;

    String start(boolean economy) {
        int from = buf.size();
        server = StandInServer.start(dir, new File("target/classes"), economy, new PrintStream(buf, true, UTF_8));
        return since(from);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
        server = null;
    }

    String run(String... lines) {
        int from = buf.size();
        if (server == null) {
            start(true);
        }
        for (String line : lines) {
            server.run(line);
        }
        return since(from);
    }

    /** Alice and Carol with 5,000 each, and Bob, online; then the lines. */
    String up(String... lines) {
        return run("join Alice", "join Bob", "join Carol", "money Alice 5000", "money Carol 5000") + run(lines);
    }

    String restart() {
        int from = buf.size();
        stop();
        return since(from) + start(true);
    }

    /** Sets config.yml keys without reloading. */
    void set(Object... pairs) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(data("config.yml"));
        for (int i = 0; i < pairs.length; i += 2) {
            yaml.set((String) pairs[i], pairs[i + 1]);
        }
        try {
            yaml.save(data("config.yml"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    String config(Object... pairs) {
        run();
        set(pairs);
        return run("bountyadmin reload");
    }

    File data(String name) {
        return new File(dir, "plugins/DirtBounties/" + name);
    }

    String read(String name) {
        try {
            return data(name).exists() ? Files.readString(data(name).toPath()) : "";
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    void write(String name, String text) {
        try {
            Files.writeString(data(name).toPath(), text);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Each part must appear, in this order. */
    static void has(String out, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = out.indexOf(part, at);
            if (found < 0) {
                fail("missing, in order: <" + part + "> in:\n" + out);
            }
            at = found + part.length();
        }
    }

    static void lacks(String out, String... parts) {
        for (String part : parts) {
            assertTrue(!out.contains(part), () -> "unexpected <" + part + "> in:\n" + out);
        }
    }

    static void count(int expected, String out, String part) {
        assertEquals(expected, out.split(java.util.regex.Pattern.quote(part), -1).length - 1, () -> part + " in:\n" + out);
    }

    private String since(int from) {
        byte[] bytes = buf.toByteArray();
        return new String(bytes, from, bytes.length - from, UTF_8);
    }
}
