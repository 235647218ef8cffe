/*
 * Stores KOTH zones and their reward items in a relational database over one JDBC connection,
 * using SQLite or MySQL as chosen in config. initialize must run first: it opens the connection,
 * then creates the koths and koth_rewards tables if they are absent, and the other database
 * methods use that connection and the useMySQL flag to pick dialect-specific SQL. Saving writes
 * the zone row and then replaces its reward rows, while loading reads each zone row and then its
 * rewards in a second query. Per-player capture counts and last-capture times are packed into text
 * columns, and items are kept as Base64 of Bukkit object serialization. SQL errors are logged, not
 * thrown to callers.
 */
package Milavo.zcrys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class DB {
    
    private final KothWars plugin;
    /**
     * One connection shared by all queries; it is null until initialize opens it, and stays null
     * if opening fails, since initialize only logs the error.
     */
    private Connection connection;
    /**
     * Set in initialize; it picks the MySQL or SQLite SQL text in createTables, saveKoth and
     * updateKoth.
     */
    private boolean useMySQL;
    
    public DB(KothWars plugin) {
        this.plugin = plugin;
    }
    
    public void initialize() {
        CM configManager = plugin.getConfigManager();
        // Only the value "mysql", in any letter case, selects MySQL; a missing key or any other
        // value falls back to SQLite.
        this.useMySQL = configManager.getConfig().getString("database.type", "sqlite").equalsIgnoreCase("mysql");
        
        try {
            if (useMySQL) {
                setupMySQL();
            } else {
                setupSQLite();
            }
            // Tables are created only once a connection has opened; if setup throws, createTables
            // is skipped.
            createTables();
        } catch (SQLException e) {
            // The exception is not rethrown, so callers go on with a null or partly set up
            // connection.
            plugin.getLogger().severe("Database connection error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void setupSQLite() throws SQLException {
        String dbPath = plugin.getDataFolder().getAbsolutePath() + "/kothwars.db";
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        // SQLite applies foreign keys, and so koth_rewards' ON DELETE CASCADE, only when asked to.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
        }
    }
    
    private void setupMySQL() throws SQLException {
        CM config = plugin.getConfigManager();
        String host = config.getConfig().getString("database.mysql.host", "localhost");
        int port = config.getConfig().getInt("database.mysql.port", 3306);
        String database = config.getConfig().getString("database.mysql.database", "kothwars");
        String username = config.getConfig().getString("database.mysql.username", "root");
        String password = config.getConfig().getString("database.mysql.password", "");
        boolean ssl = config.getConfig().getBoolean("database.mysql.ssl", false);
        
        // Built from config values with defaults such as localhost, 3306 and kothwars; useSSL
        // takes the ssl flag as true or false, and serverTimezone=UTC makes the driver treat
        // server times as UTC.
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + ssl + "&serverTimezone=UTC";
        connection = DriverManager.getConnection(url, username, password);
    }
    
    private void createTables() throws SQLException {
        // Both dialects define the same columns; name is UNIQUE because saveKoth upserts by it and
        // koth_rewards references it. MySQL also refreshes updated_at on each row change through
        // ON UPDATE, which the SQLite text has no counterpart for.
        String kothTable = useMySQL ? 
            "CREATE TABLE IF NOT EXISTS koths (" +
            "id INT AUTO_INCREMENT PRIMARY KEY," +
            "name VARCHAR(32) UNIQUE NOT NULL," +
            "world_name VARCHAR(64) NOT NULL," +
            "min_x INT NOT NULL," +
            "min_y INT NOT NULL," +
            "min_z INT NOT NULL," +
            "max_x INT NOT NULL," +
            "max_y INT NOT NULL," +
            "max_z INT NOT NULL," +
            "capture_time INT NOT NULL DEFAULT 120," +
            "player_captures LONGTEXT," +
            "last_capture_times LONGTEXT," +
            "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP" +
            ")" :
            "CREATE TABLE IF NOT EXISTS koths (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name TEXT UNIQUE NOT NULL," +
            "world_name TEXT NOT NULL," +
            "min_x INTEGER NOT NULL," +
            "min_y INTEGER NOT NULL," +
            "min_z INTEGER NOT NULL," +
            "max_x INTEGER NOT NULL," +
            "max_y INTEGER NOT NULL," +
            "max_z INTEGER NOT NULL," +
            "capture_time INTEGER NOT NULL DEFAULT 120," +
            "player_captures TEXT," +
            "last_capture_times TEXT," +
            "created_at DATETIME DEFAULT CURRENT_TIMESTAMP," +
            "updated_at DATETIME DEFAULT CURRENT_TIMESTAMP" +
            ")";
            
        // Each reward row is keyed by zone name and slot index; the unique pair keeps two items
        // out of one slot, and ON DELETE CASCADE removes a zone's rewards when its koths row is
        // deleted.
        String rewardsTable = useMySQL ? 
            "CREATE TABLE IF NOT EXISTS koth_rewards (" +
            "id INT AUTO_INCREMENT PRIMARY KEY," +
            "koth_name VARCHAR(32) NOT NULL," +
            "slot_position INT NOT NULL," +
            "item_data LONGTEXT NOT NULL," +
            "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "FOREIGN KEY (koth_name) REFERENCES koths(name) ON DELETE CASCADE," +
            "UNIQUE KEY unique_koth_slot (koth_name, slot_position)" +
            ")" :
            "CREATE TABLE IF NOT EXISTS koth_rewards (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "koth_name TEXT NOT NULL," +
            "slot_position INTEGER NOT NULL," +
            "item_data TEXT NOT NULL," +
            "created_at DATETIME DEFAULT CURRENT_TIMESTAMP," +
            "FOREIGN KEY (koth_name) REFERENCES koths(name) ON DELETE CASCADE," +
            "UNIQUE (koth_name, slot_position)" +
            ")";
        
        // koths is created before koth_rewards because the latter's foreign key refers to
        // koths(name).
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(kothTable);
            stmt.executeUpdate(rewardsTable);
        }
    }
    
    /**
     * Inserts the zone or, when a row with that name exists, overwrites it, then rewrites its
     * rewards. MySQL updates the existing row in place and sets updated_at; SQLite's INSERT OR
     * REPLACE puts in a whole new row, so columns not listed, such as updated_at, take their
     * defaults.
     */
    public void saveKoth(KD koth) {
        String sql = useMySQL ?
            "INSERT INTO koths (name, world_name, min_x, min_y, min_z, max_x, max_y, max_z, capture_time, player_captures, last_capture_times) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
            "ON DUPLICATE KEY UPDATE " +
            "world_name=VALUES(world_name), min_x=VALUES(min_x), min_y=VALUES(min_y), min_z=VALUES(min_z), " +
            "max_x=VALUES(max_x), max_y=VALUES(max_y), max_z=VALUES(max_z), " +
            "capture_time=VALUES(capture_time), player_captures=VALUES(player_captures), " +
            "last_capture_times=VALUES(last_capture_times), updated_at=CURRENT_TIMESTAMP" :
            "INSERT OR REPLACE INTO koths (name, world_name, min_x, min_y, min_z, max_x, max_y, max_z, capture_time, player_captures, last_capture_times) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, koth.getName());
            stmt.setString(2, koth.getWorldName());
            stmt.setInt(3, koth.getMinX());
            stmt.setInt(4, koth.getMinY());
            stmt.setInt(5, koth.getMinZ());
            stmt.setInt(6, koth.getMaxX());
            stmt.setInt(7, koth.getMaxY());
            stmt.setInt(8, koth.getMaxZ());
            stmt.setInt(9, koth.getCaptureTime());
            
            // A null or empty map becomes "", which loading reads back as an empty map.
            String playerCapturesData = serializePlayerStats(koth.getPlayerCaptures());
            String lastCaptureTimesData = serializePlayerStatsLong(koth.getLastCaptureTimes());
            
            stmt.setString(10, playerCapturesData);
            stmt.setString(11, lastCaptureTimesData);
            
            stmt.executeUpdate();
            
            // Rewards are written after the koths row so that the foreign key on koth_name finds
            // its parent.
            saveKothRewards(koth);
            
        } catch (SQLException e) {
            // Errors from the row or from the rewards are logged and swallowed, so the caller gets
            // no sign of failure.
            plugin.getLogger().severe("Error saving KOTH " + koth.getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Changes an existing row matched by name; the name itself can't change here, and a name with
     * no row updates nothing without raising an error. updated_at is set explicitly only for
     * MySQL, so on SQLite it keeps its earlier value.
     */
    public void updateKoth(KD koth) {
        String sql = "UPDATE koths SET world_name=?, min_x=?, min_y=?, min_z=?, max_x=?, max_y=?, max_z=?, " +
                    "capture_time=?, player_captures=?, last_capture_times=?" + 
                    (useMySQL ? ", updated_at=CURRENT_TIMESTAMP " : "") +
                    "WHERE name=?";
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, koth.getWorldName());
            stmt.setInt(2, koth.getMinX());
            stmt.setInt(3, koth.getMinY());
            stmt.setInt(4, koth.getMinZ());
            stmt.setInt(5, koth.getMaxX());
            stmt.setInt(6, koth.getMaxY());
            stmt.setInt(7, koth.getMaxZ());
            stmt.setInt(8, koth.getCaptureTime());
            
            String playerCapturesData = serializePlayerStats(koth.getPlayerCaptures());
            String lastCaptureTimesData = serializePlayerStatsLong(koth.getLastCaptureTimes());
            
            stmt.setString(9, playerCapturesData);
            stmt.setString(10, lastCaptureTimesData);
            // Parameter 11 is the WHERE name, after the ten SET values.
            stmt.setString(11, koth.getName());
            
            stmt.executeUpdate();
            
            // Rewards are rewritten just as in saveKoth.
            saveKothRewards(koth);
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Error updating KOTH " + koth.getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces all reward rows of the zone: it deletes first and then batch-inserts the current
     * list, so slots dropped from the list disappear and the unique (koth_name, slot_position)
     * pair never collides with old rows.
     */
    private void saveKothRewards(KD koth) throws SQLException {
        try (PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM koth_rewards WHERE koth_name=?")) {
            deleteStmt.setString(1, koth.getName());
            deleteStmt.executeUpdate();
        }
        
        try (PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO koth_rewards (koth_name, slot_position, item_data) VALUES (?, ?, ?)")) {
            List<ItemStack> rewards = koth.getRewards();
            for (int i = 0; i < rewards.size(); i++) {
                ItemStack item = rewards.get(i);
                if (item != null) {
                    insertStmt.setString(1, koth.getName());
                    // The slot is the list index, with null entries skipped, so gaps keep their
                    // positions: for [A, null, B] rows go in at slots 0 and 2.
                    insertStmt.setInt(2, i);
                    insertStmt.setString(3, serializeItemStack(item));
                    insertStmt.addBatch();
                }
            }
            // An empty or all-null list gives an empty batch, leaving the zone with no reward
            // rows.
            insertStmt.executeBatch();
        }
    }
    
    /**
     * Builds one KD per koths row; any SQL error stops the scan and returns the zones read so far.
     */
    public List<KD> loadAllKoths() {
        List<KD> koths = new ArrayList<>();
        String sql = "SELECT * FROM koths";
        
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                // Rewards are fetched first since the KD constructor takes them; this runs a
                // second query per row while the outer result set stays open on the same
                // connection.
                List<ItemStack> rewards = loadKothRewards(rs.getString("name"));
                
                Map<UUID, Integer> playerCaptures = deserializePlayerStats(rs.getString("player_captures"));
                Map<UUID, Long> lastCaptureTimes = deserializePlayerStatsLong(rs.getString("last_capture_times"));
                
                KD koth = new KD(
                    rs.getString("name"),
                    rs.getString("world_name"),
                    rs.getInt("min_x"),
                    rs.getInt("min_y"),
                    rs.getInt("min_z"),
                    rs.getInt("max_x"),
                    rs.getInt("max_y"),
                    rs.getInt("max_z"),
                    rs.getInt("capture_time"),
                    rewards
                );
                
                // Stats go in through setters because the constructor takes none.
                koth.setPlayerCaptures(playerCaptures);
                koth.setLastCaptureTimes(lastCaptureTimes);
                
                koths.add(koth);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error loading KOTHs: " + e.getMessage());
            e.printStackTrace();
        }
        
        return koths;
    }
    
    /**
     * Returns items in slot order with gaps closed: rows at slots 0 and 2 come back as the
     * two-item list [A, B], so indexes can differ from those saveKothRewards stored. Items that
     * fail to decode are dropped, and a query error gives the items read so far after a warning.
     */
    private List<ItemStack> loadKothRewards(String kothName) {
        List<ItemStack> rewards = new ArrayList<>();
        String sql = "SELECT slot_position, item_data FROM koth_rewards WHERE koth_name=? ORDER BY slot_position";
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, kothName);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ItemStack item = deserializeItemStack(rs.getString("item_data"));
                    if (item != null) {
                        rewards.add(item);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Error loading rewards for KOTH " + kothName + ": " + e.getMessage());
        }
        
        return rewards;
    }
    
    public void deleteKoth(String name) {
        try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM koths WHERE name=?")) {
            stmt.setString(1, name);
            int rowsAffected = stmt.executeUpdate();
            
            if (rowsAffected > 0) {
                plugin.getLogger().info("KOTH " + name + " deleted from database.");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error deleting KOTH " + name + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the item with Bukkit's object stream and Base64-encodes the bytes to fit a text
     * column; any failure is logged and gives null.
     */
    private String serializeItemStack(ItemStack item) {
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream out = new BukkitObjectOutputStream(byteStream)) {
            
            out.writeObject(item);
            return Base64.getEncoder().encodeToString(byteStream.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error serializing ItemStack: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Reverses serializeItemStack; bad Base64, a failed read or an object that is not an ItemStack
     * all end in a warning and null, which loadKothRewards skips.
     */
    private ItemStack deserializeItemStack(String data) {
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
             BukkitObjectInputStream in = new BukkitObjectInputStream(byteStream)) {
            
            return (ItemStack) in.readObject();
        } catch (Exception e) {
            plugin.getLogger().warning("Error deserializing ItemStack: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * The format is uuid:value pairs joined by ";", so two players give "uuid1:3;uuid2:1"; pair
     * order follows the map's iteration order.
     */
    private String serializePlayerStats(Map<UUID, Integer> stats) {
        if (stats == null || stats.isEmpty()) return "";
        
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<UUID, Integer> entry : stats.entrySet()) {
            if (sb.length() > 0) sb.append(";");
            sb.append(entry.getKey().toString()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }
    
    /**
     * Same format as serializePlayerStats, with long values.
     */
    private String serializePlayerStatsLong(Map<UUID, Long> stats) {
        if (stats == null || stats.isEmpty()) return "";
        
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<UUID, Long> entry : stats.entrySet()) {
            if (sb.length() > 0) sb.append(";");
            sb.append(entry.getKey().toString()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }
    
    /**
     * Parses the serializePlayerStats format. Pieces without exactly one ":" are skipped; a bad
     * UUID or number throws, which ends the loop, so the map keeps only the entries parsed before
     * it: for "u1:2;bad:x;u2:5" with u1 and u2 valid UUIDs, only u1 is kept.
     */
    private Map<UUID, Integer> deserializePlayerStats(String data) {
        Map<UUID, Integer> stats = new HashMap<>();
        if (data == null || data.isEmpty()) return stats;
        
        try {
            String[] entries = data.split(";");
            for (String entry : entries) {
                String[] parts = entry.split(":");
                if (parts.length == 2) {
                    UUID playerId = UUID.fromString(parts[0]);
                    int captures = Integer.parseInt(parts[1]);
                    stats.put(playerId, captures);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error deserializing player stats: " + e.getMessage());
        }
        
        return stats;
    }
    
    /**
     * Same parsing as deserializePlayerStats with long values; an error likewise keeps only the
     * entries before it.
     */
    private Map<UUID, Long> deserializePlayerStatsLong(String data) {
        Map<UUID, Long> stats = new HashMap<>();
        if (data == null || data.isEmpty()) return stats;
        
        try {
            String[] entries = data.split(";");
            for (String entry : entries) {
                String[] parts = entry.split(":");
                if (parts.length == 2) {
                    UUID playerId = UUID.fromString(parts[0]);
                    long time = Long.parseLong(parts[1]);
                    stats.put(playerId, time);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error deserializing player time stats: " + e.getMessage());
        }
        
        return stats;
    }
    
    /**
     * Reports false for a null or closed connection or any SQL error; otherwise it runs SELECT 1,
     * which both dialects accept, and is true when a row comes back.
     */
    public boolean testConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                return false;
            }
            
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT 1")) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }
    
    /**
     * Does nothing when no connection was opened or it is already closed; a close error is logged,
     * not thrown.
     */
    public void closeConnection() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Error closing database connection: " + e.getMessage());
        }
    }
    
    /**
     * Returns the shared connection itself, null if initialize never connected; closing it affects
     * every method here.
     */
    public Connection getConnection() {
        return connection;
    }
    
    /**
     * False until initialize has read "mysql" as the database type.
     */
    public boolean isUsingMySQL() {
        return useMySQL;
    }
}
