/*
 * Stand-in for Chaquopy's Python class, with the members that LiveService calls. Its modules run
 * in this machine's python3 (see PyObject.java).
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

public class Python {
    private static Python instance;

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python is already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(name);
    }
}
