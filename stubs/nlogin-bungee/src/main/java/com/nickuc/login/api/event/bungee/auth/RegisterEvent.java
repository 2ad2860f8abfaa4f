// Stand-in for nLogin's API event com.nickuc.login.api.event.bungee.auth.RegisterEvent (BungeeCord side):
// fired by the nLogin stand-in when a player types /register.
package com.nickuc.login.api.event.bungee.auth;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

public class RegisterEvent extends Event {
    private final ProxiedPlayer player;

    public RegisterEvent(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }
}
