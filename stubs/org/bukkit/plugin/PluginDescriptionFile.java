// Stand-in for the Bukkit API: what plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e.getMessage());
        }
        // Only presence is checked. Bukkit also rejects names with characters other than letters,
        // digits, spaces, underscores, dots and dashes, turns spaces into underscores, and refuses
        // main classes under org.bukkit.
        if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new InvalidDescriptionException("name, version and main are required");
        }
        this.name = map.get("name").toString();
        this.version = map.get("version").toString();
        this.main = map.get("main").toString();
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        if (map.get("authors") instanceof List) {
            ((List<Object>) map.get("authors")).forEach(a -> authors.add(String.valueOf(a)));
        }
        if (map.get("commands") instanceof Map) {
            ((Map<String, Object>) map.get("commands")).forEach((k, v) ->
                    commands.put(k, v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        if (map.get("permissions") instanceof Map) {
            ((Map<String, Object>) map.get("permissions")).forEach((k, v) ->
                    permissions.put(k, v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public List<String> getAuthors() { return Collections.unmodifiableList(authors); }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** Declared permissions with their properties (default: op, true, false, not op). */
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }
}
