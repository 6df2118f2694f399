/*
 * Shows a settings screen for a device reached through app.bleTools, covering battery type, speed
 * limit, full and under voltage, mileage ratio, factory reset, mode switching and speed
 * adjustment. onCreate reads the intent extras, wires the views in initViews, registers
 * bleCallback and calls readConfig. The callback then fills the voltage fields and the mileage
 * label on the UI thread. Risky actions go through showConfirmDialog, which stores dialogFlag and
 * shows one shared CustomDialog whose confirm handler branches on that flag. The local mode field
 * picks the command-12 value that is sent, and app.mode picks the factory reset value.
 */
package com.jaltato.zhlexing.activitys

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.gyf.immersionbar.ImmersionBar
import com.jaltato.zhlexing.R
import com.jaltato.zhlexing.interfaces.IBleDateCallback
import com.jaltato.zhlexing.log.LogUtils
import com.jaltato.zhlexing.utils.ToastUtils
import com.jaltato.zhlexing.views.BtSetBrterryWindow
import com.jaltato.zhlexing.views.CarSetView
import com.jaltato.zhlexing.views.CustomDialog

import java.math.BigDecimal

class BtSetActivity : BaseActivity() {
    /**
     * True between a start and a save press of refresh_speech. It drives the button text, and
     * onDestroy uses it to send the save code if the screen closes mid-adjustment.
     */
    private var isAdjustingSpeed = false
    /**
     * Comes from the "isShow" extra, which defaults to true. When false, the speed and mileage
     * buttons are hidden and never wired.
     */
    private var isShow = false
    private var batterWindow: BtSetBrterryWindow? = null
    /**
     * Local mode, 0 or 1, set from car_set_radioGrop. It is separate from app.mode. Mode 1 sends
     * each command-12 value plus 16, for example 2 becomes 18.
     */
    private var mode = 0
    /**
     * Copied from readData[1], both when the voltage switch is turned on and when bleCallback
     * fires.
     */
    private var state = 0
    /**
     * Full and under voltage in tenths of a volt. bleCallback fills them from getVoltage, and the
     * OK button overwrites them from the edit fields.
     */
    private var max = 0.0
    private var under = 0.0
    /**
     * Mileage ratio in tenths: a ratio of 1.5 is held as 15 and sent as one byte.
     */
    private var mileage = 0.0
    /**
     * Created on the first showConfirmDialog call and reused for every later flag.
     */
    private var customDialog: CustomDialog? = null
    /**
     * Read by the shared confirm listener to decide which write to perform.
     */
    private var dialogFlag = 0

    /**
     * Comes from the "show_mode" extra, which defaults to 0. A value of 0 hides the mileage-ratio
     * and power config rows.
     */
    private var showMode = 0

    /**
     * Shared by both radio groups. IDs from car_set_radioGrop only change the local mode and send
     * nothing. IDs from car_set_radioGrop_cmd set app.mode and swap the highlight colour between
     * the two buttons.
     */
    @SuppressLint("NewApi")
    private val modeCheckListener: RadioGroup.OnCheckedChangeListener =
        object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                when (checkedId) {
                    R.id.car_set_radiobtn_common -> mode = 0
                    R.id.car_set_radiobtn_maichong -> mode = 1
                    R.id.car_set_radiobtn_cmd_all -> {
                        app?.mode = 0
                        findViewById<RadioButton>(R.id.car_set_radiobtn_cmd_all)?.setTextColor(resources.getColor(R.color.costom_activity_title_bg_bule,null))
                        findViewById<RadioButton>(R.id.car_set_radiobtn_cmd_sing)?.setTextColor(resources.getColor(R.color.castomUnSelectorText,null))
                    }
                    R.id.car_set_radiobtn_cmd_sing -> {
                        app?.mode = 1
                        findViewById<RadioButton>(R.id.car_set_radiobtn_cmd_all)?.setTextColor(resources.getColor(R.color.castomUnSelectorText,null))
                        findViewById<RadioButton>(R.id.car_set_radiobtn_cmd_sing)?.setTextColor(resources.getColor(R.color.costom_activity_title_bg_bule,null))
                    }
                }
            }
        }

    /**
     * Ignores index and reads app.bleTools.batteryType instead. Types 0 to 2 call setBattery with
     * 0 and types 3 to 5 with 1, at 48, 60 and 72 V respectively. If getBitValue(11, 3) is 1,
     * command 12 follows, with 2, 3 or 4 in mode 0 and that value plus 16 in mode 1. For example,
     * type 4 in mode 1 sends setBattery(1, 60) and then command 12 with 19.
     */
    private val windowClickListener: BtSetBrterryWindow.PopWindowClikeLisenner =
        object : BtSetBrterryWindow.PopWindowClikeLisenner {
            override fun onWindowClick(index: Int) {
                if (app?.bleTools?.batteryType == 0) {
                    findViewById<TextView>(R.id.txt_power_beterry).setText("铅酸48V")
                    app?.bleTools?.setBattery(0, 48)
                    // Waits 100 ms on the calling thread after setBattery and before command 12 is
                    // sent.
                    Thread.sleep(100)
                    if (app?.getBitValue(11, 3) == 1) {
                        if (mode == 0) {
                            app?.bleTools?.sendCommand(12, 2)
                        } else if (mode == 1) {
                            app?.bleTools?.sendCommand(12, 18)
                        }
                    }
                } else if (app?.bleTools?.batteryType == 1) {
                    findViewById<TextView>(R.id.txt_power_beterry).setText("铅酸60V")
                    app?.bleTools?.setBattery(0, 60)
                    Thread.sleep(100)
                    if (app?.getBitValue(11, 3) == 1) {
                        if (mode == 0) {
                            app?.bleTools?.sendCommand(12, 3)
                        } else if (mode == 1) {
                            app?.bleTools?.sendCommand(12, 19)
                        }
                    }
                } else if (app?.bleTools?.batteryType == 2) {
                    findViewById<TextView>(R.id.txt_power_beterry).setText("铅酸72V")
                    app?.bleTools?.setBattery(0, 72)
                    Thread.sleep(100)
                    if (app?.getBitValue(11, 3) == 1) {
                        if (mode == 0) {
                            app?.bleTools?.sendCommand(12, 4)
                        } else if (mode == 1) {
                            app?.bleTools?.sendCommand(12, 20)
                        }
                    }
                } else if (app?.bleTools?.batteryType == 3) {
                    findViewById<TextView>(R.id.txt_power_beterry).setText("锂电池48V")
                    app?.bleTools?.setBattery(1, 48)
                    Thread.sleep(100)
                    if (app?.getBitValue(11, 3) == 1) {
                        if (mode == 0) {
                            app?.bleTools?.sendCommand(12, 2)
                        } else if (mode == 1) {
                            app?.bleTools?.sendCommand(12, 18)
                        }
                    }
                } else if (app?.bleTools?.batteryType == 4) {
                    findViewById<TextView>(R.id.txt_power_beterry).setText("锂电池60V")
                    app?.bleTools?.setBattery(1, 60)
                    Thread.sleep(100)
                    if (app?.getBitValue(11, 3) == 1) {
                        if (mode == 0) {
                            app?.bleTools?.sendCommand(12, 3)
                        } else if (mode == 1) {
                            app?.bleTools?.sendCommand(12, 19)
                        }
                    }
                } else if (app?.bleTools?.batteryType == 5) {
                    findViewById<TextView>(R.id.txt_power_beterry).setText("锂电池72V")
                    app?.bleTools?.setBattery(1, 72)
                    Thread.sleep(100)
                    if (app?.getBitValue(11, 3) == 1) {
                        if (mode == 0) {
                            app?.bleTools?.sendCommand(12, 4)
                        } else if (mode == 1) {
                            app?.bleTools?.sendCommand(12, 20)
                        }
                    }
                }
            }
        }

    /**
     * Wires every control once. It reads showMode and isShow, so onCreate must set those first. It
     * also reads readData with !!, so bleTools must already hold a buffer when this runs.
     */
    @SuppressLint("NewApi")
    private fun initViews() {
        if (showMode == 0) {
            findViewById<RelativeLayout>(R.id.rel_militer).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.power_config).visibility = View.GONE
        }
        // When bit 4 of byte 13 is set, the speed-adjust controls and the battery-type row are
        // hidden.
        if (app != null && app!!.getBitValue(13, 4) == 1) {
            findViewById<Button>(R.id.refresh_speech).visibility = View.GONE
            findViewById<TextView>(R.id.refresh_speech_hini).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lin_speech).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.lin_power_beterry).visibility = View.GONE
        }
        if (app != null && (app!!.deviceMode == 2 || app!!.deviceMode == 1)) {
            if (!app!!.isConnected()) {
                app?.deviceName.equals("HB-511")
            }
        }
        // The switch shows on when the low nibble of readData[13] is 0.
        findViewById<Switch>(R.id.limit_speech).isChecked =
            (app?.bleTools?.readData!![13].toInt() and 0x0f) <= 0
        // The isPressed check drops changes that did not come from a touch, such as setting
        // isChecked above. This keeps the initial state from sending a command.
        findViewById<Switch>(R.id.limit_speech).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (!findViewById<Switch>(R.id.limit_speech).isPressed) {
                    return
                }
                // If getBitValue(11, 3) is 1, the state goes out as command 12: 0 for on and 1 for
                // off in mode 0, or 16 and 17 in mode 1. Otherwise setSpeedLimit gets 2 for on and
                // 0 for off.
                if (app?.getBitValue(11, 3) == 1) {
                    if (isChecked) {
                        if (mode == 0) {
                            app?.bleTools?.sendCommand(12, 0)
                        } else if (mode == 1) {
                            app?.bleTools?.sendCommand(12, 16)
                        }
                    } else {
                        if (mode == 0) {
                            app?.bleTools?.sendCommand(12, 1)
                        } else if (mode == 1) {
                            app?.bleTools?.sendCommand(12, 17)
                        }
                    }
                } else {
                    if (isChecked) {
                        app?.bleTools?.setSpeedLimit(2)
                    } else {
                        app?.bleTools?.setSpeedLimit(0)
                    }
                }
            }
        })

        if (app != null && app!!.getBitValue(11, 3) == 1) {
            findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.GONE
        } else {
            findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.GONE
        }
        // The initial selection is made before the listener is attached, so restoring mode does
        // not run modeCheckListener.
        if (mode == 0) {
            findViewById<RadioGroup>(R.id.car_set_radioGrop).check(R.id.car_set_radiobtn_common)
        } else if (mode == 1) {
            findViewById<RadioGroup>(R.id.car_set_radioGrop).check(R.id.car_set_radiobtn_maichong)
        }
        findViewById<RadioGroup>(R.id.car_set_radioGrop)
            .setOnCheckedChangeListener(modeCheckListener)
        findViewById<RadioGroup>(R.id.car_set_radioGrop_cmd)
            .setOnCheckedChangeListener(modeCheckListener)
        // Shows the caution notice every time the screen opens. Because it is the first call, it
        // also builds customDialog and its confirm listener. Flag 255 matches no branch there, so
        // confirming the notice writes nothing.
        showConfirmDialog(255)
        // These rows are wired only if the inflated layout contains them. Each row just opens the
        // confirm dialog with its own flag.
        if (findViewById<View?>(R.id.rel_reset_factry) != null) {
            findViewById<View>(R.id.rel_reset_factry).setOnClickListener {
                showConfirmDialog(2)
            }
        }
        if (findViewById<View?>(R.id.rel_car_setdianmo) != null) {
            findViewById<View>(R.id.rel_car_setdianmo).setOnClickListener {
                showConfirmDialog(4)
            }
        }
        if (findViewById<View?>(R.id.rel_car_setqingmomo) != null) {
            findViewById<View>(R.id.rel_car_setqingmomo).setOnClickListener {
                showConfirmDialog(5)
            }
        }
        if (findViewById<View?>(R.id.rel_car_setguobiao) != null) {
            findViewById<View>(R.id.rel_car_setguobiao).setOnClickListener {
                showConfirmDialog(6)
            }
        }
        findViewById<RelativeLayout>(R.id.rel_militer)?.setOnClickListener {
            // A readConfig result of 2 shows the update-required toast and opens no dialog. Any
            // other result opens the mileage-ratio input through flag 3.
            if (app?.bleTools?.readConfig() == 2) {
                ToastUtils.show(this, "当前版本不支持，请更新到最新版本", Gravity.CENTER)
                return@setOnClickListener
            }


            showConfirmDialog(3)
        }

        findViewById<Switch>(R.id.voltage_ele_switch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            // Turning the switch on shows the voltage panel and calls readConfig again. A result
            // of 2 hides the OK button. A nonzero readData[1] switches the hint to the variant
            // ending in a current-voltage label. Turning it off hides the panel and button and
            // restores the plain hint.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    findViewById<LinearLayout>(R.id.lin_voltage_ele)?.apply { visibility = View.VISIBLE }
                    if (app?.bleTools?.readConfig() == 2) {
                        ToastUtils.show(this@BtSetActivity, "当前版本不支持，请更新到最新版本", Gravity.CENTER)
                        findViewById<Button>(R.id.btn_voltage_ele_ok)?.visibility = View.GONE

                    } else {
                        findViewById<Button>(R.id.btn_voltage_ele_ok)?.visibility = View.VISIBLE
                    }


                    state = app?.bleTools?.readData!![1].toInt()
                    if (state != 0) {
                        findViewById<TextView>(R.id.txt_voltage_ele_hini)?.apply {
                            text = "配置电压显示格数，满电电压>欠压;当前电压："
                        }
                    } else {
                        findViewById<TextView>(R.id.txt_voltage_ele_hini)?.apply {
                            text = "配置电压显示格数，满电电压>欠压"
                        }
                    }
                } else {
                    findViewById<LinearLayout>(R.id.lin_voltage_ele)?.apply { visibility = View.GONE }
                    findViewById<Button>(R.id.btn_voltage_ele_ok)?.visibility = View.GONE
                    findViewById<TextView>(R.id.txt_voltage_ele_hini)?.apply {
                        text = "配置电压显示格数，满电电压>欠压"
                    }
                }
            }
        })


        // Validates both voltages in tenths before asking for confirmation. The limits are under
        // 2000 (200 V), above 20 (2 V), and a full-to-under gap of more than 20. For example, 54.6
        // and 42.0 become 546 and 420, with a gap of 126, which passes and opens flag 1.
        findViewById<Button>(R.id.btn_voltage_ele_ok)?.apply {
            setOnClickListener {
                try {
                    if (!TextUtils.isEmpty(this@BtSetActivity.findViewById<EditText>(R.id.edi_voltage_ele_full).text)) {
                        val bigDecimal = BigDecimal(this@BtSetActivity.findViewById<EditText>(R.id.edi_voltage_ele_full).text.toString())
                        // Voltages are kept in tenths of a volt: 54.6 becomes 546. An empty field
                        // keeps the previous value, whether read from the device or entered
                        // earlier. Non-numeric text makes BigDecimal throw, and the catch below
                        // shows a toast.
                        max = bigDecimal.toDouble() * 10
                    }
                    if (!TextUtils.isEmpty(this@BtSetActivity.findViewById<EditText>(R.id.edi_voltage_ele_under).text)) {
                        val bigDecimal = BigDecimal(this@BtSetActivity.findViewById<EditText>(R.id.edi_voltage_ele_under).text.toString())
                        under = bigDecimal.toDouble() * 10
                    }
                    if (max >= 2000 || under >= 2000) {
                        ToastUtils.show(application, "电压设置过大，不能超过200V", Gravity.CENTER)
                    } else if (max <= 20 || under <= 20) {
                        ToastUtils.show(application, "电压设置过小", Gravity.CENTER)
                    } else if (max - under <= 20) {
                        ToastUtils.show(application, "满电必须大于欠压2V以上", Gravity.CENTER)
                    } else {
                        showConfirmDialog(1)
                    }
                } catch (e: NumberFormatException) {
                    ToastUtils.show(application, "输入不正确", Gravity.CENTER)
                } catch (e: java.lang.Exception) {

                }

            }
        }

        // One popup per initViews call. Picking an item runs windowClickListener.
        batterWindow = BtSetBrterryWindow(this)

        batterWindow?.setWindowClickListener(windowClickListener)

        // Sets the label from the current batteryType. Values outside 0 to 5 leave the layout's
        // own text.
        if (app?.bleTools?.batteryType == 0) {
            findViewById<TextView>(R.id.txt_power_beterry).setText("铅酸48V")
        } else if (app?.bleTools?.batteryType == 1) {
            findViewById<TextView>(R.id.txt_power_beterry).setText("铅酸60V")
        } else if (app?.bleTools?.batteryType == 2) {
            findViewById<TextView>(R.id.txt_power_beterry).setText("铅酸72V")
        } else if (app?.bleTools?.batteryType == 3) {
            findViewById<TextView>(R.id.txt_power_beterry).setText("锂电池48V")
        } else if (app?.bleTools?.batteryType == 4) {
            findViewById<TextView>(R.id.txt_power_beterry).setText("锂电池60V")
        } else if (app?.bleTools?.batteryType == 5) {
            findViewById<TextView>(R.id.txt_power_beterry).setText("锂电池72V")
        }

        findViewById<TextView>(R.id.txt_power_beterry).setOnClickListener {
            batterWindow!!.showAsDropDown(findViewById<TextView>(R.id.txt_power_beterry))
        }

        // The speed-adjust codes sent are 1 to start, 2 to save, 3 to step up, 4 to step down and
        // 0 to clear mileage. The button text and the lin_speech visibility follow
        // isAdjustingSpeed, both at setup and on each toggle.
        if (isShow) {
            if (isAdjustingSpeed) {
                findViewById<Button>(R.id.refresh_speech)?.apply {
                    text = "保存调速"
                }
                findViewById<LinearLayout>(R.id.lin_speech).visibility = View.VISIBLE
            } else {
                findViewById<Button>(R.id.refresh_speech)?.apply {
                    text = "开始调速"
                }
                findViewById<LinearLayout>(R.id.lin_speech).visibility = View.GONE
            }
            findViewById<Button>(R.id.refresh_speech).setOnClickListener {
                if (isAdjustingSpeed) {
                    isAdjustingSpeed = false
                    findViewById<Button>(R.id.refresh_speech)?.apply { text = "开始调速" }
                    findViewById<LinearLayout>(R.id.lin_speech).visibility = View.GONE
                    app?.bleTools?.sendSpeedAdjust(2)
                    Toast.makeText(this@BtSetActivity, "保存调速", Toast.LENGTH_SHORT).show()
                } else {
                    isAdjustingSpeed = true
                    findViewById<Button>(R.id.refresh_speech)?.apply { text = "保存调速" }
                    findViewById<LinearLayout>(R.id.lin_speech).visibility = View.VISIBLE
                    app?.bleTools?.sendSpeedAdjust(1)
                    Toast.makeText(this@BtSetActivity, "开始调速", Toast.LENGTH_SHORT).show()
                }
            }
            findViewById<ImageView>(R.id.add).setOnClickListener {
                app?.bleTools?.sendSpeedAdjust(3)
                Toast.makeText(this@BtSetActivity, "调速加", Toast.LENGTH_SHORT).show()
            }
            findViewById<ImageView>(R.id.sub).setOnClickListener {
                app?.bleTools?.sendSpeedAdjust(4)
                Toast.makeText(this@BtSetActivity, "调速减", Toast.LENGTH_SHORT).show()
            }
            findViewById<Button>(R.id.refresh_mileage)?.apply {
                setOnClickListener {
                    Toast.makeText(this@BtSetActivity, "里程清零", Toast.LENGTH_SHORT).show()
                    app?.bleTools?.sendSpeedAdjust(0)
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.lin_speech).visibility = View.GONE
            findViewById<Button>(R.id.refresh_speech).visibility = View.GONE
            findViewById<Button>(R.id.refresh_mileage).visibility = View.GONE
        }

    }

    // Flag: 1 voltage config, 2 factory reset, 3 mileage ratio, 4-6 mode switch, 255 startup notice
    private fun showConfirmDialog(flag: Int) {
        // The confirm listener is built once and reused, so it reads dialogFlag, not flag;
        // dialogFlag must be set before the dialog is shown.
        dialogFlag = flag
        if (customDialog == null) {
            customDialog = CustomDialog(this)
            customDialog?.setTitleText("提示")

            if (flag == 255) {
                customDialog?.setEditMode(false, null)
                customDialog?.setMessage("高级设置模式请谨慎操作，如设置不成功，请更新到最新版本")
            } else if (flag == 1) {
                customDialog?.setEditMode(false, null)
                customDialog?.setMessage(
                    "确定将电压配置为-满电:${max / 10}-欠压:${under / 10}",
                )
            } else if (flag == 2) {
                customDialog?.setEditMode(false, null)
                customDialog?.setMessage("确定恢复出厂")
            } else if (flag == 3) {
                customDialog?.setEditMode(true, "里程比例")
                customDialog?.setMessage("请输入里程比例")
            } else if (flag == 4 || flag == 5 || flag == 6) {
                customDialog?.setEditMode(false, null)
                customDialog?.setMessage("确定切换模式：车辆支持才能切换，否则可能会被锁定，请谨慎操作")
            }

            customDialog?.setConfirmText("确定")
            customDialog?.setCancelText("取消")
            customDialog?.setOnDialogActionClickListener(object : CustomDialog.OnDialogActionClickListener {
                override fun onConfirmClick() {
                    if (dialogFlag == 1) {
                        // Fills the buffer returned by writeData as little-endian 16-bit tenths of
                        // a volt. Byte 1 is 0xff, bytes 2 and 3 hold max, bytes 4 and 5 hold
                        // under, bytes 6 and 7 hold under plus 10, and byte 8 is 0. For example,
                        // max 546 (0x222) gives 0x22 and 0x02, and under 420 gives 0xA4 and 0x01
                        // in bytes 4 and 5, then 0xAE and 0x01 in bytes 6 and 7.
                        val data: ByteArray = app?.bleTools?.writeData!!
                        data[1] = 0xff.toByte()
                        data[2] = max.toInt().toByte()
                        data[3] = (max.toInt() shr 8).toByte()
                        data[6] = ((under + 10).toInt() and 0xff).toByte()
                        data[7] = ((under + 10).toInt() shr 8 and 0xff).toByte()
                        data[4] = (under.toInt() and 0xff).toByte()
                        data[5] = (under.toInt() shr 8 and 0xff).toByte()
                        data[8] = 0
                        // A writeConfig result of 1 counts as success. After 100 ms, readConfig is
                        // called again so the screen can refresh from the device.
                        if (app?.bleTools?.writeConfig(data) == 1) {
                            ToastUtils.show(application, "操作成功", Gravity.CENTER)
                            Thread.sleep(100)
                            app?.bleTools?.readConfig()
                        } else {
                            ToastUtils.show(application, "操作失败", Gravity.CENTER)
                        }
                    } else if (dialogFlag == 2) {
                        // The factory reset sends command 28 with 0 when app.mode is 0. It sends 2
                        // when app.mode is anything else or app is null, though a null app also
                        // means bleTools is never reached.
                        if (app != null && app!!.mode == 0) {
                            app?.bleTools?.sendCommand(28, 0)
                        } else {
                            app?.bleTools?.sendCommand(28, 2)
                        }
                        ToastUtils.show(application, "操作成功", Gravity.CENTER)
                    } else if (dialogFlag == 4) {
                        if (app != null && app!!.mode == 0) {
                            app?.bleTools?.sendCommand(53, 20)
                        } else {
                            app?.bleTools?.sendCommand(53, 20)
                        }
                        ToastUtils.show(application, "操作成功", Gravity.CENTER)
                    } else if (dialogFlag == 5) {
                        if (app != null && app!!.mode == 0) {
                            app?.bleTools?.sendCommand(53, 21)
                        } else {
                            app?.bleTools?.sendCommand(53, 21)
                        }
                        ToastUtils.show(application, "操作成功", Gravity.CENTER)
                    } else if (dialogFlag == 6) {
                        if (app != null && app!!.mode == 0) {
                            app?.bleTools?.sendCommand(53, 22)
                        } else {
                            app?.bleTools?.sendCommand(53, 22)
                        }
                        ToastUtils.show(application, "操作成功", Gravity.CENTER)
                    } else if (dialogFlag == 3) {
                        try {

                            val mil: String? = customDialog?.getInputText()
                            // Empty or non-numeric input shows a toast and sends nothing.
                            if (TextUtils.isEmpty(mil)) {
                                ToastUtils.show(application, "输入不正确", Gravity.CENTER)
                                return
                            }
                            val bigDecimal = BigDecimal(mil)
                            // The accepted range is (0, 200] in tenths, so the value fits in one
                            // unsigned byte. For example, 1.5 becomes 15 and 20 becomes 200, which
                            // is stored as byte 0xC8.
                            mileage = bigDecimal.toDouble() * 10
                            if (mileage > 200) {
                                ToastUtils.show(application, "里程比列不能超过20倍", Gravity.CENTER)
                                return
                            } else if (mileage <= 0) {
                                ToastUtils.show(application, "里程比列不能小于等于0", Gravity.CENTER)
                                return
                            }
                            val data: ByteArray = app?.bleTools?.writeData!!
                            // Only byte 1 (0x00) and byte 8 are set here. The other bytes keep
                            // whatever the writeData buffer already holds.
                            data[1] = 0x00
                            data[8] = mileage.toInt().toByte()
                            if (app?.bleTools?.writeConfig(data) == 1) {
                                ToastUtils.show(application, "操作成功", Gravity.CENTER)
                                Thread.sleep(100)
                                app?.bleTools?.readConfig()
                            } else {
                                ToastUtils.show(application, "操作失败", Gravity.CENTER)
                            }

                        } catch (e: NumberFormatException) {
                            ToastUtils.show(application, "输入不正确", Gravity.CENTER)
                        } catch (e: java.lang.Exception) {

                        }
                    }
                }

                override fun onCancelClick() {
                }

                override fun onTextTitleClick() {

                }


            })
        } else {
            if (flag == 1) {
                customDialog?.setEditMode(false, null)
                customDialog?.setMessage("确定将电压配置为-满电:${max / 10}-欠压:${under / 10}")
            } else if (flag == 2) {
                customDialog?.setEditMode(false, null)
                customDialog?.setMessage("确定恢复出厂")
            } else if (flag == 3) {
                customDialog?.setEditMode(true, "里程比例")
                customDialog?.setMessage("请输入里程比例")
            } else if (flag == 4 || flag == 5 || flag == 6) {
                customDialog?.setEditMode(false, null)
                customDialog?.setMessage("确定切换模式：车辆支持才能切换，否则可能会被锁定，请谨慎操作")
            }
        }
        try {
            // show is wrapped so that a failure is logged instead of crashing.
            if (customDialog != null && !customDialog!!.isShowing) {
                customDialog!!.show()
            }
        } catch (e: java.lang.Exception) {
            LogUtils.i("dialog", "---bt showBtHinidialog erorr---" + e.message)
        }
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bt_set)
        ImmersionBar.with(this).init()
        // Both extras must be read before initViews, which branches on them.
        isShow = intent.getBooleanExtra("isShow", true)
        showMode = intent.getIntExtra("show_mode", 0)
        initViews()
        // The callback is registered before readConfig, so data that arrives after the request
        // reaches bleCallback.
        app?.bleTools?.setBleDateCallback(bleCallback)
        app?.bleTools?.readConfig()
        // A version suffix below 7 forces app.mode to 0 before the command radio group is set to
        // match.
        if (app!!.getVersionSuffix() < 7) {
            app!!.mode = 0
        }
        if (app!!.mode == 0) {
            // modeCheckListener was attached in initViews, so when this check changes the
            // selection it runs the listener too. The listener sets app.mode to the same value and
            // applies the same colours.
            findViewById<RadioGroup>(R.id.car_set_radioGrop_cmd)?.check(R.id.car_set_radiobtn_cmd_all)
            findViewById<RadioButton>(R.id.car_set_radiobtn_cmd_all)?.setTextColor(resources.getColor(R.color.costom_activity_title_bg_bule,null))
            findViewById<RadioButton>(R.id.car_set_radiobtn_cmd_sing)?.setTextColor(resources.getColor(R.color.castomUnSelectorText,null))
        } else {
            findViewById<RadioGroup>(R.id.car_set_radioGrop_cmd)?.apply { check(R.id.car_set_radiobtn_cmd_sing) }
            findViewById<RadioButton>(R.id.car_set_radiobtn_cmd_all)?.setTextColor(resources.getColor(R.color.castomUnSelectorText,null))
            findViewById<RadioButton>(R.id.car_set_radiobtn_cmd_sing)?.setTextColor(resources.getColor(R.color.costom_activity_title_bg_bule,null))
        }
    }

    /**
     * If the screen closes mid-adjustment, the save code 2 is sent before bleTools is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isAdjustingSpeed) {
            app?.bleTools?.sendSpeedAdjust(2)
        }
        app?.bleTools?.release()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Runs when BEA2 data arrives. state is read on the calling thread, and every view update is
     * posted with runOnUiThread.
     */
    private val bleCallback: IBleDateCallback = object : IBleDateCallback {
        override fun ble_rcv_BEA2(bs: ByteArray?) {
            state = app?.bleTools?.readData!![1].toInt()
            runOnUiThread(object : Runnable {
                override fun run() {
                    // getVoltage returns tenths, so dividing by 10 fills the fields in volts.
                    // These values become the defaults the OK button keeps when a field is left
                    // empty.
                    max = app?.bleTools?.getVoltage(0)!!
                    under = app?.bleTools?.getVoltage(1)!!
                    findViewById<EditText>(R.id.edi_voltage_ele_under)
                        .apply { setText((under / 10).toString()) }
                    findViewById<EditText>(R.id.edi_voltage_ele_full)
                        .apply { setText((max / 10).toString()) }
                    findViewById<CarSetView>(R.id.car_set_ecu_jiesu).refresh()
                    // Reapplies the local mode selection after refreshing car_set_ecu_jiesu.
                    if (mode == 0) {
                        findViewById<RadioGroup>(R.id.car_set_radioGrop).check(R.id.car_set_radiobtn_common)
                    } else if (mode == 1) {
                        findViewById<RadioGroup>(R.id.car_set_radioGrop).check(R.id.car_set_radiobtn_maichong)
                    }
                }
            })
            runOnUiThread(object : Runnable {
                override fun run() {
                    // Reads byte 8 as unsigned, then shows it as a ratio in tenths. For example,
                    // 0x0F gives 15 and shows "1:1.5", and 0xC8 gives 200 and shows "1:20.0".
                    mileage =
                        (app?.bleTools?.readData!![8].toInt() and 255).toDouble()
                    findViewById<TextView>(R.id.txt_mili)
                        ?.apply { text = "1:${(mileage / 10).toString()}" }
                }
            })
        }
    }


}
