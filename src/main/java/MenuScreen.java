/*
 * Runs a one-entry menu that leads into the picture puzzle, drawing a framed description box and
 * soft-key labels. On the first state 0 tick update loads strings, the saved level under key 1 and
 * the two sprites, then reads keys. Selecting the entry builds a PuzzleScreen at that level and
 * switches to state 1, where update and paint are handed to the puzzle until its update returns
 * false. reset drops the loaded resources and sets _initStage back to -1, so returning to state 0
 * reloads them, including any level the puzzle has just saved.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    private int state = -1;
    private int _initStage = -1;
    private String selectLabel;
    private String backLabel;
    private Sprite background;
    private Sprite menu;
    private static String[] options;
    private static String description;
    private String playPuzzleLabel;
    private int selectedIndex;
    private PuzzleScreen puzzleScreen;
    private byte level;
    private SaveData saveData;

    static {
        Font.getDefaultFont();
    }

    public MenuScreen() {
        // Only the soft-key labels are read before Util.text is cleared.
        Util.loadText(GameCanvas.stringFilePath);
        selectLabel = Util.getString(18);
        backLabel = Util.getString(19);
        Util.text = null;
        state = 0;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                if (GameCanvas.transitionPending) {
                    // Nothing is drawn until update has loaded the sprites and strings.
                    if (_initStage != -1) {
                        background.drawParts(g, 0, 0, 0);
                        menu.drawParts(g, 18, 0, 0);
                        Util.drawCenteredText(g,
                                GameCanvas.headerFont,
                                playPuzzleLabel,
                                menu, 18,
                                Graphics.VCENTER | Graphics.HCENTER);
                        g.setColor(255, 255, 255);
                        g.fillRect(20, 80, 200, 100);
                        g.setColor(0, 0, 0);
                        g.drawRect(20, 80, 200, 100);
                        GameCanvas.smallFont.selectPage(0);
                        GameCanvas.smallFont.drawWrapped(g, description, 120, 130, Graphics.VCENTER | Graphics.HCENTER, 190);
                        Util.drawSoftKeys(g, selectLabel, backLabel);

                    }
                }
                break;

            case 1:
                puzzleScreen.paint(g);
                break;
            default:
                break;
        }
    }

    public final boolean update() {
        switch (state) {
            case 0:
                if (_initStage == -1) {
                    selectedIndex = 0;
                    Util.loadText(GameCanvas.stringFilePath);
                    playPuzzleLabel = Util.getString(36);
                    description = Util.getString(85);
                    options = new String[]{playPuzzleLabel};
                    Util.text = null;
                    saveData = new SaveData();
                    saveData.open();
                    saveData.load();
                    level = SaveData.getLevel((byte) 1);
                    saveData.close();
                    background = new Sprite("/ingamebg.png", "/bg.bin");
                    background.load();
                    menu = new Sprite("/menu.png", "/menu.bin");
                    menu.load();
                    _initStage++;
                }
                // Key 64 leaves the menu: resources are released and returning false tells the
                // caller this screen is done.
                if (GameCanvas.isPressed(64)) {
                    reset();
                    return false;
                }
                // While key 1 or 2 is pressed no other key is handled. Keys 8 and 4 step the
                // selection forward and back with wrap-around; with one option it stays at 0.
                if (!GameCanvas.isPressed(1) && !GameCanvas.isPressed(2)) {
                    if (GameCanvas.isPressed(8)) {
                        if (selectedIndex >= options.length - 1) {
                            selectedIndex = 0;
                        } else {
                            selectedIndex++;
                        }
                    } else if (GameCanvas.isPressed(4)) {
                        if (selectedIndex <= 0) {
                            selectedIndex = options.length - 1;
                        } else {
                            selectedIndex--;
                        }
                    } else if (GameCanvas.isPressed(32)
                            || GameCanvas.isPressed(16)) {
                        // Reference comparison works because options holds the same String object
                        // as playPuzzleLabel.
                        if (options[selectedIndex] == playPuzzleLabel) {
                            puzzleScreen = new PuzzleScreen(level);
                            state = 1;
                            GameCanvas.transitionPending = true;
                        }
                        // Once the puzzle takes over, the menu's sprites and save data are
                        // released; the PuzzleScreen itself is kept.
                        if (state != 0) {
                            reset();
                        }
                    }
                }
                GameCanvas.transitionPending = true;
                return true;

            case 1:
                // When the puzzle finishes, state 0 sees _initStage at -1 and reloads everything.
                if (!puzzleScreen.update()) {
                    puzzleScreen = null;
                    state = 0;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void reset() {
        saveData = null;
        playPuzzleLabel = null;
        menu = null;
        background = null;
        options = null;
        _initStage = -1;
        GameCanvas.transitionPending = true;
    }
}
