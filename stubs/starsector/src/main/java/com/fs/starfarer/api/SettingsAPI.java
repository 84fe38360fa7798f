/*
 * Stand-in for the game's API: screen size and the factories for labels and custom panels.
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;

/** 游戏设置（替身）。 */
public interface SettingsAPI {
    float getScreenWidth();

    float getScreenHeight();

    LabelAPI createLabel(String text, String font);

    /** 建一个由 plugin 负责绘制与逻辑的自定义面板。 */
    CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin);
}
