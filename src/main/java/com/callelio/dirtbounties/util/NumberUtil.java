package com.callelio.dirtbounties.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class NumberUtil {
    private NumberUtil() {
    }

    /**
     * Rounds half up to cents through BigDecimal, so 1.005 becomes 1.01 rather than the 1.0 that
     * binary arithmetic would give. Bad or negative input becomes 0 instead of reaching the economy.
     */
    public static double clampMoney(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount < 0) {
            return 0.0;
        }
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 950, 1.05K, 2.5M. A new format each call, because NumberFormat is not thread-safe.
     */
    public static String compact(double amount) {
        // Java 17's compact format ignores the fraction digits below 1000 (12.5 gives "12"), so
        // those amounts use a plain pattern with the same two digits.
        if (Math.abs(amount) < 1000) {
            return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
        }
        NumberFormat format = NumberFormat.getCompactNumberInstance(Locale.US, NumberFormat.Style.SHORT);
        format.setMaximumFractionDigits(2);
        return format.format(amount);
    }
}
