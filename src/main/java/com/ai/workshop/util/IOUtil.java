/*
 * Reads a whole stream into memory in 4096-byte chunks and closes the stream even when a read
 * throws.
 */
package com.ai.workshop.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

    /**
     * 读出流中的全部字节并关闭流
     */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        int len;
        try {
            while ((len = is.read(bytes)) != -1) {
                bos.write(bytes, 0, len);
            }
        } finally {
            is.close();
        }
        // An empty stream gives an empty array, never null.
        return bos.toByteArray();
    }
}
