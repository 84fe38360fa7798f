/*
 * Stand-in for the game's API: a panel that holds components.
 */
package com.fs.starfarer.api.ui;

/** 界面面板（替身）。 */
public interface UIPanelAPI extends UIComponentAPI {
    /** 加到最上层，返回该组件的位置以便摆放。 */
    PositionAPI addComponent(UIComponentAPI component);

    void removeComponent(UIComponentAPI component);
}
