/*
 * Checks PhoneApplication's logic: start-up loading from preferences, version string parsing,
 * device binding and login restore from the database, device type and ECU bits fed by
 * StandInDevice reports, names, permissions and small bit helpers. Each test writes preferences
 * through getSpHelper or rows through saveDevice or db.saveUserMessage. It then calls one method
 * and compares its result, or the values it stored, with the expected ones.
 */
package com.jaltato.zhlexing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;

import com.jaltato.zhlexing.ble.BleCTools;
import com.jaltato.zhlexing.common.DeviceSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PhoneApplicationTest extends AppTestBase {

    /**
     * sp_t_version is the preference the version methods parse.
     */
    private void version(String version) {
        app.getSpHelper().putString("sp_t_version", version);
    }

    @Test
    public void startLoadsSavedBatteryAndSwitchAndPinsFontScale() {
        assertEquals(0, app.getBleTools().batteryType);
        assertEquals(1, app.getBleTools().silentArmSwitch);
        app.getSpHelper().putInt("sp_beterry_type", 4);
        app.getSpHelper().putInt("sp_jingyingshefang_switch", 0);
        // onCreate runs again after the preferences are written, so the saved battery type 4 and
        // switch 0 replace the defaults 0 and 1.
        app.onCreate();
        assertEquals(4, app.getBleTools().batteryType);
        assertEquals(0, app.getBleTools().silentArmSwitch);
        assertFalse(app.deviceSession.loggedIn);

        // The system font scale becomes 1.5 but the app's resources keep 1.0, so app text sizes
        // ignore the user's setting.
        RuntimeEnvironment.setFontScale(1.5f);
        assertEquals(1.5f, Resources.getSystem().getConfiguration().fontScale, 0f);
        assertEquals(1.0f, app.getResources().getConfiguration().fontScale, 0f);
    }

    @Test
    public void tempLevelBoundsAreInclusiveAndUnknownTypeIsHottest() {
        // For battery type 1, each upper bound is inclusive: 44.0 gives level 0, 47.0 is still
        // level 1 and 47.1 is level 2, 50.5 is level 4 and 50.6 is level 5. Type 9 has no bounds
        // and gives 5 even at 0.
        app.getBleTools().batteryType = 1;
        assertEquals(0, app.getTempLevel(44.0f));
        assertEquals(1, app.getTempLevel(47.0f));
        assertEquals(2, app.getTempLevel(47.1f));
        assertEquals(4, app.getTempLevel(50.5f));
        assertEquals(5, app.getTempLevel(50.6f));
        app.getBleTools().batteryType = 9;
        assertEquals(5, app.getTempLevel(0f));
    }

    @Test
    public void versionFactsReadTheSavedVersion() {
        // With nothing saved the version is default and every derived value falls back: empty
        // prefix, -1 for char and suffix, false flags, status 0.
        assertEquals("default", app.getVersionString());
        assertEquals("", app.getModelPrefix());
        assertEquals(-1, app.getVersionChar(0));
        assertEquals(-1, app.getVersionSuffix());
        assertFalse(app.is4GDevice());
        assertFalse(app.isVariantTwo());
        assertEquals(0, app.getStatusFlag());

        // For HB-509-V1.2-105, the prefix is the first two parts lower-cased and joined by an
        // underscore, hb_509. Index 8 is the digit 1 after V, giving 1; index 9 is the dot, giving
        // -1. The suffix 105 comes after the last dash.
        version("HB-509-V1.2-105");
        assertEquals("hb_509", app.getModelPrefix());
        assertEquals(1, app.getVersionChar(8));
        assertEquals(-1, app.getVersionChar(9));
        assertEquals(105, app.getVersionSuffix());
        assertTrue(app.is4GDevice());
        assertTrue(app.isSupportedDevice());
        assertTrue(app.isVariantTwo());
        assertEquals(0, app.getStatusFlag());

        // ZH-518-V0.3 gives status flag 1 and is not variant two; HB-513 is not supported. A
        // version too short for a prefix, HB-51, gives the empty string.
        version("ZH-518-V0.3-105");
        assertEquals(1, app.getStatusFlag());
        assertFalse(app.isVariantTwo());
        version("HB-513-V1.2-105");
        assertFalse(app.isSupportedDevice());
        version("HB-51");
        assertEquals("", app.getModelPrefix());
    }

    @Test
    public void bindingPrefersTheSelectedDeviceThenTheFirstWithANumber() {
        // Of the two L1 rows, the one with selector 1 wins although it was saved second, and all
        // its fields are copied into the session. bindCount counts both rows.
        saveDevice("L1", "DEV-A", 0, "AA:AA:AA:AA:AA:AA", "1", "HB-509-V1.2-105");
        saveDevice("L1", "DEV-B", 1, "BB:BB:BB:BB:BB:BB", "10", "ZH-518-V0.3-007");
        assertTrue(app.loadDeviceBinding("L1"));
        DeviceSession session = app.deviceSession;
        assertEquals("DEV-B", session.deviceNumber);
        assertEquals("BB:BB:BB:BB:BB:BB", session.btMac);
        assertEquals("nick-DEV-B", session.deviceNickname);
        assertEquals("IMEI-DEV-B", session.deviceImei);
        assertEquals(10, session.deviceType);
        assertEquals("ZH-518-V0.3-007", app.getVersionString());
        assertEquals(2, app.bindCount);

        // Both L2 rows have selector 0, so the first with a number, DEV-C, is taken, and its null
        // type becomes deviceType 0.
        saveDevice("L2", "DEV-C", 0, "CC:CC:CC:CC:CC:CC", null, null);
        saveDevice("L2", "DEV-D", 0, "DD:DD:DD:DD:DD:DD", "1", null);
        app.deviceSession = new DeviceSession();
        assertTrue(app.loadDeviceBinding("L2"));
        assertEquals("DEV-C", app.deviceSession.deviceNumber);
        assertEquals("CC:CC:CC:CC:CC:CC", app.deviceSession.btMac);
        assertEquals(0, app.deviceSession.deviceType);

        app.deviceSession = new DeviceSession();
        // An unknown login returns false and leaves deviceBound false.
        assertFalse(app.loadDeviceBinding("nobody"));
        assertFalse(app.deviceSession.deviceBound);
    }

    @Test
    public void loginRestoresFromTheDatabaseAndRefusesAnEmptyLoginId() {
        assertFalse(app.loadLoginState());
        // A row whose login id is empty is refused, so loggedIn stays false.
        db.saveUserMessage("", "", "x", "", "1", null, false, 0, null, 10000, null, null, null, null, null, null);
        assertFalse(app.loadLoginState());
        assertFalse(app.deviceSession.loggedIn);

        db.saveUserMessage("rider", "L1", "tok", "pw", "1700000000000", null, false, 0, null, 10000, null, null, null, null, null, null);
        assertTrue(app.loadLoginState());
        assertEquals("L1", app.getLoginId());
        assertEquals("tok", app.deviceSession.token);
        assertEquals("rider", app.deviceSession.userName);
        assertEquals("pw", app.deviceSession.userPassword);
        // The saved time text is parsed into the long 1700000000000.
        assertEquals(1700000000000L, app.deviceSession.loginTime);
        assertTrue(app.deviceSession.loggedIn);
    }

    @Test
    public void liveDeviceTypeDecidesTheModeAndIsWrittenBack() {
        StandInDevice device = new StandInDevice(StandInDevice.sampleConfig());
        device.connect(app);
        assertTrue(app.getBleTools().isConnected());
        // A 0x01 report carrying type 10 sets dataReady, mode 2 and standard mode, and writes 10
        // into the user's row; type 20 then gives mode 1 and writes 20.
        device.report((byte) 0x01, (byte) 10);
        assertTrue(app.getBleTools().dataReady);
        assertEquals(2, app.getDeviceMode());
        assertTrue(app.isStandardMode());
        assertEquals("10", db.queryValue("user_message", "login_id", StandInDevice.LOGIN, "device_type", StandInDevice.NUMBER));

        device.report((byte) 0x01, (byte) 20);
        assertEquals(1, app.getDeviceMode());
        assertFalse(app.isStandardMode());
        assertEquals("20", db.queryValue("user_message", "login_id", StandInDevice.LOGIN, "device_type", StandInDevice.NUMBER));
    }

    @Test
    public void offlineModeComesFromTheStoredTypeOrTheNumber() {
        assertEquals(0, app.getDeviceMode());
        saveDevice("L1", "DEV-A", 1, "AA:AA:AA:AA:AA:AA", "20", null);
        app.deviceSession.loginId = "L1";
        app.loadDeviceBinding("L1");
        // With the live type zeroed, getDeviceMode falls back to the stored type 20, returns mode
        // 1 and copies 20 back into the session.
        app.deviceSession.deviceType = 0;
        assertEquals(1, app.getDeviceMode());
        assertEquals(20, app.deviceSession.deviceType);

        app.deviceSession = new DeviceSession();
        // With stored type 0, this number alone still gives mode 1.
        saveDevice("L2", "FCE4000000001", 1, "AA:AA:AA:AA:AA:AA", "0", null);
        app.loadDeviceBinding("L2");
        assertEquals(1, app.getDeviceMode());
    }

    @Test
    public void syncDeviceTypeTakesBitsAndStoresTheChange() {
        StandInDevice device = new StandInDevice(StandInDevice.sampleConfig());
        device.connect(app);
        byte[] report = new byte[21];
        report[0] = 0x01;
        // Byte 1 carries type 1, and bytes 11 and 12 set the ECU bits. syncDeviceType returns 0
        // and stores type 1 in three places: preferences under the device number, the session, and
        // the database row.
        report[1] = 1;
        report[11] = 0x01;
        report[12] = 0x10;
        device.report(report);
        assertEquals(0, app.syncDeviceType());
        assertEquals(1, app.deviceType);
        assertEquals(1, app.ecuType);
        assertEquals(1, app.getSpHelper().getInt(StandInDevice.NUMBER, 0));
        assertEquals(1, app.deviceSession.deviceType);
        assertEquals("1", db.queryValue("user_message", "login_id", StandInDevice.LOGIN, "device_type", StandInDevice.NUMBER));

        // A later frame with byte 12 cleared leaves ecuType at 1.
        report[12] = 0;
        device.report(report);
        app.syncDeviceType();
        assertEquals(1, app.ecuType);
    }

    @Test
    public void ecuFlagsMergeFrom4gAndPackBack() {
        BleCTools tools = app.getBleTools();
        // A hex string of only two bytes leaves ecuBytes all zero, while the five-byte string
        // 00FF00FF2A gives {0xFC, 5, 3}, which buildParamBytes then packs into a 20-byte array.
        app.updateEcuBytes("00FF");
        assertArrayEquals(new byte[3], tools.ecuBytes);
        app.updateEcuBytes("00FF00FF2A");
        assertArrayEquals(new byte[]{(byte) 0xFC, 5, 3}, tools.ecuBytes);
        assertArrayEquals(new byte[]{0, (byte) 0xEE, 0, 0x20, 0x2A, 44, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                app.buildParamBytes(300, 7));

        tools.ecuBytes = new byte[3];
        // Once ecuBytesFromBt is 1, the same 4G string leaves ecuBytes at zero.
        tools.ecuBytesFromBt = 1;
        app.updateEcuBytes("00FF00FF2A");
        assertArrayEquals(new byte[3], tools.ecuBytes);
    }

    @Test
    public void namesComeFromTheConnectedDeviceOrTheNumber() {
        // With neither a number nor a connected device, defaults are used. The number FCE100001234
        // yields names built from 1234. A connected device's name then takes over, and renaming it
        // changes the result again.
        assertEquals("EM-BT", app.getDeviceName());
        assertEquals("xxxx-ble", app.getBleName());
        app.deviceSession.deviceNumber = "FCE100001234";
        assertEquals("EM-BT2-1234", app.getDeviceName());
        assertEquals("1234-ble", app.getBleName());

        new StandInDevice(StandInDevice.sampleConfig()).connect(app);
        assertEquals("EM-BT2-HB-5", app.getDeviceName());
        assertEquals("HB-51100", app.getBleName());
        shadowOf(app.getBleTools().connectedDevice).setName("HB-511001");
        assertEquals("EM-BT2-12345", app.getDeviceName());
    }

    @Test
    public void permissionsNeedTheBluetoothTrioOrBothLocations() {
        // checkPermissions needs both fine and coarse location, or all three Bluetooth
        // permissions. Scan and connect with only fine location fail; adding advertise passes.
        // hasBluetoothPermission needs the three Bluetooth ones.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertFalse(app.checkPermissions(activity));
        assertFalse(app.hasBluetoothPermission(app));
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        assertTrue(app.checkPermissions(activity));
        assertFalse(app.hasBluetoothPermission(app));
        shadowOf(app).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        assertFalse(app.checkPermissions(activity));
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_ADVERTISE");
        assertTrue(app.checkPermissions(activity));
        assertTrue(app.hasBluetoothPermission(app));
    }

    @Test
    public void smallChecks() {
        // isControlBox accepts a matching name or a matching model, but rejects HB523 with the
        // other name. extractBit(0x14, 2) is 1 because 0x14 is binary 10100, and bit 3 is 0.
        // getBitValue reads bit 4 of paramBytes[13] = 0x10 as 1.
        assertTrue(app.isControlBox("中控盒子", null));
        assertTrue(app.isControlBox(null, "hb522"));
        assertFalse(app.isControlBox("盒子", "HB523"));
        assertTrue(app.isDeviceAbsent("设备串号不存在"));
        assertFalse(app.isDeviceAbsent("FCE1"));
        assertEquals(1, app.extractBit(0x14, 2));
        assertEquals(0, app.extractBit(0x14, 3));
        assertEquals(1, app.extractBit((byte) 0x80, 7));
        app.getBleTools().paramBytes[13] = 0x10;
        assertEquals(1, app.getBitValue(13, 4));
        assertEquals(0, app.getBitValue(13, 3));
    }
}
