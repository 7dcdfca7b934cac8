/*
 * Shows a modal clause dialog that tapping outside or pressing back cannot dismiss, so the user
 * must press one of its two buttons. The constructor builds the view through init. There, the
 * agreement text opens WebActivity with a fixed url and title, and the two buttons forward their
 * taps to the listener given by setClickListener.
 */
package com.welraria.papercloud.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.welraria.common.ZBDensityUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.view.activity.WebActivity;

public class DialogClause extends Dialog {

    /**
     * Kept from the constructor to start WebActivity and to convert dp to pixels.
     */
    Context mcontext;

    public DialogClause(Context context, int theme) {
        super(context, theme);
        this.mcontext = context;

        // Runs after mcontext is assigned, because the padding and the agreement click handler
        // both read it.
        init();
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public void init() {
        // Inflated with no parent, so the dialog's size and position come from the window settings
        // set below.
        View rootview = LayoutInflater.from(ActivityUtils.getTopActivity()).inflate(R.layout.dialog_clause, null);
        setContentView(rootview);
        LinearLayout llConfirm = rootview.findViewById(R.id.ll_qveding);
        LinearLayout llCancel = rootview.findViewById(R.id.ll_cancle);
        TextView tv_agreement = rootview.findViewById(R.id.tv_agreement);

        tv_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mcontext, WebActivity.class);
                intent.putExtra("url", "https://policy.example/htPolicy");
                intent.putExtra("title","隐私政策");
                mcontext.startActivity(intent);
            }
        });
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing here dismisses the dialog, so closing it is left to the listener.
                clickListenerInterface.doCancel();
            }
        });
        llConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListenerInterface.doConfirm();
            }
        });
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // With full width and 40 dp of decor-view padding per side, the centred dialog leaves a 40
        // dp margin on each side.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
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
        void doCancel();
    }

    /**
     * Read only when a button is tapped, so it must be set before the user can tap one.
     */
    private ClickListenerInterface clickListenerInterface;

    public void setClickListener(ClickListenerInterface li) {
        this.clickListenerInterface = li;
    }

}
