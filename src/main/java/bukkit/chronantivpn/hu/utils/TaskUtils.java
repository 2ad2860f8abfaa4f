/*
 * Sends synchronous, delayed and asynchronous work either to FoliaTask, when all three Folia
 * region scheduler classes are present, or to the Bukkit scheduler. The platform is detected once
 * in the constructor. Bukkit task handles are kept so that cancelAllTasks can stop them. Every run
 * method returns false for a null runnable or a scheduling exception, and both cases shut the
 * server down when SERVER_SHUTDOWN is set.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import folia.chronantivpn.hu.FoliaTask;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.StartUtils;

import org.bukkit.Server;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class TaskUtils
{
   private final Main main;
   private final BukkitScheduler scheduler;
   private final Server server;
   private boolean checkFoliaVersion;
   private FoliaTask foliaTask;
   private final List<BukkitTask> tasks;

   public TaskUtils(Main main)
   {
      this.main = main;

      if(main == null || (scheduler = main.SCHEDULER) == null || (server = main.SERVER) == null)
      {
         ShutdownUtils.shutdown();
         throw new NullPointerException("TaskUtils class failed to load!");
      }

      // Folia is detected by the presence of its region scheduler classes
      boolean checkClassFirst = StartUtils.checkPlatform("io.papermc.paper.threadedregions.scheduler.ScheduledTask");
      boolean checkClassSecond = StartUtils.checkPlatform("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
      boolean checkClassThird = StartUtils.checkPlatform("io.papermc.paper.threadedregions.scheduler.AsyncScheduler");

      // All three classes must be present; otherwise foliaTask stays null and is never used,
      // because each use checks the flag first.
      if(checkFoliaVersion = checkClassFirst && checkClassSecond && checkClassThird)
      {
         foliaTask = new FoliaTask(main, server);
      }

      tasks = new ArrayList<>();
   }

   public boolean runTaskSynchronously(Runnable code)
   {
      if(code == null)
      {
         error("&cError! &cRunnable cannot be null! &5runTaskSynchronously(Runnable code)");
         return false;
      }

      if(checkFoliaVersion)
      {
         return checkException(() -> foliaTask.runTaskSynchronously(code));
      }
      else
      {
         // The handle returned by the scheduler is recorded so that cancelAllTasks can reach it.
         return checkException(() -> saveTask(scheduler.runTask(main, code)));
      }
   }

   public boolean runTaskLaterSynchronously(Runnable code, int seconds)
   {
      if(code == null)
      {
         error("&cError! &cRunnable cannot be null! &5runTaskLaterSynchronously(Runnable code, int seconds)");
         return false;
      }

      if(checkFoliaVersion)
      {
         return checkException(() -> foliaTask.runTaskLaterSynchronously(code, seconds));
      }
      else
      {
         // Only the Bukkit path turns seconds into ticks; FoliaTask receives seconds as they are.
         return checkException(() -> saveTask(scheduler.runTaskLater(main, code, getTicks(seconds))));
      }
   }

   public boolean runTaskAsynchronously(Runnable code)
   {
      if(code == null)
      {
         error("&cError! &cRunnable cannot be null! &5runTaskAsynchronously(Runnable code)");
         return false;
      }

      if(checkFoliaVersion)
      {
         return checkException(() -> foliaTask.runTaskAsynchronously(code));
      }
      else
      {
         return checkException(() -> saveTask(scheduler.runTaskAsynchronously(main, code)));
      }
   }

   public boolean runTaskLaterAsynchronously(Runnable code, int seconds)
   {
      if(code == null)
      {
         error("&cError! &cRunnable cannot be null! &5runTaskLaterAsynchronously(Runnable code, int seconds)");
         return false;
      }

      if(checkFoliaVersion)
      {
         return checkException(() -> foliaTask.runTaskLaterAsynchronously(code, seconds));
      }
      else
      {
         return checkException(() -> saveTask(scheduler.runTaskLaterAsynchronously(main, code, getTicks(seconds))));
      }
   }

   private void error(String error)
   {
      ConsoleUtils.sendError(error);
      serverShutdown();
   }

   // 20 server ticks per second
   public int getTicks(int number)
   {
      // Example: 5 seconds gives 100 ticks.
      return 20 * number;
   }

   /**
    * Catches any exception from scheduling, prints it and may stop the server, so callers only see
    * false.
    */
   private boolean checkException(TaskRunner taskRunner)
   {
      try
      {
         taskRunner.run();
         return true;
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
         serverShutdown();
      }

      return false;
   }

   private void serverShutdown()
   {
      if(CacheConf.SERVER_SHUTDOWN)
      {
         server.shutdown();
      }
   }

   /**
    * Synchronized because tasks can be scheduled from async threads while the list is being pruned
    * or cancelled.
    */
   private synchronized void saveTask(Object task)
   {
      if(checkFoliaVersion)
      {
         foliaTask.saveTask(task);
      }
      else
      {
         BukkitTask bukkitTask = (BukkitTask) task;
         // Finished and cancelled tasks are dropped so that the list only holds tasks that can still run
         tasks.removeIf(saved -> !scheduler.isQueued(saved.getTaskId()) && !scheduler.isCurrentlyRunning(saved.getTaskId()));
         // Skips a handle that is already stored, so no task is saved twice.
         if(!tasks.contains(bukkitTask))
         {
            tasks.add(bukkitTask);
         }
      }
   }

   public synchronized void cancelAllTasks()
   {
      if(!checkFoliaVersion)
      {
         // Iterates over a copy, then clears the list, so every stored task is cancelled before
         // the list is emptied.
         for(BukkitTask task : new ArrayList<>(tasks))
         {
            task.cancel();
         }

         tasks.clear();
      }
      else
      {
         foliaTask.cancelAllTasks();
      }
   }

   /**
    * Unlike Runnable, it lets the lambdas passed to checkException throw checked exceptions.
    */
   @FunctionalInterface
   private interface TaskRunner
   {
      void run() throws Exception;
   }
}
