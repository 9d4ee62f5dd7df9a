package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 16.16 fixed-point routines that the cursor, camera and panels rest on. */
public class CoreTest {
    @Test
    public void fixedPointArithmetic() {
        assertEquals(98304, GameGraphics.multiplyFixed(3 << 16, 1 << 15));
        assertEquals(-98304, GameGraphics.multiplyFixed(-3 << 16, 1 << 15));
        assertEquals(16384, GameGraphics.divideFixed(1, 4));
        assertEquals(5 << 16, GameGraphics.divideFixed(10 << 16, 2 << 16));
        assertEquals(7, GameGraphics.clamp(9, 0, 7));
    }
}
