// Stand-in for the Paper server API, which no registry here serves: a chat line, before it is shown.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncChatEvent extends Cancellable {

    private final Player player;

    public AsyncChatEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
