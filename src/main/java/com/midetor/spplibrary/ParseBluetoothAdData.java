package com.midetor.spplibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Parses Bluetooth advertising data, a run of [length][type][data] structures.
 */
public final class ParseBluetoothAdData {

    public static final ParseBluetoothAdData INSTANCE = new ParseBluetoothAdData();
    private ParseBluetoothAdData() {
    }

    /**
     * Gathers service UUIDs, the device name and manufacturer data. Fields that are absent stay
     * null, or an empty list for UUIDs.
     */
    public final AdData parse(byte[] rawData) {
        ArrayList<UUID> UUIDs = new ArrayList<>();
        byte[] manufacturerByte = null;
        String name = null;
        //Wrap the raw data in a ByteBuffer and set the endian of this ByteBuffer to little endian.
        ByteBuffer data = ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN);
        //Stop when no more than two bytes remain.
        while (data.remaining() > 2) {
            //Get the field length.
            int field_length = data.get() & 0xFF;
            //The field length can be 0 which means the end of the data has been reached.
            if (field_length == 0) {
                break;
            } else {
                // The field length includes the field type byte, so subtract it to get
                // the number of data bytes.
                field_length--;
            }
            //Read next byte which indicates the Field Type.
            int field_type = data.get() & 0xFF;
            //A field that runs past the end of the data is incomplete, so stop here.
            if (field_length > data.remaining()) {
                break;
            }
            switch (field_type) {
                // Type 1 holds the flags, which this parser does not keep.
                case 1:
                    // Skip the field's data.
                    data.position(data.position() + field_length);
                    break;
                case 2:
                case 3:
                    // 16-bit UUIDs are expanded with the Bluetooth base UUID. Bytes AA FE read as
                    // 0xFEAA and give 0000FEAA-0000-1000-8000-00805F9B34FB. %X on a negative short
                    // still prints the unsigned 16-bit value.
                    while (field_length >= 2) {
                        UUIDs.add(UUID.fromString(String.format(
                                "%08X-0000-1000-8000-00805F9B34FB", data.getShort())));
                        field_length -= 2;
                    }
                    break;
                case 4:
                case 5:
                    while (field_length >= 4) {
                        UUIDs.add(UUID.fromString(String.format(
                                "%08X-0000-1000-8000-00805F9B34FB", data.getInt())));
                        field_length -= 4;
                    }
                    break;
                case 6:
                case 7:
                    // 128-bit UUIDs are stored little-endian, so the first eight bytes are the low
                    // half.
                    while (field_length >= 16) {
                        long lsb = data.getLong();
                        long msb = data.getLong();
                        UUIDs.add(new UUID(msb, lsb));
                        field_length -= 16;
                    }
                    break;
                // Name fields are decoded as UTF-8. A later name field replaces an earlier one.
                case 8:
                case 9:
                    byte[] interByte = new byte[field_length];
                    data.get(interByte);
                    name = new String(interByte, StandardCharsets.UTF_8);
                    break;
                // Types 20 and 21 carry solicitation UUIDs and go into the same list.
                case 20:
                    while (field_length >= 2) {
                        UUIDs.add(UUID.fromString(String.format(
                                "%08X-0000-1000-8000-00805F9B34FB", data.getShort())));
                        field_length -= 2;
                    }
                    break;
                case 21:
                    while (field_length >= 16) {
                        long lsb = data.getLong();
                        long msb = data.getLong();
                        UUIDs.add(new UUID(msb, lsb));
                        field_length -= 16;
                    }
                    break;
                // The whole field is copied, including its first two bytes. Only the last such
                // field is kept.
                case 255:
                    manufacturerByte = new byte[field_length];
                    data.get(manufacturerByte, 0, field_length);
                    break;
                default:
                    data.position(data.position() + field_length);
                    break;
            }
        }
        return new AdData(UUIDs, manufacturerByte, name);
    }

    public final static class AdData {
        private final ArrayList<UUID> UUIDs;
        private final byte[] manufacturerByte;
        private final String name;

        public final ArrayList<UUID> getUUIDs() {
            return this.UUIDs;
        }

        public final byte[] getManufacturerByte() {
            return this.manufacturerByte;
        }

        public final String getName() {
            return this.name;
        }

        public AdData(ArrayList<UUID> UUIDs, byte[] manufacturerByte, String name) {
            this.UUIDs = UUIDs;
            this.manufacturerByte = manufacturerByte;
            this.name = name;
        }
    }
}
