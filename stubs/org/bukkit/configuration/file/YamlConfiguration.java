// Stand-in for the Bukkit API: a configuration read from and written to YAML with SnakeYAML.
// ConfigurationSerializable values are written as maps tagged with "==" and read back as objects.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @Override
    public YamlConfigurationOptions options() { return options; }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = getValues();
        if (options().copyDefaults() && getDefaultsSection() != null) {
            mergeMissing(values, getDefaultsSection().getValues());
        }
        StringBuilder out = new StringBuilder();
        if (options().header() != null) {
            for (String line : options().header().split("\n")) {
                out.append("# ").append(line).append('\n');
            }
        }
        if (!values.isEmpty()) {
            out.append(yaml().dump(toPlain(values)));
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static void mergeMissing(Map<String, Object> target, Map<String, Object> defaults) {
        defaults.forEach((k, v) -> {
            if (!target.containsKey(k)) {
                target.put(k, v);
            } else if (target.get(k) instanceof Map && v instanceof Map) {
                mergeMissing((Map<String, Object>) target.get(k), (Map<String, Object>) v);
            }
        });
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSerializable) {
            Map<String, Object> tagged = new LinkedHashMap<>();
            tagged.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(((ConfigurationSerializable) value).getClass()));
            tagged.putAll(((ConfigurationSerializable) value).serialize());
            return toPlain(tagged);
        } else if (value instanceof Map) {
            Map<String, Object> plain = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> plain.put(String.valueOf(k), toPlain(v)));
            return plain;
        } else if (value instanceof List) {
            List<Object> plain = new ArrayList<>();
            ((List<?>) value).forEach(v -> plain.add(toPlain(v)));
            return plain;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object fromPlain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), fromPlain(v)));
            return map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                    ? ConfigurationSerialization.deserializeObject(map) : map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(v -> list.add(fromPlain(v)));
            return list;
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) {
        // A YAML syntax error escapes here as SnakeYAML's runtime exception, and a top level that
        // is not a map leaves the configuration empty; Bukkit throws InvalidConfigurationException
        // for both. Header comments are not read back into options().header().
        Object loaded = yaml().load(contents);
        map.clear();
        if (loaded instanceof Map) {
            ((Map<String, Object>) fromPlain(loaded)).forEach(this::set);
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) {
                config.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            // Unlike Bukkit, which logs through its logger, this stub also swallows any
            // RuntimeException and stays silent when no server is set, returning the configuration
            // as far as it loaded.
            if (Bukkit.getServer() != null) {
                Bukkit.getConsoleSender().sendMessage("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            config.loadFromString(text.toString());
        } catch (IOException e) {
            // Bukkit logs a failed read and returns the configuration; this stub throws instead.
            throw new IllegalArgumentException("Cannot load configuration from stream", e);
        }
        return config;
    }
}
