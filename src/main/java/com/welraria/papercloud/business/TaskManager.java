package com.welraria.papercloud.business;

import com.alibaba.fastjson.JSONObject;
import com.welraria.common.ZBFormUtil;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.model.TaskModel;
import com.welraria.papercloud.model.TemplateMetadataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Components, their forms (tasks) and templates. Calls block: make them on a worker thread. Refused calls return
 * null or false.
 */
public class TaskManager {

    /** The components whose structure name contains key, with their operations and files. */
    public static List<TaskModel> getTaskList(String key) {
        JSONObject result = HttpUtil.get("/task/list?key=" + HttpUtil.encode(key));
        return result == null ? null : result.getJSONArray("data").toJavaList(TaskModel.class);
    }

    /** The component's files printed on the paper page pageAddress. */
    public static List<TaskFileModel> getCurrentTask(String pageAddress, String uuid) {
        JSONObject result = HttpUtil.get("/task/files?uuid=" + HttpUtil.encode(uuid));
        if (result == null) {
            return null;
        }
        List<TaskFileModel> tasks = new ArrayList<>();
        for (TaskFileModel task : result.getJSONArray("data").toJavaList(TaskFileModel.class)) {
            if (ZBFormUtil.GetPageNum(task.getStartPageAddress(), task.getPageCount(), pageAddress) != -1) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    public static TaskFileModel getTaskMessage(String taskId) {
        JSONObject result = HttpUtil.get("/task/message?taskId=" + HttpUtil.encode(taskId));
        return result == null ? null : result.getObject("data", TaskFileModel.class);
    }

    /** Adds an extra page showing template page `page`. */
    public static boolean copyTaskPage(String taskId, int page) {
        return HttpUtil.post("/task/page/copy", new JSONObject().fluentPut("taskId", taskId).fluentPut("page", page)) != null;
    }

    public static boolean deleteTaskPage(String pageId) {
        return HttpUtil.post("/task/page/delete", new JSONObject().fluentPut("pageId", pageId)) != null;
    }

    public static List<TemplateMetadataModel> getTemplateMetadata(String templateId) {
        JSONObject result = HttpUtil.get("/template/metadata?templateId=" + HttpUtil.encode(templateId));
        return result == null ? null : result.getJSONArray("data").toJavaList(TemplateMetadataModel.class);
    }

    /** Signs and submits the task with the recognised values. */
    public static boolean signTask(String taskId, String discernJson) {
        return HttpUtil.post("/task/sign", new JSONObject().fluentPut("taskId", taskId).fluentPut("discernJson", discernJson)) != null;
    }
}
