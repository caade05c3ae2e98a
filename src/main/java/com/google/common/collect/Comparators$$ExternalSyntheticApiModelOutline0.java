/*
 * Gathers static helpers that each make one Android platform call and return its result directly:
 * they build a media-capabilities or image-reader builder or a class loader, read a view's root
 * insets or an activity's back dispatcher, or set gesture-exclusion or autofill state. No state is
 * shared, so the helpers can be called in any order.
 */
package com.google.common.collect;

import android.media.ApplicationMediaCapabilities;
import android.media.ImageReader;
import android.view.WindowInsets;
import android.window.OnBackInvokedDispatcher;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import dalvik.system.DelegateLastClassLoader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

import java.util.List;

public final class Comparators$$ExternalSyntheticApiModelOutline0 {
    public static ApplicationMediaCapabilities.Builder createApplicationMediaCapabilitiesBuilder() {
        return new ApplicationMediaCapabilities.Builder();
    }

    /**
     * Width and height reach the builder unchecked, so only its own validation applies.
     */
    public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static WindowInsets getRootWindowInsets(FlutterView flutterView) {
        return flutterView.getRootWindowInsets();
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(FlutterActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    /**
     * Passes str as the constructor's path argument and classLoader as the parent of the new
     * loader.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * Has an empty body and no effect.
     */
    public static void noOp3() {
    }

    /**
     * Passes the raw-typed list unchanged, so its elements are not checked here.
     */
    public static void setSystemGestureExclusionRects(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    /**
     * Hands mode over as given, with no range check.
     */
    public static void setImportantForAutofill(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }

    public static void noOpFirst() {
    }

    public static void noOpSecond() {
    }
}
