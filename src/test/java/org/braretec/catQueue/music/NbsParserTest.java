/*
 * Feeds hand-built Note Block Studio files through NbsParser and checks the song it returns. Nbs
 * writes the little-endian fields. version5 and oldFormat lay out the same four-tick, two-layer
 * song in the two header layouts. parse writes the bytes to a file in a JUnit temp folder before
 * parsing it, so each test reads from disk.
 */
package org.braretec.catQueue.music;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

public class NbsParserTest {

    /** Little-endian .nbs bytes. */
    static class Nbs extends ByteArrayOutputStream {
        Nbs b(int... v) { for (int x : v) write(x); return this; }
        /**
         * Writes the low 16 bits of each value, low byte first, so s(-10) gives 0xF6, 0xFF.
         */
        Nbs s(int... v) { for (int x : v) b(x & 0xFF, (x >> 8) & 0xFF); return this; }
        /**
         * Writes a 32-bit value as two 16-bit halves, low half first: i(7) gives 7, 0, 0, 0.
         */
        Nbs i(int v) { return s(v, v >> 16); }
        /**
         * A string is written as its UTF-8 byte count, as a 32-bit value, followed by the bytes.
         */
        Nbs str(String v) { byte[] a = v.getBytes(StandardCharsets.UTF_8); i(a.length); write(a, 0, a.length); return this; }
    }

    /** Version 5: two notes at tick 0 on layers 0 and 1, one at tick 3 on layer 1; 5 tps. */
    public static byte[] version5() {
        // The leading s(0) is what version5 adds ahead of the fields that oldFormat starts with.
        // s(500) becomes the 5.0 tps checked below, as s(250) becomes 2.5.
        Nbs f = new Nbs().s(0).b(5, 16).s(4, 2).str("Tune").str("Me").str("").str("").s(500).b(0, 10, 4);
        for (int k = 0; k < 5; k++) f.i(7);
        f.str("").b(1, 0).s(0);
        // Each jump is added to a position that starts one before zero. The tick jump 1 lands on
        // tick 0, and the layer jumps 1 and 1 land on layers 0 and 1. On the next line, the tick
        // jump 3 lands on tick 3 and the layer jump 2 lands on layer 1. A zero jump ends each
        // list.
        f.s(1).s(1).b(0, 45, 100, 100).s(0).s(1).b(1, 57, 50, 100).s(0).s(0);
        // This -10 comes back as the fineCents of the tick-3 note.
        f.s(3).s(2).b(7, 33, 100, 100).s(-10).s(0);
        // Layer b's 50 is what layerVolume(1) returns, and its pan byte of 100 is read back as 0.
        f.s(0).str("a").b(0, 100, 100).str("b").b(0, 50, 100).b(0);
        return f.toByteArray();
    }

    /** The old layout, with the same notes and layers; 2.5 tps. */
    public static byte[] oldFormat() {
        Nbs f = new Nbs().s(4, 2).str("Tune").str("Me").str("").str("").s(250).b(0, 10, 4);
        for (int k = 0; k < 5; k++) f.i(7);
        f.str("");
        // Notes in the old layout carry only an instrument and a key.
        f.s(1).s(1).b(0, 45).s(1).b(1, 57).s(0);
        f.s(3).s(2).b(7, 33).s(0);
        // Layers in the old layout have only a name and a volume; these 100 and 50 are the volumes
        // that parsesOldFormatWithItsTempo checks.
        f.s(0).str("a").b(100).str("b").b(50);
        return f.toByteArray();
    }

    private NbsSong parse(Path dir, byte[] bytes) throws IOException {
        Path file = Files.write(dir.resolve("song.nbs"), bytes);
        return new NbsParser(LoggerFactory.getLogger("test")).parse(file.toFile());
    }

    @Test
    void parsesVersion5(@TempDir Path dir) throws IOException {
        NbsSong song = parse(dir, version5());
        assertEquals(4, song.lengthTicks());
        assertEquals(5.0f, song.tempoTps());
        List<NbsSong.NoteEvent> first = song.eventsAt(0);
        assertEquals(List.of(0, 45, 100, 0), List.of(first.get(0).instrument, first.get(0).key, first.get(0).velocity, first.get(0).layer));
        assertEquals(List.of(1, 57, 50, 1), List.of(first.get(1).instrument, first.get(1).key, first.get(1).velocity, first.get(1).layer));
        NbsSong.NoteEvent last = song.eventsAt(3).get(0);
        assertEquals(List.of(7, 33, 1, -10), List.of(last.instrument, last.key, last.layer, last.fineCents));
        assertEquals(50, song.layerVolume(1));
        assertEquals(0, song.layerPan(1));
    }

    @Test
    void parsesOldFormatWithItsTempo(@TempDir Path dir) throws IOException {
        NbsSong song = parse(dir, oldFormat());
        assertEquals(4, song.lengthTicks());
        assertEquals(2.5f, song.tempoTps());
        assertEquals(List.of(0, 45, 1, 57), List.of(song.eventsAt(0).get(0).instrument, song.eventsAt(0).get(0).key,
                song.eventsAt(0).get(1).instrument, song.eventsAt(0).get(1).key));
        assertEquals(7, song.eventsAt(3).get(0).instrument);
        assertEquals(100, song.layerVolume(song.eventsAt(0).get(0).layer));
        assertEquals(50, song.layerVolume(song.eventsAt(3).get(0).layer));
    }
}
