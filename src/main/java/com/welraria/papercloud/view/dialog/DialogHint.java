/*
 * Asks the user to confirm or cancel, with a title and message fixed at construction. Both buttons
 * only forward to the listener given by setClickListener. Closing the dialog and acting on the
 * choice are both left to that listener.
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
import android.widget.TextView;

import com.welraria.common.ZBDensityUtil;
import com.welraria.papercloud.R;

/**
 * 提示对话框：标题、内容、取消和确定。两个按钮都只调用监听，关闭由调用方决定。
 */
public class DialogHint extends Dialog {

    Context mcontext;
    private String title;
    private String message;

    public DialogHint(Context context, int theme, String title, String message) {
        super(context, theme);
        this.mcontext = context;
        this.title = title;
        this.message = message;
        // Title and message are read into the views only once, in init, and have no setters, so
        // the text shown never changes afterwards.
        init();
    }

    public void init() {
        View rootview = LayoutInflater.from(mcontext).inflate(R.layout.dialog_hint, null);
        setContentView(rootview);
        TextView tv_title = rootview.findViewById(R.id.tv_title);
        TextView tv_message = rootview.findViewById(R.id.tv_message);
        LinearLayout qvding = rootview.findViewById(R.id.ll_qveding);
        LinearLayout cancal = rootview.findViewById(R.id.ll_cancle);
        tv_title.setText(title);
        tv_message.setText(message);
        cancal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called without a null check, so setClickListener must come before any tap on
                // either button.
                clickListenerInterface.doCancel();
            }
        });
        qvding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListenerInterface.doConfirm();
            }
        });
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // A full-width, centred window with 40 dp of decor padding on each side.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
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
     * Shared by both buttons, so a later setClickListener replaces it for both.
     */
    private ClickListenerInterface clickListenerInterface;

    public void setClickListener(ClickListenerInterface li) {
        this.clickListenerInterface = li;
    }
}
