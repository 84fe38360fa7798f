/*
 * Part of the stand-in of the game: a component's place inside its parent, origin at the parent's
 * bottom left, in UI units.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.PositionAPI;

/** 组件位置（替身）：x/y 相对父组件左下角。 */
public class Position implements PositionAPI {
    private float x, y;
    private final float width, height;

    public Position(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @Override
    public PositionAPI setLocation(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    @Override
    public PositionAPI inBL(float x, float y) {
        // 坐标本就以父组件左下角为原点
        return setLocation(x, y);
    }
}
