package com.mivorio.dev403604.app370661;

/**
 * An adapter that can be told which position to show.
 */
public interface PositionAdapter {
    void setPosition(int position);
}
