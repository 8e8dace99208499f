package org.braretec.catQueue.music;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Reads .nbs files, whose multi-byte numbers are little-endian.
 */
public class NbsParser {

    private final Logger logger;

    public NbsParser(Logger logger) {
        this.logger = logger;
    }

    public NbsSong parse(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int first = readShortLE(in);
            // A first short of 0 marks the current format, which has a version byte; from version 4
            // each note also holds velocity, panning and pitch. Any other value is the legacy song
            // length.
            boolean isCurrentFormat = first == 0;
            if (isCurrentFormat) {
                int version = in.readUnsignedByte();
                int vanillaInstruments = in.readUnsignedByte();
                int songLengthTicks = version >= 3 ? readShortLE(in) : 0;
                int layers = readShortLE(in);
                String title = readString(in);
                String author = readString(in);
                String originalAuthor = readString(in);
                String description = readString(in);
                int tempoHundredths = readShortLE(in);
                // Tempo is stored in hundredths of ticks per second: 1000 becomes 10.0 tps. Values
                // under 100, including 0, become 1 tps.
                float tps = Math.max(1.0f, tempoHundredths / 100.0f);
                NbsSong song = new NbsSong();
                song.setTempoTps(tps);
                song.initLayers(Math.max(0, layers));
                skipHeaderRest(in, version);
                return parseNotesAndLayers(in, song, version, layers);
            } else {
                // Legacy: the first short was the song length
                int layers = readShortLE(in);
                String title = readString(in);
                String author = readString(in);
                String originalAuthor = readString(in);
                String description = readString(in);
                int tempoHundredths = readShortLE(in);
                // The legacy layout is read as version 0: no loop fields, plain notes, and layer
                // blocks of a name and a volume.
                NbsSong song = new NbsSong();
                song.setTempoTps(Math.max(1.0f, tempoHundredths / 100.0f));
                song.initLayers(Math.max(0, layers));
                skipHeaderRest(in, 0);
                return parseNotesAndLayers(in, song, 0, layers);
            }
        } catch (EOFException eof) {
            logger.debug("NBS parse reached EOF early: {}", eof.toString());
            throw eof;
        } catch (IOException ex) {
            logger.warn("Failed to parse NBS file {}: {}", file.getName(), ex.toString());
            throw ex;
        }
    }

    /**
     * Unsigned result in 0..65535, e.g. bytes 0x34 0x12 give 0x1234.
     */
    private int readShortLE(DataInputStream in) throws IOException {
        int b1 = in.readUnsignedByte();
        int b2 = in.readUnsignedByte();
        return (b2 << 8) | b1;
    }

    /**
     * Strings are UTF-8 with an int32 length prefix. A length of 0 or less gives "" and consumes
     * no bytes. A single read that returns fewer than len bytes raises EOFException.
     */
    private String readString(DataInputStream in) throws IOException {
        int len = readIntLE(in);
        if (len <= 0) return "";
        byte[] bytes = new byte[len];
        int read = in.read(bytes);
        if (read != len) throw new EOFException("Unexpected EOF reading string");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Skips the header fields after the tempo: auto-save, auto-save minutes, time signature, five
     * int32 statistics, the imported file name, and from version 4 the loop fields.
     */
    private void skipHeaderRest(DataInputStream in, int version) throws IOException {
        in.readFully(new byte[3 + 5 * 4]);
        readString(in);
        if (version >= 4) in.readFully(new byte[4]);
    }

    private int readIntLE(DataInputStream in) throws IOException {
        int b1 = in.readUnsignedByte();
        int b2 = in.readUnsignedByte();
        int b3 = in.readUnsignedByte();
        int b4 = in.readUnsignedByte();
        // A high bit in b4 lands in the sign bit, so the result can be negative.
        return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
    }

    private NbsSong parseNotesAndLayers(DataInputStream in, NbsSong song, int version, int layers) throws IOException {
        // Tick and layer jumps are deltas starting from -1, so a first jump of 1 lands on index 0.
        // A zero jump ends the tick list or the current tick's layers.
        int currentTick = -1;
        while (true) {
            int jumpTicks = readShortLE(in);
            if (jumpTicks == 0) {
                break; // end of ticks
            }
            currentTick += jumpTicks;
            int currentLayer = -1;
            while (true) {
                int jumpLayers = readShortLE(in);
                if (jumpLayers == 0) {
                    break; // end of tick
                }
                currentLayer += jumpLayers;
                int instrument = in.readUnsignedByte();
                int key = in.readUnsignedByte();
                if (version >= 4) {
                    try {
                        int velocity = in.readUnsignedByte();
                        int panning = in.readByte(); // signed
                        // The cast restores the sign, so 0xFFFF becomes -1. The value is then
                        // clamped to ±120 cents.
                        int fine = (short) readShortLE(in);  // signed detune cents
                        int fineCents = Math.max(-120, Math.min(120, fine));
                        song.addNote(currentTick, instrument, key, velocity, currentLayer, fineCents);
                    } catch (EOFException eof) {
                        song.addNote(currentTick, instrument, key);
                        return song;
                    }
                } else {
                    // Older notes have no velocity or fine pitch, but keep their layer's volume.
                    song.addNote(currentTick, instrument, key, 100, currentLayer, 0);
                }
            }
        }
        // Layer meta blocks: volume and panning per layer
        if (layers > 0) {
            // Each layer block holds a name, a lock byte (version 4 on), a volume and a pan
            // (version 2 on). If the file is truncated, the remaining layers keep their defaults,
            // and a missing pan becomes 0.
            for (int i = 0; i < layers; i++) {
                try {
                    /* name */ readString(in);
                    if (version >= 4) /* lock */ in.readUnsignedByte();
                    int vol = in.readUnsignedByte();
                    int pan = 0;
                    // Stereo is stored as 0..200 with 100 at the centre.
                    try { if (version >= 2) pan = in.readUnsignedByte() - 100; } catch (EOFException e) { pan = 0; }
                    song.setLayerMeta(i, vol, pan);
                } catch (EOFException eof) {
                    break; // leniently stop if file ends prematurely
                }
            }
        }
        return song;
    }
}
