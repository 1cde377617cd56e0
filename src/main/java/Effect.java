/**
 * A sprite-based scene object of the map (GameCanvas.effects), among them the world-map entrances.
 * x/y is its centre in the world; GameCanvas advances and draws its sprite itself.
 */
public class Effect {
    Sprite sprite;
    int x;
    int y;
    /** Culling extent: the larger frame side. */
    int size;
    /** Updated, drawn and collidable. */
    boolean active;

    Effect(Sprite s, int dir) {
        sprite = s;
        setAction(dir);
        size = Math.max(s.width, s.height);
        active = true;
    }

    void setAction(int a) {
        sprite.setAction(a);
    }

    /** The highlight of a world-map entrance: 0 none, 1..8 entrance 1..8 touched. */
    void setState(int s) {
        sprite.setAction(s);
    }

    /** True if the rectangle (px, py, other.width, other.height) overlaps collision box number box. */
    boolean collides(int px, int py, Actor other, int box) {
        return sprite.collides(box, x, y, px, py, other.width, other.height);
    }
}
