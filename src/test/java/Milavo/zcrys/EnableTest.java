/*
 * Starts the plugin on the test server and checks what enabling leaves behind: config, messages
 * and SQLite files, log lines for the database, Vault and shutdown, and the bStats setup. The
 * bStats charts are read by reflection from private fields of Metrics, MetricsBase and
 * CustomChart, then indexed by chart id.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bstats.MetricsBase;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.CustomChart;
import org.junit.jupiter.api.Test;

import Milavo.zcrys.metrics.MetricsManager;

class EnableTest extends ServerTest {

    @Test
    void enablesFromPluginYmlAndDisablesWithBanner() {
        start();
        File data = new File(dir.toFile(), "plugins/KothWars");
        assertTrue(plugin.isEnabled());
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "messages.yml").isFile());
        assertTrue(new File(data, "kothwars.db").isFile());
        assertTrue(server.printed("Database SQLite connected successfully!"));

        server.handle("koth list");
        // A fresh data folder holds no zones, so list prints the empty message.
        assertTrue(server.printed("No KOTHs have been created yet."));

        server.stop();
        assertFalse(plugin.isEnabled());
        assertTrue(server.printed("Disabled gracefully."));
    }

    @Test
    void hooksVaultAndStartsBStatsWithTheCharts() throws Exception {
        start();
        assertTrue(server.printed("[Vault] Economy set up successfully."));
        assertTrue(new File(dir.toFile(), "plugins/bStats/config.yml").isFile());

        // Chain of private fields: metricsManager in KothWars, metricsBase in Metrics,
        // customCharts in MetricsBase; renaming any of them breaks these lookups.
        Metrics metrics = ((MetricsManager) field(KothWars.class, plugin, "metricsManager")).getMetrics();
        @SuppressWarnings("unchecked")
        Set<CustomChart> charts = (Set<CustomChart>) field(MetricsBase.class, field(Metrics.class, metrics, "metricsBase"), "customCharts");
        Map<String, CustomChart> byId = new HashMap<>();
        for (CustomChart chart : charts) {
            byId.put((String) field(CustomChart.class, chart, "chartId"), chart);
        }
        // Exactly these seven chart ids, with none missing or extra.
        assertEquals(Set.of("database_type", "total_koths", "koths_status", "clan_system_enabled",
                "clan_reward_mode", "bossbar_enabled", "total_rewards"), byId.keySet());
        // Each chart's request JSON is built with a no-op error logger and logging on; the
        // defaults must report sqlite and individual.
        assertTrue(byId.get("database_type").getRequestJsonObject((m, e) -> { }, true).toString().contains("\"value\":\"sqlite\""));
        assertTrue(byId.get("clan_reward_mode").getRequestJsonObject((m, e) -> { }, true).toString().contains("\"value\":\"individual\""));
    }

    /**
     * Reads a field declared on the exact class given, not an inherited one, after lifting access
     * checks; an absent name throws.
     */
    static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
