/*
 * Part of the stand-in of the game: the state object of one screen, which owns that screen's
 * panel. Each screen has a subclass in its own package.
 */
package com.fs.state;

import com.fs.starfarer.ui.Panel;

/** 画面状态（替身）：持有整屏面板。 */
public class AppState {
    private final Panel screenPanel;

    public AppState(float width, float height) {
        screenPanel = new Panel(0f, 0f, width, height);
    }

    public Panel getScreenPanel() { return screenPanel; }
}
