/*
 * Builds a Robolectric Bluetooth device that plays the controller in tests, and a few shared
 * helpers. The device's GATT service holds a command characteristic, which records every value set
 * on it, and an optional config characteristic. When the app opens a GATT, the connection
 * interceptor keeps that GATT, offers the service for discovery and reports the connection as
 * established. The order of use is: bind or connect first, which sets gatt, and only then report
 * or read lastCommand. await pumps the main looper between steps, and reset clears static state
 * between tests.
 */
package com.jaltato.zhlexing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.jaltato.unistepnet.main.LinkService;
import com.jaltato.zhlexing.ble.BleCTools;
import com.jaltato.zhlexing.db.DatabaseHelper;
import com.jaltato.zhlexing.http.HttpLink;
import com.jaltato.zhlexing.http.HttpManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The bike's controller for tests and the start: Robolectric's Bluetooth device with the
 * controller's service, answering reads of the config block from the characteristic's value and
 * keeping each command frame written to it.
 */
public class StandInDevice {
    public static final String MAC = "11:22:33:44:55:66";
    public static final String LOGIN = "13800000000";
    public static final String NUMBER = "FCE1000012345";
    public final BluetoothDevice device;
    /**
     * Every value set on the command characteristic, oldest first; lastCommand reads the newest.
     */
    public final List<byte[]> commands = new ArrayList<>();
    public final BluetoothGattCharacteristic command;
    public final BluetoothGattCharacteristic config;
    /**
     * Null until the app connects and the interceptor runs; report depends on it.
     */
    public BluetoothGatt gatt;

    /**
     * A controller whose config block is the given bytes, or one without config characteristic
     * (old firmware) when it is null.
     */
    public StandInDevice(byte[] configBlock) {
        BluetoothGattService service = new BluetoothGattService(BleCTools.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = new BluetoothGattCharacteristic(BleCTools.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0) {
            @Override
            public boolean setValue(byte[] value) {
                // Cloned so that a caller who later reuses or overwrites its buffer can't change
                // what was recorded.
                commands.add(value.clone());
                return super.setValue(value);
            }
        };
        service.addCharacteristic(command);
        config = new BluetoothGattCharacteristic(BleCTools.CONFIG_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // With a null block the config characteristic still exists as a field, but it is never
        // added to the service, so discovery won't find it.
        if (configBlock != null) {
            config.setValue(configBlock);
            service.addCharacteristic(config);
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("HB-51100");
        // Runs when the app opens a GATT to this device: it keeps that GATT for report(), makes
        // the service discoverable, then tells the app's callback the link is connected.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /**
     * A block of full 54.6 V, under 42.0 V and mileage ratio 1.5.
     */
    public static byte[] sampleConfig() {
        // Twenty bytes, and a new array on each call, so a test may change its copy without
        // touching another's.
        return new byte[]{0, 0, 0x22, 0x02, (byte) 0xA4, 0x01, (byte) 0xAE, 0x01, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Stores a signed-in user whose selected device is this controller, as the app saves them.
     */
    public void bindTo(PhoneApplication app, String token) {
        // The login, device number and MAC are this class's constants, which connect() then uses
        // to load the binding and reach this device; the timestamp is the current time.
        DatabaseHelper.getInstance(app).saveUserMessage("rider", LOGIN, token, "secret",
                String.valueOf(System.currentTimeMillis()), "HB-511-1-2-007", false, 0, NUMBER, 1, "BTIMEI",
                MAC, "my bike", "0", "IMEI", "ICCID");
    }

    /**
     * Binds the controller and links the app to it, as the screens' base does.
     */
    public void connect(PhoneApplication app) {
        // Order matters: the row must be stored before loadLoginState and loadDeviceBinding read
        // it, and connect(MAC) comes last because it triggers the interceptor that sets gatt.
        bindTo(app, "t0");
        app.loadLoginState();
        app.loadDeviceBinding(LOGIN);
        app.getBleTools().connect(MAC);
    }

    /**
     * The controller notifies a report frame on the command characteristic.
     */
    public void report(byte... frame) {
        // Works only after a connection has set gatt. The frame goes straight to the app's GATT
        // callback, and this method itself adds nothing to commands.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, command, frame);
    }

    public byte[] lastCommand() {
        // Throws IndexOutOfBoundsException when no command has been written yet.
        return commands.get(commands.size() - 1);
    }

    public static PhoneApplication app() {
        return (PhoneApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier done) {
        // 500 rounds with a 20 ms sleep give about ten seconds. The condition is checked after
        // each idle, so one that already holds returns without sleeping, and the sleep lets work
        // on other threads advance between idles.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps waiting.
                Thread.currentThread().interrupt();
            }
        }
        // Throws an AssertionError, which fails the calling test.
        fail("timed out");
    }

    /**
     * Clears the app's singletons, which outlive each test's application.
     */
    public static void reset() {
        for (Class<?> type : new Class<?>[]{BleCTools.class, DatabaseHelper.class, HttpLink.class, HttpManager.class}) {
            // Each listed class must hold its singleton in a static field named instance.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // ipInfoMap is static, so without this, channel parameters and link states from one test
        // would still be present in the next.
        LinkService.ipInfoMap.clear();
    }
}
