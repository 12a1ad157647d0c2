/*
 * Loads the tms_android native library on class initialisation, exposing its tms method.
 */
package com.example.pcldemoapp;

public class TmsAgent {

    static {
        System.loadLibrary("tms_android");
    }

    public native int tms(String command);
}
