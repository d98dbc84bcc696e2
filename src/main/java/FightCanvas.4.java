import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the menus, the key-binding screen and the loading bar, and also handles menu
 * input while it paints.
 */
public final class FightCanvas extends Canvas implements Runnable {

    private String[] heroNames = {"风间仁","白头山","艾丽莎","雷武龙","凌晓雨","里奥","杰克","斗神"};
    private String[] infoLines;
    private byte menuState;
    private static int gridSize = 24;
    private boolean running;
    private String statusText;
    private int counter;
    private boolean ready;
    private boolean pending;
    private int frameDelay = 30;
    private String lastCommand = "null";
    private String[] creditLines;
    private byte selectedKeyIndex = 0;
    private static byte cpuLevel;
    private static Font font;
    private static int lineHeight;
    private int heroIndex;
    private int preAction;
    private int action;
    private int fightMenuSelIdx;
    private static int screenId;
    private Actor player1;
    private boolean dirty;
    public int loadProgress;
    public boolean autoProgress;
    public boolean progressHidden;
    private Dialog sceneDialog;
    private short[][] frameData;
    private int combo1;
    private int combo2;
    private Actor activeFighter;
    private Image[] imageCache;
    private byte[] keyBuffer;
    private byte keySetStep;
    private static String[] characterIds;
    private static Object[] cache;
    private boolean[] imageLoaded;

    /**
     * Draws the key-binding screen and advances its step machine from the current action. Here
     * heroIndex is reused as the skill index and stays in 0..3.
     */
    private void paintFeature(Graphics g) {
        int centerX = 160;
        int[] keyBoxX = {40, 180};
        int[] keyBoxY = {170, 170};
        int[] skillActions = {9, 513, 514, 515};
        String[] skillNames = {"爆气", "必杀一", "必杀二", "必杀三"};
        String[] keyNames = {"0键", "7键", "8键", "9键"};
        byte[] keyValues = {0, 7, 8, 9};
        int keyChoice = 0;

        // 绘制背景
        g.drawImage(this.imageCache[0], 0, 0, 0);
        g.drawImage(this.imageCache[4], centerX, 5, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.imageCache[1], 20, 80, 0);
        // With heroIndex in 0..3 this draws one of images 5..8, so image 9 is free for the arrow
        // in steps 1 and 2.
        g.drawImage(this.imageCache[5 + this.heroIndex], centerX, keyBoxY[0] - 30, Graphics.TOP | Graphics.HCENTER);
        this.drawTransformed(g, this.imageCache[1], 300, 80, 24);
        
        // The extra tile covers the leftover width. For example, a 48 px tile gives 320/48+1 = 7
        // tiles, which is 336 px.
        for (int i = 0; i < (320 / this.imageCache[2].getWidth() + 1); i++) {
            g.drawImage(this.imageCache[2], i * this.imageCache[2].getWidth(), 205, 0);
        }

        g.setColor(0xffffffff);
        for (int i = 0; i < this.creditLines.length; i++) {
            g.drawString(this.creditLines[i], centerX, 215 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }

        // Key binding steps: 0 pick skill, 1 pick key, 2 confirm, 3 done
        switch (this.keySetStep) {
            case 0:
                g.drawImage(this.imageCache[3], keyBoxX[0], keyBoxY[0], 0);
                this.drawNumber(g, "" + this.keyBuffer[this.heroIndex], this.getImage(7), keyBoxX[0] + 15, keyBoxY[0] + 6);
                if (this.action == 3 || this.action == 102) {
                    // The post-decrement compares the old value, so 0 wraps to 3 and 2 becomes 1.
                    if (this.heroIndex-- == 0) {
                        this.heroIndex = 3;
                    }
                    this.setActorAction(this.player1, null, (short) skillActions[this.heroIndex]);
                } else if (this.action == 4 || this.action == 104) {
                    // The post-increment compares the old value, so 3 wraps to 0.
                    if (this.heroIndex++ == 3) {
                        this.heroIndex = 0;
                    }
                    this.setActorAction(this.player1, null, (short) skillActions[this.heroIndex]);
                } else if (this.isConfirmKey(this.action)) {
                    this.keySetStep = 1;
                    this.creditLines = splitText("请选择按键（0,7,8,9 可用）", 315, font, '\n');
                } else if (this.action == 7) {
                    this.enterScene(2, false);
                }
                break;
            case 1:
                g.drawImage(this.imageCache[3], keyBoxX[0], keyBoxY[0], 0);
                this.drawNumber(g, "" + this.keyBuffer[this.heroIndex], this.getImage(7), keyBoxX[0] + 15, keyBoxY[0] + 6);
                g.drawImage(this.imageCache[9], centerX, keyBoxY[1] + 4, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.imageCache[3], keyBoxX[1], keyBoxY[1], 0);
                // These four action codes pick keyChoice 0..3 in the same order as keyValues and
                // keyNames.
                if (this.action == 109 || this.action == 118 || this.action == 98 || this.action == 110) {
                    if (this.action == 109) {
                        keyChoice = 0;
                    }
                    if (this.action == 118) {
                        keyChoice = 1;
                    }
                    if (this.action == 98) {
                        keyChoice = 2;
                    }
                    if (this.action == 110) {
                        keyChoice = 3;
                    }
                    this.selectedKeyIndex = (byte) keyChoice;
                    this.creditLines = splitText("是否将" + skillNames[this.heroIndex] + "键值设置为" + keyNames[keyChoice] + "？",
                            315, font, '\n');
                    this.keySetStep = 2;
                } else if (this.action == 7) {
                    this.keySetStep = 0;
                    this.creditLines = splitText("按左右键选择技能，按确定键进入设置", 315, font, '\n');
                }
                break;
            case 2:
                g.drawImage(this.imageCache[3], keyBoxX[0], keyBoxY[0], 0);
                this.drawNumber(g, "" + this.keyBuffer[this.heroIndex], this.getImage(7), keyBoxX[0] + 15, keyBoxY[0] + 6);
                g.drawImage(this.imageCache[9], centerX, keyBoxY[1] + 4, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.imageCache[3], keyBoxX[1], keyBoxY[1], 0);
                this.drawNumber(g, "" + keyValues[this.selectedKeyIndex], this.getImage(7), keyBoxX[1] + 15, keyBoxY[1] + 6);
                if (this.isConfirmKey(this.action)) {
                    // Swap the chosen key with the one the skill had before
                    byte otherSlot = 0;
                    byte oldKey = this.keyBuffer[this.heroIndex];
                    for (byte slot = 0; slot < this.keyBuffer.length; slot++) {
                        if (this.keyBuffer[slot] == keyValues[this.selectedKeyIndex]) {
                            otherSlot = slot;
                            break;
                        }
                    }
                    // This rewrites the first slot holding the old key, not necessarily slot
                    // heroIndex. For example, {0,7,8,9} with the old key 7 and 9 chosen gives
                    // {0,9,8,7}. Choosing the key already bound leaves the buffer unchanged.
                    for (byte slot = 0; slot < this.keyBuffer.length; slot++) {
                        if (this.keyBuffer[slot] == oldKey) {
                            this.keyBuffer[slot] = keyValues[this.selectedKeyIndex];
                            break;
                        }
                    }
                    this.keyBuffer[otherSlot] = oldKey;
                    this.keySetStep = 3;
                    this.creditLines = splitText("设置成功！按确定键返回。", 315, font, '\n');
                } else if (this.action == 7) {
                    this.keySetStep = 0;
                    this.creditLines = splitText("按左右键选择技能，按确定键进入设置", 315, font, '\n');
                }
                break;
            case 3:
                if (this.isConfirmKey(this.action)) {
                    this.keySetStep = 0;
                    this.creditLines = splitText("按左右键选择技能，按确定键进入设置", 315, font, '\n');
                }
                break;
            default:
                break;
        }

        // Bit 0 of the player's state selects the mirrored pose.
        this.drawRole(g, this.player1, centerX, 110, (this.player1.getState() & 1) != 0);
        drawSideMarkers(g, 3, this.getImage(1), 240);
    }

    /**
     * True whenever cpuLevel is nonzero.
     */
    private static boolean isSoundOn() {
        return cpuLevel != 0;
    }

    private void resetInput() {
        this.action = 0;
        this.fightMenuSelIdx = 0;
        this.preAction = 0;
    }

    /**
     * Dialog is built before the input reset, and the starting index is 1 only for scenes 0x22 and
     * 0x16.
     */
    private void enterScene(int action,boolean direction) {
        this.sceneDialog = new Dialog(this,action,action,direction);
        this.resetInput();
        this.heroIndex = (0x22 == action || 0x16 == action?1:0);
        this.resetShake();
    }

    /**
     * Uses the same starting index rule as enterScene, then clears shake and pending input.
     */
    public final void setScreen(int i) {
        screenId = i;
        if(0x22 == screenId || 0x16 == screenId) {
            this.heroIndex=1;
        }
        else {
            this.heroIndex = 0;
        }
        resetShake();
        resetInput();
    }

    /**
     * Screens 23, 24 and 25 use a two-column grid of 8 entries. Up and down move by 2 and wrap,
     * and left and right step by 1. characterIds is read at heroIndex+1, so it needs at least 9
     * entries. Screen 24 reloads cache slots 20 and 33, while screens 23 and 25 reload 19 and 32.
     */
    private void navigate(int k, int len,int f) {
        if(isSame(k,1)||isSame(k,116)){
            if(screenId == 24){
                // Moving up wraps the top row to the bottom, so 0 goes to 6, 1 to 7 and 4 to 2.
                if(this.heroIndex<2){
                    this.heroIndex+=6;
                }else{
                    this.heroIndex-=2;
                }
                Object[] access=cache;
                String path="u_n_"+characterIds[this.heroIndex+1]+".png";
                access[20] = this.createImageFromPack(path);
                access[33] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(screenId == 23 || screenId == 25){
                if(this.heroIndex<2){
                    this.heroIndex+=6;
                }else{
                    this.heroIndex-=2;
                }
                Object[] images=cache;
                String path="u_n_"+characterIds[this.heroIndex+1]+".png";
                images[19] = this.createImageFromPack(path);
                images[32] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(screenId != 2){
                this.heroIndex = this.wrapIndex(this.heroIndex,len,-1);
            }
        }else if(isSame(k,2)||isSame(k,98)){
            if(screenId == 24){
                // Moving down wraps the bottom row to the top, so 6 goes to 0, 7 to 1 and 3 to 5.
                if(this.heroIndex>5){
                    this.heroIndex-=6;
                }else{
                    this.heroIndex+=2;
                }
                Object[] access=cache;
                String path="u_n_"+characterIds[this.heroIndex+1]+".png";
                access[20] = this.createImageFromPack(path);
                access[33] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(screenId == 23 || screenId == 25){
                if(this.heroIndex>5){
                    this.heroIndex-=6;
                }else{
                    this.heroIndex+=2;
                }
                Object[] access=cache;
                String path="u_n_"+characterIds[this.heroIndex+1]+".png";
                access[19] = this.createImageFromPack(path);
                access[32] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(screenId != 2){
                this.heroIndex = this.wrapIndex(this.heroIndex,len,1);
            }
        }else if(this.isHealCode(k)){
            // Screens 2, 0x16 and 0x22 never match 24, 23 or 25, so the if chain below it runs at
            // most one branch.
            if(screenId == 2 || screenId == 0x16 || screenId == 0x22) {
                this.heroIndex = this.wrapIndex(this.heroIndex,len,-1);
            }
            if(screenId == 24){
                this.heroIndex = this.wrapIndex(this.heroIndex,len,-1);
                Object[] access=cache;
                String path="u_n_"+characterIds[this.heroIndex+1]+".png";
                access[20] = this.createImageFromPack(path);
                access[33] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(screenId == 23 || screenId == 25){
                this.heroIndex = this.wrapIndex(this.heroIndex,len,-1);
                Object[] access=cache;
                String path="u_n_"+characterIds[this.heroIndex+1]+".png";
                access[19] = this.createImageFromPack(path);
                access[32] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }
        }else if(this.isDefendCode(k)) {
            if(screenId == 2 || screenId == 0x16 || screenId == 0x22) {
                this.heroIndex = this.wrapIndex(this.heroIndex,len,1);
                
            }else if(screenId == 24){
                this.heroIndex = this.wrapIndex(this.heroIndex,len,1);
                Object[] access=cache;
                String path="u_n_"+characterIds[this.heroIndex+1]+".png";
                access[20] = this.createImageFromPack(path);
                access[33] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(screenId == 23 || screenId == 25){
                this.heroIndex = this.wrapIndex(this.heroIndex,len,1);
                Object[] access=cache;
                String path="u_n_"+characterIds[this.heroIndex+1]+".png";
                access[19] = this.createImageFromPack(path);
                access[32] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }
            
        }

    }
    
    /**
     * alignmentOffset shifts the box from its anchor before it is drawn, either filled or
     * outlined.
     */
    private static void drawOutlinedBox(Graphics gfx, int x, int y, int w, int h, int color, boolean fill, int borderColor) {
        gfx.setColor(color);
        int[] pos = alignmentOffset(0, w, h);
        if (fill) {
            gfx.fillRect(x + pos[0], y + pos[1], w, h);
        } else {
            gfx.drawRect(x + pos[0], y + pos[1], w, h);
        }
        
    }

    /**
     * Sets a launch with speedY -25 and gravity 3. Since gravity is added before moving, the
     * sprite rises 22+19+...+1 = 92 px over 8 updates.
     */
    private static void initSprite(Actor ballSprite, int speedX, int velX, int height, int width) {
        ballSprite.speedX = speedX;
        ballSprite.driftY = 0;
        ballSprite.speedY = -25;
        ballSprite.gravity = 3;
    }

    /**
     * driftY moves the ground line along with the sprite, so the landing clamp follows it.
     */
    private void updateSprite(Actor ballSprite) {
        ballSprite.speedY += ballSprite.gravity;
        ballSprite.posX += ballSprite.speedX;
        ballSprite.posY += ballSprite.speedY + ballSprite.driftY;
        ballSprite.groundY += ballSprite.driftY;
        if(ballSprite.posY > ballSprite.groundY) {
            ballSprite.posY = ballSprite.groundY;
        }
        if(this.activeFighter != null && ballSprite == this.activeFighter) {
            // The byte cast wraps any magnitude above 127 to a negative value.
            this.combo1 = (byte)Math.abs(ballSprite.speedX);
            this.combo2 = (byte)Math.abs(ballSprite.speedY);
        }
    }

    private void paintProgress(Graphics g) {
        // Auto-advance progress
        if (this.autoProgress) {
            if (this.loadProgress > 120) {
                this.loadProgress = 120;
            }
            this.loadProgress += 1;
        }
        
        if (this.progressHidden) {
            return;
        }
        
        fillScreen(g, 0);
        
        // Progress bar container
        drawOutlinedBox(g, 79, 224, 161, 4, 0x7d5a5a, false, 0);
        
        // Progress bar fill - width based on progress percentage
        int barWidth = 160 * this.loadProgress / 120;
        drawOutlinedBox(g, 80, 225, barWidth, 3, 0xa87e7e, true, 0);
    }

}
