package Milavo.zcrys.glow;

import Milavo.zcrys.KD;
import Milavo.zcrys.KothWars;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Tracks which players this manager made glow and the KOTH each glow belongs to. Entries are keyed
 * by UUID, so they can be removed after the player goes offline.
 */
public class GlowManager {
    
    private final KothWars plugin;
    /**
     * Each player has only one KOTH here. A later applyGlow from another KOTH replaces the stored
     * name.
     */
    private final Map<UUID, String> playersWithGlow;
    
    public GlowManager(KothWars plugin) {
        this.plugin = plugin;
        this.playersWithGlow = new HashMap<>();
    }
    
    // Aplicar glow con soporte para múltiples KOTHs
    public void applyGlow(Player player, String kothName) {
        if (player == null || !player.isOnline()) return;
        
        KD koth = plugin.getKothManager().getKoth(kothName);
        // Nothing is applied or recorded unless the KOTH exists and has glow enabled.
        if (koth == null || !koth.isGlowEnabled()) return;
        
        // Aplicar efecto de resplandor
        player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false));
        
        // Registrar el KOTH asociado
        playersWithGlow.put(player.getUniqueId(), kothName);
    }
    
    // Remover glow
    public void removeGlow(Player player) {
        if (player == null) return;
        
        UUID playerUUID = player.getUniqueId();
        
        // Only glow this manager recorded is removed. An unregistered player keeps glowing from
        // any other source.
        if (playersWithGlow.containsKey(playerUUID)) {
            player.removePotionEffect(PotionEffectType.GLOWING);
            playersWithGlow.remove(playerUUID);
        }
    }
    
    // Remover glow por UUID
    public void removeGlow(UUID playerUUID) {
        Player player = Bukkit.getPlayer(playerUUID);
        // Effects can only be removed from an online player, so for offline players only the
        // registry entry is dropped.
        if (player != null && player.isOnline()) {
            removeGlow(player);
        } else {
            // Si el jugador no está online, solo remover del registro
            playersWithGlow.remove(playerUUID);
        }
    }
    
    // Verificar si un jugador tiene glow
    public boolean hasGlow(Player player) {
        // The player must not be null here, unlike in removeGlow.
        return playersWithGlow.containsKey(player.getUniqueId());
    }
    
    // Verificar si un jugador tiene glow de un KOTH específico
    public boolean hasGlow(Player player, String kothName) {
        String playerKoth = playersWithGlow.get(player.getUniqueId());
        return playerKoth != null && playerKoth.equalsIgnoreCase(kothName);
    }
    
    // Obtener el KOTH al que está asociado el glow de un jugador
    public String getGlowKoth(Player player) {
        return playersWithGlow.get(player.getUniqueId());
    }
    
    // Remover glow de todos los jugadores (para limpieza general)
    public void removeAllGlow() {
        // The loop runs over a copy because removeGlow deletes from the map while iterating.
        // Iterating the live map would throw ConcurrentModificationException.
        for (UUID playerUUID : new HashMap<>(playersWithGlow).keySet()) {
            removeGlow(playerUUID);
        }
    }
    
    // Remover glow de todos los jugadores de un KOTH específico (al finalizar)
    public void removeGlowForKoth(String kothName) {
        for (Map.Entry<UUID, String> entry : new HashMap<>(playersWithGlow).entrySet()) {
            // KOTH names are compared ignoring case, the same as in hasGlow(player, kothName).
            if (entry.getValue().equalsIgnoreCase(kothName)) {
                removeGlow(entry.getKey());
            }
        }
    }
    
    // Actualizar estado de glow basado en capturers actuales
    public void updateGlowStates() {
        // A copy again, since entries are removed inside the loop. Offline players are dropped
        // from the map without touching their effects.
        for (Map.Entry<UUID, String> entry : new HashMap<>(playersWithGlow).entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            String kothName = entry.getValue();
            
            if (player == null || !player.isOnline()) {
                playersWithGlow.remove(entry.getKey());
                continue;
            }
            
            KD koth = plugin.getKothManager().getKoth(kothName);
            // Glow is kept only while the player is the current capturer of an existing KOTH with
            // glow enabled.
            if (koth == null || !koth.isGlowEnabled() || 
                koth.getCurrentCapturer() == null || 
                !koth.getCurrentCapturer().equals(player.getUniqueId())) {
                
                // Remover glow si ya no es el capturer, el KOTH no existe o el glow está deshabilitado
                removeGlow(player);
            }
        }
    }
    
    // Obtener estadísticas de glow activo
    public int getActiveGlowCount() {
        return playersWithGlow.size();
    }
    
    // Obtener lista de jugadores con glow y sus KOTHs
    public Map<UUID, String> getPlayersWithGlow() {
        // Returns a copy, so changes made by callers do not affect tracking.
        return new HashMap<>(playersWithGlow);
    }
}
