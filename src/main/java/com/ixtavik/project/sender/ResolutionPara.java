package com.ixtavik.project.sender;

/**
 * A width and height in pixels. Landscape means wider than high.
 */
public class ResolutionPara {
    private int width;
    private int height;

    public ResolutionPara(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isLandscape() {
        return width > height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
