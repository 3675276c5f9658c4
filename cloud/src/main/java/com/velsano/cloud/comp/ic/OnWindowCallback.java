package com.velsano.cloud.comp.ic;

/**
 * Told when the player's view is attached to or detached from its window.
 */
public interface OnWindowCallback {

    void onAttachedToWindow();

    void onDetachedFromWindow();
}
