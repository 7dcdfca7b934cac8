/*
 * Lists the user's components and, for the picked one, the files of its operations. getData loads
 * components filtered by a search key on a worker thread and applies them on the UI thread. It
 * keeps the current pick only if that component is still in the new list. Picking a component or
 * reloading sets uuId, recolours the list and rebuilds the file list with a new adapter through
 * showFiles, so uuId is the one state both lists share.
 */
package com.welraria.papercloud.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.TaskManager;
import com.welraria.papercloud.model.TaskModel;
import com.welraria.papercloud.view.adapter.TaskContentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's components and, for the picked one, the files of all its operations in order.
 */
public class HomePageFragment extends Fragment {

    private RecyclerView rv_component, rv_file;
    private List<TaskModel> taskModelList = new ArrayList<>();
    private List<TaskModel.OperationListDTO.FileListDTO> fileList = new ArrayList<>();
    private BaseQuickAdapter<TaskModel, BaseViewHolder> componentAdapter;
    private TaskContentAdapter taskContentAdapter;
    /**
     * "1" means no component picked.
     */
    private String uuId = "1";

    public String getUuId() {
        return uuId;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_page, container, false);
        initView(view);
        // The first load uses an empty key.
        getData("");
        return view;
    }

    private void initView(View view) {
        rv_component = view.findViewById(R.id.rv_component);
        rv_file = view.findViewById(R.id.rv_file);
        componentAdapter = new BaseQuickAdapter<TaskModel, BaseViewHolder>(R.layout.item_home_component, taskModelList) {
            @Override
            protected void convert(BaseViewHolder helper, TaskModel item) {
                TextView tvName = helper.getView(R.id.tv_name);
                tvName.setText(item.getStructureName());
                // The picked component is drawn blue and all others black. With no pick, uuId "1"
                // matches no row unless some uuid is literally "1".
                tvName.setTextColor(MyApp.getInstance().getColor(item.getUuid().equals(uuId) ? R.color.blue : R.color.black));
            }
        };
        componentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View v, int position) {
                uuId = taskModelList.get(position).getUuid();
                // The whole list is redrawn so the old pick loses its colour.
                componentAdapter.notifyDataSetChanged();
                showFiles();
            }
        });
        rv_component.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_component.setAdapter(componentAdapter);
        rv_file.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Loads the components whose name contains key on a worker thread.
     */
    public void getData(final String key) {
        final FragmentActivity activity = getActivity();
        // A detached fragment has no activity to post results to, so no load is started.
        if (activity == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<TaskModel> list = TaskManager.getTaskList(key);
                // A null result leaves both lists as they were.
                if (list == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is replaced in place because componentAdapter holds this same
                        // list object.
                        taskModelList.clear();
                        taskModelList.addAll(list);
                        // For example, if a new search no longer returns the picked uuid, the pick
                        // falls back to "1" and the file list becomes empty.
                        boolean found = false;
                        for (TaskModel taskModel : taskModelList) {
                            if (taskModel.getUuid().equals(uuId)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            uuId = "1";
                        }
                        componentAdapter.notifyDataSetChanged();
                        showFiles();
                    }
                });
            }
        }).start();
    }

    private void showFiles() {
        // A new list is made each time, because the previous adapter still holds the old one.
        fileList = new ArrayList<>();
        for (TaskModel taskModel : taskModelList) {
            // Only operations that have a file list add files, and the files follow the order of
            // the operations.
            if (taskModel.getUuid().equals(uuId) && taskModel.getOperationList() != null) {
                for (TaskModel.OperationListDTO operation : taskModel.getOperationList()) {
                    if (operation.getFileList() != null) {
                        fileList.addAll(operation.getFileList());
                    }
                }
            }
        }
        // A new adapter is built on each call and given uuId and this fragment.
        taskContentAdapter = new TaskContentAdapter(fileList, uuId, this);
        rv_file.setAdapter(taskContentAdapter);
    }
}
