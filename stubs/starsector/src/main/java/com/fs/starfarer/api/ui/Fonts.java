/*
 * Stand-in for the game's API: names of the game's fonts, as createLabel takes them.
 */
package com.fs.starfarer.api.ui;

/** 字体名（替身）。 */
public class Fonts {
    public static final String DEFAULT_SMALL = "graphics/fonts/default_small.fnt";
}
