/*
 * One test for each job of the mod, each run through the stand-in of the game on the built mod
 * folder: loading with JNA injected, registration on game load, Ctrl+V handling in every text
 * field, and the candidate panel on the title screen.
 */
package org.dravenia.ChineseInputFix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModInGameIT {
    /**
     * Each name starts with the space that StandInGame's show output puts before every child
     * class, so these strings can follow "children:" directly.
     */
    private static final String PANEL = " com.fs.starfarer.ui.CustomPanel";
    private static final String FIELD = " com.fs.starfarer.ui.TextField";

    @Test
    void loadingInjectsJnaAndTheGameKeepsRunningFrames(@TempDir Path work) throws Exception {
        // The game folder holds no jar whose name starts with jna, so the success line below shows
        // that the mod brought JNA in itself.
        assertFalse(Arrays.stream(GameRun.GAME.toFile().list()).anyMatch(n -> n.startsWith("jna")));
        GameRun run = GameRun.play(GameRun.MOD, work, "frames 10", "campaign", "frames 10");
        assertTrue(run.log.contains("[JnaBootstrap] JNA动态注入成功，版本="), run.log);
        assertTrue(run.log.contains("中文输入修复 v2.2 已加载"));
        // Standard output carries only the answers to the three commands, so this exact match also
        // shows that each frames run finished and nothing else was printed.
        assertEquals("10 frames run\nscreen: campaign\n10 frames run\n", run.out);
    }

    @Test
    void gameLoadRegistersTheCoordinatorAndTheOverlay(@TempDir Path work) throws Exception {
        GameRun run = GameRun.play(GameRun.MOD, work, "campaign", "show");
        assertEquals("screen: campaign\n"
                + "children: com.fs.starfarer.ui.Panel\n"
                + "scripts: org.dravenia.ChineseInputFix.InputCoordinator\n"
                + "listeners: org.dravenia.ChineseInputFix.InputCoordinator"
                + " org.dravenia.ChineseInputFix.ime.win.GameUiCandidateOverlay\n", run.out);
    }

    @Test
    void everyTextFieldGetsCtrlVAfterTheModsFrames(@TempDir Path work) throws Exception {
        GameRun run = GameRun.play(GameRun.MOD, work,
                "field 100 100 300 30", "field 100 200 300 30 名字", "show", "frames 2", "show",
                "campaign", "field 10 10 300 30", "frames 2", "show");
        // The first %s is field 1's Ctrl+V flag and the second is field 2's, as off or on.
        String title = "field 1: text=\"\" focus=no ctrl+v=%s\nfield 2: text=\"名字\" focus=no ctrl+v=%s\n";
        String campaign = "field 1: text=\"\" focus=no ctrl+v=on\n";
        // Before any frame both title fields have Ctrl+V off and the screen panel holds only the
        // two fields; after two frames both are on, so fields already on screen get Ctrl+V from
        // the mod's frames.
        assertTrue(run.out.contains(String.format(title, "off", "off") + "children:" + FIELD + FIELD + "\n"
                + "2 frames run\n" + String.format(title, "on", "on")), run.out);
        // A field added on the campaign screen also has Ctrl+V on after two campaign frames.
        assertTrue(run.out.contains("2 frames run\n" + campaign), run.out);
    }

    @Test
    void titleScreenPanelIsMountedAndKeptOnTop(@TempDir Path work) throws Exception {
        GameRun run = GameRun.play(GameRun.MOD, work,
                "show", "frames 1", "show", "field 10 10 100 20", "show", "frames 20", "show");
        // The four snapshots are: no children before any frame; the mod's panel after one frame;
        // the new field added after it; and, after twenty more frames, the panel moved back behind
        // the field to last place.
        assertEquals(List.of("children:", "children:" + PANEL, "children:" + PANEL + FIELD, "children:" + FIELD + PANEL),
                run.out.lines().filter(l -> l.startsWith("children:")).collect(Collectors.toList()));
    }
}
