package com.example.pcldemoapp;

public final class BuildConfig {
    public static final String BUILD_TIME = "${build.time}";
}
