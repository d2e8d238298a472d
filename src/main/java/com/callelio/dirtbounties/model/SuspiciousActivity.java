/*
 * Stores an immutable entry for flagged activity between a killer and a target, with both UUIDs
 * and names, a type, details, an integer severity and a creation time. Every field is stored
 * exactly as passed to the constructor, with no validation.
 */
package com.callelio.dirtbounties.model;

import java.util.UUID;

public final class SuspiciousActivity {
    private final UUID id;
    /**
     * A plain String rather than an enum, so any type value is accepted.
     */
    private final String type;
    private final UUID killerUuid;
    private final String killerName;
    private final UUID targetUuid;
    private final String targetName;
    private final String details;
    /**
     * No range is enforced here; any int is stored.
     */
    private final int severity;
    private final long createdAt;

    public SuspiciousActivity(UUID id, String type, UUID killerUuid, String killerName, UUID targetUuid, String targetName, String details, int severity, long createdAt) {
        this.id = id;
        this.type = type;
        this.killerUuid = killerUuid;
        this.killerName = killerName;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.details = details;
        this.severity = severity;
        this.createdAt = createdAt;
    }

    public UUID id() {
        return id;
    }

    public String type() {
        return type;
    }

    public UUID killerUuid() {
        return killerUuid;
    }

    public String killerName() {
        return killerName;
    }

    public UUID targetUuid() {
        return targetUuid;
    }

    public String targetName() {
        return targetName;
    }

    public String details() {
        return details;
    }

    public int severity() {
        return severity;
    }

    public long createdAt() {
        return createdAt;
    }
}
