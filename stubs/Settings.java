import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Stand-in for the game's 2D drawing surface, which is not part of this library: Java2D draws into
 * a BufferedImage whose data buffer is pixels (0xRRGGBB, row by row). Fonts are plain SansSerif
 * sized by the font number; run with java.awt.headless=true. drawImage keeps a region of the
 * surface as an image for drawSprite; an image never kept is blank and draws nothing.
 */
public class Settings {

    public static int abortFlag = 0;
    public int[] pixels;
    public int[] spriteWidth;
    public int[] spriteHeight;
    private BufferedImage surface;
    private BufferedImage[] images;
    private Graphics2D graphics;

    public Settings(int width, int height, int images) {
        pixels = new int[width * height];
        WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length), width, height, width, new int[] {0xff0000, 0xff00, 0xff}, null);
        // 25 bits rather than 24 keep Java2D on its general path, which writes 0xRRGGBB with no
        // alpha bits
        surface = new BufferedImage(new DirectColorModel(25, 0xff0000, 0xff00, 0xff), raster, false, null);
        graphics = surface.createGraphics();
        this.images = new BufferedImage[images];
        spriteWidth = new int[images];
        spriteHeight = new int[images];
    }

    public static int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    private Font font(int font) {
        return new Font(Font.SANS_SERIF, Font.PLAIN, 10 + 2 * font);
    }

    public void fillRect(int x, int y, int width, int height, int colour) {
        graphics.setColor(new Color(colour));
        graphics.fillRect(x, y, width, height);
    }

    public void drawBox(int x, int y, int width, int height, int colour) {
        graphics.setColor(new Color(colour));
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public void drawHorizontalLine(int x, int y, int width, int colour) {
        fillRect(x, y, width, 1, colour);
    }

    public void drawVerticalLine(int x, int y, int height, int colour) {
        fillRect(x, y, 1, height, colour);
    }

    public void fillRun(int x, int y, int length, int colour) {
        drawHorizontalLine(x, y, length, colour);
    }

    public void fillRunAlt(int x, int y, int length, int colour) {
        drawVerticalLine(x, y, length, colour);
    }

    public void plot(int x, int y, int colour) {
        fillRect(x, y, 1, 1, colour);
    }

    public void clear() {
        Arrays.fill(pixels, 0);
    }

    public void setClip(int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void resetClip() {
        graphics.setClip(null);
    }

    public void fillGradient(int x, int y, int width, int height, int top, int bottom) {
        graphics.setPaint(new GradientPaint(x, y, new Color(top), x, y + height, new Color(bottom)));
        graphics.fillRect(x, y, width, height);
    }

    public void drawString(String s, int x, int y, int font, int colour) {
        graphics.setFont(font(font));
        graphics.setColor(new Color(colour));
        graphics.drawString(s, x, y);
    }

    public int textWidth(String s, int font) {
        return graphics.getFontMetrics(font(font)).stringWidth(s);
    }

    public int textHeight(int font) {
        return graphics.getFontMetrics(font(font)).getHeight();
    }

    public void drawSprite(int x, int y, int image) {
        graphics.drawImage(images[image], x, y, null);
    }

    public void drawTranslucentSprite(int x, int y, int image, int alpha) {
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 256f));
        drawSprite(x, y, image);
        graphics.setComposite(AlphaComposite.SrcOver);
    }

    /**
     * Keeps the surface's width by height pixels at x, y as the image.
     */
    public void drawImage(int image, int x, int y, int width, int height) {
        images[image] = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        images[image].createGraphics().drawImage(surface.getSubimage(x, y, width, height), 0, 0, null);
        spriteWidth[image] = width;
        spriteHeight[image] = height;
    }
}
