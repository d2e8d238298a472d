/*
 * Holds mutable state for one player building a bounty step by step. stage records which input is
 * awaited next, and the setters fill in fields as each step completes. Only playerUuid is fixed.
 * Until their step runs, target and name are null, amount is 0.0 and both flags are false.
 * expiresAt is stored and replaced as callers choose, and nothing here checks it against the
 * clock.
 */
package com.callelio.dirtbounties.gui;

import java.util.UUID;

public final class PendingBountyInput {
    private final UUID playerUuid;
    private UUID targetUuid;
    private String targetName;
    private double amount;
    /**
     * Starts empty rather than null, so reason() can be read before the reason step without a null
     * check.
     */
    private String reason = "";
    private boolean anonymous;
    private boolean increase;
    private Stage stage;
    private long expiresAt;

    public PendingBountyInput(UUID playerUuid, Stage stage, long expiresAt) {
        this.playerUuid = playerUuid;
        this.stage = stage;
        this.expiresAt = expiresAt;
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    public UUID targetUuid() {
        return targetUuid;
    }

    public void targetUuid(UUID targetUuid) {
        this.targetUuid = targetUuid;
    }

    public String targetName() {
        return targetName;
    }

    public void targetName(String targetName) {
        this.targetName = targetName;
    }

    public double amount() {
        return amount;
    }

    public void amount(double amount) {
        this.amount = amount;
    }

    public String reason() {
        return reason;
    }

    public void reason(String reason) {
        this.reason = reason;
    }

    public boolean anonymous() {
        return anonymous;
    }

    public void anonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean increase() {
        return increase;
    }

    public void increase(boolean increase) {
        this.increase = increase;
    }

    public Stage stage() {
        return stage;
    }

    public void stage(Stage stage) {
        this.stage = stage;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public void expiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * Values are declared in the order TARGET, AMOUNT, REASON, CONFIRM; which transitions happen
     * is decided by the code that calls stage(...).
     */
    public enum Stage {
        TARGET,
        AMOUNT,
        REASON,
        CONFIRM
    }
}
