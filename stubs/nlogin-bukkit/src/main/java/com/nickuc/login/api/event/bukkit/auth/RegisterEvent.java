// Stand-in for the nLogin API's Bukkit events (com.nickuc.login.api.event.bukkit.auth): only the members ChronAntiVPN calls.
package com.nickuc.login.api.event.bukkit.auth;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class RegisterEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    public RegisterEvent(Player player) {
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
