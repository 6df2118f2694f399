/*
 * Shows a rename dialog for the current device. Confirm reads the input and refuses an empty name
 * with a toast. When app.getDeviceMode() returns 1, it sends the name through HttpManager and
 * saves it to deviceSession and the local database only on success; otherwise it saves locally at
 * once. Texts set before or after construction are kept in fields and applied to the views, which
 * initViews looks up in the constructor. Button listeners, touch-outside handling and window size
 * are applied in onCreate, so setDialogSize, setTouchOutsideMode and setTitleStyle must be called
 * before the first show.
 */
package com.jaltato.zhlexing.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaltato.zhlexing.PhoneApplication;
import com.jaltato.zhlexing.R;
import com.jaltato.zhlexing.db.DatabaseHelper;
import com.jaltato.zhlexing.http.HttpManager;
import com.jaltato.zhlexing.http.interfaces.HttpResultListener;
import com.jaltato.zhlexing.utils.DimenUtils;
import com.jaltato.zhlexing.utils.ToastUtils;

public class DeviceInfoDialog extends Dialog {

    private TextView titleView, contentView;
    private TextView confirmButton, cancelButton;
    private EditText inputView;
    private String titleText, contentText, confirmText, cancelText;

    private OnDialogActionClickListener actionListener = null;
    private OnDialogonBackPressedListener backPressedListener = null;

    private RadioGroup radioGroup;
    private RadioGroup.OnCheckedChangeListener checkedListener = null;

    /**
     * 0 keeps the layout's title color; any other value is applied as a color int.
     */
    private int titleColor = 0;

    /**
     * Window size in dp. onCreate applies it only when both values are nonzero.
     */
    private float heightDp = 250, widthDp = 300;
    private boolean showRadio = false;
    /**
     * 0 lets a touch outside cancel the dialog; any other value leaves the theme's default. Read
     * only in onCreate.
     */
    private int touchOutsideMode = 0;

    private PhoneApplication app;
    private Context context;
    private Button carInfoButton;
    private LoadingView loadingView;

    /**
     * Callbacks for the three tappable parts. onConfirmClick fires before the name is checked.
     */
    public interface OnDialogActionClickListener {
        void onCancelClick();

        void onConfirmClick();

        void onTextTitleClick();
    }

    public interface OnDialogonBackPressedListener {
        void onBackPressed();
    }

    /**
     * Views are found here so the setters work before show. The application object must be a
     * PhoneApplication, or the cast throws.
     */
    public DeviceInfoDialog(Context context) {
        super(context, R.style.MyDialog);
        app = (PhoneApplication) context.getApplicationContext();
        this.context = context;
        initViews();
    }

    /**
     * Called from onCreate, so the buttons respond only once the dialog has been created.
     */
    private void setupListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onCancelClick();
                }
                // Cancel always dismisses after notifying the listener.
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onConfirmClick();

                }
                // Runs after onConfirmClick, so the listener hears of every confirm tap, including
                // taps rejected for an empty name.
                final String text = getInputText();
                // getInputText returns null when there is no input view, and isEmpty treats that
                // like an empty string.
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.Companion.show(context, "名称不能为空", Gravity.CENTER);
                } else {
                    // Mode 1 saves on the server first; any other mode saves only locally.
                    if (app.getDeviceMode() == 1) {
                        // The loading view stays up until one of the callbacks hides it. On
                        // failure the dialog stays open with the typed name, so the user can
                        // confirm again.
                        loadingView.setVisibility(View.VISIBLE);
                        HttpManager.getInstance(context).setDeviceName(app.deviceSession.deviceNumber, text, new HttpResultListener.HttpRemoteControlListener() {
                            @Override
                            public void fail(String msg) {
                                ToastUtils.Companion.show(context, msg, Gravity.CENTER);
                                loadingView.setVisibility(View.GONE);
                            }

                            @Override
                            public void success() {
                                ToastUtils.Companion.show(context, "设置成功", Gravity.CENTER);
                                loadingView.setVisibility(View.GONE);
                                // The new name goes into the in-memory session and then into the
                                // stored device record, the same update the local branch makes.
                                app.deviceSession.deviceNickname = text;
                                DatabaseHelper.getInstance(context).updateDevice(app.deviceSession.btMac, String.valueOf(app.deviceSession.deviceType), null, null,
                                        null, null, false, 0, app.deviceSession.deviceNumber, 10000, null,
                                        null, text, null,
                                        null, null);
                                dismiss();
                            }
                        });
                    } else {
                        // Without a server round trip, success is shown before the local save.
                        ToastUtils.Companion.show(context, "设置成功", Gravity.CENTER);
                        app.deviceSession.deviceNickname = text;
                        DatabaseHelper.getInstance(context).updateDevice(app.deviceSession.btMac, String.valueOf(app.deviceSession.deviceType), null, null,
                                null, null, false, 0, app.deviceSession.deviceNumber, 10000, null,
                                null, text, null,
                                null, null);
                        dismiss();
                    }
                }
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onTextTitleClick();
                }
            }
        });
    }

    private void initViews() {
        setContentView(R.layout.deviceinfo_dialog);
        carInfoButton = findViewById(R.id.car_info_set);
        carInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        loadingView = findViewById(R.id.dialog_loding);
        loadingView.setVisibility(View.GONE);
        confirmButton = findViewById(R.id.dialog_confirm_btn);
        cancelButton = findViewById(R.id.dialog_cancel_btn);
        titleView = findViewById(R.id.dialog_title);
        inputView = findViewById(R.id.edi_dialog_msg);
        radioGroup = findViewById(R.id.dialog_hini_radioGrop);
        // showRadio is still false at construction, so the group starts hidden until
        // setShowRadio(true) is called.
        if (showRadio) radioGroup.setVisibility(View.VISIBLE);
        else radioGroup.setVisibility(View.GONE);
        // The forwarder reads checkedListener at event time, so setCheckedListener takes effect
        // whenever it is called.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (null != checkedListener) {
                    checkedListener.onCheckedChanged(group, checkedId);
                }
            }
        });
        if (null != titleText) {
            titleView.setText(titleText);
            if (titleColor != 0) titleView.setTextColor(titleColor);
        }
        contentView = findViewById(R.id.dialog_content);
        if (null != contentText) {
            contentView.setText(contentText);
        }
        if (null != confirmText) confirmButton.setText(confirmText);
        if (null != cancelText) cancelButton.setText(cancelText);

    }


    /**
     * Stores the flag and updates visibility right away when the group exists.
     */
    public void setShowRadio(boolean show) {
        this.showRadio = show;
        if (radioGroup != null) {
            if (show) {
                radioGroup.setVisibility(View.VISIBLE);
            } else {
                radioGroup.setVisibility(View.GONE);
            }
        }
    }

    public String getInputText() {
        if (inputView != null) {
            return inputView.getText().toString();
        }
        return null;
    }

    public void applyWindowSize() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DimenUtils.dp2px(getContext(), widthDp);
        params.height = DimenUtils.dp2px(getContext(), heightDp);
        window.setAttributes(params);
    }

    /**
     * Takes effect only if called before onCreate runs.
     */
    public void setTouchOutsideMode(int mode) {
        touchOutsideMode = mode;
    }

    public void setContentText(String content) {
        this.contentText = content;
        if (contentView != null)
            contentView.setText(content);
    }

    /**
     * The size is in sp.
     */
    public void setContentTextSize(float unitSize) {
        if (contentView != null)
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, unitSize);
    }

    /**
     * -1 clears the check, matching RadioGroup's no-selection id. Any other value should be the id
     * of a button in the group.
     */
    public void checkRadio(int res) {
        if (radioGroup != null) {
            if (res == -1)
                radioGroup.clearCheck();
            else
                radioGroup.check(res);
        }
    }

    public void setTitleText(String title) {
        this.titleText = title;
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Also sets the touch-outside mode, which matters only before the first show. Color 0 leaves
     * the title color unchanged.
     */
    public void setTitleStyle(int color, int touchOutsideMode) {
        this.titleColor = color;
        this.touchOutsideMode = touchOutsideMode;
        if (color != 0 && titleView != null) titleView.setTextColor(color);
    }

    @Override
    public void onBackPressed() {
        // The base class cancels first, and then the listener is told.
        super.onBackPressed();
        if (backPressedListener != null) {
            backPressedListener.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (touchOutsideMode == 0) setCanceledOnTouchOutside(true);
        setupListeners();
        // A zero in either dimension leaves the window at its layout size.
        if (heightDp != 0 && widthDp != 0) applyWindowSize();
    }

    public void setTitleTextSize(float unitSize) {
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, unitSize);
        }
    }

    public void setCancelText(String text) {
        this.cancelText = text;
        if (cancelButton != null) {
            cancelButton.setText(cancelText);
        }
    }

    public void setCancelVisible(boolean visible) {
        if (cancelButton != null) {
            if (visible) {
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    public void setConfirmText(String text) {
        this.confirmText = text;
        if (confirmButton != null) {
            confirmButton.setText(confirmText);
        }
    }

    public void setInputText(String text) {
        if (inputView != null) {
            inputView.setText(text);
        }
    }

    /**
     * An empty or null hint keeps the existing hint.
     */
    public void setInputVisibleWithHint(boolean isVisible, String hint) {
        if (inputView != null) {
            if (isVisible) {
                inputView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(hint)) {
                    inputView.setHint(hint);
                }
            } else {
                inputView.setVisibility(View.GONE);
            }
        }
    }

    public void setInputType(int type) {
        if (inputView != null) {
            inputView.setInputType(type);
        }
    }

    public void setActionListener(OnDialogActionClickListener listener) {
        this.actionListener = listener;
    }

    public void setBackPressedListener(OnDialogonBackPressedListener listener) {
        this.backPressedListener = listener;
    }

    public void setCheckedListener(RadioGroup.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    /**
     * Arguments are width then height, in dp. They are applied in onCreate, or later only through
     * applyWindowSize.
     */
    public void setDialogSize(float width, float height) {
        heightDp = height;
        widthDp = width;
    }
}
