/*
 * Stand-in for the game's API: a script the sector advances on every campaign frame.
 */
package com.fs.starfarer.api;

/** 每帧脚本（替身）。 */
public interface EveryFrameScript {
    boolean isDone();

    boolean runWhilePaused();

    void advance(float amount);
}
