/*
 * Fits content into a surface at one uniform scale, centred with bars on one axis, and maps
 * surface points back to content coordinates. For a 1920x1080 surface and 1280x1024 content, scale
 * is min(1.5, 1.0546875) = 1.0546875, giving 1350x1080 at left 285, top 0.
 */
package com.wellenor.hades2.dualscreen;

public final class SecondaryViewport {
    public final int surfaceWidth;
    public final int surfaceHeight;
    public final int contentWidth;
    public final int contentHeight;
    public final float scale;
    public final float width;
    public final float height;
    public final float left;
    public final float top;

    public SecondaryViewport(int surfaceWidth, int surfaceHeight, int contentWidth,
            int contentHeight) {
        if (surfaceWidth <= 0 || surfaceHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            throw new IllegalArgumentException("Viewport sizes must be positive");
        }
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        scale = Math.min((float) surfaceWidth / contentWidth,
                (float) surfaceHeight / contentHeight);
        width = contentWidth * scale;
        height = contentHeight * scale;
        left = (surfaceWidth - width) * 0.5f;
        top = (surfaceHeight - height) * 0.5f;
    }

    public boolean contains(float x, float y) {
        // Half-open: the right and bottom edges, left + width and top + height, are outside.
        return x >= left && y >= top && x < left + width && y < top + height;
    }

    /**
     * Inverts the fit. In the example above, surface x 285 maps to content x 0.
     */
    public float contentX(float x) { return (x - left) / scale; }

    public float contentY(float y) { return (y - top) / scale; }
}
