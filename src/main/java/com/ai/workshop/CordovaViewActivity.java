/*
 * Hosts a CordovaWebView that loads the URL passed in the launching intent's "url" extra, and
 * serves as the CordovaInterface through which Cordova plugins reach this activity and its thread
 * pool. onCreate sets cookie acceptance, loads the page, then installs a native dialog for
 * JavaScript alerts and a download handler that passes URLs to other apps. Results from activities
 * started for plugins come back through onActivityResult, which builds a JSON literal and hands it
 * to the page's getResultFromPlug function by loading a javascript: URL. The back key steps back
 * through the WebView history before falling through to Global.exit.
 */
package com.ai.workshop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import com.ai.workshop.util.DeviceUtil;
import com.ai.workshop.util.Function;
import com.ai.workshop.util.Global;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Suppresses lint API-level warnings; the version-dependent cookie call in onCreate is chosen by a
 * runtime SDK check instead.
 */
@SuppressLint("NewApi")
public class CordovaViewActivity extends Activity implements CordovaInterface, View.OnKeyListener {

    private CordovaWebView cwv ; // 定义WebView变量
    private CordovaPlugin activityResultCallback;
    /**
     * Holds the value keepRunning had before the last startActivityForResult call; both fields are
     * Boolean objects and start out null.
     */
    private Boolean activityResultKeepRunning;
    private Boolean keepRunning;

    /**
     * Handed to plugins through getThreadPool; a cached pool creates threads on demand and reuses
     * idle ones.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Above SDK 11 (as DeviceUtil reports it) the static file-scheme cookie switch is used,
        // otherwise only general cookie acceptance is enabled; this runs before super.onCreate
        // because the file-scheme setting only applies if set before a WebView is created.
        if (DeviceUtil.getAndroidSDKVersion() > 11)
            CookieManager.setAcceptFileSchemeCookies(true);
        else
        {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // R.layout.main must declare tutorialView as a CordovaWebView, or this cast throws.
        cwv = (CordovaWebView) findViewById(R.id.tutorialView);
        // 取出intent中key=url的值
        String url = getIntent().getStringExtra("url");
        // 使用指定URL加载页面
        cwv.loadUrl(url);
        // 设置弹窗和下载处理(首次加载时CordovaWebView才初始化，之后设置才不被覆盖)
        initCordovaView();
        
        // 设置键盘弹出返回监听
        cwv.setOnKeyListener(this);

    }
    
    /**
     * Ignores every message and always returns null.
     */
    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * Must run after the first loadUrl, as noted in onCreate, so these handlers are not replaced
     * when the view initialises.
     */
    private void initCordovaView()
    {
        cwv.setWebChromeClient(new CordovaChromeClient(this, cwv)
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // cordova is the CordovaInterface given to the client, here this activity, so the
                // dialog belongs to it.
                AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());                   
                dlg.setMessage(message);
                dlg.setTitle("注意");
                dlg.setCancelable(true);
                dlg.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The JsResult must be confirmed or cancelled, otherwise the page's
                            // alert() call stays blocked.
                            result.confirm();
                        }
                    });

                dlg.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            result.cancel();
                        }
                    });

                dlg.setOnKeyListener(
                    new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            // Back confirms the alert and returns false so the dialog's own back
                            // handling still closes it; every other key is consumed and ignored.
                            if (keyCode == KeyEvent.KEYCODE_BACK)
                            {
                                result.confirm();
                                return false;
                            }
                            else
                                return true;
                        }
                    });
                dlg.create();
                dlg.show();
                // Returning true tells the WebView this dialog handles the alert instead of the
                // default one.
                return true;
            } 
        });
        cwv.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not fetched in-app; the URL goes out as an ACTION_VIEW intent for
                // whatever app handles it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }});
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Remembers the requesting plugin and the prior keepRunning value before clearing it for
        // non-null commands.
        activityResultCallback = command;
        activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
        
    }
    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public ExecutorService getThreadPool() {
        return this.threadPool;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
       // Only RESULT_OK results are handled, routed by request code: Function.REQUEST_CODE, then
       // 1, then 1001; anything else is dropped silently.
       if(resultCode == RESULT_OK && requestCode == Function.REQUEST_CODE) {
           if (intent == null) {
               Toast.makeText(this, "插件未返回数据！", Toast.LENGTH_SHORT).show();
           } else {
               boolean result = intent.getBooleanExtra("result", false);
               String idCardJson = intent.getStringExtra("idCard");
               String modName = "openRealPlug";
               if (result) {
                   // The idCard extra is inserted unquoted, so it must already be JSON text;
                   // idCard {"n":"x"} gives {"result":{"n":"x"},"method":"openRealPlug"}.
                   String json = "{\"result\":" + idCardJson + ",\"method\":\"" + modName + "\"}";
                   cwv.loadUrl("javascript:getResultFromPlug(" + json + ")");
               } else {
                   // A false result sends returnCode 0 instead of a result field.
                   String json = "{\"returnCode\":0,\"method\":\"" + modName + "\"}";
                   cwv.loadUrl("javascript:getResultFromPlug(" + json + ")");
               }
           }
       }else if(resultCode == RESULT_OK && requestCode == 1){
           String scanResult = intent.getExtras().getString("result");
           String modName = "scan" ;
           // 扫描内容需转义后再拼入脚本
           String json = "{\"result\":"+JSONObject.quote(scanResult)+",\"method\":\""+modName+"\"}" ;
           cwv.loadUrl("javascript:getResultFromPlug("+json+")");
       }else if(resultCode==RESULT_OK && requestCode == 1001){
           String photoPath = null;

           String modName = "filePick" ;

           ContentResolver contentResolver = this.getContentResolver();
           Cursor cursor = contentResolver.query(intent.getData(), null, null, null, null);
           if(cursor ==null){
               photoPath = intent.getDataString();
               if(photoPath !=null && photoPath.startsWith("file://")){
                   photoPath = photoPath.replace("file://", "") ;
               }
           }else{
               int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
               // A missing DATA column or an empty cursor falls back to the raw URI string.
               photoPath = index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : intent.getDataString();
               cursor.close();
           }
                
           // String.valueOf turns a null path into the text "null" before it is quoted.
           String json = "{\"result\":"+JSONObject.quote(String.valueOf(photoPath))+",\"method\":\""+modName+"\"}" ;
           System.out.println("----  "+ json);
           cwv.loadUrl("javascript:getResultFromPlug("+json+")");

           System.out.println(photoPath);

       }
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handledFlag = true ;
        // Only the back key's ACTION_UP acts, so each press navigates once; the back ACTION_DOWN
        // and all other keys return false and pass on.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getAction()==KeyEvent.ACTION_UP) {

            if (cwv.canGoBack()) {
                cwv.goBack();
            }else{
                Global.exit(getActivity());
            }
        } else {
            handledFlag = false ;
        }
        return handledFlag;
    }
    /**
     * 刷新当前页面
     */
    public void refresh(){
        // Does nothing until onCreate has assigned cwv.
        if(cwv!=null)
        cwv.reload();
    }

}
