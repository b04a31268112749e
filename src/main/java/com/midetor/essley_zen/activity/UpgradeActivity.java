/*
 * Runs a firmware update of a Bluetooth-connected device. It asks the device for its current
 * version, fetches the latest version and download address from the server, downloads the image to
 * external storage and hands the file to BLManager for transfer. The two version values arrive on
 * independent paths, the network callback and receiveCommandA, and each path compares them only
 * once both are present, so their order of arrival does not matter. Transfer events return through
 * upgradeListener into onReceiveUpgradeMessage, which drives UpgradeDialog steps, confirmation
 * replies and error display, while lifecycle callbacks re-register the listener and restore
 * dialogs after a pause or reconnection.
 */
package com.midetor.essley_zen.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvolin.library.APPLibrary;
import com.garvolin.library.util.StringUtil;
import com.garvolin.library.util.ToastUtil;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.midetor.essley_zen.R;
import com.midetor.essley_zen.base.BaseActivity;
import com.midetor.essley_zen.base.BaseResult;
import com.midetor.essley_zen.fragment.UpgradeDialog;
import com.midetor.essley_zen.network.DefaultObserver;
import com.midetor.essley_zen.network.bean.OtaVersion;
import com.midetor.essley_zen.util.NetWorkUtil;
import com.midetor.essley_zen.util.Utils;
import com.midetor.spplibrary.BLManager;
import com.midetor.spplibrary.BluetoothService;
import com.midetor.spplibrary.Command;
import com.midetor.spplibrary.CommandUtil;
import com.midetor.spplibrary.upgrade.UpgradeConfirmationType;
import com.midetor.spplibrary.upgrade.UpgradeError;
import com.midetor.spplibrary.upgrade.UpgradeMsg;

import java.io.File;

public class UpgradeActivity extends BaseActivity implements UpgradeDialog.UpgradeDialogListener {

    private ImageButton mBack;
    private final String TAG = UpgradeActivity.class.getSimpleName();
    private AlertDialog mDialogReconnection;
    private UpgradeDialog mUpgradeDialog;
    /**
     * Bundle key under which mStartTime survives recreation of the activity.
     */
    private static final String START_TIME_KEY = "START_TIME";
    //记录升级的当前时间
    private long mStartTime = 0L;
    private Button mStartUpgrade;
    private TextView versionStatus;
    //当前版本
    private String nowOtaVersion = "";
    //最新版本
    private String onLineOtaVersion;
    private TextView mShowOtaVersion;
    private TextView mShowNextOtaVersion;
    /**
     * Set in the same network response as onLineOtaVersion, and the shown code makes the start
     * button visible only after both are set.
     */
    private String downUrl;
    private File file;

    @Override
    public int getLayoutId() {
        // Keeps the screen awake while this page is open so a long transfer is not interrupted by
        // the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return R.layout.activity_upgrade;
    }

    @Override
    public void init() {
        mStartUpgrade = findViewById(R.id.startUpgrade);
        versionStatus = findViewById(R.id.versionStatus);
        mShowOtaVersion = findViewById(R.id.showOtaVersion);
        mBack = findViewById(R.id.back);
        mShowNextOtaVersion = findViewById(R.id.showNextOtaVersion);
        // The listener is registered and upgrade is enabled before the GET_VERSION query, so the
        // manager is already set up when replies and upgrade events arrive.
        BLManager.getInstance().setUpgradeListener(upgradeListener);
        BLManager.getInstance().enableUpgrade(true);
        //请求设备当前版本
        BLManager.getInstance().sendComand(CommandUtil.GET_VERSION, new byte[0]);
        //初始化升级监听的部分弹窗
        initDialog();
        // Runs after initDialog, so the dialogs already exist before any button can trigger the
        // upgrade flow.
        initView();
    }

    private void initView() {

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mStartUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginDown();
            }
        });
    }

    /**
     * Called on every onResume; bindToLifecycle() ties the request to the activity lifecycle.
     */
    private void getOnLineVersion() {
        NetWorkUtil.getZenOtaLast(new DefaultObserver<BaseResult<OtaVersion>>() {
            @Override
            protected void onSuccess(BaseResult<OtaVersion> t) {
                onLineOtaVersion = t.data.version;
                downUrl = t.data.downloadUrl;
                mShowNextOtaVersion.setText("最新版本：V " + onLineOtaVersion);
                // If the device has not reported its version yet, the comparison is left to
                // receiveCommandA, which repeats it once both values exist.
                if (!StringUtil.isEmpty(nowOtaVersion)) {
                    //如果最新版本和低版本不相同则显示有升级的按钮
                    if (!onLineOtaVersion.equals(nowOtaVersion)) {
                        mStartUpgrade.setVisibility(View.VISIBLE);
                        versionStatus.setText("发现新版本");
                    } else {
                        mStartUpgrade.setVisibility(View.GONE);
                        versionStatus.setText("当前已是新版本");
                        // When the versions match, the current-version label is hidden as well,
                        // leaving only the status text.
                        mShowOtaVersion.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected void onFailed(int errNo, String errMsg) {
                // A failure leaves onLineOtaVersion and downUrl unchanged, so no upgrade button is
                // shown by this path.
                super.onFailed(errNo, errMsg);
            }

            @Override
            protected void onCompleted() {
                super.onCompleted();
            }
        }, bindToLifecycle());
    }

    /**
     * The target is the external storage root, named with a fixed prefix, the online version and
     * ".bin"; for version "1.2.3" the file is "<root>/233621zen1.2.3.bin". PRDownloader receives
     * the same path split into directory and file name.
     */
    private void beginDown() {
        file = new File(Environment.getExternalStorageDirectory().toString() + "/233621zen" + onLineOtaVersion + ".bin");
        PRDownloader.download(downUrl,
                Environment.getExternalStorageDirectory().toString(),
                "233621zen" + onLineOtaVersion + ".bin"
        )
                .build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                ToastUtil.show("开始下载");
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
                ToastUtil.show("暂停下载");
            }
        }).setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                ToastUtil.show("取消下载");
            }
        }).setOnProgressListener(new OnProgressListener() {
            // Progress is not shown; only start, pause, cancel, completion and error produce
            // feedback.
            @Override
            public void onProgress(Progress progress) {

            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Rebuilds the same path as above, so startUpgrade always receives a non-null file
                // from this path.
                file = new File(Environment.getExternalStorageDirectory().toString() + "/233621zen" + onLineOtaVersion + ".bin");
                startUpgrade(file);
            }

            @Override
            public void onError(com.downloader.Error error) {
                // Every download error is reported as a network problem, whatever its cause.
                ToastUtil.show("网络异常，请检查网络状态");
            }
        });
    }

    //保存数据
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Zero means no timed upgrade is running, so nothing is stored in that case.
        if (mStartTime != 0) {
            outState.putLong(START_TIME_KEY, mStartTime);
        }
    }

    //恢复数据
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores only when no start time has been set yet, so a value recorded after creation is
        // not overwritten.
        if (mStartTime == 0 && savedInstanceState.containsKey(START_TIME_KEY)) {
            mStartTime = savedInstanceState.getLong(START_TIME_KEY);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        //重新检测蓝牙的连接状态，如果已连接则恢复升级过程中的弹窗
        if (BLManager.getInstance().getStatus() == BluetoothService.STATE_CONNECTED) {
            // Re-enables upgrade handling because onPause may have turned it off while the page
            // was hidden.
            BLManager.getInstance().enableUpgrade(true);
            restoreUpgradeDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //如果蓝牙已连接并且不是正在升级中，则停止升级的监听
        if (BLManager.getInstance().getStatus() == BluetoothService.STATE_CONNECTED) {
            // Handling stays on during a running upgrade so the transfer is not cut off when the
            // page leaves the foreground.
            if (!BLManager.getInstance().isUpgrading()) {
                BLManager.getInstance().enableUpgrade(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the registration from init because onPause may have disabled upgrade handling.
        BLManager.getInstance().setUpgradeListener(upgradeListener);
        BLManager.getInstance().enableUpgrade(true);
        restoreUpgradeDialog();
        getOnLineVersion();
    }

    /**
     * Runs when the Bluetooth link drops and opens DisconnectActivity using the application
     * context.
     */
    @Override
    public void sppDisconnectedA() {
        //如果全局扫描链接断开了则跳转到断开的页面
        startActivity(new Intent(APPLibrary.getInstance().getContext(), DisconnectActivity.class));
    }

    @Override
    public void receiveCommandA(Command command) {
        //显示当前设备的版本
        if (command.getCommandId() == CommandUtil.GET_VERSION) {
            byte[] version = new byte[command.getPayload().length - 1];
            System.arraycopy(command.getPayload(), 1, version, 0, version.length);
            String versionIn16 = Utils.formatHexString(version, "");
            // A version of zeros alone has no digits left once they are stripped.
            if (!StringUtil.isEmpty(versionIn16.replaceAll("^(0+)", ""))) {
                //去掉16进制字符串的前导0后逐位用"."拼接
                char[] chars = versionIn16.replaceAll("^(0+)", "").toCharArray();
                for (char ch : chars) {
                    // Each remaining hex digit becomes one dotted component, and the substring
                    // below removes the trailing dot.
                    nowOtaVersion += ch;
                    nowOtaVersion += ".";
                }
                nowOtaVersion = nowOtaVersion.substring(0, nowOtaVersion.length() - 1);
                mShowOtaVersion.setText("当前版本：V " + nowOtaVersion);
            } else {
                // An all-zero version is shown as "00" rather than as an empty string.
                nowOtaVersion = "00";
                mShowOtaVersion.setText("当前版本：V " + nowOtaVersion);
            }
        }
        // Runs for every received command, not only GET_VERSION, and does nothing until both
        // versions are known. The comparison is exact string equality, so the device format built
        // above must match the server string character for character.
        if (!StringUtil.isEmpty(nowOtaVersion) && !StringUtil.isEmpty(onLineOtaVersion)) {
            //如果最新版本和低版本不相同则显示有升级的按钮
            if (!onLineOtaVersion.equals(nowOtaVersion)) {
                mStartUpgrade.setVisibility(View.VISIBLE);
                versionStatus.setText("发现新版本");
            } else {
                mStartUpgrade.setVisibility(View.GONE);
                versionStatus.setText("当前已是新版本");
                mShowOtaVersion.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void sppConnectedA(String BluetoothName, String BluetoothAddress) {
        // After a reconnection, puts back whichever upgrade or reconnection dialog matches the
        // current state.
        restoreUpgradeDialog();

    }

    @Override
    public void abortUpgrade() {
        // Callback from UpgradeDialog; the abort request is forwarded to the Bluetooth manager.
        BLManager.getInstance().abortUpgrade();
    }

    @Override
    public long getStartTime() {
        // Lets UpgradeDialog read the elapsedRealtime base of the current upgrade, which is 0 when
        // none is timed.
        return mStartTime;
    }

    //升级监听用来获取升级过程中的各项状态
    private BLManager.UpgradeListener upgradeListener = new BLManager.UpgradeListener() {
        @Override
        public void onUpgradeMsg(UpgradeMsg msg, Object obj) {
            // Every upgrade event is routed to onReceiveUpgradeMessage.
            onReceiveUpgradeMessage(msg, obj);
        }
    };

    //开始升级的方法
    private void startUpgrade(File file) {
        if (file != null) {
            // Cleared so that the step-0 event of this new transfer records a fresh start time.
            mStartTime = 0;
            //将拿到的本地文件进行升级
            BLManager.getInstance().startUpgrade(file);
            showUpgradeDialog(true);
        } else {
            //文件错误时给用户的弹窗提示
            displayFileError();
        }
    }

    //处理升级过程中的各项状态，状态类别查看UpgradeMsg的详细信息
    private void onReceiveUpgradeMessage(UpgradeMsg msg, Object obj) {
        //升级完成
        if (msg.name().equals(UpgradeMsg.UPGRADE_FINISHED.name())) {
            // Enum constants are compared by name, which gives the same result as comparing the
            // constants directly.
            displayUpgradeComplete();
            mStartTime = 0;
        } else if (msg.name().equals(UpgradeMsg.UPGRADE_REQUEST_CONFIRMATION.name())) {
            //升级过程中用户需要确认的提示
            askForConfirmation((Integer) obj);
        }
        //升级过程中步骤的得改变
        if (msg.name().equals(UpgradeMsg.UPGRADE_STEP_HAS_CHANGED.name())) {
            // Only the first step 0 sets the start time, so a restored or already running timer is
            // kept. elapsedRealtime is monotonic and is not affected by changes to the wall clock.
            int step = (int) obj;
            if (step == 0 && mStartTime == 0) {
                mStartTime = SystemClock.elapsedRealtime();
            }
            mUpgradeDialog.updateStep(step);
        } else if (msg.name().equals(UpgradeMsg.UPGRADE_ERROR.name())) {
            //升级过程中的错误的监听
            mStartTime = 0;
            // Clearing the start time stops the elapsed time from continuing to count after a
            // failure.
            manageError((int) obj);
        } else if (msg.name().equals(UpgradeMsg.UPGRADE_UPLOAD_PROGRESS.name())) {
            //升级过程中传输进度的改变
            mUpgradeDialog.displayTransferProgress((double) obj);
        }
    }

    //升级过程中需要确认的不同步骤
    private void askForConfirmation(int kind) {
        // Every listed kind ends in a positive confirmation, either directly or through
        // displayConfirmationDialog. A kind that is not listed gets no reply.
        switch (kind) {
            case UpgradeConfirmationType.COMMIT:
                displayConfirmationDialog(kind, R.string.alert_upgrade_commit_title, R.string.alert_upgrade_commit_message);
                break;
            case UpgradeConfirmationType.IN_PROGRESS:
                BLManager.getInstance().sendConfirmation(kind, true);
                break;
            case UpgradeConfirmationType.TRANSFER_COMPLETE:
                displayConfirmationDialog(kind, R.string.alert_upgrade_transfer_complete_title, R.string.alert_upgrade_transfer_complete_message);
                break;
            case UpgradeConfirmationType.BATTERY_LOW_ON_DEVICE:
                displayConfirmationDialog(kind, R.string.alert_upgrade_low_battery_title, R.string.alert_upgrade_low_battery_message);
                break;
            case UpgradeConfirmationType.WARNING_FILE_IS_DIFFERENT:
                displayConfirmationDialog(kind, R.string.alert_upgrade_sync_id_different_title, R.string.alert_upgrade_sync_id_different_message);
                break;
        }
    }

    //升级过程中出现异常时候的处理
    private void manageError(int errorCode) {
        switch (errorCode) {
            case UpgradeError.AN_UPGRADE_IS_ALREADY_PROCESSING:
                // An upgrade that is already running is treated as resumable, so only the progress
                // dialog is shown.
                showUpgradeDialog(true);
                break;
            case UpgradeError.ERROR_BOARD_NOT_READY:
                mUpgradeDialog.displayError(getString(R.string.dialog_upgrade_error_board_not_ready));
                break;
            case UpgradeError.EXCEPTION:
                mUpgradeDialog.displayError(getString(R.string.dialog_upgrade_error_exception));
                break;
            case UpgradeError.NO_FILE:
                displayFileError();
                break;
            case UpgradeError.RECEIVED_ERROR_FROM_BOARD:
                // errorCode here is always the RECEIVED_ERROR_FROM_BOARD constant itself, not a
                // code sent by the board.
                mUpgradeDialog.displayError("设备异常 errorCode" + errorCode);
                break;
            case UpgradeError.WRONG_DATA_PARAMETER:
                mUpgradeDialog.displayError(getString(R.string.dialog_upgrade_error_protocol_exception));
                break;
            // Error codes that are not listed are ignored silently.
            default:
                break;
        }
    }

    //初始化升级弹窗和重连弹窗
    private void initDialog() {
        // Both dialogs are created once and reused. The reconnection dialog cannot be cancelled,
        // so it stays up until showReconnectionDialog(false) closes it.
        mUpgradeDialog = UpgradeDialog.newInstance(this);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.alert_reconnection_title));
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress_bar, null, false);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        mDialogReconnection = dialogBuilder.create();
    }

    //升级过程中的弹窗，显示升级过程中的进度
    private void showUpgradeDialog(boolean show) {
        // The isAdded check prevents adding the fragment twice. showNow commits synchronously, so
        // isAdded is already true for the next call.
        if (show && !mUpgradeDialog.isAdded()) {
            mUpgradeDialog.showNow(getSupportFragmentManager(), getResources().getString(R.string.dialog_upgrade_title));
        } else if (!show && mUpgradeDialog.isAdded()) {
            mUpgradeDialog.dismiss();
        }
    }

    //加载本地升级文件错误的弹窗提醒
    private void displayFileError() {
        // The progress dialog is closed first so the error alert is not hidden behind it.
        showUpgradeDialog(false);
        AlertDialog.Builder dialogError = new AlertDialog.Builder(this);
        dialogError.setMessage(R.string.alert_file_error_message)
                .setTitle(R.string.alert_file_error_title)
                .setPositiveButton(R.string.button_ok, null);
        dialogError.show();
    }

    //展示重连的弹窗
    private void showUpgradingDialogs(int status) {
        // Acts only while an upgrade is running: when connected the progress dialog is shown,
        // otherwise it is swapped for the reconnection dialog.
        if (BLManager.getInstance().isUpgrading()) {
            if (status == BluetoothService.STATE_CONNECTED) {
                showReconnectionDialog(false);
                showUpgradeDialog(true);
            } else {
                showUpgradeDialog(false);
                showReconnectionDialog(true);
            }
        }
    }

    private void showReconnectionDialog(boolean show) {
        if (show) {
            // The isShowing checks keep repeated calls from showing or dismissing the dialog more
            // than once.
            if (!mDialogReconnection.isShowing()) {
                mDialogReconnection.show();
            }
        } else {
            if (mDialogReconnection.isShowing()) {
                mDialogReconnection.dismiss();
            }
        }
    }

    //恢复升级过程中出现断开链接的弹窗的展示
    private void restoreUpgradeDialog() {
        // Show the right dialog accordingly to the current status of the upgrade
        if (BLManager.getInstance().isUpgrading()) {
            showUpgradingDialogs(BLManager.getInstance().getStatus());
            if (BLManager.getInstance().getStatus() == BluetoothService.STATE_CONNECTED) {
                // When connected, the dialog jumps to the manager's resume point so the displayed
                // step matches where the transfer continues.
                mUpgradeDialog.updateStep(BLManager.getInstance().getResumePoint());
            }
        }
    }

    //升级完成后用户的操作提示
    private void displayUpgradeComplete() {
        showUpgradeDialog(false);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_upgrade_complete, null, false);
        dialogBuilder.setView(dialogView);
        // A new completion dialog is built each time, and a tap on the completion icon dismisses
        // it.
        AlertDialog dialogComplete = dialogBuilder.create();
        dialogComplete.show();
        dialogView.findViewById(R.id.ivcomplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogComplete.dismiss();

            }
        });
    }

    //直接确认升级请求
    private void displayConfirmationDialog(int kind, int title, int text) {
        // Replies with a positive confirmation straight away, with no user prompt.
        BLManager.getInstance().sendConfirmation(kind, true);
    }

}
