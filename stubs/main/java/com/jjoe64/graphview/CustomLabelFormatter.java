// Stand-in for GraphView 3.x (not served; only 4.x, with another API, is): written from this
// project's callers, with only the members that they call.
package com.jjoe64.graphview;

/**
 * Turns an axis value into its label.
 */
public interface CustomLabelFormatter {
	String formatLabel(double value, boolean isValueX);
}
