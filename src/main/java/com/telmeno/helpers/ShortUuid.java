/*
 * Wraps a ParcelUuid and recognises short UUIDs built on the base suffix
 * -0000-1000-8000-00805f9b34fb, so they can be written in 2, 4 or 16 bytes. The constructor works
 * out the short value once, and is16Bit, is32Bit, getByteSize, toByteArray and toString all branch
 * on it in the same order. The static fromBytes and toBytes convert between byte arrays and
 * ParcelUuid.
 */
package com.telmeno.helpers;

import android.os.ParcelUuid;

import com.telmeno.util.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class ShortUuid {
    private static final byte[] EMPTY_BYTES = new byte[0] ;
    // From bluetooth spec as to how to make 16-bit and 32-bit UUIDs work
    // xxxxxxxx-0000-1000-8000-00805F9B34FB
    ParcelUuid uuid;
    /**
     * Holds -1 when the UUID is not on the base suffix, otherwise the parsed prefix.
     */
    int shortValue;

    public ShortUuid(ParcelUuid uuid) {
        this.uuid = uuid;
        this.shortValue = extractShortValue(uuid);
    }

    /**
     * Returns -1 when the suffix differs, otherwise the first eight hex digits:
     * "0000180f-0000-1000-8000-00805f9b34fb" gives 0x180F. Prefixes of 80000000 and above are
     * kept as negative ints with the same 32 bits.
     */
    private static int extractShortValue(ParcelUuid uuid) {
        String uuidString = uuid.toString();
        // The UUID string form puts the first group in characters 0 to 7, so everything from index
        // 8 is the fixed part after that group.
        if (uuidString.substring(8).equalsIgnoreCase("-0000-1000-8000-00805f9b34fb")) {
            return Integer.parseUnsignedInt(uuidString.substring(0,8), 16);
        }
        else
            return -1;
    }

    public static ParcelUuid fromBytes(byte[] buffer) {
        ParcelUuid uuid = null;
        if (buffer != null) {
            // Two bytes become "0000XXXX", the first group of the base UUID.
            if (buffer.length == 2) {
                uuid = ParcelUuid.fromString(
                        new StringBuilder()
                        .append(String.format("0000%04X", ByteUtils.getShort(buffer)))
                        .append("-0000-1000-8000-00805f9b34fb")
                        .toString()
                );
            }
            else if (buffer.length == 4) {
                uuid = ParcelUuid.fromString(String
                        .format(
                                "%04x-0000-1000-8000-00805f9b34fb",
                                ByteUtils.getInt(buffer)));
            } else {
                // Build UUID from 16 use as-is
                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
                // Any other length is read as a full UUID: bytes 0 to 7 form the most significant
                // half and bytes 8 to 15 the least, both big-endian as ByteBuffer reads by
                // default.
                long mostSigBits = byteBuffer.getLong();
                long leastSigBits = ByteBuffer.wrap(Arrays.copyOfRange(buffer, 8, 16)).getLong();
                UUID newUuid = new UUID(mostSigBits, leastSigBits);
                uuid = new ParcelUuid(newUuid);
            }
        }
        return uuid;
    }

    public static byte[] toBytes(ParcelUuid uuidToConvert) {
        // Writes the most significant half first, big-endian, which gives the standard 16-byte
        // order.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuidToConvert.getUuid().getMostSignificantBits());
        byteBuffer.putLong(uuidToConvert.getUuid().getLeastSignificantBits());
        return byteBuffer.array();
    }

    public int getByteSize() {
        if (is16Bit()) {
            return 2;
        } else if (is32Bit()) {
            return 4;
        } else {
            return 16;
        }
    }

    public boolean hasShortValue() {
        return shortValue != -1;
    }

    public byte[] toByteArray() {
        byte[] bytes;

        if (is16Bit()) {
            bytes = ByteUtils.fromShort((short) shortValue);
        } else if (is32Bit()) {
            bytes = ByteUtils.fromInt(shortValue);
        } else {
            bytes = toBytes(uuid);
        }
        // The bytes are reversed after building, so a full UUID comes out in the reverse of
        // toBytes' order, least significant byte first.
        ByteUtils.reverse(bytes);
        return bytes;
    }

    /**
     * Short values from 0 to 65535 are 16-bit (0x180F fits), and any other short value counts as
     * 32-bit.
     */
    public boolean is16Bit() {
        return hasShortValue() && shortValue >= 0 && shortValue < Math.pow(2, 16);
    }

    public boolean is32Bit() {
        return hasShortValue() && !is16Bit();
    }

    @Override
    public String toString() {
        if (!hasShortValue()) {
            return uuid.toString();
        } else if (is16Bit()) {
            // 0x180F prints as "180f". A 32-bit value is padded to eight digits, and a negative
            // one prints as its unsigned hex, as "80000000".
            return String.format("%04x", shortValue);
        } else {
            return String.format("%08x", shortValue);
        }
    }
}
