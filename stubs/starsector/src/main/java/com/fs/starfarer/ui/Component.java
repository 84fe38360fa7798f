/*
 * Part of the stand-in of the game: what every UI component has, a position relative to its
 * parent and the parent itself, which the panel sets when it takes the component.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.UIComponentAPI;

/** 界面组件基类（替身）。 */
public class Component implements UIComponentAPI {
    private final Position position;
    private Panel parent;

    public Component(float x, float y, float width, float height) {
        position = new Position(x, y, width, height);
    }

    public Position getPosition() { return position; }

    /** 不在任何面板上时为 null。 */
    public Panel getParent() { return parent; }

    void setParent(Panel parent) { this.parent = parent; }
}
