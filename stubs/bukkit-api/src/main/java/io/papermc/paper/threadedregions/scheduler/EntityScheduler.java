// Stand-in for the Paper/Folia API (io.papermc.paper): only the members ChronAntiVPN and the stand-ins call.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the thread that owns an entity; "retired" runs instead if the entity is removed first. */
public interface EntityScheduler {
    /** Returns null if the entity was already removed. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
