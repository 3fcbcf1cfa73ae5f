/*
 * Reads files bundled in the APK's assets, either as UTF-8 text or as a decoded bitmap. Both throw
 * IOException when the asset can't be opened.
 */
package com.ai.workshop.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class AssetsUtil {

    /**
     * 读取assets下的文本文件
     */
    public static String getFromAssets(String fileName, Context context) throws IOException {
        // readStream closes the asset stream itself.
        return new String(IOUtil.readStream(context.getAssets().open(fileName)), "utf-8");
    }

    /**
     * 读取assets下的图片
     */
    public static Bitmap getBitmapFromAsset(String fileName, Context context) throws IOException {
        InputStream is = context.getAssets().open(fileName);
        try {
            // decodeStream gives null when the bytes are not an image it can decode. The stream is
            // closed either way.
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
        }
    }
}
