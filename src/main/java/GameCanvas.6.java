import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布，通过常量作为场景ID区分场景
 */
public final class GameCanvas extends Canvas implements Runnable {

	// 菜单文字图片
	private Image titleImage;
	// 菜单背景图
	private Image bgImage;
	// 提示文字绘制成的图片
	private Image portrait;
	private static int frame = 0;
	private static int cueTicks = 0;
	private int camX;
	private int camY;

	private int lastDirection;

	/**
	 * 对话开始时置为真
	 */
	public static boolean paused = false;

	private boolean autoFace;
	private int hoverRow;
	private int pressRow;
	public boolean musicOn;
	public int coins;
	static int currentScene = -1;
	static int sceneId = -1;

	// hideNotify 时置位
	private static boolean dialogOpen = false;
	private static boolean dialogExitPending = false;

	public static int counter = 0;

	private int idleTicks = 0;
	private int animFrame = 0;
	private int menuIndex;
	private int menuScroll;
	private static int resetCount;
	private static int globalTimer = 0;

	private boolean entryBlocked;
	private iApp app;
	private static Image[] imageCache = new Image[100];
	/**
	 * 对话中显示的角色动画
	 */
	private Sprite backSprite;

	private int cameraX;

	private int frameCounter2;

	public static Font font;
	static boolean keyAction = false;
	static boolean keyBack = false;
	static boolean keySelect = false;
	static boolean keyDown = false;
	private String[] dialogLines2;
	private String[] hintTexts;
	private int dialogId;
	private String[] dialogLines3 = null;
	private String[] choiceLines = null;
	private Actor player;
	private Actor[] actors;
	private Backdrop hud;
	static boolean demoMode = false;
	private Effect2[] triggers;

	private Image backBuffer;
	static boolean cameraFollow = false;
	private Image[] bubbleImages;
	private static Image[] titleFrames = null;
	public static int chapter = 0;

	/**
	 * scene constants
	 */
	final static int SCENE_INTERFACE = 0;
	final static int SCENE_TITLE = 1;
	final static int SCENE_PLATFORM = 2;
	final static int SCENE_GAME__OP = 3;
	final static int SCENE_TITLE_ANI2 = 4;
	final static int GAME_OVER = 5;
	final static int SCENE_OPOP = 6;
	final static int SCENE_MPOP = 7;
	private final static int SCENE_MENU_MAIN = 11;
	final static int ANIMATION = 10;
	final static int SCENE_GAD_LEVEL = 30;
	final static int EFFECT = 42;
	final static int SCENE_GETTING_ITEM = 43;
	final static int SCENE_TEXT_SHOW = 44;
	final static int SCENE_PRELOAD_BATTLE_ASSETS = 45;
	final static int SHOPPING_GAD = 46;

	private static Image[] menuIcons = null;
	private static Image[] borderImages = null;
	private static Image uiImage = null;
	static Image[] battleFrames = null;
	// 当前两行对话各自已显示的字数
	private int dialogProgress[];
	static int pendingAction = 0;
	Actor2[] actorList;
	private int cursorPos;

	static Image[] backgroundImages = null;

	private boolean waitForKey;
	private int[][] cueTable;
	private int stepCount;
	HeroEquipment gameData;
	private boolean countingSteps;
	private boolean dialogOpen2;
	private boolean[] bonusFlags;
	private boolean[][] sceneFlags;
	public int chapter2;
	public int[][] extraRecords;
	private int[] extraValues;
	private int[][] actorCounters;
	private int activeActors;
	private int listIndex;

	private void startDialog(int arg1, int arg2, int arg3) {
		// Dialogs are ignored while currentScene is 10.
		if (currentScene != 10) {
			dialogOpen2 = true;
			dialogProgress = new int[2];
			dialogProgress[0] = 0;
			dialogProgress[1] = 0;
			release();
			if (menuIcons == null) {
				menuIcons = new Image[12];
				for (int i = 0; i < menuIcons.length; i++) {
					menuIcons[i] = ImageLoader.loadImage("/ui/k" + (i) + ".png");
				}
			}
			dialogLines2 = null;
			bubbleImages = null;
			dialogId = arg1;
			if (dialogId == 1)
				backSprite = new Sprite("/spr/ep/litianfang.sprite", "/spr/ep/litianfang.png");
			else if (dialogId == 4)
				backSprite = new Sprite("/spr/ep/liubang.sprite", "/spr/ep/liubang.png");
			else if (dialogId == 2)
				backSprite = new Sprite("/spr/ep/yanxy.sprite", "/spr/ep/yanxy.png");
			else if (dialogId == 3)
				backSprite = new Sprite("/spr/ep/liury.sprite", "/spr/ep/liury.png");
			else
				backSprite = null;
			// Only these ids get a sprite, and backSprite is null for all others, so the animation
			// must be set only here.
			if (dialogId == 1 || dialogId == 4 || dialogId == 2 || dialogId == 3) {
				this.backSprite.setAnimation(arg3);
			}
			if (dialogId == 5) {
				bubbleImages = new Image[1];
				bubbleImages[0] = ImageLoader.loadImage("/head/niutou.png");
			} else if (dialogId == 6) {
				bubbleImages = new Image[1];
				bubbleImages[0] = ImageLoader.loadImage("/head/mamian.png");
			} else if (dialogId == 45) {
				bubbleImages = new Image[2];
				bubbleImages[0] = ImageLoader.loadImage("/head/mamian.png");
				bubbleImages[1] = ImageLoader.loadImage("/head/niutou.png");
			} else {
				bubbleImages = null;
			}
			// 对话 32~35 共用同一个文件
			if (arg1 < 32 || arg1 > 35)
				this.dialogLines2 = ImageLoader.splitLines(ImageLoader.loadText("/say/" + (arg1) + ".say", arg2),
						192);
			else
				this.dialogLines2 = ImageLoader
						.splitLines(ImageLoader.loadText("/say/" + (32) + ".say", arg1 - 32), 192);
			cueTicks = 0;
			cursorPos = 0;
			paused = true;
			setScene2(ANIMATION);
		}
	}

	// 更新对话的情况
	private void advanceDialog() {
		try {
			if (backSprite != null)
				backSprite.update();
			// Typewriter effect: each call reveals one more character of the first line. The
			// second line only starts growing once the first is fully shown.
			if (dialogProgress[0] < dialogLines2[cursorPos].length()) {
				dialogProgress[0]++;
			} else {
				dialogProgress[0] = dialogLines2[cursorPos].length();
				if (dialogLines2.length > cursorPos + 1)
					if (dialogProgress[0] == dialogLines2[cursorPos].length()) {
						if (dialogProgress[1] < dialogLines2[cursorPos + 1].length())
							dialogProgress[1]++;
						else
							dialogProgress[1] = dialogLines2[cursorPos + 1].length();
					}
			}
			// True when the current page is the last: with 4 lines and cursorPos 2, 3 >= 3. With 5
			// lines, the page at cursorPos 2 is not last, and the next page at cursorPos 4 shows
			// one line.
			if (cursorPos + 1 >= dialogLines2.length - 1) {

				if (!keySelect && !keyAction)
					return;
				clearKeys();
				// The first press shows the whole page at once. Only a press on an already
				// complete page closes the dialog (last page) or turns the page (line 256).
				if (dialogProgress[0] < dialogLines2[cursorPos].length()
						|| (dialogLines2.length > cursorPos + 1 && dialogProgress[1] < dialogLines2[cursorPos + 1].length())) {
					dialogProgress[0] = dialogLines2[cursorPos].length();
					if (dialogLines2.length > cursorPos + 1) {
						dialogProgress[1] = dialogLines2[cursorPos + 1].length();
					}
				} else {
					cueTicks = 0;
					cursorPos = 0;
					dialogProgress[0] = 0;
					dialogProgress[1] = 0;
					restoreState();
					for (int i = 0; i < activeActors; i++) {
						if (actors[i] == null)
							continue;
						actors[i].inDialog = false;
					}
					dialogOpen2 = false;
					if (countingSteps) {
						// After dialog 1 on a cue whose third field is 117, the script skips one
						// extra step if actorList[0] is done.
						if (dialogId == 1 && cueTable[stepCount][2] == 117) {
							if (actorList[0].done) {
								stepCount++;
								stepCount++;
							} else
								stepCount++;
						} else
							stepCount++;
					}
					// Dialog 32 goes on to EFFECT, dialogs 33 to 35 go to SCENE_GAD_LEVEL, and
					// every other dialog returns to the main menu.
					if (dialogId == 32) {
						setScene2(EFFECT);
					} else if (dialogId == 33 || dialogId == 34 || dialogId == 35) {
						setScene2(SCENE_GAD_LEVEL);
					} else
						setScene2(SCENE_MENU_MAIN);
				}
			} else {
				if (!keySelect && !keyAction)
					return;
				clearKeys();
				if (dialogProgress[0] < dialogLines2[cursorPos].length()
						|| (dialogLines2.length > cursorPos + 1 && dialogProgress[1] < dialogLines2[cursorPos + 1].length())) {
					dialogProgress[0] = dialogLines2[cursorPos].length();
					if (dialogLines2.length > cursorPos + 1) {
						dialogProgress[1] = dialogLines2[cursorPos + 1].length();
					}
				} else {
					cursorPos += 2;
					dialogProgress[0] = 0;
					dialogProgress[1] = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载菜单资源
	private void loadMenuAssets() {
		menuScroll = 0;
		menuIndex = 0;
		release();
		// Each asset is loaded only while still null, so repeat calls reuse what is cached.
		if (titleImage == null) {
			titleImage = ImageLoader.loadImage("/ui/menutxt.png");
		}
		if (bgImage == null) {
			bgImage = ImageLoader.loadImage("/ui/menuback.png");
		}
		if (backgroundImages == null) {
			// Only slots 2 and 3 are loaded here; slots 0 and 1 stay null.
			backgroundImages = new Image[4];
			backgroundImages[2] = ImageLoader.loadImage("/ui/a0.png");
			backgroundImages[3] = ImageLoader.loadImage("/ui/a1.png");
		}
		if (menuIcons == null) {
			menuIcons = new Image[12];
			for (int i = 0; i < menuIcons.length; i++) {
				menuIcons[i] = ImageLoader.loadImage("/ui/k" + (i) + ".png");
			}
		}
		if (uiImage == null)
			uiImage = ImageLoader.loadImage("/u_0.png");
	}

	/**
	 * 切换场景并重置该场景用到的状态
	 */
	protected final void setScene(int setValue) {
		sceneId = setValue;
		// serviceRepaints blocks until the pending paint finishes, so the screen is drawn with the
		// new sceneId before this scene's state is reset.
		repaint();
		serviceRepaints();
		// These counters restart for every scene, whatever its id.
		cueTicks = 0;
		frame = 0;
		switch (setValue) {
		case SCENE_INTERFACE:
			hud = new Backdrop(this, SCENE_INTERFACE);
			break;
		case SCENE_TITLE:
			frame = 0;
			titleFrames = null;
			break;
		case SCENE_PLATFORM:
			hud = null;
			pendingAction = 0;
			currentScene = SCENE_TITLE_ANI2;
			dialogLines3 = null;
			choiceLines = null;
			repaint();
			serviceRepaints();
			camX = 0;
			camY = 0;
			frame = 0;
			activeActors = 0;
			resetCount = 0;
			resetState();
			player = null;
			releaseResources();
			clearImageCache();
			break;
		case SCENE_GAME__OP:
			cameraX = 0;
			frameCounter2 = 0;
			checkSave();
			currentScene = SCENE_TITLE_ANI2;
			break;
		case GAME_OVER:
			hintTexts = null;
			frame = 0;
			player = null;
			activeActors = 0;
			resetCount = 0;
			releaseResources();
			clearImageCache();
			repaint();
			serviceRepaints();
			break;
		case SCENE_OPOP:
			currentScene = 0;
			break;
		case SCENE_MPOP:
			currentScene = 0;
			backBuffer = null;
			portrait = null;
			dialogLines3 = null;
			choiceLines = null;
			hintTexts = null;
			frame = 0;
			player = null;
			activeActors = 0;
			resetCount = 0;
			resetState();
			releaseResources();
			clearImageCache();
			repaint();
			serviceRepaints();
			break;
		// Scene 8 and SHOPPING_GAD do nothing of their own and go straight to the main menu
		// through setScene2.
		case 8:
			setScene2(SCENE_MENU_MAIN);
			break;
		case SCENE_GETTING_ITEM:
			portrait = null;
			currentScene = 0;
			hintTexts = null;
			frame = 0;
			player = null;
			activeActors = 0;
			resetCount = 0;
			releaseResources();
			clearImageCache();
			repaint();
			serviceRepaints();
			break;
		case SCENE_TEXT_SHOW:
			pressRow = 0;
			currentScene = 0;
			break;
		case SCENE_PRELOAD_BATTLE_ASSETS:
			dialogLines3 = null;
			choiceLines = null;
			hintTexts = null;
			player = null;
			activeActors = 0;
			resetCount = 0;
			unloadMap();
			releaseResources();
			clearImageCache();
			// actors must already be allocated here; each slot is cleared and the active count is
			// set to zero.
			for (int i = 0; i < actors.length; i++)
				actors[i] = null;
			activeActors = 0;
			repaint();
			serviceRepaints();
			break;
		case SHOPPING_GAD:
			setScene2(SCENE_MENU_MAIN);
			break;
		default:
			break;
		}
	}

	// 初始化新游戏的数据
	private void initBoard() {
		idleTicks = 0;
		chapter2 = 1;
		listIndex = 0;
		// 41 rows of 14 flags, all false for a new game.
		sceneFlags = new boolean[41][14];
		for (int i = 0; i < sceneFlags.length; i++) {
			for (int j = 0; j < sceneFlags[i].length; j++) {
				sceneFlags[i][j] = false;
			}
		}
		alter();
		autoFace = false;
		coins = 0;
		HeroEquipment.defaultSlots[0] = 256;
		HeroEquipment.defaultSlots[1] = 224;
		lastDirection = Actor.defaultDirection;
		// Slot 2 holds the actor's default direction, also kept in lastDirection.
		HeroEquipment.defaultSlots[2] = lastDirection;
		loadCartoonData(chapter2);
		extraValues[0] = 14;
		actorList = null;
		extraRecords = null;
		// Six counter rows, each holding 0, a row value, and 0.
		actorCounters = new int[][] { new int[] { 0, 1, 0 }, new int[] { 0, 4, 0 }, new int[] { 0, 4, 0 },
				new int[] { 0, 11, 0 }, new int[] { 0, 13, 0 }, new int[] { 0, 15, 0 } };
		initDataStore();
		rebuildUnits();
	}

	// 把提示文字绘制到图片上
	private void buildTextImage() {
		repaintAndWait();
		// Row 0 initialises the data store before its text is built.
		if (hoverRow == 0)
			initDataStore();
		repaintAndWait();
		hintTexts = ImageLoader.splitLines(MenuData.texts[hoverRow], 208);
		repaintAndWait();
		// One 22-pixel row per wrapped line, so 3 lines give a 240x66 image. Text is centred on x
		// = 120.
		portrait = Image.createImage(240, hintTexts.length * 22);
		repaintAndWait();
		Graphics g = portrait.getGraphics();
		repaintAndWait();
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		for (int i = 0; i < hintTexts.length; i++) {
			g.drawString(hintTexts[i], 120, 0 + i * 22, Graphics.TOP | Graphics.HCENTER);
		}
		repaintAndWait();
		repaintAndWait();
		repaintAndWait();
		repaintAndWait();
		repaintAndWait();
		setScene(SCENE_TEXT_SHOW);
	}

	/**
	 * 绘制对话框面板和说话人名牌
	 */
	private void drawMenuPanel(Graphics g, int w, int h, int x, int y) {
		if (menuIcons != null) {
			ImageLoader.drawPanel(g, menuIcons, 16639936, w, h, 240, 65);
			// Dialog 127 gets the panel but no name plate.
			if (dialogId == 127)
				return;
			// Dialogs 1 and 4 put the 80x28 name plate at the right edge (x = 160). Others place
			// it at x = w.
			if (dialogId == 1 || dialogId == 4) {
				ImageLoader.resetGraphics(g);
				g.setColor(14453065);
				g.fillRoundRect(160, h - 30, 80, 28, 4, 4);
				g.setColor(10178304);
				g.drawRoundRect(160, h - 30, 80, 28, 6, 6);
				return;
			}

			ImageLoader.resetGraphics(g);
			g.setColor(14453065);
			g.fillRoundRect(w, h - 30, 80, 28, 4, 4);
			g.setColor(10178304);
			g.drawRoundRect(w, h - 30, 80, 28, 6, 6);
		}
	}

	/**
	 * 绘制边框，边框尺寸限制在屏幕范围内
	 */
	private static void drawFrame(Graphics g, int w, int h, int x, int y) {
		// Clamp the tiled border to between 32 and the 240x320 screen.
		int width = x;
		int height = y;
		if (x < 32)
			width = 32;
		else if (x > 240)
			width = 240;
		if (y <= 32)
			height = 32;
		else if (y > 320)
			height = 320;
		g.setColor(16098334);
		g.fillRect(w + 1, h + 0, x - 2, y - 0);
		// Tiling uses the clamped size in 16-pixel steps, so a width of 100 draws 6 tiles (96
		// pixels). The corners are drawn last so they cover the edge tile ends.
		for (int i = 0; i < width / 16; i++) {
			g.drawImage(borderImages[1], w + i * 16, h, 0);
			ImageLoader.drawTransformed(g, borderImages[1], (byte) 1, w + i * 16, h + height - 16);
		}
		for (int i = 0; i < height / 16; i++) {
			g.drawImage(borderImages[2], w, h + (i << 4), Graphics.TOP | Graphics.LEFT);
			ImageLoader.drawTransformed(g, borderImages[2], (byte) 2, w + width - 16, h + (i << 4));
		}
		g.drawImage(borderImages[0], w, h, 0);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 2, w + width - 16, h);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 1, w + 0, h + height - 16);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 3, w + width - 16, h + height - 16);
	}

	/**
	 * 绘制全屏背景和边框
	 */
	private static void drawBackground(Graphics g, int w, int h, int x, int y, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
		// 15 tiles of 16 pixels cover the 240-pixel width and 20 cover the 320-pixel height. The
		// far edges sit at 224 and 304, one tile in from the screen edge.
		for (int i = 0; i < 15; i++) {
			g.drawImage(borderImages[1], 0 + i * 16, 0, 0);
			ImageLoader.drawTransformed(g, borderImages[1], (byte) 1, 0 + i * 16, 304);
		}
		for (int i = 0; i < 20; i++) {
			g.drawImage(borderImages[2], 0, 0 + (i << 4), Graphics.TOP | Graphics.LEFT);
			ImageLoader.drawTransformed(g, borderImages[2], (byte) 2, 224, 0 + (i << 4));
		}
		g.drawImage(borderImages[0], 0, 0, 0);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 2, 224, 0);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 1, 0, 304);
		ImageLoader.drawTransformed(g, borderImages[0], (byte) 3, 224, 304);
	}

	private void updateScript() {
		if (waitForKey) {
			if (keySelect || keyAction) {
				clearKeys();
			} else
				return;
			if (countingSteps) {
				// Each chapter applies its item changes once, before the step counter moves on.
				if (chapter2 == 24)
					gameData.unequip(3);
				if (chapter2 == 30) {
					gameData.unequip(2);
				}
				if (chapter2 == 31) {
					gameData.addItem(2);
					gameData.addItem(3);
				}
				if (chapter2 == 35) {
					gameData.unequip(1);
					gameData.unequip(3);
				}
				if (chapter2 == 41)
					gameData.addItem(1);
				if (chapter2 == 44)
					gameData.addItem(3);
				if (chapter2 == 47) {
					gameData.addItem(3);
					gameData.upgrade(3, gameData.getLevel(0));
				}
				stepCount++;
			}
			setScene2(SCENE_MENU_MAIN);
			return;
		} else {
			// The cue lasts just over 30 ticks before the script moves on.
			if (cueTicks > 30) {
				if (!entryBlocked) {
					if (countingSteps) {
						if (cueTable[stepCount][1] == 211) {
							gameData.unequip(2);
							gameData.unequip(3);
						}
						stepCount++;
					}
					if (chapter2 == 29 && !countingSteps) {
						boolean isTrue = true;
						// With an empty bonusFlags array, isTrue stays true and the chapter 29
						// scene is entered.
						for (int i = 0; i < bonusFlags.length; i++)
							if (!bonusFlags[i])
								isTrue = false;
						if (isTrue) {
							loadCartoonData(chapter2);
							enterScene(26, 10, 11);
						}
					}
					setScene2(SCENE_MENU_MAIN);
				} else {
					entryBlocked = false;
					// The player steps back against their facing, swapping directions 2 and 3, and
					// 0 and 1.
					setScene2(SCENE_MENU_MAIN);
					// 按玩家朝向的反方向退一步
					if (player.direction == 2)
						flagPlayerMove(3, 1);
					else if (player.direction == 3)
						flagPlayerMove(2, 1);
					else if (player.direction == 0)
						flagPlayerMove(1, 1);
					else if (player.direction == 1)
						flagPlayerMove(0, 1);
				}
			}
		}
	}

	protected final void hideNotify() {
		dialogOpen = true;
		// Records that music was on when the canvas was hidden, before musicOn is cleared.
		if (musicOn) {
			dialogExitPending = true;
		}
		musicOn = false;
	}
}
