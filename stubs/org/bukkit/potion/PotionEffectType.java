// Stand-in for the Bukkit API: the effect KothWars gives.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
