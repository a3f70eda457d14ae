/*
 * Simulates a player-controlled rider whose position is a vector that starts 700 units along x and
 * is steered, pulled down z and clamped in length around the origin, with a mode state machine (0
 * riding, 1 air, 2 rail, 3 kicker, 4 crash, 5 fall) and a numbered animation action. Key handlers
 * and the spawn, land, jump, crash and rail entry points change command, mode and action. update
 * is the per-frame step: it steers or sways, decays rage, moves the position, rebuilds the
 * orientation in updateTransform, then calls animate, which dispatches to one rotation helper.
 * loadModels must finish (ready true) before update, saveState or restoreState, since they use
 * figure and actionTables. tempVector and tempVector2 are scratch space shared by many methods.
 */
import javax.microedition.lcdui.Canvas;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;

public final class Character extends Actor {
    /**
     * Mode value 0 to 5, written by land, spawn and enterAir, startRail, startKicker, crash and
     * startFall.
     */
    public int mode;
    /**
     * Held direction: 0 none, 1 left, 2 right, as set by the key handlers.
     */
    private int command;
    protected Figure figure;
    protected Figure shadowFigure;
    /**
     * Indexed by action number; all twelve slots 0 to 11 are filled by loadModels.
     */
    private ActionTable[] actionTables;
    private int action;
    /**
     * Current animation frame in whole frames; animate converts it to 16.16 fixed point.
     */
    private float frame;
    /**
     * Only action 0 loops when chosen through setAction; startFall sets looping for action 6
     * directly.
     */
    private boolean looping;
    private Vec up;
    public Vec facing;
    private Vec upDelta;
    private Vec velocity;
    private Vec heading;
    private Vec side;
    private Vec tempVector;
    private Vec tempVector2;
    private Vec endPoint;
    private Vec startPoint;
    public Vec position;
    private Vec lastPosition;
    private Vec moveDelta;
    /**
     * Length cap for position, recomputed each update as 700 plus 400 times rage, so rage 0.5
     * gives 900.
     */
    private float maxDistance;
    /**
     * Kept in 0 to 1: charge adds 0.2, fillRage sets 1, update decays it and crash clears it.
     */
    public float rage;
    public AffineTrans shadowTransform;
    private AffineTrans rotation;
    private AffineTrans combinedTransform;
    /**
     * Progress of the current rotation effect, where 1.0 is one full turn in the rotation helpers.
     */
    private float actionTime;
    /**
     * Rail balance offset kept in -100 to 100 by sway.
     */
    public int swayOffset;
    private int swaySpeed;
    private float swayTimer;
    private float idleTimer;
    /**
     * Receives resetToStart after a held crash and supplies the random sway direction.
     */
    private StageView host;
    /**
     * Set by releaseGrab; a grab action finishes only when this is true and its animation is at
     * its last frame.
     */
    private boolean grabReleased;
    private boolean spinBackward;
    private float savedFrame;
    /**
     * Frame and action stashed by saveState for restoreState.
     */
    private int savedAction;
    public boolean ready;

    /**
     * Facing and up both start as +z, so the first updateTransform with time 1.0 (blend 1) builds
     * the transform at once from position (700, 0, 0).
     */
    public Character(StageView host) {
        this.rage = 0.0f;
        this.ready = false;
        this.velocity = new Vec();
        this.heading = new Vec();
        this.side = new Vec();
        this.upDelta = new Vec();
        this.position = new Vec(700.0f, 0.0f, 0.0f);
        this.lastPosition = new Vec(700.0f, 0.0f, 0.0f);
        this.moveDelta = new Vec(0.0f, 0.0f, 0.0f);
        this.facing = new Vec(0.0f, 0.0f, 1.0f);
        this.up = new Vec(0.0f, 0.0f, 1.0f);
        this.tempVector = new Vec();
        this.tempVector2 = new Vec();
        this.endPoint = new Vec();
        this.startPoint = new Vec();
        this.shadowTransform = new AffineTrans();
        this.shadowTransform.setIdentity();
        this.rotation = new AffineTrans();
        this.combinedTransform = new AffineTrans();
        this.rotation.setIdentity();
        this.maxDistance = 700.0f;
        this.host = host;
        updateTransform(1.0f);
    }

    /**
     * Loads the rider figure, its shadow, twelve action tables and a texture; any exception stops
     * loading and leaves ready false.
     */
    public final void loadModels() {
        try {
            this.figure = new Figure(ResourceLoader.loadBytes(-2147483616));
            this.shadowFigure = new Figure(ResourceLoader.loadBytes(-2147483615));
            this.actionTables = new ActionTable[12];
            this.actionTables[0] = new ActionTable(ResourceLoader.loadBytes(-2147483612));
            this.actionTables[1] = new ActionTable(ResourceLoader.loadBytes(-2147483605));
            this.actionTables[2] = new ActionTable(ResourceLoader.loadBytes(-2147483604));
            this.actionTables[7] = new ActionTable(ResourceLoader.loadBytes(-2147483609));
            this.actionTables[8] = new ActionTable(ResourceLoader.loadBytes(-2147483603));
            this.actionTables[9] = new ActionTable(ResourceLoader.loadBytes(-2147483606));
            this.actionTables[11] = new ActionTable(ResourceLoader.loadBytes(-2147483607));
            this.actionTables[10] = new ActionTable(ResourceLoader.loadBytes(-2147483614));
            this.actionTables[3] = new ActionTable(ResourceLoader.loadBytes(-2147483611));
            this.actionTables[4] = new ActionTable(ResourceLoader.loadBytes(-2147483613));
            this.actionTables[5] = new ActionTable(ResourceLoader.loadBytes(-2147483608));
            this.actionTables[6] = new ActionTable(ResourceLoader.loadBytes(-2147483610));
            // Only the rider figure gets a texture, not the shadow.
            Texture texture = new Texture(ResourceLoader.loadBytes(-2147483640), true);
            this.figure.setTexture(texture);
            this.ready = true;
        } catch (Exception e) {
        }
    }

    /**
     * Game actions are tested before key codes: left and right set commands 1 and 2, fire jumps,
     * and number keys 1, 2, 3, 7 and 9 start tricks 7 to 11.
     */
    public final void handleKeyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.LEFT) {
            setCommand(1);
        } else if (gameAction == Canvas.FIRE) {
            jump();
        } else if (gameAction == Canvas.RIGHT) {
            setCommand(2);
        } else if (keyCode == Canvas.KEY_NUM1) {
            startTrick(7);
        } else if (keyCode == Canvas.KEY_NUM2) {
            startTrick(8);
        } else if (keyCode == Canvas.KEY_NUM3) {
            startTrick(9);
        } else if (keyCode == Canvas.KEY_NUM7) {
            startTrick(10);
        } else if (keyCode == Canvas.KEY_NUM9) {
            startTrick(11);
        }
    }

    /**
     * Only direction keys and the grab keys 1 to 3 react on release; tricks 10 and 11 end through
     * their own timers in flip and spin.
     */
    public final void handleKeyReleased(int keyCode, int gameAction) {
        if (gameAction == Canvas.LEFT) {
            setCommand(0);
        } else if (gameAction == Canvas.RIGHT) {
            setCommand(0);
        } else if (keyCode == Canvas.KEY_NUM1) {
            releaseGrab();
        } else if (keyCode == Canvas.KEY_NUM2) {
            releaseGrab();
        } else if (keyCode == Canvas.KEY_NUM3) {
            releaseGrab();
        }
    }

    /**
     * Releases any held direction and any held grab, since key release events may be missed while
     * paused or respawning.
     */
    private void applyPendingInput() {
        if (this.command != 0) {
            setCommand(0);
        }
        if (this.action == 7 || this.action == 8 || this.action == 9) {
            releaseGrab();
        }
    }

    /**
     * The command is always stored, but the animation only switches while riding (mode 0) and not
     * in a trick (action 0 to 2).
     */
    public final void setCommand(int command) {
        this.command = command;
        if (this.action <= 2 && this.mode == 0) {
            if (this.command == 1) {
                setAction(1);
                LevelState.onEvent(1);
            } else if (this.command == 2) {
                setAction(2);
                LevelState.onEvent(2);
            } else if (this.command == 0) {
                setAction(0);
            }
        }
    }

    /**
     * Per-frame step with time as the elapsed interval; steering, decay and movement all scale by
     * time.
     */
    public final synchronized void update(float time) {
        this.maxDistance = 700.0f + (400.0f * this.rage);
        if (this.mode == 0) {
            if (this.command == 1) {
                // Rotation runs at 1000 units per time unit where 4096 is a full turn, about a
                // quarter turn per unit; time 0.05 gives -50.
                rotateFacing((-1000.0f) * time);
            } else if (this.command == 2) {
                rotateFacing(1000.0f * time);
            }
        } else if (this.mode == 2) {
            sway(this.command, time);
        }
        // From full rage it takes 10 time units to drain to 0.
        this.rage -= 0.1f * time;
        if (this.rage < 0.0f) {
            this.rage = 0.0f;
        }
        this.position.z -= 700.0f * time;
        // moveDelta is scaled in place, so it shrinks every frame until aimAt sets it again; with
        // time 0.5 it halves each frame.
        this.moveDelta.scale(time);
        this.position.add(this.moveDelta);
        this.tempVector.copy(this.position);
        // The translation advances by position times time, truncated to int per axis, so
        // components under 1 add nothing.
        this.tempVector.scale(time);
        this.transform.m03 += (int) this.tempVector.x;
        this.transform.m13 += (int) this.tempVector.y;
        this.transform.m23 += (int) this.tempVector.z;
        updateTransform(time);
        animate(time);
    }

    private void animate(float time) {
        // Frame to 16.16 fixed point: frame 2.5 becomes 163840.
        int param = (int) (this.frame * 65536.0d);
        this.figure.setPosture(this.actionTables[this.action], 0, param);
        // Frame count comes back in 16.16 fixed point; a 10-frame table gives 10.0 and a last
        // index of 9.0.
        float numFrames = this.actionTables[this.action].getNumFrames(0) / 65536.0f;
        // Advances 25 frames per time unit.
        this.frame += 25.0f * time;
        boolean atEnd = false;
        // Looping actions wrap to frame 0; others stick on the last frame and report atEnd for
        // released grabs.
        if (this.frame > numFrames - 1.0f) {
            if (this.looping) {
                this.frame = 0.0f;
            } else {
                this.frame = numFrames - 1.0f;
                atEnd = true;
            }
        }
        // Mode and action checks are ordered: falling wins over grabs, grabs over flips and spins,
        // and recover runs only when nothing else applies.
        if (this.mode == 5) {
            hold(time);
        } else if (this.action >= 7 && this.action <= 9) {
            checkGrabReleased(atEnd);
        } else if (this.action == 10) {
            flip(time);
        } else if (this.action == 11) {
            spin(time);
        } else if (this.mode == 4) {
            topple(time);
        } else if (this.mode == 2) {
            lean(time);
        } else if (this.action <= 2) {
            recover(time);
        }
    }

    /**
     * Rolls about X, taking about 1.43 time units (0.7 per unit) to reach a full turn and finish.
     */
    private void flip(float time) {
        this.actionTime += 0.7f * time;
        this.rotation.rotationX(-((int) (4096.0f * this.actionTime)));
        if (this.actionTime > 1.0f) {
            finishAction();
        }
    }

    /**
     * Turns about Z once per time unit, then finishes.
     */
    private void spin(float time) {
        this.actionTime += time;
        // Spin direction depends on spinBackward, chosen in setAction when action 11 starts.
        int angle = this.spinBackward ? (int) ((-this.actionTime) * 4096.0f) : (int) (4096.0f * this.actionTime);
        this.rotation.rotationZ(angle);
        if (this.actionTime > 1.0f) {
            finishAction();
        }
    }

    private void checkGrabReleased(boolean atEnd) {
        // A grab ends only after its key was released and its animation reached the last frame.
        if (this.grabReleased && atEnd) {
            finishAction();
        }
    }

    /**
     * Crash pose: keeps pulling toward the z axis and tips about Y up to a quarter turn (1024
     * units); after idleTimer passes 2 the host resets, since finishAction leaves mode 4 alone.
     */
    private void topple(float time) {
        steer(time);
        // Uses actionTime before this frame's increment, so the tilt lags one frame.
        this.rotation.rotationY(-((int) (4096.0f * this.actionTime)));
        this.actionTime += time;
        if (this.actionTime > 0.25f) {
            this.actionTime = 0.25f;
        }
        this.idleTimer += time;
        if (this.idleTimer > 2.0f) {
            this.host.resetToStart();
        }
    }

    /**
     * Tilts about Z while on the rail, capped at 0.13 of a turn (about 532 units).
     */
    private void lean(float time) {
        this.actionTime += time;
        if (this.actionTime > 0.13f) {
            this.actionTime = 0.13f;
        }
        this.rotation.rotationZ(-((int) (4096.0f * this.actionTime)));
    }

    /**
     * Unwinds actionTime by time each frame so a leftover lean eases back to upright.
     */
    private void recover(float time) {
        if (this.actionTime > 0.0f) {
            this.actionTime -= time;
        } else {
            this.actionTime = 0.0f;
        }
        this.rotation.rotationZ(-((int) (4096.0f * this.actionTime)));
    }

    private void hold(float time) {
        steer(time);
    }

    /**
     * Pulls x and y toward 0 by fraction k = min(5 × time, 1) and leaves z alone; time 0.1 halves
     * the x and y offset, and time 0.2 or more snaps them to 0.
     */
    private void steer(float time) {
        this.tempVector.copy(this.position);
        float k = time * 5.0f;
        if (k > 1.0f) {
            k = 1.0f;
        }
        this.tempVector.scale(-k);
        this.tempVector.z = 0.0f;
        this.position.add(this.tempVector);
    }

    /**
     * Returns the same instance each call, overwritten with transform times rotation, so callers
     * must not hold it across calls.
     */
    public final AffineTrans getCombinedTransform() {
        this.combinedTransform.set(this.transform);
        this.combinedTransform.mul(this.rotation);
        return this.combinedTransform;
    }

    /**
     * Five charges take rage from 0 to the cap of 1.
     */
    public final void charge() {
        this.rage += 0.2f;
        if (this.rage > 1.0f) {
            this.rage = 1.0f;
        }
    }

    public final void fillRage() {
        this.rage = 1.0f;
    }

    // Rotates the position around the facing axis (axis-angle rotation matrix).
    private void rotateFacing(float angle) {
        int a = ((int) angle) & 4095;
        float cos = Util3D.cos(-a) / 4096.0f;
        float sin = Util3D.sin(-a) / 4096.0f;
        float t = 1.0f - cos;
        // The rotation matrix needs a unit axis, so facing is normalized in place.
        this.facing.makeUnit();
        float x = this.facing.x;
        float y = this.facing.y;
        float z = this.facing.z;
        float m00 = ((t * x) * x) + cos;
        float m01 = ((t * x) * y) - (sin * z);
        float m02 = ((t * x) * z) + (sin * y);
        float m10 = ((t * x) * y) + (sin * z);
        float m11 = ((t * y) * y) + cos;
        float m12 = ((t * y) * z) - (sin * x);
        float m20 = ((t * x) * z) - (sin * y);
        float m21 = ((t * y) * z) + (sin * x);
        float m22 = ((t * z) * z) + cos;
        // Length is stored first because the rotation is applied to the unit vector and rescaled
        // after, keeping the distance from the origin.
        float dist = this.position.length();
        this.position.makeUnit();
        x = this.position.x;
        y = this.position.y;
        z = this.position.z;
        this.position.set(((x * m00) + (y * m01)) + (z * m02),
                ((x * m10) + (y * m11)) + (z * m12),
                ((x * m20) + (y * m21)) + (z * m22));
        this.position.scale(dist);
    }

    /**
     * After moveTo, takes the new facing and removes the position's component along it.
     */
    public final void setPosition(int[] pos, float[] facing) {
        moveTo(pos[0], pos[1], pos[2]);
        this.facing.set(facing[0], facing[1], facing[2]);
        alignFacing();
    }

    public final void updatePosition(int[] pos, float[] facing) {
        moveTo(pos[0], pos[1], pos[2]);
        this.facing.set(facing[0], facing[1], facing[2]);
        float dist = this.position.length();
        this.tempVector.copy(this.position);
        this.tempVector.normalize();
        this.tempVector2.copy(this.up);
        this.tempVector2.cross(this.tempVector);
        this.tempVector2.normalize();
        // Position becomes heading × facing, rescaled to its earlier length and then limited by
        // clampDistance.
        this.position.copy(this.heading);
        this.position.cross(this.facing);
        this.position.normalize();
        this.position.scale(dist);
        clampDistance();
    }

    /**
     * When source has a positive dot with position, moveDelta becomes position's direction times
     * that dot plus whatever tempVector holds; otherwise it is zeroed, and update consumes
     * moveDelta each frame.
     */
    public final void aimAt(Vec source, Vec target) {
        this.startPoint.copy(source);
        this.endPoint.copy(target);
        float dist = source.dot(this.position);
        if (dist > 0.0f) {
            this.moveDelta.copy(this.position);
            this.moveDelta.normalize();
            this.moveDelta.scale(dist);
            this.moveDelta.add(this.tempVector);
            return;
        }
        this.moveDelta.set(0.0f, 0.0f, 0.0f);
    }

    /**
     * Subtracts facing × (facing · position); this is an exact projection onto the plane only when
     * facing is unit length.
     */
    private void alignFacing() {
        float d = -this.facing.dot(this.position);
        this.tempVector.copy(this.facing);
        this.tempVector.makeUnit();
        this.tempVector.scale(d);
        this.position.add(this.tempVector);
    }

    /**
     * Keeps direction and caps length at maxDistance; with rage 0 a length of 1000 becomes 700.
     */
    private void clampDistance() {
        float maxD = this.position.length();
        if (maxD > this.maxDistance) {
            maxD = this.maxDistance;
        }
        this.position.normalize();
        this.position.scale(maxD);
    }

    /**
     * Blends up toward facing by min(10 × time, 1), so time 0.05 moves it halfway, then builds
     * heading, side and velocity as an orthonormal basis from up and position.
     */
    private void updateTransform(float time) {
        float blend = time * 10.0f;
        if (blend > 1.0f) {
            blend = 1.0f;
        }
        this.upDelta.copy(this.facing);
        this.upDelta.sub(this.up);
        this.upDelta.scale(blend);
        this.up.add(this.upDelta);
        this.up.normalize();
        // In crash or fall within 200 units of the origin, the last stored direction is used so a
        // near-zero position does not drive the orientation.
        if ((this.mode != 4 && this.mode != 5) || !(this.position.length() < 200.0f)) {
            this.lastPosition.copy(this.position);
            this.tempVector.copy(this.position);
        } else {
            this.tempVector.copy(this.lastPosition);
        }
        this.tempVector.normalize();
        // heading = up × dir, side = heading × up, velocity = heading × side; each cross product
        // is normalized.
        this.heading.copy(this.up);
        this.heading.cross(this.tempVector);
        this.heading.normalize();
        this.side.copy(this.heading);
        this.side.cross(this.up);
        this.side.normalize();
        this.velocity.copy(this.heading);
        this.velocity.cross(this.side);
        this.velocity.normalize();
        // Columns are written in 4096 fixed point (1.0 becomes 4096) into both the rider's and the
        // shadow's transforms; side and velocity are negated.
        int hx = (int) (this.heading.x * 4096.0f);
        int hy = (int) (this.heading.y * 4096.0f);
        int hz = (int) (this.heading.z * 4096.0f);
        this.transform.m00 = hx;
        this.transform.m10 = hy;
        this.transform.m20 = hz;
        this.shadowTransform.m00 = hx;
        this.shadowTransform.m10 = hy;
        this.shadowTransform.m20 = hz;
        int sx = (int) ((-this.side.x) * 4096.0f);
        int sy = (int) ((-this.side.y) * 4096.0f);
        int sz = (int) ((-this.side.z) * 4096.0f);
        this.transform.m01 = sx;
        this.transform.m11 = sy;
        this.transform.m21 = sz;
        this.shadowTransform.m01 = sx;
        this.shadowTransform.m11 = sy;
        this.shadowTransform.m21 = sz;
        int vx = (int) ((-this.velocity.x) * 4096.0f);
        int vy = (int) ((-this.velocity.y) * 4096.0f);
        int vz = (int) ((-this.velocity.z) * 4096.0f);
        this.transform.m02 = vx;
        this.transform.m12 = vy;
        this.transform.m22 = vz;
        this.shadowTransform.m02 = vx;
        this.shadowTransform.m12 = vy;
        this.shadowTransform.m22 = vz;
    }

    /**
     * Sets only the shadow's translation.
     */
    public final void setOffset(int[] offset) {
        this.shadowTransform.m03 = offset[0];
        this.shadowTransform.m13 = offset[1];
        this.shadowTransform.m23 = offset[2];
    }

    public final void startTrick(int action) {
        // Tricks only start in the air and not during another trick.
        if (this.mode == 1 && this.action <= 2) {
            this.grabReleased = false;
            setAction(action);
            LevelState.onEvent(action);
        }
    }

    /**
     * Commits the pending LevelState event and resets to action 0 with no rotation.
     */
    public final void finishAction() {
        // In mode 4 the crash is held; finishing would otherwise drop back to idle early.
        if (this.mode != 4) {
            LevelState.commitEvent();
            this.actionTime = 0.0f;
            this.rotation.setIdentity();
            setAction(0);
        }
    }

    public final void releaseGrab() {
        this.grabReleased = true;
    }

    /**
     * Places the rider 700 units along dir in the air, resets orientation and rage, and clears
     * stuck input; dir itself is rescaled in place.
     */
    public final void spawn(Vec dir) {
        this.mode = 1;
        setAction(0);
        this.facing.set(0.0f, 0.0f, 1.0f);
        this.up.set(0.0f, 0.0f, 1.0f);
        dir.makeUnit();
        dir.scale(700.0f);
        this.position.copy(dir);
        this.lastPosition.copy(dir);
        updateTransform(1.0f);
        this.rage = 0.0f;
        applyPendingInput();
    }

    /**
     * Sets the fields directly rather than through setAction, so action 6 loops.
     */
    public final void startFall() {
        this.mode = 5;
        this.actionTime = 0.0f;
        this.rotation.setIdentity();
        this.frame = 0.0f;
        this.action = 6;
        this.looping = true;
    }

    /**
     * Only modes 0, 2 and 3 switch to air; leaving a rail or kicker commits its event first.
     */
    public final void enterAir() {
        if (this.mode != 4 && this.mode != 1 && this.mode != 5) {
            if (this.mode == 2 || this.mode == 3) {
                LevelState.commitEvent();
            }
            this.mode = 1;
        }
    }

    public final void land() {
        if (this.mode == 1) {
            // Landing outside a trick goes back to riding (mode 0); landing during one crashes.
            if (this.action < 7 || this.action > 11) {
                LevelState.resetTracking();
                this.mode = 0;
                return;
            }
            crash();
        }
    }

    /**
     * Cancels a running flip (action 10) before entering kicker mode; repeated calls in mode 3 do
     * nothing.
     */
    public final void startKicker() {
        if (this.mode != 3) {
            if (this.action == 10) {
                this.actionTime = 0.0f;
                this.rotation.setIdentity();
                setAction(0);
            }
            LevelState.onEvent(13);
            this.mode = 3;
        }
    }

    /**
     * On entering the rail, records it, resets the sway offset and timer, and picks a random drift
     * of -70 or 70.
     */
    public final void startRail(int rail) {
        if (this.mode != 2) {
            if (this.action == 10) {
                this.actionTime = 0.0f;
                this.rotation.setIdentity();
                setAction(0);
            }
            LevelState.pushRail(rail);
            LevelState.onEvent(14);
            this.mode = 2;
            this.swayOffset = 0;
            int r = this.host.randomInt(1);
            if (r == 0) {
                this.swaySpeed = -70;
            } else {
                this.swaySpeed = 70;
            }
            this.swayTimer = 0.0f;
        }
    }

    /**
     * Outside crash, flips and shortens position: a length of 700 becomes 490 pointing the other
     * way.
     */
    public final void knockBack(int[] offset) {
        moveTo(offset[0], offset[1], offset[2]);
        if (this.mode != 4) {
            this.position.scale(-0.7f);
            crash();
        }
    }

    /**
     * Ignored while already crashed or falling, so repeated hits do not restart the crash.
     */
    public final void crash() {
        if (this.mode != 4 && this.mode != 5) {
            LevelState.breakChain();
            setAction(3);
            this.mode = 4;
            this.rotation.setIdentity();
            this.actionTime = 0.0f;
            this.idleTimer = 0.0f;
            this.rage = 0.0f;
        }
    }

    /**
     * Resets frame, timer and rotation for every action change, and for action 11 chooses the spin
     * direction.
     */
    public final void setAction(int newAction) {
        this.actionTime = 0.0f;
        this.rotation.setIdentity();
        this.frame = 0.0f;
        this.action = newAction;
        this.looping = this.action == 0;
        if (this.action == 11) {
            this.tempVector.copy(this.startPoint);
            this.tempVector.z = 0.0f;
            // The z of the cross product is sx × ty − sy × tx; start (1, 0) and offset (0, 1) give
            // 1, so the spin runs backward.
            float tx = this.posX - this.endPoint.x;
            float ty = this.posY - this.endPoint.y;
            this.tempVector2.set(tx, ty, 0.0f);
            this.tempVector.cross(this.tempVector2);
            // The z sign of the cross product tells which side of startPoint the endpoint lies,
            // fixing the spin direction.
            if (this.tempVector.z > 0.0f) {
                this.spinBackward = true;
            } else {
                this.spinBackward = false;
            }
        }
    }

    public final void jump() {
        if (this.mode == 0 || this.mode == 2 || this.mode == 3) {
            // Jumps higher from a rail or kicker (500) than from riding (345), then takes to the
            // air.
            this.transform.m23 += 20;
            if (this.mode == 2 || this.mode == 3) {
                this.position.z += 500.0f;
            } else {
                this.position.z += 345.0f;
            }
            enterAir();
        }
    }

    /**
     * Re-picks the drift every 2 time units; a held direction adds 200 per unit against the ±70
     * drift, so holding left against drift -70 reaches -100 from 0 in about 0.37 units.
     */
    private void sway(int command, float time) {
        this.swayTimer += time;
        if (this.swayTimer > 2.0f) {
            this.swayTimer = 0.0f;
            int r = this.host.randomInt(1);
            if (r == 0) {
                this.swaySpeed = -70;
            } else {
                this.swaySpeed = 70;
            }
        }
        // The per-frame step is truncated to int, so with time 0.01 a drift of 70 adds nothing.
        this.swayOffset += (int) (this.swaySpeed * time);
        if (command == 1) {
            this.swayOffset = (int) (this.swayOffset + (-200.0f * time));
        } else if (command == 2) {
            this.swayOffset = (int) (this.swayOffset + (200.0f * time));
        }
        // Hitting either edge of -100..100 clamps it, pushes position sideways by 20 percent
        // perpendicular in the xy plane, and jumps.
        if (this.swayOffset < -100) {
            this.swayOffset = -100;
            this.tempVector.set(-this.position.y, this.position.x, 0.0f);
            this.tempVector.scale(0.2f);
            this.position.add(this.tempVector);
            jump();
        } else if (this.swayOffset > 100) {
            this.swayOffset = 100;
            this.tempVector.set(this.position.y, -this.position.x, 0.0f);
            this.tempVector.scale(0.2f);
            this.position.add(this.tempVector);
            jump();
        }
    }

    /**
     * Poses the figure at the first frame of table 0 while the real frame and action are kept
     * aside.
     */
    public final void saveState() {
        this.savedFrame = this.frame;
        this.savedAction = this.action;
        this.figure.setPosture(this.actionTables[0], 0, 0);
    }

    /**
     * Puts back the stored frame and action, re-poses the figure and drops any held input, since
     * key releases may be missed meanwhile.
     */
    public final void restoreState() {
        this.frame = this.savedFrame;
        this.action = this.savedAction;
        this.figure.setPosture(this.actionTables[this.action], 0, (int) (this.frame * 65536.0d));
        applyPendingInput();
    }
}
