import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FightCanvas extends Canvas implements Runnable {

    private int frame;
    private String[] heroNames = { "\u98ce\u95f4\u4ec1", "\u767d\u5934\u5c71", "\u827e\u4e3d\u838e", "\u96f7\u6b66\u9f99",
            "\u51cc\u6653\u96e8", "\u91cc\u5965", "\u6770\u514b", "\u6597\u795e" };
    private String[] labels;
    private Image[] images;
    private byte phase;
    private static int tileWidth = 24;
    private static int tileHeight = 24;
    private static int gridSize = 100;
    private boolean paused;
    private byte exitMode;
    private String message;
    private int cursor;
    private int cursorY;
    private int colorMode;
    private RecordStore recordStore;
    private int frameCounter2 = 0;
    private int effectYOffset;
    private Menu menu;
    private Menu subMenu;
    private boolean atEnd;
    private int frameDelay = 30;
    private int frameTick;
    private static byte difficulty;
    private String characterKey;
    private String altCharacterKey;
    private byte characterIndex;
    private static byte cpuLevel;
    private boolean autoPlay2;
    private int comboCount;
    private static int gameState;
    public String pendingScene = null;
    private Actor player;
    private int controlMode;
    private LineList choiceList;
    private static int defaultHitWidth;
    private static int borderSize;
    public static int cameraX;
    public static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    private short[][] collisionMap;
    private int collisionTileWidth;
    private int attackPower;
    private static int roundTimer;
    private int comboCount2;
    private int comboTimer;
    private int comboDamage;
    private Actor activeFighter;
    private boolean aiEnabled;
    private byte attackType;
    private byte crouchState;
    private boolean fixedBounds;
    private static byte[] animationFrames;
    private static byte characterType;
    private static byte currentSection;
    private short bgOffset;
    private byte flashType;
    private byte animFrame2;
    private boolean needsReset;
    private int layerCount;
    private Image[] effectImages;
    private boolean allowInput;
    private boolean gameOver;
    private boolean faceUp;
    private boolean faceDown;
    private boolean isSkipping;
    private boolean hasTeach;
    private byte[] keyBuffer;
    private int animFrame;
    private short bobOffset;
    private byte bobDirection;
    private short bobOffset2;
    private byte bounceDirection;
    private VolumeControl volumeControl;
    private boolean clearScreen;
    private int frameCounter;
    private int playerLife;
    private int enemyLife;
    private static String[] characterIds;
    private static String[] imageNames;
    private static Object[] cache;
    private boolean inBattle;
    private byte roundCount;
    private boolean[] imageLoaded;
    private byte attackIndex;
    private int activeRoleCount;

    /**
     * Rebuilds all per-stage state and then reads "<altCharacterKey>.dat". Stages "tea" and "key"
     * skip the scene effects; "key" also skips the name and portrait images.
     */
    private void loadStage(String stage) {
        clearResourceCache();
        this.removeTriggerById(-1);
        this.activeRoleCount = 0;

        // needsReset takes the -2 path and drops the player, so line 143 builds a new one.
        // Otherwise the player and its sprites carry over to the new stage.
        if (this.needsReset) {
            this.deleteRole(-2);
            this.player = null;
            this.needsReset = false;
        } else {
            this.deleteRole(-1);
        }
        this.fixedBounds = false;
        this.collisionMap = null;
        this.activeFighter = null;
        roundTimer = 0;
        this.comboCount2 = 0;
        this.comboTimer = 0;
        this.comboDamage = 0;
        this.attackType = 0;
        this.crouchState = 0;
        cameraX = 0;
        cameraY = 0;
        this.aiEnabled = false;
        this.pendingScene = null;
        this.resetInput();
        this.resetCounters();
        this.resetShake();
        this.bgOffset = 0;
        this.flashType = 0;
        this.animFrame2 = 0;
        this.autoPlay2 = false;
        // Old maps and images were just released, so memory is reclaimed before the new grids and
        // images are allocated.
        System.gc();
        String altKey = this.altCharacterKey;
        DataInputStream input;
        this.enemyLife = 0;
        this.playerLife = 0;
        cpuLevel = 0;
        this.controlMode = 0;
        if (this.player == null) {
            this.addRole(0, 1, 10, 2, "\u73a9\u5bb6");
            this.player = this.getRole(0);
        } else {
            // A carried-over player only needs its resources reloaded after the cache clear. Types
            // 6, 2, 1, 4, 3, 5 and 8 also get an extra sprite pair; any other type keeps its
            // current sprites.
            this.preloadResources(this.player.resourceIds);

            if (characterType == 6) {
                int[] ids = { 61, 63 };
                this.preloadResources(ids);
                this.player.setSprites(ids, this.spriteFromIds(ids));
            } else if (characterType == 2) {
                int[] ids = { 51, 105 };
                this.preloadResources(ids);
                this.player.setSprites(ids, this.spriteFromIds(ids));
            } else if (characterType == 1) {
                int[] ids = { 65, 106 };
                this.preloadResources(ids);
                this.player.setSprites(ids, this.spriteFromIds(ids));
            } else if (characterType == 4) {
                int[] ids = { 68, 107 };
                this.preloadResources(ids);
                this.player.setSprites(ids, this.spriteFromIds(ids));
            } else if (characterType == 3) {
                int[] ids = { 71, 108 };
                this.preloadResources(ids);
                this.player.setSprites(ids, this.spriteFromIds(ids));
            } else if (characterType == 5) {
                int[] ids = { 74, 109 };
                this.preloadResources(ids);
                this.player.setSprites(ids, this.spriteFromIds(ids));
            } else if (characterType == 8) {
                int[] ids = { 77, 110 };
                this.preloadResources(ids);
                this.player.setSprites(ids, this.spriteFromIds(ids));
            }
        }
        new StringBuffer().append("player==null=").append(this.player == null).toString();
        // In this mode, which is also the one where performSpecial never spends stock, the player
        // starts with full power: 3 stocks and 99 power. resetRound uses the same values.
        if (this.paused || this.attackIndex == 0) {
            this.player.powerStock = 3;
            this.player.power = 99;
        }
        // 地图数据: 图层数、行列数、图块尺寸、各图层及碰撞层
        try {
            input = this.openResource(new StringBuffer().append(altKey).
                                               append(".dat").toString());
            // Map file header: layer count (u8), rows (u16), cols (u16), tile width (u8), tile
            // height (u8). Map size in pixels is tiles times tile size; for example, 40 cols at 16
            // px gives mapWidth 640.
            this.layerCount = input.readUnsignedByte();
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("layer = ");
            stringBuffer.append(altKey);
            stringBuffer.append("=");
            stringBuffer.append(this.layerCount);

            int rows = input.readUnsignedShort();
            int cols = input.readUnsignedShort();
            new StringBuffer().append("rowVal= ").append(altKey).append("=").
                    append(rows).append(" colVal =").append(cols).toString();
            defaultHitWidth = input.readUnsignedByte();
            borderSize = input.readUnsignedByte();
            mapWidth = cols * defaultHitWidth;
            mapHeight = rows * borderSize;
            // Only layerCount - 1 grids are kept. The last layer in the file is the collision
            // layer, which goes into collisionMap instead.
            this.choiceList = new LineList(this.layerCount);
            for (int i = 0; i < this.layerCount - 1; i++) {
                this.choiceList.addElement((Object)(new short[rows][cols]));
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    ( (short[][])this.choiceList.elementAt(0))[i][j] = input.
                            readShort();
                }
            }
            // Each layer after the first repeats a 2 x u16 + 2 x u8 header, which is read and
            // discarded. The grid is assumed to use the same rows and cols as layer 0.
            if (this.layerCount > 2) {
                for (int k = 1; k < this.layerCount - 1; k++) {
                    input.readUnsignedShort();
                    input.readUnsignedShort();
                    input.readUnsignedByte();
                    input.readUnsignedByte();
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            ( (short[][])this.choiceList.elementAt(k))[i][j] = input.
                                    readShort();
                        }
                    }
                }
            }

            int collisionRows;
            if ( (collisionRows = input.readUnsignedShort()) != -1) {
                int collisionCols = input.readUnsignedShort();
                this.collisionTileWidth = input.readUnsignedByte();
                this.attackPower = input.readUnsignedByte();
                // Collision cells are stored as signed bytes and widened to short, so values above
                // 127 read back as negative.
                this.collisionMap = new short[collisionRows][collisionCols];
                for (int i = 0; i < collisionRows; i++) {
                    for (int j = 0; j < collisionCols; j++) {
                        this.collisionMap[i][j] = (short)input.readByte();
                    }
                }
            }
            // Any read failure jumps past the rest of the file. Fields already set keep what they
            // got.
            this.closeQuietly(input);
        } catch (Exception ex) {
        }

        if (stage.compareTo("tea") != 0 && stage.compareTo("key") != 0) {
            int i = 0;
            this.effectImages = null;
            // The image count for each key must cover the highest index drawEffects reads for that
            // characterIndex. For example, kyo reads index 8, so it needs 9 images, and gis reads
            // index 3, so it needs 4.
            if (this.altCharacterKey.compareTo("kyo") == 0) {
                this.effectImages = new Image[9];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            altCharacterKey).append("_add").append(i).append(
                            ".png").toString());
                }
                // characterIndex selects the case in drawEffects and must stay in step with the
                // key chosen here.
                this.characterIndex = 0;
            } else if (this.altCharacterKey.compareTo("terry") == 0) {
                this.effectImages = new Image[7];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            altCharacterKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 1;
            } else if (this.altCharacterKey.compareTo("athean") == 0) {
                this.effectImages = new Image[6];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            altCharacterKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 2;
            } else if (this.altCharacterKey.compareTo("kim") == 0) {
                this.effectImages = new Image[9];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            altCharacterKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 3;
            } else if (this.altCharacterKey.compareTo("leona") == 0) {
                this.effectImages = new Image[2];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            altCharacterKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 4;
            } else if (this.altCharacterKey.compareTo("ryo") == 0) {
                this.effectImages = new Image[6];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            altCharacterKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 5;
            } else if (this.altCharacterKey.compareTo("iori") == 0) {
                this.effectImages = new Image[4];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            altCharacterKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 6;
            } else if (this.altCharacterKey.compareTo("gis") == 0) {
                this.effectImages = new Image[4];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            altCharacterKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 7;
            }
            this.animFrame = 0;
            this.bobOffset = 0;
            this.bobDirection = 0;
            this.bobOffset2 = 0;
            this.bounceDirection = 0;
            this.preloadResources(new int[] {
                    6, 3, 8, 9, 11, 12, 13, 14, 15, 87, 93, 94, 95});

            // Index pairs by side: cache[19] and imageNames[4] belong to characterKey, while
            // cache[20] and imageNames[5] belong to altCharacterKey.
            cache[19] = createImageFromPack(new StringBuffer().append(
                    "u_n_").append(this.characterKey).append(".png").toString());
            cache[20] = createImageFromPack(new StringBuffer().append(
                    "u_n_").append(this.altCharacterKey).append(".png").
                                            toString());
            imageNames[5] = new StringBuffer().append("u_h_").append(this.
                    altCharacterKey).append(".png").toString();
            imageNames[4] = new StringBuffer().append("u_h_").append(this.
                    characterKey).append(".png").toString();
            if (difficulty == 0) {
                this.preloadResource(98);
                this.preloadResource(99);
                this.preloadResource(100);
                imageNames[10] = new StringBuffer().append("fd_").append(this.
                        characterKey).append(".png").toString();
                imageNames[28] = new StringBuffer().append("fd_").append(this.
                        altCharacterKey).append(".png").toString();
            }
            this.setFocus(0, 0, 0, 0, true);
        } else if (stage.compareTo("tea") == 0) {
            cache[19] = createImageFromPack(new StringBuffer().append(
                    "u_n_").append(this.characterKey).append(".png").toString());
            cache[20] = createImageFromPack(new StringBuffer().append(
                    "u_n_").append(this.altCharacterKey).append(".png").
                                            toString());
            imageNames[5] = new StringBuffer().append("u_h_").append(this.
                    altCharacterKey).append(".png").toString();
            imageNames[4] = new StringBuffer().append("u_h_").append(this.
                    characterKey).append(".png").toString();
        }
        // Positions are published only after setFocus has placed the camera, so they reflect the
        // final start position.
        declareVariable("px", String.valueOf(this.player.x));
        declareVariable("pz", String.valueOf(this.player.z));
        declareVariable("mx", String.valueOf(cameraX));
        declareVariable("mz", String.valueOf(cameraY));
    }

    //游戏保存信息
    private void saveGame() {
        // The store is deleted first so the record is always rewritten whole. After a successful
        // delete, getNumRecords is 0 and the addRecord branch runs.
        try {
            RecordStore.deleteRecordStore("fighter98");
        } catch (RecordStoreException ex2) {
            System.out.println("delete RMS rms1 failure");
        }
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
            // Record layout: paused, exitMode (byte), six unlock booleans, then one byte per
            // keyBuffer entry. loadGame reads in exactly this order, so the two must change
            // together.
            dos.writeBoolean(this.paused);
            dos.writeByte(this.exitMode);
            dos.writeBoolean(this.allowInput);
            dos.writeBoolean(this.gameOver);
            dos.writeBoolean(this.faceUp);
            dos.writeBoolean(this.faceDown);
            dos.writeBoolean(this.isSkipping);
            dos.writeBoolean(this.hasTeach);
            // The counter is a byte, so keyBuffer must stay shorter than 128 or the loop never
            // ends.
            for (byte i = 0; i < this.keyBuffer.length; i++) {
                dos.writeByte(this.keyBuffer[i]);
            }
            this.recordStore = RecordStore.openRecordStore("fighter98", true);

            byte[] data = bas.toByteArray();
            if (this.recordStore.getNumRecords() == 0) {
                // Remembers the new record id so that later saves and loads address the same
                // record.
                this.frameCounter2 = this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(this.frameCounter2, data, 0, data.length);
            }
            this.recordStore.closeRecordStore();
            dos.close();
            bas.close();
        } catch (Exception r) {
            try {

                this.recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            System.out.println("DataSave() exception");
        }
    }

    //读取游戏存档
    private void loadGame() {

        byte[] md = new byte[4];
        for (int i = 0; i < 4; i++) {
            md[i] = 0;
        }
        try {
            this.recordStore = RecordStore.openRecordStore("fighter98", true);
            // Takes next-id minus one as the id of the most recent record, which holds when the
            // store has a single record.
            this.frameCounter2 = this.recordStore.getNextRecordID();

            if (this.frameCounter2 > 0) {
                this.frameCounter2--;
            }
            // A new or empty store gets a 4-byte zero record, and the fields keep their current
            // values.
            if (this.recordStore.getNumRecords() == 0) {
                this.frameCounter2 = this.recordStore.addRecord(md, 0, md.length);
            } else {
                byte[] data = this.recordStore.getRecord(this.frameCounter2);
                ByteArrayInputStream bas = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bas);
                this.paused = dis.readBoolean();
                this.exitMode = dis.readByte();
                this.allowInput = dis.readBoolean();
                this.gameOver = dis.readBoolean();
                this.faceUp = dis.readBoolean();
                this.faceDown = dis.readBoolean();
                this.isSkipping = dis.readBoolean();
                this.hasTeach = dis.readBoolean();
                byte i;
                // Reads exactly keyBuffer.length bytes, so the buffer size must match the one used
                // when the record was written.
                for (i = 0; i < this.keyBuffer.length; i++) {
                    this.keyBuffer[i] = dis.readByte();
                }
                dis.close();
                bas.close();
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex) {}
            System.out.println("DataLoad() exception");
        }
    }

    /**
     * Each code sets a single flag, and flags are only ever set, never cleared. Every call saves,
     * including calls with an unknown code.
     */
    private void applyUnlock(int fx) {
        switch (fx) {
        case -1:
            this.exitMode = 1;
            break;
        case 2:
            this.allowInput = true;
            break;
        case 3:
            this.gameOver = true;
            break;
        case 4:
            this.faceUp = true;
            break;
        case 5:
            this.faceDown = true;
            break;
        case 6:
            this.isSkipping = true;
            break;
        case 7:
            this.hasTeach = true;
            break;
        default:
            break;
        }
        this.saveGame();
    }

    private void resetRound() {
        this.player.health = this.player.maxHealth;
        this.player.opponent.health = this.player.opponent.maxHealth;
        // Chained assignments reset both fighters at once. The player's stock is then set again by
        // mode below, so the opponent always starts empty.
        this.player.opponent.roundState = this.player.roundState = 0;
        this.player.opponent.power = this.player.power = 0;
        this.player.opponent.powerStock = this.player.powerStock = 0;
        this.player.opponent.boostTimer = this.player.boostTimer = 0;
        if (this.attackIndex != 0 && !this.paused) {
            this.player.powerStock = 0;
            this.player.power = 0;
        } else {
            this.player.powerStock = 3;
            this.player.power = 99;
        }
        // Both fighters are placed on the same row, 10 columns apart, and turned with facings 2
        // and 1.
        setRolePosition(this.player, 7, 18);
        setRolePosition(this.player.opponent, 17, 18);
        this.player.setFacing(2);
        this.player.opponent.setFacing(1);
        cameraX = 80;
        changeActorState(this.player, null, (short)0);
        changeActorState(this.player.opponent, null, (short)0);
        this.atEnd = false;
        this.inBattle = false;
        this.clearScreen = false;
        this.frameCounter = 0;
        // comboCount starts at 99, and roundCount goes up once per reset.
        this.comboCount = 99;
        roundCount++;
    }

    private static byte getCharacterCode() {
        // Types 1 and 2 share code 2, and any type outside 1–7, such as 8, gives -1.
        switch (characterType) {
        case 1:
        case 2:
            return (byte)2;
        case 3:
            return (byte)3;
        case 4:
            return (byte)4;
        case 5:
            return (byte)5;
        case 6:
            return (byte)6;
        case 7:
            return (byte)7;
        default:
            return (byte) -1;
        }
    }

    private void setCharacters(String player, String enemy) {
        this.characterKey = player;
        this.altCharacterKey = enemy;
        byte v = 0;
        // The search starts at 1, so index 0 is the result both for slot 0 and for no match. The
        // result is exposed as "enemyID".
        for (byte s = 1; s < characterIds.length; s++) {
            if (this.altCharacterKey.compareTo(characterIds[s]) == 0) {
                v = s;
                break;
            }
        }
        currentSection = v;
        assignVariable("enemyID", String.valueOf(currentSection));
    }

    private byte findRosterIndex(byte characterId) {
        // Returns the first slot holding characterId, or -1 when none does.
        for (byte i = 0; i < this.keyBuffer.length; i++) {
            if (this.keyBuffer[i] == characterId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * moveType 0 starts a 100-tick boost only if none is running. Types 1–3 pick states 513, 516
     * and 520, and each sets imageLoaded[moveType - 1]. Stock is spent only when not paused and
     * attackIndex is non-zero.
     */
    private void performSpecial(Actor character, byte moveType) {
        switch (moveType) {
        case 0:
            if (character.boostTimer <= 0 && character.powerStock > 0) {
                character.boostTimer = 100;
                if (!this.paused && this.attackIndex != 0) {
                    character.powerStock--;
                }
                changeActorState(character, null, (short)9);
                setShake(1, 1, true);
            }
            break;
        case 1:
            if (character.powerStock > 0) {
                if (!this.paused && this.attackIndex != 0) {
                    character.powerStock--;
                }
                changeActorState(character, null, (short)513);
                resetLinkedSprite(character, 0);
                this.imageLoaded[0] = true;
            }
            break;
        case 2:
            if (character.powerStock > 0) {
                if (!this.paused && this.attackIndex != 0) {
                    character.powerStock--;
                }
                this.imageLoaded[1] = true;
                changeActorState(character, null, (short)516);
                resetLinkedSprite(character, 0);
            }
            break;
        case 3:
            if (character.powerStock > 0) {
                if (!this.paused && this.attackIndex != 0) {
                    character.powerStock--;
                }
                this.imageLoaded[2] = true;
                changeActorState(character, null, (short)520);
                resetLinkedSprite(character, 0);
            }
        default:
            break;
        }
    }

    // 按场景绘制背景动画特效
    private void drawEffects(Graphics g) {
        // Scene effects are drawn only in game state 3.
        if (gameState != 3) {
            return;
        }
        int y;
        switch (this.characterIndex) {
        case 0: //KYO
            // Effect positions are in map coordinates and become screen positions by subtracting
            // the camera.
            g.drawImage(this.effectImages[5], 202 - cameraX, 267 - cameraY, 0);
            // Two copies of the strip sit 239 px apart and move 2 px left per frame. Snapping back
            // to 0 once past -239 makes the loop repeat without a gap.
            g.drawImage(this.effectImages[6], this.animFrame, 252 - cameraY, 0);
            g.drawImage(this.effectImages[6], this.animFrame + 239, 252 - cameraY, 0);
            this.animFrame -= 2;
            if (this.animFrame < -239) {
                this.animFrame = 0;
            }
            // Anchor 24 is TOP | RIGHT, so these images hang from the map's right edge.
            g.drawImage(this.effectImages[7], mapWidth - cameraX, 45 - cameraY + bobOffset, 24);
            g.drawImage(this.effectImages[8], mapWidth - cameraX, 124 - cameraY + bobOffset2, 24);
            // bobOffset swings between -1 and 61, and bobOffset2 between -81 and 1; each direction
            // flips one step past its limit.
            if (this.bobDirection == 0) {
                this.bobOffset++;
                if (this.bobOffset > 60) {
                    this.bobDirection = (byte)1;
                }
            } else {
                this.bobOffset--;
                if (this.bobOffset < 0) {
                    this.bobDirection = 0;
                }
            }
            if (this.bounceDirection == 0) {
                this.bobOffset2 -= 1;
                if (this.bobOffset2 < -80) {
                    this.bounceDirection = 1;
                }
            } else {
                this.bobOffset2 += 1;
                if (this.bobOffset2 > 0) {
                    this.bounceDirection = 0;
                }
            }
            break;
        case 1: //TERRY
            g.drawImage(this.effectImages[5], 0 - cameraX, 241 - cameraY, 0);
            g.drawImage(this.effectImages[6], 219 - cameraX, 274 - cameraY, 0);
            break;
        case 2: //ATHEAN
            g.drawImage(this.effectImages[3], 0 - cameraX, 290 - cameraY, 0);
            // Each 45 x 64 clip shows one frame of a two-frame strip. Every third frame shows the
            // left frame; otherwise the image is shifted left by 45 to show the right one. The
            // same applies below with a width of 36.
            y = 7 - cameraX;
            g.setClip(y, 176, 45, 64);
            if (this.frameCounter % 3 == 0) {
                g.drawImage(this.effectImages[4], y, 176, 0);
            } else {
                g.drawImage(this.effectImages[4], y - 45, 176, 0);
            }
            y = mapWidth - 40 - cameraX;
            g.setClip(y, 179, 36, 61);
            if (this.frameCounter % 3 == 0) {
                g.drawImage(this.effectImages[5], y, 179, 0);
            } else {
                g.drawImage(this.effectImages[5], y - 36, 179, 0);
            }
            // The clip is reset to the full 320 x 240 view so later drawing is not cut to the last
            // effect window.
            g.setClip(0, 0, 320, 240);
            break;
        case 3: //KIM
            // bobOffset bands map to a y offset of 61, 60, 59, then 60. The right-edge copy uses
            // the TOP | RIGHT anchor.
            if (this.bobOffset < 5) {
                g.drawImage(this.effectImages[8], 0 - cameraX, 182 - cameraY + 61, 0);
                drawFrame(g, this.effectImages[8], mapWidth - cameraX, 182 - cameraY + 61, 24);
            } else if (this.bobOffset < 10) {
                g.drawImage(this.effectImages[8], 0 - cameraX, 182 - cameraY + 60, 0);
                drawFrame(g, this.effectImages[8], mapWidth - cameraX, 182 - cameraY + 60, 24);
            } else if (this.bobOffset < 15) {
                g.drawImage(this.effectImages[8], 0 - cameraX, 182 - cameraY + 59, 0);
                drawFrame(g, this.effectImages[8], mapWidth - cameraX, 182 - cameraY + 59, 24);
            } else {
                g.drawImage(this.effectImages[8], 0 - cameraX, 182 - cameraY + 60, 0);
                drawFrame(g, this.effectImages[8], mapWidth - cameraX, 182 - cameraY + 60, 24);
            }
            break;
        case 4: //LEONA
            break;
        case 5: //RYO
            break;
        case 6: //IORI
            break;
        case 7: //GIS
            g.drawImage(this.effectImages[2], 30 - cameraX, 278 - cameraY, 0);
            g.drawImage(this.effectImages[3], 220 - cameraX, 290 - cameraY, 0);
            break;
        case 66:
        default:
            break;
        }

    }
}
