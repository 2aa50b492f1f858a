package com.galnovio.gfan.common.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Text helpers for sizes and digests.
 */
public class StringUtils {

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    /**
     * A byte count given as text ("23673731") in the short form of formatSize(long); text that
     * is no number counts as 0.
     */
    public static String formatSize(String bytes) {
        long size = 0;
        if (bytes != null) {
            try {
                size = Long.parseLong(bytes.trim());
            } catch (NumberFormatException e) {
                size = 0;
            }
        }
        return formatSize(size);
    }

    /**
     * A byte count in the short form "735.69K", "22.58M" or "1.5G" (powers of 1024, at most two
     * decimals, no unit letter "B"), which InstalledManagerActivity.parseSize reads back.
     */
    public static String formatSize(long bytes) {
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        if (bytes >= GB) {
            return format.format((double) bytes / GB) + "G";
        } else if (bytes >= MB) {
            return format.format((double) bytes / MB) + "M";
        }
        return format.format((double) Math.max(bytes, 0) / KB) + "K";
    }

    /**
     * The bytes as hex digits without separators, upper case when upperCase is true; "" for
     * null.
     */
    public static String toHexString(byte[] bytes, boolean upperCase) {
        if (bytes == null) {
            return "";
        }
        char[] digits = upperCase ? HEX_UPPER : HEX_LOWER;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(digits[(b >> 4) & 0x0f]).append(digits[b & 0x0f]);
        }
        return sb.toString();
    }
}
