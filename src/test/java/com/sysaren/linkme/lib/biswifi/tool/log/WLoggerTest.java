package com.sysaren.linkme.lib.biswifi.tool.log;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WLoggerTest {

    private final List<String> lines = new ArrayList<>();

    private final ILog recorder = new ILog() {
        @Override public void v(String tag, String msg) { lines.add("v " + tag + " " + msg); }
        @Override public void d(String tag, String msg) { lines.add("d " + tag + " " + msg); }
        @Override public void i(String tag, String msg) { lines.add("i " + tag + " " + msg); }
        @Override public void w(String tag, String msg) { lines.add("w " + tag + " " + msg); }
        @Override public void w(String tag, String msg, Throwable tr) { lines.add("w " + tag + " " + msg); }
        @Override public void e(String tag, String msg) { lines.add("e " + tag + " " + msg); }
        @Override public void e(String tag, String msg, Throwable tr) { lines.add("e " + tag + " " + msg); }
    };

    @After
    public void reset() {
        WLogger.setEnabled(false);
        WLogger.setLogger(null);
    }

    @Test
    public void logsOnlyWhenEnabledWithALogger() {
        WLogger.setLogger(recorder);
        WLogger.debug("net", "off");
        WLogger.setEnabled(true);
        WLogger.setLogger(null);
        WLogger.debug("net", "no logger");
        assertEquals(0, lines.size());
    }

    @Test
    public void tagsArePrefixedOnce() {
        WLogger.setLogger(recorder);
        WLogger.setEnabled(true);
        WLogger.debug("net", "a");
        WLogger.info("WLog", "b");
        WLogger.error("c");
        WLogger.warn("message", new RuntimeException());
        assertEquals(List.of("d WLog-net a", "i WLog b", "e WLog c", "w WLog message"), lines);
    }
}
