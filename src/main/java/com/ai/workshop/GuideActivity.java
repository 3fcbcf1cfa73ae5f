/*
 * Shows the guide layout and, when its start image is tapped, opens LoginActivity and finishes
 * itself.
 */
package com.ai.workshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 首次进入的引导页
 */
public class GuideActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        findViewById(R.id.iv_start_weibo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing takes the guide off the back stack, so pressing back on the login screen does
        // not return here.
        finish();
    }
}
