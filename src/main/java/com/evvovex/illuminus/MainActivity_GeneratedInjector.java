/*
 * Entry point that Hilt's component implements to inject a MainActivity's fields.
 */
package com.evvovex.illuminus;

public interface MainActivity_GeneratedInjector {
    void injectMainActivity(MainActivity mainActivity);
}
