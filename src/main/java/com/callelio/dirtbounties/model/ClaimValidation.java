/*
 * Gives the outcome of a claim check: allow() has an empty key and reason, while denied carries a
 * message key plus a reason text.
 */
package com.callelio.dirtbounties.model;

public record ClaimValidation(boolean allowed, String messageKey, String reason) {
    public static ClaimValidation allow() {
        return new ClaimValidation(true, "", "");
    }

    public static ClaimValidation denied(String messageKey, String reason) {
        return new ClaimValidation(false, messageKey, reason);
    }
}
