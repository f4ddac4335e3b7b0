package com.mivorio.dev403604.app370661;

/**
 * The type of a dialog-helper field of the player screen that is never given a value.
 */
final class DialogHelper {
}
