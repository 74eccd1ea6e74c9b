// Stand-in for the Paper server API, which no registry here serves: a click on a slot of an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Cancellable {

    private final Player whoClicked;
    private final Inventory view;
    private final ItemStack currentItem;

    public InventoryClickEvent(Player whoClicked, Inventory view, ItemStack currentItem) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.currentItem = currentItem;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }

    public Inventory getView() { return view; }

    public ItemStack getCurrentItem() { return currentItem; }
}
