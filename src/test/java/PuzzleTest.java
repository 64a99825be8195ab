import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Puzzle: the picture whole, then shuffled; swapping tiles back solves it, saves the next puzzle level and opens a larger one. */
public class PuzzleTest {
    static int[][] board() throws Exception {
        return (int[][]) Phone.get("PuzzleScreen", "board");
    }

    static Object puzzle() throws Exception {
        return Phone.get(Phone.get(Phone.canvas(), "puzzleMenu"), "puzzleScreen");
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) Phone.get(puzzle(), name)).booleanValue();
    }

    /** Moves the focus to a tile with the arrow keys and selects it. */
    static void select(int row, int col) throws Exception {
        // Moves from the current focus, which stays where the last select left it.
        int r = Phone.intOf("PuzzleScreen", "focusedTileRow");
        int c = Phone.intOf("PuzzleScreen", "focusedTileColumn");
        Phone.press(row > r ? Phone.DOWN : Phone.UP, Math.abs(row - r));
        Phone.press(col > c ? Phone.RIGHT : Phone.LEFT, Math.abs(col - c));
        Phone.press(Phone.FIRE);
    }

    /** Whether a swap showed an odd blend step: the step goes down by one a frame, for both tiles together. */
    static boolean oddStepSeen;

    static void swap(int r1, int c1, int r2, int c2) throws Exception {
        select(r1, c1);
        select(r2, c2);
        Phone.waitFor("the swap", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Recorded while waiting, since the swap ends between polls. The flag is static
                // and never reset.
                oddStepSeen |= Phone.intOf("PuzzleScreen", "blendSteps") % 2 != 0;
                return !flag("swapping");
            }
        }, 5000);
    }

    static void waitPuzzle() throws Exception {
        Phone.waitFor("the puzzle", new Phone.Condition() {
            public boolean holds() throws Exception {
                return puzzle() != null && ((Integer) Phone.get(puzzle(), "state")).intValue() == 0;
            }
        }, 5000);
    }

    static void waitShuffle() throws Exception {
        Phone.waitFor("the shuffle", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !flag("showingPicture");
            }
        }, 5000);
    }

    @Test
    public void solveThenNextPuzzle() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(11);
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        waitPuzzle();
        assertEquals(2, ((Integer) Phone.get(puzzle(), "tiles_rows")).intValue());
        assertEquals(2, ((Integer) Phone.get(puzzle(), "tiles_columns")).intValue());
        assertTrue("shown whole first", flag("showingPicture"));
        // Shown whole, the 2x2 board holds tile p at row p / 2, column p % 2, so the last place
        // holds 3.
        assertEquals(3, board()[1][1]);
        waitShuffle();

        // put each tile back in its place
        for (int p = 0; p < 4; p++) {
            int[][] b = board();
            // A selection sort: places 0 to p-1 are already right, and only one later place holds
            // tile p.
            if (b[p / 2][p % 2] != p) {
                for (int q = p + 1; q < 4; q++) {
                    if (b[q / 2][q % 2] == p) {
                        swap(p / 2, p % 2, q / 2, q % 2);
                    }
                }
            }
        }
        // The solved check only follows a swap, so a board shuffled into order needs one swap and
        // its undo.
        if (!flag("solved")) {
            // shuffled into place already: swap two tiles and back
            swap(0, 0, 0, 1);
            swap(0, 0, 0, 1);
        }
        assertTrue("solved", flag("solved"));
        assertTrue("both tiles blend one step a frame", oddStepSeen);
        // Byte 1 of the saved record is the puzzle level.
        assertEquals("next puzzle level saved", 1, Phone.record()[1]);

        Phone.press(Phone.LEFT_SOFT);
        waitPuzzle();
        assertEquals(3, ((Integer) Phone.get(puzzle(), "tiles_columns")).intValue());

        // a tile selected when leaving is not selected in the next puzzle screen
        waitShuffle();
        Phone.press(Phone.FIRE);
        // The selection is a static field, so it outlives the puzzle screen being left next.
        assertEquals(Boolean.TRUE, Phone.get("PuzzleScreen", "isTileSelected"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(null, puzzle());
        Phone.press(Phone.FIRE);
        waitPuzzle();
        assertEquals(Boolean.FALSE, Phone.get("PuzzleScreen", "isTileSelected"));
        // The first key leaves the puzzle, the second the puzzle menu, back to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(3);
    }
}
