/*
 * Shows the saved pen's name, battery level and connection state, and lets the user reconnect or
 * start pairing again. On creation it takes the connected device from ZBPenManager and reads the
 * stored pen MAC and name from private files. If no pen is connected and the state is UnConnected,
 * it tries to connect by the saved name once permissions pass. Pen events then switch the view
 * between loading, connected and disconnected layouts and update the battery percentage. A
 * successful connection closes the screen after 1.5 seconds.
 */
package com.welraria.papercloud.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.tstudy.blepenlib.data.BleDevice;
import com.welraria.common.ZBPrivateFileUtil;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.pen.ZBPenEventObject;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.pen.ZBPenStateEnum;

/**
 * 智能笔详情
 */
public class PenDetailActivity extends AActivityBase implements View.OnClickListener {

    private ImageView iv_no, iv_right, iv_back, iv_loading;
    private ImageView detail_electricityim;
    private LinearLayout ll_back, ll_loading;
    private TextView tv_bar_title, tv_true, detail_idlianjieno, tv_dian, tv_sid, tv_meiyong;
    private Button tv_line, but_detail;
    private RelativeLayout rl_yes, rl_no;
    /**
     * Read from the private-file keys "penMac" and "penName"; penName is what every connect call
     * and name label uses.
     */
    private String penMac, penName;
    /**
     * Taken once in onCreate; later pen events update the views but not this field.
     */
    private BleDevice connectedPen = null;


    public PenDetailActivity() {
        super("我的笔");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pen_detail);
        initView();

        connectedPen = ZBPenManager.connectedPen;
        penMac = ZBPrivateFileUtil.read(this, "penMac");
        penName = ZBPrivateFileUtil.read(this, "penName");
        LogUtils.e(penMac, "penmac", penName);


        if (connectedPen == null) {  //未连接笔
            // Connecting starts automatically only in the UnConnected state, and only if
            // checkPermissions passes; in any other state the screen just shows the saved name.
            if (ZBPenManager.penState() == ZBPenStateEnum.UnConnected) {
                if (ZBPenManager.checkPermissions(PenDetailActivity.this))
                    ZBPenManager.connect(penName);
            }
            // With no connected pen the battery shows "--", the name comes from the saved file,
            // and the connected badge is hidden.
            tv_dian.setText("--");
            tv_sid.setText(penName);
            tv_true.setVisibility(View.GONE);
        } else {
            tv_sid.setText(connectedPen.getName());
            tv_line.setVisibility(View.GONE);
            // Shows ZBPenManager.currentBattery followed by a percent sign, and hides the connect
            // button.
            tv_dian.setText(ZBPenManager.currentBattery+"%");
        }


    }

    private void initView() {
        tv_bar_title = findViewById(R.id.tv_bar_title);
        iv_right = findViewById(R.id.iv_right);
        iv_back = findViewById(R.id.iv_back);
        iv_loading = findViewById(R.id.iv_loading);
        ll_back = findViewById(R.id.ll_back);
        detail_electricityim = findViewById(R.id.detail_electricityim);
        ll_loading = findViewById(R.id.ll_loading);
        // The loading row starts hidden, but its spinner is started below, so it is already
        // turning whenever the row is shown.
        ll_loading.setVisibility(View.GONE);

        // Loads the rotation from R.anim.anim_rotate and gives it a linear interpolator for an
        // even spin.
        Animation circle_anim = AnimationUtils.loadAnimation(MyApp.getInstance(), R.anim.anim_rotate);
        circle_anim.setInterpolator(new LinearInterpolator());  //设置匀速旋转
        iv_loading.startAnimation(circle_anim);

        tv_true = findViewById(R.id.tv_true);
        rl_yes = findViewById(R.id.rl_yes);
        iv_no = findViewById(R.id.iv_no);
        detail_idlianjieno = findViewById(R.id.detail_idlianjieno);
        rl_no = findViewById(R.id.rl_no);
        tv_dian = findViewById(R.id.tv_dian);
        tv_sid = findViewById(R.id.tv_sid);
        tv_meiyong = findViewById(R.id.tv_meiyong);
        but_detail = findViewById(R.id.but_detail);
        but_detail.setOnClickListener(this);
        tv_line = findViewById(R.id.tv_line);
        tv_line.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_detail:  //重新配对
                // Opens the bind screen without finishing this one, so Back returns here.
                Intent intent = new Intent(PenDetailActivity.this, PenBindActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_line:   //连接
                LogUtils.e("执行连");
                // Reconnects to the saved pen name, but only after the permission check passes.
                if (ZBPenManager.checkPermissions(PenDetailActivity.this)) {
                    ZBPenManager.connect(penName);
                }
                break;

        }

    }


    @Override
    public void doPenEvent(ZBPenEventObject eventObject) {
        super.doPenEvent(eventObject);

        switch (eventObject.getPenEventEnum()) {
            // Swaps the connect button for the loading spinner while pairing runs.
            case onStartConnect:
                ll_loading.setVisibility(View.VISIBLE);
                tv_line.setVisibility(View.GONE);
                break;
            case onConnectSuccess:
                Object[] penParams = eventObject.getEventParams();
                tv_sid.setText(penParams[0].toString());
                tv_sid.setText(penName);
                tv_true.setVisibility(View.VISIBLE);
                ll_loading.setVisibility(View.GONE);
                tv_line.setVisibility(View.GONE);
                // The battery shows "--" until an onBatteryChanged event arrives, and the screen
                // closes 1500 ms after this.
                tv_dian.setText("--");
                //返回上个界面
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();

                    }
                }, 1500);
                break;
            // A failed connection and a disconnect lead to the same view: no badge, no spinner,
            // the saved name, and the connect button offered again.
            case onConnectFailed:
                tv_dian.setText("--");
                tv_sid.setText(penName);
                tv_true.setVisibility(View.GONE);
                tv_line.setVisibility(View.VISIBLE);
                ll_loading.setVisibility(View.GONE);
                break;
            case onDisConnected:
                tv_dian.setText("--");
                tv_sid.setText(penName);
                tv_true.setVisibility(View.GONE);
                tv_line.setVisibility(View.VISIBLE);
                ll_loading.setVisibility(View.GONE);
                break;
            case onBatteryChanged:
                // Only the second element of the String array is shown, with a percent sign
                // appended: a value of 80 there reads "80%".
                String[] batteryParams = (String[]) eventObject.getEventParams();
                tv_dian.setText(batteryParams[1] + "%");
                break;

        }


    }
}
