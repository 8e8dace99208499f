/*
 * Holds a parsed song as notes grouped by tick, along with a tempo and per-layer volume and pan.
 * NbsParser fills it through setTempoTps, initLayers, addNote and setLayerMeta. Readers use
 * eventsAt, lengthTicks, tempoTps, layerVolume and layerPan. initLayers must run before
 * setLayerMeta, because setLayerMeta ignores any index outside the arrays that initLayers sizes.
 */
package org.braretec.catQueue.music;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NbsSong {

    /**
     * Only velocity is clamped, to 0–100; instrument, key, layer and fineCents are stored as
     * given. The shorter constructors default velocity to 100, layer to -1 and fineCents to 0.
     */
    public static class NoteEvent {
        public final int instrument; // 0-15
        public final int key;
        public final int velocity;   // 0-100
        public final int layer;      // NBS layer index (0-based) or -1 if unknown
        public final int fineCents;  // fine tune in cents (0 default)
        public NoteEvent(int instrument, int key) { this(instrument, key, 100); }
        public NoteEvent(int instrument, int key, int velocity) { this(instrument, key, velocity, -1, 0); }
        public NoteEvent(int instrument, int key, int velocity, int layer, int fineCents) {
            this.instrument = instrument;
            this.key = key;
            this.velocity = Math.max(0, Math.min(100, velocity));
            this.layer = layer;
            this.fineCents = fineCents;
        }
    }

    /**
     * Sparse storage: only ticks that have notes get an entry. Notes on the same tick keep the
     * order in which they were added.
     */
    private final Map<Integer, List<NoteEvent>> notesByTick = new HashMap<>();
    /**
     * One past the highest tick added: notes at ticks 0 and 7 give 8. It never shrinks.
     */
    private int lengthTicks = 0;
    private float tempoTps = 10.0f; // default: 10 ticks per second
    private int[] layerVolumes = new int[0];
    private int[] layerPans = new int[0]; // -100..100

    public void addNote(int tick, int instrument, int key) {
        notesByTick.computeIfAbsent(tick, k -> new ArrayList<>()).add(new NoteEvent(instrument, key));
        if (tick + 1 > lengthTicks) lengthTicks = tick + 1;
    }

    public void addNote(int tick, int instrument, int key, int velocity) {
        notesByTick.computeIfAbsent(tick, k -> new ArrayList<>()).add(new NoteEvent(instrument, key, velocity));
        if (tick + 1 > lengthTicks) lengthTicks = tick + 1;
    }

    public void addNote(int tick, int instrument, int key, int velocity, int layer, int fineCents) {
        notesByTick.computeIfAbsent(tick, k -> new ArrayList<>()).add(new NoteEvent(instrument, key, velocity, layer, fineCents));
        if (tick + 1 > lengthTicks) lengthTicks = tick + 1;
    }

    public List<NoteEvent> eventsAt(int tick) {
        // A tick with no notes returns the shared immutable empty list. A populated tick returns
        // the live internal list.
        return notesByTick.getOrDefault(tick, Collections.emptyList());
    }

    public int lengthTicks() {
        return lengthTicks;
    }

    public void setTempoTps(float tps) {
        this.tempoTps = tps;
    }

    public float tempoTps() {
        return tempoTps;
    }

    /**
     * Replaces both arrays with defaults of volume 100 and pan 0, discarding any earlier layer
     * meta.
     */
    public void initLayers(int count) {
        layerVolumes = new int[count];
        layerPans = new int[count];
        Arrays.fill(layerVolumes, 100);
        Arrays.fill(layerPans, 0);
    }

    /**
     * An out-of-range index is ignored and a null argument leaves that value unchanged. Values are
     * clamped, so a volume of 130 becomes 100 and a pan of -150 becomes -100.
     */
    public void setLayerMeta(int idx, Integer volume, Integer pan) {
        if (idx < 0 || idx >= layerVolumes.length) return;
        if (volume != null) layerVolumes[idx] = Math.max(0, Math.min(100, volume));
        if (pan != null) layerPans[idx] = Math.max(-100, Math.min(100, pan));
    }

    public int layerVolume(int idx) {
        // Unknown indices, including the -1 layer of short-form notes, read as the neutral volume
        // of 100.
        return (idx >= 0 && idx < layerVolumes.length) ? layerVolumes[idx] : 100;
    }

    public int layerPan(int idx) {
        return (idx >= 0 && idx < layerPans.length) ? layerPans[idx] : 0;
    }
}
