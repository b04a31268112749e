/*
 * An immutable holder of one parsed frame. The arrays are kept as passed, not copied, so later
 * changes to them show through.
 */
package com.midetor.spplibrary;

/**
 * A frame received from the headphone. commandId has the acknowledgement bit cleared;
 * rawCommandId is the id as it arrived.
 */
public class Command {
    private final int vendorId;
    private final int rawCommandId;
    private final int commandId;
    private final byte[] payload;
    private final byte[] bytes;

    /**
     * Both ids come from the caller; nothing here checks that commandId is rawCommandId with the
     * bit cleared.
     */
    public Command(int vendorId, int rawCommandId, int commandId, byte[] payload, byte[] bytes) {
        this.vendorId = vendorId;
        this.rawCommandId = rawCommandId;
        this.commandId = commandId;
        this.payload = payload;
        this.bytes = bytes;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getRawCommandId() {
        return rawCommandId;
    }

    public int getCommandId() {
        return commandId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * An acknowledgement's status is its first payload byte; one without payload has status -1.
     */
    public int getStatus() {
        // The & 0xFF mask reads the byte as unsigned: a payload starting with 0x80 gives 128.
        return payload == null ? -1 : payload[0] & 0xFF;
    }
}
