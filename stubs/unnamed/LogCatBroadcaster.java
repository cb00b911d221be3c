// Stand-in for the on-device IDE's debug log relay, which is not here. The real one forwards the
// app's logcat to the IDE; this one does nothing, so the activities start as they would without
// the IDE attached.
package unnamed;

import android.content.Context;

public class LogCatBroadcaster {
    public static void start(Context context) {
    }
}
