/*
 * Stand-in for the game's API: a listener the campaign calls to draw below the UI, above it, and
 * above the tooltips too.
 */
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.combat.ViewportAPI;

/** 战役界面绘制监听器（替身）。 */
public interface CampaignUIRenderingListener {
    void renderInUICoordsBelowUI(ViewportAPI viewport);

    void renderInUICoordsAboveUIBelowTooltips(ViewportAPI viewport);

    void renderInUICoordsAboveUIAndTooltips(ViewportAPI viewport);
}
