// Stand-in for the Bukkit API: turns ConfigurationSerializable values into maps tagged with
// the "==" key and back, through each class's static deserialize(Map).
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

import standin.StandInItemMeta;

public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new LinkedHashMap<>();

    static {
        aliases.put("org.bukkit.inventory.ItemStack", ItemStack.class);
        aliases.put("ItemMeta", StandInItemMeta.class);
    }

    private ConfigurationSerialization() {
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : aliases.entrySet()) {
            if (entry.getValue().isAssignableFrom(clazz)) {
                return entry.getKey();
            }
        }
        return clazz.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        }
        try {
            Class<?> clazz = aliases.containsKey(alias.toString()) ? aliases.get(alias.toString()) : Class.forName(alias.toString());
            // Only a static deserialize(Map) is tried. Bukkit also accepts valueOf(Map) or a Map
            // constructor, and it logs and returns null when the call fails rather than throwing.
            Method method = clazz.getMethod("deserialize", Map.class);
            return (ConfigurationSerializable) method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + alias, e);
        }
    }
}
