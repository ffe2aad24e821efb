/*
 * Base for world entities whose state lives in one short array, attributes, registered with
 * GameWorld: flags at index 2, action 3, vertical draw offset 4, script gate 5, sprite slot 6,
 * animation 7, position 8 and 9, bounds 10 to 13, facing 15. Each tick bumps a counter, runs or
 * resumes the actor's byte-coded action through GameWorld, then asks the subclass's isTriggered.
 * walk and moveAtAngle check tile collision and the hit boxes of other actors that have kind flag
 * 64 and instance flag 8. setAttributes must come before most members, since they dereference
 * attributes, and save and load share one field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor2 {
	/**
	 * Reads the per-kind byte in GameWorld.kindFlags, shared by every actor of the same kind,
	 * unlike isFlagSet, which reads this instance's attributes[2].
	 */
	final public boolean hasFlag(final int flag) {
		final byte mask = GameWorld.kindFlags[kind];
		if ((mask & flag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The defaults give a 12 by 12 hit box centred on the position, and -1 marks direction and the
	 * script resume fields as unset; attributes stays null until setAttributes.
	 */
	public Actor2() {
		this.state = -1;
		this.direction = -1;
		this.currentActionIndex = -1;
		this.resumeIndex = -1;
		this.resumeParam = -1;
		this.renderPriority = 0;
		this.hitOffsetX = -6;
		this.hitOffsetY = -6;
		this.hitWidth = 12;
		this.hitHeight = 12;
		this.hitBox = new short[4];
		this.overlayTimers = new short[2];
	}
	final public void addFlag(final int flag) {
		this.attributes[2] |= flag;
	}

	final public void removeFlag(final int flag) {
		this.attributes[2] &= ~flag;
	}

	final public boolean isFlagSet(final int flag) {
		if ((this.attributes[2] & flag) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Splits the angle into eight 45-degree sectors centred on 0, 45, ..., 315; for example a =
	 * 100 falls in 68 to 113 and gives 2, and a negative angle gives -1.
	 */
	final public short directionTo(final Actor2 other) {
		final int dx = other.attributes[8] - this.attributes[8];
		final int dy = other.attributes[9] - this.attributes[9];
		int a = GameUtils.atan2Degrees(dx, -dy);
		// Only one wrap is applied, so exactly 360 becomes 0; the sector tests expect a value from
		// 0 up to 360.
		if (a >= 360) {
			a -= 360;
		}
		if (a >= 0 && a < 23 || (a >= 338 && a < 360)) {
			return 1;
		}
		if (a >= 23 && a < 68) {
			return 5;
		}
		if (a >= 68 && a < 113) {
			return 2;
		}
		if (a >= 113 && a < 158) {
			return 4;
		}
		if (a >= 158 && a < 203) {
			return 0;
		}
		if (a >= 203 && a < 248) {
			return 6;
		}
		if (a >= 248 && a < 293) {
			return 3;
		}
		if (a >= 293 && a < 338) {
			return 7;
		}
		return -1;
	}

	final public void setState(final int state) {
		if (this.state != state) {
			this.state = state;
		}
	}

	/**
	 * Restarting tickCount lets tick counting begin again for the new action.
	 */
	final public void setAction(final short n) {
		this.attributes[3] = n;
		this.tickCount = 0;
	}

	/**
	 * Zeroing both timers restarts the animation, so isAnimationDone reports true straight after
	 * this call until updateAnimation advances them.
	 */
	final public void setFrame(final short n) {
		this.attributes[7] = n;
		this.frameTimers[1] = 0;
		this.frameTimers[0] = 0;
	}

	final public boolean isAnimationDone() {
		if (this.frameTimers[0] == 0 && this.frameTimers[1] == 0) {
			return true;
		}
		return false;
	}

	/**
	 * A negative slot or an empty slot gives null; an index past the array end throws, is printed,
	 * and null is returned.
	 */
	final public Sprite getSprite() {
		Sprite sprite = null;
		try {
			final short n;
			if ((n = this.attributes[6]) < 0) {
				return null;
			}
			if ((sprite = GameWorld.sprites[n]) != null) {
				return sprite;
			}
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sprite;
	}

	final public void setFacing(final short facing) {
		this.attributes[15] = facing;
	}

	/**
	 * Flag 512 freezes the animation; Sprite.animate advances frameTimers in place.
	 */
	final public void updateAnimation() {
		if (this.isFlagSet(512)) {
			return;
		}
		final short n;
		if ((n = this.attributes[7]) < 0) {
			return;
		}
		final Sprite sprite;
		if ((sprite = this.getSprite()) == null) {
			return;
		}
		sprite.animate(n, this.frameTimers);
	}

	public abstract short resolveFrame(final short p0, final short p1);

	public abstract byte pickDirection(final short p0);

	final public void clearDirectionAndSetFrame(final short frame) {
		this.direction = -1;
		this.setFrame(frame);
	}

	/**
	 * getSprite is not checked here, so a missing sprite throws NullPointerException.
	 */
	final public int getCurrentFrameDuration() {
		return this.getSprite().getFrameDuration(this.attributes[7], this.frameTimers[0]);
	}

	/**
	 * Fills and returns one reused array, so a caller must copy the values if it keeps them across
	 * calls.
	 */
	final public short[] getBounds() {
		this.bounds[0] = this.attributes[10];
		this.bounds[1] = this.attributes[11];
		this.bounds[2] = this.attributes[12];
		this.bounds[3] = this.attributes[13];
		return this.bounds;
	}

	/**
	 * Only a non-negative frame from resolveFrame commits the new direction and restarts the
	 * animation; otherwise both stay as they were.
	 */
	public void applyDirection(final short new_dir, final short last_dir) {
		short frame;
		if ((frame = this.resolveFrame(new_dir, last_dir)) >= 0) {
			this.direction = (byte) new_dir;
			this.setFrame(frame);
		}
	}

	/**
	 * The array reference itself is kept. startX and startY are recorded before init so subclass
	 * setup can read them, and pickDirection runs last using the animation id at index 7.
	 */
	final public void setAttributes(final short[] array) {
		this.attributes = array;
		this.attributes[3] = 0;
		GameWorld.registerActor(this);
		this.startX = this.attributes[8];
		this.startY = this.attributes[9];
		this.init();
		this.direction = this.pickDirection(this.attributes[7]);
	}

	abstract public void init();

	final public void setPosition(final short n, final short n2) {
		this.attributes[8] = n;
		this.attributes[9] = n2;
	}

	/**
	 * Idle (both indices -1) looks up a script with findScriptIndex and runs it from the start;
	 * otherwise it resumes at the saved point. An unfinished run stores GameWorld's resume point
	 * and sets waiting; a finished run clears currentActionIndex and calls endScript.
	 */
	final public void updateScript() {
		if (this.attributes[5] < 0) {
			return;
		}
		if (GameWorld.isPaused()) {
			return;
		}
		if (!this.waiting) {
			if (this.currentActionIndex == -1 && this.resumeIndex == -1) {
				int index;
				if ((index = GameWorld.findScriptIndex(this)) < 0) {
					return;
				}
				this.currentActionIndex = index;
				GameWorld.startScript(this, this.actions[index]);
				GameWorld.runScript(this);
				if (!GameWorld.isScriptFinished()) {
					this.waiting = true;
					this.resumeIndex = GameWorld.resumeIndex;
					this.resumeParam = GameWorld.resumeParam;
					return;
				}
				this.currentActionIndex = -1;
				GameWorld.endScript(this);
				return;
			} else {
				// Clearing the resume fields before the check means a finished script leaves both
				// at -1, so the next call starts a fresh lookup.
				GameWorld.resumeScript(this, this.actions[this.currentActionIndex], this.resumeIndex, this.resumeParam);
				this.resumeIndex = -1;
				this.resumeParam = -1;
				if (!GameWorld.isScriptFinished()) {
					this.waiting = true;
					this.resumeIndex = GameWorld.resumeIndex;
					this.resumeParam = GameWorld.resumeParam;
					return;
				}
				this.currentActionIndex = -1;
				GameWorld.endScript(this);
				return;
			}
		} else if (this.pendingDelay > 0) {
			--this.pendingDelay;
			if (this.pendingDelay <= 0) {
				this.waiting = false;
			}
		}
	}

	public abstract boolean isTriggered(final short p0);

	public void onUpdate() {
	}

	private short[] currentHitBox() {
		return this.computeHitBox(this.attributes[8], this.attributes[9]);
	}

	/**
	 * Writes into this actor's single hitBox array as left, top, right, bottom; with the defaults
	 * at (100, 50) it holds 94, 44, 106, 56. Later calls overwrite earlier results.
	 */
	private short[] computeHitBox(final int n, final int n2) {
		if (this.hitWidth <= 0 && this.hitHeight <= 0) {
			return null;
		}
		if (this.hitBox == null) {
			return null;
		}
		this.hitBox[0] = (short) (this.hitOffsetX + n);
		this.hitBox[1] = (short) (this.hitOffsetY + n2);
		this.hitBox[2] = (short) (this.hitBox[0] + this.hitWidth);
		this.hitBox[3] = (short) (this.hitBox[1] + this.hitHeight);
		return this.hitBox;
	}

	/**
	 * Tests the other actor's position point against this actor's bounds rectangle, not against
	 * hit boxes.
	 */
	public boolean isInBounds(final Actor2 other) {
		final short[] bounds = this.getBounds();
		return GameUtils.pointInRect(other.attributes[8], other.attributes[9], bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Directions are 0 for minus x, 1 for plus x, 2 for minus y and 3 for plus y, in steps of at
	 * most 4 pixels, so distance 10 runs as 4, 4, 2. mask is the part of a step that is cancelled,
	 * and the return value is the pixels actually moved.
	 */
	final public int walk(final short direction, int distance) {
		short posX = this.cursorX = this.attributes[8];
		short posY = this.cursorY = this.attributes[9];
		// stepsRemaining is static, so every actor shares this counter; it only has meaning inside
		// one walk call.
		stepsRemaining = distance;
		int moved = 0;

		while (stepsRemaining > 0) {
			int mask = 0;

			// move in steps of at most 4 pixels
			int stepSize;
			if (stepsRemaining > 4) {
				stepSize = 4;
				stepsRemaining -= 4;
			} else {
				stepSize = stepsRemaining;
				stepsRemaining = 0;
			}

			// Any other direction value leaves the cursor in place, so the first step is fully
			// masked and nothing moves.
			switch (direction) {
				case 0: {
					if (this.cursorX > stepSize) {
						this.cursorX -= stepSize;
					}
					break;
				}
				case 1: {
					if (this.cursorX < GameWorld.tileMap.getPixelWidth() - stepSize) {
						this.cursorX += stepSize;
					}
					break;
				}
				case 2: {
					if (this.cursorY > stepSize) {
						this.cursorY -= stepSize;
					}
					break;
				}
				case 3: {
					if (this.cursorY < GameWorld.tileMap.getPixelHeight() - stepSize) {
						this.cursorY += stepSize;
					}
					break;
				}
			}
			// a step that would leave the map goes no further
			if (this.cursorX == posX && this.cursorY == posY) {
				mask = stepSize;
			}
			final short[] box = this.computeHitBox(this.cursorX, this.cursorY);
			// Collision is tested only at the centre point, not at the box corners.
			if (GameWorld.tileMap.getCollision(this.cursorX, this.cursorY) != 0) {
				if (stepSize > 0) {
					mask = stepSize;
				}
			}

			for (int i = 0; i < GameWorld.actorCount; ++i) {
				final Actor2 other;
				if ((other = GameWorld.getActor(GameWorld.actorIds[i])) == this) {
					continue;
				}
				if (other == null || other.hitBox == null) {
					continue;
				}
				// This fills the other actor's own hitBox array, so this actor's box from the step
				// above is not overwritten.
				final short[] w = other.currentHitBox();
				boolean solid = other.hasFlag(64);
				if (!solid)
					continue;
				boolean active = other.isFlagSet(8);
				if (!active)
					continue;
				short offset = 0;
				// Offset is the overlap depth along the motion. Example, direction 1 from x 100:
				// cursor 104 gives box right edge 110; with the other's left edge at 108, offset =
				// 3, delta = 1, and the actor ends at 101 with its right edge at 107.
				if (GameUtils.rectsIntersect(box, w)) {
					switch (direction) {
						case 0: {
							offset = (short) (w[2] - box[0] + 1);
							break;
						}
						case 1: {
							offset = (short) (box[2] - w[0] + 1);
							break;
						}
						case 2: {
							offset = (short) (w[3] - box[1] + 1);
							break;
						}
						case 3: {
							offset = (short) (box[3] - w[1] + 1);
							break;
						}
					}
				}
				if (offset > mask) {
					mask = offset;
				}
			}
			// An offset larger than the step makes delta negative and moves the actor backwards.
			int delta = stepSize - mask;
			switch (direction) {
				case 0: {
					posX -= delta;
					break;
				}
				case 1: {
					posX += delta;
					break;
				}
				case 2: {
					posY -= delta;
					break;
				}
				case 3: {
					posY += delta;
					break;
				}
			}
			moved += delta;
			this.cursorX = posX;
			this.cursorY = posY;
			// Any blocking ends the walk after this partial step.
			if (mask > 0) {
				stepsRemaining = 0;
			}
		}
		this.attributes[8] = posX;
		this.attributes[9] = posY;
		return moved;
	}

	/**
	 * The displacement comes from scaledCos and scaledSin with argument 3, with y negated. Returns
	 * -1 when a colliding tile or a blocking actor stops the motion, keeping the last clear point,
	 * and 0 otherwise.
	 */
	final public int moveAtAngle(final int angle, final int distance) {
		int result = 0;
		final int dirX = GameUtils.scaledCos(3, angle);
		final int dirY = -GameUtils.scaledSin(3, angle);
		final short ax;
		final int bx;
		int x = bx = (ax = this.attributes[8]);
		final short ay;
		final int cy;
		int y = cy = (ay = this.attributes[9]);
		int lastX = bx;
		int lastY = cy;
		int iterations;
		int stepX;
		int stepY;
		// A vector under 4 on both axes moves in a single step.
		if (Math.abs(dirX) < 4 && Math.abs(dirY) < 4) {
			iterations = 1;
			stepX = dirX;
			stepY = dirY;
		} else {
			final int absX = Math.abs(dirX);
			final int absY = Math.abs(dirY);
			int base;
			if (absX > absY) {
				base = absX;
			} else {
				base = absY;
			}
			// Divides the larger component by 4 in 8-bit fixed point; base 12 gives (3072 / 4) >>
			// 8 = 3 steps. base is at least 4 here, so iterations is at least 1.
			iterations = (base << 8) / 4 >> 8;
			stepX = (dirX << 8) / iterations >> 8;
			stepY = (dirY << 8) / iterations >> 8;
		}
		for (int i = 0; i < iterations; ++i) {
			try {
				// Steps along the dominant axis and recomputes the other coordinate from tan2
				// measured from the start point. An exception, such as dividing by a zero tan2, is
				// printed and the current x and y are still tested.
				if (Math.abs(stepX) >= Math.abs(stepY)) {
					x += stepX;
					if (angle != 90 && angle != 270) {
						final int offset = -(x - ax) * GameUtils.tan2(angle) >> 12;
						y = cy + offset;
					}
				} else {
					y += stepY;
					if (angle != 90 && angle != 270) {
						final int offset = (-(y - cy) << 16) / GameUtils.tan2(angle) >> 4;
						x = ax + offset;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (GameWorld.tileMap.getCollision(x, y) != 0) {
				result = -1;
				break;
			}
			final short[] w = this.computeHitBox(x, y);
			boolean blocked = false;
			for (int j = 0; j < GameWorld.actorCount; ++j) {
				final Actor2 other;
				if ((other = GameWorld.getActor(GameWorld.actorIds[j])) == null) {
					continue;
				}
				if (other == this) {
					continue;
				}
				if (other.hitBox == null) {
					continue;
				}
				boolean solid = other.hasFlag(64);
				if (!solid)
					continue;
				boolean active = other.isFlagSet(8);
				if (!active)
					continue;
				if (GameUtils.rectsIntersect(w, other.currentHitBox())) {
					blocked = true;
					break;
				}
			}

			if (blocked) {
				result = -1;
				break;
			}
			lastX = x;
			lastY = y;
		}
		// Positions are cut to short when stored.
		this.setPosition((short) lastX, (short) lastY);
		return result;
	}

	/**
	 * False when either box is missing.
	 */
	final public boolean overlaps(final short[] array) {
		final short[] w = this.currentHitBox();
		if (array == null || w == null) {
			return false;
		}
		if (GameUtils.rectsIntersect(w, array)) {
			return true;
		}
		return false;
	}

	final public boolean overlapsActor(final Actor2 other) {
		return this.overlaps(other.currentHitBox());
	}

	/**
	 * load reads the same fields in the same order, so both methods must change together.
	 */
	public void save(final DataOutputStream dataOutputStream) throws IOException {
		GameUtils.writeShorts(this.attributes, dataOutputStream);
		GameUtils.writeInts(this.extras, dataOutputStream);
		dataOutputStream.writeBoolean(this.waiting);
		dataOutputStream.writeInt(this.pendingDelay);
		dataOutputStream.writeInt(this.currentActionIndex);
		dataOutputStream.writeInt(this.resumeIndex);
		dataOutputStream.writeInt(this.resumeParam);
		GameUtils.writeByteArrays(this.actions, dataOutputStream);
		GameUtils.writeShorts(this.hitBox, dataOutputStream);
		dataOutputStream.writeShort(this.savedValue);

		Log.debug("actor " + this.attributes[1] + " save.");
	}

	/**
	 * kind, tickCount, frameTimers, direction and the hit offsets and sizes are not in the stream
	 * and keep their current values.
	 */
	public void load(final DataInputStream dataInputStream) throws IOException {
		this.attributes = GameUtils.readShorts(dataInputStream);
		this.extras = GameUtils.readInts(dataInputStream);
		this.waiting = dataInputStream.readBoolean();
		this.pendingDelay = dataInputStream.readInt();
		this.currentActionIndex = dataInputStream.readInt();
		this.resumeIndex = dataInputStream.readInt();
		this.resumeParam = dataInputStream.readInt();
		this.actions = GameUtils.readByteArrays(dataInputStream);
		this.hitBox = GameUtils.readShorts(dataInputStream);
		this.savedValue = dataInputStream.readShort();

		Log.debug("actor " + this.attributes[1] + " parse.");
	}

	public void attach(final Actor2 parent, final int n, final int channel, final boolean flip) {
		this.channel = channel;
		this.flipped = flip;
		this.parent = parent;
	}

	public void attachVisible(final short n, final short n2, final short n3, final short n4, final boolean visible, final Actor2 parent) {
		this.visible = visible;
		this.parent = parent;
	}

	/**
	 * Returns the subclass's isTriggered result for the current action in attributes[3], checked
	 * after the script step.
	 */
	final public boolean tick() {
		++this.tickCount;
		this.updateScript();
		if (this.isTriggered(this.attributes[3])) {
			return true;
		}
		return false;
	}

	/**
	 * Uses its own overlayTimers so the overlay's animation does not disturb the main frameTimers.
	 * Timers advance before drawing, and the frame sits 60 pixels above the camera-relative
	 * position.
	 */
	final public void drawSprite(final Graphics graphics, final Sprite sprite, final short n) {
		sprite.animate(n, this.overlayTimers);
		sprite.drawFrame(graphics, n, this.overlayTimers[0], this.attributes[8] - Camera.getX(), this.attributes[9] - Camera.getY() - 60, false);
	}

	/**
	 * n and n2 are screen coordinates, raised by attributes[4]; facings 1, 5 and 7 draw mirrored,
	 * and kind flag 32 selects drawFrameEx. A null sprite throws into the outer catch, which also
	 * skips updateAnimation.
	 */
	public void draw(final Graphics graphics, final int n, final int n2) {
		final Sprite sprite = this.getSprite();
		try {
			if (!this.hasFlag(32)) {
				try {
					sprite.drawFrame(graphics, this.attributes[7], this.frameTimers[0], n, n2 - this.attributes[4], this.attributes[15] == 1 || this.attributes[15] == 5 || this.attributes[15] == 7);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				sprite.drawFrameEx(graphics, this.attributes[7], this.frameTimers[0], n, n2 - this.attributes[4], this.attributes[15] == 1 || this.attributes[15] == 5 || this.attributes[15] == 7, null);
			}
			this.updateAnimation();
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
	}

	/**
	 * Draws frame 6 with timer 0 at array[1] + array[3], array[2] + array[4], so the array needs
	 * at least five elements.
	 */
	final public void drawOverlay(final Graphics graphics, final int[] array) {
		final Sprite sprite;
		if ((sprite = this.getSprite()) == null) {
			return;
		}
		sprite.drawFrame(graphics, 6, 0, array[1] + array[3], array[2] + array[4], false);
	}

	public short[] attributes;
	public short kind;
	public int[] extras;
	protected short startX;
	protected short startY;
	private short cursorX;
	private short cursorY;
	public short tickCount = 0;
	/**
	 * Index 0 is the frame index passed to drawFrame and getFrameDuration; animate advances both
	 * entries.
	 */
	public short[] frameTimers = new short[2];
	private short[] bounds = new short[4];
	private int state;
	protected int channel;
	protected boolean flipped;
	protected byte direction;
	public byte[][] frames;
	public byte[][] actions;
	public byte[] data;
	private int currentActionIndex;
	private int resumeIndex;
	private int resumeParam;
	public int pendingDelay;
	public short renderPriority;
	public boolean waiting;
	protected Actor2 parent;
	protected boolean visible;
	private short hitOffsetX;
	private short hitOffsetY;
	private short hitWidth;
	private short hitHeight;
	private short[] hitBox;
	private short savedValue;
	private static int stepsRemaining;
	private short[] overlayTimers;
}
