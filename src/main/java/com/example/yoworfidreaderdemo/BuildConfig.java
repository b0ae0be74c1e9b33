package com.example.yoworfidreaderdemo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
