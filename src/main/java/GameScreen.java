/*
 * Runs the screens around the game as a state machine on the static state: 0 shows the how-to-play
 * panel, 1 the level selection, 2 the story dialog, and 3 hands update and render to a
 * GameScreen2. Each screen loads its sheets and strings on its first update while initStep is -1,
 * then raises initStep; the clear helpers null those assets and set initStep back to -1, so
 * whichever screen comes next reloads its own. update sets GameCanvas.transitionPending every
 * frame, and render draws level selection and story only while that flag is set, clearing it
 * afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

	/**
	 * Current screen specifier.
	 */
	private static int state = -1;

	// 0 - main menu
	// 1 - level selection
	// 2 - story
	// 3 - in-game

	/**
	 * Loading step of the current screen, -1 while it still has to be loaded.
	 */
	private static int initStep = -1;

	/**
	 * Static so that pauseLevel can reach it; it is only set on entering state 3 and is nulled
	 * when the game is left.
	 */
	private static GameScreen2 levelScreen;
	
	private SaveData saveData = new SaveData();
	
	// graphical data
	private Sprite backgroundSheet;
	private Sprite menuSheet;

	// level data
	private int[] levelData;
	/**
	 * Decides what select does on state 0 (play selectedLevel or open the level selection) and
	 * where back leads from the story (state 0 or 1); unloadMenu sets it to false.
	 */
	private boolean hasNextLevel;
	private boolean singleMode;
	/**
	 * Highest unlocked level index read from the save; higher levels are drawn grey and cannot be
	 * chosen.
	 */
	private int maxLevel;
	private int frameCount = 0;
	private int panelWidth;
	/**
	 * Holds the top edge of the scrolling how-to-play text inside panel 17; it starts at buttonY +
	 * 6 and moves in steps of 12.
	 */
	private int cursorX;
	private int textX;
	private int textY;
	private int textHeight;
	private int buttonX;
	private int buttonY;
	private int buttonWidth;
	private int buttonHeight;
 	private int arrowX;
	private int leftArrowY;
	private int rightArrowY;
	private int hudTextX;
	private int hudTextY;
	private String howToPlayText;
	private String howToPlayHint; 
	private Sprite hudSheet;
	private String selectedLevelText;
	private int levelCount;
	private int cursor;
	private int selectedLevel;
	private boolean moving;
	/**
	 * Index 0 belongs to key 4 and index 1 to key 8; a flag of 1 makes that arrow blink until the
	 * reset in update clears it.
	 */
	private byte arrowPressed[] = new byte[2];

	// misc data
	private String backLabel;
	private String nextLabel;
	private String dialogText;
	private String dialogSpeaker;
	private String speakerLeft;
	private String speakerRight;
	private String howToPlayLabel;
	private String promptText;
	private int currentLine;
	private int speakersLine;
	private int speakerIndex;

	private Sprite dialogSheet;
	/**
	 * Indexed by selectedLevel, so that value must stay below 15: a level's story runs from
	 * firstLineIds[level] up to, but not including, speakersLineIds[level], the line that holds
	 * the two speaker codes separated by a space.
	 */
	private int[] firstLineIds = { 47, 50, 52, 54, 56, 58, 60, 62, 64, 66, 68, 70, 72, 74, 76 };
	private int[] speakersLineIds = { 49, 51, 53, 55, 57, 59, 61, 63, 65, 67, 69, 71, 73, 75, 77 };
	/**
	 * Maps the speaker codes KA, CH, DO and VA to dialog sheet parts 0 to 3.
	 */
	private int[] speakerIds = { 0, 1, 2, 3 };


	public GameScreen(boolean single) {
		singleMode = single;
		loadMenuSheets();

		// read the saved progress
		saveData.open();
		// The save has to be opened and loaded before SaveData.getLevel reads it.
		saveData.load();

		// single mode starts at the level selection
		if (!singleMode) {
			cursor = selectedLevel = SaveData.getLevel((byte) 0);
			hasNextLevel = true;
			state = 0;
		} else {
			cursor = selectedLevel = SaveData.getLevel((byte) 0);
			hasNextLevel = false;
			state = 1;
		}
		
		saveData.close();
	}

	private void loadMenuSheets() {
		// frequently used menu components
		backgroundSheet = new Sprite("/ingamebg.png", "/bg.bin");
		backgroundSheet.load(); 
		menuSheet = new Sprite("/menu.png", "/menu.bin");
		menuSheet.load();

		// load text data
		Util.loadText(GameCanvas.stringFilePath);
		backLabel = Util.getString(19);
		Util.getString(35);
		nextLabel = Util.getString(25);
		// The string table is dropped after reading; every later screen calls Util.loadText again
		// before Util.getString.
		Util.text = null;
	}

	/**
	 * Also runs before a level starts; loadMenuSheets restores the sheets and labels when the
	 * level returns to the selection.
	 */
	private void unloadMenu() {
		hasNextLevel = false;
		backgroundSheet = null;
		menuSheet = null;
		backLabel = null;
		nextLabel = null;
	}

	/**
	 * Only forwards while in-game, the one state in which levelScreen is set.
	 */
	public static void pauseLevel() {
		if (state == 3) {
			levelScreen.pause();
		}
	}

	/**
	 * Returns false when the caller should leave these screens: back on state 0, back on level
	 * selection in single mode, or quitting a level.
	 */
	public final boolean update() {
		switch (state) {
		case 0: // main menu level info
			// The loading frame returns early, so input is only handled from the next frame on.
			if (initStep == -1) {
				// load more graphics
				hudSheet = new Sprite("/hud_sprite.png", "/hud.bin");
				hudSheet.load();

				// get panel data
				buttonX = menuSheet.getMinX(17);
				buttonY = menuSheet.getMinY(17);
				buttonWidth = menuSheet.getWidth(17);
				buttonHeight = menuSheet.getHeight(17);
				panelWidth = 120;
				cursorX = buttonY + 6;

				Util.loadText(GameCanvas.stringFilePath);
				howToPlayText = Util.getString(39);
				howToPlayLabel = Util.getString(14);
				howToPlayHint = Util.getString(40);
				promptText = Util.getString(3);
				Util.text = null;

				// position description text
				textHeight = GameCanvas.smallFont.measureWrappedHeight(howToPlayText, buttonWidth - 30);
				textY = menuSheet.getMinY(16) + (menuSheet.getHeight(16) >> 1);
				textX = 132;
				hudTextX = buttonX + 20;
				hudTextY = textY;
				arrowX = 120;
				leftArrowY = buttonY - 8;
				rightArrowY = buttonY + buttonHeight + 8;
				initStep++;
				return true;
			}

			// animate helper arrow
			hudSheet.nextFrame(1);

			if (GameCanvas.isPressed(64)) {
				clearLevelState();
				unloadMenu();
				return false;
			} else if (GameCanvas.isPressed(32)) {
				// this key does nothing here
			} else if (GameCanvas.isHeld(4)) {
				// Example with buttonY 100, buttonHeight 80 and textHeight 150: key 8 scrolls
				// while cursorX + 150 > 168, going 106, 94 and so on down to 10, and key 4 climbs
				// back only until cursorX reaches 106.
				if (cursorX < buttonY + 6)
					cursorX += 12;
			} else if (GameCanvas.isHeld(8)) {
				if (cursorX + textHeight > buttonY + buttonHeight - 12)
					cursorX -= 12;
			} else if (GameCanvas.isPressed(16)) {
				clearLevelState();
				if (hasNextLevel) {
					// loadLevel returns false on success, so only a level that parsed opens the
					// story or the game; on failure the screen stays in state 0 with initStep -1
					// and reloads its assets next frame.
					boolean passed = loadLevel(selectedLevel); // load level from file
					if (!passed) {
						clearLevelSelection();
						if (GameCanvas.storyEnabled)
							state = 2;
						else {
							unloadMenu();
							levelScreen = new GameScreen2(selectedLevel, levelCount, levelData);
							state = 3;
						}
					}
				} else {
					state = 1;
				}
			}
			// Drives the prompt blink in render: shown while frameCount % 12 < 6, that is 6 frames
			// on and 6 off.
			frameCount++;
			GameCanvas.transitionPending = true;
			return true;

		case 1: // level selection
			if (initStep == -1) {
				// restore progress for replay
				saveData.open();
				saveData.load();
				maxLevel = SaveData.getLevel((byte) 0);
				saveData.close();
			
				Util.loadText(GameCanvas.stringFilePath);
				// String 33 must parse as an integer, or Integer.parseInt throws here.
				levelCount = Integer.parseInt(Util.getString(33));
				selectedLevelText = Util.getString(34);
				Util.text = null;
				if (initStep == -1)
					initStep++;
			}

			if (GameCanvas.isPressed(64)) {
				clearLevelSelection();
				if (singleMode) {
					unloadMenu();					
					return false;
				} else
					state = 0; // back to main menu panel
			} else if (GameCanvas.isPressed(4)) {
				moving = true;
				arrowPressed[0] = 1;
				// Wraps at both ends: key 4 on level 0 goes to levelCount - 1, and key 8 on the
				// last level goes to 0.
				if (cursor <= 0) {
					cursor = levelCount - 1;
				} else {
					cursor--;
				}
			} else if (GameCanvas.isPressed(8)) {
				moving = true;
				arrowPressed[1] = 1;
				if (cursor >= levelCount - 1) {
					cursor = 0;
				} else {
					cursor++;
				}
			} else if (GameCanvas.isPressed(32)
					|| GameCanvas.isPressed(16)) {
				
				// only unlocked levels can be chosen
				if (cursor <= maxLevel) {
					selectedLevel = cursor;
					boolean passed = loadLevel(selectedLevel);
					if (!passed) {
						clearLevelSelection();
						if (GameCanvas.storyEnabled)
							state = 2;
						else {
							unloadMenu();
							levelScreen = new GameScreen2(selectedLevel, levelCount, levelData);
							state = 3;
						}
					}
				}
			}

			// reset arrows
			if (frameCount > 10) {
				frameCount = 0;
				if (arrowPressed[0] == 1)
					arrowPressed[0] = 0;
				if (arrowPressed[1] == 1)
					arrowPressed[1] = 0;
			} else {
				if (moving)
					frameCount++;
			}
			GameCanvas.transitionPending = true;
			return true;

		case 2: // story
            if (initStep == -1) {	
				dialogSheet = new Sprite("/dialog.png", "/dialog.bin");
				dialogSheet.load();
				// Util.text stays loaded in this state, because loadDialog reads a further line on
				// each press of key 16.
				Util.loadText(GameCanvas.stringFilePath);
				currentLine = firstLineIds[selectedLevel];
				speakersLine = speakersLineIds[selectedLevel];

				String speakers = Util.getString(speakersLine);
				// The speakers line must contain a space; the text before it is the left code and
				// the text after it the right code.
				speakerLeft = speakers.substring(0, speakers.indexOf(" "));
				speakerRight = speakers.substring(speakers.indexOf(" ") + 1, speakers.length());

				promptText = Util.getString(3);
				loadDialog();
				if (initStep == -1)
					initStep++;
			}

			if (GameCanvas.isPressed(64)) {
				clearDialog();
				if (hasNextLevel)
					state = 0;
				else
					state = 1;
			} else if (GameCanvas.isPressed(32)) {
				// Key 32 skips the rest of the story and starts the level at once.
				clearDialog();
				unloadMenu();
				levelScreen = new GameScreen2(selectedLevel, levelCount, levelData);
				state = 3;
			} else if (GameCanvas.isPressed(16)) {
				currentLine++;
				if (currentLine != speakersLine) {
					loadDialog();
				} else {
					// last line reached, start the level
					clearDialog();
					unloadMenu();
					levelScreen = new GameScreen2(selectedLevel, levelCount, levelData);
					state = 3;
				}
			}

			// GameScreen2 has already received levelData by now; on back, the next selection loads
			// it again.
			if (state != 2)
				levelData = null;
			GameCanvas.transitionPending = true;
			return true;
		case 3: // in-game
			// A false result ends the level: levelDone means it was finished, so the menu sheets
			// dropped by unloadMenu are reloaded and the selection opens on
			// GameScreen2.levelIndex; otherwise the game is left.
			if (!levelScreen.update()) {	
				if (GameScreen2.levelDone) {		
					GameScreen2.levelDone = false;

					// level finished, back to level selection
					loadMenuSheets();
					state = 1;
					cursor = GameScreen2.levelIndex;
				} else {
					// leave the game
					state = -1;
					levelScreen = null;
					return false;
				}
			}
			break;
		}
		return true;
	}

	public final void render(Graphics g) {
		Util.fillBackground(g);

		// The story uses background part 1 and every other menu screen uses part 0; header part 18
		// belongs to state 0, and frame part 7 to the screens other than 0 and 2.
		if (state != 3) {
			if (state == 2) {
				backgroundSheet.drawParts(g, 1, 0, 0);
			} else {
				backgroundSheet.drawParts(g, 0, 0, 0);
			}

			if (state == 0)
				menuSheet.drawParts(g, 18, 0, 0);

			if (state != 2 && state != 0)
				menuSheet.drawParts(g, 7, 0, 0);
		}

		switch (state) {
		case 0: // main menu level info
			if (initStep == -1)
				return;

			Util.drawCenteredText(g, GameCanvas.headerFont, howToPlayLabel, menuSheet, 18, Graphics.HCENTER | Graphics.VCENTER);

			Util.drawPanel(g, GameCanvas.smallFont, howToPlayText, menuSheet, 17, panelWidth, cursorX, buttonX, buttonY,
					buttonWidth, buttonHeight, 17);

			// Uses the same tests as the scroll keys, so each arrow shows exactly while scrolling
			// that way is still possible.
			if (cursorX < buttonY)
				menuSheet.drawParts(g, 26, arrowX, leftArrowY);

			if (cursorX + textHeight > buttonY + buttonHeight - 12)
				menuSheet.drawParts(g, 23, arrowX, rightArrowY);
			
			// Fills the hint box area before its frame and text are drawn over it.
			g.setColor(255, 247, 191);
			g.fillRect(menuSheet.getMinX(16), menuSheet.getMinY(16), menuSheet.getWidth(16), menuSheet.getHeight(16));
			
			menuSheet.drawParts(g, 16, 0, 0);
			GameCanvas.smallFont.selectPage(0);
			GameCanvas.smallFont.drawWrapped(g, howToPlayHint, textX, textY, Graphics.HCENTER | Graphics.VCENTER, 160);

			// draw instructions
			hudSheet.drawFrame(g, 1, hudTextX, hudTextY);

			GameCanvas.bigFont.selectPage(1);
			if (frameCount % 12 < 6) // prompt animation
				GameCanvas.bigFont.drawString(g, promptText, 120,
						295, 17);

			// draw soft-keys
			Util.drawSoftKeys(g, "", backLabel);
			break;

		case 1: // level selection
			// Nothing is drawn until update has loaded this screen and flagged a new frame.
			if (!GameCanvas.transitionPending || initStep == -1)
				return;

			menuSheet.drawParts(g, 8, 0, 0);

			if (moving) {
				// While a pressed flag is set, that arrow is drawn only on even frameCount values,
				// which makes it blink.
				if (arrowPressed[0] != 1 || frameCount % 2 == 0) {
					menuSheet.drawParts(g, 10, 0, 0);
				}
				if (arrowPressed[1] == 1) {
					if (frameCount % 2 == 0)
						menuSheet.drawParts(g, 9, 0, 0);
				} else
					menuSheet.drawParts(g, 9, 0, 0);
			} else {
				menuSheet.drawParts(g, 10, 0, 0);
				menuSheet.drawParts(g, 9, 0, 0);
			}
			
			drawLevelView(g, selectedLevelText, cursor, levelCount);
			
			// draw soft-keys
			Util.drawSoftKeys(g, "", backLabel);
			GameCanvas.transitionPending = false;
			break;

		case 2: // story
			if (!GameCanvas.transitionPending || initStep == -1)
				return;

			// Here render advances frameCount itself and wraps it after 50, so the prompt keeps
			// blinking in the story.
			if (frameCount >= 50)
				frameCount = 0;
			else
				frameCount++;

			// portrait combination
			dialogSheet.drawParts(g, speakerIndex, 0, 0);
			
			GameCanvas.bigFont.selectPage(0); 

			// Each speaker code in the pair adds its portrait, parts 4 to 7, on top of the current
			// speaker's panel.
			if (speakerLeft.equalsIgnoreCase("ka") || speakerRight.equalsIgnoreCase("ka")) {
				dialogSheet.drawParts(g, 4, 0, 0);
			}
			if (speakerLeft.equalsIgnoreCase("ch") || speakerRight.equalsIgnoreCase("ch")) {
				dialogSheet.drawParts(g, 5, 0, 0);
			}
			if (speakerLeft.equalsIgnoreCase("do") || speakerRight.equalsIgnoreCase("do")) {
				dialogSheet.drawParts(g, 6, 0, 0);
			}
			if (speakerLeft.equalsIgnoreCase("va") || speakerRight.equalsIgnoreCase("va")) {
				dialogSheet.drawParts(g, 7, 0, 0);
			}

			// Wrapped to the current speaker panel's width minus 10.
			GameCanvas.bigFont.drawWrapped(g, dialogText, 120, 160, Graphics.HCENTER | Graphics.VCENTER,
					dialogSheet.getWidth(speakerIndex) - 10);

			// draw prompt
			if (frameCount % 12 < 6)
				GameCanvas.bigFont.drawString(g, promptText, 120, 295,
						Graphics.HCENTER | Graphics.TOP);

			// draw title and soft-keys
			Util.drawSoftKeys(g, nextLabel, backLabel);
			
			GameCanvas.transitionPending = false;
			break;
		case 3:
			levelScreen.render(g);
			break;
		}
	}

	private void clearLevelState() {
		howToPlayLabel = null;
		promptText = null;
		hudSheet = null;
		howToPlayText = null;
		howToPlayHint = null;
		initStep = -1;
		GameCanvas.transitionPending = true;
	}

	private void clearLevelSelection() {
		selectedLevelText = null;
		initStep = -1;
		GameCanvas.transitionPending = true;
	}

	private void clearDialog() {
		promptText = null;
		dialogSheet = null;
		initStep = -1;
		GameCanvas.transitionPending = true;
	}

	/**
	 * Reads 18 integers for a level starting at string id level * 19, so level 2 uses ids 38 to
	 * 55; it returns true on any exception and false once all values parsed.
	 */
	private boolean loadLevel(int level) {
		try {
			Util.loadText("/LVL_ID.bin");

			int levelLines = 18;
			int id = level * 18 + level;
			levelData = new int[levelLines];
			for (int i = 0; i < levelLines; i++) {
				levelData[i] = Integer.parseInt(Util.getString(i + id));
			}

			Util.text = null;
		} catch (Exception e) {
			System.out.println(" ERROR LOADING LEVEL " + e);
			return true;
		}
		return false;
	}

	/**
	 * Draw level ID icons.
	 */
	private void drawLevelView(Graphics g, String text, int cursor, int availableLevels) {
		
		int index = cursor;
		int textX = menuSheet.getPartX(8, 1) + menuSheet.getFrameWidth(menuSheet.getPartFrame(8, 1)) + 10;
		int textY = menuSheet.getPartY(8, 1) + (menuSheet.getFrameHeight(menuSheet.getPartFrame(8, 1)) >> 1) - 5;
		
		int rows = 4;
		int[] frameSequence = new int[rows];
		// Part per level: 21 above maxLevel, 19 for the cursor and 20 for other unlocked levels.
		int[] levelStates = new int[availableLevels];
		
		for (int m = 0; m < levelStates.length; m++) {
			if (m > maxLevel) {
				levelStates[m] = 21; // grey
			} else {
				if (m == cursor)
					levelStates[m] = 19; // red cursor
				else
					levelStates[m] = 20; // brown cursor
			}
		}

		GameCanvas.bigFont.selectPage(0);
		GameCanvas.bigFont.drawString(g, text + " " + (index + 1), textX, textY,
				Graphics.LEFT | Graphics.TOP);
		
		// icons from the level before the cursor onwards, wrapping around
		for (int i = -1; i < 3; i++)			
			frameSequence[i + 1] =  levelStates[(i + index + levelStates.length) % levelStates.length];

		drawLevelNumbers(g, frameSequence);
	}
	
	private void drawLevelNumbers(Graphics g, int[] levelStates) {
		for (int j = 0; j < levelStates.length; j++) {
			// The label for slot j is cursor + j, the 1-based number of level cursor + j - 1,
			// wrapped into 1 to levelCount: with 10 levels and cursor 0, slot 0 reads 10, and with
			// cursor 9, slot 2 reads 1.
			int initialLevel = cursor + j;
			int textX = menuSheet.getPartX(8, j) + (menuSheet.getFrameWidth(menuSheet.getPartFrame(8, 1)) >> 1);
			int textY = menuSheet.getPartY(8, j) + (menuSheet.getFrameHeight(menuSheet.getPartFrame(8, 1)) >> 1);

			if (initialLevel > levelCount) {
				initialLevel -= levelCount;
			} else if (initialLevel < 1) {
				initialLevel += levelCount;
			}

			menuSheet.drawParts(g, levelStates[j], menuSheet.getPartX(8, j), menuSheet.getPartY(8, j));
			GameCanvas.headerFont.selectPage(0);
			GameCanvas.headerFont.drawString(g, "" + initialLevel,
					textX, textY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Loads a new line of dialog.
	 */
	private void loadDialog() {
		// Lines take the form code:text and must contain a colon; an unknown code leaves
		// speakerIndex at its previous value.
		String buffer = Util.getString(currentLine);
		dialogText = buffer.substring(buffer.indexOf(":") + 1, buffer.length());
		dialogSpeaker = buffer.substring(0, buffer.indexOf(":"));

		if (dialogSpeaker.equalsIgnoreCase("KA"))
			speakerIndex = speakerIds[0];
		else if (dialogSpeaker.equalsIgnoreCase("CH"))
			speakerIndex = speakerIds[1];
		else if (dialogSpeaker.equalsIgnoreCase("DO"))
			speakerIndex = speakerIds[2];
		else if (dialogSpeaker.equalsIgnoreCase("VA"))
			speakerIndex = speakerIds[3];		
	}
}
