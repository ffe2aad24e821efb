/*
 * Checks the loaded tile map, sprite animation timing, and the draw order of tiles and actors
 * against fixed values of the game's data.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
    @Test
    public void theMapLoadsWithItsSpritesAndItsWallsBlock() {
        assertNotNull(Game.world);
        TileMap map = GameWorld.tileMap;
        // 480 by 640 pixels is 30 by 40 cells of 16 pixels, which matches the cell maths used
        // below.
        assertEquals(480, map.getPixelWidth());
        assertEquals(640, map.getPixelHeight());
        assertEquals(3, map.getCollision(8, 8));          // the border wall
        assertEquals(0, map.getCollision(88, 88));        // grass
        assertEquals(3, map.getCollision(72, 200));       // a tree
        assertEquals(3, map.getCollision(-1, 100));       // outside
        // a script clears the east wall's collision at row 5: the map's edge still stops a walk
        assertEquals(5 * 30 + 29, map.setTile((byte) 2, 29, 5, (byte) 0));
        assertEquals(0, map.getCollision(29 * 16 + 8, 5 * 16 + 8));
        Actor2 player = Game.actor(0);
        Game.moveTo(player, 466, 88);
        player.walk((short) 1, 20);
        // Walking 20 from x 466 stops at 478, two pixels short of the 480-pixel edge, even with
        // that cell's collision cleared.
        assertEquals(478, player.attributes[8]);
        // The collision value is put back to 1 so later tests find the wall again.
        map.setTile((byte) 2, 29, 5, (byte) 1);
        for (int i = 0; i < GameWorld.tileCount; i++) {
            assertNotNull(GameWorld.sprites[i]);
        }
    }

    @Test
    public void anAnimationStaysOnEachFrameForItsDurationThenStartsAgain() {
        Game.actor(0);
        Sprite sprite = GameWorld.sprites[2];
        short[] timers = new short[2];
        for (int i = 0; i < 7; i++) {
            sprite.animate(0, timers);
        }
        // Seven calls leave tick 7, and the eighth moves to frame 1. Frame 0 therefore lasts 8
        // ticks, and 8 more calls end frame 1 and wrap both timers to 0.
        assertArrayEquals(new short[]{0, 7}, timers);
        sprite.animate(0, timers);
        assertArrayEquals(new short[]{1, 0}, timers);
        for (int i = 0; i < 8; i++) {
            sprite.animate(0, timers);
        }
        assertArrayEquals(new short[]{0, 0}, timers);
    }

    @Test
    public void objectTilesAndActorsAreDrawnInTheOrderOfTheirFeet() {
        Actor2 player = Game.actor(0);
        // the tree of cell (4, 12) stands on y 192 and is drawn from y 176; the player's body is 30 high
        Game.moveTo(player, 72, 200);
        Game.tick(1);
        // With the player's feet at y 200, below the tree's 192, the player is drawn after the
        // tree and owns the pixel. At y 190 the tree is drawn last.
        assertEquals(0xD04040, Game.pixel(72 - Camera.getX(), 182 - Camera.getY()));
        Game.moveTo(player, 72, 190);
        Game.tick(1);
        assertEquals(0x1E5A1E, Game.pixel(72 - Camera.getX(), 182 - Camera.getY()));
    }
}
