package com.callelio.dirtbounties.model;

import java.util.UUID;

/**
 * One history entry. type is free text such as PLACED, CLAIMED or REFUND; actorUuid is null for
 * the console.
 */
public record BountyHistoryRecord(UUID id, String type, UUID targetUuid, String targetName, UUID actorUuid, String actorName, double amount, String note, long createdAt) {
}
