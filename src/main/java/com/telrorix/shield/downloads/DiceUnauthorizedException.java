/*
 * Subclass of IOException, so it passes through methods declaring IOException.
 */
package com.telrorix.shield.downloads;

import java.io.IOException;

/**
 * The backend answered 401: the access token expired.
 */
class DiceUnauthorizedException extends IOException {

    DiceUnauthorizedException(String message) {
        super(message);
    }
}
