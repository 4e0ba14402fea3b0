// Stand-in for Paper's API: what plugin.yml says of a plugin.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
