import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen {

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
    private boolean btainitialized = false;
    private boolean answerTrue;
    private static int speedToReplaceTiles;
    private boolean autoFillingGame = false;
    private byte _initStage;
    private byte gameAnswerSample;
    private int reset;
    private Graphics backgroundGr;
    private int bgX;
    private int bgY;
    private int bgFrame;
    private int tiles_rows;
    private int tiles_columns;
    private int imgX;
    private int imgY;
    private int[] ingame;
    private byte level_status;
    private Sprite bg;
    private Sprite ingamebg;
    private int state = -1;
    private SaveData saveData;
    private Image img;
    private byte cr;
    private String n1;
    private String n2;
    private String n3;
    private String n4;

    public PuzzleScreen(byte level) {
        level_status = level;
        saveData = new SaveData();
        _initStage = 0;
        state = -1;
        cr = 0;
        gameAnswerSample = 14;
        btainitialized = true;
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
                int i = level_status;
                while (i > 0) {
                    if (i % 2 == 0) {
                        tiles_rows++;
                    } else {
                        tiles_columns++;
                    }
                    i--;
                }
                if (tiles_rows > 10) {
                    tiles_rows = 10;
                }
                if (tiles_columns > 10) {
                    tiles_columns = 10;
                }
                wTileIMG = 240 / tiles_columns;
                hTileIMG = 320 / tiles_rows;
                imgX = 240 - tiles_columns * wTileIMG >> 1;
                imgY = 320 - tiles_rows * hTileIMG >> 1;
                gameImage = Image.createImage(240, 320);
                backgroundGr = gameImage.getGraphics();
                board = new int[tiles_rows][tiles_columns];
                splittedImage = new Image[tiles_rows * tiles_columns];
                fillBoard();
            } else if (_initStage == 1) {
                ingamebg = new Sprite("/ingamebg.png", "/bg.bin");
                ingamebg.load();
            } else if (_initStage == 2) {
                ingamebg.drawParts(backgroundGr, 1, 0, 0);
                Util.loadText(GameCanvas.stringFilePath);
                n1 = Util.getString(98);
                n2 = Util.getString(99);
                n3 = Util.getString(17);
                n4 = Util.getString(19);
                Util.text = null;
            } else if (_initStage == 3) {
                ingame = new int[3];
                if (level_status <= 5) {
                    ingame[0] = Util.randomBelow(3);
                    ingame[1] = -1;
                    ingame[2] = -1;
                } else if (level_status <= 10) {
                    ingame[0] = 0;
                    ingame[1] = Util.randomBelow(2) + 1;
                    ingame[2] = -1;
                } else {
                    ingame[0] = 0;
                    ingame[1] = 1;
                    ingame[2] = 2;
                }
            } else if (_initStage == 4) {
                bg = new Sprite("/kalia.png", "/kalia.bin");
                bg.load();
                bgX = Util.randomBelow(19);
                bgY = Util.randomBelow(160) + 40;
                bgFrame = Util.randomBelow(240);
                bg.drawParts(backgroundGr, bgX, bgY, bgFrame);
                bg = null;
            } else if (_initStage == 5) {
                img = Enemy.loadImage("/bg.png");
            } else if (_initStage == 6) {
                if (ingame[0] == 0) {
                    bg = new Sprite("/vulture_sprite.png", "/vulture.bin");
                    bg.load();
                    bgX = Util.randomBelow(57);
                    bgY = Util.randomBelow(240);
                    bgFrame = Util.randomBelow(80);
                    bg.drawParts(backgroundGr, bgX, bgY, bgFrame);
                    bg = null;
                }
            } else if (_initStage == 8) {
                if (ingame[0] == 1 || ingame[1] == 1) {
                    bg = new Sprite("/crocodilesprite.png", "/croc.bin");
                    bg.load();
                    bgX = Util.randomBelow(33);
                    bgY = Util.randomBelow(240);
                    bgFrame = Util.randomBelow(80) + 160 + 80;
                    bg.drawParts(backgroundGr, bgX, bgY, bgFrame);
                    bg = null;
                }
            } else if (_initStage == 9) {
                if (ingame[0] == 2 || ingame[1] == 2 || ingame[2] == 2) {
                    bg = new Sprite("/fox_sprite.png", "/fox.bin");
                    bg.load();
                    bgX = Util.randomBelow(10);
                    bgY = Util.randomBelow(240);
                    bgFrame = Util.randomBelow(80) + 160 + 80;
                    bg.drawParts(backgroundGr, bgX, bgY, bgFrame);
                    bg = null;
                }
            } else if (_initStage == 10) {
                backgroundGr = null;
            }
            _initStage++;
            if (_initStage == 11) {
                try {
                    int delta_gap = 0;
                    gameImage = Image.createImage(gameImage, imgX, imgY, 240 - (imgX << 1), 320 - (imgY << 1), 0);
                    for (int i = 0; i < tiles_rows; i++) {
                        for (int j = 0; j < tiles_columns; j++) {
                            splittedImage[delta_gap++] = Image.createImage(
                                    gameImage,
                                    wTileIMG * j,
                                    hTileIMG * i,
                                    wTileIMG,
                                    hTileIMG,
                                    0);
                        }
                    }
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("Error in initImage").append(e).toString());
                }
                state++;
            }
            GameCanvas.transitionPending = true;
            return true;
        }
        // upper was loading
        if (autoFillingGame) {
            GameCanvas.transitionPending = true;
            return true;
        }
        /* Count down before the board gets shuffled */
        if (btainitialized) {
            if (gameAnswerSample <= 0) {
                gameAnswerSample = 0;
                btainitialized = false;
                shuffle();
                ingamebg = null;
            } else {
                gameAnswerSample--;
            }
        }

        // Back
        if (GameCanvas.isPressed(64)) {
            n1 = null;
            n2 = null;
            n3 = null;
            n4 = null;
            saveData = null;
            state = -1;
            GameCanvas.transitionPending = true;
            return false;
        }
        if (!btainitialized && GameCanvas.isPressed(32)) {
            answerTrue = false;
            _initStage = 0;
            state = -1;
            btainitialized = true;
            gameAnswerSample = 14;
        } else if (!btainitialized && !answerTrue && GameCanvas.isPressed(4)) {
            --focusedTileRow;
            if (focusedTileRow < 0) {
                focusedTileRow++;
            }
        } else if (!btainitialized && !answerTrue && GameCanvas.isPressed(8)) {
            ++focusedTileRow;
            if (focusedTileRow > tiles_rows - 1) {
                focusedTileRow--;
            }
        } else if (!btainitialized && !answerTrue && GameCanvas.isPressed(2)) {
            ++focusedTileColumn;
            if (focusedTileColumn > tiles_columns - 1) {
                focusedTileColumn--;
            }
        } else if (!btainitialized && !answerTrue && GameCanvas.isPressed(1)) {
            --focusedTileColumn;
            if (focusedTileColumn < 0) {
                focusedTileColumn++;
            }
        } else if (!btainitialized && !answerTrue && GameCanvas.isPressed(16) && !autoFillingGame) {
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
                    autoFillingGame = true;
                    speedToReplaceTiles = 10;
                }
            }
        }
        GameCanvas.transitionPending = true;
        cr++;
        if (cr == 10) {
            cr = 0;
        }
        return true;
    }

    public final void paint(Graphics g) {
        if (GameCanvas.transitionPending) {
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
                    if (answerTrue) {
                        g.setColor(255, 255, 255);
                        g.fillRect(20, 80, 200, 90);
                        g.setColor(0, 0, 0);
                        g.drawRect(20, 80, 200, 90);
                        GameCanvas.bigFont.selectPage(0);
                        GameCanvas.bigFont.drawWrapped(g, n1, 120, 125, Graphics.VCENTER | Graphics.HCENTER, 200);
                        Util.drawSoftKeys(g, n2, n3);
                    }


                } catch (Exception e) {
                    System.out.println("error here \n ");
                }
                if (autoFillingGame) {
                    try {
                        speedToReplaceTiles--;
                        int result1[] = blendTiles(splittedImage[board[focusedTileRow][focusedTileColumn]],
                                splittedImage[board[selected_row][selected_column]]);
                        int expectedResult1[] = blendTiles(splittedImage[board[selected_row][selected_column]],
                                splittedImage[board[focusedTileRow][focusedTileColumn]]);
                        if (result1 != null) {
                            g.drawRGB(result1, 0,
                                    wTileIMG,
                                    wTileIMG * focusedTileColumn + imgX,
                                    hTileIMG * focusedTileRow + imgY, wTileIMG,
                                    hTileIMG, true);
                        }
                        if (expectedResult1 != null) {
                            g.drawRGB(expectedResult1, 0,
                                    wTileIMG,
                                    wTileIMG * selected_column + imgX,
                                    hTileIMG * selected_row + imgY,
                                    wTileIMG,
                                    hTileIMG, true);
                        }
                        if (result1 == null && expectedResult1 == null) {
                            autoFillingGame = false;
                            int firstExpectedResult1 = 0;
                            firstExpectedResult1 = board[focusedTileRow][focusedTileColumn];
                            board[focusedTileRow][focusedTileColumn] = board[selected_row][selected_column];
                            board[selected_row][selected_column] = firstExpectedResult1;
                            isTileSelected = false;
                            selected_row = -1;
                            selected_column = -1;
                            answerTrue = true;
                            int counter = -1;
                            int r, c;
                            out:
                            for (r = 0; r < tiles_rows; r++) {
                                for (c = 0; c < tiles_columns; c++) {
                                    if (answerTrue) {
                                        counter++;
                                        if (board[r][c] != counter) {
                                            answerTrue = false;
                                            break out;
                                        }
                                    }
                                }
                            }
                            if (answerTrue) {
                                level_status++;
                                saveData.open();
                                saveData.load();
                                SaveData.setLevel((byte) 1, level_status);
                                saveData.save();
                                saveData.close();
                            }
                        }

                    } catch (Exception e) {
                        autoFillingGame = false;
                        System.out.println(new StringBuffer().append("error in transmition \n").append(e).toString());
                    }
                }
                if (!btainitialized) {
                    if (!answerTrue) {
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

                if (!btainitialized) {
                    if (!answerTrue) {
                        g.setColor(255, 0, 0);
                        g.drawRect(focusedTileColumn * wTileIMG + imgX, focusedTileRow *
                                hTileIMG + imgY, wTileIMG, hTileIMG);
                        g.drawRect(focusedTileColumn * wTileIMG + imgX + 1, focusedTileRow *
                                hTileIMG + imgY + 1, wTileIMG - 2, hTileIMG - 2);
                    }
                }

                if (isTileSelected) {
                    if (cr % 3 > 0) {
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

                if (!answerTrue) {
                    Util.drawSoftKeys(g, "", n4);
                }
                GameCanvas.transitionPending = false;
            }
        }
    }

    private void fillBoard() {
        int initVal = -1;
        int r, c;
        for (r = 0; r < tiles_rows; r++) {
            for (c = 0; c < tiles_columns; c++) {
                if (btainitialized) {
                    initVal++;
                }
                board[r][c] = initVal;
            }
        }
        if (state != -1) {
            btainitialized = false;
        }
    }

    /*
     * Fills the board with the tiles in random order.
     */
    private void shuffle() {
        Random random = new Random();
        int r, c;
        fillBoard();
        for (r = 0; r < tiles_rows; r++) {
            for (c = 0; c < tiles_columns; c++) {
                int k;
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

    private int[] blendTiles(Image image1, Image image2) {
        int[] blendedPixels = new int[wTileIMG * hTileIMG];
        int[] firstImagePixels = new int[wTileIMG * hTileIMG];
        int[] secondImagePixels = new int[wTileIMG * hTileIMG];
        image1.getRGB(firstImagePixels, 0, wTileIMG, 0, 0, wTileIMG, hTileIMG);
        image2.getRGB(secondImagePixels, 0, wTileIMG, 0, 0, wTileIMG, hTileIMG);

        if (speedToReplaceTiles > 0) {
            int xStep = 10 - speedToReplaceTiles;
            for (int m = 0; m < firstImagePixels.length; m++) {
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
