/*
 * Packs and unpacks shorts and ints as big-endian bytes, most significant byte first, and reverses
 * byte arrays in place.
 */
package com.telmeno.util;

/**
 * Big-endian conversions between numbers and bytes.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static short getShort(byte[] bytes) {
        // Masking with 0xFF stops sign extension: {0x01, 0xFF} gives 0x01FF = 511; without the
        // mask the second byte would widen to -1 and the result would be -1.
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    public static int getInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    public static byte[] fromShort(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] fromInt(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }
}
