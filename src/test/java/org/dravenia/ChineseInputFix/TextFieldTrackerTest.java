/*
 * The tracker's rules on a title screen of the stand-in game: absolute bounds built from the
 * parents' offsets, the flip from GL to window coordinates, and each way getBestImeAnchor picks
 * its anchor. Clicks and the client size come in through setLastClick and setClientSize, as the
 * window hook sends them.
 */
package org.dravenia.ChineseInputFix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.title.TitleState;
import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.ui.TextField;
import com.fs.state.AppDriver;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TextFieldTrackerTest {
    private TitleState title;

    @BeforeEach
    void showNewTitleScreen() {
        // Each test gets a new 1920x1080 title screen, set in both Global and AppDriver, so fields
        // from one test never reach the next.
        title = new TitleState(1920f, 1080f);
        Global.setCurrentState(GameState.TITLE);
        AppDriver.getInstance().setCurrentState(title);
        // A value of -1 means no click and no known client size; the tracker keeps these values in
        // static state, so they would otherwise carry over between tests.
        TextFieldTracker.setLastClick(-1, -1);
        TextFieldTracker.setClientSize(-1, -1);
    }

    @Test
    void boundsAddEachParentsOffsetAndRejectEmptySizes() {
        Panel outer = new Panel(100f, 200f, 800f, 600f);
        Panel inner = new Panel(10f, 20f, 400f, 300f);
        TextField field = new TextField(5f, 6f, 150f, 30f, "");
        title.getScreenPanel().addComponent(outer);
        outer.addComponent(inner);
        inner.addComponent(field);
        // 115 = 100 + 10 + 5 and 226 = 200 + 20 + 6: the x and y of every parent are added to the
        // field's own, while width and height stay the field's.
        assertArrayEquals(new float[]{115f, 226f, 150f, 30f}, TextFieldTracker.getAbsoluteBounds(field));

        // A zero width or a negative height gives null.
        assertNull(TextFieldTracker.getAbsoluteBounds(new TextField(5f, 6f, 0f, 30f, "")));
        assertNull(TextFieldTracker.getAbsoluteBounds(new TextField(5f, 6f, 150f, -2f, "")));
    }

    @Test
    void boundsFlipToWindowCoordinatesOnceTheClientSizeIsSet() {
        TextField field = new TextField(100f, 200f, 300f, 30f, "");
        title.getScreenPanel().addComponent(field);
        // With no client size set, the bounds come back unflipped.
        assertArrayEquals(new float[]{100f, 200f, 300f, 30f}, TextFieldTracker.getAbsoluteBoundsWin(field));

        TextFieldTracker.setClientSize(1920, 1080);
        // 850 = 1080 - 200 - 30: the field's top edge, at GL y 230, measured down from the top of
        // the window.
        assertArrayEquals(new float[]{100f, 850f, 300f, 30f}, TextFieldTracker.getAbsoluteBoundsWin(field));
    }

    @Test
    void anchorComesFromClickFocusOrEditInThatOrder() {
        TextFieldTracker.setClientSize(1920, 1080);
        // 窗口坐标：low 为 x 100..300, y 950..980；high 为 x 100..300, y 550..580
        TextField low = new TextField(100f, 100f, 200f, 30f, "a");
        TextField high = new TextField(100f, 500f, 200f, 30f, "b");
        title.getScreenPanel().addComponent(low);
        title.getScreenPanel().addComponent(high);
        high.setFocus(true);
        // The refresh lets the tracker see both fields and high's focus before any anchor is asked
        // for.
        TextFieldTracker.refreshQuiet();
        // An anchor reads x and y of a point 2 pixels below the field's bottom edge (980 + 2 =
        // 982), then the left, top, right and bottom of the field's rectangle in window
        // coordinates.
        int[] lowAnchor = {100, 982, 100, 950, 300, 980};
        int[] highAnchor = {100, 582, 100, 550, 300, 580};

        // 刚点中 low：点击胜过焦点
        TextFieldTracker.setLastClick(150, 960);
        // The point (150, 960) lies inside low's rectangle, x 100..300 and y 950..980.
        assertArrayEquals(lowAnchor, TextFieldTracker.getBestImeAnchor());
        // 点在所有框外：点击位置下方 20，矩形为 -1
        TextFieldTracker.setLastClick(1000, 10);
        // 30 = 10 + 20.
        assertArrayEquals(new int[]{1000, 30, -1, -1, -1, -1}, TextFieldTracker.getBestImeAnchor());
        // 无点击：焦点字段
        TextFieldTracker.setLastClick(-1, -1);
        assertArrayEquals(highAnchor, TextFieldTracker.getBestImeAnchor());
        // 无焦点：5 秒内改过文字的字段，先于上次的锚点字段 high
        high.setFocus(false);
        // The refresh after the edit lets the tracker look at the new text before the anchor is
        // read.
        low.setText("ab");
        TextFieldTracker.refreshQuiet();
        assertArrayEquals(lowAnchor, TextFieldTracker.getBestImeAnchor());
        // 画面上没有字段，也无点击：无锚点
        showNewTitleScreen();
        TextFieldTracker.refreshQuiet();
        assertNull(TextFieldTracker.getBestImeAnchor());
    }
}
