/*
 * Shows a horizontal progress dialog for an upgrade download run by UpdateService, talking to it
 * through Messengers. onCreate binds the service; on connection it sends code 111 with replyTo set
 * to this activity's messenger, marks downloading and opens the dialog. The service's replies
 * drive the handler, which updates the dialog's maximum and progress and closes everything on 114.
 * Closing the dialog sends 115 while still downloading or 116 otherwise, and onDestroy unbinds.
 */
package com.ai.workshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DownActivity extends Activity implements DialogInterface.OnClickListener,DialogInterface.OnCancelListener,DialogInterface.OnDismissListener {
    
    private ProgressDialog progressDialog;
    boolean isFirstIn = false;
    /**
     * True only between connection and disconnect or unbind; every send to mService checks it
     * first.
     */
    private boolean mBound = false;
    private Messenger mService = null;
    /**
     * Set only after message 111 is sent; cleared by cancel, click and dismiss, and read by
     * onDismiss to choose between 115 and 116.
     */
    private boolean downloading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this,UpdateService.class), conn, Context.BIND_AUTO_CREATE);
    }
    /**
     * The same instance is passed to unbindService, which requires the connection used for
     * binding.
     */
    private ServiceConnection conn = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            mBound = true;
            Message msg = Message.obtain(null, 111);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
                downloading = true;
                initProgressDialog();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Created while the activity is constructed on the main thread, so service replies run on the
     * UI thread and may touch the dialog.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 112://设置进度条最大值
                    // obj's string form is parsed as an integer, e.g. "2048" sets the maximum to
                    // 2048; non-numeric text throws NumberFormatException.
                    String max = msg.obj.toString();
                    progressDialog.setMax(Integer.valueOf(max));
                    break;
                case 113://设置进度条内容
                    String progressValue = msg.obj.toString();
                    progressDialog.setProgress(Integer.valueOf(progressValue));
                    break;
                case 114://下载完成，关闭进度窗
                    // dismiss triggers onDismiss, which still sees downloading as true.
                    progressDialog.dismiss();
                    try {
                        if(mBound){
                            mService.send(Message.obtain(null, 115));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    finish();
                    break;
                case 104://取消下载，关闭界面
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Declared after handler because field initialisers run in order, so handler is already set
     * when this Messenger wraps it.
     */
    private Messenger mMessenger = new Messenger(handler); //客户端用来接收服务器发过来的信息

    /**
     * The dialog exists only after this runs on connection; the handler's 112 to 114 cases rely on
     * it.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(DownActivity.this);
        View title=LayoutInflater.from(this).inflate(R.layout.alert_title, null);
        progressDialog.setCustomTitle(title);
        TextView titleTv = (TextView) title.findViewById(R.id.title);
        titleTv.setText("软件升级");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setInverseBackgroundForced(true);
        // Outside touches cannot close it, but the back key can still cancel it.
        progressDialog.setCanceledOnTouchOutside(false);
        
        progressDialog.setOnCancelListener(this);
        progressDialog.setOnDismissListener(this);
        progressDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        System.out.println("onClick");
        downloading = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        System.out.println("onCancel");
        downloading = false;
    }

    /**
     * Every dialog close ends here; after a cancel, onCancel has already cleared downloading, so
     * code 116 is sent.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        System.out.println("onDismiss");
        try {
            if(mBound){
                if(downloading){
                    mService.send(Message.obtain(null, 115));
                    finish();
                }else{
                    mService.send(Message.obtain(null, 116));
                    // Finishing goes through the handler's 104 case.
                    handler.sendEmptyMessage(104);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        downloading = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService();
    }
    private void stopService() {
        // If we've received a service Messenger, unbind from the service.
        if (mBound) {
            // Unbinding a connection that is not bound throws IllegalArgumentException, hence the
            // mBound check.
            unbindService(conn);
        }
        mBound = false;
    }
}
