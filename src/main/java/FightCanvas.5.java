import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class FightCanvas extends Canvas implements Runnable {

	private int storeIndex;

	private String[] roleNames = { "风间仁", "白头山", "艾丽莎", "雷武龙", "凌晓雨", "里奥", "杰克", "斗神" };

	private String[] roleTitles;

	private Image[] roleImages;

	private byte waitTicks;

	private static int listTop = 117;

	private static int frameLengthX = 24;

	private static int frameLengthY = 24;

	private static int crossWidth = 100;

	private boolean unlimitedRage;

	private byte exitMode;

	private String linkUrl;

	private String titleText;

	private String messageText;

	private boolean messageShown;

	private int messageIndex;

	private int messageCount;

	private int logoStyle;

	private Image logoImage;

	private int scrollX = 0;

	private int logoStage;

	private boolean pauseOnly;

	private Menu fullVersionItem;

	private Menu dataStoreB;

	private Menu roleItem;

	private Menu dataStoreD;

	private Menu rageItem;

	private boolean showBanner;

	private Image[] energySets;

	private int refreshDelay = 30;

	private String statusText = "null";

	private boolean pauseRequested;

	private int animTick;

	private static byte logoDuration = 40;

	private int scrollY;

	private String[] creditsText;

	private String[] creditsText2;

	private Role introRole;

	private Role introPartner;

	private Image backImage;

	private static byte battleType;

	private static byte invincibleFlag;

	private static long lastFrameTime;

	private static Font font;

	private static int lineHeight;

	private int cursor;

	private int selectX;

	private int selectY;

	private int lastKey;

	private int pressedKey;

	private boolean pendingRefresh;

	private int counter;

	private int timeLeft;

	private static int state;

	private static int payState;

	private static int returnState;

	private static int pausedState;

	private byte frameCount;

	private Role player;

	private int invincibleTime;

	public boolean loading;

	public boolean ready;

	public int nextState = -1;

	private Loader loader;

	private static int screenMargin;

	public static int cameraX;

	public static int cameraY;

	private static int sceneWidth;

	private RoleList selectionList;

	private boolean confirmed;

	private RoleList roles = new RoleList();

	private Image[] storyImages;

	private boolean superActive;

	private int challengeIndex;

	private int musicOn;

	private VolumeControl volumeControl;

	private int volume;

	private int musicId;

	private boolean inBattle;

	private int battleTick;

	private String[] linkText;

	private String[] tipTexts;

	private static Object[] textCache;

	private boolean flashEffect;

	private boolean[] unlockFlags;

	private int autoAttackTick;

	private boolean autoAttack;

	public final void paint(Graphics graphics) {
		// Logic advances only while nothing is loading. Drawing still runs so the progress screen
		// can update.
		if (!loading) {
			frameCount++;
			updateLogic();
		}
		prepareFrame(graphics);
		switch (state) {
		case 0:
			// logo
			if (logoStage != 0) {
				if (logoStage == 1) {
					if (animTick < logoDuration / 2) {
						if (logoStyle == 0) {
							fillScreen(graphics, 10079232);
						} else if (logoStyle == 2) {
							fillScreen(graphics, 16748544);
						} else {
							fillScreen(graphics, 16777215);
						}
						// Anchor 17 is HCENTER | TOP, so the image is centred on x 160 and placed
						// at the computed top.
						graphics.drawImage(logoImage, 160, (240 - logoImage.getHeight()) / 2, 17);
					}
				} else if (logoStage == 2) {
					if (animTick < logoDuration / 2) {
						if (logoStyle == 2) {
							fillScreen(graphics, 16748544);
						}
						graphics.drawImage(getImage(0), 160, (240 - getImage(0).getHeight()) / 2, 17);
					} else {
						fillScreen(graphics, 0);
						graphics.drawImage(getImage(2), 160, (240 - getImage(0).getHeight()) / 2, 17);
					}
				}
			}

			animTick++;
			// With logoDuration 40, stage 0 lasts 40 frames and stage 1 lasts 40/2 = 20. Stage 2
			// lasts 40/3 + 80/3 = 13 + 26 = 39: the first 20 show image 0 and the rest image 2.
			if (animTick >= logoDuration / (logoStage > 0 ? logoStage + 1 : 1)
					+ (logoStage == 2 ? (logoDuration << 1) / 3 : 0)) {
				animTick = 0;
				enterScene(1, true);
			}
			break;

		case 1:
			// 音量调节
			fillScreen(graphics, 0);
			graphics.setFont(font);
			graphics.drawImage(getImage(21), 0, 0, 0);
			graphics.setColor(16777215);

			graphics.setClip(0, 0, 320, 240);
			drawSideMarkers(graphics, 4, getImage(1), 240);
			graphics.setColor(-1);

			graphics.drawString("请按左右键调节音量大小", 160, 158, 17);
			graphics.drawImage(getImage(123), 125, 118, 0);
			// The bar is 6 px per 10 volume units, so volume 50 clips to 30 px and the maximum of
			// 100 to 60 px.
			graphics.setClip(128, 118, volume / 10 * 6, 27);
			graphics.drawImage(getImage(124), 128, 118, 0);

			// Music counts as enabled unless this screen is left with the right soft key.
			musicOn = 1;
			if (isSelectKey(pressedKey)) {
				playMusic(0);
				enterScene(26, false);
				break;
			}
			if (isRightSoftKey(pressedKey)) {
				musicOn = 0;
				enterScene(26, false);
				break;
			}
			if (isLeftKey(pressedKey)) {
				if (volume > 0) {
					if (volume > 0) {
						volume -= 10;
					}
					(new StringBuffer()).append("vol = ").append(volume).toString();

					playMusic(0);
					volumeControl.setLevel(volume);
				}
				break;
			}
			if (isRightKey(pressedKey)) {
				// Checking below 99 lets the last step of 10 reach 100 but not go beyond it.
				if (volume < 99) {
					volume += 10;
				}
				(new StringBuffer()).append("vol = ").append(volume).toString();

				playMusic(0);
				volumeControl.setLevel(volume);
			}
			break;

		case 2:
			graphics.setFont(font);
			fillScreen(graphics, 0);
			drawOptionMenu(graphics);
			break;

		case 3:
		case 27:
		case 29:
		case 35:
		case 38:
		case 39: {
			// battleTick counts frames, and every 30th frame takes one unit off timeLeft, which
			// stops at 0.
			battleTick++;
			if (inBattle) {
				if (battleTick % 30 == 0) {
					timeLeft--;
				}

				if (timeLeft <= 0) {
					timeLeft = 0;
				}

				// Both cooldowns drop by one every third frame, down to 0.
				if (battleTick % 3 == 0) {
					if (this.player.cooldown > 0) {
						this.player.cooldown--;
					}

					if (this.player.target.cooldown > 0) {
						this.player.target.cooldown--;
					}
				}

				// A combo falls back to 0 once its comboTimer passes 10.
				this.player.target.comboTimer++;
				if (this.player.target.comboTimer > 10) {
					this.player.target.combo = 0;
				}

				this.player.comboTimer++;
				if (this.player.comboTimer > 10) {
					this.player.combo = 0;
				}

				if (autoAttack) {
					autoAttackTick++;
				}

				// With autoAttack on, every fourth frame triggers action 517 if the player is not
				// busy. The tick restarts either way.
				if (autoAttackTick > 3) {
					autoAttackTick = 0;
					if (this.player.busy == 0) {
						setAction(this.player, (short) 517);
						setAnimation(this.player, 16, this.player.getFlags(), true);
					}
				}
			}
			stepScript();
			checkTriggers();
			updateScene();
			updateRole(this.player);

			updateCamera();

			int count = roles.size();
			for (int i = 1; i < count; i++) {
				Role role;
				if (!(role = (Role) roles.get(i)).removed) {
					updateRole(role);
				}
			}

			drawBackground(graphics);
			if (flashEffect) {
				// The player's timer drives this flash. Frames 0-1 are black, 2-4 red, 5-6 white,
				// 7-9 red, 10-11 white, 12-13 red and 14-21 white. On frame 22 it ends, sets the
				// target's action to 1792 and resets the timer.
				int curFrame = this.player.timer++;
				if (curFrame < 2) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 240);
				} else if (curFrame < 5) {
					graphics.setColor(255, 0, 0);
					graphics.fillRect(0, 0, 320, 240);
				} else if (curFrame < 7) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 320, 240);
				} else if (curFrame < 10) {
					graphics.setColor(255, 0, 0);
					graphics.fillRect(0, 0, 320, 240);
				} else if (curFrame < 12) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 320, 240);
				} else if (curFrame < 14) {
					graphics.setColor(255, 0, 0);
					graphics.fillRect(0, 0, 320, 240);
				} else if (curFrame < 22) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 320, 240);
				} else {
					superActive = false;
					setAction(this.player.target, (short) 1792);
					this.player.timer = 0;
					flashEffect = false;
				}
			}

			// draw order: sorted by ground position and layer
			int icount[] = new int[count];
			int idepth[] = new int[count];

			for (int i = 0; i < count; i++) {
				Role spriteReference = (Role) roles.get(i);
				// The sort key is groundY shifted left by layer, so each layer doubles it. groundY
				// 100 gives 100 at layer 0 and 400 at layer 2.
				icount[i] = spriteReference.groundY << spriteReference.layer;
				idepth[i] = i;
			}

			// Entry 0 gets one extra so it never ties with another role of equal key.
			icount[0]++;
			// The keys are sorted with the index array carried along, and that gives the draw
			// order.
			quickSort(icount, idepth);
			for (int i = 0; i < count; i++) {
				Role sprite;
				if (!(sprite = (Role) roles.get(idepth[i])).removed) {
					if (sprite.container != null) {
						if (!sprite.container.removed) {
							// flashTimer advances only on frames the container is drawn. It shows
							// three tinted fills (counts 1-2, 3-4, 5-6), then a black screen with
							// the container at fixed screen position 50,150.
							sprite.container.flashTimer++;
							if (sprite.container.flashTimer < 3) {
								graphics.setColor(16308424);
								graphics.fillRect(0, 0, 320, 240);
							} else if (sprite.container.flashTimer < 5) {
								graphics.setColor(15755360);
								graphics.fillRect(0, 0, 320, 240);
							} else if (sprite.container.flashTimer < 7) {
								graphics.setColor(14163992);
								graphics.fillRect(0, 0, 320, 240);
							} else {
								graphics.setColor(0);
								graphics.fillRect(0, 0, 320, 240);
								drawRole(graphics, sprite.container, 50, 150, false);
							}
						}

						// When its animation ends the container is hidden, its owner's layer
						// returns to baseLayer and its timer is reset for reuse.
						if (sprite.container.animationDone && !sprite.container.removed) {
							sprite.container.removed = true;
							sprite.layer = sprite.baseLayer;
							sprite.container.timer = 0;
						}
					}

					if (sprite.fb != null && !sprite.fb.removed) {
						drawRole(graphics, sprite.fb, sprite.fb.posX - cameraX,
								sprite.fb.posY + (sprite.height >> 1) - cameraY, (sprite.getFlags() & 1) != 0);
						// The fb role is drawn before it moves, so the new position shows on the
						// next frame. posY is never left below groundY.
						sprite.fb.posX += sprite.fb.dx;
						sprite.fb.groundY += sprite.fb.dz;
						if (sprite.fb.posY > sprite.fb.groundY) {
							sprite.fb.posY = sprite.fb.groundY;
						}

						// It is removed once it is more than two screen margins past either end of
						// the scene, or when an effect-1 animation has finished.
						if (sprite.fb.posX < -2 * screenMargin || sprite.fb.posX > sceneWidth + 2 * screenMargin
								|| (sprite.fb.getEffect() == 1 && sprite.fb.animationDone)) {
							sprite.fb.removed = true;
						}
					}

					switch (sprite.kind) {
					case 0:
						graphics.setColor(3026478);
						// The shadow is centred on posX at groundY rather than posY, so it stays
						// on the ground while the role is in the air.
						graphics.fillRoundRect(sprite.posX - (sprite.width >> 1) - cameraX, sprite.groundY
								- (sprite.height >> 1) - cameraY, sprite.width, sprite.height, 8, 8);

						drawRole(graphics, sprite, sprite.posX - cameraX, sprite.posY + (sprite.height >> 1) - cameraY,
								(sprite.getFlags() & 1) != 0);

						if (sprite.role1 != null) {
							if (!sprite.role1.removed) {
								// role1 uses its owner's x and facing with its own y plus 15, and
								// is hidden once its animation ends.
								drawRole(graphics, sprite.role1, sprite.posX - cameraX, sprite.role1.posY + 15
										- cameraY, (sprite.getFlags() & 1) != 0);
							}

							if (sprite.role1.animationDone && !sprite.role1.removed) {
								sprite.role1.removed = true;
							}
						}
						break;

					case 9:
					case 10:
						if (!sprite.removed) {
							// Kinds 9 and 10 use posX without cameraX, so they stay put
							// horizontally on screen while still following the camera vertically.
							drawRole(graphics, sprite, sprite.posX, sprite.posY + (sprite.height >> 1) - cameraY,
									(sprite.getFlags() & 1) != 0);
						}

						if (showBanner) {
							graphics.drawImage(getImage(103), 160, 80, 17);
						}
						break;

					default:
						graphics.setColor(3026478);
						graphics.fillRoundRect(sprite.posX - (sprite.width >> 1) - cameraX, sprite.groundY
								- (sprite.height >> 1) - cameraY, sprite.width, sprite.height, 8, 8);

						drawRole(graphics, sprite, sprite.posX - cameraX, sprite.posY + (sprite.height >> 1) - cameraY,
								(sprite.getFlags() & 1) != 0);

						if (sprite.role1 != null) {
							if (!sprite.role1.removed) {
								drawRole(graphics, sprite.role1, sprite.posX - cameraX, sprite.role1.posY + 15
										- cameraY, (sprite.getFlags() & 1) != 0);
							}

							if (sprite.role1.animationDone && !sprite.role1.removed) {
								sprite.role1.removed = true;
							}
						}
						break;
					}
				}
			}

			drawEffects(graphics);
			drawHealthBars(graphics);

			drawOverlay(graphics);
			drawFlash(graphics);
			drawRoleList(graphics, 0);

			if (state == 27) {
				drawTraining(graphics);
				handleTrainingKey(pressedKey);
			} else if (state == 29) {
				graphics.setColor(-1);
				graphics.setClip(0, 0, 320, 240);
				graphics.setFont(font);
				// The text starts 320 px right of scrollY and moves 2 px left each frame,
				// restarting at 20 once scrollY drops below -640.
				graphics.drawString("精彩视频演示中，右软键退出。", scrollY + 320, 80, 0);
				scrollY -= 2;
				if (scrollY < -640) {
					scrollY = 20;
				}
			} else if (state == 35) {
				graphics.setFont(font);
				// battleTick was incremented at the top of this case, so in states 35, 38 and 39
				// the battle clock stays where it is while waitTicks counts up.
				battleTick--;
				waitTicks++;
			} else if (state == 38) {
				graphics.setFont(font);
				battleTick--;
				waitTicks++;
			} else if (state == 39) {
				graphics.setFont(font);
				battleTick--;
				waitTicks++;
			}
			if (state != 3) {
				if (state == 27) {
				}
			}
			break;
		}
		case 5:
			// 音量调节
			graphics.setFont(font);
			fillScreen(graphics, 0);
			graphics.drawImage(getImage(120), 0, 0, 0);

			graphics.setClip(0, 0, 320, 240);
			drawSideMarkers(graphics, 3, getImage(1), 240);
			graphics.setColor(-1);

			graphics.drawString("请按左右键调节音量大小", 160, 158, 17);
			graphics.drawImage(getImage(123), 88, 118, 0);
			graphics.setClip(91, 118, volume / 10 * 6, 27);
			graphics.drawImage(getImage(124), 91, 118, 0);

			// Key 6 confirms like the select key and key 7 backs out. Both return to returnState.
			if (!isSelectKey(pressedKey) && pressedKey != 6) {
				if (pressedKey == 7) {
					cursor = 0;
					setState(returnState);
					break;
				}
				if (isLeftKey(pressedKey)) {
					if (volume > 0) {
						if (volume > 0) {
							volume -= 10;
						}

						(new StringBuffer()).append("vol = ").append(volume).toString();
						playMusic(musicId);
						volumeControl.setLevel(volume);
					}
					break;
				}
				if (isRightKey(pressedKey)) {
					if (volume < 99) {
						volume += 10;
					}
					playMusic(musicId);
					volumeControl.setLevel(volume);
				}
				break;
			}
			cursor = 0;
			setState(returnState);
			break;

		case 7:
		case 8: {
			// scrolling text pages
			graphics.setFont(font);
			String credits[] = this.creditsText;

			if (state == 8) {
				credits = creditsText2;
			}

			graphics.setClip(0, 0, 320, 240);
			// One spare line is added below the last entry so that entry can scroll fully into
			// view.
			int totalHeight = (credits.length + 1) * lineHeight;
			// 57360 is 240 * 239, so the thumb is the 239 px track scaled by the visible 240 px
			// over the content height. For example, 23 lines of 20 px give totalHeight 480 and a
			// 119 px thumb.
			int barHeight = 57360 / totalHeight;
			int step = lineHeight;

			fillScreen(graphics, 0);
			graphics.drawImage(getImage(21), 0, 0, 0);
			graphics.setColor(16777215);

			for (int i20 = 0; i20 < credits.length; i20++) {
				graphics.drawString(credits[i20], 0, scrollY + i20 * lineHeight, 0);
			}

			if (credits.length * lineHeight > 239) {
				graphics.setColor(16711680);
				graphics.fillRect(318, 0, 1, 240);
				graphics.setColor(255);
				// -scrollY is 0 at the top and is mapped onto the 239 px track. The blue part sits
				// half a thumb below the yellow part drawn over it.
				graphics.fillRect(318, 0 + 239 * -scrollY / totalHeight + (barHeight >> 1), 1, barHeight);
				graphics.setColor(16776960);
				graphics.fillRect(318, 0 + 239 * -scrollY / totalHeight, 1, barHeight);
			}

			graphics.setClip(0, 0, 320, 260);
			drawSideMarkers(graphics, 2, getImage(1), 240);

			switch (pressedKey) {
			case 1:
				// Key 1 scrolls back toward the top, and scrollY never rises above 0.
				scrollY += step;
				if (scrollY > 0) {
					scrollY -= step;
				}
				break;

			case 2:
				// Key 2 scrolls down, and the step is undone once the scrolled distance would
				// exceed totalHeight - 239.
				scrollY -= step;
				if (Math.abs(scrollY) > totalHeight - 239) {
					scrollY += step;
				}
				break;

			case 7:
				releaseText();
				if (state == 8) {
					setState(2);
					break;
				}
				setState(returnState);
				break;

			default:
				break;
			}
			break;
		}
		case 9:
			// 暂停菜单
			graphics.setFont(font);
			graphics.setColor(0);
			graphics.fillRect(0, 140, 320, 100);
			graphics.setColor(16777215);

			// pausedState 29 means the demo was paused. The left soft key leaves for the main menu
			// and the right soft key resumes.
			if (pausedState != 29) {
				// Items are offered only when this is not a plain pause, and they can be bought
				// only when paused from state 3.
				if (!this.pauseOnly && !pauseRequested) {
					graphics.setColor(9264532);
					graphics.fillRect(0, 136, 320, 104);

					graphics.setColor(3284277);
					graphics.fillRect(0, 136 + 2, 320, 104 - 4);

					String s1 = "1. 获得本次战斗无敌";
					String s3 = "2. 获得无限怒气        ";

					if (rageItem.isUsed()) {
						graphics.setColor(16777215);
						drawAlignedText(graphics, s1, 160, 136 + 6, 17);
					} else {
						if (cursor == 0) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(624552);
						}
						drawAlignedText(graphics, s1, 160, 136 + 6, 17);

						if (cursor == 1) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(624552);
						}
						drawAlignedText(graphics, s3, 160, 148 + lineHeight, 17);
					}

					drawSideMarkers(graphics, 3, getImage(1), 136 + 102);

					if (pausedState == 3) {
						int i13 = 1;

						// Once rageItem is used, only the first line is shown and the cursor is
						// held at 0.
						if (!rageItem.isUsed()) {
							i13 = 2;
						}

						moveCursor(pressedKey, i13 - 1, 1);
						if (isSelectKey(pressedKey)) {
							switch (cursor) {
							case 0:
								if (!hasInvincibility()) {
									// returnState 9 brings the purchase flow back to this pause
									// menu.
									returnState = 9;
									setState(dataStoreD.stateId);
								}
								break;
							case 1:
								if (!rageItem.isUsed()) {
									returnState = 9;
									setState(rageItem.stateId);
								}
								break;
							default:
								break;
							}
						} else if (isRightSoftKey(lastKey)) {
							setState(pausedState);
							playMusic(musicId);
						}
					}
				} else {
					drawAlignedText(graphics, "游戏暂停，按右软键返回。", 160, 160, 17);
					drawSideMarkers(graphics, 2, getImage(1), 240);
				}
			} else if (pausedState == 29) {
				drawAlignedText(graphics, "是否退出精彩视频？", 160, 160, 17);
				drawSideMarkers(graphics, 3, getImage(1), 240);
			}

			if (pendingRefresh) {
				pendingRefresh = false;
			}

			// Soft keys here are read from lastKey, not pressedKey.
			if (!isLeftSoftKey(lastKey) && !isRightSoftKey(lastKey)) {
				break;
			}
			if (pausedState == 29) {
				if (isLeftSoftKey(lastKey)) {
					inBattle = false;
					enterScene(2, false);
					break;
				}
				if (isRightSoftKey(lastKey)) {
					setState(pausedState);
					playMusic(musicId);
					pauseRequested = false;
				}
				break;
			}
			if (pausedState == 3) {
				if (isRightSoftKey(lastKey)) {
					setState(pausedState);
					playMusic(musicId);
					pauseRequested = false;
				}
				break;
			}
			if (isRightSoftKey(lastKey)) {
				playMusic(musicId);
				setState(pausedState);
				pauseRequested = false;
			}
			break;

		case 10: {
			fillScreen(graphics, 0);
			graphics.setFont(font);

			moveCursor(pressedKey, 3, 1);
			if (isRightSoftKey(pressedKey)) {
				// Assigning state directly, without setState or enterScene, lets the running
				// battle carry on unchanged.
				state = 3;
			} else if (isSelectKey(pressedKey)) {
				switch (cursor) {
				case 0:
					state = 3;
					break;

				case 1:
					// returnState becomes 10, so the volume screen comes back to this menu.
					returnState = state;
					enterScene(5, false);
					break;

				case 2:
					returnState = 10;
					enterScene(7, false);
					break;

				case 3:
					enterScene(2, false);
					inBattle = false;
					break;

				default:
					break;
				}

				pressedKey = 0;
			}

			graphics.drawImage(getImage(21), 0, 0, 0);
			int rw = getImageWidth(96);
			// Image 96 holds four labels stacked, each a quarter of its height. Shifting it up by
			// rh * i inside the clip shows label i, and image 97 is drawn the same way for the
			// highlight.
			int rh = getImageHeight(96) >> 2;
			for (int i = 0; i < 4; i++) {
				graphics.setClip(0, 0, 320, 240);
				graphics.drawImage(getImage(22), 118, 26 + i * 50, 0);
				graphics.setClip(121, 33 + i * 50, rw, rh);
				graphics.drawImage(getImage(96), 121, 33 + i * 50 - rh * i, 0);

				if (i == cursor) {
					graphics.setClip(121, 33 + i * 50, rw, rh);
					graphics.drawImage(getImage(97), 121, 33 + i * 50 - rh * i, 0);
					graphics.setClip(0, 0, 320, 240);
					drawPanel(graphics, getImage(26), 113, 26 + i * 50 - 5, 76, 25);
				}
			}
			graphics.setClip(0, 0, 320, 240);
			drawSideMarkers(graphics, 3, getImage(1), 240);
			break;
		}
		case 16:
			animTick++;

			graphics.drawImage(storyImages[0], 0, 0, 0);
			// animTick is incremented first, so frames 1-5 show only the backdrop and 6-9 slide
			// image 1 with scrollY. Frames 10-12 hold it at -5, 13-17 add image 2 and 18-19 image
			// 3. Frames 20-24 show image 4, and from 25 any key opens the main menu.
			if (animTick >= 6) {
				if (animTick < 10) {
					graphics.drawImage(storyImages[1], scrollY - 137, 0, 0);
					break;
				}
				if (animTick < 13) {
					graphics.drawImage(storyImages[1], -5, 0, 0);
					break;
				}
				if (animTick < 18) {
					graphics.drawImage(storyImages[1], -5, 0, 0);
					graphics.drawImage(storyImages[2], 0, 240 - storyImages[2].getHeight(), 0);
					break;
				}
				if (animTick < 20) {
					graphics.drawImage(storyImages[1], -5, 0, 0);
					graphics.drawImage(storyImages[3], 0, 240 - storyImages[3].getHeight(), 0);
					break;
				}
				if (animTick < 25) {
					graphics.drawImage(storyImages[4], 0, 0, 0);
					break;
				}
				graphics.drawImage(storyImages[4], 0, 0, 0);
				graphics.setColor(16777215);
				graphics.drawString("按任意键继续", 160, 240 - lineHeight - 3, 17);
				if (pressedKey != 0) {
					enterScene(2, false);
				}
			}
			break;

		case 18:
			graphics.setFont(font);
			fillScreen(graphics, 0);
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
			graphics.drawImage(getImage(43), 160, 120, 3);
			if (pressedKey != 0) {
				enterScene(2, false);
			}
			break;

		case 21:
			// Loading starts once, on the first frame where content is still null. When loading
			// clears, nextState is entered and the loader is dropped.
			if (loader.content == null) {
				loader.load();
			}
			paintProgress(graphics);
			if (!loading) {
				setState(nextState);
				loader = null;
			}
			break;

		case 22:
			graphics.setFont(font);
			drawModeInfo(graphics);
			break;

		case 23:
		case 25:
			graphics.setFont(font);
			drawSelectScreen(graphics, 0);
			break;

		case 24:
			graphics.setFont(font);
			drawSelectScreen(graphics, 1);
			break;

		case 26: {
			// 开场动画
			graphics.setFont(font);
			// The timer is read before the increment, so i1 is 0 on the first frame after each
			// reset.
			int i1 = introRole.timer++;
			switch (introRole.step) {
			case 0:
				fillScreen(graphics, 14088183);
				drawRole(graphics, introRole, 160, 80, (introRole.getFlags() & 1) != 0);
				// energySets[0] slides in from the right edge at 15 px per frame.
				graphics.drawImage(energySets[0], 320 + introRole.dx, 180, 0);
				introRole.dx -= 15;
				if (introRole.animationDone) {
					introRole.step = 1;
					introRole.timer = 0;
					deleteRole(-2);
					clearResource(101);

					// Slots 0 and 1 stay null, and step 1 reads slots 2 to 14 only.
					energySets = new Image[15];
					for (int val = 2; val < 5; val++) {
						energySets[val] = loadImage("cg_" + val + ".png");
					}
					energySets[5] = loadImage("fd_kyo.png");
					energySets[6] = loadImage("fd_ryo.png");
					energySets[7] = loadImage("fd_iori.png");
					energySets[8] = loadImage("cg_14.png");
					energySets[9] = loadImage("fd_leona.png");
					energySets[10] = loadImage("cg_15.png");
					energySets[11] = loadImage("cg_16.png");
					energySets[12] = loadImage("cg_17.png");
					energySets[13] = loadImage("cg_18.png");
					energySets[14] = loadImage("cg_19.png");

					introRole.dx = 0;
					introRole.dy = 40;
				}
				break;

			case 1:
				fillScreen(graphics, 14088183);
				graphics.drawImage(energySets[10], 5, 210, 0);
				graphics.drawImage(energySets[10], 32, 210, 0);
				graphics.drawImage(energySets[10], 59, 210, 0);
				graphics.drawImage(energySets[10], 237 + 14, 210, 0);
				graphics.drawImage(energySets[10], 278, 210, 0);
				graphics.drawImage(energySets[10], 305, 210, 0);
				// The black band stays for the first 28 frames. The portrait changes every 4
				// frames (slots 2, 5, 3, 6, 4, 7, 8, 9) and each caption (slots 11-14) holds for
				// 8.
				if (i1 < 24 + 4) {
					graphics.setColor(0);
					graphics.fillRect(0, 40, 320, 98);
				}
				if (i1 < 4) {
					graphics.drawImage(energySets[2], 0, 40 - 4, 0);
					graphics.drawImage(energySets[11], 160, 205, 17);
				} else if (i1 < 4 + 4) {
					graphics.drawImage(energySets[5], 0, 40 - 4, 0);
					graphics.drawImage(energySets[11], 160, 205, 17);
				} else if (i1 < 8 + 4) {
					graphics.drawImage(energySets[3], 0, 40 - 4, 0);
					graphics.drawImage(energySets[12], 160, 205, 17);
				} else if (i1 < 12 + 4) {
					graphics.drawImage(energySets[6], 0, 40 - 4, 0);
					graphics.drawImage(energySets[12], 160, 205, 17);
				} else if (i1 < 16 + 4) {
					graphics.drawImage(energySets[4], 0, 40 - 4, 0);
					graphics.drawImage(energySets[13], 160, 205, 17);
				} else if (i1 < 20 + 4) {
					graphics.drawImage(energySets[7], 0, 40 - 4, 0);
					graphics.drawImage(energySets[13], 160, 205, 17);
				} else if (i1 < 24 + 4) {
					graphics.drawImage(energySets[8], 0, 40 - 4, 0);
					graphics.drawImage(energySets[14], 160, 205, 17);
				} else if (i1 < 28 + 4) {
					graphics.drawImage(energySets[9], 0, 40 - 4, 0);
					graphics.drawImage(energySets[14], 160, 205, 17);
				}
				// backImage is tiled three times and scrolls left 25 px a frame while i1 is below
				// 33, 825 px in all.
				graphics.drawImage(backImage, introRole.dx, introRole.dy, 0);
				graphics.drawImage(backImage, introRole.dx + backImage.getWidth(), introRole.dy, 0);
				graphics.drawImage(backImage, introRole.dx + 2 * backImage.getWidth(), introRole.dy, 0);

				if (i1 < ((23 + 9) + 1)) {
					introRole.dx -= 25;
				} else {
					introRole.step = 2;
					introRole.dx = 0;
					introRole.timer = 0;
					energySets = new Image[1];
					for (int val = 0; val < energySets.length; val++) {
						energySets[val] = loadImage("cg_" + val + ".png");
					}
					addRole(17, 0, 0, 0, 1, "CGDOWN");
					// step is stored on the role, so it is set again on the newly fetched role 0.
					introRole = getRole(0);
					introRole.step = 2;
				}
				break;

			case 2:
				fillScreen(graphics, 14088183);
				introRole.dx -= 15;
				drawRole(graphics, introRole, 160, 100, (introRole.getFlags() & 1) != 0);
				graphics.drawImage(energySets[0], 320 + introRole.dx, 30, 0);
				if (introRole.animationDone) {
					introRole.step = 3;
					introRole.timer = 0;
					deleteRole(-2);
					clearResource(88);
					energySets = new Image[15];
					for (int val = 0; val < 2; val++) {
						if (val != 1) {
							energySets[0] = loadImage("cg_" + 0 + ".png");
						}
					}
					energySets[2] = loadImage("cg_5.png");
					energySets[3] = loadImage("cg_6.png");
					energySets[4] = loadImage("cg_7.png");
					energySets[5] = loadImage("fd_kim.png");
					energySets[6] = loadImage("fd_terry.png");
					energySets[7] = loadImage("fd_athean.png");
					energySets[8] = loadImage("cg_20.png");
					energySets[9] = loadImage("fd_gis.png");
					energySets[10] = loadImage("cg_15.png");
					energySets[11] = loadImage("cg_21.png");
					energySets[12] = loadImage("cg_22.png");
					energySets[13] = loadImage("cg_23.png");
					energySets[14] = loadImage("cg_24.png");
					introRole.dx = 0;
					introRole.dy = 133;
				}
				break;

			case 3:
				fillScreen(graphics, 14088183);
				graphics.drawImage(energySets[10], 5, 50, 0);
				graphics.drawImage(energySets[10], 32, 50, 0);
				graphics.drawImage(energySets[10], 59, 50, 0);
				graphics.drawImage(energySets[10], 237 + 14, 50, 0);
				graphics.drawImage(energySets[10], 278, 50, 0);
				graphics.drawImage(energySets[10], 305, 50, 0);
				if (i1 < 24 + 4) {
					graphics.setColor(0);
					graphics.fillRect(0, 133, 320, 98);
				}
				if (i1 < 4) {
					graphics.drawImage(energySets[2], 0, 129, 0);
					graphics.drawImage(energySets[11], 160, 45, 17);
				} else if (i1 < 4 + 4) {
					graphics.drawImage(energySets[5], 0, 129, 0);
					graphics.drawImage(energySets[11], 160, 45, 17);
				} else if (i1 < 8 + 4) {
					graphics.drawImage(energySets[3], 0, 129, 0);
					graphics.drawImage(energySets[12], 160, 45, 17);
				} else if (i1 < 12 + 4) {
					graphics.drawImage(energySets[6], 0, 129, 0);
					graphics.drawImage(energySets[12], 160, 45, 17);
				} else if (i1 < 16 + 4) {
					graphics.drawImage(energySets[4], 0, 129, 0);
					graphics.drawImage(energySets[13], 160, 45, 17);
				} else if (i1 < 20 + 4) {
					graphics.drawImage(energySets[7], 0, 129, 0);
					graphics.drawImage(energySets[13], 160, 45, 17);
				} else if (i1 < 24 + 4) {
					graphics.drawImage(energySets[8], 0, 129, 0);
					graphics.drawImage(energySets[14], 160, 45, 17);
				} else if (i1 < 28 + 4) {
					graphics.drawImage(energySets[9], 0, 129, 0);
					graphics.drawImage(energySets[14], 160, 45, 17);
				}
				graphics.drawImage(backImage, introRole.dx, introRole.dy, 0);
				graphics.drawImage(backImage, introRole.dx + backImage.getWidth(), introRole.dy, 0);
				graphics.drawImage(backImage, introRole.dx + 2 * backImage.getWidth(), introRole.dy, 0);
				if (i1 < ((23 + 9) + 1)) {
					introRole.dx -= 25;
				} else {
					introRole.step = 4;
					introRole.timer = 0;

					deleteRole(-2);
					clearResource(88);

					addRole(18, 0, 0, 0, 1, "CGDOWN1");
					addRole(19, 0, 0, 0, 1, "CGDOWN1");
					introRole = getRole(0);
					introRole.step = 4;
					introPartner = getRole(1);
					introRole.dx = 160 - backImage.getWidth();
					introRole.dy = 160;
				}
				break;

			case 4:
				fillScreen(graphics, 14088183);
				drawRole(graphics, introRole, 160, 40, (introRole.getFlags() & 1) != 0);
				// Both roles use introRole's flip flag, and the step advances on introRole's
				// animation alone.
				drawRole(graphics, introPartner, 160, 200, (introRole.getFlags() & 1) != 0);
				if (introRole.animationDone) {
					introRole.step = 5;
					introRole.timer = 0;
					energySets = new Image[2];
					energySets[0] = loadImage("cg_8.png");
					energySets[1] = loadImage("cg_9.png");
				}
				break;

			case 5:
				fillScreen(graphics, 14088183);
				if (i1 < 3) {
					graphics.drawImage(energySets[0], 160, 120 - energySets[0].getHeight() / 2, 17);
				} else if (i1 < 6) {
					graphics.drawImage(energySets[1], 160, 120 - energySets[1].getHeight() / 2, 17);
				}
				// Frame 6 shows only the fill, and the next step starts on frame 7.
				if (i1 > 6) {
					deleteRole(-2);
					clearResource(37);

					addRole(20, 0, 0, 0, 1, "CGDOWN1");
					addRole(21, 0, 0, 0, 1, "CGDOWN1");
					introRole = getRole(0);
					introRole.step = 6;
					introPartner = getRole(1);
				}
				break;

			case 6:
				fillScreen(graphics, 14088183);
				drawRole(graphics, introRole, 160, 40, (introRole.getFlags() & 1) != 0);
				drawRole(graphics, introPartner, 160, 200, (introRole.getFlags() & 1) != 0);
				if (introRole.animationDone) {
					introRole.step = 7;
					introRole.timer = 0;
					energySets = new Image[2];
					energySets[0] = loadImage("cg_8.png");
					energySets[1] = loadImage("cg_9.png");
				}
				break;

			case 7:
				fillScreen(graphics, 14088183);
				if (i1 < 3) {
					graphics.drawImage(energySets[0], 160, 120 - energySets[0].getHeight() / 2, 17);
				} else if (i1 < 6) {
					graphics.drawImage(energySets[1], 160, 120 - energySets[1].getHeight() / 2, 17);
				}
				if (i1 > 6) {
					introRole.step = 8;
					introRole.timer = 0;
					energySets = null;
					energySets = new Image[2];
					energySets[0] = loadImage("cg_10.png");
					energySets[1] = loadImage("cg_1.png");
					introRole.dx = 0;
					introRole.dy = 120 - energySets[0].getHeight() / 2 + 10;
				}
				break;

			case 8:
				fillScreen(graphics, 14088183);
				// Here energySets[1] moves left 15 px per frame for 32 frames (480 px). The clip
				// starts at the same x and uncovers energySets[0], which rises 1 px per frame. The
				// fills mask everything outside the band and right of the moving image.
				graphics.setClip(introRole.dx, 120 - energySets[1].getHeight() / 2, 640, energySets[1].getHeight());
				graphics.drawImage(energySets[0], 160, introRole.dy, 17);
				graphics.setClip(0, 0, 320, 240);
				graphics.setColor(14088183);
				graphics.fillRect(0, 0, 320, 120 - energySets[1].getHeight() / 2);
				graphics.fillRect(0, 120 + energySets[1].getHeight() / 2, 320, 120);
				graphics.fillRect(introRole.dx + energySets[1].getWidth(), 120 - energySets[1].getHeight() / 2, 320,
						energySets[1].getHeight());
				graphics.drawImage(energySets[1], introRole.dx, 120 - energySets[1].getHeight() / 2, 0);

				if (i1 < 32) {
					introRole.dy--;
				}

				if (i1 < 32) {
					introRole.dx -= 15;
				} else {
					introRole.step = 9;
					introRole.timer = 0;
					energySets = null;
					energySets = new Image[3];
					energySets[0] = loadImage("cg_11.png");
					energySets[1] = loadImage("cg_12.png");
					energySets[2] = loadImage("cg_13.png");
					introRole.dx = 0;
					introRole.dy = energySets[0].getWidth();
				}
				break;

			case 9:
				fillScreen(graphics, 14088183);
				// The two halves move 3 px apart every 3 frames, up to 9 px, while the black bars
				// grow from 56 to 86 px. From frame 12 energySets[2] replaces the right half, and
				// at frame 30 the intro ends and its images are released.
				if (i1 < 3) {
					graphics.drawImage(energySets[0], introRole.dx, 120 - energySets[0].getHeight() / 2, 0);
					graphics.drawImage(energySets[1], introRole.dy, 120 - energySets[0].getHeight() / 2, 0);
				} else if (i1 < 6) {
					graphics.drawImage(energySets[0], introRole.dx + 3, 120 - energySets[0].getHeight() / 2, 0);
					graphics.drawImage(energySets[1], introRole.dy - 3, 120 - energySets[0].getHeight() / 2, 0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 40 + 16);
					graphics.fillRect(0, 200 - 16, 320, 40 + 16);
				} else if (i1 < 9) {
					graphics.drawImage(energySets[0], introRole.dx + 6, 120 - energySets[0].getHeight() / 2, 0);
					graphics.drawImage(energySets[1], introRole.dy - 6, 120 - energySets[0].getHeight() / 2, 0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 40 + 16 + 10);
					graphics.fillRect(0, 200 - 16 - 10, 320, 40 + 16 + 10);
				} else if (i1 < 12) {
					graphics.drawImage(energySets[0], introRole.dx + 9, 120 - energySets[0].getHeight() / 2, 0);
					graphics.drawImage(energySets[1], introRole.dy - 9, 120 - energySets[0].getHeight() / 2, 0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 40 + 16 + 20);
					graphics.fillRect(0, 200 - 16 - 20, 320, 40 + 16 + 20);
				} else if (i1 < 30) {
					graphics.drawImage(energySets[0], introRole.dx + 9, 120 - energySets[0].getHeight() / 2, 0);
					graphics.drawImage(energySets[2], introRole.dy - 9, 120 - energySets[2].getHeight() / 2, 0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 40 + 16 + 30);
					graphics.fillRect(0, 200 - 16 - 30, 320, 40 + 16 + 30);
				} else {
					enterScene(2, false);
					backImage = null;
					energySets = null;
				}
				break;

			default:
				break;
			}
			break;
		}
		case 28:
			graphics.setFont(font);
			graphics.drawImage(getImage(120), 0, 0, 0);

			drawRoleList(graphics, 0);
			drawSideMarkers(graphics, 3, getImage(1), 240);

			// Select or key 6 starts training in state 27, and key 7 returns to state 22. Both
			// clear the selection first.
			if (!isSelectKey(pressedKey) && pressedKey != 6) {
				if (pressedKey == 7) {
					selectionList = null;
					confirmed = false;

					enterScene(22, false);
				}
				break;
			}
			selectionList = null;
			confirmed = false;

			enterScene(27, false);
			break;

		case 30: {
			// 挑战说明
			graphics.setFont(font);
			graphics.drawImage(energySets[0], 0, 0, 0);
			graphics.setColor(-1);

			String sti[] = { "干净利落", "争分夺秒", "防守专家", "攻击天才", "格斗天使" };

			// challengeIndex must be 0-4 to index the five names.
			graphics.drawString("挑战" + (challengeIndex + 1) + "：" + sti[challengeIndex], 160, 10, 17);

			for (int i1 = 0; i1 < this.creditsText.length; i1++) {
				graphics.drawString(this.creditsText[i1], 2, 40 + i1 * lineHeight, 0);
			}
			drawSideMarkers(graphics, 3, getImage(1), 240);

			if (!isSelectKey(pressedKey) && pressedKey != 6) {
				if (pressedKey == 7) {
					enterScene(22, false);
				}
				break;
			}
			battleType = 2;
			enterScene(3, false);
			break;
		}
		case 31:
			graphics.setFont(font);
			paintSettings(graphics);
			break;

		case 32: {
			// 挑战失败
			graphics.setFont(font);
			graphics.drawImage(energySets[0], 0, 0, 0);
			graphics.setColor(-1);
			String stri[] = { "干净利落", "争分夺秒", "防守专家", "攻击天才", "格斗天使" };

			graphics.drawString("挑战" + stri[challengeIndex] + "失败", 160, 10, 17);
			drawSideMarkers(graphics, 3, getImage(1), 240);

			if (!isSelectKey(pressedKey) && pressedKey != 6) {
				if (pressedKey == 7) {
					enterScene(2, false);
				}
				break;
			}
			enterScene(2, false);
			break;
		}
		case 33: {
			// 挑战成功
			graphics.setFont(font);
			graphics.drawImage(energySets[0], 0, 0, 0);
			graphics.setColor(-1);
			String stri1[] = { "干净利落", "争分夺秒", "防守专家", "攻击天才", "格斗天使" };
			// Here challengeIndex already points past the challenge just won, so its name is at
			// challengeIndex - 1, and 5 means all five are done.
			if (challengeIndex >= 5) {
				graphics.drawString("恭喜所有挑战完成", 160, 10, 17);
			} else {
				graphics.drawString("挑战" + stri1[challengeIndex - 1] + "成功", 160, 10, 17);
			}

			drawSideMarkers(graphics, 3, getImage(1), 240);

			if (!isSelectKey(pressedKey) && pressedKey != 6) {
				if (pressedKey == 7) {
					enterScene(2, false);
				}
				break;
			}
			if (challengeIndex >= 5) {
				enterScene(2, false);
				break;
			}
			enterScene(30, false);
			break;
		}
		case 34: {
			graphics.setFont(font);
			graphics.drawImage(storyImages[0], 0, 0, 0);
			graphics.drawImage(storyImages[5], 5, 5, 0);
			Role sprite;
			if (!(sprite = getRole(0)).removed) {
				drawRole(graphics, sprite, 161, 105, (sprite.getFlags() & 1) != 0);
			}

			updateRole(sprite);

			// the options appear only once the role animation has finished
			if (!sprite.removed) {
				// Returning here skips the pressedKey reset at the end of paint, so a key pressed
				// while the role animates stays pending until the options appear.
				return;
			}
			int ay[] = { 189, 119, 49 };
			int ay2[] = { 41, 90, 139 };
			int l10 = storyImages[2].getWidth();
			int k2 = storyImages[2].getHeight() / 3;

			for (int j15 = 0; j15 < 3; j15++) {
				graphics.setClip(0, 0, 320, 240);
				graphics.drawImage(storyImages[1], ay[j15], ay2[j15], 0);
				// storyImages[2] holds three labels stacked, each k2 tall. Row j15 is shown by
				// shifting the image up inside the clip.
				graphics.setClip(ay[j15] + 3, ay2[j15] + 7, l10, k2);
				graphics.drawImage(storyImages[2], ay[j15] + 3, ay2[j15] + 7 - j15 * k2, 0);

				if (j15 == cursor) {
					graphics.setClip(ay[j15] + 3, ay2[j15] + 7, l10, k2);
					graphics.drawImage(storyImages[3], ay[j15] + 3, ay2[j15] + 7 - j15 * k2, 0);
					graphics.setClip(0, 0, 320, 240);
					drawPanel(graphics, storyImages[4], ay[j15] - 5, ay2[j15] - 5, 76, 25);
				}
			}
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(16777215);
			// Each tip is split after its ninth character into two lines, so tipTexts 6 to 8 need
			// at least 9 characters.
			drawAlignedText(graphics, tipTexts[cursor + 6].substring(0, 9), 160, 190 + 8, 17);
			drawAlignedText(graphics, tipTexts[cursor + 6].substring(9, tipTexts[cursor + 6].length()),
					160, 190 + 8 + 1 * (lineHeight + 2), 17);
			drawSideMarkers(graphics, 3, getImage(1), 240);

			moveCursor(pressedKey, 2, 1);
			if (isSelectKey(pressedKey)) {
				// Clearing removed replays animation 1 and hides the options until it ends. The
				// right soft key also sets step 100.
				sprite.removed = false;
				setAnimation(sprite, 1, sprite.getFlags(), true);
				break;
			}
			if (isRightSoftKey(pressedKey)) {
				sprite.removed = false;
				setAnimation(sprite, 1, sprite.getFlags(), true);
				sprite.step = 100;
			}
			break;
		}
		case 36:
		case 37:
			waitTicks++;
			break;

		case 41:
			// 操作失败
			pendingRefresh = false;
			fillScreen(graphics, 0);
			graphics.setFont(font);
			graphics.setColor(-1);
			graphics.drawString("操作失败。", 160, 120, 17);
			// Anchor 36 is BOTTOM | LEFT, so the label sits in the bottom-left corner.
			graphics.drawString("确定", 0, 240, 36);

			if (!isSelectKey(pressedKey) && pressedKey != 6) {
				break;
			}
			// payState names the flow that failed and picks where to go back to. Other values end
			// at the main menu with exitMode 2.
			switch (payState) {
			case 35:
				exitMode = 2;
				enterScene(2, false);
				break;

			case 36:
				enterScene(22, false);
				break;

			case 37:
				enterScene(returnState, false);
				break;

			case 38:
				state = 3;
				break;

			case 39:
				state = 3;
				break;

			default:
				exitMode = 2;
				enterScene(2, false);
				break;
			}
			break;

		case 42:
			// 操作成功，已保存数据
			pendingRefresh = false;
			fillScreen(graphics, 0);
			graphics.setFont(font);
			graphics.setColor(-1);
			graphics.drawString("操作成功！", 160, 120, 17);
			graphics.drawString("已保存数据。", 160, 120 + lineHeight + 2, 17);
			graphics.drawString("确定", 0, 240, 36);

			if (!isSelectKey(pressedKey) && pressedKey != 6) {
				break;
			}
			switch (payState) {
			case 35:
				for (int i = fullVersionItem.start; i < fullVersionItem.elementCount; i++) {
					fullVersionItem.removeOne();
				}

				// exitMode 2 resumes the battle. Mode 1 saves, switches to 2 and returns to the
				// main menu.
				if (exitMode == 2) {
					state = 3;
					break;
				}
				if (exitMode == 1) {
					exitMode = 2;
					saveGame();
					enterScene(2, false);
				}
				break;

			case 36:
				for (int i = dataStoreB.start; i < dataStoreB.elementCount; i++) {
					dataStoreB.removeOne();
				}

				enterScene(25, false);
				break;

			case 37:
				enterScene(returnState, false);
				applySelection(storeIndex);
				roleItem.apply();
				saveGame();
				enterScene(returnState, false);
				break;

			case 38:
				for (int i = dataStoreD.start; i < dataStoreD.elementCount; i++) {
					dataStoreD.removeOne();
				}

				invincibleFlag = 1;
				// Invincibility is set to last 50 in invincibleTime units.
				invincibleTime = 50;
				dataStoreD.apply();
				state = 3;
				break;

			case 39:
				for (int i = rageItem.start; i < rageItem.elementCount; i++) {
					rageItem.removeOne();
				}

				// The rage purchase also sets lives to 3 and stamina to 99, then saves.
				this.player.lives = 3;
				this.player.stamina = 99;
				unlimitedRage = true;
				saveGame();
				state = 3;
				break;

			default:
				exitMode = 2;
				enterScene(2, false);
				break;
			}
			break;

		case 43:
			graphics.setFont(font);
			fillScreen(graphics, 0);

			graphics.setColor(16777215);
			for (int i14 = 0; i14 < linkText.length; i14++) {
				graphics.drawString(linkText[i14], 160, 120 - lineHeight + i14 * lineHeight, 17);
			}

			if (!isSelectKey(pressedKey) && pressedKey != 6) {
				if (pressedKey == 7) {
					stopMusic();
					Fighter.exit();
				}
			} else {
				// If the request throws, the exception is ignored and the game still exits.
				try {
					((MIDlet) Fighter.instance).platformRequest(this.linkUrl);
				} catch (Exception exception) {
				}
				stopMusic();
				Fighter.exit();
			}
			drawSideMarkers(graphics, 3, getImage(1), 240);
			break;

		default:
			break;
		}
		// Each key press is seen by one frame only.
		pressedKey = 0;
	}

}
