/*
 * Serializable bean for one form task as the server returns it, bound by fastjson through its
 * getters and setters. It nests TaskPageModel for the form's added pages.
 * TaskManager.getCurrentTask passes startPageAddress and pageCount to ZBFormUtil.GetPageNum. It
 * keeps only tasks whose page range holds a given paper page.
 */
package com.welraria.papercloud.model;

import java.io.Serializable;
import java.util.List;

/**
 * 填报任务(表单)
 */
public class TaskFileModel implements Serializable {
    private String taskId;
    private String templateId;
    private String fileName;
    private String structureName;
    private String structureClassName;
    private String operationName;
    /**
     * Stays null when the reply omits it.
     */
    private List<String> createUsers;
    /**
     * isFinish, isSign, isCheck and canDo are int flags that read 0 when the reply leaves them
     * out.
     */
    private int isFinish;
    private int isSign;
    private int isCheck;
    private int canDo;
    private int pageCount;
    private String startPageAddress;
    /**
     * Under the 80/3 factor that ZBCanvasFrame and StrokeManager.getPageImage apply to a page
     * size, a width of 210 maps to 5600 stroke units.
     */
    private double pageWidth;
    private double pageHeight;
    /**
     * Null when the reply omits it.
     */
    private List<TaskPageModel> pages;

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

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public List<String> getCreateUsers() {
        return createUsers;
    }

    public void setCreateUsers(List<String> createUsers) {
        this.createUsers = createUsers;
    }

    public int getIsFinish() {
        return isFinish;
    }

    public void setIsFinish(int isFinish) {
        this.isFinish = isFinish;
    }

    public int getIsSign() {
        return isSign;
    }

    public void setIsSign(int isSign) {
        this.isSign = isSign;
    }

    public int getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(int isCheck) {
        this.isCheck = isCheck;
    }

    public int getCanDo() {
        return canDo;
    }

    public void setCanDo(int canDo) {
        this.canDo = canDo;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getStartPageAddress() {
        return startPageAddress;
    }

    public void setStartPageAddress(String startPageAddress) {
        this.startPageAddress = startPageAddress;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(double pageWidth) {
        this.pageWidth = pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(double pageHeight) {
        this.pageHeight = pageHeight;
    }

    public List<TaskPageModel> getPages() {
        return pages;
    }

    public void setPages(List<TaskPageModel> pages) {
        this.pages = pages;
    }

    /**
     * 表单的附加页：页id和它显示的原始页
     */
    public static class TaskPageModel implements Serializable {
        /**
         * pageId is the key TaskManager.deleteTaskPage takes. originalPage is the template page
         * this page shows, the same number TaskManager.copyTaskPage takes as page.
         */
        private String pageId;
        private int originalPage;

        public String getPageId() {
            return pageId;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }

        public int getOriginalPage() {
            return originalPage;
        }

        public void setOriginalPage(int originalPage) {
            this.originalPage = originalPage;
        }
    }
}
