// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: the members DirtBounties reads by reflection.
package net.milkbowl.vault.economy;

public final class EconomyResponse {
    private final boolean success;
    public final String errorMessage;

    public EconomyResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return success;
    }
}
