import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FightCanvas extends Canvas implements Runnable {
    private int counter;
    private String[] heroNames = {"风间仁", "白头山", "艾丽莎", "雷武龙", "凌晓雨", "里奥", "杰克", "斗神"}; // 角色名称
    private String[] textLines;
    private byte info;
    private String message;
    private String text;
    private boolean canRetry;
    private int cursorX;
    private int cursorY;
    private Image image;
    private int step = 0;
    private boolean active;
    private int buttonTop = 60; // 触摸按钮列的起始 Y
    private int bottomLimit = 290; // 触摸按钮列的左边界 X
    private int frameDelay = 30; // 触摸按钮间距
    private static byte margin = 40;
    private String[] lines;
    private static Font font;
    private int lastAction;
    private int keyCode;
    private boolean autoPlay2;
    private int heldKey;
    private int battleRound;
    private int menuCount;
    private static int gameState;
    private static int confirmState;
    private Actor player;
    public boolean autoPlay;
    private byte inputMode;
    private int pendingReset;
    private int pageIndex;
    private int columns = 2;
    private LineList effectList;
    private boolean confirmed;
    private boolean clearScreen;
    private boolean confirmHeld;
    private boolean bonusOn2;
    private boolean downHeld;

    public final void pointerPressed(int x, int y) {
        this.battleRound = x;
        this.menuCount = y;

        // 右侧触摸按钮列映射为对应按键
        if ((gameState == 3 || gameState == 27) && this.battleRound > this.bottomLimit && this.battleRound < 320) {
            // Each button is 25 px tall, and rows start every frameDelay px from buttonTop with
            // exclusive bounds. With 60 and 30, row 0 covers y 61 to 84 and row 1 covers 91 to
            // 114, and touches in the gaps are ignored.
            if(this.menuCount > this.buttonTop && this.menuCount < 25 + this.buttonTop) this.keyPressed(114);
            else if(this.menuCount > this.buttonTop + this.frameDelay && this.menuCount < 25 + (this.buttonTop + this.frameDelay)) this.keyPressed(121);
            else if(this.menuCount > this.buttonTop + (this.frameDelay << 1) && this.menuCount < 25 + (this.buttonTop + (this.frameDelay << 1))) this.keyPressed(118);

            else if(this.menuCount > this.buttonTop + this.frameDelay * 3 && this.menuCount < 25 + (this.buttonTop + this.frameDelay * 3)) this.keyPressed(98);

            else if(this.menuCount > this.buttonTop + (this.frameDelay << 2) && this.menuCount < 25 + (this.buttonTop + (this.frameDelay << 2))) this.keyPressed(110);

            else if(this.menuCount > this.buttonTop + 5 * this.frameDelay && this.menuCount < 25 + (this.buttonTop + 5 * this.frameDelay)) this.keyPressed(109);
        }

        // 左下角、右下角触摸区域映射为软键
        if (this.battleRound > 0 && this.battleRound < 30 && this.menuCount > 210 && this.menuCount < 240) {
            this.keyPressed(-6);
            return;
        }

        if (this.battleRound > 290 && this.battleRound < 320 && this.menuCount > 210 && this.menuCount < 240) {
            this.keyPressed(-7);
        }
    }

    public final void keyPressed(int code) {
        if (!this.autoPlay2 && !this.clearScreen) {
            // Negative soft-key codes -6 and -7 become 6 and 7 here, and the switch below folds
            // them together with 21 and 22.
            this.lastAction = Math.abs(code);

            int rawKey = this.lastAction;

            try {
                // getGameAction throws for codes that map to no action; that exception is
                // swallowed, and lastAction keeps the absolute key code.
                switch (this.getGameAction(code)) {
                    case 1:
                        this.lastAction = 1;
                        break;
                    case 2:
                        this.lastAction = 3;
                        this.bonusOn2 = true;
                        break;
                    // Canvas.RIGHT gives 4 and sets downHeld, while Canvas.LEFT gives 3 and sets
                    // bonusOn2; keyReleased clears both flags.
                    case 5:
                        this.lastAction = 4;
                        this.downHeld = true;
                        break;
                    case 6:
                        this.lastAction = 2;
                }
            } catch (Exception e) {}

            switch (this.lastAction) {
                case 5:
                case 20:
                case 103:
                    this.lastAction = 5;
                    this.confirmHeld = true;
                    break;
                case 6:
                case 21:
                    this.lastAction = 6;
                    break;
                case 7:
                case 22:
                    this.lastAction = 7;
            }

            // While autoPlay is on, every press is reduced to 0, but the direction flags set above
            // stay on.
            if (this.autoPlay) {
                this.lastAction = 0;
            } else {
                // Letter keys override the game-action translation above, so a key whose code is
                // 'f' stays 102 even if the device also maps it to a direction.
                switch (rawKey) {
                    case 'b':
                        this.lastAction = 'b';
                        break;
                    case 'f':
                        this.lastAction = 'f';
                        break;
                    case 'g':
                        this.lastAction = 'g';
                        break;
                    case 'h':
                        this.lastAction = 'h';
                        break;
                    case 'j':
                        this.lastAction = 'j';
                        break;
                    case 'm':
                        this.lastAction = 'm';
                        break;
                    case 'n':
                        this.lastAction = 'n';
                        break;
                    case 'r':
                        this.lastAction = 'r';
                        break;
                    case 't':
                        this.lastAction = 't';
                        break;
                    case 'u':
                        this.lastAction = 'u';
                        break;
                    case 'v':
                        this.lastAction = 'v';
                        break;
                    case 'y':
                        this.lastAction = 'y';
                }

                this.keyCode = this.lastAction;

                if (gameState == 3) {

                    int action = this.lastAction;

                    // Double-press detection: the first press is stored as pending, and a second
                    // press of the same key while nothing is held turns it into the held key. A
                    // different key while one is held clears both through resetCounters.
                    if(this.pendingReset == 0) {
                        this.pendingReset = action;
                        this.inputMode = 0;

                    } else {
                        boolean noHeldKey = this.heldKey == 0;
                        boolean samePending = this.pendingReset == action;

                        if(noHeldKey & samePending) {
                            // 同一键再次按下：记为按住
                            this.pendingReset = 0;
                            this.heldKey = action;

                        } else {
                            boolean hasHeldKey = this.heldKey != 0;
                            boolean hasPending = this.pendingReset != 0;

                            if(hasHeldKey & hasPending & (this.pendingReset != this.heldKey)) this.resetCounters();
                        }
                    }

                    if(this.confirmed) {
                        int confirmKey = this.keyCode;

                        if(this.effectList != null && (confirmKey == 103 || confirmKey == 5 || confirmKey == 6)) {
                            // Page count is size / columns rounded up. For example, 5 entries in 2
                            // columns make 3 pages, so pageIndex runs from 0 to 2 and the third
                            // confirm closes the list.
                            int remainder = this.effectList.size() % this.columns;

                            if(this.pageIndex + 1 < this.effectList.size() / this.columns + (remainder == 0 ? 0 : 1)) {
                                // next page
                                this.pageIndex++;
                                this.resetInput();
                            } else {
                                // last page: close the list
                                this.resetInput();
                                this.effectList = null;
                                this.confirmed = false;
                                this.flushPendingWaits();
                            }
                        }
                    }

                    if(isSame(this.keyCode, 6)) {
                        this.setScreen(10);
                        return;
                    }

                    if(isSame(this.keyCode, 7)) {
                          // With info 0 and canRetry set, key 7 does nothing, and movement is
                          // skipped because of the else-if.
                          if (this.info != 0 || !this.canRetry) {
                              this.setScreen(9);
                              this.stopMusic();
                              // Remembers the state to return to from screen 9; gameState 29
                              // stores 29 instead.
                              confirmState = 3;
                              return;
                          }

                    } else if (this.player.state == 0 && !this.player.locked) {
                        // Up, or 't', while a direction is held becomes the same code as the upper
                        // touch buttons: 114 with bonusOn2 and 121 with downHeld.
                        if ((this.keyCode == 1 || this.keyCode == 116) && this.bonusOn2) {
                            this.keyCode = 114;
                        } else if ((this.keyCode == 1 || this.keyCode == 116) && this.downHeld) {
                            this.keyCode = 121;
                        }

                        // A held back or forward key picks state 2 or 8 depending on facing, so
                        // the same key means opposite moves for facing 1 and facing 2.
                        if ((this.heldKey == 3 || this.heldKey == 102) && this.player.state != 2) {
                            if (this.player.getFacing() == 1) {
                                this.changeActorState(this.player, null, (short) 2);
                            } else if (this.player.getFacing() == 2) {
                                this.changeActorState(this.player, null, (short) 8);
                            }
                        } else if ((this.heldKey == 4 || this.heldKey == 104) && this.player.state != 2) {
                            if (this.player.getFacing() == 1) {
                                this.changeActorState(this.player, null, (short) 8);
                            } else if (this.player.getFacing() == 2) {
                                this.changeActorState(this.player, null, (short) 2);
                            }
                        } else if (this.keyCode == 114 && (byte)(this.player.state >> 8) != 1) {
                            this.player.moveDirection = 1;
                            this.changeActorState(this.player, null, (short) 256);
                        } else if (this.keyCode == 121 && (byte)(this.player.state >> 8) != 1) {
                            this.player.moveDirection = 2;
                            this.changeActorState(this.player, null, (short) 256);
                        } else if (this.keyCode == 3 || this.keyCode == 102) {
                            if (this.player.getFacing() == 1) {
                                this.changeActorState(this.player, null, (short) 1);
                            } else if (this.player.getFacing() == 2) {
                                // Pressing away from the opponent guards (3584) only while the
                                // opponent is attacking and canGuard allows it; otherwise it is
                                // state 3.
                                if (this.isAttacking(this.player.opponent) && this.canGuard(this.player)) {
                                    this.changeActorState(this.player, null, (short) 3584);
                                } else {
                                    this.changeActorState(this.player, null, (short) 3);
                                }
                            }
                        } else if (this.keyCode == 4 || this.keyCode == 104) {
                            if (this.player.getFacing() == 1) {
                                if (this.isAttacking(this.player.opponent) && this.canGuard(this.player)) {
                                    this.changeActorState(this.player, null, (short) 3584);
                                } else {
                                    this.changeActorState(this.player, null, (short) 3);
                                }
                            } else if (this.player.getFacing() == 2) {
                                this.changeActorState(this.player, null, (short) 1);
                            }
                        } else if (this.keyCode == 109) {
                            this.isOverlapping(this.player, this.findRosterIndex((byte)0));
                        } else if (this.keyCode == 118) {
                            this.isOverlapping(this.player, this.findRosterIndex((byte)7));
                        } else if (this.keyCode == 98) {
                            this.isOverlapping(this.player, this.findRosterIndex((byte)8));
                        } else if (this.keyCode == 110) {
                            this.isOverlapping(this.player, this.findRosterIndex((byte)9));
                        } else if ((this.keyCode == 1 || this.keyCode == 116) && (byte)(this.player.state >> 8) != 1) {
                            this.player.moveDirection = 4;
                            this.changeActorState(this.player, null, (short) 256);
                        } else if ((this.keyCode == 103 || this.keyCode == 5) && (byte)(this.player.state >> 8) != 2) {
                            // The first three attacks use 512. From comboCount 3 on, the finisher
                            // state 517 is used with frame 16.
                            if (this.player.comboCount < 3) {
                                this.changeActorState(this.player, null, (short) 512);
                            } else {
                                this.changeActorState(this.player, null, (short) 517);
                                this.setFrame(this.player, 16, this.player.getFacing(), true);
                            }
                        }
                    }
                } else if (gameState == 29) {
                    if (isSame(this.keyCode, 7)) {
                        this.stopMusic();
                        this.setScreen(9);
                        confirmState = 29;
                    }
                }
            }
        }
    }

    public final void keyReleased(int code) {
        this.lastAction = 0;

        try {
            switch (this.getGameAction(code)) {
                case 2:
                    this.bonusOn2 = false;
                  break;
                case 5:
                    this.downHeld = false;
            }
        } catch (Exception e) {}

        // Releasing any key while a key is held clears the double-press state, so a key counts as
        // held only from its second press until release.
        if (this.heldKey != 0) this.resetCounters();

        switch (gameState) {
            case 3:
                this.confirmHeld = false;
                // In play, releasing a key returns states 1, 2 and 3 to state 0; other states run
                // on.
                if (this.player.state == 1 || this.player.state == 2 || this.player.state == 3) {
                    this.changeActorState(this.player, null, (short) 0);
                }

                try {
                    switch (this.getGameAction(code)) {
                        case 1:
                            break;
                        case 2:
                            this.bonusOn2 = false;
                            break;
                        case 5:
                            this.downHeld = false;
                    }
                } catch (Exception e) {}
        }
    }
}
