package one.pkg.config.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of a configuration that is kept in a file.
 * Values are held as nested maps and addressed by dotted paths such as {@code db.host};
 * defaults and comments are kept by their whole path.
 */
public abstract class FileConfiguration {
    /** The values as nested, insertion-ordered maps. */
    protected final Map<String, Object> data = new LinkedHashMap<>();
    /** Comment lines by dotted path. */
    protected final Map<String, List<String>> comments = new LinkedHashMap<>();
    /**
     * Defaults are keyed by the whole dotted path, not nested, so a lookup must use the exact same
     * path string.
     */
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    /**
     * Gets the options of this configuration.
     *
     * @return the options
     */
    public abstract @NotNull FileConfigurationOptions options();

    /**
     * Saves this configuration to a string.
     *
     * @return the saved text
     */
    public abstract @NotNull String saveToString();

    /**
     * Loads this configuration from a string.
     *
     * @param contents the text to load
     * @throws IOException if the text cannot be parsed
     */
    public abstract void loadFromString(@NotNull String contents) throws IOException;

    /**
     * Saves this configuration to a file in UTF-8, creating missing parent folders.
     *
     * @param file the file to save to
     * @throws IOException if the file cannot be written
     */
    public void save(@NotNull File file) throws IOException {
        // The absolute form matters because a bare name such as "c.yml" has no parent, yet its
        // folder may still need creating.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        // An existing file is overwritten with the new text.
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /**
     * Sets the value at a dotted path, creating missing sections; a null value removes the key.
     *
     * @param path the dotted path
     * @param value the value, or null to remove it
     */
    @SuppressWarnings("unchecked")
    public void set(@NotNull String path, @Nullable Object value) {
        // "db.host" splits into ["db", "host"]; all but the last key name sections.
        String[] keys = path.split("\\.");
        Map<String, Object> section = data;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            // When setting, a non-map value in the way is replaced by a new section and lost. When
            // removing, there is nothing below it to remove.
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    /**
     * Gets the value at a dotted path, else the default registered for it.
     *
     * @param path the dotted path
     * @return the value, the default or null
     */
    public @Nullable Object get(@NotNull String path) {
        // The registered default is used only when the data holds no non-null value.
        return get(path, defaults.get(path));
    }

    /**
     * Gets the value at a dotted path, else the given default.
     *
     * @param path the dotted path
     * @param defaultValue the value to give when the path holds none
     * @return the value or {@code defaultValue}
     */
    public @Nullable Object get(@NotNull String path, @Nullable Object defaultValue) {
        Object current = data;
        for (String key : path.split("\\.")) {
            // A scalar midway, as in "db.host.deeper" where db.host is "a", gives the default.
            if (!(current instanceof Map<?, ?> section)) {
                return defaultValue;
            }
            current = section.get(key);
        }
        // A stored null counts as missing.
        return current != null ? current : defaultValue;
    }

    /**
     * Checks whether the data holds a value at a dotted path; defaults do not count.
     *
     * @param path the dotted path
     * @return true if a value is set
     */
    public boolean contains(@NotNull String path) {
        // The null default keeps registered defaults out of this check.
        return get(path, null) != null;
    }

    /**
     * Gets a copy of the values.
     *
     * @param deep false for the top-level keys, true for every leaf value under its dotted path
     * @return the values
     */
    public @NotNull Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (deep) {
            flatten("", data, values);
        } else {
            // Shallow copy: nested sections here are the same maps held by this configuration.
            values.putAll(data);
        }
        return values;
    }

    private static void flatten(String prefix, Map<?, ?> section, Map<String, Object> values) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            // Nested keys are joined with dots; an empty section adds no entry.
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> child) {
                flatten(path + ".", child, values);
            } else {
                values.put(path, entry.getValue());
            }
        }
    }

    public boolean getBoolean(@NotNull String path) {
        // This and the other one-argument getters fall back to the registered default, while the
        // two-argument ones use only the default they are given.
        return get(path) instanceof Boolean value && value;
    }

    public boolean getBoolean(@NotNull String path, boolean defaultValue) {
        return get(path, null) instanceof Boolean value ? value : defaultValue;
    }

    public @Nullable String getString(@NotNull String path) {
        // Any value becomes text through toString, so 7 gives "7"; a missing value gives null.
        return Objects.toString(get(path), null);
    }

    public @NotNull String getString(@NotNull String path, @NotNull String defaultValue) {
        return Objects.toString(get(path, null), defaultValue);
    }

    public int getInt(@NotNull String path) {
        // Any Number is narrowed, so 1.5 gives 1 and a long outside the int range wraps; a string
        // "7" gives 0.
        return get(path) instanceof Number value ? value.intValue() : 0;
    }

    public int getInt(@NotNull String path, int defaultValue) {
        return get(path, null) instanceof Number value ? value.intValue() : defaultValue;
    }

    public float getFloat(@NotNull String path) {
        return get(path) instanceof Number value ? value.floatValue() : 0;
    }

    public float getFloat(@NotNull String path, float defaultValue) {
        return get(path, null) instanceof Number value ? value.floatValue() : defaultValue;
    }

    public double getDouble(@NotNull String path) {
        return get(path) instanceof Number value ? value.doubleValue() : 0;
    }

    public double getDouble(@NotNull String path, double defaultValue) {
        return get(path, null) instanceof Number value ? value.doubleValue() : defaultValue;
    }

    public long getLong(@NotNull String path) {
        return get(path) instanceof Number value ? value.longValue() : 0;
    }

    public long getLong(@NotNull String path, long defaultValue) {
        return get(path, null) instanceof Number value ? value.longValue() : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public @NotNull <T> List<T> getList(@NotNull String path) {
        // Element types are not checked, and the stored list itself is returned, so changes to it
        // change the data. The empty fallback is not stored.
        return get(path) instanceof List<?> value ? (List<T>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public @NotNull <T> List<T> getList(@NotNull String path, @NotNull List<T> defaultValue) {
        return get(path, null) instanceof List<?> value ? (List<T>) value : defaultValue;
    }

    /**
     * Registers a default value under its whole dotted path.
     *
     * @param path the dotted path
     * @param value the default value
     */
    public void addDefault(@NotNull String path, @Nullable Object value) {
        // Re-adding a path keeps its first position in the order.
        defaults.put(path, value);
    }

    public @Nullable Object getDefault(@NotNull String path) {
        return defaults.get(path);
    }

    /**
     * Gets a copy of the defaults, by whole path in the order they were added.
     *
     * @return the defaults
     */
    public @NotNull Map<String, Object> getDefaults() {
        return new LinkedHashMap<>(defaults);
    }

    /**
     * Sets the comment lines of a dotted path; null or an empty list removes them.
     *
     * @param path the dotted path
     * @param comments the comment lines
     */
    public void setComments(@NotNull String path, @Nullable List<String> comments) {
        if (comments == null || comments.isEmpty()) {
            this.comments.remove(path);
        } else {
            // The lines are copied, so later changes to the caller's list do not show.
            this.comments.put(path, new ArrayList<>(comments));
        }
    }

    public @Nullable List<String> getComments(@NotNull String path) {
        List<String> lines = comments.get(path);
        return lines != null ? new ArrayList<>(lines) : null;
    }

    public @NotNull Map<String, List<String>> getAllComments() {
        // Only the map is copied; the line lists are the stored ones.
        return new LinkedHashMap<>(comments);
    }

    /**
     * Options of a file configuration.
     */
    public abstract static class FileConfigurationOptions {
        private final FileConfiguration configuration;

        protected FileConfigurationOptions(@NotNull FileConfiguration configuration) {
            this.configuration = configuration;
        }

        public @NotNull FileConfiguration configuration() {
            return configuration;
        }

        public abstract @Nullable List<String> getHeader();

        public abstract @NotNull FileConfigurationOptions setHeader(@Nullable List<String> header);

        public abstract boolean isCopyDefaults();

        public abstract @NotNull FileConfigurationOptions copyDefaults(boolean value);
    }
}
