// Stand-in for the AChartEngine charting library (org.achartengine.renderer.SimpleSeriesRenderer).
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
    public int color = Color.BLUE;
    public boolean displayChartValues;

    public void setColor(int color) {
        this.color = color;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }
}
