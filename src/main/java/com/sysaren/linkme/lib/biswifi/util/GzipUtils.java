/*
 * Inflates a complete gzip byte array in memory and returns the result, or null if an IOException
 * occurs, for example when the data is not valid gzip.
 */
package com.sysaren.linkme.lib.biswifi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtils {
    public static byte[] decompress(byte[] data) {
        byte[] result = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        GZIPInputStream ginzip = null;
        try {
            in = new ByteArrayInputStream(data);
            ginzip = new GZIPInputStream(in);
            // Reads in 1 KB chunks until read returns -1 at end of stream. A 3000-byte payload
            // takes three writes of 1024, 1024 and 952 bytes.
            byte[] buf = new byte[1024];

            while (true) {
                int offset = ginzip.read(buf);
                if (offset < 0) {
                    break;
                }
                out.write(buf, 0, offset);
            }

            result = out.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Closing the gzip stream also closes the byte array stream it wraps.
            if (ginzip != null)
                try {
                    ginzip.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
        return result;
    }
}
