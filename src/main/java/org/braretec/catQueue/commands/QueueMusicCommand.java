/*
 * Implements a command that lists the song files MusicService knows of and lets senders with
 * catqueue.music start or stop the song that is played for everyone.
 */
package org.braretec.catQueue.commands;

import com.velocitypowered.api.command.SimpleCommand;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.braretec.catQueue.services.MusicService;

public class QueueMusicCommand implements SimpleCommand {
    private final MusicService musicService;

    public QueueMusicCommand(MusicService musicService) {
        this.musicService = musicService;
    }

    @Override
    public void execute(Invocation invocation) {
        String[] args = invocation.arguments();
        if (args.length == 0) {
            invocation.source().sendMessage(Component.text("Usage: /queuemusic <list|play <song.nbs>|stop>"));
            return;
        }
        // Listing is open to all; playing and stopping change the music for everyone.
        if (!args[0].equalsIgnoreCase("list") && !invocation.source().hasPermission("catqueue.music")) {
            invocation.source().sendMessage(Component.text("You don't have permission to change the queue music."));
            return;
        }
        switch (args[0].toLowerCase()) {
            case "list" -> {
                // An empty list gets its own reply instead of a bare "Songs: " line.
                List<String> files = musicService.listSongs();
                if (files.isEmpty()) {
                    invocation.source().sendMessage(Component.text("No .nbs songs found in songs folder."));
                } else {
                    invocation.source().sendMessage(Component.text("Songs: " + String.join(", ", files)));
                }
            }
            case "play" -> {
                if (args.length < 2) {
                    invocation.source().sendMessage(Component.text("Usage: /queuemusic play <song.nbs>"));
                    return;
                }
                String name = args[1];
                // The name is passed to loadSongByName as typed, and its boolean result alone
                // decides between the "Now playing" and "Failed to load" replies.
                boolean ok = musicService.loadSongByName(name);
                if (ok) {
                    invocation.source().sendMessage(Component.text("Now playing: " + name));
                } else {
                    invocation.source().sendMessage(Component.text("Failed to load: " + name));
                }
            }
            case "stop" -> {
                musicService.stopSong();
                invocation.source().sendMessage(Component.text("Stopped current song."));
            }
            default -> invocation.source().sendMessage(Component.text("Unknown subcommand."));
        }
    }
}
