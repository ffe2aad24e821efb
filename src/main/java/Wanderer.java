public final class Wanderer extends Actor2 {
    private short cooldown;
    private static short[][] directionTable = {
        {0, 0, 0, 0},
        {1, 1, 2, 3},
        {4, 4, 4, 4}
    };

    public final boolean isTriggered(short action) {
        Wanderer self;
        switch(action) {
        case 0:
            self = this;
            if(this.cooldown > 0) {
                self.cooldown--;
            } else if(self.isInBounds(GameWorld.player)) {
                if(System.currentTimeMillis() > 1000L && 
                        GameUtils.chance(self.attributes[16], 1000)) {
                    self.addFlag(16);
                    self.setAction((short)1);
                    self.applyDirection((short)0, self.attributes[15]);
                }
            }

            return true;
        case 1:
            self = this;
            if(this.isAnimationDone()) {
                self.setAction((short)2);
                self.applyDirection((short)1, self.attributes[15]);
            }

            return true;
        case 2:
            self = this;
            if(!this.overlapsActor(GameWorld.player)) {
                // keep wandering while the home point is inside the visible screen
                if(GameUtils.pointInRect(self.attributes[8], self.attributes[9], 
                        Camera.getX(), Camera.getY(), Camera.getX() + 240, Camera.getY() + 320)) {
                    short direction;
                    switch(direction = self.directionTo(GameWorld.player)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        self.walk(direction, 3);
                        break;
                    case 4:
                        self.moveAtAngle(135, 3);
                        break;
                    case 5:
                        self.moveAtAngle(45, 3);
                        break;
                    case 6:
                        self.moveAtAngle(225, 3);
                        break;
                    case 7:
                        self.moveAtAngle(315, 3);
                    }
                } else {
                    self.setAction((short)3);
                }
            } else {
                int[] weights = new int[4];

                for(int i = 0; i < weights.length; ++i) {
                    weights[i] = self.attributes[18 + (i << 1)];
                    Actor2 target;
                    if((target = GameWorld.getActor(self.attributes[17 + (i << 1)])) != null && target instanceof Label) {
                        if(target.isFlagSet(256)) {
                            weights[i] = 0;
                        }
                    } else {
                        weights[i] = 0;
                    }
                }

                int index = GameUtils.weightedRandomIndex(weights);
                if(GameWorld.moveActor(self, self.attributes[17 + (index << 1)], false)) {
                    self.setAction((short)3);
                }
            }

            return true;
        case 3:
            self = this;
            if(this.isAnimationDone()) {
                self.setPosition(self.startX, self.startY);
                self.removeFlag(16);
                self.cooldown = 200;
                self.setAction((short)0);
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
        return row >= 0 && row < directionTable.length?directionTable[row][column]:-1;
    }

    public final void init() {
        this.extras = new int[0];
        this.setAction((short)0);
    }
}
