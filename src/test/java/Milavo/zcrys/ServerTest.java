package Milavo.zcrys;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder, with KothWars enabled from its plugin.yml.
 */
abstract class ServerTest {
    @TempDir
    Path dir;
    StandInServer server;
    KothWars plugin;

    StandInServer start() {
        if (System.getProperty("kothwars.modrinth.api") == null) {
            // The update check on join must never reach the real Modrinth: a closed loopback port.
            System.setProperty("kothwars.modrinth.api", "http://127.0.0.1:1/v2");
        }
        server = new StandInServer(dir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        server.start();
        plugin = (KothWars) server.getPlugin("KothWars");
        return server;
    }

    void restart() {
        server.stop();
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null && plugin.isEnabled()) {
            server.stop();
        }
    }

    /** Writes a config.yml value before the server starts, as an owner would. */
    void config(String path, Object value) throws IOException {
        File file = new File(dir.toFile(), "plugins/KothWars/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
    }

    StandInPlayer admin(String name) {
        server.handle("join " + name);
        server.handle("op " + name);
        return server.player(name);
    }

    /** The whole creation flow: menu, name in chat, wand corners, confirm. */
    void createKoth(String admin, String name, String corner1, String corner2) {
        server.handle("say " + admin + " /koth");
        server.handle("click " + admin + " 11");
        server.handle("say " + admin + " " + name);
        server.handle("left " + admin + " " + corner1);
        server.handle("right " + admin + " " + corner2);
        server.handle("say " + admin + " confirm");
    }

    boolean received(StandInPlayer player, String text) {
        return player.getMessages().stream().anyMatch(m -> m.contains(text));
    }
}
