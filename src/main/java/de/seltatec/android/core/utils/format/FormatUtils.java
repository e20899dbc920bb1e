/*
 * Turns a byte count into a short size string in German notation with a binary unit.
 */
package de.seltatec.android.core.utils.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Human-readable size in German notation, for example 12902400 gives "12,3 MB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        // The unit is the floor of log base 1024 of bytes, capped at TB. For example, 1023 gives
        // unit 0 and prints "1.023 B" with the German grouping dot, while 12902400 gives unit 2
        // (MB).
        int unit = Math.min((int) (Math.log10(bytes) / Math.log10(1024)), UNITS.length - 1);
        DecimalFormat format = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.GERMANY));
        return format.format(bytes / Math.pow(1024, unit)) + " " + UNITS[unit];
    }
}
