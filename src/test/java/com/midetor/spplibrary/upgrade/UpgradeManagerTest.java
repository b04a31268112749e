/*
 * Plain JUnit tests of UpgradeManager with a listener that records each outgoing packet in sent
 * and every callback as a string in calls, so tests check the op code last sent and the exact
 * callback order. Before each test a temp file of the 50 bytes 0 to 49 is set as the file. A test
 * starts the upgrade, plays the device by feeding packets from packet into receiveVMUPacket, and
 * answers confirmations with sendConfirmation. Each test instance, including one made inside a
 * test, has its own manager and lists.
 */
package com.midetor.spplibrary.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules and error paths of the firmware upgrade exchange. */
public class UpgradeManagerTest {
    private final List<byte[]> sent = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final UpgradeManager manager = new UpgradeManager(new UpgradeManager.UpgradeManagerListener() {
        @Override public void sendUpgradePacket(byte[] packet, boolean isCPPacket) { sent.add(packet); }
        @Override public void onUpgradeProcessError(int error) { calls.add("error " + error); }
        @Override public void onResumePointChanged(int step) { calls.add("step " + step); }
        @Override public void onUpgradeFinished() { calls.add("finished"); }
        @Override public void onFileUploadProgress(double progress) { calls.add("progress " + progress); }
        @Override public void askConfirmationFor(int callbackId) { calls.add("confirm " + callbackId); }
        @Override public void disconnectUpgrade() { calls.add("disconnect"); }
    });
    private final byte[] file = new byte[50];

    @Before
    public void setFile() throws Exception {
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        File f = File.createTempFile("firmware", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), file);
        manager.setFile(f);
    }

    /**
     * Builds a device packet: op code, a zero byte and the data length, then the data; for example
     * packet(0x0D, 0) is 0x0D 0x00 0x01 0x00.
     */
    private static byte[] packet(int opCode, int... data) {
        byte[] p = new byte[data.length + 3];
        p[0] = (byte) opCode;
        p[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            p[3 + i] = (byte) data[i];
        }
        return p;
    }

    /**
     * Op code of the newest packet; throws if nothing has been sent.
     */
    private int lastOpCode() {
        return sent.get(sent.size() - 1)[0];
    }

    @Test
    public void fileGoesOutInRequestedBlocksOfAtMostThePayloadSizeThenIsValidated() {
        // With 20 as the size, each data packet below is at most 20 bytes, 16 of them file data
        // after 4 header bytes.
        manager.startUpgrade(20, false);
        assertEquals(0x13, lastOpCode());
        // Each reply is answered with the next request: 0x14 with 0x01, and 0x02 with 0x15.
        manager.receiveVMUPacket(packet(0x14, 0, 3, 0, 0, 0, 0));
        assertEquals(0x01, lastOpCode());
        manager.receiveVMUPacket(packet(0x02, 0, 0x0f, 0xa0));
        assertEquals(0x15, lastOpCode());

        sent.clear();
        // The 0x03 request carries a four-byte count of 30 and four zero bytes; two confirmed
        // transmissions send it as 16 plus 14 bytes.
        manager.receiveVMUPacket(packet(0x03, 0, 0, 0, 30, 0, 0, 0, 0));
        manager.onSuccessfulTransmission();
        manager.onSuccessfulTransmission();
        assertEquals(2, sent.size());
        // Only 20 bytes are left when 100 are asked for, so the block stops at the file's end as
        // 16 plus 4, and 0x16 follows, for five packets in all.
        manager.receiveVMUPacket(packet(0x03, 0, 0, 0, 100, 0, 0, 0, 0));
        manager.onSuccessfulTransmission();
        manager.onSuccessfulTransmission();
        assertEquals(5, sent.size());
        byte[] received = new byte[0];
        for (int i = 0; i < 4; i++) {
            byte[] p = sent.get(i);
            assertEquals(0x04, p[0]);
            assertTrue(p.length <= 20);
            // Byte 3 flags the last data packet, 1 only on the fourth; file data starts at byte 4.
            assertEquals(i == 3 ? 1 : 0, p[3]);
            byte[] joined = Arrays.copyOf(received, received.length + p.length - 4);
            System.arraycopy(p, 4, joined, received.length, p.length - 4);
            received = joined;
        }
        assertArrayEquals(file, received);
        // 16 + 14 + 16 + 4 is the whole 50-byte file.
        assertEquals(List.of(16, 14, 16, 4), List.of(sent.get(0).length - 4, sent.get(1).length - 4, sent.get(2).length - 4, sent.get(3).length - 4));
        assertEquals(0x16, lastOpCode());
        assertEquals(1, manager.getResumePoint());
        assertTrue(calls.contains("progress 100.0"));
    }

    @Test
    public void resumedUpgradeAsksForEachConfirmationAndFinishes() {
        manager.startUpgrade(254, false);
        // A first data byte of 3 instead of 0 resumes at a later step: after 0x02 no data is sent,
        // the user is asked to confirm, and each accepted confirmation goes out with a data byte
        // of 0.
        manager.receiveVMUPacket(packet(0x14, 3, 3, 0, 0, 0, 0));
        manager.receiveVMUPacket(packet(0x02, 0, 0x0f, 0xa0));
        assertEquals("confirm " + UpgradeConfirmationType.IN_PROGRESS, calls.get(calls.size() - 1));
        manager.sendConfirmation(UpgradeConfirmationType.IN_PROGRESS, true);
        assertArrayEquals(packet(0x0D, 0), sent.get(sent.size() - 1));
        manager.receiveVMUPacket(packet(0x0F));
        assertEquals("confirm " + UpgradeConfirmationType.COMMIT, calls.get(calls.size() - 1));
        manager.sendConfirmation(UpgradeConfirmationType.COMMIT, true);
        assertArrayEquals(packet(0x10, 0), sent.get(sent.size() - 1));
        manager.receiveVMUPacket(packet(0x12));
        assertEquals("finished", calls.get(calls.size() - 1));
        assertFalse(manager.isUpgrading());
    }

    @Test
    public void refusedConfirmationAbortsTheUpgrade() {
        manager.startUpgrade(254, false);
        // Refusal sends a data byte of 1 in place of 0, then abort 0x07, and the manager stops
        // upgrading.
        manager.receiveVMUPacket(packet(0x0B));
        manager.sendConfirmation(UpgradeConfirmationType.TRANSFER_COMPLETE, false);
        assertArrayEquals(packet(0x0C, 1), sent.get(sent.size() - 2));
        assertEquals(0x07, lastOpCode());
        assertFalse(manager.isUpgrading());
        // Once aborted, only the abort's confirmation is acted on.
        int sentBefore = sent.size(), callsBefore = calls.size();
        manager.receiveVMUPacket(packet(0x03, 0, 0, 0, 30, 0, 0, 0, 0));
        manager.receiveVMUPacket(packet(0x0B));
        assertEquals(sentBefore, sent.size());
        assertEquals(callsBefore, calls.size());
        manager.receiveVMUPacket(packet(0x08));
        assertEquals("disconnect", calls.get(calls.size() - 1));
    }

    @Test
    public void warningIsAnsweredOnlyWhenTheUserAccepts() {
        manager.startUpgrade(254, false);
        // A warning goes unanswered until accepted: the last packet is still the 0x13 that
        // startUpgrade sent.
        manager.receiveVMUPacket(packet(0x11, 0x00, 0x81));
        assertEquals("confirm " + UpgradeConfirmationType.WARNING_FILE_IS_DIFFERENT, calls.get(calls.size() - 1));
        assertEquals(0x13, lastOpCode());
        manager.sendConfirmation(UpgradeConfirmationType.WARNING_FILE_IS_DIFFERENT, true);
        // Acceptance echoes the warning's two data bytes under 0x1F.
        assertArrayEquals(packet(0x1F, 0x00, 0x81), sent.get(sent.size() - 1));
        assertTrue(manager.isUpgrading());

        manager.receiveVMUPacket(packet(0x11, 0x00, 0x21));
        // Refusing the battery warning aborts with 0x07 instead.
        manager.sendConfirmation(UpgradeConfirmationType.BATTERY_LOW_ON_DEVICE, false);
        assertEquals(0x07, lastOpCode());
        assertFalse(manager.isUpgrading());
    }

    @Test
    public void errorsAreReported() throws Exception {
        manager.startUpgrade(254, false);
        // Each step adds one entry, in order: a second start while running; 0x02 with data 1; a
        // 0x14 whose length says 5 with 1 byte present; a 0x03 with 2 data bytes, not 8. Then 0x21
        // asks for confirmation, 0x30 is an error from the board yet is echoed under 0x1F at once,
        // and a disconnect mid-upgrade reports an exception. The first recorded call is left out
        // of the comparison.
        manager.startUpgrade(254, false);
        manager.receiveVMUPacket(packet(0x02, 1));
        manager.receiveVMUPacket(new byte[]{0x14, 0, 5, 0});
        manager.receiveVMUPacket(packet(0x03, 0, 0));
        manager.receiveVMUPacket(packet(0x11, 0x00, 0x21));
        manager.receiveVMUPacket(packet(0x11, 0x00, 0x30));
        assertArrayEquals(packet(0x1F, 0x00, 0x30), sent.get(sent.size() - 1));
        manager.onUpgradeDisconnected();
        assertEquals(List.of("error " + UpgradeError.AN_UPGRADE_IS_ALREADY_PROCESSING, "error " + UpgradeError.ERROR_BOARD_NOT_READY,
                "error " + UpgradeError.WRONG_DATA_PARAMETER, "error " + UpgradeError.WRONG_DATA_PARAMETER,
                "confirm " + UpgradeConfirmationType.BATTERY_LOW_ON_DEVICE, "error " + UpgradeError.RECEIVED_ERROR_FROM_BOARD,
                "error " + UpgradeError.EXCEPTION), calls.subList(1, calls.size()));

        File empty = File.createTempFile("empty", ".bin");
        empty.deleteOnExit();
        // A fresh test instance gives a new manager; with an empty file the start reports NO_FILE
        // and asks to disconnect, and since the whole list is compared, nothing is recorded before
        // these two.
        UpgradeManagerTest other = new UpgradeManagerTest();
        other.manager.setFile(empty);
        other.manager.startUpgrade(254, false);
        assertEquals(List.of("error " + UpgradeError.NO_FILE, "disconnect"), other.calls);
        assertFalse(other.manager.isUpgrading());
    }
}
