/*
 * Builds the tab frame from the bundled tabs.json asset, whose "tabs" array gives each tab a tag,
 * an icon asset, an activity class name and a URL. initData turns the entries into TabInfo
 * records, then initTabHost embeds one activity per tab through a LocalActivityManager, passing
 * the URL as the "url" extra read by CordovaViewActivity. Lifecycle callbacks are forwarded to the
 * manager, and activity results are passed on to the current tab's activity, which must be a
 * CordovaViewActivity.
 */
package com.ai.workshop;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.ai.workshop.util.AssetsUtil;
import com.ai.workshop.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主框架和分页处理类
 *
 */
public class MainActivity extends Activity {

    /**
     * Created in initTabHost; the pause, resume and destroy forwarding assume it is set.
     */
    private LocalActivityManager activityManager;
    /**
     * Static, so it holds the TabHost of the most recently created MainActivity and can be reached
     * without an instance.
     */
    public static TabHost mTabHost;
    
    /**
     * Filled in JSON array order, which becomes tab order.
     */
    private ArrayList<TabInfo> tabsData = new ArrayList<TabInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_main);
        initData();
        initTabHost(savedInstanceState);

    }
    
    private void initData() {
        // The whole loop shares one try, so a failing entry stops the loading of later ones but
        // keeps earlier ones; if the third entry names an unknown class, only two tabs appear.
        try {
            String tabStr = AssetsUtil.getFromAssets("tabs.json", this);
            JSONObject jsonObject = JsonUtil.string2JSONObject(tabStr);
            JSONArray jsonArray = JsonUtil.getJsonArrayFromJSONObject(jsonObject, "tabs");
            int array_length = jsonArray.length();
            for ( int i = 0; i < array_length ; i++ ) {
                String tag = JsonUtil.getStringFromJSONArray(jsonArray, i, "tag", "");
                Bitmap icon = AssetsUtil.getBitmapFromAsset(JsonUtil.getStringFromJSONArray(jsonArray, i, "icon", ""), this);
                // A missing clazz defaults to "", which Class.forName rejects with
                // ClassNotFoundException.
                Class<?> clazz = Class.forName(JsonUtil.getStringFromJSONArray(jsonArray, i, "clazz", ""));
                String url = JsonUtil.getStringFromJSONArray(jsonArray, i, "url", "");
                TabInfo tabInfo =  new TabInfo(tag,icon,clazz,url);
                tabsData.add(tabInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化TabHost
     *
     * @param savedInstanceState
     */
    private void initTabHost(Bundle savedInstanceState) {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // false lets several embedded activities stay alive at once instead of one at a time.
        activityManager = new LocalActivityManager(this, false);
        // Passes the saved state to the manager before setup so embedded activities can be
        // restored.
        activityManager.dispatchCreate(savedInstanceState);
        mTabHost.setup(activityManager);
        // With no tab data the host is still set up, just left empty.
        if(tabsData.isEmpty() ){
            return ;
        }
        for(int i = 0 ;i<tabsData.size();i++)
        {
            TabInfo tabInfo = tabsData.get(i);
            Intent intent = new Intent(this, tabInfo.clazz);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 传递参数
            intent.putExtra("url", tabInfo.url);
            // The tag is both the tab label and the id later used to look up the tab's activity in
            // onActivityResult.
            mTabHost.addTab(mTabHost.newTabSpec(tabInfo.tag)
                    .setIndicator(makeTabView(tabInfo.icon, tabInfo.tag, 0))
                    .setContent(intent));
        }
    }

    private final class TabInfo {
        String tag ; 
        Bitmap icon ; 
        Class<?> clazz ; 
        String url;
        public TabInfo(String tag ,
                Bitmap icon ,
                Class<?> clazz ,
                String url){
            this.tag = tag;
            this.icon = icon;
            this.clazz = clazz;
            this.url = url;
        }
    }
    /**
     * 构造单个tab
     *
     * @param icon
     *            图片
     * @param name
     *            图片文字描述
     * @return
     */
    private View makeTabView(Bitmap icon, String name, int tip) {
        // tip drives a numeric badge; the only caller passes 0, so the badge stays hidden.
        View textIndicator = LayoutInflater.from(this).inflate(R.layout.icon_text,
                null);
        textIndicator.setBackgroundResource(R.drawable.tabitem);
        ImageView imagesView = (ImageView) textIndicator
                .findViewById(R.id.icon);
        imagesView.setImageBitmap(icon);
        TextView textView = (TextView) textIndicator.findViewById(R.id.text);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Layout margins are in pixels, so this 5 is not scaled by screen density.
        p.topMargin = 5;
        imagesView.setLayoutParams(p);
        textView.setText(name);
        textView.setTextSize(12);
        if (tip != 0) {
            TextView tv = (TextView) textIndicator.findViewById(R.id.tip);
            tv.setVisibility(View.VISIBLE);
            tv.setText(String.valueOf(tip));
        }
        return textIndicator;
    }

    @Override
    protected void onPause() {
        // Tells the embedded activities whether this pause is part of finishing.
        activityManager.dispatchPause(isFinishing());
        super.onPause();
    }

    @Override
    protected void onResume() {
        activityManager.dispatchResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        activityManager.dispatchDestroy(isFinishing());
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("Mainacti");
        super.onActivityResult(requestCode, resultCode, data);
        // Finds the current tab's activity by its tag; a tab of another class would make this cast
        // throw ClassCastException, and no matching activity gives null.
        CordovaViewActivity activity = (CordovaViewActivity) activityManager
                .getActivity(mTabHost.getCurrentTabTag());
        if (activity != null) {
            activity.onActivityResult(requestCode, resultCode, data);
        }
    }

}
