/*
 * Keeps app-wide state for the phone app and answers questions about the bound vehicle device.
 * onCreate builds the shared helpers (preferences, Bluetooth tools, database, session) that most
 * methods here dereference, so those methods fail if called before it. Device identity flows from
 * the database through loadLoginState and loadDeviceBinding into deviceSession. The stored version
 * string under sp_t_version and the Bluetooth parameter bytes then drive the capability checks
 * such as getDeviceMode, is4GDevice and getStatusFlag. The class also moves ECU flag bits between
 * the Bluetooth tools and a 4G byte layout, opens and closes the platform TCP link, and manages a
 * microphone recorder.
 */
package com.jaltato.zhlexing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.jaltato.unistepnet.JT808.common.IpInfo;
import com.jaltato.unistepnet.main.LinkService;
import com.jaltato.zhlexing.bean.ShopInfo;
import com.jaltato.zhlexing.bean.StateInfo;
import com.jaltato.zhlexing.bean.UserStore;
import com.jaltato.zhlexing.ble.BleCTools;
import com.jaltato.zhlexing.common.DeviceSession;
import com.jaltato.zhlexing.db.DatabaseHelper;
import com.jaltato.zhlexing.ftp.FTPContants;
import com.jaltato.zhlexing.http.HttpLink;
import com.jaltato.zhlexing.log.LogConfig;
import com.jaltato.zhlexing.log.LogUtils;
import com.jaltato.zhlexing.utils.BitmapLoader;
import com.jaltato.zhlexing.utils.ByteUtils;
import com.jaltato.zhlexing.utils.HexUtils;
import com.jaltato.zhlexing.utils.SpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneApplication extends Application {
    private static final String TAG = "PhoneApplication";
    /**
     * Bluetooth helper singleton set in onCreate; its paramBytes, ecuBytes and batteryType feed
     * the bit, mode and temperature methods below.
     */
    private BleCTools bleTools;
    /**
     * Current user and device session, filled by loadLoginState and loadDeviceBinding and kept in
     * step with the database by syncDeviceType and getDeviceMode.
     */
    public DeviceSession deviceSession;
    private SpHelper spHelper;
    private DatabaseHelper dbHelper;
    /**
     * Created in onCreate; null until then.
     */
    public StateInfo stateInfo = null;
    public UserStore userStore = null;
    public int mode = 1;
    public ArrayList<ShopInfo> shopList = new ArrayList<ShopInfo>();
    public ArrayList<ShopInfo> favoriteShops = new ArrayList<ShopInfo>();
    public ArrayList<ShopInfo> nearbyShops = new ArrayList<ShopInfo>();
    public int selectedIndex = 0;
    public int beterryType = 1;
    public int signalLevel = 1;
    public int cameraMode = 1;
    public int deviceType = 0;
    public int ecuType = 0;
    public int recordState = 1;
    public int lastStatus = 0;
    public int sceneType = 1;
    public int uploadState = 1;
    public int retryCount = 0;
    public int vibrationLevel = 1;
    public int findCarResponse = 0;
    public int sensingDistance = 0;
    public int startVoice = 0;
    public int tempLevel = 0;
    public int pressureLevel = 0;
    public int switchOnA = 1;
    public int switchOnB = 1;
    public int sensorType = 1;
    public int gearState = 1;
    public int lastTemp = 0;
    public int lastHumidity = 0;
    public int retryDelay = 0;
    public int timeoutCount = 0;
    public int hornSound = 0;
    public int extraBits = 0;
    public double latitude = 0.0D;
    public double longitude = 0.0D;
    public String address = null;
    public int pageIndex = 0;
    public boolean connected = true;
    public boolean loggedOut = false;
    /**
     * Counts database rows with a non-empty bound device number, reset to zero by each
     * loadDeviceBinding call that reaches the query.
     */
    public int bindCount = 0;
    /**
     * Microphone recorder, created lazily by startAudioRecord and released and nulled by
     * stopAudioRecord.
     */
    private AudioRecord audioRecord;
    /**
     * Last device type that getDeviceMode read from the database while offline; starting at -1
     * makes the first offline call query the database.
     */
    private int cachedType = -1;

    public static final String NAVI_MODE_NAME = "navi";
    /** The preference that holds the platform's TCP address. */
    public static final String TCP_HOST_KEY = "sp_tcp_host";
    public static final int REQUEST_CODE_PERMISSION = 161;
    public static final int STATUS_ONE = 1;
    public static final int STATUS_TWO = 2;
    public static final int STATUS_THREE = 3;
    public static final int STATUS_FOUR = 4;
    public static final int STATUS_FIVE = 5;

    public static final boolean ENABLE_FLAG_A = true;
    public static final boolean ENABLE_FLAG_B = true;
    public static boolean debugEnabled = false;

    /**
     * Deletes a file or a whole directory tree depth first, children before their parent, because
     * File.delete fails on a non-empty directory. Stops and returns false at the first child that
     * can't be removed; a path that does not exist counts as already deleted and gives true.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();

                for (int index = 0; index < children.length; ++index) {
                    boolean deleteSuccess = deleteRecursive(new File(fileOrDirectory, children[index]));
                    if (!deleteSuccess) {
                        return false;
                    }
                }
            }

            return fileOrDirectory.delete();
        } else {
            return true;
        }
    }

    /**
     * Makes the voice recorder that startAudioRecord uses when there is none yet.
     */
    @SuppressLint("MissingPermission")
    private void createAudioRecord() {
        // Reuses an existing recorder, so repeated starts don't allocate a new native recorder
        // each time.
        if (this.audioRecord == null) {
            // 8000 Hz, mono, 16-bit PCM; the buffer is the smallest size the platform accepts for
            // that format.
            int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
    }

    /**
     * Builds an android.resource URI of the form package/type/entry from the resource id, so
     * another app can open the resource through an ACTION_VIEW intent.
     */
    private Uri getResourceUri(Context context, int resId) {
        return Uri.parse("android.resource://" + context.getResources().getResourcePackageName(resId) + "/" + context.getResources().getResourceTypeName(resId) + "/" + context.getResources().getResourceEntryName(resId));
    }

    public boolean isCompatible(String header) {
        return false;
    }

    public boolean isDebugMode() {
        return false;
    }

    /**
     * Maps a battery temperature to a level from 0 to 5 using the threshold table for
     * bleTools.batteryType, with each bound inclusive. For type 1, 46.0 is above 44.0 and at most
     * 47.0, so it gives 1, while 50.6 gives 5. Any batteryType outside 0 to 5 gives 5; batteryType
     * is loaded from sp_beterry_type in onCreate with default 0.
     */
    public int getTempLevel(float temp) {
        int result;
        if (this.bleTools.batteryType == 0) {
            if ((double) temp <= 43.5D) {
                result = 0;
            } else if ((double) temp <= 45.0D) {
                result = 1;
            } else if ((double) temp <= 46.0D) {
                result = 2;
            } else if ((double) temp <= 47.0D) {
                result = 3;
            } else if ((double) temp <= 48.0D) {
                result = 4;
            } else {
                result = 5;
            }
        } else if (this.bleTools.batteryType == 1) {
            if ((double) temp <= 44.0D) {
                result = 0;
            } else if ((double) temp <= 47.0D) {
                result = 1;
            } else if ((double) temp <= 48.0D) {
                result = 2;
            } else if ((double) temp <= 49.0D) {
                result = 3;
            } else if ((double) temp <= 50.5D) {
                result = 4;
            } else {
                result = 5;
            }
        } else if (this.bleTools.batteryType == 2) {
            if ((double) temp <= 53.5D) {
                result = 0;
            } else if ((double) temp <= 55.5D) {
                result = 1;
            } else if ((double) temp <= 57.5D) {
                result = 2;
            } else if ((double) temp <= 58.5D) {
                result = 3;
            } else if ((double) temp <= 61.0D) {
                result = 4;
            } else {
                result = 5;
            }
        } else if (this.bleTools.batteryType == 3) {
            if ((double) temp <= 54.5D) {
                result = 0;
            } else if ((double) temp <= 57.0D) {
                result = 1;
            } else if ((double) temp <= 59.5D) {
                result = 2;
            } else if ((double) temp <= 62.0D) {
                result = 3;
            } else if ((double) temp <= 65.0D) {
                result = 4;
            } else {
                result = 5;
            }
        } else if (this.bleTools.batteryType == 4) {
            if ((double) temp <= 64.0D) {
                result = 0;
            } else if ((double) temp <= 66.0D) {
                result = 1;
            } else if ((double) temp <= 68.0D) {
                result = 2;
            } else if ((double) temp <= 70.0D) {
                result = 3;
            } else if ((double) temp <= 73.0D) {
                result = 4;
            } else {
                result = 5;
            }
        } else if (this.bleTools.batteryType == 5) {
            if ((double) temp <= 66.5D) {
                result = 0;
            } else if ((double) temp <= 69.0D) {
                result = 1;
            } else if ((double) temp <= 72.0D) {
                result = 2;
            } else if ((double) temp <= 74.0D) {
                result = 3;
            } else if ((double) temp <= 76.0D) {
                result = 4;
            } else {
                result = 5;
            }
        } else {
            result = 5;
        }

        return result;
    }

    public boolean isTestMode() {
        return false;
    }

    /**
     * Version string stored under sp_t_version, or the literal default when none has been saved;
     * loadDeviceBinding writes it from the bound device's version.
     */
    public String getVersionString() {
        return this.spHelper.getString("sp_t_version", "default");
    }

    /**
     * Needs at least 13 characters: for a version starting AB-CDE it returns ab_CDE, lowering only
     * the first two characters and skipping the character at index 2. Shorter strings, including
     * the default, give an empty string.
     */
    public String getModelPrefix() {
        String ver = this.getVersionString();
        if (ver.length() >= 13) {
            String part1 = ver.substring(0, 2);
            String part2 = ver.substring(3, 6);
            return part1.toLowerCase() + "_" + part2;
        } else {
            return "";
        }
    }

    /**
     * byteOffset is used as the bit position within bleTools.paramBytes[index]; an index outside
     * that array throws.
     */
    public int getBitValue(int index, int byteOffset) {
        return this.extractBit(this.bleTools.paramBytes[index], byteOffset);
    }

    /**
     * Picks the user's active device from the user_message rows for loginId and copies its fields
     * into deviceSession. A row with a non-empty device number and device_selector 1 wins;
     * otherwise the first row with a non-empty device number is used. Returns false and clears
     * deviceBound when no row has a device number. An already bound session returns true at once
     * without touching bindCount or the database.
     */
    public boolean loadDeviceBinding(String loginId) {
        if (this.deviceSession.deviceBound) {
            return true;
        } else {
            this.bindCount = 0;
            ArrayList<HashMap<String, String>> list = DatabaseHelper.getInstance(this).queryList("user_message", "login_id", loginId, "bind_device_number", null);
            LogUtils.debug(TAG, "hashList = " + list.size() + ",loginId = " + loginId);
            String devId = null;
            String firstDevId = null;
            int firstIndex = 0;
            int i = 0;
            // Rows before the selected one, and the selected one itself, add to bindCount; rows
            // after the break are not counted.
            while (i < list.size()) {
                String deviceNumber = list.get(i).get("bind_device_number");
                String selector = list.get(i).get("device_selector");
                LogUtils.debug(TAG, "my_device = " + deviceNumber + ",my_selector = " + selector);
                if (!TextUtils.isEmpty(deviceNumber)) {
                    ++this.bindCount;
                }

                // Remembers the first usable row as the fallback in case no row is marked as
                // selected.
                if (TextUtils.isEmpty(firstDevId) && !TextUtils.isEmpty(deviceNumber)) {
                    firstDevId = deviceNumber;
                    firstIndex = i;
                }

                // A non-numeric device_selector makes Integer.valueOf throw NumberFormatException
                // here.
                if (!TextUtils.isEmpty(deviceNumber) && !TextUtils.isEmpty(selector) && Integer.valueOf(selector) == 1) {
                    // 找到选择的设备
                    this.deviceSession.deviceBound = true;
                    this.deviceSession.deviceNumber = deviceNumber;
                    this.deviceSession.btImei = list.get(i).get("bt_imei");
                    this.deviceSession.btMac = list.get(i).get("bt_mac");
                    this.deviceSession.deviceState = 0;
                    this.deviceSession.deviceNickname = list.get(i).get("device_nike");
                    if (!TextUtils.isEmpty(list.get(i).get("device_type"))) {
                        this.deviceSession.deviceType = Integer.valueOf(list.get(i).get("device_type"));
                    } else {
                        this.deviceSession.deviceType = 0;
                    }

                    this.deviceSession.deviceVersion = list.get(i).get("device_version");
                    String deviceType = list.get(i).get("device_type");
                    if (!TextUtils.isEmpty(deviceType)) {
                        this.deviceSession.deviceType = Integer.valueOf(deviceType);
                    }

                    this.deviceSession.deviceImei = list.get(i).get("device_imei");
                    this.deviceSession.deviceIccid = list.get(i).get("device_iccid");
                    devId = deviceNumber;
                    break;
                }

                ++i;
            }

            // No row was selected, so the first row with a device number becomes the session
            // device, with the same fields copied.
            if (TextUtils.isEmpty(devId) && !TextUtils.isEmpty(firstDevId)) {
                devId = firstDevId;
                this.deviceSession.deviceBound = true;
                this.deviceSession.deviceNumber = firstDevId;
                this.deviceSession.btImei = list.get(firstIndex).get("bt_imei");
                this.deviceSession.btMac = list.get(firstIndex).get("bt_mac");
                this.deviceSession.deviceState = 0;
                this.deviceSession.deviceNickname = list.get(firstIndex).get("device_nike");
                this.deviceSession.deviceVersion = list.get(firstIndex).get("device_version");
                if (!TextUtils.isEmpty(list.get(firstIndex).get("device_type"))) {
                    this.deviceSession.deviceType = Integer.valueOf(list.get(firstIndex).get("device_type"));
                } else {
                    this.deviceSession.deviceType = 0;
                }

                String deviceType = list.get(firstIndex).get("device_type");
                if (!TextUtils.isEmpty(deviceType)) {
                    this.deviceSession.deviceType = Integer.valueOf(deviceType);
                }

                this.deviceSession.deviceImei = list.get(firstIndex).get("device_imei");
                this.deviceSession.deviceIccid = list.get(firstIndex).get("device_iccid");
            }

            if (TextUtils.isEmpty(devId)) {
                this.deviceSession.deviceBound = false;
                return false;
            } else {
                // Persists the device's version so the version-based checks (is4GDevice,
                // getStatusFlag and the others) read the bound device's value.
                if (!TextUtils.isEmpty(this.deviceSession.deviceVersion)) {
                    this.getSpHelper().putString("sp_t_version", this.deviceSession.deviceVersion);
                }

                return this.deviceSession.deviceBound;
            }
        }
    }

    /**
     * Parses the single character at idx of the stored version as a digit. Out-of-range indexes
     * and non-digit characters both give -1, so with the default version getVersionChar(0) reads d
     * and returns -1.
     */
    public int getVersionChar(int idx) {
        String ver = this.spHelper.getString("sp_t_version", "default");

        int result;
        try {
            result = Integer.valueOf("" + ver.charAt(idx));
        } catch (Exception e) {
            LogUtils.i(TAG, "--GetVersionChar---" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * Parses the last three characters of the stored version as a number. A version ending in 107
     * gives 107, and the default, ending in ult, gives -1. Strings shorter than three characters
     * also give -1 through the caught exception.
     */
    public int getVersionSuffix() {
        String ver = this.spHelper.getString("sp_t_version", "default");

        int result;
        try {
            result = Integer.valueOf(ver.substring(ver.length() - 3));
        } catch (Exception e) {
            LogUtils.i(TAG, "--GetVersionChar---" + e.getMessage());
            result = -1;
        }

        return result;
    }

    public int getZeroStatus() {
        return 0;
    }

    /**
     * True only for an exact match with the fixed message string; a null serial throws
     * NullPointerException.
     */
    public boolean isDeviceAbsent(String serial) {
        return serial.equals("设备串号不存在");
    }

    /**
     * True when the stored version begins with one of seven listed model prefixes; the default
     * version gives false.
     */
    public boolean is4GDevice() {
        String ver = this.spHelper.getString("sp_t_version", "default");
        boolean result = false;

        try {
            if (!ver.startsWith("HB-509") && !ver.startsWith("ZH-518") && !ver.startsWith("HB-51B") && !ver.startsWith("ZH-521") && !ver.startsWith("ZH-522") && !ver.startsWith("HB-513") && !ver.startsWith("ZH-52S")) {
                result = false;
            } else {
                result = true;
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "--GetVersionIS4G---" + e.getMessage());
        }

        return result;
    }

    /**
     * False when the stored version begins with any of eight listed prefixes, otherwise true, so
     * the default version counts as supported. The version preference is read again for each
     * prefix test.
     */
    public boolean isSupportedDevice() {
        return !this.getVersionString().startsWith("A1-002") && !this.getVersionString().startsWith("A2-002") && !this.getVersionString().startsWith("A2-005") && !this.getVersionString().startsWith("A5-001") && !this.getVersionString().startsWith("A8-001") && !this.getVersionString().startsWith("HB-513") && !this.getVersionString().startsWith("B2-001") && !this.getVersionString().startsWith("AA-001");
    }

    /**
     * Packs ECU flag bits from bleTools.ecuBytes into a 20-byte 4G parameter buffer and puts the
     * low eight bits of each argument in bytes 5 and 6; every other byte stays zero. The first
     * seven bit moves are the exact reverse of the first seven in updateEcuBytes, so a round trip
     * keeps those flags. For example, ecuBytes[0] bit 2 lands in buffer[1] bit 3, and a
     * paramValue1 of 300 is stored as 44.
     */
    public byte[] buildParamBytes(int paramValue1, int paramValue2) {
        byte[] buffer = new byte[20];
        // Pack the ECU flag bits into the 4G parameter layout
        buffer[1] |= ((this.bleTools.ecuBytes[0] >> 2) & 1) << 3;
        buffer[1] |= ((this.bleTools.ecuBytes[2] >> 0) & 1) << 2;
        buffer[1] |= ((this.bleTools.ecuBytes[0] >> 7) & 1) << 1;
        buffer[1] |= ((this.bleTools.ecuBytes[0] >> 4) & 1) << 5;
        buffer[1] |= ((this.bleTools.ecuBytes[0] >> 6) & 1) << 6;
        buffer[1] |= ((this.bleTools.ecuBytes[0] >> 5) & 1) << 7;
        buffer[3] |= ((this.bleTools.ecuBytes[0] >> 3) & 1) << 5;
        // Copies the low four bits of ecuBytes[1] into bits 1 to 4 of buffer[4].
        buffer[4] |= (this.bleTools.ecuBytes[1] & 15) << 1;
        buffer[4] |= ((this.bleTools.ecuBytes[2] >> 1) & 1) << 5;
        buffer[5] = (byte) paramValue1;
        buffer[6] = (byte) paramValue2;
        LogUtils.debug("xhd", "settine4GParam bcd byte[]:" + ByteUtils.toHexString(buffer));
        return buffer;
    }

    /**
     * Opens a resource in an outside image viewer. When no installed app handles image
     * ACTION_VIEW, it shows a short toast instead of starting an activity.
     */
    public void openImageResource(Context context, int resId) {
        Uri uri = this.getResourceUri(context, resId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "没有可以打开此图片的应用,请截图保存", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts an asynchronous reverse geocode of the point with a 500 search radius and GPS
     * coordinates. The address arrives later through the listener, and without a listener the
     * result is dropped. The return value is always the four-letter text null, never the address,
     * and errors while building the search are only logged.
     */
    public String queryLocation(Context context, double lat, double lon, GeocodeSearch.OnGeocodeSearchListener listener) {
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lon), 500.0F, "gps");
        try {
            GeocodeSearch search = new GeocodeSearch(context);
            if (listener != null) {
                search.setOnGeocodeSearchListener(listener);
            }
            search.getFromLocationAsyn(query);
        } catch (Exception e) {
            LogUtils.i("xhd", "--qureyLocation-erorr---" + e.getMessage());
        }
        return "null";
    }

    /**
     * Refreshes cached device fields from the Bluetooth parameter bytes. deviceType comes from bit
     * 0 of paramBytes[10], and ecuType from bit 4 of paramBytes[11] only while ecuType is still 0,
     * so once it reads 1 it stays 1. Always returns 0.
     */
    public int syncDeviceType() {
        deviceType = this.getBitValue(10, 0);
        if (ecuType == 0) {
            ecuType = this.getBitValue(11, 4);
        }

        // The per-device ecuType is stored in preferences keyed by the device number itself;
        // numbers shorter than ten characters are treated as having nothing stored.
        int storedEcuType;
        if (!TextUtils.isEmpty(this.deviceSession.deviceNumber) && this.deviceSession.deviceNumber.length() >= 10) {
            storedEcuType = this.getSpHelper().getInt(this.deviceSession.deviceNumber, 0);
        } else {
            storedEcuType = 0;
        }

        // A stored 1 is overwritten with the current ecuType when that is not 1, and a stored 0
        // becomes 1 when ecuType is 1. Every other combination leaves the preference alone.
        if (ecuType != 1) {
            if (storedEcuType == 1) {
                this.getSpHelper().putInt(this.deviceSession.deviceNumber, ecuType);
            }
        } else if (storedEcuType == 0) {
            this.getSpHelper().putInt(this.deviceSession.deviceNumber, ecuType);
        }

        // Byte 0 of the parameters carries the device type. When it differs from the session, the
        // session is updated and, for a bound device, the type is saved into the user's database
        // row.
        if ((this.bleTools.paramBytes[0] & 255) != this.deviceSession.deviceType) {
            this.deviceSession.deviceType = this.bleTools.paramBytes[0] & 255;
            if (this.deviceSession.deviceBound) {
                DeviceSession session = this.deviceSession;
                DatabaseHelper.getInstance(this).saveUserMessage(session.userName, session.loginId, null, null, null, null, false, 0, session.deviceNumber, 10000, null, null, null, String.valueOf(session.deviceType), null, null);
            }
        }

        return 0;
    }

    /**
     * Does nothing without the RECORD_AUDIO permission. Otherwise it creates the recorder if
     * needed and starts it only when stopped, so a second call while recording has no effect.
     */
    public void startAudioRecord() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            this.createAudioRecord();
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                audioRecord.startRecording();
            }

        }
    }

    /**
     * Releasing frees the native recorder, so the field is nulled to make the next
     * startAudioRecord build a fresh one.
     */
    public void stopAudioRecord() {
        if (this.audioRecord != null) {
            if (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                this.audioRecord.stop();
            }

            this.audioRecord.release();
            this.audioRecord = null;
        }
    }

    /**
     * Opens socket 0 to the platform only when link 0 is absent, null or in link state 0, so a
     * call while the link is up does nothing. The host comes from TCP_HOST_KEY with a built-in
     * fallback, and the port is 5051. Nothing happens when LinkService.ipInfoMap is null.
     */
    public void connectTcp() {
        ConcurrentHashMap<Integer, IpInfo> ipInfoMap = LinkService.ipInfoMap;
        if (ipInfoMap != null && (!ipInfoMap.containsKey(0) || LinkService.ipInfoMap.get(0) == null || LinkService.ipInfoMap.get(0).linkState == 0)) {
            LinkService.deviceNumber = this.deviceSession.deviceNumber;
            LinkService.linkClient.setTcpParams(0, this.spHelper.getString(TCP_HOST_KEY, "203.0.113.10"), 5051, "", 0);
            LinkService.linkClient.createSocket(0);
        }

    }

    /**
     * Closes socket 0 only while link 0 reports state 1; any other state, or a missing map or
     * entry, leaves it alone.
     */
    public void disconnectTcp() {
        ConcurrentHashMap<Integer, IpInfo> ipInfoMap = LinkService.ipInfoMap;
        if (ipInfoMap != null && ipInfoMap.containsKey(0) && LinkService.ipInfoMap.get(0) != null && LinkService.ipInfoMap.get(0).linkState == 1) {
            LinkService.linkClient.closeSocket(0);
        }

    }

    /**
     * Returns true and shows the bitmap when BitmapLoader produced one; on null the view keeps its
     * current image and the result is false.
     */
    public boolean loadImageInto(String url, ImageView view, Context context) {
        Bitmap bitmap = BitmapLoader.loadBitmap(url, context);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return true;
        }
        return false;
    }

    public boolean isLegacyMode() {
        return false;
    }

    /**
     * Merges flag bits from a hex string of 4G data into bleTools.ecuBytes, the opposite direction
     * of buildParamBytes. Strings under ten characters are ignored, and nothing is merged when
     * ecuBytesFromBt is 1. Bits are only ORed in, so a flag already set in ecuBytes stays set even
     * when the 4G data has it clear.
     */
    public void updateEcuBytes(String bcdData) {
        if (!TextUtils.isEmpty(bcdData) && bcdData.length() >= 10) {
            byte[] bytes = HexUtils.hexStringToBytes(bcdData);
            LogUtils.debug("xhd", "syn4g_ecubyte_date kuozhanDataBCD:" + bcdData + ",strBcdbyte :" + ByteUtils.toHexString(bytes) + " ;hb_ecubyte_date_bt = " + this.bleTools.ecuBytesFromBt);
            if (this.bleTools.ecuBytesFromBt != 1) {
                // Merge the flag bits of the 4G data into the ECU bytes
                this.bleTools.ecuBytes[0] |= (bytes[1] >> 3 & 1) << 2;
                this.bleTools.ecuBytes[2] |= (bytes[1] >> 2 & 1) << 0;
                this.bleTools.ecuBytes[0] |= (bytes[1] >> 1 & 1) << 7;
                this.bleTools.ecuBytes[0] |= (bytes[1] >> 5 & 1) << 4;
                this.bleTools.ecuBytes[0] |= (bytes[1] >> 6 & 1) << 6;
                this.bleTools.ecuBytes[0] |= (bytes[1] >> 7 & 1) << 5;
                this.bleTools.ecuBytes[0] |= (bytes[3] >> 5 & 1) << 3;
                // Takes bits 1 to 3 of bytes[4] into bits 0 to 2 of ecuBytes[1].
                this.bleTools.ecuBytes[1] |= bytes[4] >> 1 & 7;
                // Takes bits 5 to 7 of bytes[4] into bits 1 to 3 of ecuBytes[2]; the mask of 7
                // also drops the sign bits that shifting a negative byte brings in.
                this.bleTools.ecuBytes[2] |= (bytes[4] >> 5 & 7) << 1;
                LogUtils.debug("xhd", "syn4g_ecubyte_date ecu byte[]:" + ByteUtils.toHexString(this.bleTools.ecuBytes));
            }

        }
    }

    /**
     * Returns 0 unless getDeviceMode gives 1. In mode 1, a stored version longer than ten
     * characters with 1 at index 8 gives 0. Any other character there, or a shorter version such
     * as the default, gives 1. Calling getDeviceMode here can also update the session and
     * database.
     */
    public int getStatusFlag() {
        int deviceMode = this.getDeviceMode();
        int flag;
        if (deviceMode != 1) {
            flag = 0;
        } else {
            String ver = this.spHelper.getString("sp_t_version", "default");
            if (!TextUtils.isEmpty(ver) && ver.length() > 10) {
                if (ver.charAt(8) == '1') {
                    flag = 0;
                } else {
                    flag = 1;
                }
            } else {
                flag = 1;
            }
        }

        return flag;
    }

    /**
     * An 8-character Bluetooth name becomes "EM-BT2-" plus its first four characters, so
     * "ABCD1234" gives "EM-BT2-ABCD". Names of 11 characters or more keep characters 6 to
     * length - 5. Without a connected device, or with a name of another length, the part of the
     * device number after index 8 is used.
     */
    @SuppressLint("MissingPermission")
    public String getDeviceName() {
        String result;
        if (this.bleTools.connectedDevice != null && this.bleTools.connectedDevice.getName() != null && !TextUtils.isEmpty(this.bleTools.connectedDevice.getName()) && (this.bleTools.connectedDevice.getName().length() == 8 || this.bleTools.connectedDevice.getName().length() >= 11)) {
            if (this.bleTools.connectedDevice.getName().length() == 8) {
                result = "EM-BT2-" + this.bleTools.connectedDevice.getName().substring(0, 4);
            } else {
                result = "EM-BT2" + this.bleTools.connectedDevice.getName().substring(6, this.bleTools.connectedDevice.getName().length() - 5);
            }
        } else if (!TextUtils.isEmpty(this.deviceSession.deviceNumber)) {
            // substring(8) expects a device number of at least eight characters; shorter numbers
            // throw StringIndexOutOfBoundsException.
            result = "EM-BT2-" + this.deviceSession.deviceNumber.substring(8);
        } else {
            result = "EM-BT";
        }

        return result;
    }

    /**
     * Keeps a connected device's name when it is exactly eight characters. Otherwise it falls back
     * to the device number from index 8 plus -ble, or xxxx-ble when there is no device number.
     */
    @SuppressLint("MissingPermission")
    public String getBleName() {
        String result;
        if (this.bleTools.connectedDevice != null && this.bleTools.connectedDevice.getName() != null && !TextUtils.isEmpty(this.bleTools.connectedDevice.getName())) {
            if (this.bleTools.connectedDevice.getName().length() == 8) {
                result = this.bleTools.connectedDevice.getName();
            } else if (!TextUtils.isEmpty(this.deviceSession.deviceNumber)) {
                result = this.deviceSession.deviceNumber.substring(8) + "-ble";
            } else {
                result = "xxxx-ble";
            }
        } else if (!TextUtils.isEmpty(this.deviceSession.deviceNumber)) {
            result = this.deviceSession.deviceNumber.substring(8) + "-ble";
        } else {
            result = "xxxx-ble";
        }

        return result;
    }

    /**
     * True when the stored version has at least eleven characters, tested by reading index 10; the
     * default gives false.
     */
    public boolean isVersionLongEnough() {
        String ver = this.spHelper.getString("sp_t_version", "default");

        try {
            ver.charAt(10);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * True only when character 10 of the stored version is 2; shorter versions return false from
     * the caught exception.
     */
    public boolean isVariantTwo() {
        String ver = this.spHelper.getString("sp_t_version", "default");

        try {
            if (ver.charAt(10) == '2') {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * On Android 12 and later, having all three Bluetooth runtime permissions is enough.
     * Otherwise, including on Android 12 and later when any of them is missing, both fine and
     * coarse location must be granted.
     */
    public boolean checkPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_ADVERTISE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android versions before 12 have no runtime Bluetooth permissions, so they always pass.
     */
    public boolean hasBluetoothPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_ADVERTISE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    public SpHelper getSpHelper() {
        return this.spHelper;
    }

    /**
     * Classifies the device as mode 0, 1 or 2, checking in order. A bound device number starting
     * with FCE4 gives 1. A connected device with ready data uses its live type byte. A bound but
     * disconnected device uses the type stored in the database. All other cases, and unlisted live
     * types, fall to the final is4GDevice test. Wherever is4GDevice is tested, true gives 1. As a
     * side effect it updates deviceSession.deviceType and may write the database.
     */
    public int getDeviceMode() {
        int deviceType = this.bleTools.paramBytes[0] & 255;
        if (this.deviceSession.deviceBound && !TextUtils.isEmpty(this.deviceSession.deviceNumber) && this.deviceSession.deviceNumber.startsWith("FCE4")) {
            return 1;
        } else if (this.bleTools.isConnected() && this.bleTools.dataReady) {
            // When the live type differs from the session, the session adopts it, and the user's
            // row is written when its stored value is empty or different, so the offline branch
            // below later reads the same type.
            if (this.deviceSession.deviceBound && this.deviceSession.deviceType != deviceType) {
                this.deviceSession.deviceType = deviceType;
                String storedDeviceType = (String)this.dbHelper.queryValue("user_message", "login_id", this.deviceSession.loginId, "device_type", this.deviceSession.deviceNumber);
                if (TextUtils.isEmpty(storedDeviceType) || !TextUtils.isEmpty(storedDeviceType) && Integer.valueOf(storedDeviceType) != this.deviceSession.deviceType) {
                    DeviceSession session = this.deviceSession;
                    DatabaseHelper.getInstance(this).saveUserMessage(session.userName, session.loginId, null, null, null, null, false, 0, session.deviceNumber, 10000, null, null, null, String.valueOf(session.deviceType), null, null);
                }
            }

            if (deviceType == 0 || deviceType == 1) {
                return this.is4GDevice() ? 1 : 0;
            }

            // For example, a live type of 10 on a device whose version has none of the 4G prefixes
            // gives 2; with a 4G prefix it gives 1.
            if (deviceType == 10) {
                return this.is4GDevice() ? 1 : 2;
            }

            if (deviceType == 20) {
                return 1;
            }
        } else if (this.deviceSession.deviceBound) {
            // Queries the database only when the session type has changed since the last offline
            // read. An empty stored value leaves both the session type and cachedType unchanged,
            // so the query repeats on the next call.
            if (this.cachedType != this.deviceSession.deviceType) {
                String savedType = (String)this.dbHelper.queryValue("user_message", "login_id", this.deviceSession.loginId, "device_type", this.deviceSession.deviceNumber);
                if (!TextUtils.isEmpty(savedType)) {
                    this.deviceSession.deviceType = Integer.valueOf(savedType);
                    this.cachedType = this.deviceSession.deviceType;
                }
            }

            if (this.deviceSession.deviceType == 20) {
                return 1;
            }
        }

        return this.is4GDevice() ? 1 : 0;
    }

    /**
     * True for a non-4G device in mode 0 or 2; getDeviceMode runs up to twice here, each time with
     * its session and database side effects.
     */
    public boolean isStandardMode() {
        boolean standardMode = this.getDeviceMode() == 0 || this.getDeviceMode() == 2;
        return !this.is4GDevice() && standardMode;
    }

    /**
     * Restores a saved login into deviceSession and starts a token refresh, returning true when a
     * saved login row exists. An empty login_id gives false before any other field is copied. A
     * missing time value throws NullPointerException from requireNonNull, and a non-numeric one
     * throws NumberFormatException. An already logged-in session returns true without reading the
     * database.
     */
    public boolean loadLoginState() {
        if (this.deviceSession.loggedIn) {
            return true;
        } else {
            HashMap<String, String> map = this.dbHelper.getLoginInfo();
            if (map != null) {
                this.deviceSession.loginId = map.get("login_id");
                if (TextUtils.isEmpty(this.deviceSession.loginId)) {
                    return false;
                }

                this.deviceSession.token = map.get("token");
                this.deviceSession.userName = map.get("user_name");
                this.deviceSession.userPassword = map.get("user_password");
                this.deviceSession.loginTime = Long.parseLong(Objects.requireNonNull(map.get("time")));
                this.deviceSession.loggedIn = true;
                HttpLink.getInstance(this).refreshToken(this.deviceSession.token, 0);
            }

            return map != null;
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getLoginId() {
        return this.deviceSession.loginId;
    }

    /**
     * spHelper is created before the last two lines, which copy sp_beterry_type (default 0) and
     * sp_jingyingshefang_switch (default 1) into the Bluetooth tools.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogConfig.init(this);
        this.spHelper = new SpHelper(this);
        this.bleTools = BleCTools.getInstance(this);
        this.dbHelper = DatabaseHelper.getInstance(this);
        this.deviceSession = new DeviceSession();
        this.stateInfo = new StateInfo();
        this.userStore = new UserStore();
        this.bleTools.batteryType = this.spHelper.getInt("sp_beterry_type", 0);
        this.bleTools.silentArmSwitch = this.spHelper.getInt("sp_jingyingshefang_switch", 1);
    }

    /**
     * Returns the bit at bitIndex of value as 0 or 1 for positions 0 to 30. extractBit(10, 1)
     * gives 1 because 10 is 1010 in binary, and extractBit(10, 2) gives 0. A sign-extended
     * negative byte still yields its own bit 7 as 1.
     */
    public int extractBit(int value, int bitIndex) {
        int mask = 1 << bitIndex;
        int masked = value & mask;
        return masked >> bitIndex;
    }

    /**
     * True when the name equals the fixed control-box name ignoring case, or when the type is
     * HB521 or HB522 ignoring case; the type check can only turn the result on, never off.
     */
    public boolean isControlBox(String deviceName, String deviceType) {
        boolean result = !TextUtils.isEmpty(deviceName) && deviceName.equalsIgnoreCase("中控盒子");
        if (!TextUtils.isEmpty(deviceType) && (deviceType.equalsIgnoreCase("HB521") || deviceType.equalsIgnoreCase("HB522"))) {
            result = true;
        }

        return result;
    }

    /**
     * Deletes the FTP local folder that sits under the parent of the external cache directory,
     * then resets the preferences sp_update_app_logo and sp_json_type to default.
     */
    public void clearCache() {
        String path = this.getExternalCacheDir().getParent() + "/" + FTPContants.localDir + "/";
        deleteRecursive(new File(path));
        this.spHelper.putString("sp_update_app_logo", "default");
        this.spHelper.putString("sp_json_type", "default");
    }

    /**
     * Pins the font scale at 1.0 so the system font-size setting does not resize the app's text;
     * the configuration is only rewritten when the scale differs.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1.0F) {
            configuration.fontScale = 1.0F;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return resources;
    }

    public BleCTools getBleTools() {
        return this.bleTools;
    }
}
