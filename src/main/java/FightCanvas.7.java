import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FightCanvas extends Canvas implements Runnable {
    private int frame;
    private String[] heroNames = {"风间仁", "白头山", "艾丽莎", "雷武龙", "凌晓雨", "里奥", "杰克", "斗神"};
    private String[] labels;
    private static int menuTop = 117;
    private static int tileWidth = 24;
    private String currentText;
    private String message;
    private int cursor;
    private int cursorY;
    private Image background;
    private RecordStore recordStore;
    private int frameCount;
    private boolean paused2;
    private Menu currentMotion;
    private Menu dataStoreC;
    private Menu dataStoreD;
    private int frameDelay = 30;
    private static byte cellSize = 40;
    private Actor cursorRole;
    private Image battleBackground;
    private String characterKey;
    private String altCharacterKey;
    private static long lastTime;
    private static Font font;
    private static int lineHeight;
    private boolean autoPlay2;
    private int battleRound;
    private int combo;
    private int comboCount;
    private static int gameState;
    public String pendingScene = null;
    private Actor player;
    public int lastTrack = -1;
    private static int defaultHitWidth;
    private static int borderSize;
    private int pageIndex;
    private int columns = 2;
    private String currentText2;
    private LineList effectList;
    private boolean confirmed;
    private int fontColor = 0xffffff;
    private LineList actorList = new LineList();
    private int roleCount = 0;
    private static byte characterType;
    private static byte currentSection;
    private static String packPath;
    private byte hitStun;
    private byte lastDirection;
    private byte jumpState;
    private short bgOffset;
    private byte flashType;
    private byte animFrame2;
    private boolean teachActive;
    public static int gameMode;
    private static String[] characterIds;
    private static String[] imageNames;
    private static Object[] cache;
    private boolean[] imageLoaded;
    private int activeRoleCount;

    /**
     * Draws nothing until confirmed is set and effectList exists. currentText2 must then be
     * non-null, since it is compared. With gameState 28 the rows start at y 193 without the panel;
     * otherwise they start at y 143 over a panel drawn at y 140.
     */
    private void drawRoleList(Graphics graphics, int mode) {
        if (!confirmed) {
            return;
        }
        if (effectList != null) {
            graphics.setFont(font);
            currentText2.compareTo("info");
            int rowY = 143;
            if (gameState == 28) {
                rowY = 193;
            } else {
                graphics.setClip(0, 0, 320, 240);
                int cellWidth = getImageWidth(100);
                // Tiles image 100 across the 320-pixel width. Integer division can leave a gap at
                // the right, e.g. a width of 24 gives 13 tiles covering 312 pixels. col is a byte,
                // so the tile must be at least 3 pixels wide.
                for (byte col = 0; col < 320 / cellWidth; col++) {
                    graphics.drawImage(getImage(100), 0 + col * cellWidth, 140, 0);
                }
                graphics.drawImage(getImage(98), 0, 140, 0);
                // Anchor 24 is RIGHT|TOP, so image 99 ends at the right screen edge.
                graphics.drawImage(getImage(99), 320, 140, 24);
            }
            if (currentText2.compareTo("p") == 0) {
                graphics.drawImage(getImage(10), 0, 140 - getImageHeight(10), 0);
            } else if (currentText2.compareTo("e") == 0) {
                drawFrame(graphics, getImage(28), 320, 140 - getImageHeight(28), 24);
            }
            int count = effectList.size();
            for (int slot = 0; slot < columns; slot++) {
                int itemIndex;
                // Shows one page of columns items; with columns 2, pageIndex 1 shows items 2 and
                // 3. Slots past the end of the list stay empty.
                if ((itemIndex = pageIndex * columns + slot) < count) {
                    graphics.setColor(fontColor);
                    if (currentText2.compareTo("info") == 0) {
                        // Anchor 17 is HCENTER|TOP, which centres info lines on x 160.
                        graphics.drawString(new StringBuffer().append("").append(effectList.get(itemIndex)).toString(), 160,
                                rowY + lineHeight * slot, 17);
                    } else {
                        drawAlignedText(graphics, new StringBuffer().append("").append(effectList.get(itemIndex)).toString(), 2, rowY + lineHeight * slot, 0);
                    }
                }
            }
        }
    }

    private static boolean isPlayerType(int kind) {
        if (kind >= 0 && kind <= 8) {
            return true;
        }
        return false;
    }

    /**
     * Always adds kind 0 at depth 2 and level 1, whatever kind and depth are passed.
     */
    private LineList addRole(int kind, int x, int y, int depth, String name) {
        return addRole(0, x, y, 2, 1, name);
    }

    /**
     * Kinds 0 to 8 are fighters, where 0 is the player built from characterKey. Kinds 9 to 21 set
     * only sprite ids, and any other kind gets the default box size. Returns null. listId takes
     * the number of adds so far, which deleteRole does not lower after a single removal.
     */
    private LineList addRole(int kind, int x, int y, int depth, int level, String name) {
        Actor actor = new Actor();
        int[] hitIds = {17, 18};
        int[] guardIds = {54, 55};
        if (isPlayerType(kind)) {
            preloadResources(hitIds);
            preloadResources(guardIds);
        }
        actor.kind = (byte) kind;
        // Levels of 0 or below are stored as 1.
        actor.level = level <= 0 ? 1 : level;
        switch (kind) {
            case 0:
                actor.name = "玩家";
                actor.maxHealth = 2000;
                actor.health = 2000;
                actor.power = 1;
                actor.width = 34;
                actor.height = 72;
                actor.moveIds = new int[]{11, 15, 16, 30, 18, 19, 20, 14, 12};
                actor.moveCosts = new int[]{60, 60, 100, 100, 200, 150, 400, 400, 200};
                // If characterKey matches none of these names, characterType keeps its earlier
                // value, and that value still selects the characterIds entry used below.
                if (characterKey.compareTo("kyo") == 0) {
                    actor.spriteIds = new int[]{64, 65, 52, 66};
                    characterType = 1;
                    int[] ids = {65, 106};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (characterKey.compareTo("terry") == 0) {
                    actor.spriteIds = new int[]{50, 51, 52, 53};
                    characterType = 2;
                    if (teachActive) {
                        actor.spriteIds = new int[]{50, 51, 52, 111};
                    }
                    int[] ids = {51, 105};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (characterKey.compareTo("athean") == 0) {
                    actor.spriteIds = new int[]{70, 71, 52, 72};
                    characterType = 3;
                    int[] ids = {71, 108};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (characterKey.compareTo("kim") == 0) {
                    actor.spriteIds = new int[]{67, 68, 52, 69};
                    characterType = 4;
                    int[] ids = {68, 107};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (characterKey.compareTo("leona") == 0) {
                    actor.spriteIds = new int[]{73, 74, 52, 75};
                    characterType = 5;
                    int[] ids = {74, 109};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (characterKey.compareTo("ryo") == 0) {
                    actor.spriteIds = new int[]{60, 61, 52, 62};
                    characterType = 6;
                } else if (characterKey.compareTo("iori") == 0) {
                    actor.spriteIds = new int[]{57, 58, 52, 59};
                    characterType = 7;
                } else if (characterKey.compareTo("gis") == 0) {
                    actor.spriteIds = new int[]{76, 77, 52, 78};
                    characterType = 8;
                    int[] ids = {77, 110};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                }
                // Type 6 gets its sprites here rather than in its own branch, so this step must
                // stay after the chain.
                if (characterType == 6) {
                    int[] ids = {61, 63};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                }
                actor.setHitSprites(hitIds, spriteFromIds(hitIds));
                actor.setGuardSprites(guardIds, spriteFromIds(guardIds));
                // characterType indexes characterIds, so characterIds needs an entry for every
                // type from 1 to 8.
                imageNames[4] = new StringBuffer().append("u_h_").append(characterIds[characterType]).append(".png").toString();
                break;
            case 1:
                {
                    actor.maxHealth = 2000;
                    actor.health = 2000;
                    actor.spriteIds = new int[]{64, 65, 52, 66};
                    // In cases 1 to 8, when characterKey equals altCharacterKey, the first sprite
                    // id is replaced by a separate one.
                    if (characterKey.compareTo(altCharacterKey) == 0) {
                        actor.spriteIds[0] = 82;
                    }
                    actor.setHitSprites(hitIds, spriteFromIds(hitIds));
                    actor.width = 34;
                    actor.height = 72;
                    int[] ids = {65, 106};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                    break;
                }
            case 2:
                {
                    actor.maxHealth = 2000;
                    actor.health = 2000;
                    actor.spriteIds = new int[]{50, 51, 52, 53};
                    if (characterKey.compareTo(altCharacterKey) == 0) {
                        actor.spriteIds[0] = 56;
                    }
                    actor.width = 34;
                    actor.height = 72;
                    int[] ids = {51, 105};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                    break;
                }
            case 3:
                {
                    actor.maxHealth = 2000;
                    actor.health = 2000;
                    actor.spriteIds = new int[]{70, 71, 52, 72};
                    if (characterKey.compareTo(altCharacterKey) == 0) {
                        actor.spriteIds[0] = 84;
                    }
                    actor.setHitSprites(hitIds, spriteFromIds(hitIds));
                    int[] ids = {71, 108};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                    actor.width = 34;
                    actor.height = 72;
                    break;
                }
            case 4:
                {
                    actor.maxHealth = 2000;
                    actor.health = 2000;
                    actor.spriteIds = new int[]{67, 68, 52, 69};
                    if (characterKey.compareTo(altCharacterKey) == 0) {
                        actor.spriteIds[0] = 83;
                    }
                    actor.setHitSprites(hitIds, spriteFromIds(hitIds));
                    actor.width = 34;
                    actor.height = 72;
                    int[] ids = {68, 107};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                    break;
                }
            case 5:
                {
                    actor.maxHealth = 2000;
                    actor.health = 2000;
                    actor.spriteIds = new int[]{73, 74, 52, 75};
                    if (characterKey.compareTo(altCharacterKey) == 0) {
                        actor.spriteIds[0] = 85;
                    }
                    actor.setHitSprites(hitIds, spriteFromIds(hitIds));
                    actor.width = 34;
                    actor.height = 72;
                    int[] ids = {74, 109};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                    break;
                }
            case 6:
                {
                    actor.maxHealth = 2000;
                    actor.health = 2000;
                    actor.spriteIds = new int[]{60, 61, 52, 62};
                    if (characterKey.compareTo(altCharacterKey) == 0) {
                        actor.spriteIds[0] = 81;
                    }
                    actor.setHitSprites(hitIds, spriteFromIds(hitIds));
                    actor.width = 34;
                    actor.height = 72;
                    int[] ids = {61, 63};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                    break;
                }
            case 7:
                actor.maxHealth = 2000;
                actor.health = 2000;
                actor.spriteIds = new int[]{57, 58, 52, 59};
                if (characterKey.compareTo(altCharacterKey) == 0) {
                    actor.spriteIds[0] = 80;
                }
                actor.setHitSprites(hitIds, spriteFromIds(hitIds));
                actor.width = 34;
                actor.height = 72;
                break;
            case 8:
                {
                    // Kind 8 starts with 3500 health instead of 2000 and, below, gets higher move
                    // costs.
                    actor.maxHealth = 3500;
                    actor.health = 3500;
                    actor.spriteIds = new int[]{76, 77, 52, 78};
                    if (characterKey.compareTo(altCharacterKey) == 0) {
                        actor.spriteIds[0] = 86;
                    }
                    actor.setHitSprites(hitIds, spriteFromIds(hitIds));
                    actor.width = 34;
                    actor.height = 72;
                    int[] ids = {77, 110};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                    break;
                }
            case 9:
                actor.spriteIds = new int[]{89, 90};
                actor.visible = true;
                break;
            case 10:
                actor.spriteIds = new int[]{91, 92};
                actor.visible = true;
                break;
            case 11:
                actor.spriteIds = new int[]{101, 102};
                break;
            case 12:
                actor.spriteIds = new int[]{29, 30};
                break;
            case 13:
                actor.spriteIds = new int[]{29, 31};
                break;
            case 14:
                actor.spriteIds = new int[]{115, 117, 119, 24};
                break;
            case 15:
                actor.spriteIds = new int[]{23, 22, 25};
                break;
            case 16:
                actor.spriteIds = new int[]{79, 16};
                break;
            case 17:
                actor.spriteIds = new int[]{88, 104};
                break;
            case 18:
                actor.spriteIds = new int[]{37, 38};
                break;
            case 19:
                actor.spriteIds = new int[]{37, 39};
                break;
            case 20:
                actor.spriteIds = new int[]{40, 41};
                break;
            case 21:
                actor.spriteIds = new int[]{40, 42};
                break;
            default:
                actor.width = defaultHitWidth;
                actor.height = borderSize;
                break;
        }
        // Fighters other than the player become the player's opponent
        if (kind != 0 && isPlayerType(actor.kind)) {
            // Opponents share the player's move ids, but their third and fourth moves cost 60
            // instead of 100.
            actor.moveIds = new int[]{11, 15, 16, 30, 18, 19, 20, 14, 12};
            actor.moveCosts = new int[]{60, 60, 60, 60, 200, 150, 400, 400, 200};
            if (kind == 8) {
                actor.moveCosts = new int[]{100, 100, 150, 150, 250, 200, 600, 400, 400};
            }
            // this.player must already be set here, because the partner link is written in both
            // directions.
            currentSection = (byte) kind;
            Actor player1 = this.player;
            Actor other = actor;
            actor.partner = player1;
            player1.partner = other;
            actor.setHitSprites(hitIds, spriteFromIds(hitIds));
            actor.setGuardSprites(guardIds, spriteFromIds(guardIds));
        }
        preloadResources(actor.spriteIds);
        actor.frameSet = spriteFromIds(actor.spriteIds);
        switch (kind) {
            case 9:
            case 10:
                // Kinds 9 and 10 always use x 10, ignoring the x passed in.
                x = 10;
                break;
            default:
                break;
        }
        actor.listId = roleCount;
        setRolePosition(actor, x, y);
        new StringBuffer().append("cellx + ").append(x).toString();
        actor.setDepth(depth);
        String label = name;
        Actor other = actor;
        actor.name = label;
        // activeRoleCount counts fighters other than the player.
        if (isPlayerType(actor.kind) && actor.kind != 0) {
            activeRoleCount++;
        }
        actorList.add(actor);
        new StringBuffer().append("add ").append(kind).append(" listID= ").append(actor.listId).toString();
        new StringBuffer().append("name = ").append(name).toString();
        roleCount++;
        return null;
    }

    private void setRolePosition(Actor actor, int x, int y) {
        // 999 keeps the current coordinate on that axis. baseY is reset to y every time, and
        // isOverlapping compares it for depth.
        if (x != 999) {
            actor.x = tileCenter(x, y)[0];
        }
        if (y != 999) {
            actor.y = tileCenter(x, y)[1];
        }
        actor.baseY = actor.y;
    }

    private void updateLinkedSprite(Actor actor, boolean flag, int frame) {
        // Hides bodyLink, moves it to the actor's top edge and restarts its animation at the given
        // frame.
        actor.bodyLink.visible = false;
        actor.bodyLink.y = actor.y - actor.height;
        setFrame(actor.bodyLink, frame, actor.currentFrame(), true);
    }

    private void resetLinkedSprite(Actor actor, int unused) {
        actor.headLink.visible = false;
        // The old linkOffset is saved before it is cleared.
        actor.prevLinkOffset = actor.linkOffset;
        actor.linkOffset = 0;
        actor.headLink.y = 0;
        actor.headLink.x = 0;
        setFrame(actor.headLink, 0, actor.currentFrame(), true);
    }

    private Actor getRole(int index) {
        return (Actor) actorList.get(index);
    }

    /**
     * "-1" and "-2" pass through as selectors: -1 means every actor but index 0, and -2 means
     * every actor. The player name maps to 0, so the player must sit at index 0. An unknown name
     * also returns -1.
     */
    private int findRoleIndex(String name) {
        if (name.equals("-1")) {
            return -1;
        }
        if (name.equals("-2")) {
            return -2;
        }
        if (name.equals("玩家")) {
            return 0;
        }
        int i = 0;
        while (true) {
            FightCanvas self = this;
            if (i >= actorList.size()) {
                return -1;
            }
            if (name.equals(getRole(i).name)) {
                return i;
            }
            i++;
        }
    }

    private void deleteRole(int index) {
        new StringBuffer().append("del=").append(index).toString();
        if (index == -1) {
            // Removing from the end down to index 1 keeps the player at index 0, and roleCount
            // restarts at 1 to match.
            for (int i = actorList.size() - 1; i > 0; i--) {
                actorList.remove(i);
            }
            roleCount = 1;
            return;
        }
        if (index == -2) {
            actorList.clear();
            roleCount = 0;
            return;
        }
        if (isPlayerType(getRole(index).kind)) {
            activeRoleCount--;
        }
        new StringBuffer().append("delindex=").append(index).append(" max=").append(actorList.size()).append(" cur").append(roleCount)
                .toString();
        actorList.remove(index);
    }

    /**
     * -1 stops every actor but the player. -2 stops only fighters, the player included. A single
     * index also clears that actor's timer and forces a state change.
     */
    private void disableAi(int index) {
        if (index == -1) {
            for (int i = 1; i < actorList.size(); i++) {
                getRole(i).aiDisabled = true;
            }
            return;
        }
        if (index == -2) {
            for (int i = 0; i < actorList.size(); i++) {
                if (isPlayerType(getRole(i).kind)) {
                    getRole(i).aiDisabled = true;
                    new StringBuffer().append("-------isDisableAi--------=").append(getRole(i).kind).toString();
                    new StringBuffer().append("---name----isDisableAi--------=").append(getRole(i).name).toString();
                }
            }
            return;
        }
        Actor actor;
        (actor = getRole(index)).aiDisabled = true;
        actor.timer = 0;
        int code = 32512;
        Actor other = actor;
        FightCanvas self = this;
        changeActorState(other, null, (short) code);
    }

    private void enableAi(int index) {
        if (index == -1) {
            for (int i = 1; i < actorList.size(); i++) {
                getRole(i).aiDisabled = false;
            }
            return;
        }
        // Unlike disableAi, -2 here enables every actor, fighters or not.
        if (index == -2) {
            for (int i = 0; i < actorList.size(); i++) {
                getRole(i).aiDisabled = false;
            }
            return;
        }
        getRole(index).aiDisabled = false;
    }

    private void setRoleVisible(String name, boolean visible) {
        int index;
        // Because an unknown name yields -1, such a name changes the visibility of every actor
        // except the player.
        if ((index = findRoleIndex(name)) == -1) {
            for (int i = 1; i < actorList.size(); i++) {
                getRole(i).visible = visible;
            }
            return;
        }
        new StringBuffer().append("setSprVisible name = ").append(name).append(" = ").append(visible ? "true" : "false")
                .toString();
        new StringBuffer().append("index = ").append(index).toString();
        getRole(index).visible = visible;
        new StringBuffer().append("sprite_getOnIndex(2).isHide = ").append(getRole(2).visible).toString();
    }

    // Tests whether the attack box of one actor intersects the hurt box of the other
    private static boolean isOverlapping(Actor actor, Actor other) {
        // Depth is checked first. Actors whose baseY differs by more than the defender's reach
        // never collide, whatever their boxes.
        if (Math.abs(actor.baseY - other.baseY) <= other.reach) {
            int ax1 = actor.attackBox(0) + actor.x;
            int ay1 = actor.attackBox(1) + actor.y;
            int ax2 = actor.attackBox(2) + actor.x;
            int ay2 = actor.attackBox(3) + actor.y;
            int bx1 = other.hurtBox(0) + other.x;
            int by1 = other.hurtBox(1) + other.y;
            int bx2 = other.hurtBox(2) + other.x;
            int by2 = other.hurtBox(3) + other.y;
            int bx2c = bx2;
            int by1c = by1;
            int bx1c = bx1;
            int ay2c = ay2;
            int ax2c = ax2;
            int ay1c = ay1;
            int ax1c = ax1;
            // Each edge is pulled in by one pixel, so the boxes must overlap by at least 2 pixels
            // on both axes. An attack box ending at x 10 misses a hurt box starting at 9 but hits
            // one starting at 8. A box whose two corners coincide never hits.
            if ((bx1c + 1 > ax2c - 1 ? 0
                    : ax1c + 1 > bx2c - 1 ? 0
                    : by1c + 1 > ay2c - 1 ? 0
                    : ay1c + 1 > by2 - 1 ? 0 : ax1c == ax2c && ay1c == ay2c ? 0 : bx1c == bx2c && by1c == by2 ? 0 : 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frame rows hold pairs, and this reads the first byte of the given pair as unsigned. Index 3
     * reads data[frame][6], and a stored -1 gives 255.
     */
    private static int frameValue(FrameData frames, int frame, int index) {
        return frames.data[frame][index << 1] & 0xff;
    }

    /**
     * The state is rewritten only for a new frame number or when forced. Both counters restart at
     * 0 and frameState[0] is loaded from pair 0 of the new frame. The index argument is passed on
     * as the actor's depth.
     */
    private void setFrame(Actor actor, int frame, int index, boolean force) {
        boolean forced = force;
        int frameIndex = index;
        int noFrame = -1;
        int newFrame = frame;
        Actor target = actor;
        FightCanvas self = this;
        FrameData frames = spriteFromIds(target.spriteIds);
        if (forced | newFrame != target.frameState[1]) {
            target.frameState[1] = newFrame;
            target.frameState[2] = 0;
            target.frameState[3] = 0;
            target.frameState[0] = frameValue(frames, target.frameState[1], target.frameState[2]);
            target.finished = false;
            target.prevFrame = -1;
            target.activeFrame = target.frameState[1];
            target.setDepth(frameIndex);
            target.activeFrame = -1;
        }
        boolean done = target.finished;
    }

    private Image loadImage(String resourceName) {
        return createImageFromPack(resourceName);
    }

    /**
     * Returns null on any failure, including a name not in the pack, so callers must check the
     * result.
     */
    private static Image createImageFromPack(String name) {
        try {
            byte[] bytes;
            return Image.createImage(bytes = readPackResource(name), 0, bytes.length);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("load resourceName").append(name).append("--Error").toString());
            e.printStackTrace();
            return null;
        }
    }

    private static ByteArrayInputStream openResourceStream(String name) {
        try {
            return new ByteArrayInputStream(readPackResource(name));
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
            return null;
        }
    }

    // Looks the name up in the pack index and reads the matching "/pack/<n>" entry, each byte stored shifted by 8
    private static byte[] readPackResource(String name) throws IOException {
        DataInputStream stream;
        short base = (stream = new DataInputStream(name.getClass().getResourceAsStream(packPath))).readShort();
        short count;
        String[] names = new String[count = stream.readShort()];
        long[] offsets = new long[count];
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = stream.readUTF();
            offsets[i] = stream.readLong() + base;
            sizes[i] = stream.readInt();
        }
        // The i-th name in the index is read from the file "/pack/i", so index order and file
        // numbering must stay in step. Only sizes[i] bytes are read from that file.
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                DataInputStream entry = new DataInputStream(name.getClass()
                        .getResourceAsStream(new StringBuffer().append("/pack/").append(i).toString()));
                byte[] bytes = new byte[sizes[i]];
                entry.readFully(bytes);
                entry.close();
                // Byte arithmetic wraps, so a stored 0x05 comes back as 0xFD and 0x88 comes back
                // as 0x80.
                for (int j = 0; j < bytes.length; j++) {
                    bytes[j] -= 8;
                }
                return bytes;
            }
        }
        // An unknown name returns null. createImageFromPack and openResourceStream then fail on it
        // and return null themselves.
        stream.close();
        return null;
    }

    private void setShake(int direction, int strength, boolean flag) {
        // Strengths below -1 are ignored. Clearing hitStun makes every new shake start from the
        // first table entry.
        if (strength < -1) {
            return;
        }
        lastDirection = (byte) direction;
        jumpState = (byte) strength;
        hitStun = 0;
    }

    private void resetShake() {
        FightCanvas self = this;
        jumpState = 0;
        self.hitStun = 0;
        lastDirection = -1;
    }

    private void applyShake(Graphics graphics) {
        if (jumpState != 0) {
            byte dx = 0;
            byte dy = 0;
            // Each paint uses the next table entry, so with the six-entry tables one cycle lasts
            // six paints. Direction 1 shakes horizontally, 2 vertically and 3 diagonally.
            // Directions 4 and 5 only shorten the cycle to two paints and leave the origin
            // unmoved. Any other direction moves nothing.
            byte[] offsets = {-4, 4, -2, 2, -1, 1};
            switch (lastDirection) {
                case 1:
                    dx = offsets[hitStun];
                    break;
                case 2:
                    dy = (offsets = new byte[]{-4, 4, -2, 2, -1, 1})[hitStun];
                    break;
                case 3:
                    dx = (offsets = new byte[]{1, -1, -1, 0, 0, 0})[hitStun];
                    dy = offsets[hitStun];
                    break;
                case 4:
                    offsets = new byte[]{1, -1};
                    break;
                case 5:
                    offsets = new byte[]{1, 0};
                    break;
                default:
                    break;
            }
            // translate adds to the current origin, so the offset applies to everything painted
            // afterwards with this Graphics.
            graphics.translate(dx, dy);
            // hitStun goes back to 0 after the last table index, e.g. after index 5 for six
            // entries. jumpState counts whole cycles down to 0, except -1, which repeats until
            // resetShake.
            if (hitStun++ > offsets.length - 2) {
                hitStun = 0;
                if (jumpState != -1) {
                    jumpState--;
                    if (jumpState == 0) {
                        jumpState = 0;
                    }
                }
                graphics.translate(0, 0);
            }
        }
    }

    /**
     * Types 1 and 3 grow the black bars and types 2 and 4 shrink them. autoPlay2 stays true until
     * the animation ends and flushPendingWaits runs. Other types leave animFrame2 unchanged.
     */
    private void startFlash(int type) {
        flashType = (byte) type;
        autoPlay2 = true;
        if (flashType != 1 && flashType != 3) {
            if (flashType == 2 || flashType == 4) {
                animFrame2 = -6;
            }
        } else {
            animFrame2 = 6;
            // In gameMode 4, a grow request while the bars are already shown ends at once. It
            // releases the waits without moving the bars.
            if (bgOffset > 0 && gameMode == 4) {
                flashType = 0;
                animFrame2 = 0;
                flushPendingWaits();
                autoPlay2 = false;
                return;
            }
        }
    }

    private void drawFlash(Graphics graphics) {
        if (flashType > 0) {
            // The bars move 6 pixels per paint, and the limit is checked after the step. Growing
            // from 0 therefore stops at 66 for type 1 and at 126 for type 3. A shrink stops only
            // below -6, so from 66 it ends at -12, and the next grow starts from there.
            bgOffset += animFrame2;
            if (animFrame2 > 0) {
                int limit = flashType <= 2 ? 60 : 120;
                if (bgOffset > limit) {
                    flashType = 0;
                    animFrame2 = 0;
                    flushPendingWaits();
                    autoPlay2 = false;
                }
            } else if (bgOffset < animFrame2) {
                flashType = 0;
                animFrame2 = 0;
                flushPendingWaits();
                autoPlay2 = false;
            }
        }
        // The bars are drawn whenever bgOffset is positive, even after the animation stops. They
        // stay until a shrink takes bgOffset to zero or below. The previous colour is restored for
        // later drawing.
        if (bgOffset > 0) {
            graphics.setClip(0, 0, 320, 240);
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, bgOffset);
            graphics.fillRect(0, 240 - bgOffset, 320, bgOffset);
            graphics.setColor(color);
        }
    }
}
