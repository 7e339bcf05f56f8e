package com.jalvibex.library.webview;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.util.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Hidden WebView and ViewGroup members reached by reflection. Every member returned is accessible;
 * lookups throw the reflective exceptions to the caller.
 */
class WebViewReflection {

    static Class<?> getHookableWebViewClass() {
        return WebView.class;
    }

    static Method getEnsureProviderMethod() throws NoSuchMethodException {
        Method method = WebView.class.getDeclaredMethod("ensureProviderCreated");
        method.setAccessible(true);
        return method;
    }

    static Field getProviderField() throws NoSuchFieldException {
        return accessible(WebView.class.getDeclaredField("mProvider"));
    }

    static Method getSetWebViewClientMethod(Class<?> providerClass) throws NoSuchMethodException {
        Method method = providerClass.getMethod("setWebViewClient", WebViewClient.class);
        method.setAccessible(true);
        return method;
    }

    static boolean isChromiumProvider(String className) {
        return className != null && className.contains("chromium");
    }

    static Field getClientAdapterField(Class<?> providerClass) throws NoSuchFieldException {
        return accessible(Reflection.findField(null, providerClass, "mContentsClientAdapter"));
    }

    static Field getWebViewClientField(Class<?> cls) throws NoSuchFieldException {
        return accessible(Reflection.findField(null, cls, "mWebViewClient"));
    }

    static boolean isClassicProvider(String className) {
        return "android.webkit.WebViewClassic".equals(className);
    }

    static Field getCallbackProxyField(Class<?> providerClass) throws NoSuchFieldException {
        return accessible(Reflection.findField(null, providerClass, "mCallbackProxy"));
    }

    static Field getHierarchyListenerField() throws NoSuchFieldException {
        return accessible(ViewGroup.class.getDeclaredField("mOnHierarchyChangeListener"));
    }

    private static Field accessible(Field field) {
        field.setAccessible(true);
        return field;
    }
}
