/*
 * Stand-in for the game's API: one input event; the mod reads none of its members.
 */
package com.fs.starfarer.api.input;

/** 输入事件（替身）。 */
public interface InputEventAPI {
}
