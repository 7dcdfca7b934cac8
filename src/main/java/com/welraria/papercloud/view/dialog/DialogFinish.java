/*
 * Tells the user a form is finished. Its confirm button calls the caller's listener and then
 * reloads Home's list with an empty search key. The dialog spans the width with 40 dp of side
 * padding. It does not dismiss itself, so that is left to the listener.
 */
package com.welraria.papercloud.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.welraria.common.ZBDensityUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.view.activity.AActivityBase;
import com.welraria.papercloud.view.activity.HomeActivity;

/**
 * 单据已完成填报的提示，确定后刷新首页列表。
 */
public class DialogFinish extends Dialog {

    Context mcontext;

    public DialogFinish(Context context, int theme) {
        super(context, theme);
        this.mcontext = context;
        init();
    }

    public void init() {
        View rootview = LayoutInflater.from(mcontext).inflate(R.layout.dialog_finish, null);
        setContentView(rootview);
        LinearLayout qvding = rootview.findViewById(R.id.ll_qveding);
        qvding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a check, so setClickListener must be called
                // before the user can tap confirm.
                clickListenerInterface.doConfirm();
                // The finished form leaves Home's list of forms to fill.
                HomeActivity homeActivity = (HomeActivity) AActivityBase.getHomeActivity();
                // Home may not exist, and in that case only the listener runs.
                if (homeActivity != null) {
                    homeActivity.refreshList("");
                }
            }
        });
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // 40 dp of decor padding on each side of a full-width, centred window.
        int padding = ZBDensityUtil.dip2px(mcontext, 40.0F);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.getDecorView().setPadding(padding, 0, padding, 0);
        dialogWindow.setAttributes(lp);
    }

    /**
     * 点击监听
     */
    public interface ClickListenerInterface {
        void doConfirm();
    }

    /**
     * Set by setClickListener and null until then.
     */
    private ClickListenerInterface clickListenerInterface;

    public void setClickListener(ClickListenerInterface li) {
        this.clickListenerInterface = li;
    }
}
