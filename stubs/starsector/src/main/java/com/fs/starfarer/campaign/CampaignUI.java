/*
 * Part of the stand-in of the game: the campaign UI. It shows the dialog panel it was given and
 * prints each message on standard output as "message: <text>".
 */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.ui.Panel;

import java.io.PrintStream;

/** 战役界面（替身）。 */
public class CampaignUI implements CampaignUIAPI {
    private final Panel currentDialog;
    private final PrintStream out;

    public CampaignUI(Panel currentDialog, PrintStream out) {
        this.currentDialog = currentDialog;
        this.out = out;
    }

    public Panel getCurrentDialog() { return currentDialog; }

    @Override
    public void addMessage(String text) {
        out.println("message: " + text);
    }
}
