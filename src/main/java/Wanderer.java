/**
 * Drives a map creature that waits, then chases the player and starts a battle. Action 0 counts
 * down cooldown, and once the player is in bounds rolls GameUtils.chance with attribute 16 out of
 * 1000 to start. Action 1 waits for its start animation. Action 2 walks toward the player while
 * its home point is on the 240x320 screen, or starts a battle on contact. Action 3 snaps back to
 * the start position and sets a 200-call cooldown. directionTable links frames to direction rows
 * for pickDirection and resolveFrame.
 */
public final class Wanderer extends Actor2 {
    private short cooldown;
    /**
     * pickDirection returns the first matching row, so frame 0 maps to 0, frames 1 to 3 to 1, and
     * 4 to 2.
     */
    private static short[][] directionTable = {
        {0, 0, 0, 0},
        {1, 1, 2, 3},
        {4, 4, 4, 4}
    };

    public final boolean isTriggered(short action) {
        switch(action) {
        case 0:
            if(this.cooldown > 0) {
                this.cooldown--;
            } else if(this.isInBounds(GameWorld.player)) {
                if(System.currentTimeMillis() > 1000L && 
                        GameUtils.chance(this.attributes[16], 1000)) {
                    // Flag 16 marks an active chase and is cleared when the creature returns home.
                    this.addFlag(16);
                    this.setAction((short)1);
                    this.applyDirection((short)0, this.attributes[15]);
                }
            }

            return true;
        case 1:
            if(this.isAnimationDone()) {
                this.setAction((short)2);
                this.applyDirection((short)1, this.attributes[15]);
            }

            return true;
        case 2:
            if(!this.overlapsActor(GameWorld.player)) {
                // keep wandering while the home point is inside the visible screen
                if(GameUtils.pointInRect(this.attributes[8], this.attributes[9], 
                        Camera.getX(), Camera.getY(), Camera.getX() + 240, Camera.getY() + 320)) {
                    short direction;
                    // Codes 0 to 3 walk straight; codes 4 to 7 move diagonally at the listed
                    // angles, all at speed 3.
                    switch(direction = this.directionTo(GameWorld.player)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.walk(direction, 3);
                        break;
                    case 4:
                        this.moveAtAngle(135, 3);
                        break;
                    case 5:
                        this.moveAtAngle(45, 3);
                        break;
                    case 6:
                        this.moveAtAngle(225, 3);
                        break;
                    case 7:
                        this.moveAtAngle(315, 3);
                    }
                } else {
                    this.setAction((short)3);
                }
            } else {
                // Four candidate opponents sit at attribute pairs 17/18 through 23/24 as id and
                // weight. A weight becomes 0 if the actor is missing, is not a Label, or has flag
                // 256.
                int[] weights = new int[4];

                for(int i = 0; i < weights.length; ++i) {
                    weights[i] = this.attributes[18 + (i << 1)];
                    Actor2 target;
                    if((target = GameWorld.getActor(this.attributes[17 + (i << 1)])) != null && target instanceof Label) {
                        if(target.isFlagSet(256)) {
                            weights[i] = 0;
                        }
                    } else {
                        weights[i] = 0;
                    }
                }

                int index = GameUtils.weightedRandomIndex(weights);
                // Only a battle that actually starts ends the chase; otherwise the pick is retried
                // on the next call.
                if(GameWorld.startBattle(this, this.attributes[17 + (index << 1)], false)) {
                    this.setAction((short)3);
                }
            }

            return true;
        case 3:
            if(this.isAnimationDone()) {
                this.setPosition(this.startX, this.startY);
                this.removeFlag(16);
                this.cooldown = 200;
                this.setAction((short)0);
            }

            return true;
        default:
            return false;
        }
    }

    public final byte pickDirection(short frame) {
        if(frame == -1) {
            return -1;
        } else {
            for(int row = 0; row < directionTable.length; ++row) {
                for(int column = 0; column < directionTable[row].length; ++column) {
                    if(frame == directionTable[row][column]) {
                        return (byte)row;
                    }
                }
            }

            return -1;
        }
    }

    public final short resolveFrame(short row, short column) {
        // Only the row is range-checked; column must be 0 to 3.
        return row >= 0 && row < directionTable.length?directionTable[row][column]:-1;
    }

    public final void init() {
        // Keeps no extra stats and starts idle.
        this.extras = new int[0];
        this.setAction((short)0);
    }
}
