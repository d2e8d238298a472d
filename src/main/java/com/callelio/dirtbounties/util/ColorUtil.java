package com.callelio.dirtbounties.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Messages are written with '&' colour codes; chat gets components, item texts may need '§'.
 */
public final class ColorUtil {
    private static final Pattern TOKEN = Pattern.compile("\\{([^{}]+)}");

    private ColorUtil() {
    }

    public static Component component(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    public static String legacySection(String text) {
        return LegacyComponentSerializer.legacySection().serialize(component(text));
    }

    /**
     * One pass over the text, so a value that itself holds "{target}" (a player's reason, say) is
     * not replaced again. Unknown tokens stay as written; a null value becomes empty.
     */
    public static String replace(String text, Map<String, String> placeholders) {
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = placeholders.containsKey(key) ? placeholders.get(key) : matcher.group();
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
