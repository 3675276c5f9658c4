package com.velsano.cloud.comp.ui;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

/**
 * The TypeEvaluator that animates a Rect: each edge moves from its start value towards its end
 * value by the animated fraction. Every call returns a new Rect.
 */
public class RectEvaluator implements TypeEvaluator<Rect> {

    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        int left = startValue.left + (int) ((endValue.left - startValue.left) * fraction);
        int top = startValue.top + (int) ((endValue.top - startValue.top) * fraction);
        int right = startValue.right + (int) ((endValue.right - startValue.right) * fraction);
        int bottom = startValue.bottom + (int) ((endValue.bottom - startValue.bottom) * fraction);
        return new Rect(left, top, right, bottom);
    }
}
