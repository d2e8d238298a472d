/*
 * Stores one immutable payment into a bounty: the placer, amount, fee, reason, anonymity flag and
 * creation time. Values are stored as given, with no clamping unlike Bounty.
 * Bounty.addContribution adds only amount to the bounty total, not fee. reason may be null or
 * blank, which Bounty.topReason skips.
 */
package com.callelio.dirtbounties.model;

import java.util.UUID;

public final class BountyContribution {
    private final UUID id;
    private final UUID placerUuid;
    private final String placerName;
    private final double amount;
    private final double fee;
    private final String reason;
    private final boolean anonymous;
    private final long createdAt;

    public BountyContribution(UUID id, UUID placerUuid, String placerName, double amount, double fee, String reason, boolean anonymous, long createdAt) {
        this.id = id;
        this.placerUuid = placerUuid;
        this.placerName = placerName;
        this.amount = amount;
        this.fee = fee;
        this.reason = reason;
        this.anonymous = anonymous;
        this.createdAt = createdAt;
    }

    public UUID id() {
        return id;
    }

    public UUID placerUuid() {
        return placerUuid;
    }

    public String placerName() {
        return placerName;
    }

    public double amount() {
        return amount;
    }

    public double fee() {
        return fee;
    }

    public String reason() {
        return reason;
    }

    public boolean anonymous() {
        return anonymous;
    }

    public long createdAt() {
        return createdAt;
    }
}
