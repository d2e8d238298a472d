/*
 * Checks bounty rules end to end: each test sets configuration keys with config, runs scripted
 * command lines through the harness's up or run, and matches fragments of the printed output with
 * has or lacks. Later lines in a script, and later scripts in the same test, see the balances,
 * bounties and cooldowns left by earlier ones, so their order matters. The expected figures imply
 * a $5,000.00 starting balance and a 5% placement fee charged on top of the stake unless
 * configured otherwise.
 */
package com.callelio.dirtbounties;

import com.callelio.dirtbounties.util.TimeUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that the commands, the claim and the timers rest on. */
class RulesTest extends Harness {
    @Test
    void feeModes() {
        // Deduct mode takes the 5% placement fee out of the stake, so 1,000 gives a 950 bounty,
        // while the 10% add fee is still charged on top, so adding 1,000 costs 1,100; Alice ends
        // at 5,000 − 1,000 − 1,100 = 2,900.
        config("economy.fees.placement-mode", "deduct", "economy.fees.add-percent", 10, "bounties.placement-cooldown", "0");
        has(up("as Alice bounty place Bob 1000", "as Alice bounty add Bob 1000", "money Alice"),
                "You placed a bounty of $950.00 on Bob. Fee $50.00, paid $1,000.00.",
                "You added $1,000.00 to the bounty on Bob, now $1,950.00. Fee $100.00, paid $1,100.00.", "Alice: $2,900.00");
        // A negative percent gives a $0.00 fee, not a rebate.
        config("economy.fees.placement-percent", -5);
        has(run("as Alice bounty place Carol 1000"), "You placed a bounty of $1,000.00 on Carol. Fee $0.00, paid $1,000.00.");
    }

    @Test
    void amountCaps() {
        config("bounties.max-amount", 10000, "bounties.placement-cooldown", "0");
        // 9,800 + 201 would pass the 10,000 cap, but + 200 meets it exactly and is allowed; with
        // its fee it costs 210, so Alice ends at 50,000 − 210 = 49,790.
        has(up("money Alice 50000", "as Alice bounty place Bob 99.99", "as Alice bounty place Bob 10000.01", "bountyadmin set Bob 9800",
                        "as Alice bounty add Bob 201", "as Alice bounty add Bob 200", "money Alice"),
                "The lowest bounty is $100.00.", "The highest bounty is $10,000.00.", "That would take the bounty past the limit of $10,000.00.",
                "now $10,000.00", "Alice: $49,790.00");
        config("bounties.stack-existing", false);
        // Carol's 100 bounty costs 105 with the fee, so Alice ends at 49,790 − 105 = 49,685.
        has(run("bountyadmin set Bob 100", "as Alice bounty place Bob 100", "as Alice bounty place Carol 100", "money Alice"),
                "That would take the bounty past the limit", "You placed a bounty of $100.00 on Carol", "Alice: $49,685.00");
    }

    @Test
    void placementCooldown() {
        // 9,999 plus its fee needs 10,498.95, so that placement is refused and nothing is charged;
        // only the Bob placement and the bypassed Carol placement cost 1,050 each, leaving 2,900.
        String out = up("as Alice bounty place Bob 9999", "as Alice bounty place Bob 1000", "as Alice bounty place Carol 1000",
                "perm Alice dirtbounties.bypass.cooldowns true", "as Alice bounty place Carol 1000", "money Alice");
        has(out, "You need $10,498.95 for that.", "You placed a bounty of $1,000.00 on Bob", "before placing another bounty.",
                "You placed a bounty of $1,000.00 on Carol", "Alice: $2,900.00");
        assertTrue(out.matches("(?s).*\\[Alice] \\[Bounties] Please wait (29|30)s before.*"), out);
    }

    @Test
    void claimRuleOrder() {
        config("claim-rules.worlds.list", List.of("arena"), "claim-rules.blocked-killer-game-modes", List.of("creative"));
        // With Bob in arena and Alice in creative, the world message comes back, not the game-mode
        // one, so the world rule is checked first; moving Bob back exposes the game-mode rule, and
        // switching Alice to survival then exposes the shared IP both joined from.
        String out = run("join Alice 5.5.5.5", "join Bob 5.5.5.5", "bountyadmin set Bob 1000", "op Alice", "op Bob",
                "perm Alice dirtbounties.claim false", "kill Bob Alice", "kill Bob Bob",
                "perm Alice dirtbounties.claim true", "perm Alice dirtbounties.bypass.claimrules false",
                "world Bob arena", "gamemode Alice creative", "kill Bob Alice", "world Bob world", "kill Bob Alice",
                "gamemode Alice survival", "kill Bob Alice");
        has(out, "[Alice] [Bounties] No bounty paid: you may not claim bounties.", "[Bob] [Bounties] No bounty paid: you cannot claim your own bounty.",
                "bounties cannot be claimed in this world.", "bounties cannot be claimed in your game mode.", "you share an IP address with the target.");
        config("claim-rules.prevent-same-ip-claims", false, "claim-rules.prevent-shared-known-ip-claims", false);
        // With no damage dealt, the claim fails on combat; the claim-rules bypass then lets Alice
        // claim despite both the arena world and the missing fight, and Bob's bounty is set again
        // for the next check.
        out = run("kill Bob Alice", "perm Alice dirtbounties.bypass.claimrules true", "world Bob arena", "kill Bob Alice", "bountyadmin set Bob 1000");
        has(out, "you did not fight the target long enough.", "[Alice] [Bounties] You claimed the bounty on Bob");
        // Without allow-bypass-permission, the arena rule blocks Alice even though she holds the
        // bypass permission.
        config("claim-rules.allow-bypass-permission", false);
        has(run("kill Bob Alice"), "bounties cannot be claimed in this world.");
    }

    @Test
    void antiAbuseCooldownsAndPairLimit() {
        // Alice's claim on Bob starts cooldowns that are expected to outlast bountyadmin reload:
        // Carol is blocked by Bob's target cooldown, and Alice by her own killer cooldown on Dave.
        String out = up("join Dave", "bountyadmin set Bob 100", "bountyadmin set Dave 100", "damage Alice Bob 5", "kill Bob Alice",
                "bountyadmin reload", "bountyadmin set Bob 100", "damage Carol Bob 5", "kill Bob Carol", "damage Alice Dave 5", "kill Dave Alice");
        // With those two cooldowns at zero, Alice is still blocked on Bob, now by the
        // killer-target pair cooldown.
        config("anti-abuse.killer-claim-cooldown", "0", "anti-abuse.target-claim-cooldown", "0");
        out += run("damage Alice Bob 5", "kill Bob Alice");
        // Alice's second paid claim on Bob is followed by a third attempt, which hits the pair
        // claim limit until bypass.cooldowns is granted.
        config("anti-abuse.killer-target-pair-cooldown", "0");
        out += run("damage Alice Bob 5", "kill Bob Alice", "bountyadmin set Bob 100", "damage Alice Bob 5", "kill Bob Alice",
                "perm Alice dirtbounties.bypass.cooldowns true", "kill Bob Alice");
        has(out, "[Alice] [Bounties] You claimed", "[Carol] [Bounties] No bounty paid: a claim cooldown is still running.",
                "[Alice] [Bounties] No bounty paid: a claim cooldown is still running.", "[Alice] [Bounties] No bounty paid: a claim cooldown",
                "[Alice] [Bounties] You claimed", "[Alice] [Bounties] No bounty paid: you have claimed this target's bounty too often lately.",
                "[Alice] [Bounties] You claimed");
        has(run("bountyadmin suspicious"), "Killer-target pair claim limit", "Killer-target pair cooldown", "Killer claim cooldown",
                "Target claim cooldown");
    }

    @Test
    void combatMinimums() {
        config("claim-rules.combat.min-hits", 2, "claim-rules.combat.window", "1s");
        // Alice's first two hits total 3.5 and fail, while a third makes 4.0 and pays, and Bob's
        // 10 on Alice does not count for her. Carol's lone 10 fails min-hits 2. Then 22 ticks,
        // 1.1s at 20 a second, push that hit out of the 1s window, so the next lone hit fails too,
        // and a second hit inside the window pays.
        has(up("join Dave", "bountyadmin set Bob 100", "bountyadmin set Dave 100", "damage Alice Bob 3", "damage Bob Alice 10",
                        "damage Alice Bob 0.5", "kill Bob Alice", "damage Alice Bob 0.5", "kill Bob Alice",
                        "damage Carol Dave 10", "kill Dave Carol", "tick 22", "damage Carol Dave 10", "kill Dave Carol",
                        "damage Carol Dave 1", "kill Dave Carol"),
                "[Alice] [Bounties] No bounty paid: you did not fight", "[Alice] [Bounties] You claimed",
                "[Carol] [Bounties] No bounty paid: you did not fight", "[Carol] [Bounties] No bounty paid: you did not fight",
                "[Carol] [Bounties] You claimed");
    }

    @Test
    void refunds() {
        config("refunds.on-admin-remove-percent", 50, "refunds.refund-fees", true, "refunds.minimum-refund", 600,
                "refunds.refund-offline-players", false, "bounties.placement-cooldown", "0");
        // Fees count toward refunds: half of Carol's 3,150 is 1,575, leaving her at 3,425. Half of
        // Alice's 1,050 is 525, under the 600 minimum, so she gets nothing and stays at 3,950.
        // Dave is offline, gets nothing and stays at 2,900.
        has(up("join Dave", "money Dave 5000", "as Alice bounty place Bob 1000", "as Carol bounty place Dave 3000", "as Dave bounty place Carol 2000",
                        "quit Dave", "bountyadmin remove Bob", "bountyadmin remove Dave", "bountyadmin remove Carol", "money Alice", "money Carol", "money Dave"),
                "Alice: $3,950.00", "Carol: $3,425.00", "Dave: $2,900.00");
        config("refunds.on-admin-remove-percent", 0, "refunds.minimum-refund", 0);
        has(run("as Alice bounty place Bob 1000", "bountyadmin remove Bob", "money Alice"), "Removed the bounty on Bob", "Alice: $2,900.00");
    }

    @Test
    void expiry() {
        config("expiration.max-duration", "1d", "expiration.banned-player-action", "expire", "storage.cleanup-expired-interval", "1s");
        // The 1d cap prints as 23h 59m because some time has passed and only two units are shown.
        // 21 ticks pass the 1s cleanup interval, and only the bounty on the banned Bob expires.
        has(up("bountyadmin set Bob 1000", "bountyadmin set Carol 900", "bounty list", "ban Bob", "tick 21"),
                "- Bob | $1,000.00 | 0 contributors | expires: 23h 59m", "Expired bounty on Bob");
        String out = run("bounty list");
        has(out, "- Carol |");
        lacks(out, "Bob");
        config("expiration.enabled", false);
        has(run("bountyadmin set Alice 500", "bounty view Alice"), "Expires: never");
    }

    @Test
    void durationParsing() {
        // 1h30m is 3,600,000 + 1,800,000 ms. Surrounding spaces are trimmed, unit case is ignored,
        // and a bare number means milliseconds.
        assertEquals(5_400_000L, TimeUtil.parseMillis("1h30m", -1));
        assertEquals(1_209_600_010L, TimeUtil.parseMillis(" 2W10MS ", -1));
        assertEquals(500L, TimeUtil.parseMillis("500", -1));
        assertEquals(0L, TimeUtil.parseMillis("0", -1));
        // Null, blank, unknown units, decimals, negatives and values that overflow a long all
        // return the given default, -1.
        for (String bad : new String[] {null, " ", "abc", "10x", "1.5h", "-5s", "99999999999999999w", "99999999999999999999"}) {
            assertEquals(-1L, TimeUtil.parseMillis(bad, -1), bad);
        }
        // 90,061,000 ms is 1d 1h 1m 1s and is shown with only its two largest units; leftovers are
        // dropped, so 999 ms shows as 0s.
        assertEquals("1d 1h", TimeUtil.formatDuration(90_061_000L));
        assertEquals("2m 5s", TimeUtil.formatDuration(125_400L));
        assertEquals("0s", TimeUtil.formatDuration(999L));
    }

    @Test
    void storageRoundTrip() {
        config("refunds.refund-fees", true, "expiration.default-duration", "2d");
        // The reason holds characters that have meaning in YAML; the trailing -a marks the bounty
        // anonymous and is left out of the stored reason.
        run("join Alice", "join Bob", "join Carol", "money Alice 5000", "as Alice bounty place Bob 1000 a: b # 'c' -a", "bountyadmin set Carol 100");
        restart();
        // Bob still shows 1d 23h after the default moves to 14d, so the expiry set under the 2d
        // default survives the restart. Alice's $1,050.00 matches the 1,000 stake plus its 50 fee.
        config("expiration.default-duration", "14d");
        has(run("bounty view Bob", "bountyadmin history Carol", "bountyadmin history Bob", "bountyadmin remove Bob", "money Alice"),
                "Reason: a: b # 'c'", "Expires: 1d 23h", "ADMIN_SET $100.00 Admin set", "PLACED $1,000.00 a: b # 'c' (anonymous)",
                "Alice: $1,050.00");
    }
}
