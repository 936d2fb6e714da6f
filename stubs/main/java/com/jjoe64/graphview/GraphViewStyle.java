// Stand-in for GraphView 3.x (not served; only 4.x, with another API, is): written from this
// project's callers, with only the members that they call.
package com.jjoe64.graphview;

import android.graphics.Color;

/**
 * Colours, sizes and label counts of a graph.
 */
public class GraphViewStyle {
	int gridColor = Color.DKGRAY;
	int horizontalLabelsColor = Color.WHITE;
	int verticalLabelsColor = Color.WHITE;
	float textSize = 20f;
	int numHorizontalLabels = 5;
	int numVerticalLabels = 5;
	int legendWidth = 150;

	public void setGridColor(int c) { gridColor = c; }
	public void setHorizontalLabelsColor(int c) { horizontalLabelsColor = c; }
	public void setVerticalLabelsColor(int c) { verticalLabelsColor = c; }
	public void setTextSize(float size) { textSize = size; }
	public void setNumHorizontalLabels(int n) { numHorizontalLabels = n; }
	public void setNumVerticalLabels(int n) { numVerticalLabels = n; }
	public void setLegendWidth(int w) { legendWidth = w; }
}
