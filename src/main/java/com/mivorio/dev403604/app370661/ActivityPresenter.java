package com.mivorio.dev403604.app370661;

/**
 * Presenter of a feed list screen.
 */
public class ActivityPresenter implements Presenter {
}
