public final class Player {
	static int deadZone;
	static int slideY;
	static int pageCost;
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
	static int slideX;
	static int wallStopX;
	static int wallStopY;
	static int lastInput;
	static int tickCount;
	static int maxSpeed;
	static int maxTotal;
	static int rateX;
	static int bounce;

	public static void move(int dt) {
		int deltaX = dt * velX >> 10;
		int deltaY = dt * velY >> 10;
		int tx;
		int ty;

		if (!isBlocked(tx = Battlefield.toIndex(posX + deltaX >> 6, posY >> 6))) {
			int videoSpeed = Math.abs(velX = -(velX >> 1));
			videoSpeed = Math.max(videoSpeed, maxSpeed);
			velX = (velX < 0) ? (-videoSpeed) : videoSpeed;
			wallStopX = 0;
		}
		else {
			posX += deltaX;
		}

		if (!isBlocked(ty = Battlefield.toIndex(posX >> 6, posY + deltaY >> 6))) {
			int mediaSpeed = Math.abs(velY = -(velY >> 1));
			mediaSpeed = Math.max(mediaSpeed, maxSpeed);
			velY = (velY < 0) ? (-mediaSpeed) : mediaSpeed;
			wallStopY = 0;
		}
		else {
			posY += deltaY;
		}
	}

	public static void steer(int timeStep, int speedLevel, int separationForce) {
		
		int oldX = velX;
		int oldY = velY;
		velX += timeStep * (speedLevel + slideX) >> 3;
		velY += timeStep * (separationForce + slideY) >> 3;

		int speed = RandomUtil.absolute(velX) + RandomUtil.absolute(velY);
		if (speed > maxTotal) {
			if (RandomUtil.absolute(velX) > RandomUtil.absolute(velY))
				velX = (velX / (speed >> 6)) * (maxTotal >> 6);
			else
				velY = (velY / (speed >> 6)) * (maxTotal >> 6);
		}
		else if (speed >> 6 < maxSpeed >> 6) {
			if (speedLevel > 0) {
				if (separationForce > 0) {
					velX = maxSpeed >> 1;
					velY = maxSpeed >> 1;
				}
				else if (separationForce < 0) {
					velX = maxSpeed >> 1;
					velY = -(maxSpeed >> 1);
				}
				else if (separationForce == 0)
					velX = maxSpeed;
			}
			else if (speedLevel < 0) {
				if (separationForce > 0) {
					velX = -(maxSpeed >> 1);
					velY = maxSpeed >> 1;
				}
				else if (separationForce < 0) {
					velX = -(maxSpeed >> 1);
					velY = -(maxSpeed >> 1);
				}
				else if (separationForce == 0)
					velX = -maxSpeed;
			}
			else if (speedLevel == 0) {
				if (separationForce > 0)
					velY = maxSpeed;
				else if (separationForce < 0)
					velY = -maxSpeed;
				else if (separationForce == 0) {
					velX = oldX;
					velY = oldY;
				}
			}
		}

		slideX = slideY = 0;
		if (velX >= 0) {
			if (velX < deadZone)
				velX = 0;
			else
				slideX = -bounce;
		}
		else if (velX > -deadZone)
			velX = 0;
		else
			slideX = bounce;

		if (velY >= 0) {
			if (velY < deadZone)
				velY = 0;
			else
				slideY = -bounce;
		}
		else if (velY > -deadZone)
			velY = 0;
		else
			slideY = bounce;

	}

	public static void select(short newType, boolean immediate) {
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
		Stage.handleKey(category = pendingCategory, (short) (posX >> 6), (short) (posY >> 6));
		pageCost = computeCost((int) GameScore.categoryLevels[category], GameController.isAltMode());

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
			GameScore.flashTimer = (chargeLevel * 1000 >> 7);

			if (chargeLevel == 128) {
				GameScore.flashTimer += 500;
			}
		}
		else {
			int powerEffect = (chargeLevel * 1500 >> 7);
			int range = (chargeLevel * 40 >> 6) + (pageCost >> 1);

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

	static byte computeCost(int categoryLevel, boolean isAlt) {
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

	private static boolean isBlocked(int cellIndex) {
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
				if (!Battlefield.warnedNear && !free) {
					StringBuffer m = new StringBuffer(GameScreen.instance.readString(163));
					WrappedText.replaceAll(m, "{CATEGORY}", String.valueOf(GameScore.categoryLevels[category] + 1));
					WrappedText.replaceAll(m, "{FORCE_TYPE}", GameScreen.instance.readString(LevelData.forceNames[category]));
					MessageBox.show(1, m.toString());
					Battlefield.warnedNear = true;
					SlotTable.set(4, 10, Battlefield.warnedNear);
				}

				if (!Battlefield.warnedFar && free) {
					StringBuffer m = new StringBuffer(GameScreen.instance.readString(164));
					WrappedText.replaceAll(m, "{CATEGORY}", String.valueOf(GameScore.categoryLevels[category] + 1));
					WrappedText.replaceAll(m, "{FORCE_TYPE}", GameScreen.instance.readString(LevelData.forceNames[category]));
					MessageBox.show(1, m.toString());
					Battlefield.warnedFar = true;
					SlotTable.set(4, 11, Battlefield.warnedFar);
				}
			}
		}

		return free;
	}
}
