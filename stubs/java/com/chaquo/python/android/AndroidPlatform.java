/*
 * Stand-in for Chaquopy's AndroidPlatform: the real one loads Chaquopy's Python built for Android,
 * which can't run here. This one only marks that Python was started (see Python.java).
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {}
}
