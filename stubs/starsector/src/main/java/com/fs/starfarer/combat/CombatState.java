/*
 * Part of the stand-in of the game: the combat screen's state.
 */
package com.fs.starfarer.combat;

import com.fs.state.AppState;

/** 战斗画面状态（替身）。 */
public class CombatState extends AppState {
    public CombatState(float width, float height) {
        super(width, height);
    }
}
