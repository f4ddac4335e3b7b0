package com.mivorio.dev403604.app370661;

/**
 * Per-screen presenter that a screen keeps across recreation.
 */
public interface Presenter {
}
