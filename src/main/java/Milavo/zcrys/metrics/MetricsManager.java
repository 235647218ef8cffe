/*
 * Reports plugin usage to bStats: startMetrics creates the Metrics handle and registers seven
 * custom charts whose suppliers read the KOTH manager and config manager each time bStats collects
 * data. The metrics field is the only state; it stays null until construction succeeds and returns
 * to null after shutdown, which is what isEnabled reports. The count and summary helpers read live
 * KOTH data on every call and do not depend on metrics being started.
 */
package Milavo.zcrys.metrics;

import Milavo.zcrys.KD;
import Milavo.zcrys.KothWars;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import java.util.HashMap;
import java.util.Map;

public class MetricsManager {
    
    private final KothWars plugin;
    private Metrics metrics;
    
    // ID del proyecto en bStats
    private final int pluginId = 27432;
    
    public MetricsManager(KothWars plugin) {
        this.plugin = plugin;
    }
    
    // Inicializar métricas
    public void startMetrics() {
        try {
            // If this constructor throws, the catch below leaves metrics null, so no charts are
            // registered and isEnabled returns false.
            metrics = new Metrics(plugin, pluginId);
            
            // Añadir gráficos personalizados
            setupCustomCharts();
            
            plugin.getLogger().info("\u00a7a[bStats] Metrics initialized successfully");
            
        } catch (Exception e) {
            plugin.getLogger().warning("\u00a7c[bStats] Error initializing metrics: " + e.getMessage());
        }
    }
    
    private void setupCustomCharts() {
        // Guards direct calls; when reached from startMetrics the field is already set.
        if (metrics == null) return;
        
        // 1. Tipo de base de datos
        metrics.addCustomChart(new SimplePie("database_type", () -> {
            return plugin.getConfigManager().getDatabaseType();
        }));
        
        // 2. Cantidad total de KOTHs (gráfico de línea)
        metrics.addCustomChart(new SingleLineChart("total_koths", () -> {
            // The supplier runs at each bStats collection, so the value follows KOTHs added or
            // removed after startup.
            return plugin.getKothManager().getAllKoths().size();
        }));
        
        // 3. KOTHs activos vs inactivos
        metrics.addCustomChart(new AdvancedPie("koths_status", () -> {
            // Pie split of all KOTHs by isActive with inactive as the remainder, e.g. 5 KOTHs with
            // 2 active give Active=2 and Inactive=3; both counts are narrowed from long to int.
            Map<String, Integer> valueMap = new HashMap<>();
            Map<String, KD> koths = plugin.getKothManager().getAllKoths();
            
            long active = koths.values().stream().filter(KD::isActive).count();
            long inactive = koths.size() - active;
            
            valueMap.put("Active", (int) active);
            valueMap.put("Inactive", (int) inactive);
            
            return valueMap;
        }));
        
        // 4. Sistema de clanes habilitado
        metrics.addCustomChart(new SimplePie("clan_system_enabled", () -> {
            return plugin.getConfigManager().isClanSystemEnabled() ? "Enabled" : "Disabled";
        }));
        
        // 5. Modo de recompensas para clanes
        metrics.addCustomChart(new SimplePie("clan_reward_mode", () -> {
            return plugin.getConfigManager().getClanMode();
        }));
        
        // 6. BossBar habilitado
        metrics.addCustomChart(new SimplePie("bossbar_enabled", () -> {
            return plugin.getConfigManager().isBossBarEnabled() ? "Enabled" : "Disabled";
        }));
        
        // 7. Cantidad total de recompensas configuradas
        metrics.addCustomChart(new SingleLineChart("total_rewards", () -> {
            // Sums reward list sizes across all KOTHs, e.g. three KOTHs with 2, 0 and 4 rewards
            // report 6.
            int totalRewards = 0;
            for (KD koth : plugin.getKothManager().getAllKoths().values()) {
                totalRewards += koth.getRewards().size();
            }
            return totalRewards;
        }));
        
        plugin.getLogger().info("\u00a7a[bStats] Custom charts registered successfully");
    }
    
    // Verificar si las métricas están habilitadas
    public boolean isEnabled() {
        return metrics != null;
    }
    
    // Obtener instancia de Metrics
    public Metrics getMetrics() {
        return metrics;
    }
    
    // Cerrar métricas
    public void shutdown() {
        if (metrics != null) {
            metrics.shutdown();
            plugin.getLogger().info("\u00a7e[bStats] Metrics shutdown");
        }
        // Cleared even when already null, so isEnabled turns false and a second shutdown call
        // skips metrics.shutdown.
        metrics = null;
    }
    
    // Cantidad de KOTHs activos
    public int getActiveKothsCount() {
        return (int) plugin.getKothManager().getAllKoths().values().stream()
                .filter(KD::isActive).count();
    }
    
    // Total de capturas actuales
    public int getTotalCaptures() {
        // Sums getCurrentCaptures over every KOTH, active or not; with no KOTHs the result is 0.
        return plugin.getKothManager().getAllKoths().values().stream()
                .mapToInt(KD::getCurrentCaptures)
                .sum();
    }
    
    // Resumen de datos de métricas
    public Map<String, Object> getMetricsData() {
        // Builds a fresh map with mixed value types: strings for version and database type,
        // integers for the counts, booleans for the clan and boss bar flags, so callers must cast
        // per key.
        Map<String, Object> data = new HashMap<>();
        data.put("plugin_version", plugin.getDescription().getVersion());
        data.put("total_koths", plugin.getKothManager().getAllKoths().size());
        data.put("active_koths", getActiveKothsCount());
        data.put("total_captures", getTotalCaptures());
        data.put("database_type", plugin.getConfigManager().getDatabaseType());
        data.put("clan_system", plugin.getConfigManager().isClanSystemEnabled());
        data.put("bossbar_enabled", plugin.getConfigManager().isBossBarEnabled());
        
        return data;
    }
}
