/**
 * Drives a single player-controlled body whose position and velocity live in static fields;
 * position shifted right by 6 gives the coordinates passed to Battlefield.toIndex. steer adds
 * steering input and the friction saved by its previous call, then caps or floors the speed; move
 * advances the position one axis at a time and bounces off cells that canEnter refuses. The state
 * field is set to 3 by select, 0 by enter and reset, 1 by beginPress and 2 by release; release
 * reads the charge captured by beginPress, and enter commits the category stored by select. Most
 * effects are written into shared static fields of Stage, GameScore and Battlefield.
 */
public final class Player {
	static int deadZone;
	static int frictionY;
	static int reach;
	static short forcePending;
	static short category;
	static short state;
	static int posX;
	static int posY;
	static boolean active;
	private static short pendingCategory;
	private static int chargeLevel;
	static int velX = 0;
	static int velY = 0;
	static int frictionX;
	static int inputX;
	static int inputY;
	static int startY;
	static int startX;
	static int minSpeed;
	static int maxSpeed;
	static int acceleration;
	static int friction;

	public static void move(int dt) {
		// Velocities are scaled by dt and divided by 1024; X is tested and applied first, so the Y
		// test below uses the already moved posX.
		int deltaX = dt * velX >> 10;
		int deltaY = dt * velY >> 10;
		int tx;
		int ty;

		if (!canEnter(tx = Battlefield.toIndex(posX + deltaX >> 6, posY >> 6))) {
			// A refused step keeps the position, reverses the velocity at half magnitude but not
			// below minSpeed, and clears inputX. Example: velX 100 with minSpeed 64 gives -50,
			// raised to -64; a velX of 0 becomes plus minSpeed.
			int speed = Math.abs(velX = -(velX >> 1));
			speed = Math.max(speed, minSpeed);
			velX = (velX < 0) ? (-speed) : speed;
			inputX = 0;
		}
		else {
			posX += deltaX;
		}

		if (!canEnter(ty = Battlefield.toIndex(posX >> 6, posY + deltaY >> 6))) {
			int speed = Math.abs(velY = -(velY >> 1));
			speed = Math.max(speed, minSpeed);
			velY = (velY < 0) ? (-speed) : speed;
			inputY = 0;
		}
		else {
			posY += deltaY;
		}
	}

	public static void steer(int timeStep, int steerX, int steerY) {
		
		int oldX = velX;
		int oldY = velY;
		// frictionX and frictionY were chosen at the end of the previous call, so friction lags
		// one step behind the velocity; the sum is scaled by timeStep and divided by 8.
		velX += timeStep * (steerX + frictionX) >> 3;
		velY += timeStep * (steerY + frictionY) >> 3;

		// Speed is the sum of absolute components. Above maxSpeed only the larger component is
		// rescaled, in units of 64; below minSpeed the velocity snaps to the steering direction,
		// half minSpeed per axis on diagonals, and with no steering the velocity from before this
		// call is restored.
		int speed = RandomUtil.absolute(velX) + RandomUtil.absolute(velY);
		if (speed > maxSpeed) {
			if (RandomUtil.absolute(velX) > RandomUtil.absolute(velY))
				velX = (velX / (speed >> 6)) * (maxSpeed >> 6);
			else
				velY = (velY / (speed >> 6)) * (maxSpeed >> 6);
		}
		else if (speed >> 6 < minSpeed >> 6) {
			if (steerX > 0) {
				if (steerY > 0) {
					velX = minSpeed >> 1;
					velY = minSpeed >> 1;
				}
				else if (steerY < 0) {
					velX = minSpeed >> 1;
					velY = -(minSpeed >> 1);
				}
				else if (steerY == 0)
					velX = minSpeed;
			}
			else if (steerX < 0) {
				if (steerY > 0) {
					velX = -(minSpeed >> 1);
					velY = minSpeed >> 1;
				}
				else if (steerY < 0) {
					velX = -(minSpeed >> 1);
					velY = -(minSpeed >> 1);
				}
				else if (steerY == 0)
					velX = -minSpeed;
			}
			else if (steerX == 0) {
				if (steerY > 0)
					velY = minSpeed;
				else if (steerY < 0)
					velY = -minSpeed;
				else if (steerY == 0) {
					velX = oldX;
					velY = oldY;
				}
			}
		}

		// Components inside deadZone are zeroed; any other component stores a friction of opposite
		// sign for the next call.
		frictionX = frictionY = 0;
		if (velX >= 0) {
			if (velX < deadZone)
				velX = 0;
			else
				frictionX = -friction;
		}
		else if (velX > -deadZone)
			velX = 0;
		else
			frictionX = friction;

		if (velY >= 0) {
			if (velY < deadZone)
				velY = 0;
			else
				frictionY = -friction;
		}
		else if (velY > -deadZone)
			velY = 0;
		else
			frictionY = friction;

	}

	public static void select(short newType, boolean immediate) {
		// An immediate select naming the current category does nothing. Otherwise the body waits
		// in state 3 until enter commits pendingCategory; an immediate switch also shows the
		// label, shakes and flashes, and the bytesA and bytesB comparison decides which particle
		// gets the old model and which the new. valuesA holds two entries per category: the even
		// one is used for the new category, the odd one for the old.
		if (category != newType || !immediate) {
			state = 3;
			Stage.active = false;
			pendingCategory = newType;
			if (immediate) {
				ToastMessage.show(ActionExecutor.labels[pendingCategory]);
				GameController.setShake((short) 300, (short) 1);
				GameController.startFlash();
				if (Stage.bytesA[pendingCategory] > Stage.bytesB[category]) {
					Stage.particleD.setModel(Stage.sheets[category]);
					Stage.particleD.setModelIndex(Stage.valuesA[(category << 1) + 1]);
					Stage.particleC.setModel(Stage.sheets[pendingCategory]);
					Stage.particleC.setModelIndex(Stage.valuesA[pendingCategory << 1]);
					Stage.showC = true;
				}
				else {
					Stage.particleC.setModel(Stage.sheets[category]);
					Stage.particleC.setModelIndex(Stage.valuesA[(category << 1) + 1]);
					Stage.particleD.setModel(Stage.sheets[pendingCategory]);
					Stage.particleD.setModelIndex(Stage.valuesA[pendingCategory << 1]);
					Stage.showC = false;
				}
				Stage.showA = true;
				Stage.showB = true;
			}
			else {
				Stage.particleC.setModel(Stage.sheets[pendingCategory]);
				Stage.particleC.setModelIndex(Stage.valuesA[pendingCategory << 1]);
				Stage.showA = true;
				Stage.showC = true;
			}
		}
	}

	static void enter() {
		state = 0;
		velX = 0;
		velY = 0;
		Stage.active = true;
		// The assignment commits the pending category before the effects, reach and track use it;
		// categories outside 0 to 3 play no track.
		Stage.restartEffects(category = pendingCategory, (short) (posX >> 6), (short) (posY >> 6));
		reach = computeReach((int) GameScore.categoryLevels[category], GameController.isAltMode());

		switch (category) {
			case 0:
				GameScreen.playTrack(6);
				return;
			case 1:
				GameScreen.playTrack(3);
				return;
			case 2:
				GameScreen.playTrack(4);
				return;
			case 3:
				GameScreen.playTrack(5);
				return;
			default:
				break;
		}
	}

	static void beginPress() {
		state = 1;
		Stage.active = false;

		if (GameController.isAltMode()) {
			Stage.shotA.setX(0);
			Stage.shotA.setY(0);
			Stage.shotA.setModel(Stage.sheets[category]);
			Stage.shotA.setModelIndex(Stage.valuesA[(category << 1) + 1]);
			Stage.spawnerJ.reset();
			Stage.spawnerK.reset();
			Stage.spawnerL.reset();
			Stage.hitFlag = false;
		}
		else {
			Stage.shotA.setModel(Stage.sheets[category]);
			Stage.shotA.setModelIndex(Stage.colorA[category]);
		}
		// The heat percent at press time is kept for release, so beginPress must precede release.
		chargeLevel = GameScore.getHeatPercent();
		GameScore.enableBoost();
	}

	static void release() {
		state = 2;

		if (GameController.isAltMode()) {
			Stage.shotA.setX(0);
			Stage.shotA.setY(0);
			Stage.shotA.setModel(Stage.sheetB);
			Stage.shotA.setModelIndex(3);
			Stage.hitFlag = true;
		}
		else {
			GameController.setShake((short) 650, (short) 3);
			Stage.shotA.setModelIndex(Stage.colorB[category]);
		}

		if (GameController.isAltMode()) {
			// A chargeLevel of 128 maps to 1000 and earns a further 500; 64 gives 500.
			GameScore.flashTimer = (chargeLevel * 1000 >> 7);

			if (chargeLevel == 128) {
				GameScore.flashTimer += 500;
			}
		}
		else {
			// Example: chargeLevel 128 and reach 14 give power 1500 + 750 = 2250 and range 80 + 7
			// = 87, applied around the body's cell before the heat is reset.
			int powerEffect = (chargeLevel * 1500 >> 7);
			int range = (chargeLevel * 40 >> 6) + (reach >> 1);

			if (chargeLevel == 128) {
				powerEffect += 750;
			}
			Battlefield.updateArea(powerEffect, (short) (posX >> 6), (short) (posY >> 6), range);
			GameScore.resetHeat();
		}
	}

	static void reset() {
		velX = 0;
		velY = 0;
		state = 0;
		Stage.active = true;
	}

	/**
	 * Level 4 gives 3 + 0 = 3 in alt mode and 14 + 2 = 16 otherwise; integer division floors the
	 * level term.
	 */
	static byte computeReach(int categoryLevel, boolean isAlt) {
		final int base;
		final int divisor;
		if (isAlt) {
			base = 3;
			divisor = 5;
		}
		else {
			base = 14;
			divisor = 2;
		}
		return (byte) (base + (categoryLevel / divisor));
	}

	/**
	 * Blocked cells are always refused. Otherwise a cell of kind -2, or whose left-edge cell has
	 * damage state 2, is accepted without the strength test; for other kinds a resistance of -3 or
	 * less refuses it. bonusTable holds four entries per cell kind, one per category.
	 */
	private static boolean canEnter(int cellIndex) {
		final boolean occupied = Battlefield.blocked[cellIndex];
		boolean free = !occupied;
		byte cellType = Battlefield.cellKinds[cellIndex];
		int startCellIndex = Battlefield.findLeftEdge(cellIndex);

		if (free && cellType != -2 && Battlefield.damageStates[startCellIndex] != 2) {
			int resistance = GameScore.categoryLevels[category]
					+ LevelData.deltaX[LevelData.bonusTable[(cellType << 2) + category]]
					+ LevelData.deltaTable[category][LevelData.tiers[cellType]]
					- LevelData.baseLevels[cellType];
			if (resistance <= -3) {
				free = false;
			}

			if (cellType != 5 && GameController.level == 0 && GameController.stage == GameController.STAGE_PLAY) {
				// On level 0 during play each hint shows at most once and its shown flag is also
				// written to SlotTable; a refused cell shows the weak hint, an accepted one the
				// strong hint, and cell kind 5 shows neither.
				if (!Battlefield.tooWeakShown && !free) {
					StringBuffer m = new StringBuffer(GameScreen.instance.readString(163));
					WrappedText.replaceAll(m, "{CATEGORY}", String.valueOf(GameScore.categoryLevels[category] + 1));
					WrappedText.replaceAll(m, "{FORCE_TYPE}", GameScreen.instance.readString(LevelData.forceNames[category]));
					MessageBox.show(1, m.toString());
					Battlefield.tooWeakShown = true;
					SlotTable.set(4, 10, Battlefield.tooWeakShown);
				}

				if (!Battlefield.strongEnoughShown && free) {
					StringBuffer m = new StringBuffer(GameScreen.instance.readString(164));
					WrappedText.replaceAll(m, "{CATEGORY}", String.valueOf(GameScore.categoryLevels[category] + 1));
					WrappedText.replaceAll(m, "{FORCE_TYPE}", GameScreen.instance.readString(LevelData.forceNames[category]));
					MessageBox.show(1, m.toString());
					Battlefield.strongEnoughShown = true;
					SlotTable.set(4, 11, Battlefield.strongEnoughShown);
				}
			}
		}

		return free;
	}
}
