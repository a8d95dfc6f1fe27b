/*
 * Defines a map and battle actor that draws either a still image or an animation, walks in four
 * directions with collision tests, and computes its battle stats. Scripted walks are armed by
 * setMoveTarget or startMove and advanced by updateMove, which calls tryMove. Backward walks are
 * armed by startMoveBack and advanced by updatePendingMove. Both end by setting the scene script
 * state to 2. tryMove checks the unit's frame rects through isBlocked, and for the party leader it
 * also records the trail followers use and runs the random encounter countdown. updateAi and
 * updateIdle drive wandering and chasing units, and contact with the leader starts a battle
 * through the scene. The calc methods add attributes, skill bonuses, pearls, equipment, completed
 * sets from collectGroup, task and shop bonuses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleUnit extends Actor {
	/**
	 * Movement rules depend on aiMode 1, 2 and 3. Mode 1 for the party leader may slide around
	 * obstacles. Modes 2 and 3 stop and re-aim when blocked. In isBlocked, mode 3 is checked only
	 * against moveLimit.
	 */
	byte aiMode;
	/**
	 * Used for image units only: one box of x offset, y offset, width and height, relative to posX
	 * and posY.
	 */
	private short[] hitBox;
	byte lastDir = -1;
	/**
	 * Pixels per step. setMoveTarget and setPendingMove overwrite it, and the trail methods use it
	 * as the spacing between trail points.
	 */
	byte moveStep = 5;
	boolean alive;
	static byte attributeCount = 34;
	/**
	 * The calc methods read fixed index pairs: 4 and 13 for life, 6 and 14 for magic, 7 and 11 for
	 * attack, 8 and 12 for defense, 9 and 15 for speed, 10 and 16 for dodge, 31 and 32 for
	 * critical.
	 */
	int[] attributes;
	static byte bonusAttributeCount = 14;
	int[] bonusAttributes;
	/**
	 * Holds 14 labels, the same count as bonusAttributeCount.
	 */
	static final String[] statNames = { "\u751f\u547d", "\u6cd5\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u901f\u5ea6", "\u56de\u907f", "\u66b4\u51fb", "\u91d1", "\u6c34", "\u6728", "\u706b", "\u571f", "\u4fee\u4e3a",
			"\u6280\u80fd\u70b9" };
	boolean dead;
	byte state;
	/**
	 * When null, the Final methods return the plain calc result unchanged.
	 */
	short[] equipBonus;
	short[] baseSize;
	short width;
	short height;
	byte[] targetIds;
	byte phase = 0;
	short minX;
	short minY;
	short maxX;
	short maxY;
	byte facing;
	Skill chosenSkill;
	Dialog chosenCombo;
	ItemTable chosenItem;
	byte turnTimer;
	byte waitTimer;
	boolean hasPath;
	long lastTick;
	int stepCount;
	int mapHeight;
	int mapWidth;
	byte retryCount;
	boolean attacking;
	Animation[] party;
	boolean inCombat;
	boolean fleeing;
	Animation leader;
	String battleAniPath;
	Animation previewAnim;
	/**
	 * Direction codes used throughout: 0 moves posY up by moveStep (down the screen), 1 moves it
	 * down, 2 moves posX down, 3 moves it up. The trail and front-box methods treat 4 to 7 like 0
	 * to 3.
	 */
	static byte DIR_DOWN = 0;
	static byte STATE_IDLE = 6;
	static byte STATE_MOVE = 2;
	static byte STATE_ATTACK = 3;
	static byte STATE_DEAD = 4;
	/**
	 * Drawing and bounds of previewAnim are placed from this offset, not from posX and posY.
	 */
	short offsetX;
	short offsetY;
	ownerScene monsterStats;
	/**
	 * Added only where the unit is drawn. getBounds and collision use posX and posY without it.
	 */
	short drawOffsetX;
	short drawOffsetY;
	boolean statsReady;
	Skill[] skillList;
	Skill[] skillSet;
	Equipment[] wornEquipment;
	Dialog[] combos;
	boolean canMove;
	/**
	 * True between takeOff and land. While set, tryMove checks only the scene edges.
	 */
	boolean inFlight;
	boolean waitingRetreat;
	boolean idleLocked;
	byte[] skillActive = { 1, 0 };
	boolean autoControl;
	/**
	 * A box of x, y, width and height. isBlocked rejects rects that leave it, updateAi starts a
	 * chase when the leader's box meets it, and chase steps are clamped inside it.
	 */
	short[] moveLimit;
	private boolean decidingDir;
	boolean hasMoreCmds;
	boolean stunned;
	/**
	 * Rows of x, y and direction, newest at index 0. recordTrail shifts it on each leader step so
	 * followers can read older points.
	 */
	short[][] trail;
	/**
	 * A box of x, y, width and height taken from the image or the animation. The reflection boxes
	 * in render are derived from it.
	 */
	private short[] baseBox;
	Animation taskMarker;
	/**
	 * Built on first use from image with half the alpha, then reused on later frames.
	 */
	private Image darkenedImage;
	Image normalImage;
	Image sideImage;
	Image frontImage;
	boolean visible;
	short speedBonus;
	Skill rageSkill;
	Skill subSkill;
	Image shadowImage;
	/**
	 * Set by updateAi when a contact finds a negative party bonus, and cleared on every other
	 * contact.
	 */
	static boolean blockInput;
	static boolean hasTarget;
	/**
	 * Shared by forward and backward scripted walks. A targetDir outside 0 to 3 leaves the facing
	 * as it is when a forward walk ends.
	 */
	private short targetX;
	private short targetY;
	private byte targetDir;
	boolean moving;
	/**
	 * When false, updateMove walks without turning the unit. It is set back to true on arrival.
	 */
	boolean allowTurn = true;
	/**
	 * When true, updateMove closes the x distance before the y distance, otherwise y first.
	 */
	boolean axisFirst = true;
	/**
	 * A value of -1 means the encounter countdown is not armed.
	 */
	private int cooldownTicks = -1;
	boolean retreating;
	int repeatCount;
	byte restAnim;
	/**
	 * idleStart and pauseStart hold 0 when not started. idleWindow is the walking time and idleGap
	 * the pause, both in milliseconds.
	 */
	private long idleStart;
	private long idleWindow = 3000L;
	private long idleGap = 500L;
	private long pauseStart;
	/**
	 * Candidate directions for random turns. It is refilled with all four after each pick.
	 */
	private byte[] dirPool = { 0, 1, 2, 3 };
	/**
	 * Takes one of the MODE values below. Only NONE and CHASE are advanced by updateAi.
	 */
	byte chaseMode;
	static byte MODE_NONE = 0;
	private static byte MODE_CHASE = 1;
	private static byte MODE_BATTLE = 2;
	static byte MODE_WIN = 3;
	private static byte MODE_RESET = 4;
	/**
	 * A snapshot of the leader's x and y, refreshed on each chase call while the leader stays
	 * inside moveLimit.
	 */
	private short[] chaseTarget;
	short[] prevBox;
	short[] nextBox;
	/**
	 * Battle state: rage (100 per rage skill), the chosen command and its list indexes, and
	 * counters of the acting animation.
	 */
	int rage;
	byte actionType;
	byte actionStage;
	byte skillPage;
	byte lastCommand;
	short skillIndex;
	short dialogIndex;
	short itemIndex;
	long actionTimer;
	int frameIndex;
	int frameTick;
	int actionStep;
	short monsterId;
	Skill captureSkill;
	Dialog[] battleCombos;
	boolean selected;
	boolean solo;
	boolean dirty;

	public BattleUnit() {
		this.kind = 1;
	}

	/**
	 * Creates an image unit: renderMode 0 draws the image, and hitBox covers a thin strip at its
	 * feet.
	 */
	public BattleUnit(Image image, String label) {
		this.kind = 1;
		this.renderMode = 0;
		this.image = image;
		// The box spans the image width centred on posX and the 8 pixels above posY. A
		// 32-pixel-wide image gives {-16, -8, 32, 8}.
		this.hitBox = new short[] { (short) (-this.image.getWidth() / 2), -8, (short) this.image.getWidth(), 8 };
		this.updateSize();
	}

	public BattleUnit(Animation animation) {
		this.kind = 1;
		this.renderMode = 1;
		this.animation = animation;
		this.updateSize();
	}

	/**
	 * Refreshes baseBox, boxWidth and boxHeight for the current render mode. In image mode they
	 * come from the image size; in animation mode from previewAnim or animation. Call it again
	 * after swapping the image or either animation.
	 */
	public final void updateSize() {
		if (this.renderMode == 0) {
			this.baseBox = new short[] { 0, 0, (short) this.image.getWidth(), (short) this.image.getHeight() };
			if (this.baseBox != null) {
				this.boxWidth = this.baseBox[2];
				this.boxHeight = this.baseBox[3];
			}
		} else if (this.renderMode == 1) {
			// previewAnim takes priority over animation for the box, and boxWidth and boxHeight
			// follow whichever box was found.
			if (this.previewAnim != null) {
				this.baseBox = this.previewAnim.getBox();
				if (this.baseBox != null) {
					this.boxWidth = this.baseBox[2];
					this.boxHeight = this.baseBox[3];
				}
			} else if (this.animation != null) {
				this.baseBox = this.animation.getBox();
				if (this.baseBox != null) {
					this.boxWidth = this.baseBox[2];
					this.boxHeight = this.baseBox[3];
				}

				this.animation.getFrameRects(0, 2);
			}
		}

	}

	/**
	 * Draws nothing unless active. Image units get their reflections first and then the image;
	 * animation units get either previewAnim or the reflected and normal animation. The task
	 * marker is drawn last.
	 */
	public final void render(Graphics graphics) {
		short[] rects;
		if (!this.active) {
			return;
		}

		if (this.renderMode == 0) {
			if (this.image != null) {
				// Mirrored reflection drawn inside the map's water regions
				if (GameConfig.cutAvImg == 0 && GameConfig.useWaterMirror && !GameData.party[0].flying && (rects = GameCanvas.instance.scene.tileMap.getRects(2)) != null) {
					// The image is drawn bottom-centred, so its reflection spans the image width
					// centred on posX and the image height below the feet.
					short[] mirrorBox = new short[] { (short) -(baseBox[2] / 2), 0, baseBox[2], baseBox[3] };

					// Rects come in groups of four. The length - 3 bound stops before a trailing
					// partial group, and every water rect that meets the box gets its own clipped
					// reflection.
					for (int i = 0; i < rects.length - 3; i += 4) {
						if (TextUtil.rectsIntersect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], posX + drawOffsetX + mirrorBox[0], posY + drawOffsetY + mirrorBox[1], mirrorBox[2],
								mirrorBox[3])) {
							// The clip is saved and restored so the reflection stays inside this
							// water rect and later drawing is not clipped.
							int clipX = graphics.getClipX();
							int clipY = graphics.getClipY();
							int clipWidth = graphics.getClipWidth();
							int clipHeight = graphics.getClipHeight();
							graphics.setClip(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
							int[] rgbd;
							if (GameConfig.useAlphaMirror) {
								if (this.darkenedImage == null) {
									rgbd = new int[this.image.getWidth() * this.image.getHeight()];
									this.image.getRGB(rgbd, 0, this.image.getWidth(), 0, 0, this.image.getWidth(), this.image.getHeight());

									// Each pixel keeps its RGB while its alpha is halved; fully
									// opaque 255 becomes 127.
									for (int k = 0; k < rgbd.length; ++k) {
										int alpha = rgbd[k] >> 24 & 255;
										int rgb = rgbd[k] & 16777215;
										rgbd[k] = (alpha * 50 / 100 << 24) + rgb;
									}

									this.darkenedImage = Image.createRGBImage(rgbd, this.image.getWidth(), this.image.getHeight(), true);
								}

								// Transform 1 is the MIDP vertical flip, and anchor 17 is
								// top-centre at the feet, so the flipped image hangs below posY.
								graphics.drawRegion(this.darkenedImage, 0, 0, this.darkenedImage.getWidth(), this.darkenedImage.getHeight(), 1, posX + drawOffsetX, posY + drawOffsetY, 17);
							} else {
								graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), 1, posX + drawOffsetX, posY + drawOffsetY, 17);
							}

							graphics.setClip(clipX, clipY, clipWidth, clipHeight);
						}
					}
				}

				// Anchor 33 is bottom-centre, so posY marks the feet of the image.
				graphics.drawImage(this.image, posX + drawOffsetX, posY + drawOffsetY, 33);
			}
		} else if (this.renderMode == 1) {
			if (this.previewAnim != null) {
				// previewAnim is placed from offsetX/offsetY rather than posX/posY.
				this.previewAnim.posX = (short) (this.offsetX + drawOffsetX);
				this.previewAnim.posY = (short) (this.offsetY + drawOffsetY);
				this.previewAnim.paint(graphics);
			} else if (this.animation != null) {
				this.animation.setPosition(posX + drawOffsetX, posY + drawOffsetY);
				if (GameConfig.cutAvImg == 0 && GameConfig.useWaterMirror && GameData.party != null && GameData.party.length > 0 && !GameData.party[0].flying
						&& (rects = GameCanvas.instance.scene.tileMap.getRects(2)) != null) {
					// The box is mirrored about the feet line: y becomes -(y + height). For
					// example {-10, -40, 20, 40} becomes {-10, 0, 20, 40}.
					short[] mirrorBox = new short[] { baseBox[0], (short) -(baseBox[1] + baseBox[3]), baseBox[2], baseBox[3] };

					for (int i = 0; i < rects.length - 3; i += 4) {
						if (TextUtil.rectsIntersect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], this.animation.posX + mirrorBox[0], this.animation.posY + mirrorBox[1],
								mirrorBox[2], mirrorBox[3])) {
							int clipX = graphics.getClipX();
							int clipY = graphics.getClipY();
							int clipWidth = graphics.getClipWidth();
							int clipHeight = graphics.getClipHeight();
							graphics.setClip(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
							if (GameConfig.useAlphaMirror) {
								// The sprite is loaded with (60, 1) only when its image is
								// missing.
								if (this.animation.sprite.image == null) {
									this.animation.sprite.loadSprite(60, 1);
								}

								this.animation.sprite.renderFlag = 1;
							}

							this.animation.drawFrame(graphics, false, true);
							// renderFlag is reset after the mirrored frame so that the normal
							// paint below draws with flag 0.
							this.animation.sprite.renderFlag = 0;
							graphics.setClip(clipX, clipY, clipWidth, clipHeight);
						}
					}
				}

				this.animation.paint(graphics);
			}
		}

		if (this.taskMarker != null) {
			// The marker sits at posX, moved vertically by element 1 of the animation's frame box
			// (0, 0).
			this.taskMarker.setPosition(posX, posY + this.animation.getFrameBox(0, 0)[1]);
			this.taskMarker.paint(graphics);
			// Every moveInterval frames the marker advances, and its sprite image is swapped for the
			// Task image matching its frame.
			if (GameCanvas.instance.frameCount % GameData.moveInterval == 0) {
				this.taskMarker.nextFrame(true);
				this.taskMarker.sprite.loadSprite(new String[] { "renwu01.gf" }, new Image[] { Task.images[this.taskMarker.getFrame() % Task.images.length] });
			}
		}

	}

	/**
	 * Debug outline: red frame boxes, plus moveLimit in blue for a normal animation. A preview
	 * animation returns before moveLimit is drawn.
	 */
	public final void renderHitBoxes(Graphics graphics) {
		graphics.setColor(16711680);
		if (this.renderMode == 1) {
			if (this.previewAnim != null) {
				this.previewAnim.drawBoxes(graphics);
				return;
			}

			if (this.animation != null) {
				this.animation.drawBoxes(graphics);
				if (this.moveLimit != null) {
					graphics.setColor(0xFF);
					graphics.drawRect(this.moveLimit[0], this.moveLimit[1], this.moveLimit[2], this.moveLimit[3]);
				}
				return;
			}
		} else if (this.renderMode == 0) {
			for (int i = 0; this.hitBox != null && i < this.hitBox.length; i += 4) {
				graphics.drawRect(posX + this.hitBox[i], posY + this.hitBox[i + 1], this.hitBox[i + 2], this.hitBox[i + 3]);
			}
		}

	}

	/**
	 * Steps the animation by one looping frame, and only in animation mode.
	 */
	public final void advanceAnimation(boolean flag) {
		if (this.renderMode == 1 && this.animation != null) {
			this.animation.nextFrame(true);
		}

	}

	/**
	 * Jumps to a frame only in animation mode. Movement code passes 0 on arrival to show the
	 * standing frame.
	 */
	public final void setAnimation(int frame) {
		if (this.renderMode == 1 && this.animation != null) {
			this.animation.setFrame(frame);
		}

	}

	/**
	 * Returns world-space boxes. Image mode ignores type and offsets hitBox by the position.
	 * Animation mode moves the animation to posX and posY and reads its frame rects of that type;
	 * type 1 is the one used for collision and encounters. Any exception is printed and gives
	 * null.
	 */
	public final short[] getBounds(int type) {
		try {
			if (this.renderMode == 0) {
				if (this.image != null) {
					return new short[] { (short) (posX + this.hitBox[0]), (short) (posY + this.hitBox[1]), this.hitBox[2], this.hitBox[3] };
				}
				return null;
			} else {
				if (this.renderMode != 1) {
					return null;
				}

				// The preview animation is moved to the unit's offset before its frame rects are
				// read.
				if (this.previewAnim != null) {
					this.previewAnim.posX = this.offsetX;
					this.previewAnim.posY = this.offsetY;
					return this.previewAnim.getFrameRects(0, type);
				}

				if (this.animation == null) {
					return null;
				}

				this.animation.posX = posX;
				this.animation.posY = posY;
				return this.animation.getFrameRects(0, type);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * Ignored in image mode. The animation action index is set equal to the direction.
	 */
	public final void setDirection(int dir) {
		if (this.renderMode == 1) {
			direction = (byte) dir;
			if (this.animation != null) {
				this.animation.setAction(dir);
			}
		}

	}

	/**
	 * Called each frame during a scripted walk. One step is taken per call, along one axis at a
	 * time. An axis counts as done once the gap is within moveStep. For example posX 100, target
	 * 112 and step 5 go to 105 and then 110, then stop 2 pixels short.
	 */
	public final void updateMove() {
		if (this.moving) {
			// Each axis check turns the unit first, unless allowTurn is false, and then steps
			// through tryMove, which ignores collision while moving.
			if (this.axisFirst) {
				if (posX - this.moveStep > this.targetX) {
					if (this.allowTurn) {
						this.setDirection(2);
					}

					this.tryMove();
					return;
				}

				if (posX + this.moveStep < this.targetX) {
					if (this.allowTurn) {
						this.setDirection(3);
					}

					this.tryMove();
					return;
				}

				if (posY - this.moveStep > this.targetY) {
					if (this.allowTurn) {
						this.setDirection(1);
					}

					this.tryMove();
					return;
				}

				if (posY + this.moveStep < this.targetY) {
					if (this.allowTurn) {
						this.setDirection(0);
					}

					this.tryMove();
					return;
				}

				// On arrival the unit shows frame 0, turns to targetDir if valid, and releases the
				// script with state 2.
				this.setAnimation(0);
				this.moving = false;
				if (this.targetDir >= 0 && this.targetDir <= 3) {
					this.setDirection(this.targetDir);
				}

				this.allowTurn = true;
				GameCanvas.instance.scene.script.setState(2);
				return;
			}

			// Same arrival rule as above, with the y axis checked before x.
			if (posY - this.moveStep > this.targetY) {
				if (this.allowTurn) {
					this.setDirection(1);
				}

				this.tryMove();
				return;
			}

			if (posY + this.moveStep < this.targetY) {
				if (this.allowTurn) {
					this.setDirection(0);
				}

				this.tryMove();
				return;
			}

			if (posX - this.moveStep > this.targetX) {
				if (this.allowTurn) {
					this.setDirection(2);
				}

				this.tryMove();
				return;
			}

			if (posX + this.moveStep < this.targetX) {
				if (this.allowTurn) {
					this.setDirection(3);
				}

				this.tryMove();
				return;
			}

			this.setAnimation(0);
			this.moving = false;
			if (this.targetDir >= 0 && this.targetDir <= 3) {
				this.setDirection(this.targetDir);
			}

			this.allowTurn = true;
			GameCanvas.instance.scene.script.setState(2);
		}

	}

	/**
	 * Takes one step in the current direction if allowed, then advances the walk animation. For
	 * the leader it also records the trail and runs the encounter countdown. Only animation units
	 * move.
	 */
	public final void tryMove() {
		if (this.renderMode == 1 && this.animation != null) {
			// The animation is placed at the unit's position first so that its frame rects come
			// back in world coordinates. The rects are edited in place below.
			this.animation.posX = posX;
			this.animation.posY = posY;
			boolean canStep = true;
			short[] rects = this.animation.getFrameRects(0, 1);
			if (!this.inFlight) {
				boolean blocked;
				if (!this.moving) {
					if (this.isBlocked(rects, null)) {
						// Already overlapping: test only the strip one step ahead
						if (rects != null) {
							for (int i = 0; i < rects.length; i += 4) {
								if (direction == 1) {
									rects[i + 1] -= this.moveStep;
									rects[i + 3] = this.moveStep;
								} else if (direction == 0) {
									// Facing down, a box {0, 10, 20, 30} with step 5 becomes the
									// strip {0, 40, 20, 5} just below it.
									rects[i + 1] = (short) (rects[i + 1] + rects[i + 3]);
									rects[i + 3] = this.moveStep;
								} else if (direction == 2) {
									rects[i] -= this.moveStep;
									rects[i + 2] = this.moveStep;
								} else if (direction == 3) {
									rects[i] += rects[i + 2];
									rects[i + 2] = this.moveStep;
								}
							}
						}

						blocked = this.isBlocked(rects, null);
					} else {
						// Extend the boxes by one step in the moving direction
						if (rects != null) {
							for (int i = 0; i < rects.length; i += 4) {
								if (direction == 1) {
									// Facing up, a box {0, 10, 20, 30} with step 5 becomes {0, 5,
									// 20, 35}.
									rects[i + 1] -= this.moveStep;
									rects[i + 3] += this.moveStep;
								} else if (direction == 0) {
									rects[i + 3] += this.moveStep;
								} else if (direction == 2) {
									rects[i] -= this.moveStep;
									rects[i + 2] += this.moveStep;
								} else if (direction == 3) {
									rects[i + 2] += this.moveStep;
								}
							}
						}

						blocked = this.isBlocked(rects, null);
					}
				} else {
					// A scripted move (moving set by setMoveTarget) skips collision entirely
					// outside flight.
					blocked = false;
				}

				if (blocked) {
					// Only the leader in aiMode 1 may slide. It probes only the first rect 3
					// pixels to each side, preferring below or right over above or left.
					if (this.aiMode == 1 && this == GameData.party[0]) {
						// Try to slide sideways around the obstacle
						short[] slide = null;
						if (rects != null) {
							if (this.direction == 2 || this.direction == 3) {
								short[] below = new short[] { rects[0], (short) (rects[1] + 3), rects[2], rects[3] };
								short[] above = new short[] { rects[0], (short) (rects[1] - 3), rects[2], rects[3] };
								if (!this.isBlocked(below, null)) {
									slide = new short[] { 0, 1 };
								} else if (!this.isBlocked(above, null)) {
									slide = new short[] { 0, -1 };
								}
							} else if (this.direction == 1 || this.direction == 0) {
								short[] right = new short[] { (short) (rects[0] + 3), rects[1], rects[2], rects[3] };
								short[] left = new short[] { (short) (rects[0] - 3), rects[1], rects[2], rects[3] };
								if (!this.isBlocked(right, null)) {
									slide = new short[] { 1, 0 };
								} else if (!this.isBlocked(left, null)) {
									slide = new short[] { -1, 0 };
								}
							}
						}

						if (slide != null) {
							// The slide is taken only if the new position stays inside the scene,
							// using the first rect's height and half of boxWidth as margins,
							// unless the script is open. It moves the unit moveStep sideways, not
							// forward.
							if (posY + this.moveStep * slide[1] > 0 + rects[3] && posY + this.moveStep * slide[1] < GameCanvas.instance.scene.sceneHeight && posX + this.moveStep * slide[0] > 0 + this.boxWidth / 2
									&& posX + this.moveStep * slide[0] < GameCanvas.instance.scene.sceneWidth - this.boxWidth / 2 || GameCanvas.instance.scene.script.open) {
								posX += this.moveStep * slide[0];
								posY += this.moveStep * slide[1];
								if ((this.moveStep * slide[0] != 0 || this.moveStep * slide[1] != 0) && this == GameData.party[0]) {
									this.recordTrail();
								}
								if (GameCanvas.instance.frameCount % GameData.moveInterval == 0) {
									this.advanceAnimation(true);
								}

								return;
							}
						} else {
							canStep = false;
							if (this.moving) {
								this.moving = false;
								GameCanvas.instance.scene.script.setState(6);
								return;
							}
						}
					} else if (this.aiMode != 2 && (this.aiMode != 1 || this == GameData.party[0])) {
						if (this.aiMode == 3) {
							canStep = false;
							if (this.dirPool != null) {
								this.dirPool = TextUtil.shiftBytes(this.dirPool, direction);
								// The pick is a random index into the pool; with four entries it
								// is 0 to 3.
								int pick = Math.abs(GameCanvas.random.nextInt()) % this.dirPool.length;
								this.setDirection(this.dirPool[pick]);
							}

							this.dirPool = new byte[] { 0, 1, 2, 3 };
						}
					} else {
						// The unit stops, shows its idle pose and passes its pool through
						// shiftBytes with the blocked direction.
						canStep = false;
						this.playIdle();
						if (this.dirPool != null) {
							this.dirPool = TextUtil.shiftBytes(this.dirPool, direction);
						}
					}
				} else {
					canStep = true;
				}
			} else {
				// In flight only the strip one step ahead is tested, and only against the
				// scene edges, not tiles or other units.
				if (rects != null) {
					for (int i = 0; i < rects.length; i += 4) {
						if (direction == 1) {
							rects[i + 1] -= this.moveStep;
							rects[i + 3] = this.moveStep;
						} else if (direction == 0) {
							rects[i + 1] = (short) (rects[i + 1] + rects[i + 3]);
							rects[i + 3] = this.moveStep;
						} else if (direction == 2) {
							rects[i] -= this.moveStep;
							rects[i + 2] = this.moveStep;
						} else if (direction == 3) {
							rects[i] += rects[i + 2];
							rects[i + 2] = this.moveStep;
						}
					}
				}

				boolean outside = false;
				if (rects != null) {
					for (int i = 0; i < rects.length; i += 4) {
						if (rects[i] < 0 || rects[i] + rects[i + 2] > GameCanvas.instance.scene.sceneWidth || rects[i + 1] < 0
								|| rects[i + 1] + rects[i + 3] > GameCanvas.instance.scene.sceneHeight) {
							outside = true;
							break;
						}
					}
				}

				if (outside && !this.moving) {
					canStep = false;
				} else {
					canStep = true;
				}
			}

			if (canStep) {
				// Direction 1 decreases y, 0 increases y, 2 decreases x and 3 increases x, each by
				// moveStep.
				if (direction == 1) {
					posY -= this.moveStep;
				} else if (direction == 0) {
					posY += this.moveStep;
				} else if (direction == 2) {
					posX -= this.moveStep;
				} else if (direction == 3) {
					posX += this.moveStep;
				}

				if (this == GameData.party[0]) {
					this.recordTrail();
				}
			}

			// Animation frames advance only every moveInterval frames. aiMode 2 advances only
			// after a real step, and first maps its action back to a walking action 0 to 3.
			if (this.aiMode == 1) {
				if (GameCanvas.instance.frameCount % GameData.moveInterval == 0) {
					this.advanceAnimation(true);
				}
			} else if (this.aiMode == 2) {
				if (canStep) {
					this.animation.setAction(this.animation.getAction() % 4);
					if (GameCanvas.instance.frameCount % GameData.moveInterval == 0) {
						this.advanceAnimation(true);
					}
				}
			} else if (this.aiMode == 3 && GameCanvas.instance.frameCount % GameData.moveInterval == 0) {
				this.advanceAnimation(true);
			}

			// The countdown runs only for the leader during normal play: input enabled, not debug,
			// no intro skip, not flying, no open script and not paused.
			if (this == GameData.party[0] && (!GameConfig.debug && GameCanvas.instance.scene.inputEnabled && !GameConfig.skipIntro && !Config.leaderFlying && !GameCanvas.instance.scene.script.open)
					&& !GameCanvas.instance.paused) {
				if (this.cooldownTicks == -1) {
					// A value of -1 means unarmed. Arming picks 100 to 149 calls until the next
					// encounter check.
					this.cooldownTicks = Math.abs(GameCanvas.random.nextInt()) % 50 + 100;
				} else if (this.cooldownTicks > 0) {
					// On a listed set of device models the count drops by 3 per call, floored at
					// 0. A start of 120 then ends after 40 calls instead of 120.
					if (!GameConfig.model.equals("N7610") && !GameConfig.model.equals("X800") && !GameConfig.model.equals("D608") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6")
							&& !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i") && !GameConfig.model.equals("N5500")) {
						--this.cooldownTicks;
					} else {
						this.cooldownTicks = Math.max(0, this.cooldownTicks - 3);
					}
				} else {
					// The countdown is disarmed before the check, so the next call arms a fresh
					// random count whether or not a battle starts.
					this.cooldownTicks = -1;
					if (GameCanvas.instance.scene.sceneState == 2 && !GameCanvas.instance.scene.script.open && !this.moving) {
						boolean found = false;

						// The first encounter zone whose box meets the leader's bounds is selected,
						// and later overlaps are ignored.
						for (byte index = 0; GameCanvas.instance.scene.encounterZones != null && index < GameCanvas.instance.scene.encounterZones.length; ++index) {
							if (GameCanvas.instance.scene.encounterZones[index] != null && TextUtil.intersects(GameCanvas.instance.scene.encounterZones[index], GameData.party[0].getBounds(1))) {
								GameCanvas.instance.scene.encounterIndex = index;
								found = true;
								break;
							}
						}

						if (found) {
							GameCanvas.instance.scene.startBattle();
						}
					}
				}
			}
		}

	}

	/**
	 * Arms a scripted forward walk. Setting moving makes tryMove skip collision outside flight.
	 * The step value stays in moveStep after the walk ends.
	 */
	public final void setMoveTarget(int x, int y, int dir, byte step) {
		this.targetX = (short) x;
		this.targetY = (short) y;
		this.targetDir = (byte) dir;
		this.moving = true;
		this.moveStep = step;
	}

	/**
	 * Targets a point distance pixels ahead in the current facing. For example facing 1 at posY
	 * 200 with distance 40 gives a target y of 160. A facing outside 0 to 3 arms nothing.
	 */
	public final void startMove(int distance, byte step) {
		if (direction == 1) {
			this.setMoveTarget(posX, posY - distance, direction, step);
		} else if (direction == 0) {
			this.setMoveTarget(posX, posY + distance, direction, step);
		} else if (direction == 2) {
			this.setMoveTarget(posX - distance, posY, direction, step);
		} else if (direction == 3) {
			this.setMoveTarget(posX + distance, posY, direction, step);
		}

	}

	/**
	 * Targets a point behind the unit and keeps its facing, so it backs up. This sets retreating,
	 * which updatePendingMove follows, rather than moving.
	 */
	public final void startMoveBack(int distance, byte step) {
		if (direction == 1) {
			this.setPendingMove(posX, posY + distance, direction, step);
		} else if (direction == 0) {
			this.setPendingMove(posX, posY - distance, direction, step);
		} else if (direction == 2) {
			this.setPendingMove(posX + distance, posY, direction, step);
		} else if (direction == 3) {
			this.setPendingMove(posX - distance, posY, direction, step);
		}

	}

	private void setPendingMove(int x, int y, int dir, byte step) {
		this.targetX = (short) x;
		this.targetY = (short) y;
		this.targetDir = (byte) dir;
		this.retreating = true;
		this.moveStep = step;
	}

	/**
	 * Steps backwards until the position passes the target, with no collision checks. From posY
	 * 100 towards 132 with step 5 the unit stops at 135, up to step - 1 past the target.
	 */
	public final void updatePendingMove() {
		if (this.retreating) {
			if (direction == 1 && posY < this.targetY) {
				this.stepPending();
			} else if (direction == 0 && posY > this.targetY) {
				this.stepPending();
			} else if (direction == 2 && posX < this.targetX) {
				this.stepPending();
			} else if (direction == 3 && posX > this.targetX) {
				this.stepPending();
			} else {
				this.setAnimation(0);
				this.retreating = false;
				GameCanvas.instance.scene.script.setState(2);
			}
		}

	}

	/**
	 * Moves opposite to the facing by moveStep. Only animation units move, and only aiMode 1 and 2
	 * animate.
	 */
	private void stepPending() {
		if (this.renderMode == 1) {
			if (direction == 1) {
				posY += this.moveStep;
			} else if (direction == 0) {
				posY -= this.moveStep;
			} else if (direction == 2) {
				posX += this.moveStep;
			} else if (direction == 3) {
				posX -= this.moveStep;
			}

			if ((this.aiMode == 1 || this.aiMode == 2) && GameCanvas.instance.frameCount % GameData.moveInterval == 0) {
				this.advanceAnimation(true);
			}
		}

	}

	/**
	 * Starts flight for the whole party. The global flags lock input, Config receives the target,
	 * this unit joins the scene's unit group and aiMode 3 units are disabled. The leader's
	 * animation, not necessarily this unit's, is switched to the flying pose.
	 */
	public final void takeOff(int x, int y, int dir) {
		Config.leaderFlying = true;
		this.flying = true;
		Config.lockInput = true;
		this.inFlight = true;
		this.waitingRetreat = false;
		Config.setTarget(x, y, dir);
		// flying was set just above, so this block always runs.
		if (this.flying) {
			if (GameCanvas.instance.scene.unitGroup != null) {
				GameCanvas.instance.scene.unitGroup.addUnit(this);
			}

			for (short i = 0; GameCanvas.instance.scene.unitGroup != null && GameCanvas.instance.scene.unitGroup.actors != null
					&& i < GameCanvas.instance.scene.unitGroup.actors.length; ++i) {
				// Units with aiMode 3 are disabled during the flight, and land re-enables them.
				if (GameCanvas.instance.scene.unitGroup.actors[i] != null && GameCanvas.instance.scene.unitGroup.actors[i].kind == 1) {
					if (((BattleUnit) GameCanvas.instance.scene.unitGroup.actors[i]).aiMode == 3) {
						GameCanvas.instance.scene.unitGroup.actors[i].enabled = false;
					}
				}
			}

			// On take-off the leader switches to action 8 (the flying pose) at frame 0.
			GameData.party[0].animation.setAction(8);
			GameData.party[0].animation.setFrame(0);
			Config.tookOff = true;
		}

	}

	/**
	 * Ends flight: flags are cleared, Config receives the target, and if the unit was flying it
	 * leaves the unit group and aiMode 3 units are enabled again.
	 */
	public final void land(int x, int y, int dir) {
		// Without a role index for this id nothing changes, not even inMoveMode.
		if (GameData.findRoleIndex(this.id) < 0) {
			return;
		}
		Config.leaderFlying = false;
		this.inFlight = false;
		this.waitingRetreat = false;
		Config.setTarget(x, y, dir);
		// Flight cleanup runs only if this unit was flying, while the mode flags and target above
		// are reset regardless.
		if (this.flying) {
			this.flying = false;
			Config.lockInput = false;
			if (GameCanvas.instance.scene.unitGroup != null) {
				GameCanvas.instance.scene.unitGroup.removeUnit(this);
			}

			for (short i = 0; GameCanvas.instance.scene.unitGroup != null && GameCanvas.instance.scene.unitGroup.actors != null
					&& i < GameCanvas.instance.scene.unitGroup.actors.length; ++i) {
				if (GameCanvas.instance.scene.unitGroup.actors[i] != null && GameCanvas.instance.scene.unitGroup.actors[i].kind == 1) {
					if (((BattleUnit) GameCanvas.instance.scene.unitGroup.actors[i]).aiMode == 3) {
						GameCanvas.instance.scene.unitGroup.actors[i].enabled = true;
					}
				}
			}
		}

	}

	/**
	 * Returns 0 until statsReady. The percent from skills scales only the attributes and flat
	 * skill bonuses; the later pearl, equipment, set, task and shop amounts are added unscaled.
	 * For example base 40 plus skill flat 5 with 20 percent gives 45 * 120 / 100 = 54.
	 */
	public final int calcPhysicalAttack(BattleUnit unit) {
		byte b;
		if (!this.statsReady) {
			return 0;
		} else {
			b = 0;
			int base = b + this.attributes[7] + this.attributes[11];
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						base += this.skillSet[b].getBonus(2, 0);
					}
				}
			}

			int percent = 0;
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						percent += this.skillSet[b].getBonus(2, 1);
					}
				}
			}

			int total = base * (percent + 100) / 100;

			for (b = 0; GameData.ownedPearls != null && b < GameData.ownedPearls.length; ++b) {
				// Pearls are matched by the id of the unit passed in, not by this.id.
				if (GameData.ownedPearls[b] != null && GameData.ownedPearls[b].ownerId == unit.id) {
					total += GameData.ownedPearls[b].getAttack();
					// A matching event entry adds its attack once, plus another fifth when the
					// unit's id is 3. For example, 20 becomes 20 + 4.
					if (unit.id == 3) {
						total += GameData.ownedPearls[b].getAttack() / 5;
					}
				}
			}

			for (b = 0; this.wornEquipment != null && b < this.wornEquipment.length; ++b) {
				if (this.wornEquipment[b] != null) {
					total += this.wornEquipment[b].getBonusOfType2(unit);
				}
			}

			// collectGroup is re-evaluated on every loop test and every access in the body. Each
			// evaluation rebuilds the list and resets the setComplete flags.
			for (b = 0; this.collectGroup() != null && b < this.collectGroup().length; ++b) {
				if (this.collectGroup()[b][0] == 2) {
					total += this.collectGroup()[b][1];
				}
			}

			total += Task.sumBonus(2);
			// The shop bonus counts only while rareCharmCount is positive and the slot index is
			// inside bonusStats.
			if (ShopScreen.rareCharmCount > 0 && ShopScreen.bonusStats != null && 2 < ShopScreen.bonusStats.length) {
				total += ShopScreen.bonusStats[2];
			}

			return total;
		}
	}

	/**
	 * Adds equipBonus slot 2 to the attack from calcPhysicalAttack.
	 */
	public final int calcPhysicalAttackFinal(BattleUnit unit) {
		int n = this.calcPhysicalAttack(unit);
		n = n * 100 / 100;
		// equipBonus is indexed by the same stat slot as the skillSet lookups: 2 attack, 3
		// defense, 4 speed, 5 dodge, 6 critical.
		if (this.equipBonus != null) {
			n += this.equipBonus[2];
		}

		return n;
	}

	/**
	 * Uses the attack formula with attributes 8 and 12, skill slot 3, pearl getDefense and set
	 * rows of slot 3.
	 */
	public final int calcDefense(BattleUnit unit) {
		byte b;
		if (!this.statsReady) {
			return 0;
		} else {
			b = 0;
			int base = b + this.attributes[8] + this.attributes[12];
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						base += this.skillSet[b].getBonus(3, 0);
					}
				}
			}

			int percent = 0;
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						percent += this.skillSet[b].getBonus(3, 1);
					}
				}
			}

			int total = base * (percent + 100) / 100;

			for (b = 0; GameData.ownedPearls != null && b < GameData.ownedPearls.length; ++b) {
				if (GameData.ownedPearls[b] != null && GameData.ownedPearls[b].ownerId == unit.id) {
					total += GameData.ownedPearls[b].getDefense();
					if (unit.id == 3) {
						total += GameData.ownedPearls[b].getDefense() / 5;
					}
				}
			}

			for (b = 0; this.wornEquipment != null && b < this.wornEquipment.length; ++b) {
				if (this.wornEquipment[b] != null) {
					total += this.wornEquipment[b].getBonusOfType3(unit);
				}
			}

			for (b = 0; this.collectGroup() != null && b < this.collectGroup().length; ++b) {
				if (this.collectGroup()[b][0] == 3) {
					total += this.collectGroup()[b][1];
				}
			}

			total += Task.sumBonus(3);
			if (ShopScreen.rareCharmCount > 0 && ShopScreen.bonusStats != null && 3 < ShopScreen.bonusStats.length) {
				total += ShopScreen.bonusStats[3];
			}

			return total;
		}
	}

	/**
	 * Adds equipBonus slot 3 to calcDefense.
	 */
	public final int calcDefenseFinal(BattleUnit unit) {
		int n = this.calcDefense(unit);
		n = n * 100 / 100;
		if (this.equipBonus != null) {
			n += this.equipBonus[3];
		}

		return n;
	}

	/**
	 * Uses the same formula with attributes 4 and 13 and skill slot 0. Life has no Final variant
	 * here.
	 */
	public final int calcLife(BattleUnit unit) {
		byte b;
		if (!this.statsReady) {
			return 0;
		} else {
			b = 0;
			int base = b + this.attributes[4] + this.attributes[13];
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						base += this.skillSet[b].getBonus(0, 0);
					}
				}
			}

			int percent = 0;
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						percent += this.skillSet[b].getBonus(0, 1);
					}
				}
			}

			int total = base * (percent + 100) / 100;

			for (b = 0; GameData.ownedPearls != null && b < GameData.ownedPearls.length; ++b) {
				if (GameData.ownedPearls[b] != null && GameData.ownedPearls[b].ownerId == unit.id) {
					// The pearl amount is a base plus a per-level growth. Stats {10, 3} at level 4
					// give 10 + 12 = 22, and unit id 3 adds 22 / 5 = 4 more.
					total = total + GameData.ownedPearls[b].stats[0][0] + GameData.ownedPearls[b].stats[0][1] * GameData.ownedPearls[b].level;
					if (unit.id == 3) {
						total += (GameData.ownedPearls[b].stats[0][0] + GameData.ownedPearls[b].stats[0][1] * GameData.ownedPearls[b].level) / 5;
					}
				}
			}

			for (b = 0; this.wornEquipment != null && b < this.wornEquipment.length; ++b) {
				if (this.wornEquipment[b] != null) {
					total += this.wornEquipment[b].getBonusOfType0(unit);
				}
			}

			for (b = 0; this.collectGroup() != null && b < this.collectGroup().length; ++b) {
				if (this.collectGroup()[b][0] == 0) {
					total += this.collectGroup()[b][1];
				}
			}

			total += Task.sumBonus(0);
			if (ShopScreen.rareCharmCount > 0 && ShopScreen.bonusStats != null && 0 < ShopScreen.bonusStats.length) {
				total += ShopScreen.bonusStats[0];
			}

			return total;
		}
	}

	/**
	 * Uses the same formula with attributes 6 and 14, skill slot 1 and pearl stats row 1. Magic
	 * has no Final variant here.
	 */
	public final int calcMagic(BattleUnit unit) {
		byte b;
		if (!this.statsReady) {
			return 0;
		} else {
			b = 0;
			int base = b + this.attributes[6] + this.attributes[14];
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						base += this.skillSet[b].getBonus(1, 0);
					}
				}
			}

			int percent = 0;
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						percent += this.skillSet[b].getBonus(1, 1);
					}
				}
			}

			int total = base * (percent + 100) / 100;

			for (b = 0; GameData.ownedPearls != null && b < GameData.ownedPearls.length; ++b) {
				if (GameData.ownedPearls[b] != null && GameData.ownedPearls[b].ownerId == unit.id) {
					total = total + GameData.ownedPearls[b].stats[1][0] + GameData.ownedPearls[b].stats[1][1] * GameData.ownedPearls[b].level;
					if (unit.id == 3) {
						total += (GameData.ownedPearls[b].stats[1][0] + GameData.ownedPearls[b].stats[1][1] * GameData.ownedPearls[b].level) / 5;
					}
				}
			}

			for (b = 0; this.wornEquipment != null && b < this.wornEquipment.length; ++b) {
				if (this.wornEquipment[b] != null) {
					total += this.wornEquipment[b].getBonusOfType1(unit);
				}
			}

			for (b = 0; this.collectGroup() != null && b < this.collectGroup().length; ++b) {
				if (this.collectGroup()[b][0] == 1) {
					total += this.collectGroup()[b][1];
				}
			}

			total += Task.sumBonus(1);
			if (ShopScreen.rareCharmCount > 0 && ShopScreen.bonusStats != null && 1 < ShopScreen.bonusStats.length) {
				total += ShopScreen.bonusStats[1];
			}

			return total;
		}
	}

	/**
	 * Uses the same formula with attributes 9 and 15, skill slot 4 and pearl stats row 4.
	 */
	public final int calcSpeed(BattleUnit unit) {
		byte b;
		if (!this.statsReady) {
			return 0;
		} else {
			b = 0;
			int base = b + this.attributes[9] + this.attributes[15];
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						base += this.skillSet[b].getBonus(4, 0);
					}
				}
			}

			int percent = 0;
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						percent += this.skillSet[b].getBonus(4, 1);
					}
				}
			}

			int total = base * (percent + 100) / 100;

			for (b = 0; GameData.ownedPearls != null && b < GameData.ownedPearls.length; ++b) {
				if (GameData.ownedPearls[b] != null && GameData.ownedPearls[b].ownerId == unit.id) {
					total = total + GameData.ownedPearls[b].stats[4][0] + GameData.ownedPearls[b].stats[4][1] * GameData.ownedPearls[b].level;
					// Here the extra fifth depends on the unit's id being 2, not 3 as
					// in the other stats.
					if (unit.id == 2) {
						total += (GameData.ownedPearls[b].stats[4][0] + GameData.ownedPearls[b].stats[4][1] * GameData.ownedPearls[b].level) / 5;
					}
				}
			}

			for (b = 0; this.wornEquipment != null && b < this.wornEquipment.length; ++b) {
				if (this.wornEquipment[b] != null) {
					total += this.wornEquipment[b].getBonusOfType4(unit);
				}
			}

			for (b = 0; this.collectGroup() != null && b < this.collectGroup().length; ++b) {
				if (this.collectGroup()[b][0] == 4) {
					total += this.collectGroup()[b][1];
				}
			}

			total += Task.sumBonus(4);
			if (ShopScreen.rareCharmCount > 0 && ShopScreen.bonusStats != null && 4 < ShopScreen.bonusStats.length) {
				total += ShopScreen.bonusStats[4];
			}

			return total;
		}
	}

	/**
	 * Adds equipBonus slot 4 to calcSpeed.
	 */
	public final int calcSpeedFinal(BattleUnit unit) {
		int n = this.calcSpeed(unit);
		n = n * 100 / 100;
		if (this.equipBonus != null) {
			n += this.equipBonus[4];
		}

		return n;
	}

	/**
	 * Uses the same formula with attributes 10 and 16, skill slot 5 and pearl stats row 5.
	 */
	public final int calcDodge(BattleUnit unit) {
		byte b;
		if (!this.statsReady) {
			return 0;
		} else {
			b = 0;
			int base = b + this.attributes[10] + this.attributes[16];
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						base += this.skillSet[b].getBonus(5, 0);
					}
				}
			}

			int percent = 0;
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						percent += this.skillSet[b].getBonus(5, 1);
					}
				}
			}

			int total = base * (percent + 100) / 100;

			for (b = 0; GameData.ownedPearls != null && b < GameData.ownedPearls.length; ++b) {
				// This match uses this.id, while the extra fifth still checks the id of the
				// unit passed in.
				if (GameData.ownedPearls[b] != null && GameData.ownedPearls[b].ownerId == this.id) {
					total = total + GameData.ownedPearls[b].stats[5][0] + GameData.ownedPearls[b].stats[5][1] * GameData.ownedPearls[b].level;
					if (unit.id == 3) {
						total += (GameData.ownedPearls[b].stats[5][0] + GameData.ownedPearls[b].stats[5][1] * GameData.ownedPearls[b].level) / 5;
					}
				}
			}

			for (b = 0; this.wornEquipment != null && b < this.wornEquipment.length; ++b) {
				if (this.wornEquipment[b] != null) {
					total += this.wornEquipment[b].getBonusOfType5(unit);
				}
			}

			for (b = 0; this.collectGroup() != null && b < this.collectGroup().length; ++b) {
				if (this.collectGroup()[b][0] == 5) {
					total += this.collectGroup()[b][1];
				}
			}

			total += Task.sumBonus(5);
			if (ShopScreen.rareCharmCount > 0 && ShopScreen.bonusStats != null && 5 < ShopScreen.bonusStats.length) {
				total += ShopScreen.bonusStats[5];
			}

			return total;
		}
	}

	/**
	 * Adds equipBonus slot 5 to calcDodge.
	 */
	public final int calcDodgeFinal(BattleUnit unit) {
		int n = this.calcDodge(unit);
		n = n * 100 / 100;
		if (this.equipBonus != null) {
			n += this.equipBonus[5];
		}

		return n;
	}

	/**
	 * Uses the same formula with attributes 31 and 32, skill slot 6 and pearl stats row 6.
	 */
	public final int calcCritical(BattleUnit unit) {
		byte b;
		if (!this.statsReady) {
			return 0;
		} else {
			b = 0;
			int base = b + this.attributes[31] + this.attributes[32];
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						base += this.skillSet[b].getBonus(6, 0);
					}
				}
			}

			int percent = 0;
			if (this.skillSet != null) {
				for (b = 0; b < this.skillSet.length; ++b) {
					if (this.skillSet[b] != null) {
						percent += this.skillSet[b].getBonus(6, 1);
					}
				}
			}

			int total = base * (percent + 100) / 100;

			for (b = 0; GameData.ownedPearls != null && b < GameData.ownedPearls.length; ++b) {
				if (GameData.ownedPearls[b] != null && GameData.ownedPearls[b].ownerId == unit.id) {
					total = total + GameData.ownedPearls[b].stats[6][0] + GameData.ownedPearls[b].stats[6][1] * GameData.ownedPearls[b].level;
					if (unit.id == 3) {
						total += (GameData.ownedPearls[b].stats[6][0] + GameData.ownedPearls[b].stats[6][1] * GameData.ownedPearls[b].level) / 5;
					}
				}
			}

			for (b = 0; this.wornEquipment != null && b < this.wornEquipment.length; ++b) {
				if (this.wornEquipment[b] != null) {
					total += this.wornEquipment[b].getBonusOfType6(unit);
				}
			}

			for (b = 0; this.collectGroup() != null && b < this.collectGroup().length; ++b) {
				if (this.collectGroup()[b][0] == 6) {
					total += this.collectGroup()[b][1];
				}
			}

			total += Task.sumBonus(6);
			if (ShopScreen.rareCharmCount > 0 && ShopScreen.bonusStats != null && 6 < ShopScreen.bonusStats.length) {
				total += ShopScreen.bonusStats[6];
			}

			return total;
		}
	}

	/**
	 * Adds equipBonus slot 6 to calcCritical.
	 */
	public final int calcCriticalFinal(BattleUnit unit) {
		int n = this.calcCritical(unit);
		n = n * 100 / 100;
		if (this.equipBonus != null) {
			n += this.equipBonus[6];
		}

		return n;
	}

	/**
	 * Returns false for null rects. The checks run in order: scene edges, moveLimit, tile map,
	 * then other units. aiMode 3 units are tested only against moveLimit.
	 */
	public final boolean isBlocked(short[] rects, Actor[] others) {
		int i = 0;
		// The unit itself starts in the ignore list, so the unit group check never reports it
		// against itself.
		Actor[] ignored = UiRenderer.appendActor(null, this);
		if (rects == null) {
			return false;
		} else {
			while (i < rects.length) {
				if (this.aiMode != 3
						&& (rects[i] < 0 || rects[i] + rects[i + 2] > GameCanvas.instance.scene.sceneWidth || rects[i + 1] < 0 || rects[i + 1] + rects[i + 3] > GameCanvas.instance.scene.sceneHeight)) {
					return true;
				}

				if (this.moveLimit != null && (rects[i] < this.moveLimit[0] || rects[i] + rects[i + 2] > this.moveLimit[0] + this.moveLimit[2] || rects[i + 1] < this.moveLimit[1]
						|| rects[i + 1] + rects[i + 3] > this.moveLimit[1] + this.moveLimit[3])) {
					return true;
				}

				i += 4;
			}

			if (this.aiMode != 3 && GameCanvas.instance.scene.tileMap.collides(rects)) {
				return true;
			} else if (this.aiMode != 3 && GameCanvas.instance.scene.unitGroup != null) {
				byte b;
				// The leader also ignores aiMode 3 units and every party member, so it can walk
				// through followers and roaming units.
				if (this == GameData.party[0]) {
					for (short s = 0; GameCanvas.instance.scene.unitGroup.actors != null && s < GameCanvas.instance.scene.unitGroup.actors.length; ++s) {
						if (GameCanvas.instance.scene.unitGroup.actors[s] != null && GameCanvas.instance.scene.unitGroup.actors[s].kind == 1) {
							b = ((BattleUnit) GameCanvas.instance.scene.unitGroup.actors[s]).aiMode;
							if (b == 3) {
								ignored = UiRenderer.appendActor(ignored, GameCanvas.instance.scene.unitGroup.actors[s]);
							}
						}
					}

					for (b = 0; GameData.party != null && b < GameData.party.length; ++b) {
						ignored = UiRenderer.appendActor(ignored, GameData.party[b]);
					}
				}

				return GameCanvas.instance.scene.unitGroup.checkCollision(rects, ignored, 1);
			} else {
				return false;
			}
		}
	}

	/**
	 * Seeds the trail as a straight line behind the unit, each point one moveStep further back.
	 * Facing 3 at x 100 with step 4 gives x values 100, 96, 92 and so on. trailGap is set from
	 * moveStep before the size is computed.
	 */
	public final void saveTrail() {
		this.trail = null;
		GameData.setTrailGap(this.moveStep);
		// There is one point per follower slot plus the leader. With 3 party members and trailGap
		// 4, that is 2 * 4 + 1 = 9 entries.
		this.trail = new short[(GameData.party.length - 1) * GameData.trailGap + 1][3];
		this.trail[0][0] = posX;
		this.trail[0][1] = posY;
		this.trail[0][2] = direction;

		for (byte i = 1; i < this.trail.length; ++i) {
			this.trail[i][0] = this.trail[i - 1][0];
			this.trail[i][1] = this.trail[i - 1][1];
			this.trail[i][2] = this.trail[i - 1][2];
			if (direction != 1 && direction != 5) {
				if (direction != 0 && direction != 4) {
					if (direction != 2 && direction != 6) {
						if (direction == 3 || direction == 7) {
							this.trail[i][0] = (short) (this.trail[i - 1][0] - this.moveStep);
						}
					} else {
						this.trail[i][0] = (short) (this.trail[i - 1][0] + this.moveStep);
					}
				} else {
					this.trail[i][1] = (short) (this.trail[i - 1][1] - this.moveStep);
				}
			} else {
				this.trail[i][1] = (short) (this.trail[i - 1][1] + this.moveStep);
			}
		}

	}

	/**
	 * Resizes the trail to the current party size and trailGap. Entry 0 is kept from the old
	 * trail, which must exist. Later points lie in a line behind it along the facing axis; the
	 * other coordinate and the direction come from the current position and facing.
	 */
	public final void rebuildTrail() {
		GameData.setTrailGap(this.moveStep);
		short[][] rebuilt;
		(rebuilt = new short[(GameData.party.length - 1) * GameData.trailGap + 1][3])[0][0] = this.trail[0][0];
		rebuilt[0][1] = this.trail[0][1];
		rebuilt[0][2] = this.trail[0][2];

		for (byte i = 1; i < rebuilt.length; ++i) {
			rebuilt[i][0] = posX;
			rebuilt[i][1] = posY;
			rebuilt[i][2] = direction;
			if (direction != 1 && direction != 5) {
				if (direction != 0 && direction != 4) {
					if (direction != 2 && direction != 6) {
						if (direction == 3 || direction == 7) {
							rebuilt[i][0] = (short) (rebuilt[i - 1][0] - this.moveStep);
						}
					} else {
						rebuilt[i][0] = (short) (rebuilt[i - 1][0] + this.moveStep);
					}
				} else {
					rebuilt[i][1] = (short) (rebuilt[i - 1][1] - this.moveStep);
				}
			} else {
				rebuilt[i][1] = (short) (rebuilt[i - 1][1] + this.moveStep);
			}
		}

		this.trail = null;
		this.trail = rebuilt;
	}

	/**
	 * Shifts every point one slot older, dropping the last, and stores the current position at
	 * index 0 before followers are updated. Nothing happens until a trail exists.
	 */
	private void recordTrail() {
		if (this.trail != null) {
			for (int i = this.trail.length - 1; i > 0; --i) {
				this.trail[i][0] = this.trail[i - 1][0];
				this.trail[i][1] = this.trail[i - 1][1];
				this.trail[i][2] = this.trail[i - 1][2];
			}

			this.trail[0][0] = posX;
			this.trail[0][1] = posY;
			this.trail[0][2] = direction;
			GameData.updateFollowers();
		}

	}

	/**
	 * Returns a box the same size as the bounds, placed right next to them in the facing
	 * direction. Bounds {10, 20, 16, 8} facing 0 give {10, 28, 16, 8}. It is null when bounds are
	 * null or the facing is outside 0 to 7.
	 */
	public final short[] getFrontBox() {
		short[] front = null;
		short[] bounds;
		if ((bounds = this.getBounds(1)) != null) {
			if (direction != 1 && direction != 5) {
				if (direction != 0 && direction != 4) {
					if (direction != 2 && direction != 6) {
						if (direction == 3 || direction == 7) {
							front = new short[] { (short) (bounds[0] + bounds[2]), bounds[1], bounds[2], bounds[3] };
						}
					} else {
						front = new short[] { (short) (bounds[0] - bounds[2]), bounds[1], bounds[2], bounds[3] };
					}
				} else {
					front = new short[] { bounds[0], (short) (bounds[1] + bounds[3]), bounds[2], bounds[3] };
				}
			} else {
				front = new short[] { bounds[0], (short) (bounds[1] - bounds[3]), bounds[2], bounds[3] };
			}
		}

		return front;
	}

	/**
	 * Plays the current action up to its last frame, restarting until repeatCount plays are done.
	 * A repeatCount of 3 gives three plays. It then switches to restAnim and releases the script
	 * with state 2.
	 */
	public final void updateAnim() {
		if (this.renderMode == 1) {
			if (!(this.animation.getFrame() >= this.animation.getFrameCount(this.animation.getAction()) - 1)) {
				this.animation.nextFrame(false);
				return;
			}

			if (this.repeatCount > 1) {
				--this.repeatCount;
				this.animation.setFrame(0);
				return;
			}

			this.hasMoreCmds = false;
			this.animation.setAction(this.restAnim);
			GameCanvas.instance.scene.script.setState(2);
		}

	}

	/**
	 * Picks a direction at most once per decision, since decidingDir stays set until resetIdle.
	 * aiMode 2 also changes the animation; aiMode 3 only changes the facing.
	 */
	public final void pickRandomDir() {
		if (!this.autoControl || this.decidingDir) {
			return;
		}

		this.decidingDir = true;
		byte dir = (byte) (Math.abs(GameCanvas.random.nextInt()) % 4);
		if (this.aiMode == 2) {
			this.setDirection(dir);
		} else if (this.aiMode == 3) {
			direction = dir;
		}

	}

	public final void resetIdle() {
		this.decidingDir = false;
		this.playIdle();
	}

	/**
	 * While deciding, the unit walks for idleWindow, pauses in its idle pose for idleGap, then
	 * turns to a random direction and starts a new window. Otherwise, or when stunned, it just
	 * shows the idle pose unless moving or idleLocked.
	 */
	public final void updateIdle() {
		if (this.autoControl && this.decidingDir && !this.stunned) {
			if (this.idleStart == 0L) {
				this.idleStart = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - this.idleStart <= this.idleWindow) {
				this.tryMove();
				return;
			}

			this.playIdle();
			if (this.pauseStart == 0L) {
				this.pauseStart = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - this.pauseStart > this.idleGap) {
				this.pauseStart = 0L;
				this.idleStart = System.currentTimeMillis();
				if (this.dirPool != null) {
					int pick = Math.abs(GameCanvas.random.nextInt()) % this.dirPool.length;
					this.setDirection(this.dirPool[pick]);
				}

				this.dirPool = new byte[] { 0, 1, 2, 3 };
			}
		} else if (!this.moving && !this.idleLocked) {
			this.playIdle();
		}

	}

	/**
	 * Animations with one or two actions loop their frames when they have more than one. Those
	 * with five or more switch to the idle action 4 + action % 4, so walking action 2 becomes 6.
	 * Counts of 3 or 4 are left alone.
	 */
	private void playIdle() {
		if (this.renderMode == 1 && this.animation != null) {
			Animation anim;
			if ((anim = this.animation).actionCount() == 1 || anim.actionCount() == 2) {
				if (anim.getFrameCount(anim.getAction()) > 1) {
					anim.nextFrame(true);
				}

			} else if (anim.actionCount() >= 5) {
				// Units whose id appears in flagPairs keep their current action.
				for (int i = 0; GameData.flagPairs != null && i < GameData.flagPairs.length; ++i) {
					if (GameData.flagPairs[i] != null && GameData.flagPairs[i][0] == this.id) {
						return;
					}
				}

				anim.setAction(4 + anim.getAction() % 4);
				if (GameCanvas.instance.frameCount % GameData.moveInterval == 0) {
					anim.nextFrame(true);
				}

			}
		}
	}

	public final short[] getBaseBox() {
		return this.baseBox;
	}

	public final void updateAi() {
		// chaseMode BATTLE and WIN are left untouched here, and RESET falls back to NONE on the next
		// call.
		if (this.chaseMode == MODE_NONE || this.chaseMode == MODE_CHASE) {
			short[] playerBox = GameData.party[0].getBounds(1);
			short[] ownBox = this.getBounds(1);
			if (GameCanvas.instance.scene.inputEnabled && !GameConfig.skipIntro && !Config.leaderFlying && !GameCanvas.instance.scene.script.open && !GameCanvas.instance.paused) {
				// Contact means the boxes meet or the centres are close. For an own box 20 wide
				// and 30 high, that is within 20 pixels in x and 25 in y.
				if (TextUtil.intersects(playerBox, ownBox) || Math.abs(GameData.party[0].posX - posX) <= ownBox[2] / 2 + 10 && Math.abs(GameData.party[0].posY - posY) <= ownBox[3] / 2 + 10) {
					int bonus = 0;
					blockInput = false;
					hasTarget = false;

					// The loop stops at the first party member whose bonus 9 is negative. With no
					// party, bonus stays 0.
					for (byte b = 0; GameData.party != null && b < GameData.party.length
							&& (bonus = Pearl.sumBonus(GameData.party[b], 9)) >= 0; ++b) {
					}

					if (bonus < 0) {
						blockInput = true;
						hasTarget = true;
						// A negative value sets MODE_WIN and raises both static flags, skipping
						// pendingUnit.
						this.chaseMode = MODE_WIN;
						return;
					}

					// Only the first unit in contact takes pendingUnit. Others keep their mode while
					// it is set.
					if (GameCanvas.instance.scene.pendingUnit == null) {
						this.chaseMode = MODE_BATTLE;
						GameCanvas.instance.scene.pendingUnit = this;
						GameCanvas.instance.scene.startBattle();
					}

					return;
				}

				if (this.moveLimit != null) {
					if (TextUtil.rectsIntersect(this.moveLimit[0], this.moveLimit[1], this.moveLimit[2], this.moveLimit[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3])) {
						if (this.chaseMode == MODE_NONE) {
							this.chaseMode = MODE_CHASE;
							this.chaseTarget = new short[] { GameData.party[0].posX, GameData.party[0].posY };
							// The chase faces along the larger gap. dx 30 with dy -50 gives facing
							// 1; ties go to the x axis.
							int dy = this.chaseTarget[1] - posY;
							int dx = this.chaseTarget[0] - posX;
							if (Math.abs(dy) > Math.abs(dx)) {
								if (dy < 0) {
									direction = 1;
								} else {
									direction = 0;
								}
							} else if (dx < 0) {
								direction = 2;
							} else {
								direction = 3;
							}
						} else if (this.chaseMode == MODE_CHASE) {
							this.chaseTarget = new short[] { GameData.party[0].posX, GameData.party[0].posY };
						}
					} else {
						this.chaseMode = MODE_NONE;
						this.chaseTarget = null;
					}
				}
			} else {
				this.chaseMode = MODE_NONE;
				this.chaseTarget = null;
			}

			if (this.chaseMode == MODE_NONE) {
				// Wandering here keeps walking without a pause, turning every idleWindow by
				// setting direction only.
				if (this.autoControl && this.decidingDir) {
					if (this.idleStart == 0L) {
						this.idleStart = System.currentTimeMillis();
					}

					if (System.currentTimeMillis() - this.idleStart > this.idleWindow) {
						this.idleStart = System.currentTimeMillis();
						if (this.dirPool != null) {
							byte b = (byte) (Math.abs(GameCanvas.random.nextInt()) % this.dirPool.length);
							direction = this.dirPool[b];
						}

						this.dirPool = new byte[] { 0, 1, 2, 3 };
					}

					this.tryMove();
					return;
				}
			} else if (this.chaseMode == MODE_CHASE) {
				// Step towards the player while staying inside the move limit
				if (this.chaseTarget != null && this.moveLimit != null) {
					if (this.chaseTarget[0] < posX) {
						// ownBox was read before this move, so the edge gap is measured from the
						// old position. Near the limit the unit moves just enough to touch it: a
						// box left edge 103 against a limit of 100 moves 3 pixels.
						if (ownBox[0] - 5 >= this.moveLimit[0]) {
							posX = (short) (posX - 2);
						} else {
							posX = (short) (posX - (ownBox[0] - this.moveLimit[0]));
						}
					} else if (ownBox[0] + ownBox[2] + 5 <= this.moveLimit[0] + this.moveLimit[2]) {
						posX = (short) (posX + 2);
					} else {
						posX = (short) (posX + (this.moveLimit[0] + this.moveLimit[2] - (ownBox[0] + ownBox[2])));
					}

					if (this.chaseTarget[1] < posY) {
						if (ownBox[1] - 5 >= this.moveLimit[1]) {
							posY = (short) (posY - 2);
						} else {
							posY = (short) (posY - (ownBox[1] - this.moveLimit[1]));
						}
					} else if (ownBox[1] + ownBox[3] + 5 <= this.moveLimit[1] + this.moveLimit[3]) {
						posY = (short) (posY + 2);
					} else {
						posY = (short) (posY + (this.moveLimit[1] + this.moveLimit[3] - (ownBox[1] + ownBox[3])));
					}
				}

				if (GameCanvas.instance.frameCount % GameData.moveInterval == 0) {
					this.advanceAnimation(true);
					return;
				}
			}
		} else if (this.chaseMode == MODE_RESET) {
			this.chaseMode = MODE_NONE;
		}

	}

	// Returns the set bonuses when three equipped items share the same set id
	private short[][] collectGroup() {
		short[][] groups = null;
		short setIndex = -1;

		byte i;
		short index;
		byte j;
		byte count;
		// Every call first clears the setComplete flag on each equipped item and sets it again only for
		// the qualifying set, so the flags always reflect the latest call. An item whose typeInfo
		// has fewer than two entries carries no set id and never counts.
		for (i = 0; this.wornEquipment != null && i < this.wornEquipment.length; ++i) {
			if (this.wornEquipment[i] != null) {
				this.wornEquipment[i].setComplete = false;
				index = Equipment.indexOf(this.wornEquipment[i].itemId);
				if (Equipment.typeInfo[index].length > 1) {
					count = 0;

					for (j = 0; this.wornEquipment != null && j < this.wornEquipment.length; ++j) {
						if (this.wornEquipment[j] != null) {
							short otherIndex = Equipment.indexOf(this.wornEquipment[j].itemId);
							if (Equipment.typeInfo[otherIndex].length > 1 && Equipment.typeInfo[index][1] == Equipment.typeInfo[otherIndex][1]
									&& ++count == 3) {
								setIndex = index;
								break;
							}
						}
					}
				}
			}
		}

		if (setIndex != -1) {
			// Every worn item of the winning set adds its own setBonuses row. Slots with set ids
			// 7, 7, 3, 7 give three rows from the three set-7 items.
			byte setId = Equipment.typeInfo[setIndex][1];

			for (i = 0; this.wornEquipment != null && i < this.wornEquipment.length; ++i) {
				if (this.wornEquipment[i] != null) {
					index = Equipment.indexOf(this.wornEquipment[i].itemId);
					if (Equipment.typeInfo[index].length > 1 && setId == Equipment.typeInfo[index][1]) {
						this.wornEquipment[i].setComplete = true;
						if (groups == null) {
							(groups = new short[1][])[groups.length - 1] = Equipment.setBonuses[index];
						} else {
							// The array grows by one row per match, copying the old rows each
							// time.
							short[][] grown;
							System.arraycopy(groups, 0, grown = new short[groups.length + 1][], 0, groups.length);
							grown[grown.length - 1] = Equipment.setBonuses[index];
							groups = grown;
						}
					}
				}
			}
		}

		return groups;
	}
}
