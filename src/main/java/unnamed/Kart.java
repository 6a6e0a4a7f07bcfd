/*
 * Simulates one track object in fixed-point world units and also serves as the controller for a
 * racing kart. A controller instance holds its kart in kart, and setKart links the two both ways
 * through controller. Each frame, tick on the controller turns key state, a waypoint path or a
 * timer into throttle and steerInput. update on the kart then eases headings, integrates speed and
 * position, pushes the four corners out of walls, and advances checkpoints and laps. Non-racing
 * objects go through setState, step and drawItem instead. setStats must run before driving, since
 * drive reads the speed, grip and turn values it fills.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A kart or another track object. kartType picks the behaviour: 0 to 4 are kart sprites with
 * shadows, 7 is a moving obstacle, 8 is static, and 9 or above is animated. Controller instances
 * drive their kart through tick.
 */
public final class Kart {
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int spriteId;
    public int animFrame;

    /**
     * Must run before placeOnGrid, drive, collides or updateCorners, which all index these arrays.
     * Slots 0 to 3 of the corner arrays hold the outline, and slots 4 and 5 keep the previous rear
     * corners so skid marks can join old and new positions.
     */
    public final void init(int i) {
        this.health = 255;
        this.kartType = i;
        this.cornerX = new int[6];
        this.cornerY = new int[6];
        this.wheelOnTrack = new boolean[4];
    }

    private void placeOnGrid(int i) {
        loadSprite(28 + this.kartType);
        this.throttle = 0;
        this.steerInput = 0;
        this.lastCheckpoint = -1;
        this.checkpoint = -1;
        this.velY = 0;
        this.velX = 0;
        this.speed = 0;
        this.lapCount = 0;
        this.collisions = 0;
        // Stays at Integer.MAX_VALUE until the first checkpoint stamps raceTimer into it.
        this.checkpointTime = Integer.MAX_VALUE;
        this.labelTimer = 0;
        this.heading = GameUtil.startHeading(i);
        // Starting with travelHeading equal to heading means drive does not spend its first
        // updates easing one toward the other.
        this.travelHeading = this.heading;
        setPos(GameUtil.startX(i), GameUtil.startY(i));
        // Corners are rebuilt here so the first collision pass sees the grid pose, not a stale
        // one.
        updateCorners();
    }

    public final void draw(Graphics g) {
        // Arguments are evaluated left to right, so computeFrame updates transform before the
        // transform argument is read. The shadow sprite 27 is drawn 2 pixels down and right, and
        // the kart is drawn over it.
        GameUtil.drawSprite(GameUtil.sprite(27), g, computeFrame(), screenX() + 2, screenY() + 2, transform);
        GameUtil.drawSprite(GameUtil.sprite(spriteId), g, computeFrame(), screenX(), screenY(), transform);
        // labelTimer is set to 12 by bump, so the score label shows for 12 updates while update
        // counts it down.
        if (this.labelTimer > 0) {
            int fontId = GameUtil.fontId(35);
            g.setColor(0xff0000);
            GameUtil.drawText(fontId, g, "+" + GameUtil.formatNumber(3000), GameUtil.toScreenX(this.posX), GameUtil.toScreenY(this.posY), 3);
        }
    }

    /**
     * Collisions run again after drive has already handled them, and laps stop counting once
     * TOTAL_LAPS is reached.
     */
    public final void update() {
        drive();
        applyCollisions();
        if (lapCount < GameUtil.TOTAL_LAPS) {
            // checkLap ignores -1, which is the value passed when the kart centre is on no
            // checkpoint.
            checkLap(GameUtil.checkpointAt(posX, posY, 176));
        }
        if (this.labelTimer > 0) {
            this.labelTimer--;
        }
    }

    public final boolean isFinished() {
        if (lapCount >= GameUtil.TOTAL_LAPS) {
            return true;
        }
        return false;
    }

    public final boolean collides(Kart other) {
        // A cheap centre-distance test runs first, so the 16 edge-pair tests run only for karts
        // that are close.
        if (GameUtil.square(this.posX - other.posX) + GameUtil.square(this.posY - other.posY) < NEAR_RADIUS_SQ) {
            int i = 4;
            while (--i >= 0) {
                // Corners 0 to 3 go round the outline in order, so pairing each with the previous
                // one (0 wraps to 3) gives the four sides.
                int i1 = i != 0 ? i - 1 : 3;
                int j = 4;
                while (--j >= 0) {
                    int k = j != 0 ? j - 1 : 3;
                    if (GameUtil.segmentsCross(this.cornerX[i], this.cornerY[i], this.cornerX[i1], this.cornerY[i1], other.cornerX[j], other.cornerY[j], other.cornerX[k], other.cornerY[k])) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    public final boolean isNear(Kart other) {
        long dx = this.posX - other.posX;
        long dy = this.posY - other.posY;
        // 57600 is 240 squared, so this is true when the centres are less than 240 units apart.
        // Squaring in long keeps large offsets from overflowing int.
        if (dx * dx + dy * dy < 57600L) {
            return true;
        }
        return false;
    }

    public final void bump(Kart other) {
        // Only moving obstacles (type 7) react. The obstacle is sent off around this kart's facing
        // heading, and the player earns 3000 points with a "+3000" label.
        if (other.kartType == 7) {
            other.knockAway(heading);
            labelTimer = 12;
            GameUtil.addScore(3000);
        }
    }

    public final boolean hasFlag(int i) {
        if ((flags & i) != 0)
            return true;
        else
            return false;
    }

    private void setFlag(int i, boolean flag) {
        if (flag)
            flags |= i;
        else
            flags &= ~i;
    }

    private void loadSprite(int i) {
        this.spriteId = i;
        // transform is reset before refreshSprite because the frame size it measures depends on
        // transform.
        this.transform = 0;
        refreshSprite();
    }

    private void setAnimation(int i) {
        this.animId = i;
        setSequence(0);
    }

    private void setSequence(int i) {
        // The frame restarts only when the sequence actually changes, so calling this every frame
        // with the same value does not freeze the animation at frame 0.
        if (this.animSeq != i) {
            this.animSeq = i;
            this.animFrame = 0;
        }
    }

    private void setPos(int i, int j) {
        this.posX = i;
        this.posY = j;
    }

    private void refreshSprite() {
        int i = GameUtil.sprite(this.spriteId);
        // Shifting by 8 and dividing by 16 multiplies the pixel size by 16, so a 20-pixel frame
        // becomes 320 world units.
        this.spriteW = (GameUtil.frameWidth(i, this.transform) << 8) / 16;
        this.spriteH = (GameUtil.frameHeight(i, this.transform) << 8) / 16;
    }

    private int screenX() {
        // Offsets from the centre by half the sprite size to get the top-left corner used for
        // drawing.
        return GameUtil.toScreenX(this.posX - this.spriteW / 2);
    }

    private int screenY() {
        return GameUtil.toScreenY(this.posY - this.spriteH / 2);
    }

    /**
     * Maps heading to a rotation frame from 0 to 7 and sets transform from the quadrant.
     */
    private final int computeFrame() {
        int i = this.heading;
        // A full turn of 92160 maps to 32 steps, 8 per quadrant. For example, heading 11520 gives
        // 11520 * 8 / 90 = 1024, then 1024 >> 8 = 4, so frame 4 in quadrant 0. Heading 23040 gives
        // step 8, so frame 0 with DIRECTION_TRANSFORMS[1].
        i = i * 8 / 90;
        i >>= 8;
        int j = i % 8;
        this.transform = DIRECTION_TRANSFORMS[i / 8];
        return j;
    }

    /**
     * Eases travelHeading toward heading by at most turnLimit per update, taking the shorter way.
     * 46080 is half of 92160, so 92160 is a full turn. Turning strength scales with speed relative
     * to topSpeed.
     */
    private final void drive() {
        int turnStrength;
        if (!GameUtil.angleEquals(travelHeading, heading)) {
            // diff is how far heading is ahead of travelHeading. For example, travelHeading 1000
            // and heading 5000 give diff 4000, which takes the first branch. travelHeading then
            // rises by turnLimit, or snaps to 5000 when turnLimit exceeds 4000.
            int diff = GameUtil.normalizeAngle(heading - travelHeading);
            int diff_neg = GameUtil.normalizeAngle(-diff);
            if (heading > travelHeading && diff <= 46080
                    || heading < travelHeading && diff_neg > 46080) {
                travelHeading = diff < turnLimit ? heading : GameUtil.normalizeAngle(travelHeading + turnLimit);
            } else {
                travelHeading = diff_neg < turnLimit ? heading : GameUtil.normalizeAngle(travelHeading - turnLimit);
            }
        }
        if (throttle == 0) {
            // Coasting adds decel, which setStats makes negative (row 0: -64 * 83 / 1000 = -5 per
            // update). Speed floors at 0 here, so coasting never starts reversing.
            speed = Math.max(0, speed + decel);
        } else if (throttle == 1) {
            applyAccel(accel);
        } else if (throttle == 2) {
            // Braking reuses decel through applyAccel, which clamps only at minSpeed. Since
            // minSpeed is negative, holding the brake carries the kart past 0 into reverse.
            applyAccel(decel);
        }
        // Steering strength grows with speed as a fraction of topSpeed, scaled by handling, so a
        // stopped kart cannot turn.
        turnStrength = GameUtil.ratio(speed, topSpeed);

        turnStrength = GameUtil.mulFixed(handling, turnStrength);
        // Inputs of -1 and 1 steer at half strength and -2 and 2 at full strength. Negative input
        // turns heading in the positive direction.
        if (steerInput < 0) {
            steer(steerInput == -1 ? turnStrength / 2 : turnStrength);
        } else if (steerInput > 0) {
            steer(steerInput == 1 ? -turnStrength / 2 : -turnStrength);
        }
        // The rear corners are saved before the move so each skid mark spans from the old
        // rear-wheel positions to the new ones.
        cornerX[4] = cornerX[2];
        cornerY[4] = cornerY[2];
        cornerX[5] = cornerX[3];
        cornerY[5] = cornerY[3];
        // Velocity follows travelHeading, not heading. While travelHeading lags behind during a
        // turn, the kart slides sideways relative to the way it faces.
        velX = -GameUtil.mulFixed(speed, GameUtil.sin(travelHeading));
        velY = -GameUtil.mulFixed(speed, GameUtil.cos(travelHeading));
        move();
        updateCorners();
        if (GameUtil.isVisible(this)) {
            int surface2 = GameUtil.surfaceAt(cornerX[2], cornerY[2]);
            int surface3 = GameUtil.surfaceAt(cornerX[3], cornerY[3]);
            int slip = GameUtil.angleDiff(travelHeading, heading);
            // 88320 is 92160 minus 3840, so skid marks appear when the two headings differ by more
            // than 3840 either way.
            if (slip > 3840 && slip < 88320) {
                GameUtil.addSkidMark(cornerX[2], cornerY[2], cornerX[4], cornerY[4], GameUtil.skidColours[surface2]);
                GameUtil.addSkidMark(cornerX[3], cornerY[3], cornerX[5], cornerY[5], GameUtil.skidColours[surface3]);
            }
            // Dust is thrown only at half topSpeed or more. Front corners throw it on surfaces 6
            // and 7, with flag bits chosen by which front corner has the smaller X. Rear corners
            // throw it on surfaces below 6, with flag 3.
            if (speed >= topSpeed / 2) {
                int driftY = cornerY[1] > cornerY[3] ? 32 : 16;
                int front;
                if ((front = GameUtil.surfaceAt(cornerX[0], cornerY[0])) == 7 || front == 6)
                    GameUtil.addDust(GameUtil.dustColours[front], cornerX[0], cornerY[0], (cornerX[0] < cornerX[1] ? 8 : 4) | (front != 7 ? driftY : 2));
                if ((front = GameUtil.surfaceAt(cornerX[1], cornerY[1])) == 7 || front == 6)
                    GameUtil.addDust(GameUtil.dustColours[front], cornerX[1], cornerY[1], (cornerX[0] > cornerX[1] ? 8 : 4) | (front != 7 ? driftY : 2));
                if (surface2 < 6)
                    GameUtil.addDust(GameUtil.dustColours[surface2], cornerX[2], cornerY[2], 3);
                if (surface3 < 6)
                    GameUtil.addDust(GameUtil.dustColours[surface3], cornerX[3], cornerY[3], 3);
            }
        }
        applyCollisions();
    }

    private final void updateCorners() {
        // Corners follow heading, not travelHeading, so the outline turns with the sprite even
        // while drifting.
        int s = GameUtil.sin(this.heading);
        int c = GameUtil.cos(this.heading);
        int sideX = GameUtil.mulFixed(112, c);
        int sideY = GameUtil.mulFixed(112, s);
        int frontX = GameUtil.mulFixed(-176, s);
        int frontY = GameUtil.mulFixed(-176, c);
        // The outline is 224 wide (twice 112) and 352 long (twice 176). Corners 0 and 1 are at the
        // front and 2 and 3 at the rear, and corners 0 and 3 share the +side offset.
        this.cornerX[0] = this.posX + frontX + sideX;
        this.cornerY[0] = this.posY + frontY - sideY;
        this.cornerX[2] = this.posX - frontX - sideX;
        this.cornerY[2] = this.posY + sideY - frontY;
        this.cornerX[1] = this.posX + frontX - sideX;
        this.cornerY[1] = this.posY + frontY + sideY;
        this.cornerX[3] = this.posX + sideX - frontX;
        this.cornerY[3] = this.posY - frontY - sideY;
    }


    private final void applyCollisions() {
        int maxCell = 0;
        int hits = 0;
        int pushX = 0;
        int pushY = 0;
        int corner = 4;
        while (--corner >= 0) {
            int cx = this.cornerX[corner];
            int cy = this.cornerY[corner];
            int cell;
            if ((cell = GameUtil.roughnessAt(cx, cy)) > maxCell) {
                maxCell = cell;
            }

            // Roughness 15 is solid: the corner is marked off-track, and later speed drops to 0 if
            // any sample reads 15.
            if (cell == 15) {
                this.wheelOnTrack[corner] = false;
                // bisect between the kart centre and the blocked corner to find the wall edge
                int insideX = this.posX;
                int insideY = this.posY;
                int wallX = cx;
                int wallY = cy;
                {
                    // Eight halvings shrink the centre-to-corner span (about 209 units for this
                    // outline) to under 1 unit. The corner can then be pushed back by its depth
                    // past the wall edge.
                    int iterations = 8;
                    while (--iterations >= 0) {

                        int midX = (insideX + wallX) / 2;
                        int midY = (insideY + wallY) / 2;
                        if (GameUtil.roughnessAt(midX, midY) == 15) {
                            wallX = midX;
                            wallY = midY;
                        } else {
                            insideX = midX;
                            insideY = midY;
                        }
                    }
                }
                // Pushes from every blocked corner add up, so two corners in the same wall move
                // the kart back by both depths.
                pushX += cx - wallX;
                pushY += cy - wallY;
                hits++;
                // a leading corner hitting the wall turns the kart away from it
                if (this.speed > 0 && corner < 2 || this.speed < 0 && corner > 1) {
                    if (corner == 0) {
                        if (this.speed > 0) {
                            steer(3840);
                        }
                    } else if (corner == 1) {
                        if (this.speed > 0) {
                            steer(-3840);
                        }
                    } else if (corner == 2) {
                        if (this.speed < 0) {
                            steer(3840);
                        }
                    } else if (corner == 3 && this.speed < 0) {
                        steer(-3840);
                    }
                    this.travelHeading = this.heading;
                }
            } else
                this.wheelOnTrack[corner] = true;
        }
        if (hits > 0) {
            this.posX -= pushX;
            this.posY -= pushY;
            // Any wall contact keeps 70% of the speed, e.g. 100 becomes 70.
            this.speed = this.speed * 7 / 10;
        }
        int centerCell;
        // The centre is sampled too, so rough ground between the corners still limits speed.
        if ((centerCell = GameUtil.roughnessAt(this.posX, this.posY))
                > maxCell) {
            maxCell = centerCell;
        }
        if (maxCell == 15) {
            this.speed = 0;
        } else {
            // 3840 is 15 * 256, so grip is the fraction (15 - maxCell) / 15 in GameUtil.ratio's
            // scale. Roughness 0 allows full topSpeed, and higher roughness lowers both speed
            // limits in proportion.
            int grip = GameUtil.ratio((15 - maxCell) * 256, 3840);
            int maxSpeed = GameUtil.mulFixed(this.topSpeed, grip);
            if (this.speed < 0)
                this.speed = GameUtil.clampValue(this.speed, GameUtil.mulFixed(this.minSpeed, grip), maxSpeed);
            else
                this.speed = GameUtil.clampValue(this.speed, GameUtil.mulFixed(this.minSpeed, grip), maxSpeed);
        }
    }

    private void checkLap(int cur_cp) {
        if (cur_cp != -1) {
            // Comparing with lastCheckpoint counts each checkpoint once per entry, however many
            // updates the kart spends on it.
            if (cur_cp != lastCheckpoint) {
                // Only the next checkpoint in order advances progress. A lap completes only when
                // the kart reaches 0 straight from LAST_CHECKPOINT after passing every checkpoint
                // in order.
                if (cur_cp == checkpoint + 1) {
                    checkpoint++;
                    checkpointTime = GameUtil.raceTimer;
                    GameUtil.playCheckpointSound();
                } else if (cur_cp == 0 && checkpoint == GameUtil.LAST_CHECKPOINT && lastCheckpoint == GameUtil.LAST_CHECKPOINT) {
                    checkpoint = 0;
                    checkpointTime = GameUtil.raceTimer;
                    // The final lap ends the race through controller. controller must be set by
                    // setKart before any lap can complete, and the same holds for the wrong-way
                    // test below.
                    if (++lapCount == GameUtil.TOTAL_LAPS)
                        controller.finishRace();
                    else
                        GameUtil.onLap(this);
                    GameUtil.playCheckpointSound();
                } else if (cur_cp != checkpoint && (lastCheckpoint != GameUtil.LAST_CHECKPOINT && cur_cp != lastCheckpoint + 1 || lastCheckpoint == GameUtil.LAST_CHECKPOINT && cur_cp != 0) && controller.isPlayer())
                    GameUtil.playSound(3);
                lastCheckpoint = cur_cp;
            }
        }
    }

    private void knockAway(int i) {
        setFlag(2, false);
        // 11520 is an eighth of 92160, so the obstacle leaves 45 degrees to one side of the
        // hitter's heading at a fixed speed of 169. step then applies that velocity each frame.
        int randAngle = i + (GameUtil.randomBool() ? 11520 : -11520);
        velX = -GameUtil.mulFixed(169, GameUtil.sin(randAngle));
        velY = -GameUtil.mulFixed(169, GameUtil.cos(randAngle));
    }



    private final boolean allWheelsOnTrack() {
        if (this.wheelOnTrack[0] && this.wheelOnTrack[1]
                && this.wheelOnTrack[2] && this.wheelOnTrack[3])
            return true;
        else
            return false;
    }

    public final void slide(int i, boolean flag) {
        // The push happens only when no corner is in a wall, so a slide cannot shove the kart into
        // one. Each slide also keeps 90% of the speed.
        if (allWheelsOnTrack()) {
            int dx = -GameUtil.mulFixed(GameUtil.sin(i), 51);
            int dy = -GameUtil.mulFixed(GameUtil.cos(i), 51);
            if (flag)
                shift(-dx, -dy);
            else
                shift(dx, dy);
            speed = speed * 9 / 10;
        }
    }

    private void steer(int i) {
        // Keeps heading in the range from 0 to FULL_TURN, which computeFrame relies on to pick a
        // quadrant from 0 to 3.
        heading = GameUtil.wrap(heading + i, 0, GameUtil.FULL_TURN);
    }

    private void applyAccel(int i) {
        // Speed stays between minSpeed, which is negative and allows reversing, and topSpeed.
        speed = GameUtil.clampValue(speed + i, minSpeed, topSpeed);
    }

    private void move() {
        this.posX += this.velX;
        this.posY += this.velY;
    }

    private final void shift(int i, int j) {
        this.posX += i;
        this.posY += j;
        // Unlike move, shift rebuilds the corners at once, because slide runs outside drive, which
        // refreshes them itself.
        updateCorners();
    }

    public final void setStats(int[] quality)  {
        // Raw stats are scaled by 83/1000, and each quality point adds STAT_SCALE first. For
        // example, type 0 with quality 0 gets 83 * 1318 / 1000 = 109, and quality 1 gets 83 * 1356
        // / 1000 = 112. kartType must index one of the 4 KART_STATS rows, and quality needs at
        // least 4 entries.
        this.topSpeed = 83 * (KART_STATS[this.kartType][0] + quality[0] * STAT_SCALE[0]) / 1000; // topSpeed
        this.minSpeed = 83 * KART_STATS[this.kartType][4] / 1000; // minSpeed
        this.accel = 83 * (KART_STATS[this.kartType][1] + quality[1] * STAT_SCALE[1]) / 1000; // accel
        this.decel = 83 * KART_STATS[this.kartType][5] / 1000;
        this.handling = 83 * (KART_STATS[this.kartType][2] + quality[2] * STAT_SCALE[2]) / 1000;
        // turnRate is not rescaled, unlike the other stats.
        this.turnRate = KART_STATS[this.kartType][3] + quality[3] * STAT_SCALE[3];
        // Per-update heading catch-up limit used by drive.
        this.turnLimit = GameUtil.mulFixed(this.handling, this.turnRate);
    }


    public final void setKartType(int i) {
        // For a controller, this type selects the tick behaviour: 0 is player keys, 1 is waypoint
        // following, 2 is the timed rival.
        kartType = i;
        kart = new Kart();
    }

    public final void setKart(Kart kart) {
        this.kart = kart;
        kart.controller = this;
    }

    public final void start(int i) {
        // Mode 0 keeps tick idle until markReady sets mode 1.
        this.mode = 0;

        if (this.kartType == 1) {
            setPathIndex(0);
        } else if (this.kartType == 2) {
            // The rival's time comes from RIVAL_TIMES at i - 1, so i counts grid slots from 1 for
            // that lookup.
            setTimeLimit(GameUtil.lookup(GameUtil.RIVAL_TIMES, i - 1));
        }
        // A rival kart is never placed on the grid, because it advances only on the timer in
        // tickRival.
        if (this.kartType != 2) {
            this.kart.placeOnGrid(i);
        }
    }

    public final void markReady() {
        this.mode = 1;
    }

    private void finishRace() {
        setThrottle(0);
        // Setting mode back to 0 stops tick from driving the kart again after it is removed.
        this.mode = 0;
        GameUtil.removeKart(this.kart);
    }

    public final void finishAtTimeLimit() {
        // Forces the kart to count as finished, with the time limit as its last checkpoint time,
        // so isFinished reports true.
        this.kart.lapCount = GameUtil.TOTAL_LAPS;
        this.kart.checkpoint = 0;
        this.kart.checkpointTime = this.timeLimit;
    }


    public final void tick()
    {
        if (this.mode == 1)
        {
            if (this.kartType == 0)
            {
                tickPlayer();
            }
            else if (this.kartType == 1)
            {
                tickNpc();
            }
            else if (this.kartType == 2)
            {
                tickRival();
            }
        }
    }

    private final void setPathIndex(int index)
    {
        this.pathIndex = index;
        // pickLane chooses which point of this waypoint to aim at, and the target is the waypoint
        // position for that choice.
        int step = GameUtil.pickLane(this.pathIndex);
        this.targetX = GameUtil.waypointX(this.pathIndex, step);
        this.targetY = GameUtil.waypointY(this.pathIndex, step);
    }

    private void setTimeLimit(int i)
    {
        this.timeLimit = i;
        // The remainder of the division is used as the first check time, so the last of
        // LAST_CHECKPOINT steps lands exactly on the limit. For example, a limit of 1000 with a
        // LAST_CHECKPOINT of 7 gives an interval of 142 and a first check at 1000 - 994 = 6.
        this.checkpointInterval = i / GameUtil.LAST_CHECKPOINT;
        this.nextCheckTime = i - this.checkpointInterval * GameUtil.LAST_CHECKPOINT;
    }

    private void tickRival()
    {
        if ((this.mode != 0) && (GameUtil.raceTimer >= this.nextCheckTime))
        {
            // Advances the timed rival's checkpoint on a timer rather than by position, every
            // checkpointInterval ticks.
            this.kart.checkLap(GameUtil.wrap(this.kart.checkpoint + 1, 0, 1 + GameUtil.LAST_CHECKPOINT));
            this.nextCheckTime += this.checkpointInterval;
        }
    }

    private final void advancePath()
    {
        setPathIndex(GameUtil.nextWaypoint(this.pathIndex));
    }

    private final boolean isNearTarget()
    {
        // Two 384-unit boxes centred on the target and the kart are compared, so the waypoint
        // counts as reached once the centres are close on both axes.
        return GameUtil.rectOverlap(this.targetX - 192, this.targetY - 192, 384, 384,
                this.kart.posX - 192, this.kart.posY - 192,
                384, 384);
    }

    private void tickNpc()
    {
        int heading = GameUtil.atan2(this.targetX - this.kart.posX, this.targetY - this.kart.posY);
        // The angle error is measured from travelHeading, the actual direction of motion, not from
        // the facing heading.
        int angleDiff = GameUtil.angleDiff(this.kart.travelHeading, heading);
        // 2560 is a dead zone where the kart stops steering. 89600 and 87040 are 92160 minus 2560
        // and minus 5120, so errors beyond 5120 either way get full steering and smaller ones get
        // half.
        if ((angleDiff > 2560) && (angleDiff <= 46080))
        {
            setSteer(angleDiff > 5120 ? -2 : -1);
        }
        else if ((angleDiff > 46080) && (angleDiff < 89600))
        {
            setSteer(angleDiff < 87040 ? 2 : 1);
        }
        else {
            setSteer(0);

        }
        // The NPC never brakes or coasts; it only changes steering.
        setThrottle(1);
        if (isNearTarget())
        {
            advancePath();
        }
    }

    private void setThrottle(int u)
    {
        this.kart.throttle = u;
    }

    private void setSteer(int v)
    {
        this.kart.steerInput = v;
    }

    private void tickPlayer()
    {
        int i = 0;
        // Keys 0x4 and 0x8 steer fully left and right. Key 0x10 or 0x2 switches to the throttle
        // 2 acceleration.
        if ((Input.keys & 0x4) != 0){
            i = -2;
        }else if ((Input.keys & 0x8) != 0) {
            i = 2;
        }
        setSteer(i);
        if (((Input.keys & 0x10) == 0) && ((Input.keys & 0x2) == 0)) {
            setThrottle(1);
        } else {
            setThrottle(2);
        }
    }

    public final boolean isPlayer() {
        if(this.kartType == 0){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places a non-racing object. For type 9 and above the heading's high byte becomes the
     * transform and the parallax is 0.
     */
    public final void setState(int kartType, int x, int y, int heading) {
        // Track objects start at 240 health, while racing karts start at 255 from init.
        this.health = 240;

        // Flag 2 marks moving obstacles only, and knockAway clears it once one is hit.
        setFlag(2, kartType == 7);

        if (kartType >= 9) {
            loadSprite(32);
            setAnimation(34);
            setSequence(kartType - 9);
            this.transform = heading >> 8;
            heading = 0;
        } else {
            // Type 8 uses sprite 26 and every other type below 9 uses sprite 24, with kartType
            // picking the frame in drawItem.
            loadSprite(kartType == 8 ? 26 : 24);
        }
        this.kartType = kartType;
        setPos(x, y);
        // For type 9 and above, heading was zeroed above, so these objects never get the parallax
        // offset.
        this.parallax = heading;
    }

    public final void drawItem(Graphics g)
    {
        int sprite = GameUtil.sprite(this.spriteId);
        if (this.kartType == 8)
        {
            // Static items are drawn at their position as the top-left corner, with no centring.
            GameUtil.drawSprite(sprite, g, 0, GameUtil.toScreenX(this.posX), GameUtil.toScreenY(this.posY));
            return;
        }
        int lx;
        int ly;
        if (this.kartType >= 9)
        {
            int i = GameUtil.spriteWidth(sprite) / 2;
            lx = GameUtil.toScreenX(this.posX) - i;
            ly = GameUtil.toScreenY(this.posY) - i;
            int frame = GameUtil.frameOf(GameUtil.animTable(this.animId), this.animSeq, this.animFrame);
            // Shadow sprite 33 is drawn first with the same frame and transform, then the object
            // over it.
            GameUtil.drawSprite(GameUtil.sprite(33), g, frame, lx, ly, this.transform);
            GameUtil.drawSprite(sprite, g, frame, lx, ly, this.transform);
            return;
        }
        // Offsets the sprite away from the camera in proportion to parallax, and 38400 is the
        // divisor.
        lx = this.posX + (this.posX - GameUtil.cameraX) * this.parallax / 38400;
        // For example, parallax 3840 and an object 1000 units right of the camera shift it a
        // further 1000 * 3840 / 38400 = 100 units.
        ly = this.posY + (this.posY - GameUtil.cameraY) * this.parallax / 38400;
        if (this.kartType <= 4)
        {
            // The shadow uses the ground position, not the parallax-shifted one, so raised objects
            // appear to float above it. Subtracting each coordinate's parity puts the shadow on an
            // even pixel of the translated screen.
            int shadowX = GameUtil.toScreenX(this.posX) - GameUtil.spriteWidth(sprite) / 4;
            int shadowY = GameUtil.toScreenY(this.posY) - GameUtil.spriteHeight(sprite) / 4;
            shadowX -= GameUtil.abs(shadowX + g.getTranslateX()) % 2;
            shadowY -= GameUtil.abs(shadowY + g.getTranslateY()) % 2;
            GameUtil.drawSprite(sprite, g, this.kartType <= 1 ? 2 : 5, shadowX, shadowY);
        }
        // The object frame index is its kartType, drawn centred on the parallax-shifted position.
        GameUtil.drawSprite(sprite, g, this.kartType, GameUtil.toScreenX(lx) - GameUtil.spriteWidth(sprite) / 2, GameUtil.toScreenY(ly) - GameUtil.spriteHeight(sprite) / 2);
    }

    public final void step() {
        if (this.kartType == 7) {
            move();
            // A knocked-away obstacle is removed as soon as its centre reaches solid roughness 15.
            if (GameUtil.roughnessAt(this.posX, this.posY) == 15) {
                GameUtil.removeItem(this);
                return;
            }
        } else if (this.kartType >= 9) {
            advanceFrame();
        }
    }

    private void advanceFrame() {
        // Wraps to frame 0 after the last frame of the current sequence, so the animation loops.
        this.animFrame = (this.animFrame + 1) % GameUtil.frameCountOf(GameUtil.animTable(this.animId), this.animSeq);
    }

    /**
     * Set on a kart by setKart to its controller, which checkLap calls for finishing and player
     * checks.
     */
    public Kart controller;
    public Kart kart;
    /**
     * Signed: negative values mean reversing, down to minSpeed.
     */
    public int speed;
    /**
     * The direction of actual motion, which lags behind heading by at most turnLimit per update.
     */
    public int travelHeading;
    public int heading;
    public int topSpeed;
    private int minSpeed;
    private int accel;
    private int decel;
    private int handling;
    private int turnRate;
    private int turnLimit;
    /**
     * False for a corner that was on roughness 15 in the last collision pass; slide acts only when
     * all four are true.
     */
    private boolean[] wheelOnTrack;
    private int[] cornerX;
    private int[] cornerY;

    public int parallax;
    public int spriteW;
    public int spriteH;
    public int animId;
    public int animSeq;
    public int transform;
    public int flags; //flag 2 = type == 7;

    public int throttle;
    public int steerInput;
    public int collisions;

    public int lapCount;
    /**
     * Index of the last checkpoint passed in order, -1 before the first.
     */
    public int checkpoint;
    public int checkpointTime;
    private int lastCheckpoint;
    private int labelTimer;

    /**
     * 0 keeps tick idle and 1 runs the controller's per-type logic.
     */
    public int mode;
    private int pathIndex;
    private int checkpointInterval;
    private int nextCheckTime;
    public int timeLimit;
    private int targetX;
    private int targetY;

    public int health;
    public int kartType;

    /**
     * Columns are top speed, acceleration, handling, turn rate, minimum speed and coasting
     * deceleration. All but turn rate are scaled by 83/1000 in setStats. Rows are indexed by
     * kartType and line up with KART_NAMES.
     */
    public static final int[][] KART_STATS =
            {
                    {1318, 92, 32768, 135, -537, -64},
                    {1356, 87, 32512, 138, -563, -71},
                    {1280, 79, 33280, 153, -512, -71},
                    {1280, 79, 33024, 161, -512, -64},
            };

    /**
     * Added per quality point to the first four KART_STATS columns before scaling.
     */
    public static final int[] STAT_SCALE = {38, 7, 256, 5};

    /**
     * Indexed by the heading quadrant from computeFrame, giving the sprite transform for that
     * quarter turn.
     */
    public static final int[] DIRECTION_TRANSFORMS = {0, 6, 3, 5};

    public static final String[] KART_NAMES = {
            "COUGAR Pouncer",
            "NICORA Diavolo",
            "EMC Nippy",
            "SHIMIZU Ranger",
    };


    public static final int[] STAT_MAX = {1024, 38, 29440, 102};

    private static final int HALF_SIZE = GameUtil.toWorld(680) / 2;
    /**
     * Square of twice HALF_SIZE divided by 256, computed in long. It is compared against the sum
     * of GameUtil.square on dx and dy.
     */
    private static final int NEAR_RADIUS_SQ = (int) ((long) (2 * HALF_SIZE) * (2 * HALF_SIZE) >> 8);



}
