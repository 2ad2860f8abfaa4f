/*
 * Shared helpers for messages, permission checks, player lookup, error reporting and kicks. When
 * checkSynchronously is true, messages and callbacks go through TaskUtils onto the server thread;
 * otherwise they run on the caller's thread. Kicks use FoliaKick when the platform check on the
 * Adventure Component class succeeds, and kickPlayer with the CUSTOM_KICK template otherwise.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import folia.chronantivpn.hu.FoliaKick;

import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.StartUtils;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class RandomUtils
{
   private final Server server;
   private final boolean checkFoliaVersion;
   private final TaskUtils taskUtils;

   public RandomUtils(Main main)
   {
      if(main == null || (server = main.SERVER) == null || (taskUtils = main.getTaskUtils()) == null)
      {
         ShutdownUtils.shutdown();
         throw new NullPointerException("RandomUtils class failed to load!");
      }

      checkFoliaVersion = StartUtils.checkPlatform("net.kyori.adventure.text.Component");
   }

   /**
    * When scheduled, the result only says whether TaskUtils accepted the task, not whether the
    * consumer has run. On the direct path it is always true.
    */
   public <Value> boolean callback(Consumer<Value> consumer, Value value, boolean checkSynchronously)
   {
      if(checkSynchronously)
      {
         return taskUtils.runTaskSynchronously(() -> consumer.accept(value));
      }
      else
      {
         consumer.accept(value);
      }

      return true;
   }

   /**
    * Sends with no scheduling; the public overload below decides the thread.
    */
   private void sendUser(CommandSender sender, String text)
   {
      sender.sendMessage(text);
   }

   public void sendUser(CommandSender sender, String text, boolean checkSynchronously)
   {
      if(checkSynchronously)
      {
         taskUtils.runTaskSynchronously(() -> sendUser(sender, text));
      }
      else
      {
         sendUser(sender, text);
      }
   }

   public void broadcast(String reason, boolean checkSynchronously)
   {
      server.getOnlinePlayers().forEach(online -> sendBroadcast(online, reason, checkSynchronously));
   }

   private void sendBroadcast(Player online, String reason, boolean checkSynchronously)
   {
      // Only players with the notification permission or the wildcard receive the broadcast.
      if(hasPermission(online, "chronantivpn.notification"))
      {
         sendUser(online, reason, checkSynchronously);
      }
   }

   public boolean hasPermission(Object sender, String text)
   {
      // The cast means any argument that is not a CommandSender throws ClassCastException.
      CommandSender user = (CommandSender) sender;

      // chronantivpn.* grants every node, so either permission is enough.
      if(!user.hasPermission(text) && !user.hasPermission("chronantivpn.*"))
      {
         return false;
      }

      return true;
   }

   /**
    * Joins the tokens from index to the end with spaces. Example: {"add","Steve","bad","ping"}
    * with index 2 gives "bad ping". An index out of range, or a null or empty token at index,
    * gives CacheConf.NO_REASON.
    */
   public String getReason(int index, String... split)
   {
      int reasonSize;
      String reason;
      if((reasonSize = split.length) > index && (reason = split[index]) != null && !reason.isEmpty())
      {
         StringBuilder reasons = new StringBuilder();

         for(int i = index; i < reasonSize; ++i)
         {
            reasons.append(split[i]).append(" ");
         }

         // trim removes the space added after the last token.
         return reasons.toString().trim();
      }

      return CacheConf.NO_REASON;
   }

   public String getName(CommandSender sender)
   {
      // The console is shown by the configured CONSOLE label and not by its sender name.
      return sender instanceof ConsoleCommandSender ? CacheConf.CONSOLE : sender.getName();
   }

   /**
    * Dispatches on the runtime type and returns the online player from the server lookup, or null
    * when none matches.
    */
   public Player getUser(Object userdata) throws NullPointerException, ClassCastException
   {
      if(userdata == null)
      {
         throw new NullPointerException("Userdata cannot be null!");
      }

      if(userdata instanceof String)
      {
         return convertUser((String) userdata);
      }
      else if(userdata instanceof UUID)
      {
         return convertUser((UUID) userdata);
      }
      else
      {
         throw new ClassCastException("Invalid information available to convert the User!");
      }
   }

   public Player convertUser(String username)
   {
      return server.getPlayer(username);
   }

   public Player convertUser(UUID uuid)
   {
      return server.getPlayer(uuid);
   }

   public String getBoolean(Boolean check)
   {
      // § colour codes show a green tick for true and a red cross for false. A null argument
      // throws on unboxing.
      return check ? "§2✔" : "§4✘";
   }

   public void sendConsoleError(String text, Exception exception, boolean checkShutdown)
   {
      // Runs only when SEND_CONSOLE_ERROR is set in the config.
      if(CacheConf.SEND_CONSOLE_ERROR)
      {
         sendError(text, exception, checkShutdown);
      }
   }

   public void sendError(String text, Exception exception, boolean checkShutdown)
   {
      ConsoleUtils.sendError(text);

      if(exception != null)
      {
         exception.printStackTrace();
      }

      // When true, the whole server is stopped after the error is logged.
      if(checkShutdown)
      {
         server.shutdown();
      }
   }

   public void sendError(Object user, String text)
   {
      // A null user or the console is logged as info; any other user gets the text as a chat
      // message.
      if(user == null || (user instanceof ConsoleCommandSender))
      {
         ConsoleUtils.sendInfo(text);
      }
      else
      {
         sendUser((CommandSender) user, text);
      }
   }

   public void disconnect(Player user, String reason) throws NullPointerException
   {
      // The reason is checked before the user, so an empty reason throws even when the player is
      // offline.
      if(reason == null || reason.trim().isEmpty())
      {
         throw new NullPointerException("Kick reason cannot be null or empty!");
      }

      if(user == null || !user.isOnline())
      {
         return;
      }

      if(checkFoliaVersion)
      {
         FoliaKick.foliaKick(user, reason);
      }
      else
      {
         // The %reason% placeholder in the configured kick template is replaced by the given
         // reason.
         user.kickPlayer(CacheConf.CUSTOM_KICK.replace("%reason%", reason));
      }
   }
}
