/*
 * Stand-in for the game's API: where a component sits inside its parent, origin at bottom left.
 */
package com.fs.starfarer.api.ui;

/** 组件位置（替身）：相对父组件，原点在左下角。 */
public interface PositionAPI {
    PositionAPI setLocation(float x, float y);

    /** 以父组件左下角为基准摆放。 */
    PositionAPI inBL(float x, float y);
}
