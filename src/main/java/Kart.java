import javax.microedition.lcdui.Graphics;

// One game object: a racing kart or a track item.
public final class Kart
{
	// Per-kind stat templates [maxSpeed, accel, grip, turnRate, minSpeed, decel].
	public static final int CAR_PARAMS[][] = {
		{1318,  92, 32768, 135, -537, -64},
		{1356,  87, 32512, 138, -563, -71},
		{1280,  79, 33280, 153, -512, -71},
		{1280,  79, 33024, 161, -512, -64},
	};

	// Per-parameter multipliers for per-instance tuning (speed, accel, grip, etc.).
	public static final int PARAM_SCALE[] = {38, 7, 256, 5};
    /**
     * One entry per 90° quadrant, indexed by frame / 8 in computeFrame; the value becomes the
     * sprite transform.
     */
    public static final int[] DIRECTION_FRAMES = {0, 6, 3, 5};

	public static final int TUNING_LIMITS[] = {1024, 38, 29440, 102};

	private static final int HALF_SIZE = Game.toWorld(680) / 2;
	/**
	 * Formed in long so the squared full size cannot overflow before the shift down by 8.
	 */
	private static final int MAX_DIST_SQ = (int)((HALF_SIZE * 2L * HALF_SIZE * 2) >> 8);

	// Vehicle physics values for speed, accel, grip, etc.
	public int maxSpeed;
	private int minSpeed;
	private int accel;
	private int decel;
	private int grip;
	private int turnRate;
	private int turnLimit;

	public int speed;

	// Heading, in 1/256 degree units (0..92159).
	public int angle;
	public int targetAngle;

	// World-space bbox corners 0..3, plus the previous positions of corners 2 and 3 in 4 and 5.
	private int cornerX[];
	private int cornerY[];
	private boolean onTrack[];

	// Throttle mode and steering direction.
	public int steerMode;
	public int steerInput;

	// Lap progress, current checkpoint, time of the last checkpoint, last segment touched.
	public int lapsDone;
	public int currentLap;
    public int checkpoint;
	public int splitTime;
	private int lastSegment;

	private int flashTimer;

	// Owner of this kart and the kart it controls.
	public Kart parent;
    public Kart child;

	private int laps;
	private int nextCheck;
	private int timeLimit;
	private int trackId;
	private int targetX;
	private int targetY;

	private int spriteId;
	public int spriteW;
    public int spriteH;

	private int animId;
	private int animSeq;
	private int frame;
	private int transform;
	private int drift;

	public int kind;
	private int phase;
    private int flags;
	public int posX;
	public int posY;
	public int velX;
	public int velY;

	public int alpha;

    /**
     * The argument is not read; the result is always bit 2 of flags.
     */
    public final boolean isMarked(int i) { return (flags & 2) != 0;   }
    private void setFlag(int i, boolean b)
    {
        if(b)
            flags |= 2;
        else
            flags &= ~2;
    }
    private void setPos(int x, int y)   { this.posX = x; this.posY = y;}
    private void advance()              { this.posX += velX; this.posY += velY; }
    /**
     * Positions are sprite centres, so half the sprite size is taken off to get the top-left.
     */
    private int  screenX()              { return Game.toScreenX(posX - (spriteW / 2));}
    private int  screenY()              { return Game.toScreenY(posY - (spriteH / 2));}

    // Drive the controlled kart.
    private void setSteerMode(int mode)    { child.steerMode = mode; }
    private void setSteerInput(int dir)    { child.steerInput = dir; }

    /**
     * slot must be 0..3. Strings are fetched on each call, so the current table is used.
     */
    public static String getTypeName(int slot)
    {
        String[] names = {
            StringTable.get(8),
            StringTable.get(9),
            StringTable.get(10),
            StringTable.get(11)
        };
        return names[slot];
    }

    private void loadSprite(int sprite)
    {
        spriteId  = sprite;
        transform = 0;

        final int image  = Game.image(spriteId);

        // Pixel size times 16 in world units, e.g. a 32-pixel frame gives (32 << 8) / 16 = 512.
        this.spriteW     = ( (Game.frameWidth(image, transform) << 8) / 16 );
        this.spriteH     = ( (Game.frameHeight(image, transform) << 8) / 16 );
    }

    // Switch animation sequence, restarting it only when it changes.
    private void setAnim(int i)
    {
        if(animSeq != i)
        {
            animSeq = i;
            frame   = 0;
        }
    }

	/**
	 * Must run before startRace, update or collidesWith, which all read the corner arrays
	 * allocated here.
	 */
	public final void init(int type)
	{
        this.alpha = 0xff;
        this.kind  = type;
		cornerX = new int[6];
		cornerY = new int[6];
		onTrack = new boolean[4];
	}

	public final void setStats(int stats[])
	{
		// Combine template + per-instance delta.
		maxSpeed = ((CAR_PARAMS[kind][0] + (stats[0] * PARAM_SCALE[0])) * 83) / 1000;
		minSpeed = (CAR_PARAMS[kind][4] * 83) / 1000;
		accel    = ((CAR_PARAMS[kind][1] + (stats[1] * PARAM_SCALE[1])) * 83) / 1000;
		decel    = (CAR_PARAMS[kind][5] * 83) / 1000;
		grip     = ((CAR_PARAMS[kind][2] + (stats[2] * PARAM_SCALE[2])) * 83) / 1000;
		turnRate = (CAR_PARAMS[kind][3] + (stats[3] * PARAM_SCALE[3]));
		turnLimit = Game.mul(grip, turnRate);
    }

	public final void setType(int type)
	{
		this.kind = type;
		// The new child's parent is not set here; updateSegment reads parent, so use setChild when
		// the child races.
		this.child = new Kart();
	}

    public final void setChild(Kart kart)
    {
        this.child  = kart;
        kart.parent = this;
    }

	private void setTrack(int id)
	{
		// Aim at the given waypoint.
		this.trackId = id;
		int segment  = Game.pickLane(trackId);
		this.targetX = Game.waypointX(trackId, segment);
		this.targetY = Game.waypointY(trackId, segment);
	}

	// Sets up a track item of the given kind at (x, y).
	public final void spawn(int item, int x, int y, int direction)
	{
        this.alpha = 240;
		// Only kind 7 is marked; hitBy clears the mark when the item is struck.
		setFlag(2, item == 7);

		if(item >= 9)
		{
			loadSprite(32);
			animId = 34;
			// Setting sequence 0 first makes the next call restart the frame for any item other
			// than 9.
			setAnim(0);
			setAnim(item - 9);
			// These items keep their orientation in the high byte of direction and get no parallax
			// drift.
			transform = direction >> 8;
			direction = 0;
		}
		else
            loadSprite(item == 8 ? 0x1A : 0x18);

		this.kind  = item;

		setPos(x, y);
		// Used by render as a parallax factor, divided by 38400.
		this.drift = direction;
	}

	// Start a fresh race run at slot id.
	public final void startRace(int slot)
	{
		this.phase = 0;

		if (kind == 1)
        {
            setTrack(0);
        }
		else if (kind == 2)
        {
            // Spread the time limit over the checkpoints.
            timeLimit = Game.lookup(Game.ghostTimes, slot - 1);
            // Splits the time limit into equal steps, with the remainder as the first step, e.g.
            // 1000 over lastCheckpoint 7: step 142, first at 6, so the checkpoint with index 7
            // falls exactly at 6 + 7 * 142 = 1000.
            laps      = timeLimit / Game.lastCheckpoint;
            nextCheck = timeLimit - (laps * Game.lastCheckpoint);
		}

		// Kind 2's child is not reset or placed here.
		if (kind != 2)
        {
			child.loadSprite(28 + child.kind);
			child.steerMode = 0;
            child.steerInput = 0;
            child.lastSegment = -1;
            child.checkpoint = -1;
            child.velY = 0;
            child.velX = 0;
            child.speed = 0;
            child.currentLap = 0;
            child.lapsDone = 0;
            // Stays at the maximum until the first checkpoint records a time.
            child.splitTime = Integer.MAX_VALUE;
            child.flashTimer = 0;
			// Heading and target start equal, so no easing turn happens on the first tick.
			child.targetAngle = child.angle = Game.startAngle(slot);
			child.setPos(Game.startX(slot), Game.startY(slot));
			// Skid, dust and collision code read the corners, so they must match the start
			// position.
			child.updateCorners();
		}
	}

	public final void markReady()
	{
		phase = 1;
	}

	// Mark the controlled kart as finished, with the full time limit as its time.
	public final void restart()
	{
        this.child.currentLap = Game.totalLaps;
        this.child.checkpoint = 0;
		this.child.splitTime = this.timeLimit;
	}

	public final boolean isPlayer()
	{
		if (kind == 0) return true;
        else return false;
	}

    public final void draw(Graphics g)
    {
        // Shadow offset by two pixels, then the kart itself.
        Game.drawFrame(Game.image(27), g, computeFrame(), screenX() + 2, screenY() + 2, transform);
        Game.drawFrame(Game.image(spriteId), g, computeFrame(), screenX(), screenY(), transform);

        if (flashTimer > 0)
        {
           int num = Game.font(35);
           g.setColor(0xff0000);
           // Shown while flashTimer counts down from 12 after hitBy, matching the 3000 added
           // there.
           Game.drawText(num, g, "+" + Game.formatNumber(3000), Game.toScreenX(this.posX), Game.toScreenY(this.posY), 3);
        }
    }

    public final void render(Graphics g)
    {
        int image = Game.image(spriteId);
        if(kind == 8)
            Game.drawCell(image, g,  0, Game.toScreenX(posX), Game.toScreenY(posY));
        else if(kind >= 9)
        {
            int  offX   = Game.imageWidth(image) / 2;
            int  x1     = Game.toScreenX(posX) - offX;
            int  y1     = Game.toScreenY(posY) - offX;
            int  sprite = Game.animation(animId);
            int  frm    = Game.animFrame(sprite, animSeq, frame);
            int  shadow = Game.image(33);

            Game.drawFrame(shadow, g, frm, x1, y1, transform);
            Game.drawFrame(image , g, frm, x1, y1, transform);
        }
        else
        {
            int selected = (kind <= 1) ? 2 : 5;
            int drawX, drawY;

            // Parallax offset relative to the camera.
            drawX = this.posX + ((this.posX - Game.x) * drift) / 38400;
            drawY = this.posY + ((this.posY - Game.y) * drift) / 38400;

            // shadow, aligned to even pixels
            if(kind <= 4)
            {
                int shadowX = Game.toScreenX(this.posX) - (Game.imageWidth(image) / 4);
                int shadowY = Game.toScreenY(this.posY) - (Game.imageHeight(image) / 4);

                // Takes one pixel off when the absolute screen coordinate is odd, so the shadow
                // lands on even pixels.
                shadowX -= Game.abs(shadowX + g.getTranslateX()) % 2;
                shadowY -= Game.abs(shadowY + g.getTranslateY()) % 2;
                Game.drawCell(image, g, selected, shadowX, shadowY);
            }

            Game.drawCell(image, g, kind,
                Game.toScreenX(drawX) - (Game.imageWidth(image) / 2),
                Game.toScreenY(drawY) - (Game.imageHeight(image) / 2)
            );
        }
    }

	// Pick the sprite frame for the heading and set the matching transform.
	private int computeFrame()
	{
		// Maps 0..92159 to 0..31, eight frames per quadrant; e.g. 23040 (90°) gives 8: quadrant 1,
		// frame 0.
		int frame = ((targetAngle << 3) / 90) >> 8;
        transform = DIRECTION_FRAMES[frame / 8];
        return frame % 8;
	}

	// Knock an item away from this kart and score the hit.
    public final void hitBy(Kart item)
    {
        if(item.kind == 7)
        {
            int angle = this.targetAngle;
            item.setFlag(0x2, false);
            // 0x2D00 is 45° in 1/256-degree units, so the item flies off 45° to either side of the
            // heading.
            angle += Game.randomBoolean() ? 0x2D00 : -0x2D00;
            item.velX = -(Game.mul(169, Game.sin(angle)));
            item.velY = -(Game.mul(169, Game.cos(angle)));

            this.flashTimer = 12;
            Game.addScore(3000);
        }
    }

    private void turn(int value)
    {
        // Keeps the target within one full turn, 0x16800 = 360 * 256.
        targetAngle = Game.wrap(targetAngle + value, 0, 0x16800);
    }

	// Per-frame physics: integrate steering, advance one tick, resolve hits.
	public final void update()
	{
		// Ease heading toward target, taking the shorter way round.
        if (!Game.sameAngle(angle, targetAngle))
        {
            int distance     = Game.normalizeAngle(targetAngle - angle);
            int reverse      = Game.normalizeAngle(-distance);

            // 0xB400 is 180°; the heading moves at most turnLimit per tick and snaps once within
            // it.
            if ((targetAngle > angle &&  distance <= 0xB400) ||
                (targetAngle < angle && (reverse    > 0xB400)))
                 angle = (distance < turnLimit) ? targetAngle :
                    Game.normalizeAngle(angle + turnLimit);
            else angle = (reverse  < turnLimit) ? targetAngle :
                    Game.normalizeAngle(angle - turnLimit);
        }
        // Step current speed according to the throttle mode.
        if (steerMode == 0)
            speed = Math.max(0, speed + decel);
        else if (steerMode == 1)
            speed = Game.clamp(speed + accel, minSpeed, maxSpeed);
        else if (steerMode == 2)
            speed = Game.clamp(speed + decel, minSpeed, maxSpeed);

        // Steering strength follows speed relative to maxSpeed; input ±1 turns at half the rate of
        // ±2.
        int retain = Game.mul(grip,
                          Game.div(speed, maxSpeed));
		if (steerInput < 0)
			turn((steerInput == -1) ? (retain / 2) :  (retain));

		else if (steerInput > 0)
            turn((steerInput ==  1) ? (-retain / 2) : (-retain));

		// Save previous rear corners, convert speed+angle to velocity, advance.
		cornerX[4] = cornerX[2];
		cornerY[4] = cornerY[2];

		cornerX[5] = cornerX[3];
		cornerY[5] = cornerY[3];

		// Same sign convention as hitBy and applyBounce, so all three move along the same heading.
		velX = -(Game.mul(speed, Game.sin(angle)));
        velY = -(Game.mul(speed, Game.cos(angle)));

		advance();
        updateCorners();

		// Skid marks and dust, only when visible.
        if (Game.isOnScreen(this))
        {

            int code2    = Game.surfaceAt(cornerX[2], cornerY[2]);
            int code3    = Game.surfaceAt(cornerX[3], cornerY[3]);

            int velocity = Game.angleDiff(angle, targetAngle);

            // Skids only when heading and target differ by more than 15° (3840) and less than 345°
            // (88320).
            if(velocity > 3840 && velocity < 88320) // sliding sideways
            {
                Game.addSkidMark(cornerX[2], cornerY[2], cornerX[4], cornerY[4], Game.skidColors[code2]);
                Game.addSkidMark(cornerX[3], cornerY[3], cornerX[5], cornerY[5], Game.skidColors[code3]);
            }

            // dust only at half speed or more
            if(speed >= maxSpeed / 2)
            {

                // This local hides the velY field; it only holds a dust flag bit.
                int velY = (cornerY[1] > cornerY[3]) ? 0x20 : 0x10;
                int dcode;

                // Surfaces 6 and 7 throw dust from the front corners; codes below 6 use the rear
                // corners.
                if ( (dcode = Game.surfaceAt(cornerX[0], cornerY[0])) == 7 ||
                     (dcode == 6) )
                    Game.addDust(Game.dustTypes[dcode], cornerX[0], cornerY[0],
                        ((cornerX[0] < cornerX[1]) ? (8) : (4))
                        |   ((dcode == 7) ? (2) :            (velY))
                    );

                if ( (dcode = Game.surfaceAt(cornerX[1], cornerY[1])) == 7 ||
                     (dcode == 6) )
                    Game.addDust(Game.dustTypes[dcode], cornerX[1], cornerY[1],
                        ((cornerX[0] > cornerX[1]) ? (8) : (4))
                        |   ((dcode == 7) ? (2) :            (velY))
                    );

                if (code2 < 6)
                    Game.addDust(Game.dustTypes[code2], cornerX[2], cornerY[2], 0x3);

                if (code3 < 6)
                    Game.addDust(Game.dustTypes[code3], cornerX[3], cornerY[3], 0x3);
            }
        }

		// Per-corner collision pass, run twice.
		resolveCollisions();
        // Each pass that finds a blocked corner pushes back and cuts speed to 70%, so two such
        // passes leave 49%.
        resolveCollisions();

		// Advance lap progress while laps remain.
		if (currentLap < Game.totalLaps)
            updateSegment(Game.segmentAt(posX, posY, 176));

		// Count down the score flash.
		if (flashTimer > 0)
            flashTimer--;
	}

	private void resolveCollisions()
	{
        // Pen depth, surface under the centre, current corner.
        int depth, slowdown, cornX, cornY;

        // Probe position, blocked corner count and summed pushback.
        int probeX, probeY, blockCnt = 0, pushX = 0, pushY = 0;

        // worst obstacle code found across all 4 corners this frame.
        int maxObstacle = 0;


        for (int c = 4; --c >= 0; )
        {
            cornX = cornerX[c];
            cornY = cornerY[c];

            // Obstacle codes run 0..15; 15 is solid.
            if ((depth = Game.obstacleAt(cornX, cornY)) > maxObstacle)
                maxObstacle = depth;

            // === contact === : bisect toward the kart centre.
            if (depth == 15)
            {
                onTrack[c] = false;

                // 8-step bisection between corner and centre finds the wall's edge.
                int newProbeX = posX, newProbeY = posY;
                probeX = cornX; probeY = cornY;
                // Eight halvings narrow the probe to 1/256 of the corner-to-centre distance, under
                // one unit for these corner offsets.
                for (int i = 8; --i >= 0; )
                {
                    int midX = (newProbeX + probeX) / 2;
                    int midY = (newProbeY + probeY) / 2;
                    if (Game.obstacleAt(midX, midY) == 15)
                    {
                        probeX = midX;
                        probeY = midY;
                    }
                    else
                    {
                        newProbeX = midX;
                        newProbeY = midY;
                    }
                }

                // Pushback sums over blocked corners, so two blocked corners push twice as far.
                pushX += cornX - probeX;
                pushY += cornY - probeY;
                blockCnt++;

                // Steering correction: when driving into the wall, turn away
                // and snap the heading to the target.
                if ((speed > 0 && c < 2) || (speed < 0 && c > 1))
                {
                    if(c == 0)
                    { if(speed > 0) turn( 0xF00 ); }
                    else if(c == 1)
                    { if(speed > 0) turn(-0xF00 ); }
                    else if(c == 2)
                    { if(speed < 0) turn( 0xF00 ); }
                    else
                    { if(speed < 0) turn(-0xF00 ); }

                    // Snapping stops the easing step in update from turning back into the wall.
                    angle = targetAngle;
                }
            }
            else
            onTrack[c] = true;
        }

        // === resolution === : apply pushback and slow down.
        if (blockCnt > 0)
        {
            posX -= pushX;
            posY -= pushY;
            // 70% of previous speed
            speed = (speed * 7) / 10;
        }

        // include the surface beneath the centre
        if ((slowdown = Game.obstacleAt(posX, posY)) > maxObstacle)
            maxObstacle = slowdown;

        // inside a wall: stop
        if (maxObstacle == 15)
        {
            this.speed = 0;
            return;
        }

        // Speed limits scale with (15 - obstacleCode) / 15.
        int scaledSpeed = Game.div( (15 - maxObstacle) << 8, 0xF * 0x100 );
        int forward     = Game.mul(maxSpeed, scaledSpeed);
        int reverse     = Game.mul(minSpeed, scaledSpeed);

        if (speed < 0) speed = Game.clamp(speed, reverse, forward);
        else           speed = Game.clamp(speed, reverse, forward);
    }

    // Lap-progress checkpoint detection.
    //
    // The segment advances on (a) sequential +1 hops, or (b) the wrap
    // last->0 (a fresh lap). When a segment is reached, splitTime is set to the
    // current race time. Skipping ahead warns the player.
    private void updateSegment(int segment)
    {
        // -1 means no segment; staying in the same segment does nothing.
        if (segment != -1 && segment != lastSegment)
        {
            if (segment == this.checkpoint + 1)
            {
                // sequential: just bump the checkpoint.
                this.checkpoint = segment;
                this.splitTime = Game.raceTime;
                Game.onCheckpoint();
            }
            else if (segment == 0 && this.checkpoint == Game.lastCheckpoint &&
                     lastSegment == Game.lastCheckpoint       )
            {
                // wrap: fresh lap.
                this.checkpoint = 0;
                this.splitTime = Game.raceTime;
                this.currentLap++;

                if (this.currentLap == Game.totalLaps)
                {
                    // Requires parent to be set; throttle goes to coast and phase 0 stops think
                    // from driving.
                    parent.setSteerMode(0);
                    parent.phase    = 0;
                    Game.onRaceFinished(parent.child);
                }
                else
                    Game.onLapCompleted(this);

                Game.onCheckpoint();
            }
            else if (segment != this.checkpoint &&
                    ((lastSegment != Game.lastCheckpoint && segment != lastSegment + 1) ||
                    (lastSegment == Game.lastCheckpoint && segment != 0))   )
            {
                if (parent.isPlayer())
                    Game.showMessage(3);
            }

            // Updated on every new segment, including out-of-order ones.
            lastSegment = segment;
        }
    }

    public final boolean isFinished()
    {
        if(this.currentLap >= Game.totalLaps)
            return true;
        return false;
    }

	// Recompute the four world-space bbox corners from current position/angle.
	private void updateCorners()
	{
        int sa = Game.sin(targetAngle);
        int ca = Game.cos(targetAngle);

        // Half width 112 and half length 176; corners 0 and 1 are the front, and 0-1-2-3 go round
        // the box. The shape follows targetAngle.
        int ya = (Game.mul(112,  ca));
        int xa = (Game.mul(112,  sa));
        int xb = (Game.mul(0-176,sa));
        int yb = (Game.mul(0-176,ca));

        cornerX[0] = (posX + xb + ya);
        cornerY[0] = (posY + yb - xa);

        cornerX[2] = (posX - xb - ya);
        cornerY[2] = (posY + xa - yb);

        cornerX[1] = (posX + xb - ya);
        cornerY[1] = (posY + yb + xa);

        cornerX[3] = (posX + ya - xb);
        cornerY[3] = (posY - yb - xa);
	}

	// Edge-against-edge test of the two bounding boxes.
	public final boolean collidesWith(Kart other)
	{
		// Cheap distance prefilter.
		if ((Game.square(posX - other.posX) + Game.square(posY - other.posY)) >= MAX_DIST_SQ)
			return false;

		for (int i = 4; --i >= 0;)
		{
			// Pairs each corner with the previous one, giving all four sides of the box.
			int i2 = (i != 0) ? (i - 1) : 3;
			for (int j = 4; --j >= 0;)
			{
				int j2 = (j != 0) ? (j - 1) : 3;

				if (Game.segmentsIntersect(cornerX[i],       cornerY[i],       cornerX[i2],       cornerY[i2],
                         other.cornerX[j], other.cornerY[j], other.cornerX[j2], other.cornerY[j2]))
                    return true;
			}
		}
		return false;
	}

	public final boolean isNear(Kart other)
	{
		// Squared-distance check.
		long dx = posX - other.posX, dy = posY - other.posY;
		// Radius 240 units, since 240 * 240 = 57600.
		if ((dx * dx) + (dy * dy) < 57600L) // radius^2
			return true;
		return false;
	}

    // Nudge along the given heading while all corners are on track,
    // losing 10% of the speed.
	public final void applyBounce(int target, boolean invertBounce)
	{
		// onTrack comes from the last resolveCollisions, so a kart touching a wall is never
		// nudged.
		if (!onTrack[0] || !onTrack[1] || !onTrack[2] || !onTrack[3])
			return;

		int velX = -Game.mul(Game.sin(target), 51);
        int velY = -Game.mul(Game.cos(target), 51);

        int dstX, dstY;

		if (invertBounce)
		{
			dstX = -velX; dstY = -velY;
		}
		else
		{
			dstX =  velX; dstY =  velY;
		}

		posX += dstX;
        posY += dstY;

        updateCorners();

        // Keeps 90%, e.g. 100 becomes 90.
        speed = (speed * 9) / 10;
    }

    public final void think()
    {
        // Only phase 1, set by markReady, drives; the other phases leave the controls unchanged.
        if(this.phase != 1)
        {
            return;
        }
        if (this.kind == 0)
        {
            int sense = 0;

            // Only full-strength steering (±2) is produced here; the throttle never leaves mode 1
            // or 2.
            if ((Keypad.keys & 4) != 0)
                sense = -2;
            else if ((Keypad.keys & 8) != 0)
                sense = 2;

            setSteerInput(sense);

            if ((Keypad.keys & 0x10) != 0 || (Keypad.keys & 2) != 0)
                setSteerMode(2);
            else
                setSteerMode(1);
        } // player
        else if (kind == 1)
        {
            int diff  = Game.angleOf(targetX - this.child.posX, targetY - this.child.posY);

            int delta = Game.angleDiff(this.child.angle, diff);

            // No steering within ±10° (0xA00), half strength up to ±20° (0x1400), full beyond.
            if (delta > 0xA00 && delta <= 0xB400)
                setSteerInput((delta > 0x1400) ? (-2) : (-1));

            else if (delta > 0xB400 && delta < 0x15E00)
                setSteerInput((delta < 0x15400) ? (2) : (1));
            else
                setSteerInput(0);

            setSteerMode(1);
            // Switches waypoint once kart and waypoint are within 384 units on both axes.
            if(Game.rectsOverlap(targetX -192, targetY  - 192, 384, 384,
                    this.child.posX - 192, this.child.posY - 192, 384, 384))
                setTrack(Game.nextWaypoint(trackId)); // nextPoint
        }
        else if (kind == 2)
        {
            if (phase != 0 && Game.raceTime >= nextCheck)
            {
                // Wraps past lastCheckpoint to 0, so updateSegment counts a new lap.
                child.updateSegment(Game.wrap(child.checkpoint + 1, 0, 1 + Game.lastCheckpoint));
                nextCheck = nextCheck + laps;
            }
        }
    }

    public final void tick()
    {
        if(kind == 7)
        {
            advance();

            // Items stop at a wall; the return skips everything else once removed.
            if(Game.obstacleAt(posX, posY) == 15)
            { Game.removeItem(this); return; }

        }
        else if(kind >= 9)
            frame = (frame + 1) % Game.sequenceLength(Game.animation(animId), animSeq);
    }

}
