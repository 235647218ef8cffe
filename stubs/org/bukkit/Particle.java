// Stand-in for the Bukkit API: the particles KothWars shows.
package org.bukkit;

public enum Particle {
    CLOUD, END_ROD, FLAME, REDSTONE, VILLAGER_HAPPY;

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * Accepts a null colour; Bukkit throws IllegalArgumentException.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }

        public float getSize() { return size; }
    }
}
