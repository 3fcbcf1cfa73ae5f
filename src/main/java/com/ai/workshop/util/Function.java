/*
 * Results that come back with this request code reach the page with method openRealPlug.
 */
package com.ai.workshop.util;

public class Function {

    /**
     * 身份证识别插件的请求码(扫码为1，选文件为1001)
     */
    public static final int REQUEST_CODE = 2;
}
