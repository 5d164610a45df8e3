/* Stand-in for the ad SDK's start-up: nothing to start, so it reports done at once. */
package k0;

import android.content.Context;

import q0.b_2;
import q0.c_2;

public final class m_2 {
    public static void a(Context context, c_2 listener) {
        listener.a(new b_2());
    }
}
