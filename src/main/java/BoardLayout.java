/**
 * Derives screen layout constants from the canvas size in GameCanvas, set once when the interface
 * initialises. Centres halve with a right shift, so a width of 176 gives centerX 88; the other
 * values are fixed offsets, and widthPlus12 works out to width + 12.
 */
public interface BoardLayout
{
    public final static int width = GameCanvas.screenWidth;
    public final static int centerX = width >> 1;
    public final static int height = GameCanvas.screenHeight;
    public final static int centerY = height >> 1;
    public final static int heightMinus16 = height - 16;
    public final static int widthCopy = width;
    public final static int heightCopy = heightMinus16;
    public final static int widthMinus10 = width - 10;
    public final static int heightMinus48 = height - 48;
    public final static int widthMinus10Minus7 = widthMinus10 - 3 - 4;
    public final static int heightMinus52 = heightMinus48 - 4;
    public final static int heightMinus32 = height - 32;
    public final static int centerXMinus2 = centerX - 2;
    public final static int widthMinus8 = width - 8;
    public final static int widthPlus12 = widthMinus8 + 20;

}
