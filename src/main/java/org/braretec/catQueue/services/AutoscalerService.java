package org.braretec.catQueue.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.integrations.PterodactylAppClient;

/**
 * AutoscalerService (Velocity)
 *
 * Cada vez que se llama tick(), esta clase:
 *  - Lee la profundidad de la cola y utilización actual
 *  - Si hace falta, pide a Pterodactyl encender una sala detenida (o creada vía Application API)
 *  - Aplica un "boot buffer" en CapacityService mientras arranca
 *  - Si no hace falta, intenta apagar una sala encendida manteniendo un mínimo en ejecución
 */
public class AutoscalerService {

    private final Logger logger;
    private final ConfigManager config;
    private final ProxyServer server;
    private final CapacityService capacityService;
    private final HttpClient http;

    // Estado de cooldowns
    private long lastScaleUpEpoch = 0L;
    private long lastScaleDownEpoch = 0L;

    // Boot buffer aplicado a la sala de interés
    private boolean bufferApplied = false;
    private long bufferUntilEpoch = 0L;

    // Cliente de Pterodactyl Application API (solo si está habilitado en config)
    private final PterodactylAppClient appClient;
    private final ObjectMapper objectMapper = new ObjectMapper();

    // Almacén en memoria de IDs de salas creadas dinámicamente por nodo
    private final Map<String, List<String>> dynamicServerIds = new ConcurrentHashMap<>();

    public AutoscalerService(Logger logger, ConfigManager config, ProxyServer server, CapacityService capacityService) {
        this.logger = logger;
        this.config = config;
        this.server = server;
        this.capacityService = capacityService;
        this.http = HttpClient.newHttpClient();
        this.appClient = config.pteroAppEnabled() ? new PterodactylAppClient(logger, config) : null;
    }

    /**
     * Este método:
     *  - decide si hay que escalar hacia arriba (encender sala) o hacia abajo (apagar sala)
     *  - aplica/limpia el buffer de boot si se acaba de encender una sala
     */
    public void tick() {
        if (!config.pteroEnabled()) return;
        try {
            // Capacity is summed over every registered backend. For example, 130 players against
            // 120 total slots gives a depth of 10, and surplus capacity clamps to 0.
            int queueDepth = server.getAllPlayers().size() - totalCapacity();
            queueDepth = Math.max(0, queueDepth);

            // Sala objetivo para medir la utilización
            String target = config.pteroUtilizationTargetServer();
            int cap = capacityService.getCapacity(target);
            int online = getOnline(target);
            // For example, 45 online on a 60-slot target is 75%. A target with no capacity counts
            // as 100%, which meets any up threshold of 100 or lower.
            int utilization = cap <= 0 ? 100 : (int)Math.round((online * 100.0) / cap);

            // Either condition alone triggers a scale up. A scale down needs both low depth and
            // low utilization, and negative down thresholds are treated as 0.
            boolean needScaleUp = queueDepth >= config.pteroQueueDepthThreshold()
                    || utilization >= config.pteroUtilizationPercentThreshold();
            boolean needScaleDown = queueDepth <= Math.max(0, config.pteroDownQueueDepthMax())
                    && utilization <= Math.max(0, config.pteroDownUtilizationPercentThreshold());

            // Scale up (encender una sala si está parada), respetando lobbies por nodo (si están definidos)
            if (needScaleUp && cooldownPassed(config.pteroCooldownUpSeconds())) {
                // At most one server is started or created per tick. The cooldown and boot buffer
                // only begin when that succeeds.
                boolean started = startOneStoppedServerRespectingNodes();
                if (started) {
                    lastScaleUpEpoch = now();
                    applyBootBuffer(target);
                }
            }

            // Boot buffer: limpiar cuando venza
            clearExpiredBuffer(target);

            // Scale down (apagar una sala si hay más de 1 corriendo), respetando mínimo por nodo si definido
            if (needScaleDown && cooldownDownPassed(config.pteroCooldownDownSeconds())) {
                boolean stopped = stopOneRunningServerSafelyRespectingNodes();
                if (stopped) {
                    lastScaleDownEpoch = now();
                }
            }
        } catch (Exception ex) {
            // Any failure ends only this tick. Cooldown and buffer state stay as they were, and
            // the next tick tries again.
            logger.warn("Autoscaler tick error: {}", ex.toString());
        }
    }

    /**
     * Suma de capacidades efectivas (incluyendo overrides) de todas las salas registradas en Velocity.
     * Se usa para calcular cuántos jugadores están esperando ("queueDepth") = jugadores totales - capacidad total.
     */
    private int totalCapacity() {
        // Includes overrides and autoscale extras, so an active boot buffer raises this total and
        // lowers the computed queue depth.
        int sum = 0;
        for (RegisteredServer s : server.getAllServers()) {
            sum += capacityService.getCapacity(s.getServerInfo().getName());
        }
        return sum;
    }

    /**
     * Cantidad de jugadores conectados a un backend específico.
     */
    private int getOnline(String serverName) {
        Optional<RegisteredServer> os = server.getServer(serverName);
        // A name unknown to the proxy counts as 0 players.
        return os.map(s -> s.getPlayersConnected().size()).orElse(0);
    }

    /**
     * ¿Ya pasó suficiente tiempo desde el último scale up?
     */
    private boolean cooldownPassed(int seconds) {
        // Because the timestamp starts at 0, the first check always passes. A negative cooldown
        // acts as 0.
        return (now() - lastScaleUpEpoch) >= Math.max(0, seconds);
    }

    private boolean cooldownDownPassed(int seconds) {
        return (now() - lastScaleDownEpoch) >= Math.max(0, seconds);
    }

    private long now() {
        return Instant.now().getEpochSecond();
    }

    /**
     * Busca una sala apagada entre las configuradas y la enciende.
     */
    private boolean startOneStoppedServer() {
        List<String> ids = config.pteroServerIds();
        if (ids.isEmpty()) return false;
        for (String id : ids) {
            try {
                String state = getServerState(id);
                // An unreadable state (non-2xx status or parse failure) skips the server instead
                // of sending it a start.
                if (state == null) {
                    logger.debug("Pterodactyl: could not read state for {}", id);
                    continue;
                }
                if (state.equalsIgnoreCase("running") || state.equalsIgnoreCase("starting")) {
                    continue; // ya está viva o levantando
                }
                // Any state other than running or starting, such as stopping, is sent a start
                // signal.
                boolean ok = sendPowerSignal(id, "start");
                if (ok) {
                    logger.info("Pterodactyl: start signal sent to server {} (state was: {})", id, state);
                    return true; // encendimos 1 por vez
                }
            } catch (Exception ex) {
                logger.warn("Pterodactyl start error for {}: {}", id, ex.toString());
            }
        }
        return false;
    }

    /**
     * Si se definieron nodos, intenta encender una sala por debajo del máximo de lobbies por nodo.
     * Si no hay ninguna parada, intenta crear una nueva vía Application API.
     * Si no hay nodos configurados, cae al comportamiento anterior (por IDs).
     */
    private boolean startOneStoppedServerRespectingNodes() {
        List<ConfigManager.NodeDef> nodes = config.pteroNodes();
        if (nodes == null || nodes.isEmpty()) {
            return startOneStoppedServer();
        }
        for (ConfigManager.NodeDef node : nodes) {
            // Calcular running y max lobbies del nodo
            int maxLobbies = node.maxLobbies;
            // If counting fails, capped stays false and the node is still tried. A maxLobbies of 0
            // or less means no cap.
            boolean capped = false;
            try {
                // Dynamically created servers count toward the cap, but only the configured
                // serverIds are offered a start below.
                List<String> allIds = getNodeAllServerIds(node.name, node.serverIds);
                int running = countRunning(allIds);
                if (maxLobbies > 0 && running >= maxLobbies) {
                    capped = true;
                }
            } catch (Exception ex) {
                logger.debug("Autoscaler: node running count failed for {}: {}", node.name, ex.toString());
            }
            if (capped) continue; // saltar al siguiente nodo

            // Intentar encender la primera sala parada de este nodo (solo las configuradas)
            boolean startedAny = false;
            for (String id : node.serverIds) {
                try {
                    String state = getServerState(id);
                    if (state == null) continue;
                    if (state.equalsIgnoreCase("running") || state.equalsIgnoreCase("starting")) continue;
                    boolean ok = sendPowerSignal(id, "start");
                    if (ok) {
                        logger.info("Pterodactyl: start signal sent to server {} on node {}", id, node.name);
                        startedAny = true;
                        break;
                    }
                } catch (Exception ex) {
                    logger.warn("Pterodactyl start error for {}: {}", id, ex.toString());
                }
            }
            if (!startedAny) {
                // Ninguna encendida; crear una nueva si App API está disponible
                if (appClient != null && node.nodeId > 0) {
                    try {
                        // The name uses epoch seconds, so two lobbies created within the same
                        // second get the same name.
                        String name = "lobby-auto-" + now();
                        String newId = appClient.createLobbyServer(node.nodeId, name);
                        if (newId != null && !newId.isEmpty()) {
                            // These IDs live only in memory and are gone after a restart.
                            dynamicServerIds.computeIfAbsent(node.name, k -> new ArrayList<>()).add(newId);
                            logger.info("Pterodactyl: created new lobby {} on node {} (id={})", name, node.name, newId);
                            startedAny = true;
                        }
                    } catch (Exception ex) {
                        logger.warn("Pterodactyl: failed to create lobby on node {}: {}", node.name, ex.toString());
                    }
                }
            }
            // Nodes are tried in configured order, and the first one that starts or creates a
            // server ends the search.
            if (startedAny) return true;
        }
        return false;
    }

    /**
     * Intenta apagar una sala encendida manteniendo un mínimo de 1 backend vivo (comportamiento seguro).
     */
    private boolean stopOneRunningServerSafely() {
        List<String> ids = config.pteroServerIds();
        if (ids.isEmpty()) return false;
        // Contar cuántos están 'running'
        try {
            // In dry run every state reads as stopped, so running is 0 and nothing is stopped. If
            // counting throws, this guard is skipped and the stop loop still runs.
            int running = countRunning(ids);
            if (running <= 1) {
                logger.debug("Autoscaler: not stopping; only {} running extra servers", running);
                return false; // mantener al menos uno vivo
            }
        } catch (Exception ex) {
            logger.debug("Autoscaler: count running failed: {}", ex.toString());
        }
        for (String id : ids) {
            try {
                String state = getServerState(id);
                // Only servers reported as running receive a stop signal, one per call.
                if (state == null || !state.equalsIgnoreCase("running")) continue;
                boolean ok = sendPowerSignal(id, "stop");
                if (ok) {
                    logger.info("Pterodactyl: stop signal sent to server {}", id);
                    return true;
                }
            } catch (Exception ex) {
                logger.warn("Pterodactyl stop error for {}: {}", id, ex.toString());
            }
        }
        return false;
    }

    /**
     * Si existen nodos, intentar apagar una sala manteniendo al menos 'minLobbies' por nodo.
     * Después (o si no hay nodos configurados) cae al comportamiento seguro previo (>=1 backend vivo en toda la lista).
     */
    private boolean stopOneRunningServerSafelyRespectingNodes() {
        List<ConfigManager.NodeDef> nodes = config.pteroNodes();
        if (nodes == null || nodes.isEmpty()) {
            return stopOneRunningServerSafely();
        }
        for (ConfigManager.NodeDef node : nodes) {
            try {
                List<String> allIds = getNodeAllServerIds(node.name, node.serverIds);
                int running = countRunning(allIds);
                int minLobbies = 1; // mínimo de una sala encendida por nodo
                // A node is reduced only while it runs more than this bound; its configured and
                // dynamically created servers are both candidates.
                if (running > minLobbies) {
                    // Podemos apagar una sala de este nodo
                    for (String id : allIds) {
                        try {
                            String state = getServerState(id);
                            if (state == null || !state.equalsIgnoreCase("running")) continue;
                            boolean ok = sendPowerSignal(id, "stop");
                            if (ok) {
                                logger.info("Pterodactyl: stop signal sent to server {} on node {}", id, node.name);
                                return true;
                            }
                        } catch (Exception ex) {
                            logger.warn("Pterodactyl stop error for {}: {}", id, ex.toString());
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Autoscaler: node running count failed for {}: {}", node.name, ex.toString());
            }
        }
        // When no node gives up a server, the global configured list is tried, which only keeps
        // one server running across that list.
        return stopOneRunningServerSafely();
    }

    private List<String> getNodeAllServerIds(String nodeName, List<String> configured) {
        List<String> all = new ArrayList<>();
        if (configured != null) all.addAll(configured);
        // Dynamic IDs follow the configured ones, so configured servers are checked and stopped
        // first.
        List<String> dyn = dynamicServerIds.getOrDefault(nodeName, List.of());
        all.addAll(dyn);
        return all;
    }

    /**
     * Hace GET al endpoint de Pterodactyl para leer el estado de la sala (current_state).
     * Si estás en modo dryRun, devuelve "stopped" para no romper nada.
     */
    private String getServerState(String id) throws IOException, InterruptedException {
        // Because every state reads as stopped in dry run, start paths always pick the first
        // configured ID and countRunning returns 0.
        if (config.pteroDryRun()) {
            return "stopped";
        }
        String url = trimSlash(config.pteroBaseUrl()) + "/api/client/servers/" + id + "/resources";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + config.pteroApiKey())
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Any 2xx status counts as success. Other statuses return null, which callers treat as an
        // unknown state.
        if (resp.statusCode() / 100 != 2) {
            logger.debug("Pterodactyl GET state non-2xx: {} body={}", resp.statusCode(), resp.body());
            return null;
        }
        try {
            JsonNode root = objectMapper.readTree(resp.body());
            return findStringField(root, "current_state");
        } catch (Exception ex) {
            logger.debug("Pterodactyl GET state parse error: {}", ex.toString());
            return null;
        }
    }

    /**
     * Envía una señal power a Pterodactyl ("start" | "stop").
     * En dryRun loguea y devuelve true como si fuera un éxito.
     */
    private boolean sendPowerSignal(String id, String signal) throws IOException, InterruptedException {
        if (config.pteroDryRun()) {
            logger.info("[DryRun] Would send power '{}' to Pterodactyl server {}", signal, id);
            return true;
        }
        String url = trimSlash(config.pteroBaseUrl()) + "/api/client/servers/" + id + "/power";
        // The body is built by concatenation. Callers only pass "start" or "stop".
        String json = "{\"signal\":\"" + signal + "\"}";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + config.pteroApiKey())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() / 100 == 2) return true;
        logger.debug("Pterodactyl power non-2xx: {} body={}", resp.statusCode(), resp.body());
        return false;
    }

    private String trimSlash(String base) {
        if (base == null) return "";
        // Only one trailing slash is removed, and null yields an empty base.
        if (base.endsWith("/")) return base.substring(0, base.length() - 1);
        return base;
    }

    /**
     * Tras un scale-up, aumenta temporalmente la capacidad de la sala objetivo.
     */
    private void applyBootBuffer(String targetServerName) {
        // Prevents stacking: while a buffer is active, further scale-ups add no more slots.
        if (bufferApplied) return;
        int slots = Math.max(0, config.pteroBootBufferSlots());
        if (slots <= 0) return;
        int current = capacityService.getCapacity(targetServerName);
        // The override holds the current effective capacity plus the slots. For example, 50 + 10
        // stores 60 until cleared.
        capacityService.setOverride(targetServerName, current + slots);
        bufferApplied = true;
        // The buffer lasts at least one second even if configured as 0 or negative.
        bufferUntilEpoch = now() + Math.max(1, config.pteroBootBufferSeconds());
        logger.info("Autoscaler: applied boot buffer +{} slots to {} for {}s", slots, targetServerName, config.pteroBootBufferSeconds());
    }

    /**
     * Cuando vence el boot buffer, lo elimina para restaurar capacidades reales.
     */
    private void clearExpiredBuffer(String targetServerName) {
        if (!bufferApplied) return;
        if (now() >= bufferUntilEpoch) {
            // Removes the whole override for that server, including one set elsewhere.
            capacityService.clearOverride(targetServerName);
            bufferApplied = false;
            logger.info("Autoscaler: cleared boot buffer for {}", targetServerName);
        }
    }

    /**
     * Cuenta cuántas salas de la lista están en estado 'running'.
     */
    private int countRunning(List<String> ids) throws IOException, InterruptedException {
        int count = 0;
        for (String id : ids) {
            String state = getServerState(id);
            // Null states count as not running.
            if (state != null && state.equalsIgnoreCase("running")) count++;
        }
        return count;
    }

    // -------- helpers locales para parsear JSON --------
    private String findStringField(JsonNode node, String field) {
        if (node == null) return null;
        // Search order is the node itself, then its attributes object, then data recursively, then
        // every child depth-first. The first textual match wins.
        if (node.has(field) && node.get(field).isTextual()) return node.get(field).asText();
        if (node.has("attributes")) {
            JsonNode attributes = node.get("attributes");
            if (attributes != null && attributes.has(field) && attributes.get(field).isTextual()) {
                return attributes.get(field).asText();
            }
        }
        if (node.has("data")) {
            JsonNode data = node.get("data");
            if (data != null) {
                String value = findStringField(data, field);
                if (value != null) return value;
            }
        }
        Iterator<JsonNode> it = node.elements();
        while (it.hasNext()) {
            String value = findStringField(it.next(), field);
            if (value != null) return value;
        }
        return null;
    }
}
