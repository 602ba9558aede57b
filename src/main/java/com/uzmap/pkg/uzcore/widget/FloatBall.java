/*
 * Shows a draggable debug ball as a window of the host Activity and ties it to the debug job for
 * WiFi debugging. Callers store the session with setSession, then setActive(true) hands it and
 * debugListener to the job and starts it, while addBall and removeBall attach and detach the
 * window. A touch either drags the ball or, for a short tap, opens the connect dialog, and after
 * an idle delay the ball fades to 40% alpha. Job callbacks enable or disable the ball, drive the
 * sync progress dialog, open a debug URL and, on finish, restart the app.
 */
package com.uzmap.pkg.uzcore.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.debug.DebugDialog;
import com.uzmap.pkg.debug.DebugJob;
import com.uzmap.pkg.debug.DebugListener;
import com.uzmap.pkg.base.debug.DebugProgressDialog;
import com.uzmap.pkg.debug.DebugStorage;
import com.uzmap.pkg.device.StatusBarInfo;
import com.uzmap.pkg.drawable.DrawableUtil;
import com.uzmap.pkg.util.MainThreadUtil;
import com.uzmap.pkg.base.view.BaseImageView;
import com.uzmap.pkg.uzcore.AppDelegate;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.external.ToastUtil;
import com.uzmap.pkg.uzcore.storage.PathManager;

/**
 * 调试浮动球，包括浮球事件及状态管理
 */
public class FloatBall extends BaseImageView implements Runnable {

    /**
     * Single shared ball of the current Activity; an Activity other than the ball's gets a new one,
     * since the ball is a window of its Activity.
     */
    private static FloatBall instance;

    /**
     * Host Activity; getInstance compares it by identity to decide whether the shared ball can be
     * reused.
     */
    private Activity activity;
    private WindowManager windowManager;

    /**
     * Finger position on screen, with the status bar height taken off Y; set on every touch event
     * and read by updatePosition.
     */
    private float rawX, rawY;
    /**
     * Touch point inside the view at ACTION_DOWN, used as the origin for the drag threshold; reset
     * to 0 on up or cancel.
     */
    private float downX, downY;
    private long downTime;
    /**
     * Drag threshold in pixels, two thirds of the system touch slop.
     */
    private int touchSlop;
    private int statusBarHeight;
    private int ballSize;

    /**
     * Idle time before the ball fades; setIcon replaces any value of 2000 or less with 5000.
     */
    private int delayMillis = 5000;
    /**
     * Set once a move passes the threshold, so the following up is not taken as a tap.
     */
    private boolean moved;

    /**
     * Whether this view is in the window manager; it stops addBall and removeBall from acting
     * twice, and isShown returns it.
     */
    private boolean attached;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Optional hook asked first on a tap; returning true consumes the tap.
     */
    private Condition condition;
    /**
     * Gates tap handling, logs, commands, pause and resume.
     */
    private boolean active;

    /**
     * Session values kept by setSession until setActive(true) passes them to the job; appId also
     * names the folder for startInfo.txt in finishDebug.
     */
    private boolean filterEnabled;
    private String appId;

    private DebugDialog connectDialog;
    /**
     * True while a connect started from the dialog is pending; it picks the failure message in
     * onConnectFailed, and dismissConnecting clears it.
     */
    private boolean connecting;
    private DebugProgressDialog progressDialog;

    /**
     * 调试状态
     */
    public static class BallState {
        public int code = 0;
        public String label = null;
        public boolean checked = false;

        public boolean isValid() {
            return false;
        }

        public BallState(int code) {
            this.code = code;
        }
    }

    /**
     * Lazy singleton with no locking, so it must be called on the main thread. The ball keeps the
     * Activity it was made for.
     */
    public static FloatBall getInstance(Activity context) {
        if (instance == null || instance.activity != context) {
            instance = new FloatBall(context);
        }
        return instance;
    }

    private FloatBall(Activity context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_CROP);

        activity = context;
        // The system app icon size is used for both the width and the height of the ball.
        ballSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);

        windowManager = context.getWindowManager();
        final DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        // Integer math: a scaled slop of 24 gives 24 / 3 * 2 = 16 pixels.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 3 * 2;
        // Subtracted from raw Y on each touch so that finger positions line up with the layout Y
        // offset.
        statusBarHeight = StatusBarInfo.getStatusBarHeight(context);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // Not focusable, so key input stays with the Activity; not touch modal, so touches outside
        // the ball reach the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.height = ballSize;
        layoutParams.width = ballSize;
        layoutParams.alpha = 1.0f;
        layoutParams.format = PixelFormat.TRANSPARENT;
        // With top-left gravity, x and y are offsets from the top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts at the right edge, half way down: on a 1080 by 1920 display with a 144 pixel
        // ball, x = 936 and y = 960.
        layoutParams.x = dm.widthPixels - ballSize;
        layoutParams.y = dm.heightPixels / 2;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        // Disabled until the job reports a connection in onConnected.
        setBallEnabled(false);
    }

    /**
     * Called from debugListener.onStart; the dialog is made once and reused, and each sync
     * restarts its progress at 0 of count.
     */
    private void showProgress(int count) {
        bringAppForeground();
        if (progressDialog == null) {
            progressDialog = new DebugProgressDialog(getContext());
            progressDialog.init();
        }
        progressDialog.setProgress("", 0, count);
        progressDialog.show();
    }

    private void updateConnectText(String text) {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.showLoading(text);
        }
    }

    private void updateProgress(String syncedAppId, int progress, int total) {
        if (progressDialog != null) {
            progressDialog.setProgress(syncedAppId, progress, total);
        }
    }

    /**
     * debugListener passes the box flag as true only for a URL ending in .js.
     */
    private void openDebug(String url, boolean showBox) {
        bringAppForeground();
        AppDelegate.from((Activity) getContext()).loadDebug(url, showBox);
    }

    /**
     * When the transfer ends, optionally records the synced app's id in startInfo.txt, then
     * restarts the app so the new files load.
     */
    private void finishDebug(String syncedAppId) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppDelegate delegate = AppDelegate.from((Activity) getContext());

        // Without a delegate, startInfo.txt is not written and the app is not restarted.
        if (delegate != null) {
            if (delegate.shouldSaveStartInfo()) {
                // The file lives in the session app's folder (the appId field), while its content
                // is the id of the app that was synced.
                final String startInfoPath = PathManager.getInstance().getAppDir(appId) + "startInfo.txt";
                UZCoreUtil.writeString(startInfoPath, syncedAppId, false);
            }

            delegate.restart("");
        }
    }

    /**
     * Called on touch down and on detach: restores full alpha and drops the pending fade, which is
     * this Runnable.
     */
    private void cancelFade() {
        fadeIn();
        removeCallbacks(this);
    }

    /**
     * Posts this view's run, so fadeOut happens after delayMillis unless cancelFade comes first.
     */
    private void scheduleFade() {
        postDelayed(this, delayMillis);
    }

    private void updatePosition() {
        // Centres the ball on the finger: rawX 500 with a 144 pixel ball gives x = 428.
        int x = (int) (rawX - ballSize / 2);
        int y = (int) (rawY - ballSize / 2);

        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void fadeOut() {
        layoutParams.alpha = 0.4f;
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void fadeIn() {
        layoutParams.alpha = 1.0f;
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * Acts only when the Activity lacks window focus. NEW_TASK is required to start from the
     * application context, and SINGLE_TOP reuses an EntranceActivity already on top.
     */
    private void bringAppForeground() {
        if (!activity.hasWindowFocus()) {
            Intent intent = new Intent(getContext(), EntranceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().getApplicationContext().startActivity(intent);
        }
    }

    /**
     * The dialog is built once; the listener is set again on each call, and show is skipped if the
     * dialog is already up.
     */
    private void showConnectDialog() {
        if (connectDialog == null) {
            connectDialog = new DebugDialog(getContext());
            connectDialog.showConfigView();
        }
        connectDialog.setConnectListener(wifiListener);
        if (!connectDialog.isShowing()) {
            connectDialog.show();
        }
    }

    /**
     * Closes the config view and ends the pending connect state.
     */
    private void dismissConnecting() {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismissConfig();
        }
        connecting = false;
    }

    private void hideConnectDialog() {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.hideLoading();
        }
    }

    /**
     * Picking the address already stored while the job is available only confirms the connection;
     * any other choice stores the address and reconnects, and the outcome comes back through
     * debugListener.onStateChanged.
     */
    private DebugDialog.ConnectListener wifiListener = new DebugDialog.ConnectListener() {

        @Override
        public void onAddressSelected(String address) {
            String preAddress = DebugStorage.getInstance(getContext()).getUrl();
            DebugJob job = DebugJob.getInstance(getContext());
            if (address.equals(preAddress) && job.isAvailable()) {
                ToastUtil.show("WiFi调试已连接");
                dismissConnecting();
            } else {
                connecting = true;
                DebugStorage.getInstance(getContext()).saveAddress(address);
                updateConnectText("正在连接中...");
                job.connect();
            }

        }
    };

    /**
     * connecting is set here and cleared by dismissConnecting inside the posted Runnable; the UI
     * work is posted to the main thread.
     */
    private void onConnected() {
        connecting = true;
        MainThreadUtil.post(new Runnable() {

            @Override
            public void run() {
                dismissConnecting();
                setBallEnabled(true);
                ToastUtil.show("WiFi调试已连接");
            }
        });
    }

    /**
     * With connecting true, the toast asks the user to check IP, port and the shared WiFi;
     * otherwise it only reports no connection.
     */
    private void onConnectFailed() {
        MainThreadUtil.post(new Runnable() {

            @Override
            public void run() {
                setBallEnabled(false);
                hideConnectDialog();
                ToastUtil.show(connecting ? "连接失败！\n请检查ip和port，确保手机和IDE在同一个WiFi下" : "WiFi调试未连接");
            }
        });
    }


    /**
     * Callbacks from the debug job: state 1 means connected and any other state counts as a
     * failure; the rest map sync start, progress, finish and URL opening to this class's helpers.
     */
    private DebugListener debugListener = new DebugListener() {

        @Override
        public void onStateChanged(int state) {
            if (1 == state) {
                onConnected();
            } else {
                onConnectFailed();
            }
        }

        @Override
        public void onStart(String path, int count) {
            showProgress(count);
        }

        @Override
        public void onOpen(String url) {
            openDebug(url, url != null && url.endsWith(".js"));
        }

        @Override
        public void onProgress(String appId, int progress, int total) {
            updateProgress(appId, progress, total);
        }

        @Override
        public void onFinished(String appId) {
            finishDebug(appId);
        }
    };

    /**
     * A Condition returning true ends the tap; otherwise the connect dialog opens, but only while
     * active.
     */
    private void handleTap() {
        if (condition != null) {
            if (condition.check()) {
                return;
            }
        }
        if (isActive()) {
            showConnectDialog();
        }
    }

    public interface Condition {
        public boolean check();
    }

    public void setIcon(int delayMillis, Drawable iconDrawable) {
        // Keeps delays above 2000 ms: 3000 stays, while 1500 or 2000 become 5000. A null drawable
        // leaves the current image.
        this.delayMillis = delayMillis > 2000 ? delayMillis : 5000;
        if (iconDrawable != null) {
            setImageDrawable(iconDrawable);
        }
    }

    /**
     * @param delayMillis 延时消失时间
     * @param iconUrl 小球图标
     */
    public void setIconUrl(int delayMillis, String iconUrl) {
        setIcon(delayMillis, iconUrl != null ? DrawableUtil.loadDrawable(iconUrl) : null);
    }

    /**
     * Logs and commands are dropped while inactive.
     */
    public final void sendLog(int level, String tag, String log) {
        if (isActive()) {
            DebugJob.getInstance(getContext()).log(level, tag, log);
        }
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public final void sendCommand(String component, String action, String param) {
        if (isActive()) {
            DebugJob.getInstance(getContext()).trackApi(component, action, param);
        }
    }

    /**
     * Must follow setSession, whose values are read here. Passing false only clears the flag; the
     * job is not stopped here.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (this.active) {
            DebugJob job = DebugJob.getInstance(getContext());
            job.setConfig(filterEnabled, appId, UZCoreUtil.getUzVersion());
            job.setListener(debugListener);
            job.start();
        }
    }

    public void setSession(boolean filterEnabled, String appId) {
        this.appId = appId;
        this.filterEnabled = filterEnabled;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * pauseDebug and resumeDebug stop and restart the job, and do nothing while inactive.
     */
    public void pauseDebug() {
        if (isActive()) {
            DebugJob.getInstance(getContext()).stop();
        }
    }

    public void setBallEnabled(boolean enable) {
        if (enable) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    public void resumeDebug() {
        if (isActive()) {
            DebugJob.getInstance(getContext()).start();
        }
    }

    /**
     * removeViewImmediate detaches at once, so onDetachedFromWindow cancels the fade before this
     * returns.
     */
    public void removeBall() {
        if (attached) {
            windowManager.removeViewImmediate(this);
            attached = false;
        }
    }

    /**
     * Adding the view attaches it, and onAttachedToWindow then schedules the first fade.
     */
    public void addBall() {
        if (!attached) {
            windowManager.addView(this, layoutParams);
            attached = true;
        }
    }

    /**
     * Reports attachment to the window manager rather than view visibility.
     */
    @Override
    public boolean isShown() {
        return attached;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleFade();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelFade();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        // Position is read before the switch so a move uses this event's point.
        rawX = event.getRawX();
        rawY = event.getRawY() - statusBarHeight;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                cancelFade();
                downX = event.getX();
                downY = event.getY();
                downTime = SystemClock.uptimeMillis();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Up and cancel both restart the idle fade, and a cancel can also count as a tap.
                scheduleFade();
                downY = downX = 0;
                //如果移动距离很小，那么视为点击事件，而不是滑动事件
                if ((SystemClock.uptimeMillis() - downTime) <= 400) {
                    // Besides staying within the threshold, the press must last at most 400 ms: a
                    // 500 ms hold without moving does nothing.
                    if (!moved) {
                        handleTap();
                    }
                }
                // Cleared for the next gesture.
                moved = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // Passing the threshold on either axis moves the ball under the finger and marks
                // the gesture as a drag.
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    updatePosition();
                    moved = true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Runs when the delay posted by scheduleFade ends, dimming the ball.
     */
    @Override
    public void run() {
        fadeOut();
    }
}
