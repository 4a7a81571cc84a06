/**
 * The actors: the walkers that the player's pieces lead to the blocks. GameScreen hands it its
 * lists and calls it every tick.
 */
public final class GameDirector {
    static GameScreen screen;
    static int[] activeEnemies;
    static int[] blockList;
    static int[] flagBits;
    static int[] groundLevel;
    static int[] chestList;
    static int[] boardCells;
    static int[][] effects;

    static void init() {
    }

    static void update(long elapsed) {
    }

    static void updateEntity(long elapsed, int[] list, int off) {
    }

    static int getEntityState(int[] list, int off) {
        return 0;
    }

    static void setEntityState(int[] list, int off, int state) {
    }

    static int typeOf(int[] list, int off) {
        return list[off + 4];
    }

    static boolean isWall(int cell) {
        return false;
    }

    static void setAnimation(int[] list, int off, int state) {
    }

    static int getSpriteType(int[] list, int off) {
        return list[off + 4];
    }

    static void playEffect(int look, int variant, int x, int y) {
    }

    static void drawTileAt(int look, int variant, int x, int y) {
    }
}
