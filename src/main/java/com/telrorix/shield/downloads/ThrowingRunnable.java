/*
 * Like Runnable, but run may throw the checked DiceShieldError.
 */
package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.DiceShieldError;

/**
 * An action that may fail with a DiceShieldError.
 */
interface ThrowingRunnable {
    void run() throws DiceShieldError;
}
