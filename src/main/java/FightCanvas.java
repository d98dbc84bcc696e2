import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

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
    private int frameCounter2 = 0;
    private int frameCount;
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
    private int frameDelay = 30;
    private String lastCommand = "null";
    private boolean backgrounded;
    private boolean introDone;
    private int roundTimer;
    private static byte difficultyBonus = 40;
    private int frameTick;
    private String[] creditLines;
    private String[] creditLinesAlt;
    private String saveFileName;
    private Actor cursorRole;
    private Actor enemy;
    private Image battleBackground;
    private byte mode = (byte) 0;
    private static byte difficulty;
    private String characterKey;
    private String altCharacterKey;
    private byte characterIndex;
    private static byte cpuLevel;
    /**
     * Frame delay in milliseconds. setScene changes it to 40 or 50.
     */
    private static long lastTime = 50L;
    private static Font font = Font.getFont(0, 0, 8);
    private static int lineHeight;
    private int heroIndex;
    private int cursorX;
    private int cursorY2;
    private int lastAction;
    private int keyCode;
    private boolean keyHeld;
    private int heldKey;
    private int battleRound;
    private int menuCount;
    private int menuIndex;
    private int timeLeft;
    private static int gameState;
    private static int previousState;
    private static int pendingState;
    /**
     * -1 means no confirmation is pending.
     */
    private static int confirmState = -1;
    private byte sceneFlags;
    public String pendingScene = null;
    private Actor player;
    private int selectedIndex;
    private boolean dirty;
    private LineList choiceList;
    public int fadeAmount;
    public boolean autoPlay;
    public boolean actionPressed;
    public int lastTrack = -1;
    private Controller controller;
    private byte inputMode;
    private int pendingReset;
    private static int marginX;
    private static int marginY;
    public static int cameraX;
    public static int cameraY;
    private static int scrollX;
    private static int scrollY;
    private short[][] collisionMap;
    private int collisionTileWidth;
    private int collisionTileHeight;
    private static int centerX;
    private int posX;
    private int posY;
    private int posZ;
    private Actor target;
    private boolean aiEnabled;
    private int cameraOffsetX = 160;
    private static int viewHeight;
    private byte attackType;
    private byte crouchState;
    private boolean fixedBounds;
    private int pageIndex;
    private int columns = 2;
    private String currentText2;
    private LineList textList;
    private boolean confirmed;
    private int fontColor = 0xFFFFFF;
    private int screenWidth = 320;
    private LineList actorList = new LineList();
    private int roleCount = 0;
    private static byte[] packData;
    private static byte characterType;
    private static byte currentSection;
    private static String packPath = "/pack/resource0.pak";
    private byte hitStun;
    private byte lastDirection = -1;
    private byte jumpState = 0;
    private short bgOffset = 0;
    private byte flashType = 0;
    private byte animFrame2;
    private boolean needsReset;
    private int effectTimer;
    private Image[] effectImages;
    private boolean allowInput;
    private boolean gameOver;
    private boolean faceUp;
    private boolean faceDown;
    private boolean isSkipping;
    private boolean hasTeach;
    private byte branchStep;
    private boolean teachActive;
    private byte[] keyBuffer = new byte[]{0, 7, 8, 9};
    private byte stage;
    private int animFrame;
    private short bobOffset;
    private byte bobDirection;
    private short bobOffset2;
    private byte bounceDirection;
    private LineList hitEffects = new LineList();
    public static int gameMode;
    private static int resetCounter;
    private static LineList scriptLines;
    private static Hashtable globals;
    private static LineList eventQueue;
    private int eventIndex;
    private boolean eventsPaused;
    private boolean eventsDone;
    private int challengeIndex;
    private LineList commandList = new LineList();
    private int commandIndex;
    private static Random random;
    private static String[] bgmFiles;
    private int introPhase = 0;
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
    private boolean clearScreen;
    private byte roundNumber;
    private boolean[] imageLoaded = new boolean[3];
    private boolean[] enabledFlags = new boolean[3];
    private int hitCounter;
    private boolean confirmHeld;
    private boolean bonusOn;
    private boolean downHeld;
    private int creditTimer;
    private byte attackIndex = 0;
    private boolean battleOver;
    private boolean pauseRequested;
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
        centerX = 160;
        // Screen height minus a margin on each side. With marginY 16, this gives 240 - 32 = 208.
        viewHeight = 240 - (marginY << 1);
        scriptLines = new LineList();
        globals = new Hashtable();
        eventQueue = new LineList();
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
     * Builds the canvas in order: cover images, settings, difficulty bonus, tip menus, network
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
        this.frameCount = settings.getLevel();
        this.configText = settings.getConfigText();
        this.noticeText = settings.getNoticeText();
        this.tipMode = settings.getTipMode();
        this.tipScale = settings.getTipScale();
        this.tipValue = settings.getTipValue();
        settings.getValue(0).compareTo("1");
        // Maps the stored level onto the static bonus, replacing its initial 40. Level 1 gives 35,
        // level 2 gives 70, and any other level gives 0. Because the field is static, the value is
        // shared by every instance.
        if (this.frameCount != 0) {
            if (this.frameCount == 1) {
                difficultyBonus = 35;
            } else if (this.frameCount == 2) {
                difficultyBonus = 70;
            } else {
                difficultyBonus = 0;
            }
        } else {
            difficultyBonus = 0;
        }
        this.initSettings();
        // When the option is disabled, the start mode is 2. Otherwise it keeps its default of 0.
        if (!this.optionEnabled) {
            this.startMode = 2;
        }
        if (settings.getTipMode() == 0) {
            // Integer division, then a narrowing cast to byte. For example, tipValue 10 with
            // tipScale 3 gives 3. A tipScale of 0 throws ArithmeticException here, and a quotient
            // above 127 wraps negative.
            this.currentMotion = new Menu("fighter_start", (byte) (this.tipValue / this.tipScale), (byte) 35, Settings.splitText(Settings.readText("yichaTip.txt"), 310, font, 'n'));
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
        this.resetState(0);
        this.lines = this.readLines("lang.txt", 2);
        // Script variables are stored as decimal strings. For example, DEAD is stored as "3840".
        this.setVariable("\u81ea\u52a8\u89e6\u53d1", String.valueOf(0));
        this.setVariable("\u65f6\u95f4\u89e6\u53d1", String.valueOf(3));
        this.setVariable("\u7cbe\u7075\u89e6\u53d1", String.valueOf(4));
        this.setVariable("DEAD", String.valueOf(3840));
        this.setVariable("WIN", String.valueOf(16));
        this.setVariable("JPOVER", String.valueOf(259));
        this.setVariable("initPx", String.valueOf(7));
        this.setVariable("initEx", String.valueOf(17));
        this.setVariable("fontRound", String.valueOf(9));
        this.setVariable("fontEnd", String.valueOf(10));
        // The player and enemy names are taken from whatever character keys exist at this point.
        this.setVariable("playerName", this.characterKey);
        this.setVariable("enemyName", this.altCharacterKey);
        this.setVariable("enemyID", String.valueOf(currentSection));
        this.setVariable("round", String.valueOf(this.roundNumber));
        this.setVariable("\u7b2c\u4e00\u56de\u5408", String.valueOf(0));
        this.resetState(0);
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
                this.playMusic(this.getAnimState());
                String[] resources = new String[]{"teach_bg.png", "c_arr.png", "key_bg.png", "teach_bbutdown.png", "key_title.png", "key_font0.png", "key_font1.png", "key_font2.png", "key_font3.png", "key_point.png"};
                this.preloadResource(7);
                this.effectImages = new Image[resources.length];
                // The effect images keep the same order as the names array. Code that draws them
                // by index depends on that order.
                for (i = 0; i < this.effectImages.length; ++i) {
                    this.effectImages[i] = FightCanvas.createImageFromPack(resources[i]);
                }
                // Characters are set before the fighter is added, and the player is then taken as
                // role 0.
                this.setCharacters("terry", "kyo");
                this.addFighter(0, 6, 7, 2, "\u73a9\u5bb6");
                this.player = this.getRole(0);
                this.handleAction(this.player, null, (short) 9);
                this.stage = (byte) 0;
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
                String fileName = this.loadChapter("movie");
                this.frameTick = 0;
                this.callScript(fileName);
                this.setMode(3);
                // Runs the script synchronously on the calling thread until gameMode reaches 5. If
                // the loaded script never sets gameMode to 5, setScene never returns.
                while (gameMode != 5) {
                    this.stepScript();
                }
                this.playMusic(this.getAnimState());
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
                this.hitCounter = 0;
                this.playMusic(this.getAnimState());
                // The random pair is replaced on the next line by a fixed pair.
                this.setCharacters(characterIds[randomRange(0, 1, characterIds.length)], characterIds[randomRange(0, 1, characterIds.length)]);
                this.setCharacters("terry", "kyo");
                String[] names = new String[]{"teach_bg.png", "teach_push0.png", "teach_push1.png", "teach_left.png", "teach_up.png", "teach_ok.png", "teach_bbutup.png", "teach_bbutdown.png", "teach_sbutup.png", "teach_sbutdown.png"};
                this.preloadResource(7);
                this.effectImages = new Image[names.length];
                for (i = 0; i < this.effectImages.length; ++i) {
                    this.effectImages[i] = FightCanvas.createImageFromPack(names[i]);
                }
                String fileName = this.loadChapter("teach");
                this.callScript(fileName);
                this.setMode(3);
                while (gameMode != 5) {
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
                this.clearScreen = false;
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
                this.playMusic(this.getAnimState());
                break;
            }
            case 22: {
                this.challengeIndex = 0;
                this.animFrame = 0;
                this.lastCommand = "null";
                this.effectImages = null;
                this.deleteRole(-2);
                FightCanvas.clearResourceCache();
                int[] ids = new int[]{120, 113, 114, 115, 116, 117, 118, 119, 1};
                this.fighterLabels = this.readLines("gamemode.txt", 2);
                this.preloadResources(ids);
                this.addRole(14, 0, 0, 0, 1, "SELUP");
                this.heroIndex = 1;
                this.playMusic(this.getAnimState());
                break;
            }
            case 16: {
                String[] names = new String[]{"teach_bg.png", "title1.png", "title2.png", "title3.png", "cover.png"};
                this.effectImages = new Image[names.length];
                for (int i = 0; i < this.effectImages.length; ++i) {
                    this.effectImages[i] = FightCanvas.createImageFromPack(names[i]);
                }
                this.frameTick = 320;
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
            // Returns to the title scene. The script lines, globals and reset counter are emptied,
            // and gameMode is set to 5 so that no script is running.
            case 2: {
                this.inBattle = false;
                FightCanvas.clearResourceCache();
                this.needsReset = true;
                this.player = null;
                gameMode = 5;
                scriptLines.clear();
                globals.clear();
                resetCounter = 0;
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
                String filePath = null;
                // Difficulty 0 to 3 each select a chapter. Any other value leaves filePath null
                // when it reaches callScript.
                if (difficulty == 0) {
                    this.branchStep = (byte) 0;
                    filePath = this.loadChapter("story");
                    this.lines = this.readLines(this.saveFileName, 2);
                } else if (difficulty == 1) {
                    filePath = this.loadChapter("free");
                } else if (difficulty == 2) {
                    this.setCharacters(characterIds[randomRange(0, 1, characterIds.length)], characterIds[randomRange(0, 1, characterIds.length)]);
                    // Only challenge index 0 has its own chapter. Every later index reuses
                    // challenge1.
                    if (this.challengeIndex == 0) {
                        filePath = this.loadChapter(new StringBuffer().append("challenge").append(this.challengeIndex).toString());
                    } else {
                        filePath = this.loadChapter("challenge1");
                    }
                } else if (difficulty == 3) {
                    filePath = this.loadChapter("tryws");
                }
                this.preloadResource(121);
                this.callScript(filePath);
                this.setMode(3);
                // Same blocking loop as the movie scene. The chapter picked above must end by
                // setting gameMode to 5.
                while (gameMode != 5) {
                    this.stepScript();
                }
                // When the application has been sent to the background during the script, the
                // music is not restarted.
                if (this.backgrounded) break;
                this.playMusic(this.getAnimState());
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
                LineList lines = wrapToList(this.message, font, 315, '\n');
                this.creditLinesAlt = new String[lines.size()];
                lines.copyInto(this.creditLinesAlt);
                this.frameTick = 0;
                break;
            }
            case 7: {
                this.preloadResource(21);
                this.lines = this.readLines("lang.txt", 2);
                // Line 4 of lang.txt is split on '^' rather than newlines. The file must yield at
                // least five lines, or this index is out of bounds.
                LineList lines = wrapToList(this.lines[4], font, 315, '^');
                this.creditLines = new String[lines.size()];
                lines.copyInto(this.creditLines);
                this.frameTick = 0;
                break;
            }
            case 43: {
                // The notice text is wrapped to 310 pixels, slightly narrower than the 315 used
                // for the other text screens.
                this.lines = Settings.splitText(this.noticeText, 310, font, '\n');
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
            lastTime = 40L;
        } else {
            lastTime = 50L;
        }

        new StringBuffer().append("TheradFps = ").append(lastTime).toString();
    }

    /**
     * Touch releases are ignored.
     */
    public final void pointerReleased(int x, int y) {
    }
}
