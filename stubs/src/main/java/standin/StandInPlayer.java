// Stand-in server: an online player, whose messages and opened menus the console prints.
package standin;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StandInPlayer extends StandInOfflinePlayer implements Player {
    private static final Inventory NO_MENU = new StandInInventory(null, 5, "Crafting");

    private final InetSocketAddress address;
    private World world;
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;
    private Player killer;

    StandInPlayer(StandInServer server, UUID uuid, InetSocketAddress address, World world) {
        super(server, uuid, null);
        this.address = address;
        this.world = world;
    }

    void world(World world) {
        this.world = world;
    }

    void gameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    void killer(Player killer) {
        this.killer = killer;
    }

    /** Null when no menu is open. */
    InventoryView openView() {
        return openView;
    }

    @Override
    public void sendMessage(Component message) {
        if (isOnline()) {
            server.tell(getName(), message);
        }
    }

    @Override
    public boolean hasPermission(String name) {
        return server.hasPermission(getUniqueId(), name);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Opening fires no InventoryOpenEvent, unlike on a real server.
        openView = () -> inventory;
        server.printInventory(getName(), (StandInInventory) inventory);
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : () -> NO_MENU;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is fired here, unlike Bukkit's closeInventory.
        openView = null;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public Location getLocation() {
        // A fresh default Location is returned on each call, not the player's real position as in
        // Bukkit.
        return new Location();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Sounds are not printed; only the lookup in Registry.SOUNDS matters to the plug-in.
    }

    @Override
    public Player getKiller() {
        return killer;
    }
}
