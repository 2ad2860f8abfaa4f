package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

import net.md_5.bungee.api.scheduler.TaskScheduler;

public class TaskUtils {
    private final Main main;
    private final TaskScheduler scheduler;

    public TaskUtils(Main main) {
        this.main = main;
        if (main == null || (scheduler = main.SCHEDULER) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("TaskUtils class failed to load!");
        }
    }

    public void runTaskAsynchronously(Runnable code) {
        scheduler.runAsync(main, code);
    }
}
