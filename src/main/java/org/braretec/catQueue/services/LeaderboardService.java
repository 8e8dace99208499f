/*
 * Keeps each player's total wait in seconds in memory. recordWait adds to a total, snapshot copies
 * the totals out, replaceAll swaps in a whole new set, and getTop ranks them.
 */
package org.braretec.catQueue.services;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class LeaderboardService {
    private final Logger logger;
    private final Map<UUID, Long> totalWaitSeconds = new ConcurrentHashMap<>();

    public LeaderboardService(Logger logger) {
        this.logger = logger;
    }

    public void recordWait(UUID uuid, Duration wait) {
        // merge starts a new player at this wait or adds it to an existing total; getSeconds drops
        // the fraction of a second.
        totalWaitSeconds.merge(uuid, wait.getSeconds(), Long::sum);
        logger.debug("Leaderboard: {} += {}s (total {}s)", uuid, wait.getSeconds(), totalWaitSeconds.get(uuid));
    }

    public Map<UUID, Long> snapshot() {
        // The copy is unmodifiable and does not change when later waits are recorded.
        return Map.copyOf(totalWaitSeconds);
    }

    public void replaceAll(Map<UUID, Long> data) {
        totalWaitSeconds.clear();
        totalWaitSeconds.putAll(data);
    }

    public List<Map.Entry<UUID, Long>> getTop(int n) {
        List<Map.Entry<UUID, Long>> list = new ArrayList<>(totalWaitSeconds.entrySet());
        // The list is sorted by total in descending order, so the longest waiter comes first.
        list.sort(Map.Entry.<UUID, Long>comparingByValue(Comparator.reverseOrder()));
        // A view of the first n entries; when n is at least the size, the whole sorted list is
        // returned.
        if (n < list.size()) return list.subList(0, n);
        return list;
    }
}
