import javax.microedition.lcdui.Image;

/**
 * An ambient particle of the map (GameCanvas.particles): kinds 4 and 5 are clouds drifting right
 * and left, speed pixels a frame; x/y is the centre of the image.
 */
public class Effect2 {
    int kind;
    int speed;
    int x;
    int y;
    Image image;

    Effect2(int kind, int speed, Image image) {
        this.kind = kind;
        this.speed = speed;
        this.image = image;
    }
}
