/*
 * Part of the stand-in of the game: a label measured with a fixed width per character and one
 * line height. Nothing draws here, so render does nothing.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.LabelAPI;

import java.awt.Color;

/** 文字标签（替身）：每字符定宽，不绘制。 */
public class Label extends Component implements LabelAPI {
    public static final float CHAR_WIDTH = 8f;
    public static final float LINE_HEIGHT = 16f;

    public Label(String text) {
        super(0f, 0f, CHAR_WIDTH * text.length(), LINE_HEIGHT);
    }

    @Override
    public void setColor(Color color) {
        // 不绘制，颜色无处可用
    }

    @Override
    public float computeTextWidth(String text) { return CHAR_WIDTH * text.length(); }

    @Override
    public float computeTextHeight(String text) { return LINE_HEIGHT; }

    @Override
    public void render(float alphaMult) {
    }
}
