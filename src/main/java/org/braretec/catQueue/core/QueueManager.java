/*
 * Keeps a queue of players ordered by priority, estimates their waits and adjusts their priority
 * over time. The queues map holds one first-in-first-out bucket per priority, iterated highest
 * first. playerPriority and entriesByUuid index the same players by UUID, and every mutation
 * updates the index and the bucket together. Services recorded by pollNext feed overall and
 * per-server moving averages of service rate, which estimateWait reads. Priority decay and
 * grace-record expiry run only when applyPriorityDecay and cleanupGrace are called. A
 * disconnecting player's priority and join time are held in the grace map until
 * tryRestoreFromGrace or expiry.
 */
package org.braretec.catQueue.core;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;

public class QueueManager {
    private final Logger logger;
    private final ConfigManager config;

    // --- Queue structures ---
    public static class QueueEntry {
        public final UUID uuid;
        public final Instant joinedAt;
        public final int priority;

        public QueueEntry(UUID uuid, int priority) {
            this.uuid = uuid;
            this.priority = priority;
            // joinedAt is the basis for decay, and promote, decay and grace restore all carry it
            // forward unchanged.
            this.joinedAt = Instant.now();
        }

        public QueueEntry(UUID uuid, int priority, Instant joinedAt) {
            this.uuid = uuid;
            this.priority = priority;
            // A null joinedAt falls back to the current time.
            this.joinedAt = (joinedAt != null ? joinedAt : Instant.now());
        }
    }

    // Highest priority first
    private final NavigableMap<Integer, Queue<QueueEntry>> queues = new TreeMap<>(Comparator.reverseOrder());
    /**
     * Holds membership: isQueued and size read only this map.
     */
    private final Map<UUID, Integer> playerPriority = new ConcurrentHashMap<>();
    /**
     * Holds the same QueueEntry object that sits in the player's bucket, and it is replaced
     * whenever the priority changes.
     */
    private final Map<UUID, QueueEntry> entriesByUuid = new ConcurrentHashMap<>();

    // --- Telemetry (basic) ---
    private final AtomicLong totalJoined = new AtomicLong();
    private volatile double emaRatePerMinute = 0.0; // EMA of services per minute (overall)
    /**
     * A value of 0 means no service has been recorded yet, and recordService uses it to seed the
     * average.
     */
    private volatile long lastServiceEpochSec = 0L;
    // Per-target server EMA
    private final Map<String, Double> emaRatePerMinuteByServer = new ConcurrentHashMap<>();
    private final Map<String, Long> lastServiceEpochSecByServer = new ConcurrentHashMap<>();

    // --- Priority decay state ---
    private final Map<UUID, Integer> lastDecayStepApplied = new ConcurrentHashMap<>();

    // --- Grace rejoin store ---
    private static class GraceRec {
        final int priority;
        final Instant joinedAt;
        final long expireAtEpochSec;

        GraceRec(int priority, Instant joinedAt, long expireAtEpochSec) {
            this.priority = priority;
            this.joinedAt = joinedAt;
            this.expireAtEpochSec = expireAtEpochSec;
        }
    }

    /**
     * Grace records are keyed by UUID, and their expiry is in epoch seconds.
     */
    private final Map<UUID, GraceRec> grace = new ConcurrentHashMap<>();

    public QueueManager(Logger logger, ConfigManager config) {
        this.logger = logger;
        this.config = config;
        // The priority 0 bucket exists from the start, and other buckets are created on demand.
        // The shown code never removes a bucket, even when it is empty.
        queues.putIfAbsent(0, new ConcurrentLinkedQueue<>());
    }

    // --- Query ---
    public boolean isQueued(UUID uuid) {
        return playerPriority.containsKey(uuid);
    }

    /**
     * The position is 1-based. It adds the sizes of all higher buckets, then the index within the
     * player's own bucket. For example, with 3 players at priority 10, the second player at
     * priority 0 is at position 5. It returns -1 when the player is not queued or is not found in
     * the bucket.
     */
    public int getPosition(UUID uuid) {
        Integer p = playerPriority.get(uuid);
        if (p == null) return -1;
        int pos = 0;
        for (Map.Entry<Integer, Queue<QueueEntry>> e : queues.entrySet()) {
            int pr = e.getKey();
            Queue<QueueEntry> q = e.getValue();
            // Buckets are visited in descending order, so every higher bucket is counted before
            // the player's own.
            if (pr > p) {
                pos += q.size();
            } else if (pr == p) {
                int i = 0;
                for (QueueEntry qe : q) {
                    if (Objects.equals(qe.uuid, uuid)) return pos + i + 1;
                    i++;
                }
            }
        }
        return -1;
    }

    public Duration estimateWait(UUID uuid, int slotRatePerMinute, String targetServerName) {
        int position = getPosition(uuid);
        if (position <= 0 || slotRatePerMinute <= 0) return Duration.ZERO;

        // Prefer per-target EMA; fallback to global EMA; then configured slotRate
        double perTarget = targetServerName == null ? 0.0 : emaRatePerMinuteByServer.getOrDefault(targetServerName, 0.0);
        double rate;
        if (perTarget > 0.0) {
            rate = perTarget;
        } else if (emaRatePerMinute > 0.0) {
            rate = emaRatePerMinute;
        } else {
            rate = slotRatePerMinute;
        }

        // For example, position 5 at 2 services per minute gives ceil(300 / 2) = 150 seconds. The
        // floor of 0.001 keeps a tiny rate from dividing by zero.
        long seconds = (long) Math.ceil((position * 60.0) / Math.max(0.001, rate));
        return Duration.ofSeconds(seconds);
    }

    public Duration estimateWait(UUID uuid, int slotRatePerMinute) {
        return estimateWait(uuid, slotRatePerMinute, null);
    }

    // --- Mutations ---
    public int resolvePriority(boolean isStaff, boolean isVip) {
        // Staff outranks VIP through max, giving 100 over 10. If the priority feature is disabled,
        // every player gets 0.
        int base = 0;
        if (config.priorityEnabled()) {
            if (isStaff) base = Math.max(base, 100);
            if (isVip) base = Math.max(base, 10);
        }
        return base;
    }

    public void enqueue(UUID uuid, int priority) {
        // Duplicate joins are ignored. A fresh enqueue resets joinedAt to now and the decay steps.
        if (isQueued(uuid)) return;
        QueueEntry entry = new QueueEntry(uuid, priority);
        lastDecayStepApplied.remove(uuid);
        // The new entry goes to the tail of its bucket, behind earlier joiners of the same
        // priority.
        queues.computeIfAbsent(priority, k -> new ConcurrentLinkedQueue<>()).add(entry);
        playerPriority.put(uuid, priority);
        entriesByUuid.put(uuid, entry);
        totalJoined.incrementAndGet();
        logger.debug("Enqueued player {} with priority {}. Queue size now {}", uuid, priority, size());
    }

    // Re-enqueue preserving joinedAt for grace restore
    public void enqueueRestored(UUID uuid, int priority, Instant joinedAt) {
        // Unlike enqueue, this keeps any decay step marker, so steps already applied since the
        // original join are not applied again.
        if (isQueued(uuid)) return;
        QueueEntry entry = new QueueEntry(uuid, priority, joinedAt);
        queues.computeIfAbsent(priority, k -> new ConcurrentLinkedQueue<>()).add(entry);
        playerPriority.put(uuid, priority);
        entriesByUuid.put(uuid, entry);
        totalJoined.incrementAndGet();
        logger.debug("Restored player {} with priority {} (joinedAt {}). Queue size now {}", uuid, priority, entry.joinedAt, size());
    }

    public boolean remove(UUID uuid) {
        Integer p = playerPriority.remove(uuid);
        if (p == null) return false;
        Queue<QueueEntry> q = queues.get(p);
        if (q == null) return false;
        // The bucket is found through the recorded priority, then scanned in full for the UUID.
        boolean removed = q.removeIf(e -> e.uuid.equals(uuid));
        if (removed) {
            entriesByUuid.remove(uuid);
            logger.debug("Removed player {} from queue. Queue size now {}", uuid, size());
        }
        return removed;
    }

    public Optional<UUID> peekNext() {
        // The head of the first non-empty bucket in descending order is the oldest entry at the
        // highest priority.
        for (Queue<QueueEntry> q : queues.values()) {
            QueueEntry e = q.peek();
            if (e != null) return Optional.of(e.uuid);
        }
        return Optional.empty();
    }

    // Poll the next player and update telemetry
    public Optional<UUID> pollNext() {
        for (Queue<QueueEntry> q : queues.values()) {
            QueueEntry e = q.poll();
            if (e != null) {
                playerPriority.remove(e.uuid);
                entriesByUuid.remove(e.uuid);
                recordService(); // update overall telemetry
                return Optional.of(e.uuid);
            }
        }
        return Optional.empty();
    }

    // Poll and record per-target telemetry using chosen target server name
    public Optional<UUID> pollNext(String targetServerName) {
        for (Queue<QueueEntry> q : queues.values()) {
            QueueEntry e = q.poll();
            if (e != null) {
                playerPriority.remove(e.uuid);
                entriesByUuid.remove(e.uuid);
                // A non-blank name updates that server's average and then the overall one.
                recordService(targetServerName);
                return Optional.of(e.uuid);
            }
        }
        return Optional.empty();
    }

    public int size() {
        return playerPriority.size();
    }

    /** Queue order: highest priority first, first come first within a priority. */
    public List<UUID> listQueued() {
        List<UUID> out = new ArrayList<>();
        // The list is a copy in queue order, built by walking each bucket from head to tail.
        for (Queue<QueueEntry> q : queues.values()) q.forEach(e -> out.add(e.uuid));
        return out;
    }

    public Optional<QueueEntry> getEntry(UUID uuid) {
        return Optional.ofNullable(entriesByUuid.get(uuid));
    }

    /**
     * Moves the player to the tail of a higher bucket, so within that bucket they rank by the time
     * of promotion, not the time they joined. A delta below 1 counts as 1, so priority 10 with
     * delta 0 becomes 11. It returns false if the player is not queued or not found.
     */
    public boolean promote(UUID uuid, int deltaPriority) {
        Integer p = playerPriority.get(uuid);
        if (p == null) return false;
        Queue<QueueEntry> q = queues.get(p);
        if (q == null) return false;

        QueueEntry target = null;
        for (QueueEntry e : q) {
            if (e.uuid.equals(uuid)) {
                target = e;
                break;
            }
        }
        if (target == null) return false;

        q.remove(target);
        int newPriority = p + Math.max(1, deltaPriority);
        playerPriority.put(uuid, newPriority);
        // The entry is rebuilt because priority is final. The map and the bucket then share the
        // new object.
        entriesByUuid.put(uuid, new QueueEntry(uuid, newPriority, target.joinedAt));
        queues.computeIfAbsent(newPriority, k -> new ConcurrentLinkedQueue<>()).add(entriesByUuid.get(uuid));
        logger.debug("Promoted {} from priority {} to {}", uuid, p, newPriority);
        return true;
    }

    // --- Telemetry (overall) ---
    public void recordService() {
        long now = System.currentTimeMillis() / 1000L;
        // The first service has no interval to measure, so it only sets the timestamp and seeds
        // the average at 1 per minute.
        if (lastServiceEpochSec == 0L) {
            lastServiceEpochSec = now;
            if (emaRatePerMinute <= 0.0) emaRatePerMinute = 1.0;
            return;
        }
        // Intervals are at least 1 second, so services in the same second count as 60 per minute
        // rather than dividing by zero.
        long dt = Math.max(1L, now - lastServiceEpochSec);
        lastServiceEpochSec = now;
        double instRatePerMin = 60.0 / dt;
        // EMA with alpha=0.2
        final double alpha = 0.2;
        // For example, a previous average of 1.0 and a 30-second gap give an instant rate of 2.0,
        // and the new average is 0.2 × 2 + 0.8 × 1 = 1.2.
        emaRatePerMinute = alpha * instRatePerMin + (1 - alpha) * Math.max(0.0, emaRatePerMinute);
    }

    // --- Telemetry (per-target) ---
    public void recordService(String targetServerName) {
        if (targetServerName == null || targetServerName.isBlank()) {
            // Fallback to overall telemetry
            recordService();
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        long last = lastServiceEpochSecByServer.getOrDefault(targetServerName, 0L);
        // A server's first service returns before the overall average is updated, so that service
        // is not counted overall.
        if (last == 0L) {
            lastServiceEpochSecByServer.put(targetServerName, now);
            // putIfAbsent keeps any existing average for the server rather than resetting it to
            // 1.0.
            emaRatePerMinuteByServer.putIfAbsent(targetServerName, 1.0);
            return;
        }
        long dt = Math.max(1L, now - last);
        lastServiceEpochSecByServer.put(targetServerName, now);
        double instRatePerMin = 60.0 / dt;
        final double alpha = 0.2;
        double prev = Math.max(0.0, emaRatePerMinuteByServer.getOrDefault(targetServerName, 0.0));
        double updated = alpha * instRatePerMin + (1 - alpha) * prev;
        emaRatePerMinuteByServer.put(targetServerName, updated);
        // reuse overall EMA too for fallback
        recordService();
    }

    // --- Priority decay ---
    public int applyPriorityDecay() {
        if (!config.decayEnabled()) return 0;
        int minutesPerStep = Math.max(1, config.decayMinutesPerStep());
        int minPriority = config.decayMinPriority();
        int amountPerStep = Math.max(1, config.decayAmountPerStep());
        int affected = 0;

        // The loop walks a copy of the entries because it replaces values in entriesByUuid as it
        // goes.
        for (Map.Entry<UUID, QueueEntry> ent : new ArrayList<>(entriesByUuid.entrySet())) {
            UUID uuid = ent.getKey();
            QueueEntry qe = ent.getValue();
            Integer curPr = playerPriority.get(uuid);
            if (curPr == null) continue;

            long minutes = Duration.between(qe.joinedAt, Instant.now()).toMinutes();
            int lastApplied = lastDecayStepApplied.getOrDefault(uuid, -1);

            // how many full decay steps have elapsed since join
            if (minutes >= minutesPerStep && (int) (minutes / minutesPerStep) > lastApplied) {
                if (curPr > minPriority) {
                    // move entry to a lower priority bucket
                    Queue<QueueEntry> q = queues.get(curPr);
                    if (q != null) {
                        q.removeIf(e -> e.uuid.equals(uuid));
                    }
                    // Never drops below minPriority. For example, priority 10 with a step of 4 and
                    // a floor of 0 becomes 6.
                    int newPriority = Math.max(minPriority, curPr - amountPerStep);
                    playerPriority.put(uuid, newPriority);
                    entriesByUuid.put(uuid, new QueueEntry(uuid, newPriority, qe.joinedAt));
                    queues.computeIfAbsent(newPriority, k -> new ConcurrentLinkedQueue<>()).add(entriesByUuid.get(uuid));
                    affected++;
                    logger.debug("Priority decay: {} {}->{} (minutes since join: {})", uuid, curPr, newPriority, minutes);
                }
                // The marker advances even at the floor, so the same step is not checked again.
                lastDecayStepApplied.put(uuid, (int) (minutes / minutesPerStep));
            }
        }
        return affected;
    }

    // --- Grace rejoin ---
    public void saveGraceOnDisconnect(UUID uuid, int minutes) {
        QueueEntry e = entriesByUuid.get(uuid);
        Integer p = playerPriority.get(uuid);
        if (e == null || p == null) return;
        // Windows under 1 minute count as 1. For example, 5 minutes expires at now + 300 seconds.
        long expire = System.currentTimeMillis() / 1000L + Math.max(1, minutes) * 60L;
        grace.put(uuid, new GraceRec(p, e.joinedAt, expire));
        // Remove from current queue immediately
        remove(uuid);
    }

    public boolean tryRestoreFromGrace(UUID uuid) {
        // The record is removed before the expiry check, so each record can be used at most once.
        GraceRec rec = grace.remove(uuid);
        if (rec == null) return false;
        long now = System.currentTimeMillis() / 1000L;
        if (now > rec.expireAtEpochSec) return false; // expired
        enqueueRestored(uuid, rec.priority, rec.joinedAt);
        // A restored player goes to the tail of the priority + 1 bucket and keeps the original
        // join time.
        promote(uuid, 1); // small priority bump
        return true;
    }

    public void cleanupGrace() {
        long now = System.currentTimeMillis() / 1000L;
        grace.entrySet().removeIf(e -> now > e.getValue().expireAtEpochSec);
        // Decay step markers are kept only for queued players and unexpired grace records.
        lastDecayStepApplied.keySet().removeIf(u -> !playerPriority.containsKey(u) && !grace.containsKey(u));
    }
}
