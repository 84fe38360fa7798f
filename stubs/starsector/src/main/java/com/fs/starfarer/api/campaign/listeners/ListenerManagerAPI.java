/*
 * Stand-in for the game's API: keeps the sector's listeners.
 */
package com.fs.starfarer.api.campaign.listeners;

/** 监听器管理（替身）。 */
public interface ListenerManagerAPI {
    /** isTransient 为 true 时不随存档保存。 */
    void addListener(Object listener, boolean isTransient);
}
