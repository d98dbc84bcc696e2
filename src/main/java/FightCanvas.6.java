import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public final class FightCanvas extends Canvas implements Runnable {
	private int frame;
	private String[] heroNames = {"风间仁", "白头山", "艾丽莎", "雷武龙", "凌晓雨", "里奥", "杰克", "斗神"};
	private String[] labels;
	private Image[] images;
	private byte phase;
	private static int baseY = 117, lineSpacing = 24;
	private byte flagByte;
	private int scale;
	private int cursorY;
	private Image background;
	private boolean paused2;
	private Menu currentMotion;
	private Menu cpuProgress, dataStoreC, dataStoreD, angerPanel;
	private int frameDelay = 30, roundTimer;
	private static byte cellSize = 40;
	private static long lastTime;
	private static Font font;
	private static int lineHeight;
	private int heroIndex;
	private int heldKey, pendingReset, comboCount;
	private static int gameState, previousState;
	private Actor player;
	private byte inputMode;
	private int combo;
	public static int cameraX, cameraY;
	private static int mapWidth, mapHeight;
	private static int focusX;
	private int comboCount2, comboTimer, comboDamage;
	private Actor activeFighter;
	private boolean aiEnabled;
	private int cameraOffsetX = 160;
	private static int bottomBarY;
	private byte attackType, crouchState;
	private boolean fixedBounds;
	private int pageIndex;
	private String currentText2;
	private LineList effectList;
	private boolean confirmed;
	private int screenWidth = 320, roleCount = 0;
	private static byte[] animationFrames;
	private static byte characterType, currentSection;
	private boolean allowInput, gameOver, faceUp, faceDown;
	private boolean isSkipping, hasTeach, cutsceneActive;
	private VolumeControl volumeControl;
	private String[] lines;
	private static Object[] cache;
	private byte attackIndex;
	private boolean pauseRequested;
	private int lastIndex;

	// Game loop


	public final void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			int cursor, kind;
			Menu currentMenu;
			switch (gameState) {
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				cursor = cursorY;
				currentMenu = currentMotion;
				kind = 0;
				if (gameState == 38) {
					currentMenu = dataStoreD;
					// 2 / scale is integer division: scale 1 gives 2, scale 2 gives 1, larger
					// values give 0, and 0 throws.
					cursor = 2 / scale;
					kind = 1;
				} else if (gameState == 39) {
					currentMenu = angerPanel;
					cursor = 2 / scale;
					kind = 2;
				} else if (gameState == 36) {
					currentMenu = cpuProgress;
					cursor = 2 / scale;
					kind = 3;
				} else if (gameState == 37) {
					currentMenu = dataStoreC;
					cursor = 1;
					kind = 4;
				}
				if (phase == 10) {
					// phase moves to 11 before submitting, so one request leads to at most one
					// submit. The result then selects state 42 or 41.
					phase = 11;
					BattleSession session;
					if ((session = BattleSessions.current()).submit(Fighter.instance, this, cursor,
							currentMenu.selection, kind)) {
						previousState = gameState;
						phase = 0;
						gameState = 42;
					} else {
						phase = 0;
						previousState = gameState;
						gameState = 41;
					}
				}
				break;
			default:
				break;
			}
			repaint();
			long endTime;
			// Sleeps only the remainder of the lastTime frame budget; an overrun frame gets no
			// sleep. During cutscenes the sleep is doubled.
			if ((endTime = System.currentTimeMillis()) - startTime < lastTime) {
				long sleepTime = lastTime - (endTime - startTime);
				if (cutsceneActive) {
					sleepTime <<= 1;
				}
				try {
					Thread.sleep(sleepTime);
				} catch (Exception e) {
				}
			}
		}
	}

	public final void flushRepaints() {
		serviceRepaints();
	}

	/**
	 * Reads the binary sprite format: a box-type byte, an ignored byte, then modules of five
	 * values (image id index, x, y, width, height), frames, and animations. Any read error returns
	 * null rather than partial data.
	 */
	private FrameData loadSpriteData(String name) {
		int frameCount, partCount;
		byte frameIndex;
		try {
			FrameData data = new FrameData();
			DataInputStream stream;
			frameIndex = (stream = openResource(name)).readByte();
			stream.readByte();
			frameCount = stream.readUnsignedShort();
			data.modules = new short[frameCount * 5];
			int i = 0;
			while (i < frameCount) {
				data.modules[(i * 5)] = (short) stream.readUnsignedShort();
				data.modules[(i * 5) + 1] = (short) stream.readUnsignedShort();
				data.modules[(i * 5) + 2] = (short) stream.readUnsignedShort();
				data.modules[(i * 5) + 3] = (short) (stream.readUnsignedByte() & 0xFF);
				data.modules[(i * 5) + 4] = (short) (stream.readUnsignedByte() & 0xFF);
				++i;
			}
			partCount = stream.readUnsignedShort();
			data.frames = new short[partCount][];
			// Box type 1 has only primary boxes, 2 has only extra boxes, and 3 has both. Any other
			// value reads no boxes.
			switch (frameIndex) {
			case 1:
				data.boxes = new byte[partCount][];
				data.mirroredBoxes = new byte[partCount][];
				break;
			case 2:
				data.extraBoxes = new byte[partCount][];
				data.mirroredExtraBoxes = new byte[partCount][];
				break;
			case 3:
				data.boxes = new byte[partCount][];
				data.extraBoxes = new byte[partCount][];
				data.mirroredBoxes = new byte[partCount][];
				data.mirroredExtraBoxes = new byte[partCount][];
				break;
			}
			int j = 0;
			while (j < partCount) {
				switch (frameIndex) {
				case 1:
					data.boxes[j] = new byte[4];
					data.mirroredBoxes[j] = new byte[4];
					stream.read(data.boxes[j], 0, 4);
					// Mirrored boxes are built once, after the last frame's box is read, by
					// negating and swapping the horizontal edges. For example, (-10, 0, 5, 20)
					// becomes (-5, 0, 10, 20).
					if (j == partCount - 1) {
						for (int k = 0; k < data.boxes.length; ++k) {
							data.mirroredBoxes[k][0] = (byte) -data.boxes[k][2];
							data.mirroredBoxes[k][2] = (byte) -data.boxes[k][0];
							data.mirroredBoxes[k][1] = data.boxes[k][1];
							data.mirroredBoxes[k][3] = data.boxes[k][3];
						}
					}
					break;
				case 2:
					data.extraBoxes[j] = new byte[4];
					data.mirroredExtraBoxes[j] = new byte[4];
					stream.read(data.extraBoxes[j], 0, 4);
					if (j == partCount - 1) {
						for (int k = 0; k < data.extraBoxes.length; ++k) {
							data.mirroredExtraBoxes[k][0] = (byte) -data.extraBoxes[k][2];
							data.mirroredExtraBoxes[k][2] = (byte) -data.extraBoxes[k][0];
							data.mirroredExtraBoxes[k][1] = data.extraBoxes[k][1];
							data.mirroredExtraBoxes[k][3] = data.extraBoxes[k][3];
						}
					}
					break;
				case 3:
					data.boxes[j] = new byte[4];
					data.mirroredBoxes[j] = new byte[4];
					stream.read(data.boxes[j], 0, 4);
					data.extraBoxes[j] = new byte[4];
					data.mirroredExtraBoxes[j] = new byte[4];
					stream.read(data.extraBoxes[j], 0, 4);
					if (j == partCount - 1) {
						for (int k = 0; k < data.boxes.length; ++k) {
							data.mirroredBoxes[k][0] = (byte) -data.boxes[k][2];
							data.mirroredBoxes[k][2] = (byte) -data.boxes[k][0];
							data.mirroredBoxes[k][1] = data.boxes[k][1];
							data.mirroredBoxes[k][3] = data.boxes[k][3];
							data.mirroredExtraBoxes[k][0] = (byte) -data.extraBoxes[k][2];
							data.mirroredExtraBoxes[k][2] = (byte) -data.extraBoxes[k][0];
							data.mirroredExtraBoxes[k][1] = data.extraBoxes[k][1];
							data.mirroredExtraBoxes[k][3] = data.extraBoxes[k][3];
						}
					}
					break;
				}
				int k = stream.readUnsignedByte();
				data.frames[j] = new short[k << 2];
				int l = 0;
				// Each part is four values: a module index read as a short, then the flag, x and y
				// offsets read as signed bytes.
				while (l < (k << 2)) {
					if (l % 4 == 0) {
						data.frames[j][l] = stream.readShort();
					} else {
						data.frames[j][l] = stream.readByte();
					}
					++l;
				}
				++j;
			}
			int k = stream.readUnsignedShort();
			data.animationLengths = new byte[k];
			data.animations = new short[k][];
			int m = 0;
			while (m < k) {
				int l;
				data.animationLengths[m] = (byte) (l = stream.readUnsignedByte());
				data.animations[m] = new short[l << 1];
				int n = 0;
				// Animation entries alternate a frame index (short) with its duration in ticks
				// (byte).
				while (n < (l << 1)) {
					if (n % 2 == 0) {
						data.animations[m][n] = stream.readShort();
					} else {
						data.animations[m][n] = stream.readByte();
					}
					++n;
				}
				++m;
			}
			closeQuietly(stream);
			new StringBuffer().append(name).append("   ok").toString();
			return data;
		} catch (Exception e) {
			new StringBuffer().append("no ").append(name).toString();
			new StringBuffer().append("fileNameFailed = ").append(name).toString();
			return null;
		}
	}

	private static FrameData spriteFromIds(int[] ids) {
		// The last resource id is the cache slot holding this actor's FrameData; the ids before it
		// are image slots that modules index into.
		short index = (short) ids[ids.length - 1]; // last id points at the cached sprite data
		return (FrameData) cache[index];
	}

	private void drawRole(Graphics graphics, Actor actor, int x, int y, boolean mirrored) {
		short[] parts;
		int index = (parts = spriteFromIds(actor.resourceIds).frames[actor.forcedFrame != -1 ? actor.forcedFrame
				: actor.animState[0]]).length;
		short[] frames = spriteFromIds(actor.resourceIds).modules;
		int i = 0;
		while (i < index) {
			// Parts are four shorts apart and modules five, so the module index is scaled by 5 to
			// find its first field.
			int k = (parts[i] & '\uffff') * 5;
			int l = parts[i + 1] & 0xFF;
			int paletteIndex = actor.resourceIds[frames[k]];
			short frameX = frames[k + 1];
			short frameY = frames[k + 2];
			short width = frames[k + 3];
			short height = frames[k + 4];
			// Flag bit 1 flips horizontally and bit 2 vertically. Drawing mirrored toggles the
			// horizontal flip and negates the x offset.
			boolean hFlip = mirrored ^ ((l & 0x1) != 0);
			boolean vFlip = false ^ ((l & 0x2) != 0);
			int drawX = mirrored ? (x - parts[i + 2]) : (x + parts[i + 2]);
			int drawY = y + parts[i + 3];
			// A flipped region is shifted back by its size so it covers the mirrored span. For
			// example, with x 100, offset 10 and width 30 mirrored, it draws from 60 to 90.
			int drawRegionX = drawX - (hFlip ? width : 0);
			int drawRegionY = drawY - (vFlip ? height : 0);
			int flipMode;
			if (!hFlip && !vFlip) {
				flipMode = 0;
			} else {
				if (hFlip && !vFlip) {
					flipMode = 1;
				} else {
					if (!hFlip && vFlip) {
						flipMode = 2;
					} else {
						flipMode = 3;
					}
				}
			}
			drawRegionSafe(graphics, (Image) cache[paletteIndex], frameX, frameY, width, height, flipMode,
					drawRegionX, drawRegionY, 0);
			i += 4;
		}
		// animState: [0] frame, [1] animation, [2] step, [3] tick within the step
		if (actor.forcedFrame == -1) {
			Actor actor2 = actor;
			int j = 0;
			FrameData data = spriteFromIds(actor2.resourceIds);
			++actor2.animState[3];
			if (actor2.animState[3] >= data.animations[actor2.animState[1]][(actor2.animState[2] << 1) + 1]) {
				++actor2.animState[2];
				// Past the last step, the animation wraps to loopStep, or to 0 when loopStep is
				// -1. animationDone is true only on the draw that wraps.
				if (actor2.animState[2] > data.animationLengths[actor2.animState[1]] - 1) {
					actor2.animState[2] = actor2.loopStep != -1 ? actor2.loopStep : 0;
					j = 1;
				}
				actor2.animState[0] = frameValue(data, actor2.animState[1], actor2.animState[2]);
				actor2.animState[3] = 0;
			}
			actor.animationDone = j != 0;
		}
	}

	private static void drawImageCell(int cell, Image image, int x, int y, int w, Graphics graphics, int cellW,
			int cellH) {
		// Cell -1 means draw nothing. Cells are counted row-major, so with width 120 and cellW 40,
		// cell 4 starts at (40, cellH).
		if (cell == -1) {
			return;
		}
		int columns = image.getWidth() / cellW;
		int srcX = cell % columns * cellW;
		int srcY = cell / columns * cellH;
		drawRegionSafe(graphics, image, srcX, srcY, cellW, cellH, 0, x, y, 0);
	}

	private static void drawRegionSafe(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH,
			int transform, int destX, int destY, int anchor) {
		// Exceptions from drawRegion, such as a region outside the image, are swallowed, so that
		// part is simply not drawn.
		try {
			// flip flags 1 and 2 are swapped to match the drawRegion transform codes
			int nativeTransform = transform;
			if (transform == 2) {
				nativeTransform = 1;
			} else if (transform == 1) {
				nativeTransform = 2;
			}
			graphics.drawRegion(image, srcX, srcY, srcW, srcH, nativeTransform, destX, destY, anchor);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Converts an anchor into a top-left shift, because drawString is then called with anchor 0.
	 * Anchors not listed get no shift. For example, HCENTER|BOTTOM on a 60x20 string gives (-30,
	 * -20).
	 */
	private static int[] alignmentOffset(int anchor, int w, int h) {
		int dx = 0;
		int dy = 0;
		switch (anchor) {
		case Graphics.BOTTOM | Graphics.HCENTER: // 0x21
			dx = w >> 1;
			dy = h;
			break;
		case Graphics.BOTTOM | Graphics.RIGHT: // 0x28
			dx = w;
			dy = h;
			break;
		case Graphics.VCENTER | Graphics.HCENTER: // 0x03
			dx = w >> 1;
			dy = h >> 1;
			break;
		case Graphics.VCENTER | Graphics.RIGHT: // 0x0A
			dx = w;
			dy = h >> 1;
			break;
		case Graphics.TOP | Graphics.HCENTER: // 0x11
			dx = w >> 1;
			break;
		case Graphics.TOP | Graphics.RIGHT: // 0x18
			dx = w;
			break;
		case Graphics.BOTTOM | Graphics.LEFT: // 0x24
			dy = h;
			break;
		case Graphics.VCENTER | Graphics.LEFT: // 0x06
			dy = h >> 1;
			break;
		}
		return new int[]{-dx, -dy};
	}

	private static void drawAlignedText(Graphics graphics, String text, int x, int y, int anchor) {
		int[] offset = alignmentOffset(anchor, font.stringWidth(text), lineHeight);
		graphics.drawString(text, x + offset[0], y + offset[1], 0);
	}

	private static LineList wrapText(String text, Font textFont, int width, char separator) {
		LineList list = new LineList();
		try {
			// The appended separator forces the final line to be flushed.
			String source = new StringBuffer().append(text).append(separator).toString();
			int lineStart = 0;
			int lastBreak = 0;
			for (int i = 0; i < source.length(); i++) {
				char ch = source.charAt(i);
				boolean explicitBreak = ch == separator;
				// Spaces, commas and every character with a code of 255 or more count as break
				// points.
				if ((ch == ' ' || ch == ',') && isLatin1(ch) || explicitBreak || !isLatin1(ch)) {
					lastBreak = i;
				}
				boolean needsBreak = textFont.stringWidth(source.substring(lineStart, i + 1)) > width;
				if (needsBreak || explicitBreak) {
					// On overflow, the line is cut just before the character that overflowed, and
					// that character starts the next line. After an explicit break, the separator
					// itself is dropped.
					if (needsBreak) {
						lastBreak = i;
					}
					list.add(source.substring(lineStart, lastBreak));
					lineStart = explicitBreak ? lastBreak + 1 : lastBreak;
				}
			}
		} catch (Exception ignored) {
		}
		return list;
	}

	private static boolean isLatin1(char c) {
		return (short) c < 255;
	}

	private void drawSideMarkers(Graphics graphics, int mode, Image image, int y) {
		int halfW = image.getWidth() / 2;
		int height = image.getHeight();
		// The image holds two side-by-side cells. The left cell is drawn at x 1 and the right one
		// flush with the 320-pixel edge, both 2 pixels above y.
		int rightX = 320 - halfW - 1;
		int topY = y - height - 2;
		switch (mode) {
		case 0:
		case 1:
		case 4:
			drawImageCell(0, image, 1, topY, 0, graphics, halfW, height);
			break;
		case 2:
		case 8:
			drawImageCell(1, image, rightX, topY, 0, graphics, halfW, height);
			break;
		case 0x3:
		case 9:
		case 12:
			drawImageCell(0, image, 1, topY, 0, graphics, halfW, height);
			drawImageCell(1, image, rightX, topY, 0, graphics, halfW, height);
			break;
		}
	}

	private void maybeResetCounters() {
		// The non-short-circuit & means inputMode increments on every call, even while combo is 0.
		// A reset happens only once combo is nonzero and inputMode had reached 4.
		if (combo != 0 & inputMode++ >= 4) {
			resetCounters();
		}
	}

	private void resetCounters() {
		combo = 0;
		inputMode = 0;
		heldKey = 0;
	}

	private void setFocus(int x, int y, int dx, int dy, boolean follow) {
		activeFighter = null;
		focusX = x;
		comboCount2 = y;
		comboTimer = dx;
		comboDamage = dy;
		attackType = crouchState = 0;
		if (follow) {
			cameraX = focusX - cameraOffsetX;
			cameraY = comboCount2 - bottomBarY;
			// fixedBounds is cleared so this immediate snap clamps to the full map, and is
			// restored afterwards.
			boolean savedFixedBounds = fixedBounds;
			fixedBounds = false;
			updateCamera();
			if (cameraX < 0) {
				cameraX = 0;
			}
			if (cameraY < 0) {
				cameraY = 0;
			}
			fixedBounds = savedFixedBounds;
		}
	}

	private static boolean isInView(Actor actor) {
		int dist;
		// "In view" means the middle band of the 320-pixel screen, from 80 to 240.
		return (dist = actor.posX - cameraX) >= 80 && dist <= 240;
	}

	private void setFocusRole(Actor actor) {
		activeFighter = actor;
		focusX = activeFighter.posX;
	}

	private void updateCamera() {
		int xLocked = 0, yLocked = 0;
		if (activeFighter != null) {
			focusX = activeFighter.posX;
			comboCount2 = activeFighter.posY;
			// When following an actor, a zero scroll speed defaults to 4 pixels per frame on each
			// axis.
			if (comboDamage == 0) {
				comboDamage = 0x4;
			}
			if (comboTimer == 0 ) {
				comboTimer = 0x4;
			}
		}
		// In states 3 and 29, activeFighter must be non-null because it is dereferenced here. The
		// camera keeps the leader 80 or 240 pixels from the left edge depending on facing.
		if (gameState == 3 || gameState == 29) {
			if (activeFighter.facing() == 2) {
				cameraOffsetX = 0x50;
			} else {
				cameraOffsetX = 0xF0;
			}
			// Focus is only reassigned while a fighter is outside the middle band and someone is
			// moving.
			if (!isInView(player) || !isInView(player.opponent)) {
				if (player.speed != 0 || player.opponent.speed != 0) {
					int i = 0x50;
					if (isInView(player) && !isInView(player.opponent)) {
						setFocusRole(player.opponent);
					} else if (!isInView(player) && isInView(player.opponent)) {
						setFocusRole(player);
					} else if (!isInView(player) && !isInView(player.opponent)) {
						if (player.posX - cameraX < 160) {
							if (Math.abs(player.posX - cameraX - i) <= 35
									&& player.speed > 0) {
								setFocusRole(player.opponent);
							} else {
								if (Math.abs(player.posX - cameraX - i) <= 35
										&& player.speed == 0 && player.opponent.speed > 0) {
									setFocusRole(player.opponent);
								} else if (Math.abs(player.posX - cameraX - i) >= 0x50 - player.width
										&& player.speed < 0) {
									setFocusRole(player);
								}
							}
						} else if (Math.abs(player.posX - cameraX - 240) >= 285
								&& player.speed < 0) {
							setFocusRole(player);
						}
					}
					if (cameraX < focusX - (cameraOffsetX + comboTimer)) {
						if (activeFighter.opponent.posX - cameraX > activeFighter.opponent.width / 2) {
							cameraX += comboTimer;
						}
					} else if (cameraX > focusX - cameraOffsetX) {
						if (activeFighter.opponent.posX - cameraX < 320 - activeFighter.opponent.width / 2) {
							cameraX -= comboTimer;
						}
					} else {
						attackType = 0;
						xLocked = 1;
					}
				}
			}
		}
		// Vertical catch-up accelerates: the step grows by 4 each frame while the gap stays above
		// 20, and resets once settled or clamped.
		if (cameraY < comboCount2 - (bottomBarY + comboDamage + crouchState)) {
			cameraY += comboDamage + crouchState;
			if (Math.abs(cameraY - (comboCount2 - (bottomBarY + comboDamage + crouchState))) > 0x14) {
				crouchState += 0x4;
			}
		} else if (cameraY > comboCount2 - bottomBarY) {
			cameraY -= comboDamage + crouchState;
			if (Math.abs(cameraY - (comboCount2 - bottomBarY)) > 0x14) {
				crouchState += 0x4;
			}
		} else {
			crouchState = 0;
			yLocked = 1;
		}
		int i = mapWidth - 320;
		int distCopy = mapHeight - 240;
		if (fixedBounds) {
			// fixedBounds limits the right edge to lastIndex * 16. For example, lastIndex 40 gives
			// a maximum cameraX of 320.
			i = (lastIndex << 4) - 320;
		}
		if (cameraX <= 0) {
			cameraX = 0;
			attackType = 0;
			xLocked = 1;
		}
		if (cameraX >= i) {
			cameraX = i;
			attackType = 0;
			xLocked = 1;
		}
		if (cameraY <= 0) {
			cameraY = 0;
			crouchState = 0;
			yLocked = 1;
		}
		if (cameraY >= distCopy) {
			cameraY = distCopy;
			crouchState = 0;
			yLocked = 1;
		}
		if (pauseRequested) {
			pauseRequested = false;
			yLocked = xLocked = 1;
		}
		// Pending waits are flushed once, when both axes have settled while aiEnabled is set;
		// aiEnabled is then cleared.
		if (xLocked != 0 && yLocked != 0 && aiEnabled) {
			flushPendingWaits();
			aiEnabled = !aiEnabled;
		}
	}

	private void showMessage(String msg, String key) {
		int wrapWidth = screenWidth - 10;
		String s = key;
		String s1 = msg;
		effectList = null;
		pageIndex = 0;
		confirmed = false;
		currentText2 = null;
		pageIndex = 0;
		confirmed = true;
		currentText2 = s1;
		// Keys of the form "sN" select lines[section * 6 + N], where section is currentSection's
		// position in animationFrames (0 if absent). For example, position 2 and "s3" give
		// lines[15]. A non-numeric N throws NumberFormatException.
		if (s.startsWith("s")) {
			byte i = 0;
			int j = 0;
			while (j < animationFrames.length) {
				if (currentSection == animationFrames[j]) {
					i = (byte) j;
					break;
				}
				++j;
			}
			j = Integer.parseInt(s.substring(1).toString());
			String s2 = "";
			// Only a section's final line gets unlock text appended. It is suppressed when the
			// matching flag is already set or attackIndex is 0.
			if (i * 6 + j == lines.length - 1) {
				switch (characterType) {
				case 1:
				case 2:
					if (!allowInput) {
						s2 = "角色“百芝”已开启。";
					}
					break;

				case 3:
					if (!gameOver) {
						s2 = "角色“泰虎”已开启。";
					}
					break;

				case 4:
					if (!faceUp) {
						s2 = "角色“维多利亚”已开启。";
					}
					break;

				case 5:
					if (!faceDown) {
						s2 = "角色“查猜”已开启。";
					}
					break;

				case 6:
					if (!isSkipping) {
						s2 = "角色“皮纳尔”已开启。";
					}
					break;

				case 7:
					if (!hasTeach) {
						s2 = "角色“木本熊二”已开启。";
					}
					break;
				}
				if (attackIndex == 0) {
					s2 = "";
				}
			}
			effectList = wrapText(String.valueOf(String.valueOf(lines[i * 6 + j]))
					.concat(String.valueOf(String.valueOf(s2))), font, wrapWidth, '^');
		} else {
			effectList = wrapText(s1, font, wrapWidth, '^');
		}
	}
}
