public interface BoardLayout
{
    public final static int boardEdge = GameCanvas.screenWidth;
    public final static int boardEdgeHalf = boardEdge >> 1;
    public final static int boardLength = GameCanvas.screenHeight;
    public final static int boardLengthHalf = boardLength >> 1;
    public final static int boardLengthMinus16 = boardLength - 16;
    public final static int boardEdgeCopy = boardEdge;
    public final static int boardLengthCopy = boardLengthMinus16;
    public final static int boardEdgeMinus10 = boardEdge - 10;
    public final static int boardLengthMinus48 = boardLength - 48;
    public final static int boardEdgeMinus10Minus7 = boardEdgeMinus10 - 3 - 4;
    public final static int boardLengthMinus52 = boardLengthMinus48 - 4;
    public final static int boardLengthMinus32 = boardLength - 32;
    public final static int boardEdgeHalfMinus2 = boardEdgeHalf - 2;
    public final static int boardEdgeMinus8 = boardEdge - 8;
    public final static int boardEdgePlus12 = boardEdgeMinus8 + 20;

}
