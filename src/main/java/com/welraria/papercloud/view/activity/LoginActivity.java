/*
 * Shows a phone-number and SMS-code sign-in screen and sends the user on to HomeActivity once the
 * login call returns a result. Both fields take digits only, the phone field is capped at 11
 * characters, and focus moves an underline highlight between them. The "get code" label turns the
 * primary color once a valid 11-digit number is typed. The code request checks the phone number,
 * and the login also checks the code length; both then require the agreement checkbox, offering a
 * terms dialog whose confirm ticks the box and continues. Calls to UserManager run on background
 * threads and come back to the UI thread to start a 60-second resend countdown or open the home
 * screen. One static Toast is shared, so each new message replaces the one on screen.
 */
package com.welraria.papercloud.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.welraria.common.ZBNetUtil;
import com.welraria.control.ZBBarHelper;
import com.welraria.control.ZBClickLimitUtil;
import com.welraria.control.ZBInputUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.view.dialog.DialogClause;

/**
 * Listens for clicks on the login button and the code label; initView registers both with this
 * activity.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText et_phone, et_code;
    private TextView tv_code;
    private Button btn_login;
    private View view_phone, view_code;
    private CheckBox ckAgree;
    /**
     * Holds the terms dialog that is currently shown, so a repeated click can dismiss it before a
     * new one is built.
     */
    private DialogClause dialogClause;
    private TextView tvPrivacy;
    /**
     * Kept so onDestroy can cancel a countdown that is still running.
     */
    private CountDownTimer countDownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        ZBBarHelper.setStatusBar(this, Color.WHITE);
        // tvPrivacy is only looked up at the end of initView, so this listener has to be attached
        // after that call; it opens WebActivity with "url" and "title" extras.
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("url", "https://privacy.example/htPolicy");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });

    }

    private void initView() {
        et_phone = findViewById(R.id.et_phone);
        tv_code = findViewById(R.id.tv_code);
        view_phone = findViewById(R.id.view_phone);

        et_code = findViewById(R.id.et_code);
        view_code = findViewById(R.id.view_code);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        tv_code.setOnClickListener(this);


        // Phone and code fields get the same restrictions: no special or space characters and a
        // numeric keyboard.
        ZBInputUtil.setNoSpecialChar(et_phone);
        ZBInputUtil.setNoSpecialChar(et_code);
        et_phone.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
        ZBInputUtil.setNoSpecialChar(et_phone);
        ZBInputUtil.setNoSpaceChar(et_phone);
        ZBInputUtil.setNoSpecialChar(et_code);
        ZBInputUtil.setNoSpaceChar(et_code);
        // The 11-character cap matches the exact length the send and login checks accept.
        // setFilters sets the field's whole filter array.
        et_phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

        // Only gaining focus changes the underlines; losing focus does nothing, because the other
        // field's listener repaints both lines when it takes focus.
        et_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    view_phone.setBackgroundResource(R.color.colorPrimary);
                    view_code.setBackgroundResource(R.color.line_gray);
                }
            }
        });
        et_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    view_code.setBackgroundResource(R.color.colorPrimary);
                    view_phone.setBackgroundResource(R.color.line_gray);
                }
            }
        });

        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or all-space phone field leaves the label color as it was.
                if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                    return;
                }
                // The length is taken on the untrimmed text. At exactly 11 characters the label
                // turns primary only if isPhoneNumber accepts the number; an 11-character text it
                // rejects keeps the current color. Any other length resets the label to color_66.
                // Example: typing the 11th digit of a valid number turns it primary, and deleting
                // one digit (10 left) turns it gray again.
                if (et_phone.getText().length() == 11) {
                    if (ZBInputUtil.isPhoneNumber(et_phone.getText().toString().trim())) {
                        tv_code.setTextColor(getColor(R.color.colorPrimary));
                    }
                } else {

                    tv_code.setTextColor(getColor(R.color.color_66));
                }
            }
        });

        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                    return;
                }
                if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                    return;
                }

                if (et_code.getText().length() == 6) {
                    et_phone.getText().length();

                }
            }
        });
        // Both views are found here, after the listeners above; onCreate relies on tvPrivacy being
        // set by this point.
        ckAgree = findViewById(R.id.ck_agree);
        tvPrivacy = findViewById(R.id.tv_privacy);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:


                // The keyboard is hidden before any check runs, so it closes even when validation
                // then stops with a toast.
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),         InputMethodManager.HIDE_NOT_ALWAYS);
                }
                if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                    showToast("手机号不能为空");
                    return;
                }
                // The phone number passes only at exactly 11 untrimmed characters and only when
                // isPhoneNumber accepts the trimmed text; the label click uses the same rule.
                if (!(et_phone.getText().length() == 11) || !ZBInputUtil.isPhoneNumber(et_phone.getText().toString().trim())) {
                    showToast("请输入正确的手机号");
                    return;
                }
                if (TextUtils.isEmpty(et_code.getText().toString().trim())) {
                    showToast("验证码不能为空");
                    return;
                }
                // The code must be exactly 6 characters long, counted on the untrimmed text.
                if (et_code.getText().length() != 6) {
                    showToast("请输入正确的验证码");
                    return;
                }
                // Without agreement, any earlier dialog is dismissed and a fresh one replaces it.
                // Confirm ticks the checkbox, so the next click goes straight to the else branch,
                // and then logs in; cancel only closes the dialog.
                if (!ckAgree.isChecked()) {
                    if (dialogClause != null) {
                        dialogClause.dismiss();
                        dialogClause = null;
                    }
                    dialogClause = new DialogClause(LoginActivity.this, R.style.dialog_style);
                    dialogClause.show();
                    dialogClause.setClickListener(new DialogClause.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            ckAgree.setChecked(true);
                            loginByCode();
                            dialogClause.dismiss();
                        }

                        @Override
                        public void doCancel() {
                            dialogClause.dismiss();
                        }
                    });
                } else {
                    //验证登录
                    loginByCode();
                }

                break;
            case R.id.tv_code:
                // The request goes ahead only when ZBClickLimitUtil.isFastClick returns true;
                // otherwise the click is dropped before any check.
                if (!ZBClickLimitUtil.isFastClick()) {
                    return;
                }
                if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                    showToast("手机号不能为空");
                    return;
                }
                if (!(et_phone.getText().length() == 11) || !ZBInputUtil.isPhoneNumber(et_phone.getText().toString().trim())) {
                    showToast("请输入正确的手机号");
                    return;
                }

                // Same agreement flow as login, except that confirm leads to getCode instead of
                // loginByCode.
                if (!ckAgree.isChecked()) {
                    if (dialogClause != null) {
                        dialogClause.dismiss();
                        dialogClause = null;
                    }
                    dialogClause = new DialogClause(LoginActivity.this, R.style.dialog_style);
                    dialogClause.show();
                    dialogClause.setClickListener(new DialogClause.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            ckAgree.setChecked(true);
                            getCode();
                            dialogClause.dismiss();
                        }

                        @Override
                        public void doCancel() {
                            dialogClause.dismiss();
                        }
                    });
                } else {
                    getCode();
                }

                break;
        }
    }

    /**
     * Checks the network first and shows the check_network toast when it is off. The request to
     * UserManager runs on its own thread. Only a true result comes back to the UI thread to start
     * the countdown and confirm the send; a false result shows nothing here.
     */
    private void getCode() {
        if (ZBNetUtil.isNetWork(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = UserManager.getCode(et_phone.getText().toString().trim());
                    if (result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setCodeTime();
                                showToast("验证码发送成功");
                            }
                        });
                    }
                }
            }).start();
        } else {
            showToast(getString(R.string.check_network));
        }
    }

    /**
     * No network check is made here. A non-null result from userLogin opens HomeActivity and
     * finishes this activity, so Back does not return to the login screen; a null result leaves
     * the screen as it is, with no message from this method.
     */
    private void loginByCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (UserManager.userLogin(et_phone.getText().toString().trim(), et_code.getText().toString().trim()) != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * 发送验证码倒计时计时器
     */
    private void setCodeTime() {
        // The timer runs 60000 ms with 1000 ms ticks. millisUntilFinished / 1000 floors, so 59990 ms
        // remaining shows "已发送(59)".
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Guards the label before each tick updates it.
                if (tv_code == null) {
                    return;
                }
                // The label is kept unclickable on every tick, so no new code can be requested
                // until onFinish makes it clickable again.
                tv_code.setClickable(false);
                tv_code.setText("已发送(" + (millisUntilFinished / 1000) + ")");
            }

            @Override
            public void onFinish() {
                // Restores the label's click handling and its default get_code text once the 60
                // seconds are up.
                tv_code.setClickable(true);
                tv_code.setText(getString(R.string.but_get_code));
            }
        };
        countDownTimer.start();

    }


    /**
     * Cancels the shared toast and any running countdown, so no tick touches this screen's label
     * after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelToast();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Static, so it is shared by every instance and every caller of showToast.
     */
    private static Toast mToast;

    /**
     * 取消吐丝
     */
    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Cancels any toast still showing and builds a new short toast on the activity ActivityUtils
     * reports as topmost, so a fast run of messages shows only the latest. Both branches create
     * the toast the same way and differ only in the cancel.
     */
    public static void showToast(String msg) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
            mToast = Toast.makeText(ActivityUtils.getTopActivity(), msg, Toast.LENGTH_SHORT);
        } else {
            mToast = Toast.makeText(ActivityUtils.getTopActivity(), msg, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }
}
