package cord.chronantivpn.hu.metrics;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.util.UUID;

import mc.chronantivpn.hu.bstats.MetricsBase;

import net.md_5.bungee.config.Configuration;

public class Metrics {
    private final CreateConf createConf;

    public Metrics(Main main) {
        if (main == null || (createConf = main.getCreateConf()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("Metrics class failed to load!");
        }

        String metricsPath = "/metrics.yml";
        if (!createConf.createConf(metricsPath, false)) {
            return;
        }

        Configuration conf = createConf.getConf(metricsPath);
        if (conf == null) {
            return;
        }

        boolean enabled = getValue(conf, metricsPath, "enabled", true, Boolean.class);
        String serverUuid = getValue(conf, metricsPath, "serverUuid", UUID.randomUUID().toString(), String.class);

        new MetricsBase().startScheduler(enabled, false, main, serverUuid, "bungeecord");
    }

    // Writes the default back to the file when the key is missing or has the wrong type
    private <Value> Value getValue(Configuration conf, String filePath, String text, Value defaultValue, Class<Value> clazz) {
        if (!conf.contains(text) || !clazz.isInstance(conf.get(text))) {
            conf.set(text, defaultValue);
            createConf.saveConf(filePath, conf);
        }
        return clazz.cast(conf.get(text));
    }
}
