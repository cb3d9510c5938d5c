/*
 * Modules are registered with JSBridge.registerModule, which creates one instance to read this
 * name.
 */
package com.galrotix.sdk.base.utils.jsbridge;

/**
 * A JS bridge module. Its actions are public static methods taking the hosting page and the
 * page's string argument, returning a String or nothing.
 */
public interface JsModule {
    String getModuleName();
}
