/*
 * Acts as the base screen for subclasses, which supply a layout id, an init step and three
 * Bluetooth callbacks. onCreate sets the layout, runs init, registers the exit receiver and reads
 * the app's declared permissions. Each onResume connects only once all of those are granted, then
 * sets the shared listener, whose events reach the abstract methods ending in A. onDestroy
 * unregisters both the receiver and the listener.
 */
package com.midetor.essley_zen.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;

import com.garvolin.library.util.LogUtil;
import com.midetor.essley_zen.R;
import com.midetor.spplibrary.BLManager;
import com.midetor.spplibrary.BluetoothService;
import com.midetor.spplibrary.Command;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends RxAppCompatActivity implements View.OnClickListener{
    /**
     * Each instance between onCreate and onDestroy finishes when an intent with this action is
     * broadcast.
     */
    public static final String EXITACTION = "action.exit";
    public static final int ACTION_REQUEST_PERMISSIONS = 102;



    public Context mContext;

    private InputMethodManager keyboardmanager;
    private ExitReceiver exitReceiver = new ExitReceiver();
    /**
     * Permission names declared by the app; after onCreate it is never null, though it may be
     * empty.
     */
    private String[] mPermissions;
    /**
     * It is not saved in the instance state, so a recreated screen may request once more.
     */
    private boolean mPermissionsRequested;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        keyboardmanager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        LogUtil.d("current------>", this.getLocalClassName());
        // The layout is set before init so subclasses can find their views inside init.
        setContentView(getLayoutId());
        init();
        IntentFilter filter = new IntentFilter();
        filter.addAction(EXITACTION);
        registerReceiver(exitReceiver,filter);

        //读取应用声明的权限
        try {
            // GET_PERMISSIONS fills requestedPermissions with the manifest's uses-permission
            // names, or null when there are none.
            mPermissions = this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty array makes checkPermissions loop zero times and return true, so the screen
        // goes straight to connecting.
        if (mPermissions == null) {
            mPermissions = new String[0];
        }

    }

    /**
     * Returns true only below API 23 or when every declared permission is granted. Otherwise it
     * requests the missing ones, once a screen so that a refusal isn't asked again on each resume,
     * and returns false, so onResume skips connecting until a later resume finds them granted.
     */
    private boolean checkPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> request_permissions = new ArrayList<>();
            boolean shouldRequest = false;
            for (int i = 0; i < mPermissions.length; i++) {
                // Collects each permission not yet granted; shouldRequest turns true at the first
                // one needing a rationale and stays true. Example: A granted, B needing a
                // rationale and C not needing one gives [B, C] with shouldRequest true, so the
                // dialog comes first.
                if (ActivityCompat.checkSelfPermission(this,  mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    request_permissions.add( mPermissions[i]);
                    if (shouldRequest || ActivityCompat.shouldShowRequestPermissionRationale(
                            this,  mPermissions[i])) {
                        shouldRequest = true;
                    }
                }
            }

            if (request_permissions.size() > 0 && !mPermissionsRequested) {
                mPermissionsRequested = true;
                requestPermissions(request_permissions.toArray(new String[request_permissions.size()]), shouldRequest);
            }

            if (request_permissions.size() == 0) {
                return true;
            }

            return false;
        }
        return true;
    }


    /**
     * With shouldRequest, a dialog explains the need and only its button starts the system
     * request; otherwise the request starts at once. The answer arrives later, so connecting waits
     * for a later onResume.
     */
    private void requestPermissions(final String[] permissions, boolean shouldRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldRequest) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("权限申请");
                builder.setMessage("请通过权限的申请，否则功能无法正常使用");
                // Back and outside taps can't close the dialog, so its button is the only way on.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(BaseActivity.this, permissions, ACTION_REQUEST_PERMISSIONS);
                    }
                });
                builder.show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, ACTION_REQUEST_PERMISSIONS);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (checkPermissions()) {
            // 已连接
            if (BluetoothService.STATE_CONNECTED != BLManager.getInstance().getStatus()) {
                BLManager.getInstance().autoConnect();
            }
            else {
                stateListener.sppConnected(null, null);
            }
            // The listener is set after the connect attempt on each resume that passes the check,
            // and is removed only in onDestroy.
            BLManager.getInstance().setListner(stateListener);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(exitReceiver);
        BLManager.getInstance().removeListener(stateListener);
    }

    public abstract int getLayoutId();
    public abstract void init();
    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public  void setTitle(String s){

    }

    //隐藏软键盘
    public void hideKeyboard(){
        // The keyboard is hidden through the focused view's window token, so with nothing focused
        // the method does nothing.
        if(getCurrentFocus()!=null)
            keyboardmanager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

    }

    @Override
    public void finish() {
        // Each finish, including one from the exit broadcast, hides the soft keyboard first.
        hideKeyboard();
        super.finish();
    }



    class ExitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }




    private BLEStateListener stateListener = new BLEStateListener();
    /**
     * Passes sppConnected, sppDisconnected and receiveCommand on to the abstract methods ending in
     * A; a failed connect reaches no subclass method.
     */
    class BLEStateListener implements BLManager.BluetoothStateListener {

        @Override
        public void sppConnected(String name, String addr) {
            sppConnectedA(name, addr);
        }

        @Override
        public void sppDisconnected() {
            sppDisconnectedA();
        }

        @Override
        public void sppConnectFailed() {

        }

        @Override
        public void receiveCommand(Command msg) {
            receiveCommandA(msg);
        }
    }
    public abstract void sppConnectedA(String name, String addr);
    public abstract void sppDisconnectedA();
    public abstract void receiveCommandA(Command msg);
}
