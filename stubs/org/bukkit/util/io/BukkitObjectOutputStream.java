// Stand-in for the Bukkit API: Java serialization that writes ConfigurationSerializable values
// as their tagged maps.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (!(obj instanceof Serializable) && obj instanceof ConfigurationSerializable) {
            HashMap<String, Object> map = new HashMap<>(((ConfigurationSerializable) obj).serialize());
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(((ConfigurationSerializable) obj).getClass()));
            return new Wrapper(map);
        }
        return super.replaceObject(obj);
    }

    /**
     * Bukkit wraps these maps in its own org.bukkit.util.io.Wrapper class instead, so streams
     * written here name a different class than Bukkit's do.
     */
    static final class Wrapper implements Serializable {
        private static final long serialVersionUID = 1L;
        final HashMap<String, Object> map;

        Wrapper(HashMap<String, Object> map) {
            this.map = map;
        }
    }
}
