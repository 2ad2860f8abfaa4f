// Stand-in for the AuthMe API's events (fr.xephi.authme.events): only the members ChronAntiVPN calls.
package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class LoginEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    public LoginEvent(Player player) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
