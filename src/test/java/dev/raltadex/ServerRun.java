package dev.raltadex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * Runs the plugin in target/classes in the stand-in server, as its start command does, on a data
 * folder under the given directory.
 */
final class ServerRun {
    private ServerRun() {
    }

    static String run(Path dir, String... lines) throws Exception {
        return run(dir, true, lines(lines));
    }

    static InputStream lines(String... lines) {
        return new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    static String run(Path dir, boolean placeholderApi, InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8), placeholderApi)
            .run(new File("target/classes"), input);
        return out.toString(StandardCharsets.UTF_8);
    }

    static Path dataFolder(Path dir) {
        return dir.resolve("plugins/NAuctionHouse");
    }

    /**
     * Writes a shipped file of src/main/resources into the data folder, each odd argument replaced
     * by the one after it.
     */
    static void configure(Path dir, String name, String... replacements) throws IOException {
        String text = Files.readString(Path.of("src/main/resources", name));
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(dataFolder(dir));
        Files.writeString(dataFolder(dir).resolve(name), text);
    }

    static Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    /**
     * The lines of the view in which marker first shows, from its "opens" line to the next one.
     */
    static String view(String out, String marker) {
        int start = out.lastIndexOf(" opens \"", out.indexOf(marker) + marker.length());
        int end = out.indexOf(" opens \"", start + 1);
        return out.substring(start, end < 0 ? out.length() : end);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
