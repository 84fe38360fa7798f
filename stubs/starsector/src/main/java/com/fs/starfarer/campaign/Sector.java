/*
 * Part of the stand-in of the game: the sector of a running campaign. It keeps the transient
 * scripts and the listeners it is given, for the game to run each frame.
 */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;

import java.util.ArrayList;
import java.util.List;

/** 星区（替身）：保存每帧脚本与监听器。 */
public class Sector implements SectorAPI, ListenerManagerAPI {
    private final CampaignUI campaignUI;
    private final List<EveryFrameScript> scripts = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();

    public Sector(CampaignUI campaignUI) {
        this.campaignUI = campaignUI;
    }

    @Override
    public CampaignUIAPI getCampaignUI() { return campaignUI; }

    @Override
    public void addTransientScript(EveryFrameScript script) { scripts.add(script); }

    @Override
    public ListenerManagerAPI getListenerManager() { return this; }

    @Override
    public void addListener(Object listener, boolean isTransient) { listeners.add(listener); }

    public List<EveryFrameScript> getScripts() { return new ArrayList<>(scripts); }

    public List<Object> getListeners() { return new ArrayList<>(listeners); }
}
