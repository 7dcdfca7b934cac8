/*
 * Needs a live PaintingActivity, found newest first through AActivityBase.findActivity, and reads
 * its DrawPaintFragment list. It collects the page of every fragment whose showPage equals the
 * pageNum extra and preselects the first one. On confirm it hands the chosen page to
 * PaintingActivity.currentPageNum and closes. The adapter is given this screen, and setChoosePage
 * changes the pick and refreshes it.
 */
package com.welraria.papercloud.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welraria.papercloud.R;
import com.welraria.papercloud.view.adapter.ChooseTaskPageAdapter;
import com.welraria.papercloud.view.fragment.DrawPaintFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Several pages of the painting task show the paper page written on: the user picks the page the
 * writing goes to.
 */
public class ChooseTaskPageActivity extends AActivityBase {

    private RecyclerView rv_page;
    private TextView tv_confirm;
    private ChooseTaskPageAdapter chooseTaskPageAdapter;
    private PaintingActivity paintingActivity;
    private int choosePage;

    public ChooseTaskPageActivity() {
        super("选择页面");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_task_page);
        paintingActivity = (PaintingActivity) AActivityBase.findActivity(PaintingActivity.class);
        // A missing extra reads as 0.
        int pageNum = getIntent().getIntExtra("pageNum", 0);
        List<Integer> pages = new ArrayList<>();
        for (DrawPaintFragment drawPaintFragment : paintingActivity.drawPaintFragmentsList) {
            // Example: fragments with page and showPage of (0,1), (1,2) and (2,1) and pageNum 1
            // give pages [0, 2], and choosePage starts at 0.
            if (drawPaintFragment.getShowPage() == pageNum) {
                pages.add(drawPaintFragment.getPage());
            }
        }
        // No match leaves choosePage at its default 0 and the list empty.
        if (pages.size() > 0) {
            choosePage = pages.get(0);
        }
        rv_page = findViewById(R.id.rv_page);
        tv_confirm = findViewById(R.id.tv_confirm);
        rv_page.setLayoutManager(new LinearLayoutManager(this));
        chooseTaskPageAdapter = new ChooseTaskPageAdapter(pages, getIntent().getStringExtra("taskId"), paintingActivity, pageNum, this);
        rv_page.setAdapter(chooseTaskPageAdapter);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paintingActivity.currentPageNum(choosePage);
                finish();
            }
        });
    }

    public int getChoosePage() {
        return choosePage;
    }

    public void setChoosePage(int choosePage) {
        this.choosePage = choosePage;
        chooseTaskPageAdapter.notifyDataSetChanged();
    }
}
