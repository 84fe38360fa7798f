/*
 * Stand-in for the game's API: the campaign UI, which shows messages to the player.
 */
package com.fs.starfarer.api.campaign;

/** 战役界面（替身）。 */
public interface CampaignUIAPI {
    void addMessage(String text);
}
