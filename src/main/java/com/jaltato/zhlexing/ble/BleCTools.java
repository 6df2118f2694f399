/*
 * Keeps one process-wide GATT connection to the bike controller. connect opens it, and the
 * callback finds service 0xBEA0, caches its two characteristics and turns on notifications; only
 * then does it mark the link as up. Command methods build short byte frames and send them through
 * write. Reports that arrive on 0xBEA1 land in paramBytes or deviceState, and config reads land in
 * readData and writeData before the screen's callback hears of them. A disconnect clears the
 * characteristics and the GATT handle, which is what lets connect run again.
 */
package com.jaltato.zhlexing.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.jaltato.zhlexing.interfaces.IBleDateCallback;
import com.jaltato.zhlexing.log.LogUtils;
import com.jaltato.zhlexing.utils.ByteUtils;

import java.util.UUID;

/**
 * The GATT link to the bike's controller.
 *
 * <p>The controller offers service 0xBEA0 with two characteristics:
 * <ul>
 * <li>0xBEA1, commands and reports. The app writes {@code [code, value...]}: {@code [cmd, value]}
 * for sendCommand, {@code [0x40, kind, volts]} for setBattery, {@code [0x41, n]} for setSpeedLimit
 * and {@code [0x42, code]} for sendSpeedAdjust. The controller notifies {@code [0x01, params...]}
 * (paramBytes) and {@code [0x02, state...]} (deviceState).</li>
 * <li>0xBEA2, the config block of {@link #CONFIG_SIZE} bytes, read and written whole: byte 1 tells a
 * voltage write (0xff) from a mileage write (0x00), bytes 2-3 the full voltage and 4-5 the under
 * voltage in tenths of a volt, low byte first, 6-7 the under voltage plus 1 V, 8 the mileage ratio in
 * tenths, and the low nibble of byte 13 the speed limit. Older firmware lacks it.</li>
 * </ul>
 */
public class BleCTools {
    private static final String TAG = "BleCTools";
    public static final UUID SERVICE_UUID = uuid16(0xBEA0);
    public static final UUID COMMAND_UUID = uuid16(0xBEA1);
    public static final UUID CONFIG_UUID = uuid16(0xBEA2);
    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable value to it
     * asks the controller to start sending notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = uuid16(0x2902);
    /**
     * Also caps how much of a config read is copied into readData and writeData.
     */
    public static final int CONFIG_SIZE = 20;
    private static final int REPORT_PARAMS = 0x01;
    private static final int REPORT_STATE = 0x02;
    private static final int CMD_BATTERY = 0x40;
    private static final int CMD_SPEED_LIMIT = 0x41;
    private static final int CMD_SPEED_ADJUST = 0x42;

    private static BleCTools instance;

    /**
     * Index of the row picked in the battery window, 0 to 5.
     */
    public int batteryType = 0;
    public int silentArmSwitch = 1;
    /**
     * Payload of the latest 0x01 report, without its code byte; a shorter report leaves the old
     * bytes past its end in place.
     */
    public byte[] paramBytes = new byte[20];
    /**
     * Set by the first 0x01 report; nothing in this class clears it.
     */
    public boolean dataReady = false;
    /**
     * Payload of the latest 0x02 report, filled the same way as paramBytes.
     */
    public byte[] deviceState = new byte[20];
    public byte[] ecuBytes = new byte[3];
    /** 1 while the ECU bytes come from the Bluetooth link, which then outranks the 4G data. */
    public int ecuBytesFromBt = 0;
    public BluetoothDevice connectedDevice;
    /**
     * All zero until the first config read, so getVoltage returns 0 before then.
     */
    public byte[] readData = new byte[CONFIG_SIZE];
    /**
     * Refreshed with each read, so a screen can change a few bytes and pass the block to
     * writeConfig.
     */
    public byte[] writeData = new byte[CONFIG_SIZE];

    private final Context context;
    /**
     * Set from connect until the disconnect callback, so it also marks an attempt in progress.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic configCharacteristic;
    /**
     * volatile because the Bluetooth callbacks set it on a binder thread while screens read it on
     * the main thread.
     */
    private volatile boolean connected = false;
    private IBleDateCallback bleDateCallback;

    private BleCTools(Context context) {
        // The singleton outlives any screen, so it keeps the application context rather than the
        // one passed in.
        this.context = context.getApplicationContext();
    }

    public static synchronized BleCTools getInstance(Context context) {
        if (instance == null) {
            instance = new BleCTools(context);
        }
        return instance;
    }

    private static UUID uuid16(int shortUuid) {
        // Fills the 16-bit value into the Bluetooth base UUID in lower case: 0xBEA0 gives
        // 0000bea0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * Opens the link to the controller with this Bluetooth address; the link is up once its
     * services are found. An empty address, or a link already open, does nothing.
     */
    @SuppressLint("MissingPermission")
    public boolean connect(String mac) {
        // checkBluetoothAddress wants upper-case hex, so "aa:bb:cc:dd:ee:ff" is refused as well.
        if (TextUtils.isEmpty(mac) || gatt != null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            return false;
        }
        // With autoConnect false this makes one direct attempt. true here only means the attempt
        // began; isConnected turns true after service discovery.
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setBleDateCallback(IBleDateCallback callback) {
        this.bleDateCallback = callback;
    }

    /**
     * Drops the screen's callback. The link itself stays open for the other screens.
     */
    public void release() {
        this.bleDateCallback = null;
    }

    public boolean sendCommand(int cmd, int value) {
        // The casts keep the low 8 bits, so cmd 0x141 is sent as 0x41.
        return write(commandCharacteristic, new byte[]{(byte) cmd, (byte) value});
    }

    /**
     * kind 0 is lead-acid and 1 lithium; volts is 48, 60 or 72.
     */
    public boolean setBattery(int kind, int volts) {
        // For example, lithium 72 V sends 40 01 48.
        return write(commandCharacteristic, new byte[]{CMD_BATTERY, (byte) kind, (byte) volts});
    }

    public boolean setSpeedLimit(int limit) {
        return write(commandCharacteristic, new byte[]{CMD_SPEED_LIMIT, (byte) limit});
    }

    /**
     * 0 clears the mileage, 1 starts adjusting, 2 saves, 3 steps up, 4 steps down.
     */
    public boolean sendSpeedAdjust(int code) {
        return write(commandCharacteristic, new byte[]{CMD_SPEED_ADJUST, (byte) code});
    }

    /**
     * Asks for the config block; the reply reaches readData and the callback. Returns 1 when the
     * read was issued, 2 when the firmware has no config characteristic, 0 when not connected or
     * refused.
     */
    @SuppressLint("MissingPermission")
    public int readConfig() {
        if (!connected) {
            return 0;
        }
        if (configCharacteristic == null) {
            return 2;
        }
        return gatt.readCharacteristic(configCharacteristic) ? 1 : 0;
    }

    /**
     * Writes the whole config block. Returns 1 when written, 2 when the firmware has no config
     * characteristic, 0 when not connected or refused.
     */
    public int writeConfig(byte[] data) {
        // While offline this test is skipped and write refuses, so the result is 0, not 2.
        if (connected && configCharacteristic == null) {
            return 2;
        }
        // The bytes are sent as given; nothing checks their length against CONFIG_SIZE.
        return write(configCharacteristic, data) ? 1 : 0;
    }

    /**
     * The full (0) or under (1) voltage of the last config block read, in tenths of a volt.
     */
    public double getVoltage(int which) {
        int offset = which == 0 ? 2 : 4;
        // Low byte first: bytes 0x58, 0x02 give 0x0258 = 600, i.e. 60.0 V. The value is not
        // divided by ten.
        return (readData[offset] & 0xff) | (readData[offset + 1] & 0xff) << 8;
    }

    @SuppressLint("MissingPermission")
    private synchronized boolean write(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (!connected || characteristic == null) {
            LogUtils.i(TAG, "not connected, nothing written: " + ByteUtils.toHexString(data));
            return false;
        }
        characteristic.setValue(data);
        // true means Android took the request, not that the controller acted on it.
        return gatt.writeCharacteristic(characteristic);
    }

    private void onReport(byte[] value) {
        // A report needs its code byte and at least one byte of payload.
        if (value == null || value.length < 2) {
            return;
        }
        if (value[0] == REPORT_PARAMS) {
            // For example, a 5-byte report 01 a b c d updates paramBytes[0..3] and keeps [4..19].
            System.arraycopy(value, 1, paramBytes, 0, Math.min(value.length - 1, paramBytes.length));
            dataReady = true;
        } else if (value[0] == REPORT_STATE) {
            System.arraycopy(value, 1, deviceState, 0, Math.min(value.length - 1, deviceState.length));
        }
    }

    private void onConfigRead(byte[] value) {
        if (value == null) {
            return;
        }
        int size = Math.min(value.length, CONFIG_SIZE);
        System.arraycopy(value, 0, readData, 0, size);
        // The screen edits and writes back the block it last read.
        System.arraycopy(value, 0, writeData, 0, size);
        // Read once into a local, so a release() on another thread between the test and the call
        // can't leave it null.
        IBleDateCallback callback = bleDateCallback;
        if (callback != null) {
            // Gets the whole value, even past CONFIG_SIZE, and runs on the Bluetooth callback
            // thread rather than the main thread.
            callback.ble_rcv_BEA2(value);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            LogUtils.debug(TAG, "connection state " + newState + ", status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                connectedDevice = null;
                commandCharacteristic = null;
                configCharacteristic = null;
                // close frees the client; clearing gatt lets connect open a new link.
                g.close();
                gatt = null;
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // On failure connected stays false, so every write and readConfig act as if offline.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                LogUtils.i(TAG, "controller service not found");
                return;
            }
            commandCharacteristic = service.getCharacteristic(COMMAND_UUID);
            // Null on firmware without it; readConfig and writeConfig then return 2.
            configCharacteristic = service.getCharacteristic(CONFIG_UUID);
            if (commandCharacteristic != null) {
                g.setCharacteristicNotification(commandCharacteristic, true);
                BluetoothGattDescriptor descriptor = commandCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // setCharacteristicNotification only acts locally; the descriptor write is
                    // what makes the controller notify.
                    g.writeDescriptor(descriptor);
                }
            }
            gatt = g;
            connectedDevice = g.getDevice();
            // Set last: a thread that sees connected as true through the volatile write also sees
            // the characteristics stored above.
            connected = true;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (COMMAND_UUID.equals(characteristic.getUuid())) {
                onReport(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Older platforms call this form; it passes the characteristic's current value on, so
            // both paths share one handler.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // A failed read is dropped, so a screen waiting on ble_rcv_BEA2 hears nothing.
            if (status == BluetoothGatt.GATT_SUCCESS && CONFIG_UUID.equals(characteristic.getUuid())) {
                onConfigRead(value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The older form without the value argument, routed the same way.
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }
    };
}
