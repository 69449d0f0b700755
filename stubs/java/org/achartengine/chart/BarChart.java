// Stand-in for the AChartEngine charting library (org.achartengine.chart.BarChart): only its Type is used.
package org.achartengine.chart;

public class BarChart {
    public enum Type { DEFAULT, STACKED }
}
