/*
 * Runs the whole screen flow of the MIDlet from one canvas. A worker thread started by start()
 * loops frame by frame: it finds newly pressed keys, advances the state chosen by screenState,
 * repaints synchronously, then sleeps toward a 142 ms frame. The states cover a language list, a
 * sound prompt with a logo fade, a splash, the main menu and its sub-pages, and hand-off to
 * GameScreen or MenuScreen. Each state loads its assets while loadStep is -1 and resets it on
 * leaving. Key callbacks only update a bitmask that the loop reads, settings go through SaveData
 * open, load, change, save, close, and music state is static so other classes can start, stop and
 * resume tracks.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so the same object is both the drawing surface and the body of the loop
 * thread; most state is static so the static menu helpers and other classes can reach it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Thread gameThread;
    /**
     * The constructor builds bigFont and smallFont, but headerFont is built only when the splash
     * state first loads, so header drawing in states 5 to 8 depends on state 2 having run.
     */
    public static BitmapFont bigFont;
    public static BitmapFont headerFont;
    public static BitmapFont smallFont;
    private boolean hidden;
    /**
     * Each row pairs the name shown in the language list with the string resource chosen for it;
     * the row index is also what is saved in SaveData slot 5.
     */
    private String[][] languageTable = {{"English", "/STR_ID_EN.bin"}, {"Francais", "/STR_ID_FR.bin"},
            {"Deutsche", "/STR_ID_GE.bin"}, {"Italiano", "/STR_ID_IT.bin"}, {"Espanol", "/STR_ID_SP.bin"}};
    /**
     * Resource read by every Util.loadText call; it starts at a default and is replaced by the
     * chosen language's file when state 0 confirms.
     */
    public static String stringFilePath = "/STR_ID.bin";
    /**
     * Current screen: 0 language list, 1 sound prompt and logo, 2 splash, 3 main menu, 5 scrolling
     * text panel, 6 guide, 7 options, 8 about text, 9 exit, 10 GameScreen, 11 MenuScreen; -1
     * before start() and any unhandled value make run() and paint() do nothing.
     */
    private static int screenState = -1;
    /**
     * -1 means the current screen's assets and strings still need loading; the loading block
     * raises it to 0, and every exit path sets it back to -1 so the next screen loads its own.
     */
    private static int loadStep = -1;
    private static boolean stopped = false;
    /**
     * Time the previous sleep ended, used to size the next sleep.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    private boolean wrongOrientation;
    /**
     * keys is the live state written by the key callbacks, prevKeys its value at the previous
     * frame, and pressedKeys the bits that went from up to down between the two.
     */
    private static int prevKeys;
    private static int keys;
    private static int pressedKeys;
    /**
     * lastPressTime is stamped whenever isPressed or isHeld finds its key down and lastReleaseTime
     * whenever it does not; run() compares the two to detect idle play.
     */
    private static long lastPressTime = 0L;
    private static long lastReleaseTime = 0L;
    private String[] menuItems;
    /**
     * Frames counted after the sound prompt is answered; paint switches logo images at 32 and the
     * state moves on after 64.
     */
    private byte fadeTimer;
    private static SaveData saveStore = new SaveData();
    private static Sprite logoSprite;
    private Image soundIcon;
    private static String soundQuestion;
    private static String leftLabel;
    private static String rightLabel;
    private boolean askingSound;
    public static boolean vibrationEnabled;
    public static boolean storyEnabled;
    /**
     * Raised on each screen change made here; this class never clears it.
     */
    public static boolean transitionPending = true;
    /**
     * Shared frame counter: it blinks the splash prompt and, after a direction key, times the
     * arrow blink in the main and options menus.
     */
    private static int frameCounter = 0;
    private String promptText;
    private static String backLabel;
    private Sprite backgroundSprite;
    private Image splashImage;
    private static String[] menuLabels;
    private String continueLabel;
    private String startLabel;
    private String puzzleLabel;
    private String howToPlayLabel;
    private static String guideTitle;
    private static String optionsTitle;
    private String creditsTitle;
    private String exitLabel;
    private static String confirmText;
    private GameScreen gameScreen;
    private MenuScreen puzzleMenu;
    /**
     * Next main-menu loading step, advanced once per frame so loading is spread over eleven
     * frames.
     */
    private byte menuStep;
    private static Sprite uiSprite;
    /**
     * True when saved progress in SaveData slot 0 lies from 1 to 14; it adds the continue entry
     * and switches to the longer icon list.
     */
    private static boolean hasContinue;
    /**
     * 0 normally and 1 while a confirmation dialog is shown; direction keys are ignored while it
     * is 1.
     */
    private static int confirmStep;
    /**
     * moved turns on once a direction key is used in a menu; dirPressed[0] flags the mask 4 arrow
     * and dirPressed[1] the mask 8 arrow, which blink until frameCounter passes 10.
     */
    private static boolean moved;
    private static byte[] dirPressed = new byte[2];
    /**
     * Selection shared by the language list and the main menu; nothing resets it between the two.
     */
    private static int menuIndex = 0;
    private Sprite hudSprite;
    private int hudViewWidth;
    /**
     * Scroll offset for the state 5 text, compared against the box's top and bottom to limit
     * scrolling.
     */
    private int hudScrollX;
    private int hudTextX;
    private int hudTextY;
    private int howToPlayTextHeight;
    private int hudBoxX;
    private int hudBoxY;
    private int hudBoxW;
    private int hudBoxH;
    private int hudArrowX;
    private int hudArrowTopY;
    private int hudArrowBottomY;
    private int hudIconX;
    private int hudIconY;
    private String howToPlayText;
    private String howToPlayHint;
    /**
     * 0 shows the first heading with its note, 1 shows the second heading with the four item rows.
     */
    private static byte guidePage = 0;
    private static String[] guideLabels;
    private static String[] guideNotes;
    private static String enemiesLabel;
    private static String enemiesText;
    private static String itemsLabel;
    private static String refillLabel;
    private static String bubbleLabel;
    private static String freezeLabel;
    private static String stonesLabel;
    private static Sprite guideSprite;
    private static int guideRowY;
    private static int selectedOption;
    private static String musicLabel;
    private static String musicOnLabel;
    private static String musicOffLabel;
    private static String vibrationLabel;
    private static String vibrationOnLabel;
    private static String vibrationOffLabel;
    private static String storyLabel;
    private static String storyOnLabel;
    private static String storyOffLabel;
    private static String backOption;
    private static String[] optionLabels;
    private String aboutTitle;
    private String aboutText;
    private String versionText;
    /**
     * bgmPlayer plays one track at a time; sfxPlayers gets one player per entry of the loaded
     * track list.
     */
    private static Player bgmPlayer;
    private static Player[] sfxPlayers;
    /**
     * Track and loop count saved by stopTrack so showNotify can resume them; playTrack(int, int)
     * resets them to -1 and 0 once a track starts.
     */
    private static int lastTrack;
    private static int lastLoop;
    /**
     * Index into currentTracks of the track now playing, or -1.
     */
    private static int currentTrack;
    private static int currentLoop;
    public static boolean musicEnabled;
    /**
     * Record which list playTrack(boolean) has loaded, so a repeated call for the same list
     * returns early; unloadSound clears both.
     */
    private static boolean introTracksLoaded;
    private static boolean gameTracksLoaded;
    private static String[] introTracks;
    private static String[] gameTracks;
    /**
     * The list playTrack(int, int) indexes into; null until playTrack(boolean) runs and again
     * after unloadSound.
     */
    private static String[] currentTracks;

    static {
        Font.getDefaultFont();
        bgmPlayer = null;
        lastTrack = -1;
        lastLoop = 0;
        currentTrack = -1;
        currentLoop = 0;
        musicEnabled = false;
        introTracksLoaded = false;
        gameTracksLoaded = false;
        // The main menu plays index 0 of the current list once; turning music on in options plays
        // index 1.
        introTracks = new String[]{"intro.mid", "collect.mid"};
        gameTracks = new String[]{"ingame.mid", "collect.mid", "complete.mid", "fail.mid"};
    }

    /**
     * Forces full screen and builds the two fonts that every state uses; other assets wait for the
     * state that needs them.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        bigFont = new BitmapFont("/Big_Font_M.png", "/Big_Font_M.bin", (byte) 5, (byte) 2);
        smallFont = new BitmapFont("/small_Font_M.png", "/small_Font_M.bin", (byte) 5, (byte) 2);
        this.hidden = false;
    }

    /**
     * The thread starts before screenState is set to 0, so a frame that runs first sees -1, which
     * run() and paint() ignore; the first handled frame builds the language list.
     */
    public final void start() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
        stopped = false;
        screenState = 0;
    }

    /**
     * The loop checks stopped only at the top of each frame, so it finishes the current frame and
     * its sleep before exiting.
     */
    public final void stop() {
        stopped = true;
        this.gameThread = null;
    }

    /**
     * Outside the game, restarts the track that stopTrack saved. playTrack(false) comes first
     * because hideNotify's unloadSound drops the list that playTrack(int, int) indexes; a saved
     * track of -1 fails the range check and nothing plays.
     */
    public final void showNotify() {
        if (screenState != 10) {
            playTrack(false);
            playTrack(lastTrack, lastLoop);
        }
        this.hidden = false;
    }

    /**
     * Stops the music and keeps its resume point. In the game the level is paused and the loaded
     * sounds are kept; elsewhere the sound list is dropped and showNotify rebuilds it.
     */
    public final void hideNotify() {
        stopTrack();
        if (screenState == 10) {
            GameScreen.pauseLevel();
        } else {
            unloadSound();
        }
        this.hidden = true;
    }

    /**
     * One pass is one frame: work out new presses, update the current screen unless the canvas is
     * hidden or rotated, check for idle play, paint, then sleep.
     */
    public final void run() {
        while (!stopped) {
            // Edge detection keeps only the bits that are set now but were not set last frame. For
            // example, prevKeys 4 and keys 20 give pressedKeys 16, so the mask 16 key counts as a
            // new press while mask 4 is merely held.
            pressedKeys = (~prevKeys) & keys;
            prevKeys = keys;
            // A rotated or hidden canvas skips updates but still repaints, so paint can show the
            // rotation message.
            if (!this.wrongOrientation && !this.hidden) {
                switch (screenState) {
                    case 0:
                        // Built once on entry from the names in languageTable.
                        if (loadStep == -1) {
                            this.menuItems = new String[this.languageTable.length];
                            for (int i = 0; i < this.languageTable.length; i++) {
                                this.menuItems[i] = this.languageTable[i][0];
                            }
                            loadStep++;
                        }
                        // Mask 4 moves back and mask 8 moves forward, wrapping at both ends: with
                        // five languages, back from 0 gives 4 and forward from 4 gives 0.
                        if (isPressed(4)) {
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = this.menuItems.length - 1;
                            }
                        } else if (isPressed(8)) {
                            if (menuIndex < this.menuItems.length - 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                        } else if (isPressed(16) || isPressed(32)) {
                            loadStep = -1;
                            this.menuItems = null;
                            screenState = 1;
                            saveStore.open();
                            saveStore.load();
                            SaveData.setLevel((byte) 5, (byte) menuIndex);
                            saveStore.save();
                            saveStore.close();
                            stringFilePath = this.languageTable[menuIndex][1];
                        }
                        break;
                    case 1:
                        // Reads saved settings, where slots 3 and 4 hold 0 for on and any other
                        // value for off, and loads the sound prompt strings and the logo.
                        if (loadStep == -1) {
                            Util.loadText(stringFilePath);
                            saveStore.open();
                            saveStore.load();
                            if (SaveData.getLevel((byte) 3) == 0) {
                                vibrationEnabled = true;
                            } else {
                                vibrationEnabled = false;
                            }
                            if (SaveData.getLevel((byte) 4) == 0) {
                                storyEnabled = true;
                            } else {
                                storyEnabled = false;
                            }
                            this.askingSound = true;
                            this.soundIcon = Enemy.loadImage("/sound_Icon.png");
                            soundQuestion = Util.getString(5);
                            leftLabel = Util.getString(1);
                            rightLabel = Util.getString(2);
                            saveStore.close();
                            this.fadeTimer = 0;
                            // Util.text is cleared once the strings are read; every loading block
                            // calls Util.loadText again before getString.
                            Util.text = null;
                            logoSprite = new Sprite("/synLogo.png", "/logo.bin");
                            logoSprite.load();
                            loadStep++;
                        }
                        // Mask 32 answers yes: it enables music, loads the intro list and saves
                        // slot 2 as 0. Mask 64 answers no and saves 1. Only the first answer
                        // counts, because askingSound is false afterwards.
                        if (isPressed(32)) {
                            if (this.askingSound) {
                                musicEnabled = true;
                                playTrack(false);
                                this.askingSound = false;
                                saveStore.open();
                                saveStore.load();
                                SaveData.setLevel((byte) 2, (byte) 0);
                                saveStore.save();
                                saveStore.close();
                            }
                        } else if (isPressed(64) && this.askingSound) {
                            musicEnabled = false;
                            this.askingSound = false;
                            saveStore.open();
                            saveStore.load();
                            SaveData.setLevel((byte) 2, (byte) 1);
                            saveStore.save();
                            saveStore.close();
                        }
                        // After the answer, 64 frames pass before the splash, about nine seconds
                        // at 142 ms per frame; the logo and prompt objects are dropped before
                        // moving on.
                        if (!this.askingSound) {
                            frameCounter++;
                            if (this.fadeTimer < 64) {
                                this.fadeTimer++;
                                break;
                            }
                            logoSprite = null;
                            soundQuestion = null;
                            this.soundIcon = null;
                            loadStep = -1;
                            screenState = 2;
                        }
                        break;
                    case 2:
                        if (loadStep == -1) {
                            headerFont = new BitmapFont("/header_M.png", "/header_M.bin", (byte) 5, (byte) 2);
                            // Passes two parallel seven-entry colour arrays to bigFont.recolor and
                            // prints what it returns.
                            System.out.println("LoadFont:" + bigFont.recolor(
                                    new int[]{-16777216, -13619152, -6974059, -9737365, -11579569, -4671304, -5526613},
                                    new int[]{-1579033, -2368549, -7434610, -4934476, -3618616, -9803158, -8882056}));
                            this.backgroundSprite = new Sprite("/ingamebg.png", "/bg.bin");
                            this.backgroundSprite.load();
                            Util.loadText(stringFilePath);
                            this.splashImage = Enemy.loadImage("/splash.png");
                            this.promptText = Util.getString(3);
                            Util.getString(18);
                            backLabel = Util.getString(19);
                            Util.text = null;
                            loadStep++;
                        }
                        // Only mask 16 leaves the splash; the main menu then starts its staged
                        // loading at step 0.
                        if (isPressed(16)) {
                            this.splashImage = null;
                            this.backgroundSprite = null;
                            this.promptText = null;
                            loadStep = -1;
                            screenState = 3;
                            this.menuStep = 0;
                        }
                        // Counts frames so paint can blink the prompt.
                        frameCounter++;
                        break;
                    case 3:
                        // While loading, each frame runs one step and returns, so paint can draw
                        // the loading bar for menuStep. Steps 4 and 7 to 10 do nothing but pace
                        // the bar, and at 11 loading ends and intro track 0 plays once.
                        if (loadStep == -1) {
                            // Main menu assets are loaded one step per frame
                            if (this.menuStep == 0) {
                                this.backgroundSprite = new Sprite("/ingamebg.png", "/bg.bin");
                                this.backgroundSprite.load();
                            } else if (this.menuStep == 1) {
                                Util.loadText(stringFilePath);
                                saveStore.open();
                                saveStore.load();
                                // Continue is offered only when slot 0 holds 1 to 14: 0 or 15
                                // gives no continue entry, 7 gives one.
                                if (SaveData.getLevel((byte) 0) <= 0 || SaveData.getLevel((byte) 0) >= 15) {
                                    hasContinue = false;
                                } else {
                                    hasContinue = true;
                                }
                                saveStore.close();
                                if (hasContinue) {
                                    this.continueLabel = Util.getString(30);
                                }
                                this.startLabel = Util.getString(12);
                                this.puzzleLabel = Util.getString(32);
                                this.howToPlayLabel = Util.getString(14);
                                guideTitle = Util.getString(13);
                                optionsTitle = Util.getString(15);
                                this.creditsTitle = Util.getString(16);
                                this.exitLabel = Util.getString(17);
                                confirmText = Util.getString(97);
                                Util.text = null;
                            } else if (this.menuStep == 2) {
                                // The continue entry comes first when present; drawMenuList's icon
                                // list has the same length and order, so each label lines up with
                                // its icon.
                                if (hasContinue) {
                                    menuLabels = new String[]{this.continueLabel, this.startLabel, this.puzzleLabel, this.howToPlayLabel, guideTitle, optionsTitle, this.exitLabel, this.creditsTitle};
                                } else {
                                    menuLabels = new String[]{this.startLabel, this.puzzleLabel, this.howToPlayLabel, guideTitle, optionsTitle, this.exitLabel, this.creditsTitle};
                                }
                            } else if (this.menuStep == 3) {
                                uiSprite = new Sprite("/menu.png", "/menu.bin");
                                uiSprite.load();
                            } else if (this.menuStep == 5) {
                                confirmStep = 0;
                            } else if (this.menuStep == 6) {
                                // Loads the intro list if it is not already loaded, so
                                // playTrack(0, 1) at the last step has a list to index.
                                playTrack(false);
                            }
                            this.menuStep++;
                            if (this.menuStep == 11) {
                                loadStep++;
                                playTrack(0, 1);
                            }
                            break;
                        }
                        // Up and down wrap by modulo: with eight entries, back from 0 gives (0 + 8
                        // - 1) % 8 = 7.
                        if (confirmStep == 0 && isPressed(4)) {
                            moved = true;
                            dirPressed[0] = 1;
                            menuIndex = (menuIndex + menuLabels.length - 1) % menuLabels.length;
                        } else if (confirmStep == 0 && isPressed(8)) {
                            moved = true;
                            dirPressed[1] = 1;
                            menuIndex = (menuIndex + 1) % menuLabels.length;
                        } else if (!isPressed(32) && !isPressed(16)) {
                            // Neither select key is down: mask 64 closes an open confirmation.
                            if (isPressed(64) && confirmStep == 1) {
                                confirmStep = 0;
                            }
                        } else {
                            // Entries are matched by reference against the label fields, so
                            // menuLabels must hold those same String objects.
                            if (menuLabels[menuIndex] == this.continueLabel) {
                                // Menu sprites and all sound are released before the game or
                                // puzzle screen loads its own.
                                unloadScreenAssets();
                                this.gameScreen = new GameScreen(hasContinue);
                                screenState = 10;
                                transitionPending = true;
                            } else if (menuLabels[menuIndex] == this.startLabel) {
                                if (hasContinue) {
                                    // With a saved game, starting anew needs a confirmation
                                    confirmStep++;
                                    // The second select, with the dialog open, resets slot 0 to 0
                                    // and starts a game without continue.
                                    if (confirmStep > 1) {
                                        saveStore.open();
                                        saveStore.load();
                                        SaveData.setLevel((byte) 0, (byte) 0);
                                        saveStore.save();
                                        saveStore.close();
                                        unloadScreenAssets();
                                        this.gameScreen = new GameScreen(false);
                                        screenState = 10;
                                        transitionPending = true;
                                    }
                                } else {
                                    unloadScreenAssets();
                                    this.gameScreen = new GameScreen(false);
                                    screenState = 10;
                                    transitionPending = true;
                                }
                            } else if (menuLabels[menuIndex] == this.puzzleLabel) {
                                unloadScreenAssets();
                                this.puzzleMenu = new MenuScreen();
                                screenState = 11;
                                transitionPending = true;
                            } else if (menuLabels[menuIndex] == this.howToPlayLabel) {
                                // States 5 to 8 keep backgroundSprite and uiSprite, which paint
                                // draws behind them, and load only their own strings.
                                screenState = 5;
                            } else if (menuLabels[menuIndex] == guideTitle) {
                                screenState = 6;
                            } else if (menuLabels[menuIndex] == optionsTitle) {
                                screenState = 7;
                            } else if (menuLabels[menuIndex] == this.creditsTitle) {
                                screenState = 8;
                            } else if (menuLabels[menuIndex] == this.exitLabel) {
                                screenState = 9;
                            }
                            // Leaving the menu drops its labels and resets loading, so a return to
                            // state 3 reruns all eleven steps.
                            if (screenState != 3) {
                                confirmText = null;
                                loadStep = -1;
                                this.menuStep = 0;
                                this.continueLabel = null;
                                this.startLabel = null;
                                this.puzzleLabel = null;
                                this.howToPlayLabel = null;
                                guideTitle = null;
                                optionsTitle = null;
                                this.creditsTitle = null;
                                this.exitLabel = null;
                                menuLabels = null;
                            }
                        }
                        // After a direction key, frameCounter runs past 10; it then resets and
                        // both blink flags clear, so the arrows draw steadily again.
                        if (frameCounter > 10) {
                            frameCounter = 0;
                            if (dirPressed[0] == 1) {
                                dirPressed[0] = 0;
                            }
                            if (dirPressed[1] == 1) {
                                dirPressed[1] = 0;
                            }
                            break;
                        }
                        if (moved) {
                            frameCounter++;
                        }
                        break;
                    case 5:
                        if (loadStep == -1) {
                            this.hudSprite = new Sprite("/hud_sprite.png", "/hud.bin");
                            this.hudSprite.load();
                            // The text box takes its bounds from part 17 of the menu sprite, which
                            // stays loaded from the main menu.
                            this.hudBoxX = uiSprite.getMinX(17);
                            this.hudBoxY = uiSprite.getMinY(17);
                            this.hudBoxW = uiSprite.getWidth(17);
                            this.hudBoxH = uiSprite.getHeight(17);
                            this.hudViewWidth = 120;
                            // Scrolling starts 6 pixels below the box top, and that value is also
                            // the upper limit when scrolling back.
                            this.hudScrollX = this.hudBoxY + 6;
                            Util.loadText(stringFilePath);
                            this.howToPlayText = Util.getString(39);
                            this.howToPlayHint = Util.getString(40);
                            Util.text = null;
                            // Measures the wrapped text at the box width minus 30, so scrolling
                            // can stop once the text's bottom reaches the box.
                            this.howToPlayTextHeight = smallFont.measureWrappedHeight(this.howToPlayText, this.hudBoxW - 30);
                            // The hint text is centred vertically in part 16's bounds.
                            this.hudTextY = uiSprite.getMinY(16) + (uiSprite.getHeight(16) >> 1);
                            this.hudTextX = 132;
                            this.hudIconX = this.hudBoxX + 20;
                            this.hudIconY = this.hudTextY;
                            this.hudArrowX = 120;
                            this.hudArrowTopY = this.hudBoxY - 8;
                            this.hudArrowBottomY = this.hudBoxY + this.hudBoxH + 8;
                            Util.loadText(stringFilePath);
                            this.howToPlayLabel = Util.getString(14);
                            Util.text = null;
                            if (loadStep == -1) {
                                loadStep++;
                            }
                        }
                        // Advances the hud sprite's animation each frame.
                        this.hudSprite.nextFrame(1);
                        if (isPressed(64)) {
                            this.howToPlayLabel = null;
                            this.hudSprite = null;
                            this.howToPlayText = null;
                            this.howToPlayHint = null;
                            loadStep = -1;
                            screenState = 3;
                            transitionPending = true;
                            break;
                        }
                        // Held keys scroll 12 pixels per frame. Mask 4 scrolls back toward the
                        // start value, and mask 8 moves only while the text still runs past the
                        // box bottom minus 12. Example: box top 60, height 180, text 300 tall:
                        // scrolling starts at 66 and stops at -78 after 12 steps, because -78 +
                        // 300 = 222 is not above 228.
                        if (isHeld(4)) {
                            if (this.hudScrollX < this.hudBoxY + 6) {
                                this.hudScrollX += 12;
                            }
                            break;
                        }
                        if (isHeld(8) && this.hudScrollX + this.howToPlayTextHeight > (this.hudBoxY + this.hudBoxH) - 12) {
                            this.hudScrollX -= 12;
                        }
                        break;
                    case 6:
                        // updateGuide returns false once the back key is pressed.
                        if (!updateGuide()) {
                            screenState = 3;
                        }
                        break;
                    case 7:
                        if (!updateOptions()) {
                            screenState = 3;
                        }
                        break;
                    case 8:
                        // loadAbout raises loadStep, so it runs once per visit.
                        if (loadStep == -1) {
                            loadAbout();
                        }
                        if (isPressed(64)) {
                            this.creditsTitle = null;
                            loadStep = -1;
                            this.aboutTitle = null;
                            this.aboutText = null;
                            this.versionText = null;
                            screenState = 3;
                            transitionPending = true;
                        }
                        break;
                    case 9:
                        // Asks the MIDlet to destroy itself; the call repeats each frame while the
                        // state stays 9.
                        KaliaGame.instance.destroyApp(true);
                        break;
                    case 10:
                        // When update returns false the game ends. The menu reloads from step 0
                        // because loadStep was reset when the menu was left, and the selection
                        // goes back to the first entry.
                        if (!this.gameScreen.update()) {
                            this.gameScreen = null;
                            menuIndex = 0;
                            screenState = 3;
                        }
                        break;
                    case 11:
                        if (!this.puzzleMenu.update()) {
                            this.puzzleMenu = null;
                            screenState = 3;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Ten seconds without input while playing
            if (lastPressTime != 0 && lastReleaseTime != 0 && lastReleaseTime - lastPressTime >= 10000 && screenState == 10) {
                GameScreen.pauseLevel();
            }
            // serviceRepaints makes paint finish before the frame is timed and the thread sleeps.
            repaint();
            serviceRepaints();
            long currentTime = System.currentTimeMillis();
            // Aims for one frame every 142 ms: a frame that took 50 ms sleeps 92 ms, and one that
            // took 200 ms still sleeps the 10 ms minimum.
            long sleepTime = 142 - (currentTime - lastFrameTime);
            if (sleepTime < 10) {
                sleepTime = 10;
            }
            try {
                // An interrupt is ignored; the loop keeps running until stopped is set.
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Any width other than 240 counts as the wrong orientation: the canvas acts as hidden, with
     * music stopped, and paint shows the rotation message until the width is 240 again.
     */
    public final void sizeChanged(int w, int h) {
        setFullScreenMode(true);
        if (w != 240) {
            this.wrongOrientation = true;
            hideNotify();
            return;
        }
        this.wrongOrientation = false;
        showNotify();
    }

    /**
     * The callbacks run on the event thread and only set or clear bits, which run() turns into
     * presses once per frame; a repeat sets a bit that is already set, so it adds no new press.
     */
    public final void keyPressed(int keyCode) {
        keys |= keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        keys |= keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keys &= ~keyToMask(keyCode);
    }

    /**
     * Maps key codes to the masks used throughout. Negative codes, the digits '2', '4', '5', '6',
     * '8' (codes 50 to 56) and some letters share masks 1, 2, 4, 8 and 16. Upper and lower case of
     * one letter give the same mask: 'T' (84) and 't' (116) both give 4. Masks 32 and 64 come only
     * from -6 and -7, and unknown codes give 0 and change nothing.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 64;
            case -6:
                return 32;
            case -5:
            case 53:
                return 16;
            case -4:
            case 54:
                return 2;
            case -3:
            case 52:
                return 1;
            case -2:
            case 56:
                return 8;
            case -1:
            case 50:
                return 4;
            case 35:
                return 8192;
            case 42:
                return 4096;
            case 48:
                return 2048;
            case 49:
                return 128;
            case 51:
                return 256;
            case 55:
                return 512;
            case 57:
                return 1024;
            case 66:
            case 98:
                return 8;
            case 70:
            case 102:
                return 1;
            case 71:
            case 103:
                return 16;
            case 72:
            case 104:
                return 2;
            case 74:
            case 106:
                return 8192;
            case 77:
            case 109:
                return 2048;
            case 78:
            case 110:
                return 1024;
            case 82:
            case 114:
                return 128;
            case 84:
            case 116:
                return 4;
            case 85:
            case 117:
                return 4096;
            case 86:
            case 118:
                return 512;
            case 89:
            case 121:
                return 256;
            default:
                return 0;
        }
    }

    /**
     * True only when every bit of key went down this frame, so a combined mask needs all its keys.
     * Every call also stamps one of the idle timestamps, so a query made only to test a key still
     * moves them.
     */
    public static boolean isPressed(int key) {
        if ((pressedKeys & key) == key) {
            lastPressTime = System.currentTimeMillis();
            return true;
        }
        lastReleaseTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Tests the live state instead of new presses, so it stays true for as long as the keys are
     * down.
     */
    public static boolean isHeld(int key) {
        if ((keys & key) == key) {
            lastPressTime = System.currentTimeMillis();
            return true;
        }
        lastReleaseTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Draws the rotation message and returns, draws nothing while hidden, otherwise draws the
     * shared menu backdrop for loaded sub-pages and then the current state's content.
     */
    public final void paint(Graphics g) {
        if (this.wrongOrientation) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.drawString("The game cannot be played in landscape mode.", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Please rotate the phone.", getWidth() >> 1, (getHeight() >> 1) + 20, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (this.hidden) {
            return;
        }
        // Shared backdrop for states 3, 5, 6, 7 and 8 once loaded: the background always, part 18
        // for every state but the main menu, and part 7 only for the main menu.
        if (loadStep != -1 && screenState != 0 && screenState != 1 && screenState != 2 && screenState != 9 && screenState != 10 && screenState != 11) {
            this.backgroundSprite.drawParts(g, 0, 0, 0);
            if (screenState != 3) {
                uiSprite.drawParts(g, 18, 0, 0);
            }
            if (!(screenState == 6 || screenState == 5 || screenState == 8 || screenState == 7)) {
                uiSprite.drawParts(g, 7, 0, 0);
            }
        }
        switch (screenState) {
            case 0:
                if (loadStep != -1) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 240, 320);
                    bigFont.selectPage(0);
                    for (int i = 0; i < this.menuItems.length; i++) {
                        if (i == menuIndex) {
                            // The highlight bar is 20 pixels tall and starts 4 pixels above the
                            // text; row i's text starts at y = 80 + 30i.
                            g.setColor(16575615);
                            g.fillRect(0, 80 + (i * 30) - 4, 240, 20);
                        }
                        bigFont.drawString(g, this.menuItems[i], 120, 80 + (i * 30), Graphics.HCENTER | Graphics.TOP);
                    }
                    Util.drawSoftKeys(g, "Select", "");
                }
                break;
            case 1:
                if (loadStep != -1) {
                    if (this.askingSound) {
                        Util.fillBackground(g);
                        bigFont.selectPage(1);
                        g.drawImage(this.soundIcon, 120, 120, Graphics.HCENTER | Graphics.BOTTOM);
                        g.setColor(16575615);
                        g.fillRect(0, 148, 240, 25);
                        bigFont.drawString(g, soundQuestion, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        Util.drawSoftKeys(g, leftLabel, rightLabel);
                        break;
                    }
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 240, 320);
                    // The first 32 frames draw black with logo part 0, and frames 32 to 64 draw
                    // white with part 1.
                    if (this.fadeTimer < 32) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 240, 320);
                        logoSprite.drawParts(g, 0, 120, 160);
                        break;
                    }
                    logoSprite.drawParts(g, 1, 120, 160);
                }
                break;
            case 2:
                if (loadStep != -1) {
                    this.backgroundSprite.drawParts(g, 0, 0, 0);
                    g.drawImage(this.splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    bigFont.selectPage(1);
                    // The prompt shows for 6 frames out of every 12.
                    if (frameCounter % 12 < 6) {
                        bigFont.drawString(g, this.promptText, 120, 315, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
                break;
            case 3:
                if (loadStep == -1) {
                    // Passes menuStep to the loading bar while the menu loads.
                    Util.drawLoadingBar(g, 100, 10, this.menuStep, bigFont);
                    break;
                }
                uiSprite.drawParts(g, 8, 0, 0);
                // After a direction key, that key's arrow (part 10 for mask 4, part 9 for mask 8)
                // is drawn on even frames only, so it blinks; otherwise both arrows are drawn
                // steadily.
                if (moved) {
                    if (dirPressed[0] == 1) {
                        if (frameCounter % 2 == 0) {
                            uiSprite.drawParts(g, 10, 0, 0);
                        }
                    } else {
                        uiSprite.drawParts(g, 10, 0, 0);
                    }
                    if (dirPressed[1] == 1) {
                        if (frameCounter % 2 == 0) {
                            uiSprite.drawParts(g, 9, 0, 0);
                        }
                    } else {
                        uiSprite.drawParts(g, 9, 0, 0);
                    }
                } else {
                    uiSprite.drawParts(g, 10, 0, 0);
                    uiSprite.drawParts(g, 9, 0, 0);
                }
                drawMenuList(g, menuLabels, menuIndex, 4);
                // Confirmation dialog: part 16's bounds are filled white, outlined by the part,
                // and the text is wrapped to its width.
                if (confirmStep == 1) {
                    g.setColor(255, 255, 255);
                    g.fillRect(uiSprite.getMinX(16), uiSprite.getMinY(16), uiSprite.getWidth(16), uiSprite.getHeight(16));
                    uiSprite.drawParts(g, 16, 0, 0);
                    smallFont.selectPage(1);
                    smallFont.drawWrapped(g, confirmText, 120, uiSprite.getMinY(16) + (uiSprite.getHeight(16) >> 1), Graphics.HCENTER | Graphics.VCENTER, uiSprite.getWidth(16));
                    Util.drawSoftKeys(g, leftLabel, rightLabel);
                }
                break;
            case 5:
                if (loadStep != -1) {
                    Util.drawCenteredText(g, headerFont, this.howToPlayLabel, uiSprite, 18, Graphics.HCENTER | Graphics.VCENTER);
                    Util.drawPanel(g, smallFont, this.howToPlayText, uiSprite, 17, this.hudViewWidth, this.hudScrollX, this.hudBoxX, this.hudBoxY, this.hudBoxW, this.hudBoxH, 17);
                    // An arrow appears only when more text lies beyond: the top one once the text
                    // is scrolled above the box top, the bottom one under the same condition that
                    // allows scrolling down.
                    if (this.hudScrollX < this.hudBoxY) {
                        uiSprite.drawParts(g, 26, this.hudArrowX, this.hudArrowTopY);
                    }
                    if (this.hudScrollX + this.howToPlayTextHeight > (this.hudBoxY + this.hudBoxH) - 12) {
                        uiSprite.drawParts(g, 23, this.hudArrowX, this.hudArrowBottomY);
                    }
                    g.setColor(255, 247, 191);
                    g.fillRect(uiSprite.getMinX(16), uiSprite.getMinY(16), uiSprite.getWidth(16), uiSprite.getHeight(16));
                    uiSprite.drawParts(g, 16, 0, 0);
                    smallFont.selectPage(0);
                    smallFont.drawWrapped(g, this.howToPlayHint, this.hudTextX, this.hudTextY, Graphics.HCENTER | Graphics.VCENTER, 160);
                    this.hudSprite.drawFrame(g, 1, this.hudIconX, this.hudIconY);
                    Util.drawSoftKeys(g, "", backLabel);
                }
                break;
            case 6:
                drawGuide(g);
                break;
            case 7:
                drawOptions(g);
                break;
            case 8:
                if (loadStep != -1) {
                    Util.drawCenteredText(g, headerFont, this.creditsTitle, uiSprite, 18, Graphics.HCENTER | Graphics.VCENTER);
                    // The heading, version and about text go through drawWrappedText's escape
                    // markers, with the version placed right before the about text.
                    drawWrappedText(g, "\\h" + this.aboutTitle + "\\n" + this.versionText + this.aboutText, 120, 55);
                }
                break;
            case 9:
                // Nothing is drawn while exiting.
                return;
            case 10:
                // GameScreen draws the whole frame itself, with no shared backdrop.
                this.gameScreen.render(g);
                break;
            case 11:
                this.puzzleMenu.paint(g);
                break;
            default:
                break;
        }
    }

    public static void vibrate(int ms) {
        KaliaGame.display.vibrate(ms);
    }

    /**
     * Drops the menu sprites, then stops and forgets all sound, before a screen that loads its
     * own.
     */
    private void unloadScreenAssets() {
        this.backgroundSprite = null;
        uiSprite = null;
        stopTrack();
        unloadSound();
    }

    /**
     * Draws the selected label to the right of slot 1, which holds the selected entry's icon, and
     * fills the slots with icons around it. More than 3 slots uses part 8's main menu layout,
     * otherwise part 11's options layout. Icons start one before the selection and wrap: with
     * seven icons, selection 0 and four slots, visibleIds is 6, 0, 1, 2.
     */
    private static void drawMenuList(Graphics g, String[] labels, int selected, int maxVisible) {
        int labelX;
        int labelY;
        if (maxVisible > 3) {
            labelX = uiSprite.getPartX(8, 1) + uiSprite.getFrameWidth(uiSprite.getPartFrame(8, 1)) + 10;
            labelY = uiSprite.getPartY(8, 1) + (uiSprite.getFrameHeight(uiSprite.getPartFrame(8, 1)) >> 1);
        } else {
            labelX = uiSprite.getPartX(11, 1) + uiSprite.getFrameWidth(uiSprite.getPartFrame(11, 1)) + 10;
            labelY = uiSprite.getPartY(11, 1) + (uiSprite.getFrameHeight(uiSprite.getPartFrame(11, 1)) >> 1);
        }
        int[] visibleIds = new int[maxVisible];
        int[] iconIds;
        if (hasContinue) {
            if (maxVisible > 3) {
                iconIds = new int[]{39, 0, 1, 2, 3, 4, 5, 6};
            } else {
                iconIds = new int[]{13, 14, 15, 36};
            }
        } else if (maxVisible > 3) {
            iconIds = new int[]{0, 1, 2, 3, 4, 5, 6};
        } else {
            iconIds = new int[]{13, 14, 15, 36};
        }
        bigFont.selectPage(0);
        bigFont.drawWrapped(g, labels[selected], labelX, labelY, Graphics.LEFT | Graphics.VCENTER, 120);
        // Icons around the selected entry, starting one before it
        for (int i = -1; i < maxVisible - 1; i++) {
            visibleIds[i + 1] = iconIds[(i + selected + iconIds.length) % iconIds.length];
        }
        for (int i = 0; i < visibleIds.length; i++) {
            if (visibleIds.length > 3) {
                uiSprite.drawParts(g, visibleIds[i], uiSprite.getPartX(8, i), uiSprite.getPartY(8, i));
            } else {
                uiSprite.drawParts(g, visibleIds[i], uiSprite.getPartX(11, i), uiSprite.getPartY(11, i));
            }
        }
    }

    /**
     * Loads the guide on its first call, then handles keys. Mask 64 releases its strings and
     * returns false so run() goes back to the menu; mask 2 turns to page 1 and mask 1 back to page
     * 0. Otherwise it returns true.
     */
    public static boolean updateGuide() {
        if (loadStep == -1) {
            guideSprite = new Sprite("/hud_sprite.png", "/hud.bin");
            guideSprite.load();
            guidePage = 0;
            Util.loadText(stringFilePath);
            guideTitle = Util.getString(96);
            enemiesLabel = Util.getString(78);
            itemsLabel = Util.getString(79);
            refillLabel = Util.getString(81);
            bubbleLabel = Util.getString(82);
            freezeLabel = Util.getString(83);
            stonesLabel = Util.getString(84);
            enemiesText = Util.getString(80);
            // Index 0 is page 0's heading, 1 is page 1's heading, and 2 to 5 are its item rows;
            // guideNotes has an entry only for page 0.
            guideLabels = new String[]{enemiesLabel, itemsLabel, refillLabel, bubbleLabel, freezeLabel, stonesLabel};
            guideNotes = new String[]{enemiesText};
            Util.text = null;
            // Rows start just below part 18 of the menu sprite.
            guideRowY = uiSprite.getMinY(18) + uiSprite.getHeight(18);
            if (loadStep == -1) {
                loadStep++;
            }
        }
        if (isPressed(64)) {
            guideSprite = null;
            guideTitle = null;
            enemiesText = null;
            enemiesLabel = null;
            guideLabels = null;
            guideNotes = null;
            loadStep = -1;
            transitionPending = true;
            return false;
        }
        if (isPressed(2) && guidePage < 1) {
            guidePage++;
        }
        if (isPressed(1) && guidePage == 1) {
            guidePage--;
        }
        return true;
    }

    public static void drawGuide(Graphics g) {
        if (loadStep != -1) {
            Util.drawCenteredText(g, headerFont, guideTitle, uiSprite, 12, Graphics.HCENTER | Graphics.VCENTER);
            int guideTitleY = (uiSprite.getMinY(18) + uiSprite.getHeight(18)) + (uiSprite.getHeight(24) >> 1);
            int guidePanelX = uiSprite.getMinX(31);
            int guidePanelY = uiSprite.getMinY(31);
            int guidePanelW = uiSprite.getWidth(31);
            int guidePanelH = uiSprite.getHeight(31);
            int itemSpacing = uiSprite.getHeight(25) + guideSprite.getHeight(0);
            bigFont.selectPage(0);
            if (guidePage == 0) {
                // Headings are centred on x = 240 minus half of part 12's width.
                bigFont.drawString(g, guideLabels[guidePage], 240 - (uiSprite.getWidth(12) >> 1), guideTitleY, Graphics.HCENTER | Graphics.VCENTER);
                uiSprite.drawParts(g, 25, 210, guideRowY);
                uiSprite.drawParts(g, 29, 0, 0);
                g.setColor(255, 255, 255);
                g.fillRect(guidePanelX, guidePanelY, guidePanelW, guidePanelH);
                uiSprite.drawParts(g, 31, 0, 0);
                smallFont.selectPage(0);
                smallFont.drawWrapped(g, guideNotes[guidePage], (240 - (uiSprite.getWidth(12) >> 1)) + 17, guidePanelY + (guidePanelH >> 1), Graphics.HCENTER | Graphics.VCENTER, guidePanelW >> 1);
            } else {
                bigFont.drawString(g, guideLabels[guidePage], 240 - (uiSprite.getWidth(12) >> 1), guideTitleY, Graphics.HCENTER | Graphics.VCENTER);
                uiSprite.drawParts(g, 24, 60, guideRowY);
                // Row k sits at guideRowY + itemSpacing * (k - 1), with its own hud frame (0, 1, 3
                // or 4) at x 85 and its text at x 106.
                for (int itemIndex = 2; itemIndex <= 5; itemIndex++) {
                    if (itemIndex == 2) {
                        guideSprite.drawFrame(g, 0, 85, guideRowY + itemSpacing);
                    } else if (itemIndex == 3) {
                        guideSprite.drawFrame(g, 1, 85, guideRowY + (itemSpacing << 1));
                    } else if (itemIndex == 4) {
                        guideSprite.drawFrame(g, 3, 85, guideRowY + (itemSpacing * 3));
                    } else {
                        guideSprite.drawFrame(g, 4, 85, guideRowY + (itemSpacing << 2));
                    }
                    bigFont.drawString(g, guideLabels[itemIndex], 106, guideRowY + (itemSpacing * (itemIndex - 1)), Graphics.LEFT | Graphics.VCENTER);
                }
            }
            uiSprite.drawParts(g, 7, 0, 0);
            Util.drawSoftKeys(g, "", backLabel);
        }
    }

    /**
     * Lets other code supply the sprite that the static menu helpers draw with.
     */
    public static void setUiSprite(Sprite sprite) {
        uiSprite = sprite;
    }

    /**
     * Drops the shared sprite; the static menu helpers need it set again before drawing.
     */
    public static void clearUiSprite() {
        uiSprite = null;
    }

    /**
     * Loads labels on its first call, then handles one key per frame. Labels are identified by
     * reference, so a toggle replaces both the tracking field and the array entry. Each toggle is
     * saved with 0 for on and 1 for off: slot 2 music, 3 vibration, 4 story. Returns false only
     * when mask 64 is pressed with no dialog open.
     */
    public static boolean updateOptions() {
        if (loadStep == -1) {
            selectedOption = 0;
            Util.loadText(stringFilePath);
            optionsTitle = Util.getString(15);
            confirmText = Util.getString(97);
            musicOnLabel = Util.getString(43);
            musicOffLabel = Util.getString(44);
            if (musicEnabled) {
                musicLabel = musicOnLabel;
            } else {
                musicLabel = musicOffLabel;
            }
            vibrationOnLabel = Util.getString(41);
            vibrationOffLabel = Util.getString(42);
            if (vibrationEnabled) {
                vibrationLabel = vibrationOnLabel;
            } else {
                vibrationLabel = vibrationOffLabel;
            }
            storyOnLabel = Util.getString(45);
            storyOffLabel = Util.getString(46);
            if (storyEnabled) {
                storyLabel = storyOnLabel;
            } else {
                storyLabel = storyOffLabel;
            }
            backOption = Util.getString(86);
            Util.text = null;
            optionLabels = new String[]{musicLabel, vibrationLabel, storyLabel, backOption};
            loadStep++;
        }
        // Mask 32 acts only on the dialog: it writes 0 to slot 1 and closes the dialog.
        if (isPressed(32)) {
            if (confirmStep == 1) {
                saveStore.open();
                saveStore.load();
                SaveData.setLevel((byte) 1, (byte) 0);
                saveStore.save();
                saveStore.close();
                confirmStep = 0;
            }
        } else if (isPressed(64)) {
            if (confirmStep != 1) {
                loadStep = -1;
                transitionPending = true;
                confirmText = null;
                optionsTitle = null;
                return false;
            }
            confirmStep = 0;
        } else if (confirmStep == 0 && isPressed(4)) {
            moved = true;
            dirPressed[0] = 1;
            // Adding the length before subtracting keeps the index non-negative: with four
            // options, 0 becomes 3.
            selectedOption = (selectedOption + optionLabels.length) - 1;
            selectedOption %= optionLabels.length;
        } else if (confirmStep == 0 && isPressed(8)) {
            moved = true;
            dirPressed[1] = 1;
            selectedOption++;
            selectedOption %= optionLabels.length;
        } else if (isPressed(16)) {
            saveStore.open();
            saveStore.load();
            if (optionLabels[selectedOption] == musicLabel) {
                if (!musicEnabled) {
                    musicEnabled = true;
                    musicLabel = musicOnLabel;
                    // Turning music on plays index 1 of the current list once.
                    playTrack(1, 1);
                    SaveData.setLevel((byte) 2, (byte) 0);
                } else {
                    musicEnabled = false;
                    musicLabel = musicOffLabel;
                    stopTrack();
                    SaveData.setLevel((byte) 2, (byte) 1);
                }
                optionLabels[selectedOption] = musicLabel;
            } else if (optionLabels[selectedOption] == vibrationLabel) {
                if (!vibrationEnabled) {
                    vibrationEnabled = true;
                    vibrationLabel = vibrationOnLabel;
                    // A 100 ms pulse when vibration is turned on.
                    vibrate(100);
                    SaveData.setLevel((byte) 3, (byte) 0);
                } else {
                    vibrationEnabled = false;
                    vibrationLabel = vibrationOffLabel;
                    SaveData.setLevel((byte) 3, (byte) 1);
                }
                optionLabels[selectedOption] = vibrationLabel;
            } else if (optionLabels[selectedOption] == storyLabel) {
                if (!storyEnabled) {
                    storyEnabled = true;
                    storyLabel = storyOnLabel;
                    SaveData.setLevel((byte) 4, (byte) 0);
                } else {
                    storyEnabled = false;
                    storyLabel = storyOffLabel;
                    SaveData.setLevel((byte) 4, (byte) 1);
                }
                optionLabels[selectedOption] = storyLabel;
            } else if (optionLabels[selectedOption] == backOption) {
                confirmStep++;
            }
            saveStore.save();
            saveStore.close();
        }
        // Same arrow blink timing as the main menu: frameCounter counts while moved is set, and
        // past 10 it resets and clears both flags.
        if (frameCounter <= 10) {
            if (moved) {
                frameCounter++;
            }
            return true;
        }
        frameCounter = 0;
        if (dirPressed[0] == 1) {
            dirPressed[0] = 0;
        }
        if (dirPressed[1] != 1) {
            return true;
        }
        dirPressed[1] = 0;
        return true;
    }

    /**
     * Follows the main menu's drawing with the options parts: 37 for mask 4's arrow and 38 for
     * mask 8's, three visible icons, the title in part 12, and either the dialog or a back soft
     * key.
     */
    public static void drawOptions(Graphics g) {
        if (loadStep != -1) {
            uiSprite.drawParts(g, 11, 0, 0);
            if (moved) {
                if (dirPressed[0] == 1) {
                    if (frameCounter % 2 == 0) {
                        uiSprite.drawParts(g, 37, 0, 0);
                    }
                } else {
                    uiSprite.drawParts(g, 37, 0, 0);
                }
                if (dirPressed[1] == 1) {
                    if (frameCounter % 2 == 0) {
                        uiSprite.drawParts(g, 38, 0, 0);
                    }
                } else {
                    uiSprite.drawParts(g, 38, 0, 0);
                }
            } else {
                uiSprite.drawParts(g, 37, 0, 0);
                uiSprite.drawParts(g, 38, 0, 0);
            }
            drawMenuList(g, optionLabels, selectedOption, 3);
            Util.drawCenteredText(g, headerFont, optionsTitle, uiSprite, 12, Graphics.HCENTER | Graphics.VCENTER);
            uiSprite.drawParts(g, 7, 0, 0);
            if (confirmStep == 1) {
                g.setColor(255, 255, 255);
                g.fillRect(uiSprite.getMinX(16), uiSprite.getMinY(16), uiSprite.getWidth(16), uiSprite.getHeight(16));
                uiSprite.drawParts(g, 16, 0, 0);
                smallFont.selectPage(1);
                smallFont.drawWrapped(g, confirmText, 120, uiSprite.getMinY(16) + (uiSprite.getHeight(16) >> 1), Graphics.HCENTER | Graphics.VCENTER, uiSprite.getWidth(16));
                Util.drawSoftKeys(g, leftLabel, rightLabel);
            } else {
                Util.drawSoftKeys(g, "", backLabel);
            }
        }
    }

    /**
     * Reads the about strings and the MIDlet-Version property, showing "100" if reading the
     * property throws; raising loadStep makes it run once per visit.
     */
    private void loadAbout() {
        Util.loadText(stringFilePath);
        this.creditsTitle = Util.getString(16);
        this.aboutTitle = Util.getString(0);
        this.aboutText = Util.getString(27);
        Util.text = null;
        try {
            this.versionText = KaliaGame.instance.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            this.versionText = "100";
        }
        loadStep++;
    }

    // Draws text where "\n" starts a new line and "\h" marks a heading
    private void drawWrappedText(Graphics g, String text, int width, int y) {
        Util.drawSoftKeys(g, "", backLabel);
        // Scans character by character. A backslash starts an escape and adds one to both
        // counters, and the next character decides it: 'n' brings newlineCount to 2 and moves y
        // down by the line height plus 3, while 'h' brings headerCount to 2 and is skipped. The
        // run of characters up to the next backslash is drawn centred at x 120 on the current y.
        int newlineCount = 0;
        int headerCount = 0;
        for (int i = 0; i < text.length(); i++) {
            smallFont.selectPage(0);
            String line = "";
            if (text.charAt(i) == '\\') {
                newlineCount++;
                headerCount++;
            } else {
                if (text.charAt(i) == 'n') {
                    newlineCount++;
                }
                if (text.charAt(i) == 'h') {
                    headerCount++;
                }
                if (newlineCount == 2) {
                    newlineCount = 0;
                    headerCount = 0;
                    y += 3 + smallFont.getLineHeight();
                } else {
                    if (headerCount == 2) {
                        newlineCount = 0;
                        headerCount = 0;
                        smallFont.selectPage(0);
                        i++;
                    }
                    while (i < text.length() && text.charAt(i) != '\\') {
                        line = line + text.charAt(i);
                        i++;
                    }
                    smallFont.drawString(g, line, 120, y, Graphics.HCENTER | Graphics.TOP);
                    // Steps back one so the loop's i++ lands on the backslash that ended the run.
                    // Example: for "\hA\nB", the '\' and 'h' mark a heading and "A" is drawn at y;
                    // then '\' and 'n' move y down and "B" is drawn below.
                    i--;
                }
            }
        }
    }

    /**
     * The same exit as state 9, callable from other classes.
     */
    public static void quitGame() {
        KaliaGame.instance.destroyApp(true);
    }

    /**
     * Only clears references and flags and does not stop bgmPlayer, which is why hideNotify and
     * unloadScreenAssets call stopTrack first. currentTracks is null afterwards, so a list must be
     * loaded again before playTrack(int, int) is used with music on.
     */
    public static void unloadSound() {
        System.out.println("unLoadSound");
        currentTracks = null;
        sfxPlayers = null;
        bgmPlayer = null;
        currentTrack = -1;
        currentLoop = 0;
        introTracksLoaded = false;
        gameTracksLoaded = false;
    }

    /**
     * Loads a track list once: true selects gameTracks and false selects introTracks, and a call
     * for a list already loaded returns at once. A player is created for each resource found; a
     * missing resource leaves a null entry, and a failure on one entry stops the current track and
     * moves on to the next.
     */
    public static void playTrack(boolean inGame) {
        if (inGame && !gameTracksLoaded) {
            currentTracks = gameTracks;
            gameTracksLoaded = true;
        } else if (inGame || introTracksLoaded) {
            return;
        } else {
            currentTracks = introTracks;
            introTracksLoaded = true;
        }
        sfxPlayers = new Player[currentTracks.length];
        for (int i = 0; i < sfxPlayers.length; i++) {
            try {
                InputStream is = "".getClass().getResourceAsStream("/" + currentTracks[i]);
                if (is != null) {
                    System.out.println("Coming in PlaySound 1");
                    sfxPlayers[i] = Manager.createPlayer(is, getContentType(currentTracks[i]));
                }
                System.out.println("Coming in PlaySound End ID:" + currentTrack);
            } catch (Exception e) {
                stopTrack();
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the media content type from the file extension; an unknown extension prints a message
     * and returns null.
     */
    private static String getContentType(String fileName) {
        String type = null;
        if (fileName.endsWith("wav")) {
            type = "audio/x-wav";
        } else if (fileName.endsWith("jts")) {
            type = "audio/x-tone-seq";
        } else if (fileName.endsWith("mid")) {
            type = "audio/midi";
        } else if (fileName.endsWith("amr")) {
            type = "audio/amr";
        } else if (fileName.endsWith("qcp")) {
            type = "audio/vnd.qcelp";
        } else {
            System.out.println("Cannot guess content type from URL: " + fileName);
        }
        return type;
    }

    /**
     * Replaces the playing track with entry id of currentTracks; setLoopCount takes the total
     * number of plays, so 1 plays it once. Does nothing when music is off or id is out of range,
     * including the -1 a missing saved track gives. Success clears the saved resume point, so
     * showNotify does not replay it.
     */
    public static void playTrack(int id, int loopCount) {
        if (musicEnabled && id >= 0 && id < currentTracks.length) {
            stopTrack();
            try {
                InputStream is = "".getClass().getResourceAsStream("/" + currentTracks[id]);
                if (is == null) {
                    return;
                }
                bgmPlayer = Manager.createPlayer(is, getContentType(currentTracks[id]));
                if (bgmPlayer == null) {
                    System.out.println("Player Null");
                    return;
                }
                // Realize, a 200 ms pause, then prefetch and start; any failure stops the track
                // and prints the stack trace.
                bgmPlayer.realize();
                Thread.sleep(200);
                bgmPlayer.prefetch();
                bgmPlayer.setLoopCount(loopCount);
                bgmPlayer.start();
                currentTrack = id;
                currentLoop = loopCount;
                lastTrack = -1;
                lastLoop = 0;
            } catch (Exception e) {
                stopTrack();
                e.printStackTrace();
            }
        }
    }

    /**
     * With no player or a closed one, only the reference is cleared and the earlier resume point
     * stays. Otherwise the player is stopped, released and closed, and the current track becomes
     * the resume point. If stopping throws, the reference is dropped and nothing is saved.
     */
    public static void stopTrack() {
        if (bgmPlayer == null || bgmPlayer.getState() == Player.CLOSED) {
            bgmPlayer = null;
            return;
        }
        try {
            bgmPlayer.stop();
            bgmPlayer.deallocate();
            bgmPlayer.close();
            bgmPlayer = null;
            // Remember the track so it can be resumed
            lastTrack = currentTrack;
            lastLoop = currentLoop;
            currentTrack = -1;
            currentLoop = 0;
        } catch (Exception e) {
            bgmPlayer = null;
        }
    }
}
