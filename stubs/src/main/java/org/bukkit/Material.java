// Stand-in for the Paper server API, which no registry here serves: the materials that AmetistBan names.
package org.bukkit;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, HOPPER, PLAYER_HEAD, YELLOW_WOOL,
    RED_CONCRETE, GREEN_CONCRETE, ORANGE_CONCRETE, LIME_CONCRETE, YELLOW_CONCRETE, GRAY_CONCRETE
}
