// Stand-in for Paper's API: a place in a world; the stand-in server has no coordinates, so it names whom the place is by.
package org.bukkit;

public record Location(World world, String by) {
}
