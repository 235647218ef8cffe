// Stand-in for the Bukkit API: each event type's list of registered listener methods.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public void register(Plugin plugin, Consumer<Event> handler) {
        handlers.add(new Registration(plugin, handler));
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(r -> r.plugin == plugin);
    }

    /**
     * Handlers run in registration order. Bukkit orders them by EventPriority and skips cancelled
     * events for ignoreCancelled handlers.
     */
    public void call(Event event) {
        for (Registration registration : handlers) {
            registration.handler.accept(event);
        }
    }

    private static final class Registration {
        final Plugin plugin;
        final Consumer<Event> handler;

        Registration(Plugin plugin, Consumer<Event> handler) {
            this.plugin = plugin;
            this.handler = handler;
        }
    }
}
