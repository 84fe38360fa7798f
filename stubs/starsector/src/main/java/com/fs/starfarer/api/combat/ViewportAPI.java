/*
 * Stand-in for the game's API: the viewport handed to render callbacks; the mod uses none of its
 * members.
 */
package com.fs.starfarer.api.combat;

/** 视口（替身）。 */
public interface ViewportAPI {
}
