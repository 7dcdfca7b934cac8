/*
 * Started with currentPageAddress and uuid extras, it loads the matching tasks from TaskManager on
 * a worker thread and shows only those with isFinish 0. The adapter is given this screen and its
 * list. selectTask accepts an item only when canDo is 1 and the current user's login name is in
 * createUsers. Confirm then opens PaintingActivity with the picked task as the task extra and
 * closes this screen.
 */
package com.welraria.papercloud.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.TaskManager;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.view.adapter.ChooseTaskAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Several unfinished tasks use the paper page written on: the user picks the one to fill in.
 */
public class ChooseTaskActivity extends AActivityBase {

    private RecyclerView rv_task;
    private TextView tv_confirm;
    private ChooseTaskAdapter chooseTaskAdapter;
    private List<TaskFileModel> taskList = new ArrayList<>();
    /**
     * Stays null until selectTask accepts an item, so confirm refuses with a toast before then;
     * getSelectedTaskFileModel exposes it.
     */
    private TaskFileModel selectedTaskFileModel;

    public ChooseTaskActivity() {
        super("选择任务");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_task);
        initView();
        getData(getIntent().getStringExtra("currentPageAddress"), getIntent().getStringExtra("uuid"));
    }

    private void initView() {
        rv_task = findViewById(R.id.rv_task);
        tv_confirm = findViewById(R.id.tv_confirm);
        rv_task.setLayoutManager(new LinearLayoutManager(this));
        chooseTaskAdapter = new ChooseTaskAdapter(taskList, this);
        rv_task.setAdapter(chooseTaskAdapter);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTaskFileModel == null) {
                    showToast("请选择任务");
                    return;
                }
                Intent intent = new Intent(ChooseTaskActivity.this, PaintingActivity.class);
                intent.putExtra("task", selectedTaskFileModel);
                startActivity(intent);
                // Because this screen finishes here, back from PaintingActivity skips the chooser.
                finish();
            }
        });
    }

    private void getData(String pageAddress, String uuid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the result is applied to the adapter only inside
                // runOnUiThread.
                List<TaskFileModel> currentTaskList = TaskManager.getCurrentTask(pageAddress, uuid);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves the list empty.
                        if (currentTaskList != null) {
                            LogUtils.e(currentTaskList.size());
                            // Example: three tasks with isFinish 0, 1 and 0 show as two rows.
                            chooseTaskAdapter.setList(currentTaskList.stream().filter(w -> w.getIsFinish() == 0).collect(Collectors.toList()));
                        }
                    }
                });
            }
        }).start();
    }

    public TaskFileModel getSelectedTaskFileModel() {
        return selectedTaskFileModel;
    }

    /**
     * Keeps the task only when it is this user's turn on it.
     */
    public void selectTask(TaskFileModel item) {
        // Any value other than 1 rejects the item and keeps the earlier pick.
        if (item.getCanDo() != 1) {
            showToast("请按顺序填报");
            return;
        }
        if (!item.getCreateUsers().contains(UserManager.currentUserInfo.getLoginName())) {
            showToast("您不是该任务的填报人");
            return;
        }
        selectedTaskFileModel = item;
        // Refreshes the rows so they can reflect the new pick.
        chooseTaskAdapter.notifyDataSetChanged();
    }
}
