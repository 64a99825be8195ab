/*
 * Runs a tile-swap picture puzzle whose grid grows with the level. update first walks a staged
 * loader, one step per call, that sizes the grid, paints a background and randomly stamped
 * creature sprites into an off-screen 240 by 320 image and slices it into tiles, while paint shows
 * a loading bar. After a short pause on the ordered picture the board is shuffled, and keys move a
 * cursor, mark one tile and pick a second; paint then blends the two over ten frames, swaps their
 * board entries, checks for the solved order and saves the next level. The board and cursor are
 * static, and GameCanvas.transitionPending links the two halves: update sets it, paint draws only
 * while it is set and then clears it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen {

    /**
     * board[r][c] holds the index of the tile shown in that cell; tile i belongs at row i /
     * tiles_columns, column i % tiles_columns, so the puzzle is solved when every board[r][c]
     * equals r * tiles_columns + c.
     */
    private static int[][] board;
    private static int focusedTileRow = 0;
    private static int focusedTileColumn = 0;
    private static boolean isTileSelected = false;
    private static int selected_row = -1;
    private static int selected_column = -1;
    private Image gameImage;
    private Image[] splittedImage;
    private int wTileIMG = 60;
    private int hTileIMG = 80;
    private boolean showingPicture = false;
    private boolean solved;
    /**
     * Frames left in the current swap animation; set to 10 when a swap starts and counted down in
     * paint.
     */
    private static int blendSteps;
    private boolean swapping = false;
    private byte _initStage;
    private byte shuffleDelay;
    /**
     * Rotating tile index paint uses to find cells whose tile is already in place; each pass
     * advances it once per cell and wraps it, so it is back at 0 when the next pass starts.
     */
    private int reset;
    private Graphics backgroundGr;
    private int stampFrame;
    private int stampX;
    private int stampY;
    private int tiles_rows;
    private int tiles_columns;
    private int imgX;
    private int imgY;
    /**
     * Three slots naming which creature sprites (0, 1 or 2) get stamped into the picture; -1 marks
     * an unused slot.
     */
    private int[] stampedEnemies;
    private byte level_status;
    private Sprite stampSprite;
    private Sprite ingamebg;
    private int state = -1;
    private SaveData saveData;
    private Image img;
    private byte blinkCounter;
    private String solvedText;
    private String nextLabel;
    private String exitLabel;
    private String backLabel;

    /**
     * The static board and cursor fields are reset here because they outlive any one instance;
     * showingPicture starts true so that fillBoard lays the tiles out in order.
     */
    public PuzzleScreen(byte level) {
        level_status = level;
        saveData = new SaveData();
        _initStage = 0;
        state = -1;
        blinkCounter = 0;
        shuffleDelay = 14;
        showingPicture = true;
        reset = 0;
        focusedTileRow = 0;
        focusedTileColumn = 0;
        isTileSelected = false;
        selected_row = -1;
        selected_column = -1;
    }

    public final boolean update() {
        if (state == -1) {
            if (_initStage == 0) {
                tiles_rows = 2;
                tiles_columns = 2;
                // Each level adds one to the grid, alternating: odd counts add a column, even ones
                // a row. For level 3, i = 3 adds a column, 2 a row and 1 a column, giving 3 rows
                // by 4 columns; level 0 stays 2 by 2.
                int i = level_status;
                while (i > 0) {
                    if (i % 2 == 0) {
                        tiles_rows++;
                    } else {
                        tiles_columns++;
                    }
                    i--;
                }
                // Both sides are capped at 10, so the board never exceeds 100 tiles.
                if (tiles_rows > 10) {
                    tiles_rows = 10;
                }
                if (tiles_columns > 10) {
                    tiles_columns = 10;
                }
                // Integer division can leave a margin, which is split evenly: for 3 rows by 4
                // columns tiles are 60 by 106, so imgX = (240 - 240) >> 1 = 0 and imgY = (320 -
                // 318) >> 1 = 1.
                wTileIMG = 240 / tiles_columns;
                hTileIMG = 320 / tiles_rows;
                imgX = 240 - tiles_columns * wTileIMG >> 1;
                imgY = 320 - tiles_rows * hTileIMG >> 1;
                gameImage = Image.createImage(240, 320);
                backgroundGr = gameImage.getGraphics();
                board = new int[tiles_rows][tiles_columns];
                splittedImage = new Image[tiles_rows * tiles_columns];
                // With showingPicture still true this fills the board in solved order, 0 to n - 1
                // row by row.
                fillBoard();
            } else if (_initStage == 1) {
                ingamebg = new Sprite("/ingamebg.png", "/bg.bin");
                ingamebg.load();
            } else if (_initStage == 2) {
                ingamebg.drawParts(backgroundGr, 1, 0, 0);
                Util.loadText(GameCanvas.stringFilePath);
                solvedText = Util.getString(98);
                nextLabel = Util.getString(99);
                exitLabel = Util.getString(17);
                backLabel = Util.getString(19);
                Util.text = null;
            } else if (_initStage == 3) {
                stampedEnemies = new int[3];
                // Higher levels stamp more creature kinds: up to level 5 one random kind, up to 10
                // kind 0 plus 1 or 2, beyond that all three.
                if (level_status <= 5) {
                    stampedEnemies[0] = Util.randomBelow(3);
                    stampedEnemies[1] = -1;
                    stampedEnemies[2] = -1;
                } else if (level_status <= 10) {
                    stampedEnemies[0] = 0;
                    stampedEnemies[1] = Util.randomBelow(2) + 1;
                    stampedEnemies[2] = -1;
                } else {
                    stampedEnemies[0] = 0;
                    stampedEnemies[1] = 1;
                    stampedEnemies[2] = 2;
                }
            } else if (_initStage == 4) {
                stampSprite = new Sprite("/kalia.png", "/kalia.bin");
                stampSprite.load();
                stampFrame = Util.randomBelow(19);
                stampX = Util.randomBelow(160) + 40;
                stampY = Util.randomBelow(240);
                stampSprite.drawParts(backgroundGr, stampFrame, stampX, stampY);
                stampSprite = null;
            } else if (_initStage == 5) {
                img = Enemy.loadImage("/bg.png");
            } else if (_initStage == 6) {
                if (stampedEnemies[0] == 0) {
                    stampSprite = new Sprite("/vulture_sprite.png", "/vulture.bin");
                    stampSprite.load();
                    stampFrame = Util.randomBelow(57);
                    stampX = Util.randomBelow(240);
                    stampY = Util.randomBelow(80);
                    stampSprite.drawParts(backgroundGr, stampFrame, stampX, stampY);
                    stampSprite = null;
                }
            } else if (_initStage == 8) {
                // Stage 7 has no branch and only advances the counter. Kind 1 can only sit in
                // slots 0 and 1, so slot 2 is not checked.
                if (stampedEnemies[0] == 1 || stampedEnemies[1] == 1) {
                    stampSprite = new Sprite("/crocodilesprite.png", "/croc.bin");
                    stampSprite.load();
                    stampFrame = Util.randomBelow(33);
                    stampX = Util.randomBelow(240);
                    stampY = Util.randomBelow(80) + 160 + 80;
                    stampSprite.drawParts(backgroundGr, stampFrame, stampX, stampY);
                    stampSprite = null;
                }
            } else if (_initStage == 9) {
                if (stampedEnemies[0] == 2 || stampedEnemies[1] == 2 || stampedEnemies[2] == 2) {
                    stampSprite = new Sprite("/fox_sprite.png", "/fox.bin");
                    stampSprite.load();
                    stampFrame = Util.randomBelow(10);
                    stampX = Util.randomBelow(240);
                    stampY = Util.randomBelow(80) + 160 + 80;
                    stampSprite.drawParts(backgroundGr, stampFrame, stampX, stampY);
                    stampSprite = null;
                }
            } else if (_initStage == 10) {
                backgroundGr = null;
            }
            _initStage++;
            // After stage 10 the picture is cropped to the centred grid area and cut into tiles in
            // row-major order, so tile r * tiles_columns + c comes from row r, column c, matching
            // the solved board.
            if (_initStage == 11) {
                try {
                    int tileIndex = 0;
                    gameImage = Image.createImage(gameImage, imgX, imgY, 240 - (imgX << 1), 320 - (imgY << 1), 0);
                    for (int i = 0; i < tiles_rows; i++) {
                        for (int j = 0; j < tiles_columns; j++) {
                            splittedImage[tileIndex++] = Image.createImage(
                                    gameImage,
                                    wTileIMG * j,
                                    hTileIMG * i,
                                    wTileIMG,
                                    hTileIMG,
                                    0);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Error in initImage" + e);
                }
                state++;
            }
            GameCanvas.transitionPending = true;
            return true;
        }
        // upper was loading
        if (swapping) {
            GameCanvas.transitionPending = true;
            return true;
        }
        /* Count down before the board gets shuffled */
        if (showingPicture) {
            // shuffleDelay starts at 14 and drops once per call, so the shuffle runs on the 15th
            // call after loading; ingamebg is not needed after that.
            if (shuffleDelay <= 0) {
                shuffleDelay = 0;
                showingPicture = false;
                shuffle();
                ingamebg = null;
            } else {
                shuffleDelay--;
            }
        }

        // Back
        if (GameCanvas.isPressed(64)) {
            // Leaving drops the strings and save data and sets state to -1; returning false lets
            // MenuScreen discard this screen.
            solvedText = null;
            nextLabel = null;
            exitLabel = null;
            backLabel = null;
            saveData = null;
            state = -1;
            GameCanvas.transitionPending = true;
            return false;
        }
        // Key 32 restarts loading from stage 0. After a solve level_status has already been
        // raised, so this builds the next, larger puzzle; otherwise it rebuilds the current level
        // with new stamps and a new shuffle.
        if (!showingPicture && GameCanvas.isPressed(32)) {
            solved = false;
            _initStage = 0;
            state = -1;
            showingPicture = true;
            shuffleDelay = 14;
        } else if (!showingPicture && !solved && GameCanvas.isPressed(4)) {
            // Each cursor move steps once and undoes the step if it left the grid, so
            // focusedTileRow stays in 0..tiles_rows - 1 and focusedTileColumn in 0..tiles_columns
            // - 1.
            --focusedTileRow;
            if (focusedTileRow < 0) {
                focusedTileRow++;
            }
        } else if (!showingPicture && !solved && GameCanvas.isPressed(8)) {
            ++focusedTileRow;
            if (focusedTileRow > tiles_rows - 1) {
                focusedTileRow--;
            }
        } else if (!showingPicture && !solved && GameCanvas.isPressed(2)) {
            ++focusedTileColumn;
            if (focusedTileColumn > tiles_columns - 1) {
                focusedTileColumn--;
            }
        } else if (!showingPicture && !solved && GameCanvas.isPressed(1)) {
            --focusedTileColumn;
            if (focusedTileColumn < 0) {
                focusedTileColumn++;
            }
        } else if (!showingPicture && !solved && GameCanvas.isPressed(16) && !swapping) {
            // Key 16 first marks the focused tile; pressing it again on the same cell clears the
            // mark, and on any other cell starts the ten-step swap animation that paint carries
            // out.
            if (!isTileSelected) {
                selected_row = focusedTileRow;
                selected_column = focusedTileColumn;
                isTileSelected = true;
            } else {
                if (selected_row == focusedTileRow &&
                        selected_column == focusedTileColumn) { // Unselect
                    selected_row = -1;
                    selected_column = -1;
                    isTileSelected = false;
                } else {
                    swapping = true;
                    blendSteps = 10;
                }
            }
        }
        GameCanvas.transitionPending = true;
        // blinkCounter cycles 0..9 and drives the selected tile's blinking outline in paint.
        blinkCounter++;
        if (blinkCounter == 10) {
            blinkCounter = 0;
        }
        return true;
    }

    public final void paint(Graphics g) {
        if (GameCanvas.transitionPending) {
            // While loading, the bar is drawn from the current _initStage.
            if (state == -1) {
                Util.drawLoadingBar(g, 100, 10, _initStage, GameCanvas.bigFont);
            } else {
                try {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 240, 320);

                    for (int i = 0; i < tiles_rows; i++) {
                        for (int j = 0; j < tiles_columns; j++) {
                            g.drawImage(splittedImage[board[i][j]], wTileIMG * j + imgX,
                                    hTileIMG * i + imgY, 0);
                        }
                    }
                    if (solved) {
                        g.setColor(255, 255, 255);
                        g.fillRect(20, 80, 200, 90);
                        g.setColor(0, 0, 0);
                        g.drawRect(20, 80, 200, 90);
                        GameCanvas.bigFont.selectPage(0);
                        GameCanvas.bigFont.drawWrapped(g, solvedText, 120, 125, Graphics.VCENTER | Graphics.HCENTER, 200);
                        Util.drawSoftKeys(g, nextLabel, exitLabel);
                    }


                } catch (Exception e) {
                    System.out.println("error here \n ");
                }
                // Each frame lowers blendSteps and draws both cells partway toward each other's
                // tile; once blendTiles returns null for both, the board entries are swapped and
                // the selection is cleared.
                if (swapping) {
                    try {
                        blendSteps--;
                        int focusedBlend[] = blendTiles(splittedImage[board[focusedTileRow][focusedTileColumn]],
                                splittedImage[board[selected_row][selected_column]]);
                        int selectedBlend[] = blendTiles(splittedImage[board[selected_row][selected_column]],
                                splittedImage[board[focusedTileRow][focusedTileColumn]]);
                        if (focusedBlend != null) {
                            g.drawRGB(focusedBlend, 0,
                                    wTileIMG,
                                    wTileIMG * focusedTileColumn + imgX,
                                    hTileIMG * focusedTileRow + imgY, wTileIMG,
                                    hTileIMG, true);
                        }
                        if (selectedBlend != null) {
                            g.drawRGB(selectedBlend, 0,
                                    wTileIMG,
                                    wTileIMG * selected_column + imgX,
                                    hTileIMG * selected_row + imgY,
                                    wTileIMG,
                                    hTileIMG, true);
                        }
                        if (focusedBlend == null && selectedBlend == null) {
                            swapping = false;
                            int focusedTile = 0;
                            focusedTile = board[focusedTileRow][focusedTileColumn];
                            board[focusedTileRow][focusedTileColumn] = board[selected_row][selected_column];
                            board[selected_row][selected_column] = focusedTile;
                            isTileSelected = false;
                            selected_row = -1;
                            selected_column = -1;
                            solved = true;
                            // Walks the board in row-major order and stops at the first cell whose
                            // entry differs from its position index.
                            int counter = -1;
                            int r, c;
                            out:
                            for (r = 0; r < tiles_rows; r++) {
                                for (c = 0; c < tiles_columns; c++) {
                                    if (solved) {
                                        counter++;
                                        if (board[r][c] != counter) {
                                            solved = false;
                                            break out;
                                        }
                                    }
                                }
                            }
                            // A solved board raises level_status and stores it with
                            // SaveData.setLevel under key 1, which MenuScreen reads back with
                            // getLevel when it reloads.
                            if (solved) {
                                level_status++;
                                saveData.open();
                                saveData.load();
                                SaveData.setLevel((byte) 1, level_status);
                                saveData.save();
                                saveData.close();
                            }
                        }

                    } catch (Exception e) {
                        // On failure the animation is abandoned without swapping.
                        swapping = false;
                        System.out.println("error in transmition \n" + e);
                    }
                }
                if (!showingPicture) {
                    if (!solved) {
                        // Since reset starts each pass at 0 and rises once per cell, this compares
                        // board[i][j] with i * tiles_columns + j, and cells already holding their
                        // own tile get img tiled over them. On a 2 by 2 board holding 1, 0, 2, 3,
                        // only the bottom two cells match.
                        for (int i = 0; i < tiles_rows; i++) {
                            for (int j = 0; j < tiles_columns; j++) {
                                if (board[i][j] == reset) {
                                    Util.tileImage(g, img, j * wTileIMG, i * hTileIMG, wTileIMG, hTileIMG);
                                }
                                if (reset < tiles_rows * tiles_columns - 1) {
                                    reset++;
                                } else {
                                    reset = 0;
                                }
                            }
                        }

                    }
                }

                if (!showingPicture) {
                    if (!solved) {
                        g.setColor(255, 0, 0);
                        g.drawRect(focusedTileColumn * wTileIMG + imgX, focusedTileRow *
                                hTileIMG + imgY, wTileIMG, hTileIMG);
                        g.drawRect(focusedTileColumn * wTileIMG + imgX + 1, focusedTileRow *
                                hTileIMG + imgY + 1, wTileIMG - 2, hTileIMG - 2);
                    }
                }

                if (isTileSelected) {
                    // The selection outline is four pixels thick and shown only when blinkCounter
                    // is not a multiple of 3, so it is hidden on counts 0, 3, 6 and 9.
                    if (blinkCounter % 3 > 0) {
                        g.setColor(0x00000000);
                        g.drawRect(selected_column * wTileIMG + imgX, selected_row * hTileIMG +
                                imgY, wTileIMG, hTileIMG);
                        g.drawRect(selected_column * wTileIMG + imgX + 1, selected_row * hTileIMG +
                                imgY + 1, wTileIMG - 2, hTileIMG - 2);
                        g.drawRect(selected_column * wTileIMG + imgX + 2, selected_row * hTileIMG +
                                imgY + 2, wTileIMG - 4, hTileIMG - 4);
                        g.drawRect(selected_column * wTileIMG + imgX + 3, selected_row * hTileIMG +
                                imgY + 3, wTileIMG - 6, hTileIMG - 6);
                    }
                }

                if (!solved) {
                    Util.drawSoftKeys(g, "", backLabel);
                }
                // Once the flag is cleared, later paint calls draw nothing until update sets it
                // again.
                GameCanvas.transitionPending = false;
            }
        }
    }

    /**
     * Numbers the cells 0 to n - 1 in row-major order while showingPicture is true; otherwise
     * every cell gets -1, which shuffle relies on to treat the board as empty. During loading
     * state is -1, so showingPicture is left as it is.
     */
    private void fillBoard() {
        int initVal = -1;
        int r, c;
        for (r = 0; r < tiles_rows; r++) {
            for (c = 0; c < tiles_columns; c++) {
                if (showingPicture) {
                    initVal++;
                }
                board[r][c] = initVal;
            }
        }
        if (state != -1) {
            showingPicture = false;
        }
    }

    /*
     * Fills the board with the tiles in random order.
     */
    private void shuffle() {
        // fillBoard runs with showingPicture already false, so it clears every cell to -1 before
        // the draws.
        Random random = new Random();
        int r, c;
        fillBoard();
        for (r = 0; r < tiles_rows; r++) {
            for (c = 0; c < tiles_columns; c++) {
                int k;
                // k is drawn from 0..n, and n is folded onto n - 1 so that it is a valid tile: on
                // a 2 by 3 board n = 6 and a draw of 6 becomes 5. A value already on the board is
                // rejected and c is decremented so the same cell draws again, so each tile index
                // ends up used once.
                k = Math.abs(random.nextInt() % (tiles_rows * tiles_columns + 1));
                if (k > tiles_rows * tiles_columns - 1) {
                    k--;
                }
                if (!containsTile(k)) {
                    board[r][c] = k;
                } else {
                    c--;
                }
            }
        }
    }

    /*
     * Checks whether tile value exists in the board.
     */
    private boolean containsTile(int value) {
        boolean containsTile = false;
        int r, c;
        for (r = 0; r < tiles_rows; r++) {
            for (c = 0; c < tiles_columns; c++) {
                if (board[r][c] == value) {
                    containsTile = true;
                    r = tiles_rows;
                    c = tiles_columns;  // Jmp Breaks
                }
            }
        }
        return containsTile;
    }

    /**
     * Returns image1's pixels moved (10 - blendSteps) tenths of the way toward image2's, channel
     * by channel with integer division, or null once blendSteps has reached 0, which paint treats
     * as the end of the swap. paint lowers blendSteps before calling, so the first frame uses
     * 1/10: a red of 200 heading to 100 becomes 200 + (-100 * 1) / 10 = 190.
     */
    private int[] blendTiles(Image image1, Image image2) {
        int[] blendedPixels = new int[wTileIMG * hTileIMG];
        int[] firstImagePixels = new int[wTileIMG * hTileIMG];
        int[] secondImagePixels = new int[wTileIMG * hTileIMG];
        image1.getRGB(firstImagePixels, 0, wTileIMG, 0, 0, wTileIMG, hTileIMG);
        image2.getRGB(secondImagePixels, 0, wTileIMG, 0, 0, wTileIMG, hTileIMG);

        if (blendSteps > 0) {
            int xStep = 10 - blendSteps;
            for (int m = 0; m < firstImagePixels.length; m++) {
                // Alpha is read with an unsigned shift so opaque pixels give 255 rather than a
                // negative value.
                int alphaDifference = (secondImagePixels[m] >>> 24) -
                        (firstImagePixels[m] >>> 24);
                int redDifference = ((secondImagePixels[m] >> 16)
                        & 0xFF) - ((firstImagePixels[m] >> 16) & 0xFF);
                int greenDifference = ((secondImagePixels[m] >> 8)
                        & 0xFF) - ((firstImagePixels[m] >> 8) & 0xFF);
                int blueDifference = (secondImagePixels[m] & 0xFF)
                        - (firstImagePixels[m] & 0xFF);
                int alphaCurrent = (firstImagePixels[m] >>> 24) + (alphaDifference * xStep) / 10;
                int redCurrent = ((firstImagePixels[m] >> 16) & 0xFF) + (redDifference * xStep) / 10;
                int greenCurrent = ((firstImagePixels[m] >> 8) & 0xFF) + (greenDifference * xStep) / 10;
                int blueCurrent = (firstImagePixels[m] & 0xFF) + (blueDifference * xStep) / 10;
                blendedPixels[m] = (((((alphaCurrent << 24)
                        | ((redCurrent << 16)) | (greenCurrent << 8)) | blueCurrent)));
            }
            return blendedPixels;
        }

        return null;
    }
}
