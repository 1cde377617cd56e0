import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map actor (the invisible player controller, the hero, NPCs, chasers, doors, chests, cutscene
 * actors) or a battle actor or hit effect of BattleScreen2. Directions are 0 up, 1 down, 2 left,
 * 3 right; x/y is the centre (foot) point in the world, or on screen in a battle.
 *
 * An actor animates its own copy of the sprite it is given, so actors built from one loaded Sprite
 * keep their own action and frame.
 */
public class Actor {
    static final int ANIM_WALK_UP = 0;
    static final int ANIM_WALK_DOWN = 1;
    static final int ANIM_WALK_LEFT = 2;
    static final int ANIM_WALK_RIGHT = 3;
    static final int ANIM_STAND_UP = 4;
    static final int ANIM_STAND_DOWN = 5;
    static final int ANIM_STAND_LEFT = 6;
    static final int ANIM_STAND_RIGHT = 7;

    /** The hero's direction in a new game: down. */
    static int defaultDirection = 1;

    /** The marker icons /ui/k0.png ... /ui/k11.png, loaded when first drawn. */
    private static Image[] icons = new Image[12];

    Sprite sprite;

    // Position and motion
    int x;
    int y;
    int screenX;
    int screenY;
    int speedX;
    int speedY;
    /** Facing 0..3; an actor's action 0..7 is kept here too, so the hero's saved heading survives. */
    int direction;
    int[] trailX;
    int[] trailY;
    int homeX;
    int homeY;
    /** Collision box size, centred on x/y. */
    int width;
    int height;
    /** Horizontal extent for screen culling. */
    int frameWidth;
    /** Extra pixels allowed below the screen bottom when culling. */
    int viewMargin;
    /** Slot in GameCanvas.actors. */
    int index;

    // Identity and scene data
    /** Actor type id (0 player controller, 1-4 heroes, 5.. NPCs, 63 chaser, 64 door, 65 chest, 88 trigger). */
    int type;
    /** Doors: the smallest chapter at which the door opens. */
    int requiredChapter;
    int destMap;
    int destX;
    int destY;
    /** Chests: the loot table id. */
    int chestId;
    /** Chasers: 1 turns between left and right when blocked, 2 between up and down. */
    int patrolMode;
    /** Chasers: the respawn counter. */
    int waitTicks;
    /** The current action index. */
    int state;
    /** The talk partner flag; on the player: touching something. */
    boolean touched;
    /** Player only: the type id of the touched actor, 0 for none. */
    int touchedId;
    /** Player only: the touched chest's slot, the shop number, or 0. */
    int touchedIndex;

    // Scripted move, run by GameCanvas
    boolean moving;
    int moveOriginX;
    int moveOriginY;
    int moveDir;
    int moveDistance;
    boolean pushesCamera;
    /** Move without the walking animation. */
    boolean sliding;

    // Visibility and cue
    /** The actor exists: it is drawn, updated and collides. */
    boolean visible;
    /** A cue runs on this actor; set by startCue, cleared by GameCanvas when pendingAnim is done. */
    boolean locked;
    Cue pendingAnim;
    /** A blocking cue counts one script step when it ends. */
    boolean countsSteps;
    /** Keeps a cue row from restarting this actor's cue; cleared once the cue is over. */
    boolean cueStarted;
    // Cue scratch that GameCanvas resets when a cartoon loads.
    int cueTick;
    int cueFrame;
    int cueStepX;
    int cueStepY;
    boolean cueMoving;
    boolean cueDone;
    boolean cueHidden;
    private int iconId = 6;

    // Battle (BattleScreen2)
    /** 0 hero, 1 enemy, -1 decor; effects 2 death burst, 3 skill, 4 status icon, 5 spark. */
    int kind;
    int ownerIndex;
    boolean onHero;
    int effectId;
    int damage;
    boolean showDamage;
    int damageOffsetX;
    int damageOffsetY;
    int damageStep;
    int attackBonus;
    int defenseBonus;
    int defenseTurns;
    int stunTurns;
    int poisonTurns;
    int poisonDamage;
    int confuseTurns;
    int level;
    int expGain;
    int expRemaining;

    /** A cue's completion, read by GameCanvas. */
    static class Cue {
        boolean done;
    }

    /** The player controller: no sprite, a 12x12 box, a step of 4 and a 12-entry position trail. */
    Actor(int type) {
        this(type, null);
        trailX = new int[12];
        trailY = new int[12];
    }

    Actor(Sprite s) {
        this(0, s);
    }

    /** s may be null: such an actor is never drawn and collides with a 12x12 box. */
    Actor(int type, Sprite s) {
        this.type = type;
        speedX = 4;
        speedY = 4;
        visible = true;
        width = 12;
        height = 12;
        frameWidth = 12;
        if (s != null) {
            sprite = new Sprite(s);
            state = sprite.action;
            if (sprite.boxCount() > 0) {
                width = sprite.box(0)[2];
                height = sprite.box(0)[3];
            } else {
                width = sprite.width;
                height = sprite.height;
            }
            frameWidth = sprite.width;
            viewMargin = sprite.height;
        }
    }

    /** A battle actor: kind 0 hero, 1 enemy, -1 cursor or background overlay. */
    Actor(Sprite s, int kind, int x, int y) {
        this(0, s);
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    /** A battle effect of the given kind attached to the hero or enemy ownerIndex. */
    Actor(Sprite s, int ownerIndex, int kind, int x, int y) {
        this(s, kind, x, y);
        this.ownerIndex = ownerIndex;
    }

    /** Selects action a; the action already running goes on without a restart. */
    void setAction(int a) {
        if (sprite != null) {
            sprite.setAction(a);
        }
        state = a;
        direction = a;
    }

    /** Turns the controller; it does not move and changes no action. */
    void setDir(byte d) {
        direction = d;
    }

    /** True once the current action has played through. */
    boolean isActionDone() {
        return sprite == null || sprite.finished;
    }

    /**
     * Advances the animation. A battle effect of kind 2, 3 or 5 hides itself when its action is
     * done. A running cue is done when its action has played through.
     */
    void update() {
        if (sprite != null) {
            sprite.update();
        }
        if ((kind == 2 || kind == 3 || kind == 5) && isActionDone()) {
            visible = false;
        }
        if (locked && pendingAnim != null) {
            cueTick++;
            if (isActionDone()) {
                pendingAnim.done = true;
            }
        } else if (!locked) {
            cueStarted = false;
        }
    }

    /** Plays the given action once from its first frame as a scripted cue; update reports its end. */
    void startCue(int action) {
        setAction(action);
        if (sprite != null) {
            sprite.frame = 0;
            sprite.finished = false;
        }
        locked = true;
        pendingAnim = new Cue();
        cueTick = 0;
        cueFrame = 0;
    }

    /** Draws the current frame at (x + dx, y + dy). */
    void draw(Graphics g, int dx, int dy) {
        if (sprite != null) {
            sprite.draw(g, x + dx, y + dy);
        }
    }

    /** Chooses the marker icon: 6 for an active quest unit, 7 otherwise. */
    void setIcon(int n) {
        iconId = n;
    }

    /** Draws the marker icon centred on sx, resting on the screen row sy. */
    void drawIcon(Graphics g, int sx, int sy) {
        if (icons[iconId] == null) {
            try {
                icons[iconId] = Image.createImage("/ui/k" + iconId + ".png");
            } catch (IOException e) {
                System.out.println("Actor icon " + iconId + " " + e);
                return;
            }
        }
        g.drawImage(icons[iconId], sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * True if the rectangle (px, py, other.width, other.height) overlaps this actor's collision box
     * number box placed at x/y. Without a sprite, box 0 is the width x height box centred on x/y.
     */
    boolean collides(int px, int py, Actor other, int box) {
        if (sprite != null) {
            return sprite.collides(box, x, y, px, py, other.width, other.height);
        }
        if (box != 0) {
            return false;
        }
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        return px < left + width && px + other.width > left && py < top + height && py + other.height > top;
    }

    /** Turns toward the target along the axis of the larger distance; does not move. */
    void chase(Actor target) {
        int dx = target.x - x;
        int dy = target.y - y;
        if (Math.abs(dx) > Math.abs(dy)) {
            direction = dx < 0 ? 2 : 3;
        } else {
            direction = dy < 0 ? 0 : 1;
        }
    }

    /** Takes one step of speedX/speedY in direction with the matching walk action. */
    void walk() {
        setAction(direction);
        step(direction, speedX, speedY);
    }

    /** After the camera scrolled: moves the world position one speed step in d, not the screen position. */
    void moveScrolled(int d) {
        step(d, speedX, speedY);
    }

    /** moveScrolled by one pixel. */
    void followStep(int d) {
        step(d, 1, 1);
    }

    /**
     * When the camera did not scroll: moves the world and the screen position one speed step in d,
     * unless the screen position would leave [minX,maxX] x [minY,maxY].
     */
    void moveWithin(int d, int minX, int minY, int maxX, int maxY) {
        moveBounded(d, minX, minY, maxX, maxY, speedX, speedY);
    }

    /** moveWithin by one pixel. */
    void stepInBounds(int d, int minX, int minY, int maxX, int maxY) {
        moveBounded(d, minX, minY, maxX, maxY, 1, 1);
    }

    private void moveBounded(int d, int minX, int minY, int maxX, int maxY, int sx, int sy) {
        int oldX = x;
        int oldY = y;
        step(d, sx, sy);
        int nx = screenX + x - oldX;
        int ny = screenY + y - oldY;
        if (nx < minX || nx > maxX || ny < minY || ny > maxY) {
            x = oldX;
            y = oldY;
        } else {
            screenX = nx;
            screenY = ny;
        }
    }

    private void step(int d, int sx, int sy) {
        switch (d) {
            case 0:
                y -= sy;
                break;
            case 1:
                y += sy;
                break;
            case 2:
                x -= sx;
                break;
            case 3:
                x += sx;
                break;
            default:
                break;
        }
    }
}
