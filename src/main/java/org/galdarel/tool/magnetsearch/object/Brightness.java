/*
 * Plain holder pairing a float backlight level with an int color and a blue-light filter flag.
 * Util.calculateBrightness fills the first two fields.
 */
package org.galdarel.tool.magnetsearch.object;

public class Brightness {

    private float backlight;
    private int color;
    private boolean bluelightFilterEnabled;

    /**
     * Leaves backlight at 0, color at 0 and the filter flag false.
     */
    public Brightness() {

    }

    /**
     * The filter flag keeps its default of false.
     */
    public Brightness(float backlight, int color) {
        this.backlight = backlight;
        this.color = color;
    }

    public Brightness(float backlight, int color, boolean bluelightFilterEnabled) {
        this.backlight = backlight;
        this.color = color;
        this.bluelightFilterEnabled = bluelightFilterEnabled;
    }

    public float getBacklight() {
        return backlight;
    }

    public void setBacklight(float backlight) {
        this.backlight = backlight;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isBluelightFilterEnabled() {
        return bluelightFilterEnabled;
    }

    public void setBluelightFilterEnabled(boolean bluelightFilterEnabled) {
        this.bluelightFilterEnabled = bluelightFilterEnabled;
    }
}
