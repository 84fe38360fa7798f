/*
 * Part of the stand-in of the game: the campaign screen's state.
 */
package com.fs.starfarer.campaign;

import com.fs.state.AppState;

/** 战役画面状态（替身）。 */
public class CampaignState extends AppState {
    public CampaignState(float width, float height) {
        super(width, height);
    }
}
