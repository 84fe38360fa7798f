/*
 * Stand-in for the game's API: static access to the running game. The stand-in game sets the
 * settings at start, the sector when a campaign first starts, and the current screen on each
 * switch.
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;

/** 全局入口（替身）：由替身游戏写入，供模组读取。 */
public class Global {
    private static SectorAPI sector;
    private static SettingsAPI settings;
    private static GameState currentState;

    /** 尚未进入战役时为 null。 */
    public static SectorAPI getSector() { return sector; }
    public static SettingsAPI getSettings() { return settings; }
    public static GameState getCurrentState() { return currentState; }

    public static void setSector(SectorAPI s) { sector = s; }
    public static void setSettings(SettingsAPI s) { settings = s; }
    public static void setCurrentState(GameState s) { currentState = s; }
}
