/**
 * Chooses a moving sprite's next cell.
 */
final class Steering {
    /** By direction (1 left, 2 up, 3 right, 4 down): the stepping state, animation and step. */
    private static final byte[] stateOf = {0, 1, 3, 2, 4};
    private static final byte[] animationOf = {0, 1, 0, 3, 2};
    private static final int[] stepX = {0, -40, 0, 40, 0};
    private static final int[] stepY = {0, 0, -40, 0, 40};

    /**
     * Starts a step toward a passable neighbour, preferring one that is not on the sprite's trail;
     * with no passable neighbour the sprite stays as it is.
     */
    public static void steer(Sprite sprite) {
        byte chosen = 0;
        // Directions are tried from 4 down to 1. The first passable one stays unless a later
        // passable one leaves the trail. So the lowest-numbered passable step off the trail wins,
        // else the highest-numbered passable one.
        for(byte dir = 4; dir > 0; --dir) {
            if (sprite.canMove(dir) && (chosen == 0 || !onTrail(sprite, Board.cellIndex(sprite.posX + stepX[dir], sprite.posY + stepY[dir])))) {
                chosen = dir;
            }
        }

        if (chosen != 0) {
            sprite.direction = chosen;
            sprite.state = stateOf[chosen];
            if (stepX[chosen] != 0) {
                // targetPos is one coordinate only: going left from posX 80, it is 40.
                sprite.targetPos = sprite.posX + stepX[chosen];
            } else {
                sprite.targetPos = sprite.posY + stepY[chosen];
            }

            // the walking animation also ends the eaten look of a ghost
            Sprite.setAnimation(sprite, animationOf[chosen], true, (byte)-1);
        }
    }

    private static boolean onTrail(Sprite sprite, short cell) {
        for(int i = 0; i < sprite.trailLength; ++i) {
            if (sprite.trail[i] == cell) {
                return true;
            }
        }

        return false;
    }
}
