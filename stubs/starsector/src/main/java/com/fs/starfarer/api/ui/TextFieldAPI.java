/*
 * Stand-in for the game's API: a text entry field. Ctrl+V handling is a per-field switch.
 */
package com.fs.starfarer.api.ui;

/** 文本输入框（替身）。 */
public interface TextFieldAPI extends UIComponentAPI {
    String getText();

    boolean hasFocus();

    boolean isHandleCtrlV();

    void setHandleCtrlV(boolean handleCtrlV);
}
