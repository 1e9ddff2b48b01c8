// Stand-in for Google Play Games (a sign-in service, not rebuilt): the members the game calls.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            // Only logs; Play Games records the unlock.
            Log.i("Games", "Achievement unlocked: " + id);
        }
    }

    public static class Videos {
        public static Intent getOverlayRecordingIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIDEO_OVERLAY");
        }
    }
}
