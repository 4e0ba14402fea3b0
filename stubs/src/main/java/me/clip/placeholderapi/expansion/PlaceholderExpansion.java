// Stand-in for PlaceholderAPI: an expansion answering %<identifier>_<params>%; register() hands it to the stand-in server.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.StandInServer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        StandInServer.current().expansions().put(getIdentifier().toLowerCase(), this);
        return true;
    }
}
