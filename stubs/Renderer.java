import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's 3D scene renderer, which is not part of this library. It keeps the
 * models it is given and the view box that Model3D.project culls against, and turns the colour
 * codes that packRgb makes back into 0xRRGGBB; it holds no textures and draws nothing.
 */
public class Renderer {

    public static int clipLeft;
    public static int clipRight;
    public static int clipTop;
    public static int clipBottom;
    public static int clipNear;
    public static int clipFar;
    public List<Model3D> models = new ArrayList<Model3D>();

    /**
     * A colour code: negative, so it never meets 12345678 (no colour) or a texture number.
     */
    public static int packRgb(int r, int g, int b) {
        return -1 - (r << 16 | g << 8 | b);
    }

    /**
     * 0xRRGGBB for a code from packRgb; 0 for 12345678 and for texture numbers.
     */
    public int getColor(int code) {
        if (code >= 0)
            return 0;
        return -1 - code;
    }

    public void drawModel(Model3D model) {
        models.add(model);
    }

    public void clearCache() {
        models.clear();
    }
}
