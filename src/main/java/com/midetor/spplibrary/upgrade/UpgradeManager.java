/*
 * Drives the device's upgrade state machine from the host side. startUpgrade and resumeUpgrade
 * send a sync request that carries the file's CRC. receiveVMUPacket checks the length of each
 * answer and dispatches on its opcode. Data goes out one DATA packet at a time, and each packet
 * waits for onSuccessfulTransmission before the next. Steps that need the user leave through
 * askConfirmationFor and come back in sendConfirmation. mIsUpgrading gates everything: once it is
 * false, only the abort's confirmation is handled.
 */
package com.midetor.spplibrary.upgrade;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Host side of the VM upgrade exchange. Each packet is an opcode, a two-byte length and its data;
 * it goes out through sendUpgradePacket and the device's packets come in through
 * receiveVMUPacket. The device asks for the file in blocks, validates it, reboots into it and
 * commits it; the resume point tells where a resumed upgrade goes on.
 */
public class UpgradeManager {

    private static final int START_REQ = 0x01;
    private static final int START_CFM = 0x02;
    private static final int DATA_BYTES_REQ = 0x03;
    private static final int DATA = 0x04;
    private static final int ABORT_REQ = 0x07;
    private static final int ABORT_CFM = 0x08;
    private static final int TRANSFER_COMPLETE_IND = 0x0B;
    private static final int TRANSFER_COMPLETE_RES = 0x0C;
    private static final int IN_PROGRESS_RES = 0x0D;
    private static final int COMMIT_REQ = 0x0F;
    private static final int COMMIT_CFM = 0x10;
    private static final int ERROR_WARN_IND = 0x11;
    private static final int COMPLETE_IND = 0x12;
    private static final int SYNC_REQ = 0x13;
    private static final int SYNC_CFM = 0x14;
    private static final int START_DATA_REQ = 0x15;
    private static final int IS_VALIDATION_DONE_REQ = 0x16;
    private static final int ERROR_WARN_RES = 0x1F;

    /** Resume points, in the order an upgrade passes them. */
    private static final int DATA_TRANSFER = 0;
    private static final int VALIDATION = 1;
    private static final int TRANSFER_COMPLETE = 2;
    private static final int IN_PROGRESS = 3;
    private static final int COMMIT = 4;

    /** Warnings of ERROR_WARN_IND that ask the user instead of failing. */
    private static final int WARN_BATTERY_LOW = 0x21;
    private static final int WARN_SYNC_ID_IS_DIFFERENT = 0x81;

    /** Opcode, length and the last-packet flag come before the data of a DATA packet. */
    private static final int DATA_HEADER_LENGTH = 4;

    private final UpgradeManagerListener mListener;
    private byte[] mBytes;
    /**
     * The largest packet the link carries, header included; DATA packets are cut to fit it.
     */
    private int mPayloadSize;
    private boolean mIsUpgrading = false;
    private int mResumePoint = DATA_TRANSFER;
    /**
     * The file offset of the next byte to send. It is reset to 0 on each sync and moves forward by
     * the offset the device asks for and by each data packet.
     */
    private int mPosition;
    /**
     * How many bytes the device still wants in the current request; 0 means waiting for the next
     * DATA_BYTES_REQ.
     */
    private int mBytesToSend;
    /**
     * Set after a DATA packet goes out, so that onSuccessfulTransmission reacts only to data
     * acknowledgements.
     */
    private boolean mWaitingDataAck = false;

    public UpgradeManager(UpgradeManagerListener listener) {
        mListener = listener;
    }

    /**
     * A file that can't be read, or is empty, leaves no data: startUpgrade then reports NO_FILE.
     */
    public void setFile(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            mBytes = new byte[(int) file.length()];
            in.readFully(mBytes);
        } catch (IOException e) {
            // A failed read leaves no data rather than a partial array.
            mBytes = null;
        }
    }

    public boolean isUpgrading() {
        return mIsUpgrading;
    }

    public int getResumePoint() {
        return mResumePoint;
    }

    public void startUpgrade(int payloadSize, boolean isRWCPEnabled) {
        if (mIsUpgrading) {
            mListener.onUpgradeProcessError(UpgradeError.AN_UPGRADE_IS_ALREADY_PROCESSING);
            return;
        }
        // An empty file also stops here, and the listener is told to close the upgrade link.
        if (mBytes == null || mBytes.length == 0) {
            mListener.onUpgradeProcessError(UpgradeError.NO_FILE);
            mListener.disconnectUpgrade();
            return;
        }
        mPayloadSize = payloadSize;
        mIsUpgrading = true;
        setResumePoint(DATA_TRANSFER);
        resumeUpgrade();
    }

    /**
     * Asks the device where it stands; it answers with its resume point.
     */
    public void resumeUpgrade() {
        // A data packet still unanswered when the link dropped is asked for again.
        mWaitingDataAck = false;
        // The file's CRC32 is its sync id, sent big-endian: a CRC of 0x12345678 goes out as 12 34
        // 56 78.
        CRC32 crc = new CRC32();
        crc.update(mBytes);
        long id = crc.getValue();
        sendPacket(SYNC_REQ, new byte[]{(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id});
    }

    public void receiveVMUPacket(byte[] data) {
        // The two bytes after the opcode give the data length, which must match exactly. {0x14,
        // 0x00, 0x01, 0x02} passes; a four-byte packet that declares two bytes fails.
        if (data.length < 3 || ((data[1] & 0xFF) << 8 | (data[2] & 0xFF)) != data.length - 3) {
            mListener.onUpgradeProcessError(UpgradeError.WRONG_DATA_PARAMETER);
            return;
        }
        try {
            receivePacket(data);
        } catch (ArrayIndexOutOfBoundsException e) {
            // A packet too short for its opcode.
            mListener.onUpgradeProcessError(UpgradeError.WRONG_DATA_PARAMETER);
        }
    }

    private void receivePacket(byte[] data) {
        // Once aborted, only the abort's confirmation is acted on.
        if (!mIsUpgrading && (data[0] & 0xFF) != ABORT_CFM) {
            return;
        }
        switch (data[0] & 0xFF) {
            case SYNC_CFM:
                mPosition = 0;
                // The device's byte becomes the resume point, which START_CFM then uses to choose
                // where to go on.
                setResumePoint(data[3]);
                sendPacket(START_REQ, new byte[0]);
                break;
            case START_CFM:
                // A non-zero status byte is reported as ERROR_BOARD_NOT_READY, and nothing more is
                // sent.
                if (data[3] != 0) {
                    mListener.onUpgradeProcessError(UpgradeError.ERROR_BOARD_NOT_READY);
                } else if (mResumePoint == DATA_TRANSFER) {
                    sendPacket(START_DATA_REQ, new byte[0]);
                } else if (mResumePoint == VALIDATION) {
                    sendPacket(IS_VALIDATION_DONE_REQ, new byte[0]);
                } else if (mResumePoint == TRANSFER_COMPLETE) {
                    mListener.askConfirmationFor(UpgradeConfirmationType.TRANSFER_COMPLETE);
                } else if (mResumePoint == IN_PROGRESS) {
                    mListener.askConfirmationFor(UpgradeConfirmationType.IN_PROGRESS);
                } else {
                    mListener.askConfirmationFor(UpgradeConfirmationType.COMMIT);
                }
                break;
            case DATA_BYTES_REQ:
                // The device asks for a byte count at offset 3 and a skip at offset 7, both
                // big-endian; the skip is added to the current position.
                mBytesToSend = readInt(data, 3);
                mPosition += readInt(data, 7);
                sendNextDataPacket();
                break;
            case TRANSFER_COMPLETE_IND:
                setResumePoint(TRANSFER_COMPLETE);
                mListener.askConfirmationFor(UpgradeConfirmationType.TRANSFER_COMPLETE);
                break;
            case COMMIT_REQ:
                setResumePoint(COMMIT);
                mListener.askConfirmationFor(UpgradeConfirmationType.COMMIT);
                break;
            case COMPLETE_IND:
                // The resume point goes back to DATA_TRANSFER directly, without calling
                // onResumePointChanged.
                mIsUpgrading = false;
                mResumePoint = DATA_TRANSFER;
                mListener.onUpgradeFinished();
                break;
            case ERROR_WARN_IND:
                // A warning is answered once the user confirms it.
                int code = (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
                // The code is read big-endian after the length, so the bytes 00 21 match the
                // battery warning.
                if (code == WARN_BATTERY_LOW) {
                    mListener.askConfirmationFor(UpgradeConfirmationType.BATTERY_LOW_ON_DEVICE);
                } else if (code == WARN_SYNC_ID_IS_DIFFERENT) {
                    mListener.askConfirmationFor(UpgradeConfirmationType.WARNING_FILE_IS_DIFFERENT);
                } else {
                    // Any other code is acknowledged to the device and reported as a board error.
                    sendWarningResponse(code);
                    mListener.onUpgradeProcessError(UpgradeError.RECEIVED_ERROR_FROM_BOARD);
                }
                break;
            case ABORT_CFM:
                // The device has confirmed the abort, so the listener closes the link.
                mListener.disconnectUpgrade();
                break;
        }
    }

    private void sendNextDataPacket() {
        // Each DATA packet carries the smallest of three sizes: what the device still wants, what
        // fits after the 4-byte header, and what is left of the file. For example, a payload size
        // of 254, a request of 1000 and 600 bytes at position 0 give 250.
        int length = Math.min(Math.min(mBytesToSend, mPayloadSize - DATA_HEADER_LENGTH), mBytes.length - mPosition);
        // The packet that reaches the end of the file is marked last, even if the device asked for
        // more.
        boolean last = mPosition + length >= mBytes.length;
        byte[] data = new byte[length + 1];
        data[0] = (byte) (last ? 1 : 0);
        System.arraycopy(mBytes, mPosition, data, 1, length);
        mPosition += length;
        // Continuing the example: the position becomes 250, 750 bytes are still requested, and the
        // progress is 250 * 100 / 600 = 41.67.
        mBytesToSend = last ? 0 : mBytesToSend - length;
        mWaitingDataAck = true;
        mListener.sendUpgradePacket(packet(DATA, data), true);
        mListener.onFileUploadProgress(mPosition * 100.0 / mBytes.length);
    }

    /**
     * The device has taken the last control packet: the next block goes out, or after the last
     * one the validation is asked for.
     */
    public void onSuccessfulTransmission() {
        if (!mWaitingDataAck) {
            return;
        }
        mWaitingDataAck = false;
        // Once the whole file is out, the upgrade moves to validation. Otherwise the next block
        // goes out only while the current request still wants bytes; if not, the device's next
        // DATA_BYTES_REQ continues the transfer.
        if (mPosition >= mBytes.length) {
            setResumePoint(VALIDATION);
            sendPacket(IS_VALIDATION_DONE_REQ, new byte[0]);
        } else if (mBytesToSend > 0) {
            sendNextDataPacket();
        }
    }

    /**
     * The device closed the upgrade session; an upgrade still running has failed.
     */
    public void onUpgradeDisconnected() {
        if (mIsUpgrading) {
            // The resume point is kept, and any later packet except an abort confirmation is
            // ignored.
            mIsUpgrading = false;
            mListener.onUpgradeProcessError(UpgradeError.EXCEPTION);
        }
    }

    public void sendConfirmation(int type, boolean accept) {
        // On the wire, 0 accepts and 1 rejects.
        byte answer = (byte) (accept ? 0 : 1);
        if (type == UpgradeConfirmationType.TRANSFER_COMPLETE) {
            // Once accepted the device reboots into the new file and the link drops.
            sendPacket(TRANSFER_COMPLETE_RES, new byte[]{answer});
        } else if (type == UpgradeConfirmationType.IN_PROGRESS) {
            sendPacket(IN_PROGRESS_RES, new byte[]{answer});
        } else if (type == UpgradeConfirmationType.COMMIT) {
            sendPacket(COMMIT_CFM, new byte[]{answer});
        } else if (type == UpgradeConfirmationType.BATTERY_LOW_ON_DEVICE && accept) {
            sendWarningResponse(WARN_BATTERY_LOW);
        } else if (type == UpgradeConfirmationType.WARNING_FILE_IS_DIFFERENT && accept) {
            // The device drops the file it holds and this one starts over.
            sendWarningResponse(WARN_SYNC_ID_IS_DIFFERENT);
        }
        // Any rejection aborts the upgrade, including a declined warning, which sends no response.
        if (!accept) {
            abortUpgrade();
        }
    }

    public void abortUpgrade() {
        // Does nothing when no upgrade is running, so a second abort sends no second request.
        if (!mIsUpgrading) {
            return;
        }
        mIsUpgrading = false;
        mWaitingDataAck = false;
        mResumePoint = DATA_TRANSFER;
        // Sent after mIsUpgrading is cleared, so answers still in flight are dropped until
        // ABORT_CFM arrives.
        sendPacket(ABORT_REQ, new byte[0]);
    }

    private void sendWarningResponse(int code) {
        sendPacket(ERROR_WARN_RES, new byte[]{(byte) (code >> 8), (byte) code});
    }

    private void setResumePoint(int resumePoint) {
        mResumePoint = resumePoint;
        mListener.onResumePointChanged(resumePoint);
    }

    private void sendPacket(int opCode, byte[] data) {
        mListener.sendUpgradePacket(packet(opCode, data), false);
    }

    private static byte[] packet(int opCode, byte[] data) {
        // The packet layout is the opcode, a two-byte big-endian length and the data; a 1-byte
        // body gives 4 bytes, for example 0C 00 01 00.
        byte[] packet = new byte[data.length + 3];
        packet[0] = (byte) opCode;
        packet[1] = (byte) (data.length >> 8);
        packet[2] = (byte) data.length;
        System.arraycopy(data, 0, packet, 3, data.length);
        return packet;
    }

    private static int readInt(byte[] data, int offset) {
        // A big-endian 32-bit read: the bytes 00 00 01 00 give 256.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    /**
     * Implemented by the owner, which carries packets to the device and answers askConfirmationFor
     * by calling sendConfirmation.
     */
    public interface UpgradeManagerListener {
        /**
         * isCPPacket is true only for DATA packets, the ones that onSuccessfulTransmission waits
         * on.
         */
        void sendUpgradePacket(byte[] packet, boolean isCPPacket);

        void onUpgradeProcessError(int error);

        void onResumePointChanged(int step);

        void onUpgradeFinished();

        void onFileUploadProgress(double progress);

        void askConfirmationFor(int callbackId);

        void disconnectUpgrade();
    }
}
