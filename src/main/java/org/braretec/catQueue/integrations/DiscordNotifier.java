/*
 * Builds JSON payloads for a Discord webhook and posts them with a blocking send on one HttpClient
 * per notifier. send puts plain text in a "content" field, and sendEmbed puts title, description
 * and colour into a one-element "embeds" array. Both hand the tree to post, which skips a null or
 * blank URL and turns a non-2xx status or any exception into a logged warning.
 */
package org.braretec.catQueue.integrations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.slf4j.Logger;

/**
 * Posts messages to a Discord webhook. With a blank URL nothing is sent, and a failed post is
 * logged, never thrown at the caller.
 */
public class DiscordNotifier {
    private final Logger logger;
    private final String webhookUrl;
    private final HttpClient http = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();

    public DiscordNotifier(Logger logger, String webhookUrl) {
        this.logger = logger;
        this.webhookUrl = webhookUrl;
    }

    public void send(String content) {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("content", content);
        post(root);
    }

    public void sendEmbed(String title, String description, int color) {
        ObjectNode root = objectMapper.createObjectNode();
        ObjectNode embed = root.putArray("embeds").addObject();
        embed.put("title", title);
        embed.put("description", description);
        embed.put("color", color);
        post(root);
    }

    private void post(ObjectNode body) {
        // The URL is checked on each post rather than in the constructor, so a notifier built
        // without a URL can still be called and simply sends nothing.
        if (webhookUrl == null || webhookUrl.isBlank()) return;
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(webhookUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Integer division maps 200 to 299 to 2; a 404 gives 4 and is logged together with the
            // response body.
            if (resp.statusCode() / 100 != 2) {
                logger.warn("Discord webhook non-2xx: {} body={}", resp.statusCode(), resp.body());
            }
        } catch (Exception ex) {
            logger.warn("Discord webhook failed: {}", ex.toString());
        }
    }
}
