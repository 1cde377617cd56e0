import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Main game canvas: runs the game loop and dispatches the per-state updates.
public final class GameCanvas extends Canvas implements Runnable {
	private int viewHeight = 128;
	public static boolean dialogBlocked = false;
	private String[] helpLines = null;
	private String[] aboutLines = null;
	private int storyProgress = 0;
	private int scrollOffset = 0;
	private int textLine = 0;
	public boolean soundEnabled;
	private int menuIndex;
	private String[] messageLines;
	private int messageIndex;
	static int state = -1;
	static int subState = -1;
	private static int frameCount = 0;
	private iApp app;
	private Thread thread;
	static boolean keyAction = false;
	static boolean keyBack = false;
	static boolean keySelect = false;
	static boolean keyUp = false;
	static boolean keyDown = false;
	static boolean keyLeft = false;
	static boolean keyRight = false;
	private static boolean keyAny = false;
	private static boolean keySkip = false;
	private int actorCount;
	private static int effectCount;
	private static String[] imageNames = new String[100];
	private static Image[] imageCache = new Image[100];
	private Actor player;
	private Actor[] actors;
	private Effect[] effects;
	private Image frameImage;
	private Backdrop backdrop;
	private static Image[] battleImages = null;
	private static Image[] menuImages = null;
	private Image leftKeyImage;
	private Image rightKeyImage;
	private Image leftKeyIcon;
	private Image rightKeyIcon;
	private Sprite sprite;
	private int menuMode;
	private boolean confirmYes;
	private int descIndex;
	static int stageIndex = 0;
	private Image titleImage;
	private Image titleBackground;
	private String[] storyLines;
	private int storyNext;
	private int storyTimer;
	private Image recordBackImage;
	private Image confirmImage;
	private String[] menuItems;
	private static boolean paused = false;
	private int linesPerPage;
	private boolean canScroll;
	private int helpPage;
	private boolean hasSave;
	HeroEquipment hero;
	private BattleScreen2 battle;
	private boolean storyBattle;
	private EquipmentScreen equipmentScreen;
	private BattleScreen battleScreen;
	public static int screenResult = 0;
	private EventScreen eventScreen;
	static Image[] titleFrames = null;
	static Image[] iconImages = null;
	private BattleState battleState;
	private int rewardIndex;
	private int tick;
	private int eventStep;
	private int choiceIndex;
	public int chapter;
	private int promptType;
	private int promptIndex;
	private String[] promptOptions;
	private String promptText;
	Actor2[] npcs;
	private int[][] npcStates;

	/**
	 * Game loop thread body; it never returns. Two separate clocks run in it: tick steps every 100
	 * ms, while state updates and repaints run at most every 50 ms.
	 */
	public final void run() {
		long lastRepaint = 0L;
		long lastClock = 0L;
		while (true) {
			// Yields on every pass so the busy wait between time slices leaves room for other
			// threads.
			Thread.yield();

			try {
				// tick stays in 0..999; at one step per 100 ms it wraps about every 100 seconds.
				if (System.currentTimeMillis() - lastClock >= 100L) {
					lastClock = System.currentTimeMillis();
					this.tick++;
					if (this.tick > 999) {
						this.tick = 0;
					}
				}

				// One frame at most every 50 ms, about 20 per second; soft keys, state update,
				// repaint and frameCount all advance only inside this gate.
				if (System.currentTimeMillis() - lastRepaint >= 50L) {
					lastRepaint = System.currentTimeMillis();
					GameCanvas self = this;
					GameCanvas self1 = this;
					// Choose the soft key images for the current screen
					switch (state) {
					case 3:
						if (subState == 4) {
							self1.leftKeyImage = null;
							self1.rightKeyImage = null;
						}

						if (subState == 0) {
							self1.leftKeyImage = null;
							self1.rightKeyImage = null;
						}

						if (subState == 1) {
							self1.leftKeyImage = null;
							self1.rightKeyImage = self1.rightKeyIcon;
						}

						if (subState == 2) {
							self1.leftKeyImage = null;
							self1.rightKeyImage = self1.rightKeyIcon;
						}

						if (subState == 3) {
							self1.leftKeyImage = self1.leftKeyIcon;
							self1.rightKeyImage = self1.rightKeyIcon;
						}
						break;
					case 8:
						switch (subState) {
						case 11:
							self1.leftKeyImage = null;
							self1.rightKeyImage = null;
							break;
						case 12:
							self1.leftKeyImage = null;
							self1.rightKeyImage = null;
							break;
						case 13:
							self1.leftKeyImage = null;
							self1.rightKeyImage = self1.rightKeyIcon;
							break;
						case 14:
							switch (self1.menuMode) {
							case 4:
								self1.rightKeyImage = self1.rightKeyIcon;
								break;
							default:
								self1.leftKeyImage = null;
								self1.rightKeyImage = null;
							}
							break;
						case 17:
							self1.leftKeyImage = null;
							self1.rightKeyImage = null;
							break;
						case 27:
							self1.leftKeyImage = null;
							self1.rightKeyImage = null;
							break;
						case 28:
							self1.leftKeyImage = null;
							self1.rightKeyImage = null;
							break;
						case 40:
							self1.leftKeyImage = null;
							self1.rightKeyImage = null;
						}
						break;
					default:
						self1.leftKeyImage = null;
						self1.rightKeyImage = null;
					}

					// While paused, music 0 is requested and no state update runs, but the frame
					// is still repainted.
					if (paused) {
						self.playMusic(0);
					} else {
						switch (state) {
						case 0:
							GameCanvas canvas = self;
							self.playMusic(3);
							canvas.backdrop.update();
							break;
						case 1:
							GameCanvas canvas1 = self;
							// Action starts with sound on, back starts with sound off; both lead
							// to state 2.
							if (keyAction) {
								clearKeys();
								canvas1.soundEnabled = true;
								canvas1.setScene(2);
							}

							if (keyBack) {
								clearKeys();
								canvas1.soundEnabled = false;
								canvas1.setScene(2);
							}
							break;
						// Loading state: it empties effect and actor slots, loads the menu images
						// and wraps help and about text at width 215, then enters state 3. The
						// repaintAndWait calls interleave these loads with redraws.
						case 2:
							GameCanvas canvas2 = self;
							self.repaintAndWait();

							int index;
							for (index = 0; index < canvas2.effects.length; ++index) {
								canvas2.effects[index] = null;
							}

							effectCount = 0;

							for (index = 0; index < canvas2.actors.length; ++index) {
								canvas2.actors[index] = null;
							}

							canvas2.actorCount = 0;
							canvas2.repaintAndWait();
							(menuImages = new Image[3])[0] = ResourceLoader.loadImage("/menu/m0.png");

							for (index = 1; index < menuImages.length; ++index) {
								menuImages[index] = ResourceLoader.loadImage("/menu/m" + index + ".png");
							}

							canvas2.repaintAndWait();
							canvas2.repaintAndWait();
							canvas2.repaintAndWait();
							canvas2.repaintAndWait();
							canvas2.repaintAndWait();
							canvas2.helpLines = ResourceLoader.wrapText(
									"5键对话，左软键系统菜单。右软键属性菜单。数字键2、8、4、6或上下左右导航键分别为向上、下、左、右移动。",
									215);
							canvas2.aboutLines = ResourceLoader.wrapText(
									"产品名称：神鬼杀机-新修仙降魔录\n发行公司：示例游戏发行商\n客服电话：000-00000000\n客服邮箱：service@publisher.example",
									215);
							canvas2.repaintAndWait();
							resetDialogs();
							canvas2.repaintAndWait();
							// frameImage is loaded once and kept on later returns to this state.
							if (canvas2.frameImage == null) {
								canvas2.frameImage = ResourceLoader.loadImage("/j/j11.png");
							}

							canvas2.repaintAndWait();
							canvas2.setScene(3);
							break;
						case 3:
							self.handleInput();
							break;
						case 7:
							self.loadMapScene();
							break;
						case 8:
							GameCanvas canvas3 = self;
							self.playMusic(1);
							switch (subState) {
							case 10:
								if (!dialogBlocked) {
									canvas3.advanceDialog();
								}
								break;
							case 11:
								canvas3.updateEntities();
								break;
							case 12:
								canvas3.eventScreen.update();
								break;
							case 13:
								if ((((Object[]) null).length - 1) * 22 > canvas3.viewHeight - 20) {
									canvas3.scrollOffset -= 3;
									if (canvas3.scrollOffset < -(((Object[]) null).length - 2) * 22) {
										canvas3.scrollOffset = -(((Object[]) null).length - 2) * 22;
									}
								}
								break;
							case 14:
								GameCanvas canvas4 = canvas3;
								if (canvas3.menuMode == 0) {
									if (keyUp) {
										clearKeys();
										canvas4.menuIndex--;
										// menuIndex wraps both ways over menuItems: up from 0 goes
										// to the last entry, down from the last goes to 0.
										if (canvas4.menuIndex < 0) {
											canvas4.menuIndex = canvas4.menuItems.length - 1;
										}
									}

									if (keyDown) {
										clearKeys();
										canvas4.menuIndex++;
										if (canvas4.menuIndex > canvas4.menuItems.length - 1) {
											canvas4.menuIndex = 0;
										}
									}

									// Menu entries by index: 0 back to subState 11, 1 save confirm
									// (mode 2), 2 load confirm (mode 3), 3 toggle sound, 4 help
									// (mode 5), 5 mode 4, 6 quit confirm (mode 6). Confirm images
									// load lazily and are dropped when the dialog closes.
									if (keyAction || keySelect) {
										clearKeys();
										switch (canvas4.menuIndex) {
										case 0:
											canvas4.setSubScene(11);
											break;
										case 1:
											canvas4.menuMode = 2;
											canvas4.confirmYes = true;
											if (canvas4.recordBackImage == null) {
												canvas4.recordBackImage = ResourceLoader.loadImage("/ui/recordback.png");
											}

											if (canvas4.confirmImage == null) {
												canvas4.confirmImage = ResourceLoader.loadImage("/ui/confirm.png");
											}
											break;
										case 2:
											canvas4.menuMode = 3;
											canvas4.confirmYes = true;
											if (canvas4.recordBackImage == null) {
												canvas4.recordBackImage = ResourceLoader.loadImage("/ui/recordback.png");
											}

											if (canvas4.confirmImage == null) {
												canvas4.confirmImage = ResourceLoader.loadImage("/ui/confirm.png");
											}
											break;
										case 3:
											if (canvas4.soundEnabled) {
												canvas4.soundEnabled = false;
											} else {
												canvas4.soundEnabled = true;
											}

											canvas4.menuMode = 1;
											break;
										case 4:
											// Help text is wrapped at 220 here, against 215 in the
											// loading state.
											canvas4.helpLines = ResourceLoader.wrapText(
													"5键对话，左软键系统菜单。右软键属性菜单。数字键2、8、4、6或上下左右导航键分别为向上、下、左、右移动。",
													220);
											canvas4.initScrollState();
											canvas4.menuMode = 5;
											break;
										case 5:
											canvas4.menuMode = 4;
											canvas4.descIndex = 0;
											canvas4.resetOffsets();
											ResourceLoader.wrapText(HeroEquipment.descriptions[canvas4.descIndex], 80);
											break;
										case 6:
											canvas4.menuMode = 6;
										}
									}
								} else if (canvas3.menuMode == 1) {
									if (keySelect | keyAction) {
										clearKeys();
										canvas4.menuMode = 0;
									}
								} else if (canvas3.menuMode == 2) {
									if (keyLeft || keyRight) {
										clearKeys();
										canvas4.confirmYes = !canvas4.confirmYes;
									}

									if (keyAction || keySelect) {
										// After saving, mode 10 shows until any key returns to the
										// menu.
										if (canvas4.confirmYes) {
											clearKeys();
											canvas4.saveGame();
											canvas4.checkSave();
											canvas4.menuMode = 10;
											canvas4.recordBackImage = null;
											canvas4.confirmImage = null;
										} else {
											clearKeys();
											canvas4.menuMode = 0;
											canvas4.recordBackImage = null;
											canvas4.confirmImage = null;
										}
									}
								} else if (canvas3.menuMode == 3) {
									if (keyLeft || keyRight) {
										clearKeys();
										canvas4.confirmYes = !canvas4.confirmYes;
									}

									if (keyAction || keySelect) {
										if (canvas4.confirmYes) {
											clearKeys();
											// Loading runs only when hasSave is set; otherwise
											// mode 11 shows until any key. The calls run in order
											// before the switch to state 7.
											if (canvas4.hasSave) {
												canvas4.loadGame();
												canvas4.rebuildUnits();
												canvas4.resetScene();
												canvas4.enterMap();
												canvas4.setScene(7);
											} else {
												canvas4.menuMode = 11;
											}

											canvas4.recordBackImage = null;
											canvas4.confirmImage = null;
										} else {
											clearKeys();
											canvas4.menuMode = 0;
											canvas4.recordBackImage = null;
											canvas4.confirmImage = null;
										}
									}
								} else if (canvas3.menuMode == 4) {
									canvas4.updateState();
								} else if (canvas3.menuMode == 10 || canvas3.menuMode == 11) {
									if (keyAny) {
										clearKeys();
										canvas4.menuMode = 0;
									}
								} else if (canvas3.menuMode == 5) {
									if (canvas4.canScroll && keyAction) {
										clearKeys();
										++canvas4.helpPage;
										// helpPage wraps to 0 after the last page. With 7 lines at
										// 3 per page, (7 - 1) / 3 = 2, so pages are 0..2 and page
										// 3 becomes 0. linesPerPage must not be zero.
										if (canvas4.helpPage > (canvas4.helpLines.length - 1) / canvas4.linesPerPage) {
											canvas4.helpPage = 0;
										}
									}

									if (keyBack) {
										clearKeys();
										canvas4.menuMode = 0;
									}
								} else if (canvas3.menuMode == 6) {
									// Quit drops text, player, counts and resources, then returns
									// to state 2, which reloads the menu assets.
									if (keyAction) {
										clearKeys();
										canvas4.helpLines = null;
										canvas4.aboutLines = null;
										canvas4.storyLines = null;
										canvas4.player = null;
										canvas4.actorCount = 0;
										effectCount = 0;
										canvas4.releaseResources();
										resetCounters();
										canvas4.setScene(2);
									} else if (keyBack) {
										clearKeys();
										canvas4.menuMode = 0;
									}
								}
								break;
							case 17:
								GameCanvas canvas5 = canvas3;
								if (keyUp) {
									clearKeys();
									canvas5.choiceIndex--;
									// choiceIndex toggles between 0 and 1. Only choice 1 advances
									// storyProgress and leaves to subState 11; choice 0 stays
									// here.
									if (canvas5.choiceIndex < 0) {
										canvas5.choiceIndex = 1;
									}
								}

								if (keyDown) {
									clearKeys();
									canvas5.choiceIndex++;
									if (canvas5.choiceIndex > 1) {
										canvas5.choiceIndex = 0;
									}
								}

								if (keySelect || keyAction) {
									clearKeys();
									if (canvas5.choiceIndex == 1) {
										++canvas5.storyProgress;
										subState = 11;
									}
								}
								break;
							case 27:
								canvas3.updateScript();
								break;
							case 28:
								GameCanvas canvas6 = canvas3;
								if (keySelect) {
									clearKeys();
									// rewards[rewardIndex] holds a levelTable row and an amount.
									// Row column 0 is the kind and column 1 the subtype. Kind 0
									// adds amount times 50, 150 or 200 to pendingCount for subtype
									// 0, 1 or 2; amount 3 with subtype 1 adds 450. Kind 1 with
									// subtype 15, and kind 3, add the amount to maxSlots. Other
									// kind 1 subtypes add an item, and kind 2 adds equipment. Any
									// other kind grants nothing but still consumes the entry.
									if (HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][0] == 0) {
										if (HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][1] == 0) {
											canvas6.hero.pendingCount += canvas6.battleState.rewards[canvas6.rewardIndex][1] * 50;
										} else if (HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][1] == 1) {
											canvas6.hero.pendingCount += canvas6.battleState.rewards[canvas6.rewardIndex][1] * 150;
										} else if (HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][1] == 2) {
											canvas6.hero.pendingCount += canvas6.battleState.rewards[canvas6.rewardIndex][1] * 200;
										}
									} else if (HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][0] == 1) {
										if (HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][1] == 15) {
											canvas6.hero.maxSlots += canvas6.battleState.rewards[canvas6.rewardIndex][1];
										} else {
											canvas6.hero.table.addItem(HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][1], canvas6.battleState.rewards[canvas6.rewardIndex][1]);
										}
									} else if (HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][0] == 2) {
										canvas6.hero.table.addEquipment(HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][1], 0, canvas6.battleState.rewards[canvas6.rewardIndex][1]);
									} else if (HeroEquipment.levelTable[canvas6.battleState.rewards[canvas6.rewardIndex][0]][0] == 3) {
										canvas6.hero.maxSlots += canvas6.battleState.rewards[canvas6.rewardIndex][1];
									}

									++canvas6.rewardIndex;
									// Each select consumes one reward. Once rewardIndex passes
									// battleState.items.length - 1, control returns to subState
									// 11.
									if (canvas6.rewardIndex > canvas6.battleState.items.length - 1) {
										canvas6.setSubScene(11);
									}
								}
								break;
							case 29:
								GameCanvas canvas7 = canvas3;
								++canvas3.storyTimer;
								// Auto-advance after lines × 22 + 100 frames; 5 lines give 210
								// frames, about 10.5 s at 50 ms. The skip key advances at once.
								if (canvas7.storyTimer > canvas7.storyLines.length * 22 + 100) {
									canvas7.storyTimer = 0;
									canvas7.advanceStage();
								}

								if (keySkip) {
									clearKeys();
									canvas7.advanceStage();
								}
								break;
							case 30:
								GameCanvas canvas8 = canvas3;
								// screenResult 0 means the screen is still running, and 1 means it
								// has finished. It is reset to 0 before release so the next screen
								// starts from 0.
								if (screenResult == 0) {
									canvas8.battleScreen.update();
								} else if (screenResult == 1) {
									screenResult = 0;
									canvas8.battleScreen.release();
									canvas8.battleScreen = null;
									subState = 11;
								}
								break;
							case 40:
								GameCanvas canvas9 = canvas3;
								if (keyUp) {
									clearKeys();
									canvas9.promptIndex--;
									// promptIndex clamps at both ends instead of wrapping, unlike
									// the menu.
									if (canvas9.promptIndex < 0) {
										canvas9.promptIndex = 0;
									}
								}

								if (keyDown) {
									clearKeys();
									canvas9.promptIndex++;
									if (canvas9.promptIndex > canvas9.promptOptions.length - 1) {
										canvas9.promptIndex = canvas9.promptOptions.length - 1;
									}
								}

								if (keySelect || keyAction) {
									clearKeys();
									// Type 0: any option but the first adds 3, so eventStep rises
									// by 4 in total with the common step. Type 1: option 0 removes
									// one of npcs[5].itemId and rises by 2 in total; option 1
									// decrements npcStates[5][0].
									switch (canvas9.promptType) {
									case 0:
										if (canvas9.promptIndex != 0) {
											canvas9.eventStep += 3;
										}
										break;
									case 1:
										if (canvas9.promptIndex == 0) {
											canvas9.hero.table
													.removeItem(canvas9.hero.table.findItem(canvas9.npcs[5].itemId), 1);
											++canvas9.eventStep;
										} else if (canvas9.promptIndex == 1) {
											--canvas9.npcStates[5][0];
										}
									}

									// Every answer clears the prompt, steps eventStep once more
									// and returns to subState 11.
									canvas9.promptOptions = null;
									canvas9.promptText = null;
									++canvas9.eventStep;
									subState = 11;
								}
								break;
							case 42:
								GameCanvas canvas13 = canvas3;
								if (screenResult == 0) {
									canvas13.equipmentScreen.update();
								} else if (screenResult == 1) {
									screenResult = 0;
									canvas13.equipmentScreen.release();
									canvas13.equipmentScreen = null;
									canvas13.setSubScene(11);
								}
							}
							break;
						case 43:
							self.buildTextImage();
							break;
						case 44:
							GameCanvas canvas10 = self;
							self.storyTimer++;
							// storyNext 0 starts the map, 1 loads the next chapter into state 8 /
							// subState 12, and 2 returns to state 2. Any other value only restarts
							// the timer.
							if (canvas10.storyTimer > canvas10.storyLines.length * 22 + 100) {
								canvas10.storyTimer = 0;
								if (canvas10.storyNext == 0) {
									canvas10.startMap();
								} else if (canvas10.storyNext == 1) {
									++canvas10.chapter;
									canvas10.loadChapter(canvas10.chapter);
									canvas10.changeScene(8, 12, 9);
								} else if (canvas10.storyNext == 2) {
									canvas10.setScene(2);
								}
							}

							if (keySkip) {
								clearKeys();
								if (canvas10.storyNext == 0) {
									canvas10.startMap();
								} else if (canvas10.storyNext == 1) {
									++canvas10.chapter;
									canvas10.loadChapter(canvas10.chapter);
									canvas10.changeScene(8, 12, 9);
								} else if (canvas10.storyNext == 2) {
									canvas10.setScene(2);
								}
							}
							break;
						case 45:
							self.updateOverlayScene();
							break;
						case 46:
							GameCanvas canvas11 = self;
							self.playMusic(2);
							if (subState == 11) {
								canvas11.battle.update();
							}
							break;
						case 47:
							GameCanvas canvas12 = self;
							// gameOver is read before battle is cleared. Both outcomes drop battle
							// images and actors.
							boolean setFlag = self.battle.gameOver;
							battleImages = null;
							canvas12.battle.releaseImages();
							canvas12.battle.releaseActors();
							canvas12.battle = null;
							// With the flag set, only story battles in chapters 39, 46 and 47
							// reload the chapter and continue in state 7; all others go to state
							// 2.
							if (setFlag) {
								if (canvas12.storyBattle) {
									canvas12.storyBattle = false;
									if (canvas12.chapter == 39) {
										canvas12.loadChapter(canvas12.chapter);
										canvas12.setScene(7);
										canvas12.refreshSlots();
									} else if (canvas12.chapter == 46) {
										canvas12.loadChapter(canvas12.chapter);
										canvas12.setScene(7);
										canvas12.refreshSlots();
									} else if (canvas12.chapter == 47) {
										canvas12.loadChapter(canvas12.chapter);
										canvas12.setScene(7);
										canvas12.refreshSlots();
									} else {
										canvas12.setScene(2);
									}
								} else {
									canvas12.setScene(2);
								}
							} else if (canvas12.storyBattle) {
								canvas12.storyBattle = false;
								if (canvas12.chapter == 3) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 6) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 8) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 12) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 16) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 27) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 33) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 39) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 43) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 46) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 47) {
									canvas12.loadChapter(canvas12.chapter);
								} else if (canvas12.chapter == 49) {
									canvas12.loadChapter(canvas12.chapter);
								}

								canvas12.setScene(7);
							} else {
								canvas12.setScene(7);
							}
						}
					}

					// Repaint and the frameCount wrap at 999 happen every frame, paused or not.
					this.repaint();
					if (++frameCount > 999) {
						frameCount = 0;
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Clears the title image references so they can be garbage collected.
	 */
	private void releaseTitleImages() {
		titleFrames = null;
		this.titleBackground = null;
		this.titleImage = null;
	}

	/**
	 * Also drops the sprite with the title images.
	 */
	private void releaseTitleScreen() {
		this.releaseTitleImages();
		this.sprite = null;
	}
}
