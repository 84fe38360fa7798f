/*
 * Stand-in for the game's API: the base class of a mod plugin. The game creates the class named
 * in mod_info.json, calls onApplicationLoad once at start, and onGameLoad whenever a game loads.
 */
package com.fs.starfarer.api;

/** 模组插件基类（替身）：两个回调默认什么也不做。 */
public class BaseModPlugin {

    public void onApplicationLoad() throws Exception {
    }

    public void onGameLoad(boolean newGame) {
    }
}
