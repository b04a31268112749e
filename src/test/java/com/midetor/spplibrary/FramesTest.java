/*
 * Plain JUnit checks of frame bytes: CommandUtil's send, upgrade and parse functions, BLManager's
 * acknowledgement and notification builders, and ParseBluetoothAdData's advertising parser. The
 * expected arrays show the frame layout: 0xFF, 1, a flags byte, the payload length, a two-byte
 * vendor, a two-byte command id, then the payload.
 */
package com.midetor.spplibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

/** Frames built and parsed as the links and the upgrade use them. */
public class FramesTest {

    /**
     * Takes ints so values such as 0xFF and 0xB2 need no byte casts; each is cut to its low 8
     * bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void commandsAreFramedWithTheirVendorAndParsedBack() {
        assertArrayEquals(bytes(0xFF, 1, 0, 1, 0x00, 0x0B, 0x02, 0xB2, 1), CommandUtil.generateSendCommand(0x02b2, bytes(1)));
        // Upgrade frames differ only in vendor, 0x000A against 0x000B, and an empty payload gives
        // length 0.
        assertArrayEquals(bytes(0xFF, 1, 0, 0, 0x00, 0x0A, 0x06, 0x40), CommandUtil.generateUpgradeSendCommand(0x0640, new byte[0]));

        Command ack = CommandUtil.parseReceiveCommand(bytes(0xFF, 1, 0, 3, 0x00, 0x0B, 0x83, 0x00, 0, 0x01, 0x23));
        assertEquals(0x0B, ack.getVendorId());
        // The raw id 0x8300 loses its top bit to give 0x0300; the status is the first payload
        // byte, which the payload still keeps.
        assertEquals(0x8300, ack.getRawCommandId());
        assertEquals(0x0300, ack.getCommandId());
        assertEquals(0, ack.getStatus());
        assertArrayEquals(bytes(0, 0x01, 0x23), ack.getPayload());
    }

    @Test
    public void checksumFlagLeavesTheLastByteOutAndShortFramesAreRefused() {
        // Flags 1 marks a trailing check byte: the length says 1, and the 0x7E after the payload
        // is left out of it.
        Command checked = CommandUtil.parseReceiveCommand(bytes(0xFF, 1, 1, 1, 0x00, 0x0B, 0x82, 0xB1, 5, 0x7E));
        assertArrayEquals(bytes(5), checked.getPayload());
        // With no bytes after the command id the payload is null and the status -1; a frame cut
        // inside the vendor gives no Command at all.
        assertNull(CommandUtil.parseReceiveCommand(bytes(0xFF, 1, 0, 0, 0x00, 0x0B, 0x82, 0xB1)).getPayload());
        assertEquals(-1, CommandUtil.parseReceiveCommand(bytes(0xFF, 1, 0, 0, 0x00, 0x0B, 0x82, 0xB1)).getStatus());
        assertNull(CommandUtil.parseReceiveCommand(bytes(0xFF, 1, 0, 0, 0x00)));
    }

    @Test
    public void acknowledgementsAndNotificationsCarryStatusAndEvent() {
        BLManager manager = BLManager.getInstance();
        // The acknowledgement sets the id's top bit, 0x4003 becoming 0xC003, under vendor 0x000A,
        // and puts the status before any payload, so the length is 1 with no payload and 3 with
        // two bytes.
        assertArrayEquals(bytes(0xFF, 1, 0, 1, 0x00, 0x0A, 0xC0, 0x03, 5), manager.getAcknowledgementPacketBytes(0x4003, 5, null));
        assertArrayEquals(bytes(0xFF, 1, 0, 3, 0x00, 0x0A, 0xC0, 0x03, 0, 7, 8), manager.getAcknowledgementPacketBytes(0x4003, 0, bytes(7, 8)));
        // A notification keeps the id as given and puts the event byte first, so the length counts
        // the event plus any data.
        assertArrayEquals(bytes(0xFF, 1, 0, 1, 0x00, 0x0A, 0x40, 0x01, 0x12), BLManager.buildGaiaNotificationPacket(0x4001, 0x12, null));
        assertArrayEquals(bytes(0xFF, 1, 0, 3, 0x00, 0x0A, 0x40, 0x03, 0x12, 1, 2), BLManager.buildGaiaNotificationPacket(0x4003, 0x12, bytes(1, 2)));
    }

    @Test
    public void advertisingDataGivesUuidsNameAndManufacturerData() {
        // Each field is a length byte counting the type byte and data, then the type: flags, a
        // 16-bit UUID list, the complete name, manufacturer data.
        ParseBluetoothAdData.AdData data = ParseBluetoothAdData.INSTANCE.parse(bytes(
                2, 0x01, 0x06,
                3, 0x03, 0xAA, 0xFE,
                5, 0x09, 'Z', 'e', 'n', '!',
                4, 0xFF, 0x0A, 0x00, 0x42));
        // The 16-bit UUID is little-endian (AA FE is 0xFEAA) and is placed into the Bluetooth base
        // UUID.
        assertEquals(List.of(UUID.fromString("0000FEAA-0000-1000-8000-00805F9B34FB")), data.getUUIDs());
        assertEquals("Zen!", data.getName());
        // Manufacturer data is returned whole, its first two bytes included.
        assertArrayEquals(bytes(0x0A, 0x00, 0x42), data.getManufacturerByte());
    }

    @Test
    public void truncatedOrEmptyAdvertisingFieldsEndTheParse() {
        // The second field claims 9 bytes with only 1 left, so parsing stops there and keeps the
        // name from the first.
        ParseBluetoothAdData.AdData truncated = ParseBluetoothAdData.INSTANCE.parse(bytes(3, 0x09, 'A', 'B', 9, 0x09, 'C'));
        assertEquals("AB", truncated.getName());
        // A zero length ends the parse at once, leaving no name and an empty, not null, UUID list.
        ParseBluetoothAdData.AdData ended = ParseBluetoothAdData.INSTANCE.parse(bytes(0, 0x09, 'A', 'B'));
        assertNull(ended.getName());
        assertEquals(0, ended.getUUIDs().size());
    }
}
