import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Image helpers of the GameScreen class: building the gradient and tinted
// images, loading effect images, and drawing frames, overlays, sprites and
// filled triangles.
public final class GameScreen extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {
    public int mode;
    public static int[][] levelMatrix;
    public static Image[] icons;
    public static Image[] effectImages;
    public static Image logoImage;
    public static int[] backgroundColors;
    static byte[] redBytes;
    public static int[] pixelBuffer;
    public static Image screenImage;

    /**
     * pixelBuffer must hold at least 16 * 170 = 2720 ints.
     */
    private static Image createGradientImage(int index) {
        Object placeholder = null;
        int pos = 0;
        int alpha = 85;
        for (int beginY = 0; beginY < 170; ++beginY) {
            for (int beginX = 0; beginX < 16; ++beginX) {
                // Alpha is ORed into the top byte, so it rises one step per 16-pixel row from 85
                // on the first row to 254 on row 169.
                pixelBuffer[pos++] = (alpha & 0xFF) << 24 | backgroundColors[index];
            }
            ++alpha;
        }
        Image image;
        return image = Image.createRGBImage(pixelBuffer, 16, 170, true);
    }

    private static Image createTintedImage(int index) {
        int width = screenImage.getWidth();
        int height = screenImage.getHeight();
        // pixelBuffer must hold at least width * height ints.
        screenImage.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
        for (int i = 0; i < width * height; ++i) {
            // Only fully opaque black pixels (0xFF000000) are tinted; all other pixels keep their
            // colour.
            if (pixelBuffer[i] != -16777216) continue;
            pixelBuffer[i] = 0x55000000 | backgroundColors[index];
        }
        Image image;
        return image = Image.createRGBImage(pixelBuffer, width, height, true);
    }

    public final void initImages(int count) {
        effectImages = new Image[count];
        logoImage = loadImageById(155);
    }

    public static void loadImage(int index, byte[] data, int offset, int length) {
        effectImages[index] = Image.createImage(data, offset, length);
    }

    private static void drawFrame(Graphics graphics, int frame, int x, int y, boolean flip) {
        // Рисование изображения эффекта целиком, при необходимости с отражением по горизонтали
        int width = effectImages[frame].getWidth();
        int height = effectImages[frame].getHeight();
        // Transform 2 mirrors horizontally; anchor 20 is top-left.
        graphics.drawRegion(effectImages[frame], 0, 0, width, height, flip ? 2 : 0, x, y, 20);
    }

    private static void drawOverlay(Graphics graphics, int x, int y, boolean flip) {
        // Рисование логотипа; при отражении привязка к левому краю, иначе к правому
        graphics.drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), flip ? 2 : 0, x, y, flip ? 20 : 24);
    }

    private void drawSprite(Graphics graphics, int[] sprite, int base, int x, int y, int index) {
        // Рисование кадра спрайта из листа кадров с учетом точки привязки, отражения и отсечения
        if (!this.isSpriteVisible(sprite, base, x, y)) {
            return;
        }
        Image image = icons[sprite[base + 10]];
        int width = sprite[base + 3];
        int height = sprite[base + 4];
        // Frames are read row by row; with 4 columns and width 16, index 6 gives srcX 32 and srcY
        // one frame height down.
        int srcX = index % sprite[base + 6] * width;
        int srcY = index / sprite[base + 6] * height;
        // The sign bit of the first sprite word is the mirror flag.
        int transform = (sprite[base + 0] & Integer.MIN_VALUE) != 0 ? 2 : 0;
        int anchorX = sprite[base + 8];
        int anchorY = sprite[base + 9];
        if (transform != 0) {
            // The anchor is mirrored with the frame: width 24 and anchorX 5 give 19.
            anchorX = width - anchorX;
        }
        int drawX = x - anchorX;
        int drawY = y - anchorY;
        // The clip is left set to this frame after the call.
        graphics.setClip(drawX, drawY, width, height);
        graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
    }

    private static void fillMeshTriangle(Graphics graphics, int x, int y, int packed, int meshIndex, int color) {
        // Рисование закрашенного треугольника по координатам из таблицы; номер 0 означает отсутствие треугольника
        int triangle;
        if ((triangle = packed & 0xFFFF) == 0) {
            return;
        }
        --triangle;
        // Triangle numbers start at 1; triangle 3 reads six coordinates from offset 12.
        int offset = triangle * 6;
        graphics.setColor(color);
        graphics.fillTriangle(x + GameScreen.levelMatrix[meshIndex][offset + 0], y + GameScreen.levelMatrix[meshIndex][offset + 1], x + GameScreen.levelMatrix[meshIndex][offset + 2], y + GameScreen.levelMatrix[meshIndex][offset + 3], x + GameScreen.levelMatrix[meshIndex][offset + 4], y + GameScreen.levelMatrix[meshIndex][offset + 5]);
    }
}
