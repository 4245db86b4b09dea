package com.alletec.doris.analytics.playback;

/**
 * Playback statistics the player reports for the view's stats overlay. The glue only hands them
 * from player to view.
 */
public class PlaybackStats {
}
