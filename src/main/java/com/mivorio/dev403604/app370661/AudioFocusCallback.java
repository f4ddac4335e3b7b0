/*
 * Receives focus changes from AudioFocusHelper: a gain, or a loss together with whether ducking is
 * allowed.
 */
package com.mivorio.dev403604.app370661;

interface AudioFocusCallback {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
