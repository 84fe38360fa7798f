/*
 * Stand-in for the game's API: a listener that sees campaign input before and after the core.
 */
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

/** 战役输入监听器（替身）。 */
public interface CampaignInputListener {
    int getListenerInputPriority();

    void processCampaignInputPreCore(List<InputEventAPI> events);

    void processCampaignInputPreFleetControl(List<InputEventAPI> events);

    void processCampaignInputPostCore(List<InputEventAPI> events);
}
