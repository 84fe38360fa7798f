/*
 * Stand-in for the game's API: anything a panel can hold.
 */
package com.fs.starfarer.api.ui;

/** 可放进面板的界面组件（替身）。 */
public interface UIComponentAPI {
}
