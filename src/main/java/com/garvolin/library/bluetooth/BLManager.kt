/*
 * Singleton that wraps the default Bluetooth adapter and a BluetoothService, and passes Bluetooth
 * events to registered listeners. init must run first: it fetches the adapter, registers one
 * receiver for discovery, bond, ACL and A2DP active-device broadcasts, and creates the handler and
 * the service. System broadcasts reach listeners through mReceiver, and messages from the service
 * reach them through MyHanlder. Scanning goes to the adapter, while connecting, disconnecting and
 * sending go to the service. The A2DP change is the one event posted on EventBus rather than sent
 * to listeners.
 */
package com.garvolin.library.bluetooth

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Message

import com.garvolin.library.event.A2DPActiveDeviceChanged
import com.midetor.spplibrary.CommandUtil
import com.garvolin.library.util.LogUtil
import com.garvolin.library.util.ToastUtil

import org.greenrobot.eventbus.EventBus

class BLManager private constructor() {

    companion object {
        /**
         * The custom getter creates the instance on first read, so the !! in get() cannot fail.
         */
        private var instance: BLManager? = null
            get() {
                if (field == null) {
                    field = BLManager()
                }
                return field
            }

        @JvmStatic
        fun get(): BLManager {
            return instance!!
        }
    }

    private var deviceName: String? = null
    private var mService: BluetoothService? = null
    private var mBtAdapter: BluetoothAdapter? = null
    /**
     * Created in init and handed to the service, which reports connection state, received commands
     * and connections back through it.
     */
    private var mHandler: MyHanlder? = null

    /**
     * Kept free of duplicates by addListener, and notified in the order listeners were added.
     */
    private val listListener: MutableList<BluetoothStateListener> = mutableListOf()

    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (BluetoothDevice.ACTION_FOUND == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                listListener.forEach {
                    it.foundDevice(device)
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                listListener.forEach {
                    it.discoveryFinish()
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                // A broadcast without a bond-state extra is reported as BOND_NONE.
                val bondState: Int = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE
                )
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                listListener.forEach {
                    it.onBondStateChanged(bondState, device)
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                listListener.forEach {
                    // The action string itself is passed as the state, so listeners compare it
                    // against ACTION_ACL_CONNECTED or ACTION_ACL_DISCONNECTED.
                    it.onConnectionStateChanged(BluetoothDevice.ACTION_ACL_CONNECTED, device)
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                listListener.forEach {
                    it.onConnectionStateChanged(BluetoothDevice.ACTION_ACL_DISCONNECTED, device)
                }
            } else if ("android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED" == action) {
                // Posts an event with no device data on the default bus, not to listListener.
                EventBus.getDefault().post(A2DPActiveDeviceChanged())
            }
        }
    }

    /**
     * isEnable and openBluetooth use !! on the adapter, so they throw if called before this. The
     * other methods do nothing before it, or return 0 or an empty address. All six filters share
     * mReceiver and are registered on the application.
     */
    fun init(app: Application) {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()

        app.registerReceiver(mReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        app.registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        app.registerReceiver(mReceiver, IntentFilter("android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED"))
        app.registerReceiver(mReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        app.registerReceiver(mReceiver, IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED))
        app.registerReceiver(mReceiver, IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED))

        // Handler() binds to the looper of the thread calling init, so listener callbacks from the
        // service run on that thread.
        mHandler = MyHanlder()
        mService = BluetoothService(app, mHandler)
    }

    fun addListener(listener: BluetoothStateListener) {
        if (!listListener.contains(listener)) {
            listListener.add(listener)
        }
    }

    /**
     * Does nothing if the listener was never added.
     */
    fun removeListener(listener: BluetoothStateListener) {
        if (listListener.contains(listener)) {
            listListener.remove(listener)
        }
    }

    fun isEnable(): Boolean {
        return mBtAdapter!!.isEnabled
    }

    /**
     * Only asks when Bluetooth is off. The result arrives in the activity's onActivityResult with
     * request code 1000.
     */
    fun openBluetooth(activity: Activity) {
        if (!mBtAdapter!!.isEnabled) {
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activity.startActivityForResult(enableIntent, 1000)
        }
    }

    fun getBondedDevices(): ArrayList<BluetoothDevice> {
        val bondedDevices = mBtAdapter?.bondedDevices
        // A copy, so changing the returned list does not touch the adapter's set.
        return ArrayList<BluetoothDevice>(bondedDevices)
    }

    /**
     * Any discovery already running is cancelled first so a fresh one starts. Results arrive as
     * foundDevice calls and then discoveryFinish.
     */
    fun startScan() {
        if (mBtAdapter != null) {
            if (mBtAdapter!!.isDiscovering) {
                mBtAdapter!!.cancelDiscovery()
            }
            mBtAdapter!!.startDiscovery()
        }
    }

    fun stopScan() {
        mBtAdapter?.cancelDiscovery()
    }

    /**
     * Returns right away. The outcome comes later through MyHanlder as sppConnected or
     * sppConnectFailed.
     */
    fun connect(address: String) {
        mBtAdapter?.let {
            val device = it.getRemoteDevice(address)
            mService?.connect(device)
        }
    }

    fun disconnect() {
        if (mService != null) {
            mService?.reset()
        }
    }

    /**
     * 0 when there is no service yet.
     */
    fun getStatus(): Int {
        return mService?.state ?: 0
    }

    /**
     * Empty when there is no service or no device on it.
     */
    fun getDeviceAddress(): String {
        return mService?.device?.address ?: ""
    }

    /**
     * Logs the id and payload before sending. toByteArray encodes the text as UTF-8 before
     * CommandUtil frames it. The ByteArray overload below skips the log.
     */
    fun sendComand(commandId: Int, payload: String) {
        LogUtil.d("发送指令：$commandId", payload)
        if (mService != null) {
            mService?.send(CommandUtil.generateSendCommand(commandId, payload.toByteArray()))
        }
    }

    fun sendComand(commandId: Int, payload: ByteArray) {
        if (mService != null) {
            mService?.send(CommandUtil.generateSendCommand(commandId, payload))
        }
    }

    /**
     * Every callback has an empty default, so a subclass overrides only what it needs.
     */
    open class BluetoothStateListener {
        open fun sppConnected(name: String, address: String) {}

        open fun sppConnectFailed() {}

        open fun sppDisconnected() {}

        open fun receiveCommand(command: Command) {}

        open fun foundDevice(device: BluetoothDevice) {}

        open fun discoveryFinish() {}

        open fun onBondStateChanged(state: Int, device: BluetoothDevice) {}

        open fun onConnectionStateChanged(state: String, device: BluetoothDevice) {}
    }

    /**
     * The Handler that gets information back from the BluetoothService
     */
    inner class MyHanlder : Handler() {
        /**
         * These flags decide what a later STATE_NONE means: a drop after a connection, or a failed
         * attempt.
         */
        private var isConnected = false
        private var isConnecting = false

        override fun handleMessage(msg: Message) {
            // what 1 is a state change in arg1, 2 is a received Command in obj, and 3 is a
            // connection with name and address in data.
            when (msg.what) {
                // connection state changed; arg1 0 = none, 1 = connecting
                1 -> {
                    // The checks read the flags left by earlier messages. For example, CONNECTING
                    // sets isConnecting. A following NONE then fires sppConnectFailed and clears
                    // the flag. After message 3, a NONE fires sppDisconnected instead.
                    if (isConnected) {
                        if (msg.arg1 == BluetoothService.STATE_NONE) {
                            ToastUtil.show("Device disconnected")
                            listListener.forEach {
                                it.sppDisconnected()
                            }
                            isConnected = false
                        }
                    }
                    if (isConnecting) {
                        if (msg.arg1 == BluetoothService.STATE_NONE) {
                            listListener.forEach {
                                it.sppConnectFailed()
                            }
                        }
                        // Any state after CONNECTING clears the attempt, whatever its value.
                        isConnecting = false
                    }
                    if (msg.arg1 == BluetoothService.STATE_CONNECTING) {
                        isConnecting = true
                    }
                }
                // command received
                2 -> {
                    // obj must be a Command, or the cast throws.
                    val command = msg.obj as Command
                    // The log shows the payload decoded as text, or a placeholder when it is null.
                    LogUtil.d("收到指令：" + command.commandId,
                        if (command.payload == null) "指令为空" else String(command.payload!!))
                    listListener.forEach {
                        it.receiveCommand(command)
                    }
                }
                // device connected
                3 -> {
                    // A device without a name is reported with an empty one.
                    val name = msg.data.getString("device_name") ?: ""
                    // A missing address is likewise passed on as an empty string.
                    val address = msg.data.getString("device_address") ?: ""
                    listListener.forEach {
                        it.sppConnected(name, address)
                    }
                    // Set only after listeners are told, so the next STATE_NONE reports
                    // sppDisconnected.
                    isConnected = true
                }
            }
        }
    }
}
