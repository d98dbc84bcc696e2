import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws and handles input for each screen according to the static gameState.
 */
public final class FightCanvas extends Canvas implements Runnable {

	private Menu currentMotion;

	private int frameDelay = 30;
	/**
	 * The text "null" marks that no message is showing; it is compared by content, not by
	 * reference.
	 */
	private String lastCommand = "null";
	private boolean backgrounded;

	private static Font font;
	private static int gameState;
	private static int pendingState;
	private int animFrame;
	private int enemyLife;
	private int playerLife;

	private Actor player;

	public boolean actionPressed;

	private static byte[] animationFrames;
	private boolean gameOver;
	private boolean faceUp;
	private boolean faceDown;
	private boolean isSkipping;
	private boolean hasTeach;
	private String saveFileName;
	private String characterKey;

	private boolean[] imageLoaded;
	private static Object[] cache;

	// Splits text at line breaks and wherever a line would grow wider than 315 pixels.
	private static String[] wrapText(String text, int screenWidth, Font font,
			char separator) {

		Vector nbuffer = new Vector();
		int si = 0;
		int ei;
		int len = text.length();
		while (si < len) {
			if (text.charAt(si) == '\n') {
				nbuffer.addElement("");
				si++;
				continue;
			}
			boolean found = false;
			for (ei = 1; si + ei < len; ei++) {
				if (text.charAt(si + ei) == '\n') {
					nbuffer.addElement(text.substring(si, si + ei));
					// Skips the '\n' itself. Text ending in '\n' therefore gets no trailing empty
					// row, while a '\n' at the start of a row gives an empty row.
					si += ei + 1;
					found = true;
					break;
				}
				// Measures ei + 1 chars but keeps ei, so the char that overflows starts the next
				// row. Since ei starts at 1, every row holds at least one char, even if that char
				// alone is wider than 315, and the loop always moves forward.
				if (font.charsWidth(text.toCharArray(), si, ei + 1) > 315) {
					nbuffer.addElement(text.substring(si, si + ei));
					si += ei;
					found = true;
					break;
				}
			}
			// Reached when the end of text comes before any break, including when exactly one char
			// is left. Empty text returns an empty array.
			if (!found) {
				nbuffer.addElement(text.substring(si));
				break;
			}
		}

		int rows = nbuffer.size();
		String[] returnText = new String[rows];
		for (int i = 0; i < rows; i++) {
			returnText[i] = (String) nbuffer.elementAt(i);
		}
		return returnText;
	}

	protected final void showNotify() {
		backgrounded = false;
	}

	/**
	 * State 21 ignores being hidden entirely. Every other state marks the intro as done first.
	 */
	protected final void hideNotify() {
		if (gameState == 21)
			return;
		introDone = true;
		// States 35..42 keep their music and are not marked backgrounded.
		if (gameState >= 35 && gameState <= 42) 
			return;			
		stopMusic();
		backgrounded = true;
		if (gameState != 9) {
			// The screen is remembered only when it is not 9 already, so a second hide cannot
			// overwrite the saved state with 9.
			confirmState = gameState;
			gameState = 9;
		}
	}

	private void clearStrings() {
		creditLines = null;
		creditLinesAlt = null;
		frameTick = 0;
	}

	private int frame;
	private String[] heroNames = { "风间仁", "白头山", "艾丽莎", "雷武龙", "凌晓雨", "里奥", "杰克", "斗神" };
	private String[] messages;
	private int heroIndex;
	private int cursorX;
	private boolean paused2;
	private static int confirmState;
	private boolean dirty;
	private int frameCounter2 = 0;

	private String[] fighterLabels;

	private int roundTimer;
	private int frameTick;
	private String[] creditLines;
	private String[] creditLinesAlt;
	public int lastTrack = -1;

	private static byte currentSection;

	private static String[] imageNames;
	private static String[] characterIds;
	private byte sceneFlags;

	private int comboCount;
	private int keyCode;
	private String altCharacterKey;
	private int cursor;
	private static int lineHeight;

	private boolean introDone;
	private Menu dataStoreD;
	private boolean paused;
	private Menu cpuProgress;
	private boolean allowInput;
	
	private void drawSelectScreen(Graphics g, int i) {
		int cw = 32;
		int ch = 25;
		g.drawImage(getImage(21), 0, 0, 0);
		Actor first = getRole(0);
		Actor second = getRole(1);
		Actor third = getRole(2);
		if (!first.finished)
			drawRole(g, first, 161, 80, (first.getFlags() & 1) != 0);
		if (!second.finished)
			drawRole(g, second, 161, 200, (second.getFlags() & 1) != 0);
		stepState(first);
		stepState(second);
		stepState(third);
		// Nothing else is drawn or handled until the first actor's animation has finished.
		if (!first.finished)
			return;
		second.state = 1;
		int arrowXX[] = { 15, 15, 320 - getImage(32).getWidth() - 15, 320 - getImage(32).getWidth() - 15, 149, 111, 0, 84 };
		int arrowYY[] = { 5, 188, 5, 188, 150, 131 };
		int headXX[] = { 117, 163, 117, 163, 117, 163, 117, 163 };

		int headYY[] = { 4, 4, 49, 49, 94, 94, 139, 139 };
		g.drawImage(getImage(32), arrowXX[0], arrowYY[0], 0);
		g.drawImage(getImage(19), arrowXX[1], arrowYY[1], 0);
		if (gameState != 25) {
			g.drawImage(getImage(33), arrowXX[2], arrowYY[2], 0);
			g.drawImage(getImage(20), arrowXX[3], arrowYY[3], 0);
		}
		int hw = getImage(29).getWidth() >> 1;
		int hh = getImage(29).getHeight() >> 2;
		for (int cell = 0; cell < headXX.length; cell++) {
			g.setClip(headXX[cell], headYY[cell], hw, hh);
			// Sheet 29 is a 2-column by 4-row grid of heads, so hw and hh are one tile. The clip
			// shows one tile, and the image is shifted by column cell % 2 and row cell / 2. For
			// cell 5 that is column 1, row 2: drawn at headXX[5] - hw, headYY[5] - 2 * hh.
			g.drawImage(getImage(29), headXX[cell] - hw * (cell % 2), headYY[cell] - hh * (cell / 2), 0);
		}
		// Resets the clip left by the head tiles before the overlays are drawn.
		g.setClip(0, 0, 320, 240);
		// Cells 2..7 are gated by these six flags; the flags are ignored while currentMotion is
		// not activated.
		if (allowInput || !currentMotion.isActivated())
			g.drawImage(getImage(44), headXX[2], headYY[2], 0);
		if (gameOver || !currentMotion.isActivated())
			g.drawImage(getImage(45), headXX[3], headYY[3], 0);
		if (faceUp || !currentMotion.isActivated())
			g.drawImage(getImage(46), headXX[4], headYY[4], 0);
		if (faceDown || !currentMotion.isActivated())
			g.drawImage(getImage(47), headXX[5], headYY[5], 0);
		if (isSkipping || !currentMotion.isActivated())
			g.drawImage(getImage(48), headXX[6], headYY[6], 0);
		if (hasTeach || !currentMotion.isActivated())
			g.drawImage(getImage(49), headXX[7], headYY[7], 0);
		drawPanel(g, getImage(26), headXX[heroIndex] - 5, headYY[heroIndex] - 5, cw, ch);
		if (gameState != 25) {
			if (first.actionInfo[1] == 2 && !first.finished)
				drawRole(g, first, 161, 63, (first.getFlags() & 1) != 0);
			if ((second.state == 1 || third.actionInfo[1] == 1) && !third.finished)
				drawRole(g, third, 161, 190, (second.getFlags() & 1) != 0);
			if (third.actionInfo[1] == 0 && third.finished)
				g.drawImage(getImage(79), 160, 195, 17);
		}
		boolean update = false;
		drawSideMarkers(g, 3, getImage(1), 240);
		navigate(keyCode, 7, 1);
		if (isAttackCode(keyCode)) {
			dirty = false;
			pendingState = gameState;
			// i is 0 for the first pick, which sets characterKey, and 1 for the second, which sets
			// altCharacterKey.
			if (i == 0) {
				switch (heroIndex) {
					case 0 :
						characterKey = "kyo";
						if (gameState == 25) {
							currentSection = 4;
							altCharacterKey = "kim";
							// In state 25 each hero fixes a section, an alternate key and a
							// 7-entry frame order.
							animationFrames = new byte[7];
							animationFrames = (new byte[] { 4, 6, 3, 2, 5, 7, 8 });
							// For example kyo gives "s_kyo.txt".
							saveFileName = (new StringBuffer()).append("s_").append(characterKey).append(".txt").toString();
						}
						break;
					case 1 :
						characterKey = "terry";
						if (gameState == 25) {
							currentSection = 3;
							altCharacterKey = "athean";
							animationFrames = new byte[7];
							animationFrames = (new byte[] { 3, 6, 1, 7, 4, 5, 8 });
							saveFileName = (new StringBuffer()).append("s_").append(characterKey).append(".txt").toString();
						}
						break;
					case 2 :
						if (allowInput || !currentMotion.isActivated()) {
							characterKey = "athean";
							if (gameState == 25) {
								currentSection = 6;
								altCharacterKey = "ryo";
								animationFrames = new byte[7];
								animationFrames = (new byte[] { 6, 1, 7, 4, 2, 5, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(characterKey).append(".txt").toString();
							}
						} else {
							// Locked cells 2 and 3 move the cursor back to 0 and leave cursorX
							// unchanged. Cells 4..7 instead store the cell in cursorX, which picks
							// the name shown in the locked message.
							heroIndex = 0;
							update = true;
							frame = 2;
							// This branch runs only while currentMotion is activated, so the test
							// depends on paused2 alone.
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 3 :
						if (gameOver || !currentMotion.isActivated()) {
							characterKey = "kim";
							if (gameState == 25) {
								currentSection = 7;
								altCharacterKey = "iori";
								animationFrames = new byte[7];
								animationFrames = (new byte[] { 7, 2, 3, 6, 5, 1, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(characterKey).append(".txt").toString();
							}
						} else {
							heroIndex = 0;
							update = true;
							frame = 3;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 4 :
						if (faceUp || !currentMotion.isActivated()) {
							characterKey = "leona";
							if (gameState == 25) {
								currentSection = 4;
								altCharacterKey = "kim";
								animationFrames = new byte[7];
								animationFrames = (new byte[] { 4, 7, 2, 1, 6, 3, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(characterKey).append(".txt").toString();
							}
						} else {
							cursorX = heroIndex;
							update = true;
							frame = 4;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 5 :
						if (faceDown || !currentMotion.isActivated()) {
							characterKey = "ryo";
							if (gameState == 25) {
								currentSection = 1;
								altCharacterKey = "kyo";
								animationFrames = new byte[7];
								animationFrames = (new byte[] { 1, 7, 4, 3, 2, 5, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(characterKey).append(".txt").toString();
							}
						} else {
							cursorX = heroIndex;
							update = true;
							frame = 5;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 6 :
						if (isSkipping || !currentMotion.isActivated()) {
							characterKey = "iori";
							if (gameState == 25) {
								currentSection = 3;
								altCharacterKey = "athean";
								animationFrames = new byte[7];
								animationFrames = (new byte[] { 3, 6, 1, 4, 5, 2, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(characterKey).append(".txt").toString();
							}
						} else {
							cursorX = heroIndex;
							update = true;
							frame = 6;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 7 :
						if (hasTeach || !currentMotion.isActivated()) {
							characterKey = "gis";
							if (gameState == 25) {
								currentSection = 6;
								altCharacterKey = "ryo";
								animationFrames = new byte[7];
								animationFrames = (new byte[] { 6, 4, 7, 1, 3, 2, 5 });
								saveFileName = (new StringBuffer()).append("s_").append(characterKey).append(".txt").toString();
							}
						} else {
							cursorX = heroIndex;
							update = true;
							frame = 7;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
				}
				if (!update) {
					// characterIds is one slot ahead of heroIndex: hero 0 uses characterIds[1].
					imageNames[4] = (new StringBuffer()).append("u_h_").append(characterIds[heroIndex + 1]).append(".png").toString();
					if (gameState != 25)
						enterScene(24, true);
					else {
						first.finished = false;
						second.finished = false;
						third.finished = false;
						setFrame(first, 1, first.getFlags(), true);
						setFrame(second, 1, second.getFlags(), true);
						setFrame(third, 1, third.getFlags(), true);
					}
				}
			} else if (i == 1) {
				switch (heroIndex) {
					case 0 :
						altCharacterKey = "kyo";
						break;
					case 1 :
						altCharacterKey = "terry";
						break;
					case 2 :
						if (allowInput || !currentMotion.isActivated())
							altCharacterKey = "athean";
						else {
							heroIndex = 0;
							update = true;
							frame = 2;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 3 :
						if (gameOver || !currentMotion.isActivated())
							altCharacterKey = "kim";
						else {
							heroIndex = 0;
							update = true;
							frame = 3;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 4 :
						if (faceUp || !currentMotion.isActivated())
							altCharacterKey = "leona";
						else {
							cursorX = heroIndex;
							update = true;
							frame = 4;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 5 :
						if (faceDown || !currentMotion.isActivated())
							altCharacterKey = "ryo";
						else {
							cursorX = heroIndex;
							update = true;
							frame = 5;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 6 :
						if (isSkipping || !currentMotion.isActivated())
							altCharacterKey = "iori";
						else {
							cursorX = heroIndex;
							update = true;
							frame = 6;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 7 :
						if (hasTeach || !currentMotion.isActivated())
							altCharacterKey = "gis";
						else {
							cursorX = heroIndex;
							update = true;
							frame = 7;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
				}
				// The second pick replays all three actors from frame 1 instead of changing scene.
				if (!update) {
					first.finished = false;
					second.finished = false;
					third.finished = false;
					setFrame(first, 1, first.getFlags(), true);
					setFrame(second, 1, second.getFlags(), true);
					setFrame(third, 1, third.getFlags(), true);
					return;
				}
			}
		} else {
			if (isSame(keyCode, 7)) {
				first.finished = false;
				second.finished = false;
				third.finished = false;
				setFrame(first, 1, first.getFlags(), true);
				setFrame(second, 1, second.getFlags(), true);
				setFrame(third, 1, third.getFlags(), true);
				// Back key: the actors are reset before the exit state 100 is set.
				second.state = 100;
				return;
			}
		}
		// dirty stays set until the next attack press clears it, so the locked message persists
		// across frames.
		if (update)
			dirty = true;
		if (dirty) {
			g.setColor(0xff0000);
			if (gameState == 25) {
				drawAlignedText(g, fighterLabels[2], 320 >> 1, 240 - font.getHeight() - 2, 17);
				return;
			}
			// Used for every cursorX other than 5, 6 and 7.
			String globalStateName = "雷武龙";
			if (cursorX == 5)
				globalStateName = "艾丽莎";
			else if (cursorX == 6)
				globalStateName = "里奥";
			else if (cursorX == 7)
				globalStateName = "杰克";
			g.setColor(0xffffff);
			g.drawString("人物未开启，", 320 >> 1, 240 - 5 * lineHeight, 17);
			g.drawString("请在剧情模式", 320 >> 1, 240 - 4 * lineHeight, 17);
			g.drawString((new StringBuffer()).append("使用").append(globalStateName).append("角").toString(), 320 >> 1, 240 - 3 * lineHeight, 17);
			g.drawString("色完成剧情后", 320 >> 1, 240 - 2 * lineHeight, 17);
			g.drawString("开启此人物", 320 >> 1, 240 - 1 * lineHeight, 17);
		} else {
			g.setColor(0xff0000);
			if (gameState == 25) {
				drawAlignedText(g, fighterLabels[0], 320 >> 1, 240 - font.getHeight() - 2, 17);
				return;
			}
			// Labels 3 and 4 are the prompts for picks 0 and 1; state 25 uses labels 0 and 2.
			drawAlignedText(g, fighterLabels[i + 3], 320 >> 1, 240 - font.getHeight() - 2, 17);
		}
	}

	private void drawHeroInfo(Graphics g) {
		final int[] optionX = { 196, 123, 47 };
		final int[] optionY = { 0, 49, 98 };
		g.drawImage(getImage(120), 0, 0, 0);
		Actor hero = getRole(0);
		if (!hero.finished)
			drawRole(g, hero, 161, 99,
					(hero.getFlags() & 1) != 0);

		stepState(hero);

		if (!hero.finished)
			return;
		g.drawImage(getImage(113), 5, 5, 0);
		g.drawImage(getImage(heroIndex == 0 ? 114 : 115), optionX[0], optionY[0], 0);
		g.drawImage(getImage(heroIndex == 1 ? 116 : 117), optionX[1], optionY[1], 0);
		g.drawImage(getImage(heroIndex == 2 ? 118 : 119), optionX[2], optionY[2], 0);
		drawSideMarkers(g, 3, getImage(1), 240);
		g.setColor(0xffffff);
		if (lastCommand.compareTo("null") == 0) {
			// Each label is split after 9 chars onto two lines, so every label must be at least 9
			// chars long or substring throws.
			drawAlignedText(g, fighterLabels[heroIndex].substring(0, 9), 320 >> 1, 198, 17);
			drawAlignedText(g, fighterLabels[heroIndex].substring(9, fighterLabels[heroIndex].length()), 320 >> 1,
					198 + 1 * (lineHeight + 2), 17);
		} else {
			g.setColor(0xff0000);
			g.drawString(lastCommand, 320 >> 1, 198, 17);
		}
		if (animFrame > 0) {
			animFrame--;
			if (animFrame == 0)
				lastCommand = "null";
		}
		navigate(keyCode, 2, 1);
		if (isAttackCode(keyCode)) {
			// Option 1 is always allowed; the others need currentMotion activated.
			if (currentMotion.isActivated() || heroIndex == 1) {
				hero.finished = false;
				setFrame(hero, 1, hero.getFlags(), true);
			} else {
				lastCommand = "模式未开启";
				// The message stays for 20 frames, then lastCommand returns to "null".
				animFrame = 20;
			}
		} else {
			if (isSame(keyCode, 7)) {
				hero.finished = false;
				setFrame(hero, 1, hero.getFlags(), true);
				hero.nextState = 100;
				return;
			}
		}
	}

	private void drawOptionMenu(Graphics g) {
		int cellWidth = getImageWidth(35);
		int cellHeight = getImageHeight(35) / 7;
		// Parses as (320 - width) >> 1 because minus binds tighter than the shift, which centres
		// the 7-row sheet 35.
		int i = 320 - getImageWidth(35) >> 1;
		int j = 240 - cellHeight - 10;
		g.drawImage(getImage(34), 320 >> 1, 240 / 2, 3);
		drawImageCell(heroIndex, getImage(35), i, j, 0, g, cellWidth, cellHeight);
		// sceneFlags % 7 nudges each arrow 0..6 px outward.
		g.drawImage(getImage(36), 160 - cellWidth / 2 - (getImageWidth(36) << 1) - sceneFlags % 7, j + 2, 0);
		drawFrame(g, getImage(36), 160 + cellWidth / 2 + getImageWidth(36) + sceneFlags % 7, j + 2, 0);
		navigate(keyCode, 6, 1);
		if (isAttackCode(keyCode)) {
			switch (heroIndex) {
				case 0 :
					enterScene(28, false);
					break;
				case 1 :
					enterScene(31, false);
					break;
				case 2 :
					enterScene(29, false);
					break;
				case 3 :
					// Option 3 returns to the current state afterwards; option 4 always returns to
					// state 2.
					pendingState = gameState;
					enterScene(5, true);
					break;
				case 4 :
					pendingState = 2;
					enterScene(7, true);
					break;
				case 5 :
					enterScene(8, true);
					break;
				case 6 :
					BattleSession session = SessionProvider.get();
					session.launch(Fighter.instance);
					break;
			}
		}
	}

	private void drawHealthBars(Graphics g) {
		// State 27 draws no HUD at all.
		if (gameState == 27)
			return;
		g.drawImage(getImage(4), 0, 2, 0);
		g.drawImage(getImage(5), 320, 2, 24);
		g.drawImage(getImage(93), 8, 36, 0);
		g.drawImage(getImage(93), 16, 36, 0);
		// Two pip slots per side are filled according to the remaining count; counts above 2 still
		// show two.
		if (enemyLife > 0) {
			g.drawImage(getImage(94), 10, 38, 0);
			if (enemyLife > 1)
				g.drawImage(getImage(94), 18, 38, 0);
		}
		g.drawImage(getImage(93), 312, 36, 24);
		g.drawImage(getImage(93), 304, 36, 24);
		if (playerLife > 0) {
			g.drawImage(getImage(94), 320 - 10, 38, 24);
			if (playerLife > 1)
				g.drawImage(getImage(94), 304 - 2, 38, 24);
		}
		g.drawImage(getImage(5), 320, 2, 24);
		g.drawImage(getImage(19), getImageWidth(4) + 8, 30, 0);
		g.drawImage(getImage(20), 160 + 68, 30, 0);
		g.drawImage(getImage(13), 0, 240, 36);
		drawFrame(g, getImage(13), 320, 240, 40);
		g.drawImage(getImage(9), 161, 1, 17);
		g.drawImage(getImage(11), 32, 10, 0);
		drawFrame(g, getImage(11), 223, 10, 0);
		g.setClip(32, 10, player.hp * getImageWidth(12) / player.maxHp, 240);
		g.drawImage(getImage(12), 32, 10, 0);
		// The opponent bar drains toward the right edge. With a 100 px bar, maxHp 200 and hp 50,
		// the clip starts at 223 + 75 and is 25 px wide. maxHp must not be zero on either side.
		g.setClip(223 + (player.opponent.maxHp - player.opponent.hp) * getImageWidth(12) / player.opponent.maxHp,
				10, player.opponent.hp * getImageWidth(12) / player.opponent.maxHp, 240);
		drawFrame(g, getImage(12), 223, 10, 0);
		// Only one combo counter shows, and the player's wins. Digits are 27 px wide, and the
		// layout assumes at most two digits.
		if (player.combo > 1) {
			drawDigits(g, (new StringBuffer()).append("").append(player.combo).toString(), getImage(8), 5, 45);
			g.drawImage(getImage(95), 5 + (player.combo >= 10 ? 2 : 1) * 27, 45, 0);
		} else if (player.opponent.combo > 1) {
			drawDigits(g, (new StringBuffer()).append("").append(player.opponent.combo).toString(), getImage(8), 256 - (player.opponent.combo >= 10 ? 2 : 1) * 27, 45);
			g.drawImage(getImage(95), 320, 45, 24);
		}
		// A negative comboCount hides the counter. Two digits shift it left by 10 px to stay
		// centred.
		if (comboCount >= 0)
			drawDigits(g, (new StringBuffer()).append("").append(comboCount).toString(), getImage(6), comboCount >= 10 ? 142 : 152, 7);
		g.setClip(24, 304, player.power * 58 / 100, 20);
		g.drawImage(getImage(14), 24, 304, 0);
		// The overlay flashes on even rage values. The clip is reset first so the full-size image
		// is not cut.
		if (player.rage > 0) {
			g.setClip(23, 314, player.rage * 60 / 100, 240);
			g.drawImage(getImage(15), 23, 314, 0);
			g.setClip(0, 0, 320, 240);
			if (player.rage % 2 == 0)
				g.drawImage(getImage(87), 0, 240, 36);
		}
		// Power runs 0..100 and maps to 58 px; the opponent's strip is mirrored like its health
		// bar. Power 50 gives a 29 px clip.
		g.setClip(159 + ((100 - player.opponent.power) * 58) / 100, 304, (player.opponent.power * 58) / 100, 20);
		drawFrame(g, getImage(14), 159, 304, 0);
		if (player.opponent.rage > 0) {
			g.setClip(((100 - player.opponent.rage) * 60) / 100 + 159, 314, (player.opponent.rage * 60) / 100, 240);
			drawFrame(g, getImage(15), ((100 - player.opponent.rage) * 60) / 100 + 159, 314, 0);
			g.setClip(0, 0, 320, 240);
			if (player.opponent.rage % 2 == 0)
				drawFrame(g, getImage(87), 320, 240, 40);
		}
		// Icon sheet 121 has 22 px cells chosen by iconIndex. The clip is left on the opponent's
		// icon when this returns.
		g.setClip(2, 213, 22, 21);
		g.drawImage(getImage(121), 2 - 22 * player.iconIndex, 213, 0);
		g.setClip(299, 213, 22, 21);
		g.drawImage(getImage(121), 299 - 22 * player.opponent.iconIndex, 213, 0);
	}
}
