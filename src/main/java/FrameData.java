/**
 * The sprite data of one .ani resource, as FightCanvas.loadSpriteData reads it: the modules
 * (image regions), the frames built from them, the optional collision boxes of each frame and
 * the animations that step through the frames. FightCanvas keeps one in its resource cache, in
 * the slot named by the last id of an actor's spriteIds.
 */
public class FrameData {
    // Five shorts per module: image slot (an index into the actor's spriteIds), x, y, width and
    // height of the region in that image.
    public short[] modules;
    // One row per frame, four shorts per part: module index, flip flags (bit 1 horizontal,
    // bit 2 vertical), x offset and y offset.
    public short[][] frames;
    // One box per frame, four bytes x1, y1, x2, y2 relative to the actor's position. Box type 1
    // of the file has only these primary boxes, type 2 only the extra boxes, type 3 both.
    // Actor.hurtBox reads the primary boxes and Actor.attackBox the extra ones.
    public byte[][] boxes;
    public byte[][] extraBoxes;
    // The same boxes for an actor facing left: the horizontal edges negated and swapped.
    public byte[][] mirroredBoxes;
    public byte[][] mirroredExtraBoxes;
    // The number of steps of each animation.
    public byte[] animationLengths;
    // One row per animation, two shorts per step: frame index and duration in ticks.
    public short[][] animations;
}
