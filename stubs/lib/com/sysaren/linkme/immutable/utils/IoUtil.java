/*
 * Stand-in for the maker's I/O helpers, which are not in the tree: read a stream or reader to the
 * end, then close it.
 */
package com.sysaren.linkme.immutable.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class IoUtil {

    public static byte[] readAllBytesAndClose(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String readAllCharsAndClose(Reader reader) throws IOException {
        try {
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                out.append(buffer, 0, n);
            }
            return out.toString();
        } finally {
            reader.close();
        }
    }
}
