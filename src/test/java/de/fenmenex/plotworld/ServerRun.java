package de.fenmenex.plotworld;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs the plugin the way the README's start does: the stand-in server in its own JVM, in a run
 * folder, loading the plugin and its asset pack from target/classes and reading typed lines.
 */
final class ServerRun {

    /** The plugin's data folder inside a run folder. */
    static final String DATA = "mods/Fenmenex_FenmenexPlotWorld/";
    private static final Path PACK = Paths.get("target", "classes").toAbsolutePath();
    private static Path plotWorld;

    private ServerRun() {
    }

    /** Starts the server in {@code dir}, types the lines, then {@code stop}; returns what it printed. */
    static Transcript run(Path dir, String... lines) throws IOException, InterruptedException {
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        Path output = Files.createTempFile("plotworld-run", ".txt");
        Process process = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
                "com.hypixel.hytale.standin.StandInServer", PACK.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        try (Writer in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) in.write(line + "\n");
            in.write("stop\n");
        }
        if (!process.waitFor(3, TimeUnit.MINUTES)) process.destroyForcibly();
        return new Transcript(Files.readString(output));
    }

    /** Fails, printing the whole transcript, unless {@code out} holds every part. */
    static void has(Transcript t, String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + t.text);
    }

    /** The UUID the stand-in gives the player of that name. */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Replaces {@code from} with {@code to} in the plugin's config.json in the run folder. */
    static void edit(Path dir, String from, String to) throws IOException {
        Path config = dir.resolve(DATA + "config.json");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    /** A new run folder. */
    static Path folder() throws IOException {
        return Files.createTempDirectory("plotworld-run");
    }

    /**
     * A new run folder holding a plot world that Alice (an OP in that run) created with the setup
     * page's default roads; made once, then copied.
     */
    static synchronized Path plotWorld() throws IOException, InterruptedException {
        if (plotWorld == null) {
            Path made = folder();
            run(made, "@Alice join", "op Alice", "@Alice /plotworld setup", "@Alice click #DefaultSlot[0]",
                    "wait 70", "@Alice /plotworld");
            plotWorld = made;
        }
        Path copy = folder();
        try (Stream<Path> files = Files.walk(plotWorld)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(plotWorld.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        return copy;
    }

    /** What a run printed, with each typed line echoed as {@code > line}. */
    static final class Transcript {
        final String text;
        private final List<String> lines;

        Transcript(String text) {
            this.text = text;
            this.lines = Arrays.asList(text.split("\\R"));
        }

        /** The output of the n-th (from 1) typed line equal to {@code typed}, up to the next typed line. */
        String after(String typed, int n) {
            List<String> out = new ArrayList<>();
            int seen = 0;
            boolean in = false;
            for (String line : lines) {
                if (line.startsWith("> ")) {
                    if (in) break;
                    in = line.equals("> " + typed) && ++seen == n;
                } else if (in) {
                    out.add(line);
                }
            }
            return String.join("\n", out);
        }

        String after(String typed) {
            return after(typed, 1);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
