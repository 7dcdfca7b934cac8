/*
 * Shows a loading dialog whose icon spins from the moment the dialog is built.
 */
package com.welraria.papercloud.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.welraria.papercloud.R;

/**
 * 加载中：旋转的图标。
 */
public class DialogLoading extends Dialog {

    Context mcontext;
    public ImageView iv_image;

    public DialogLoading(Context context, int theme) {
        super(context, theme);
        this.mcontext = context;
        init();
    }

    public void init() {
        View rootview = LayoutInflater.from(mcontext).inflate(R.layout.dialog_loading, null);
        setContentView(rootview);
        iv_image = rootview.findViewById(R.id.iv_image);
        // The rotation comes from the anim_rotate resource. It starts in init, before show, so the
        // icon is already turning when the dialog appears.
        Animation circle_anim = AnimationUtils.loadAnimation(mcontext, R.anim.anim_rotate);
        circle_anim.setInterpolator(new LinearInterpolator());  //设置匀速旋转
        iv_image.startAnimation(circle_anim);
    }
}
