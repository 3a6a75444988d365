// Stand-in for sc-gauges' ScFeature (com.sccomponents.gauges 2.x, not served here): one drawn part
// of a gauge, found by its tag, with the Paint it is drawn with.
package com.sccomponents.gauges;

import android.graphics.Paint;

public class ScFeature {
    private final String tag;
    private final Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);

    ScFeature(String tag) {
        this.tag = tag;
        painter.setStyle(Paint.Style.STROKE);
    }

    String getTag() {
        return tag;
    }

    public Paint getPainter() {
        return painter;
    }
}
