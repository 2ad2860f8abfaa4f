/*
 * Stops the server through the static Bukkit API unless it is already stopping; the constructors
 * call it when a dependency is missing.
 */
package bukkit.chronantivpn.hu.utils;

import org.bukkit.Bukkit;

public class ShutdownUtils
{
   public static void shutdown()
   {
      if(!checkServerStop())
      {
         Bukkit.shutdown();
      }
   }

   // Older server versions lack Bukkit.isStopping()
   private static boolean checkServerStop()
   {
      try
      {
         return Bukkit.isStopping();
      }
      catch(NoSuchMethodError ignored)
      {
         return false;
      }
   }
}
