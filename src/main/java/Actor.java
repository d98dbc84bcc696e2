/**
 * A role on screen. FightCanvas.addRole builds one for each fighter (kinds 0 to 8, 0 being the
 * player) and for each menu, intro or effect sprite (kinds 9 to 21). A fighter also owns three
 * linked roles that are not in the role list: its projectile, its hit effect (bodyLink) and its
 * super move cut-in (headLink). FightCanvas reads and writes the fields directly.
 */
public class Actor {
    // Role kind: 0 the player, 1 to 8 the other fighter (its character id), 9 to 21 menu, intro
    // and effect sprites.
    public byte kind;
    // The name scripts find the role by ("玩家" is the player).
    public String name;
    // The role's level (lv), from addRole and script opcode 27. The AI of updateUnit reuses it
    // as the success count of its current aiStep, and setAiStep clears it.
    public int level;
    // FightCanvas.roleCount when the role was added.
    public int listId;
    // Set to 1 for the player by addRole and read nowhere.
    public int power;

    public int hp;
    public int maxHp;
    // Set by script opcode 27 only ("max" copies maxMp, which nothing sets).
    public int mp;
    public int maxMp;
    // Set by script opcode 27 only.
    public String animName;

    // Body size, used for the shadow, the screen clamps and the push distance.
    public int width;
    public int height;
    // Position. posY includes the height of a jump; groundY is the ground line (the depth) the
    // actor stands on or lands on.
    public int posX;
    public int posY;
    public int groundY;
    // Where states 4 and 5 walk or run to (script opcodes 23 and 24).
    public int targetX;
    public int targetY;
    // State 2816 copies homeY (which nothing sets) to homeX and cameraY to startCamY; nothing
    // else uses them.
    public int homeX;
    public int homeY;
    public int startCamY;

    // Velocity: speedX along x, speedY up and down (jumps), driftY along the ground line.
    // gravity is added to speedY on every physics step.
    public int speedX;
    public int speedY;
    public int driftY;
    public int gravity;
    // Jump direction: 4 straight up, 1 left, 2 right, 0 when not jumping.
    public int jumpType;

    // Fighter state; the high byte is its group (for example 0 ground moves, 1 jump, 2 attack,
    // 3 hit, 14 guard).
    public short state;
    public short prevState;
    // Time in the current state: cleared by a state change, counted up by the AI in updateUnit.
    public int stateTime;
    // Step of a menu or intro role; 100 means leave the screen.
    public int step;
    // General frame counter (the KO flash, the intro steps, the super cut-in flash).
    public int timer;
    // Cleared for both fighters at each round start and read nowhere.
    public int roundState;

    // Resource ids: image slots, and last the cache slot of the sprite data.
    public int[] spriteIds;
    // The sprite data of spriteIds; attackBox and hurtBox read its boxes.
    public FrameData frameSet;
    // [0] frame, [1] animation, [2] step within the animation, [3] tick within the step.
    public int[] animState = new int[4];
    // A fixed frame to draw instead of animating; -1 animates. setAnimation sets it only for the
    // length of its setFacing call.
    public int forcedFrame = -1;
    // The step an animation wraps to; -1 wraps to 0.
    public int loopStep = -1;
    // True on the draw where the animation wrapped.
    public boolean animDone;
    // A hidden role is not drawn.
    public boolean hidden;
    // Set by disableAi (script opcode 28) and cleared by enableAi (opcode 29, and the round
    // start): updateUnit skips the role, and neither keys nor useSkill may start a move.
    public boolean aiDisabled;
    // Draw order: roles are sorted by groundY << layer. baseLayer keeps the layer while the
    // super move cut-in plays.
    public int layer;
    public int baseLayer;

    // The other fighter.
    public Actor opponent;
    public Actor projectile;
    public Actor bodyLink;
    public Actor headLink;

    // Animation ids of the moves and the damage each deals, index for index.
    public int[] moveIds;
    public int[] moveDamage;
    // Gauge 0..99; every 100 becomes one charge.
    public int energy;
    // Stock of special moves, 0 to 3.
    public int charges;
    // Rage: set to 100 by the burst (state 9), counted down every third frame. While above 0
    // the actor's hits deal half again as much damage and no new burst is allowed.
    public int rageTime;
    // Hits landed in a row, shown when above 1; it falls back to 0 when comboTimer passes 10.
    public int combo;
    public int comboTimer;
    // The player's attack chain, 0 to 3: from 3 on the attack key gives the finisher 517.
    public int comboStep;
    // The opponent walks into this actor and pushes it.
    public boolean pushing;
    // Lets the AI turn the actor round outside the idle states. Nothing sets it.
    public boolean canCounter;
    // Depth tolerance: an attack hits only when the ground lines differ by at most this. Nothing
    // sets it, so the ground lines must be equal.
    public int reach;
    // AI plan (1 the target is on another line, 0 the ground plan) and the step within it.
    public int aiPlan;
    public int aiStep;

    // Facing bits: 1 left, 2 right (+x), 4 up, 8 down.
    private int facing;

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    // The current animation (animState[1]).
    public int getAnimation() {
        return animState[1];
    }

    // Puts the actor at an x on screen, that is, relative to the camera.
    public void setScreenX(int x) {
        posX = FightCanvas.cameraX + x;
    }

    /**
     * Edge i (0 x1, 1 y1, 2 x2, 3 y2, relative to posX/posY) of the attack box of the current
     * frame, or 0 when the frame has none. The attack box is the extra box: a file with box
     * type 1 holds only the primary boxes, which every collidable sprite needs, so the primary
     * box is the body (see hurtBox) and the extra box, present only with type 2 or 3, is the
     * one that strikes.
     */
    public int attackBox(int i) {
        if (frameSet == null) {
            return 0;
        }
        return box((facing & 1) != 0 ? frameSet.mirroredExtraBoxes : frameSet.extraBoxes, i);
    }

    /**
     * Edge i (0 x1, 1 y1, 2 x2, 3 y2, relative to posX/posY) of the hurt box of the current
     * frame, or 0 when the frame has none. The hurt box is the primary box (see attackBox).
     */
    public int hurtBox(int i) {
        if (frameSet == null) {
            return 0;
        }
        return box((facing & 1) != 0 ? frameSet.mirroredBoxes : frameSet.boxes, i);
    }

    private int box(byte[][] boxes, int i) {
        int frame = animState[0];
        if (boxes == null || frame < 0 || frame >= boxes.length || boxes[frame] == null) {
            return 0;
        }
        return boxes[frame][i];
    }

    // The skill sprites: the projectile the fighter launches.
    public void setSprites(int[] ids, FrameData data) {
        projectile = linkedRole(ids, data);
    }

    // The hit sprites: bodyLink, shown over the fighter when it is hit (frame 1) or guards
    // (frame 2).
    public void setHitSprites(int[] ids, FrameData data) {
        bodyLink = linkedRole(ids, data);
    }

    // The cut-in sprites: headLink, shown full screen when a super move starts
    // (resetLinkedSprite).
    public void setCutInSprites(int[] ids, FrameData data) {
        headLink = linkedRole(ids, data);
    }

    // A linked role starts hidden; FightCanvas shows it when it is needed.
    private static Actor linkedRole(int[] ids, FrameData data) {
        Actor role = new Actor();
        role.spriteIds = ids;
        role.frameSet = data;
        role.hidden = true;
        return role;
    }
}
