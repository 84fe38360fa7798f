/*
 * Stand-in for the game's API: a line of text that measures itself and renders where its
 * position says.
 */
package com.fs.starfarer.api.ui;

import java.awt.Color;

/** 文字标签（替身）。 */
public interface LabelAPI extends UIComponentAPI {
    void setColor(Color color);

    float computeTextWidth(String text);

    float computeTextHeight(String text);

    PositionAPI getPosition();

    void render(float alphaMult);
}
