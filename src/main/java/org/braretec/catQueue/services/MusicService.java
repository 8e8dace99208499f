package org.braretec.catQueue.services;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.core.QueueManager;
import org.braretec.catQueue.music.InstrumentMap;

/**
 * Service responsible for advancing the music for queued players and managing per-player mute state.
 * <p>
 * A simple melody fallback is played if no song is loaded. Otherwise a parsed NBS song is stepped tick by tick.
 */
public class MusicService {

    private final Logger logger;
    private final ProxyServer server;
    private final ConfigManager config;
    private final QueueManager queueManager;
    /**
     * Mute state lives in a concurrent set, so it can be read and toggled from different threads
     * without a lock.
     */
    private final java.util.Set<UUID> muted = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.nio.file.Path dataDirectory;
    private int melodyIndex = 0;
    private org.braretec.catQueue.music.NbsSong currentSong = null;
    private int songTick = 0;
    /**
     * Reset to 0 each time a step plays, so it only counts calls since the last step.
     */
    private int tickAccumulator = 0; // counts server ticks between notes

    /**
     * Creates the music service.
     * @param logger logger for diagnostics and warnings
     * @param server the proxy server instance
     * @param config configuration accessor
     * @param queueManager queue to target notifications
     * @param dataDirectory plugin data directory for songs folder
     */
    public MusicService(Logger logger, ProxyServer server, ConfigManager config, QueueManager queueManager, java.nio.file.Path dataDirectory) {
        this.logger = logger;
        this.server = server;
        this.config = config;
        this.queueManager = queueManager;
        this.dataDirectory = dataDirectory;
        tryLoadDefaultSong();
    }

    /** Toggle a player's music mute. @return current state (true=muted) */
    public boolean toggleMute(UUID uuid) {
        if (muted.contains(uuid)) {
            muted.remove(uuid);
            return false;
        } else {
            muted.add(uuid);
            return true;
        }
    }

    /** Returns whether the player's music is currently muted. */
    public boolean isMuted(UUID uuid) {
        return muted.contains(uuid);
    }

    /**
     * Advance the current song for a single server tick. Honors the tempo mode and sends notes to all queued players not muted.
     */
    public void playTick() {
        // Determine effective ticks-per-step from tempo mode
        int targetIntervalTicks = 1;
        // Any mode other than "file" (case-insensitive) uses the fixed tick interval from config.
        boolean useFileTempo = "file".equalsIgnoreCase(config.musicTempoMode());
        if (currentSong != null && useFileTempo) {
            float tps = Math.max(1f, currentSong.tempoTps()); // steps per second
            // The 20 treats each call as one of 20 ticks per second. 10 steps/s gives 2 ticks per
            // step, 3 gives round(6.67) = 7, and tempos below 1 are clamped to give 20.
            targetIntervalTicks = Math.max(1, Math.round(20f / tps)); // ticks per step
        } else {
            // Zero or negative config values still play a step on every call.
            targetIntervalTicks = Math.max(1, config.musicTempoTicks());
        }

        tickAccumulator++;
        // The accumulator is not reset on tempo or song change, so the first step after a change
        // may come early.
        if (tickAccumulator < targetIntervalTicks) {
            return;
        }
        tickAccumulator = 0;

        if (currentSong != null) {
            float baseVolume = Math.max(0f, Math.min(1f, config.musicVolume()));
            java.util.List<org.braretec.catQueue.music.NbsSong.NoteEvent> events = currentSong.eventsAt(songTick);
            for (var ev : events) {
                float pitch = keyToPitch(ev.key);
                // apply per-note fine pitch (cents). 1 semitone = 100 cents; 12 semitones = factor 2
                pitch *= (float) Math.pow(2.0, ev.fineCents / 1200.0);
                Key key = InstrumentMap.toSoundKey(ev.instrument);
                // Apply per-layer volume (0..100)
                int layerVol = currentSong.layerVolume(ev.layer); // 0..100
                // Example: base 0.8, velocity 50 and layer 100 give 0.8 * 0.5 * 1.0 = 0.4.
                float vol = baseVolume * (ev.velocity / 100f) * (layerVol / 100f);
                var sound = Sound.sound(key, Sound.Source.RECORD, vol, pitch);
                // Each note is sent to every queued, unmuted player; queued UUIDs with no online
                // player are skipped.
                for (UUID uuid : queueManager.listQueued()) {
                    if (muted.contains(uuid)) continue;
                    server.getPlayer(uuid).ifPresent(p -> safePlay(p, sound));
                }
            }
            songTick++;
            // Wrapping to 0 makes the song loop forever; a length of 0 keeps it at step 0.
            if (songTick >= currentSong.lengthTicks()) {
                // loop
                songTick = 0;
            }
        } else {
        // Fallback simple melody
        java.util.List<Integer> notes = config.musicNotes();
        if (notes == null || notes.isEmpty()) return;
        // The modulo keeps the index in range even if the configured list shrinks between calls.
        int note = notes.get(melodyIndex % notes.size());
        melodyIndex++;
        float volume = Math.max(0f, Math.min(1f, config.musicVolume()));
        float pitch = noteToPitch(note);

        // The fallback melody always uses instrument 0.
        var sound = Sound.sound(InstrumentMap.toSoundKey(0), Sound.Source.RECORD, volume, pitch);
        for (UUID uuid : queueManager.listQueued()) {
            if (muted.contains(uuid)) {
                continue;
            }
            server.getPlayer(uuid).ifPresent(p -> safePlay(p, sound));
        }
        }
    }

    /** Attempt to load and start a song by filename from the configured songs folder. */
    public boolean loadSongByName(String name) {
        File folder = getSongsFolder();
        File target = new File(folder, name);
        if (!target.exists()) return false;
        try {
            var parser = new org.braretec.catQueue.music.NbsParser(logger);
            var song = parser.parse(target);
            // Only a successful parse replaces the current song; on failure the previous song
            // keeps playing.
            currentSong = song;
            songTick = 0;
            melodyIndex = 0;
            return true;
        } catch (Exception ex) {
            logger.warn("Failed to load NBS song {}: {}", name, ex.toString());
            return false;
        }
    }

    /** Stop any active NBS song and revert to the fallback melody. */
    public void stopSong() {
        // melodyIndex is kept, so the fallback melody resumes where it left off.
        currentSong = null;
        songTick = 0;
    }

    /** Lists available NBS song filenames in the configured songs folder. */
    public java.util.List<String> listSongs() {
        File folder = getSongsFolder();
        // The ".nbs" match ignores case; subfolders with that suffix are listed too.
        String[] files = folder.list((dir, name) -> name.toLowerCase().endsWith(".nbs"));
        // Null means the folder could not be listed, which yields an empty list.
        if (files == null) return java.util.List.of();
        // Sorted so the listing order is stable between calls.
        java.util.Arrays.sort(files);
        return java.util.List.of(files);
    }

    private void tryLoadDefaultSong() {
        // Any failure here, including config lookup, is swallowed so construction never fails
        // because of the default song.
        try {
            String def = config.node("music", "defaultSong").getString("");
            if (def != null && !def.isBlank()) {
        boolean ok = loadSongByName(def);
        if (!ok) {
                    logger.info("Default NBS song '{}' not found; using simple melody fallback.", def);
                }
            }
        } catch (Throwable ignored) {
            // ignore and use fallback
        }
    }

    private File getSongsFolder() {
        java.nio.file.Path folderPath = dataDirectory.resolve(config.musicFolder());
        File folder = folderPath.toFile();
        // A failed mkdirs is not reported; later listing then returns an empty list.
        if (!folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }
        return folder;
    }

    private void safePlay(Player player, Sound sound) {
        // A failure for one player is logged at debug and does not stop delivery to the rest.
        try {
            player.playSound(sound);
        } catch (Throwable t) {
            logger.debug("Failed to play sound for {}: {}", player.getUsername(), t.toString());
        }
    }

    /**
     * Convert a semitone offset to a pitch factor for Adventure sound.
     * 0 semitones => 1.0; each +12 doubles the frequency.
     */
    private float noteToPitch(int semitone) {
        // pitch factor = 2^(semitone/12)
        return (float) Math.pow(2.0, semitone / 12.0);
    }

    /**
     * Convert an NBS key to a pitch factor, mapping key 45 to 1.0.
     */
    private float keyToPitch(int key) {
        // Assume key 45 corresponds to neutral pitch
        int neutral = 45;
        // Example: key 57 gives 2.0 (one octave up), key 33 gives 0.5.
        return (float) Math.pow(2.0, (key - neutral) / 12.0);
    }
}
