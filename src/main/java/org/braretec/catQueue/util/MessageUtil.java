package org.braretec.catQueue.util;

import java.time.Duration;
import java.util.Map;

/**
 * Fills message templates from config.yml and formats waits for players.
 */
public class MessageUtil {

    /**
     * Replaces each %key% with its value, then turns &amp; colour and format codes (0-9, a-f, k-o,
     * r) into section-sign codes. Placeholders with no value are left as written.
     */
    public static String apply(String template, Map<String, String> placeholders) {
        String out = template;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            out = out.replace("%" + e.getKey() + "%", e.getValue());
        }
        return out.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    /**
     * A short wait text: 45s, 2m 30s or 1h 2m 5s.
     */
    public static String humanize(Duration duration) {
        long secs = Math.max(0, duration.getSeconds());
        long h = secs / 3600, m = (secs % 3600) / 60, s = secs % 60;
        if (h > 0) return h + "h " + m + "m " + s + "s";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }
}
