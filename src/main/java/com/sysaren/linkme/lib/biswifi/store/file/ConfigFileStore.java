package com.sysaren.linkme.lib.biswifi.store.file;

import android.content.Context;

import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Texts kept as files in the app's files dir: the encrypted global config, the billing config and
 * data, and the decision-tree model.
 */
public class ConfigFileStore {

    private static final String GLOBAL_CONFIG = "biswifi_global_config";
    private static final String BILLING_CONFIG = "biswifi_billing_config";
    private static final String BILLING_DATA = "biswifi_billing_data";
    private static final String DOT_MODEL = "biswifi_dot_model";

    public static boolean hasConfig(Context context) {
        return file(context, GLOBAL_CONFIG).exists();
    }

    public static void saveConfig(Context context, String text) {
        write(context, GLOBAL_CONFIG, text);
    }

    public static String readConfig(Context context) {
        return read(context, GLOBAL_CONFIG);
    }

    public static void saveBillingConfig(Context context, String text) {
        write(context, BILLING_CONFIG, text);
    }

    public static String getBillingConfig(Context context) {
        return read(context, BILLING_CONFIG);
    }

    public static void saveBillingData(Context context, String text) {
        write(context, BILLING_DATA, text);
    }

    public static String getBillingData(Context context) {
        return read(context, BILLING_DATA);
    }

    public static void saveDotModel(Context context, String text) {
        write(context, DOT_MODEL, text);
    }

    public static boolean hasDotModel(Context context) {
        return file(context, DOT_MODEL).exists();
    }

    public static Reader openDotModel(Context context) throws IOException {
        return new InputStreamReader(new FileInputStream(file(context, DOT_MODEL)), "UTF-8");
    }

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    private static void write(Context context, String name, String text) {
        try (FileOutputStream out = new FileOutputStream(file(context, name))) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            WLogger.warn("ConfigFileStore", "write " + name + " failed", e);
        }
    }

    /**
     * Null when the file is absent or unreadable.
     */
    private static String read(Context context, String name) {
        File f = file(context, name);
        if (!f.exists()) return null;
        try {
            return new String(IoUtil.readAllBytesAndClose(new FileInputStream(f)), "UTF-8");
        } catch (IOException e) {
            WLogger.warn("ConfigFileStore", "read " + name + " failed", e);
            return null;
        }
    }
}
