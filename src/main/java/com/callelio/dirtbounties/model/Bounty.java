/*
 * Holds the bounty on one target: a running amount plus the list of contributions that built it.
 * The amount is clamped in the constructor, in setAmount and on each addContribution. Both
 * mutators stamp updatedAt with the current milliseconds, while the constructor takes all
 * timestamps as given. Contributions are copied into the bounty's own list and exposed only as a
 * read-only view.
 */
package com.callelio.dirtbounties.model;

import com.callelio.dirtbounties.util.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Bounty {
    private final UUID id;
    private final UUID targetUuid;
    private String targetName;
    private double amount;
    private final long createdAt;
    private long updatedAt;
    private long expiresAt;
    private final List<BountyContribution> contributions = new ArrayList<>();

    public Bounty(UUID id, UUID targetUuid, String targetName, double amount, long createdAt, long updatedAt, long expiresAt, List<BountyContribution> contributions) {
        this.id = id;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.amount = NumberUtil.clampMoney(amount);
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        // A null list is treated as empty, and the entries are copied, so later changes to the
        // caller's list do not reach this bounty.
        this.contributions.addAll(contributions == null ? List.of() : contributions);
    }

    public UUID id() {
        return id;
    }

    public UUID targetUuid() {
        return targetUuid;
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

    public long createdAt() {
        return createdAt;
    }

    public long updatedAt() {
        return updatedAt;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public void expiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public List<BountyContribution> contributions() {
        // The view is live: it shows later addContribution calls but rejects modification.
        return Collections.unmodifiableList(contributions);
    }

    public void addContribution(BountyContribution contribution) {
        contributions.add(contribution);
        // The new total is the old amount plus this contribution, clamped. It is not recomputed
        // from the list, so after setAmount the amount may differ from the sum of contributions.
        amount = NumberUtil.clampMoney(amount + contribution.amount());
        updatedAt = System.currentTimeMillis();
    }

    public void setAmount(double amount) {
        this.amount = NumberUtil.clampMoney(amount);
        this.updatedAt = System.currentTimeMillis();
    }

    public boolean isExpired(long now) {
        // An expiresAt of 0 or below means no expiry; with expiresAt 1000, now 1000 is already
        // expired.
        return expiresAt > 0L && now >= expiresAt;
    }

    public String topReason(String fallback) {
        // Scans newest first, so the most recently added non-blank reason wins; an empty list or
        // all-blank reasons return the fallback.
        for (int i = contributions.size() - 1; i >= 0; i--) {
            String reason = contributions.get(i).reason();
            if (reason != null && !reason.isBlank()) {
                return reason;
            }
        }
        return fallback;
    }
}
