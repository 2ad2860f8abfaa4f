package folia.chronantivpn.hu;

import bukkit.chronantivpn.hu.Main;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;

// The Folia and Paper path of TaskUtils: sync tasks on the global region, async tasks on the async scheduler
public class FoliaTask
{
   private final Main main;
   private final GlobalRegionScheduler globalRegionScheduler;
   private final AsyncScheduler asyncScheduler;
   private final List<ScheduledTask> tasks;

   public FoliaTask(Main main, Server server)
   {
      this.main = main;
      globalRegionScheduler = server.getGlobalRegionScheduler();
      asyncScheduler = server.getAsyncScheduler();
      tasks = new CopyOnWriteArrayList<>();
   }

   public void runTaskSynchronously(Runnable code)
   {
      saveTask(globalRegionScheduler.run(main, task -> code.run()));
   }

   // The global region scheduler takes a delay of at least one tick
   public void runTaskLaterSynchronously(Runnable code, int seconds)
   {
      if(seconds <= 0)
      {
         runTaskSynchronously(code);
         return;
      }

      saveTask(globalRegionScheduler.runDelayed(main, task -> code.run(), 20L * seconds));
   }

   public void runTaskAsynchronously(Runnable code)
   {
      saveTask(asyncScheduler.runNow(main, task -> code.run()));
   }

   public void runTaskLaterAsynchronously(Runnable code, int seconds)
   {
      saveTask(asyncScheduler.runDelayed(main, task -> code.run(), Math.max(seconds, 0), TimeUnit.SECONDS));
   }

   // Finished and cancelled tasks are dropped so that the list only holds tasks that can still run
   public void saveTask(Object task)
   {
      ScheduledTask scheduledTask = (ScheduledTask) task;
      tasks.removeIf(saved -> saved.isCancelled() || saved.getExecutionState() == ScheduledTask.ExecutionState.FINISHED);

      if(!tasks.contains(scheduledTask))
      {
         tasks.add(scheduledTask);
      }
   }

   public void cancelAllTasks()
   {
      for(ScheduledTask task : tasks)
      {
         task.cancel();
      }

      tasks.clear();
   }
}
