package com.mivorio.dev403604.app370661;

/**
 * Presenter of the feed list screen whose links open in the app.
 */
public class FeedPresenter implements Presenter {
}
