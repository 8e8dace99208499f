/*
 * Implements a player-only command that flips the caller's queue-music mute state in MusicService
 * and tells them the new state.
 */
package org.braretec.catQueue.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import net.kyori.adventure.text.Component;

import org.braretec.catQueue.services.MusicService;

public class QueueMuteCommand implements SimpleCommand {
    private final MusicService musicService;

    public QueueMuteCommand(MusicService musicService) {
        this.musicService = musicService;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource src = invocation.source();
        if (src instanceof Player player) {
            // toggleMute returns the state after the flip, so true means the player is now muted.
            boolean nowMuted = musicService.toggleMute(player.getUniqueId());
            if (nowMuted) {
                player.sendMessage(Component.text("Queue music: muted. Use /queuemute again to unmute."));
            } else {
                player.sendMessage(Component.text("Queue music: unmuted."));
            }
        } else {
            // Console and other non-player senders have no UUID to toggle, so they only get this
            // reply.
            src.sendMessage(Component.text("Player-only command."));
        }
    }
}
