/*
 * Pins the rules of the queue core and its services with JUnit tests, each building its objects in
 * a JUnit temp folder through the statically imported Proxy.config, which turns YAML text into a
 * ConfigManager, and Proxy.LOG. QueueManager is driven through enqueue, promote, remove, pollNext,
 * decay and grace calls, and checked by place and priority. PersistenceManager round-trips its two
 * CSV files. RewardService runs its commands through a StandInProxy, whose "Unknown command" lines
 * show each line that was run. AnalyticsService writes to a SQLite file that is read back over
 * JDBC.
 */
package org.braretec.catQueue;

import static org.braretec.catQueue.Proxy.LOG;
import static org.braretec.catQueue.Proxy.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.core.QueueManager;
import org.braretec.catQueue.persistence.PersistenceManager;
import org.braretec.catQueue.services.AnalyticsService;
import org.braretec.catQueue.services.RewardService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.velocity.StandInProxy;

/** The rules the jobs rest on: queue order, ETA, decay, grace, persistence, rewards, analytics. */
class RulesTest {
    /**
     * JUnit builds a new instance for each test method by default, so every test gets four fresh
     * ids.
     */
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID(), d = UUID.randomUUID();

    /**
     * If the id is not queued, orElseThrow fails the test with NoSuchElementException.
     */
    private int priority(QueueManager q, UUID id) {
        return q.getEntry(id).orElseThrow().priority;
    }

    @Test
    void queueServesHighestPriorityFirstAndFifoWithin(@TempDir Path dir) throws Exception {
        QueueManager q = new QueueManager(LOG, config(dir, ""));
        q.enqueue(a, 0);
        q.enqueue(b, 10);
        q.enqueue(c, 0);
        q.enqueue(d, 10);
        // a is already queued, so this second enqueue must leave a at priority 0 in its place. The
        // order is b and d (10, in join order), then a and c (0), and an unknown id gives -1.
        q.enqueue(a, 50);
        assertEquals(List.of(3, 1, 4, 2, -1), List.of(q.getPosition(a), q.getPosition(b), q.getPosition(c), q.getPosition(d), q.getPosition(UUID.randomUUID())));
        // promote turns c's 0 into 1, which moves c ahead of a.
        assertTrue(q.promote(c, 0));
        assertEquals(1, priority(q, c));
        assertEquals(List.of(4, 3), List.of(q.getPosition(a), q.getPosition(c)));
        assertTrue(q.remove(b));
        // A second remove, and a promote of a removed id, both report false.
        assertFalse(q.remove(b));
        assertFalse(q.promote(b, 1));
        List<Optional<UUID>> served = new ArrayList<>();
        // Serves d (10), then c (1), then a (0); the fourth poll finds the queue empty.
        for (int i = 0; i < 4; i++) served.add(q.pollNext());
        assertEquals(List.of(Optional.of(d), Optional.of(c), Optional.of(a), Optional.empty()), served);
        assertEquals(0, q.size());
    }

    @Test
    void etaUsesThePerServerRateThenTheOverallRateThenTheSlotRate(@TempDir Path dir) throws Exception {
        QueueManager q = new QueueManager(LOG, config(dir, ""));
        for (UUID id : List.of(a, b, c, d)) q.enqueue(id, 0);
        // Nothing has been served yet: b, at place 2, with 20 as the second argument, expects 6 s.
        // A second argument of 0, or an id that is not queued, gives zero.
        assertEquals(Duration.ofSeconds(6), q.estimateWait(b, 20, "lobby"));
        assertEquals(Duration.ZERO, q.estimateWait(b, 0, "lobby"));
        assertEquals(Duration.ZERO, q.estimateWait(UUID.randomUUID(), 20, "lobby"));
        q.pollNext("lobby");
        // One serve on lobby gives lobby a rate of its own: b, now first, waits 60 s.
        assertEquals(Duration.ofSeconds(60), q.estimateWait(b, 20, "lobby"));
        // game has no serves of its own and expects 3 s for b at place 1, half the 6 s b had at
        // place 2.
        assertEquals(Duration.ofSeconds(3), q.estimateWait(b, 20, "game"));
        q.pollNext();
        // After a serve that names no server, c at place 1 on game expects 60 s.
        assertEquals(Duration.ofSeconds(60), q.estimateWait(c, 20, "game"));
    }

    @Test
    void decayStepsDownOncePerStepAndStopsAtTheMinimum(@TempDir Path dir) throws Exception {
        ConfigManager cfg = config(dir, "priority:\n  decay:\n    minutesPerStep: 10\n    amountPerStep: 3\n    minPriority: 1\n");
        QueueManager q = new QueueManager(LOG, cfg);
        Instant old = Instant.now().minus(Duration.ofMinutes(25));
        q.enqueueRestored(a, 5, old);
        q.enqueueRestored(b, 2, old);
        q.enqueueRestored(c, 5, Instant.now().minus(Duration.ofMinutes(5)));
        q.enqueueRestored(d, 1, old);
        // Only a and b change. a is 25 minutes old, yet drops one step of 3, from 5 to 2, although
        // two 10-minute steps have passed. b drops to the minimum of 1, not to -1. c is under 10
        // minutes old, and d is already at 1. A second call made at once changes nothing.
        assertEquals(2, q.applyPriorityDecay());
        assertEquals(0, q.applyPriorityDecay());
        assertEquals(List.of(2, 1, 5, 1), List.of(priority(q, a), priority(q, b), priority(q, c), priority(q, d)));
        // The order is then c (5), a (2), d, b: b, now tied with d at 1, sits behind d.
        assertEquals(List.of(2, 4), List.of(q.getPosition(a), q.getPosition(b)));
        // With decay switched off, even a two-hour-old entry at 9 is left alone.
        cfg.setDecayEnabledOverride(false);
        q.enqueueRestored(UUID.randomUUID(), 9, Instant.now().minus(Duration.ofHours(2)));
        assertEquals(0, q.applyPriorityDecay());
    }

    @Test
    void graceRestoresOnceOnePriorityUpWithTheFirstJoinTime(@TempDir Path dir) throws Exception {
        QueueManager q = new QueueManager(LOG, config(dir, ""));
        Instant joined = Instant.ofEpochSecond(1_000_000);
        q.enqueueRestored(a, 10, joined);
        q.enqueue(b, 11);
        // Saving the grace takes a out of the queue.
        q.saveGraceOnDisconnect(a, 3);
        assertFalse(q.isQueued(a));
        // A cleanup right after the save still keeps a's grace.
        q.cleanupGrace();
        // The restore puts a back at 11, one above its 10, and keeps its first join time. Tied
        // with b at 11, a ranks second.
        assertTrue(q.tryRestoreFromGrace(a));
        assertEquals(11, priority(q, a));
        assertEquals(joined, q.getEntry(a).orElseThrow().joinedAt);
        assertEquals(2, q.getPosition(a));
        q.remove(a);
        // A grace is used once, so after the restore and a remove, a cannot be restored again. c,
        // saved while it was not queued, cannot be restored either.
        assertFalse(q.tryRestoreFromGrace(a));
        q.saveGraceOnDisconnect(c, 3);
        assertFalse(q.tryRestoreFromGrace(c));
    }

    @Test
    void persistenceRoundTripsAndSkipsBadRows(@TempDir Path dir) throws Exception {
        QueueManager q = new QueueManager(LOG, config(dir, ""));
        q.enqueueRestored(a, 10, Instant.ofEpochSecond(1_000_000, 500));
        PersistenceManager pm = new PersistenceManager(LOG, dir);
        pm.save(q);
        // Appends a line with one field, a line whose id is not a UUID, and b with a NaN priority.
        // load skips all three and keeps only a, with its join time cut to whole seconds (the 500
        // ns are dropped).
        Files.writeString(dir.resolve("queue_state.csv"), "bad\nx,1,2\n" + b + ",NaN,5\n", StandardOpenOption.APPEND);
        assertEquals(List.of(new PersistenceManager.Record(a, 10, Instant.ofEpochSecond(1_000_000))), pm.load());
        pm.saveLeaderboard(Map.of(a, 5L, b, 8L));
        // The line with no comma and c with a non-number score are skipped. The appended a,7 comes
        // after the saved a,5 and wins.
        Files.writeString(dir.resolve("leaderboard.csv"), "oops\n" + c + ",x\n" + a + ",7\n", StandardOpenOption.APPEND);
        assertEquals(Map.of(a, 7L, b, 8L), pm.loadLeaderboard());
    }

    @Test
    void rewardsNameOfflinePlayersByUuidAndStayOffWhenDisabled(@TempDir Path dir) throws Exception {
        List<String> out = new ArrayList<>();
        // No command is registered on this proxy, so each reward command is printed as an unknown
        // command, showing the line that was run.
        StandInProxy proxy = new StandInProxy(dir, out::add, false);
        // a is not online, so %player% becomes its UUID, and the negative wait becomes 0 in every
        // %wait_seconds%.
        new RewardService(LOG, proxy, config(dir.resolve("on"), "rewards:\n  enabled: true\n  commands: ['give %player% %wait_seconds% %wait_seconds%', 'b']\n"))
                .grantWaitReward(a, Duration.ofSeconds(-3));
        // The disabled service sends nothing.
        new RewardService(LOG, proxy, config(dir.resolve("off"), "rewards:\n  enabled: false\n")).grantWaitReward(a, Duration.ofSeconds(9));
        assertEquals(List.of("Unknown command: give " + a + " 0 0", "Unknown command: b"), out);
    }

    @Test
    void analyticsRowKeepsPriorityAndStoresNegativeWaitsAsZero(@TempDir Path dir) throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("a.db");
        // The tablePrefix cq_ gives the table cq_waits, in a SQLite file in the temp folder.
        AnalyticsService analytics = new AnalyticsService(LOG, config(dir, "database:\n  enabled: true\n  jdbcUrl: '" + url + "'\n  tablePrefix: 'cq_'\n"));
        analytics.init();
        // The wait of -5 is stored as 0.
        analytics.recordWait(a, 3, -5);
        analytics.close();
        // A wait recorded after close adds no row.
        analytics.recordWait(b, 1, 1);
        try (Connection conn = DriverManager.getConnection(url);
             ResultSet rs = conn.createStatement().executeQuery("SELECT uuid, priority, wait_seconds FROM cq_waits")) {
            assertTrue(rs.next());
            assertEquals(List.of(a.toString(), "3", "0"), List.of(rs.getString(1), rs.getString(2), rs.getString(3)));
            assertFalse(rs.next());
        }
    }
}
