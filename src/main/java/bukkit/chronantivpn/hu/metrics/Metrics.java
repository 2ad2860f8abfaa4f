/*
 * Reads metrics.yml through the shared config helper and passes its enabled flag and server UUID
 * to MetricsBase, which starts the metrics scheduler. The file has to be created before getConf
 * can load it. If either step fails, the constructor returns quietly and metrics never start. Keys
 * that are missing or have the wrong type are repaired by getValue before they are used.
 */
package bukkit.chronantivpn.hu.metrics;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.UUID;

import mc.chronantivpn.hu.bstats.MetricsBase;

import org.bukkit.configuration.file.FileConfiguration;

public class Metrics
{
   private final CreateConf createConf;

   public Metrics(Main main)
   {
      // The field is assigned inside the condition, so the null check and the initialisation of
      // createConf happen in one step.
      if(main == null || (createConf = main.getCreateConf()) == null)
      {
         ShutdownUtils.shutdown();
         throw new NullPointerException("Metrics class failed to load!");
      }

      String metricsPath = "/metrics.yml";
      if(!createConf.createConf(metricsPath, false))
      {
         return;
      }

      FileConfiguration conf = createConf.getConf(metricsPath);
      if(conf == null)
      {
         return;
      }

      boolean enabled = getBoolean(conf, metricsPath, "enabled", true);
      // A new random UUID is made on every start, but getValue only saves it when the key is
      // missing or not a string, so an existing id stays the same across restarts.
      String serverUuid = getText(conf, metricsPath, "serverUuid", UUID.randomUUID().toString());

      new MetricsBase().startScheduler(enabled, true, main, serverUuid, "bukkit");
   }

   private Boolean getBoolean(FileConfiguration conf, String filePath, String text, Boolean defaultValue)
   {
      return getValue(conf, filePath, text, defaultValue, Boolean.class);
   }

   private String getText(FileConfiguration conf, String filePath, String text, String defaultValue)
   {
      return getValue(conf, filePath, text, defaultValue, String.class);
   }

   // Writes the default back to the file when the key is missing or has the wrong type
   private <Value> Value getValue(FileConfiguration conf, String filePath, String text, Value defaultValue, Class<Value> clazz)
   {
      // Example: if enabled holds "yes", it is a String and not a Boolean, so true is written and
      // saved, and the cast below then succeeds.
      if(!conf.isSet(text) || !clazz.isInstance(conf.get(text)))
      {
         conf.set(text, defaultValue);
         createConf.saveConf(filePath, conf);
      }

      return clazz.cast(conf.get(text));
   }
}
