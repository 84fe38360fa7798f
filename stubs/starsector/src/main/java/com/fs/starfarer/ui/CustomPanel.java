/*
 * Part of the stand-in of the game: a panel drawn by its plugin, which the game advances and
 * renders each frame while the panel is on a screen.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;

/** 自定义面板（替身）。 */
public class CustomPanel extends Panel implements CustomPanelAPI {
    private final CustomUIPanelPlugin plugin;

    public CustomPanel(float width, float height, CustomUIPanelPlugin plugin) {
        super(0f, 0f, width, height);
        this.plugin = plugin;
    }

    public CustomUIPanelPlugin getPlugin() { return plugin; }
}
