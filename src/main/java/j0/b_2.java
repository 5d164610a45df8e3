package j0;

import android.view.WindowManager;

/** Sets how a window's layout meets a display cutout. */
public final class b_2 {
    public static void a(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
