/*
 * Stand-in for the game's API: a panel drawn by its CustomUIPanelPlugin.
 */
package com.fs.starfarer.api.ui;

/** 自定义面板（替身）。 */
public interface CustomPanelAPI extends UIPanelAPI {
}
