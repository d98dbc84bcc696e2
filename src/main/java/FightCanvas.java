import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FightCanvas
        extends Canvas
        implements Runnable {
    private int frame;
    /**
     * Eight names, indexed by frame when scene 37 builds its message.
     */
    private String[] heroNames = new String[]{"\u98ce\u95f4\u4ec1", "\u767d\u5934\u5c71", "\u827e\u4e3d\u838e", "\u96f7\u6b66\u9f99", "\u51cc\u6653\u96e8", "\u91cc\u5965", "\u6770\u514b", "\u6597\u795e"};
    private String[] labels;
    private Image[] images;
    private byte phase;
    private static int layoutX = 117;
    private static int layoutY = 24;
    private static int layoutSpacing = 24;
    private static int layoutWidth = 100;
    private boolean initialized;
    private byte startMode;
    private String configText;
    private String noticeText;
    private String message;
    private boolean optionEnabled;
    private int tipScale;
    private int tipValue;
    private int tipMode;
    private Image netImage;
    private RecordStore recordStore;
    private int saveRecordId = 0;
    private int logoMode;
    private boolean paused2;
    private Menu currentMotion;
    private Menu cpuProgress;
    private Menu dataStoreC;
    private Menu dataStoreD;
    private Menu angerPanel;
    private boolean atEnd;
    private Image[] cgImages;
    private int buttonTop = 60;
    private int bottomLimit = 290;
    private int buttonSpacing = 30;
    private String modeMessage = "null";
    private boolean backgrounded;
    private boolean introDone;
    private int sceneTimer;
    private static byte logoTime = 40;
    private int scrollOffset;
    private String[] creditLines;
    private String[] creditLinesAlt;
    private String saveFileName;
    private Actor cursorRole;
    private Actor enemy;
    private Image battleBackground;
    private byte chosenKey = (byte) 0;
    private static byte difficulty;
    private String playerKey;
    private String enemyKey;
    private byte characterIndex;
    private static byte cpuLevel;
    /**
     * Frame delay in milliseconds. setScene changes it to 40 or 50.
     */
    private static long frameDelay = 50L;
    private static Font font = Font.getFont(0, 0, 8);
    private static int lineHeight;
    private int heroIndex;
    private int cursorX;
    private int chosenMode;
    private int lastAction;
    private int keyCode;
    private boolean inputLocked;
    private int heldKey;
    private int pointerX;
    private int pointerY;
    private int lastSkill;
    private int timeLeft;
    private static int gameState;
    private static int previousState;
    private static int pendingState;
    /**
     * -1 means no confirmation is pending.
     */
    private static int confirmState = -1;
    private byte paintTick;
    public String pendingScene = null;
    private Actor player;
    private int selectedIndex;
    private boolean dirty;
    private LineList mapLayers;
    public int loadProgress;
    public boolean loading;
    public boolean progressHidden;
    public int nextState = -1;
    private Controller controller;
    private byte inputMode;
    private int pendingReset;
    private static int marginX;
    private static int marginY;
    public static int cameraX;
    public static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    private short[][] collisionMap;
    private int collisionTileWidth;
    private int collisionTileHeight;
    private static int focusX;
    private int focusY;
    private int scrollSpeedX;
    private int scrollSpeedY;
    private Actor focusActor;
    private boolean cameraMoving;
    private int cameraOffsetX = 160;
    private static int viewHeight;
    private byte catchUpX;
    private byte catchUpY;
    private boolean fixedBounds;
    private int pageIndex;
    private int columns = 2;
    private String messageKind;
    private LineList messageLines;
    private boolean confirmed;
    private int fontColor = 0xFFFFFF;
    private int screenWidth = 320;
    private LineList actorList = new LineList();
    private int roleCount = 0;
    private static byte[] packData;
    private static byte characterType;
    private static byte currentSection;
    private static String packPath = "/pack/resource0.pak";
    private byte shakeStep;
    private byte shakeDirection = -1;
    private byte shakeCycles = 0;
    private short letterboxHeight = 0;
    private byte letterboxMode = 0;
    private byte letterboxStep;
    private boolean needsReset;
    private int layerCount;
    private Image[] effectImages;
    private boolean allowInput;
    private boolean gameOver;
    private boolean faceUp;
    private boolean faceDown;
    private boolean isSkipping;
    private boolean hasTeach;
    private byte branchStep;
    private boolean teachActive;
    private byte[] skillKeys = new byte[]{0, 7, 8, 9};
    private byte keyBindStep;
    private int animFrame;
    private short bobOffset;
    private byte bobDirection;
    private short bobOffset2;
    private byte bounceDirection;
    private LineList waitMarkers = new LineList();
    public static int scriptMode;
    private static int scriptLine;
    private static LineList scriptLines;
    private static Hashtable scriptSections;
    private static LineList scriptVariables;
    private int waitTimer;
    private boolean waitActive;
    private boolean eventsDone;
    private int challengeIndex;
    private LineList triggerList = new LineList();
    private int nextTriggerId;
    private static Random random;
    private static String[] bgmFiles;
    private int musicMode = 0;
    private Player midiPlayer;
    private VolumeControl volumeControl;
    private int volume;
    private int currentTrack = 0;
    private boolean inBattle;
    private int frameCounter;
    private int enemyLife;
    private int playerLife;
    private int animTick;
    private int hudY = 40;
    private String helpText = null;
    private String[] lines;
    private String[] fighterLabels;
    private static String[] characterIds;
    private static String[] imageNames;
    private static Object[] resources;
    private boolean koFlash;
    private byte roundNumber;
    private boolean[] playerSpecialArmed = new boolean[3];
    private boolean[] cpuSpecialArmed = new boolean[3];
    private int confirmHeldTicks;
    private boolean confirmHeld;
    private boolean bonusOn;
    private boolean downHeld;
    private int tutorialStep;
    private byte attackIndex = 0;
    private boolean playerLaunched;
    private boolean cameraSnapRequested;
    private int maxSpawns = 4;
    private int activeRoleCount;
    private int spawnCount = 0;
    private int spawnStep = 1;

    static {
        byte[] codes = {116, 98, 102, 104, 103, 114, 121, 109};
        font.stringWidth("\u4e2d");
        lineHeight = font.getHeight();
        // gameState is still its default 0 at this point, so previousState also starts at 0.
        previousState = gameState;
        marginX = 16;
        marginY = 16;
        focusX = 160;
        // Screen height minus a margin on each side. With marginY 16, this gives 240 - 32 = 208.
        viewHeight = 240 - (marginY << 1);
        scriptLines = new LineList();
        scriptSections = new Hashtable();
        scriptVariables = new LineList();
        random = new Random(System.currentTimeMillis());
        bgmFiles = new String[]{"m_cg.mid", "m_title.mid", "m_sel.mid", "m_athean.mid", "m_iori.mid", "m_gis.mid"};
        // Index 0 holds the literal text "null", not a null reference. Real character keys start
        // at index 1.
        characterIds = new String[]{"null", "kyo", "terry", "athean", "kim", "leona", "ryo", "iori", "gis"};
        // Entry 4 is built once, during class initialisation. characterType has no initializer and
        // is still 0 here, so the entry is built from characterIds[0]. Later changes to
        // characterType do not rebuild it.
        imageNames = new String[]{"net.png", "sign.png", "sp.png", "num.png",
                new StringBuffer().append("u_h_").append(characterIds[characterType]).append(".png").toString(), "u_h_terry.png",
                "u_nft.png", "u_nfs.png", "u_nfc.png", "u_bft.png", "", "u_bfb.png", "u_b.png", "u_bfn.png", "u_fn.png",
                "u_ft.png", "vs.ani", "light.png", "light.ani", "u_n_kyo.png", "u_n_kyo.png", "u_bg.png",
                "u_mode_frame.png", "u_ailevel_sel.png", "modesel_up.ani", "ailevel_sel.ani", "u_sel.png",
                "menuback.png", "u_modet_n.png", "u_faceall.png", "psel_up.ani", "psel_down.ani", "f_kyo.png",
                "f_kyo.png", "cover.png", "c_menu.png", "c_arr.png", "cg_face1.png", "cg_face1_up.ani",
                "cg_face1_down.ani", "cg_face2.png", "cg_face2_up.ani", "cg_face2_down.ani", "over.png",
                "u_s_athean.png", "u_s_kim.png", "u_s_leona.png", "u_s_ryo.png", "u_s_iori.png", "u_s_gis.png",
                "terry.png", "terry_skill.png", "bq.png", "terry.ani", "bigslash.png", "bs.ani", "terry.pnc",
                "iori.png", "iori_skill.png", "iori.ani", "ryo.png", "ryo_skill.png", "ryo.ani", "ryo_tagger.ani",
                "kyo.png", "kyo_skill.png", "kyo.ani", "kim.png", "kim_skill.png", "kim.ani", "athean.png",
                "athean_skill.png", "athean.ani", "leona.png", "leona_skill.png", "leona.ani", "gis.png",
                "gis_skill.png", "gis.ani", "vs.png", "iori.pnc", "ryo.pnc", "kyo.pnc", "kim.pnc", "athean.pnc",
                "leona.pnc", "gis.pnc", "u_anger.png", "cg_down.png", "huihe.png", "huihe.ani", "end.png", "end.ani",
                "u_winpointf.png", "u_winpoint.png", "hit.png", "ui_gmenu.png", "ui_gmenu_h.png", "dilf0.png",
                "dilf1.png", "dilf2.png", "cg_up.png", "cg_up.ani", "perfect.png", "cg_down.ani", "terry_tagger.ani",
                "kyo_tagger.ani", "kim_tagger.ani", "athean_tager.ani", "leona_tager.ani", "gis_tagger.ani",
                "terry-key.ani", "key_bg.png", "mode_title.png", "u_modes_y.png", "u_modes_n.png", "u_modef_y.png",
                "u_modef_n.png", "u_modet_y.png", "u_modet_n.png", "u_modebg.png", "u_nfstar.png", "u_detail.png",
                "music_1.png", "music_2.png"};
        // One cache slot per entry of imageNames, so adding a name also grows the cache.
        resources = new Object[imageNames.length];
    }

    /**
     * Builds the canvas in order: cover images, settings, logo time, tip menus, network
     * image, then the script variables. Values from settings must be read before the menus that
     * are built from them.
     */
    public FightCanvas() {
        byte[] offsets = {-4, 4, -2, 2, -1, 1};
        this.setFullScreenMode(true);
        this.images = new Image[6];
        for (int i = 0; i < this.images.length; ++i) {
            // Loads c_0.png through c_5.png, one image per slot of the six-entry array.
            this.images[i] = FightCanvas.createImageFromPack(new StringBuffer().append("c_").append(i).append(".png").toString());
        }
        Settings settings = new Settings("/qy", "n73");
        this.message = settings.getMessage();
        this.optionEnabled = settings.isOptionEnabled();
        this.paused2 = settings.getPauseFlag();
        this.logoMode = settings.getLevel();
        this.configText = settings.getConfigText();
        this.noticeText = settings.getNoticeText();
        this.tipMode = settings.getTipMode();
        this.tipScale = settings.getTipScale();
        this.tipValue = settings.getTipValue();
        settings.getValue(0).compareTo("1");
        // Maps the stored level onto the static logo time, replacing its initial 40. Level 1 gives 35,
        // level 2 gives 70, and any other level gives 0. Because the field is static, the value is
        // shared by every instance.
        if (this.logoMode != 0) {
            if (this.logoMode == 1) {
                logoTime = 35;
            } else if (this.logoMode == 2) {
                logoTime = 70;
            } else {
                logoTime = 0;
            }
        } else {
            logoTime = 0;
        }
        this.loadGame();
        // When the option is disabled, the start mode is 2. Otherwise it keeps its default of 0.
        if (!this.optionEnabled) {
            this.startMode = 2;
        }
        if (settings.getTipMode() == 0) {
            // Integer division, then a narrowing cast to byte. For example, tipValue 10 with
            // tipScale 3 gives 3. A tipScale of 0 throws ArithmeticException here, and a quotient
            // above 127 wraps negative.
            this.currentMotion = new Menu("fighter_start", (byte) (this.tipValue / this.tipScale), (byte) 35, FightCanvas.wrapText(Settings.readText("yichaTip.txt"), 310, font, 'n'));
            Settings.clearCache();
        } else {
            this.currentMotion = new Menu("TieQ_start", (byte) (this.tipValue / this.tipScale), (byte) 35, settings.getText(0));
        }
        // 2 / tipScale gives 2 for a scale of 1, 1 for a scale of 2, and 0 for any scale above 2.
        this.cpuProgress = new Menu("TieQ_jqmode", (byte) (2 / this.tipScale), (byte) 36, settings.getText(1));
        this.dataStoreC = new Menu("TieQ_jqmode", (byte) 1, (byte) 37);
        this.labels = new String[2];
        this.labels[0] = settings.getText(6);
        this.labels[1] = settings.getText(2);
        this.dataStoreD = new Menu("TieQ_noenemy", (byte) (2 / this.tipScale), (byte) 38, settings.getText(3));
        this.angerPanel = new Menu("TieQ_anger", (byte) (2 / this.tipScale), (byte) 39, settings.getText(4));
        this.currentMotion.init();
        this.cpuProgress.init();
        this.angerPanel.init();
        this.dataStoreC.init();
        // If net.png cannot be loaded, the exception is swallowed and netImage stays null. Code
        // that draws it must allow for that.
        try {
            this.netImage = Image.createImage("/net.png");
        } catch (Exception e) {
        }
        this.setScreen(0);
        this.lines = this.readLines("lang.txt", 2);
        // Script variables are stored as decimal strings. For example, DEAD is stored as "3840".
        this.declareVariable("\u81ea\u52a8\u89e6\u53d1", String.valueOf(0));
        this.declareVariable("\u65f6\u95f4\u89e6\u53d1", String.valueOf(3));
        this.declareVariable("\u7cbe\u7075\u89e6\u53d1", String.valueOf(4));
        this.declareVariable("DEAD", String.valueOf(3840));
        this.declareVariable("WIN", String.valueOf(16));
        this.declareVariable("JPOVER", String.valueOf(259));
        this.declareVariable("initPx", String.valueOf(7));
        this.declareVariable("initEx", String.valueOf(17));
        this.declareVariable("fontRound", String.valueOf(9));
        this.declareVariable("fontEnd", String.valueOf(10));
        // The player and enemy names are taken from whatever character keys exist at this point.
        this.declareVariable("playerName", this.playerKey);
        this.declareVariable("enemyName", this.enemyKey);
        this.declareVariable("enemyID", String.valueOf(currentSection));
        this.declareVariable("round", String.valueOf(this.roundNumber));
        this.declareVariable("\u7b2c\u4e00\u56de\u5408", String.valueOf(0));
        this.setScreen(0);
    }

    /**
     * Selects and loads what a scene needs, by its number, then sets the frame delay. The delay is
     * chosen from the static gameState, not from the scene argument, so gameState must already
     * hold the new state for states 3, 27 or 29 to get the shorter delay.
     */
    public final void setScene(int scene) {
        switch (scene) {
            case 35: {
                this.serviceRepaints();
                break;
            }
            // teachActive is true only while this setup runs. It is cleared again before the case
            // ends.
            case 31: {
                int i;
                this.teachActive = true;
                FightCanvas.clearResourceCache();
                this.playMusic(this.getMusicTrack());
                String[] names = new String[]{"teach_bg.png", "c_arr.png", "key_bg.png", "teach_bbutdown.png", "key_title.png", "key_font0.png", "key_font1.png", "key_font2.png", "key_font3.png", "key_point.png"};
                this.preloadResource(7);
                this.effectImages = new Image[names.length];
                // The effect images keep the same order as the names array. Code that draws them
                // by index depends on that order.
                for (i = 0; i < this.effectImages.length; ++i) {
                    this.effectImages[i] = FightCanvas.createImageFromPack(names[i]);
                }
                // Characters are set before the fighter is added, and the player is then taken as
                // role 0.
                this.setCharacters("terry", "kyo");
                this.addRole(0, 6, 7, 2, "\u73a9\u5bb6");
                this.player = this.getRole(0);
                this.applyState(this.player, null, (short) 9);
                this.keyBindStep = 0;
                this.creditLines = FightCanvas.wrapText("\u6309\u5de6\u53f3\u952e\u9009\u62e9\u6280\u80fd\uff0c\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u8bbe\u7f6e", 315, font, '\n');
                this.teachActive = false;
                break;
            }
            case 30: {
                this.cgImages = null;
                this.cgImages = new Image[1];
                this.cgImages[0] = FightCanvas.createImageFromPack("teach_bg.png");
                String msg = null;
                // Only indexes 0 to 4 have a message. Any other index leaves msg null when it is
                // passed to wrapText.
                switch (this.challengeIndex) {
                    case 0: {
                        msg = "\u4e09\u5c40\u4e24\u80dc\u7684\u6218\u6597\u4e2d\uff0c\u4e24\u5c40\u5185\u6253\u8d25\u5bf9\u624b\u3002\u4e0d\u5141\u8bb8\u8d25\u5c40\u3002";
                        break;
                    }
                    case 1: {
                        msg = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u65f6\u95f4\u4e0d\u5c11\u4e8e20\u79d2\u3002";
                        break;
                    }
                    case 2: {
                        msg = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u751f\u547d\u503c\u4e0d\u5c11\u4e8e50%\u3002";
                        break;
                    }
                    case 3: {
                        msg = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u65f6\u95f4\u4e0d\u5c11\u4e8e40\u79d2\u3002";
                        break;
                    }
                    case 4: {
                        msg = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u751f\u547d\u503c\u4e0d\u5c11\u4e8e100%\u3002";
                    }
                }
                this.creditLines = FightCanvas.wrapText(msg, 315, font, '\n');
                break;
            }
            // Picks two random characters, then runs the movie script with a full clock of 99 and
            // both life values cleared.
            case 29: {
                this.confirmHeld = false;
                FightCanvas.clearResourceCache();
                this.setCharacters(characterIds[randomRange(0, 1, characterIds.length)], characterIds[randomRange(0, 1, characterIds.length)]);
                this.timeLeft = 99;
                this.playerLife = 0;
                this.enemyLife = 0;
                this.atEnd = false;
                this.inBattle = false;
                String scriptName = this.loadChapter("movie");
                this.scrollOffset = 0;
                this.callScript(scriptName);
                this.setMode(3);
                // Runs the script synchronously on the calling thread until scriptMode reaches 5. If
                // the loaded script never sets scriptMode to 5, setScene never returns.
                while (scriptMode != 5) {
                    this.stepScript();
                }
                this.playMusic(this.getMusicTrack());
                break;
            }
            case 28: {
                FightCanvas.clearResourceCache();
                this.showMessage("info", "\u662f\u5426\u8fdb\u5165\u6559\u7a0b\uff1f");
                break;
            }
            case 27: {
                int i;
                FightCanvas.clearResourceCache();
                this.effectImages = null;
                this.confirmHeld = false;
                this.confirmHeldTicks = 0;
                this.playMusic(this.getMusicTrack());
                // The random pair is replaced on the next line by a fixed pair.
                this.setCharacters(characterIds[randomRange(0, 1, characterIds.length)], characterIds[randomRange(0, 1, characterIds.length)]);
                this.setCharacters("terry", "kyo");
                String[] names = new String[]{"teach_bg.png", "teach_push0.png", "teach_push1.png", "teach_left.png", "teach_up.png", "teach_ok.png", "teach_bbutup.png", "teach_bbutdown.png", "teach_sbutup.png", "teach_sbutdown.png"};
                this.preloadResource(7);
                this.effectImages = new Image[names.length];
                for (i = 0; i < this.effectImages.length; ++i) {
                    this.effectImages[i] = FightCanvas.createImageFromPack(names[i]);
                }
                this.callScript(this.loadChapter("teach"));
                this.setMode(3);
                while (scriptMode != 5) {
                    this.stepScript();
                }
                break;
            }
            case 26: {
                FightCanvas.clearResourceCache();
                this.battleBackground = FightCanvas.createImageFromPack("cg_1.png");
                this.cgImages = new Image[1];
                this.effectImages = null;
                // The array has one slot, so only cg_0.png is loaded here. cg_1.png goes to the
                // battle background instead.
                for (int i = 0; i < this.cgImages.length; ++i) {
                    this.cgImages[i] = FightCanvas.createImageFromPack(new StringBuffer().append("cg_").append(i).append(".png").toString());
                }
                this.addRole(11, 0, 0, 0, 1, "CGUP");
                this.cursorRole = this.getRole(0);
                break;
            }
            case 25:
            case 23: {
                FightCanvas.clearResourceCache();
                this.deleteRole(-2);
                this.koFlash = false;
                this.effectImages = null;
                int[] ids = new int[]{21, 1, 79, 32, 33, 19, 20, 44, 45, 46, 47, 48, 49};
                // Scenes 23 and 25 share their setup and differ only in which label file they
                // read.
                if (scene == 23) {
                    this.fighterLabels = this.readLines("gamemode.txt", 2);
                } else if (scene == 25) {
                    this.fighterLabels = this.readLines("roleselforstory.txt", 2);
                }
                this.preloadResources(ids);
                this.addRole(12, 0, 0, 0, 1, "PERSONSELUP");
                this.addRole(13, 0, 0, 0, 1, "PERSONSELDOWN");
                this.addRole(16, 0, 0, 0, 1, "VS");
                this.playMusic(this.getMusicTrack());
                break;
            }
            case 22: {
                this.challengeIndex = 0;
                this.animFrame = 0;
                this.modeMessage = "null";
                this.effectImages = null;
                this.deleteRole(-2);
                FightCanvas.clearResourceCache();
                int[] ids = new int[]{120, 113, 114, 115, 116, 117, 118, 119, 1};
                this.fighterLabels = this.readLines("gamemode.txt", 2);
                this.preloadResources(ids);
                this.addRole(14, 0, 0, 0, 1, "SELUP");
                this.heroIndex = 1;
                this.playMusic(this.getMusicTrack());
                break;
            }
            case 16: {
                String[] names = new String[]{"teach_bg.png", "title1.png", "title2.png", "title3.png", "cover.png"};
                this.effectImages = new Image[names.length];
                for (int i = 0; i < this.effectImages.length; ++i) {
                    this.effectImages[i] = FightCanvas.createImageFromPack(names[i]);
                }
                this.scrollOffset = 320;
                break;
            }
            case 34: {
                this.deleteRole(-2);
                FightCanvas.clearResourceCache();
                String[] names = new String[]{"u_modebg.png", "u_mode_frame.png", "u_ailevel_sel.png", "u_ailevel_sel_h.png", "u_sel.png", "level_title.png"};
                this.effectImages = new Image[names.length];
                for (int i = 0; i < this.effectImages.length; ++i) {
                    this.effectImages[i] = FightCanvas.createImageFromPack(names[i]);
                }
                this.fighterLabels = this.readLines("gamemode.txt", 2);
                this.addRole(15, 0, 0, 0, 1, "AISEL");
                break;
            }
            // Falls through into case 32. The challenge index advances, then the same background
            // is loaded.
            case 33: {
                ++this.challengeIndex;
            }
            case 32: {
                this.cgImages = new Image[1];
                this.cgImages[0] = FightCanvas.createImageFromPack("teach_bg.png");
                break;
            }
            case 36:
            case 37: {
                // Only scene 37 rebuilds the text. frame must stay within 0..7, the bounds of
                // heroNames.
                if (scene == 37) {
                    String text = new StringBuffer().append(this.labels[0]).append(this.heroNames[this.frame]).append(this.labels[1]).toString();
                    this.dataStoreC.text = text;
                }
                this.preloadResource(21);
                break;
            }
            // Returns to the title scene. The script lines, scriptSections and reset counter are emptied,
            // and scriptMode is set to 5 so that no script is running.
            case 2: {
                this.inBattle = false;
                FightCanvas.clearResourceCache();
                this.needsReset = true;
                this.player = null;
                scriptMode = 5;
                scriptLines.clear();
                scriptSections.clear();
                scriptLine = 0;
                // Flushes pending repaints before the resources load, and again after they have
                // loaded.
                this.serviceRepaints();
                this.preloadResource(34);
                this.preloadResource(35);
                this.preloadResource(36);
                this.serviceRepaints();
                this.heroIndex = 0;
                this.deleteRole(-2);
                this.playMusic(1);
                break;
            }
            // Starts a fight. The clock is reset to 99, both life values to 0, and the end and
            // in-battle flags are cleared before the chapter script runs.
            case 3: {
                this.confirmHeld = false;
                FightCanvas.clearResourceCache();
                this.needsReset = true;
                this.timeLeft = 99;
                this.playerLife = 0;
                this.enemyLife = 0;
                this.atEnd = false;
                this.inBattle = false;
                String scriptName = null;
                // Difficulty 0 to 3 each select a chapter. Any other value leaves scriptName null
                // when it reaches callScript.
                if (difficulty == 0) {
                    this.branchStep = (byte) 0;
                    scriptName = this.loadChapter("story");
                    this.lines = this.readLines(this.saveFileName, 2);
                } else if (difficulty == 1) {
                    scriptName = this.loadChapter("free");
                } else if (difficulty == 2) {
                    this.setCharacters(characterIds[randomRange(0, 1, characterIds.length)], characterIds[randomRange(0, 1, characterIds.length)]);
                    // Only challenge index 0 has its own chapter. Every later index reuses
                    // challenge1.
                    if (this.challengeIndex == 0) {
                        scriptName = this.loadChapter(new StringBuffer().append("challenge").append(this.challengeIndex).toString());
                    } else {
                        scriptName = this.loadChapter("challenge1");
                    }
                } else if (difficulty == 3) {
                    scriptName = this.loadChapter("tryws");
                }
                this.preloadResource(121);
                this.callScript(scriptName);
                this.setMode(3);
                // Same blocking loop as the movie scene. The chapter picked above must end by
                // setting scriptMode to 5.
                while (scriptMode != 5) {
                    this.stepScript();
                }
                // When the application has been sent to the background during the script, the
                // music is not restarted.
                if (this.backgrounded) break;
                this.playMusic(this.getMusicTrack());
                break;
            }
            case 10: {
                this.preloadResource(97);
                this.preloadResource(96);
                this.preloadResource(21);
                this.preloadResource(26);
                this.preloadResource(22);
                break;
            }
            case 8: {
                // Wraps the settings message at 315 pixels, breaking on '\n'.
                LineList wrapped = FightCanvas.wrapText(this.message, font, 315, '\n');
                this.creditLinesAlt = new String[wrapped.size()];
                wrapped.copyInto(this.creditLinesAlt);
                this.scrollOffset = 0;
                break;
            }
            case 7: {
                this.preloadResource(21);
                this.lines = this.readLines("lang.txt", 2);
                // Line 4 of lang.txt is split on '^' rather than newlines. The file must yield at
                // least five lines, or this index is out of bounds.
                LineList wrapped = FightCanvas.wrapText(this.lines[4], font, 315, '^');
                this.creditLines = new String[wrapped.size()];
                wrapped.copyInto(this.creditLines);
                this.scrollOffset = 0;
                break;
            }
            case 43: {
                // The notice text is wrapped to 310 pixels, slightly narrower than the 315 used
                // for the other text screens.
                this.lines = FightCanvas.wrapText(this.noticeText, 310, font, '\n');
                break;
            }
            case 1: {
                FightCanvas.clearResourceCache();
                this.effectImages = null;
                this.preloadResource(21);
                this.preloadResource(123);
                this.preloadResource(124);
                break;
            }
        }
        // frame delay depends on the current state
        if (gameState == 3 || gameState == 27 || gameState == 29) {
            // 40 ms per frame for these states, 50 ms for all others.
            frameDelay = 40L;
        } else {
            frameDelay = 50L;
        }

        new StringBuffer().append("TheradFps = ").append(frameDelay).toString();
    }

    /**
     * Touch releases are ignored.
     */
    public final void pointerReleased(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;

        // 右侧触摸按钮列映射为对应按键
        if ((gameState == 3 || gameState == 27) && this.pointerX > this.bottomLimit && this.pointerX < 320) {
            // Each button is 25 px tall, and rows start every buttonSpacing px from buttonTop with
            // exclusive bounds. With 60 and 30, row 0 covers y 61 to 84 and row 1 covers 91 to
            // 114, and touches in the gaps are ignored.
            if(this.pointerY > this.buttonTop && this.pointerY < 25 + this.buttonTop) this.keyPressed(114);
            else if(this.pointerY > this.buttonTop + this.buttonSpacing && this.pointerY < 25 + (this.buttonTop + this.buttonSpacing)) this.keyPressed(121);
            else if(this.pointerY > this.buttonTop + (this.buttonSpacing << 1) && this.pointerY < 25 + (this.buttonTop + (this.buttonSpacing << 1))) this.keyPressed(118);

            else if(this.pointerY > this.buttonTop + this.buttonSpacing * 3 && this.pointerY < 25 + (this.buttonTop + this.buttonSpacing * 3)) this.keyPressed(98);

            else if(this.pointerY > this.buttonTop + (this.buttonSpacing << 2) && this.pointerY < 25 + (this.buttonTop + (this.buttonSpacing << 2))) this.keyPressed(110);

            else if(this.pointerY > this.buttonTop + 5 * this.buttonSpacing && this.pointerY < 25 + (this.buttonTop + 5 * this.buttonSpacing)) this.keyPressed(109);
        }

        // 左下角、右下角触摸区域映射为软键
        if (this.pointerX > 0 && this.pointerX < 30 && this.pointerY > 210 && this.pointerY < 240) {
            this.keyPressed(-6);
            return;
        }

        if (this.pointerX > 290 && this.pointerX < 320 && this.pointerY > 210 && this.pointerY < 240) {
            this.keyPressed(-7);
        }
    }

    public final void keyPressed(int code) {
        if (!this.inputLocked && !this.koFlash) {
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
                        this.bonusOn = true;
                        break;
                    // Canvas.RIGHT gives 4 and sets downHeld, while Canvas.LEFT gives 3 and sets
                    // bonusOn; keyReleased clears both flags.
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

            // While loading is on, every press is reduced to 0, but the direction flags set above
            // stay on.
            if (this.loading) {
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

                        if(this.messageLines != null && (confirmKey == 103 || confirmKey == 5 || confirmKey == 6)) {
                            // Page count is size / columns rounded up. For example, 5 entries in 2
                            // columns make 3 pages, so pageIndex runs from 0 to 2 and the third
                            // confirm closes the list.
                            int remainder = this.messageLines.size() % this.columns;

                            if(this.pageIndex + 1 < this.messageLines.size() / this.columns + (remainder == 0 ? 0 : 1)) {
                                // next page
                                this.pageIndex++;
                                this.resetInput();
                            } else {
                                // last page: close the list
                                this.resetInput();
                                this.messageLines = null;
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
                          // With startMode 0 and optionEnabled set, key 7 does nothing, and movement is
                          // skipped because of the else-if.
                          if (this.startMode != 0 || !this.optionEnabled) {
                              this.setScreen(9);
                              this.stopMusic();
                              // Remembers the state to return to from screen 9; gameState 29
                              // stores 29 instead.
                              confirmState = 3;
                              return;
                          }

                    } else if (this.player.state == 0 && !this.player.aiDisabled) {
                        // Up, or 't', while a direction is held becomes the same code as the upper
                        // touch buttons: 114 with bonusOn and 121 with downHeld.
                        if ((this.keyCode == 1 || this.keyCode == 116) && this.bonusOn) {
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
                            this.player.jumpType = 1;
                            this.changeActorState(this.player, null, (short) 256);
                        } else if (this.keyCode == 121 && (byte)(this.player.state >> 8) != 1) {
                            this.player.jumpType = 2;
                            this.changeActorState(this.player, null, (short) 256);
                        } else if (this.keyCode == 3 || this.keyCode == 102) {
                            if (this.player.getFacing() == 1) {
                                this.changeActorState(this.player, null, (short) 1);
                            } else if (this.player.getFacing() == 2) {
                                // Pressing away from the opponent guards (3584) only while the
                                // opponent is attacking and isIdleState allows it; otherwise it is
                                // state 3.
                                if (this.isAttackState(this.player.opponent) && this.isIdleState(this.player)) {
                                    this.changeActorState(this.player, null, (short) 3584);
                                } else {
                                    this.changeActorState(this.player, null, (short) 3);
                                }
                            }
                        } else if (this.keyCode == 4 || this.keyCode == 104) {
                            if (this.player.getFacing() == 1) {
                                if (this.isAttackState(this.player.opponent) && this.isIdleState(this.player)) {
                                    this.changeActorState(this.player, null, (short) 3584);
                                } else {
                                    this.changeActorState(this.player, null, (short) 3);
                                }
                            } else if (this.player.getFacing() == 2) {
                                this.changeActorState(this.player, null, (short) 1);
                            }
                        } else if (this.keyCode == 109) {
                            this.performSpecial(this.player, this.findRosterIndex((byte)0));
                        } else if (this.keyCode == 118) {
                            this.performSpecial(this.player, this.findRosterIndex((byte)7));
                        } else if (this.keyCode == 98) {
                            this.performSpecial(this.player, this.findRosterIndex((byte)8));
                        } else if (this.keyCode == 110) {
                            this.performSpecial(this.player, this.findRosterIndex((byte)9));
                        } else if ((this.keyCode == 1 || this.keyCode == 116) && (byte)(this.player.state >> 8) != 1) {
                            this.player.jumpType = 4;
                            this.changeActorState(this.player, null, (short) 256);
                        } else if ((this.keyCode == 103 || this.keyCode == 5) && (byte)(this.player.state >> 8) != 2) {
                            // The first three attacks use 512. From comboStep 3 on, the finisher
                            // state 517 is used with frame 16.
                            if (this.player.comboStep < 3) {
                                this.changeActorState(this.player, null, (short) 512);
                            } else {
                                this.changeActorState(this.player, null, (short) 517);
                                this.setAnimation(this.player, 16, this.player.getFacing(), true);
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
                    this.bonusOn = false;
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
                            this.bonusOn = false;
                            break;
                        case 5:
                            this.downHeld = false;
                    }
                } catch (Exception e) {}
        }
    }

	// Splits text at line breaks and wherever a line would grow wider than 315 pixels.
	private static String[] wrapText(String text, int maxWidth, Font font,
			char separator) {

		Vector rowList = new Vector();
		int start = 0;
		int count;
		int len = text.length();
		while (start < len) {
			if (text.charAt(start) == '\n') {
				rowList.addElement("");
				start++;
				continue;
			}
			boolean found = false;
			for (count = 1; start + count < len; count++) {
				if (text.charAt(start + count) == '\n') {
					rowList.addElement(text.substring(start, start + count));
					// Skips the '\n' itself. Text ending in '\n' therefore gets no trailing empty
					// row, while a '\n' at the start of a row gives an empty row.
					start += count + 1;
					found = true;
					break;
				}
				// Measures count + 1 chars but keeps count, so the char that overflows starts the
				// next row. Since count starts at 1, every row holds at least one char, even if that
				// char alone is wider than 315, and the loop always moves forward.
				if (font.charsWidth(text.toCharArray(), start, count + 1) > 315) {
					rowList.addElement(text.substring(start, start + count));
					start += count;
					found = true;
					break;
				}
			}
			// Reached when the end of text comes before any break, including when exactly one char
			// is left. Empty text returns an empty array.
			if (!found) {
				rowList.addElement(text.substring(start));
				break;
			}
		}

		int rows = rowList.size();
		String[] result = new String[rows];
		for (int i = 0; i < rows; i++) {
			result[i] = (String) rowList.elementAt(i);
		}
		return result;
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
		scrollOffset = 0;
	}

	private void drawSelectScreen(Graphics g, int pick) {
		int cw = 32;
		int ch = 25;
		g.drawImage(getImage(21), 0, 0, 0);
		Actor first = getRole(0);
		Actor second = getRole(1);
		Actor third = getRole(2);
		if (!first.hidden)
			drawRole(g, first, 161, 80, (first.getFacing() & 1) != 0);
		if (!second.hidden)
			drawRole(g, second, 161, 200, (second.getFacing() & 1) != 0);
		updateUnit(first);
		updateUnit(second);
		updateUnit(third);
		// Nothing else is drawn or handled until the first actor's animation has finished.
		if (!first.hidden)
			return;
		second.step = 1;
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
			if (first.animState[1] == 2 && !first.hidden)
				drawRole(g, first, 161, 63, (first.getFacing() & 1) != 0);
			if ((second.step == 1 || third.animState[1] == 1) && !third.hidden)
				drawRole(g, third, 161, 190, (second.getFacing() & 1) != 0);
			if (third.animState[1] == 0 && third.hidden)
				g.drawImage(getImage(79), 160, 195, 17);
		}
		boolean locked = false;
		drawSoftKeyIcons(g, 3, getImage(1), 240);
		navigate(keyCode, 7, 1);
		if (isConfirmCode(keyCode)) {
			dirty = false;
			pendingState = gameState;
			// pick is 0 for the first pick, which sets playerKey, and 1 for the second, which
			// sets enemyKey.
			if (pick == 0) {
				switch (heroIndex) {
					case 0 :
						playerKey = "kyo";
						if (gameState == 25) {
							currentSection = 4;
							enemyKey = "kim";
							// In state 25 each hero fixes a section, an alternate key and a
							// 7-entry frame order.
							packData = new byte[7];
							packData = (new byte[] { 4, 6, 3, 2, 5, 7, 8 });
							// For example kyo gives "s_kyo.txt".
							saveFileName = (new StringBuffer()).append("s_").append(playerKey).append(".txt").toString();
						}
						break;
					case 1 :
						playerKey = "terry";
						if (gameState == 25) {
							currentSection = 3;
							enemyKey = "athean";
							packData = new byte[7];
							packData = (new byte[] { 3, 6, 1, 7, 4, 5, 8 });
							saveFileName = (new StringBuffer()).append("s_").append(playerKey).append(".txt").toString();
						}
						break;
					case 2 :
						if (allowInput || !currentMotion.isActivated()) {
							playerKey = "athean";
							if (gameState == 25) {
								currentSection = 6;
								enemyKey = "ryo";
								packData = new byte[7];
								packData = (new byte[] { 6, 1, 7, 4, 2, 5, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(playerKey).append(".txt").toString();
							}
						} else {
							// Locked cells 2 and 3 move the cursor back to 0 and leave cursorX
							// unchanged. Cells 4..7 instead store the cell in cursorX, which picks
							// the name shown in the locked message.
							heroIndex = 0;
							locked = true;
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
							playerKey = "kim";
							if (gameState == 25) {
								currentSection = 7;
								enemyKey = "iori";
								packData = new byte[7];
								packData = (new byte[] { 7, 2, 3, 6, 5, 1, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(playerKey).append(".txt").toString();
							}
						} else {
							heroIndex = 0;
							locked = true;
							frame = 3;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 4 :
						if (faceUp || !currentMotion.isActivated()) {
							playerKey = "leona";
							if (gameState == 25) {
								currentSection = 4;
								enemyKey = "kim";
								packData = new byte[7];
								packData = (new byte[] { 4, 7, 2, 1, 6, 3, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(playerKey).append(".txt").toString();
							}
						} else {
							cursorX = heroIndex;
							locked = true;
							frame = 4;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 5 :
						if (faceDown || !currentMotion.isActivated()) {
							playerKey = "ryo";
							if (gameState == 25) {
								currentSection = 1;
								enemyKey = "kyo";
								packData = new byte[7];
								packData = (new byte[] { 1, 7, 4, 3, 2, 5, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(playerKey).append(".txt").toString();
							}
						} else {
							cursorX = heroIndex;
							locked = true;
							frame = 5;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 6 :
						if (isSkipping || !currentMotion.isActivated()) {
							playerKey = "iori";
							if (gameState == 25) {
								currentSection = 3;
								enemyKey = "athean";
								packData = new byte[7];
								packData = (new byte[] { 3, 6, 1, 4, 5, 2, 8 });
								saveFileName = (new StringBuffer()).append("s_").append(playerKey).append(".txt").toString();
							}
						} else {
							cursorX = heroIndex;
							locked = true;
							frame = 6;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 7 :
						if (hasTeach || !currentMotion.isActivated()) {
							playerKey = "gis";
							if (gameState == 25) {
								currentSection = 6;
								enemyKey = "ryo";
								packData = new byte[7];
								packData = (new byte[] { 6, 4, 7, 1, 3, 2, 5 });
								saveFileName = (new StringBuffer()).append("s_").append(playerKey).append(".txt").toString();
							}
						} else {
							cursorX = heroIndex;
							locked = true;
							frame = 7;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
				}
				if (!locked) {
					// characterIds is one slot ahead of heroIndex: hero 0 uses characterIds[1].
					imageNames[4] = (new StringBuffer()).append("u_h_").append(characterIds[heroIndex + 1]).append(".png").toString();
					if (gameState != 25)
						enterScene(24, true);
					else {
						first.hidden = false;
						second.hidden = false;
						third.hidden = false;
						setAnimation(first, 1, first.getFacing(), true);
						setAnimation(second, 1, second.getFacing(), true);
						setAnimation(third, 1, third.getFacing(), true);
					}
				}
			} else if (pick == 1) {
				switch (heroIndex) {
					case 0 :
						enemyKey = "kyo";
						break;
					case 1 :
						enemyKey = "terry";
						break;
					case 2 :
						if (allowInput || !currentMotion.isActivated())
							enemyKey = "athean";
						else {
							heroIndex = 0;
							locked = true;
							frame = 2;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 3 :
						if (gameOver || !currentMotion.isActivated())
							enemyKey = "kim";
						else {
							heroIndex = 0;
							locked = true;
							frame = 3;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 4 :
						if (faceUp || !currentMotion.isActivated())
							enemyKey = "leona";
						else {
							cursorX = heroIndex;
							locked = true;
							frame = 4;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 5 :
						if (faceDown || !currentMotion.isActivated())
							enemyKey = "ryo";
						else {
							cursorX = heroIndex;
							locked = true;
							frame = 5;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 6 :
						if (isSkipping || !currentMotion.isActivated())
							enemyKey = "iori";
						else {
							cursorX = heroIndex;
							locked = true;
							frame = 6;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
					case 7 :
						if (hasTeach || !currentMotion.isActivated())
							enemyKey = "gis";
						else {
							cursorX = heroIndex;
							locked = true;
							frame = 7;
							if (!paused2 && currentMotion.isActivated()) {
								enterScene(37, false);
								return;
							}
						}
						break;
				}
				// The second pick replays all three actors from frame 1 instead of changing scene.
				if (!locked) {
					first.hidden = false;
					second.hidden = false;
					third.hidden = false;
					setAnimation(first, 1, first.getFacing(), true);
					setAnimation(second, 1, second.getFacing(), true);
					setAnimation(third, 1, third.getFacing(), true);
					return;
				}
			}
		} else {
			if (isSame(keyCode, 7)) {
				first.hidden = false;
				second.hidden = false;
				third.hidden = false;
				setAnimation(first, 1, first.getFacing(), true);
				setAnimation(second, 1, second.getFacing(), true);
				setAnimation(third, 1, third.getFacing(), true);
				// Back key: the actors are reset before the exit step 100 is set.
				second.step = 100;
				return;
			}
		}
		// dirty stays set until the next attack press clears it, so the locked message persists
		// across frames.
		if (locked)
			dirty = true;
		if (dirty) {
			g.setColor(0xff0000);
			if (gameState == 25) {
				drawAlignedText(g, fighterLabels[2], 320 >> 1, 240 - font.getHeight() - 2, 17);
				return;
			}
			// Used for every cursorX other than 5, 6 and 7.
			String heroName = "雷武龙";
			if (cursorX == 5)
				heroName = "艾丽莎";
			else if (cursorX == 6)
				heroName = "里奥";
			else if (cursorX == 7)
				heroName = "杰克";
			g.setColor(0xffffff);
			g.drawString("人物未开启，", 320 >> 1, 240 - 5 * lineHeight, 17);
			g.drawString("请在剧情模式", 320 >> 1, 240 - 4 * lineHeight, 17);
			g.drawString((new StringBuffer()).append("使用").append(heroName).append("角").toString(), 320 >> 1, 240 - 3 * lineHeight, 17);
			g.drawString("色完成剧情后", 320 >> 1, 240 - 2 * lineHeight, 17);
			g.drawString("开启此人物", 320 >> 1, 240 - 1 * lineHeight, 17);
		} else {
			g.setColor(0xff0000);
			if (gameState == 25) {
				drawAlignedText(g, fighterLabels[0], 320 >> 1, 240 - font.getHeight() - 2, 17);
				return;
			}
			// Labels 3 and 4 are the prompts for picks 0 and 1; state 25 uses labels 0 and 2.
			drawAlignedText(g, fighterLabels[pick + 3], 320 >> 1, 240 - font.getHeight() - 2, 17);
		}
	}

	private void drawHeroInfo(Graphics g) {
		final int[] optionX = { 196, 123, 47 };
		final int[] optionY = { 0, 49, 98 };
		g.drawImage(getImage(120), 0, 0, 0);
		Actor hero = getRole(0);
		if (!hero.hidden)
			drawRole(g, hero, 161, 99,
					(hero.getFacing() & 1) != 0);

		updateUnit(hero);

		if (!hero.hidden)
			return;
		g.drawImage(getImage(113), 5, 5, 0);
		g.drawImage(getImage(heroIndex == 0 ? 114 : 115), optionX[0], optionY[0], 0);
		g.drawImage(getImage(heroIndex == 1 ? 116 : 117), optionX[1], optionY[1], 0);
		g.drawImage(getImage(heroIndex == 2 ? 118 : 119), optionX[2], optionY[2], 0);
		drawSoftKeyIcons(g, 3, getImage(1), 240);
		g.setColor(0xffffff);
		if (modeMessage.compareTo("null") == 0) {
			// Each label is split after 9 chars onto two lines, so every label must be at least 9
			// chars long or substring throws.
			drawAlignedText(g, fighterLabels[heroIndex].substring(0, 9), 320 >> 1, 198, 17);
			drawAlignedText(g, fighterLabels[heroIndex].substring(9, fighterLabels[heroIndex].length()), 320 >> 1,
					198 + 1 * (lineHeight + 2), 17);
		} else {
			g.setColor(0xff0000);
			g.drawString(modeMessage, 320 >> 1, 198, 17);
		}
		if (animFrame > 0) {
			animFrame--;
			if (animFrame == 0)
				modeMessage = "null";
		}
		navigate(keyCode, 2, 1);
		if (isConfirmCode(keyCode)) {
			// Option 1 is always allowed; the others need currentMotion activated.
			if (currentMotion.isActivated() || heroIndex == 1) {
				hero.hidden = false;
				setAnimation(hero, 1, hero.getFacing(), true);
			} else {
				modeMessage = "模式未开启";
				// The message stays for 20 frames, then modeMessage returns to "null".
				animFrame = 20;
			}
		} else {
			if (isSame(keyCode, 7)) {
				hero.hidden = false;
				setAnimation(hero, 1, hero.getFacing(), true);
				hero.step = 100;
				return;
			}
		}
	}

	private void drawOptionMenu(Graphics g) {
		int cellWidth = getImageWidth(35);
		int cellHeight = getImageHeight(35) / 7;
		// Parses as (320 - width) >> 1 because minus binds tighter than the shift, which centres
		// the 7-row sheet 35.
		int x = 320 - getImageWidth(35) >> 1;
		int y = 240 - cellHeight - 10;
		g.drawImage(getImage(34), 320 >> 1, 240 / 2, 3);
		drawImageCell(heroIndex, getImage(35), x, y, 0, g, cellWidth, cellHeight);
		// paintTick % 7 nudges each arrow 0..6 px outward.
		g.drawImage(getImage(36), 160 - cellWidth / 2 - (getImageWidth(36) << 1) - paintTick % 7, y + 2, 0);
		drawMirrored(g, getImage(36), 160 + cellWidth / 2 + getImageWidth(36) + paintTick % 7, y + 2, 0);
		navigate(keyCode, 6, 1);
		if (isConfirmCode(keyCode)) {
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
					BattleSession session = BattleSessions.current();
					session.launch(Fighter.instance);
					break;
			}
		} else if (isRightSoftCode(keyCode)) {
			enterScene(43, false);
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
		drawMirrored(g, getImage(13), 320, 240, 40);
		g.drawImage(getImage(9), 161, 1, 17);
		g.drawImage(getImage(11), 32, 10, 0);
		drawMirrored(g, getImage(11), 223, 10, 0);
		g.setClip(32, 10, player.hp * getImageWidth(12) / player.maxHp, 240);
		g.drawImage(getImage(12), 32, 10, 0);
		// The opponent bar drains toward the right edge. With a 100 px bar, maxHp 200 and hp 50,
		// the clip starts at 223 + 75 and is 25 px wide. maxHp must not be zero on either side.
		g.setClip(223 + (player.opponent.maxHp - player.opponent.hp) * getImageWidth(12) / player.opponent.maxHp,
				10, player.opponent.hp * getImageWidth(12) / player.opponent.maxHp, 240);
		drawMirrored(g, getImage(12), 223, 10, 0);
		// Only one combo counter shows, and the player's wins. Digits are 27 px wide, and the
		// layout assumes at most two digits.
		if (player.combo > 1) {
			drawDigits(g, (new StringBuffer()).append("").append(player.combo).toString(), getImage(8), 5, 45);
			g.drawImage(getImage(95), 5 + (player.combo >= 10 ? 2 : 1) * 27, 45, 0);
		} else if (player.opponent.combo > 1) {
			drawDigits(g, (new StringBuffer()).append("").append(player.opponent.combo).toString(), getImage(8), 256 - (player.opponent.combo >= 10 ? 2 : 1) * 27, 45);
			g.drawImage(getImage(95), 320, 45, 24);
		}
		// A negative timeLeft hides the counter. Two digits shift it left by 10 px to stay
		// centred.
		if (timeLeft >= 0)
			drawDigits(g, (new StringBuffer()).append("").append(timeLeft).toString(), getImage(6), timeLeft >= 10 ? 142 : 152, 7);
		g.setClip(24, 224, player.energy * 58 / 100, 20);
		g.drawImage(getImage(14), 24, 224, 0);
		// The overlay flashes on even rageTime values. The clip is reset first so the full-size image
		// is not cut.
		if (player.rageTime > 0) {
			g.setClip(23, 234, player.rageTime * 60 / 100, 240);
			g.drawImage(getImage(15), 23, 234, 0);
			g.setClip(0, 0, 320, 240);
			if (player.rageTime % 2 == 0)
				g.drawImage(getImage(87), 0, 240, 36);
		}
		// Energy runs 0..100 and maps to 58 px; the opponent's strip is mirrored like its health
		// bar. Energy 50 gives a 29 px clip.
		g.setClip(239 + ((100 - player.opponent.energy) * 58) / 100, 224, (player.opponent.energy * 58) / 100, 20);
		drawMirrored(g, getImage(14), 239, 224, 0);
		if (player.opponent.rageTime > 0) {
			g.setClip(((100 - player.opponent.rageTime) * 60) / 100 + 239, 234, (player.opponent.rageTime * 60) / 100, 240);
			drawMirrored(g, getImage(15), ((100 - player.opponent.rageTime) * 60) / 100 + 239, 234, 0);
			g.setClip(0, 0, 320, 240);
			if (player.opponent.rageTime % 2 == 0)
				drawMirrored(g, getImage(87), 320, 240, 40);
		}
		// Icon sheet 121 has 22 px cells chosen by charges. The clip is left on the opponent's
		// icon when this returns.
		g.setClip(2, 213, 22, 21);
		g.drawImage(getImage(121), 2 - 22 * player.charges, 213, 0);
		g.setClip(299, 213, 22, 21);
		g.drawImage(getImage(121), 299 - 22 * player.opponent.charges, 213, 0);
	}

// Canvas that draws the menus, the key-binding screen and the loading bar, and also handles menu
// input while it paints.

    /**
     * Draws the key-binding screen and advances its step machine from the current keyCode. Here
     * heroIndex is reused as the skill index and stays in 0..3.
     */
    private void paintKeyBinding(Graphics g) {
        int centerX = 160;
        int[] keyBoxX = {40, 180};
        int[] keyBoxY = {170, 170};
        int[] skillActions = {9, 513, 514, 515};
        String[] skillNames = {"爆气", "必杀一", "必杀二", "必杀三"};
        String[] keyNames = {"0键", "7键", "8键", "9键"};
        byte[] keyValues = {0, 7, 8, 9};
        int keyChoice = 0;

        // 绘制背景
        g.drawImage(this.effectImages[0], 0, 0, 0);
        g.drawImage(this.effectImages[4], centerX, 5, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.effectImages[1], 20, 80, 0);
        // With heroIndex in 0..3 this draws one of images 5..8, so image 9 is free for the arrow
        // in steps 1 and 2.
        g.drawImage(this.effectImages[5 + this.heroIndex], centerX, keyBoxY[0] - 30, Graphics.TOP | Graphics.HCENTER);
        this.drawMirrored(g, this.effectImages[1], 300, 80, 24);
        
        // The extra tile covers the leftover width. For example, a 48 px tile gives 320/48+1 = 7
        // tiles, which is 336 px.
        for (int i = 0; i < (320 / this.effectImages[2].getWidth() + 1); i++) {
            g.drawImage(this.effectImages[2], i * this.effectImages[2].getWidth(), 205, 0);
        }

        g.setColor(0xffffffff);
        for (int i = 0; i < this.creditLines.length; i++) {
            g.drawString(this.creditLines[i], centerX, 215 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }

        // Key binding steps: 0 pick skill, 1 pick key, 2 confirm, 3 done
        switch (this.keyBindStep) {
            case 0:
                g.drawImage(this.effectImages[3], keyBoxX[0], keyBoxY[0], 0);
                this.drawDigits(g, "" + this.skillKeys[this.heroIndex], this.getImage(7), keyBoxX[0] + 15, keyBoxY[0] + 6);
                if (this.keyCode == 3 || this.keyCode == 102) {
                    // The post-decrement compares the old value, so 0 wraps to 3 and 2 becomes 1.
                    if (this.heroIndex-- == 0) {
                        this.heroIndex = 3;
                    }
                    this.changeActorState(this.player, null, (short) skillActions[this.heroIndex]);
                } else if (this.keyCode == 4 || this.keyCode == 104) {
                    // The post-increment compares the old value, so 3 wraps to 0.
                    if (this.heroIndex++ == 3) {
                        this.heroIndex = 0;
                    }
                    this.changeActorState(this.player, null, (short) skillActions[this.heroIndex]);
                } else if (this.isConfirmCode(this.keyCode)) {
                    this.keyBindStep = 1;
                    this.creditLines = wrapText("请选择按键（0,7,8,9 可用）", 315, font, '\n');
                } else if (this.keyCode == 7) {
                    this.enterScene(2, false);
                }
                break;
            case 1:
                g.drawImage(this.effectImages[3], keyBoxX[0], keyBoxY[0], 0);
                this.drawDigits(g, "" + this.skillKeys[this.heroIndex], this.getImage(7), keyBoxX[0] + 15, keyBoxY[0] + 6);
                g.drawImage(this.effectImages[9], centerX, keyBoxY[1] + 4, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.effectImages[3], keyBoxX[1], keyBoxY[1], 0);
                // These four action codes pick keyChoice 0..3 in the same order as keyValues and
                // keyNames.
                if (this.keyCode == 109 || this.keyCode == 118 || this.keyCode == 98 || this.keyCode == 110) {
                    if (this.keyCode == 109) {
                        keyChoice = 0;
                    }
                    if (this.keyCode == 118) {
                        keyChoice = 1;
                    }
                    if (this.keyCode == 98) {
                        keyChoice = 2;
                    }
                    if (this.keyCode == 110) {
                        keyChoice = 3;
                    }
                    this.chosenKey = (byte) keyChoice;
                    this.creditLines = wrapText("是否将" + skillNames[this.heroIndex] + "键值设置为" + keyNames[keyChoice] + "？",
                            315, font, '\n');
                    this.keyBindStep = 2;
                } else if (this.keyCode == 7) {
                    this.keyBindStep = 0;
                    this.creditLines = wrapText("按左右键选择技能，按确定键进入设置", 315, font, '\n');
                }
                break;
            case 2:
                g.drawImage(this.effectImages[3], keyBoxX[0], keyBoxY[0], 0);
                this.drawDigits(g, "" + this.skillKeys[this.heroIndex], this.getImage(7), keyBoxX[0] + 15, keyBoxY[0] + 6);
                g.drawImage(this.effectImages[9], centerX, keyBoxY[1] + 4, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.effectImages[3], keyBoxX[1], keyBoxY[1], 0);
                this.drawDigits(g, "" + keyValues[this.chosenKey], this.getImage(7), keyBoxX[1] + 15, keyBoxY[1] + 6);
                if (this.isConfirmCode(this.keyCode)) {
                    // Swap the chosen key with the one the skill had before
                    byte otherSlot = 0;
                    byte oldKey = this.skillKeys[this.heroIndex];
                    for (byte slot = 0; slot < this.skillKeys.length; slot++) {
                        if (this.skillKeys[slot] == keyValues[this.chosenKey]) {
                            otherSlot = slot;
                            break;
                        }
                    }
                    // This rewrites the first slot holding the old key, not necessarily slot
                    // heroIndex. For example, {0,7,8,9} with the old key 7 and 9 chosen gives
                    // {0,9,8,7}. Choosing the key already bound leaves the buffer unchanged.
                    for (byte slot = 0; slot < this.skillKeys.length; slot++) {
                        if (this.skillKeys[slot] == oldKey) {
                            this.skillKeys[slot] = keyValues[this.chosenKey];
                            break;
                        }
                    }
                    this.skillKeys[otherSlot] = oldKey;
                    this.saveGame();
                    this.keyBindStep = 3;
                    this.creditLines = wrapText("设置成功！按确定键返回。", 315, font, '\n');
                } else if (this.keyCode == 7) {
                    this.keyBindStep = 0;
                    this.creditLines = wrapText("按左右键选择技能，按确定键进入设置", 315, font, '\n');
                }
                break;
            case 3:
                if (this.isConfirmCode(this.keyCode)) {
                    this.keyBindStep = 0;
                    this.creditLines = wrapText("按左右键选择技能，按确定键进入设置", 315, font, '\n');
                }
                break;
            default:
                break;
        }

        // Bit 0 of the player's facing selects the mirrored pose.
        this.drawRole(g, this.player, centerX, 110, (this.player.getFacing() & 1) != 0);
        drawSoftKeyIcons(g, 3, this.getImage(1), 240);
    }

    /**
     * True whenever cpuLevel is nonzero.
     */
    private static boolean isSoundOn() {
        return cpuLevel != 0;
    }

    private void resetInput() {
        this.keyCode = 0;
        this.lastSkill = 0;
        this.lastAction = 0;
    }

    /**
     * Controller is built before the input reset, and the starting index is 1 only for scenes 0x22 and
     * 0x16.
     */
    private void enterScene(int scene,boolean hideProgress) {
        this.controller = new Controller(this,scene,scene,hideProgress);
        this.resetInput();
        this.heroIndex = (0x22 == scene || 0x16 == scene?1:0);
        this.resetShake();
    }

    /**
     * Uses the same starting index rule as enterScene, then clears shake and pending input.
     */
    public final void setScreen(int state) {
        gameState = state;
        if(0x22 == gameState || 0x16 == gameState) {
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
     * entries. Screen 24 reloads resources slots 20 and 33, while screens 23 and 25 reload 19 and 32.
     */
    private void navigate(int key, int maxIndex,int f) {
        if(isSame(key,1)||isSame(key,116)){
            if(gameState == 24){
                // Moving up wraps the top row to the bottom, so 0 goes to 6, 1 to 7 and 4 to 2.
                if(this.heroIndex<2){
                    this.heroIndex+=6;
                }else{
                    this.heroIndex-=2;
                }
                resources[20] = this.createImageFromPack("u_n_"+characterIds[this.heroIndex+1]+".png");
                resources[33] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(gameState == 23 || gameState == 25){
                if(this.heroIndex<2){
                    this.heroIndex+=6;
                }else{
                    this.heroIndex-=2;
                }
                resources[19] = this.createImageFromPack("u_n_"+characterIds[this.heroIndex+1]+".png");
                resources[32] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(gameState != 2){
                this.heroIndex = this.wrapIndex(this.heroIndex,maxIndex,-1);
            }
        }else if(isSame(key,2)||isSame(key,98)){
            if(gameState == 24){
                // Moving down wraps the bottom row to the top, so 6 goes to 0, 7 to 1 and 3 to 5.
                if(this.heroIndex>5){
                    this.heroIndex-=6;
                }else{
                    this.heroIndex+=2;
                }
                resources[20] = this.createImageFromPack("u_n_"+characterIds[this.heroIndex+1]+".png");
                resources[33] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(gameState == 23 || gameState == 25){
                if(this.heroIndex>5){
                    this.heroIndex-=6;
                }else{
                    this.heroIndex+=2;
                }
                resources[19] = this.createImageFromPack("u_n_"+characterIds[this.heroIndex+1]+".png");
                resources[32] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(gameState != 2){
                this.heroIndex = this.wrapIndex(this.heroIndex,maxIndex,1);
            }
        }else if(this.isLeftCode(key)){
            // Screens 2, 0x16 and 0x22 never match 24, 23 or 25, so the if chain below it runs at
            // most one branch.
            if(gameState == 2 || gameState == 0x16 || gameState == 0x22) {
                this.heroIndex = this.wrapIndex(this.heroIndex,maxIndex,-1);
            }
            if(gameState == 24){
                this.heroIndex = this.wrapIndex(this.heroIndex,maxIndex,-1);
                resources[20] = this.createImageFromPack("u_n_"+characterIds[this.heroIndex+1]+".png");
                resources[33] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(gameState == 23 || gameState == 25){
                this.heroIndex = this.wrapIndex(this.heroIndex,maxIndex,-1);
                resources[19] = this.createImageFromPack("u_n_"+characterIds[this.heroIndex+1]+".png");
                resources[32] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }
        }else if(this.isRightCode(key)) {
            if(gameState == 2 || gameState == 0x16 || gameState == 0x22) {
                this.heroIndex = this.wrapIndex(this.heroIndex,maxIndex,1);
                
            }else if(gameState == 24){
                this.heroIndex = this.wrapIndex(this.heroIndex,maxIndex,1);
                resources[20] = this.createImageFromPack("u_n_"+characterIds[this.heroIndex+1]+".png");
                resources[33] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
                this.dirty = false;
            }else if(gameState == 23 || gameState == 25){
                this.heroIndex = this.wrapIndex(this.heroIndex,maxIndex,1);
                resources[19] = this.createImageFromPack("u_n_"+characterIds[this.heroIndex+1]+".png");
                resources[32] = createImageFromPack("f_"+characterIds[this.heroIndex+1]+".png");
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
    private static void launchJump(Actor actor, int speedX, int driftY, int speedY, int gravity) {
        actor.speedX = speedX;
        actor.driftY = 0;
        actor.speedY = -25;
        actor.gravity = 3;
    }

    /**
     * driftY moves the ground line along with the sprite, so the landing clamp follows it.
     */
    private void updateSprite(Actor actor) {
        actor.speedY += actor.gravity;
        actor.posX += actor.speedX;
        actor.posY += actor.speedY + actor.driftY;
        actor.groundY += actor.driftY;
        if(actor.posY > actor.groundY) {
            actor.posY = actor.groundY;
        }
        if(this.focusActor != null && actor == this.focusActor) {
            // The byte cast wraps any magnitude above 127 to a negative value.
            this.scrollSpeedX = (byte)Math.abs(actor.speedX);
            this.scrollSpeedY = (byte)Math.abs(actor.speedY);
        }
    }

    private void paintProgress(Graphics g) {
        // Auto-advance progress
        if (this.loading) {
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

	public final void paint(Graphics graphics) {
		// Logic advances only while nothing is loading. Drawing still runs so the progress screen
		// can update.
		if (!loading) {
			paintTick++;
			maybeResetCounters();
		}
		applyShake(graphics);
		switch (gameState) {
		case 0:
			// logo
			if (logoMode != 0) {
				if (logoMode == 1) {
					if (sceneTimer < logoTime / 2) {
						if (tipMode == 0) {
							fillScreen(graphics, 10079232);
						} else if (tipMode == 2) {
							fillScreen(graphics, 16748544);
						} else {
							fillScreen(graphics, 16777215);
						}
						// Anchor 17 is HCENTER | TOP, so the image is centred on x 160 and placed
						// at the computed top.
						graphics.drawImage(netImage, 160, (240 - netImage.getHeight()) / 2, 17);
					}
				} else if (logoMode == 2) {
					if (sceneTimer < logoTime / 2) {
						if (tipMode == 2) {
							fillScreen(graphics, 16748544);
						}
						graphics.drawImage(getImage(0), 160, (240 - getImage(0).getHeight()) / 2, 17);
					} else {
						fillScreen(graphics, 0);
						graphics.drawImage(getImage(2), 160, (240 - getImage(0).getHeight()) / 2, 17);
					}
				}
			}

			sceneTimer++;
			// With logoTime 40, stage 0 lasts 40 frames and stage 1 lasts 40/2 = 20. Stage 2
			// lasts 40/3 + 80/3 = 13 + 26 = 39: the first 20 show image 0 and the rest image 2.
			if (sceneTimer >= logoTime / (logoMode > 0 ? logoMode + 1 : 1)
					+ (logoMode == 2 ? (logoTime << 1) / 3 : 0)) {
				sceneTimer = 0;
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
			drawSoftKeyIcons(graphics, 4, getImage(1), 240);
			graphics.setColor(-1);

			graphics.drawString("请按左右键调节音量大小", 160, 158, 17);
			graphics.drawImage(getImage(123), 125, 118, 0);
			// The bar is 6 px per 10 volume units, so volume 50 clips to 30 px and the maximum of
			// 100 to 60 px.
			graphics.setClip(128, 118, volume / 10 * 6, 27);
			graphics.drawImage(getImage(124), 128, 118, 0);

			// Music counts as enabled unless this screen is left with the right soft key.
			musicMode = 1;
			if (isConfirmCode(keyCode)) {
				playMusic(0);
				enterScene(26, false);
				break;
			}
			if (isRightSoftCode(keyCode)) {
				musicMode = 0;
				enterScene(26, false);
				break;
			}
			if (isLeftCode(keyCode)) {
				if (volume > 0) {
					if (volume > 0) {
						volume -= 10;
					}
					(new StringBuffer()).append("vol = ").append(volume).toString();

					playMusic(0);
					if (volumeControl != null)
						volumeControl.setLevel(volume);
				}
				break;
			}
			if (isRightCode(keyCode)) {
				// Checking below 99 lets the last step of 10 reach 100 but not go beyond it.
				if (volume < 99) {
					volume += 10;
				}
				(new StringBuffer()).append("vol = ").append(volume).toString();

				playMusic(0);
				if (volumeControl != null)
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
			// frameCounter counts frames, and every 30th frame takes one unit off timeLeft, which
			// stops at 0.
			frameCounter++;
			if (inBattle) {
				if (frameCounter % 30 == 0) {
					timeLeft--;
				}

				if (timeLeft <= 0) {
					timeLeft = 0;
				}

				// Both rageTime counters drop by one every third frame, down to 0.
				if (frameCounter % 3 == 0) {
					if (this.player.rageTime > 0) {
						this.player.rageTime--;
					}

					if (this.player.opponent.rageTime > 0) {
						this.player.opponent.rageTime--;
					}
				}

				// A combo falls back to 0 once its comboTimer passes 10.
				this.player.opponent.comboTimer++;
				if (this.player.opponent.comboTimer > 10) {
					this.player.opponent.combo = 0;
				}

				this.player.comboTimer++;
				if (this.player.comboTimer > 10) {
					this.player.combo = 0;
				}

				if (confirmHeld) {
					confirmHeldTicks++;
				}

				// With confirmHeld on, every fourth frame triggers action 517 if the player is in
				// state 0. The tick restarts either way.
				if (confirmHeldTicks > 3) {
					confirmHeldTicks = 0;
					if (this.player.state == 0) {
						setActorState(this.player, (short) 517);
						setAnimation(this.player, 16, this.player.getFacing(), true);
					}
				}
			}
			stepScript();
			checkTriggers();
			tickWait();
			updateUnit(this.player);

			updateCamera();

			int count = actorList.size();
			for (int i = 1; i < count; i++) {
				Actor role;
				if (!(role = (Actor) actorList.get(i)).hidden) {
					updateUnit(role);
				}
			}

			drawOverlay(graphics);
			if (koFlash) {
				// The player's timer drives this flash. Frames 0-1 are black, 2-4 red, 5-6 white,
				// 7-9 red, 10-11 white, 12-13 red and 14-21 white. On frame 22 it ends, sets the
				// opponent's action to 1792 and resets the timer.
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
					eventsDone = false;
					setActorState(this.player.opponent, (short) 1792);
					this.player.timer = 0;
					koFlash = false;
				}
			}

			// draw order: sorted by ground position and layer
			int sortKeys[] = new int[count];
			int drawOrder[] = new int[count];

			for (int i = 0; i < count; i++) {
				Actor role = (Actor) actorList.get(i);
				// The sort key is groundY shifted left by layer, so each layer doubles it. groundY
				// 100 gives 100 at layer 0 and 400 at layer 2.
				sortKeys[i] = role.groundY << role.layer;
				drawOrder[i] = i;
			}

			// Entry 0 gets one extra so it never ties with another role of equal key.
			sortKeys[0]++;
			// The keys are sorted with the index array carried along, and that gives the draw
			// order.
			sortPairs(sortKeys, drawOrder);
			for (int i = 0; i < count; i++) {
				Actor sprite;
				if (!(sprite = (Actor) actorList.get(drawOrder[i])).hidden) {
					if (sprite.headLink != null) {
						if (!sprite.headLink.hidden) {
							// Its timer advances only on frames the headLink role is drawn. It shows
							// three tinted fills (counts 1-2, 3-4, 5-6), then a black screen with
							// the headLink role at fixed screen position 50,150.
							sprite.headLink.timer++;
							if (sprite.headLink.timer < 3) {
								graphics.setColor(16308424);
								graphics.fillRect(0, 0, 320, 240);
							} else if (sprite.headLink.timer < 5) {
								graphics.setColor(15755360);
								graphics.fillRect(0, 0, 320, 240);
							} else if (sprite.headLink.timer < 7) {
								graphics.setColor(14163992);
								graphics.fillRect(0, 0, 320, 240);
							} else {
								graphics.setColor(0);
								graphics.fillRect(0, 0, 320, 240);
								drawRole(graphics, sprite.headLink, 50, 150, false);
							}
						}

						// When its animation ends the headLink role is hidden, its owner's layer
						// returns to baseLayer and its timer is reset for reuse.
						if (sprite.headLink.animDone && !sprite.headLink.hidden) {
							sprite.headLink.hidden = true;
							sprite.layer = sprite.baseLayer;
							sprite.headLink.timer = 0;
						}
					}

					if (sprite.projectile != null && !sprite.projectile.hidden) {
						drawRole(graphics, sprite.projectile, sprite.projectile.posX - cameraX,
								sprite.projectile.posY + (sprite.height >> 1) - cameraY, (sprite.getFacing() & 1) != 0);
						// The projectile role is drawn before it moves, so the new position shows on the
						// next frame. posY is never left below groundY.
						sprite.projectile.posX += sprite.projectile.speedX;
						sprite.projectile.groundY += sprite.projectile.driftY;
						if (sprite.projectile.posY > sprite.projectile.groundY) {
							sprite.projectile.posY = sprite.projectile.groundY;
						}

						// It is hidden once it is more than two screen margins past either end of
						// the scene, or when its animation 1 (the hit animation) has finished.
						if (sprite.projectile.posX < -2 * marginX || sprite.projectile.posX > mapWidth + 2 * marginX
								|| (sprite.projectile.getAnimation() == 1 && sprite.projectile.animDone)) {
							sprite.projectile.hidden = true;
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
								(sprite.getFacing() & 1) != 0);

						if (sprite.bodyLink != null) {
							if (!sprite.bodyLink.hidden) {
								// bodyLink uses its owner's x and facing with its own y plus 15, and
								// is hidden once its animation ends.
								drawRole(graphics, sprite.bodyLink, sprite.posX - cameraX, sprite.bodyLink.posY + 15
										- cameraY, (sprite.getFacing() & 1) != 0);
							}

							if (sprite.bodyLink.animDone && !sprite.bodyLink.hidden) {
								sprite.bodyLink.hidden = true;
							}
						}
						break;

					case 9:
					case 10:
						if (!sprite.hidden) {
							// Kinds 9 and 10 use posX without cameraX, so they stay put
							// horizontally on screen while still following the camera vertically.
							drawRole(graphics, sprite, sprite.posX, sprite.posY + (sprite.height >> 1) - cameraY,
									(sprite.getFacing() & 1) != 0);
						}

						if (atEnd) {
							graphics.drawImage(getImage(103), 160, 80, 17);
						}
						break;

					default:
						graphics.setColor(3026478);
						graphics.fillRoundRect(sprite.posX - (sprite.width >> 1) - cameraX, sprite.groundY
								- (sprite.height >> 1) - cameraY, sprite.width, sprite.height, 8, 8);

						drawRole(graphics, sprite, sprite.posX - cameraX, sprite.posY + (sprite.height >> 1) - cameraY,
								(sprite.getFacing() & 1) != 0);

						if (sprite.bodyLink != null) {
							if (!sprite.bodyLink.hidden) {
								drawRole(graphics, sprite.bodyLink, sprite.posX - cameraX, sprite.bodyLink.posY + 15
										- cameraY, (sprite.getFacing() & 1) != 0);
							}

							if (sprite.bodyLink.animDone && !sprite.bodyLink.hidden) {
								sprite.bodyLink.hidden = true;
							}
						}
						break;
					}
				}
			}

			drawEffects(graphics);
			drawHealthBars(graphics);

			drawHelpText(graphics);
			drawLetterbox(graphics);
			drawMessage(graphics, 0);

			if (gameState == 27) {
				drawMainMenu(graphics);
				handleTutorialKey(keyCode);
			} else if (gameState == 29) {
				graphics.setColor(-1);
				graphics.setClip(0, 0, 320, 240);
				graphics.setFont(font);
				// The text starts 320 px right of scrollOffset and moves 2 px left each frame,
				// restarting at 20 once scrollOffset drops below -640.
				graphics.drawString("精彩视频演示中，右软键退出。", scrollOffset + 320, 80, 0);
				scrollOffset -= 2;
				if (scrollOffset < -640) {
					scrollOffset = 20;
				}
			} else if (gameState == 35) {
				graphics.setFont(font);
				// frameCounter was incremented at the top of this case, so in states 35, 38 and 39
				// the battle clock stays where it is while phase counts up.
				frameCounter--;
				phase++;
			} else if (gameState == 38) {
				graphics.setFont(font);
				frameCounter--;
				phase++;
			} else if (gameState == 39) {
				graphics.setFont(font);
				frameCounter--;
				phase++;
			}
			if (gameState != 3) {
				if (gameState == 27) {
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
			drawSoftKeyIcons(graphics, 3, getImage(1), 240);
			graphics.setColor(-1);

			graphics.drawString("请按左右键调节音量大小", 160, 158, 17);
			graphics.drawImage(getImage(123), 88, 118, 0);
			graphics.setClip(91, 118, volume / 10 * 6, 27);
			graphics.drawImage(getImage(124), 91, 118, 0);

			// As on the first volume screen, music counts as enabled here.
			musicMode = 1;
			// Key 6 confirms like the select key and key 7 backs out. Both return to pendingState.
			if (!isConfirmCode(keyCode) && keyCode != 6) {
				if (keyCode == 7) {
					heroIndex = 0;
					setScreen(pendingState);
					break;
				}
				if (isLeftCode(keyCode)) {
					if (volume > 0) {
						if (volume > 0) {
							volume -= 10;
						}

						(new StringBuffer()).append("vol = ").append(volume).toString();
						playMusic(currentTrack);
						if (volumeControl != null)
							volumeControl.setLevel(volume);
					}
					break;
				}
				if (isRightCode(keyCode)) {
					if (volume < 99) {
						volume += 10;
					}
					playMusic(currentTrack);
					if (volumeControl != null)
						volumeControl.setLevel(volume);
				}
				break;
			}
			heroIndex = 0;
			setScreen(pendingState);
			break;

		case 7:
		case 8: {
			// scrolling text pages
			graphics.setFont(font);
			String credits[] = this.creditLines;

			if (gameState == 8) {
				credits = creditLinesAlt;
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

			for (int i = 0; i < credits.length; i++) {
				graphics.drawString(credits[i], 0, scrollOffset + i * lineHeight, 0);
			}

			if (credits.length * lineHeight > 239) {
				graphics.setColor(16711680);
				graphics.fillRect(318, 0, 1, 240);
				graphics.setColor(255);
				// -scrollOffset is 0 at the top and is mapped onto the 239 px track. The blue part sits
				// half a thumb below the yellow part drawn over it.
				graphics.fillRect(318, 0 + 239 * -scrollOffset / totalHeight + (barHeight >> 1), 1, barHeight);
				graphics.setColor(16776960);
				graphics.fillRect(318, 0 + 239 * -scrollOffset / totalHeight, 1, barHeight);
			}

			graphics.setClip(0, 0, 320, 260);
			drawSoftKeyIcons(graphics, 2, getImage(1), 240);

			switch (keyCode) {
			case 1:
				// Key 1 scrolls back toward the top, and scrollOffset never rises above 0.
				scrollOffset += step;
				if (scrollOffset > 0) {
					scrollOffset -= step;
				}
				break;

			case 2:
				// Key 2 scrolls down, and the step is undone once the scrolled distance would
				// exceed totalHeight - 239.
				scrollOffset -= step;
				if (Math.abs(scrollOffset) > totalHeight - 239) {
					scrollOffset += step;
				}
				break;

			case 7:
				clearStrings();
				if (gameState == 8) {
					setScreen(2);
					break;
				}
				setScreen(pendingState);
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

			// confirmState 29 means the demo was paused. The left soft key leaves for the main menu
			// and the right soft key resumes.
			if (confirmState != 29) {
				// Items are offered only when this is not a plain pause, and they can be bought
				// only when paused from state 3.
				if (!this.paused2 && !introDone) {
					graphics.setColor(9264532);
					graphics.fillRect(0, 136, 320, 104);

					graphics.setColor(3284277);
					graphics.fillRect(0, 136 + 2, 320, 104 - 4);

					String s1 = "1. 获得本次战斗无敌";
					String s3 = "2. 获得无限怒气        ";

					if (angerPanel.isUsed()) {
						graphics.setColor(16777215);
						drawAlignedText(graphics, s1, 160, 136 + 6, 17);
					} else {
						if (heroIndex == 0) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(624552);
						}
						drawAlignedText(graphics, s1, 160, 136 + 6, 17);

						if (heroIndex == 1) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(624552);
						}
						drawAlignedText(graphics, s3, 160, 148 + lineHeight, 17);
					}

					drawSoftKeyIcons(graphics, 3, getImage(1), 136 + 102);

					if (confirmState == 3) {
						int i13 = 1;

						// Once angerPanel is used, only the first line is shown and heroIndex is
						// held at 0.
						if (!angerPanel.isUsed()) {
							i13 = 2;
						}

						navigate(keyCode, i13 - 1, 1);
						if (isConfirmCode(keyCode)) {
							switch (heroIndex) {
							case 0:
								if (!isSoundOn()) {
									// pendingState 9 brings the purchase flow back to this pause
									// menu.
									pendingState = 9;
									setScreen(dataStoreD.stateId);
								}
								break;
							case 1:
								if (!angerPanel.isUsed()) {
									pendingState = 9;
									setScreen(angerPanel.stateId);
								}
								break;
							default:
								break;
							}
						} else if (isRightSoftCode(lastAction)) {
							setScreen(confirmState);
							playMusic(currentTrack);
						}
					}
				} else {
					drawAlignedText(graphics, "游戏暂停，按右软键返回。", 160, 160, 17);
					drawSoftKeyIcons(graphics, 2, getImage(1), 240);
				}
			} else if (confirmState == 29) {
				drawAlignedText(graphics, "是否退出精彩视频？", 160, 160, 17);
				drawSoftKeyIcons(graphics, 3, getImage(1), 240);
			}

			if (inputLocked) {
				inputLocked = false;
			}

			// Soft keys here are read from lastAction, not keyCode.
			if (!isLeftSoftCode(lastAction) && !isRightSoftCode(lastAction)) {
				break;
			}
			if (confirmState == 29) {
				if (isLeftSoftCode(lastAction)) {
					inBattle = false;
					enterScene(2, false);
					break;
				}
				if (isRightSoftCode(lastAction)) {
					setScreen(confirmState);
					playMusic(currentTrack);
					introDone = false;
				}
				break;
			}
			if (confirmState == 3) {
				if (isRightSoftCode(lastAction)) {
					setScreen(confirmState);
					playMusic(currentTrack);
					introDone = false;
				}
				break;
			}
			if (isRightSoftCode(lastAction)) {
				playMusic(currentTrack);
				setScreen(confirmState);
				introDone = false;
			}
			break;

		case 10: {
			fillScreen(graphics, 0);
			graphics.setFont(font);

			navigate(keyCode, 3, 1);
			if (isRightSoftCode(keyCode)) {
				// Assigning gameState directly, without setScreen or enterScene, lets the running
				// battle carry on unchanged.
				gameState = 3;
			} else if (isConfirmCode(keyCode)) {
				switch (heroIndex) {
				case 0:
					gameState = 3;
					break;

				case 1:
					// pendingState becomes 10, so the volume screen comes back to this menu.
					pendingState = gameState;
					enterScene(5, false);
					break;

				case 2:
					pendingState = 10;
					enterScene(7, false);
					break;

				case 3:
					enterScene(2, false);
					inBattle = false;
					break;

				default:
					break;
				}

				keyCode = 0;
			}

			graphics.drawImage(getImage(21), 0, 0, 0);
			int labelWidth = getImageWidth(96);
			// Image 96 holds four labels stacked, each a quarter of its height. Shifting it up by
			// labelHeight * i inside the clip shows label i, and image 97 is drawn the same way for the
			// highlight.
			int labelHeight = getImageHeight(96) >> 2;
			for (int i = 0; i < 4; i++) {
				graphics.setClip(0, 0, 320, 240);
				graphics.drawImage(getImage(22), 118, 26 + i * 50, 0);
				graphics.setClip(121, 33 + i * 50, labelWidth, labelHeight);
				graphics.drawImage(getImage(96), 121, 33 + i * 50 - labelHeight * i, 0);

				if (i == heroIndex) {
					graphics.setClip(121, 33 + i * 50, labelWidth, labelHeight);
					graphics.drawImage(getImage(97), 121, 33 + i * 50 - labelHeight * i, 0);
					graphics.setClip(0, 0, 320, 240);
					drawPanel(graphics, getImage(26), 113, 26 + i * 50 - 5, 76, 25);
				}
			}
			graphics.setClip(0, 0, 320, 240);
			drawSoftKeyIcons(graphics, 3, getImage(1), 240);
			break;
		}
		case 16:
			sceneTimer++;

			graphics.drawImage(effectImages[0], 0, 0, 0);
			// sceneTimer is incremented first, so frames 1-5 show only the backdrop and 6-9 slide
			// image 1 with scrollOffset. Frames 10-12 hold it at -5, 13-17 add image 2 and 18-19 image
			// 3. Frames 20-24 show image 4, and from 25 any key opens the main menu.
			if (sceneTimer >= 6) {
				if (sceneTimer < 10) {
					graphics.drawImage(effectImages[1], scrollOffset - 137, 0, 0);
					break;
				}
				if (sceneTimer < 13) {
					graphics.drawImage(effectImages[1], -5, 0, 0);
					break;
				}
				if (sceneTimer < 18) {
					graphics.drawImage(effectImages[1], -5, 0, 0);
					graphics.drawImage(effectImages[2], 0, 240 - effectImages[2].getHeight(), 0);
					break;
				}
				if (sceneTimer < 20) {
					graphics.drawImage(effectImages[1], -5, 0, 0);
					graphics.drawImage(effectImages[3], 0, 240 - effectImages[3].getHeight(), 0);
					break;
				}
				if (sceneTimer < 25) {
					graphics.drawImage(effectImages[4], 0, 0, 0);
					break;
				}
				graphics.drawImage(effectImages[4], 0, 0, 0);
				graphics.setColor(16777215);
				graphics.drawString("按任意键继续", 160, 240 - lineHeight - 3, 17);
				if (keyCode != 0) {
					enterScene(2, false);
				}
			}
			break;

		case 18:
			graphics.setFont(font);
			fillScreen(graphics, 0);
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
			graphics.drawImage(getImage(43), 160, 120, 3);
			if (keyCode != 0) {
				enterScene(2, false);
			}
			break;

		case 21:
			// Loading starts once, on the first frame where its thread is still null. When loading
			// clears, nextState is entered and the controller is dropped.
			if (controller.thread == null) {
				controller.load();
			}
			paintProgress(graphics);
			if (!loading) {
				setScreen(nextState);
				controller = null;
			}
			break;

		case 22:
			graphics.setFont(font);
			drawHeroInfo(graphics);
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
			// The timer is read before the increment, so stepFrame is 0 on the first frame after each
			// reset.
			int stepFrame = cursorRole.timer++;
			switch (cursorRole.step) {
			case 0:
				fillScreen(graphics, 14088183);
				drawRole(graphics, cursorRole, 160, 80, (cursorRole.getFacing() & 1) != 0);
				// cgImages[0] slides in from the right edge at 15 px per frame.
				graphics.drawImage(cgImages[0], 320 + cursorRole.speedX, 180, 0);
				cursorRole.speedX -= 15;
				if (cursorRole.animDone) {
					cursorRole.step = 1;
					cursorRole.timer = 0;
					deleteRole(-2);
					clearResource(101);

					// Slots 0 and 1 stay null, and step 1 reads slots 2 to 14 only.
					cgImages = new Image[15];
					for (int i = 2; i < 5; i++) {
						cgImages[i] = loadImage("cg_" + i + ".png");
					}
					cgImages[5] = loadImage("fd_kyo.png");
					cgImages[6] = loadImage("fd_ryo.png");
					cgImages[7] = loadImage("fd_iori.png");
					cgImages[8] = loadImage("cg_14.png");
					cgImages[9] = loadImage("fd_leona.png");
					cgImages[10] = loadImage("cg_15.png");
					cgImages[11] = loadImage("cg_16.png");
					cgImages[12] = loadImage("cg_17.png");
					cgImages[13] = loadImage("cg_18.png");
					cgImages[14] = loadImage("cg_19.png");

					cursorRole.speedX = 0;
					cursorRole.speedY = 40;
				}
				break;

			case 1:
				fillScreen(graphics, 14088183);
				graphics.drawImage(cgImages[10], 5, 210, 0);
				graphics.drawImage(cgImages[10], 32, 210, 0);
				graphics.drawImage(cgImages[10], 59, 210, 0);
				graphics.drawImage(cgImages[10], 237 + 14, 210, 0);
				graphics.drawImage(cgImages[10], 278, 210, 0);
				graphics.drawImage(cgImages[10], 305, 210, 0);
				// The black band stays for the first 28 frames. The portrait changes every 4
				// frames (slots 2, 5, 3, 6, 4, 7, 8, 9) and each caption (slots 11-14) holds for
				// 8.
				if (stepFrame < 24 + 4) {
					graphics.setColor(0);
					graphics.fillRect(0, 40, 320, 98);
				}
				if (stepFrame < 4) {
					graphics.drawImage(cgImages[2], 0, 40 - 4, 0);
					graphics.drawImage(cgImages[11], 160, 205, 17);
				} else if (stepFrame < 4 + 4) {
					graphics.drawImage(cgImages[5], 0, 40 - 4, 0);
					graphics.drawImage(cgImages[11], 160, 205, 17);
				} else if (stepFrame < 8 + 4) {
					graphics.drawImage(cgImages[3], 0, 40 - 4, 0);
					graphics.drawImage(cgImages[12], 160, 205, 17);
				} else if (stepFrame < 12 + 4) {
					graphics.drawImage(cgImages[6], 0, 40 - 4, 0);
					graphics.drawImage(cgImages[12], 160, 205, 17);
				} else if (stepFrame < 16 + 4) {
					graphics.drawImage(cgImages[4], 0, 40 - 4, 0);
					graphics.drawImage(cgImages[13], 160, 205, 17);
				} else if (stepFrame < 20 + 4) {
					graphics.drawImage(cgImages[7], 0, 40 - 4, 0);
					graphics.drawImage(cgImages[13], 160, 205, 17);
				} else if (stepFrame < 24 + 4) {
					graphics.drawImage(cgImages[8], 0, 40 - 4, 0);
					graphics.drawImage(cgImages[14], 160, 205, 17);
				} else if (stepFrame < 28 + 4) {
					graphics.drawImage(cgImages[9], 0, 40 - 4, 0);
					graphics.drawImage(cgImages[14], 160, 205, 17);
				}
				// battleBackground is tiled three times and scrolls left 25 px a frame while stepFrame is below
				// 33, 825 px in all.
				graphics.drawImage(battleBackground, cursorRole.speedX, cursorRole.speedY, 0);
				graphics.drawImage(battleBackground, cursorRole.speedX + battleBackground.getWidth(), cursorRole.speedY, 0);
				graphics.drawImage(battleBackground, cursorRole.speedX + 2 * battleBackground.getWidth(), cursorRole.speedY, 0);

				if (stepFrame < ((23 + 9) + 1)) {
					cursorRole.speedX -= 25;
				} else {
					cursorRole.step = 2;
					cursorRole.speedX = 0;
					cursorRole.timer = 0;
					cgImages = new Image[1];
					for (int i = 0; i < cgImages.length; i++) {
						cgImages[i] = loadImage("cg_" + i + ".png");
					}
					addRole(17, 0, 0, 0, 1, "CGDOWN");
					// step is stored on the role, so it is set again on the newly fetched role 0.
					cursorRole = getRole(0);
					cursorRole.step = 2;
				}
				break;

			case 2:
				fillScreen(graphics, 14088183);
				cursorRole.speedX -= 15;
				drawRole(graphics, cursorRole, 160, 100, (cursorRole.getFacing() & 1) != 0);
				graphics.drawImage(cgImages[0], 320 + cursorRole.speedX, 30, 0);
				if (cursorRole.animDone) {
					cursorRole.step = 3;
					cursorRole.timer = 0;
					deleteRole(-2);
					clearResource(88);
					cgImages = new Image[15];
					for (int i = 0; i < 2; i++) {
						if (i != 1) {
							cgImages[0] = loadImage("cg_" + 0 + ".png");
						}
					}
					cgImages[2] = loadImage("cg_5.png");
					cgImages[3] = loadImage("cg_6.png");
					cgImages[4] = loadImage("cg_7.png");
					cgImages[5] = loadImage("fd_kim.png");
					cgImages[6] = loadImage("fd_terry.png");
					cgImages[7] = loadImage("fd_athean.png");
					cgImages[8] = loadImage("cg_20.png");
					cgImages[9] = loadImage("fd_gis.png");
					cgImages[10] = loadImage("cg_15.png");
					cgImages[11] = loadImage("cg_21.png");
					cgImages[12] = loadImage("cg_22.png");
					cgImages[13] = loadImage("cg_23.png");
					cgImages[14] = loadImage("cg_24.png");
					cursorRole.speedX = 0;
					cursorRole.speedY = 133;
				}
				break;

			case 3:
				fillScreen(graphics, 14088183);
				graphics.drawImage(cgImages[10], 5, 50, 0);
				graphics.drawImage(cgImages[10], 32, 50, 0);
				graphics.drawImage(cgImages[10], 59, 50, 0);
				graphics.drawImage(cgImages[10], 237 + 14, 50, 0);
				graphics.drawImage(cgImages[10], 278, 50, 0);
				graphics.drawImage(cgImages[10], 305, 50, 0);
				if (stepFrame < 24 + 4) {
					graphics.setColor(0);
					graphics.fillRect(0, 133, 320, 98);
				}
				if (stepFrame < 4) {
					graphics.drawImage(cgImages[2], 0, 129, 0);
					graphics.drawImage(cgImages[11], 160, 45, 17);
				} else if (stepFrame < 4 + 4) {
					graphics.drawImage(cgImages[5], 0, 129, 0);
					graphics.drawImage(cgImages[11], 160, 45, 17);
				} else if (stepFrame < 8 + 4) {
					graphics.drawImage(cgImages[3], 0, 129, 0);
					graphics.drawImage(cgImages[12], 160, 45, 17);
				} else if (stepFrame < 12 + 4) {
					graphics.drawImage(cgImages[6], 0, 129, 0);
					graphics.drawImage(cgImages[12], 160, 45, 17);
				} else if (stepFrame < 16 + 4) {
					graphics.drawImage(cgImages[4], 0, 129, 0);
					graphics.drawImage(cgImages[13], 160, 45, 17);
				} else if (stepFrame < 20 + 4) {
					graphics.drawImage(cgImages[7], 0, 129, 0);
					graphics.drawImage(cgImages[13], 160, 45, 17);
				} else if (stepFrame < 24 + 4) {
					graphics.drawImage(cgImages[8], 0, 129, 0);
					graphics.drawImage(cgImages[14], 160, 45, 17);
				} else if (stepFrame < 28 + 4) {
					graphics.drawImage(cgImages[9], 0, 129, 0);
					graphics.drawImage(cgImages[14], 160, 45, 17);
				}
				graphics.drawImage(battleBackground, cursorRole.speedX, cursorRole.speedY, 0);
				graphics.drawImage(battleBackground, cursorRole.speedX + battleBackground.getWidth(), cursorRole.speedY, 0);
				graphics.drawImage(battleBackground, cursorRole.speedX + 2 * battleBackground.getWidth(), cursorRole.speedY, 0);
				if (stepFrame < ((23 + 9) + 1)) {
					cursorRole.speedX -= 25;
				} else {
					cursorRole.step = 4;
					cursorRole.timer = 0;

					deleteRole(-2);
					clearResource(88);

					addRole(18, 0, 0, 0, 1, "CGDOWN1");
					addRole(19, 0, 0, 0, 1, "CGDOWN1");
					cursorRole = getRole(0);
					cursorRole.step = 4;
					enemy = getRole(1);
					cursorRole.speedX = 160 - battleBackground.getWidth();
					cursorRole.speedY = 160;
				}
				break;

			case 4:
				fillScreen(graphics, 14088183);
				drawRole(graphics, cursorRole, 160, 40, (cursorRole.getFacing() & 1) != 0);
				// Both roles use cursorRole's flip flag, and the step advances on cursorRole's
				// animation alone.
				drawRole(graphics, enemy, 160, 200, (cursorRole.getFacing() & 1) != 0);
				if (cursorRole.animDone) {
					cursorRole.step = 5;
					cursorRole.timer = 0;
					cgImages = new Image[2];
					cgImages[0] = loadImage("cg_8.png");
					cgImages[1] = loadImage("cg_9.png");
				}
				break;

			case 5:
				fillScreen(graphics, 14088183);
				if (stepFrame < 3) {
					graphics.drawImage(cgImages[0], 160, 120 - cgImages[0].getHeight() / 2, 17);
				} else if (stepFrame < 6) {
					graphics.drawImage(cgImages[1], 160, 120 - cgImages[1].getHeight() / 2, 17);
				}
				// Frame 6 shows only the fill, and the next step starts on frame 7.
				if (stepFrame > 6) {
					deleteRole(-2);
					clearResource(37);

					addRole(20, 0, 0, 0, 1, "CGDOWN1");
					addRole(21, 0, 0, 0, 1, "CGDOWN1");
					cursorRole = getRole(0);
					cursorRole.step = 6;
					enemy = getRole(1);
				}
				break;

			case 6:
				fillScreen(graphics, 14088183);
				drawRole(graphics, cursorRole, 160, 40, (cursorRole.getFacing() & 1) != 0);
				drawRole(graphics, enemy, 160, 200, (cursorRole.getFacing() & 1) != 0);
				if (cursorRole.animDone) {
					cursorRole.step = 7;
					cursorRole.timer = 0;
					cgImages = new Image[2];
					cgImages[0] = loadImage("cg_8.png");
					cgImages[1] = loadImage("cg_9.png");
				}
				break;

			case 7:
				fillScreen(graphics, 14088183);
				if (stepFrame < 3) {
					graphics.drawImage(cgImages[0], 160, 120 - cgImages[0].getHeight() / 2, 17);
				} else if (stepFrame < 6) {
					graphics.drawImage(cgImages[1], 160, 120 - cgImages[1].getHeight() / 2, 17);
				}
				if (stepFrame > 6) {
					cursorRole.step = 8;
					cursorRole.timer = 0;
					cgImages = null;
					cgImages = new Image[2];
					cgImages[0] = loadImage("cg_10.png");
					cgImages[1] = loadImage("cg_1.png");
					cursorRole.speedX = 0;
					cursorRole.speedY = 120 - cgImages[0].getHeight() / 2 + 10;
				}
				break;

			case 8:
				fillScreen(graphics, 14088183);
				// Here cgImages[1] moves left 15 px per frame for 32 frames (480 px). The clip
				// starts at the same x and uncovers cgImages[0], which rises 1 px per frame. The
				// fills mask everything outside the band and right of the moving image.
				graphics.setClip(cursorRole.speedX, 120 - cgImages[1].getHeight() / 2, 640, cgImages[1].getHeight());
				graphics.drawImage(cgImages[0], 160, cursorRole.speedY, 17);
				graphics.setClip(0, 0, 320, 240);
				graphics.setColor(14088183);
				graphics.fillRect(0, 0, 320, 120 - cgImages[1].getHeight() / 2);
				graphics.fillRect(0, 120 + cgImages[1].getHeight() / 2, 320, 120);
				graphics.fillRect(cursorRole.speedX + cgImages[1].getWidth(), 120 - cgImages[1].getHeight() / 2, 320,
						cgImages[1].getHeight());
				graphics.drawImage(cgImages[1], cursorRole.speedX, 120 - cgImages[1].getHeight() / 2, 0);

				if (stepFrame < 32) {
					cursorRole.speedY--;
				}

				if (stepFrame < 32) {
					cursorRole.speedX -= 15;
				} else {
					cursorRole.step = 9;
					cursorRole.timer = 0;
					cgImages = null;
					cgImages = new Image[3];
					cgImages[0] = loadImage("cg_11.png");
					cgImages[1] = loadImage("cg_12.png");
					cgImages[2] = loadImage("cg_13.png");
					cursorRole.speedX = 0;
					cursorRole.speedY = cgImages[0].getWidth();
				}
				break;

			case 9:
				fillScreen(graphics, 14088183);
				// The two halves move 3 px apart every 3 frames, up to 9 px, while the black bars
				// grow from 56 to 86 px. From frame 12 cgImages[2] replaces the right half, and
				// at frame 30 the intro ends and its images are released.
				if (stepFrame < 3) {
					graphics.drawImage(cgImages[0], cursorRole.speedX, 120 - cgImages[0].getHeight() / 2, 0);
					graphics.drawImage(cgImages[1], cursorRole.speedY, 120 - cgImages[0].getHeight() / 2, 0);
				} else if (stepFrame < 6) {
					graphics.drawImage(cgImages[0], cursorRole.speedX + 3, 120 - cgImages[0].getHeight() / 2, 0);
					graphics.drawImage(cgImages[1], cursorRole.speedY - 3, 120 - cgImages[0].getHeight() / 2, 0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 40 + 16);
					graphics.fillRect(0, 200 - 16, 320, 40 + 16);
				} else if (stepFrame < 9) {
					graphics.drawImage(cgImages[0], cursorRole.speedX + 6, 120 - cgImages[0].getHeight() / 2, 0);
					graphics.drawImage(cgImages[1], cursorRole.speedY - 6, 120 - cgImages[0].getHeight() / 2, 0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 40 + 16 + 10);
					graphics.fillRect(0, 200 - 16 - 10, 320, 40 + 16 + 10);
				} else if (stepFrame < 12) {
					graphics.drawImage(cgImages[0], cursorRole.speedX + 9, 120 - cgImages[0].getHeight() / 2, 0);
					graphics.drawImage(cgImages[1], cursorRole.speedY - 9, 120 - cgImages[0].getHeight() / 2, 0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 40 + 16 + 20);
					graphics.fillRect(0, 200 - 16 - 20, 320, 40 + 16 + 20);
				} else if (stepFrame < 30) {
					graphics.drawImage(cgImages[0], cursorRole.speedX + 9, 120 - cgImages[0].getHeight() / 2, 0);
					graphics.drawImage(cgImages[2], cursorRole.speedY - 9, 120 - cgImages[2].getHeight() / 2, 0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 40 + 16 + 30);
					graphics.fillRect(0, 200 - 16 - 30, 320, 40 + 16 + 30);
				} else {
					enterScene(16, false);
					battleBackground = null;
					cgImages = null;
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

			drawMessage(graphics, 0);
			drawSoftKeyIcons(graphics, 3, getImage(1), 240);

			// Select or key 6 starts training in state 27, and key 7 returns to state 22. Both
			// clear the selection first.
			if (!isConfirmCode(keyCode) && keyCode != 6) {
				if (keyCode == 7) {
					messageLines = null;
					confirmed = false;

					enterScene(22, false);
				}
				break;
			}
			messageLines = null;
			confirmed = false;

			enterScene(27, false);
			break;

		case 30: {
			// 挑战说明
			graphics.setFont(font);
			graphics.drawImage(cgImages[0], 0, 0, 0);
			graphics.setColor(-1);

			String challengeNames[] = { "干净利落", "争分夺秒", "防守专家", "攻击天才", "格斗天使" };

			// challengeIndex must be 0-4 to index the five names.
			graphics.drawString("挑战" + (challengeIndex + 1) + "：" + challengeNames[challengeIndex], 160, 10, 17);

			for (int i = 0; i < this.creditLines.length; i++) {
				graphics.drawString(this.creditLines[i], 2, 40 + i * lineHeight, 0);
			}
			drawSoftKeyIcons(graphics, 3, getImage(1), 240);

			if (!isConfirmCode(keyCode) && keyCode != 6) {
				if (keyCode == 7) {
					enterScene(22, false);
				}
				break;
			}
			difficulty = 2;
			enterScene(3, false);
			break;
		}
		case 31:
			graphics.setFont(font);
			paintKeyBinding(graphics);
			break;

		case 32: {
			// 挑战失败
			graphics.setFont(font);
			graphics.drawImage(cgImages[0], 0, 0, 0);
			graphics.setColor(-1);
			String challengeNames[] = { "干净利落", "争分夺秒", "防守专家", "攻击天才", "格斗天使" };

			graphics.drawString("挑战" + challengeNames[challengeIndex] + "失败", 160, 10, 17);
			drawSoftKeyIcons(graphics, 3, getImage(1), 240);

			if (!isConfirmCode(keyCode) && keyCode != 6) {
				if (keyCode == 7) {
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
			graphics.drawImage(cgImages[0], 0, 0, 0);
			graphics.setColor(-1);
			String challengeNames[] = { "干净利落", "争分夺秒", "防守专家", "攻击天才", "格斗天使" };
			// Here challengeIndex already points past the challenge just won, so its name is at
			// challengeIndex - 1, and 5 means all five are done.
			if (challengeIndex >= 5) {
				graphics.drawString("恭喜所有挑战完成", 160, 10, 17);
			} else {
				graphics.drawString("挑战" + challengeNames[challengeIndex - 1] + "成功", 160, 10, 17);
			}

			drawSoftKeyIcons(graphics, 3, getImage(1), 240);

			if (!isConfirmCode(keyCode) && keyCode != 6) {
				if (keyCode == 7) {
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
			graphics.drawImage(effectImages[0], 0, 0, 0);
			graphics.drawImage(effectImages[5], 5, 5, 0);
			Actor sprite;
			if (!(sprite = getRole(0)).hidden) {
				drawRole(graphics, sprite, 161, 105, (sprite.getFacing() & 1) != 0);
			}

			updateUnit(sprite);

			// the options appear only once the role animation has finished
			if (!sprite.hidden) {
				// Returning here skips the keyCode reset at the end of paint, so a key pressed
				// while the role animates stays pending until the options appear.
				return;
			}
			int optionX[] = { 189, 119, 49 };
			int optionY[] = { 41, 90, 139 };
			int labelWidth = effectImages[2].getWidth();
			int labelHeight = effectImages[2].getHeight() / 3;

			for (int i = 0; i < 3; i++) {
				graphics.setClip(0, 0, 320, 240);
				graphics.drawImage(effectImages[1], optionX[i], optionY[i], 0);
				// effectImages[2] holds three labels stacked, each labelHeight tall. Row i is shown by
				// shifting the image up inside the clip.
				graphics.setClip(optionX[i] + 3, optionY[i] + 7, labelWidth, labelHeight);
				graphics.drawImage(effectImages[2], optionX[i] + 3, optionY[i] + 7 - i * labelHeight, 0);

				if (i == heroIndex) {
					graphics.setClip(optionX[i] + 3, optionY[i] + 7, labelWidth, labelHeight);
					graphics.drawImage(effectImages[3], optionX[i] + 3, optionY[i] + 7 - i * labelHeight, 0);
					graphics.setClip(0, 0, 320, 240);
					drawPanel(graphics, effectImages[4], optionX[i] - 5, optionY[i] - 5, 76, 25);
				}
			}
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(16777215);
			// Each tip is split after its ninth character into two lines, so fighterLabels 6 to 8 need
			// at least 9 characters.
			drawAlignedText(graphics, fighterLabels[heroIndex + 6].substring(0, 9), 160, 190 + 8, 17);
			drawAlignedText(graphics, fighterLabels[heroIndex + 6].substring(9, fighterLabels[heroIndex + 6].length()),
					160, 190 + 8 + 1 * (lineHeight + 2), 17);
			drawSoftKeyIcons(graphics, 3, getImage(1), 240);

			navigate(keyCode, 2, 1);
			if (isConfirmCode(keyCode)) {
				// Clearing hidden replays animation 1 and hides the options until it ends. The
				// right soft key also sets step 100.
				sprite.hidden = false;
				setAnimation(sprite, 1, sprite.getFacing(), true);
				break;
			}
			if (isRightSoftCode(keyCode)) {
				sprite.hidden = false;
				setAnimation(sprite, 1, sprite.getFacing(), true);
				sprite.step = 100;
			}
			break;
		}
		case 36:
		case 37:
			phase++;
			break;

		case 41:
			// 操作失败
			inputLocked = false;
			fillScreen(graphics, 0);
			graphics.setFont(font);
			graphics.setColor(-1);
			graphics.drawString("操作失败。", 160, 120, 17);
			// Anchor 36 is BOTTOM | LEFT, so the label sits in the bottom-left corner.
			graphics.drawString("确定", 0, 240, 36);

			if (!isConfirmCode(keyCode) && keyCode != 6) {
				break;
			}
			// previousState names the flow that failed and picks where to go back to. Other values end
			// at the main menu with startMode 2.
			switch (previousState) {
			case 35:
				startMode = 2;
				enterScene(2, false);
				break;

			case 36:
				enterScene(22, false);
				break;

			case 37:
				enterScene(pendingState, false);
				break;

			case 38:
				gameState = 3;
				break;

			case 39:
				gameState = 3;
				break;

			default:
				startMode = 2;
				enterScene(2, false);
				break;
			}
			break;

		case 42:
			// 操作成功，已保存数据
			inputLocked = false;
			fillScreen(graphics, 0);
			graphics.setFont(font);
			graphics.setColor(-1);
			graphics.drawString("操作成功！", 160, 120, 17);
			graphics.drawString("已保存数据。", 160, 120 + lineHeight + 2, 17);
			graphics.drawString("确定", 0, 240, 36);

			if (!isConfirmCode(keyCode) && keyCode != 6) {
				break;
			}
			switch (previousState) {
			case 35:
				for (int i = currentMotion.start; i < currentMotion.elementCount; i++) {
					currentMotion.removeOne();
				}

				// startMode 2 resumes the battle. Mode 1 saves, switches to 2 and returns to the
				// main menu.
				if (startMode == 2) {
					gameState = 3;
					break;
				}
				if (startMode == 1) {
					startMode = 2;
					saveGame();
					enterScene(2, false);
				}
				break;

			case 36:
				for (int i = cpuProgress.start; i < cpuProgress.elementCount; i++) {
					cpuProgress.removeOne();
				}

				enterScene(25, false);
				break;

			case 37:
				enterScene(pendingState, false);
				applyUnlock(frame);
				dataStoreC.apply();
				saveGame();
				enterScene(pendingState, false);
				break;

			case 38:
				for (int i = dataStoreD.start; i < dataStoreD.elementCount; i++) {
					dataStoreD.removeOne();
				}

				cpuLevel = 1;
				// Invincibility is set to last 50 in selectedIndex units.
				selectedIndex = 50;
				dataStoreD.apply();
				gameState = 3;
				break;

			case 39:
				for (int i = angerPanel.start; i < angerPanel.elementCount; i++) {
					angerPanel.removeOne();
				}

				// The rage purchase also sets charges to 3 and energy to 99, then saves.
				this.player.charges = 3;
				this.player.energy = 99;
				initialized = true;
				saveGame();
				gameState = 3;
				break;

			default:
				startMode = 2;
				enterScene(2, false);
				break;
			}
			break;

		case 43:
			graphics.setFont(font);
			fillScreen(graphics, 0);

			graphics.setColor(16777215);
			for (int i = 0; i < lines.length; i++) {
				graphics.drawString(lines[i], 160, 120 - lineHeight + i * lineHeight, 17);
			}

			if (!isConfirmCode(keyCode) && keyCode != 6) {
				if (keyCode == 7) {
					stopMusic();
					Fighter.exit();
				}
			} else {
				// If the request throws, the exception is ignored and the game still exits.
				try {
					((MIDlet) Fighter.instance).platformRequest(this.configText);
				} catch (Exception exception) {
				}
				stopMusic();
				Fighter.exit();
			}
			drawSoftKeyIcons(graphics, 3, getImage(1), 240);
			break;

		default:
			break;
		}
		// Each key press is seen by one frame only.
		keyCode = 0;
	}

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
				cursor = tipValue;
				currentMenu = currentMotion;
				kind = 0;
				if (gameState == 38) {
					currentMenu = dataStoreD;
					// 2 / tipScale is integer division: tipScale 1 gives 2, tipScale 2 gives 1, larger
					// values give 0, and 0 throws.
					cursor = 2 / tipScale;
					kind = 1;
				} else if (gameState == 39) {
					currentMenu = angerPanel;
					cursor = 2 / tipScale;
					kind = 2;
				} else if (gameState == 36) {
					currentMenu = cpuProgress;
					cursor = 2 / tipScale;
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
			// Sleeps only the remainder of the frameDelay frame budget; an overrun frame gets no
			// sleep. While eventsDone is set (slow motion, script opcode 50) the sleep is doubled.
			if ((endTime = System.currentTimeMillis()) - startTime < frameDelay) {
				long sleepTime = frameDelay - (endTime - startTime);
				if (eventsDone) {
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
		int moduleCount, frameCount;
		byte boxType;
		try {
			FrameData data = new FrameData();
			DataInputStream stream;
			boxType = (stream = openResource(name)).readByte();
			stream.readByte();
			moduleCount = stream.readUnsignedShort();
			data.modules = new short[moduleCount * 5];
			int i = 0;
			while (i < moduleCount) {
				data.modules[(i * 5)] = (short) stream.readUnsignedShort();
				data.modules[(i * 5) + 1] = (short) stream.readUnsignedShort();
				data.modules[(i * 5) + 2] = (short) stream.readUnsignedShort();
				data.modules[(i * 5) + 3] = (short) (stream.readUnsignedByte() & 0xFF);
				data.modules[(i * 5) + 4] = (short) (stream.readUnsignedByte() & 0xFF);
				++i;
			}
			frameCount = stream.readUnsignedShort();
			data.frames = new short[frameCount][];
			// Box type 1 has only primary boxes, 2 has only extra boxes, and 3 has both. Any other
			// value reads no boxes.
			switch (boxType) {
			case 1:
				data.boxes = new byte[frameCount][];
				data.mirroredBoxes = new byte[frameCount][];
				break;
			case 2:
				data.extraBoxes = new byte[frameCount][];
				data.mirroredExtraBoxes = new byte[frameCount][];
				break;
			case 3:
				data.boxes = new byte[frameCount][];
				data.extraBoxes = new byte[frameCount][];
				data.mirroredBoxes = new byte[frameCount][];
				data.mirroredExtraBoxes = new byte[frameCount][];
				break;
			}
			int j = 0;
			while (j < frameCount) {
				switch (boxType) {
				case 1:
					data.boxes[j] = new byte[4];
					data.mirroredBoxes[j] = new byte[4];
					stream.read(data.boxes[j], 0, 4);
					// Mirrored boxes are built once, after the last frame's box is read, by
					// negating and swapping the horizontal edges. For example, (-10, 0, 5, 20)
					// becomes (-5, 0, 10, 20).
					if (j == frameCount - 1) {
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
					if (j == frameCount - 1) {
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
					if (j == frameCount - 1) {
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
				int partCount = stream.readUnsignedByte();
				data.frames[j] = new short[partCount << 2];
				int l = 0;
				// Each part is four values: a module index read as a short, then the flag, x and y
				// offsets read as signed bytes.
				while (l < (partCount << 2)) {
					if (l % 4 == 0) {
						data.frames[j][l] = stream.readShort();
					} else {
						data.frames[j][l] = stream.readByte();
					}
					++l;
				}
				++j;
			}
			int animationCount = stream.readUnsignedShort();
			data.animationLengths = new byte[animationCount];
			data.animations = new short[animationCount][];
			int m = 0;
			while (m < animationCount) {
				int stepCount;
				data.animationLengths[m] = (byte) (stepCount = stream.readUnsignedByte());
				data.animations[m] = new short[stepCount << 1];
				int n = 0;
				// Animation entries alternate a frame index (short) with its duration in ticks
				// (byte).
				while (n < (stepCount << 1)) {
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
		return (FrameData) resources[index];
	}

	private void drawRole(Graphics graphics, Actor actor, int x, int y, boolean mirrored) {
		short[] parts;
		int partsLength = (parts = spriteFromIds(actor.spriteIds).frames[actor.forcedFrame != -1 ? actor.forcedFrame
				: actor.animState[0]]).length;
		short[] modules = spriteFromIds(actor.spriteIds).modules;
		int i = 0;
		while (i < partsLength) {
			// Parts are four shorts apart and modules five, so the module index is scaled by 5 to
			// find its first field.
			int moduleOffset = (parts[i] & '\uffff') * 5;
			int flags = parts[i + 1] & 0xFF;
			int imageSlot = actor.spriteIds[modules[moduleOffset]];
			short srcX = modules[moduleOffset + 1];
			short srcY = modules[moduleOffset + 2];
			short width = modules[moduleOffset + 3];
			short height = modules[moduleOffset + 4];
			// Flag bit 1 flips horizontally and bit 2 vertically. Drawing mirrored toggles the
			// horizontal flip and negates the x offset.
			boolean hFlip = mirrored ^ ((flags & 0x1) != 0);
			boolean vFlip = false ^ ((flags & 0x2) != 0);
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
			drawRegionSafe(graphics, (Image) resources[imageSlot], srcX, srcY, width, height, flipMode,
					drawRegionX, drawRegionY, 0);
			i += 4;
		}
		// animState: [0] frame, [1] animation, [2] step, [3] tick within the step
		if (actor.forcedFrame == -1) {
			int wrapped = 0;
			FrameData data = spriteFromIds(actor.spriteIds);
			++actor.animState[3];
			if (actor.animState[3] >= data.animations[actor.animState[1]][(actor.animState[2] << 1) + 1]) {
				++actor.animState[2];
				// Past the last step, the animation wraps to loopStep, or to 0 when loopStep is
				// -1. animDone is true only on the draw that wraps.
				if (actor.animState[2] > data.animationLengths[actor.animState[1]] - 1) {
					actor.animState[2] = actor.loopStep != -1 ? actor.loopStep : 0;
					wrapped = 1;
				}
				actor.animState[0] = frameValue(data, actor.animState[1], actor.animState[2]);
				actor.animState[3] = 0;
			}
			actor.animDone = wrapped != 0;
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

	private void drawSoftKeyIcons(Graphics graphics, int mode, Image image, int y) {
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
		// The non-short-circuit & means inputMode increments on every call, even while pendingReset is 0.
		// A reset happens only once pendingReset is nonzero and inputMode had reached 4.
		if (pendingReset != 0 & inputMode++ >= 4) {
			resetCounters();
		}
	}

	private void resetCounters() {
		pendingReset = 0;
		inputMode = 0;
		heldKey = 0;
	}

	private void setFocus(int x, int y, int speedX, int speedY, boolean follow) {
		focusActor = null;
		focusX = x;
		focusY = y;
		scrollSpeedX = speedX;
		scrollSpeedY = speedY;
		catchUpX = catchUpY = 0;
		if (follow) {
			cameraX = focusX - cameraOffsetX;
			cameraY = focusY - viewHeight;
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
		int screenX;
		// "In view" means the middle band of the 320-pixel screen, from 80 to 240.
		return (screenX = actor.posX - cameraX) >= 80 && screenX <= 240;
	}

	private void setFocusRole(Actor actor) {
		focusActor = actor;
		focusX = focusActor.posX;
	}

	private void updateCamera() {
		int xLocked = 0, yLocked = 0;
		if (focusActor != null) {
			focusX = focusActor.posX;
			focusY = focusActor.posY;
			// When following an actor, a zero scroll speed defaults to 4 pixels per frame on each
			// axis.
			if (scrollSpeedY == 0) {
				scrollSpeedY = 0x4;
			}
			if (scrollSpeedX == 0 ) {
				scrollSpeedX = 0x4;
			}
		}
		// In states 3 and 29, with a role to follow, the camera keeps the leader 80 or 240 pixels
		// from the left edge depending on facing. Without one (setFocus) it goes to the focus point.
		if ((gameState == 3 || gameState == 29) && focusActor != null) {
			if (focusActor.getFacing() == 2) {
				cameraOffsetX = 0x50;
			} else {
				cameraOffsetX = 0xF0;
			}
			// Focus is only reassigned while a fighter is outside the middle band and someone is
			// moving.
			if (!isInView(player) || !isInView(player.opponent)) {
				if (player.speedX != 0 || player.opponent.speedX != 0) {
					int bandLeft = 0x50;
					if (isInView(player) && !isInView(player.opponent)) {
						setFocusRole(player.opponent);
					} else if (!isInView(player) && isInView(player.opponent)) {
						setFocusRole(player);
					} else if (!isInView(player) && !isInView(player.opponent)) {
						if (player.posX - cameraX < 160) {
							if (Math.abs(player.posX - cameraX - bandLeft) <= 35
									&& player.speedX > 0) {
								setFocusRole(player.opponent);
							} else {
								if (Math.abs(player.posX - cameraX - bandLeft) <= 35
										&& player.speedX == 0 && player.opponent.speedX > 0) {
									setFocusRole(player.opponent);
								} else if (Math.abs(player.posX - cameraX - bandLeft) >= 0x50 - player.width
										&& player.speedX < 0) {
									setFocusRole(player);
								}
							}
						} else if (Math.abs(player.posX - cameraX - 240) >= 285
								&& player.speedX < 0) {
							setFocusRole(player);
						}
					}
					if (cameraX < focusX - (cameraOffsetX + scrollSpeedX)) {
						if (focusActor.opponent.posX - cameraX > focusActor.opponent.width / 2) {
							cameraX += scrollSpeedX;
						}
					} else if (cameraX > focusX - cameraOffsetX) {
						if (focusActor.opponent.posX - cameraX < 320 - focusActor.opponent.width / 2) {
							cameraX -= scrollSpeedX;
						}
					} else {
						catchUpX = 0;
						xLocked = 1;
					}
				}
			}
		}
		// Vertical catch-up accelerates: the step grows by 4 each frame while the gap stays above
		// 20, and resets once settled or clamped.
		if (cameraY < focusY - (viewHeight + scrollSpeedY + catchUpY)) {
			cameraY += scrollSpeedY + catchUpY;
			if (Math.abs(cameraY - (focusY - (viewHeight + scrollSpeedY + catchUpY))) > 0x14) {
				catchUpY += 0x4;
			}
		} else if (cameraY > focusY - viewHeight) {
			cameraY -= scrollSpeedY + catchUpY;
			if (Math.abs(cameraY - (focusY - viewHeight)) > 0x14) {
				catchUpY += 0x4;
			}
		} else {
			catchUpY = 0;
			yLocked = 1;
		}
		int maxCameraX = mapWidth - 320;
		int maxCameraY = mapHeight - 240;
		if (fixedBounds) {
			// fixedBounds limits the right edge to activeRoleCount * 16. For example, activeRoleCount 40 gives
			// a maximum cameraX of 320.
			maxCameraX = (activeRoleCount << 4) - 320;
		}
		if (cameraX <= 0) {
			cameraX = 0;
			catchUpX = 0;
			xLocked = 1;
		}
		if (cameraX >= maxCameraX) {
			cameraX = maxCameraX;
			catchUpX = 0;
			xLocked = 1;
		}
		if (cameraY <= 0) {
			cameraY = 0;
			catchUpY = 0;
			yLocked = 1;
		}
		if (cameraY >= maxCameraY) {
			cameraY = maxCameraY;
			catchUpY = 0;
			yLocked = 1;
		}
		if (cameraSnapRequested) {
			cameraSnapRequested = false;
			yLocked = xLocked = 1;
		}
		// Pending waits are flushed once, when both axes have settled while cameraMoving is set;
		// cameraMoving is then cleared.
		if (xLocked != 0 && yLocked != 0 && cameraMoving) {
			flushPendingWaits();
			cameraMoving = !cameraMoving;
		}
	}

	private void showMessage(String msg, String key) {
		int wrapWidth = screenWidth - 10;
		messageLines = null;
		pageIndex = 0;
		confirmed = false;
		messageKind = null;
		pageIndex = 0;
		confirmed = true;
		messageKind = msg;
		// Keys of the form "sN" select lines[section * 6 + N], where section is currentSection's
		// position in packData (0 if absent). For example, position 2 and "s3" give
		// lines[15]. A non-numeric N throws NumberFormatException.
		if (key.startsWith("s")) {
			byte section = 0;
			int j = 0;
			while (j < packData.length) {
				if (currentSection == packData[j]) {
					section = (byte) j;
					break;
				}
				++j;
			}
			j = Integer.parseInt(key.substring(1).toString());
			String unlockText = "";
			// Only a section's final line gets unlock text appended. It is suppressed when the
			// matching flag is already set or attackIndex is 0.
			if (section * 6 + j == lines.length - 1) {
				switch (characterType) {
				case 1:
				case 2:
					if (!allowInput) {
						unlockText = "角色“百芝”已开启。";
					}
					break;

				case 3:
					if (!gameOver) {
						unlockText = "角色“泰虎”已开启。";
					}
					break;

				case 4:
					if (!faceUp) {
						unlockText = "角色“维多利亚”已开启。";
					}
					break;

				case 5:
					if (!faceDown) {
						unlockText = "角色“查猜”已开启。";
					}
					break;

				case 6:
					if (!isSkipping) {
						unlockText = "角色“皮纳尔”已开启。";
					}
					break;

				case 7:
					if (!hasTeach) {
						unlockText = "角色“木本熊二”已开启。";
					}
					break;
				}
				if (attackIndex == 0) {
					unlockText = "";
				}
			}
			messageLines = wrapText(String.valueOf(String.valueOf(lines[section * 6 + j]))
					.concat(String.valueOf(String.valueOf(unlockText))), font, wrapWidth, '^');
		} else {
			messageLines = wrapText(key, font, wrapWidth, '^');
		}
	}

    /**
     * Draws nothing until confirmed is set and messageLines exists. messageKind must then be
     * non-null, since it is compared. With gameState 28 the rows start at y 193 without the panel;
     * otherwise they start at y 143 over a panel drawn at y 140.
     */
    private void drawMessage(Graphics graphics, int mode) {
        if (!confirmed) {
            return;
        }
        if (messageLines != null) {
            graphics.setFont(font);
            messageKind.compareTo("info");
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
            if (messageKind.compareTo("p") == 0) {
                graphics.drawImage(getImage(10), 0, 140 - getImageHeight(10), 0);
            } else if (messageKind.compareTo("e") == 0) {
                drawMirrored(graphics, getImage(28), 320, 140 - getImageHeight(28), 24);
            }
            int count = messageLines.size();
            for (int slot = 0; slot < columns; slot++) {
                int itemIndex;
                // Shows one page of columns items; with columns 2, pageIndex 1 shows items 2 and
                // 3. Slots past the end of the list stay empty.
                if ((itemIndex = pageIndex * columns + slot) < count) {
                    graphics.setColor(fontColor);
                    if (messageKind.compareTo("info") == 0) {
                        // Anchor 17 is HCENTER|TOP, which centres info lines on x 160.
                        graphics.drawString(new StringBuffer().append("").append(messageLines.get(itemIndex)).toString(), 160,
                                rowY + lineHeight * slot, 17);
                    } else {
                        drawAlignedText(graphics, new StringBuffer().append("").append(messageLines.get(itemIndex)).toString(), 2, rowY + lineHeight * slot, 0);
                    }
                }
            }
        }
    }

    private static boolean isFighterKind(int kind) {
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
     * Kinds 0 to 8 are fighters, where 0 is the player built from playerKey. Kinds 9 to 21 set
     * only sprite ids, and any other kind gets the default box size. Returns null. listId takes
     * the number of adds so far, which deleteRole does not lower after a single removal.
     */
    private LineList addRole(int kind, int x, int y, int depth, int level, String name) {
        Actor actor = new Actor();
        int[] hitIds = {17, 18};
        int[] cutInIds = {54, 55};
        if (isFighterKind(kind)) {
            preloadResources(hitIds);
            preloadResources(cutInIds);
        }
        actor.kind = (byte) kind;
        // Levels of 0 or below are stored as 1.
        actor.level = level <= 0 ? 1 : level;
        switch (kind) {
            case 0:
                actor.name = "玩家";
                actor.maxHp = 2000;
                actor.hp = 2000;
                actor.power = 1;
                actor.width = 34;
                actor.height = 72;
                actor.moveIds = new int[]{11, 15, 16, 30, 18, 19, 20, 14, 12};
                actor.moveDamage = new int[]{60, 60, 100, 100, 200, 150, 400, 400, 200};
                // If playerKey matches none of these names, characterType keeps its earlier
                // value, and that value still selects the characterIds entry used below.
                if (playerKey.compareTo("kyo") == 0) {
                    actor.spriteIds = new int[]{64, 65, 52, 66};
                    characterType = 1;
                    int[] ids = {65, 106};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (playerKey.compareTo("terry") == 0) {
                    actor.spriteIds = new int[]{50, 51, 52, 53};
                    characterType = 2;
                    if (teachActive) {
                        actor.spriteIds = new int[]{50, 51, 52, 111};
                    }
                    int[] ids = {51, 105};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (playerKey.compareTo("athean") == 0) {
                    actor.spriteIds = new int[]{70, 71, 52, 72};
                    characterType = 3;
                    int[] ids = {71, 108};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (playerKey.compareTo("kim") == 0) {
                    actor.spriteIds = new int[]{67, 68, 52, 69};
                    characterType = 4;
                    int[] ids = {68, 107};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (playerKey.compareTo("leona") == 0) {
                    actor.spriteIds = new int[]{73, 74, 52, 75};
                    characterType = 5;
                    int[] ids = {74, 109};
                    preloadResources(ids);
                    actor.setSprites(ids, spriteFromIds(ids));
                } else if (playerKey.compareTo("ryo") == 0) {
                    actor.spriteIds = new int[]{60, 61, 52, 62};
                    characterType = 6;
                } else if (playerKey.compareTo("iori") == 0) {
                    actor.spriteIds = new int[]{57, 58, 52, 59};
                    characterType = 7;
                } else if (playerKey.compareTo("gis") == 0) {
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
                actor.setCutInSprites(cutInIds, spriteFromIds(cutInIds));
                // characterType indexes characterIds, so characterIds needs an entry for every
                // type from 1 to 8.
                imageNames[4] = new StringBuffer().append("u_h_").append(characterIds[characterType]).append(".png").toString();
                break;
            case 1:
                {
                    actor.maxHp = 2000;
                    actor.hp = 2000;
                    actor.spriteIds = new int[]{64, 65, 52, 66};
                    // In cases 1 to 8, when playerKey equals enemyKey, the first sprite
                    // id is replaced by a separate one.
                    if (playerKey.compareTo(enemyKey) == 0) {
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
                    actor.maxHp = 2000;
                    actor.hp = 2000;
                    actor.spriteIds = new int[]{50, 51, 52, 53};
                    if (playerKey.compareTo(enemyKey) == 0) {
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
                    actor.maxHp = 2000;
                    actor.hp = 2000;
                    actor.spriteIds = new int[]{70, 71, 52, 72};
                    if (playerKey.compareTo(enemyKey) == 0) {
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
                    actor.maxHp = 2000;
                    actor.hp = 2000;
                    actor.spriteIds = new int[]{67, 68, 52, 69};
                    if (playerKey.compareTo(enemyKey) == 0) {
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
                    actor.maxHp = 2000;
                    actor.hp = 2000;
                    actor.spriteIds = new int[]{73, 74, 52, 75};
                    if (playerKey.compareTo(enemyKey) == 0) {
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
                    actor.maxHp = 2000;
                    actor.hp = 2000;
                    actor.spriteIds = new int[]{60, 61, 52, 62};
                    if (playerKey.compareTo(enemyKey) == 0) {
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
                actor.maxHp = 2000;
                actor.hp = 2000;
                actor.spriteIds = new int[]{57, 58, 52, 59};
                if (playerKey.compareTo(enemyKey) == 0) {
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
                    actor.maxHp = 3500;
                    actor.hp = 3500;
                    actor.spriteIds = new int[]{76, 77, 52, 78};
                    if (playerKey.compareTo(enemyKey) == 0) {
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
                actor.hidden = true;
                break;
            case 10:
                actor.spriteIds = new int[]{91, 92};
                actor.hidden = true;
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
                actor.width = marginX;
                actor.height = marginY;
                break;
        }
        // Fighters other than the player become the player's opponent
        if (kind != 0 && isFighterKind(actor.kind)) {
            // Opponents share the player's move ids, but their third and fourth moves cost 60
            // instead of 100.
            actor.moveIds = new int[]{11, 15, 16, 30, 18, 19, 20, 14, 12};
            actor.moveDamage = new int[]{60, 60, 60, 60, 200, 150, 400, 400, 200};
            if (kind == 8) {
                actor.moveDamage = new int[]{100, 100, 150, 150, 250, 200, 600, 400, 400};
            }
            // this.player must already be set here, because the opponent link is written in both
            // directions.
            currentSection = (byte) kind;
            Actor player1 = this.player;
            actor.opponent = player1;
            player1.opponent = actor;
            actor.setHitSprites(hitIds, spriteFromIds(hitIds));
            actor.setCutInSprites(cutInIds, spriteFromIds(cutInIds));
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
        actor.setFacing(depth);
        actor.name = name;
        // activeRoleCount counts fighters other than the player.
        if (isFighterKind(actor.kind) && actor.kind != 0) {
            activeRoleCount++;
        }
        actorList.add(actor);
        new StringBuffer().append("add ").append(kind).append(" listID= ").append(actor.listId).toString();
        new StringBuffer().append("name = ").append(name).toString();
        roleCount++;
        return null;
    }

    private void setRolePosition(Actor actor, int x, int y) {
        // 999 keeps the current coordinate on that axis. groundY is reset to posY every time, and
        // isOverlapping compares it for depth.
        if (x != 999) {
            actor.posX = tileCenter(x, y)[0];
        }
        if (y != 999) {
            actor.posY = tileCenter(x, y)[1];
        }
        actor.groundY = actor.posY;
    }

    private void updateLinkedSprite(Actor actor, boolean flag, int frame) {
        // Hides bodyLink, moves it to the actor's top edge and restarts its animation at the given
        // frame.
        actor.bodyLink.hidden = false;
        actor.bodyLink.posY = actor.posY - actor.height;
        setAnimation(actor.bodyLink, frame, actor.getFacing(), true);
    }

    private void resetLinkedSprite(Actor actor, int unused) {
        actor.headLink.hidden = false;
        // The old layer is saved before it is cleared.
        actor.baseLayer = actor.layer;
        actor.layer = 0;
        actor.headLink.posY = 0;
        actor.headLink.posX = 0;
        setAnimation(actor.headLink, 0, actor.getFacing(), true);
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
        if (isFighterKind(getRole(index).kind)) {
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
                if (isFighterKind(getRole(i).kind)) {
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
        changeActorState(actor, null, (short) 32512);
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
                getRole(i).hidden = visible;
            }
            return;
        }
        new StringBuffer().append("setSprVisible name = ").append(name).append(" = ").append(visible ? "true" : "false")
                .toString();
        new StringBuffer().append("index = ").append(index).toString();
        getRole(index).hidden = visible;
        new StringBuffer().append("sprite_getOnIndex(").append(index).append(").isHide = ").append(getRole(index).hidden).toString();
    }

    // Tests whether the attack box of one actor intersects the hurt box of the other
    private static boolean isOverlapping(Actor attacker, Actor defender) {
        // Depth is checked first. Actors whose groundY differs by more than the defender's reach
        // never collide, whatever their boxes.
        if (Math.abs(attacker.groundY - defender.groundY) <= defender.reach) {
            int ax1 = attacker.attackBox(0) + attacker.posX;
            int ay1 = attacker.attackBox(1) + attacker.posY;
            int ax2 = attacker.attackBox(2) + attacker.posX;
            int ay2 = attacker.attackBox(3) + attacker.posY;
            int bx1 = defender.hurtBox(0) + defender.posX;
            int by1 = defender.hurtBox(1) + defender.posY;
            int bx2 = defender.hurtBox(2) + defender.posX;
            int by2 = defender.hurtBox(3) + defender.posY;
            // Each edge is pulled in by one pixel, so the boxes must overlap by at least 2 pixels
            // on both axes. An attack box ending at x 10 misses a hurt box starting at 9 but hits
            // one starting at 8. A box whose two corners coincide never hits.
            if ((bx1 + 1 > ax2 - 1 ? 0
                    : ax1 + 1 > bx2 - 1 ? 0
                    : by1 + 1 > ay2 - 1 ? 0
                    : ay1 + 1 > by2 - 1 ? 0 : ax1 == ax2 && ay1 == ay2 ? 0 : bx1 == bx2 && by1 == by2 ? 0 : 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frame rows hold pairs, and this reads the first byte of the given pair as unsigned. Step 3
     * reads animations[animation][6], and a stored -1 gives 255.
     */
    private static int frameValue(FrameData data, int animation, int step) {
        return data.animations[animation][step << 1] & 0xff;
    }

    /**
     * The state is rewritten only for a new animation or when forced. Both counters restart at
     * 0 and animState[0] is loaded from pair 0 of the new animation. The facing argument is passed on
     * as the actor's facing.
     */
    private void setAnimation(Actor actor, int animation, int facing, boolean force) {
        FrameData data = spriteFromIds(actor.spriteIds);
        if (force | animation != actor.animState[1]) {
            actor.animState[1] = animation;
            actor.animState[2] = 0;
            actor.animState[3] = 0;
            actor.animState[0] = frameValue(data, actor.animState[1], actor.animState[2]);
            actor.animDone = false;
            actor.loopStep = -1;
            actor.forcedFrame = actor.animState[1];
            actor.setFacing(facing);
            actor.forcedFrame = -1;
        }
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
                stream.close();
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

    private void setShake(int direction, int cycles, boolean flag) {
        // Cycle counts below -1 are ignored. Clearing shakeStep makes every new shake start from the
        // first table entry.
        if (cycles < -1) {
            return;
        }
        shakeDirection = (byte) direction;
        shakeCycles = (byte) cycles;
        shakeStep = 0;
    }

    private void resetShake() {
        shakeCycles = 0;
        shakeStep = 0;
        shakeDirection = -1;
    }

    private void applyShake(Graphics graphics) {
        if (shakeCycles != 0) {
            byte dx = 0;
            byte dy = 0;
            // Each paint uses the next table entry, so with the six-entry tables one cycle lasts
            // six paints. Direction 1 shakes horizontally, 2 vertically and 3 diagonally.
            // Directions 4 and 5 only shorten the cycle to two paints and leave the origin
            // unmoved. Any other direction moves nothing.
            byte[] offsets = {-4, 4, -2, 2, -1, 1};
            switch (shakeDirection) {
                case 1:
                    dx = offsets[shakeStep];
                    break;
                case 2:
                    dy = (offsets = new byte[]{-4, 4, -2, 2, -1, 1})[shakeStep];
                    break;
                case 3:
                    dx = (offsets = new byte[]{1, -1, -1, 0, 0, 0})[shakeStep];
                    dy = offsets[shakeStep];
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
            // shakeStep goes back to 0 after the last table index, e.g. after index 5 for six
            // entries. shakeCycles counts whole cycles down to 0, except -1, which repeats until
            // resetShake.
            if (shakeStep++ > offsets.length - 2) {
                shakeStep = 0;
                if (shakeCycles != -1) {
                    shakeCycles--;
                    if (shakeCycles == 0) {
                        shakeCycles = 0;
                    }
                }
                graphics.translate(0, 0);
            }
        }
    }

    /**
     * Types 1 and 3 grow the black bars and types 2 and 4 shrink them. inputLocked stays true until
     * the animation ends and flushPendingWaits runs. Other types leave letterboxStep unchanged.
     */
    private void startLetterbox(int type) {
        letterboxMode = (byte) type;
        inputLocked = true;
        if (letterboxMode != 1 && letterboxMode != 3) {
            if (letterboxMode == 2 || letterboxMode == 4) {
                letterboxStep = -6;
            }
        } else {
            letterboxStep = 6;
            // In scriptMode 4, a grow request while the bars are already shown ends at once. It
            // releases the waits without moving the bars.
            if (letterboxHeight > 0 && scriptMode == 4) {
                letterboxMode = 0;
                letterboxStep = 0;
                flushPendingWaits();
                inputLocked = false;
                return;
            }
        }
    }

    private void drawLetterbox(Graphics graphics) {
        if (letterboxMode > 0) {
            // The bars move 6 pixels per paint, and the limit is checked after the step. Growing
            // from 0 therefore stops at 66 for type 1 and at 126 for type 3. A shrink stops only
            // below -6, so from 66 it ends at -12, and the next grow starts from there.
            letterboxHeight += letterboxStep;
            if (letterboxStep > 0) {
                int limit = letterboxMode <= 2 ? 60 : 120;
                if (letterboxHeight > limit) {
                    letterboxMode = 0;
                    letterboxStep = 0;
                    flushPendingWaits();
                    inputLocked = false;
                }
            } else if (letterboxHeight < letterboxStep) {
                letterboxMode = 0;
                letterboxStep = 0;
                flushPendingWaits();
                inputLocked = false;
            }
        }
        // The bars are drawn whenever letterboxHeight is positive, even after the animation stops. They
        // stay until a shrink takes letterboxHeight to zero or below. The previous colour is restored for
        // later drawing.
        if (letterboxHeight > 0) {
            graphics.setClip(0, 0, 320, 240);
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, letterboxHeight);
            graphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
            graphics.setColor(color);
        }
    }

    /**
     * Rebuilds all per-stage state and then reads "<enemyKey>.dat". Stages "tea" and "key"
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
        this.focusActor = null;
        focusX = 0;
        this.focusY = 0;
        this.scrollSpeedX = 0;
        this.scrollSpeedY = 0;
        this.catchUpX = 0;
        this.catchUpY = 0;
        cameraX = 0;
        cameraY = 0;
        this.cameraMoving = false;
        this.pendingScene = null;
        this.resetInput();
        this.resetCounters();
        this.resetShake();
        this.letterboxHeight = 0;
        this.letterboxMode = 0;
        this.letterboxStep = 0;
        this.inputLocked = false;
        // Old maps and images were just released, so memory is reclaimed before the new grids and
        // images are allocated.
        System.gc();
        String altKey = this.enemyKey;
        DataInputStream input;
        this.playerLife = 0;
        this.enemyLife = 0;
        cpuLevel = 0;
        this.selectedIndex = 0;
        if (this.player == null) {
            this.addRole(0, 1, 10, 2, "\u73a9\u5bb6");
            this.player = this.getRole(0);
        } else {
            // A carried-over player only needs its resources reloaded after the cache clear. Types
            // 6, 2, 1, 4, 3, 5 and 8 also get an extra sprite pair; any other type keeps its
            // current sprites.
            this.preloadResources(this.player.spriteIds);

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
        // starts with full power: 3 charges and 99 energy. resetRound uses the same values.
        if (this.initialized || this.attackIndex == 0) {
            this.player.charges = 3;
            this.player.energy = 99;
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
            marginX = input.readUnsignedByte();
            marginY = input.readUnsignedByte();
            mapWidth = cols * marginX;
            mapHeight = rows * marginY;
            // Only layerCount - 1 grids are kept. The last layer in the file is the collision
            // layer, which goes into collisionMap instead.
            this.mapLayers = new LineList(this.layerCount);
            for (int i = 0; i < this.layerCount - 1; i++) {
                this.mapLayers.add(new short[rows][cols]);
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    ( (short[][])this.mapLayers.get(0))[i][j] = input.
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
                            ( (short[][])this.mapLayers.get(k))[i][j] = input.
                                    readShort();
                        }
                    }
                }
            }

            int collisionRows;
            if ( (collisionRows = input.readUnsignedShort()) != -1) {
                int collisionCols = input.readUnsignedShort();
                this.collisionTileWidth = input.readUnsignedByte();
                this.collisionTileHeight = input.readUnsignedByte();
                // Collision cells are stored as signed bytes and widened to short, so values above
                // 127 read back as negative.
                this.collisionMap = new short[collisionRows][collisionCols];
                for (int i = 0; i < collisionRows; i++) {
                    for (int j = 0; j < collisionCols; j++) {
                        this.collisionMap[i][j] = input.readByte();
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
            if (this.enemyKey.compareTo("kyo") == 0) {
                this.effectImages = new Image[9];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            enemyKey).append("_add").append(i).append(
                            ".png").toString());
                }
                // characterIndex selects the case in drawEffects and must stay in step with the
                // key chosen here.
                this.characterIndex = 0;
            } else if (this.enemyKey.compareTo("terry") == 0) {
                this.effectImages = new Image[7];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            enemyKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 1;
            } else if (this.enemyKey.compareTo("athean") == 0) {
                this.effectImages = new Image[6];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            enemyKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 2;
            } else if (this.enemyKey.compareTo("kim") == 0) {
                this.effectImages = new Image[9];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            enemyKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 3;
            } else if (this.enemyKey.compareTo("leona") == 0) {
                this.effectImages = new Image[2];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            enemyKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 4;
            } else if (this.enemyKey.compareTo("ryo") == 0) {
                this.effectImages = new Image[6];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            enemyKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 5;
            } else if (this.enemyKey.compareTo("iori") == 0) {
                this.effectImages = new Image[4];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            enemyKey).append("_add").append(i).append(
                            ".png").toString());
                }
                this.characterIndex = 6;
            } else if (this.enemyKey.compareTo("gis") == 0) {
                this.effectImages = new Image[4];
                for (i = 0; i < this.effectImages.length; i++) {
                    this.effectImages[i] =
                            createImageFromPack(new StringBuffer().append(this.
                            enemyKey).append("_add").append(i).append(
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

            // Index pairs by side: resources[19] and imageNames[4] belong to playerKey, while
            // resources[20] and imageNames[5] belong to enemyKey.
            resources[19] = createImageFromPack(new StringBuffer().append(
                    "u_n_").append(this.playerKey).append(".png").toString());
            resources[20] = createImageFromPack(new StringBuffer().append(
                    "u_n_").append(this.enemyKey).append(".png").
                                            toString());
            imageNames[5] = new StringBuffer().append("u_h_").append(this.
                    enemyKey).append(".png").toString();
            imageNames[4] = new StringBuffer().append("u_h_").append(this.
                    playerKey).append(".png").toString();
            if (difficulty == 0) {
                this.preloadResource(98);
                this.preloadResource(99);
                this.preloadResource(100);
                imageNames[10] = new StringBuffer().append("fd_").append(this.
                        playerKey).append(".png").toString();
                imageNames[28] = new StringBuffer().append("fd_").append(this.
                        enemyKey).append(".png").toString();
            }
            this.setFocus(0, 0, 0, 0, true);
        } else if (stage.compareTo("tea") == 0) {
            resources[19] = createImageFromPack(new StringBuffer().append(
                    "u_n_").append(this.playerKey).append(".png").toString());
            resources[20] = createImageFromPack(new StringBuffer().append(
                    "u_n_").append(this.enemyKey).append(".png").
                                            toString());
            imageNames[5] = new StringBuffer().append("u_h_").append(this.
                    enemyKey).append(".png").toString();
            imageNames[4] = new StringBuffer().append("u_h_").append(this.
                    playerKey).append(".png").toString();
        }
        // Positions are published only after setFocus has placed the camera, so they reflect the
        // final start position.
        declareVariable("px", String.valueOf(this.player.posX));
        declareVariable("pz", String.valueOf(this.player.posY));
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
            // Record layout: initialized, startMode (byte), six unlock booleans, then one byte per
            // skillKeys entry. loadGame reads in exactly this order, so the two must change
            // together.
            dos.writeBoolean(this.initialized);
            dos.writeByte(this.startMode);
            dos.writeBoolean(this.allowInput);
            dos.writeBoolean(this.gameOver);
            dos.writeBoolean(this.faceUp);
            dos.writeBoolean(this.faceDown);
            dos.writeBoolean(this.isSkipping);
            dos.writeBoolean(this.hasTeach);
            // The counter is a byte, so skillKeys must stay shorter than 128 or the loop never
            // ends.
            for (byte i = 0; i < this.skillKeys.length; i++) {
                dos.writeByte(this.skillKeys[i]);
            }
            this.recordStore = RecordStore.openRecordStore("fighter98", true);

            byte[] data = bas.toByteArray();
            if (this.recordStore.getNumRecords() == 0) {
                // Remembers the new record id so that later saves and loads address the same
                // record.
                this.saveRecordId = this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(this.saveRecordId, data, 0, data.length);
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
            this.saveRecordId = this.recordStore.getNextRecordID();

            if (this.saveRecordId > 0) {
                this.saveRecordId--;
            }
            // A new or empty store gets a 4-byte zero record, and the fields keep their current
            // values.
            if (this.recordStore.getNumRecords() == 0) {
                this.saveRecordId = this.recordStore.addRecord(md, 0, md.length);
            } else {
                byte[] data = this.recordStore.getRecord(this.saveRecordId);
                ByteArrayInputStream bas = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bas);
                this.initialized = dis.readBoolean();
                this.startMode = dis.readByte();
                this.allowInput = dis.readBoolean();
                this.gameOver = dis.readBoolean();
                this.faceUp = dis.readBoolean();
                this.faceDown = dis.readBoolean();
                this.isSkipping = dis.readBoolean();
                this.hasTeach = dis.readBoolean();
                byte i;
                // Reads exactly skillKeys.length bytes, so the buffer size must match the one used
                // when the record was written.
                for (i = 0; i < this.skillKeys.length; i++) {
                    this.skillKeys[i] = dis.readByte();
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
            this.startMode = 1;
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
        this.player.hp = this.player.maxHp;
        this.player.opponent.hp = this.player.opponent.maxHp;
        // Chained assignments reset both fighters at once. The player's stock is then set again by
        // mode below, so the opponent always starts empty.
        this.player.opponent.roundState = this.player.roundState = 0;
        this.player.opponent.energy = this.player.energy = 0;
        this.player.opponent.charges = this.player.charges = 0;
        this.player.opponent.rageTime = this.player.rageTime = 0;
        if (this.attackIndex != 0 && !this.initialized) {
            this.player.charges = 0;
            this.player.energy = 0;
        } else {
            this.player.charges = 3;
            this.player.energy = 99;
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
        this.koFlash = false;
        this.inBattle = false;
        this.frameCounter = 0;
        // timeLeft starts at 99, and roundNumber goes up once per reset.
        this.timeLeft = 99;
        roundNumber++;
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

    private void setCharacters(String playerKey, String enemyKey) {
        this.playerKey = playerKey;
        this.enemyKey = enemyKey;
        byte enemyIndex = 0;
        // The search starts at 1, so index 0 is the result both for slot 0 and for no match. The
        // result is exposed as "enemyID".
        for (byte i = 1; i < characterIds.length; i++) {
            if (this.enemyKey.compareTo(characterIds[i]) == 0) {
                enemyIndex = i;
                break;
            }
        }
        currentSection = enemyIndex;
        assignVariable("enemyID", String.valueOf(currentSection));
    }

    private byte findRosterIndex(byte characterId) {
        // Returns the first slot holding characterId, or -1 when none does.
        for (byte i = 0; i < this.skillKeys.length; i++) {
            if (this.skillKeys[i] == characterId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * moveType 0 starts a 100-tick boost only if none is running. Types 1–3 pick states 513, 516
     * and 520, and each sets playerSpecialArmed[moveType - 1]. Stock is spent only when initialized is off and
     * attackIndex is non-zero.
     */
    private void performSpecial(Actor character, byte moveType) {
        switch (moveType) {
        case 0:
            if (character.rageTime <= 0 && character.charges > 0) {
                character.rageTime = 100;
                if (!this.initialized && this.attackIndex != 0) {
                    character.charges--;
                }
                changeActorState(character, null, (short)9);
                setShake(1, 1, true);
            }
            break;
        case 1:
            if (character.charges > 0) {
                if (!this.initialized && this.attackIndex != 0) {
                    character.charges--;
                }
                changeActorState(character, null, (short)513);
                resetLinkedSprite(character, 0);
                this.playerSpecialArmed[0] = true;
            }
            break;
        case 2:
            if (character.charges > 0) {
                if (!this.initialized && this.attackIndex != 0) {
                    character.charges--;
                }
                this.playerSpecialArmed[1] = true;
                changeActorState(character, null, (short)516);
                resetLinkedSprite(character, 0);
            }
            break;
        case 3:
            if (character.charges > 0) {
                if (!this.initialized && this.attackIndex != 0) {
                    character.charges--;
                }
                this.playerSpecialArmed[2] = true;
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
        int x;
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
                    this.bobDirection = 1;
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
            x = 7 - cameraX;
            g.setClip(x, 176, 45, 64);
            if (this.frameCounter % 3 == 0) {
                g.drawImage(this.effectImages[4], x, 176, 0);
            } else {
                g.drawImage(this.effectImages[4], x - 45, 176, 0);
            }
            x = mapWidth - 40 - cameraX;
            g.setClip(x, 179, 36, 61);
            if (this.frameCounter % 3 == 0) {
                g.drawImage(this.effectImages[5], x, 179, 0);
            } else {
                g.drawImage(this.effectImages[5], x - 36, 179, 0);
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
                drawMirrored(g, this.effectImages[8], mapWidth - cameraX, 182 - cameraY + 61, 24);
            } else if (this.bobOffset < 10) {
                g.drawImage(this.effectImages[8], 0 - cameraX, 182 - cameraY + 60, 0);
                drawMirrored(g, this.effectImages[8], mapWidth - cameraX, 182 - cameraY + 60, 24);
            } else if (this.bobOffset < 15) {
                g.drawImage(this.effectImages[8], 0 - cameraX, 182 - cameraY + 59, 0);
                drawMirrored(g, this.effectImages[8], mapWidth - cameraX, 182 - cameraY + 59, 24);
            } else {
                g.drawImage(this.effectImages[8], 0 - cameraX, 182 - cameraY + 60, 0);
                drawMirrored(g, this.effectImages[8], mapWidth - cameraX, 182 - cameraY + 60, 24);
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

	private void drawStage(Graphics g){
		switch (characterIndex)  {
		case 0:
			g.drawImage(effectImages[0], 0, 0 - cameraY, 0);
			// (0 - cameraX) >> 1 scrolls this layer at half the camera speed, so cameraX 100 draws
			// it at x -50.
			g.drawImage(effectImages[1], 0 - cameraX >> 1, 31 - cameraY, 0);
			g.drawImage(effectImages[2], 0 - cameraX, 107 - cameraY, 0);
			// These pieces are drawn only on every third frame, so they flicker.
			if (frameCounter % 3 == 0) {
				g.drawImage(effectImages[3], 109 - cameraX, 178 - cameraY, 0);
				g.drawImage(effectImages[4], 120 - cameraX, 199 - cameraY, 0);
				g.drawImage(effectImages[4], 121 - cameraX, 220 - cameraY, 0);
			} 
			break;
		case 1:
			g.drawImage(effectImages[1], 0 - cameraX / 10, 0 - cameraY, 0);
			g.drawImage(effectImages[2], 0 - cameraX >> 1, 93 - cameraY, 0);
			g.drawImage(effectImages[0], 0 - cameraX, 117 - cameraY, 0);
			// A 20-frame cycle: frames 0 to 4 draw image 3, frames 5 to 9 and 15 to 19 draw image
			// 4, frames 10 to 14 draw nothing, and the counter resets at 20.
			bobOffset++;
			if (bobOffset < 5) {
				g.drawImage(effectImages[3], 284 - cameraX, 154 - cameraY, 0);
			} else if (bobOffset < 10) {
				g.drawImage(effectImages[4], 284 - cameraX, 154 - cameraY, 0);
			} else if (bobOffset >= 15) {
				if (bobOffset < 20) {
					g.drawImage(effectImages[4], 284 - cameraX, 154 - cameraY, 0);
				} else {
					bobOffset = 0;
				} 
			} 
			// animFrame counts down every frame and restarts at 320 after passing -(mapWidth +
			// 320).
			if (animFrame < -(mapWidth + 320)) {
				animFrame = 320;
			}
			animFrame--;
			break;
		case 2:
			g.drawImage(effectImages[0], 0, 0 - cameraY, 0);
			g.drawImage(effectImages[1], 0 - cameraX, 0 - cameraY, 0);
			if (frameCounter % 3 == 0) {
				g.drawImage(effectImages[2], 267 - cameraX, 158 - cameraY, 0);
			} 
			break;
		case 3:
			if (frameCounter % 3 == 0) {
				// Every third frame bobOffset2 moves one step, rising to 4 and falling back to 0.
				if (bobDirection == 0) {
					bobOffset2++;
					if (bobOffset2 >= 4) {
						bobDirection = 1;
					}
				} else if (bobDirection == 1) {
					bobOffset2--;
					if (bobOffset2 <= 0) {
						bobDirection = 0;
					}
				} 
			}
			g.drawImage(effectImages[0], 0, -6 + bobOffset2, 0);
			g.drawImage(effectImages[1], 58 - (cameraX >> 2), 99 - cameraY + (bobOffset2 >> 1), 0);
			animFrame++;
			if (animFrame < 10) {
				g.drawImage(effectImages[2], 60, 30 - cameraY, 0);
			} else if (animFrame < 15) {
				g.drawImage(effectImages[3], 60, 30 - cameraY, 0);
			} else if (animFrame < 20) {
				g.drawImage(effectImages[4], 60, 30 - cameraY, 0);
			} else {
				g.drawImage(effectImages[2], 60, 30 - cameraY, 0);
				animFrame = 1;
			} 
			bobOffset++;
			if (bobOffset < 5) {
				g.drawImage(effectImages[5], 0 - cameraX, 182 - cameraY, 0);
			} else if (bobOffset < 10) {
				g.drawImage(effectImages[6], 0 - cameraX, 182 - cameraY, 0);
			} else if (bobOffset < 15) {
				g.drawImage(effectImages[7], 0 - cameraX, 182 - cameraY, 0);
			} else {
				g.drawImage(effectImages[6], 0 - cameraX, 182 - cameraY, 0);
				bobOffset = 1;
			} 
			break;
		case 4:
			g.drawImage(effectImages[0], 0, 0 - cameraY, 0);
			g.drawImage(effectImages[1], 0 - cameraX, 0 - cameraY, 0);
			break;
		case 5:
			// Two copies 233 apart, with the offset wrapping at 233, keep the scrolling layer
			// seamless.
			g.drawImage(effectImages[0], 0, 0 - cameraY - bobOffset2, 0);
			g.drawImage(effectImages[0], 0, 233 - cameraY - bobOffset2, 0);
			bobOffset2++;
			if (bobOffset2 > 233) {
				bobOffset2 = 0;
			}
			g.drawImage(effectImages[1], 80 - cameraX, 0 - cameraY - bobOffset, 0);
			g.drawImage(effectImages[1], 80 - cameraX, 122 - cameraY - bobOffset, 0);
			g.drawImage(effectImages[1], 80 - cameraX, 244 - cameraY - bobOffset, 0);
			g.drawImage(effectImages[1], 80 - cameraX, 366 - cameraY - bobOffset, 0);
			// Moves 2 per frame and wraps after 244, which is two copy spacings of 122.
			bobOffset = (short)(bobOffset + 2);
			if (bobOffset > 244) {
				bobOffset = 0;
			}
			g.drawImage(effectImages[2], 0 - cameraX, 0 - cameraY, 0);
			animFrame++;
			if (animFrame < 2) {
				g.drawImage(effectImages[3], 223 - cameraX, 180 - cameraY, 0);
			} else if (animFrame < 4) {
				g.drawImage(effectImages[4], 223 - cameraX, 180 - cameraY, 0);
			} else if (animFrame < 6) {
				g.drawImage(effectImages[5], 223 - cameraX, 180 - cameraY, 0);
			} else {
				g.drawImage(effectImages[3], 223 - cameraX, 180 - cameraY, 0);
				animFrame = 0;
			} 
			break;
		case 6:
			g.drawImage(effectImages[0], 0, 0 - cameraY, 0);
			g.drawImage(effectImages[1], 0 - cameraX >> 1, 51 - cameraY, 0);
			g.drawImage(effectImages[2], 0 - cameraX, 91 - cameraY, 0);
			break;
		case 7:
			g.drawImage(effectImages[0], 0 - cameraX >> 2, 0 - cameraY, 0);
			g.drawImage(effectImages[1], 0 - cameraX, 124 - cameraY, 0);
			break;
		}   
	}      

	private void drawOverlay(Graphics g)  {
		if (gameState == 3){
			drawStage(g);
		} else if (gameState == 29){
			drawStage(g);
		} else if (gameState == 27 || gameState == 31){
			g.drawImage(effectImages[0], 0, 0, 0);
		} else if (gameState == 35||gameState==38||gameState==39){
			drawStage(g);
		}   
	}

	/**
	 * Mode 4 pushes a wait marker. The script stays paused until flushPendingWaits removes every
	 * marker.
	 */
	public final void setMode(int scriptMode) {
		if (scriptMode == 4) {
			this.waitMarkers.add (new Integer (scriptMode));  
		}   
		this.scriptMode = scriptMode;
	}  

	private void flushPendingWaits()  {
		// Walks backwards so that removing an entry does not shift the entries still to be
		// checked.
		for (int index = this.waitMarkers.size() - 1; index >= 0; index--) {
			if (((Integer) this.waitMarkers.get (index)).intValue() == 4) {
				this.waitMarkers.remove (index);
			}     
		}
		// Only once no wait is left does mode 3 let stepScript run again.
		if (this.waitMarkers.isEmpty() ) {
			this.scriptMode = 3;
		}
	}

	// Splits the chapter text into "[section]" blocks of command lines and stores each block in scriptSections.
	public final String loadChapter(String filename)  {
		// Mode 5 stops stepScript until a script is called. scriptLine is the index of the next
		// line to run in scriptLines.
		this.scriptMode = 5; 
		scriptLines.clear();
		scriptSections.clear();
		System.gc();
		scriptLine = 0;

		String text = readUtf16String (filename).toString();
		int lineStart = 0;
		String sectionName = null;
		String firstSection = null;
		LineList section = new LineList();
		for (int pos = 0; pos < text.length(); pos++) {
			// A ']' ends a section header. The stored name keeps its brackets, and parsing resumes
			// at the next newline.
			if (text.charAt(pos) == ']') {
				String header = text.substring(lineStart, pos + 1).trim();                 
				sectionName = new String(header);
				lineStart = pos + 1;
				pos = text.indexOf(10, pos);
			}       
			if (text.charAt(pos) == '\n') {
				String line = new String(text.substring(lineStart, pos).trim());
				// The next line starts at the newline itself. The trim on the next substring drops
				// that newline.
				lineStart = pos;         
				if (line.trim().length() > 0 ) {
					LineList lineList;
					(lineList = splitTokens(line.substring(1), ",")).add(
							new StringBuffer().append(line.charAt(0) - '0').append("").toString(), 0);
					section.add(lineList);
				}
			}
			// A '[' that opens the next section, or the end of the text, closes the current
			// section. It is stored under its bracketed name, such as "[intro]", which is the key
			// findScript builds. A copy is stored because the list is cleared and reused.
			if (text.charAt(pos) == '[' && pos > 0 || pos == text.length() - 1) {
				if (firstSection == null) {
					firstSection = sectionName.substring(1, sectionName.length() - 1);
				}      
				scriptSections.put (sectionName, section.copy()); 
				section.clear();         
			}      
		}    
		// The first section's name without brackets, for the caller to pass to callScript.
		return firstSection; 
	}  

	public final void callScript(String scriptName)  {
		try {
			LineList script; 
			if ((script = findScript(scriptName)) == null) {
				return;
			}
			if (scriptLine > 0) {
				scriptLine = 0;
			}          
			// waitMarkers is cleared first, so the flush below always finds it empty and puts the
			// new script into running mode 3.
			scriptLines.clear();
			waitMarkers.clear();
			scriptLines = script.copy();
			flushPendingWaits();
			(new StringBuffer()).append ("call[").append (scriptName).append ("]").toString(); 
			return;
		} catch (Exception e) {
		}
		// Reached only on an exception. The script is dropped and its position reset.
		scriptLines.clear();
		scriptLine = 0;
	}  

	private static LineList findScript(String name) {
		try {
			return (LineList)(scriptSections.get (new StringBuffer ().append ("[").append (name).append ("]").toString()));
		} catch (Exception e) {
			return null;
		}
	}                      

	public final void stepScript() {
		switch (scriptMode) {
		case 3: {
			// Running past the last line ends the script and returns to idle mode 5.
			if (scriptLine >= scriptLines.size ()) {               
				this.scriptMode = 5;   
				if (!this.scriptLines.isEmpty ()) {
					this.scriptLines.clear ();  
				}                                                                                        
			} else {          
				runCommand ((LineList)scriptLines.get (scriptLine));
				scriptLine++;           
			}
		}
		}
	}   

	private void runCommand(LineList command) { 
		int opcode;
		// opcodes 13 and 9 are markers and do nothing here
		if ((opcode = command.getInt(0)) == 13 || opcode == 9) {
			return;
		}
		switch (opcode) {
		case 0: {      
			String sceneText = command.getString(1);
			command.getBoolean(2);
			boolean hidden = command.getBoolean(3);
			this.pendingScene = null;
			this.controller = new Controller(this, sceneText, 3, hidden);
			return;
		}
		case 2:{      
			this.gameState = 3;
			this.loading = false;
			return;
		}
		case 3:{      
			// callScript only resets scriptLine when it is above 0. The -1 set here survives, and
			// stepScript's increment after this command makes the new script start at line 0.
			scriptLine = -1;
			this.callScript(command.getString(1));
			return;
		}
		case 4: {      
			declareVariable (command.getString(1), command.getString(2));
			return;
		}
		case 5: {      
			assignVariable (command.getString(1), command.getString(2));
			return;
		}
		case 6: {      
			int index;
			if ((index = findVariable(command.getString(1))) >= 0) {
				scriptVariables.remove(index);
			}        
			return;
		}
		case 7: {      
			computeAssignment(command.getString(1));
			return;
		} 
		case 8: {     
			if (this.evaluateCondition (command.getString(1), command.getString(2))) {
				return;
			}    
			return;
		}
		case 10: {      
			this.jumpToLabel (command.getString(1));
			return;
		}
		case 11: {      
			this.scriptMode = 5;
			// Moves the position past the end, so the script finishes on the next step.
			scriptLine = this.scriptLines.size();
			return;
		}
		case 12: {      
			this.runLoop(command.getString(1));
			return;
		}
		case 14: {   
			this.setMode(4);
			this.waitTimer = command.getInt(1);
			this.waitActive= true;
			return;
		}
		case 15: {      
			String triggerName = command.getString(1);
			String triggerArg = command.getString(2);
			String conditions = command.getString(3);
			String[] trigger;
			(trigger = new String[5])[0] = triggerName; 
			trigger[1] = triggerArg;
			trigger[2] = String.valueOf(countOccurrences (conditions,"|"));
			trigger[3] = conditions;
			trigger[4] = String.valueOf(nextTriggerId);
			nextTriggerId++;
			(new StringBuffer()).append ("add Trigger=").append(trigger[0]).toString();
			triggerList.add (trigger);
			return;
		}
		case 16: {      
			this.removeTrigger (command.getString(1), command.getInt(2));
			return;
		}
		case 17: {     
			String stageName = command.getString(1);
			command.getString(2);
			loadStage(stageName);
			return;
		}
		case 18: {      
			return;
		}
		case 19: {            
			return;
		}
		case 20: {      
			return;
		}
		case 21: {      
			this.addRole (command.getInt(1),
					command.getInt(2), command.getInt(3), 
					parseDirection (command.getString(4)),
					command.getInt(5), 
					command.getString(6));
			return;
		}
		case 22: {     
			this.deleteRole(this.findRoleIndex(command.getString(1)));
			return;
		}
		case 24: 
		case 23:{
			short state;
			this.setMode(4);    
			Actor actor = this.getRole(this.findRoleIndex(command.getString(1)));
			int[] center;
			center = tileCenter (command.getInt(2), 
					command.getInt(3));
			actor.targetX = center[0];
			actor.targetY = center[1];
			// Opcode 24 puts the actor in state 5 and opcode 23 in state 4. Both pause the script
			// with a wait.
			if (opcode == 24) {
				state = 5;
			}
			else {            
				state = 4;
			}       
			this.changeActorState (actor,null, state); 
			return;
		}
		case 25:{     
			int roleIndex = this.findRoleIndex (command.getString(1));
			int tileX = command.getInt(2);
			int tileY = command.getInt(3);
			Actor actor = this.getRole (roleIndex);
			setRolePosition (actor, tileX, tileY); 
			return;
		}
		case 26:{ 
			this.getRole(this.findRoleIndex(command.getString(1))).setFacing(
					this.parseDirection(command.getString(2)));
			return;
		}
		case 27:{
			int roleIndex = this.findRoleIndex (command.getString(1));            
			String spriteArg = command.getString(2);
			String hpArg = command.getString(3);
			String mpArg = command.getString(4);
			String animArg = command.getString(5);
			String cur = "cur";
			String max = "max";   
			Actor actor = this.getRole (roleIndex);                                                             
			// Per field, "cur" (any case) keeps the current value, "max" uses the maximum, and
			// anything else is parsed as a number.
			actor.level = spriteArg.toLowerCase ().compareTo (cur) == 0 ? 
					actor.level : parseIntOrZero(spriteArg);   
			actor.hp = hpArg.toLowerCase ().compareTo (max) == 0 ?
					actor.maxHp : (hpArg.toLowerCase ().compareTo (cur) == 0 ? actor.hp : parseIntOrZero (hpArg));
			(new StringBuffer ()).append ("spt.hp ").append (actor.hp).toString();
			actor.mp = mpArg.toLowerCase ().compareTo (max) == 0 ?
					actor.maxMp : (mpArg.toLowerCase ().compareTo (cur) == 0 ? actor.mp : parseIntOrZero (mpArg));
			actor.animName = animArg.toLowerCase ().compareTo (cur) == 0 ? actor.animName : animArg;
			return;
		}
		case 28:{       
			this.disableAi(this.findRoleIndex(command.getString(1)));
			return;
		}
		case 29:{       
			this.enableAi(this.findRoleIndex(command.getString(1)));
			return;
		}
		case 30:{       
			this.setRoleVisible(command.getString(1), command.getBoolean(2));
			return;
		}
		case 31:{    
			return;
		}
		case 32:{     
			Actor actor = this.getRole(this.findRoleIndex(command.getString(1)));
			short state = (short)(command.getInt(2));

			this.changeActorState(actor,null,state);
			String frameArg = command.getString(3);
			if (frameArg != "") {
				this.setAnimation (actor, parseIntOrZero (frameArg), actor.getFacing (), true );
			}   
			return;
		}
		case 33:{}
		case 34: {      
			return;
		}
		case 35: {    
			this.cameraMoving = true;
			this.setMode(4); 
			setFocus (command.getInt(1), command.getInt(2), command.getInt(3), command.getInt(4), command.getBoolean(5));
			return;
		}
		case 36: {       
			this.setMode(4);
			this.cameraMoving=true; 
			int roleIndex = this.findRoleIndex(command.getString(1)); 
			boolean snap = command.getBoolean(2);
			this.focusActor = this.getRole(roleIndex); 
			if (snap) {  
				cameraX = focusActor.posX - cameraOffsetX;
				cameraY = focusActor.posY - viewHeight;
				// fixedBounds is switched off only for this one camera update and is then
				// restored.
				boolean savedFixedBounds = this.fixedBounds;
				this.scrollSpeedX=4;
				this.scrollSpeedY=4;
				this.fixedBounds= false;
				this.cameraSnapRequested=true;
				updateCamera();
				this.fixedBounds=savedFixedBounds;
			} else {
				FightCanvas.cameraX = 80;
			}
			if (FightCanvas.cameraX < 0) {
				cameraX  = 0;
			}       
			// The camera never goes above the top of the map.
			if (FightCanvas.cameraY < 0) {
				FightCanvas.cameraY = 0;
			}         
			return;
		}
		case 37: {   
			String text = command.getString(1);
			int y = command.getInt(2);
			// The literal text "null" clears the help text. A y of 0 falls back to 40.
			if (text.compareTo ("null") == 0) {    
				this.helpText = null;
			} else {
				this.helpText = text;
				this.hudY = y;
				(new StringBuffer()).append ("message:").append(this.helpText).toString();
				if (this.hudY == 0) {
					this.hudY = 40;
				}         
			}           
			return;
		}
		case 38: {
			this.setMode(4);      
			String title = command.getString(1);
			String body = command.getString(2);
			this.showMessage (title, body);
			return;
		}
		case 39: {   
			this.setMode(4);   
			this.startLetterbox(command.getInt(1));
			return;
		}
		case 40: {       
			this.setMode(4); 
			this.startLetterbox(command.getInt(1));
			return;
		}
		case 41: {   
			return;
		} 
		case 42: {  
			return;
		}
		case 43: {   
			command.getBoolean(1);
			return;
		}
		case 44: {    
			this.loadResourceNamed(command.getString(1));
			return;
		}
		case 46: {   
			this.clearResourceNamed(command.getString(1));
			return;
		}
		case 47: {   
			return;
		}
		case 48: {  
			int screen = command.getInt(1);
			String sceneArg = command.getString(2);  
			if (screen ==20) { 
				this.setScreen(screen);
				this.setMode(4);
				return;
			} 
			if  (sceneArg!="") {  
				this.enterScene (screen, command.getBoolean(2));
				return;
			}    
			this.setScreen(screen);
			return;
		}
		case 49: {
			int killed = 0;
			// Starts at index 1, so the actor at index 0 is never affected. At most maxSpawns
			// hostile actors are killed.
			for (int index = 1; index < this.actorList.size(); ++index) {
				Actor actor; 
				if (!isFighterKind((actor = this.getRole(index)).kind) || killed >= this.maxSpawns) continue;
				actor.hp = -1;
				this.applyAttack(actor, null);
				++killed;
			}
			return;
		}
		case 50:{    
			this.eventsDone = command.getInt(1)==1;
			return;
		}
		case 51: {        
			Actor actor = this.getRole(this.findRoleIndex(command.getString(1))); 
			actor.hp = actor.maxHp;
			return;
		}
		case 52: {    
			this.resetRound();
			return;
		}
		case 53: {  
			this.inputLocked = command.getBoolean(1);
			return;
		}
		case 54: {  
			this.enemyLife = this.resolveValue("k");
			this.playerLife = this.resolveValue("i");  

			this.atEnd=false; 
			// Set when either the player or the linked actor has full hp.
			if (this.player.hp == this.player.maxHp || this.player.opponent.hp == this.player.opponent.maxHp) {
				this.atEnd = true;
			}

			this.inputLocked = true; 
			this.disableAi(-2);
			return;
		}
		case 55: {    
			String heroName = command.getString(1);
			String partnerName = command.getString(2);
			this.setCharacters(heroName, partnerName);
			return;
		}
		case 56: {   
			this.applyUnlock(command.getInt(1));
			return;
		}
		case 57: {  
			// Steps 1 to 6 each load the next opponent from characterIds through packData.
			// Past step 6 the run ends and returns to scene 2.
			if (++this.branchStep > 6) {
				if (getCharacterCode() == -1) {     
					this.enterScene(2, false);
					return;
				}   
				if (this.attackIndex != 0) {  
					this.applyUnlock(getCharacterCode());
				}     
				this.enterScene(2, false);
			} else {    
				this.setCharacters(this.playerKey, FightCanvas.characterIds[FightCanvas.packData[this.branchStep]]);
				this.resetRound();
			}                        
			return;
		}    
		}
	}

	private void runLoop(String condition) {
		if (evaluateComparison(condition)) {
			String varName = null;
			int compareValue = 0;
			// Splits at the first operator found, checked in the order = ! < > [ ]. The right side
			// is read as a variable when one exists by that name, otherwise as an integer.
			for (int opIndex = 0; opIndex < 6; opIndex++) {
				int opPos = condition.indexOf ("=!<>[]".charAt(opIndex));
				if (opPos == -1) {
					continue;
				}
				varName = condition.substring (0, opPos);
				String rhs = condition.substring(opPos + 1, condition.length());
				if (findVariable(rhs) != -1) {
					compareValue = resolveValue(rhs);
				} else {
					compareValue = parseIntOrZero(rhs);
				}
				break;
			}
			// Runs the lines after this command in place until the variable reaches the value. An
			// opcode 13 line sends the scan back to the line after scriptLine instead of moving
			// on.
			int scanIndex = scriptLine + 1;
			while (resolveValue ( varName) < compareValue ) {
				LineList cmdLine;
				int cmd = (cmdLine = (LineList)scriptLines.get(scanIndex)).getInt (0); 
				runCommand(cmdLine);
				if (cmd == 13) {
					scanIndex = scriptLine + 1;
				} else {
					scanIndex++;
				}     
			}
			// Leaves scriptLine one before scanIndex, because stepScript increments it after this
			// command and execution then resumes at scanIndex. If the loop body never ran,
			// scriptLine is unchanged.
			scriptLine = scanIndex - 1;
		}                         
	}

	private void tickWait() {
		if (this.waitActive) {
			// Post-decrement, so a timer of 3 releases the waits on the fourth call.
			if (this.waitTimer-- <= 0) {
				this.flushPendingWaits();
				this.waitActive = false;
			}        
		}
	}

	// Steps value by direction and wraps it within 0..bound.
	private static int wrapIndex(int value, int bound, int direction) {
		if (direction < 0) {
			if ((value += direction) < 0) {
				value =  bound;
			} 
			return  value;
		}
		if ((value += direction) > bound) {
			value = 0;
		}
		return value;
	}

	/**
	 * Runs only in mode 5. In battle, no trigger but type 3 (the clock and the challenge rules)
	 * fires until one fighter reaches 0 hp. Type 0 fires without a condition and does not return,
	 * so later entries are still checked in the same pass.
	 */
	private boolean checkTriggers()
	{
		boolean triggered = false;
		
		if (scriptMode == 5)
		{
			for (int i = 0; i < triggerList.size(); ++i)
			{
				if (inBattle && player.hp > 0 && player.opponent.hp > 0 && !((String[])triggerList.get(i))[1].equals("3"))
				{
					// no triggers but the time trigger while both fighters are still standing in battle
				}
				else
				{
					String[] trigger = (String[])triggerList.get(i);
					String triggerName = trigger[0];
					int triggerType = Integer.parseInt(trigger[1]);
					LineList conditions = splitTokens(trigger[3], "|");
					
					switch (triggerType)
					{
						case 0:
						{
							pendingScene = triggerName;
							scriptLine = 0;
							setMode(4);
							callScript(pendingScene);
							flushPendingWaits();
							triggered = true;
							break;
						}
							
						case 3:
						{							
							// (byte)(state>>8) reads bits 8-15 of the state. A nonzero value
							// blocks this trigger, and so does a running combo.
							if (timeLeft > 0 || (byte)(player.state>>8) != 0 || (byte)(player.opponent.state>>8) != 0 || pendingScene == triggerName)
							{}
							else
							{
								// A strict comparison, so a tie in hp goes to the branch where the
								// player's state is changed.
								if (player.hp > player.opponent.hp)
								{
									pendingScene = triggerName;
																		
									// 0xf00 sets bits 8-15 to 0x0f, which is the same field tested
									// above.
									changeActorState(player.opponent, null, (short)0xf00);
								}
								else
								{
									pendingScene = trigger[3];
									
									changeActorState(player, null, (short)0xf00);
								}
								
								// scriptLine serves as the script line pointer here; it is reset
								// to 0 before the scene script starts.
								scriptLine = 0;
								callScript(pendingScene);
								triggered = true;
								resetInput();
								
								return triggered;
							}
			
							
							if (difficulty == 2)
							{
								// On difficulty 2, challengeIndex picks an extra failure rule. For
								// example, index 2 fires once the player drops below half of
								// maxHp.
								if (((challengeIndex == 1 && timeLeft <= 19) || 
									 (challengeIndex == 2 && player.hp < player.maxHp / 2) || 
									 (challengeIndex == 3 && timeLeft <= 39) || 
									 (challengeIndex == 4 && player.hp < player.maxHp))
									 && 
									(byte)(player.state>>8) == 0 && (byte)(player.opponent.state>>8) == 0 && pendingScene != triggerName)
								{
										pendingScene = trigger[3];										
										changeActorState(player, null, (short)0xf00);
										
										scriptLine = 0;
										callScript(pendingScene);
										triggered = true;
										resetInput();
										return triggered;
								}
							}
							
							break;
							
						}
						
						case 4:						
						{
							Actor actor = null;
							boolean stateMatched = false;
							
							// conditions holds a role name in column 0 and a state value in column
							// 1. The trigger fires when that actor's state equals the value and
							// koFlash is off.
							if ((actor=getRole(findRoleIndex(conditions.getString(0)))) != null && (short)conditions.getInt(1) == actor.state && !koFlash)
							{
								stateMatched = true;
							}
										
							if (stateMatched && pendingScene != triggerName)
							{
								pendingScene = triggerName;
								
								scriptLine = 0;
								
								callScript(pendingScene);
								triggered = true;
								resetInput();
								return triggered;
							}
							
							break;
						}
					}
				}
			}
		}
		
		return triggered;
	}
	
	/**
	 * Ids -1 and -2 clear every trigger and reset nextTriggerId. Any other id removes only the last
	 * entry whose column 4 matches; a non-numeric column reads as 0.
	 */
	private void removeTriggerById(int id)
	{	
		if (id == -1 || id == -2)
		{
			triggerList.clear();
			nextTriggerId = 0;
		}
		else
		{
			for (int i=triggerList.size()-1; i>=0; --i)
			{
				String[] trigger = (String[])triggerList.get(i);
				if (parseIntOrZero(trigger[4]) == id)
				{
					triggerList.remove(i);
					new StringBuffer().append("delTrig=").append(i).toString();
					break;
				}
			}
		}
	}
	
	private void removeTrigger(String triggerName, int id)
	{
		if (triggerName != null && triggerName != "")
		{
			for (int i=triggerList.size()-1; i>=0; --i)
			{
				String[] trigger = (String[])triggerList.get(i);
				if (trigger[0].equals(triggerName))
				{
					triggerList.remove(i);
					new StringBuffer().append("delTrig=").append(triggerName).toString();
					break;
				}
			}
		}
		else
			removeTriggerById(id);
	}
	
	/**
	 * Never overwrites; returns false if the name already exists, compared without regard to case.
	 */
	private boolean declareVariable(String name, String value)
	{
		if (findVariable(name) == -1)
		{
			String[] variable = new String[2];
			variable[0] = name;			
			variable[1] = String.valueOf(value);
			new StringBuffer().append(name).append(" = ").append(value).toString();
			scriptVariables.add(variable);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Declaring first ensures storeVariable finds a slot. A value that names a variable copies
	 * that variable's value; any other text is parsed, and a non-number becomes 0.
	 */
	private void assignVariable(String name, String value)
	{
		declareVariable(name, value);
		if (findVariable(value) >= 0)
			storeVariable(name, resolveValue(value));
		else
			storeVariable(name, parseIntOrZero(value));
	}
	
	/**
	 * The variable must already exist, because findVariable returns -1 otherwise.
	 */
	private void storeVariable(String name, int value)
	{
		Object[] variable = (Object[])scriptVariables.get(findVariable(name));
		variable[1] = String.valueOf(value);
	}
	
	/**
	 * "l" in any case gives 1; every other value gives 2.
	 */
	private static int parseDirection(String facing) 
	{
		int dir = 2;
		if (facing.toLowerCase().compareTo("l") == 0) dir = 1;
		return dir;
	}
	
	/**
	 * Only one && or || is split, and && wins if both appear. An operator at index 0 is not
	 * treated as a split. A true condition jumps to label. A false one with a target returns true
	 * without moving. A false one with no target moves the pointer to the next type-9 line.
	 */
	private boolean evaluateCondition(String condition, String label)
	{		
		int andIndex = condition.indexOf("&&");
		int orIndex = condition.indexOf("||");
		
		String left = "";
		String right = "";
		boolean result = false;
		
		if (andIndex > 0 || orIndex > 0)
		{
			int split = andIndex > 0 ? andIndex : orIndex;
			left = condition.substring(0, split).trim();
			right = condition.substring(split+2, condition.length()).trim();
		}
		
		if (andIndex > 0)
		{		
			result = (evaluateComparison(left) && evaluateComparison(right));
		}
		else if (orIndex > 0)
		{
			result = (evaluateComparison(left) || evaluateComparison(right));
		}
		else
			result = evaluateComparison(condition);
			
		if (result)
			jumpToLabel(label);
		else
			if (label.length() > 0) return true;
			else
				// no target label: advance to the next script line of type 9
				for (int i=scriptLine; i<scriptLines.size(); ++i)
				{
					LineList tab = (LineList)scriptLines.get(i);
					int attr = tab.getInt(0);
					if (attr == 9)
					{
						return true;
					}
					
					++scriptLine;
				}
			
		return false;
	}
	
	/**
	 * The first character of "=!<>[]" present in the text decides the test. '[' means <= and ']'
	 * means >=. The left side is read as a variable and the right side as a literal, so "hp[10" is
	 * true when hp is at most 10.
	 */
	private boolean evaluateComparison(String condition)
	{
		for (int i = 0; i < 6; ++i)
		{
			int opPos = condition.indexOf("=!<>[]".charAt(i));
			if (opPos == -1) continue;
			
			String left = condition.substring(0, opPos);
			String right = condition.substring(opPos+1, condition.length());			
			int leftValue = resolveValue(left);
			int rightValue = parseIntOrZero(right);
			
			switch (i)
			{
				case 0: 
					if (leftValue == rightValue) return true;
					break;
				case 1: 
					if (leftValue != rightValue) return true;
					break;
				case 2: 
					if (leftValue < rightValue) return true;
					break;
				case 3: 
					if (leftValue > rightValue) return true;
					break;
				case 4: 
					if (leftValue <= rightValue) return true;
					break;
				case 5: 
					if (leftValue >= rightValue) return true;
					break;
			}
			
			break;
		}
		
		return false;
	}
	
	/**
	 * Labels are script lines whose first token is the name plus ':', matched without regard to
	 * case. If none matches, the pointer is left unchanged.
	 */
	private static void jumpToLabel(String label)
	{
		for (int i=0; i<scriptLines.size(); ++i)
		{
			String name = ((LineList)scriptLines.get(i)).getString(0).toLowerCase();
			label = label.toLowerCase();
			if (name.equals(label+":"))
			{
				new StringBuffer().append("falg=").append(label).append(":").append(i).toString();
				scriptLine = i;
				break;
			}
		}
	}
	
	private void computeAssignment(String statement)
	{
		String varName = splitTokens(statement, "=").getString(0).trim();
		String[] variable = (String[])scriptVariables.get(findVariable(varName));
		
		for (int k = 0; k < 5; ++k)
		{
			int opPos = statement.indexOf("+-*/%".charAt(k));
			if (opPos < 0) continue;
			
			String leftText = statement.substring(statement.indexOf('=') + 1, opPos).trim();
			String rightText = statement.substring(opPos + 1, statement.length()).trim();
			
			int leftValue = resolveValue(leftText);
			if (leftValue == 0) leftValue = parseIntOrZero(leftText);
				
			int rightValue = resolveValue(rightText);
			if (rightValue == 0) rightValue = parseIntOrZero(rightText);
			
			int result = 0;
			switch (k)
			{
				case 0: 
					result = leftValue + rightValue; 
					break;
				case 1: 
					result = leftValue - rightValue; 
					break;				
				case 2: 
					result = leftValue * rightValue; 
					break;
				case 3: 
					// Division by zero is treated as division by 1.
					if (rightValue == 0) rightValue = 1;
					result = leftValue / rightValue; 
					break;
				case 4: 
					// So is a remainder by zero.
					if (rightValue == 0) rightValue = 1;
					result = leftValue % rightValue; 
					break;
			}
			
			new StringBuffer().append(variable[0]).append("=").append(result).toString();
			storeVariable(variable[0], result);
			break;
		}
	}	
 
	private static int findVariable(String varName)
	{
		varName = varName.toLowerCase();
		for (int i = 0; i<scriptVariables.size(); ++i)
		{
			String name = ((String[])scriptVariables.get(i))[0].toLowerCase();
			if (name.equals(varName))
			{
				return i;
			}
		}
		
		return -1;
	}
 
	/**
	 * Strips one leading '$' and ignores case. An unknown name gives 0.
	 */
	private int resolveValue(String varName)
	{
		if (varName.toLowerCase().charAt(0) == '$') varName = varName.substring(1);
		varName = varName.toLowerCase();
		for (int i=0; i<scriptVariables.size(); ++i)
		{
			String[] variable = (String[])scriptVariables.get(i);
			String name = variable[0].toLowerCase();
			if (name.compareTo(varName) == 0)
				return parseIntOrZero((variable)[1]);
		}
		
		return 0;
	}
	
	// Quoted tokens may contain the delimiter; "$name" tokens are replaced by the variable's value.
	private LineList splitTokens(String text, String delim)
	{
		// The delimiter is appended so the last token is terminated like the others. An empty
		// input with a one-character delimiter yields a single empty token.
		String padded = text + delim;
		LineList tokens = new LineList();
		String quote = "\"";
		int tokenStart = 0;
		int tokenEnd = 0;
		
		if (padded.length() < 2)
		{
			tokens.add("");
			return tokens;
		}
		
		tokenEnd = padded.indexOf(delim, 0);
		while (tokenEnd < padded.length() && tokenEnd >= 0)
		{
			String token = padded.substring(tokenStart, tokenEnd);
			if (token.charAt(0) == quote.charAt(0))
			{
				// A quoted token ends at the next quote. Stepping past that quote lets tokenStart then
				// skip the delimiter after it.
				tokenEnd = padded.indexOf(quote, tokenStart+1);
				token = padded.substring(tokenStart + 1, tokenEnd);
				tokenEnd += 1;
			}
			
			if (token.charAt(0) == '$')
				token = String.valueOf(resolveValue(token.substring(1)));
			
			tokens.add(token);
			tokenStart = tokenEnd + 1;
			tokenEnd = padded.indexOf(delim, tokenStart);
		}
		
		return tokens;
	}
	
	/**
	 * A trailing delimiter is added if missing so the last field counts. For example, "a|b"
	 * becomes "a|b|" and gives 2. The search starts at index 1, so a delimiter at index 0 is not
	 * counted.
	 */
	private static int countOccurrences(String text, String delim)
	{
		String padded = text;
		if (!text.substring(text.length() - 1).equals(delim))
		padded += delim;
		int pos = 0;
		int count = 0;
		
		while (pos != -1)
		{
			pos = padded.indexOf(delim, pos + 1);
			if (pos != -1)
				count += 1;
		}
		
		return count;
	}
	
	private static int parseIntOrZero(String str)
	{
		int value = 0;
		try {
			value = Integer.parseInt(str);
		} catch (Exception e) {
			value = 0;
		}
		
		return value;
	}
	
	/**
	 * The stream starts with a short count, followed by that many 16-bit chars. Any failure gives
	 * null.
	 */
	private StringBuffer readUtf16String(String filename)
	{
	    final StringBuffer data = new StringBuffer();
	    try
	    {
	    	final DataInputStream is = openResource(filename);
	    	final short count = is.readShort();
		    for(int i = 0; i < count; ++i)
		    {
		        data.append((char)is.readShort());
		    }
		    is.close();
		    new StringBuffer().append((Object) data).append("").toString();
		    return data;
	    }catch(Exception e){return null;}
	}
	
	/**
	 * Returns 0 when max <= 0 or max <= min. The shift by 1 makes the seed non-negative, so min 2,
	 * max 5 gives seed%3+2, which falls in 2..4.
	 */
	private static int randomRange(int unusedSeed, int min, int max)
	{
		int result =  0;
		if((max <= 0) | (max <= min)) return 0; 
		int seed = random.nextInt() >>> 1;
		result = seed % (max - min) + min;
		return result;
	}
	
	/**
	 * The sheet holds ten equal digit cells. Each character is clipped to one cell, and the sheet
	 * is shifted left by digit*width. For width 8, digit 3 at i=1 draws the sheet at x-16, showing
	 * sheet columns 24..31. The clip is reset to the full 320x240 screen afterward.
	 */
	private static void drawDigits(Graphics graphics, String text, Image sheet, int x, int y)
    {
        final int height = sheet.getHeight();
        final int width = sheet.getWidth() / 10;
        for(int i = 0; i < text.length(); ++i)
        {
            int digit = text.charAt(i) - 48;
            graphics.setClip(x + i * width, y, width, height);
            graphics.drawImage(sheet, x + (i - digit) * width, y, 0);
        }
        graphics.setClip(0, 0, 320, 240);
    }

    private static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        // Fills 20 pixels below the 240-pixel screen height.
        g.fillRect(0, 0, 320, 240 + 20);
    }

	/**
	 * Reads byte by byte until end of stream. Any failure gives null.
	 */
	private byte[] readResourceBytes(String fileName)
	{
	    try
	    {
	    	final DataInputStream is = openResource(fileName);
		    final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		    int value;
	    	while((value = is.read()) != -1)
		    {
		        bos.write(value);
		    }
		    is.close();
		    return bos.toByteArray();
	    }catch(Exception e){new StringBuffer().append("no").append(fileName).toString();return null;}
	}
	
	/**
	 * Big-endian. The & 255 stops sign extension, so the bytes 00 00 01 2C give 300.
	 */
	private static int readInt32(byte[] bytes, int offset)
	{
	    final int a = (bytes[offset + 0] & 255) << 24;
	    final int b = (bytes[offset + 1] & 255) << 16;
	    final int c = (bytes[offset + 2] & 255) << 8;
	    final int d = (bytes[offset + 3] & 255) << 0;
	    return a | b | c | d;
	}
	
	
	/**
	 * If creation fails, midiPlayer stays null, and the error from setLoopCount is swallowed. A
	 * loop count of -1 repeats the track indefinitely.
	 */
	private void loadMidi(int index) {
		midiPlayer = null;
		try {
			midiPlayer = Manager.createPlayer(openResource(bgmFiles[index]),
			"audio/midi");
			midiPlayer.realize();
			} catch (Exception e) {
		}
		try {
			midiPlayer.setLoopCount(-1);
		} catch (Exception e) {
		}
	}

	/** Starts the midi player at the current volume, reloading the track first in mode 1. */
	private void playMusic(int index) {
		// No music plays in musicMode 0 or at volume 0. Only musicMode 1 reloads the track;
		// other phases restart the current player.
		if (musicMode == 0 || volume <= 0) {
			return;
		}
		
		if (musicMode == 1){
			stopMusic();
			loadMidi(index);
		}
		if (midiPlayer == null) {
			return;
		}
		Control[] controls = midiPlayer.getControls();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof VolumeControl)
				volumeControl = ((VolumeControl) controls[i]);
		}
		volumeControl.setLevel(volume);

		try {
			midiPlayer.start();
		} catch (Exception e) {
		}
		currentTrack = index;
	}
	
	private void stopMusic() {		
		try {
			midiPlayer.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The track depends on nextState and, for states 3 and 29, on currentSection. Unlisted
	 * values give 1.
	 */
	private byte getMusicTrack()
	{
		byte track = 1;
		new StringBuffer().append("!!!gameState = !!!!!!!!!!!!!!!!!!!!!!!!!!!!se").append(gameState).toString();
		switch (nextState)
		{
			case 3:
			case 29:
				switch (currentSection)
				{
					case 1:
					case 2: track = 1; break;
					case 3:
					case 6: track = 3; break;
					case 4: 
					case 8: track = 5; break;
					case 5: 
					case 7: track = 4; break;
				}
				break;
			case 22:
			case 23:
			case 24:
			case 25:
				track = 2;
				break;
			case 27:
				track = 1;
				break;
		}
		
		return track;
	}
	
	private DataInputStream openResource(String fileName)
	{
		new StringBuffer().append("openStream ").append(fileName).toString();
		return new DataInputStream(openResourceStream(fileName));
	}
		
	/**
	 * Close errors are ignored, and a garbage collection is requested after the stream is
	 * released.
	 */
	private static void closeQuietly(DataInputStream in)
    {
        try
        {
        	in.close();
        	System.gc();
        }
        catch (Exception ex) {}
    }
	
		
	private void drawPanel(Graphics graphics, Image corner, int x, int y, int width, int height)
	{
		animTick++;
		// animTick%3 jitters the four corner copies by 0 to 2 pixels each frame.
		int jitter = animTick % 3;
        graphics.drawImage(corner, x + jitter, y + jitter, 0);
        graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 6, x + jitter, y + 25 - jitter, 0);
        drawMirrored(graphics, corner, x + width - jitter, y + jitter, 0);
        drawRotated180(graphics, corner, x + width - jitter, y + 25 - jitter, 0);
	}
	
	private void drawMainMenu(Graphics graphics)
    {
		graphics.setClip(0, 0, 320, 240);
        final int[] buttonX = { 87, 87, 42, 132, 82, 197};
        final int[] buttonY = { 131, 184, 156, 156, 154, 154};
        final int[] textX = { 99, 99, 53, 143, 93, 212};
        final int[] textY = { 133, 186, 158, 158, 158, 154};
        // tutorialStep indexes highlightX, which has 8 entries, so it must stay in 0..7. For values
        // 2..6 the digit shown comes from this table; for example, tutorialStep 3 shows "7".
        final int[] shownDigits = { 0, 0, 0, 7, 8, 1, 9};
        if(tutorialStep == 0)
        {
            final Image highlight = frameCounter % 3 != 0 ? effectImages[9] : effectImages[8];
            graphics.drawImage(highlight, buttonX[0], buttonY[0], 0);
        }
        else
        {
            graphics.drawImage(effectImages[8], buttonX[0], buttonY[0], 0);
        }        
        if(tutorialStep == 1 || tutorialStep ==  7)
            graphics.drawImage(effectImages[frameCounter % 3 != 0 ? 7 : 6], 82, 154, 0);
        else
            graphics.drawImage(effectImages[6], 82, 154, 0);
        
        graphics.drawImage(effectImages[8], buttonX[1], buttonY[1], 0);
        graphics.drawImage(effectImages[8], buttonX[2], buttonY[2], 0);
        graphics.drawImage(effectImages[8], buttonX[3], buttonY[3], 0);                  
        boolean showDigit = (tutorialStep >= 2 && tutorialStep < shownDigits.length);
        if(showDigit)
        {
            final Image highlight = frameCounter % 3 != 0 ? effectImages[7] : effectImages[6];
            graphics.drawImage(highlight, buttonX[5], buttonY[5], 0);
        }
        else
        {
            graphics.drawImage(effectImages[6], buttonX[5], buttonY[5], 0);
        }
        showDigit = (tutorialStep >= 2 && tutorialStep < shownDigits.length);
        if(showDigit)
        {
            final Image highlight = frameCounter % 3 != 0 ? effectImages[7] : effectImages[6];
            graphics.drawImage(highlight, buttonX[5], buttonY[5], 0);
        }
        else
        {
            graphics.drawImage(effectImages[6], buttonX[5], buttonY[5], 0);
        }
        int blinkPhase = frameCounter % 3;
        boolean dropped = false;
        // The selected item drops 2 pixels on two of every three frames.
        if(blinkPhase != 0 && tutorialStep == 0)
            dropped = true;
        graphics.drawImage(effectImages[4], textX[0], textY[0] + (dropped ? 2 : 0), 0);
        drawRotated180(graphics, effectImages[4], textX[1], textY[1], 0);
        graphics.drawImage(effectImages[3], textX[2], textY[2], 0);
        drawMirrored(graphics, effectImages[3], textX[3], textY[3], 0);
        dropped = false;
        dropped = (blinkPhase != 0 && (tutorialStep == 1 || tutorialStep == shownDigits.length));
        graphics.drawImage(effectImages[5], textX[4], textY[4] + (dropped ? 2 : 0), 0);
        if(showDigit)
        {
            final String digitText = "" + shownDigits[tutorialStep];
            final Image sheet = getImage(7);
            final int y = textY[5];
            final int digitY = blinkPhase == 0 ? y + 4 : y + 6;
            drawDigits(graphics, digitText, sheet, textX[5], digitY);
        }
        final int[] highlightX = { buttonX[0] + 3, 90, buttonX[5] + 8, buttonX[5] + 8, buttonX[5] + 8, buttonX[5] + 8, buttonX[5] + 8, 90};
        final int[] highlightY = { buttonY[0] - 23, 133, buttonY[5] - 21, buttonY[5] - 21, buttonY[5] - 21, buttonY[5] - 21, buttonY[5] - 21, 133};
        if(blinkPhase == 0)
            graphics.drawImage(effectImages[1], highlightX[tutorialStep], highlightY[tutorialStep], 0);
        else
            graphics.drawImage(effectImages[2], highlightX[tutorialStep], highlightY[tutorialStep], 0);
    }
	
	private void drawHelpText(Graphics graphics)
	{
		if (helpText != null)
		{
			// The text wraps at the 320-pixel width, with '^' marking forced breaks. The last
			// line sits one lineHeight above the bottom edge, and each earlier line is drawn
			// higher.
			LineList textLines = wrapText(helpText, font, 320, '^');
			// 65280 is 0x00FF00, which is green.
			graphics.setColor(65280);
			graphics.setFont(font);
			
			for (int i=0; i<textLines.size(); ++i)
			drawAlignedText(graphics, textLines.get(i).toString(), 160, 240 - (textLines.size() - i) * lineHeight, 3);
		}
	}
	
	
	private static boolean isSame(int code, int expected)
	{
		if (code == expected) return true;
		return false;
	}
	
	private boolean isConfirmCode(int code)
	{
		if (isSame(code, 5) || isSame(code, 103) || isSame(code, 6))
			return true;
		return false;
	}
	
	private boolean isRightSoftCode(int code)
	{
		return isSame(code, 7);
	}
	
	private boolean isLeftSoftCode(int code)
	{
		return isSame(code, 6);
	}
	
	private boolean isLeftCode(int code)
	{
		if (isSame(code, 3) || isSame(code, 102))
			return true;
		return false;
	}
	
	private boolean isRightCode(int code)
	{
		if (isSame(code, 4) || isSame(code, 104))
			return true;
		return false;
	}
	
	private int getImageWidth(int index)
	{
		return ((Image)loadResource(index)).getWidth();
	}
	
	private int getImageHeight(int index)
	{
		return ((Image)loadResource(index)).getHeight();
	}
	
	private Image getImage(int index)
	{
		return (Image)loadResource(index);
	}

   private Object loadResource(int resourceIndex)
   {
      String fileName = imageNames[resourceIndex];

      // Each resource is built once and served from the cache until one of the clear methods drops
      // it.
      if (resources[resourceIndex] == null)
      {
         if (fileName.toLowerCase().endsWith("png"))
            resources[resourceIndex] = createImageFromPack(fileName);
         else if (fileName.toLowerCase().endsWith("ani"))
            resources[resourceIndex] = loadSpriteData(fileName);
         else if (fileName.toLowerCase().endsWith("pnc"))
         {
            // a .pnc entry holds pairs of old and new colours in hex, followed by the PNG to recolour
            String[] pncLines = readLines(fileName, 2);

            String imagePath = pncLines[pncLines.length - 1];

            // The last line is the image path, so every line before it is a colour.
            int[] colorMapping = new int[pncLines.length - 1];

            for (int i = 0; i < colorMapping.length; i++)
            {
               colorMapping[i] = Integer.parseInt(pncLines[i].trim(), 16);
            }

            Object[] images = resources;
            byte[] pngData = readResourceBytes(imagePath);

            if (pngData != null && colorMapping != null)
            {
               // Offset 8 skips the 8-byte PNG signature, so the scan starts at the first chunk.
               int chunkOffset = 8;

               // find the PLTE chunk
               while (pngData[chunkOffset + 4] != 80 || pngData[chunkOffset + 5] != 76 || pngData[chunkOffset + 6] != 84 || pngData[chunkOffset + 7] != 69)
               {
                  int chunkLength = readInt32(pngData, chunkOffset);
                  // Each PNG chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC,
                  // so the next chunk starts 4 + length + 8 bytes on; an IHDR of length 13 at
                  // offset 8 puts the next chunk at 33.
                  chunkOffset += 4 + chunkLength + 8;
               }

               // The PLTE length field counts data bytes at 3 per entry, so 768 bytes give 256
               // colours.
               int paletteLength = readInt32(pngData, chunkOffset);

               int colorCount = paletteLength / 3;
               int entryIndex = 0;

               // replace every palette entry that matches an old colour with its new colour
               for (int i = chunkOffset + 8; entryIndex < colorCount; i += 3)
               {
                  // Even entries of colorMapping are old colours and odd entries their
                  // replacements; a trailing unpaired entry is ignored.
                  for (int pair = 0; pair < colorMapping.length >> 1; pair++)
                  {
                     // The byte casts sign-extend the colour parts so they compare equal with the
                     // signed bytes read from the file; 0xFF becomes -1 on both sides.
                     int oldR = (byte) (colorMapping[(pair << 1)] >> 16);
                     int oldG = (byte) (colorMapping[(pair << 1)] >> 8);
                     int oldB = (byte) colorMapping[(pair << 1)];

                     int red = pngData[i];
                     int green = pngData[(i + 1)];
                     int blue = pngData[(i + 2)];

                     if ((oldR != red) || (oldG != green) || (oldB != blue))
                     {
                        continue;
                     }

                     pngData[i] = (byte) (colorMapping[((pair << 1) + 1)] >> 16);
                     pngData[(i + 1)] = (byte) (colorMapping[((pair << 1) + 1)] >> 8);
                     pngData[(i + 2)] = (byte) colorMapping[((pair << 1) + 1)];

                     // The first matching pair wins, so a replaced colour is never matched again
                     // against later pairs.
                     break;
                  }

                  entryIndex++;
               }

               // recompute the CRC of the PLTE chunk (type and data)
               int crcStart = chunkOffset + 8 - 4;

               // The bytes to hash are the palette data plus the 4 type bytes; 256 colours give
               // 772.
               int crcLength = colorCount * 3 + 4;
               int crc = -1;

               // This is the standard reflected CRC-32 table PNG uses, rebuilt on every recolour.
               int[] crcTable = new int[256];

               for (int i = 0; i < crcTable.length; i++)
               {
                  int entry = i;

                  for (int bit = 0; bit < 8; bit++)
                  {
                     if ((entry & 0x1) == 1)
                        entry = 0xEDB88320 ^ entry >>> 1;
                     else {
                        entry >>>= 1;
                     }
                  }
                  crcTable[i] = entry;
               }

               for (int i = crcStart; i < crcLength + crcStart; i++)
               {
                  int dataByte = pngData[i];

                  crc = crcTable[((crc ^ dataByte) & 0xFF)] ^ crc >>> 8;
               }

               // CRC-32 starts from all ones and is inverted at the end.
               crc = crc ^ 0xFFFFFFFF;

               int crcOffset = chunkOffset + 8 + paletteLength;

               // The CRC sits right after the data and PNG stores it big-endian, high byte first.
               pngData[crcOffset] = (byte) (crc >>> 24);
               pngData[(crcOffset + 1)] = (byte) (crc >> 16);
               pngData[(crcOffset + 2)] = (byte) (crc >> 8);
               pngData[(crcOffset + 3)] = (byte) crc;
            }

            // images is the same array as resources, so this fills the cache slot.
            images[resourceIndex] = Image.createImage(pngData, 0, pngData.length);
         }
         else if (fileName.toLowerCase().endsWith("txt"))
         {
            resources[resourceIndex] = readLines(fileName, 2);
         }
         else
         {
            fileName.toLowerCase().endsWith("pak");
         }
      }

      return resources[resourceIndex];
   }

   private void loadResourceNamed(String fileName) {
      for (int i = 0; i < imageNames.length; i++) {
         if (imageNames[i].compareTo(fileName) == 0) {
            this.loadResource(i);
            return;
         }
      }
   }

   private void preloadResources(int[] indexArray) {
      for (int index : indexArray) {
         this.loadResource(index);
      }
   }

   private void preloadResource(int index) {
      this.loadResource(index);
   }

   private static void clearResourceCache() {
      for (int i = 0; i < resources.length; i++) {
         resources[i] = null;
      }
      // Dropping the references first lets the collector reclaim the images.
      System.gc();
   }

   private static void clearResource(int index) {
      resources[index] = null;
      System.gc();
   }

   private static void clearResourceNamed(String fileName) {
      for (int i = 0; i < imageNames.length; i++) {
         // The stored name is lowercased before the compare, so fileName only matches when given
         // in lower case; loadResourceNamed compares case-sensitively.
         if (imageNames[i].toLowerCase().compareTo(fileName) == 0) {
            clearResource(i);
            return;
         }
      }
   }

   /**
    * Sorts keys ascending and makes the same swaps in values, so paired entries stay aligned; values
    * must be at least as long as keys.
    */
   private void sortPairs(int[] keys, int[] values) {
      this.quickSortPairs(keys, values, 0, keys.length - 1);
   }

   private void quickSortPairs(int[] keys, int[] values, int left, int right) {
      // Only the left partition recurses; the right one is handled by looping, which keeps the
      // stack depth down.
      while (true) {
         // The middle element is parked at right and used as the pivot.
         int mid = (left + right) / 2;
         swapInts(keys, mid, right);
         swapInts(values, mid, right);

         int pivot = keys[right];
         int i = left - 1;
         int j = right;

         while (true) {
            i++;
            if (keys[i] >= pivot) {
               while (j != 0) {
                  j--;
                  if (keys[j] <= pivot) {
                     break;
                  }
               }

               swapInts(keys, i, j);
               swapInts(values, i, j);

               if (i >= j) {
                  break;
               }
            }
         }

         // undo the swap made after the indices crossed
         swapInts(values, i, j);
         swapInts(keys, i, j);

         // After the indices cross, i is where the pivot belongs.
         mid = i;
         swapInts(keys, mid, right);
         swapInts(values, mid, right);

         // A partition of one element is already sorted and is skipped.
         if (mid - left > 1) {
            this.quickSortPairs(keys, values, left, mid - 1);
         }

         if (right - mid > 1) {
            left = mid + 1;
            continue;
         }

         return;
      }
   }

   private static void swapInts(int[] arr, int i, int j) {
      int temp = arr[i];
      arr[i] = arr[j];
      arr[j] = temp;
   }

   private int[] tileCenter(int tileX, int tileY) {
      int[] centre = new int[2];
      // Tiles are 16 pixels (shift by 4); half of collisionTileWidth and collisionTileHeight is added, so
      // with 16 both ways tile (2,3) centres at (40,56).
      centre[0] = (tileX << 4) + (this.collisionTileWidth >> 1);
      centre[1] = (tileY << 4) + (this.collisionTileHeight >> 1);
      return centre;
   }

   private int tileIndexAt(int px, int py) {
      if (px < 0 || py < 0 || px >= this.collisionMap[0].length * this.collisionTileWidth || py >= this.collisionMap.length * this.collisionTileHeight) {
         return -1;
      }

      int tx = px >> 4;
      int ty = py >> 4;
      // Row-major index; with 20 columns, pixel (40,56) falls in tile 3*20+2 = 62.
      return ty * this.collisionMap[0].length + tx;
   }

   private int actorTileIndex(Actor actor) {
      return this.tileIndexAt(actor.posX + actor.speedX, actor.posY + actor.speedY);
   }

   private int tileAt(int px, int py) {
      return this.tileValueAt(this.tileIndexAt(px, py));
   }

   /**
    * Any bad index, including -1 from tileIndexAt, throws and is returned as -1; stored values are
    * cut to a byte.
    */
   private byte tileValueAt(final int tileIndex) {
      try {
         final int tileCountX = this.collisionMap[0].length;
         final int row = tileIndex / tileCountX;
         final int col = tileIndex % tileCountX;
         return (byte) this.collisionMap[row][col];
      } catch (final Exception e) {
         return -1;
      }
   }

   /**
    * Returns -1 when nothing is hit, otherwise a flag in the upper half and the tile index in the
    * low 16 bits: 0x1/0x2 map edges, 0x10/0x20 a higher tile to the left/right, 0x4/0x8 screen
    * edges, 0x40/0x80 vertical moves off the map.
    */
   private int checkCollision(final Actor actor) {
      final int speedX = actor.speedX;
      final int speedY = actor.speedY;

      int targetX = actor.posX + speedX;
      int targetY = actor.posY + speedY;

      if (speedX != 0) {
         final int startVal = tileAt(actor.posX, actor.posY);
         final int sign = speedX > 0 ? 1 : 0;

         int adjTile;
         scan:
         {
            if (Math.abs(actor.posX - targetX) >= 16 || Math.abs(actor.posY - targetY) >= 16) {
               int firstTile = tileAt(actor.posX, actor.posY);

               int step = 1;
               if (actor.posX > targetX || actor.posY > targetY) {
                  step = -1;
               }

               // walk the covered area and stop at the first tile that differs from the starting one
               for (int y = actor.posY; step == 1 ? y <= targetY : y >= targetY; y += step) {
                  for (int x = actor.posX; step == 1 ? x <= targetX : x >= targetX; x += step) {
                     int tile = tileAt(x, y);
                     if (firstTile != tile) {
                        adjTile = tile;
                        break scan;
                     }
                  }
               }
               adjTile = firstTile;
            } else {
               adjTile = tileAt(targetX, targetY);
            }
         }

         final int tileIndex = actorTileIndex(actor);

         // Map edges are checked before tiles and screen edges, so they take precedence.
         if (targetX <= actor.width >> 1 && speedX < 0) {
            return 0x00010000 | (tileIndex & 0x0000FFFF);
         }

         if (targetX >= this.collisionMap[0].length * this.collisionTileWidth - (actor.width >> 1) && speedX > 0) {
            return 0x00020000 | (tileIndex & 0x0000FFFF);
         }

         // Only a higher tile value blocks; an off-map result of -1 never does.
         if (startVal < adjTile && adjTile >= 0) {
            return (sign != 0) ? (0x00200000 | (tileIndex & 0x0000FFFF)) : (0x00100000 | (tileIndex & 0x0000FFFF));
         }

         if (targetX - cameraX <= actor.width >> 1) {
            return 0x00040000 | (tileIndex & 0x0000FFFF);
         }

         // The right screen edge is 320 pixels past cameraX, less half the actor's width.
         if (targetX - cameraX >= 320 - (actor.width >> 1)) {
            return 0x00080000 | (tileIndex & 0x0000FFFF);
         }
      } else if (speedY != 0) {
         final int sign = speedY > 0 ? 1 : 0;
         final int adjTile = tileAt(targetX, targetY);
         final int tileIndex = actorTileIndex(actor);

         if (adjTile == -1) {
            // A downward move off the map also stops vertical movement.
            if (sign != 0) {
               actor.speedY = 0;
               return 0x00800000 | (tileIndex & 0x0000FFFF);
            }
            return 0x00400000 | (tileIndex & 0x0000FFFF);
         }
      }

      return -1;
   }

   /**
    * The first actor loses hp; the amount comes from the second actor's damage for its current
    * move.
    */
   private boolean applyAttack(Actor victim, Actor attacker) {
      int moveIndex;
      int flying;

      if (victim.hp > 0) {
         moveIndex = 0;
         int moveId = attacker.animState[1];

         // An unknown move id leaves moveIndex at 0, so the first move's damage is used.
         for (int j = 0; j < attacker.moveIds.length; j++) {
            if (moveId == attacker.moveIds[j]) {
               moveIndex = j;
               break;
            }
         }

         int baseDamage = attacker.moveDamage[moveIndex];
         flying = 0;

         if (victim.state == 3584 && isSpecialMoveFrame(attacker)) {
            // For example 100 damage against a flying target in state 3584 becomes 5.
            baseDamage /= 20;
            flying = 1;
         }

         if (attacker.rageTime > 0) {
            // Rage adds half again, so 40 becomes 60.
            baseDamage += baseDamage >> 1;
         }

         if (victim.kind == 0) {
            // With attackIndex 1 this takes 30 off the damage.
            baseDamage -= 15 * (3 - this.attackIndex);
            // A small hit, such as a blocked one, takes no hp rather than giving some.
            if (baseDamage < 0) {
               baseDamage = 0;
            }
         }

         victim.hp -= baseDamage;

         // Both gauges grow from the final damage: a quarter normally, a tenth when flying; 80
         // damage gives 20 and 10.
         int gaugeGain = (flying != 0) ? baseDamage / 10 : baseDamage >> 2;
         this.addGauge(attacker, gaugeGain);
         this.addGauge(victim, gaugeGain / 2);
      }

      // In game state 27 hp is pinned at 1, so no one is knocked out.
      if (gameState == 27) {
         victim.hp = 1;
      } else if (victim.hp <= 0) {
         this.koFlash = true;
         this.inputLocked = true;
         // State 0x302 is entered only once, and true is returned only on that transition.
         if (victim.state != 0x302) {
            this.changeActorState(victim, attacker, (short) 0x302);
            victim.hp = 0;
            return true;
         }
      }

      return false;
   }

   private void resolveCollision(Actor pusher, Actor pushed) {
      // Bit 2 of the direction pushes the second actor right and bit 1 left, 6 pixels, or 10 in
      // state 518.
      if ((pusher.getFacing() & 2) != 0) {
         pushed.speedX = 6;

         if (pusher.state == 518) {
            pushed.speedX = 10;
         }
      } else if ((pusher.getFacing() & 1) != 0) {
         pushed.speedX = -6;
         if (pusher.state == 518) {
            pushed.speedX = -10;
         }
      }

      // A result of -1 shifts to -1, so moves without a collision skip the switch.
      int collisionType = this.checkCollision(pushed) >> 16;
      if (collisionType >= 0) {
         switch (collisionType) {
            case 1:
               pusher.speedX = pusher.state == 518 ? 4 : 1;
               pushed.posX = pushed.width >> 1;
               break;
            case 2:
               pusher.speedX = pusher.state == 518 ? -4 : -1;
               pushed.posX = mapWidth - (pushed.width >> 1);
               break;
            case 4:
               pushed.setScreenX(pushed.width >> 1);
               pushed.speedX = 0;
               break;
            case 8:
               pushed.speedX = 0;
               pushed.setScreenX(320 - (pushed.width >> 1));
               break;
            case 65:
               pushed.posX = pushed.width >> 1;
               pushed.speedX = 0;
               pushed.speedY = 0;
               break;
            case 129:
               pushed.posX = pushed.width >> 1;
               pushed.speedX = 0;
               pushed.speedY = 0;
               break;
            default:
               break;
         }
      }

      // Sprites are refreshed only after the positions have been corrected.
      this.updateSprite(pushed);
      this.updateSprite(pusher);
   }

   private boolean handleInteraction(Actor attacker, Actor defender) {
      int jumping;
      // The states 768 to 771 set below all have high byte 3, so a defender already in one of them
      // is not hit again.
      if (this.isOverlapping(attacker, defender) && (byte) (defender.state >> 8) != 3 && defender.hp > 0) {
         switch (defender.kind) {
            case 0:
               // With selectedIndex set, only state 533 can hit an actor of type 0.
               if (this.selectedIndex != 0 && attacker.state != 533) {
                  return false;
               }
               defender.comboStep = 0;
               // A defender with jumpType set (in a jump) skips the move table and falls through to
               // state 770 below.
               jumping = defender.jumpType != 0 ? 1 : 0;
               if (jumping == 0) {
                  if (defender.state == 3584) {
                     if (Math.abs(attacker.speedX) > 0) {
                        attacker.speedX = attacker.speedX > 0 ? 2 : -2;
                     }

                     if (isSpecialMoveFrame(attacker)) {
                        this.applyAttack(defender, attacker);
                     }

                     this.updateLinkedSprite(defender, true, 2);
                     this.resolveCollision(attacker, defender);
                     return true;
                  }

                  switch (attacker.animState[1]) {
                     case 11:
                        this.changeActorState(defender, attacker, (short)770);
                        return true;
                     case 12:
                     case 14:
                        this.changeActorState(defender, attacker, (short)770);
                        return true;
                     case 15:
                        this.changeActorState(defender, attacker, (short)769);
                        return true;
                     case 16:
                        this.changeActorState(defender, attacker, (short)768);
                        return true;
                     case 18:
                        this.changeActorState(defender, attacker, (short)771);
                        return true;
                     case 19:
                        this.changeActorState(defender, attacker, (short)771);
                        return true;
                     case 20:
                        this.changeActorState(defender, attacker, (short)770);
                        return true;
                     case 30:
                        this.changeActorState(defender, attacker, (short)770);
                        return true;
                     default:
                        return true;
                  }
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               jumping = defender.jumpType != 0 ? 1 : 0;
               if (jumping == 0) {
                  if (defender.state == 3584) {
                     this.changeActorState(defender, null, (short)3584);
                     this.updateLinkedSprite(defender, true, 2);
                     if (Math.abs(attacker.speedX) > 0) {
                        attacker.speedX = attacker.speedX > 0 ? 2 : -2;
                     }

                     if (isSpecialMoveFrame(attacker)) {
                        this.applyAttack(defender, attacker);
                     }

                     this.resolveCollision(attacker, defender);
                     return true;
                  }

                  if (attacker.kind == 0) {
                     switch (attacker.animState[1]) {
                        case 11:
                           this.changeActorState(defender, attacker, (short)770);
                           return true;
                        case 12:
                        case 14:
                           this.changeActorState(defender, attacker, (short)770);
                           return true;
                        case 15:
                           if (defender.state == 531) {
                              this.changeActorState(attacker, defender, (short)770);
                           }

                           this.changeActorState(defender, attacker, (short)769);
                           return true;
                        case 16:
                           if (defender.state == 531) {
                              this.changeActorState(attacker, defender, (short)770);
                           }

                           this.changeActorState(defender, attacker, (short)768);
                           return true;
                        case 18:
                           this.changeActorState(defender, attacker, (short)771);
                           return true;
                        case 19:
                           this.changeActorState(defender, attacker, (short)771);
                           return true;
                        case 20:
                           this.changeActorState(defender, attacker, (short)770);
                           return true;
                        case 30:
                           this.changeActorState(defender, attacker, (short)770);
                           return true;
                        default:
                           return true;
                     }
                  }
                  return true;
               }
               break;
            default:
               return true;
         }

         this.changeActorState(defender, attacker, (short)770);
         return true;
      } else if (attacker.projectile != null && !attacker.projectile.hidden && this.isOverlapping(attacker.projectile, defender) && (byte) (defender.state >> 8) != 3) {
         // The projectile switches to frame 1 on contact, before the defender reacts.
         this.setAnimation(attacker.projectile, 1, attacker.projectile.getFacing(), true);
         switch (defender.kind) {
            case 0:
               this.changeActorState(defender, attacker, (short)770);
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               this.changeActorState(defender, attacker, (short)770);
               break;
            default:
               break;
         }

         return true;
      } else {
         return false;
      }
   }

   private void setActorState(Actor actor, short state) {
      this.changeActorState(actor, null, state);
   }

   private void changeActorState(Actor actor, Actor source, short newState) {
      // prevState and stateTime change, and applyState runs, only when the state really changes.
      if (actor.state != newState) {
         actor.prevState = actor.state;
         actor.state = newState;
         actor.stateTime = 0;
         switch (actor.kind) {
            case 0:
               applyState(actor, source, newState);
               return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               // Types 1 to 8 fall through to the checks below, which match none of them.
               applyState(actor, source, newState);
            default:
               break;
         }
      }

      // Types 9, 10 and 12 reset their frame even when the state is unchanged; type 9 does so only
      // for states 0 to 3.
      if (actor.kind == 9) {
         switch (newState) {
            case 0:
               setAnimation(actor, newState, actor.getFacing(), true);
               inputLocked = true;
               break;
            case 1:
               setAnimation(actor, newState, actor.getFacing(), true);
               inputLocked = true;
               break;
            case 2:
               setAnimation(actor, newState, actor.getFacing(), true);
               inputLocked = true;
               break;
            case 3:
               setAnimation(actor, newState, actor.getFacing(), true);
               inputLocked = true;
         }

         return;
      } else if (actor.kind == 10) {
         inBattle = false;
         setAnimation(actor, newState, actor.getFacing(), true);

         return;
      } else if (actor.kind == 12) {
         setAnimation(actor, newState, actor.getFacing(), true);
         return;
      }
   }

    /**
     * Runs one update step for an actor according to its kind. For the menu-like kinds 9 to 16,
     * animState[1] selects the entry and animDone marks a confirmed choice.
     */
    private void updateActor(Actor actor) {
        switch (actor.kind) {
        case 0:
            // In game state 29, the kind-0 actor (the player) takes the same path as kinds 1 to 8;
            // both paths call updateFighter.
            if (gameState != 29) {
                updateFighter(actor);
                break;
            }
            updateFighter(actor);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            updateFighter(actor);
            break;
        case 9:
            switch (actor.animState[1]) {
            case 0:
                if (actor.animDone) {
                    setAnimation(actor, 3, actor.getFacing(), true);
                }
                break;
            case 1:
                if (actor.animDone) {
                    setAnimation(actor, 3, actor.getFacing(), true);
                }
                break;
            case 2:
                if (actor.animDone) {
                    setAnimation(actor, 3, actor.getFacing(), true);
                }
                break;
            case 3:
                // hidden makes this fire only once. inBattle, the AI call and the cleared inputLocked
                // apply even when none of the conditions below lets the scene be entered.
                if (actor.animDone && !actor.hidden) {
                    inBattle = true;
                    actor.hidden = true;
                    inputLocked = false;
                    enableAi(-2);
                    if ((currentMotion != null) && (gameState != 29)) {
                        if (!paused2) {
                            if (!currentMotion.isFinished()) {
                                if (!(optionEnabled && (startMode == 0))) {
                                    enterScene(currentMotion.stateId, true);
                                }
                            }
                        }
                    }
                }
                break;
            }
            break;
        case 10:
            if (!actor.hidden) {
                switch (actor.animState[1]) {
                case 0:
                    if (actor.animDone) {
                        actor.hidden = true;
                        actor.animDone = false;
                    }
                    break;
                case 1:
                    if (actor.animDone) {
                        actor.hidden = true;
                        actor.animDone = false;
                    }
                    break;
                case 2:
                    if (actor.animDone) {
                        actor.hidden = true;
                        actor.animDone = false;
                    }
                    break;
                }
            }
            break;
        case 11:
        default:
            break;
        case 12:
            if (!actor.hidden) {
                switch (actor.animState[1]) {
                case 0:
                    if (actor.animDone) {
                        actor.animDone = false;
                        actor.hidden = true;
                    }
                    break;
                }
            }
            break;
        case 13:
            if (!actor.hidden) {
                switch (actor.animState[1]) {
                case 0:
                    if (actor.animDone) {
                        actor.animDone = false;
                        actor.hidden = true;
                    }
                    break;
                case 1:
                    if (actor.animDone) {
                        // step 100 takes priority over the game-state branches. Game states
                        // other than 24 and 25 do nothing here.
                        if (actor.step == 100) {
                            deleteRole(-2);
                            enterScene(34, false);
                        }
                        else {
                            if (gameState == 25) {
                                assignVariable("enemyID", String.valueOf(currentSection));
                                difficulty = 0;
                                enterScene(3, false);
                            }
                            else if (gameState == 24) {
                                // The enemy is the fighter after the hero. For example, heroIndex
                                // 0 gives currentSection 1 and the image name "u_h_" + characterIds[1]
                                // + ".png". characterIds must therefore hold at least heroIndex +
                                // 2 entries.
                                currentSection = (byte)(heroIndex + 1);
                                assignVariable("enemyID", String.valueOf(currentSection));
                                imageNames[5] = new StringBuffer()
                                        .append("u_h_")
                                        .append(characterIds[heroIndex + 1])
                                        .append(".png")
                                        .toString();
                                if ((startMode == 0) && optionEnabled) {
                                    difficulty = 3;
                                }
                                else {
                                    difficulty = 1;
                                }
                                enterScene(3, false);
                            }
                        }
                    }
                    break;
                }
            }
            break;
        case 14:
            switch (actor.animState[1]) {
            case 0:
                if (actor.animDone) {
                    actor.animDone = false;
                    actor.hidden = true;
                }
                break;
            case 1:
                if (actor.animDone) {
                    if (actor.step == 100) {
                        enterScene(2, false);
                    }
                    else {
                        // chosenMode saves the hero chosen here. Kind 15 later uses it to pick
                        // scene 25, 23 or 30.
                        chosenMode = heroIndex;
                        // Hero 0 goes to scene 36 only while not paused and cpuProgress is
                        // unfinished. cpuProgress is not read when paused2 is true.
                        if (heroIndex == 0) {
                            if (((!paused2) && cpuProgress.isFinished()) || (paused2)) {
                                enterScene(34, false);
                            }
                            else {
                                enterScene(36, false);
                            }
                        }
                        else {
                            enterScene(34, false);
                        }
                    }
                }
                break;
            }
            break;
        case 15:
            switch (actor.animState[1]) {
            case 0:
                if (actor.animDone) {
                    actor.animDone = false;
                    actor.hidden = true;
                }
                break;
            case 1:
                if (actor.animDone) {
                    if (actor.step == 100) {
                        enterScene(22, false);
                    }
                    else {
                        // A heroIndex above 2 keeps the previous attackIndex. A chosenMode above 2
                        // enters no scene, but keyCode is still cleared.
                        switch (heroIndex) {
                        case 0:
                            attackIndex = 0;
                            break;
                        case 1:
                            attackIndex = 1;
                            break;
                        case 2:
                            attackIndex = 2;
                            break;
                        }
                        switch (chosenMode) {
                        case 0:
                            enterScene(25, false);
                            break;
                        case 1:
                            enterScene(23, false);
                            break;
                        case 2:
                            enterScene(30, false);
                            break;
                        }
                        keyCode = 0;
                    }
                }
                break;
            }
            break;
        case 16:
            if (!actor.hidden) {
                switch (actor.animState[1]) {
                case 0:
                    if (actor.animDone) {
                        actor.animDone = false;
                        actor.hidden = true;
                    }
                    break;
                }
            }
            break;
        }
    }

    // Sets the actor's velocities and animation for the given state code.
    private void applyState(Actor actor, Actor attacker, short state) {
        // State codes fall in bands: below 256 for movement, 256–259 and 512–535 for attacks and
        // skills, and 768–773 for hit reactions. Only the hit reactions read attacker, so the other
        // codes accept null, as the changeActorState(actor, null, …) calls do.
        switch (state) {
        case 0:
            actor.speedX = 0;
            actor.gravity = 0;
            actor.speedY = 0;
            actor.driftY = 0;
            actor.jumpType = 0;
            setAnimation(actor, 0, actor.getFacing(), true);
            break;
        case 1:
            // getFacing() is a bit set: 1 is left, 2 is right, 4 is up and 8 is down. Left and right are
            // tested for exact equality, so a diagonal such as 2|4 fails both and moves only
            // vertically. If no bit matches, the previous velocities are kept.
            if (actor.getFacing() == 2) {
                actor.speedX = 4;
                actor.driftY = 0;
            }
            else if (actor.getFacing() == 1) {
                actor.speedX = -4;
                actor.driftY = 0;
            }
            else if ((actor.getFacing() & 4) != 0) {
                actor.speedX = 0;
                actor.driftY = -2;
            }
            else if ((actor.getFacing() & 8) != 0) {
                actor.speedX = 0;
                actor.driftY = 2;
            }
            setAnimation(actor, 2, actor.getFacing(), false);
            break;
        case 2:
            if (actor.getFacing() == 2) {
                actor.speedX = 8;
                actor.driftY = 0;
            }
            else if (actor.getFacing() == 1) {
                actor.speedX = -8;
                actor.driftY = 0;
            }
            setAnimation(actor, 3, actor.getFacing(), false);
            break;
        case 3:
            // This walks against the facing direction at speed 4, backing off instead of
            // advancing.
            if (actor.getFacing() == 2) {
                actor.speedX = -4;
                actor.driftY = 0;
            }
            else if (actor.getFacing() == 1) {
                actor.speedX = 4;
                actor.driftY = 0;
            }
            setAnimation(actor, 2, actor.getFacing(), false);
            break;
        case 4:
        case 5:
            // Head towards the target position
            if (actor.targetX > actor.posX) {
                actor.setFacing(2);
                actor.speedX = 4;
            }
            else {
                actor.setFacing(1);
                actor.speedX = -4;
            }
            if (actor.targetY > actor.groundY) {
                actor.setFacing(actor.getFacing() | 8);
                actor.driftY = 2;
            }
            else {
                actor.setFacing(actor.getFacing() | 4);
                actor.driftY = -2;
            }
            if (actor.state == 5) {
                // State 5 doubles speedX from ±4 to ±8 and uses the run frame 3 instead of walk
                // frame 2.
                actor.speedX <<= 1;
                setAnimation(actor, 3, actor.getFacing(), true);
            }
            else {
                setAnimation(actor, 2, actor.getFacing(), true);
            }
            break;
        case 7:
            break;
        case 8:
            actor.speedY = -12;
            actor.gravity = 4;
            // Bit 2 means facing right, so the hop goes the opposite way: facing right gives speedX
            // -15.
            actor.speedX = (actor.getFacing() & 2) != 0? -15: 15;
            setAnimation(actor, 4, actor.getFacing(), false);
            break;
        case 9:
            setAnimation(actor, 21, actor.getFacing(), true);
            break;
        case 16:
            setAnimation(actor, 5, actor.getFacing(), false);
            break;

        case 256:
            setAnimation(actor, 6, actor.getFacing(), true);
            break;
        case 257:
            // jumpType is set by useSkill (4, 1 or 2) before state 256. It picks the x offset of the
            // effect: 0, -8 or +8, always 25 above. Any other jumpType draws no effect.
            if (actor.jumpType == 4) {
                launchJump(actor, 0, 0, -25, 3);
            }
            else if (actor.jumpType == 1) {
                launchJump(actor, -8, 0, -25, 3);
            }
            else if (actor.jumpType == 2) {
                launchJump(actor, 8, 0, -25, 3);
            }
            setAnimation(actor, 7, actor.getFacing(), true);
            break;
        case 258:
            actor.gravity = 3;
            setAnimation(actor, 8, actor.getFacing(), true);
            break;
        case 259:
            actor.speedX = 0;
            actor.gravity = 0;
            actor.speedY = 0;
            actor.driftY = 0;
            setAnimation(actor, 10, actor.getFacing(), true);
            break;
        case 512:
            setAnimation(actor, 15, actor.getFacing(), true);
            break;
        case 514:
            if (actor.getFacing() == 2) {
                actor.driftY = 0;
                actor.speedX = 0;
            }
            else if (actor.getFacing() == 1) {
                actor.driftY = 0;
                actor.speedX = 0;
            }
            setAnimation(actor, 19, actor.getFacing(), true);
            break;
        case 513:
            if (isSkillActive(actor, 2)) {
                if (actor.getFacing() == 2) {
                    actor.speedX = 5;
                    actor.speedY = -10;
                }
                else if (actor.getFacing() == 1) {
                    actor.speedX = -5;
                    actor.speedY = -10;
                }
                actor.gravity = 2;
            }
            else if (isSkillActive(actor, 4)) {
                setShake(2, 1, true);
            }
            else if (isSkillActive(actor, 8)) {
                actor.speedX = actor.getFacing() == 2? 10: -10;
            }
            setAnimation(actor, 18, actor.getFacing(), true);
            break;
        case 515:
            if (isSkillActive(actor, 1)) {
                actor.speedX = actor.getFacing() == 2? 15: -15;
            }
            else if (isSkillActive(actor, 2)) {
                actor.speedX = actor.getFacing() == 2? 15: -15;
            }
            else if (isSkillActive(actor, 7)) {
                setShake(1, 1, true);
            }
            else if (isSkillActive(actor, 5)) {
                actor.speedX = actor.getFacing() == 2? 5: -5;
            }
            setAnimation(actor, 20, actor.getFacing(), true);
            break;
        case 516:
            setAnimation(actor, 17, actor.getFacing(), true);
            break;
        case 517:
            setAnimation(actor, 16, actor.getFacing(), true);
            break;
        case 518:
            setAnimation(actor, 30, actor.getFacing(), true);
            break;
        case 519:
            setAnimation(actor, 32, actor.getFacing(), true);
            break;
        case 520:
            setAnimation(actor, 13, actor.getFacing(), true);
            break;
        case 521:
            if (isSkillActive(actor, 6)) {
                actor.speedX = actor.getFacing() == 2? 10: -10;
                setShake(2, 1, true);
                setAnimation(actor, 14, actor.getFacing(), true);
            }
            else if (isSkillActive(actor, 2)) {
                actor.speedX = 0;
                actor.speedY = 0;
                setAnimation(actor, 14, actor.getFacing(), true);
                setShake(2, 3, true);
            }
            else if (isSkillActive(actor, 1)) {
                actor.speedX = 0;
                actor.speedY = 0;
                setAnimation(actor, 14, actor.getFacing(), true);
                setShake(2, 2, true);
            }
            else if (isSkillActive(actor, 5)) {
                actor.speedX = actor.getFacing() == 2? 10: -10;
                actor.speedY = 0;
                setAnimation(actor, 14, actor.getFacing(), true);
            }
            break;
        case 528:
            if ((isSkillActive(actor, 6)) || (isSkillActive(actor, 8))) {
                if (isSkillActive(actor, 8)) {
                    actor.speedX = 0;
                }
                setShake(2, 2, true);
                setAnimation(actor, 12, actor.getFacing(), true);
            }
            break;
        case 529:
            // This clears the hit count of player, not of the actor passed in. useSkill reads
            // actor.comboStep to choose between the fist states 512 and 517.
            player.comboStep = 0;
            actor.speedY = -12;
            actor.gravity = 4;
            actor.speedX = (actor.getFacing() & 2) != 0? 10: -10;
            break;
        case 530:
            player.comboStep = 0;
            setAnimation(actor, 11, actor.getFacing(), true);
            break;
        case 535:
            if (isSkillActive(actor, 5)) {
                actor.speedX = actor.getFacing() == 2? 5: -5;
                actor.speedY = 0;
                setAnimation(actor, 12, actor.getFacing(), true);
            }
            break;
        case 768:
        case 769:
            // The hit actor turns to face attacker. If attacker faces right (bit 2), the actor is set
            // to face left. The hit counts in the opponent's combo and restarts its comboTimer.
            // Frame 22 and the hit are applied only when applyAttack() returns false.
            if ((attacker.getFacing() & 2) != 0) {
                actor.setFacing(1);
            }
            else {
                actor.setFacing(2);
            }
            actor.opponent.combo++;
            actor.opponent.comboTimer = 0;
            if (!applyAttack(actor, attacker)) {
                resolveCollision(attacker, actor);
                updateLinkedSprite(actor, true, 1);
                setAnimation(actor, 22, actor.getFacing(), true);
            }
            break;
        case 770:
        case 771:
            // The facing is copied from attacker and then flipped, so the actor faces attacker and is
            // pushed the way attacker faces. If attacker faces right, the actor faces left with speedX +8.
            // speedY -13 launches it upward.
            actor.setFacing(attacker.getFacing());
            actor.driftY = 0;
            actor.gravity = 3;
            actor.speedY = -13;
            if ((actor.getFacing() & 2) != 0) {
                actor.setFacing(1);
                actor.speedX = 8;
            }
            else if ((actor.getFacing() & 1) != 0) {
                actor.setFacing(2);
                actor.speedX = -8;
            }
            actor.opponent.combo++;
            actor.opponent.comboTimer = 0;
            if (!applyAttack(actor, attacker)) {
                setAnimation(actor, 24, actor.getFacing(), true);
                updateLinkedSprite(actor, true, 1);
            }
            break;
        case 772:
            actor.gravity = 3;
            actor.speedY = -6;
            // The sign of speedX is kept and its size is set to 4. A speedX of 0 counts as negative and
            // becomes -4.
            if (actor.speedX > 0) {
                actor.speedX = 4;
            }
            else {
                actor.speedX = -4;
            }
            setAnimation(actor, 25, actor.getFacing(), true);
            break;
        case 773:
            actor.setFacing(attacker.getFacing());
            actor.driftY = 0;
            actor.gravity = 4;
            // Unlike 770/771, frame 24 and the hit are applied without checking applyAttack().
            actor.groundY = tileCenter(actor.posX, 15)[1];
            actor.speedY = -15;
            if ((actor.getFacing() & 2) != 0) {
                actor.setFacing(1);
                actor.speedX = 8;
            }
            else if ((actor.getFacing() & 1) != 0) {
                actor.setFacing(2);
                actor.speedX = -8;
            }
            setAnimation(actor, 24, actor.getFacing(), true);
            updateLinkedSprite(actor, true, 1);
            break;
        case 1024:
            setAnimation(actor, 28, actor.getFacing(), true);
            break;
        case 2048:
            setAnimation(actor, 27, actor.getFacing(), true);
            break;
        case 2049:
            break;
        case 2816:
            selectedIndex = 50;
            actor.homeX = actor.homeY;
            actor.startCamY = cameraY;
            // The nested changeActorState applies 258 (gravity 3, frame 8) first. speedX is zeroed afterwards
            // so that the stop holds.
            changeActorState(actor, null, (short)258);
            actor.speedX = 0;
            break;
        case 3584:
            setAnimation(actor, 28, actor.getFacing(), true);
            break;
        case 3840:
            setAnimation(actor, 29, actor.getFacing(), true);
            break;
        case 1792:
            actor.speedX = 0;
            actor.gravity = 0;
            actor.speedY = 0;
            actor.driftY = 0;
            break;
        }
    }

    /**
     * Fills the gauge and turns every full 100 energy into one charge, with at most three charges.
     * Energy is added only while fewer than three charges are held. Example: 1 charge and 90
     * energy plus a gain of 25 gives 115, which becomes 2 charges and 15 energy. Only one
     * roll-over happens per call, so a gain of 250 from 0 leaves 1 charge and 150 energy. Reaching
     * three charges clears energy to 0.
     */
    private static void addGauge(Actor character, int gain) {
        if (character.charges < 3) {
            character.energy += gain;
        }
        if (character.energy >= 100) {
            character.energy -= 100;
            character.charges++;
            if (character.charges >= 3) {
                character.charges = 3;
                character.energy = 0;
            }
        }
    }

    // Turns a control command into the matching actor state.
    private void useSkill(Actor actor, int skill) {
        lastSkill = skill;
        if (((actor.state == 0) || (actor.state == 1)) && (!actor.aiDisabled)) {
            if ((skill == 0) && (actor.state != 2)) {
                // Skills 0 and 1 move in a fixed screen direction whatever the facing. Skill 0
                // always goes left: it dashes (state 2, speedX -8) when facing left and hops back
                // (state 8, speedX -15) when facing right. Skill 1 is the mirror of this.
                if (actor.getFacing() == 1) {
                    changeActorState(actor, null, (short)2);
                }
                else if (actor.getFacing() == 2) {
                    changeActorState(actor, null, (short)8);
                }
                return;
            }
            if ((skill == 1) && (actor.state != 2)) {
                if (actor.getFacing() == 1) {
                    changeActorState(actor, null, (short)8);
                }
                else if (actor.getFacing() == 2) {
                    changeActorState(actor, null, (short)2);
                }
                return;
            }
            if (skill == 2) {
                // Skills 2 and 3 are the walking counterparts. Skill 2 always moves left at speed
                // 4, using forward walk (1) or backward walk (3). Skill 3 always moves right.
                if (actor.getFacing() == 1) {
                    changeActorState(actor, null, (short)1);
                }
                else if (actor.getFacing() == 2) {
                    changeActorState(actor, null, (short)3);
                }
                return;
            }
            if (skill == 3) {
                if (actor.getFacing() == 1) {
                    changeActorState(actor, null, (short)3);
                }
                else if (actor.getFacing() == 2) {
                    changeActorState(actor, null, (short)1);
                }
                return;
            }
            if (skill == 4) {
                // The special needs both an expired rageTime and a charge. It spends one charge
                // and restarts rageTime at 100.
                if ((actor.rageTime <= 0) && (actor.charges > 0)) {
                    actor.charges--;
                    actor.rageTime = 100;
                    changeActorState(actor, null, (short)9);
                    setShake(1, 1, true);
                }
                return;
            }
            if (skill == 5) {
                // Skills 5 to 7 each spend one charge and set their own cpuSpecialArmed entry, 0 to
                // 2. With no charges, nothing happens.
                if (actor.charges > 0) {
                    actor.charges--;
                    changeActorState(actor, null, (short)513);
                    cpuSpecialArmed[0] = true;
                    resetLinkedSprite(actor, 0);
                    return;
                }
            }
            else if (skill == 6) {
                if (actor.charges > 0) {
                    actor.charges--;
                    changeActorState(actor, null, (short)516);
                    resetLinkedSprite(actor, 0);
                    cpuSpecialArmed[1] = true;
                    return;
                }
            }
            else if (skill == 7) {
                if (actor.charges > 0) {
                    actor.charges--;
                    changeActorState(actor, null, (short)520);
                    resetLinkedSprite(actor, 0);
                    cpuSpecialArmed[2] = true;
                }
            }
            else {
                if ((skill == 8) && ((byte)(actor.state >> 8) != 1)) {
                    actor.jumpType = 4;
                    changeActorState(actor, null, (short)256);
                }
                else if ((skill == 9) && ((byte)(actor.state >> 8) != 1)) {
                    actor.jumpType = 1;
                    changeActorState(actor, null, (short)256);
                }
                else if ((skill == 10) && ((byte)(actor.state >> 8) != 1)) {
                    actor.jumpType = 2;
                    changeActorState(actor, null, (short)256);
                }
                else if ((skill == 11) && ((byte)(actor.state >> 8) != 2)) {
                    // The first three hits chain into the fist state 512, and from the third hit
                    // on, 517 is used. The hit count is cleared by states 529 and 530.
                    if (actor.comboStep < 3) {
                        changeActorState(actor, null, (short)512);
                        System.out.println("-----------SPT_ATT_FIST0---------111---------");
                    }
                    else {
                        changeActorState(actor, null, (short)517);
                        setAnimation(actor, 16, actor.getFacing(), true);
                    }
                }
            }
        }
    }

	private boolean tryRunForward(Actor actor, Actor target) {

      // The side only selects between skills 0 and 1. Nothing is used unless the gap is over 160,
      // easy mode is on and canAct passes.
      if (horizontalDistance(actor, target) > 160) {
         if (rollLowChance() && canAct(this.attackIndex)) {
            useSkill(actor, actor.getFacing() == 1 ? 0 : 1);
            return true;
         }
      }

      return false;
   }

   private boolean tryJump(Actor actor) {
      if (canAct(this.attackIndex)) {
         useSkill(actor, actor.getFacing() == 1 ? 9 : 10);
         return true;
      }

      return false;
   }

   /**
    * Every actor without aiDisabled gets updateActor while gameState is below 35. The AI steps before it run
    * only for fighters other than the player (both in the demo, gameState 29), when posY > 0, gameState
    * is not 27 and koFlash is off.
    */
   private void updateUnit(Actor actor) {
      if (!actor.aiDisabled) {
         if (this.gameState < 35) {
            if (isFighterKind(actor.kind)) {
               if (this.gameState != 31) {
                  // Push rule: when the opponent is in state 1 or 2 and overlaps within its own
                  // width, this actor is carried along by the opponent's speed. This does not
                  // happen if the actor's screen position (posX - cameraX) is past the 320 px
                  // right edge or within half its width of the left edge.
                  if (actor.animState[1] == 0 && (actor.opponent.state == 1 || actor.opponent.state == 2)) {
                     if (Math.abs(actor.opponent.posX - actor.posX) < actor.opponent.width) {
                        if (actor.posX - this.cameraX + actor.width / 2 > 320 || actor.posX - this.cameraX <= actor.width / 2) {
                           actor.opponent.pushing = false;
                        } else {
                           actor.opponent.pushing = true;
                           actor.posX += actor.opponent.speedX;
                        }
                     } else {
                        actor.opponent.pushing = false;
                     }
                  } else {
                     actor.opponent.pushing = false;
                  }

                  if (actor.opponent.pushing) {
                     // Side 2 moves toward +x and side 1 toward -x. State 1 uses speed 2 and state
                     // 2 uses speed 4, with the sign taken from the side.
                     if (actor.opponent.getFacing() == 2) {
                        if (actor.opponent.state == 1) {
                           actor.opponent.speedX = 2;
                        } else if (actor.opponent.state == 2) {
                           actor.opponent.speedX = 4;
                        }
                     } else if (actor.opponent.getFacing() == 1) {
                        if (actor.opponent.state == 1) {
                           actor.opponent.speedX = -2;
                        } else if (actor.opponent.state == 2) {
                           actor.opponent.speedX = -4;
                        }
                     }
                  }
               }

            // Only fighters have an opponent: the round, end and menu roles skip to updateActor.
            Actor target = actor.opponent;
            // 转向对手
            if (actor.getFacing() == 1 && target.getFacing() == 2) {
               if ((byte)(actor.state >> 8) == 0 || actor.canCounter && (byte)(actor.state >> 8) != 2) {
                  if (actor.posX < target.posX) {
                     actor.setFacing(2);
                     // State 2 becomes 3 whenever the facing flips, so the actor does not keep
                     // moving with the old facing.
                     if (actor.state == 2) {
                        this.changeActorState(actor, null, (short)3);
                     }
                  }
               }
            } else if (actor.getFacing() == 2 && target.getFacing() == 1) {
               if ((byte)(actor.state >> 8) == 0 || actor.canCounter && (byte)(actor.state >> 8) != 2) {
                  if (actor.posX > target.posX) {
                     actor.setFacing(1);
                     if (actor.state == 2) {
                        this.changeActorState(actor, null, (short)3);
                     }
                  }
               }
            } else if (actor.getFacing() == 2 && target.getFacing() == 2) {
               if (actor.posX < target.posX) {
                  if ((byte)(target.state >> 8) == 0) {
                     target.setFacing(1);
                  }

                  if (target.state == 2) {
                     this.changeActorState(target, null, (short)3);
                  }
               } else {
                  if (actor.canCounter && (byte)(actor.state >> 8) != 2) {
                     actor.setFacing(1);
                  }

                  if (actor.state == 2) {
                     this.changeActorState(actor, null, (short)3);
                  }
               }
            } else if (actor.getFacing() == 1 && target.getFacing() == 1) {
               if (actor.posX > target.posX) {
                  if ((byte)(target.state >> 8) == 0) {
                     target.setFacing(2);
                  }

                  if (target.state == 2) {
                     this.changeActorState(target, null, (short)3);
                  }
               } else {
                  if (actor.canCounter && (byte)(actor.state >> 8) != 2) {
                     actor.setFacing(2);
                  }

                  if (actor.state == 2) {
                     this.changeActorState(actor, null, (short)3);
                  }
               }
            }

            if (!this.koFlash && actor.posY > 0 && this.gameState != 27 && (actor.kind != 0 || this.gameState == 29)) {
               if (!this.tryCounterAttack(actor, target)) {
                  if (isSpecialMoveFrame(target) && this.isIdleState(actor)) {
                     if (rollLowChance()) {
                        this.useSkill(actor, actor.getFacing() == 2 ? 9 : 10);
                     } else if (rollHighChance()) {
                        // 3584 = 0x0E00, which is category 14, sub-state 0.
                        this.changeActorState(actor, null, (short)3584);
                     }
                  }
               }

               if (actor.rageTime != 0 && horizontalDistance(actor, target) < 70 && canAct(this.attackIndex)) {
                  useSkill(actor, 11);
               }

               // 257 = 0x0101, which is category 1, sub-state 1.
               if (target.state == 257) {
                  if (actor.charges > 0) {
                     if (canAct(this.attackIndex)) {
                        if (horizontalDistance(actor, target) < 70) {
                           useSkill(actor, 7);
                        } else if (horizontalDistance(actor, target) < 90) {
                           useSkill(actor, 5);
                        } else if (horizontalDistance(actor, target) < 120) {
                           useSkill(actor, 6);
                        }
                     }
                  } else if (canAct(this.attackIndex)) {
                     if (target.jumpType == 4) {
                        if (horizontalDistance(actor, target) < 70) {
                           useSkill(actor, 8);
                        }
                     } else if (target.jumpType == 1) {
                        useSkill(actor, 9);
                     } else if (target.jumpType == 2) {
                        useSkill(actor, 10);
                     }
                  }
               }

               int distance;
               if (canAct(this.attackIndex) && canAct(this.attackIndex)) {
                  distance = horizontalDistance(actor, target);
                  if (distance > 30 && distance < 120 && !isAttackState(target)) {
                     useSkill(actor, actor.getFacing() == 2 ? 10 : 9);
                  }
               }

               if (canAct(this.attackIndex) && canAct(this.attackIndex)) {
                  distance = horizontalDistance(actor, target);
                  if (distance < 70 && actor.rageTime == 0 && !isAttackState(target) && (byte)(target.state >> 8) != 3) {
                     this.heavyAttack(actor, 1);
                  }
               }

               tryCounterAttack(actor, target);

               ++actor.stateTime;
               
               // Taken when the actor is at least 10 below the target in posY. On first entry it
               // restarts the aiPlan 1 plan at aiStep 0.
               if (Math.abs(actor.posY - target.posY) >= 10 && actor.posY <= target.posY) {
                  if (actor.posY < target.posY) {
                     if (actor.aiPlan != 1) {
                        actor.aiStep = 0;
                     }

                     actor.aiPlan = 1;
                  }
               } else {
                  // A running ground plan with a nonzero aiStep is left alone. Otherwise a new
                  // plan starts at 9, 6 or 7, chosen by frameCounter % 3.
                  if (actor.aiPlan == 0 && actor.aiStep != 0) {
                     ;
                  } else if (this.frameCounter % 3 == 0) {
                     // 根据帧计数选择下一个行为
                     setAiStep(actor, 9);
                  } else if (this.frameCounter % 3 == 1) {
                     setAiStep(actor, 6);
                  } else if (this.frameCounter % 3 == 2) {
                     setAiStep(actor, 7);
                  }

                  actor.aiPlan = 0;
               }
            }

            if (actor.posY > 0 && this.gameState != 27 && (actor.kind != 0 || this.gameState == 29)) {
               switch(actor.state) {
               case 0:
                  if (!this.koFlash) {
                     if (rollLowChance() && rollLowChance()) {
                        this.useSkill(actor, 4);
                     }

                     // The aiPlan 1 plan cycles through aiSteps 0 → 1 → 3 → 2 → 0. Each step
                     // advances once its level (the success count) passes 1, and steps 1 and 2 can
                     // also advance through tryDefend.
                     if (actor.aiPlan == 1) {
                        switch(actor.aiStep) {
                        case 0: {
                           int dist = horizontalDistance(actor, target);
                           boolean used = false;
                           if (dist < 160) {
                              this.useSkill(actor, actor.getFacing() == 1 ? 1 : 0);
                              used = true;
                           }

                           if (used) {
                              ++actor.level;
                           }

                           if (actor.level > 1) {
                              setAiStep(actor, 1);
                           }
                           break;
                        }
                        case 1:
                           if (tryWalkForward(actor, target)) {
                              ++actor.level;
                           }

                           if (actor.level > 1 || this.tryDefend(actor, target)) {
                              setAiStep(actor, 3);
                           }
                           break;
                        case 2:
                           if (tryRunForward(actor, target)) {
                              ++actor.level;
                           }

                           if (actor.level > 1 || this.tryDefend(actor, target)) {
                              setAiStep(actor, 0);
                           }
                           break;
                        case 3:
                           ++actor.level;
                           if (actor.level > 1) {
                              setAiStep(actor, 2);
                           }
                        }
                     } else if (actor.aiPlan == 0) {
                        boolean defending;
                        switch(actor.aiStep) {
                        case 5:
                           if (tryJump(actor)) {
                              this.playerLaunched = false;
                              ++actor.level;
                           }

                           if (actor.level > randomRange(0, 0, 1)) {
                              setAiStep(actor, 10);
                           }
                           break;
                        case 6:
                           if (tryWalkForward(actor, target)) {
                              ++actor.level;
                              "spt.lv = ".concat(String.valueOf(actor.level));
                           }

                           defending = tryDefend(actor, target);
                           if (actor.level > 0 || !defending) {
                              setAiStep(actor, 8);
                           }
                           break;
                        case 7:
                           if (tryRunForward(actor, target)) {
                              ++actor.level;
                              "spt.lv = ".concat(String.valueOf(actor.level));
                           }

                           if (actor.level > 1 || !tryDefend(actor, target)) {
                              setAiStep(actor, 5);
                           }
                           break;
                        case 8:
                           ++actor.level;
                           "spt.lv = ".concat(String.valueOf(actor.level));
                           // aiStep 8 counts every frame, so it lasts a randomRange(0, 8, 30)
                           // number of frames unless tryDefend fails first.
                           if (actor.level > randomRange(0, 8, 30) || !tryDefend(actor, target)) {
                              setAiStep(actor, 7);
                           }
                           break;
                        case 9:
                           if (tryJump(actor)) {
                              ++actor.level;
                           }

                           if (actor.level > 1) {
                              setAiStep(actor, 6);
                           }
                           break;
                        case 10:
                           horizontalDistance(actor, target);
                           this.useSkill(actor, actor.getFacing() == 1 ? 10 : 9);
                           ++actor.level;
                           if (actor.level > 1 || !tryDefend(actor, target)) {
                              setAiStep(actor, 9);
                           }
                           break;
                        }
                     }
                  }
               }
            }
            }
  
            this.updateActor(actor);
         }
      }
   }

   /**
    * level (used by the AI as its success count) is reset here so each aiStep counts its own
    * successes from zero.
    */
   private static void setAiStep(Actor actor, int step) {
      actor.level = 0;
      actor.aiStep = step;
   }

   /**
    * Level 0 follows easy mode and level 2 follows normal mode. Level 1 ignores difficulty and
    * passes on a randomRange roll of 4 or less. Any other level never passes.
    */
   private boolean canAct(byte level) {
      if (level == 0) {
         return rollLowChance() ? true : false;
      } else if (level == 1) {
         return randomRange(0, 1, 11) <= 4 ? true : false;
      } else {
         return level == 2 ? (rollHighChance() ? true : false) : false;
      }
   }

   /**
    * Only acts outside category 2. The new state 517 = 0x0205 is itself category 2, so repeated
    * calls do nothing until the actor leaves it.
    */
   private void heavyAttack(Actor actor, int mode) {
      if ((byte)(actor.state >> 8) != 2) {
         if (actor.speedX != 0) {
            actor.speedX = 0;
         }

         this.changeActorState(actor, (Actor)null, (short)517);
         setAnimation(actor, 16, actor.getFacing(), true);
      }

   }

   /**
    * The file is read as 16-bit big-endian chars (DataInputStream.readChar) after the first two
    * bytes are skipped.
    */
   private String[] readLines(String path, int limit) {
      StringBuffer buffer = new StringBuffer();
      LineList lines = new LineList();
      DataInputStream stream = openResource(path);

      try {
         stream.skip(2L);

         char c;
         while((c = stream.readChar()) != -1) {
            if (c == '\n') {
               // The char just before each '\n' is dropped, so lines are expected to end in
               // "\r\n". For example, "ab\r\n" yields "ab".
               buffer.deleteCharAt(buffer.length() - 1);
               lines.add(buffer.toString());
               buffer.delete(0, buffer.length());
            } else {
               buffer.append(c);
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         closeQuietly(stream);
      }

      // Text after the last '\n' becomes a final line as is, with nothing dropped from its end.
      if (buffer.length() > 0) {
         lines.add(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Transform 2 is Sprite.TRANS_MIRROR, so the whole image is drawn flipped left-to-right.
    */
   private static void drawMirrored(Graphics g, Image img, int x, int y, int anchor) {
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, anchor);
   }

   /**
    * Transform 3 is Sprite.TRANS_ROT180, which flips the image both horizontally and vertically.
    */
   private static void drawRotated180(Graphics g, Image img, int x, int y, int anchor) {
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 3, x, y, anchor);
   }

    // Advances the tutorial by one step when the expected key is pressed
    private void handleTutorialKey(int key)
    {
        // The held-confirm flag is cleared on every key, whether or not the key advances a step.
        confirmHeld = false;
        // tutorialStep is the tutorial step, 0 to 7. Every step except 0 and 7 waits until both
        // fighters are back in state 0, so a key pressed mid-animation is ignored.
        switch(tutorialStep)
        {
        case 0: // '\0'
            if(key == 1 || key == 116)
            {
            	tutorialStep = 1;
                player.jumpType = 4;
                changeActorState(player, null, (short)256);
            }
            break;

        case 1: // '\001'
            if((key == 103 || key == 5) && player.state == 0 && player.opponent.state == 0)
            {
            	tutorialStep = 2;
                changeActorState(player, null, (short)512);
            }
            break;

        case 2: // '\002'
            if(key == 109 && player.state == 0 && player.opponent.state == 0)
            {
            	tutorialStep = 3;
                player.rageTime = 100;
                changeActorState(player, null, (short)9);
                setShake(1, 1, true);
            }
            break;

        case 3: // '\003'
            if(key == 118 && player.state == 0 && player.opponent.state == 0)
            {
            	tutorialStep = 4;
                changeActorState(player, null, (short)513);
                heavyAttack(player, 0);
                // Setting this flag lets the 513 move chain into 528 when its animation ends, for
                // character types 6 and 8.
                playerSpecialArmed[0] = true;
            }
            break;

        case 4: // '\004'
            if(key == 98 && player.state == 0 && player.opponent.state == 0)
            {
            	tutorialStep = 5;
                // The flag is set before 516 starts, because 516 leads to 514, which reads this
                // flag to decide whether to launch the projectile.
                playerSpecialArmed[1] = true;
                changeActorState(player, null, (short)516);
                heavyAttack(player, 0);
            }
            break;

        case 5: // '\005'
            if(key == 114 && player.state == 0 && player.opponent.state == 0)
            {
                // The opponent acts first, then the player starts a jump with jumpType 1.
                useSkill(player.opponent, 9);
            	tutorialStep = 6;
                player.jumpType = 1;
                changeActorState(player, null, (short)256);
            }
            break;

        case 6: // '\006'
            if(key == 110 && player.state == 0 && player.opponent.state == 0)
            {
            	tutorialStep = 7;
                // Must be set before 520 runs, because 520 leads to 515, and 515 only chains into
                // 521 while this flag is set.
                playerSpecialArmed[2] = true;
                changeActorState(player, null, (short)520);
                heavyAttack(player, 0);
            }
            break;

        case 7: // '\007'
            if(key == 103 || key == 5)
            {
                enterScene(22, false);
                helpText = null;
            	// Back to the first step, so the tutorial can run again.
            	tutorialStep = 0;
            }
            break;
        }
    }

    private void updateFighter(Actor actor)
    {
        // Pushing only applies to player-type kinds, and never while gameState is 31.
        if(isFighterKind(actor.kind) && gameState != 31)
        {
            if(actor.animState[1] == 0 && ((actor.opponent.state == 1) | (actor.opponent.state == 2)))
            {
                if(Math.abs(actor.opponent.posX - actor.posX) < actor.opponent.width)
                {
                    // The actor must stay on screen to be pushed. With width 40 and cameraX 0,
                    // posX must be in 21..300.
                    if((actor.posX - cameraX) + ((actor.width) / 2) <= 320 && (actor.posX - cameraX) > ((actor.width) / 2))
                    {
                        actor.opponent.pushing = true;
                        // The pushed actor moves by the opponent's own speed, so the two stay in
                        // contact.
                        actor.posX += actor.opponent.speedX;
                    } else
                    {
                        actor.opponent.pushing = false;
                    }
                } else
                {
                    actor.opponent.pushing = false;
                }
            } else
            {
                actor.opponent.pushing = false;
            }
            if(actor.opponent.pushing)
            {
                if(actor.opponent.getFacing() == 2)
                {
                    if(actor.opponent.state == 1)
                    {
                        actor.opponent.speedX = 2;
                    } else
                    if(actor.opponent.state == 2)
                    {
                        actor.opponent.speedX = 4;
                    }
                } else
                if(actor.opponent.getFacing() == 1)
                {
                    if(actor.opponent.state == 1)
                    {
                        actor.opponent.speedX = -2;
                    } else
                    if(actor.opponent.state == 2)
                    {
                        actor.opponent.speedX = -4;
                    }
                }
            }
        }
        // The high byte of the state selects its group
        switch((byte)(actor.state >> 8))
        {
        default:
            return;

        case 0: // '\0'
        	// Group 0 falls through to the ground snap and the low-state switch below.
        	break;

        case 1: // '\001'
            switch(actor.state)
            {
            default:
                break;

            case 256:
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)257);
                    return;
                }
                break;

            case 257:
            case 258:
                // An air attack needs the actor to be airborne (speedY not 0). It is refused right
                // after states 2816, 529 or 530, and while gameState is 27.
                if((((keyCode == 103 || keyCode == 5) && actor.kind == 0) || (actor.kind != 0 && lastSkill == 11)) && (actor.speedY != 0) && (actor.prevState != 2816) && (actor.prevState != 529) && (actor.prevState != 530) && (actor.state != 530) && gameState != 27)
                {
                    changeActorState(actor, null, (short)530);
                }
                // Frames step 7 to 8 to 9 only once the actor has stopped rising.
                if(actor.speedY >= 0)
                {
                    if(actor.animDone)
                    {
                        if(actor.animState[1] == 7)
                        {
                            setAnimation(actor, 8, actor.getFacing(), false);
                        } else
                        if(actor.animState[1] == 8)
                        {
                            setAnimation(actor, 9, actor.getFacing(), false);
                        }
                    }
                }
                clampToScreen(actor);
                // Landing needs downward speed and a position at or below groundY.
                if(actor.speedY > 0 && actor.posY >= actor.groundY)
                {
                    changeActorState(actor, null, (short)259);
                }
                updateSprite(actor);
                return;

            case 259:
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)0);
                }
                break;
            }
            return;

        case 2: // '\002'
            if(actor.state == 516)
            {
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)514);
                    return;
                }
            } else
            if(actor.state == 520)
            {
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)515);
                    return;
                }
            } else
            if(actor.state == 530 || actor.state == 529 || actor.state == 514 || actor.state == 513 || actor.state == 515 || actor.state == 521 || actor.state == 535 || actor.state == 528 || actor.state == 517 || actor.state == 518)
            {
                if(actor.animDone)
                {
                    if(actor.state == 530 && (actor.speedY != 0))
                    {
                        changeActorState(actor, null, (short)258);
                    } else if(actor.state == 529 && (actor.speedY >= 0))
                    {
                        changeActorState(actor, null, (short)258);
                        setAnimation(actor, 9, actor.getFacing(), true);
                    } else if(actor.state == 513 && (actor.speedY >= -4))
                    {
                        // The 528 follow-up works from either side: the player's character type
                        // with playerSpecialArmed[0], or the section type with cpuSpecialArmed[0] when the
                        // opponent is player-controlled.
                        if(((characterType == 6 || characterType == 8) && playerSpecialArmed[0] && actor.kind == 0) || ((currentSection == 6 || currentSection == 8) && cpuSpecialArmed[0] && actor.opponent.kind == 0))
                        {
                            changeActorState(actor, null, (short)528);
                        } else
                        {
                            changeActorState(actor, null, (short)0);
                        }
                    } else if(actor.state == 514 || actor.state == 518)
                    {
                        int idx = 0;
                        int types[] = {
                            6, 2, 1, 4, 3, 5, 8
                        };
                        // The loop leaves idx below types.length only if some listed type is
                        // unlocked on either side.
                        for(; idx < types.length; idx++)
                        {
                            if(((characterType == types[idx] && playerSpecialArmed[1] && actor.kind == 0) || (currentSection == types[idx] && cpuSpecialArmed[1] && actor.opponent.kind == 0)) )
                            {
                                break;
                            }
                        }

                        if(idx < types.length)
                        {
                            // The unlock is used up here, so each flag launches one projectile.
                            if(playerSpecialArmed[1])
                            {
                                playerSpecialArmed[1] = false;
                            }
                            if(cpuSpecialArmed[1])
                            {
                                cpuSpecialArmed[1] = false;
                            }
                            actor.projectile.hidden = false;
                            if(isSkillActive(actor, 1))
                            {
                                actor.projectile.posY = actor.posY;
                            } else
                            if(isSkillActive(actor, 4))
                            {
                                actor.projectile.posY = actor.posY - 40;
                            } else
                            if(isSkillActive(actor, 3))
                            {
                                actor.projectile.posY = actor.posY - 40;
                            } else
                            if(isSkillActive(actor, 5))
                            {
                                actor.projectile.posY = actor.posY - 40;
                            } else if (isSkillActive(actor, 8)) {
                                actor.projectile.posY = actor.posY - 50;
                            } else
                            {
                                // Default launch height. For example, posY 200 and height 80 give
                                // 200 - 40 - 20 = 140.
                                actor.projectile.posY = (actor.posY - actor.height / 2) - 20;
                            }
                            actor.projectile.groundY = actor.groundY;
                            // The projectile spawns one body width ahead in the facing direction
                            // and flies at 15 per frame.
                            actor.projectile.posX = actor.posX + (actor.getFacing() == 2 ? actor.width : -actor.width);
                            actor.projectile.speedX = actor.getFacing() == 1 ? -15 : 15;
                            setAnimation(actor.projectile, 0, actor.getFacing(), true);
                            changeActorState(actor, null, (short)519);
                        } else
                        {
                            changeActorState(actor, null, (short)0);
                        }
                    } else if(actor.state == 517)
                    {
                        changeActorState(actor, null, (short)518);
                    } else if(actor.state == 515)
                    {
                        int idx = 0;
                        int types[] = {
                            6, 2, 1, 5
                        };
                        for(; idx < types.length; idx++)
                        {
                            // cpuSpecialArmed[2] and playerSpecialArmed[2] are not cleared here, so this
                            // chain stays open while they are set.
                            if(((characterType == types[idx] && playerSpecialArmed[2] && actor.kind == 0) || (currentSection == types[idx] && cpuSpecialArmed[2] && actor.opponent.kind == 0)) )
                            {
                                break;
                            }
                        }

                        if(idx < types.length)
                        {
                            changeActorState(actor, null, (short)521);
                        } else
                        {
                            changeActorState(actor, null, (short)0);
                        }
                    } else if(actor.state == 521)
                    {
                        int idx = 0;
                        // Only type 5 continues from 521 into 535.
                        int types[] = {
                            5
                        };
                        for(; idx < types.length; idx++)
                        {
                            if(((characterType == types[idx] && playerSpecialArmed[2] && actor.kind == 0) || (currentSection == types[idx] && cpuSpecialArmed[2] && actor.opponent.kind == 0)) )
                            {
                                break;
                            }
                        }

                        if(idx < types.length)
                        {
                            changeActorState(actor, null, (short)535);
                        } else
                        {
                            changeActorState(actor, null, (short)0);
                        }
                    } else
                    {
                        changeActorState(actor, null, (short)0);
                    }
                }
                clampToScreen(actor);
                if(actor.speedY > 0 && actor.posY >= actor.groundY)
                {
                    // State 513 is left out here, so its own 528 or 0 transition above decides
                    // what happens after landing.
                    if(actor.state != 513)
                    {
                        actor.driftY = 0;
                        actor.speedX = 0;
                        changeActorState(actor, null, (short)0);
                    }
                }
                updateSprite(actor);
            } else
            {
                if(actor.animDone)
                {
                    // This always steps the player's counter, whichever actor finished. It cycles
                    // 0, 1, 2, 3, 0.
                    player.comboStep++;
                    if(player.comboStep > 3)
                    {
                        player.comboStep = 0;
                    }
                    changeActorState(actor, null, (short)0);
                }
            }

            // Both branches return, so group 2 states skip the ground snap and keep their airborne
            // Y.
            if(((actor.kind == 0 ? 1 : 0) != 0))
            {
                handleInteraction(player, player.opponent);
                return;
            } else
            {
                handleInteraction(actor, player);
                return;
            }

        case 3: // '\003'
        	
            switch(actor.state)
            {
            default:
            	break;

            case 768:
            case 769:
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)0);
                    return;
                }
                break;

            case 770:
            case 771:
            case 772:
                clampToScreen(actor);
                if(actor.speedY > 0 && actor.posY >= actor.groundY)
                {
                    if(actor.animState[1] == 24)
                    {
                        changeActorState(actor, null, (short)772);
                    } else
                    if(actor.animState[1] == 25)
                    {
                        // With koFlash set, the actor stops sliding and its bodyLink is hidden.
                        // Without it, a landing on any frame other than 24 or 25 goes to 1792.
                        if(koFlash)
                        {
                            actor.speedX = 0;
                            actor.bodyLink.hidden = true;
                        }
                        setAnimation(actor, 26, actor.getFacing(), true);
                    } else if(!koFlash)
                    {
                        changeActorState(actor, null, (short)1792);
                    }
                }
                if(actor.kind == 0)
                {
                    // This is set on every frame the player-controlled actor spends in 770..772,
                    // not only on landing. It makes tryDefend refuse from then on.
                    playerLaunched = true;
                }
                updateSprite(actor);
                break;
            }
            return;

        case 7: // '\007'
            // Zero or negative hp overrides every other group 7 state.
            if(actor.hp <= 0)
            {
                changeActorState(actor, null, (short)3840);
                return;
            }
            switch(actor.state)
            {
            case 1792: 
                // A 1792 entered from 773 waits here instead of advancing to 2048.
                if(actor.prevState != 773)
                {
                    if(actor.animDone)
                    {
                        changeActorState(actor, null, (short)2048);
                    }
                }
                break;

            case 1793: 
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)2049);
                }
                break;
            }
            return;

        case 8: // '\b'
            if(actor.animDone)
            {
                changeActorState(actor, null, (short)0);
            }
            return;

        case 14: // '\016'
            switch(actor.state)
            {
            case 3584: 
                if(actor.animDone)
                {
                    // The guard state is renewed for as long as the opponent stays in an attack
                    // state.
                    if(isAttackState(actor.opponent))
                    {
                        changeActorState(actor, null, (short)3584);
                    } else
                    {
                        changeActorState(actor, null, (short)0);
                    }
                }
                break;

            default:
                break;
            }
            break;
        }
        // Every state that reaches this point is snapped to the ground.
        actor.posY = actor.groundY;
        switch(actor.state)
        {
        case 0: // '\0'
            return;

        case 9: // '\t'
            if(actor.animDone)
            {
                changeActorState(actor, null, (short)0);
                return;
            }
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        case 16: // '\020'
            // The edge code is in the upper 16 bits. A negative value means no edge was hit.
            int edge = checkCollision(actor) >> 16;
            if(edge >= 0)
            {
                switch(edge)
                {
                default:
                    break;

                case 65: // 'A'
                case 129: // '\201'
                    // Left clamp puts the centre half a width in. For example, width 40 gives posX
                    // 20.
                    actor.posX = actor.width >> 1;
                    actor.speedX = 0;
                    actor.driftY = 0;
                    break;

                case 66: // 'B'
                case 130: // '\202'
                    actor.speedX = 0;
                    actor.driftY = 0;
                    // Right clamp. For example, mapWidth 640 and width 40 give 638 - 20 = 618.
                    actor.posX = (mapWidth - 2) - (actor.width >> 1);
                    break;

                case 1: // '\001'
                    actor.posX = actor.width >> 1;
                    actor.speedX = 0;
                    break;

                case 2: // '\002'
                    actor.speedX = 0;
                    actor.posX = (mapWidth - 2) - (actor.width >> 1);
                    break;

                case 8: // '\b'
                    actor.speedX = 0;
                    // 320 is the screen width used throughout as the right screen limit.
                    actor.setScreenX(320 - (actor.width >> 1));
                    break;

                case 4: // '\004'
                    actor.setScreenX(actor.width >> 1);
                    actor.speedX = 0;
                    break;
                }
            }
            if(actor.state == 3)
            {
                // An idle player facing an attacking opponent turns this actor's state-3 move into
                // the 3584 guard.
                if(isAttackState(player.opponent))
                {
                    if (isIdleState(player))
                        changeActorState(actor, null, (short)3584);
                }
            } else
            if(actor.state == 8 && actor.animDone)
            {
                changeActorState(actor, null, (short)0);
            }
            updateSprite(actor);
            break;
        }
    }

    /**
     * Returns false on every path. Callers rely only on its side effects on position and speed.
     */
    private boolean clampToScreen(Actor actor)
    {
        if(actor.speedX != 0)
        {
            // While flying on frames 18..20, horizontal motion stops when both fighters are
            // crowded against the same screen edge.
            if(isSpecialMoveFrame(actor))
            {
                if(((actor.opponent.posX - cameraX) > (320 - actor.width) && (actor.posX - cameraX) > ((320 - (actor.width << 1)) - (actor.width >> 1))) || ((actor.opponent.posX - cameraX) < actor.width && (actor.posX - cameraX) < (actor.width << 1)))
                {
                    actor.speedX = 0;
                    return false;
                }
            }
        }
        int edge = checkCollision(actor) >> 16;
        if(edge >= 0)
        {
        	switch(edge)
        	{
        	case 65: // 'A'
        	case 129: // '\201'
        		actor.posX = actor.width >> 1;
        		actor.speedX = 0;
        		actor.driftY = 0;
        		break;

        	case 66: // 'B'
        	case 130: // '\202'
        		actor.speedX = 0;
        		actor.driftY = 0;
        		// Unlike updateFighter, this right-edge clamp subtracts a full width rather than
        		// half.
        		actor.posX = (mapWidth - 2) - (actor.width);
        		break;

        	case 1: // '\001'
        		// A jump with jumpType 2 is allowed past the left edge.
        		if((byte)(actor.state >> 8) != 1 || actor.jumpType != 2)
        		{
        			actor.posX = actor.width >> 1;
        			actor.speedX = 0;
        		}
        		break;

        	case 2: // '\002'
        		actor.speedX = 0;
        		if(actor.kind != 0)
        		{
        			actor.posX = mapWidth - (actor.width / 2);
        		} else
        		{
        			actor.posX = mapWidth - (actor.width / 2);
        		}
        		break;

        	case 8: // '\b'
        		// A jump with jumpType 1 is not pulled back at the screen's right edge. The other
        		// cases place the actor a quarter width inside it.
        		if((byte)(actor.state >> 8) != 1 || actor.jumpType != 1)
        		{
        			actor.speedX = 0;
        			actor.setScreenX(320 - (actor.width >> 2));
        		}
        		break;

        	case 4: // '\004'
        		actor.setScreenX(actor.width >> 1);
        		actor.speedX = 0;
        		break;
        	}
        }
        return false;
    }

    private boolean isIdleState(Actor actor)
    {
        if((byte)(actor.state >> 8) == 0)
        {
            return true;
        }
        return false;
    }

    private static boolean isSkillActive(Actor actor, int type)
    {
        // The player side matches on characterType. The other side matches on currentSection and
        // needs kind to equal the type.
        if((characterType == type && actor.kind == 0) || (currentSection == type && actor.kind == type))
        {
            return true;
        }
        return false;
    }

    private boolean isAttackState(Actor actor)
    {
        if((byte)(actor.state >> 8) == 2)
        {
            return true;
        }
        return false;
    }

    private static boolean isSpecialMoveFrame(Actor actor)
    {
        switch(actor.animState[1])
        {
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
            return true;
        }
        return false;
    }

    private static int horizontalDistance(Actor actor, Actor other)
    {
        return Math.abs(actor.posX - other.posX);
    }

    private static boolean rollLowChance()
    {
        if(randomRange(0, 1, 11) <= 2)
        {
            return true;
        }
        return false;
    }

    private static boolean rollHighChance()
    {
        if(randomRange(0, 1, 11) <= 8)
        {
            return true;
        }
        return false;
    }

    private boolean tryCounterAttack(Actor actor, Actor other)
    {
        if(isAttackState(other))
        {
            // 70 is the close range shared with tryDefend.
            if(horizontalDistance(actor, other) < 70)
            {
                if(isIdleState(actor))
                {
                    if(canAct(attackIndex))
                    {
                        if(canAct(attackIndex))
                        {
                            // The counter is the 3584 guard state, which holds while the other
                            // actor keeps attacking.
                            changeActorState(actor, null, (short)3584);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean tryDefend(Actor actor, Actor other)
    {
        if(playerLaunched)
        {
            return false;
        }
        // Does not act while the other actor is attacking or in a group 3 state.
        if(horizontalDistance(actor, other) < 70 && actor.rageTime == 0 && canAct(attackIndex) && !isAttackState(other) && (byte)(other.state >> 8) != 3)
        {
            if(canAct(attackIndex))
            {
                useSkill(actor, 1);
            }
            // Returns true once the outer checks pass, even if the second canAct check skips the
            // action.
            return true;
        }
        return false;
    }

    private boolean tryWalkForward(Actor actor, Actor other)
    {
        if(horizontalDistance(actor, other) > 160 && canAct(attackIndex))
        {
            // Skill 2 is used when facing 1, otherwise skill 3. A dash needs more than 160 of
            // horizontal distance.
            useSkill(actor, actor.getFacing() == 1 ? 2 : 3);
            return true;
        } else
        {
            return false;
        }
    }
}
