/*
 * On create, a worker thread loads every component through TaskManager.getTaskList and flattens
 * operations and their files, skipping null lists. It keeps the files whose isFinish is 1, and the
 * result replaces the adapter's list on the UI thread. A tap opens TaskFinishActivity with that
 * file's taskId and pageCount.
 */
package com.welraria.papercloud.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.welraria.control.ZBClickLimitUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.TaskManager;
import com.welraria.papercloud.model.TaskModel;
import com.welraria.papercloud.view.adapter.HistoryContentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The finished files of all components; a tap shows the file's pages.
 */
public class HistoryActivity extends AActivityBase {

    private RecyclerView rv_history;
    private HistoryContentAdapter historyContentAdapter;
    /**
     * The same list object is handed to the adapter, so it is changed only on the UI thread and
     * each change is followed by notifyDataSetChanged.
     */
    private List<TaskModel.OperationListDTO.FileListDTO> fileList = new ArrayList<>();

    public HistoryActivity() {
        super("历史记录");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initView();
        getData();
    }

    private void initView() {
        rv_history = findViewById(R.id.rv_history);
        historyContentAdapter = new HistoryContentAdapter(fileList);
        historyContentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // The tap opens the screen only when ZBClickLimitUtil.isFastClick returns true,
                // the same gate HomeActivity uses for its buttons.
                if (ZBClickLimitUtil.isFastClick()) {
                    Intent intent = new Intent(HistoryActivity.this, TaskFinishActivity.class);
                    intent.putExtra("taskId", fileList.get(position).getTaskId());
                    intent.putExtra("pageCount", fileList.get(position).getPageCount());
                    startActivity(intent);
                }
            }
        });
        rv_history.setLayoutManager(new LinearLayoutManager(this));
        rv_history.setAdapter(historyContentAdapter);
    }

    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<TaskModel> taskModelList = TaskManager.getTaskList("");
                // A null result posts nothing, so the list stays empty.
                if (taskModelList == null) {
                    return;
                }
                // Built off the main thread and swapped in whole, so the adapter never sees a
                // half-filled list.
                final List<TaskModel.OperationListDTO.FileListDTO> finishList = new ArrayList<>();
                for (TaskModel taskModel : taskModelList) {
                    if (taskModel.getOperationList() == null) {
                        continue;
                    }
                    for (TaskModel.OperationListDTO operation : taskModel.getOperationList()) {
                        if (operation.getFileList() == null) {
                            continue;
                        }
                        for (TaskModel.OperationListDTO.FileListDTO file : operation.getFileList()) {
                            // Example: one component with two operations whose files have isFinish
                            // 1, 0 and 1 adds two entries, in component, operation and file order.
                            if (file.getIsFinish() == 1) {
                                finishList.add(file);
                            }
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clear followed by addAll keeps the adapter's list reference while
                        // replacing its contents.
                        fileList.clear();
                        fileList.addAll(finishList);
                        historyContentAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
