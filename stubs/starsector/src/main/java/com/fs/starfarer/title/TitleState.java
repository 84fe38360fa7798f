/*
 * Part of the stand-in of the game: the title screen's state.
 */
package com.fs.starfarer.title;

import com.fs.state.AppState;

/** 标题画面状态（替身）。 */
public class TitleState extends AppState {
    public TitleState(float width, float height) {
        super(width, height);
    }
}
