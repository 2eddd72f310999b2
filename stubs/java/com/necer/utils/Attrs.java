// Stand-in for NCalendar (com.necer): the look of a calendar that its painter reads (colors, alphas 0-255, sizes in pixels).
package com.necer.utils;

public class Attrs {
    public int solarTextColor;
    public float solarTextSize;
    public int alphaColor;
    public int disabledAlphaColor;
    public int pointColor;
    public float pointSize;
    public float pointDistance;
    public float selectCircleRadius;
    public int hollowCircleColor;
}
