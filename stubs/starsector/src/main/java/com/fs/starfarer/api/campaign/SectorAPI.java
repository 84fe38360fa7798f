/*
 * Stand-in for the game's API: the loaded sector, with its campaign UI, its transient scripts and
 * its listener manager.
 */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;

/** 星区（替身）。 */
public interface SectorAPI {
    CampaignUIAPI getCampaignUI();

    /** 不随存档保存的每帧脚本。 */
    void addTransientScript(EveryFrameScript script);

    ListenerManagerAPI getListenerManager();
}
