// Stand-in for Paper's API: a namespaced key of the persistent data container.
package org.bukkit;

import java.io.Serializable;

public record NamespacedKey(String namespace, String key) implements Serializable {
}
