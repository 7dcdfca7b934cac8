/*
 * Lists the recognised values of a form as rows of page, row, column and value, and forwards to
 * signing. It parses the JSON stroke list from the extras into models, sorts them and inflates one
 * row per model into a linear layout. The next button hands the sign metadata and the unchanged
 * JSON string on to SignActivity and closes this screen.
 */
package com.welraria.papercloud.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welraria.papercloud.R;
import com.welraria.papercloud.model.DiscernModel;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.model.TemplateMetadataModel;
import com.welraria.papercloud.view.dialog.DialogDiscern;

import java.util.Comparator;
import java.util.List;

/**
 * 检查单数据表：按页、行、列列出识别值，下一步进入签章。
 */
public class TableActivity extends AActivityBase {

    private LinearLayout ll_table;
    private TextView tv_name, tv_next;
    private TemplateMetadataModel sign;
    private TaskFileModel taskMessage;
    private String discernStrokeAllList;

    public TableActivity() {
        super("数据表");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        initView();
        // taskMessage is used here only for the file name, because SignActivity takes its task
        // from PaintingActivity instead.
        sign = (TemplateMetadataModel) getIntent().getSerializableExtra("sign");
        taskMessage = (TaskFileModel) getIntent().getSerializableExtra("taskMessage");
        discernStrokeAllList = getIntent().getStringExtra("discernStrokeAllList");
        tv_name.setText(taskMessage.getFileName());
        List<DiscernModel> discernModels = JSONObject.parseArray(discernStrokeAllList, DiscernModel.class);
        // Sorts by page, then row, then column: (1,1,2) comes before (1,2,1), which comes before
        // (2,1,1).
        discernModels.sort(Comparator.comparing(DiscernModel::getPageNum).thenComparing(DiscernModel::getRowNum).thenComparing(DiscernModel::getColumnNum));
        // Values go through DialogDiscern.number, so 5.0 shows as 5 and a null value as an empty
        // cell.
        for (DiscernModel discernModel : discernModels) {
            // Inflated against ll_table but not attached, so the row gets that parent's layout
            // params before addView.
            View item = LayoutInflater.from(this).inflate(R.layout.item_table, ll_table, false);
            ((TextView) item.findViewById(R.id.tv_page)).setText("" + discernModel.getPageNum());
            ((TextView) item.findViewById(R.id.tv_row)).setText("" + discernModel.getRowNum());
            ((TextView) item.findViewById(R.id.tv_column)).setText("" + discernModel.getColumnNum());
            ((TextView) item.findViewById(R.id.tv_value)).setText(DialogDiscern.number(discernModel.getChangeValue()));
            ll_table.addView(item);
        }
    }

    private void initView() {
        ll_table = findViewById(R.id.ll_table);
        tv_name = findViewById(R.id.tv_name);
        tv_next = findViewById(R.id.tv_next);
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TableActivity.this, SignActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("sign", sign);
                intent.putExtras(bundle);
                // The raw JSON string is passed on, not the sorted list, so SignActivity submits
                // exactly what this screen received.
                intent.putExtra("discernStrokeAllList", discernStrokeAllList);
                startActivity(intent);
                // Closing here keeps this table out of the back stack once signing starts.
                finish();
            }
        });
    }
}
