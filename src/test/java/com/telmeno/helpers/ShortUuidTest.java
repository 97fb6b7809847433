/*
 * Tests ShortUuid on Bluetooth UUIDs. A UUID built on the Bluetooth base UUID reduces to its 16-
 * or 32-bit short value, and any other UUID keeps all 128 bits. The tests cover the byte size and
 * text form of each kind, and the byte order used by toByteArray compared with toBytes and
 * fromBytes.
 */
package com.telmeno.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bluetooth short UUIDs. */
@RunWith(RobolectricTestRunner.class)
public class ShortUuidTest {

    /**
     * The standard Bluetooth base UUID tail; a short value fills the first 32 bits in front of it.
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";

    @Test
    public void shortFormsRoundTripThroughBytes() {
        ParcelUuid battery = ParcelUuid.fromString("0000180f" + BASE);
        ShortUuid shortUuid = new ShortUuid(battery);
        assertTrue(shortUuid.is16Bit());
        assertEquals(2, shortUuid.getByteSize());
        assertEquals("180f", shortUuid.toString());
        // toByteArray is little-endian: 0x180f becomes {0x0F, 0x18}. fromBytes reads big-endian,
        // so {0x18, 0x0F} rebuilds the same UUID.
        assertArrayEquals(new byte[]{0x0F, 0x18}, shortUuid.toByteArray());
        assertEquals(battery, ShortUuid.fromBytes(new byte[]{0x18, 0x0F}));

        ParcelUuid wide = ParcelUuid.fromString("0001180f" + BASE);
        ShortUuid wideShort = new ShortUuid(wide);
        assertTrue(wideShort.is32Bit());
        assertEquals("0001180f", wideShort.toString());
        // The 32-bit value 0x0001180f is written low byte first as 0F 18 01 00.
        assertArrayEquals(new byte[]{0x0F, 0x18, 0x01, 0x00}, wideShort.toByteArray());
        assertEquals(wide, ShortUuid.fromBytes(new byte[]{0x00, 0x01, 0x18, 0x0F}));

        // A prefix of 80000000 or more is still a 32-bit short value.
        ShortUuid high = new ShortUuid(ParcelUuid.fromString("8000180f" + BASE));
        assertTrue(high.is32Bit());
        assertEquals("8000180f", high.toString());
        assertArrayEquals(new byte[]{0x0F, 0x18, 0x00, (byte) 0x80}, high.toByteArray());
    }

    @Test
    public void otherUuidsKeepAll128Bits() {
        ParcelUuid uuid = ParcelUuid.fromString("12345678-9abc-def0-1122-334455667788");
        ShortUuid shortUuid = new ShortUuid(uuid);
        // A UUID that does not end in the base tail has no short value and takes the full 16
        // bytes.
        assertFalse(shortUuid.hasShortValue());
        assertEquals(16, shortUuid.getByteSize());
        assertEquals(uuid.toString(), shortUuid.toString());

        byte[] bytes = ShortUuid.toBytes(uuid);
        assertEquals(uuid, ShortUuid.fromBytes(bytes));
        // toBytes is big-endian (0x12 first), while toByteArray reverses the order and puts 0x12
        // last.
        assertEquals(0x12, bytes[0]);
        assertEquals((byte) 0x12, shortUuid.toByteArray()[15]);
        // A null byte array gives null rather than throwing.
        assertNull(ShortUuid.fromBytes(null));
    }
}
