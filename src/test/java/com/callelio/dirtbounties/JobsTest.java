package com.callelio.dirtbounties;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test for each command, menu, timer, store and hook of the plug-in, run in the stand-in server. */
class JobsTest extends Harness {
    @Test
    void startLogsBountiesAndStopSaves() {
        has(up("as Alice bounty place Bob 1000"), "Hooked economy provider through Vault services: MemoryEconomy", "enabled with 0 active bounties.");
        lacks(read("players.yml"), "Alice");
        has(restart(), "DirtBounties disabled cleanly.", "enabled with 1 active bounties.");
        has(read("players.yml"), "name: Alice", "127.0.0.1");
    }

    @Test
    void help() {
        has(run("join Alice", "as Alice bounty help", "as Alice bounty nope"), "[Alice] DirtBounties commands",
                "[Alice] /bounty place <player> <amount> [reason] [-a|--anonymous] - place a bounty",
                "[Alice] [Bounties] Unknown subcommand. Commands: /bounty help, place, add");
    }

    @Test
    void place() {
        config("economy.broadcasts.milestone-thresholds", List.of(2000, 4000, 9000));
        String out = up("money Alice 9000", "as Alice bounty place Bob 5000 camping at spawn -a", "money Alice");
        has(out, "[Alice] [Bounties] You placed a bounty of $5,000.00 on Bob. Fee $250.00, paid $5,250.00.",
                "[Bob] [Bounties] Anonymous placed a bounty of $5,000.00 on Bob: camping at spawn",
                "[Carol] [Bounties] The bounty on Bob has reached $5,000.00!", "Alice: $3,750.00");
        count(2, out, "[Bob] [Bounties] The bounty on Bob has reached $5,000.00!");
        has(read("bounties.yml"), "target-name: Bob", "amount: 5000.0", "fee: 250.0", "anonymous: true");
        has(read("history.yml"), "type: PLACED", "camping at spawn (anonymous)");
    }

    @Test
    void add() {
        has(up("as Carol bounty add Bob 500", "as Alice bounty place Bob 1000", "as Carol bounty increase Bob 500", "money Carol"),
                "[Carol] [Bounties] There is no bounty on Bob.",
                "[Carol] [Bounties] You added $500.00 to the bounty on Bob, now $1,500.00. Fee $25.00, paid $525.00.", "Carol: $4,475.00");
        has(read("history.yml"), "type: INCREASED");
    }

    @Test
    void list() {
        has(run("bounty list"), "There are no active bounties.");
        for (int i = 1; i <= 11; i++) {
            run(String.format("join Pl%02d", i), String.format("bountyadmin set Pl%02d %d", i, i * 100));
        }
        String out = run("bounty list");
        assertTrue(out.startsWith("[console] - Pl11 | $1,100.00 | 0 contributors | expires: 13d 23h"), out);
        has(out, "- Pl10 |", "- Pl09 |", "- Pl02 |");
        count(10, out, "[console] - ");
        lacks(out, "Pl01");
    }

    @Test
    void top() {
        has(run("join Alice", "join Bob", "join Carol", "bountyadmin set Bob 2000", "bountyadmin set Carol 3000", "as Alice bounty top"),
                "[Alice] #1 Carol - $3,000.00\n[Alice] #2 Bob - $2,000.00\n");
    }

    @Test
    void view() {
        has(up("as Alice bounty place Bob 1000 camping", "as Carol bounty view Bob", "bounty view Alice"),
                "[Carol] Bounty on Bob\n[Carol] Total: $1,000.00\n[Carol] Contributors: 1\n[Carol] Reason: camping\n[Carol] Expires: 13d 23h",
                "[Carol] opens \"Bounty on Bob\" (27 slots)", "slot 11: EMERALD \"Add to this bounty\"",
                "slot 13: PLAYER_HEAD \"Bob\" | Bounty: $1,000.00", "[console] [Bounties] There is no bounty on Alice.");
    }

    @Test
    void claimInfo() {
        config("claim-rules.prevent-same-ip-claims", false, "claim-rules.worlds.mode", "whitelist", "claim-rules.worlds.list", List.of("arena"));
        has(run("join Bob", "bounty claiminfo Bob"), "Claim rules (bounty on Bob)", "PvP kill required: yes",
                "Same-IP claims blocked: no", "Worlds: whitelist [arena]", "Recent combat required: yes");
    }

    @Test
    void menus() {
        String out = up("as Bob bounty", "click Bob 49", "chat Bob cancel", "chat Bob hello",
                "as Alice bounty", "click Alice 49", "chat Alice Bob", "chat Alice 1,000", "chat Alice skip", "click Alice 13", "click Alice 11",
                "as Carol bounty gui", "click Carol 0", "click Carol 11", "chat Carol 500", "chat Carol more", "click Carol 11",
                "as Carol bounty", "click Carol 48");
        has(out, "[Bob] [Bounties] Bounty input cancelled.", "[Alice] <Bob> hello", "[Alice] opens \"Bounties (1/1)\"", "Type the name of the player",
                "Type the amount for Bob", "Type a reason", "[Alice] opens \"Confirm bounty on Bob\" (27 slots)",
                "slot 4: PAPER \"Bounty on Bob\" | Bounty: $1,000.00 | Fee: $50.00 | Total cost: $1,050.00 | Reason: No reason given.",
                "slot 13: NAME_TAG \"Anonymous: on\"", "[Alice] [Bounties] You placed a bounty of $1,000.00 on Bob.",
                "[Carol] opens \"Bounties (1/1)\"", "[Carol] opens \"Bounty on Bob\"", "[Carol] [Bounties] Type the amount for Bob",
                "[Carol] [Bounties] You added $500.00 to the bounty on Bob, now $1,500.00.",
                "[Carol] opens \"Top bounties\"", "slot 0: PLAYER_HEAD \"#1 Bob\" | Bounty: $1,500.00");
        lacks(out, "<Alice>", "<Carol>");
        has(read("history.yml"), "note: more", "note: No reason given. (anonymous)");
    }

    @Test
    void claimOnKill() {
        config("economy.fees.claim-tax-percent", 10, "economy.fees.claim-sink-percent", 5,
                "anti-abuse.run-console-commands-on-suspicious", true, "anti-abuse.suspicious-commands", List.of("bountyadmin set {target} 8000"));
        String out = up("as Alice bounty place Bob 1000", "kill Bob", "kill Bob Carol", "damage Carol Bob 4", "kill Bob Carol", "money Carol", "bounty list");
        has(out, "[Carol] [Bounties] No bounty paid: you did not fight the target long enough.", "The bounty on Bob is now $8,000.00.",
                "[Carol] [Bounties] You claimed the bounty on Bob and were paid $6,800.00.", "[Alice] [Bounties] Carol claimed the $8,000.00 bounty on Bob!",
                "Carol: $11,800.00", "There are no active bounties.");
        has(read("suspicious.yml"), "CLAIM_DENIED", "Combat requirement failed", "ENVIRONMENTAL_DEATH");
        has(read("history.yml"), "type: CLAIMED", "actor-name: Carol", "amount: 6800.0");
    }

    @Test
    void ipTracking() {
        has(run("join Alice 1.1.1.1", "quit Alice", "join Alice 2.2.2.2", "join Bob 1.1.1.1", "bountyadmin set Bob 1000",
                        "damage Alice Bob 5", "kill Bob Alice", "quit Bob", "join Bob 2.2.2.2", "damage Alice Bob 5", "kill Bob Alice"),
                "[Alice] [Bounties] No bounty paid: you have shared an IP address with the target.",
                "[Alice] [Bounties] No bounty paid: you share an IP address with the target.");
    }

    @Test
    void reload() {
        run("join Alice", "join Bob", "money Alice 5000");
        write("messages.yml", read("messages.yml").replace("&6Bounties", "&6BB"));
        has(config("bounties.min-amount", 2000), "[console] [BB] DirtBounties reloaded.");
        has(run("as Alice bounty place Bob 1000", "as Alice bountyadmin reload"),
                "[Alice] [BB] The lowest bounty is $2,000.00.", "[Alice] [BB] You do not have permission to do that.");
    }

    @Test
    void remove() {
        String out = up("as Alice bounty place Bob 1000", "as Carol bounty add Bob 400", "bountyadmin remove Bob",
                "money Alice", "money Carol", "bounty list", "bountyadmin remove Bob");
        has(out, "[console] [Bounties] Removed the bounty on Bob ($1,400.00).", "Alice: $4,950.00", "Carol: $4,980.00",
                "There are no active bounties.", "There is no bounty on Bob.");
        has(read("history.yml"), "type: ADMIN_REMOVE", "type: REFUND");
    }

    @Test
    void clearAll() {
        has(up("as Alice bounty place Bob 1000", "as Carol bounty place Alice 2000", "bountyadmin clearall", "bounty list",
                        "bountyadmin clearall confirm", "bounty list", "money Alice", "money Carol"),
                "Type /bountyadmin clearall confirm to go ahead.", "- Bob |", "Cleared 2 bounties.", "There are no active bounties.",
                "Alice: $4,950.00", "Carol: $4,900.00");
    }

    @Test
    void adminSet() {
        String out = up("as Alice bounty place Bob 1000", "bountyadmin set Bob 2,500", "bountyadmin set Bob abc", "bountyadmin set Nobody 100",
                "bountyadmin set Bob 0", "bounty view Bob", "money Alice");
        has(out, "The bounty on Bob is now $2,500.00.", "Please give a valid amount.", "That player could not be found.",
                "Please give a valid amount.", "Total: $2,500.00", "Contributors: 0", "Alice: $3,950.00");
        has(read("history.yml"), "type: ADMIN_SET");
    }

    @Test
    void expire() {
        has(up("as Alice bounty place Bob 1000", "bountyadmin expire Bob", "money Alice", "bounty list"),
                "Removed the bounty on Bob ($1,000.00).", "Alice: $4,450.00", "There are no active bounties.");
        has(read("history.yml"), "type: EXPIRED");
    }

    @Test
    void history() {
        String out = up("as Alice bounty place Bob 1000 camping", "bountyadmin history Carol", "bountyadmin history Bob", "bountyadmin history Alice");
        has(out, "No bounty history for Carol.", "] PLACED $1,000.00 camping", "] PLACED $1,000.00 camping");
    }

    @Test
    void suspicious() {
        has(up("bountyadmin suspicious", "as Alice bounty place Bob 1000", "kill Bob Carol", "bountyadmin suspicious"),
                "No suspicious activity recorded.", "] CLAIM_DENIED Combat requirement failed");
    }

    @Test
    void adminMenus() {
        String out = up("as Alice bounty place Bob 1000", "kill Bob Carol", "as Bob bountyadmin gui", "op Carol", "as Carol bountyadmin gui",
                "click Carol 11", "click Carol 49", "click Carol 15");
        has(out, "[Bob] [Bounties] You do not have permission to do that.", "[Carol] opens \"Bounty admin\" (27 slots)",
                "[Carol] opens \"Bounty history\" (54 slots)", "slot 0: PAPER \"PLACED", "| Target: Bob | By: Alice | Amount: $1,000.00",
                "[Carol] opens \"Bounty admin\"", "[Carol] opens \"Suspicious activity\" (54 slots)",
                "| Killer: Carol | Target: Bob | Details: Combat requirement failed | Severity: 1");
    }

    @Test
    void tabCompletion() {
        has(run("join Alice", "join Bob", "bountyadmin set Bob 100", "quit Bob", "tab Alice bounty ", "tab Alice bounty place ",
                        "tab Alice bounty add Bob 1", "tab Alice bounty place Bob 100 x -", "tab Alice bountyadmin ", "tab console bountyadmin re",
                        "tab console bountyadmin clearall c", "tab console bountyadmin set Bob "),
                "[tab] add, claiminfo, gui, help, list, place, top, view\n", "[tab] Alice, Bob\n", "[tab] 100, 1000, 10000\n",
                "[tab] --anonymous\n", "[tab]\n", "[tab] reload, remove\n", "[tab] confirm\n", "[tab] 100, 1000, 10000, 5000\n");
    }

    @Test
    void timers() {
        config("expiration.default-duration", "1s", "storage.cleanup-expired-interval", "1s", "storage.autosave-interval", "1s");
        up("as Alice bounty place Bob 1000");
        lacks(read("players.yml"), "Carol");
        has(run("tick 40", "money Alice", "bounty list"), "Expired bounty on Bob worth 1000.0", "Cleaned up 1 expired bounties.",
                "Alice: $4,450.00", "There are no active bounties.");
        has(read("players.yml"), "name: Carol");
    }

    @Test
    void storageSurvivesRestart() {
        run("join Alice 1.1.1.1", "join Bob", "money Alice 5000", "as Alice bounty place Bob 1000 camping", "kill Bob Alice");
        has(restart(), "enabled with 1 active bounties.");
        has(run("join Alice 2.2.2.2", "join Bob 1.1.1.1", "bounty view Bob", "bountyadmin history Bob", "bountyadmin suspicious",
                        "damage Alice Bob 5", "kill Bob Alice"),
                "Contributors: 1", "Reason: camping", "] PLACED $1,000.00 camping", "] CLAIM_DENIED Combat requirement failed",
                "[Alice] [Bounties] No bounty paid: you have shared an IP address with the target.");
    }

    @Test
    void placeholders() {
        has(run("join Alice", "join Bob", "join Carol", "join Dave", "bountyadmin set Bob 1500", "bountyadmin set Carol 2500",
                        "bountyadmin set Dave 500", "damage Alice Dave 5", "kill Dave Alice",
                        "papi Alice %dirtbounties_total_active_bounties%|%dirtbounties_total_active_value%|%dirtbounties_top_target%|"
                                + "%dirtbounties_top_amount%|%dirtbounties_rank_1%|%dirtbounties_rank_2%|%dirtbounties_rank_3%|"
                                + "%dirtbounties_has_bounty%|%dirtbounties_player_bounty%|%dirtbounties_claimed_count%|%dirtbounties_nope%",
                        "papi Bob %dirtbounties_has_bounty% %dirtbounties_current_player_bounty%"),
                "[papi] 2|$4,000.00|Carol|$2,500.00|Carol:$2,500.00|Bob:$1,500.00||no|0|1|%dirtbounties_nope%\n", "[papi] yes $1,500.00\n");
    }

    @Test
    void webhooks() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            bodies.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            config("webhooks.enabled", true, "webhooks.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook");
            up("as Alice bounty place Bob 1000 camping \"here\"");
            assertEquals("POST {\"content\":\"Alice placed a bounty of $1K on Bob: camping \\\"here\\\"\"}", bodies.poll(10, TimeUnit.SECONDS));
            run("as Carol bounty add Bob 500");
            assertEquals("POST {\"content\":\"Carol raised the bounty on Bob to $1.5K: No reason given.\"}", bodies.poll(10, TimeUnit.SECONDS));
            run("damage Carol Bob 5", "kill Bob Carol");
            assertEquals("POST {\"content\":\"Carol claimed the bounty on Bob and was paid $1.5K\"}", bodies.poll(10, TimeUnit.SECONDS));
            run("bountyadmin set Bob 100");
            assertEquals("POST {\"content\":\"CONSOLE: Set bounty on Bob to $100.00\"}", bodies.poll(10, TimeUnit.SECONDS));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void economy() {
        has(run("join Alice", "join Bob", "money Alice 1000", "as Alice bounty place Bob 1000", "money Alice",
                        "as Alice bounty place Bob 952.38", "money Alice"),
                "[Alice] [Bounties] You need $1,050.00 for that.", "Alice: $1,000.00", "Fee $47.62, paid $1,000.00.", "Alice: $0.00");
        stop();
        set("economy.fail-if-missing", true);
        String out = start(false) + run("join Carol", "as Carol bounty help");
        has(out, "[SEVERE] [DirtBounties] No Vault-compatible economy provider is registered.", "DirtBounties failed to enable safely.");
        lacks(out, "[Carol]");
    }
}
