/*
 * Stand-in for the game's API: a plugin the game creates for each combat, and for the title
 * screen, and calls on every frame.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

/** 战斗每帧插件（替身）。 */
public interface EveryFrameCombatPlugin {
    void init(CombatEngineAPI engine);

    void processInputPreCoreControls(float amount, List<InputEventAPI> events);

    void advance(float amount, List<InputEventAPI> events);

    void renderInWorldCoords(ViewportAPI viewport);

    void renderInUICoords(ViewportAPI viewport);
}
