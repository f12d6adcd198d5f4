/*
 * Exercises YamlConfiguration with JUnit tests that load from files and strings, save with headers
 * and comments, and read values through dotted paths and typed getters. Each test builds fresh
 * configurations, and the file tests work inside a temporary folder that JUnit creates for each
 * test method. Saved output is compared as exact strings, so these tests pin down indentation,
 * comment placement and the blank line after the header.
 */
package one.pkg.config.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlConfigurationTest {
    /**
     * A two-space indented map, a list whose items sit at the key's indentation, and a top-level
     * scalar; db.port is read back as the number 5432.
     */
    private static final String NESTED = "db:\n  host: a\n  port: 5432\nlist:\n- x\n- y\nname: n\n";

    @TempDir
    Path dir;

    @Test
    void loadsFileAndHandlesMissingFileAndFolder() throws IOException {
        File file = dir.resolve("c.yml").toFile();
        Files.writeString(file.toPath(), NESTED);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        assertEquals("a", config.getString("db.host"));
        assertEquals(List.of("x", "y"), config.getList("list"));

        // A missing file loads as an empty configuration, while a folder makes loadConfiguration
        // throw IOException and loadConfigurationSafe return an empty configuration instead.
        assertTrue(YamlConfiguration.loadConfiguration(dir.resolve("none.yml").toFile()).getValues(false).isEmpty());
        assertThrows(IOException.class, () -> YamlConfiguration.loadConfiguration(dir.toFile()));
        assertTrue(YamlConfiguration.loadConfigurationSafe(dir.toFile()).getValues(false).isEmpty());
    }

    @Test
    void loadsFromStringAndRejectsMalformedYaml() throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(NESTED);
        assertEquals(5432, config.getInt("db.port"));
        // The unclosed flow sequence makes parsing fail, which must surface as IOException.
        assertThrows(IOException.class, () -> config.loadFromString("a: [1, 2\nb: }"));
    }

    @Test
    void savesToStringAndFileWithHeaderAndComments() throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        config.set("db.host", "a");
        config.set("name", "n");
        config.setComments("db.host", List.of("the host"));
        config.options().setHeader(List.of("Header"));
        // Header lines get a '# ' prefix and are followed by a blank line; a nested comment is
        // indented like its key, and there is no trailing newline.
        assertEquals("# Header\n\ndb:\n  # the host\n  host: a\nname: n", config.saveToString());

        // The sub folder does not exist yet, so this also checks that save creates missing parent
        // folders.
        File file = dir.resolve("sub/out.yml").toFile();
        config.save(file);
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        // Comparing the deep, flattened maps checks every nested leaf, not just the top-level
        // sections.
        assertEquals(config.getValues(true), loaded.getValues(true));
        assertEquals(List.of("the host"), loaded.getComments("db.host"));
    }

    @Test
    void readsWritesAndListsValuesByDottedPath() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("db.host", "a");
        config.set("db.port", 1);
        config.set("name", "n");
        assertEquals("a", config.get("db.host"));
        assertTrue(config.contains("db.port"));
        // Top-level keys keep insertion order: db first, then name.
        assertEquals(List.of("db", "name"), List.copyOf(config.getValues(false).keySet()));
        assertEquals(Map.of("db.host", "a", "db.port", 1, "name", "n"), config.getValues(true));

        // Setting null removes only the leaf, so db stays a section that still holds host.
        config.set("db.port", null);
        assertFalse(config.contains("db.port"));
        // db.host holds a String, so the walk meets a non-map at deeper and returns the fallback,
        // here null.
        assertNull(config.get("db.host.deeper"));
        assertEquals("d", config.get("missing", "d"));
    }

    @Test
    void typedGettersConvertAndFallBack() throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("flag: true\nnum: 7\nreal: 1.5\ntext: t\nlist:\n- 1\n");
        assertTrue(config.getBoolean("flag"));
        assertEquals(7L, config.getLong("num"));
        assertEquals(7.0, config.getDouble("num"));
        assertEquals(1.5f, config.getFloat("real"));
        // intValue truncates 1.5 to 1.
        assertEquals(1, config.getInt("real"));
        // getString calls toString on any value, so the number 7 becomes "7".
        assertEquals("7", config.getString("num"));
        assertEquals(List.of(1), config.getList("list"));

        // Mismatched or missing values fall back to false, 0, null and a new empty list.
        assertFalse(config.getBoolean("text"));
        assertEquals(0, config.getInt("text"));
        assertNull(config.getString("missing"));
        assertTrue(config.getList("text").isEmpty());
        // num holds 7, not a Boolean, so the given default true comes back.
        assertTrue(config.getBoolean("num", true));
        assertEquals(3, config.getInt("missing", 3));
        assertEquals(2.5, config.getDouble("text", 2.5));
        assertEquals(9L, config.getLong("missing", 9L));
        assertEquals(0.5f, config.getFloat("missing", 0.5f));
        assertEquals("d", config.getString("missing", "d"));
        assertEquals(List.of("d"), config.getList("num", List.of("d")));
    }

    @Test
    void defaultsAreReadAndCopiedOnlyWhereMissing() throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("db:\n  host: set\n");
        config.addDefault("db.host", "default");
        config.addDefault("db.port", 5432);
        config.addDefault("db.port", null);
        assertEquals(5432, config.getDefault("db.port"));
        assertEquals(5432, config.getInt("db.port"));
        // contains ignores registered defaults, because it reads with a null fallback.
        assertFalse(config.contains("db.port"));
        // Defaults are listed by whole dotted path, in the order they were first added.
        assertEquals(List.of("db.host", "db.port"), List.copyOf(config.getDefaults().keySet()));

        // After copyDefaults(true), the host already set keeps its value and the missing port
        // shows up through a read that ignores defaults.
        config.options().copyDefaults(true);
        assertEquals("set", config.get("db.host"));
        assertEquals(5432, config.get("db.port", null));
    }

    @Test
    void commentsStayUnderTheirPathsAcrossLoadAndSave() throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("db:\n  # host comment\n  host: a\nserver:\n  # port comment\n  port: 1\n"
                + "list:\n- 1\n# after list\nafter: x\n# top comment\ntop: x\n");
        YamlConfiguration reloaded = new YamlConfiguration();
        reloaded.loadFromString(config.saveToString());
        // A comment written after a list item is kept under the key that follows it, here after.
        assertEquals(Map.of("db.host", List.of("host comment"), "server.port", List.of("port comment"),
                "after", List.of("after list"), "top", List.of("top comment")), reloaded.getAllComments());

        // Passing null removes the comment, and saveToString no longer writes it.
        reloaded.setComments("top", null);
        assertNull(reloaded.getComments("top"));
        assertFalse(reloaded.saveToString().contains("top comment"));
    }

    @Test
    void headerIsWrittenOnceAboveFirstKeyComments() throws IOException {
        File file = dir.resolve("h.yml").toFile();
        // Three load, set and save rounds check that the header read back from the file is not
        // stacked on top of the newly set one.
        for (int i = 0; i < 3; i++) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("key", "v");
            config.options().setHeader(List.of("My header"));
            config.save(file);
        }
        assertEquals("# My header\n\nkey: v", Files.readString(file.toPath()));
        assertTrue(YamlConfiguration.loadConfiguration(file).options().isHeaderWritten());

        YamlConfiguration fresh = new YamlConfiguration();
        fresh.set("key", "v");
        fresh.setComments("key", List.of("c"));
        fresh.options().setHeader(List.of("H"));
        // The flag starts false on a new configuration and turns true once saveToString has
        // written the header.
        assertFalse(fresh.options().isHeaderWritten());
        // The header comes first, then a blank line, then the first key's own comment lines.
        assertEquals("# H\n\n# c\nkey: v", fresh.saveToString());
        assertTrue(fresh.options().isHeaderWritten());
        assertEquals(List.of("H"), fresh.options().getHeader());
    }
}
