/*
 * Every screen joins a static list ordered by its last create or resume, so getTopActivity returns
 * the most recent one and findActivity searches newest first; onDestroy takes it out. Each
 * instance registers with ZBPenManager in onCreate and unregisters in onDestroy. Pen events arrive
 * through doZBPenEvent and go on to the overridable doPenEvent. Subclasses pass a title to the
 * constructor, and setContentView binds the bar title and both back views if the layout has them.
 */
package com.welraria.papercloud.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.pen.ZBPenEventEnum;
import com.welraria.papercloud.pen.ZBPenEventObject;
import com.welraria.papercloud.pen.ZBPenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: keeps the live instances (the last one is the top), listens to the pen
 * for its lifetime, and sets the title bar (tv_bar_title, ll_back, iv_back) when the layout has one.
 */
public class AActivityBase extends AppCompatActivity implements ZBPenManager.ZBPenMangerInterface {

    /**
     * Ordered oldest to newest by last create or resume; removing before adding keeps a single
     * entry per instance.
     */
    private static List<AActivityBase> activityList = new ArrayList<>();
    /**
     * Kept so the next toast can cancel the one still showing.
     */
    private static Toast mToast;
    private String title;

    public AActivityBase(String title) {
        this.title = title;
    }

    public static AActivityBase getTopActivity() {
        if (activityList.size() == 0) {
            return null;
        }
        return activityList.get(activityList.size() - 1);
    }

    public static AActivityBase findActivity(Class<?> cls) {
        for (int i = activityList.size() - 1; i >= 0; i--) {
            // Needs an exact class match and searches newest first; a subclass of cls is not
            // found.
            if (activityList.get(i).getClass() == cls) {
                return activityList.get(i);
            }
        }
        return null;
    }

    public static AActivityBase getHomeActivity() {
        return findActivity(HomeActivity.class);
    }

    /**
     * One toast at a time, on the top live screen, or on the application when there is none. A call
     * from a worker thread is handed to the main thread.
     */
    public static void showToast(String msg) {
        // Reposting to the main looper means the toast work below always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
            return;
        }
        if (mToast != null) {
            mToast.cancel();
        }
        Context context = getTopActivity();
        if (context == null) {
            context = MyApp.getInstance();
        }
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityList.remove(this);
        activityList.add(this);
        ZBPenManager.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves a screen shown again, such as HomeActivity after a child screen finishes, back to
        // the top of the list.
        activityList.remove(this);
        activityList.add(this);
    }

    @Override
    protected void onDestroy() {
        activityList.remove(this);
        // Stops pen events from reaching a destroyed screen.
        ZBPenManager.remove(this);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        TextView tv_bar_title = findViewById(R.id.tv_bar_title);
        // An empty title leaves the layout's own text.
        if (tv_bar_title != null && !TextUtils.isEmpty(title)) {
            tv_bar_title.setText(title);
        }
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        View ll_back = findViewById(R.id.ll_back);
        if (ll_back != null) {
            ll_back.setOnClickListener(backListener);
        }
        View iv_back = findViewById(R.id.iv_back);
        if (iv_back != null) {
            iv_back.setOnClickListener(backListener);
        }
    }

    @Override
    public void doZBPenEvent(ZBPenEventObject penEventObject) {
        doPenEvent(penEventObject);
    }

    @Override
    public AActivityBase getActivity() {
        return this;
    }

    /**
     * Subclasses call this first. A connect failure that carries a message shows it.
     */
    public void doPenEvent(ZBPenEventObject eventObject) {
        if (eventObject.getPenEventEnum() == ZBPenEventEnum.onConnectFailed) {
            Object[] params = eventObject.getEventParams();
            // Needs at least two params with a non-null second one; otherwise the failure shows
            // nothing.
            if (params != null && params.length > 1 && params[1] != null) {
                showToast(params[1].toString());
            }
        }
    }
}
