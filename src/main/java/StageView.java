/*
 * Loads a stage in numbered steps, runs each frame's movement and collision, and draws the stage
 * and the player. Steps 0 to 8 must run in order: step 0 opens the stream that steps 1, 3 and 4
 * read in sequence, step 7 needs the spawn points and main camera path from steps 4 and 6, and
 * step 8 needs the player from step 7. Each frame, updateFrame moves the player and classifies its
 * position by path-table hit type (land, air, kicker, rail or knock-back), then collects pickups.
 * render then moves the main camera along its path, which refreshes nearestIndex and segmentIndex
 * for the next update. workTrans, tmpInts, normal and axis are scratch values shared by several
 * methods.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageView {
	/**
	 * Fixed-point unit length, so 4096 stands for 1.0; the matrix products in render and
	 * renderPreview shift right by 12, which divides by this value.
	 */
	private static final int VEC_SCALE = 4096;

	/**
	 * checkPickups compares part.distanceTo(player) with this for parts in state 1, and with
	 * BIG_PICKUP_DIST for parts in state 2.
	 */
	private static final int PICKUP_DIST = 200;
	private static final int BIG_PICKUP_DIST = 250;
	/**
	 * A rail hit (types 20..29) is accepted only while z is no more than 60 below the obstacle z;
	 * both rail checks in updateFrame use it.
	 */
	private static final int RAIL_MIN_Z_OFF = -60;

	/**
	 * Every camera gets the same near, far and angle through setPerspective.
	 */
	private static final int CAM_NEAR = 20;
	private static final int CAM_FAR = 3500;
	private static final int CAM_ANGLE = 50;
	/**
	 * CAM_X..CAM_Z place the preview camera, and PREVIEW_CX and PREVIEW_CZ place the player for
	 * the preview.
	 */
	private static final int CAM_X = 0;
	private static final int CAM_Y = 270;
	private static final int CAM_Z = 60;
	private static final int CAM_UP_Z = 4096;
	private static final int PREVIEW_CX = -80;
	private static final int PREVIEW_CZ = -120;

	private static final int PARTICLE_COUNT = 200;
	/**
	 * randomInt(PARTICLE_W - 1) masks with 2047 and gives 0..2047; subtracting PARTICLE_HALF
	 * centres this on -1024..1023.
	 */
	private static final int PARTICLE_W = 2048;
	private static final int PARTICLE_HALF = 1024;
	/**
	 * Amount subtracted from every particle's z on each drawParticles call.
	 */
	private static final int PARTICLE_SINK = 20;

	private FigureLayout layout;
	private Graphics3D renderer;
	private Joint camera;
	private Joint mainCamera;
	private Texture texture;
	public Character player;

	private Figure[] figures;
	private ShortArrayBlock[] segments;
	private DataBlock[] parts;
	private Joint[] cameras;
	private Prop[] rails;
	/**
	 * Flat x, y, z triples, three ints per spawn point.
	 */
	private int[] spawnPoints;

	private Actor lookTarget = new Actor();
	private Vector3D lightDir;
	private Vector3D lightDirOut;
	private Light light;
	private Effect3D litEffect;
	private Effect3D shadowEffect;

	private Image horizonImage;

	/**
	 * First of up to four segments drawn, and the first of two searched for pickups.
	 */
	private int segmentIndex;
	/**
	 * Index of a point on the main camera path, kept close to the player by adjustCamera.
	 */
	private int nearestIndex;

	private int[] playerPos = new int[3];
	private int[] lastPos = new int[3];
	private int[] obstaclePos = new int[3];
	private float[] hitParams = new float[4];
	/**
	 * Hit type from the last path-table lookup in updateFrame; render draws the player's shadow
	 * only while it equals 1.
	 */
	private int hitType;

	private int[] tmpInts = new int[3];
	private int[] tmpInts2 = new int[3];
	private Vec normal = new Vec();
	private Vec axis = new Vec();

	private AffineTrans workTrans = new AffineTrans();
	private AffineTrans particleTrans = new AffineTrans();
	private AffineTrans spinTrans = new AffineTrans();

	private DataInputStream dataStream;
	private PathTable pathTable;

	private Joint previewCamera;

	public Random random = new Random();

	private int particleCursor;
	private int[] particleVerts;
	private int[] particleColors;
	private float spinAngle;
	private float spinHeight;

	/**
	 * Centres the layout on the screen, normalises the fixed world light direction and builds two
	 * effects that share one light and differ only in their third constructor argument.
	 */
	public StageView() {
		renderer = new Graphics3D();
		layout = new FigureLayout();
		layout.setCenter(GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1);

		lightDir = new Vector3D(300, 50, -1000);
		lightDir.unit();
		lightDirOut = new Vector3D(0, 0, -VEC_SCALE);
		lightDirOut.unit();
		light = new Light(lightDirOut, 4095, 2400);

		litEffect = new Effect3D(light, 0, false, null);
		shadowEffect = new Effect3D(light, 0, true, null);

		// Left as identity, so particles are placed by the camera matrix alone, in world
		// coordinates.
		particleTrans.setIdentity();
	}

	/**
	 * loadStep is called with steps 0 through 8.
	 */
	public final int getLoadStepCount() {
		return 9;
	}

	/**
	 * The stream opened at step 0 is passed on every later call, so each step reads on from where
	 * the last one stopped. If opening fails, the exception is swallowed and dataStream stays
	 * null.
	 */
	public final void loadStep(int step) {
		if (step == 0) {
			try {
				horizonImage = ResourceLoader.getImage(9);
				dataStream = ResourceLoader.loadStream(-2147483620);
			} catch (Exception exception) {
			}
		}
		loadStage(step, dataStream);
	}

	/**
	 * Any exception ends the current step silently, which leaves that step's fields null or partly
	 * filled.
	 */
	private void loadStage(int step, DataInputStream input) {
		try {
			if (step == 0) {
				loadFigures(input);
			}

			if (step == 1) {
				short count = input.readShort();
				segments = new ShortArrayBlock[count];
				for (int i = 0; i < count; i++) {
					segments[i] = new ShortArrayBlock();
					segments[i].load(input);
				}
			}

			if (step == 3) {
				short count = input.readShort();
				parts = new DataBlock[count];
				for (int i = 0; i < count; i++) {
					parts[i] = new DataBlock();
					parts[i].load(input);
					// A state byte follows each block. 1 and 2 mark the two pickup kinds, and bit
					// 0x1000 is set later when a part is collected.
					parts[i].state = input.readByte();
				}
			}

			if (step == 4) {
				short camCount = input.readShort();
				cameras = new Joint[camCount];
				for (int i = 0; i < camCount; i++) {
					cameras[i] = new Joint();
					cameras[i].load(input);
					cameras[i].setPerspective(CAM_NEAR, CAM_FAR, CAM_ANGLE);
				}

				short railCount = input.readShort();
				rails = new Prop[railCount];
				for (int i = 0; i < railCount; i++) {
					rails[i] = new Prop(input);
				}

				short spawnCount = input.readShort();
				spawnPoints = new int[spawnCount * 3];
				int index = 0;
				while (index < spawnCount * 3) {
					spawnPoints[index++] = input.readShort();
					spawnPoints[index++] = input.readShort();
					spawnPoints[index++] = input.readShort();
				}

				// Steps 1, 3 and 4 have read everything they need from the shared stream, so it is
				// closed here. Step 6 opens its own stream.
				input.close();
			}

			if (step == 5) {
				pathTable = new PathTable();
				pathTable.build();
			}

			if (step == 6) {
				mainCamera = new Joint();
				DataInputStream in = ResourceLoader.loadStream(-2147483617);
				mainCamera.readVertices(in);
				mainCamera.setPerspective(CAM_NEAR, CAM_FAR, CAM_ANGLE);
			}

			if (step == 7) {
				player = new Character(this);
				player.loadModels();
				// Camera 0 is the main camera path. placePlayer(0) uses the first spawn point and
				// needs that path to be loaded already.
				selectCamera(0);
				placePlayer(0);
				initParticles();
			}

			if (step == 8) {
				// The player state is saved before the player is moved to the preview position.
				player.saveState();
				previewCamera = new Joint();
				Actor lookAt = new Actor();
				previewCamera.setPerspective(CAM_NEAR, CAM_FAR, CAM_ANGLE);
				previewCamera.moveTo(CAM_X, CAM_Y, CAM_Z);
				previewCamera.lookAt(lookAt, 0, 0, CAM_UP_Z);
				player.moveTo(PREVIEW_CX, 0, PREVIEW_CZ);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Masks each part's state with 0xFFF to clear the 0x1000 collected bit. Collected pickups then
	 * match state 1 or 2 again, so they can be collected and are drawn again. Only parts listed by
	 * some segment are reset.
	 */
	public final void resetPartFlags() {
		for (int i = 0; i < segments.length; i++) {
			ShortArrayBlock segment = segments[i];
			int count = segment.count;
			int[] values = segment.values;
			for (int j = 0; j < count; j++) {
				int partIndex = values[j];
				DataBlock part = parts[partIndex];
				part.state = part.state & 0xFFF;
			}
		}
	}

	/**
	 * Reads a figure count, then, for each figure, an int length and that many bytes read one at a
	 * time. All figures share one texture.
	 */
	private void loadFigures(DataInputStream input) {
		try {
			short count = input.readShort();
			figures = new Figure[count];

			byte[] textureBytes = ResourceLoader.loadBytes(-2147483641);
			texture = new Texture(textureBytes, true);

			for (int i = 0; i < count; i++) {
				int length = input.readInt();
				byte[] data = new byte[length];
				for (int j = 0; j < length; j++) {
					data[j] = input.readByte();
				}
				figures[i] = new Figure(data);
				figures[i].setTexture(texture);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Type 0 selects the main camera path; type n selects cameras[n - 1]. The layout copies the
	 * chosen camera's perspective.
	 */
	public final void selectCamera(int type) {
		if (type == 0) {
			camera = mainCamera;
		} else {
			camera = cameras[type - 1];
		}
		layout.setPerspective(camera.near, camera.far, camera.angle);
	}

	/**
	 * The AND keeps the result within 0..mask even when nextInt is negative. For example, -5 &
	 * 2047 gives 2043.
	 */
	public final int randomInt(int mask) {
		return random.nextInt() & mask;
	}

	/**
	 * lastPos is taken before player.update and playerPos after it. Both the midpoint check and
	 * the knock-backs rely on that pair.
	 */
	public final void updateFrame(int deltaMs) {
		float dt = deltaMs / 1000.0F;
		LevelState.drain(deltaMs);

		player.getPosition(lastPos);
		player.update(dt);
		player.getPosition(playerPos);

		boolean crashed = false;
		if (player.mode == 4 || player.mode == 5) {
			crashed = true;
		}

		// Addition binds before the shift, so this is the midpoint: 100 and 300 give 200. It
		// catches a rail that is crossed between frames even when the end position is past it.
		tmpInts[0] = playerPos[0] + lastPos[0] >> 1;
		tmpInts[1] = playerPos[1] + lastPos[1] >> 1;
		tmpInts[2] = playerPos[2] + lastPos[2] >> 1;
		int locIdx = pathTable.locate(tmpInts);
		if (locIdx != -1) {
			hitType = pathTable.hitTypeAt(locIdx, obstaclePos, hitParams);
			if (hitType >= 20 && hitType <= 30 && tmpInts[2] < obstaclePos[2] + RAIL_MIN_Z_OFF) {
				player.knockBack(lastPos);
			}
		}

		locIdx = pathTable.locate(playerPos);
		if (locIdx != -1) {
			hitType = pathTable.hitTypeAt(locIdx, obstaclePos, hitParams);
			// Type 1 is landable. With obstacle z 500, a player z of 515 lands and 525 goes
			// airborne.
			if (hitType == 1) {
				if (playerPos[2] < obstaclePos[2] + 20) {
					player.land();
					player.updatePosition(obstaclePos, hitParams);
					// Uses nearestIndex from the last render, so the player is aimed along the
					// camera path's direction at that point.
					computeVectors(normal, axis);
					player.aimAt(normal, axis);
				} else {
					player.enterAir();
				}
			} else if (hitType == 2) {
				player.enterAir();
				if (playerPos[2] < obstaclePos[2]) {
					player.setPosition(obstaclePos, hitParams);
				}
			} else if (hitType >= 30) {
				// Types 30 and up allow a 70-unit band below the obstacle top. Types 20..29 use
				// RAIL_MIN_Z_OFF (60). Crashed and falling modes 4 and 5 are always knocked back.
				if (playerPos[2] >= obstaclePos[2] - 70 && !crashed) {
					if (playerPos[2] < obstaclePos[2]) {
						player.startKicker();
						player.updatePosition(obstaclePos, hitParams);
					}
				} else {
					player.knockBack(lastPos);
				}
			} else if (hitType >= 20) {
				if (playerPos[2] >= obstaclePos[2] + RAIL_MIN_Z_OFF && !crashed) {
					if (playerPos[2] < obstaclePos[2]) {
						player.updatePosition(obstaclePos, hitParams);
						player.startRail(hitType);
						// Types 20..29 index rails from 0, so there must be at least hitType-19
						// entries.
						Prop rail = rails[hitType - 20];
						rail.projectPoint(obstaclePos, player.position);
						player.moveTo(obstaclePos[0], obstaclePos[1], obstaclePos[2]);
					}
				} else {
					player.knockBack(lastPos);
				}
			}
		}

		// Runs even when locate returned -1, in which case obstaclePos still holds an earlier
		// frame's values.
		player.setOffset(obstaclePos);
		checkPickups(segmentIndex);
	}

	/**
	 * Maps the nearest segment to a spawn point. Segment 9 gives 9 >> 1 = 4, minus 1, so spawn 3.
	 * Segment 0 gives -1, which placePlayer clamps to spawn 0.
	 */
	public final void resetToStart() {
		int startIdx = (findNearestSegment(player) >> 1) - 1;
		placePlayer(startIdx);
	}

	/**
	 * Clamps the index to the spawn table, so out-of-range segIdx values use the first or last
	 * spawn point.
	 */
	public final void placePlayer(int segIdx) {
		int idx = segIdx * 3;
		if (idx < 0) {
			idx = 0;
		} else if (idx > spawnPoints.length - 3) {
			idx = spawnPoints.length - 3;
		}

		player.moveTo(spawnPoints[idx], spawnPoints[idx + 1], spawnPoints[idx + 2] - 100);
		// lastPos gets the same 100-lowered z as the player, so the first midpoint check sees no
		// movement.
		lastPos[0] = spawnPoints[idx];
		lastPos[1] = spawnPoints[idx + 1];
		lastPos[2] = spawnPoints[idx + 2] - 100;

		// A full path scan followed by adjustCamera also moves the main camera, and the segment
		// search then measures from that new camera position.
		nearestIndex = findNearestIndex(mainCamera, player);
		nearestIndex = adjustCamera(mainCamera, player, nearestIndex);
		segmentIndex = findNearestSegment(mainCamera);

		computeVectors(normal, axis);
		player.spawn(normal);
	}

	/**
	 * Fills camPos with path point nearestIndex and sets camZAxis to the normalised direction
	 * toward point nearestIndex + 3. Points (0,0,0) and (0,300,0) give (0,1,0). Callers pass
	 * (normal, axis), so normal receives the direction.
	 */
	private void computeVectors(Vec camZAxis, Vec camPos) {
		mainCamera.getPoint(nearestIndex, tmpInts);
		camPos.x = tmpInts[0];
		camPos.y = tmpInts[1];
		camPos.z = tmpInts[2];

		mainCamera.getPoint(nearestIndex + 3, tmpInts2);
		camZAxis.x = tmpInts2[0] - tmpInts[0];
		camZAxis.y = tmpInts2[1] - tmpInts[1];
		camZAxis.z = tmpInts2[2] - tmpInts[2];

		camZAxis.normalize();
	}

	/**
	 * Nothing is collected in mode 4. Only segments nearest and nearest + 1, clamped to the
	 * segment count, are searched.
	 */
	private void checkPickups(int nearest) {
		if (player.mode == 4) {
			return;
		}

		int start = nearest;
		int end = start + 2;
		if (end > segments.length) {
			end = segments.length;
		}

		for (int i = start; i < end; i++) {
			ShortArrayBlock segment = segments[i];
			int count = segment.count;
			int[] values = segment.values;
			for (int j = 0; j < count; j++) {
				int partIndex = values[j];
				DataBlock part = parts[partIndex];

				// The test is for equality, so a collected part, whose state has 0x1000 set, no
				// longer matches.
				if (part.state == 1) {
					int dist = part.distanceTo(player);
					if (dist < PICKUP_DIST) {
						part.state |= 4096;
						LevelState.onEvent(16);
						player.charge();
					}
				} else if (part.state == 2) {
					int dist = part.distanceTo(player);
					if (dist < BIG_PICKUP_DIST) {
						part.state |= 4096;
						LevelState.onEvent(15);
						player.fillRage();
					}
				}
			}
		}
	}

	public final void render(Graphics dest) {
		drawBackground(dest);
		renderer.bind(dest);

		// Only the main camera follows the player. If it is more than 5000 away in 2D, it rescans
		// the whole path; otherwise it refines locally.
		if (camera == mainCamera) {
			if (camera.distanceTo2D(player) > 5000) {
				nearestIndex = findNearestIndex(mainCamera, player);
				segmentIndex = findNearestSegment(mainCamera);
			}

			nearestIndex = adjustCamera(mainCamera, player, nearestIndex);
			segmentIndex = nearestSegment(mainCamera, segmentIndex);
		}

		int end = segmentIndex + 4;
		if (end > segments.length) {
			end = segments.length;
		}

		AffineTrans cameraMatrix = camera.getTransform();
		int lightX = lightDir.x;
		int lightY = lightDir.y;
		int lightZ = lightDir.z;

		// Rotates the world light direction into camera space using the 3x3 part of the matrix.
		// Each product is shifted separately, so with m00 = 4096, x * 4096 >> 12 = x.
		lightDirOut.x = (lightX * cameraMatrix.m00 >> 12) + (lightY * cameraMatrix.m01 >> 12)
				+ (lightZ * cameraMatrix.m02 >> 12);
		lightDirOut.y = (lightX * cameraMatrix.m10 >> 12) + (lightY * cameraMatrix.m11 >> 12)
				+ (lightZ * cameraMatrix.m12 >> 12);
		lightDirOut.z = (lightX * cameraMatrix.m20 >> 12) + (lightY * cameraMatrix.m21 >> 12)
				+ (lightZ * cameraMatrix.m22 >> 12);
		light.setDirection(lightDirOut);

		// Segments are drawn from the highest index down to segmentIndex, each with its
		// uncollected parts after it.
		for (int i = end - 1; i >= segmentIndex; i--) {
			ShortArrayBlock segment = segments[i];
			int figIdx = segment.figureIndex;

			workTrans.set(cameraMatrix);
			workTrans.mul(segment.getTransform());
			layout.setAffineTrans(workTrans);
			renderer.renderFigure(figures[figIdx], 0, 0, layout, litEffect);

			int count = segment.count;
			int[] values = segment.values;
			for (int j = 0; j < count; j++) {
				int partIndex = values[j];
				DataBlock part = parts[partIndex];
				// Parts flagged with 0x1000 have been collected and are hidden
				if (part.state >= 4096) {
					continue;
				}

				figIdx = part.figureIndex;
				workTrans.set(cameraMatrix);
				workTrans.mul(part.getTransform());
				layout.setAffineTrans(workTrans);
				renderer.renderFigure(figures[figIdx], 0, 0, layout, shadowEffect);
			}
		}

		// The shadow figure is drawn only while the last hit type is 1.
		if (hitType == 1) {
			workTrans.set(cameraMatrix);
			workTrans.mul(player.shadowTransform);
			layout.setAffineTrans(workTrans);
			renderer.renderFigure(player.shadowFigure, 0, 0, layout, shadowEffect);
		}

		// The player is drawn after the stage and its shadow, and the particles are drawn last.
		workTrans.set(cameraMatrix);
		workTrans.mul(player.getCombinedTransform());
		layout.setAffineTrans(workTrans);
		renderer.renderFigure(player.figure, 0, 0, layout, litEffect);

		drawParticles(cameraMatrix);
		renderer.flush();
		renderer.release(dest);
	}

	/**
	 * Overwrites 10 particles per call, starting at particleCursor. They are placed in a box
	 * around the player: x and y from -1024 to +1023 of its position, and z from its z to 2047
	 * above.
	 */
	private void drawParticles(AffineTrans cameraMatrix) {
		player.getPosition(tmpInts);
		int centerX = tmpInts[0] - PARTICLE_HALF;
		int centerY = tmpInts[1] - PARTICLE_HALF;
		int centerZ = tmpInts[2];

		// Respawn ten particles around the player each frame
		int i = particleCursor * 3;
		for (int j = 0; j < 10; j++) {
			particleVerts[i++] = centerX + randomInt(PARTICLE_W - 1);
			particleVerts[i++] = centerY + randomInt(PARTICLE_W - 1);
			particleVerts[i++] = centerZ + randomInt(PARTICLE_W - 1);
		}

		// The cursor goes 0, 10, ..., 180, then 190, at which point it returns to 0.
		particleCursor += 10;
		if (particleCursor >= PARTICLE_COUNT - 10) {
			particleCursor = 0;
		}

		// Starts at 2, the z of the first particle, and steps by 3 so that only z values change.
		for (i = 2; i < PARTICLE_COUNT * 3; i += 3) {
			particleVerts[i] -= PARTICLE_SINK;
		}

		workTrans.set(cameraMatrix);
		workTrans.mul(particleTrans);
		layout.setAffineTrans(workTrans);
		renderer.renderPrimitives(texture, 0, 0, layout, shadowEffect, 83898432,
				PARTICLE_COUNT, particleVerts, particleVerts, particleColors, particleVerts);
	}

	/**
	 * Initial particles fill a cube from -1024 to 1023 around the origin. Each particle gets the
	 * same eight colour values.
	 */
	private void initParticles() {
		particleVerts = new int[PARTICLE_COUNT * 3];
		int i = 0;
		for (int j = 0; j < PARTICLE_COUNT; j++) {
			particleVerts[i++] = randomInt(PARTICLE_W - 1) - PARTICLE_HALF;
			particleVerts[i++] = randomInt(PARTICLE_W - 1) - PARTICLE_HALF;
			particleVerts[i++] = randomInt(PARTICLE_W - 1) - PARTICLE_HALF;
		}

		particleColors = new int[PARTICLE_COUNT * 8];
		i = 0;
		for (int j = 0; j < PARTICLE_COUNT; j++) {
			particleColors[i++] = 20;
			particleColors[i++] = 20;
			particleColors[i++] = 0;
			particleColors[i++] = 56;
			particleColors[i++] = 121;
			particleColors[i++] = 63;
			particleColors[i++] = 127;
			particleColors[i++] = 0;
		}
	}

	/**
	 * Advances the angle by 50 degrees per second and converts it to 4096 units per turn, so 90
	 * degrees becomes 1024. x is -(spinHeight + 80). spinHeight rises by 200 per second up to 200
	 * on stages 3 and 4, and otherwise falls to 0, so x ranges from -80 to -280.
	 */
	public final void updateSpin(int deltaMs) {
		float dt = deltaMs / 1000.0F;
		spinAngle += dt * 50.0F;
		if (spinAngle > 360.0F) {
			spinAngle -= 360.0F;
		}

		spinTrans.setIdentity();
		spinTrans.setRotationZ((int) (spinAngle * 4096.0F / 360.0F));
		spinTrans.m03 = (int) -(spinHeight + 80.0F);
		spinTrans.m13 = 0;
		spinTrans.m23 = -50;

		if (RecordStorage.getStage() != 4 && RecordStorage.getStage() != 3) {
			spinHeight -= dt * 200.0F;
			if (spinHeight < 0.0F) {
				spinHeight = 0.0F;
			}
		} else {
			spinHeight += dt * 200.0F;
			if (spinHeight > 200.0F) {
				spinHeight = 200.0F;
			}
		}
	}

	/**
	 * Uses the preview camera and draws no background. The player figure is placed by spinTrans
	 * alone, not by the player's own transform.
	 */
	public final void renderPreview(Graphics dest) {
		renderer.bind(dest);

		AffineTrans cameraMatrix = previewCamera.getTransform();
		int lightX = lightDir.x;
		int lightY = lightDir.y;
		int lightZ = lightDir.z;

		lightDirOut.x = (lightX * cameraMatrix.m00 >> 12) + (lightY * cameraMatrix.m01 >> 12)
				+ (lightZ * cameraMatrix.m02 >> 12);
		lightDirOut.y = (lightX * cameraMatrix.m10 >> 12) + (lightY * cameraMatrix.m11 >> 12)
				+ (lightZ * cameraMatrix.m12 >> 12);
		lightDirOut.z = (lightX * cameraMatrix.m20 >> 12) + (lightY * cameraMatrix.m21 >> 12)
				+ (lightZ * cameraMatrix.m22 >> 12);
		light.setDirection(lightDirOut);

		workTrans.set(cameraMatrix);
		workTrans.mul(spinTrans);
		layout.setAffineTrans(workTrans);
		renderer.renderFigure(player.figure, 0, 0, layout, litEffect);

		drawParticles(cameraMatrix);
		renderer.flush();
		renderer.release(dest);
	}

	/**
	 * normal is the camera matrix's third row as floats. horizon = 20 + 40 * z, so z 0.5 gives 40
	 * and z -1 gives -20, clamped to 0.
	 */
	private void drawBackground(Graphics dest) {
		AffineTrans cameraMatrix = camera.getTransform();
		normal.set(cameraMatrix.m20 / 4096.0F, cameraMatrix.m21 / 4096.0F,
				cameraMatrix.m22 / 4096.0F);

		int horizon = 20 + (int) (normal.z * 40.0F);
		if (horizon < 0) {
			horizon = 0;
		}

		axis.set(1.0F, 0.0F, 0.0F);
		float dot = normal.dot(axis);
		normal.cross(axis);

		int imageW = horizonImage.getWidth();
		int imageH = horizonImage.getHeight();

		// computeAngle reads normal.z after the cross call to choose the half-turn.
		int offset = (int) computeAngle(dot, normal);
		// Keeps 0..127. For example, offset 300 gives 44, and subtracting the image width starts
		// the first tile at or left of x 0.
		int tileX = offset & 0x7F;
		if (tileX > 0) {
			tileX -= imageW;
		}

		dest.setColor(43, 136, 230);
		dest.fillRect(0, 0, GameMIDlet.screenWidth, horizon);

		int x = tileX;
		while (x < GameMIDlet.screenWidth) {
			dest.drawImage(horizonImage, x, horizon, Graphics.TOP | Graphics.LEFT);
			x += imageW;
		}

		dest.setColor(253, 253, 253);
		int groundTop = horizon + imageH;
		int groundHeight = GameMIDlet.screenHeight - groundTop;
		if (groundHeight > 0) {
			dest.fillRect(0, groundTop, GameMIDlet.screenWidth, groundHeight);
		}
	}

	/**
	 * Maps arccos from 0..π onto 0..256 and mirrors it to 256..512 when axis.z > 0. Dot 0 gives
	 * 128, or 384 when z is positive.
	 */
	private float computeAngle(float dot, Vec axis) {
		float angle = 256.0F * arcFromCos(dot) / 3.1415927F;
		if (axis.z > 0.0F) {
			angle = 512.0F - angle;
		}
		return angle;
	}

	// Approximates acos(x): linear near the ends, odd power series elsewhere
	private float arcFromCos(float x) {
		// Slope 4.510268 makes the end piece give 0.451 at x = 0.9. The series is π/2 minus the
		// Taylor series of arcsine.
		if (x >= 0.9F) {
			return 4.510268F * (1.0F - x);
		}

		if (x <= -0.9F) {
			return 3.1415927F - 4.510268F * (1.0F + x);
		}

		float x2 = x * x;
		float x3 = x * x2;
		float x5 = x2 * x3;
		float x7 = x2 * x5;
		float x9 = x2 * x7;
		float x11 = x2 * x9;
		float x13 = x2 * x11;
		float x15 = x2 * x13;
		return 1.5707964F - (x + 0.16666667F * x3 + 0.075F * x5 + 0.04464286F * x7
				+ 0.030381944F * x9 + 0.022372158F * x11 + 0.017352764F * x13 + 0.013964844F * x15
				+ 0.011551801F * (x2 * x15));
	}

	/**
	 * Scans indices aroundIndex - 5 to aroundIndex + 4 for the path point nearest the target, then
	 * projects the player onto the segment starting there. The camera is placed 10 points back;
	 * bestIdx is clamped to length - 20. Returns the clamped index.
	 */
	private int adjustCamera(Joint cameraPath, Actor target, int aroundIndex) {
		int bestIdx = aroundIndex;
		cameraPath.seek(bestIdx);
		int bestDist = cameraPath.distanceTo(target);

		int scanStart = aroundIndex - 5;
		int scanEnd = aroundIndex + 5;
		for (int i = scanStart; i < scanEnd; i++) {
			cameraPath.seek(i);
			int dist = cameraPath.distanceTo(target);
			if (dist < bestDist) {
				bestDist = dist;
				bestIdx = i;
			}
		}

		player.getPosition(tmpInts);
		float playerX = tmpInts[0];
		float playerY = tmpInts[1];
		float playerZ = tmpInts[2];

		cameraPath.getPoint(bestIdx, tmpInts);
		float segX = tmpInts[0];
		float segY = tmpInts[1];
		float segZ = tmpInts[2];
		cameraPath.getPoint(bestIdx + 1, tmpInts);

		float dx = tmpInts[0] - segX;
		float dy = tmpInts[1] - segY;
		float dz = tmpInts[2] - segZ;
		float segLen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

		// Projection of the player onto the path segment, as a fraction of its length
		float ratio = ((playerX - segX) * (tmpInts[0] - segX)
				+ (playerY - segY) * (tmpInts[1] - segY)
				+ (playerZ - segZ) * (tmpInts[2] - segZ)) / (segLen * segLen);
		// For segment (0,0,0)-(100,0,0) and player (25,50,0), ratio is 0.25.
		if (bestIdx > cameraPath.length() - 20) {
			bestIdx = cameraPath.length() - 20;
		}

		cameraPath.interpolate(bestIdx - 10, ratio, tmpInts);
		cameraPath.moveTo(tmpInts[0], tmpInts[1], tmpInts[2]);

		cameraPath.interpolate(bestIdx + 10, ratio, tmpInts2);
		float keep = 0.6F;
		float blend = 0.4F;
		float keepZ = 0.8F;
		float blendZ = 0.2F;
		// The look target is 60% player and 40% of the point 10 ahead: player x 1000 and ahead x
		// 2000 give 1400. z uses 80/20 with the ahead point's z minus 150.
		float targetX = playerX * keep + blend * tmpInts2[0];
		float targetY = playerY * keep + blend * tmpInts2[1];
		float targetZ = playerZ * keepZ + blendZ * (tmpInts2[2] - 150);

		lookTarget.moveTo((int) targetX, (int) targetY, (int) targetZ);
		mainCamera.lookAt(lookTarget, 0, 0, CAM_UP_Z);
		return bestIdx;
	}

	/**
	 * Linear scan of every path point. Strict < keeps the first minimum, and the result is 0 for
	 * an empty path.
	 */
	private int findNearestIndex(Joint cameraPath, Actor target) {
		int bestIdx = 0;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < cameraPath.length(); i++) {
			cameraPath.seek(i);
			int dist = cameraPath.distanceTo(target);
			if (dist < bestDist) {
				bestDist = dist;
				bestIdx = i;
			}
		}
		return bestIdx;
	}

	/**
	 * Compares the hint with its two neighbours, clamped to the array, so each call moves at most
	 * one segment. Ties keep the earlier winner.
	 */
	private int nearestSegment(Actor target, int hint) {
		int bestIdx = hint;
		int bestDist = target.distanceTo(segments[bestIdx]);

		int neighbor = bestIdx + 1;
		if (neighbor > segments.length - 1) {
			neighbor = segments.length - 1;
		}
		int neighborDist = target.distanceTo(segments[neighbor]);
		if (neighborDist < bestDist) {
			bestDist = neighborDist;
			bestIdx = neighbor;
		}

		neighbor = hint - 1;
		if (neighbor < 0) {
			neighbor = 0;
		}
		neighborDist = target.distanceTo(segments[neighbor]);
		if (neighborDist < bestDist) {
			bestDist = neighborDist;
			bestIdx = neighbor;
		}

		return bestIdx;
	}

	/**
	 * Full scan of all segments; on ties, the first nearest index wins.
	 */
	private int findNearestSegment(Actor target) {
		int bestIdx = 0;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < segments.length; i++) {
			int dist = target.distanceTo(segments[i]);
			if (dist < bestDist) {
				bestDist = dist;
				bestIdx = i;
			}
		}
		return bestIdx;
	}
}
