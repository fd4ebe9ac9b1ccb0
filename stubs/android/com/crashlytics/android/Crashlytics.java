/*
 * Stand-in for the outside Crashlytics library (com.crashlytics.android.Crashlytics), written from
 * the app's callers only (AppContainer: new Crashlytics() passed to Fabric.with), not from the
 * library's code. It is an empty kit: no crash reports are collected or sent.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
