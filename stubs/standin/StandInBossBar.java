// Stand-in server: a boss bar shown to the players added to it.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private String title;
    private BarColor color;
    private final BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    @Override
    public String getTitle() { return title; }

    @Override
    public void setTitle(String title) { this.title = title; }

    @Override
    public BarColor getColor() { return color; }

    @Override
    public void setColor(BarColor color) { this.color = color; }

    @Override
    public BarStyle getStyle() { return style; }

    @Override
    public double getProgress() { return progress; }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            // Adding only records the player; on a real server the bar is sent to that player's
            // client and redrawn on each change.
            players.add(player);
        }
    }

    @Override
    public void removePlayer(Player player) { players.remove(player); }

    @Override
    public void removeAll() { players.clear(); }

    @Override
    public List<Player> getPlayers() { return new ArrayList<>(players); }

    @Override
    public boolean isVisible() { return visible; }

    @Override
    public void setVisible(boolean visible) { this.visible = visible; }
}
