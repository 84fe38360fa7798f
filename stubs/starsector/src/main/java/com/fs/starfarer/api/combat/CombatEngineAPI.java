/*
 * Stand-in for the game's API: the combat engine handed to combat plugins; the mod uses none of
 * its members.
 */
package com.fs.starfarer.api.combat;

/** 战斗引擎（替身）。 */
public interface CombatEngineAPI {
}
