/**
 * A tank, turret, building or gateway: the player (actors[0]), an ally or an enemy. MissionScene
 * wakes and parks it (setAi), gives it actions (setAction), runs them a frame at a time (update),
 * hits it and draws it. Headings run 0 to 11 clockwise from up.
 */
public final class Actor {
    /**
     * Starting health of types below 11, and the cap on any healing in hit.
     */
    public static short maxHealth = 200;
    /**
     * Frames an enemy must have been in view before it may fire.
     */
    public static int gracePeriod;
    public static short repairAmount;
    /**
     * 10 px along each heading: x is AHEAD[h], y is AHEAD[(h + 9) % 12]. Divided by 10 it gives
     * the unit step of the four driving headings.
     */
    private static final byte[] AHEAD = {0, 5, 9, 10, 9, 5, 0, -5, -9, -10, -9, -5};

    /**
     * Index of this actor in MissionScene.allActors. probe searches outward from it, so it must
     * match the actor's place in that posY-sorted array.
     */
    public short slot;
    public final byte typeId;
    public final byte subType;
    public byte aiState;
    public short posX;
    public short posY;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public short health;
    public byte direction;
    public byte angle;
    public boolean ready;
    public boolean solid;
    /**
     * Frames since the actor came into view (MissionScene resets it to -1 then). Spawned past the
     * grace period, so scripted actors fire at once.
     */
    public int framesInView = gracePeriod;
    /**
     * Set on a chaser by each shot that hits it: [0] is whether the shot travelled along headings
     * 0 to 5. Its explosion and wreck are mirrored by it.
     */
    public final boolean[] hitFlags = new boolean[3];
    private final byte drop;
    /**
     * -1 means no action; done and a fresh actor both leave it there.
     */
    private byte action = -1;
    private byte target;
    private int moved;
    /**
     * Segment and tick of the firing or explosion animation, and of the body's tread animation.
     */
    private final byte[] anim = {0, -1};
    private final byte[] tread = new byte[2];

    /**
     * variant is the pickup left on destruction: -1 none, 0 repair, 1 weapon.
     */
    public Actor(short slot, byte type, short x, short y, int heading, int variant) {
        this.slot = slot;
        typeId = type;
        posX = x;
        posY = y;
        direction = angle = (byte) heading;
        drop = (byte) variant;
        // Light 10, medium 20, commander 40, boss 80, chaser 5, turret and gateway 30, buildings
        // 20.
        health = type < 11 ? maxHealth : (short) (type < 15 ? 10 << type - 11 : type == 20 ? 5 : type == 30 || type == 52 ? 30 : 20);
        subType = (byte) (type > 49 ? 4 : type == 30 ? 3 : 0);
        // The box is measured once, from the first frame of the starting body. Later it only moves
        // with the position and is never re-measured after a turn.
        int[] box = MissionGame.frameBounds(body(), 0, 0, x, y, 0);
        left = box[0];
        top = box[1];
        right = box[2];
        bottom = box[3];
        // Only the player starts awake, so it also drives in the credits, where nothing wakes
        // actors.
        setAi(type == 0 ? (byte) 1 : (byte) -1);
    }

    /**
     * -1 stand, 1 turn the body toward heading and drive, 2 fire along heading, 3 and 4 turn the
     * turret a step clockwise or anticlockwise, 5 the player's shell along heading. Repeating the
     * running action with the same heading lets it run on.
     */
    public void setAction(byte action, byte heading) {
        // An enemy in its grace period stands instead of firing.
        if (action == 2 && typeId > 10 && framesInView < gracePeriod) {
            action = -1;
        }
        // A new action or heading restarts the move count and the animation. The same pair leaves
        // both running.
        if (action != this.action || heading != target) {
            this.action = action;
            target = heading;
            moved = 0;
            anim[0] = 0;
            anim[1] = -1;
            if (action == 2) {
                angle = heading;
                // A chaser has no turret and fires along its own heading.
                if (typeId == 20) {
                    direction = heading;
                }
            }
            // ready is true only for an actor that is in view and standing.
            ready = aiState == 1 && action < 0;
        }
    }

    public void update() {
        // Exploding is not solid but still animates: animation 46 plays to its last frame, then
        // the actor becomes a wreck.
        if (aiState == 4) {
            if (MissionGame.isLastFrame(46, anim[0], anim[1])) {
                setAi((byte) 8);
            } else {
                MissionGame.advanceFrame(46, anim[0], anim[1], false, anim);
            }
            return;
        }
        // Parked actors and wrecks do nothing.
        if (!solid) {
            return;
        }
        if (framesInView < gracePeriod) {
            framesInView++;
        }
        switch (action) {
            case 1:
                if (direction != target) {
                    // One step a frame the short way round. A chaser has no body frames for
                    // headings 2, 4, 8 and 10, so it turns at once.
                    direction = typeId == 20 ? target : (byte) ((direction + ((target - direction + 12) % 12 > 6 ? 11 : 1)) % 12);
                } else {
                    // Pixels a frame: 3 for the player and the chaser, 1 for types above 12, else
                    // 2. With 2 an 18 px cell takes 9 frames.
                    int speed = typeId == 0 || typeId == 20 ? 3 : typeId > 12 ? 1 : 2;
                    // AHEAD / 10 is ±1 only at headings 0, 3, 6 and 9; 9 / 10 and 5 / 10 give 0.
                    // Heading 3 gives dx = speed and dy = 0; heading 0 gives dy = -speed.
                    int dx = AHEAD[target] / 10 * speed;
                    int dy = AHEAD[(target + 9) % 12] / 10 * speed;
                    if (probe(target, left + dx, top + dy, right + dx, bottom + dy)) {
                        // Being blocked counts as a finished cell, so the action ends this frame.
                        moved = 18;
                    } else {
                        posX += dx;
                        posY += dy;
                        left += dx;
                        right += dx;
                        top += dy;
                        bottom += dy;
                        moved += speed;
                        MissionGame.advanceFrame(body(), tread[0], tread[1], false, tread);
                    }
                }
                // The player drives on until given another action but may be given one every
                // frame. Others finish after one 18 px cell, or when blocked.
                if (typeId == 0) {
                    ready = aiState == 1;
                } else if (moved >= 18) {
                    done();
                }
                break;
            case 2: {
                int id = gun();
                MissionGame.advanceFrame(id, anim[0], anim[1], false, anim);
                // The shot leaves on the first tick of the shot segment, which follows the aim
                // delay for a turret.
                if (anim[0] == (typeId == 30 ? 1 : 0) && anim[1] == 0) {
                    // Projectile kind: 0 below type 11, 2 for the chaser, 3 for the turret, and 2
                    // to 5 for types 11 to 14.
                    shoot(typeId < 11 ? 0 : typeId == 20 ? 2 : typeId == 30 ? 3 : typeId - 9, angle);
                }
                if (MissionGame.isLastFrame(id, anim[0], anim[1])) {
                    done();
                }
                break;
            }
            case 3:
            case 4:
                // Adding 11 is one step anticlockwise mod 12: heading 0 becomes 11.
                angle = (byte) ((angle + (action == 3 ? 1 : 11)) % 12);
                done();
                break;
            case 5:
                shoot(1, target);
                MissionScene.reloadBarWidth = 0;
                // Reload of 100, 60 or 30 for weapon level 0, 1, or anything higher.
                MissionScene.reloadTimer = (short) (MissionScene.weaponLevel == 0 ? 100 : MissionScene.weaponLevel == 1 ? 60 : 30);
                done();
                break;
            default:
                break;
        }
    }

    /**
     * True when the box meets the map's edge, a collision cell or a solid actor lying ahead along
     * dir (0, 3, 6 or 9), so actors that already touch can still part.
     */
    public boolean probe(short dir, int left, int top, int right, int bottom) {
        // right and bottom are exclusive, so a box may touch the far map edge.
        if (left < 0 || top < 0 || right > MissionScene.mapWidthPx || bottom > MissionScene.mapHeightPx) {
            return true;
        }
        // The collision map's row stride is the stage width in cells.
        int width = MissionGame.stageWidth[MissionGame.missionStage[MissionScene.missionIndex]];
        // Cells are 18 px. Using (bottom - 1) means a box from 0 to 18 covers row 0 only.
        for (int row = top / 18; row <= (bottom - 1) / 18; row++) {
            for (int col = left / 18; col <= (right - 1) / 18; col++) {
                if (MissionScene.collisionMap[row * width + col] != 0) {
                    return true;
                }
            }
        }
        // allActors is kept sorted by posY, so the search stops 48 px away on either side.
        for (int step = -1; step < 2; step += 2) {
            for (int i = slot + step; i >= 0 && i < MissionScene.allActors.length && MissionGame.abs(MissionScene.allActors[i].posY - posY) < 48; i += step) {
                Actor other = MissionScene.allActors[i];
                // The dot product with the heading is positive only when the other actor's centre
                // lies ahead. For heading 3 only actors with larger posX block.
                if (other.solid && MissionScene.rectsOverlap(left, top, right, bottom, other.left, other.top, other.right, other.bottom)
                        && (other.posX - posX) * AHEAD[dir] + (other.posY - posY) * AHEAD[(dir + 9) % 12] > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void hit(short delta) {
        // Skips wrecks: a repair pickup can be touched on the frame the player is destroyed.
        if (!solid) {
            return;
        }
        // Healing stops at maxHealth. Damage is not floored, so health can go below zero.
        health = (short) (delta > 0 ? MissionGame.min(health + delta, maxHealth) : health + delta);
        if (health <= 0) {
            anim[0] = 0;
            anim[1] = -1;
            // setAi(4) clears solid, so later hits return early, and the drop and kill are counted
            // once.
            setAi((byte) 4);
            if (drop >= 0) {
                MissionScene.spawnPickup(drop, posX, posY);
            }
            switch (typeId) {
                case 11:
                    MissionScene.lightTankKills++;
                    break;
                case 12:
                    MissionScene.mediumTankKills++;
                    break;
                case 13:
                    MissionScene.commanderKills++;
                    break;
                case 14:
                    MissionScene.bossKills++;
                    break;
                case 30:
                    MissionScene.turretKills++;
                    break;
                case 20:
                case 50:
                case 51:
                case 52:
                    MissionScene.smallKills++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * -1 parked, 0 woken near the view, 1 in view, 4 exploding, 8 wreck, 9 parked wreck.
     */
    public void setAi(byte aiState) {
        this.aiState = aiState;
        // Only states 0 and 1 are solid: they move, collide, take hits and are drawn as bodies.
        solid = aiState == 0 || aiState == 1;
        ready = aiState == 1 && action < 0;
    }

    public void draw(Canvas2D g, int cameraX, int cameraY) {
        int x = posX - cameraX;
        int y = posY - cameraY;
        if (aiState == 4 || aiState == 8) {
            // Wrecks show the first frame of 47 for types below 30, else 48. hitFlags[0] mirrors
            // both the explosion and the wreck.
            MissionGame.drawAnimationFrame(g, aiState == 4 ? 46 : typeId < 30 ? 47 : 48, aiState == 4 ? anim[0] : 0, x, y, hitFlags[0] ? 1 : 0);
        } else if (solid) {
            // Headings 7 to 11 draw their frame mirrored left-right.
            MissionGame.drawAnimationFrame(g, body(), tread[0], x, y, direction > 6 ? 1 : 0);
            // Only types below 20 and the turret draw a gun on top. The chaser and buildings have
            // none.
            if (typeId < 20 || typeId == 30) {
                MissionGame.drawAnimationFrame(g, gun(), action == 2 ? anim[0] : 0, x, y, angle > 6 ? 1 : 0);
            }
        }
    }

    private void done() {
        action = -1;
        ready = aiState == 1;
    }

    private void shoot(int kind, int heading) {
        // The shot starts 10 px out along the heading. The last argument marks shots from types
        // above 10.
        MissionScene.spawnProjectile((byte) kind, posX + AHEAD[heading], posY + AHEAD[(heading + 9) % 12], (short) heading, typeId > 10);
    }

    private int body() {
        // Buildings index buildingAnimations by type - 50. Tanks and the chaser index their set by
        // body heading.
        return typeId == 30 ? 57 : typeId > 30 ? MissionGame.buildingAnimations[typeId - 50]
                : (typeId < 11 ? MissionGame.playerBodyAnimations : typeId < 13 ? MissionGame.tankBodyAnimations : typeId < 20 ? MissionGame.heavyBodyAnimations : MissionGame.chaserBodyAnimations)[direction];
    }

    /**
     * The firing animation while firing (for a chaser only its timing), else the idle gun.
     */
    private int gun() {
        return action == 2 ? (typeId == 30 ? MissionGame.turretFiringAnimations : typeId == 13 || typeId == 14 ? MissionGame.heavyFiringAnimations : MissionGame.firingAnimations)[angle]
                : MissionGame.gunAnimations[angle];
    }
}
