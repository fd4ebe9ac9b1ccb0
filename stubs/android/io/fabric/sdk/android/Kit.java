/*
 * Stand-in for the outside Fabric library's kit type (io.fabric.sdk.android.Kit), written from the
 * app's callers only (AppContainer passes a Crashlytics kit to Fabric.with), not from the library's
 * code. It carries no behaviour.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
