/*
 * Stand-in for the game's API: the plugin behind a custom panel, which the game advances and
 * renders with the panel.
 */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.PositionAPI;

import java.util.List;

/** 自定义面板插件（替身）。 */
public interface CustomUIPanelPlugin {
    void positionChanged(PositionAPI position);

    void renderBelow(float alphaMult);

    void render(float alphaMult);

    void advance(float amount);

    void processInput(List<InputEventAPI> events);

    void buttonPressed(Object buttonId);
}
