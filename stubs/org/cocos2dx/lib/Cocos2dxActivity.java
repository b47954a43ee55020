package org.cocos2dx.lib;

import android.app.Activity;

/** Stand-in for the engine's activity: no renderer and no GL thread, so a GL task runs at once. */
public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable runnable) {
        // The engine queues this on its GL thread; here it runs on the caller's.
        runnable.run();
    }
}
