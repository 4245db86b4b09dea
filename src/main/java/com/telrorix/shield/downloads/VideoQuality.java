/*
 * name() also gives the quality string stored with each download.
 */
package com.telrorix.shield.downloads;

/**
 * Quality of a download, sent to the backend by name.
 */
public enum VideoQuality {
    LOW, MEDIUM, HIGH
}
