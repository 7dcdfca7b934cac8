/*
 * Lists the discovered pens by name, one row per BleDevice, and connects to a pen through
 * ZBPenManager when its row is tapped.
 */
package com.welraria.papercloud.view.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tstudy.blepenlib.data.BleDevice;
import com.welraria.papercloud.R;
import com.welraria.papercloud.pen.ZBPenManager;

import java.util.List;

/**
 * 搜索到的已授权智能笔，点击一行连接该笔
 */
public class DeviceAdapter extends BaseQuickAdapter<BleDevice, BaseViewHolder> {
    public DeviceAdapter(List<BleDevice> data) {
        super(R.layout.item_device, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final BleDevice item) {
        helper.setText(R.id.tv_name, item.getName());
        // The listener is set on every bind, because recycled rows must point at their current
        // item. The connection is made by the pen's name, not by the device object.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZBPenManager.connect(item.getName());
            }
        });
    }
}
