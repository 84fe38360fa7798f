/*
 * Stand-in for the game's API: the screen the game is on.
 */
package com.fs.starfarer.api;

/** 游戏当前所处的画面（替身）。 */
public enum GameState {
    TITLE, CAMPAIGN, COMBAT
}
