/*
 * Connects a Bluetooth dot-matrix pen library to the app. It loads a license, scans for pens and
 * connects to them, turns the library's coordinate callbacks into stroke models, and passes pen
 * events to registered listeners. All state is static and shared. init must succeed before
 * connect, because it builds the stream callback that connect hands to the library. init also
 * starts a background thread that sends queued strokes and stroke deletions every two seconds.
 * Points that arrive while no painting screen is open decide which task screen to open from the
 * home screen. While a painting screen is open, points build the current stroke, which is queued
 * on pen-up under a "taskId_page" key.
 */
package com.welraria.papercloud.pen;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.tstudy.blepenlib.BlePenStreamManager;
import com.tstudy.blepenlib.callback.BleGattCallback;
import com.tstudy.blepenlib.callback.BlePenStreamCallback;
import com.tstudy.blepenlib.callback.BleScanCallback;
import com.tstudy.blepenlib.data.BleDevice;
import com.tstudy.blepenlib.data.CoordinateInfo;
import com.tstudy.blepenlib.exception.BleException;
import com.welraria.common.ZBFormUtil;
import com.welraria.common.ZBPrivateFileUtil;
import com.welraria.common.ZBStrokePoint;
import com.welraria.common.ZBStrokeUtil;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.StrokeManager;
import com.welraria.papercloud.business.TaskManager;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.model.StrokeModel;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.pen.haitai.MyLicense;
import com.welraria.papercloud.view.activity.AActivityBase;
import com.welraria.papercloud.view.activity.ChooseTaskActivity;
import com.welraria.papercloud.view.activity.ChooseTaskPageActivity;
import com.welraria.papercloud.view.activity.HomeActivity;
import com.welraria.papercloud.view.activity.PaintingActivity;
import com.welraria.papercloud.view.fragment.DrawPaintFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class ZBPenManager {
    private static final String JYJJ_TYPE = "jyjj";
    private static final String ZJG_TYPE = "zjg";
    private static final String HAITAI_TYPE = "haitai";

    /**
     * Contract for screens that want pen events; doPenEvent calls doZBPenEvent synchronously on
     * whatever thread produced the event, so a listener cannot assume the UI thread.
     */
    public interface ZBPenMangerInterface {
        void doZBPenEvent(ZBPenEventObject penEventObject);

        AActivityBase getActivity();
    }


    /**
     * Built in init and passed to the library by every gatt connect; if the license fails to load,
     * init returns first and this stays null.
     */
    private static BlePenStreamCallback blePenStreamCallback;
    /**
     * The upload loop started by init; it keeps running until stopThread clears isThreadWorking.
     */
    private static Thread thread;

    /**
     * Tracks only calls made through startReceiveStroke and stopReceiveStroke; onConnectSuccess
     * starts receiving in the library directly without setting this flag.
     */
    public static boolean isReceiveStroke() {
        return isReceiveStroke;
    }

    /**
     * 开始接收笔迹数据
     *
     * @param clearCache 是否先清空缓存
     */
    public static void startReceiveStroke(boolean clearCache) {
        if (BlePenStreamManager.getInstance() != null) {
            if (clearCache) {
                BlePenStreamManager.getInstance().clearMemoryCache();
            }
            BlePenStreamManager.getInstance().startReceiveStroke();
            LogUtils.e("开始接收笔迹");
            // The flag changes only when the library instance exists; otherwise both calls are
            // skipped and the flag keeps its previous value.
            isReceiveStroke = true;
        }

    }

    /**
     * 停止接收笔迹数据
     */
    public static void stopReceiveStroke() {
        if (BlePenStreamManager.getInstance() != null) {
            BlePenStreamManager.getInstance().stopReceiveStroke();
            // Set only when the instance exists, as in startReceiveStroke.
            isReceiveStroke = false;
            LogUtils.e("停止接收笔迹");
        }

    }

    //蓝牙适配器，所有操作都离不开此类
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * A copy-on-write list lets listeners register or leave from any thread while doPenEvent is
     * iterating; register skips an object already present by equals.
     */
    private static List<ZBPenMangerInterface> interfaceList = new CopyOnWriteArrayList<>();
    private static boolean isScanning = false;
    public static BleDevice connectedPen = null;
    private static boolean isReturn = false;
    /**
     * Limits prompts to one per stroke: showMessage sets it, and both pen-down and pen-up reset
     * it.
     */
    private static boolean isMessageShow = false;
    /**
     * Set by the pen-down state and cleared by doPenUp; writing points become stroke points only
     * while it is true.
     */
    private static boolean isPenDown = false;
    /**
     * Null when no page has been resolved; GetPageNum returns -1 when the page address lies
     * outside the task, and that case is reset to null before returning.
     */
    private static Integer currentPageNum = null;//当前页
    /**
     * Created by the first writing point after a pen-down, extended by later points, and handed to
     * the upload queue by doPenUp.
     */
    private static StrokeModel currentStroke = null;
    /**
     * Moves to Connecting in connect(String) and to Connected on gatt success. It returns to
     * UnConnected on gatt failure, on a scan that ends without a match, on a bonded pen, on a
     * disconnect, or on a call to disconnect.
     */
    private static ZBPenStateEnum _penState = ZBPenStateEnum.UnConnected;

    /**
     * 当前笔的状态(已连接 未连接...)
     */
    public static ZBPenStateEnum penState() {
        return _penState;
    }

    /**
     * Duplicate registrations are ignored, so each listener receives each event once.
     */
    public static void register(ZBPenMangerInterface penMangerInterface) {
        if (!interfaceList.contains(penMangerInterface)) {
            interfaceList.add(penMangerInterface);
        }
    }

    public static void remove(ZBPenMangerInterface penMangerInterface) {
        interfaceList.remove(penMangerInterface);
    }

    /**
     * 待上传的笔迹数据
     */
    private static Map<String, List<StrokeModel>> uploadStrokeMap = new ConcurrentHashMap<>();
    /**
     * 待删除的笔迹数据 (writers lock it while they change its lists, as the upload thread does)
     */
    public static Map<String, List<Long>> deleteStrokeMap = new ConcurrentHashMap<>();
    /**
     * The page address last accepted for routing; home-screen routing runs only when a point's
     * address differs from it, so each page is routed once until it is cleared.
     */
    private static String currentPageAddress = null;
    private static Timer mTimer = new Timer();
    /**
     * Re-entrancy guard for uploadStroke: it is set while a flush runs and cleared at the end or
     * on any exception.
     */
    public static boolean isTimerWorking = false;
    private static boolean isThreadWorking = true;
    private static boolean isReceiveStroke = false;

    /**
     * Only clears the flag; the thread is not interrupted, so it exits after its current sleep and
     * any upload already in progress.
     */
    public static void stopThread() {
        isThreadWorking = false;
    }

    public static void init() {
        // The license bytes are loaded against the application context; nothing else in init runs
        // unless this succeeds.
        byte[] fileByte = MyLicense.getBytes();
        if (!BlePenStreamManager.getInstance().loadLicense(MyApp.getInstance(), fileByte)) {
            // The failure toast needs an activity on top; without one the failure is silent.
            if (AActivityBase.getTopActivity() != null) {
                AActivityBase.showToast(MyApp.getInstance().getString(R.string.pen_init_fail));
            }
            return;
        }
        blePenStreamCallback = new BlePenStreamCallback() {
            @Override
            public void onWarnActiveReport(int i) {

            }

            @Override
            public void onRemainBatteryAndMemory(int battery, int memory, int count) {
                // The battery level is stored even when no pen is recorded, but the event, with
                // payload [pen name, battery as text], goes out only when connectedPen is set.
                currentBattery = battery;
                if (connectedPen != null)
                    doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onBatteryChanged, new String[]{connectedPen.getName(), "" + battery}));
            }

            @Override
            public void onPenTimeOrPenOffTime(int i, long l) {

            }

            @Override
            public void onNewSession(String s, String s1, String s2) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).start();

            }

            @Override
            public void onCoordDraw(CoordinateInfo coordinateInfo) {
                // Every coordinate the library reports goes to onDraw on the library's callback
                // thread.
                onDraw(coordinateInfo);
            }
        };

        // The flag is reset before start so that a call after stopThread runs the loop again; each
        // successful init starts one more loop thread.
        isThreadWorking = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isThreadWorking) {
                    try {
                        uploadStroke();
                        // Waits 2000 ms between flushes; an interrupt is printed and the loop
                        // continues, so only isThreadWorking ends it.
                        Thread.sleep(1000 * 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * 上传笔迹数据到服务器
     */
    private static void uploadStroke() {
        // The whole flush is wrapped so that any exception, such as a non-numeric page segment,
        // still clears isTimerWorking; lists not cleared stay queued for the next pass.
        try {
            // A flush already in progress, whether from another loop thread or a slow request,
            // makes this pass a no-op.
            if (isTimerWorking) {
                return;
            }
            // With nothing queued the guard flag is left untouched.
            if (uploadStrokeMap.size() == 0 && deleteStrokeMap.size() == 0) {
                return;
            }
            isTimerWorking = true;
            //上传笔迹
            if (uploadStrokeMap.size() > 0) {
                // Keys are copied, and this method never removes a key; a list emptied by a
                // successful upload stays in the map and is skipped by the count check.
                List<String> keys = new ArrayList<String>(uploadStrokeMap.keySet());
                for (int i = 0; i < keys.size(); i++) {
                    //第一段是任务id，最后一段是页码
                    String[] keyArr = keys.get(i).split("_");
                    // Take the count before uploading. Strokes that doPenUp appends while the
                    // request is in flight sit past this index and are kept. For example, 5 are
                    // queued and 2 more arrive during the upload: the size becomes 7, so the list
                    // is replaced by its 2-item tail.
                    // The count and a copy of the first count entries are taken under the lock
                    // that doPenUp holds while it adds, so the batch cannot change while it is sent.
                    int count;
                    List<StrokeModel> strokeModelList;
                    synchronized (uploadStrokeMap) {
                        count = uploadStrokeMap.get(keys.get(i)).size();
                        strokeModelList = new ArrayList<>(uploadStrokeMap.get(keys.get(i)).subList(0, count));
                    }
                    if (count > 0) {
                        // The key "T1_2" splits into task "T1" and page 2, so the call becomes
                        // uploadStroke("T1", 2, batch).
                        boolean flag = StrokeManager.uploadStroke(keyArr[0], Integer.parseInt(keyArr[keyArr.length - 1]), strokeModelList);
                        // On failure nothing is removed, and the same strokes, plus any added
                        // since, are sent again on the next pass.
                        if (flag) {
                            synchronized (uploadStrokeMap) {
                                if (uploadStrokeMap.get(keys.get(i)).size() == count) {
                                    uploadStrokeMap.get(keys.get(i)).clear();
                                } else {
                                    uploadStrokeMap.put(keys.get(i), uploadStrokeMap.get(keys.get(i)).subList(count, uploadStrokeMap.get(keys.get(i)).size()));
                                }
                            }
                        }
                    }
                }
            }
            //清理笔迹
            if (deleteStrokeMap.size() > 0) {
                // Deletions use the same scheme and key format; this map is public, so its keys
                // and lists come from callers of this class.
                List<String> keys = new ArrayList<String>(deleteStrokeMap.keySet());
                for (int i = 0; i < keys.size(); i++) {
                    //第一段是任务id，最后一段是页码
                    String[] keyArr = keys.get(i).split("_");
                    int count;
                    List<Long> deleteModelList;
                    synchronized (deleteStrokeMap) {
                        count = deleteStrokeMap.get(keys.get(i)).size();
                        deleteModelList = new ArrayList<>(deleteStrokeMap.get(keys.get(i)).subList(0, count));
                    }
                    if (count > 0) {
                        // For the key "T1_2" with ids [10, 11], the call becomes
                        // deleteTaskStroke("T1", 2, [10, 11]).
                        boolean flag = StrokeManager.deleteTaskStroke(keyArr[0], Integer.parseInt(keyArr[keyArr.length - 1]), deleteModelList);
                        if (flag) {
                            synchronized (deleteStrokeMap) {
                                if (deleteStrokeMap.get(keys.get(i)).size() == count) {
                                    deleteStrokeMap.get(keys.get(i)).clear();
                                } else {
                                    deleteStrokeMap.put(keys.get(i), deleteStrokeMap.get(keys.get(i)).subList(count, deleteStrokeMap.get(keys.get(i)).size()));
                                }
                            }
                        }
                    }
                }
            }
            // Cleared only after both maps have been processed, so the next pass cannot start in
            // the middle of a flush.
            isTimerWorking = false;
        } catch (Exception e) {
            isTimerWorking = false;
        }
    }

    /**
     * 处理点，生成笔迹
     */
    private static void onDraw(CoordinateInfo coordinateInfo) {
        // Per the case comments, 0 is pen-down, 1 is a writing point and 2 is pen-up; -24 is only
        // logged, and any other state is ignored.
        switch (coordinateInfo.state) {
            case 0://落笔
                // A pen-down first closes any stroke still open, so a missed pen-up cannot merge
                // two strokes into one.
                doPenUp();
                isPenDown = true;
                isReturn = false;
                isMessageShow = false;
                currentStroke = null;
                // Clearing the address makes the next writing point run home-screen routing again.
                currentPageAddress = null;
                break;
            case 1://书写中的点
                PaintingActivity paintingActivity = (PaintingActivity) AActivityBase.findActivity(PaintingActivity.class);
                if (paintingActivity == null) {
                    // Routing runs only when no painting screen is open and the point is on a page
                    // not already routed.
                    if (TextUtils.isEmpty(currentPageAddress) || !currentPageAddress.equals(coordinateInfo.pageAddress)) {
                        Activity topActivity = ActivityUtils.getTopActivity();
                        // Routing happens only when the home screen is on top; on other screens
                        // the point falls through to the log below and is dropped.
                        if (topActivity.getLocalClassName().contains("HomeActivity")) {
                            HomeActivity homeActivity = (HomeActivity) AActivityBase.getHomeActivity();
                            // An empty id or the value "1" stops routing with a prompt.
                            if (TextUtils.isEmpty(homeActivity.homePageFragment.getUuId()) || homeActivity.homePageFragment.getUuId().equals("1")) {
                                showMessage("请先选择构件");
                                return;
                            } else {
                                List<TaskFileModel> currentTaskList = TaskManager.getCurrentTask(coordinateInfo.pageAddress, homeActivity.homePageFragment.getUuId());
                                LogUtils.a(homeActivity.homePageFragment.getUuId());
                                // Unfinished tasks for this page and id; an empty result means the
                                // page has nothing left to fill in.
                                List<TaskFileModel> taskList = currentTaskList.stream().filter(w -> w.getIsFinish() == 0).collect(Collectors.toList());
                                if (taskList == null || taskList.size() <= 0) {
                                    showMessage("当前构件无填报任务");
                                    currentPageNum = null;
                                    currentPageAddress = null;
                                    return;
                                } else {
                                    // Tasks the user may work on now: getCanDo is 1 and
                                    // getCreateUsers contains the current login name. An empty
                                    // result while unfinished tasks exist triggers the ordering
                                    // prompt.
                                    List<TaskFileModel> tasks = currentTaskList.stream().filter(w -> w.getCanDo() == 1 && w.getCreateUsers().contains(UserManager.currentUserInfo.getLoginName())).collect(Collectors.toList());
                                    if (tasks.size() > 0) {
                                        List<TaskFileModel> noFinishedTask = tasks.stream().filter(w -> w.getIsFinish() == 0).collect(Collectors.toList());
                                        // Branches on how many workable tasks are unfinished: none
                                        // gives the submitted prompt, one opens PaintingActivity
                                        // with that task, and more opens ChooseTaskActivity with
                                        // the page address and id.
                                        if (noFinishedTask.size() == 0) {
                                            showMessage("任务已填报提交");
                                            currentPageAddress = null;
                                            currentPageNum = null;
                                        } else if (noFinishedTask.size() == 1) {
                                            //跳转画图页面
                                            currentPageAddress = coordinateInfo.pageAddress;
                                            //根据page_address获取page
                                            currentPageNum = ZBFormUtil.GetPageNum(currentTaskList.get(0).getStartPageAddress(), currentTaskList.get(0).getPageCount(), currentPageAddress);
                                            // The address and page are stored before the screen
                                            // opens, so later points on the same page skip
                                            // routing.
                                            Intent pageIntent = new Intent(topActivity, PaintingActivity.class);

                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("task", noFinishedTask.get(0));
                                            pageIntent.putExtras(bundle);
                                            pageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            topActivity.startActivity(pageIntent);
                                            LogUtils.e("执行单本子");
                                        } else {
                                            //显示多任务
                                            LogUtils.e("执行多本子");
                                            // The address is recorded so that later points on this
                                            // page do not reopen the chooser; the page number is
                                            // left unresolved.
                                            currentPageAddress = coordinateInfo.pageAddress;
                                            Intent taskIntent = new Intent(topActivity, ChooseTaskActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("currentPageAddress", currentPageAddress);
                                            bundle.putString("uuid", homeActivity.homePageFragment.getUuId());
                                            taskIntent.putExtras(bundle);
                                            taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            topActivity.startActivity(taskIntent);
                                            return;
                                        }
                                    } else {
                                        showMessage("请按顺序填报");
                                        currentPageNum = null;
                                        currentPageAddress = null;
                                    }
                                }
                            }
                        }
                    }
                }

                // With a painting screen open, each point is mapped to a page number within that
                // screen's task.
                if (paintingActivity != null) {
                    currentPageNum = ZBFormUtil.GetPageNum(paintingActivity.currentTask.getStartPageAddress(), paintingActivity.currentTask.getPageCount(), coordinateInfo.pageAddress);
                    if (currentPageNum == -1) {
                        currentPageAddress = null;
                        currentPageNum = null;
                        showMessage("不属于该填报任务单据");
                        return;
                    } else {
                        currentPageAddress = coordinateInfo.pageAddress;
                        // The point is on a different page from the one the screen shows, so the
                        // code decides whether to switch pages, open a chooser, or keep drawing.
                        if (paintingActivity.currentPageNum() != currentPageNum) {
                            //当前绘制的页面不是正在绘制的页面
                            //判断是否可以继续绘制
                            boolean isCanPainting = true;
                            if (paintingActivity.drawPaintFragmentsList != null && paintingActivity.drawPaintFragmentsList.size() > 0) {
                                // Fragments are indexed by the activity's page number minus one;
                                // page 1 is index 0.
                                DrawPaintFragment currentDrawPaintFragment = paintingActivity.drawPaintFragmentsList.get(paintingActivity.currentPageNum() - 1);
                                // If the shown fragment's getShowPage matches, its getPage is
                                // used. Otherwise, exactly one matching fragment switches the
                                // screen, several open ChooseTaskPageActivity and drop the point,
                                // and none keeps drawing with the resolved number.
                                if (currentDrawPaintFragment.getShowPage() != currentPageNum) {
                                    // For example, the screen shows page 1 and the point resolves
                                    // to 3. If exactly one fragment has getShowPage 3, the
                                    // activity switches to 3 and drawing continues.
                                    List<DrawPaintFragment> waitPaintFragmentList = paintingActivity.drawPaintFragmentsList.stream().filter(w -> w.getShowPage() == currentPageNum).collect(Collectors.toList());

                                    if (waitPaintFragmentList.size() > 0) {
                                        if (waitPaintFragmentList.size() == 1) {
                                            //只有一页可以绘制
                                            paintingActivity.currentPageNum(currentPageNum);
                                        } else {
                                            isCanPainting = false;
                                            Activity topActivity = ActivityUtils.getTopActivity();
                                            //显示可绘制的页面
                                            Intent taskIntent = new Intent(topActivity, ChooseTaskPageActivity.class);
                                            taskIntent.putExtra("taskId", paintingActivity.currentTask.getTaskId());
                                            taskIntent.putExtra("pageNum", currentPageNum);
                                            taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            topActivity.startActivity(taskIntent);
                                        }
                                    }
                                } else {
                                    currentPageNum = currentDrawPaintFragment.getPage();
                                }
                            } else {
                                // With no fragments, the activity is switched to the resolved page
                                // directly.
                                paintingActivity.currentPageNum(currentPageNum);
                            }

                            if (!isCanPainting) {
                                return;
                            }
                        }

                        // Points that arrive before a pen-down are dropped, so a stroke never
                        // starts halfway through a pen-up.
                        if (isPenDown) {
                            // The first point sets the start coordinates, the page number and the
                            // start time in milliseconds, plus fixed values for every stroke;
                            // later points only append.
                            if (currentStroke == null) {
                                currentStroke = new StrokeModel();
                                LogUtils.e("penManager", paintingActivity.currentTask.getTemplateId(), currentPageNum, coordinateInfo.pageAddress);
                                currentStroke.setC("#000000");
                                currentStroke.setT(8);
                                currentStroke.setX1(coordinateInfo.coordX);
                                currentStroke.setY1(coordinateInfo.coordY);
                                currentStroke.setN(currentPageNum);
                                currentStroke.setSt(System.currentTimeMillis());
                            }
                            ZBStrokePoint strokePoint = new ZBStrokePoint();
                            strokePoint.setX(coordinateInfo.coordX);
                            strokePoint.setY(coordinateInfo.coordY);
                            strokePoint.setF(coordinateInfo.coordForce);
                            currentStroke.getPoints().add(strokePoint);
                            // Listeners receive the same stroke object after every point, so they
                            // see it grow in place.
                            doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onPointWrite, new StrokeModel[]{currentStroke}));

                        }
                    }
                } else {
                    LogUtils.e("getCurrentPaintingActivity==null");
                }
                // Writing points return here and never fall through to the pen-up case.
                return;
            case -24:
                Log.e("PEN_OTHER_MESSAGE", "PEN_OTHER_MESSAGE:" + coordinateInfo.pageAddress);
                return;
            case 2:
                //提笔
                doPenUp();
                break;
        }
    }

    /**
     * 提笔
     */
    private static void doPenUp() {
        // On the home screen a pen-up clears the address so the next stroke is routed again; on
        // other screens it is kept.
        if (AActivityBase.getTopActivity().getLocalClassName().contains("HomeActivity")) {
            currentPageAddress = null;
        }
        PaintingActivity paintingActivity = (PaintingActivity) AActivityBase.findActivity(PaintingActivity.class);
        // Strokes are queued only while a painting screen exists, and only if they have at least
        // one point; otherwise the stroke is discarded.
        if (paintingActivity != null) {
            if (currentStroke != null && currentStroke.getPoints().size() > 0) {
                currentStroke.setP(ZBStrokeUtil.getSvgPointsPath(currentStroke.getPoints()));
                // The duration is the current time minus the start time; st = 1000 and now = 1750
                // give 750.
                currentStroke.setD(System.currentTimeMillis() - currentStroke.getSt());

                // The key format must match the split in uploadStroke: task "T1" on page 2 gives
                // "T1_2".
                String key = paintingActivity.currentTask.getTaskId() + "_" + currentStroke.getN();
                // Locks the same monitor uploadStroke uses to take its batch, so an append cannot
                // land between its size read and its copy.
                synchronized (uploadStrokeMap) {
                    if (!uploadStrokeMap.containsKey(key)) {
                        uploadStrokeMap.put(key, new ArrayList<StrokeModel>());
                    }
                    uploadStrokeMap.get(key).add(currentStroke);
                }
                doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onPageStrokeChanged, new StrokeModel[]{currentStroke}));
            }
        }
        // Reset on every path, so a discarded stroke never carries into the next one.
        currentStroke = null;

        isReturn = false;
        isMessageShow = false;
        isPenDown = false;
    }

    private static void showMessage(String message) {
        // Prompts are suppressed until the next pen-down or pen-up clears isMessageShow.
        if (isMessageShow) {
            return;
        }
        isMessageShow = true;
        // Events come from library callbacks, so the toast is posted to the top activity's UI
        // thread.
        AActivityBase.getTopActivity().runOnUiThread(new
                                                             Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     AActivityBase.showToast(message);
                                                                 }
                                                             }
        );
    }

    //BLE 扫描设备回调类，通过回调与外部交互
    public static void startScan() {
        // Any running scan is cancelled first. Results come as events: onScanStarted, then
        // onScanning for each device, then onScanFinished.
        cancelScan();
        BleScanCallback bleScanCallback =
                new BleScanCallback() {

                    /**
                     * 扫描结束的时候回调
                     *
                     * @param scanResultList 搜索到的所有的点阵笔设备
                     */
                    @Override
                    public void onScanFinished(List<BleDevice> scanResultList) {
                        // When no pens are found, the finished event carries null, not an empty
                        // array.
                        BleDevice[] bleDeviceList = null;
                        if (scanResultList != null && scanResultList.size() > 0) {//搜索到一组有效点阵笔
                            bleDeviceList = new BleDevice[scanResultList.size()];
                            for (int i = 0; i < scanResultList.size(); i++) {
                                bleDeviceList[i] = scanResultList.get(i);
                            }
                        }
                        doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onScanFinished, bleDeviceList));
                        isScanning = false;
                    }

                    /**
                     * 扫描开始的时候回调
                     */
                    @Override
                    public void onScanStarted(boolean success) {
                        isScanning = true;
                        doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onScanStarted, null));
                    }

                    /**
                     * 扫描过程中每搜到一个点阵笔设备的时候回调
                     *
                     * @param bleDevice 搜索到的点阵笔设备
                     */
                    @Override
                    public void onScanning(BleDevice bleDevice) {
                        doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onScanning, new BleDevice[]{bleDevice}));
                    }
                };
        BlePenStreamManager.getInstance().scan(bleScanCallback);
    }


    /**
     * Checks permissions, drops any current connection, then scans for a pen whose name equals
     * penName and connects to the first match.
     */
    public static void connect(final String penName) {
        if (!checkPermissions(AActivityBase.getTopActivity())) {
            return;
        }
        // disconnect sets UnConnected, which the next line replaces with Connecting.
        disconnect();
        _penState = ZBPenStateEnum.Connecting;
        doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onStartConnect, new String[]{penName}));
        // A one-element array lets the anonymous callback record a match that onScanFinished can
        // read.
        boolean[] isGetDevice = new boolean[]{false};
        BleScanCallback bleScanCallback = new BleScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> list) {
                isScanning = false;
                Log.e("sss", "没有找到笔   " + _penState + "   " + isGetDevice[0]);
                // A failure is reported only if no match was found and the state is not already
                // UnConnected; a bonded-pen rejection has already set UnConnected and sent its own
                // event, so it is not reported twice.
                if (!isGetDevice[0] && _penState != ZBPenStateEnum.UnConnected) {
                    _penState = ZBPenStateEnum.UnConnected;
                    doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onConnectFailed, new String[]{penName, MyApp.getInstance().getString(R.string.fail_connect)}));
                }
            }

            @Override
            public void onScanStarted(boolean success) {
                isScanning = true;
            }

            @Override
            public void onScanning(final BleDevice bleDevice) {
                Log.e("sss", "扫描到笔：" + bleDevice.getName());
                if (bleDevice.getName().equals(penName)) {
                    // Any bond state other than BOND_NONE, meaning bonded or bonding on this
                    // phone, rejects the pen before connecting.
                    if (bleDevice.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                        _penState = ZBPenStateEnum.UnConnected;
                        Log.e("sss", "该智能笔已和其他设备连接");
                        doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onConnectFailed, new String[]{penName, "该智能笔已和其他设备连接"}));
                        return;
                    }
                    isGetDevice[0] = true;
                    connect(bleDevice, penName
                    );
                }
            }
        };
        cancelScan();
        BlePenStreamManager.getInstance().scan(bleScanCallback);
    }

    /**
     * The last level from onRemainBatteryAndMemory, 0 until the first report; it is not reset on
     * disconnect.
     */
    public static int currentBattery = 0;

    //BLE 连接状态回调类，通过回调与外部交互
    private static void connect(BleDevice pen, final String penName
    ) {
        // The gatt callback below keeps _penState and connectedPen in step with the library's
        // connection events.
        Log.e("笔连接", "笔连接:" + pen);
        BleGattCallback gattCallback = new BleGattCallback() {

            @Override
            public void onStartConnect() {
                // Clears connectedPen, including the device autoConnect sets before connecting.
                connectedPen = null;
                doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onStartConnect, new String[]{penName}));
            }

            @Override
            public void onConnectFail(BleDevice connectedPen, BleException exception) {
                _penState = ZBPenStateEnum.UnConnected;
                ZBPenManager.connectedPen = null;
                doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onConnectFailed, new String[]{penName}));
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice) {
                connectedPen = bleDevice;
                _penState = ZBPenStateEnum.Connected;
                // Clearing the page address makes the first stroke after connecting run routing
                // again.
                currentPageAddress = null;
                // The library cache is cleared and receiving starts on every successful connect,
                // independent of the isReceiveStroke flag.
                BlePenStreamManager.getInstance().clearMemoryCache();
                BlePenStreamManager.getInstance().startReceiveStroke();
                doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onConnectSuccess, new String[]{penName}));
                // The MAC and name are saved under "penMac" and "penName", the same pair
                // autoConnect takes.
                ZBPrivateFileUtil.save(MyApp.getInstance(), "penMac", bleDevice.getMac());
                ZBPrivateFileUtil.save(MyApp.getInstance(), "penName", penName);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice connectedPen) {
                // A disconnect reported while Connecting leaves the state and connectedPen alone,
                // so a pending attempt is not reset; listeners still get the event with the
                // callback's device.
                if (_penState != ZBPenStateEnum.Connecting) {
                    _penState = ZBPenStateEnum.UnConnected;
                    ZBPenManager.connectedPen = null;
                }
                doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onDisConnected, new BleDevice[]{connectedPen}));
            }
        };

        // Uses the stream callback built by init, so coordinates reach onDraw only after init has
        // succeeded.
        BlePenStreamManager.getInstance().connect(pen, gattCallback, blePenStreamCallback);
    }

    public static void disconnect() {
        if (connectedPen != null) {
            BlePenStreamManager.getInstance().disconnect(connectedPen);
        }
        // The state is reset immediately rather than waiting for onDisConnected.
        _penState = ZBPenStateEnum.UnConnected;
        connectedPen = null;
    }

    public static void cancelScan() {
        // Any exception is printed and ignored, so callers can cancel whether or not a scan is
        // running.
        try {
            BlePenStreamManager.getInstance().cancelScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true when a connection attempt starts, not when it succeeds, and false when the
     * adapter is missing or off or the MAC is empty. It skips the permission check and scan, and
     * builds the device from the saved MAC.
     */
    public static boolean autoConnect(String penMac, String penName) {
        if (mBluetoothAdapter == null || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        if (!TextUtils.isEmpty(penMac)) {
            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(penMac);
            BleDevice device = new BleDevice(bluetoothDevice, 0, null, 0L);
            // Recorded before the attempt completes; onStartConnect clears it, and
            // onConnectSuccess sets the real device.
            connectedPen = device;
            connect(device, penName);
            return true;
        }
        return false;
    }

    public static boolean gpsIsOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Any one of the three location providers counts as enabled.
        return gpsEnabled || networkEnabled || passiveEnabled;
    }

    /**
     * Returns false when there is no adapter, when Bluetooth is off (an enable request is shown),
     * or when coarse location is not granted; location services being off only opens settings and
     * does not change the result.
     */
    public static boolean checkPermissions(Activity activity) {
        if (mBluetoothAdapter == null) {
            Toast.makeText(activity.getApplication(), "手机不支持蓝牙", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, 0);
            return false;
        }
        if (!gpsIsOpen(activity)) {
            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(locationIntent, 0);
        }
        // Below API 23 the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity.getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // A rationale flag of true means the user has denied the permission before, so a
            // manual-enable toast is shown; otherwise coarse and fine location are requested with
            // request code 2, though only coarse is checked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(MyApp.getInstance(), "请手动打开位置权限", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            }
            return false;
        }
        return true;
    }

    /**
     * Listeners are called one after another, synchronously, in registration order, on the thread
     * that raised the event.
     */
    private static void doPenEvent(ZBPenEventObject penEventObject) {
        // Listeners are isolated: an exception is printed and dispatch continues with the rest.
        // The loop walks a snapshot, so a listener that registers or leaves meanwhile skips none.
        for (ZBPenMangerInterface zbPenMangerInterface : interfaceList) {
            try {
                zbPenMangerInterface.doZBPenEvent(penEventObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
