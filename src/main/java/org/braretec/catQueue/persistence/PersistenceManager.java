/*
 * Stores queue entries and leaderboard totals in the given data directory as small comma-separated
 * text files, each starting with a header row. save and saveLeaderboard rewrite their file in full
 * on each call. load and loadLeaderboard read it back, skipping the header and any row that does
 * not parse, and return an empty collection when the file is absent. I/O errors are logged as
 * warnings instead of being thrown.
 */
package org.braretec.catQueue.persistence;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.braretec.catQueue.core.QueueManager;

public class PersistenceManager {
    private final Logger logger;
    private final Path saveFile;
    private final Path leaderboardFile;

    public PersistenceManager(Logger logger, Path dataDir) {
        this.logger = logger;
        this.saveFile = dataDir.resolve("queue_state.csv");
        this.leaderboardFile = dataDir.resolve("leaderboard.csv");
    }

    public void save(QueueManager queue) {
        try {
            // The data directory is created first so the writer can open the file on a first run;
            // newBufferedWriter then truncates any existing file.
            Files.createDirectories(saveFile.getParent());
            try (BufferedWriter w = Files.newBufferedWriter(saveFile, StandardCharsets.UTF_8)) {
                w.write("uuid,priority,joinedEpoch\n");
                for (UUID id : queue.listQueued()) {
                    var eOpt = queue.getEntry(id);
                    // An id listed as queued may have no entry by the time it is read; such ids
                    // are skipped rather than written half-filled.
                    if (eOpt.isEmpty()) continue;
                    var e = eOpt.get();
                    // Join time is stored as whole epoch seconds, so any fraction of a second is
                    // lost across a save and load.
                    long epoch = e.joinedAt.getEpochSecond();
                    w.write(id + "," + e.priority + "," + epoch + "\n");
                }
            }
        } catch (IOException e) {
            logger.warn("Failed to save queue state: {}", e.toString());
        }
    }

    public List<Record> load() {
        List<Record> res = new ArrayList<>();
        if (Files.notExists(saveFile)) return res;
        try (BufferedReader r = Files.newBufferedReader(saveFile, StandardCharsets.UTF_8)) {
            // This first read consumes the header row so that the loop starts at the data.
            String line = r.readLine();
            while ((line = r.readLine()) != null) {
                String[] parts = line.split(",");
                // Rows with fewer than three fields are skipped; any fields after the third are
                // ignored.
                if (parts.length < 3) continue;
                // A bad UUID or a non-numeric or out-of-range number drops only that row, and the
                // remaining rows still load.
                try {
                    UUID id = UUID.fromString(parts[0]);
                    int prio = Integer.parseInt(parts[1]);
                    long epoch = Long.parseLong(parts[2]);
                    res.add(new Record(id, prio, Instant.ofEpochSecond(epoch)));
                } catch (Exception ignored) {}
            }
        } catch (IOException e) {
            // After an I/O error, the rows read so far are still returned.
            logger.warn("Failed to load queue state: {}", e.toString());
        }
        return res;
    }

    public void saveLeaderboard(Map<UUID, Long> totals) {
        try {
            Files.createDirectories(leaderboardFile.getParent());
            try (BufferedWriter w = Files.newBufferedWriter(leaderboardFile, StandardCharsets.UTF_8)) {
                w.write("uuid,totalSeconds\n");
                for (var e : totals.entrySet()) {
                    w.write(e.getKey() + "," + e.getValue() + "\n");
                }
            }
        } catch (IOException e) {
            logger.warn("Failed to save leaderboard: {}", e.toString());
        }
    }

    public Map<UUID, Long> loadLeaderboard() {
        Map<UUID, Long> map = new HashMap<>();
        if (Files.notExists(leaderboardFile)) return map;
        try (BufferedReader r = Files.newBufferedReader(leaderboardFile, StandardCharsets.UTF_8)) {
            String line = r.readLine();
            while ((line = r.readLine()) != null) {
                String[] parts = line.split(",");
                // With the same parsing as load: short rows are skipped, and a bad row is dropped
                // on its own.
                if (parts.length < 2) continue;
                try {
                    UUID id = UUID.fromString(parts[0]);
                    long secs = Long.parseLong(parts[1]);
                    // If a uuid appears twice in the file, the later row's value wins.
                    map.put(id, secs);
                } catch (Exception ignored) {}
            }
        } catch (IOException e) {
            logger.warn("Failed to load leaderboard: {}", e.toString());
        }
        return map;
    }

    /**
     * One saved queue entry as rebuilt by load: player id, priority and join time.
     */
    public record Record(UUID uuid, int priority, Instant joinedAt) {}
}
