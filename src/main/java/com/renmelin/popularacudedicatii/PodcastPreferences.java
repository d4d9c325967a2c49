package com.renmelin.popularacudedicatii;

import android.content.Context;

/** The player settings shared by the stations ("com.renmelin.popularacudedicatii.AudioActivity"). */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // This preferences file name must match the one used by the station activities'
        // getAudioPreferences, which store REPEAT_MODE and PLAYLIST_MODE there.
        String name = context.getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws if the stored name is not a PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
