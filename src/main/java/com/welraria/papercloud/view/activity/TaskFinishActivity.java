/*
 * Shows the page images of a finished task as a vertical list. It numbers the pages from 1 up to
 * the pageCount extra and hands them, with the taskId extra, to TaskFinishAdapter.
 */
package com.welraria.papercloud.view.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welraria.papercloud.R;
import com.welraria.papercloud.view.adapter.TaskFinishAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The page images of a finished task (extras taskId, pageCount).
 */
public class TaskFinishActivity extends AActivityBase {

    private RecyclerView rv_page;

    public TaskFinishActivity() {
        super("填报详情");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_finish);
        initView();
        String taskId = getIntent().getStringExtra("taskId");
        // A missing pageCount defaults to 0, which leaves the list empty.
        int pageCount = getIntent().getIntExtra("pageCount", 0);
        List<Integer> pages = new ArrayList<>();
        // Page numbers are 1-based, so a pageCount of 3 gives [1, 2, 3].
        for (int i = 1; i <= pageCount; i++) {
            pages.add(i);
        }
        rv_page.setLayoutManager(new LinearLayoutManager(this));
        rv_page.setAdapter(new TaskFinishAdapter(pages, taskId));
    }

    private void initView() {
        rv_page = findViewById(R.id.rv_page);
    }
}
