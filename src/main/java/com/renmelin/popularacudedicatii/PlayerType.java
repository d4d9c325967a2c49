package com.renmelin.popularacudedicatii;

/** How the player gets its audio. */
public enum PlayerType {
    /**
     * The only value, so every player is a streaming one.
     */
    STREAM
}
