package com.callelio.dirtbounties.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations in config are text such as "30s" or "1h30m"; callers treat a result of 0 or less as
 * "disabled".
 */
public final class TimeUtil {
    /**
     * "ms" comes before "m" so that "10ms" is not read as ten minutes followed by junk.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)(ms|[smhdw])?");
    private static final Pattern DURATION = Pattern.compile("(?:\\d+(?:ms|[smhdw])?)+");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private TimeUtil() {
    }

    /**
     * A bare number is milliseconds, matching what the callers' fallbacks are given in. Null,
     * blank, malformed or overflowing text gives the fallback.
     */
    public static long parseMillis(String text, long fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        String normalized = text.trim().toLowerCase(Locale.ROOT);
        if (!DURATION.matcher(normalized).matches()) {
            return fallback;
        }
        try {
            long total = 0L;
            Matcher matcher = PART.matcher(normalized);
            while (matcher.find()) {
                long value = Long.parseLong(matcher.group(1));
                total = Math.addExact(total, Math.multiplyExact(value, unitMillis(matcher.group(2))));
            }
            return total;
        } catch (ArithmeticException | NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Shows the two largest non-zero units, e.g. "1d 2h" or "20s"; anything under a second is
     * "0s".
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long[] values = {seconds / 86400L, seconds / 3600L % 24L, seconds / 60L % 60L, seconds % 60L};
        String[] units = {"d", "h", "m", "s"};
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < values.length && parts.size() < 2; i++) {
            if (values[i] > 0) {
                parts.add(values[i] + units[i]);
            }
        }
        return parts.isEmpty() ? "0s" : String.join(" ", parts);
    }

    public static String formatTimestamp(long millis) {
        return TIMESTAMP.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static long unitMillis(String unit) {
        if (unit == null) {
            return 1L;
        }
        return switch (unit) {
            case "s" -> 1000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            case "w" -> 604_800_000L;
            default -> 1L;
        };
    }
}
