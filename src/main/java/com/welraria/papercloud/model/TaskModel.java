/*
 * Serializable beans for one component: its uuid, its names and an ordered list of operations,
 * each holding the form files to fill in. HistoryActivity walks operationList and then each
 * fileList, skipping null lists. It keeps the files whose isFinish is 1 and passes their taskId
 * and pageCount to TaskFinishActivity. The bitmap field is excluded from both fastjson and Java
 * serialization, so on a freshly parsed or deserialized file it stays null until code sets it.
 */
package com.welraria.papercloud.model;

import android.graphics.Bitmap;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

/**
 * 构件：工序列表，每道工序有它的表单
 */
public class TaskModel implements Serializable {
    private String uuid;
    private String structureName;
    private String structureClassName;
    /**
     * Can be null when the parsed data has no list, so readers such as HistoryActivity check it
     * before iterating.
     */
    private List<OperationListDTO> operationList;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getStructureName() {
        return structureName;
    }

    public void setStructureName(String structureName) {
        this.structureName = structureName;
    }

    public String getStructureClassName() {
        return structureClassName;
    }

    public void setStructureClassName(String structureClassName) {
        this.structureClassName = structureClassName;
    }

    public List<OperationListDTO> getOperationList() {
        return operationList;
    }

    public void setOperationList(List<OperationListDTO> operationList) {
        this.operationList = operationList;
    }

    public static class OperationListDTO implements Serializable {
        private String operationName;
        private List<FileListDTO> fileList;

        public String getOperationName() {
            return operationName;
        }

        public void setOperationName(String operationName) {
            this.operationName = operationName;
        }

        public List<FileListDTO> getFileList() {
            return fileList;
        }

        public void setFileList(List<FileListDTO> fileList) {
            this.fileList = fileList;
        }

        public static class FileListDTO implements Serializable {
            /**
             * 缩略图缓存，不序列化
             */
            @JSONField(serialize = false, deserialize = false)
            public transient Bitmap bitmap;
            /**
             * Identifies the form file; HistoryActivity sends it as the taskId extra of
             * TaskFinishActivity.
             */
            private String taskId;
            private String templateId;
            private String fileName;
            /**
             * Forwarded with taskId as the pageCount extra when a finished file is opened.
             */
            private int pageCount;
            /**
             * HistoryActivity treats 1 as finished and lists only those files; any other value is
             * left out.
             */
            private int isFinish;
            private int canDo;
            /**
             * Left null when the parsed data has no such list.
             */
            private List<String> createUsers;

            public String getTaskId() {
                return taskId;
            }

            public void setTaskId(String taskId) {
                this.taskId = taskId;
            }

            public String getTemplateId() {
                return templateId;
            }

            public void setTemplateId(String templateId) {
                this.templateId = templateId;
            }

            public String getFileName() {
                return fileName;
            }

            public void setFileName(String fileName) {
                this.fileName = fileName;
            }

            public int getPageCount() {
                return pageCount;
            }

            public void setPageCount(int pageCount) {
                this.pageCount = pageCount;
            }

            public int getIsFinish() {
                return isFinish;
            }

            public void setIsFinish(int isFinish) {
                this.isFinish = isFinish;
            }

            public int getCanDo() {
                return canDo;
            }

            public void setCanDo(int canDo) {
                this.canDo = canDo;
            }

            public List<String> getCreateUsers() {
                return createUsers;
            }

            public void setCreateUsers(List<String> createUsers) {
                this.createUsers = createUsers;
            }
        }
    }
}
