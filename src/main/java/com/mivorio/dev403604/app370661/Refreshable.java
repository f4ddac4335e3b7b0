/*
 * Single-method contract exposing a no-argument refresh call.
 */
package com.mivorio.dev403604.app370661;

public interface Refreshable {
    void refresh();
}
