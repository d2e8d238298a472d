// Stand-in for an economy plug-in behind Vault: balances in memory, registered by the stand-in server at its start.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Balances start at zero for any player, live only in memory, and are rounded to whole cents after
 * each change.
 */
public final class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(false, "Cannot withdraw a negative amount.");
        }
        if (getBalance(player) < amount) {
            return new EconomyResponse(false, "Insufficient funds.");
        }
        balances.put(player.getUniqueId(), cents(getBalance(player) - amount));
        return new EconomyResponse(true, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(false, "Cannot deposit a negative amount.");
        }
        balances.put(player.getUniqueId(), cents(getBalance(player) + amount));
        return new EconomyResponse(true, null);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.US, "$%,.2f", amount);
    }

    /** Kept to whole cents, so repeated sums do not drift. */
    private static double cents(double amount) {
        return Math.round(amount * 100.0) / 100.0;
    }
}
