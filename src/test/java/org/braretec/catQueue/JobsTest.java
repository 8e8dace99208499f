/*
 * Runs CatQueue end to end through Proxy. Each test writes a config.yml or none, feeds console
 * lines such as login, connect, quit and "as <player> <command>", and compares the lines printed.
 * id builds the offline-mode UUID from a name, and queueState seeds queue_state.csv before
 * start-up so restored queues can be checked. Scheduled work runs only when a test calls tick, so
 * decay, music, messages, timeouts and the autoscaler are stepped by hand. A test that needs two
 * setups gives each its own subfolder, because the plugin reads and writes under plugins/catqueue.
 */
package org.braretec.catQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.braretec.catQueue.music.NbsParserTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

import standin.discord.WebhookStandIn;

/** One test a job of shared/JOBS.md, through CatQueue in the stand-in proxy. */
class JobsTest {

    /**
     * Name-based UUID of "OfflinePlayer:" plus the name, the form that ids in printed output and
     * in seeded CSV rows must match. The same name always gives the same id.
     */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** queue_state.csv rows: name, priority, seconds since joining. */
    static void queueState(Path dir, Object... rows) throws Exception {
        // joinedEpoch is now minus the given seconds, so ("Alice", 10, 30) writes Alice's UUID,
        // priority 10 and a join time 30 seconds ago.
        StringBuilder csv = new StringBuilder("uuid,priority,joinedEpoch\n");
        for (int i = 0; i < rows.length; i += 3) {
            // The seconds must be passed as an Integer, since the (int) cast throws
            // ClassCastException on a Long.
            csv.append(id((String) rows[i])).append(',').append(rows[i + 1]).append(',')
                    .append(Instant.now().getEpochSecond() - (int) rows[i + 2]).append('\n');
        }
        Files.createDirectories(dir.resolve("plugins/catqueue"));
        Files.writeString(dir.resolve("plugins/catqueue/queue_state.csv"), csv);
    }

    @Test
    void startUpWritesConfigRestoresStateAndRegistersAll(@TempDir Path dir) throws Exception {
        // Alice is restored as queued 30 s ago at priority 10, and Bob's 42 s of total wait is
        // seeded into the leaderboard.
        queueState(dir, "Alice", 10, 30);
        Files.writeString(dir.resolve("plugins/catqueue/leaderboard.csv"), "uuid,totalSeconds\n" + id("Bob") + ",42\n");
        Proxy p = new Proxy(dir, null);
        // No config.yml existed, so start-up writes the full commented file at version 2 and makes
        // no migrated copy.
        assertTrue(Files.readString(p.data.resolve("config.yml")).startsWith("# CatQueue configuration\nconfigVersion: 2"));
        assertFalse(Files.exists(p.data.resolve("config.migrated.yml")));
        // Alice counts toward the size although she is not logged in, because she came back from
        // queue_state.csv.
        assertEquals("[console] Queue size: 1", p.last("queueadmin size"));
        assertTrue(p.last("queuetop").endsWith("#1  " + id("Bob") + "  \u2022  42s"));
        for (String command : List.of("queue", "queueskip", "queuemute", "queuemusic")) {
            assertFalse(p.last(command).startsWith("Unknown command"), command);
        }
        // Carol lines up behind restored Alice; the ETA grows by 3 s per place, so place 2 gives
        // 6s.
        assertEquals("[Carol] \u00a7aYou entered the queue. Position: 2 (ETA 6s)", p.last("login Carol"));
        p.run("quit Carol", "login Carol");
        assertEquals("[Carol] Queue position: 2 | ETA: 0m 6s", p.last("as Carol queue"));
        Files.createDirectories(dir.resolve("bad/plugins/catqueue"));
        // An unreadable config.yml does not stop start-up: this proxy still queues Ann.
        Files.writeString(dir.resolve("bad/plugins/catqueue/config.yml"), "queue: [\n");
        assertEquals("[console] Queue size: 1", new Proxy(dir.resolve("bad"), null).last("login Ann", "queueadmin size"));
    }

    @Test
    void oldConfigIsMigratedIntoACopy(@TempDir Path dir) throws Exception {
        // Old layout with a top-level application block and no configVersion.
        String old = "application:\n  enabled: true\n  apiKey: key\nmessages:\n  actionBar:\n    intervalTicks: 40\n";
        Files.createDirectories(dir.resolve("plugins/catqueue"));
        Files.writeString(dir.resolve("plugins/catqueue/config.yml"), old);
        Proxy p = new Proxy(dir, null);
        assertEquals(old, Files.readString(p.data.resolve("config.yml")));
        CommentedConfigurationNode m = YamlConfigurationLoader.builder().path(p.data.resolve("config.migrated.yml")).build().load();
        // The API key moves under pterodactyl.application, and the old top-level application node
        // is absent from the copy.
        assertEquals("key", m.node("pterodactyl", "application", "apiKey").getString());
        assertTrue(m.node("application").virtual());
        // Values the old file set, such as intervalTicks 40, are kept, while keys it lacked, like
        // enabled and text, are filled with defaults.
        assertEquals(40, m.node("messages", "actionBar", "intervalTicks").getInt());
        assertTrue(m.node("messages", "actionBar", "enabled").getBoolean());
        assertEquals("&eQueue %position% \u2022 ETA %eta%", m.node("messages", "actionBar", "text").getString());
        assertEquals(2, m.node("configVersion").getInt());
    }

    @Test
    void loginQueuesByPriorityAndWhitelistBypasses(@TempDir Path dir) throws Exception {
        Proxy p = new Proxy(dir, "whitelist:\n  enabled: true\n");
        // This config.yml sets no messages, so the join text has no colour code or colon, unlike
        // the default from the generated file in the start-up test.
        assertEquals(List.of("[Pat] You entered the queue. Position 1 (ETA 3s)"), p.run("login Pat"));
        // Sam holds catqueue.staff and ranks first. The two VIPs follow in join order, Vic before
        // Val, and plain Pat falls from place 1 to place 4.
        p.run("login Vic catqueue.vip", "login Sam catqueue.staff catqueue.vip", "login Val catqueue.vip");
        assertEquals(List.of("[Sam] Queue position: 1 | ETA: 0m 3s", "[Vic] Queue position: 2 | ETA: 0m 6s",
                "[Val] Queue position: 3 | ETA: 0m 9s", "[Pat] Queue position: 4 | ETA: 0m 12s"),
                p.run("as Sam queue", "as Vic queue", "as Val queue", "as Pat queue"));
        // Wes holds catqueue.whitelist, so he prints nothing and is never queued: the size stays 4
        // and he connects at once.
        assertEquals(List.of(), p.run("login Wes catqueue.whitelist"));
        assertEquals("[console] Queue size: 4", p.last("queueadmin size"));
        assertEquals("Wes connected to lobby", p.last("connect Wes lobby"));
    }

    @Test
    void firstPlayerLeavesForAServerWithRoom(@TempDir Path dir) throws Exception {
        // The reward command runs on the console with its placeholders filled, so its setcap reply
        // shows that %player% and %wait_seconds% were replaced.
        Proxy p = new Proxy(dir, "rewards:\n  enabled: true\n  commands: ['queueadmin setcap %player%-%wait_seconds% 1']\n");
        p.run("login Alice", "login Bob");
        assertEquals("Bob was denied lobby", p.last("connect Bob lobby"));
        // A capacity override of 0 leaves no room, so even Alice at the front is denied until
        // clearcap removes the override.
        p.run("queueadmin setcap lobby 0");
        assertEquals("Alice was denied lobby", p.last("connect Alice lobby"));
        p.run("queueadmin clearcap lobby");
        List<String> out = p.run("connect Alice lobby");
        assertEquals(3, out.size(), out.toString());
        assertTrue(out.get(0).matches("\\[Alice] Thanks for waiting ~\\d+s\\. Enjoy!"), out.get(0));
        assertTrue(out.get(1).matches("\\[console] Set capacity for Alice-\\d+ to 1"), out.get(1));
        assertEquals("Alice connected to lobby", out.get(2));
        assertTrue(p.last("queuetop").startsWith("[console] Queue Leaderboard \u2022 Page 1 (size 10)\n#1  Alice  \u2022  "));
        // After a real departure, Bob's ETA at place 1 reads 1m 0s, not the 3s seen while nobody
        // had left yet.
        assertEquals("[Bob] Queue position: 1 | ETA: 1m 0s", p.last("as Bob queue"));
    }

    @Test
    void graceKeepsThePlaceForTheAdminMinutesAndThenExpiresAndAFreshJoinDecaysAfresh(@TempDir Path dir) throws Exception {
        // Dave is restored at priority 100, joined 35 minutes ago, and Erin at priority 9, just
        // joined.
        queueState(dir, "Dave", 100, 35 * 60, "Erin", 9, 0);
        Proxy p = new Proxy(dir, "queue:\n  graceMinutes: 0\npriority:\n  decay:\n    minutesPerStep: 1\n    minPriority: 9\n");
        p.tick(Duration.ofMinutes(1));
        // Dave reaches the lobby and leaves the queue, so logging back in as a VIP is a fresh join
        // with a fresh decay.
        p.run("login Dave", "connect Dave lobby", "quit Dave", "login Dave catqueue.vip");
        // Grace is 5 when Alice quits and 0 when Bob quits, so each quit is judged by the grace in
        // force at that moment.
        p.run("queueadmin grace set 5", "login Alice", "login Bob", "login Carol", "quit Alice",
                "queueadmin grace set 0", "quit Bob");
        Thread.sleep(61_000);
        p.tick(Duration.ofMinutes(1));
        p.run("login Alice", "login Bob");
        // Alice came back inside her 5 minutes of grace and keeps place 3, while Bob, who had no
        // grace, rejoins at the back at place 5. The ETA here is 60 s per place.
        assertEquals("[Dave] Queue position: 2 | ETA: 2m 0s", p.last("as Dave queue"));
        assertEquals("[Alice] Queue position: 3 | ETA: 3m 0s", p.last("as Alice queue"));
        assertEquals("[Bob] Queue position: 5 | ETA: 5m 0s", p.last("as Bob queue"));
    }

    @Test
    void queueCommandShowsPositionAndVipSkip(@TempDir Path dir) throws Exception {
        Proxy p = new Proxy(dir, null);
        p.run("login Alice catqueue.vip", "login Bob catqueue.vip", "login Carol");
        assertEquals("[Bob] Queue position: 2 | ETA: 0m 6s", p.last("as Bob queue"));
        // queue skip lets a VIP move up; Bob goes from place 2 to place 1.
        assertEquals("[Bob] \u00a76Priority applied. Position: 1", p.last("as Bob queue skip"));
        assertEquals("[Carol] You don't have permission to skip.", p.last("as Carol queue skip"));
        p.run("queueadmin remove Alice");
        assertEquals(List.of("[Alice] You are not in the queue."), p.run("as Alice queue skip"));
        assertEquals("[Alice] You are not in the queue.", p.last("as Alice queue"));
        assertEquals("[console] This command is for players.", p.last("queue"));
    }

    @Test
    void queueSkipMovesUpByAtMostMaxDelta(@TempDir Path dir) throws Exception {
        Proxy p = new Proxy(dir, "skip:\n  maxDelta: 2\n");
        p.run("login Alice", "login Bob", "login Carol catqueue.skip");
        // Dan, a VIP, takes place 1 and pushes Carol from place 3 to place 4.
        p.run("queueadmin reprioritize none 0", "login Dan catqueue.vip");
        // Carol asks for 5 places but is capped at 2, so 4 − 2 gives place 2.
        assertEquals("[Carol] You skipped ahead by 2. New position: 2.", p.last("as Carol queueskip 5"));
        assertEquals("[Bob] You don't have permission to skip.", p.last("as Bob queueskip"));
        p.run("queueadmin next");
        assertEquals("[Carol] You're already at the front of the queue.", p.last("as Carol queueskip"));
        p.run("queueadmin remove Carol");
        assertEquals("[Carol] You're not in the queue.", p.last("as Carol queueskip"));
        Proxy off = new Proxy(dir.resolve("off"), "skip:\n  enabled: false\n");
        off.run("login Carol catqueue.skip");
        assertEquals("[Carol] Skipping is disabled.", off.last("as Carol queueskip"));
    }

    @Test
    void queueTopPagesByTotalWait(@TempDir Path dir) throws Exception {
        assertEquals("[console] No leaderboard data yet.", new Proxy(dir.resolve("empty"), null).last("queuetop"));
        Files.createDirectories(dir.resolve("plugins/catqueue"));
        // Totals are A 5 s, B 50 s and C 20 s, and ranking is by total, so the order is B, C, A.
        Files.writeString(dir.resolve("plugins/catqueue/leaderboard.csv"),
                "uuid,totalSeconds\n" + id("A") + ",5\n" + id("B") + ",50\n" + id("C") + ",20\n");
        Proxy p = new Proxy(dir, null);
        p.run("login B");
        // Page 2 with size 1 holds rank 2 only, which is C at 20s; a page "x" that is not a number
        // falls back to page 1.
        assertEquals("[console] Queue Leaderboard \u2022 Page 2 (size 1)\n#2  " + id("C") + "  \u2022  20s", p.last("queuetop 2 1"));
        assertEquals("[console] Queue Leaderboard \u2022 Page 1 (size 2)\n#1  B  \u2022  50s\n#2  " + id("C") + "  \u2022  20s", p.last("queuetop x 2"));
        assertEquals("[console] No entries for this page.", p.last("queuetop 4 1"));
    }

    @Test
    void musicPlaysToQueuedPlayersAndMuteToggles(@TempDir Path dir) throws Exception {
        // With tempoTicks 1, each 50 ms tick plays the next note of the two-note list.
        Proxy p = new Proxy(dir, "music:\n  enabled: true\n  tempoTicks: 1\n  notes: [12, 0]\n");
        p.run("login Alice", "login Bob");
        // Bob mutes before the first note, so only Alice hears it; after he unmutes, the next note
        // reaches both players.
        assertEquals("[Bob] Queue music: muted. Use /queuemute again to unmute.", p.last("as Bob queuemute"));
        assertEquals(List.of("[Alice sound] minecraft:block.note_block.harp 0.8 2.0"), p.tick(Duration.ofMillis(50)));
        assertEquals("[Bob] Queue music: unmuted.", p.last("as Bob queuemute"));
        assertEquals(2, p.tick(Duration.ofMillis(50)).size());
        assertEquals("[console] Player-only command.", p.last("queuemute"));
    }

    @Test
    void queueMusicListsPlaysAndStopsSongs(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins/catqueue/songs"));
        // The song bytes come from NbsParserTest, one file in a version-5 layout and one in the
        // older layout, so listing and playing cover both.
        Files.write(dir.resolve("plugins/catqueue/songs/new.nbs"), NbsParserTest.version5());
        Files.write(dir.resolve("plugins/catqueue/songs/old.nbs"), NbsParserTest.oldFormat());
        Proxy p = new Proxy(dir, "music:\n  enabled: true\n  tempoTicks: 1\n");
        p.run("login Alice");
        assertEquals("[console] Songs: new.nbs, old.nbs", p.last("queuemusic list"));
        assertEquals("[Alice] You don't have permission to change the queue music.", p.last("as Alice queuemusic play old.nbs"));
        assertEquals("[console] Now playing: new.nbs", p.last("queuemusic play new.nbs"));
        assertEquals(List.of("[Alice sound] minecraft:block.note_block.harp 0.8 1.0", "[Alice sound] minecraft:block.note_block.bass 0.2 2.0"),
                p.tick(Duration.ofMillis(50)));
        assertEquals("[console] Now playing: old.nbs", p.last("queuemusic play old.nbs"));
        assertEquals(2, p.tick(Duration.ofMillis(50)).size());
        assertEquals("[console] Failed to load: none.nbs", p.last("queuemusic play none.nbs"));
        assertEquals("[console] Stopped current song.", p.last("queuemusic stop"));
        // Stopping the chosen song does not silence the queue: the next tick still plays one harp
        // note.
        assertEquals(List.of("[Alice sound] minecraft:block.note_block.harp 0.8 1.0"), p.tick(Duration.ofMillis(50)));
    }

    @Test
    void queueAdminCommandsAndArgumentErrors(@TempDir Path dir) throws Exception {
        Proxy p = new Proxy(dir, null);
        p.run("login Alice", "login Bob", "login Carol staff", "login Dan");
        assertEquals("[Alice] You don't have permission to use this command.", p.last("as Alice queueadmin clear"));
        // Only Carol holds staff, so one player gains 5 priority, which moves her to the front and
        // makes her the next one dequeued.
        assertEquals("[console] Reprioritized 1 players with permission 'staff' by +5", p.last("queueadmin reprioritize staff 5"));
        assertEquals("[console] Dequeued: " + id("Carol"), p.last("queueadmin next"));
        assertEquals("[console] Removed from queue.", p.last("queueadmin remove Bob"));
        assertEquals("[console] Player not in queue.", p.last("queueadmin remove Bob"));
        assertEquals("[console] Player not online: Zed", p.last("queueadmin remove Zed"));
        assertEquals("[console] Queue size: 2", p.last("queueadmin size"));
        assertEquals("[console] Capacity for lobby: 200", p.last("queueadmin cap lobby"));
        // Server names are matched without regard to case: setcap Lobby changes lobby, and
        // clearcap LOBBY brings it back to 200.
        assertEquals("[console] Set capacity for Lobby to 5", p.last("queueadmin setcap Lobby 5"));
        assertEquals("[console] Capacity for lobby: 5", p.last("queueadmin cap lobby"));
        p.run("queueadmin clearcap LOBBY");
        assertEquals("[console] Capacity for game: 100", p.last("queueadmin cap game"));
        assertEquals("[console] Capacity for lobby: 200", p.last("queueadmin cap lobby"));
        assertEquals("[console] Queue cleared.", p.last("queueadmin clear"));
        assertEquals("[console] Queue size: 0", p.last("queueadmin size"));
        assertEquals(List.of("[console] Capacity must be a number.", "[console] Delta must be a number.",
                "[console] Usage: /queueadmin setcap <server> <capacity>", "[console] Usage: /queueadmin remove <player>",
                "[console] Unknown subcommand.", "[console] Must be a number.", "[console] All threshold values must be integers."),
                p.run("queueadmin setcap lobby x", "queueadmin reprioritize staff x", "queueadmin setcap lobby",
                        "queueadmin remove", "queueadmin nope", "queueadmin decay min x", "queueadmin autoscaler thresholds 1 2 3 x"));
        assertTrue(p.last("queueadmin").startsWith("[console] Usage: /queueadmin <size|clear|next"));
    }

    @Test
    void adminOverridesReachDecayAndTheAutoscaler(@TempDir Path dir) throws Exception {
        // Alice and Bob have waited 25 minutes at priorities 10 and 3, and Carol has waited one
        // minute at 10.
        queueState(dir, "Alice", 10, 25 * 60, "Bob", 3, 25 * 60, "Carol", 10, 60);
        Proxy p = new Proxy(dir, "pterodactyl:\n  enabled: true\n  serverIds: [a1]\n  scale:\n    queueDepthThreshold: 0\n");
        // Admin settings replace the configured decay: a step every 5 minutes, 3 priority per
        // step, floor 2.
        p.run("queueadmin decay minutes 5", "queueadmin decay amount 3", "queueadmin decay min 2");
        assertEquals("[console] Decay: enabled=true, minutesPerStep=5, amountPerStep=3, minPriority=2", p.last("queueadmin decay show"));
        p.tick(Duration.ofMinutes(1));
        p.tick(Duration.ofMinutes(1));
        String saved = Files.readString(p.data.resolve("queue_state.csv"));
        // Alice drops one step from 10 to 7, Bob's 3 − 3 = 0 is held at the floor of 2, and Carol,
        // queued only a minute, stays at 10.
        assertTrue(saved.contains(id("Alice") + ",7,") && saved.contains(id("Bob") + ",2,") && saved.contains(id("Carol") + ",10,"), saved);

        assertEquals("[console] Grace minutes: 3", p.last("queueadmin grace show"));
        assertEquals("[console] Updated boot buffer.", p.last("queueadmin autoscaler buffer 7 60"));
        assertTrue(p.last("queueadmin autoscaler status").endsWith("buffer[slots=7,sec=60]"));
        p.tick(Duration.ofSeconds(30));
        // The 107 includes the 7 buffered slots, which are still inside the 60 s window after a 30
        // s tick.
        assertEquals("[console] Capacity for lobby: 107", p.last("queueadmin cap lobby"));
    }

    @Test
    void scheduledUpdatesActionBarAndInfoReachQueuedPlayers(@TempDir Path dir) throws Exception {
        Proxy p = new Proxy(dir, "messages:\n  info:\n    enabled: true\n    list: [one, two]\n");
        p.run("login Alice");
        // A 5 s tick sends the queue update, which ends with one info entry that may be either of
        // the two.
        List<String> update = p.tick(Duration.ofMillis(5000));
        assertEquals(1, update.size());
        assertTrue(update.get(0).matches("\\[Alice] Queue update: Position 1 \\(ETA 3s\\) \u00a77\\| (one|two)"), update.get(0));
        assertEquals(List.of("[Alice action bar] Queue 1 \u2022 ETA 3s"), p.tick(Duration.ofMillis(1000)));
        // Each 10 s tick sends the next info entry on its own, in list order.
        assertEquals(List.of("[Alice] one"), p.tick(Duration.ofSeconds(10)));
        assertEquals(List.of("[Alice] two"), p.tick(Duration.ofSeconds(10)));
    }

    @Test
    void timeoutsWarnThenKick(@TempDir Path dir) throws Exception {
        // All three are at priority 0; Alice joined 700 s ago, Bob 1000 s ago and Carol 10 s ago.
        queueState(dir, "Alice", 0, 700, "Bob", 0, 1000, "Carol", 0, 10);
        Proxy p = new Proxy(dir, "messages:\n  notifyIntervalTicks: 1\n  removed: '&cYou were removed from the queue.'\n");
        p.run("login Alice", "login Bob", "login Carol");
        // Alice is past the warning age but not the limit, so she is warned. Bob is past the limit
        // and is kicked, with & turned into the section sign. Carol gets nothing. The lines are
        // sorted so the check does not depend on their print order.
        assertEquals(List.of("[Alice] You have been in queue too long. You will be removed soon.", "[Bob kicked] \u00a7cYou were removed from the queue."),
                p.tick(Duration.ofSeconds(5)).stream().sorted().toList());
        assertEquals("[console] Queue size: 2", p.last("queueadmin size"));
    }

    @Test
    void queueAndLeaderboardAreSavedAndReadBack(@TempDir Path dir) throws Exception {
        Proxy p = new Proxy(dir, null);
        p.run("login Alice", "login Bob", "connect Alice lobby");
        p.tick(Duration.ofSeconds(60));
        assertTrue(Files.readString(p.data.resolve("queue_state.csv")).contains(id("Bob") + ",0,"));
        p.run("login Carol", "login Dan", "login Eve", "login Vic catqueue.vip");
        p.proxy.shutdown();
        assertTrue(Files.readString(p.data.resolve("leaderboard.csv")).contains(id("Alice") + ","));
        // A new proxy on the same folder reads both files back: five queued players, with Alice
        // first on the board.
        Proxy again = new Proxy(dir, null);
        assertEquals("[console] Queue size: 5", again.last("queueadmin size"));
        assertTrue(again.last("queuetop").contains("#1  " + id("Alice")));
        // Logging in again in reverse order does not reorder anyone; the saved places hold, with
        // VIP Vic first.
        again.run("login Eve", "login Dan", "login Carol", "login Bob", "login Vic");
        assertEquals(List.of("[Vic] Queue position: 1 | ETA: 0m 3s", "[Bob] Queue position: 2 | ETA: 0m 6s", "[Carol] Queue position: 3 | ETA: 0m 9s",
                "[Dan] Queue position: 4 | ETA: 0m 12s", "[Eve] Queue position: 5 | ETA: 0m 15s"),
                again.run("as Vic queue", "as Bob queue", "as Carol queue", "as Dan queue", "as Eve queue"));
    }

    @Test
    void capacityAddsSoftAutoscaleSlots(@TempDir Path dir) throws Exception {
        // Default capacity is 5 and lobby is 2, with one extra slot per 2 players up to 1 extra;
        // each proxy appends its own mode.
        String capacity = "capacity:\n  default: 5\n  servers:\n    lobby: 2\n  autoscale:\n    enabled: true\n"
                + "    playersPerExtraSlot: 2\n    maxExtra: 1\n    mode: ";
        Proxy target = new Proxy(dir.resolve("target"), capacity + "target\n", "lobby", "game");
        target.run("login A", "login B", "login C", "connect A lobby", "connect B lobby");
        // Two players in lobby give one extra slot, so 2 + 1 = 3, while game, with nobody on it,
        // stays at 5.
        assertEquals("[console] Capacity for lobby: 3", target.last("queueadmin cap lobby"));
        assertEquals("[console] Capacity for game: 5", target.last("queueadmin cap game"));
        target.run("queueadmin setcap lobby 0");
        // The extra slot is added on top of an override too: 0 + 1 = 1.
        assertEquals("[console] Capacity for lobby: 1", target.last("queueadmin cap lobby"));
        Proxy global = new Proxy(dir.resolve("global"), capacity + "global\n", "lobby", "game");
        global.run("login A", "login B");
        // In global mode the two logged-in players count although neither reached game, giving 5 +
        // 1 = 6.
        assertEquals("[console] Capacity for game: 6", global.last("queueadmin cap game"));
    }

    @Test
    void analyticsWritesARowPerFinishedWait(@TempDir Path dir) throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("cq.db");
        Proxy p = new Proxy(dir, "database:\n  enabled: true\n  jdbcUrl: '" + url + "'\n");
        // Alice finishes her wait by connecting, and Bob never does, so exactly one row is
        // expected.
        p.run("login Alice catqueue.vip", "login Bob", "connect Alice lobby");
        p.proxy.shutdown();
        try (Connection c = DriverManager.getConnection(url);
             ResultSet rs = c.createStatement().executeQuery("SELECT uuid, priority, wait_seconds, created_at FROM catqueue_waits")) {
            assertTrue(rs.next());
            assertEquals(id("Alice").toString(), rs.getString(1));
            assertEquals(10, rs.getInt(2));
            assertTrue(rs.getLong(3) >= 0 && rs.getLong(4) > 0);
            assertFalse(rs.next());
        }
    }

    @Test
    void discordHearsJoinsSkipsConnectsQuitsTimeoutsAndStatus(@TempDir Path dir) throws Exception {
        WebhookStandIn webhook = new WebhookStandIn(0);
        try {
            // Zed is restored as queued 1000 s ago, old enough to time out once he is back online.
            queueState(dir, "Zed", 0, 1000);
            Proxy p = new Proxy(dir, "features:\n  discord: true\ndiscord:\n  webhookUrl: 'http://127.0.0.1:" + webhook.port() + "/hook'\n");
            p.run("login Alice catqueue.skip", "login Bob catqueue.skip", "as Bob queueskip", "connect Bob lobby", "quit Alice");
            p.tick(Duration.ofSeconds(120));
            p.run("login Zed");
            p.tick(Duration.ofSeconds(5));
            List<String> got = webhook.requests;
            assertEquals("POST /hook {\"embeds\":[{\"title\":\"Player Queued\",\"description\":\"Alice joined the queue \u2022 Pos 2 \u2022 ETA 6s\",\"color\":6989903}]}", got.get(0));
            assertEquals("POST /hook {\"embeds\":[{\"title\":\"Queue Skip\",\"description\":\"Bob skipped by 1 to pos 1\",\"color\":16626503}]}", got.get(2));
            assertTrue(got.get(3).matches("POST /hook \\{\"content\":\"Bob joined after waiting \\d+s\\.\"}"), got.get(3));
            // Alice's quit is reported as leaving under grace, and the 120 s tick then posts a
            // status with one queued player.
            assertEquals(List.of("POST /hook {\"content\":\"Left queue (grace): Alice\"}", "POST /hook {\"content\":\"Queue status: size=1\"}"), got.subList(4, 6));
            assertEquals("POST /hook {\"content\":\"Left queue (grace): Zed\"}", got.get(7));
            assertTrue(got.get(8).startsWith("POST /hook {\"content\":\"Queue timeout: " + id("Zed") + " removed after 10"), got.get(8));
        } finally {
            // Stopped in finally so the receiver's port is released even when an assertion fails.
            webhook.stop();
        }
    }
}
