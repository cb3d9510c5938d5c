/*
 * Routes prompt() messages from a web page to static Java methods. registerModule creates each
 * module class once to read its name and records its static two-argument methods whose second
 * parameter is String. setProtocol must be called before dispatch, or no message matches.
 * callJsPrompt parses the message, looks up the method by module and method name, and calls it
 * with the activity and the text after '?'. One shared instance holds the table, guarded by its
 * own lock.
 */
package com.galrotix.sdk.base.utils.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import app.task.AdLog;

/**
 * Prompt bridge: the page sends "protocol://module/method?argument" through prompt(), and the
 * module's static method of that name runs with the hosting activity and the argument.
 */
public class JSBridge {
    private static final String TAG = "JSBridge";
    private static final JSBridge config = new JSBridge();
    private String protocol;
    private final Map<String, Map<String, Method>> modules = new HashMap<>();

    private JSBridge() {
    }

    public static JSBridge getConfig() {
        return config;
    }

    public synchronized void clear() {
        modules.clear();
    }

    public synchronized JSBridge setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    @SafeVarargs
    public final synchronized JSBridge registerModule(Class<? extends JsModule>... moduleClasses) {
        for (Class<? extends JsModule> moduleClass : moduleClasses) {
            try {
                // newInstance needs an accessible no-argument constructor; a class that fails is
                // logged and skipped, while the remaining classes are still registered.
                String name = moduleClass.newInstance().getModuleName();
                Map<String, Method> methods = new HashMap<>();
                // getMethods yields only public methods, inherited ones included; the first
                // parameter type is not checked here.
                for (Method method : moduleClass.getMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (Modifier.isStatic(method.getModifiers()) && params.length == 2
                            && params[1] == String.class) {
                        // Keyed by name only, so same-named overloads overwrite each other and
                        // whichever comes last in getMethods order is kept.
                        methods.put(method.getName(), method);
                    }
                }
                // Registering the same module name again replaces its whole method table.
                modules.put(name, methods);
            } catch (Exception e) {
                AdLog.error(TAG + " register module error:" + e.getMessage());
            }
        }
        return this;
    }

    private synchronized Method findMethod(String message) {
        String prefix = protocol + "://";
        // A null message, a null protocol or a wrong prefix matches nothing.
        if (message == null || protocol == null || !message.startsWith(prefix)) {
            return null;
        }
        String path = message.substring(prefix.length());
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // Only the first slash splits the path, so "a/b/c" looks up method "b/c" in module "a".
        int slash = path.indexOf('/');
        if (slash < 0) {
            return null;
        }
        Map<String, Method> methods = modules.get(path.substring(0, slash));
        return methods == null ? null : methods.get(path.substring(slash + 1));
    }

    /**
     * Returns the method's result as a string, or null for a void method or a null result, a message that names no
     * registered method, or a failed call (such as a page type the method does not take).
     */
    public static String callJsPrompt(Activity activity, WebView webView, String message) {
        Method method = config.findMethod(message);
        if (method == null) {
            AdLog.info(TAG + " no js method for:" + message);
            return null;
        }
        // The argument is the raw text after the first '?' in the full message, not URL-decoded;
        // with no '?' it is null.
        int query = message.indexOf('?');
        String arg = query >= 0 ? message.substring(query + 1) : null;
        try {
            // The receiver is null because the method is static; the activity goes in as the first
            // argument.
            Object result = method.invoke(null, activity, arg);
            return result == null ? null : String.valueOf(result);
        } catch (Exception e) {
            AdLog.error(TAG + " call " + method.getName() + " error:" + e);
            return null;
        }
    }
}
