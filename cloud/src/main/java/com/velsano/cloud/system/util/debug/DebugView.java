/*
 * Full-size view that draws DebugManager's items in 12-pixel white text, right-aligned from the
 * top right corner downward, and its log lines from the bottom upward.
 */
package com.velsano.cloud.system.util.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

public class DebugView extends View {
    private static final String TAG = "DebugView";

    private TextPaint paint;
    private final int fontSize = 12;
    private final int lineSize = 17;

    public DebugView(final Context context) {
        super(context);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);

        paint = new TextPaint();
        paint.setTextSize(fontSize);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.RIGHT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With right alignment x is where each string ends, so text stops fontSize pixels from the
        // right edge.
        int x = getWidth() - fontSize;
        int y = fontSize;
        String[] debugItems;
        try {
            debugItems = DebugManager.getInstance().getDebugItems();

            for (String item : debugItems) {
                canvas.drawText(item, x, y, paint);
                // Steps by the font's full height; the float is truncated to int by the compound
                // assignment.
                y += paint.descent() - paint.ascent();
            }

            String[] debugLogList = DebugManager.getInstance().getDebugLogs();

            // The newest log is at index 0, so it is drawn at the bottom and older lines stack
            // above it.
            y = getHeight() - fontSize;
            for (String item : debugLogList) {
                canvas.drawText(item, x, y, paint);
                y -= paint.descent() - paint.ascent();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
