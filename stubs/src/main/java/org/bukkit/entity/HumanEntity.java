// Stand-in for the Paper server API, which no registry here serves.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public class HumanEntity extends CommandSender {

    private final UUID uuid;

    public HumanEntity(String name, UUID uuid) {
        super(name);
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }
}
