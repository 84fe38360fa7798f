/*
 * Part of the stand-in of the game: settings for a 1920x1080 screen, and the factories for the
 * stand-in's labels and custom panels.
 */
package com.fs.starfarer;

import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.ui.CustomPanel;
import com.fs.starfarer.ui.Label;

/** 游戏设置（替身）：1920×1080 屏幕。 */
public class StandInSettings implements SettingsAPI {
    @Override
    public float getScreenWidth() { return 1920f; }

    @Override
    public float getScreenHeight() { return 1080f; }

    @Override
    public LabelAPI createLabel(String text, String font) { return new Label(text); }

    @Override
    public CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin) {
        return new CustomPanel(width, height, plugin);
    }
}
