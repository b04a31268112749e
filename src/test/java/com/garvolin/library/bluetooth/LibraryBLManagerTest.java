/*
 * Drives the library's BLManager the way an outside caller does. It records each listener callback
 * as a string and each received Command in a list, then compares them in order. One test runs the
 * whole life of a link: scan broadcasts, bond and ACL broadcasts, an A2DP change delivered through
 * EventBus, then connect, send, drop by power-off, deliberate disconnect, a failed connect, and a
 * nameless device. The manager is a singleton, so the test removes both listeners at the end to
 * keep later tests from receiving its callbacks.
 */
package com.garvolin.library.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.garvolin.library.event.A2DPActiveDeviceChanged;
import com.midetor.stubs.AppHost;
import com.midetor.stubs.Headphone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The library's Kotlin BLManager, called as a caller of the library would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBLManagerTest {
    /**
     * Listener callbacks in arrival order, as short strings.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Commands the manager passes to receiveCommand, kept whole so their id and payload can be
     * checked.
     */
    private final List<Command> commands = new ArrayList<>();

    /**
     * Every callback appends to events or commands, so the order of calls is what the assertions
     * compare.
     */
    private final BLManager.BluetoothStateListener listener = new BLManager.BluetoothStateListener() {
        @Override public void sppConnected(String name, String address) { events.add("connected " + name + " " + address); }
        @Override public void sppDisconnected() { events.add("disconnected"); }
        @Override public void sppConnectFailed() { events.add("failed"); }
        @Override public void receiveCommand(Command command) { commands.add(command); }
        @Override public void foundDevice(BluetoothDevice device) { events.add("found " + device.getAddress()); }
        @Override public void discoveryFinish() { events.add("finished"); }
        @Override public void onBondStateChanged(int state, BluetoothDevice device) { events.add("bond " + state); }
        // The state string that arrives here is the ACL broadcast action itself, as the expected
        // list below shows.
        @Override public void onConnectionStateChanged(String state, BluetoothDevice device) { events.add(state); }
    };

    /**
     * Receives the A2DP active-device change, which the manager posts on EventBus rather than
     * passing to its listeners.
     */
    @Subscribe
    public void onEvent(A2DPActiveDeviceChanged event) {
        events.add("a2dp");
    }

    @Test
    public void broadcastsBondedDevicesAndTheSppLinkReachTheCaller() throws Exception {
        Headphone headphone = Headphone.pair();
        BLManager manager = BLManager.get();
        // init gets the application context before any listener is added or any scan starts.
        manager.init(AppHost.app());
        manager.addListener(listener);
        EventBus.getDefault().register(this);

        manager.startScan();
        // startScan must put the default adapter into discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), headphone.device);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), null);
        manager.stopScan();
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED), headphone.device);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED), headphone.device);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED), headphone.device);
        // Sent by its raw action string; it must come out as the EventBus event, not as a listener
        // call.
        broadcast(new Intent("android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED"), null);
        // Unregistering before the checks keeps this object from receiving events once the
        // broadcast phase is over.
        EventBus.getDefault().unregister(this);
        assertEquals(List.of("found " + Headphone.ADDRESS, "finished", "bond " + BluetoothDevice.BOND_BONDED,
                BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED, "a2dp"), events);
        // The bonded list holds exactly the one paired headphone.
        assertEquals(List.of(headphone.device), manager.getBondedDevices());

        events.clear();
        // connect runs off the calling thread, so the test waits for the first callback.
        manager.connect(Headphone.ADDRESS);
        AppHost.waitFor(() -> !events.isEmpty());
        assertEquals("connected " + Headphone.NAME + " " + Headphone.ADDRESS, events.get(0));
        // The manager reports status 2 while linked and 0 once the link is gone, as the later
        // checks show.
        assertEquals(2, manager.getStatus());
        assertEquals(Headphone.ADDRESS, manager.getDeviceAddress());

        // A payload of one byte set to 1 sent with id 0x02b2 turns the headphone's ambient value
        // to 1.
        manager.sendComand(0x02b2, new byte[]{1});
        manager.sendComand(0x02b3, "");
        AppHost.waitFor(() -> commands.size() == 2);
        assertEquals(1, headphone.ambient);
        // The second command received has id 0x82b3, which is the sent id 0x02b3 with bit 0x8000
        // set, and carries the payload {0, 1}.
        assertEquals(0x82b3, commands.get(1).getCommandId());
        assertArrayEquals(new byte[]{0, 1}, commands.get(1).getPayload());

        // Losing the link without a disconnect call gives a disconnected callback, a toast, and
        // status 0.
        headphone.powerOff();
        AppHost.waitFor(() -> events.contains("disconnected"));
        assertEquals("Device disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, manager.getStatus());

        headphone.powerOn();
        manager.connect(Headphone.ADDRESS);
        AppHost.waitFor(() -> manager.getStatus() == 2);
        manager.disconnect();
        // A deliberate disconnect is reported as a second disconnected call and never as a
        // failure.
        AppHost.waitFor(() -> events.stream().filter("disconnected"::equals).count() == 2);
        assertEquals(0, manager.getStatus());
        assertFalse(events.contains("failed"));

        // A headphone that is off doesn't answer the connect.
        headphone.powerOff();
        events.clear();
        // With the headphone off, the only callback is failed, with no connected or disconnected
        // call.
        manager.connect(Headphone.ADDRESS);
        AppHost.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("failed"), events);

        // A headphone without a name, and a listener that takes only some of the events.
        headphone.powerOn();
        // With a null device name, the connected callback gets an empty name, hence two spaces
        // before the address.
        shadowOf(headphone.device).setName(null);
        // Created with no overrides, so every callback must have a default body. Adding it must
        // not change what the recording listener sees.
        BLManager.BluetoothStateListener some = new BLManager.BluetoothStateListener();
        manager.addListener(some);
        events.clear();
        manager.connect(Headphone.ADDRESS);
        AppHost.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("connected  " + Headphone.ADDRESS), events);
        manager.disconnect();
        // Both listeners are removed because the singleton manager outlives this test.
        manager.removeListener(some);
        manager.removeListener(listener);
    }

    private static void broadcast(Intent intent, BluetoothDevice device) throws InterruptedException {
        // Attaches the device extra only when a device is given.
        AppHost.app().sendBroadcast(device == null ? intent : intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The always-true wait lets the main looper deliver the broadcast before the caller checks
        // the outcome.
        AppHost.waitFor(() -> true);
    }
}
