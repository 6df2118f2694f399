/*
 * Drives BtSetActivity through Robolectric against a StandInDevice bound before each test,
 * checking what the screen shows and which command arrays reach the device. launch builds the
 * activity with a show_mode extra and stores it in screen; view, text and click all act on that
 * screen. dialog returns only the newest CustomDialog, so tests dismiss or confirm dialogs in
 * order. params pushes a 21-byte frame that changes one parameter byte.
 */
package com.jaltato.zhlexing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltato.zhlexing.activitys.BtSetActivity;
import com.jaltato.zhlexing.views.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BtSetActivityTest extends AppTestBase {
    /**
     * Toast text the screen is expected to show when the device has no config block.
     */
    private static final String UNSUPPORTED = "当前版本不支持，请更新到最新版本";
    private StandInDevice device;
    private BtSetActivity screen;

    @Before
    public void bindDevice() {
        // sampleConfig gives the values the first test reads back on screen: 54.6 V full, 42.0 V
        // under and ratio 1:1.5, with the limit switch on.
        device = new StandInDevice(StandInDevice.sampleConfig());
        device.bindTo(app, "t0");
    }

    private ActivityController<BtSetActivity> launch(int showMode) {
        Intent intent = new Intent(app, BtSetActivity.class).putExtra("show_mode", showMode);
        // setup runs create, start, resume and visible, so the screen is interactive and any
        // dialog opened at start is already showing.
        ActivityController<BtSetActivity> controller = Robolectric.buildActivity(BtSetActivity.class, intent).setup();
        screen = controller.get();
        return controller;
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    private CustomDialog dialog() {
        // The cast fails if the newest dialog is of another class, so callers must open a
        // CustomDialog first.
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The text is typed before the click because the confirm handler calls the listener before
     * dismissing, and the listener reads this text.
     */
    private void confirm(String input) {
        ((EditText) dialog().findViewById(R.id.edi_dialog_msg)).setText(input);
        dialog().findViewById(R.id.dialog_confirm_btn).performClick();
    }

    /**
     * Byte 0 is 0x01 and parameter index goes to byte index plus 1. For example, params(11, 0x08)
     * sets frame[12] to 0x08 and leaves the rest zero.
     */
    private void params(int index, int value) {
        byte[] frame = new byte[21];
        frame[0] = 0x01;
        frame[index + 1] = (byte) value;
        device.report(frame);
    }

    @Test
    public void opensLinkedWithTheConfigShownAndTheNotice() {
        // Set before launch, so the label is filled from type 4 when the screen is created.
        app.getBleTools().batteryType = 4;
        launch(1);
        assertTrue(app.getBleTools().isConnected());
        assertEquals("锂电池60V", text(R.id.txt_power_beterry));
        assertEquals(View.VISIBLE, view(R.id.rel_militer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.power_config).getVisibility());
        assertTrue(((Switch) view(R.id.limit_speech)).isChecked());
        assertEquals("54.6", text(R.id.edi_voltage_ele_full));
        assertEquals("42.0", text(R.id.edi_voltage_ele_under));
        assertEquals("1:1.5", text(R.id.txt_mili));
        // Under show_mode 1 a notice dialog opens with the screen, which is why later tests
        // dismiss it first.
        assertTrue(dialog().isShowing());
        assertEquals("高级设置模式请谨慎操作，如设置不成功，请更新到最新版本",
                ((TextView) dialog().findViewById(R.id.dialog_content)).getText().toString());
    }

    @Test
    public void rowsHideByShowModeAndDeviceBitsAndTheLimitComesFromTheLastBlock() {
        // The stored config has a nonzero low nibble in byte 13, which would mean on, yet the
        // switch ends unchecked. Its state therefore follows the params frame sent after
        // readConfig, the last block received.
        device.config.getValue()[13] = 0x02;
        device.connect(app);
        app.getBleTools().readConfig();
        params(13, 0x10);
        // show_mode 0 with these bits hides all six rows checked below.
        launch(0);
        for (int id : new int[]{R.id.rel_militer, R.id.power_config, R.id.refresh_speech, R.id.refresh_speech_hini,
                R.id.lin_speech, R.id.lin_power_beterry}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertFalse(((Switch) view(R.id.limit_speech)).isChecked());
    }

    @Test
    public void batteryPickSavesTheTypeAndSendsCommand12OnlyWhenBit3IsSet() {
        launch(1);
        // Bit 3 (0x08) of parameter 11 is what makes a battery pick also send command 12.
        params(11, 0x08);
        click(R.id.txt_power_beterry);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ViewGroup) popup.getContentView()).getChildAt(4).performClick();
        assertFalse(popup.isShowing());
        assertEquals(4, app.getBleTools().batteryType);
        assertEquals(4, app.getSpHelper().getInt("sp_beterry_type", 0));
        assertEquals("锂电池60V", text(R.id.txt_power_beterry));
        int sent = device.commands.size();
        // The last two commands are checked by position because earlier ones may have been sent at
        // launch: {0x40, 1, 60} first, then {12, 3}.
        assertArrayEquals(new byte[]{0x40, 1, 60}, device.commands.get(sent - 2));
        assertArrayEquals(new byte[]{12, 3}, device.commands.get(sent - 1));

        // With the bit cleared, the next pick adds exactly one command, {0x40, 0, 48}, and no
        // command 12.
        params(11, 0);
        click(R.id.txt_power_beterry);
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        assertEquals("铅酸48V", text(R.id.txt_power_beterry));
        assertEquals(sent + 1, device.commands.size());
        assertArrayEquals(new byte[]{0x40, 0, 48}, device.lastCommand());
    }

    @Test
    public void limitSwitchGoesThroughCommand12OrSetSpeedLimit() {
        launch(1);
        Switch limit = view(R.id.limit_speech);
        // Pressed marks the clicks as coming from the user; after setPressed(false), a
        // programmatic setChecked sends nothing, as the count check at the end shows.
        limit.setPressed(true);
        limit.performClick();
        // Starting checked, a click to off sends {0x41, 0} and back on sends {0x41, 2}. Once bit 3
        // is set, the same pair becomes {12, 1} for off and {12, 0} for on.
        assertArrayEquals(new byte[]{0x41, 0}, device.lastCommand());
        limit.performClick();
        assertArrayEquals(new byte[]{0x41, 2}, device.lastCommand());
        params(11, 0x08);
        limit.performClick();
        assertArrayEquals(new byte[]{12, 1}, device.lastCommand());
        limit.performClick();
        assertArrayEquals(new byte[]{12, 0}, device.lastCommand());

        int sent = device.commands.size();
        limit.setPressed(false);
        limit.setChecked(false);
        assertEquals(sent, device.commands.size());
    }

    @Test
    public void voltagesAreCheckedThenConfirmedWrittenAndReadAgain() {
        launch(1);
        // Closing the notice first makes dialog() return the confirm dialog later, and makes the
        // isShowing checks meaningful.
        dialog().dismiss();
        ((Switch) view(R.id.voltage_ele_switch)).setChecked(true);
        assertEquals(View.VISIBLE, view(R.id.lin_voltage_ele).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_voltage_ele_ok).getVisibility());
        // Refused pairs: full above 200, under too small, and full only 1 V above under where more
        // than 2 V is needed. Each shows its toast and opens no dialog.
        String[][] refused = {{"250", "42", "电压设置过大，不能超过200V"}, {"54.6", "1", "电压设置过小"},
                {"43", "42", "满电必须大于欠压2V以上"}};
        for (String[] input : refused) {
            ((EditText) view(R.id.edi_voltage_ele_full)).setText(input[0]);
            ((EditText) view(R.id.edi_voltage_ele_under)).setText(input[1]);
            click(R.id.btn_voltage_ele_ok);
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            assertFalse(dialog().isShowing());
        }
        ((EditText) view(R.id.edi_voltage_ele_full)).setText("60");
        ((EditText) view(R.id.edi_voltage_ele_under)).setText("48");
        click(R.id.btn_voltage_ele_ok);
        assertEquals("确定将电压配置为-满电:60.0-欠压:48.0",
                ((TextView) dialog().findViewById(R.id.dialog_content)).getText().toString());
        confirm("");
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        byte[] stored = device.config.getValue();
        // Volts are stored in tenths, low byte first. Bytes 2 and 3 hold 0x0258, which is 600 for
        // 60 V, and bytes 4 and 5 hold 0x01E0, which is 480 for 48 V. Bytes 6 and 7 hold 0x01EA
        // (490), and getVoltage(0) returns the raw 600.0.
        assertArrayEquals(new byte[]{(byte) 0xff, 0x58, 0x02, (byte) 0xE0, 0x01, (byte) 0xEA, 0x01, 0},
                java.util.Arrays.copyOfRange(stored, 1, 9));
        assertEquals(600.0, app.getBleTools().getVoltage(0), 0);
        assertEquals("48.0", text(R.id.edi_voltage_ele_under));
    }

    @Test
    public void oldFirmwareWithoutConfigIsToldToUpdate() {
        device = new StandInDevice(null);
        launch(1);
        dialog().dismiss();
        ((Switch) view(R.id.voltage_ele_switch)).setChecked(true);
        assertEquals(UNSUPPORTED, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.lin_voltage_ele).getVisibility());
        // The voltage fields still appear, but the OK button stays hidden, so nothing can be
        // written.
        assertEquals(View.GONE, view(R.id.btn_voltage_ele_ok).getVisibility());
        // Reset so the next toast check sees only what the mileage row produces.
        ShadowToast.reset();
        click(R.id.rel_militer);
        assertEquals(UNSUPPORTED, ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void mileageRatioIsCheckedThenWritten() {
        launch(1);
        // Refused ratios: empty, above 20, and zero. Each confirm closes the dialog, so the row is
        // clicked again on every round.
        String[][] refused = {{"", "输入不正确"}, {"25", "里程比列不能超过20倍"}, {"0", "里程比列不能小于等于0"}};
        for (String[] input : refused) {
            click(R.id.rel_militer);
            assertEquals("里程比例", ((EditText) dialog().findViewById(R.id.edi_dialog_msg)).getHint().toString());
            confirm(input[0]);
            assertEquals(input[1], ShadowToast.getTextOfLatestToast());
        }
        click(R.id.rel_militer);
        // The ratio is stored in tenths in byte 8: 15.5 becomes 155, just as byte 8 = 20 reads
        // back as 1:2.0 in the config reply test.
        confirm("15.5");
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        byte[] stored = device.config.getValue();
        assertEquals(0, stored[1]);
        assertEquals(155, stored[8] & 0xff);
        assertEquals(0x22, stored[2]);
        assertEquals("1:15.5", text(R.id.txt_mili));
    }

    @Test
    public void factoryResetValueFollowsTheCommandModeRadios() {
        launch(1);
        // The radio sets app.mode and colours the chosen radio. The reset that follows sends the
        // mode as its second byte: mode 0 sends {28, 0}, mode 1 sends {28, 2}.
        click(R.id.car_set_radiobtn_cmd_all);
        assertEquals(0, app.mode);
        assertEquals(screen.getColor(R.color.costom_activity_title_bg_bule),
                ((TextView) view(R.id.car_set_radiobtn_cmd_all)).getCurrentTextColor());
        click(R.id.rel_reset_factry);
        assertEquals("确定恢复出厂", ((TextView) dialog().findViewById(R.id.dialog_content)).getText().toString());
        confirm("");
        assertArrayEquals(new byte[]{28, 0}, device.lastCommand());

        click(R.id.car_set_radiobtn_cmd_sing);
        assertEquals(1, app.mode);
        click(R.id.rel_reset_factry);
        confirm("");
        assertArrayEquals(new byte[]{28, 2}, device.lastCommand());
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeSwitchesSendCommand53() {
        launch(1);
        // Each row's id is paired with the second byte of the command 53 it sends once confirmed.
        int[][] rows = {{R.id.rel_car_setdianmo, 20}, {R.id.rel_car_setqingmomo, 21}, {R.id.rel_car_setguobiao, 22}};
        for (int[] row : rows) {
            click(row[0]);
            confirm("");
            assertArrayEquals(new byte[]{53, (byte) row[1]}, device.lastCommand());
        }
    }

    @Test
    public void speedAdjustStartsStepsSavesAndClearsMileage() {
        launch(1);
        // One button starts with {0x42, 1} and saves with {0x42, 2}, switching its label and the
        // add and sub row each time. Add sends 3, sub sends 4, and the mileage clear sends 0.
        click(R.id.refresh_speech);
        assertEquals("保存调速", text(R.id.refresh_speech));
        assertEquals(View.VISIBLE, view(R.id.lin_speech).getVisibility());
        assertArrayEquals(new byte[]{0x42, 1}, device.lastCommand());
        click(R.id.add);
        assertArrayEquals(new byte[]{0x42, 3}, device.lastCommand());
        click(R.id.sub);
        assertArrayEquals(new byte[]{0x42, 4}, device.lastCommand());
        assertEquals("调速减", ShadowToast.getTextOfLatestToast());
        click(R.id.refresh_speech);
        assertArrayEquals(new byte[]{0x42, 2}, device.lastCommand());
        assertEquals("开始调速", text(R.id.refresh_speech));
        assertEquals(View.GONE, view(R.id.lin_speech).getVisibility());
        click(R.id.refresh_mileage);
        assertArrayEquals(new byte[]{0x42, 0}, device.lastCommand());
        assertEquals("里程清零", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configReplyRefreshesTheFieldsAndTheUnlockRow() {
        launch(1);
        // Child 1 of the CarSetView row is its value text; index 0 is the label.
        TextView unlock = (TextView) ((ViewGroup) view(R.id.car_set_ecu_jiesu)).getChildAt(1);
        assertEquals("关闭", unlock.getText().toString());
        // For this 20-byte block, 0x02D0 (720) gives 72.0 full and 0x0258 (600) gives 60.0 under.
        // Byte 8 = 20 gives 1:2.0, and byte 13 = 0x01 turns the unlock row on.
        device.config.setValue(new byte[]{0, 0, (byte) 0xD0, 0x02, 0x58, 0x02, 0x62, 0x02, 20, 0, 0, 0, 0, 0x01, 0, 0, 0, 0, 0, 0});
        assertEquals(1, app.getBleTools().readConfig());
        assertEquals("72.0", text(R.id.edi_voltage_ele_full));
        assertEquals("60.0", text(R.id.edi_voltage_ele_under));
        assertEquals("1:2.0", text(R.id.txt_mili));
        assertEquals("开启", unlock.getText().toString());
    }

    @Test
    public void leavingSavesAnOpenAdjustmentAndReleasesTheScreen() {
        ActivityController<BtSetActivity> controller = launch(1);
        click(R.id.refresh_speech);
        // Destroying the screen while an adjustment is open still sends the save {0x42, 2}. It
        // also clears bleDateCallback but keeps the link up.
        controller.pause().stop().destroy();
        assertArrayEquals(new byte[]{0x42, 2}, device.lastCommand());
        assertNull(ReflectionHelpers.getField(app.getBleTools(), "bleDateCallback"));
        assertTrue(app.getBleTools().isConnected());
    }
}
