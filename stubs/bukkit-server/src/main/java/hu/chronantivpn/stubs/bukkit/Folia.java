// Stand-in for the Paper/Folia server schedulers (global region, async, entity) and plug-in metadata, on the
// stand-in's tick loop and pool. Loaded only when the paper jar and Adventure are on the class path.
package hu.chronantivpn.stubs.bukkit;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

final class Folia implements GlobalRegionScheduler, AsyncScheduler {
    private final Scheduler scheduler;

    Folia(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /** Typed as the interfaces, so that StandInServer verifies without the paper jar. */
    GlobalRegionScheduler global() {
        return this;
    }

    AsyncScheduler async() {
        return this;
    }

    static PluginMeta meta(PluginDescriptionFile description) {
        return new PluginMeta() {
            @Override
            public String getName() {
                return description.getName();
            }

            @Override
            public String getMainClass() {
                return description.getMain();
            }

            @Override
            public String getVersion() {
                return description.getVersion();
            }

            @Override
            public List<String> getAuthors() {
                return description.getAuthors();
            }
        };
    }

    /** The text of a component and its children, legacy colour codes kept. */
    static String plainText(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent ? ((TextComponent) component).content() : "");
        component.children().forEach(child -> text.append(plainText(child)));
        return text.toString();
    }

    private static final class Handle implements ScheduledTask {
        Scheduler.Task task;

        @Override
        public CancelledState cancel() {
            if (task.cancelled) return CancelledState.CANCELLED_ALREADY;
            if (task.done) return CancelledState.ALREADY_EXECUTED;
            task.cancel();
            return task.running ? CancelledState.RUNNING : CancelledState.CANCELLED_BY_CALLER;
        }

        @Override
        public ExecutionState getExecutionState() {
            if (task.cancelled) return task.running ? ExecutionState.CANCELLED_RUNNING : ExecutionState.CANCELLED;
            return task.running ? ExecutionState.RUNNING : task.done ? ExecutionState.FINISHED : ExecutionState.IDLE;
        }
    }

    private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> body, boolean sync, long delay) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        Handle handle = new Handle();
        handle.task = scheduler.new Task(plugin, () -> body.accept(handle), sync);
        scheduler.submit(handle.task, delay);
        return handle;
    }

    /** Global region: the main thread, on the next tick. */
    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, true, 1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be < 1");
        return schedule(plugin, task, true, delayTicks);
    }

    /** Async: the pool, now. */
    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, false, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return schedule(plugin, task, false, (unit.toMillis(delay) + 49) / 50);
    }

    /** The player's tasks run on the main thread while the player is online; otherwise "retired" runs. */
    EntityScheduler entityScheduler(StandInPlayer player) {
        return (plugin, task, retired) -> !player.isOnline() ? null : schedule(plugin, handle -> {
            if (player.isOnline()) {
                task.accept(handle);
            } else if (retired != null) {
                retired.run();
            }
        }, true, 1);
    }
}
