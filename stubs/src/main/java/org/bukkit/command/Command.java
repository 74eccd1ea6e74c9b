// Stand-in for the Paper server API, which no registry here serves.
package org.bukkit.command;

public class Command {

    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
