/*
 * Walks the user through finding and pairing a pen over Bluetooth, driven by the pen events
 * delivered to doPenEvent. One button starts a scan when its text reads start_search or
 * search_again, and opens PenDetailActivity once it reads amount_of_information, so its text also
 * serves as the screen's state. When a scan finishes, the found devices' names go to
 * PenInfoManager on a background thread. Only devices whose names it returns are put in the
 * DeviceAdapter list. Starting a connection shows the pen ID with a spinning icon, and success
 * shows a confirmation and closes the screen after 1.5 seconds.
 */
package com.welraria.papercloud.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.tstudy.blepenlib.data.BleDevice;
import com.welraria.common.ZBNetUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.PenInfoManager;
import com.welraria.papercloud.pen.ZBPenEventObject;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.view.adapter.DeviceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能笔绑定
 */
public class PenBindActivity extends AActivityBase implements View.OnClickListener {


    private TextView tv_bar_title;
    private ImageView iv_back;
    private ImageView ll_pen;
    private RecyclerView recycle_two_con;
    private DeviceAdapter deviceAdapter;
    /**
     * Backing list handed to DeviceAdapter. Its contents are replaced only on the UI thread, after
     * the authorization check.
     */
    private List<BleDevice> adapterList;
    private LinearLayout ll_list, ll_connect;
    private TextView link_texto, link_textt, tv_devicemac;
    /**
     * Every device from the current scan. It is cleared when a scan starts and is read only
     * through a copy taken on the UI thread.
     */
    private List<BleDevice> searchList;
    private Button link_next_but;
    private ImageView iv_loading;
    private LinearLayout ll_success;

    public PenBindActivity() {
        super("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pen_bind);

        searchList = new ArrayList<>();
        adapterList = new ArrayList<>();
        initView();
        // The adapter is built after initView, because recycle_two_con is found there; the list
        // stays empty until a scan's results are authorized.
        deviceAdapter = new DeviceAdapter(adapterList);
        recycle_two_con.setLayoutManager(new LinearLayoutManager(this));
        recycle_two_con.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();



    }

    private void initView() {
        tv_bar_title = findViewById(R.id.tv_bar_title);
        iv_back = findViewById(R.id.iv_back);
        ll_pen = findViewById(R.id.ll_pen);
        recycle_two_con = findViewById(R.id.recycle_two_con);
        ll_list = findViewById(R.id.ll_list);
        link_texto = findViewById(R.id.link_texto);
        link_textt = findViewById(R.id.link_textt);
        link_next_but = findViewById(R.id.link_next_but);
        link_next_but.setOnClickListener(this);
        ll_connect = findViewById(R.id.ll_connect);
        ll_connect.setOnClickListener(this);
        tv_devicemac = findViewById(R.id.tv_devicemac);
        tv_devicemac.setOnClickListener(this);
        iv_loading = findViewById(R.id.iv_loading);
        iv_loading.setOnClickListener(this);
        ll_success = findViewById(R.id.ll_success);
        ll_success.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.link_next_but:
                //开始搜索
                if (link_next_but.getText().equals(getString(R.string.start_search)) || link_next_but.getText().equals(getString(R.string.search_again))) {
                    // The scan starts only if ZBPenManager.checkPermissions returns true for this
                    // activity.
                    if (ZBPenManager.checkPermissions(PenBindActivity.this))
                        ZBPenManager.startScan();
                } else if (link_next_but.getText().equals(getString(R.string.amount_of_information))) {  //跳转到详情页面
                    // This branch is reachable once onConnectSuccess has set the button to
                    // amount_of_information. The bind screen closes as the detail screen opens.
                    Intent intent = new Intent(PenBindActivity.this, PenDetailActivity.class);
                    startActivity(intent);
                    finish();
                }

                break;

        }

    }

    /**
     * Runs the base class handling first, then updates this screen by event type.
     */
    @Override
    public void doPenEvent(ZBPenEventObject eventObject) {
        super.doPenEvent(eventObject);
        switch (eventObject.getPenEventEnum()) {
            case onScanStarted:
                // Clearing here keeps devices from an earlier scan out of this scan's results.
                searchList.clear();
                link_next_but.setText(getString(R.string.is_scanning));
                break;

            case onScanFinished:
                link_next_but.setText(getString(R.string.search_again));  //修改button文本
                ll_pen.setVisibility(View.GONE);
                ll_list.setVisibility(View.VISIBLE);
                link_texto.setVisibility(View.GONE);
                link_textt.setVisibility(View.GONE);
                // The scan result arrives as a BleDevice array; an empty array skips the whole
                // lookup and leaves the shown list unchanged.
                BleDevice[] penInfoArray = (BleDevice[]) eventObject.getEventParams();
                List<String> penName = new ArrayList<>();
                if (penInfoArray != null && penInfoArray.length == 0) {
                } else {
                    for (int i = 0; i < penInfoArray.length; i++) {
                        searchList.add(penInfoArray[i]);
                        penName.add(penInfoArray[i].getName());
                        LogUtils.e("扫描到的笔", penInfoArray[i].getName());
                    }
                    if (penName.size() == 0) {
                        deviceAdapter.notifyDataSetChanged();
                        return;
                    }
                    // The authorization lookup needs the network; without it only the
                    // check_network toast appears and the shown list keeps its previous contents.
                    if (ZBNetUtil.isNetWork(this)) {
                        // Works on a copy of searchList, taken here on the UI thread that changes it.
                        List<BleDevice> scanPen = new ArrayList<>(searchList);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sends every scanned name and gets back the names that are
                                // authorized; a null result leaves the adapter as it was.
                                List<String> penList = PenInfoManager.isPenAuthorized(penName);
                                if (penList != null) {
                                    LogUtils.e(penList.size());
                                    // The matches are gathered here and put in the adapter's list
                                    // on the UI thread. A matched device is removed
                                    // and j stepped back, so the element that shifts into slot j
                                    // is still checked. Each scanned device is added at most once,
                                    // in scan order. Example: scanned [A, B, C] and authorized [C,
                                    // A] gives [A, C].
                                    List<BleDevice> found = new ArrayList<>();
                                    for (int j = 0; j < scanPen.size(); j++) {
                                        for (int i = 0; i < penList.size(); i++) {
                                            if (penList.get(i).trim().equals(scanPen.get(j).getName().trim())) {
                                                found.add(scanPen.get(j));
                                                scanPen.remove(j);
                                                j--;
                                                break;
                                            }
                                        }
                                    }
                                    LogUtils.e(found.size());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapterList.clear();
                                            adapterList.addAll(found);
                                            deviceAdapter.notifyDataSetChanged();
                                        }
                                    });


                                }
                            }
                        }).start();
                    } else {
                        showToast(getString(R.string.check_network));
                    }

                }

                break;
            case onStartConnect:
                // The first event parameter is shown as the pen ID.
                Object[] penParams = eventObject.getEventParams();
                link_next_but.setText("正在配对，请稍后...");
                link_texto.setVisibility(View.GONE);
                link_textt.setVisibility(View.GONE);
                ll_list.setVisibility(View.GONE);
                ll_connect.setVisibility(View.VISIBLE);
                tv_devicemac.setText("PenID:" + penParams[0].toString());
                // Spins the loading icon about its own center: one full turn every 2000 ms at a
                // steady speed, repeated without end, starting after a 10 ms offset.
                RotateAnimation rotateAnimation = new RotateAnimation(//
                        0, 360f, //
                        Animation.RELATIVE_TO_SELF, 0.5f, //
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setDuration(2000L);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setStartOffset(10);
                iv_loading.setAnimation(rotateAnimation);


                break;
            // The confirmation replaces the connecting view, and the screen closes 1500 ms later
            // through a Handler post.
            case onConnectSuccess:
                ll_connect.setVisibility(View.GONE);
                ll_success.setVisibility(View.VISIBLE);
                link_next_but.setText(getString(R.string.amount_of_information));
                //延时关闭页面
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();

                    }
                }, 1500);
                break;
        }

    }
}
