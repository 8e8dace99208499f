/*
 * Maps a note-block instrument index to a sound key in the minecraft namespace, with one
 * block.note_block sound per index from 0 to 15.
 */
package org.braretec.catQueue.music;

import net.kyori.adventure.key.Key;

public class InstrumentMap {
    /**
     * Always returns a key: any index outside 0–15, negative or 16 and above, falls back to harp,
     * the same sound as index 0.
     */
    public static Key toSoundKey(int instrumentIndex) {
        return switch (instrumentIndex) {
            case 0 -> Key.key("minecraft", "block.note_block.harp");       // Piano
            case 1 -> Key.key("minecraft", "block.note_block.bass");       // Double Bass
            case 2 -> Key.key("minecraft", "block.note_block.basedrum");   // Bass Drum
            case 3 -> Key.key("minecraft", "block.note_block.snare");      // Snare
            case 4 -> Key.key("minecraft", "block.note_block.hat");        // Hi-Hat
            case 5 -> Key.key("minecraft", "block.note_block.guitar");     // Guitar
            case 6 -> Key.key("minecraft", "block.note_block.flute");      // Flute
            case 7 -> Key.key("minecraft", "block.note_block.bell");       // Bell
            case 8 -> Key.key("minecraft", "block.note_block.chime");      // Chime
            case 9 -> Key.key("minecraft", "block.note_block.xylophone");  // Xylophone
            case 10 -> Key.key("minecraft", "block.note_block.iron_xylophone"); // Iron Xylophone
            case 11 -> Key.key("minecraft", "block.note_block.cow_bell");  // Cow Bell
            case 12 -> Key.key("minecraft", "block.note_block.didgeridoo");// Didgeridoo
            case 13 -> Key.key("minecraft", "block.note_block.bit");       // Bit
            case 14 -> Key.key("minecraft", "block.note_block.banjo");     // Banjo
            case 15 -> Key.key("minecraft", "block.note_block.pling");     // Pling
            default -> Key.key("minecraft", "block.note_block.harp");
        };
    }
}
