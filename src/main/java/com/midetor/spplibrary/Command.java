package com.midetor.spplibrary;

/**
 * A frame received from the headphone. commandId has the acknowledgement bit cleared; mCommandId
 * is the id as it arrived.
 */
public class Command {
    private final int vendorId;
    private final int mCommandId;
    private final int commandId;
    private final byte[] payload;
    private final byte[] bytes;

    public Command(int vendorId, int mCommandId, int commandId, byte[] payload, byte[] bytes) {
        this.vendorId = vendorId;
        this.mCommandId = mCommandId;
        this.commandId = commandId;
        this.payload = payload;
        this.bytes = bytes;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getmCommandId() {
        return mCommandId;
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
        return payload == null ? -1 : payload[0] & 0xFF;
    }
}
