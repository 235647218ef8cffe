/*
 * Defines the custom Bukkit events for King of the Hill zones as static nested classes, each
 * carrying the KD zone it concerns and, where relevant, a Player. Each class keeps its own static
 * HandlerList and returns it from both the instance getHandlers and the static getHandlerList,
 * which is how Bukkit routes a fired event to the listeners registered for that exact class. The
 * enter, leave, complete, start and stop events implement Cancellable with a plain flag that
 * listeners may set. The pause and resume events have no such flag, so listeners can only observe
 * them.
 */
package Milavo.zcrys;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Все события связанные с King of the Hill
 */
public class KE {

    /**
     * Событие входа игрока в KotH зону
     */
    public static class PlayerEnterKothEvent extends Event implements Cancellable {
        /**
         * Each event class needs a list of its own. If two classes shared one HandlerList,
         * listeners registered for one event type would also be called for the other.
         */
        private static final HandlerList handlers = new HandlerList();
        private final Player player;
        private final KD koth;
        /**
         * Starts false and changes only through setCancelled. Cancelling has an effect only if the
         * code that fires this event reads isCancelled after Bukkit has called the listeners.
         */
        private boolean cancelled = false;

        public PlayerEnterKothEvent(Player player, KD koth) {
            this.player = player;
            this.koth = koth;
        }

        public Player getPlayer() { return player; }
        public KD getKoth() { return koth; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

        @Override
        public HandlerList getHandlers() { return handlers; }
        /**
         * Bukkit looks this static method up when it registers listeners for this class. It must
         * return the same list as getHandlers, or registered listeners would not receive fired
         * events.
         */
        public static HandlerList getHandlerList() { return handlers; }
    }

    /**
     * Событие выхода игрока из KotH зоны
     */
    public static class PlayerLeaveKothEvent extends Event implements Cancellable {
        private static final HandlerList handlers = new HandlerList();
        private final Player player;
        private final KD koth;
        /**
         * Same flag as in the enter event. A listener that sets it leaves the leave step to
         * whatever the firing code does with isCancelled.
         */
        private boolean cancelled = false;

        public PlayerLeaveKothEvent(Player player, KD koth) {
            this.player = player;
            this.koth = koth;
        }

        public Player getPlayer() { return player; }
        public KD getKoth() { return koth; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

        @Override
        public HandlerList getHandlers() { return handlers; }
        public static HandlerList getHandlerList() { return handlers; }
    }

    /**
     * Событие когда игрок захватил KotH
     */
    public static class PlayerCompleteKothEvent extends Event implements Cancellable {
        private static final HandlerList handlers = new HandlerList();
        private final Player player;
        private final KD koth;
        /**
         * Setting this lets a listener veto the completion, but only if the firing code checks the
         * flag before it calls completeCapture or hands out rewards.
         */
        private boolean cancelled = false;

        public PlayerCompleteKothEvent(Player player, KD koth) {
            this.player = player;
            this.koth = koth;
        }

        public Player getPlayer() { return player; }
        public KD getKoth() { return koth; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

        @Override
        public HandlerList getHandlers() { return handlers; }
        public static HandlerList getHandlerList() { return handlers; }
    }


    /**
     * Событие начала KotH
     */
    public static class KothStartEvent extends Event implements Cancellable {
        private static final HandlerList handlers = new HandlerList();
        private final KD koth;
        private final Player initiator;
        /**
         * A cancelled start leaves the KD untouched here, because this class never calls
         * setActive. Any effect depends on the firing code.
         */
        private boolean cancelled = false;

        public KothStartEvent(KD koth, Player initiator) {
            this.koth = koth;
            this.initiator = initiator;
        }

        public KD getKoth() { return koth; }
        public Player getInitiator() { return initiator; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

        @Override
        public HandlerList getHandlers() { return handlers; }
        public static HandlerList getHandlerList() { return handlers; }
    }

    /**
     * Событие остановки KotH
     */
    public static class KothStopEvent extends Event implements Cancellable {
        private static final HandlerList handlers = new HandlerList();
        private final KD koth;
        private final Player initiator;
        /**
         * Final and set only by the constructor, so every listener sees the same reason for one
         * fired event.
         */
        private final StopReason reason;
        private boolean cancelled = false;

        /**
         * This tells listeners why the KOTH stopped: an admin command, a completed capture or the
         * plugin shutting down.
         */
        public enum StopReason {
            ADMIN_COMMAND, COMPLETED, PLUGIN_DISABLE
        }

        /**
         * The reason is stored exactly as passed. Listeners that switch on it should handle all
         * three constants.
         */
        public KothStopEvent(KD koth, Player initiator, StopReason reason) {
            this.koth = koth;
            this.initiator = initiator;
            this.reason = reason;
        }

        public KD getKoth() { return koth; }
        public Player getInitiator() { return initiator; }
        public StopReason getReason() { return reason; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

        @Override
        public HandlerList getHandlers() { return handlers; }
        public static HandlerList getHandlerList() { return handlers; }
    }

    /**
     * Событие паузы захвата KotH
     */
    public static class KothCapturePauseEvent extends Event {
        /**
         * This is not Cancellable, so a listener cannot stop the pause. It can only react after
         * the capturer has been cleared.
         */
        private static final HandlerList handlers = new HandlerList();
        private final KD koth;
        /**
         * This is the player who held the zone before the pause, stored exactly as passed to the
         * constructor.
         */
        private final Player previousCapturer;

        public KothCapturePauseEvent(KD koth, Player previousCapturer) {
            this.koth = koth;
            this.previousCapturer = previousCapturer;
        }

        public KD getKoth() { return koth; }
        public Player getPreviousCapturer() { return previousCapturer; }

        @Override
        public HandlerList getHandlers() { return handlers; }
        public static HandlerList getHandlerList() { return handlers; }
    }

    /**
     * Событие возобновления захвата KotH
     */
    public static class KothCaptureResumeEvent extends Event {
        /**
         * Like the pause event, this one has no cancelled flag. Listeners are told about a new
         * capturer but cannot refuse it through this event.
         */
        private static final HandlerList handlers = new HandlerList();
        private final KD koth;
        private final Player newCapturer;

        public KothCaptureResumeEvent(KD koth, Player newCapturer) {
            this.koth = koth;
            this.newCapturer = newCapturer;
        }

        public KD getKoth() { return koth; }
        public Player getNewCapturer() { return newCapturer; }

        @Override
        public HandlerList getHandlers() { return handlers; }
        public static HandlerList getHandlerList() { return handlers; }
    }
}
