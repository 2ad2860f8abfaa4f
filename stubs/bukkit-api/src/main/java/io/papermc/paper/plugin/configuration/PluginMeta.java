// Stand-in for the Paper/Folia API (io.papermc.paper): only the members ChronAntiVPN and the stand-ins call.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();

    String getMainClass();

    String getVersion();

    List<String> getAuthors();
}
