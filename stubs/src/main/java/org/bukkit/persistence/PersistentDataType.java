// Stand-in for the Paper server API, which no registry here serves.
package org.bukkit.persistence;

public record PersistentDataType<T>(Class<T> complexType) {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
}
