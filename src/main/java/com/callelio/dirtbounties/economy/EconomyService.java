/*
 * Connects the plugin to a Vault economy provider without compiling against Vault. initialize
 * loads the Economy interface by name, asks the Bukkit services manager for its registered
 * provider and records whether the hook worked. balance, withdraw, deposit and format then call
 * that provider by reflection through invoke, which returns null when a method is missing or
 * throws. Each caller turns that null into a zero balance, a failure result or the config-based
 * format. initialize must run before the other calls: until it succeeds isReady is false and they
 * return those defaults without touching the provider.
 */
package com.callelio.dirtbounties.economy;

import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.util.NumberUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyService {
    private final JavaPlugin plugin;
    private final ConfigService configService;

    private Class<?> economyClass;
    private Object provider;
    private boolean ready;
    private String providerName = "None";

    public EconomyService(JavaPlugin plugin, ConfigService configService) {
        this.plugin = plugin;
        this.configService = configService;
    }

    public void initialize() {
        // State is reset first, so a second initialize that fails or finds economy disabled leaves
        // no stale provider marked ready.
        ready = false;
        provider = null;
        providerName = "None";

        // When disabled, ready stays false, so every withdraw or deposit returns a "provider is
        // missing" failure.
        if (!configService.main().getBoolean("economy.enabled", true)) {
            plugin.getLogger().info("Economy integration is disabled in config.yml.");
            return;
        }

        try {
            // Passing false only resolves the class without initializing it; when Vault is absent
            // the ClassNotFoundException is routed to logMissingProvider instead of breaking
            // startup.
            economyClass = Class.forName("net.milkbowl.vault.economy.Economy", false, plugin.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(economyClass);
            if (registration == null || registration.getProvider() == null) {
                logMissingProvider();
                return;
            }
            provider = registration.getProvider();
            // The implementation's simple class name is what providerName() reports, "None"
            // otherwise.
            providerName = provider.getClass().getSimpleName();
            ready = true;
            if (configService.main().getBoolean("economy.provider-log-on-enable", true)) {
                plugin.getLogger().info("Hooked economy provider through Vault services: " + providerName);
            }
        } catch (ClassNotFoundException | LinkageError ex) {
            logMissingProvider();
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not hook an economy provider.", ex);
        }
    }

    public boolean isReady() {
        // Both checks must hold, so a provider left over from before a reset is not used.
        return ready && provider != null;
    }

    public String providerName() {
        return providerName;
    }

    public double balance(OfflinePlayer player) {
        if (!isReady()) {
            return 0.0;
        }
        // Any non-Number result, including the null invoke returns on failure, reads as a balance
        // of 0.0.
        Object result = invoke("getBalance", new Class[]{OfflinePlayer.class}, player);
        return result instanceof Number number ? number.doubleValue() : 0.0;
    }

    public EconomyResult withdraw(OfflinePlayer player, double amount) {
        return transaction("withdrawPlayer", player, amount);
    }

    public EconomyResult deposit(OfflinePlayer player, double amount) {
        return transaction("depositPlayer", player, amount);
    }

    public String format(double amount) {
        // Clamping first means the provider and the config fallback format the same value.
        double clamped = NumberUtil.clampMoney(amount);
        if (isReady()) {
            Object result = invoke("format", new Class[]{double.class}, clamped);
            if (result instanceof String formatted && !formatted.isBlank()) {
                return formatted;
            }
        }
        // Fallback when no provider is hooked or it returns null or blank text: "{amount}" in the
        // configured template is replaced by the compact number, so the default template yields
        // "$" followed by that number.
        return configService.main().getString("economy.currency-format", "${amount}")
                .replace("{amount}", NumberUtil.compact(clamped));
    }

    private EconomyResult transaction(String method, OfflinePlayer player, double amount) {
        if (!isReady()) {
            return EconomyResult.failure("Economy provider is missing.");
        }
        // Zero or negative amounts succeed without calling the provider, so a negative withdrawal
        // is never passed on to it.
        if (amount <= 0) {
            return EconomyResult.ok();
        }
        // double.class targets the primitive-double overload, which getMethod needs for an exact
        // signature match.
        Object response = invoke(method, new Class[]{OfflinePlayer.class, double.class}, player, NumberUtil.clampMoney(amount));
        if (response == null) {
            return EconomyResult.failure("Economy provider returned no response.");
        }
        try {
            // The response type is unknown at compile time, so success is read by method name and
            // the message by field name. A missing member becomes a failure result, not an exception.
            Method success = response.getClass().getMethod("transactionSuccess");
            // Boolean.TRUE.equals treats a null or non-Boolean return as failure.
            boolean ok = Boolean.TRUE.equals(success.invoke(response));
            if (ok) {
                return EconomyResult.ok();
            }
            Field errorMessage = response.getClass().getField("errorMessage");
            Object message = errorMessage.get(response);
            // A null errorMessage field becomes generic text, so failure messages are never null.
            return EconomyResult.failure(message == null ? "Economy transaction failed." : message.toString());
        } catch (ReflectiveOperationException ex) {
            return EconomyResult.failure("Could not read economy transaction response.");
        }
    }

    // Calls a method on the economy provider reflectively; returns null on failure.
    private Object invoke(String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = provider.getClass().getMethod(methodName, parameterTypes);
            return method.invoke(provider, args);
        } catch (NoSuchMethodException ex) {
            plugin.getLogger().warning("Economy provider does not support method: " + methodName);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            plugin.getLogger().log(Level.WARNING, "Economy method failed: " + methodName, ex);
        }
        return null;
    }

    /**
     * With fail-if-missing set the message is logged as severe whatever the console flag says;
     * otherwise a warning appears only while logging.console.economy-status is true. The plugin
     * keeps running either way.
     */
    private void logMissingProvider() {
        String message = "No Vault-compatible economy provider is registered. Bounty economy actions will be blocked.";
        if (configService.main().getBoolean("economy.fail-if-missing", false)) {
            plugin.getLogger().severe(message);
        } else if (configService.main().getBoolean("logging.console.economy-status", true)) {
            plugin.getLogger().warning(message + " This also covers missing CMI Vault injector setup.");
        }
    }

    /**
     * ok() carries an empty message, and failure carries the reason text callers can show.
     */
    public record EconomyResult(boolean success, String message) {
        public static EconomyResult ok() {
            return new EconomyResult(true, "");
        }

        public static EconomyResult failure(String message) {
            return new EconomyResult(false, message);
        }
    }
}
