/*
 * Robolectric tests for the app's dialogs and video view, each run against a plain Activity that
 * is built fresh before every test. The picker tests fill a CustomSetingDialog with rows, either
 * given explicitly or drawn from app state. They click rows through the list adapter, record each
 * callback as a "main sub content" string in picks, and check which single row is marked. The
 * rename tests drive DeviceInfoDialog against a BackendServer and the local database, using app,
 * db and saveDevice from AppTestBase. The last test checks how the video view measures itself.
 */
package com.jaltato.zhlexing.views;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jaltato.zhlexing.AppTestBase;
import com.jaltato.zhlexing.R;
import com.jaltato.zhlexing.StandInDevice;
import com.jaltato.zhlexing.http.HttpLink;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import backend.BackendServer;

public class ViewsTest extends AppTestBase {
    private Activity activity;
    /**
     * JUnit makes a new instance for each test, so this starts empty every time; all dialogs in
     * one test share it.
     */
    private final ArrayList<String> picks = new ArrayList<>();

    @Before
    public void openActivity() {
        // setup() brings the activity to a resumed, visible state so that dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private CustomSetingDialog picker(boolean closeAfterSelect) {
        CustomSetingDialog dialog = new CustomSetingDialog(activity, closeAfterSelect);
        // Enum names and the label are joined with spaces, e.g. CAR_TCS, ItemSub_ID_ON and "开启"
        // give "CAR_TCS ItemSub_ID_ON 开启".
        dialog.setClickListener((mainId, subId, content) -> picks.add(mainId + " " + subId + " " + content));
        return dialog;
    }

    private static ListView list(CustomSetingDialog dialog) {
        return dialog.findViewById(R.id.dialog_listView);
    }

    private static void pick(CustomSetingDialog dialog, int position) {
        ListView list = list(dialog);
        // performItemClick needs a row view, so one is built through getView with no recycled
        // view; the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Returns the index of the only row whose selected is 1, or -1 when none is. The assertion
     * fails as soon as a second marked row turns up, e.g. selected values {0,1,1} fail at index 2.
     */
    private static int marked(CustomSetingDialog dialog) {
        int found = -1;
        for (int i = 0; i < list(dialog).getAdapter().getCount(); i++) {
            if (((CustomSetingDialog.SettingItem) list(dialog).getAdapter().getItem(i)).selected == 1) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    @Test
    public void pickerWithGivenOptionsMarksThePickTellsAndCloses() {
        CustomSetingDialog dialog = picker(false);
        // The last array marks rows: {1, 0} marks row 0, as the check below shows.
        dialog.setOptions(CustomSetingDialog.ItemMain_ID.CAR_TCS, new String[]{"关闭", "开启"},
                new ArrayList<>(Arrays.asList(CustomSetingDialog.ItemSub_ID.ItemSub_ID_1, CustomSetingDialog.ItemSub_ID.ItemSub_ID_ON)),
                new int[]{1, 0});
        assertTrue(dialog.isShowing());
        assertEquals(2, list(dialog).getAdapter().getCount());
        assertEquals(0, marked(dialog));
        // Picking row 1 reports exactly once, moves the mark to row 1, and with closeAfterSelect
        // false the dialog closes.
        pick(dialog, 1);
        assertEquals(Arrays.asList("CAR_TCS ItemSub_ID_ON 开启"), picks);
        assertEquals(1, marked(dialog));
        assertFalse(dialog.isShowing());

        CustomSetingDialog cancelled = picker(false);
        cancelled.setOptions(CustomSetingDialog.ItemMain_ID.CAR_TCS, new String[]{"关闭"},
                new ArrayList<>(Arrays.asList(CustomSetingDialog.ItemSub_ID.ItemSub_ID_1)), new int[]{0});
        // The cancel view closes the dialog without a pick being asserted.
        cancelled.findViewById(R.id.dialog_text_quxiao).performClick();
        assertFalse(cancelled.isShowing());
    }

    @Test
    public void pickerBuiltFromAppStateMarksTheCurrentOption() {
        // With null arrays the rows come from app state: startVoice 1 yields three rows with row 1
        // marked, and only that row's icon is shown.
        app.startVoice = 1;
        CustomSetingDialog dialog = picker(false);
        dialog.setOptions(CustomSetingDialog.ItemMain_ID.CAR_STARVOICE, null, null, null);
        assertEquals(3, list(dialog).getAdapter().getCount());
        assertEquals(1, marked(dialog));
        View row = list(dialog).getAdapter().getView(1, null, list(dialog));
        assertEquals(View.VISIBLE, row.findViewById(R.id.setdialog_imageView_icon).getVisibility());

        // The same dialog is refilled by each setOptions call. A deviceState[1] of 0x23 marks row
        // 1 for the speech mode.
        app.getBleTools().deviceState[1] = 0x23;
        dialog.setOptions(CustomSetingDialog.ItemMain_ID.CAR_START_SPEECHMODE, null, null, null);
        assertEquals(1, marked(dialog));
        // A vibration level of 0 marks row 1, not row 0.
        app.vibrationLevel = 0;
        dialog.setOptions(CustomSetingDialog.ItemMain_ID.ZHENGD_DONG, null, null, null);
        assertEquals(1, marked(dialog));
    }

    @Test
    public void pickerThatClosesAfterSelectStaysOpenWhileDisconnected() {
        // No device is connected in this test, so after a pick the dialog stays open even though
        // closeAfterSelect is true; the pick is still reported once.
        CustomSetingDialog dialog = picker(true);
        app.sensingDistance = 2;
        dialog.setOptions(CustomSetingDialog.ItemMain_ID.GANYING_JULI, null, null, null);
        pick(dialog, 2);
        assertEquals(1, picks.size());
        assertEquals(2, marked(dialog));
        assertTrue(dialog.isShowing());
    }

    /**
     * Shows the dialog, types the name and presses confirm; it returns the dialog so the caller
     * can check whether it is still showing.
     */
    private DeviceInfoDialog rename(String name) {
        DeviceInfoDialog dialog = new DeviceInfoDialog(activity);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.edi_dialog_msg)).setText(name);
        dialog.findViewById(R.id.dialog_confirm_btn).performClick();
        return dialog;
    }

    private String storedName(String login, String number) {
        return (String) db.queryValue("user_message", "login_id", login, "device_nike", number);
    }

    @Test
    public void renameGoesToTheServerInMode1AndStaysLocalOtherwise() throws Exception {
        // The server accepts only the token "t1".
        BackendServer server = new BackendServer("t1");
        try {
            // The app is pointed at the server before the binding is loaded.
            app.getSpHelper().putString(HttpLink.SERVER_URL_KEY, server.url());
            saveDevice("L1", "FCE4000000001", 1, "AA:AA:AA:AA:AA:AA", "0", null);
            app.loadDeviceBinding("L1");
            assertEquals(1, app.getDeviceMode());

            // An empty name keeps the dialog open and shows a toast.
            assertTrue(rename("").isShowing());
            assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());

            // The server answers "stale" with "token invalid". The loading view is visible while
            // the request runs and hidden once the refusal arrives, and the dialog stays open.
            app.deviceSession.token = "stale";
            DeviceInfoDialog refused = rename("Blue");
            assertEquals(View.VISIBLE, refused.findViewById(R.id.dialog_loding).getVisibility());
            // await pumps the main looper so that the answer posted back from the request can be
            // handled.
            StandInDevice.await(() -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(refused.isShowing());
            assertEquals(View.GONE, refused.findViewById(R.id.dialog_loding).getVisibility());

            // With an accepted token, the name reaches the server, the session and the database,
            // and the dialog closes.
            app.deviceSession.token = "t1";
            DeviceInfoDialog renamed = rename("Blue");
            StandInDevice.await(() -> !renamed.isShowing());
            assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
            assertEquals("Blue", server.deviceName("FCE4000000001"));
            assertEquals("Blue", app.deviceSession.deviceNickname);
            assertEquals("Blue", storedName("L1", "FCE4000000001"));
        } finally {
            // Stopped in finally so the server shuts down even when an assertion fails.
            server.stop();
        }

        saveDevice("L2", "DEV-B", 1, "BB:BB:BB:BB:BB:BB", "0", null);
        // A fresh session, so that nothing from L1 carries over into the L2 binding.
        app.deviceSession = new com.jaltato.zhlexing.common.DeviceSession();
        app.loadDeviceBinding("L2");
        // With the server stopped, this rename still closes the dialog and stores the name in both
        // the session and the database.
        assertFalse(rename("Red").isShowing());
        assertEquals("Red", app.deviceSession.deviceNickname);
        assertEquals("Red", storedName("L2", "DEV-B"));
    }

    @Test
    public void videoViewFillsTheSizeItsParentOffers() {
        CustomVideoView video = new CustomVideoView(activity);
        // The video size is set by reflection, since no video is loaded; 100×100 is square.
        ReflectionHelpers.setField(video, "mVideoWidth", 100);
        ReflectionHelpers.setField(video, "mVideoHeight", 100);
        // Given exact specs of 320×180, a square video still measures 320×180, so the view takes
        // the offered size rather than keeping the video's 1:1 shape.
        video.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        assertEquals(320, video.getMeasuredWidth());
        assertEquals(180, video.getMeasuredHeight());
    }
}
