/*
 * Creates a game server through the Pterodactyl panel's Application API. createLobbyServer builds
 * a JSON server-creation body from ConfigManager values plus the given node id and name, POSTs it
 * with a bearer key, and searches the reply for an identifier. Every setting except those two
 * arguments is read from config on each call, while the HttpClient and ObjectMapper are built once
 * per instance and reused. A non-2xx status or an unreadable reply is logged and returns null;
 * errors thrown by send itself propagate to the caller.
 */
package org.braretec.catQueue.integrations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;

public class PterodactylAppClient {
    private final Logger logger;
    private final ConfigManager config;
    private final HttpClient http = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();

    public PterodactylAppClient(Logger logger, ConfigManager config) {
        this.logger = logger;
        this.config = config;
    }

    /**
     * Throws IllegalStateException when the Application API is disabled in config. Otherwise it
     * returns the response's "identifier", falls back to "uuid" when that is missing or empty, and
     * returns null on failure.
     */
    public String createLobbyServer(int nodeId, String name) throws Exception {
        if (!config.pteroAppEnabled()) throw new IllegalStateException("Application API not enabled");
        String base = config.pteroAppBaseUrl();
        String url = trimSlash(base) + "/api/application/servers";

        Map<String, String> env = new HashMap<>();
        // Each entry is split at its first '=', so "KEY=a=b" gives KEY → "a=b". Entries with no
        // '=' or with a leading '=' (eq 0) are dropped, and a repeated key keeps its last value
        // because later puts overwrite earlier ones.
        for (String kv : config.pteroAppEnvList()) {
            int eq = kv.indexOf('=');
            if (eq > 0) env.put(kv.substring(0, eq), kv.substring(eq + 1));
        }

        ObjectNode root = objectMapper.createObjectNode();
        root.put("name", name);
        root.put("user", config.pteroAppOwnerUserId());
        root.put("egg", config.pteroAppEggId());
        root.put("docker_image", config.pteroAppDockerImage());
        root.put("startup", config.pteroAppStartup());
        ObjectNode envNode = objectMapper.createObjectNode();
        for (Map.Entry<String, String> e : env.entrySet()) {
            envNode.put(e.getKey(), e.getValue());
        }
        root.set("environment", envNode);
        ObjectNode limits = objectMapper.createObjectNode();
        limits.put("memory", config.pteroLobbyMemoryMb());
        // Swap and io are fixed here, while memory, disk and cpu come from config.
        limits.put("swap", 0);
        limits.put("disk", config.pteroLobbyDiskMb());
        limits.put("io", 500);
        limits.put("cpu", config.pteroLobbyCpuPercent());
        root.set("limits", limits);
        ObjectNode feats = objectMapper.createObjectNode();
        feats.put("databases", 2);
        feats.put("backups", 2);
        root.set("feature_limits", feats);
        ObjectNode alloc = objectMapper.createObjectNode();
        alloc.put("default", config.pteroAppDefaultAllocationId());
        root.set("allocation", alloc);
        // nodeId becomes the single entry of the "locations" array, so the value passed in is sent
        // as a location id. port_range is sent as an empty array.
        ObjectNode deploy = objectMapper.createObjectNode();
        ArrayNode locs = objectMapper.createArrayNode();
        locs.add(nodeId);
        deploy.set("locations", locs);
        deploy.put("dedicated_ip", false);
        deploy.set("port_range", objectMapper.createArrayNode());
        root.set("deploy", deploy);
        root.put("start_on_completion", true);

        String json = objectMapper.writeValueAsString(root);

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + config.pteroAppApiKey())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Integer division maps every status from 200 to 299 to 2, so any 2xx counts as success.
        if (resp.statusCode()/100 != 2) {
            logger.warn("Pterodactyl Application create non-2xx: {} body={}", resp.statusCode(), resp.body());
            return null;
        }
        try {
            JsonNode body = objectMapper.readTree(resp.body());
            String id = findStringField(body, "identifier");
            if (id != null && !id.isEmpty()) return id;
            return findStringField(body, "uuid");
        } catch (Exception ex) {
            logger.warn("Pterodactyl Application parse error: {}", ex.toString());
            return null;
        }
    }

    private String trimSlash(String base) {
        if (base == null) return "";
        if (base.endsWith("/")) return base.substring(0, base.length()-1);
        return base;
    }

    /**
     * Depth-first search for a textual value. It checks the node itself, then its "attributes"
     * object, then recurses into "data", then into every child element (object values or array
     * items). It returns the first match found, so {"attributes":{"identifier":"ab12"}} yields
     * "ab12". Non-textual values, such as numbers, are skipped.
     */
    private String findStringField(JsonNode node, String field) {
        if (node == null) return null;
        if (node.has(field) && node.get(field).isTextual()) return node.get(field).asText();
        if (node.has("attributes")) {
            JsonNode attributes = node.get("attributes");
            if (attributes != null && attributes.has(field) && attributes.get(field).isTextual()) return attributes.get(field).asText();
        }
        if (node.has("data")) {
            JsonNode data = node.get("data");
            String value = findStringField(data, field);
            if (value != null) return value;
        }
        Iterator<JsonNode> it = node.elements();
        while (it.hasNext()) {
            String value = findStringField(it.next(), field);
            if (value != null) return value;
        }
        return null;
    }
}
