// Stand-in for SDL's Java base activity, the engine's layer that is not rebuilt here: only the
// members that the game's activities use.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {
    public static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDL's onCreate also loads its libraries.
        mSingleton = this;
    }

    public static Context getContext() {
        return mSingleton;
    }
}
