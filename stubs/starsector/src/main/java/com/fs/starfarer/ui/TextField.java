/*
 * Part of the stand-in of the game: a text field. Ctrl+V handling stays off until something sets
 * it.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.TextFieldAPI;

/** 文本输入框（替身）。 */
public class TextField extends Component implements TextFieldAPI {
    private String text;
    private boolean focus;
    private boolean handleCtrlV;

    public TextField(float x, float y, float width, float height, String text) {
        super(x, y, width, height);
        this.text = text;
    }

    @Override
    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    @Override
    public boolean hasFocus() { return focus; }

    public void setFocus(boolean focus) { this.focus = focus; }

    @Override
    public boolean isHandleCtrlV() { return handleCtrlV; }

    @Override
    public void setHandleCtrlV(boolean handleCtrlV) { this.handleCtrlV = handleCtrlV; }
}
