/*
 * Exercises PhoneApplication paths that reach outside memory: an HTTP BackendServer for login
 * restore, a loopback ServerSocket for the TCP link, files in cache folders, image viewers, audio
 * recording and the AMap reverse geocoder. Each test sets up its outside end itself and closes it
 * in finally or try-with-resources. Where the result comes later, the test waits with
 * StandInDevice.await.
 */
package com.jaltato.zhlexing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.widget.ImageView;

import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.jaltato.unistepnet.main.LinkService;
import com.jaltato.zhlexing.ftp.FTPContants;
import com.jaltato.zhlexing.http.HttpLink;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

public class PhoneApplicationIoTest extends AppTestBase {

    @Test
    public void loginRestoreTradesTheTokenForANewOne() throws Exception {
        BackendServer server = new BackendServer("t0");
        try {
            app.getSpHelper().putString(HttpLink.SERVER_URL_KEY, server.url());
            // The config is null because only the login binding with token t0 matters here.
            new StandInDevice(null).bindTo(app, "t0");
            assertTrue(app.loadLoginState());
            // Success shows as the token no longer being t0; the new token must also be the one
            // saved in the database login row.
            StandInDevice.await(() -> !"t0".equals(app.deviceSession.token));
            assertNotNull(app.deviceSession.token);
            assertEquals(app.deviceSession.token, db.getLoginInfo().get("token"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void tcpLinkOpensOnceAndCloses() throws Exception {
        // Only the host is configured, so a successful accept here shows that connectTcp dials
        // port 5051.
        try (ServerSocket listener = new ServerSocket(5051, 5, InetAddress.getLoopbackAddress())) {
            // Five seconds keeps a missing connect from hanging the test.
            listener.setSoTimeout(5000);
            app.getSpHelper().putString(PhoneApplication.TCP_HOST_KEY, "127.0.0.1");
            app.deviceSession.deviceNumber = "FCE1000012345";
            app.connectTcp();
            Socket accepted = listener.accept();
            assertEquals(1, LinkService.ipInfoMap.get(0).linkState);
            assertEquals("FCE1000012345", LinkService.deviceNumber);

            // A second connectTcp while linked must not dial again; an accept that times out after
            // 300 ms proves no second socket came.
            app.connectTcp();
            listener.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, listener::accept);

            app.disconnectTcp();
            accepted.setSoTimeout(5000);
            // A read of -1 means the app closed its end, and linkState returns to 0.
            assertEquals(-1, accepted.getInputStream().read());
            assertEquals(0, LinkService.ipInfoMap.get(0).linkState);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageFileIsLoadedIntoTheView() throws Exception {
        File file = new File(app.getCacheDir(), "seven-by-five.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(app);
        assertTrue(app.loadImageInto(file.getPath(), view, app));
        assertEquals(7, view.getDrawable().getIntrinsicWidth());
        assertEquals(5, view.getDrawable().getIntrinsicHeight());
        // A missing file makes loadImageInto return false.
        assertFalse(app.loadImageInto(new File(app.getCacheDir(), "none.png").getPath(), new ImageView(app), app));
    }

    @Test
    public void imageResourceOpensAViewerOrTellsThereIsNone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        app.openImageResource(activity, R.drawable.add);
        // With no activity able to view the image, a toast is shown and nothing is started.
        assertEquals("没有可以打开此图片的应用,请截图保存", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("android.resource");
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        app.openImageResource(activity, R.drawable.add);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Once a viewer is registered, an ACTION_VIEW intent is started with the resource URI
        // built from package, type and name.
        assertEquals("android.resource://com.jaltato.zhlexing/drawable/add", started.getData().toString());
    }

    @Test
    public void clearCacheRemovesTheDownloadFolderAndResetsPreferences() throws Exception {
        // The download folder sits in the parent of the external cache folder, named by
        // FTPContants.localDir. clearCache must delete it with its nested files, keep the cache
        // folder, and reset both preference keys to default.
        File folder = new File(app.getExternalCacheDir().getParent(), FTPContants.localDir);
        assertTrue(new File(folder, "logos").mkdirs());
        assertTrue(new File(folder, "logos/a.png").createNewFile());
        app.getSpHelper().putString("sp_update_app_logo", "logo-3");
        app.getSpHelper().putString("sp_json_type", "json-2");
        app.clearCache();
        assertFalse(folder.exists());
        assertTrue(app.getExternalCacheDir().exists());
        assertEquals("default", app.getSpHelper().getString("sp_update_app_logo", null));
        assertEquals("default", app.getSpHelper().getString("sp_json_type", null));
    }

    @Test
    public void audioRecordsOnlyWithThePermission() {
        // Without RECORD_AUDIO no recorder is created; the field is read by reflection.
        app.startAudioRecord();
        assertNull(ReflectionHelpers.getField(app, "audioRecord"));
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        app.startAudioRecord();
        AudioRecord recorder = ReflectionHelpers.getField(app, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
        // stopAudioRecord stops the same recorder object and sets the field back to null.
        app.stopAudioRecord();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
        assertNull(ReflectionHelpers.getField(app, "audioRecord"));
    }

    @Test
    public void reverseGeocodeReachesTheListener() throws Exception {
        // The privacy show and agree flags are set first, as the AMap search SDK requires before a
        // search is used.
        ServiceSettings.updatePrivacyShow(app, true, true);
        ServiceSettings.updatePrivacyAgree(app, true);
        AtomicInteger code = new AtomicInteger(-1);
        String answer = app.queryLocation(app, 30.27, 120.15, new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                code.set(rCode);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
            }
        });
        // The method returns the text null at once; the search result arrives only through the
        // listener.
        assertEquals("null", answer);
        StandInDevice.await(() -> code.get() != -1);
        // The code only has to differ from 1000; the await above is what proves the listener was
        // reached.
        assertNotEquals(1000, code.get());
    }
}
