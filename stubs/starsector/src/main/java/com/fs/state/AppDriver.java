/*
 * Part of the stand-in of the game: holds the state object of the screen on show. Mods reach it
 * by reflection, as getInstance().getCurrentState().
 */
package com.fs.state;

/** 应用驱动（替身）：保存当前画面的状态对象。 */
public class AppDriver {
    private static final AppDriver INSTANCE = new AppDriver();

    private AppState currentState;

    public static AppDriver getInstance() { return INSTANCE; }

    public AppState getCurrentState() { return currentState; }

    public void setCurrentState(AppState state) { currentState = state; }
}
