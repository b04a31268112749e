/*
 * Builds and parses framed command packets. Each frame has an 8-byte header (start byte, protocol
 * version, flags, payload length, two-byte vendor id, two-byte command id) followed by the
 * payload. The two public builders differ only in vendor id and share generateSendCommandDo, which
 * writes the ids big-endian through copyIntIntoByteArray. parseReceiveCommand undoes this with
 * extractIntFromByteArray, dropping a trailing checksum byte when the flags mark one.
 */
package com.midetor.spplibrary;

public class CommandUtil {

    private static final int OFFSET_SOF = 0;
    private static final int OFFSET_VERSION = 1;
    private static final int OFFSET_FLAGS = 2;
    private static final int OFFSET_LENGTH = 3;
    private static final int OFFSET_VENDOR_ID = 4;
    private static final int OFFSET_COMMAND_ID = 6;
    private static final int OFFSET_PAYLOAD = 8;

    private static final byte SOF = (byte) 0xFF;
    private static final int PROTOCOL_VERSION = 1;

    private static final int BITS_IN_BYTE = 8;
    private static final int BYTES_IN_INT = 4;

    private static final int VENDOR_ID = 0xB;
    private static final int UPGRADE_VENDOR_ID = 0xA;
    private static final int LENGTH_VENDOR_ID = 2;
    private static final int LENGTH_COMMAND_ID = 2;
    private static final int FLAG_CHECK_MASK = 0x1;

    public static final int VMU_PACKET = 0x0012;
    public static final int UPGRADE_CONNECT = 0x0640;
    public static final int UPGRADE_DISCONNECT = UPGRADE_CONNECT + 1;

    public static final int REGISTER_NOTIFICATION = 0x4001;
    public static final int CANCEL_NOTIFICATION = 0x4002;
    public static final int EVENT_NOTIFICATION = 0x4003;

    /**
     * The top bit of a 16-bit command id is the acknowledgment bit, and COMMAND_MASK keeps the
     * other 15 bits: 0x8300 & 0x7FFF gives 0x0300, which is GET_VERSION.
     */
    public static final int ACKNOWLEDGMENT_MASK = 0x8000;
    public static final int COMMAND_MASK = 0x7FFF;

    public static final int GET_VERSION = 0x300;
    public static final int SET_AMBIENT_CONTROL = 0x2B2;
    public static final int GET_AMBIENT_CONTROL = SET_AMBIENT_CONTROL + 1;
    public static final int SET_DATA_ENDPOINT_MODE = 0x22E;
    public static final int GET_DATA_ENDPOINT_MODE = 0x2AE;
    public static final int SET_ANC_CONTROL = 0x2B0;
    public static final int GET_ANC_CONTROL = SET_ANC_CONTROL + 1;
    public static final int VM_UPGRADE_CONTROL = 0x640 + 2;

    public static byte[] generateUpgradeSendCommand(int commandId, byte[] payload) {
        return generateSendCommandDo(commandId, payload, UPGRADE_VENDOR_ID);
    }

    public static byte[] generateSendCommand(int commandId, byte[] payload) {
        return generateSendCommandDo(commandId, payload, VENDOR_ID);
    }

    private static byte[] generateSendCommandDo(int commandId, byte[] payload, int vid) {
        byte[] data = new byte[OFFSET_PAYLOAD + payload.length];

        data[OFFSET_SOF] = SOF;
        data[OFFSET_VERSION] = PROTOCOL_VERSION;
        // With flags at zero the checksum bit is clear, so no checksum byte is appended after the
        // payload.
        data[OFFSET_FLAGS] = 0;
        // A single byte holds only the low 8 bits of payload.length, so a 300-byte payload records
        // 44 here while all 300 bytes are still copied.
        data[OFFSET_LENGTH] = (byte) payload.length;
        // With reverse false the ids are big-endian: vendor id 0xB becomes 0x00 at offset 4 and
        // 0x0B at offset 5.
        copyIntIntoByteArray(vid, data, OFFSET_VENDOR_ID, LENGTH_VENDOR_ID, false);
        copyIntIntoByteArray(commandId, data, OFFSET_COMMAND_ID, LENGTH_COMMAND_ID, false);
        System.arraycopy(payload, 0, data, OFFSET_PAYLOAD, payload.length);

        return data;
    }

    public static Command parseReceiveCommand(byte[] rawCommand) {
        // Any failure, such as a frame shorter than the header hitting an index error, is printed
        // and becomes a null return, so callers must check for null.
        try {
            // Bit 0 of the flags marks a trailing checksum byte, which is left out of the payload.
            // An 11-byte frame with this bit set gives 11 - 8 - 1 = 2 payload bytes.
            boolean checksumEnabled = (rawCommand[OFFSET_FLAGS] & FLAG_CHECK_MASK) != 0;
            int payloadLength = rawCommand.length - OFFSET_PAYLOAD;
            if (checksumEnabled) {
                payloadLength--;
            }
            int vendorId = extractIntFromByteArray(rawCommand, OFFSET_VENDOR_ID, LENGTH_VENDOR_ID, false);
            int commandId = extractIntFromByteArray(rawCommand, OFFSET_COMMAND_ID, LENGTH_COMMAND_ID, false);
            // When no payload bytes remain, the payload stays null rather than becoming an empty
            // array.
            byte[] payload = null;
            if (payloadLength > 0) {
                payload = new byte[payloadLength];
                System.arraycopy(rawCommand, OFFSET_PAYLOAD, payload, 0, payloadLength);
            }
            return new Command(vendorId, commandId, commandId & COMMAND_MASK, payload, rawCommand);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the low length bytes of target into data starting at position. Length must be 0 to 4
     * and the span must fit inside data, or IndexOutOfBoundsException is thrown.
     */
    private static void copyIntIntoByteArray(int target, byte[] data, int position, int length, boolean reverse) {
        int bitShift = 0;
        if ((length < 0) | (length > BYTES_IN_INT)) {
            throw new IndexOutOfBoundsException("Length must be between 0 and " + BYTES_IN_INT);
        } else if (data.length < (position + length)) {
            throw new IndexOutOfBoundsException("The targeted location must be contained in the target array.");
        }

        if (reverse) {
            // In reverse mode offset counts up while bitShift grows from 0, so the least
            // significant byte lands first.
            for (int offset = 0, byteIndex = (length - 1); byteIndex >= 0; byteIndex--) {
                int currentMask = 0xFF << bitShift;
                data[offset + position] = (byte) ((target & currentMask) >> bitShift);
                bitShift += BITS_IN_BYTE;
                offset++;
            }
        } else {
            // With target 0x0640 and length 2, the shift starts at 8, so 0x06 is written and then
            // 0x40.
            bitShift = ((length - 1) * BITS_IN_BYTE);
            for (int byteIndex = 0; byteIndex < length; byteIndex++) {
                int currentMask = 0xFF << bitShift;
                data[byteIndex + position] = (byte) ((target & currentMask) >> bitShift);
                bitShift -= BITS_IN_BYTE;
            }
        }
    }

    /**
     * Reads length bytes from position as one int. With reverse false the first byte is most
     * significant; with reverse true the last one is. Reading past the array throws, and
     * parseReceiveCommand catches that.
     */
    private static int extractIntFromByteArray(byte[] data, int position, int length, boolean reverse) {
        int result = 0;
        if ((length < 0) | (length > BYTES_IN_INT)) {
            throw new IndexOutOfBoundsException("Length must be between 0 and " + BYTES_IN_INT);
        }

        int shift = (length - 1) * BITS_IN_BYTE;
        if (reverse) {
            for (int byteToCheck = position + length - 1; byteToCheck >= position; byteToCheck--) {
                // Masking with 0xFF stops sign extension, so byte 0xFF adds 255 rather than -1.
                result |= ((data[byteToCheck] & 0xFF) << shift);
                shift -= BITS_IN_BYTE;
            }
        } else {
            for (int byteToCheck = position; byteToCheck < (position + length); byteToCheck++) {
                result |= ((data[byteToCheck] & 0xFF) << shift);
                shift -= BITS_IN_BYTE;
            }
        }

        return result;
    }
}
