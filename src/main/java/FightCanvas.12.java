import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FightCanvas extends Canvas implements Runnable {

    private int tick;
    private String[] fighterNames = {"\u98ce\u95f4\u4ec1", "\u767d\u5934\u5c71", "\u827e\u4e3d\u838e", "\u96f7\u6b66\u9f99",
            "\u51cc\u6653\u96e8", "\u91cc\u5965", "\u6770\u514b", "\u6597\u795e"};
    private String[] textLines;
    private Image[] images;
    private byte selection;
    private static int boxY = 117;
    private static int lineHeight = 24;
    private boolean running;
    private byte exitMode;
    private String title;
    private String text;
    private boolean canRetry;
    private int scrollX;
    private int scrollY;
    private int scrollStep;
    private boolean paused2;
    private Menu currentMotion;
    private Menu cpuProgress;
    private Menu subMenu;
    private int boxWidth = 290;
    private int boxHeight = 30;
    private int scrollOffset;
    private static byte margin = 40;
    private int textY;
    private String[] messages;
    private static byte difficulty;
    private static Font font;
    private int heroIndex;
    private int cursorY2;
    private int cursorX;
    private int keyCode;
    private boolean autoPlay2;
    private int timer;
    private int delay;
    private int combo;
    private static int gameState;
    private Actor player;
    private int controlMode;
    public static int cameraY;
    private static byte className;
    private boolean inBattle;
    private static String[] characterIds;
    private static String[] imageNames;
    private boolean[] enabledFlags;
    private byte attackIndex;

    /**
     * Runs one update step for an actor according to its state. For the menu-like states 9 to 16,
     * flags[1] selects the entry and triggered marks a confirmed choice.
     */
    private void updateActor(Actor actor) {
        switch (actor.state) {
        case 0:
            // In game state 29, even an idle actor is animated like states 1 to 8 instead of
            // getting the idle update.
            if (gameState != 29) {
                updateIdleActor(actor);
                break;
            }
            animateActor(actor);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            animateActor(actor);
            break;
        case 9:
            switch (actor.flags[1]) {
            case 0:
                if (actor.triggered) {
                    setFrame(actor, 3, actor.input(), true);
                }
                break;
            case 1:
                if (actor.triggered) {
                    setFrame(actor, 3, actor.input(), true);
                }
                break;
            case 2:
                if (actor.triggered) {
                    setFrame(actor, 3, actor.input(), true);
                }
                break;
            case 3:
                // done makes this fire only once. inBattle, the AI call and the cleared autoPlay2
                // apply even when none of the conditions below lets the scene be entered.
                if (actor.triggered && !actor.done) {
                    inBattle = true;
                    actor.done = true;
                    autoPlay2 = false;
                    enableAi(-2);
                    if ((currentMotion != null) && (gameState != 29)) {
                        if (!paused2) {
                            if (!currentMotion.isFinished()) {
                                if (!(canRetry && (exitMode == 0))) {
                                    enterScene(currentMotion.selected, true);
                                }
                            }
                        }
                    }
                }
                break;
            }
            break;
        case 10:
            if (!actor.done) {
                switch (actor.flags[1]) {
                case 0:
                    if (actor.triggered) {
                        actor.done = true;
                        actor.triggered = false;
                    }
                    break;
                case 1:
                    if (actor.triggered) {
                        actor.done = true;
                        actor.triggered = false;
                    }
                    break;
                case 2:
                    if (actor.triggered) {
                        actor.done = true;
                        actor.triggered = false;
                    }
                    break;
                }
            }
            break;
        case 11:
        default:
            break;
        case 12:
            if (!actor.done) {
                switch (actor.flags[1]) {
                case 0:
                    if (actor.triggered) {
                        actor.triggered = false;
                        actor.done = true;
                    }
                    break;
                }
            }
            break;
        case 13:
            if (!actor.done) {
                switch (actor.flags[1]) {
                case 0:
                    if (actor.triggered) {
                        actor.triggered = false;
                        actor.done = true;
                    }
                    break;
                case 1:
                    if (actor.triggered) {
                        // progress 100 takes priority over the game-state branches. Game states
                        // other than 24 and 25 do nothing here.
                        if (actor.progress == 100) {
                            deleteRole(-2);
                            enterScene(34, false);
                        }
                        else {
                            if (gameState == 25) {
                                assignVariable("enemyID", String.valueOf(className));
                                difficulty = 0;
                                enterScene(3, false);
                            }
                            else if (gameState == 24) {
                                // The enemy is the fighter after the hero. For example, heroIndex
                                // 0 gives className 1 and the image name "u_h_" + characterIds[1]
                                // + ".png". characterIds must therefore hold at least heroIndex +
                                // 2 entries.
                                className = (byte)(heroIndex + 1);
                                assignVariable("enemyID", String.valueOf(className));
                                imageNames[5] = new StringBuffer()
                                        .append("u_h_")
                                        .append(characterIds[heroIndex + 1])
                                        .append(".png")
                                        .toString();
                                if ((exitMode == 0) && canRetry) {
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
            switch (actor.flags[1]) {
            case 0:
                if (actor.triggered) {
                    actor.triggered = false;
                    actor.done = true;
                }
                break;
            case 1:
                if (actor.triggered) {
                    if (actor.power == 100) {
                        enterScene(2, false);
                    }
                    else {
                        // cursorY2 saves the hero chosen here. State 15 later uses it to pick
                        // scene 25, 23 or 30.
                        cursorY2 = heroIndex;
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
            switch (actor.flags[1]) {
            case 0:
                if (actor.triggered) {
                    actor.triggered = false;
                    actor.done = true;
                }
                break;
            case 1:
                if (actor.triggered) {
                    if (actor.power == 100) {
                        enterScene(22, false);
                    }
                    else {
                        // A heroIndex above 2 keeps the previous attackIndex. A cursorY2 above 2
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
                        switch (cursorY2) {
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
            if (!actor.done) {
                switch (actor.flags[1]) {
                case 0:
                    if (actor.triggered) {
                        actor.triggered = false;
                        actor.done = true;
                    }
                    break;
                }
            }
            break;
        }
    }

    // Sets the actor's velocities and animation for the given state code.
    private void applyState(Actor actor, Actor actor2, short state) {
        // State codes fall in bands: below 256 for movement, 256–259 and 512–535 for attacks and
        // skills, and 768–773 for hit reactions. Only the hit reactions read actor2, so the other
        // codes accept null, as the setState(actor, null, …) calls do.
        switch (state) {
        case 0:
            actor.vx = 0;
            actor.stunTime = 0;
            actor.vz = 0;
            actor.vy = 0;
            actor.dir = 0;
            setFrame(actor, 0, actor.input(), true);
            break;
        case 1:
            // Input is a bit set: 1 is left, 2 is right, 4 is up and 8 is down. Left and right are
            // tested for exact equality, so a diagonal such as 2|4 fails both and moves only
            // vertically. If no bit matches, the previous velocities are kept.
            if (actor.input() == 2) {
                actor.vx = 4;
                actor.vy = 0;
            }
            else if (actor.input() == 1) {
                actor.vx = -4;
                actor.vy = 0;
            }
            else if ((actor.input() & 4) != 0) {
                actor.vx = 0;
                actor.vy = -2;
            }
            else if ((actor.input() & 8) != 0) {
                actor.vx = 0;
                actor.vy = 2;
            }
            setFrame(actor, 2, actor.input(), false);
            break;
        case 2:
            if (actor.input() == 2) {
                actor.vx = 8;
                actor.vy = 0;
            }
            else if (actor.input() == 1) {
                actor.vx = -8;
                actor.vy = 0;
            }
            setFrame(actor, 3, actor.input(), false);
            break;
        case 3:
            // This walks against the facing direction at speed 4, backing off instead of
            // advancing.
            if (actor.input() == 2) {
                actor.vx = -4;
                actor.vy = 0;
            }
            else if (actor.input() == 1) {
                actor.vx = 4;
                actor.vy = 0;
            }
            setFrame(actor, 2, actor.input(), false);
            break;
        case 4:
        case 5:
            // Head towards the target position
            if (actor.posX > actor.frameDelay) {
                actor.setInput(2);
                actor.vx = 4;
            }
            else {
                actor.setInput(1);
                actor.vx = -4;
            }
            if (actor.posY > actor.targetY) {
                actor.setInput(actor.input() | 8);
                actor.vy = 2;
            }
            else {
                actor.setInput(actor.input() | 4);
                actor.vy = -2;
            }
            if (actor.attackType == 5) {
                // attackType 5 doubles vx from ±4 to ±8 and uses the run frame 3 instead of walk
                // frame 2.
                actor.vx <<= 1;
                setFrame(actor, 3, actor.input(), true);
            }
            else {
                setFrame(actor, 2, actor.input(), true);
            }
            break;
        case 7:
            break;
        case 8:
            actor.vz = -12;
            actor.stunTime = 4;
            // Bit 2 means facing right, so the hop goes the opposite way: facing right gives vx
            // -15.
            actor.vx = (actor.input() & 2) != 0? -15: 15;
            setFrame(actor, 4, actor.input(), false);
            break;
        case 9:
            setFrame(actor, 21, actor.input(), true);
            break;
        case 16:
            setFrame(actor, 5, actor.input(), false);
            break;

        case 256:
            setFrame(actor, 6, actor.input(), true);
            break;
        case 257:
            // dir is set by useSkill (4, 1 or 2) before state 256. It picks the x offset of the
            // effect: 0, -8 or +8, always 25 above. Any other dir draws no effect.
            if (actor.dir == 4) {
                drawEffect(actor, 0, 0, -25, 3);
            }
            else if (actor.dir == 1) {
                drawEffect(actor, -8, 0, -25, 3);
            }
            else if (actor.dir == 2) {
                drawEffect(actor, 8, 0, -25, 3);
            }
            setFrame(actor, 7, actor.input(), true);
            break;
        case 258:
            actor.stunTime = 3;
            setFrame(actor, 8, actor.input(), true);
            break;
        case 259:
            actor.vx = 0;
            actor.stunTime = 0;
            actor.vz = 0;
            actor.vy = 0;
            setFrame(actor, 10, actor.input(), true);
            break;
        case 512:
            setFrame(actor, 15, actor.input(), true);
            break;
        case 514:
            if (actor.input() == 2) {
                actor.vy = 0;
                actor.vx = 0;
            }
            else if (actor.input() == 1) {
                actor.vy = 0;
                actor.vx = 0;
            }
            setFrame(actor, 19, actor.input(), true);
            break;
        case 513:
            if (isSkillActive(actor, 2)) {
                if (actor.input() == 2) {
                    actor.vx = 5;
                    actor.vz = -10;
                }
                else if (actor.input() == 1) {
                    actor.vx = -5;
                    actor.vz = -10;
                }
                actor.stunTime = 2;
            }
            else if (isSkillActive(actor, 4)) {
                triggerEffect(2, 1, true);
            }
            else if (isSkillActive(actor, 8)) {
                actor.vx = actor.input() == 2? 10: -10;
            }
            setFrame(actor, 18, actor.input(), true);
            break;
        case 515:
            if (isSkillActive(actor, 1)) {
                actor.vx = actor.input() == 2? 15: -15;
            }
            else if (isSkillActive(actor, 2)) {
                actor.vx = actor.input() == 2? 15: -15;
            }
            else if (isSkillActive(actor, 7)) {
                triggerEffect(1, 1, true);
            }
            else if (isSkillActive(actor, 5)) {
                actor.vx = actor.input() == 2? 5: -5;
            }
            setFrame(actor, 20, actor.input(), true);
            break;
        case 516:
            setFrame(actor, 17, actor.input(), true);
            break;
        case 517:
            setFrame(actor, 16, actor.input(), true);
            break;
        case 518:
            setFrame(actor, 30, actor.input(), true);
            break;
        case 519:
            setFrame(actor, 32, actor.input(), true);
            break;
        case 520:
            setFrame(actor, 13, actor.input(), true);
            break;
        case 521:
            if (isSkillActive(actor, 6)) {
                actor.vx = actor.input() == 2? 10: -10;
                triggerEffect(2, 1, true);
                setFrame(actor, 14, actor.input(), true);
            }
            else if (isSkillActive(actor, 2)) {
                actor.vx = 0;
                actor.vz = 0;
                setFrame(actor, 14, actor.input(), true);
                triggerEffect(2, 3, true);
            }
            else if (isSkillActive(actor, 1)) {
                actor.vx = 0;
                actor.vz = 0;
                setFrame(actor, 14, actor.input(), true);
                triggerEffect(2, 2, true);
            }
            else if (isSkillActive(actor, 5)) {
                actor.vx = actor.input() == 2? 10: -10;
                actor.vz = 0;
                setFrame(actor, 14, actor.input(), true);
            }
            break;
        case 528:
            if ((isSkillActive(actor, 6)) || (isSkillActive(actor, 8))) {
                if (isSkillActive(actor, 8)) {
                    actor.vx = 0;
                }
                triggerEffect(2, 2, true);
                setFrame(actor, 12, actor.input(), true);
            }
            break;
        case 529:
            // This clears the hit count of player, not of the actor passed in. useSkill reads
            // actor.hits to choose between the fist states 512 and 517.
            player.hits = 0;
            actor.vz = -12;
            actor.stunTime = 4;
            actor.vx = (actor.input() & 2) != 0? 10: -10;
            break;
        case 530:
            player.hits = 0;
            setFrame(actor, 11, actor.input(), true);
            break;
        case 535:
            if (isSkillActive(actor, 5)) {
                actor.vx = actor.input() == 2? 5: -5;
                actor.vz = 0;
                setFrame(actor, 12, actor.input(), true);
            }
            break;
        case 768:
        case 769:
            // The hit actor turns to face actor2. If actor2 faces right (bit 2), the actor is set
            // to face left. Setting counter++ and index 0 restarts the sprite animation. Frame 22
            // and the hit are applied only when attack() returns false.
            if ((actor2.input() & 2) != 0) {
                actor.setInput(1);
            }
            else {
                actor.setInput(2);
            }
            actor.sprite.counter++;
            actor.sprite.index = 0;
            if (!attack(actor, actor2)) {
                registerHit(actor2, actor);
                applyHit(actor, true, 1);
                setFrame(actor, 22, actor.input(), true);
            }
            break;
        case 770:
        case 771:
            // The input is copied from actor2 and then flipped, so the actor faces actor2 and is
            // pushed the way actor2 faces. If actor2 faces right, the actor faces left with vx +8.
            // vz -13 launches it upward.
            actor.setInput(actor2.input());
            actor.vy = 0;
            actor.stunTime = 3;
            actor.vz = -13;
            if ((actor.input() & 2) != 0) {
                actor.setInput(1);
                actor.vx = 8;
            }
            else if ((actor.input() & 1) != 0) {
                actor.setInput(2);
                actor.vx = -8;
            }
            actor.sprite.counter++;
            actor.sprite.index = 0;
            if (!attack(actor, actor2)) {
                setFrame(actor, 24, actor.input(), true);
                applyHit(actor, true, 1);
            }
            break;
        case 772:
            actor.stunTime = 3;
            actor.vz = -6;
            // The sign of vx is kept and its size is set to 4. A vx of 0 counts as negative and
            // becomes -4.
            if (actor.vx > 0) {
                actor.vx = 4;
            }
            else {
                actor.vx = -4;
            }
            setFrame(actor, 25, actor.input(), true);
            break;
        case 773:
            actor.setInput(actor2.input());
            actor.vy = 0;
            actor.stunTime = 4;
            // Unlike 770/771, frame 24 and the hit are applied without checking attack().
            actor.targetY = tileCenter(actor.frameDelay, 15)[1];
            actor.vz = -15;
            if ((actor.input() & 2) != 0) {
                actor.setInput(1);
                actor.vx = 8;
            }
            else if ((actor.input() & 1) != 0) {
                actor.setInput(2);
                actor.vx = -8;
            }
            setFrame(actor, 24, actor.input(), true);
            applyHit(actor, true, 1);
            break;
        case 1024:
            setFrame(actor, 28, actor.input(), true);
            break;
        case 2048:
            setFrame(actor, 27, actor.input(), true);
            break;
        case 2049:
            break;
        case 2816:
            controlMode = 50;
            actor.homeX = actor.homeY;
            actor.startCamY = cameraY;
            // The nested setState applies 258 (stunTime 3, frame 8) first. vx is zeroed afterwards
            // so that the stop holds.
            setState(actor, null, (short)258);
            actor.vx = 0;
            break;
        case 3584:
            setFrame(actor, 28, actor.input(), true);
            break;
        case 3840:
            setFrame(actor, 29, actor.input(), true);
            break;
        case 1792:
            actor.vx = 0;
            actor.stunTime = 0;
            actor.vz = 0;
            actor.vy = 0;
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
        combo = skill;
        if (((actor.attackType == 0) || (actor.attackType == 1)) && (!actor.locked)) {
            if ((skill == 0) && (actor.attackType != 2)) {
                // Skills 0 and 1 move in a fixed screen direction whatever the facing. Skill 0
                // always goes left: it dashes (state 2, vx -8) when facing left and hops back
                // (state 8, vx -15) when facing right. Skill 1 is the mirror of this.
                if (actor.input() == 1) {
                    setState(actor, null, (short)2);
                }
                else if (actor.input() == 2) {
                    setState(actor, null, (short)8);
                }
                return;
            }
            if ((skill == 1) && (actor.attackType != 2)) {
                if (actor.input() == 1) {
                    setState(actor, null, (short)8);
                }
                else if (actor.input() == 2) {
                    setState(actor, null, (short)2);
                }
                return;
            }
            if (skill == 2) {
                // Skills 2 and 3 are the walking counterparts. Skill 2 always moves left at speed
                // 4, using forward walk (1) or backward walk (3). Skill 3 always moves right.
                if (actor.input() == 1) {
                    setState(actor, null, (short)1);
                }
                else if (actor.input() == 2) {
                    setState(actor, null, (short)3);
                }
                return;
            }
            if (skill == 3) {
                if (actor.input() == 1) {
                    setState(actor, null, (short)3);
                }
                else if (actor.input() == 2) {
                    setState(actor, null, (short)1);
                }
                return;
            }
            if (skill == 4) {
                // The special needs both an expired cooldown and a charge. It spends one charge
                // and restarts the cooldown at 100.
                if ((actor.cooldown <= 0) && (actor.charges > 0)) {
                    actor.charges--;
                    actor.cooldown = 100;
                    setState(actor, null, (short)9);
                    triggerEffect(1, 1, true);
                }
                return;
            }
            if (skill == 5) {
                // Skills 5 to 7 each spend one charge and set their own enabledFlags entry, 0 to
                // 2. With no charges, nothing happens.
                if (actor.charges > 0) {
                    actor.charges--;
                    setState(actor, null, (short)513);
                    enabledFlags[0] = true;
                    resetLinkedSprite(actor, 0);
                    return;
                }
            }
            else if (skill == 6) {
                if (actor.charges > 0) {
                    actor.charges--;
                    setState(actor, null, (short)516);
                    resetLinkedSprite(actor, 0);
                    enabledFlags[1] = true;
                    return;
                }
            }
            else if (skill == 7) {
                if (actor.charges > 0) {
                    actor.charges--;
                    setState(actor, null, (short)520);
                    resetLinkedSprite(actor, 0);
                    enabledFlags[2] = true;
                }
            }
            else {
                short state;
                if ((skill == 8) && ((byte)((state = actor.attackType) >> 8) != 1)) {
                    actor.dir = 4;
                    setState(actor, null, (short)256);
                }
                else if ((skill == 9) && ((byte)((state = actor.attackType) >> 8) != 1)) {
                    actor.dir = 1;
                    setState(actor, null, (short)256);
                }
                else if ((skill == 10) && ((byte)((state = actor.attackType) >> 8) != 1)) {
                    actor.dir = 2;
                    setState(actor, null, (short)256);
                }
                else if ((skill == 11) && ((byte)((state = actor.attackType) >> 8) != 2)) {
                    // The first three hits chain into the fist state 512, and from the third hit
                    // on, 517 is used. The hit count is cleared by states 529 and 530.
                    if (actor.hits < 3) {
                        setState(actor, null, (short)512);
                        System.out.println("-----------SPT_ATT_FIST0---------111---------");
                    }
                    else {
                        setState(actor, null, (short)517);
                        setFrame(actor, 16, actor.input(), true);
                    }
                }
            }
        }
    }

}
