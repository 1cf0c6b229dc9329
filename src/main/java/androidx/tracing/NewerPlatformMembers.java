/*
 * Static helpers that each perform one platform or library member access: writing a field of
 * BitmapFactory.Options, calling a setter on a view, or constructing a SurfaceSyncGroup,
 * SurfaceControl.Transaction or JobInfo.TriggerContentUri. The methods hold no state and do not
 * call one another, so they can be used in any order.
 */
package androidx.tracing;

import android.app.job.JobInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.net.Uri;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public final class NewerPlatformMembers {
    /**
     * The three Options setters assign the public field in place on the caller's object and return
     * nothing.
     */
    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace outColorSpace) {
        options.outColorSpace = outColorSpace;
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        options.inPreferredColorSpace = inPreferredColorSpace;
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean enabled) {
        appBarLayout.setKeyboardNavigationCluster(enabled);
    }

    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config outConfig) {
        options.outConfig = outConfig;
    }

    /**
     * The list is a raw type, so its element type is not checked here before it is handed to the
     * time bar.
     */
    public static void setSystemGestureExclusionRects(DefaultTimeBar defaultTimeBar, List rects) {
        defaultTimeBar.setSystemGestureExclusionRects(rects);
    }

    public static SurfaceSyncGroup newSurfaceSyncGroup(String name) {
        return new SurfaceSyncGroup(name);
    }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void noOp() {
    }

    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }
}
