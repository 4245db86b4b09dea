/*
 * Subclass of IOException, so it passes through IO code yet can be caught apart from other IO
 * failures.
 */
package com.telrorix.shield.downloads;

import java.io.IOException;

/**
 * The backend answered 409: the download conflicts with the account's state, for example its
 * download limit. The message is the backend's.
 */
class DownloadConflictException extends IOException {

    DownloadConflictException(String message) {
        super(message);
    }
}
