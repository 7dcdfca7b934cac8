/*
 * On create it sets the pen icon from ZBPenManager.penState() and adds HomePageFragment into
 * fl_content. It then starts ZBPenManager and, when a pen MAC is saved in private storage,
 * reconnects to it with the saved name. Pen events keep the icon in step with the link, and
 * onDestroy stops the manager's thread. refreshList forwards a search key to the fragment once the
 * fragment exists.
 */
package com.welraria.papercloud.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welraria.common.ZBPrivateFileUtil;
import com.welraria.control.ZBClickLimitUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.pen.ZBPenEventObject;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.pen.ZBPenStateEnum;
import com.welraria.papercloud.view.fragment.HomePageFragment;

/**
 * Home: the components and their forms (HomePageFragment), the pen button and the history button.
 * Starts the pen manager and reconnects the saved pen.
 */
public class HomeActivity extends AActivityBase {

    /**
     * Public so other code can reach the fragment; null until onCreate sets it.
     */
    public HomePageFragment homePageFragment;
    private ImageView iv_attribute;
    private LinearLayout ll_history;

    public HomeActivity() {
        super("纸云填报");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initView();
        // pen_b_g marks a connected pen and pen_b any other state, the same pair doPenEvent
        // switches between.
        if (ZBPenStateEnum.Connected == ZBPenManager.penState()) {
            iv_attribute.setImageResource(R.mipmap.pen_b_g);
        } else {
            iv_attribute.setImageResource(R.mipmap.pen_b);
        }
        homePageFragment = new HomePageFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fl_content, homePageFragment).commit();

        // This screen was registered as a pen listener in super.onCreate, before init and the auto
        // connect below.
        ZBPenManager.init();
        String penMac = ZBPrivateFileUtil.read(this, "penMac");
        // A null or empty saved MAC skips the auto connect, and the pen icon then leads to the
        // bind screen.
        if (!TextUtils.isEmpty(penMac)) {
            ZBPenManager.autoConnect(penMac, ZBPrivateFileUtil.read(this, "penName"));
        }
    }

    private void initView() {
        iv_attribute = findViewById(R.id.iv_attribute);
        ll_history = findViewById(R.id.ll_history);
        // Bind screen when no pen is saved, the pen's detail otherwise.
        iv_attribute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ZBClickLimitUtil.isFastClick()) {
                    String penMac = ZBPrivateFileUtil.read(HomeActivity.this, "penMac");
                    if (TextUtils.isEmpty(penMac)) {
                        startActivity(new Intent(HomeActivity.this, PenBindActivity.class));
                    } else {
                        startActivity(new Intent(HomeActivity.this, PenDetailActivity.class));
                    }
                }
            }
        });
        ll_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ZBClickLimitUtil.isFastClick()) {
                    startActivity(new Intent(HomeActivity.this, HistoryActivity.class));
                }
            }
        });
    }

    /**
     * Reloads the components whose name contains key; the picked one stays picked while it exists.
     */
    public void refreshList(String key) {
        // Before onCreate creates the fragment, the call does nothing.
        if (homePageFragment != null) {
            homePageFragment.getData(key);
        }
    }

    @Override
    public void doPenEvent(ZBPenEventObject msg) {
        // Super runs first, so a connect failure message is toasted as well as the icon reset.
        super.doPenEvent(msg);
        switch (msg.getPenEventEnum()) {
            case onConnectSuccess:
                iv_attribute.setImageResource(R.mipmap.pen_b_g);
                break;
            case onConnectFailed:
            // Failure and disconnect share the plain icon.
            case onDisConnected:
                iv_attribute.setImageResource(R.mipmap.pen_b);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the manager's thread before the base class unregisters this screen from the pen.
        ZBPenManager.stopThread();
        super.onDestroy();
    }
}
