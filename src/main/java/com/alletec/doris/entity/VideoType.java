/*
 * Kind of content, either live or on demand; isLive is true only for LIVE.
 */
package com.alletec.doris.entity;

/**
 * Kind of content the player plays.
 */
public enum VideoType {
    LIVE,
    VOD;

    public boolean isLive() {
        return this == LIVE;
    }
}
