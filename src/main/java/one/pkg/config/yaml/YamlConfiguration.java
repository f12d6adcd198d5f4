package one.pkg.config.yaml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import one.pkg.config.core.FileConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Implementation of a YAML configuration file.
 * This class provides full functionality for YAML configuration management,
 * including comment preservation and header handling.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(YamlConfiguration.class);
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    /**
     * Loads a YAML configuration from a file.
     *
     * @param file the file to load from
     * @return the loaded configuration
     * @throws IOException if there is an error reading the file
     */
    public static YamlConfiguration loadConfiguration(@NotNull File file) throws IOException {
        YamlConfiguration config = new YamlConfiguration();

        // A missing file is not an error; callers get an empty configuration with no header or
        // comments.
        if (!file.exists()) {
            return config;
        }

        try {
            // Read file content for parsing and header detection
            String content = Files.readString(file.toPath());

            // Create and use YAML parser directly
            Yaml yaml = createYaml();
            // The safe constructor builds only plain maps, lists and scalars; an empty document
            // yields null, which leaves the configuration empty.
            Map<String, Object> loadedData = yaml.load(content);

            if (loadedData != null) {
                config.data.putAll(loadedData);
            }

            // Process header and comments
            List<String> lines = Arrays.asList(content.split("\n"));
            boolean hasHeader = config.detectHeader(lines);

            if (hasHeader) {
                config.options().setHeaderWritten(true);
            }

            // Load comments
            config.loadCommentsFromFile(file.toPath());

            return config;
        } catch (IOException e) {
            LOGGER.error("Failed to load configuration from file: {}", file.getAbsolutePath(), e);
            // Rethrown after logging, so a caller that also logs will record the failure twice.
            throw e;
        }
    }

    /**
     * Never throws for I/O; any read failure yields a fresh empty configuration.
     */
    public static YamlConfiguration loadConfigurationSafe(@NotNull File file) {
        try {
            return loadConfiguration(file);
        } catch (IOException e) {
            LOGGER.error("Failed to load configuration from file: {}", file.getAbsolutePath(), e);
            return new YamlConfiguration();
        }
    }

    /**
     * Creates a Yaml parser with custom settings.
     */
    private static Yaml createYaml() {
        // The same settings are used for loading and dumping, so a saved file is re-read with
        // identical indent and block style.
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndent(2);

        return new Yaml(
                new SafeConstructor(new LoaderOptions()),
                new Representer(options),
                options);
    }

    private void loadCommentsFromFile(Path filePath) {
        try {
            List<String> lines = Files.readAllLines(filePath);
            CommentParser parser = new CommentParser();
            Map<String, List<String>> parsedComments = parser.parseComments(lines);
            comments.putAll(parsedComments);
        } catch (IOException e) {
            LOGGER.error("Failed to load comments: {}", filePath, e);
        }
    }

    @Override
    public @NotNull YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public @NotNull String saveToString() {
        // The data is dumped first and the header and comments are laid over the dumped text, so
        // comments survive only for keys whose path still matches.
        String yamlContent = createYaml().dump(data);
        YamlWriter writer = new YamlWriter(options, comments);
        return writer.writeWithComments(yamlContent);
    }

    @Override
    public void loadFromString(@NotNull String contents) throws IOException {
        Objects.requireNonNull(contents, "Contents cannot be null");
        // Existing values are cleared but stored comments are not, so new comments are merged over
        // old ones with the same path.
        data.clear();

        try {
            // Parse YAML directly
            Map<String, Object> loadedData = createYaml().load(contents);

            if (loadedData != null) {
                data.putAll(loadedData);
            }

            // Process header and comments
            List<String> lines = Arrays.asList(contents.split("\n"));
            boolean hasHeader = detectHeader(lines);

            if (hasHeader) {
                options.setHeaderWritten(true);
            }

            // Parse and store comments
            CommentParser parser = new CommentParser();
            Map<String, List<String>> parsedComments = parser.parseComments(lines);
            comments.putAll(parsedComments);
        } catch (Exception e) {
            throw new IOException("Failed to load YAML configuration", e);
        }
    }

    /**
     * Detects if the content has a header by scanning for leading comment lines.
     */
    private boolean detectHeader(List<String> lines) {
        boolean foundComment = false;

        for (String line : lines) {
            String trimmed = line.trim();

            // Skip empty lines at the beginning
            if (trimmed.isEmpty()) {
                continue;
            }

            // Check for comments
            if (trimmed.startsWith("#")) {
                foundComment = true;
            } else {
                // Found first non-empty, non-comment line
                break;
            }
        }

        return foundComment;
    }

    // Comment handling methods

    @Override
    public void setComments(@NotNull String path, @Nullable List<String> comments) {
        super.setComments(path, comments);
    }

    @Override
    public @Nullable List<String> getComments(@NotNull String path) {
        return super.getComments(path);
    }

    @Override
    public @NotNull Map<String, List<String>> getAllComments() {
        return super.getAllComments();
    }

    /**
     * Adds a default value to this configuration.
     *
     * @param path the path for the default value
     * @param value the default value
     */
    @Override
    public void addDefault(@NotNull String path, @Nullable Object value) {
        Objects.requireNonNull(path, "Path cannot be null");
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Path cannot be empty");
        }
        // A null default is ignored rather than stored, so it never replaces an existing default.
        if (value != null) {
            super.addDefault(path, value);
        }
    }

    @Override
    public @Nullable Object getDefault(@NotNull String path) {
        return super.getDefault(path);
    }

    @Override
    public @NotNull Map<String, Object> getDefaults() {
        return super.getDefaults();
    }

    @Override
    public boolean contains(@NotNull String path) {
        return super.contains(path);
    }

    @Override
    public @Nullable Object get(@NotNull String path) {
        return super.get(path);
    }

    @Override
    public @Nullable Object get(@NotNull String path, @Nullable Object defaultValue) {
        return super.get(path, defaultValue);
    }

    @Override
    public void set(@NotNull String path, @Nullable Object value) {
        super.set(path, value);
    }

    @Override
    public @NotNull Map<String, Object> getValues(boolean deep) {
        return super.getValues(deep);
    }

    @Override
    public boolean getBoolean(@NotNull String path) {
        return super.getBoolean(path);
    }

    @Override
    public boolean getBoolean(@NotNull String path, boolean defaultValue) {
        return super.getBoolean(path, defaultValue);
    }

    @Override
    public @Nullable String getString(@NotNull String path) {
        return super.getString(path);
    }

    @Override
    public @NotNull String getString(@NotNull String path, @NotNull String defaultValue) {
        return super.getString(path, defaultValue);
    }

    @Override
    public int getInt(@NotNull String path) {
        return super.getInt(path);
    }

    @Override
    public int getInt(@NotNull String path, int defaultValue) {
        return super.getInt(path, defaultValue);
    }

    @Override
    public float getFloat(@NotNull String path) {
        return super.getFloat(path);
    }

    @Override
    public float getFloat(@NotNull String path, float defaultValue) {
        return super.getFloat(path, defaultValue);
    }

    @Override
    public double getDouble(@NotNull String path) {
        return super.getDouble(path);
    }

    @Override
    public double getDouble(@NotNull String path, double defaultValue) {
        return super.getDouble(path, defaultValue);
    }

    @Override
    public long getLong(@NotNull String path) {
        return super.getLong(path);
    }

    @Override
    public long getLong(@NotNull String path, long defaultValue) {
        return super.getLong(path, defaultValue);
    }

    @Override
    public @NotNull <T> List<T> getList(@NotNull String path) {
        return super.getList(path);
    }

    @Override
    public @NotNull <T> List<T> getList(@NotNull String path, @NotNull List<T> defaultValue) {
        return super.getList(path, defaultValue);
    }

    @Override
    public void save(@NotNull File file) throws IOException {
        super.save(file);
    }

    /**
     * Helper class for parsing comments from YAML files.
     */
    private static class CommentParser {
        public Map<String, List<String>> parseComments(List<String> lines) {
            Map<String, List<String>> result = new HashMap<>();
            List<String> currentComments = new ArrayList<>();
            String currentPath = null;
            int currentIndent = 0;
            Map<Integer, String> indentPathMap = new HashMap<>();

            for (String line : lines) {
                String trimmed = line.trim();

                // Every comment line, including header lines, is collected and attached to the
                // next key line that follows it.
                if (trimmed.startsWith("#")) {
                    currentComments.add(trimmed.substring(1).trim());
                } else if (!trimmed.isEmpty() && trimmed.contains(":")) {
                    int colonIndex = trimmed.indexOf(':');
                    String key = trimmed.substring(0, colonIndex).trim();

                    // The parent path of a key is taken from its indentation
                    int indentLevel = line.indexOf(trimmed);
                    if (indentLevel > currentIndent) {
                        indentPathMap.put(indentLevel, currentPath);
                    } else {
                        currentPath = indentPathMap.get(indentLevel);
                    }
                    currentIndent = indentLevel;

                    if (!currentComments.isEmpty()) {
                        // The comments are copied before clearing so the stored list is
                        // independent of the working buffer.
                        String path = currentPath != null ? currentPath + "." + key : key;
                        result.put(path, new ArrayList<>(currentComments));
                        currentComments.clear();
                    }

                    // Update path for nested structures
                    String afterColon = trimmed.substring(colonIndex + 1).trim();
                    // A key with nothing after its colon is taken as a parent, so following keys
                    // that are indented deeper are recorded under it.
                    if (afterColon.isEmpty()) {
                        currentPath = currentPath != null ? currentPath + "." + key : key;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Helper record for writing YAML with comments.
     */
    private record YamlWriter(YamlConfigurationOptions options, Map<String, List<String>> comments) {
            public String writeWithComments(String yamlContent) {
                List<String> lines = Arrays.asList(yamlContent.split("\n"));
                List<String> result = new ArrayList<>();

                // Process YAML content line by line maintaining comments
                processLinesWithComments(lines, result);

                // Handle header last, so a copy of it that loading attached to the first key's
                // comments is found in the body and removed
                addHeader(result);

                return String.join("\n", result);
            }

            private void addHeader(List<String> result) {
                List<String> header = options.getHeader();
                if (header == null || header.isEmpty()) {
                    return;
                }

                // Format header with # prefix
                List<String> formattedHeader = header.stream()
                        .map(line -> "# " + line)
                        .collect(Collectors.toList());

                // Remove any duplicate headers that might exist
                removeExistingHeaders(result, formattedHeader);

                // Add empty line after header
                List<String> headerWithEmptyLine = new ArrayList<>(formattedHeader);
                headerWithEmptyLine.add("");

                // Mark header as written since we're adding it
                options.setHeaderWritten(true);

                // The header stands at the top, above any comments of the first key
                result.addAll(0, headerWithEmptyLine);
            }

            /**
             * Rewrites the given list in place, so the caller's list is what changes; an empty
             * list or empty header leaves it untouched.
             */
            private void removeExistingHeaders(List<String> lines, List<String> headerLines) {
                if (lines.isEmpty() || headerLines.isEmpty()) {
                    return;
                }

                List<String> newLines = new ArrayList<>(lines.size());
                int i = 0;

                // Skip and remove any duplicate headers
                while (i <= lines.size() - headerLines.size()) {
                    boolean matchesHeader = true;
                    for (int j = 0; j < headerLines.size(); j++) {
                        if (!lines.get(i + j).equals(headerLines.get(j))) {
                            matchesHeader = false;
                            break;
                        }
                    }

                    if (matchesHeader) {
                        // On a match the whole header block plus one following blank line is
                        // dropped and matching resumes right after it, so repeated copies are all
                        // removed; lines before a possible match are copied one at a time.
                        i += headerLines.size();
                        // Skip empty line after header
                        if (i < lines.size() && lines.get(i).trim().isEmpty()) {
                            i++;
                        }
                    } else {
                        newLines.add(lines.get(i));
                        i++;
                    }
                }

                // Add remaining lines
                while (i < lines.size()) {
                    newLines.add(lines.get(i));
                    i++;
                }

                // Replace original list contents
                lines.clear();
                lines.addAll(newLines);
            }

            private void processLinesWithComments(List<String> lines, List<String> result) {
                // Works on a copy so the stored comment map is never changed while writing.
                Map<String, List<String>> pendingComments = new HashMap<>(comments);
                String currentPath = null;
                int currentIndent = 0;
                Map<Integer, String> indentPathMap = new HashMap<>();

                for (String line : lines) {
                    // Keep empty lines as they are
                    String trimmed = line.trim();
                    if (trimmed.isEmpty()) {
                        result.add(line);
                        continue;
                    }

                    // Get line indentation
                    String indent = getIndentation(line);
                    int indentLevel = indent.length();

                    // Process key and path
                    String key = extractKeyFromLine(line);
                    // Lines without a colon, such as plain list items, are copied unchanged and do
                    // not move the path or indent tracking.
                    if (key == null) {
                        result.add(line);
                        continue;
                    }

                    // Handle path and indentation
                    if (indentLevel > currentIndent) {
                        // Going deeper
                        indentPathMap.put(indentLevel, currentPath);
                    } else {
                        // Same level or going back up
                        currentPath = indentPathMap.get(indentLevel);
                    }
                    currentIndent = indentLevel;

                    // Calculate full path
                    String fullPath;
                    if (currentPath != null) {
                        fullPath = currentPath + "." + key;
                    } else {
                        fullPath = key;
                    }

                    // Update path for potential child elements
                    if (trimmed.endsWith(":") || (trimmed.contains(":") &&
                            trimmed.substring(trimmed.indexOf(":") + 1).trim().isEmpty())) {
                        currentPath = fullPath;
                    }

                    // Add comments before line if they exist
                    if (pendingComments.containsKey(fullPath)) {
                        List<String> lineComments = pendingComments.get(fullPath);
                        lineComments.stream()
                                .map(comment -> indent + "# " + comment)
                                .forEach(result::add);
                    }

                    // Add line (with any inline comments)
                    result.add(line);
                }
            }

            private String extractKeyFromLine(String line) {
                int colonIndex = line.indexOf(':');
                if (colonIndex == -1) {
                    return null;
                }

                // Extract key between indentation and colon
                int start = 0;
                // Any character at or below space counts as leading or trailing blank around the
                // key.
                while (start < colonIndex && line.charAt(start) <= ' ') {
                    start++;
                }
                int end = colonIndex;
                while (end > start && line.charAt(end - 1) <= ' ') {
                    end--;
                }

                // Returns an empty key when nothing but blanks precedes the colon, for example a
                // line of just ":".
                return start == end ? "" : line.substring(start, end);
            }

            private String getIndentation(String line) {
                int indent = 0;
                while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) {
                    indent++;
                }
                return line.substring(0, indent);
            }
        }

    /**
     * Implementation of YAML configuration options.
     */
    public class YamlConfigurationOptions extends FileConfigurationOptions {
        private List<String> header;
        private boolean copyDefaults = false;
        private boolean headerWritten = false;

        YamlConfigurationOptions(YamlConfiguration configuration) {
            super(configuration);
        }

        /**
         * Checks if the header has been written to the file.
         *
         * @return true if header has been written
         */
        public boolean isHeaderWritten() {
            return headerWritten;
        }

        /**
         * Sets whether the header has been written.
         *
         * @param headerWritten whether to mark header as written
         * @return this instance for chaining
         */
        public YamlConfigurationOptions setHeaderWritten(boolean headerWritten) {
            this.headerWritten = headerWritten;
            return this;
        }

        @Override
        public @Nullable List<String> getHeader() {
            // Copies on both read and write so callers cannot change the stored header through the
            // list they passed or received.
            return header != null ? new ArrayList<>(header) : null;
        }

        @Override
        public @NotNull YamlConfigurationOptions setHeader(@Nullable List<String> header) {
            this.header = header != null ? new ArrayList<>(header) : null;
            return this;
        }

        /**
         * Checks if defaults should be copied to the configuration.
         *
         * @return true if defaults should be copied
         */
        @Override
        public boolean isCopyDefaults() {
            return copyDefaults;
        }

        /**
         * Sets whether defaults should be copied to the configuration.
         *
         * @param value whether to copy defaults
         * @return this instance for chaining
         */
        @Override
        public @NotNull YamlConfigurationOptions copyDefaults(boolean value) {
            this.copyDefaults = value;
            // Turning the option on copies every default whose path is not yet present; existing
            // values are kept, and turning it off removes nothing.
            if (value) {
                // Copy defaults immediately if enabled
                YamlConfiguration config = configuration();
                Map<String, Object> defaults = config.getDefaults();
                for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                    if (!config.contains(entry.getKey())) {
                        config.set(entry.getKey(), entry.getValue());
                    }
                }
            }
            return this;
        }

        @Override
        public @NotNull YamlConfiguration configuration() {
            return YamlConfiguration.this;
        }
    }
}
