/*
 * Checks animation timing without loading any resource. rows() puts frame rows straight into
 * GameGraphics.frameData, each listing its cells' durations in ms. One test drives the two arrow
 * animations through GameGraphics, the other drives a standalone Animation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Animations step by their cells' durations, loop or stop as their flags say. */
public class AnimationTest {
    /**
     * Rows 223 and 225 hold 50 ms cells, rows 224 and 226 hold 100 ms cells.
     */
    private static void rows() {
        GameGraphics.frameData = new short[345][];
        GameGraphics.frameData[223] = new short[]{50, 50};
        GameGraphics.frameData[224] = new short[]{100, 100};
        GameGraphics.frameData[225] = new short[]{50};
        GameGraphics.frameData[226] = new short[]{100, 100};
    }

    @Test
    public void arrowPressPlaysOnceThenIdleLoopResumes() {
        rows();
        GameGraphics.leftArrow = new Animation();
        GameGraphics.rightArrow = new Animation();
        GameGraphics.leftArrow.setFrame(224, 4);
        GameGraphics.rightArrow.setFrame(226, 4);
        GameGraphics.highlightLeftArrow();
        // The press switched the left arrow to row 223; 60 ms is past its first 50 ms cell, so it
        // shows cell 1.
        GameGraphics.updateArrows(60);
        assertEquals(223, GameGraphics.leftArrow.frameIndex);
        assertEquals(1, GameGraphics.leftArrow.cellIndex);
        // 100 ms in total ends the two-cell press, and the arrow returns to its idle row 224 at
        // cell 0.
        GameGraphics.updateArrows(40);
        assertEquals(224, GameGraphics.leftArrow.frameIndex);
        assertEquals(0, GameGraphics.leftArrow.cellIndex);
        GameGraphics.updateArrows(150);
        assertEquals(1, GameGraphics.leftArrow.cellIndex);
        // 100 + 100 + 50 ms: the idle loop wrapped back to its first cell.
        assertEquals(0, GameGraphics.rightArrow.cellIndex);
        assertTrue(GameGraphics.rightArrow.isRunning());
    }

    @Test
    public void sameIdKeepsPlayingUnlessRestartFlag() {
        rows();
        Animation a = new Animation();
        a.setFrame(226, 4);
        a.advance(120);
        // Setting the same row with flag 4 keeps the running cell: 120 ms into row 226 is still
        // cell 1.
        a.setFrame(226, 4);
        assertEquals(1, a.cellIndex);
        a.advance(80);
        assertEquals(0, a.cellIndex);
        a.advance(100);
        // At 300 ms the animation is in cell 1, and flag 20 on the same row restarts it at cell 0.
        a.setFrame(226, 20);
        assertEquals(0, a.cellIndex);
        // With flag 16 the single 50 ms cell runs once: still running at 49 ms, stopped at 50.
        a.setFrame(225, 16);
        a.advance(49);
        assertTrue(a.isRunning());
        a.advance(1);
        assertFalse(a.isRunning());
        assertEquals(0, a.cellIndex);
    }
}
