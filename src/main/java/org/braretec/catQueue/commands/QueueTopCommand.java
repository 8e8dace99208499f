/*
 * Handles the queue leaderboard command. It reads an optional page number and page size from the
 * arguments and fetches the top rows from the leaderboard service. It then cuts out one page and
 * sends it to the caller as a single text message. Each line shows the rank, the player's name and
 * the stored seconds value.
 */
package org.braretec.catQueue.commands;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.braretec.catQueue.services.LeaderboardService;

public class QueueTopCommand implements SimpleCommand {
    private final ProxyServer server;
    private final LeaderboardService leaderboardService;

    public QueueTopCommand(ProxyServer server, LeaderboardService leaderboardService) {
        this.server = server;
        this.leaderboardService = leaderboardService;
    }

    @Override
    public void execute(Invocation invocation) {
        String[] args = invocation.arguments();
        int page = 1;
        int size = 10;
        if (args.length >= 1) {
            // Non-numeric arguments keep the defaults, and values below 1 are raised to 1, so "-5"
            // gives page 1. The same rules apply to size on the next check.
            try { page = Math.max(1, Integer.parseInt(args[0])); } catch (NumberFormatException ignored) {}
        }
        if (args.length >= 2) {
            try { size = Math.max(1, Integer.parseInt(args[1])); } catch (NumberFormatException ignored) {}
        }
        // Fetch only enough rows to cover the requested page, capped at 1000. For example, page 3
        // with size 10 fetches 30 rows and shows rows 21 to 30. Pages past row 1000 get "No
        // entries". The products are taken in long so that large arguments cannot wrap.
        int upto = (int) Math.min(1000L, (long) page * size);
        List<Map.Entry<UUID, Long>> top = leaderboardService.getTop(upto);

        if (top.isEmpty()) {
            invocation.source().sendMessage(Component.text("No leaderboard data yet."));
            return;
        }

        // When the page starts past the rows returned, start equals top.size(), so the start >=
        // end check below sends "No entries".
        int start = (int) Math.min(top.size(), (long) (page - 1) * size);
        // A last page that is only partly filled ends at the last fetched row, so it shows fewer
        // lines than size.
        int end = Math.min(top.size(), start + size);
        if (start >= end) {
            invocation.source().sendMessage(Component.text("No entries for this page."));
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Queue Leaderboard \u2022 Page ").append(page).append(" (size ").append(size).append(")\n");

        for (int i = start; i < end; i++) {
            Map.Entry<UUID, Long> e = top.get(i);
            // Players not connected to the proxy have no username here, so their UUID string is
            // shown instead.
            String name = server.getPlayer(e.getKey()).map(p -> p.getUsername()).orElse(e.getKey().toString());
            long secs = e.getValue();
            // The rank counts from the top of the whole list, so page 2 with size 10 starts at
            // #11.
            sb.append("#").append(i + 1).append("  ").append(name).append("  \u2022  ").append(secs).append("s\n");

        }
        // The trim removes the newline left after the last entry.
        invocation.source().sendMessage(Component.text(sb.toString().trim()));
    }
}
