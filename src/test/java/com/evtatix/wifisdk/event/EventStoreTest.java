package com.evtatix.wifisdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtatix.wifisdk.entity.PublicInfo;
import com.evtatix.wifisdk.jni.JNI;
import com.evtatix.wifisdk.tools.WiFiinPreferences;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The native cipher is absent here, so a test double stands for JNI's two codec calls: it marks
 * and reverses the text. It is no copy of the real cipher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evtatix.wifisdk.jni", shadows = EventStoreTest.FakeJni.class)
public class EventStoreTest {

    @Implements(JNI.class)
    public static class FakeJni {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected String getEncrypt(String value, boolean flag) {
            return "~" + new StringBuilder(value).reverse();
        }

        @Implementation
        protected String getDecrypt(String value, boolean flag) {
            return new StringBuilder(value.substring(1)).reverse().toString();
        }
    }

    @Test
    public void eventsAreStoredThroughTheCipherUntilDeleted() {
        Context ctx = RuntimeEnvironment.getApplication();
        WiFiinPreferences.setPreferenceString(ctx, "STRING_TOKEN", "tok1");
        WiFiinPreferences.setPreferenceInt(ctx, "KEY_USERID", 42);
        Map<String, String> props = new HashMap<String, String>();
        props.put("ApName", "Shop-1");
        EventUtils.saveEvent(ctx, "SupportiveBusinessWifi", props);

        SQLiteDatabase raw = SQLiteDatabase.openDatabase(ctx.getDatabasePath("newEventDb").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = raw.rawQuery("SELECT publicInfo, desc FROM event", null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0).startsWith("~") && c.getString(1).startsWith("~"));
        assertFalse(c.getString(1).contains("Shop-1"));
        c.close();
        raw.close();

        EventDbManager db = EventDbManager.getInstance(ctx);
        List<PublicInfo> events = db.queryEvents(100);
        assertEquals(1, events.size());
        PublicInfo e = events.get(0);
        assertEquals("SupportiveBusinessWifi", e.getEvent());
        assertEquals("42", e.getDistinct_id());
        assertEquals("tok1", ((JsonElement) e.getProperties().get("token")).getAsString());
        assertEquals("Shop-1", ((JsonElement) e.getProperties().get("ApName")).getAsString());

        db.deleteEvents(events);
        assertTrue(db.queryEvents(100).isEmpty());
    }
}
