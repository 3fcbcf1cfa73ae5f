/*
 * Fullscreen Cordova activity that opens the bundled login page from the app's assets, but only
 * when a network connection is available. onCreate enables cookies, file-scheme ones on SDK above
 * 11, runs CordovaActivity's setup, switches to fullscreen and then checks connectivity. With a
 * network it loads the page and replaces the WebView's chrome client so JavaScript alerts appear
 * as native dialogs. Without one it shows a dialog offering Wi-Fi settings or exit, both of which
 * finish the activity.
 */
package com.ai.workshop;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.ai.workshop.util.DeviceUtil;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;

@SuppressLint("NewApi")
public class LoginActivity extends CordovaActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

         // Done before super.onCreate, since the file-scheme cookie setting only takes effect if
         // set before a WebView is created.
         if (DeviceUtil.getAndroidSDKVersion() > 11)
             CookieManager.setAcceptFileSchemeCookies(true);
        else
            {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
            } 

		super.onCreate(savedInstanceState);
		// Remove Windows Title
		setFullScreen();
		
        // When the check fails, nothing is loaded and the activity waits on the network dialog.
        if(checkNetWork())
        {
            super.loadUrl("file:///android_asset/www/fee/module/login/login.html");
            initCordovaView();
        }
	}
	
	public void setFullScreen() {
		// Clearing FORCE_NOT_FULLSCREEN lets the FULLSCREEN flag set below take effect.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// requestWindowFeature must be called before the window's content is set, which is why
		// setFullScreen runs before loadUrl.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Returns true when an active network exists and reports itself available, e.g. airplane mode
	 * gives no active network and so false; on false it shows the dialog and returns at once
	 * without waiting for a choice.
	 */
	private boolean checkNetWork(){
	        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
	        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 
	        if (activeNetInfo != null && activeNetInfo.isAvailable()) 
	        { 
	            return true ; 
	        }else{

	            // 网络不可用
	            new AlertDialog.Builder(LoginActivity.this)
                        .setMessage("网络不给力，请检查网络设置！！！").setTitle("注意")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("检查网络",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        dialog.dismiss();
                                        // Opens the Wi-Fi settings screen and then finishes, so
                                        // the login page is only shown after the app is started
                                        // again.
                                        startActivity(new Intent(
                                                android.provider.Settings.ACTION_WIFI_SETTINGS));
                                        finish();

                                    }
                                })
                        .setNegativeButton("退出",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        dialog.dismiss();
                                        // Finishing here closes the login screen without loading
                                        // anything.
                                        finish();
                                    }
                                }).create().show();
	            return false ; 
	        } 
	}
	 
	 
	    /**
	     * Gives the same native alert handling used by CordovaViewActivity, applied to
	     * CordovaActivity's appView.
	     */
	    private void initCordovaView()
	    {
            appView.setWebChromeClient(new CordovaChromeClient(this, appView)
            {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
                {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());                   
                    dlg.setMessage(message);
                    dlg.setTitle("注意");
                    dlg.setCancelable(true);
                    dlg.setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The JsResult must be confirmed or cancelled, otherwise the
                                    // page's alert() call stays blocked.
                                    result.confirm();
                                }
                            });

                    dlg.setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    result.cancel();
                                }
                            });

                    dlg.setOnKeyListener(
                            new DialogInterface.OnKeyListener()
                            {
                                //按返回键时确认弹窗，其他按键被屏蔽
                                public boolean onKey(DialogInterface dialog, int keyCode,
                                        KeyEvent event)
                                {
                                    if (keyCode == KeyEvent.KEYCODE_BACK)
                                    {
                                        result.confirm();
                                        // Returning false lets the dialog's own back handling
                                        // close it after the confirm.
                                        return false;
                                    }
                                    else
                                        return true;
                                }
                            });
                    dlg.create();
                    dlg.show();
                    // Returning true tells the WebView this dialog handles the alert instead of
                    // the default one.
                    return true;
                } 
            });
	    }
}
