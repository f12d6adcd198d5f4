/*
 * Reads the YAML file named on the command line and prints four values with fallbacks. It then
 * sets a value, a default, a comment and a header, writes the file back and prints the saved text.
 */
import java.io.File;
import java.util.List;

import one.pkg.config.yaml.YamlConfiguration;

/**
 * Loads the YAML file named in the first argument, changes it and saves it back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        // The two-argument getters skip registered defaults and return the given fallback when the
        // path holds no suitable value.
        System.out.println("db.host = " + config.getString("db.host", "localhost"));
        System.out.println("db.port = " + config.getInt("db.port", 5432));
        System.out.println("debug   = " + config.getBoolean("debug"));
        System.out.println("users   = " + config.getList("users"));

        config.set("app.name", "example");
        config.addDefault("app.timeout", 30);
        config.options().copyDefaults(true);
        config.setComments("app.name", List.of("Set by the example"));
        config.options().setHeader(List.of("Example configuration"));
        config.save(file);

        System.out.println("--- saved " + file + ":");
        System.out.println(config.saveToString());
    }
}
