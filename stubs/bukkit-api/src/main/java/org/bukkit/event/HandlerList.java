// Stand-in for the Bukkit API (org.bukkit): only the members ChronAntiVPN and the stand-ins call.
package org.bukkit.event;

/** Each event type keeps one; the server stand-in delivers events by the handler's parameter type instead. */
public class HandlerList {
}
