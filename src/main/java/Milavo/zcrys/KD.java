package Milavo.zcrys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class KD {
    private final String name;
    private final String worldName; // Сохраняем только имя мира
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private int captureTime; // в секундах
    private boolean active;
    private UUID currentCapturer;
    private int remainingTime;
    private long lastUpdate;

    // Дополнительные поля для расширенной функциональности
    private List<ItemStack> rewards; // Список наград за захват
    private boolean autoRestart; // Автоматический перезапуск после захвата
    private int maxCaptures; // Максимальное количество захватов (-1 = бесконечно)
    private int currentCaptures; // Текущее количество захватов
    private long lastCaptureTime; // Время последнего захвата
    private List<UUID> recentWinners; // Последние победители для предотвращения фарма
    private Map<String, Object> additionalSettings; // Дополнительные настройки
    private boolean isPublic; // Публичная или приватная КД
    private String description; // Описание КД
    private List<String> allowedWorlds; // Разрешенные миры
    private int priority; // Приоритет КД (для сортировки)
    private boolean cooldownActive; // Активен ли кулдаун
    private long cooldownEnd; // Время окончания кулдауна
    private boolean glowEnabled; // Включено ли свечение
    private int autoRestartTime; // Время автоматического рестарта после захвата (в секундах)
    private boolean timeBasedAutoStart; // Включен ли временной автозапуск
    private Map<UUID, Integer> playerCaptures; // Статистика захватов игроков
    private Map<UUID, Long> lastCaptureTimes; // Время последнего захвата каждым игроком

    /**
     * Конструктор по двум угловым точкам области
     */
    public KD(String name, Location pos1, Location pos2, int captureTime) {
        this.name = name;
        // Only pos1's world is kept; pos2 supplies coordinates only. pos1 must have a loaded
        // world, or this throws NullPointerException.
        this.worldName = pos1.getWorld().getName();
        this.captureTime = captureTime;
        this.active = false;
        this.currentCapturer = null;
        this.remainingTime = captureTime;
        this.lastUpdate = System.currentTimeMillis();

        this.rewards = new ArrayList<>();
        this.autoRestart = false;
        this.maxCaptures = -1;
        this.currentCaptures = 0;
        this.lastCaptureTime = 0;
        this.recentWinners = new ArrayList<>();
        this.additionalSettings = new HashMap<>();
        this.isPublic = true;
        this.description = "";
        this.allowedWorlds = new ArrayList<>();
        this.priority = 1;
        this.cooldownActive = false;
        this.cooldownEnd = 0;
        this.glowEnabled = false;
        this.autoRestartTime = 0;
        this.timeBasedAutoStart = false;
        this.playerCaptures = new HashMap<>();
        this.lastCaptureTimes = new HashMap<>();

        // Сохраняем минимальные и максимальные координаты
        this.minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        this.minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        this.minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        this.maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        this.maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        this.maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());
    }

    /**
     * Конструктор по готовым координатам области
     */
    public KD(String name, String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int captureTime, List<ItemStack> rewards) {
        this.name = name;
        this.worldName = worldName;
        // Coordinates are stored as given, not sorted. The caller must pass min <= max on each
        // axis, otherwise isPlayerInside never matches.
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.captureTime = captureTime;
        this.active = false;
        this.currentCapturer = null;
        this.remainingTime = captureTime;
        this.lastUpdate = System.currentTimeMillis();

        // The list is copied, so later changes to the caller's list don't affect this KD.
        this.rewards = rewards != null ? new ArrayList<>(rewards) : new ArrayList<>();
        this.autoRestart = false;
        this.maxCaptures = -1;
        this.currentCaptures = 0;
        this.lastCaptureTime = 0;
        this.recentWinners = new ArrayList<>();
        this.additionalSettings = new HashMap<>();
        this.isPublic = true;
        this.description = "";
        this.allowedWorlds = new ArrayList<>();
        this.priority = 1;
        this.cooldownActive = false;
        this.cooldownEnd = 0;
        this.glowEnabled = false;
        this.autoRestartTime = 0;
        this.timeBasedAutoStart = false;
        this.playerCaptures = new HashMap<>();
        this.lastCaptureTimes = new HashMap<>();
    }

    /**
     * Регистрация захвата игрока
     */
    public void registerCapture(Player player) {
        // Null is ignored, so no counters change.
        if (player == null) return;

        UUID playerId = player.getUniqueId();

        // Увеличиваем счетчик захватов игрока
        int playerCaptureCount = playerCaptures.getOrDefault(playerId, 0);
        playerCaptures.put(playerId, playerCaptureCount + 1);

        // Сохраняем время захвата
        lastCaptureTimes.put(playerId, System.currentTimeMillis());

        // Увеличиваем общий счетчик захватов КД
        this.currentCaptures++;
        this.lastCaptureTime = System.currentTimeMillis();

        // Добавляем в список недавних победителей
        recentWinners.add(0, playerId);
        if (recentWinners.size() > 10) {
            recentWinners.subList(10, recentWinners.size()).clear();
        }
    }

    /**
     * Получение количества захватов игрока
     */
    public int getPlayerCaptureCount(UUID playerId) {
        return playerCaptures.getOrDefault(playerId, 0);
    }

    /**
     * Получение времени последнего захвата игроком
     */
    public long getPlayerLastCaptureTime(UUID playerId) {
        return lastCaptureTimes.getOrDefault(playerId, 0L);
    }

    /**
     * Получение топа игроков по захватам в этой КД
     */
    public List<Map.Entry<UUID, Integer>> getTopPlayers(int limit) {
        List<Map.Entry<UUID, Integer>> sortedEntries = new ArrayList<>(playerCaptures.entrySet());
        // List.sort is stable, so players with equal counts keep the map's iteration order.
        sortedEntries.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        // A negative limit makes subList throw IllegalArgumentException.
        return sortedEntries.subList(0, Math.min(limit, sortedEntries.size()));
    }

    /**
     * Получение топа игроков с их именами
     */
    public LinkedHashMap<String, Integer> getTopPlayersWithNames(int limit) {
        LinkedHashMap<String, Integer> topPlayers = new LinkedHashMap<>();
        List<Map.Entry<UUID, Integer>> topEntries = getTopPlayers(limit);

        for (Map.Entry<UUID, Integer> entry : topEntries) {
            Player player = Bukkit.getPlayer(entry.getKey());
            String playerName = player != null ? player.getName() : Bukkit.getOfflinePlayer(entry.getKey()).getName();
            // Players whose name can't be resolved are skipped, so the map can hold fewer than
            // limit entries. Two entries with the same name keep only the later count.
            if (playerName != null) {
                topPlayers.put(playerName, entry.getValue());
            }
        }

        return topPlayers;
    }

    /**
     * Получение всей статистики захватов игроков
     */
    public Map<UUID, Integer> getPlayerCaptures() {
        // Returns a copy; editing it doesn't change the statistics.
        return new HashMap<>(playerCaptures);
    }

    /**
     * Установка статистики захватов игроков
     */
    public void setPlayerCaptures(Map<UUID, Integer> playerCaptures) {
        this.playerCaptures = new HashMap<>(playerCaptures);
    }

    /**
     * Получение времен последних захватов
     */
    public Map<UUID, Long> getLastCaptureTimes() {
        return new HashMap<>(lastCaptureTimes);
    }

    /**
     * Установка времен последних захватов
     */
    public void setLastCaptureTimes(Map<UUID, Long> lastCaptureTimes) {
        this.lastCaptureTimes = new HashMap<>(lastCaptureTimes);
    }

    /**
     * Проверка временного автозапуска
     */
    public boolean isTimeBasedAutoStart() {
        return timeBasedAutoStart;
    }

    /**
     * Установка временного автозапуска
     */
    public void setTimeBasedAutoStart(boolean timeBasedAutoStart) {
        this.timeBasedAutoStart = timeBasedAutoStart;
    }

    /**
     * Проверка, находится ли игрок в области КД (быстрая версия)
     */
    public boolean isPlayerInside(Player player) {
        if (!player.getWorld().getName().equals(worldName)) {
            return false;
        }

        Location loc = player.getLocation();
        // Bounds are block coordinates, inclusive on both ends. The world is compared by name.
        return loc.getBlockX() >= minX && loc.getBlockX() <= maxX &&
                loc.getBlockY() >= minY && loc.getBlockY() <= maxY &&
                loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ;
    }

    /**
     * Начало захвата игроком
     */
    public void startCapture(Player player) {
        this.currentCapturer = player.getUniqueId();
        this.lastUpdate = System.currentTimeMillis();
    }

    /**
     * Приостановка захвата (когда игрок выходит из области)
     */
    public void pauseCapture() {
        this.currentCapturer = null;
        this.lastUpdate = System.currentTimeMillis();
    }

    /**
     * Сброс для нового захвата
     */
    public void resetCapture() {
        this.currentCapturer = null;
        this.remainingTime = captureTime;
        this.lastUpdate = System.currentTimeMillis();
    }

    /**
     * Проверка завершения захвата
     */
    public boolean isCompleted() {
        return remainingTime <= 0;
    }

    /**
     * Обновление времени захвата
     */
    public void updateTime() {
        // Time only counts down while someone holds the zone, the KOTH is active and no cooldown
        // runs. Pausing keeps remainingTime, so a later capturer continues from it.
        if (currentCapturer != null && active && !cooldownActive) {
            long now = System.currentTimeMillis();
            // Whole seconds are taken off. A call 2.7 s after the last update takes 2 s off
            // remainingTime and keeps the 0.7 s for the next call, so short update intervals add up.
            long elapsed = (now - lastUpdate) / 1000; // в секундах
            remainingTime = Math.max(0, (int) (remainingTime - elapsed));
            lastUpdate += elapsed * 1000;
        }

        // Обновляем кулдаун
        if (cooldownActive && System.currentTimeMillis() > cooldownEnd) {
            cooldownActive = false;
        }
    }

    /**
     * Завершение захвата с проверкой авто-рестарта и кулдауна
     */
    public void completeCapture(Player winner) {
        // A null winner records nothing: no statistics, no restart and no cooldown.
        if (winner != null) {
            registerCapture(winner); // Регистрируем захват

            // Логика авто-рестарта
            if (autoRestart && (maxCaptures <= 0 || currentCaptures < maxCaptures)) {
                resetCapture();
            } else {
                // Устанавливаем кулдаун, если включен
                Integer cooldownTime = (Integer) additionalSettings.get("capture_cooldown");
                if (cooldownTime != null && cooldownTime > 0) {
                    cooldownActive = true;
                    cooldownEnd = System.currentTimeMillis() + (cooldownTime * 1000L);
                }
                // Проверяем достижение максимального количества захватов
                if (maxCaptures > 0 && currentCaptures >= maxCaptures) {
                    this.active = false;
                }
            }
        }
    }

    /**
     * Получение текущего захватчика как Player объект
     */
    public Player getCurrentCapturerPlayer() {
        return currentCapturer != null ? Bukkit.getPlayer(currentCapturer) : null;
    }

    /**
     * Получение мира по имени
     */
    public World getWorld() {
        return Bukkit.getWorld(worldName);
    }

    /**
     * Получение процента завершения захвата
     */
    public int getProgressPercentage() {
        // A zero or negative capture time counts as already complete, which also avoids dividing
        // by zero.
        if (captureTime <= 0) return 100;
        // Integer arithmetic. With captureTime 60 and remainingTime 45 this gives 100 - 75 = 25.
        // If remainingTime is larger than captureTime, the negative result is clamped to 0.
        return Math.max(0, 100 - (remainingTime * 100 / captureTime));
    }

    /**
     * Проверка возможности захвата для игрока
     */
    public boolean canPlayerCapture(Player player) {
        if (!active) return false;
        if (cooldownActive) return false;

        // Проверка прав
        String requiredPerm = (String) additionalSettings.get("required_permission");
        if (requiredPerm != null && !requiredPerm.isEmpty() && !player.hasPermission(requiredPerm)) {
            return false;
        }

        // Проверка антиФарма
        Integer antiFarmingTime = (Integer) additionalSettings.get("anti_farming_time");
        if (antiFarmingTime != null && antiFarmingTime > 0) {
            for (int i = 0; i < Math.min(3, recentWinners.size()); i++) {
                if (recentWinners.get(i).equals(player.getUniqueId())) {
                    long timeSinceWin = System.currentTimeMillis() - getPlayerLastCaptureTime(player.getUniqueId());
                    if (timeSinceWin < antiFarmingTime * 1000L) {
                        return false;
                    }
                }
            }
        }

        // Проверка разрешённого мира
        if (!allowedWorlds.isEmpty() && !allowedWorlds.contains(player.getWorld().getName())) {
            return false;
        }

        return true;
    }

    /**
     * Получение объема области
     */
    public int getVolume() {
        // Both ends are inclusive. With min 0 and max 2 on every axis this is 3 * 3 * 3 = 27.
        return (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /**
     * Получение центра области
     */
    public Location getCenter() {
        World world = getWorld();
        // Returns null when the world is not loaded.
        if (world == null) return null;

        // This is the midpoint of the block coordinates. With min 0 and max 2 the center is 1.0.
        double centerX = (minX + maxX) / 2.0;
        double centerY = (minY + maxY) / 2.0;
        double centerZ = (minZ + maxZ) / 2.0;

        return new Location(world, centerX, centerY, centerZ);
    }

    /**
     * Получение расстояния от игрока до центра области
     */
    public double getDistanceToPlayer(Player player) {
        Location center = getCenter();
        if (center == null || !player.getWorld().equals(center.getWorld())) {
            // Double.MAX_VALUE stands for "not measurable": the world is not loaded or the player
            // is in another world.
            return Double.MAX_VALUE;
        }
        return player.getLocation().distance(center);
    }

    /**
     * Получение времени авто-перезапуска
     */
    public int getAutoRestartTime() {
        return autoRestartTime;
    }

    /**
     * Установка времени авто-перезапуска
     */
    public void setAutoRestartTime(int autoRestartTime) {
        this.autoRestartTime = autoRestartTime;
    }

    /**
     * Проверка, включено ли свечение
     */
    public boolean isGlowEnabled() {
        return glowEnabled;
    }

    /**
     * Установка свечения
     */
    public void setGlowEnabled(boolean glowEnabled) {
        this.glowEnabled = glowEnabled;
    }

    // ===========================================
    // GETTERS AND SETTERS
    // ===========================================

    public String getName() {
        return name;
    }

    public String getWorldName() {
        return worldName;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getMaxZ() {
        return maxZ;
    }

    public int getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(int captureTime) {
        this.captureTime = captureTime;
        // While the KOTH is active, the running countdown is left as it is. The new time applies
        // from the next reset.
        if (!active) {
            this.remainingTime = captureTime;
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public UUID getCurrentCapturer() {
        return currentCapturer;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public List<ItemStack> getRewards() {
        // This is a new list, but it holds the same ItemStack objects as the KD.
        return new ArrayList<>(rewards);
    }

    public void setRewards(List<ItemStack> rewards) {
        // Only the list is copied. The ItemStack objects themselves are shared with the caller.
        this.rewards = new ArrayList<>(rewards);
    }

    public void addReward(ItemStack reward) {
        if (reward != null) {
            // A clone is stored, so later changes to the caller's item don't alter the reward.
            rewards.add(reward.clone());
        }
    }

    public void removeReward(ItemStack reward) {
        // Removes the first reward equal to the given item by ItemStack.equals.
        rewards.remove(reward);
    }

    public void removeRewardAt(int index) {
        if (index >= 0 && index < rewards.size()) {
            rewards.remove(index);
        }
    }

    public void clearRewards() {
        rewards.clear();
    }

    public int getRewardCount() {
        return rewards.size();
    }

    public boolean hasRewards() {
        return !rewards.isEmpty();
    }

    public ItemStack getRewardAt(int index) {
        // A clone is returned, so editing it leaves the stored reward unchanged. Out-of-range
        // indexes give null.
        return (index >= 0 && index < rewards.size()) ? rewards.get(index).clone() : null;
    }

    public void setRewardAt(int index, ItemStack reward) {
        if (index >= 0 && index < rewards.size()) {
            // A null reward is stored as null at this index.
            rewards.set(index, reward != null ? reward.clone() : null);
        }
    }

    public boolean isAutoRestart() {
        return autoRestart;
    }

    public void setAutoRestart(boolean autoRestart) {
        this.autoRestart = autoRestart;
    }

    public int getMaxCaptures() {
        return maxCaptures;
    }

    public void setMaxCaptures(int maxCaptures) {
        this.maxCaptures = maxCaptures;
    }

    public int getCurrentCaptures() {
        return currentCaptures;
    }

    public void setCurrentCaptures(int currentCaptures) {
        this.currentCaptures = currentCaptures;
    }

    public long getLastCaptureTime() {
        return lastCaptureTime;
    }

    public void setLastCaptureTime(long lastCaptureTime) {
        this.lastCaptureTime = lastCaptureTime;
    }

    public List<UUID> getRecentWinners() {
        return new ArrayList<>(recentWinners);
    }

    public void setRecentWinners(List<UUID> recentWinners) {
        this.recentWinners = new ArrayList<>(recentWinners);
    }

    public Map<String, Object> getAdditionalSettings() {
        return new HashMap<>(additionalSettings);
    }

    public void setAdditionalSettings(Map<String, Object> additionalSettings) {
        this.additionalSettings = new HashMap<>(additionalSettings);
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Null is stored as an empty string, so getDescription never returns null.
        this.description = description != null ? description : "";
    }

    public List<String> getAllowedWorlds() {
        return new ArrayList<>(allowedWorlds);
    }

    public void setAllowedWorlds(List<String> allowedWorlds) {
        this.allowedWorlds = new ArrayList<>(allowedWorlds);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isCooldownActive() {
        return cooldownActive;
    }

    public void setCooldownActive(boolean cooldownActive) {
        this.cooldownActive = cooldownActive;
    }

    public long getCooldownEnd() {
        return cooldownEnd;
    }

    public void setCooldownEnd(long cooldownEnd) {
        this.cooldownEnd = cooldownEnd;
    }

    // ===========================================
    // УТИЛИТЫ
    // ===========================================

    /**
     * Установка дополнительной настройки
     */
    public void setSetting(String key, Object value) {
        additionalSettings.put(key, value);
    }

    /**
     * Получение дополнительной настройки
     */
    public Object getSetting(String key) {
        return additionalSettings.get(key);
    }

    /**
     * Получение дополнительной настройки с дефолтным значением
     */
    public Object getSetting(String key, Object defaultValue) {
        return additionalSettings.getOrDefault(key, defaultValue);
    }

    /**
     * Проверка наличия настройки
     */
    public boolean hasSetting(String key) {
        return additionalSettings.containsKey(key);
    }

    /**
     * Удаление настройки
     */
    public void removeSetting(String key) {
        additionalSettings.remove(key);
    }

    /**
     * Проверка достижения максимального количества захватов
     */
    public boolean isAtMaxCaptures() {
        // Uses the same rule as the deactivation in completeCapture: only a positive maxCaptures
        // sets a limit.
        return maxCaptures > 0 && currentCaptures >= maxCaptures;
    }

    /**
     * Получение оставшегося количества захватов
     */
    public int getRemainingCaptures() {
        // -1 means unlimited, matching maxCaptures <= 0.
        return maxCaptures <= 0 ? -1 : Math.max(0, maxCaptures - currentCaptures);
    }

    /**
     * Получение времени с последнего захвата (в миллисекундах)
     */
    public long getTimeSinceLastCapture() {
        // -1 means no capture has been recorded yet.
        return lastCaptureTime > 0 ? System.currentTimeMillis() - lastCaptureTime : -1;
    }

    /**
     * Получение оставшегося времени кулдауна
     */
    public long getRemainingCooldown() {
        // Returns 0 when the flag is off, even if cooldownEnd lies in the future.
        if (!cooldownActive) return 0;
        return Math.max(0, cooldownEnd - System.currentTimeMillis());
    }

    /**
     * Проверка, находится ли игрок в списке недавних победителей
     */
    public boolean hasRecentWinner(UUID playerUuid) {
        return recentWinners.contains(playerUuid);
    }

    /**
     * Получение позиции игрока в списке недавних победителей
     */
    public int getRecentWinnerPosition(UUID playerUuid) {
        return recentWinners.indexOf(playerUuid);
    }

    /**
     * Добавление разрешённого мира
     */
    public void addAllowedWorld(String worldName) {
        // Duplicate world names are ignored.
        if (!allowedWorlds.contains(worldName)) {
            allowedWorlds.add(worldName);
        }
    }

    /**
     * Удаление разрешённого мира
     */
    public void removeAllowedWorld(String worldName) {
        allowedWorlds.remove(worldName);
    }

    /**
     * Проверка разрешения мира
     */
    public boolean isWorldAllowed(String worldName) {
        return allowedWorlds.isEmpty() || allowedWorlds.contains(worldName);
    }

    /**
     * Строковое представление КД для отладки
     */
    @Override
    public String toString() {
        return String.format("KD{name='%s', world='%s', coords=[%d,%d,%d]->[%d,%d,%d], " +
                        "active=%s, captureTime=%d, currentCaptures=%d, maxCaptures=%d, autoRestart=%s, " +
                        "priority=%d, public=%s, glowEnabled=%s, autoRestartTime=%d}",
                name, worldName, minX, minY, minZ, maxX, maxY, maxZ,
                active, captureTime, currentCaptures, maxCaptures, autoRestart,
                priority, isPublic, glowEnabled, autoRestartTime);
    }
}
