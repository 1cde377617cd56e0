/*
 * Runs one turn-based battle between up to three heroes and up to five enemies, advancing it in
 * update and drawing it in paint. The constructor stores the party and enemy setup; setup sizes
 * the arrays and places everyone; loadSprites builds the actors from those positions; loadImages
 * loads the UI images paint needs. update first refreshes every actor and effect, then dispatches
 * on state through hero selection, the command ring, attacks, skills, shop, items, the enemy
 * phase, and victory or defeat, moving a step per call. Hero stats live in player and are reached
 * through heroIds, enemy stats in enemies, and positions, poses and status counters in the Actor
 * objects. Turn order rests on heroHasTurn and enemyHasTurn, which endTurn, updateEnemyTurn and
 * the refresh methods clear and rebuild, and effects share one array of 100 slots that spawnEffect
 * reuses once they turn invisible.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen2 {
   /**
    * Selects what update and paint do: -1 walk-in, 0 choose a hero, 1 command ring, 2 plain
    * attack, 3 skills, 4 shop, 5 items, 6 defend, 7 the attack that fells every enemy, 8 enemy
    * phase, 9 result panels, 10 defeat, 11 victory panel and rewards, 12 confused heroes act on
    * their own. It starts at -1, so the first updates run the walk-in before anyone can be chosen.
    */
   private int state = -1;
   /**
    * Number of heroes in this battle. It sizes heroActors, heroPositions and the turn arrays, and
    * in paint's combined actor list it is the offset at which enemies begin.
    */
   private int heroCount = 0;
   private int enemyCount = 0;
   /**
    * Slot of the hero whose command is being chosen or carried out, used to index heroActors and
    * heroIds. The hero-selection keys and endTurn keep it on a hero whose heroHasTurn flag is set.
    */
   private int selectedHero = 0;
   /**
    * Slot of the enemy under the pointer in state 2. The item menu reuses it as a hero slot for
    * the item's target, and updateItemMenu wraps it within 0..heroCount-1 there.
    */
   private int selectedEnemy = 0;
   /**
    * Shared cursor whose meaning depends on state: ring position -4..4 in state 1, 0 (choosing) or
    * 1 (attacking) in state 2, visible row 0..2 in the skill, shop and item lists, the step
    * counter of updateSpecialAttack, and in state 9 the result panel shown (0 drops, 1 level-ups).
    */
   private int menuCursor = 0;
   /**
    * Step of the enemy phase: 0 picks the next enemy with a turn, 1 chooses its action, 2 strikes
    * a hero, 3 strikes another enemy, and 4 or 5 run skill slot 0 or 1 through enemySkillAttack.
    */
   private int enemyStep = 0;
   /**
    * Slot of the enemy taking its turn; enemyStep 0 sets it to the lowest index whose enemyHasTurn
    * flag is still set.
    */
   private int actingEnemy = 0;
   /**
    * In enemyStep 2 this is a hero index. In enemyStep 3, where a confused enemy turns on its own
    * side, it holds an enemy index into enemies, enemyActors and enemyPositions.
    */
   private int enemyTarget = 0;
   /**
    * Step of a plain enemy strike in enemyStep 2 or 3: 0 walks up to the target, 1 waits for the
    * swing, 2 applies damage, 3 waits for the target to recover and sends the attacker home.
    */
   private int enemyAttackStep = 0;
   /**
    * Outcome of the latest roll, read by paint for every damage popup: 0 a normal hit shown as -N,
    * 1 a miss shown as an image, 2 a critical shown as -N in other digits, 3 healing shown as +N.
    * There is one value for all actors, so a popup still rising when a new roll happens is drawn
    * in the new style.
    */
   private int critLevel = 0;
   /**
    * Index of the first visible row in the skill, shop and item lists. The entry acted on is
    * always menuCursor + scrollOffset.
    */
   private int scrollOffset = 0;
   /**
    * Sub-screen inside the current state. Skills use 0 list, 1 enemy targets, 2 hero targets, 3
    * and 4 cost notices; the shop uses 0 list, 1 quantity, 2 result; items use 0 list, 1 target, 2
    * effect wait, 3 finish, 4 escape notice, 5 cannot-use notice.
    */
   private int subMode = 0;
   /**
    * Step counter of a skill in progress, used both by hero skills in state 3 and by
    * enemySkillAttack; each path resets it to 0 when it ends.
    */
   private int phaseStep = 0;
   /**
    * Inner step of hero skills aimed at enemies while phaseStep is 1: 0 waits for the banner, 1
    * waits for the cast pose, 2 spreads the effects of a skill with targetCount 5.
    */
   private int subPhase = 0;
   /**
    * Step of updateConfusedHeroes: 0 looks for a confused hero with a turn, 1 picks its target, 2
    * strikes an enemy through heroAttack, 3 strikes an ally.
    */
   private int confusedStep = 0;
   /**
    * Step of heroAttack (0 approach, 2 swing and hit, 3 wait for the enemy, 4 end the turn) and of
    * the confused ally strike (0 to 3 with its own meanings).
    */
   private int animStep = 0;
   /**
    * Confused hero acting in state 12. confusedTarget below is an enemy slot when confusedStep is
    * 2 and a hero slot when it is 3.
    */
   private int confusedHero = 0;
   private int confusedTarget = 0;
   /**
    * Number of units to buy in the shop, kept between 1 and 99 minus the units already carried.
    */
   private int itemQuantity = 0;
   /**
    * Outcome shown by the shop's subMode 2: 0 bought, 1 not enough money, 2 the stack would pass
    * 99 units.
    */
   private byte purchaseResult = 0;
   /**
    * Drops won in this battle, ten rows of {item id, count} with -1 in unused rows. updateVictory
    * fills it once and drawResults lists it.
    */
   private int[][] dropList = null;
   /**
    * Number of filled rows at the start of dropList; it also sets the drop panel's height.
    */
   private int dropCount = 0;
   /**
    * Sum of the enemies' gold fields after a win. It is added to player.money and shown on
    * the victory panel's money line.
    */
   private int goldGained = 0;
   /**
    * Row of upgradeList whose level-up panel is showing; updateResultPanels steps it after each
    * panel.
    */
   private int upgradeIndex = 0;
   /**
    * Number of heroes whose level changed in this battle, and so the number of filled rows in
    * upgradeList.
    */
   private int rewardCount = 0;
   /**
    * One row per levelled hero: {hero slot, first value from checkUnlock, second value from
    * checkUnlock}. drawResults treats column 1 as 0 for a newly learned skill and 1 for a raised
    * one, and column 2 as the skill's column in skillIds.
    */
   private int[][] upgradeList = null;
   /**
    * Number of skills of the selected hero. drawSkillMenu writes it during paint and update's down
    * key reads it, so it is current only after the skill list has been painted.
    */
   private int skillCount = 0;
   /**
    * Number of targets of the skill in use. Hero skills on heroes and all enemy skills cap it at
    * heroCount.
    */
   private int targetCount;
   /**
    * Target slots of the skill in use: enemy slots for hero skills on enemies, hero slots for hero
    * skills on heroes and for enemy skills.
    */
   private int[] targetList = null;
   /**
    * True while the skill-name banner plays. update returns early while it is set, so actors,
    * effects and menus pause until paint clears it after 21 paints.
    */
   private boolean animating = false;
   private int animTimer = 0;
   /**
    * Hero slot whose head text the banner shows; heroIds turns it into the headTextIcons index.
    */
   private int bannerHero = 0;
   /**
    * Skill name the banner reveals one character per paint.
    */
   private String skillName = "";
   /**
    * When set, paint draws flashImage in the four corners for six paints and then clears it;
    * callers set flashTimer to 0 with it.
    */
   private boolean flashing = false;
   private int flashTimer = 0;
   private Image flashImage = null;
   /**
    * Animated layer drawn over the background for backgrounds 1 and 2; while null nothing is drawn
    * over it.
    */
   private Actor overlayActor = null;
   /**
    * Full-screen black fill requested by multi-target skills. paint clears it only when a blink
    * ends, so it darkens the field until then.
    */
   private boolean blackFill = false;
   /**
    * Full-screen red fill set by updateSpecialAttack. Like blackFill it stays on until a blink
    * ends, and updateSpecialAttack waits for that.
    */
   private boolean redFill = false;
   /**
    * Background shake; paint runs it for 11 paints and then clears it.
    */
   private boolean shaking = false;
   private int shakeTimer = 0;
   /**
    * Screen blink; paint runs it for 11 paints and then clears it along with both fills.
    */
   private boolean blinking = false;
   private int blinkTimer = 0;
   /**
    * True while the command ring's opening plays. enterX and enterY are the opening's two sizes;
    * once it ends paint reuses the same fields to bob the selected icon.
    */
   private boolean enterAnim = false;
   private int enterX = 0;
   private int enterY = 0;
   /**
    * Paints since the ring cursor last moved; the moving label is drawn while it is below 2.
    */
   private int frameCount = 0;
   /**
    * For each ring position, the index of the icon centred at x 115, which is also the index into
    * the label and selected-icon arrays.
    */
   private int[] frameOrder;
   /**
    * For each ring position, the state entered on select: 2 attack, 3 skills, 6 defend, 4 shop, 5
    * items. Position i here belongs to the same entry as position i in frameOrder.
    */
   private int[] commandMap;
   /**
    * Whether hero 0's second strike in heroAttack may land; false only when the first roll was a
    * miss.
    */
   private boolean secondStrikeAllowed;
   /**
    * Horizontal offset of the scrolling description line. Cursor moves set it to -120, and after
    * the text has passed it wraps to -210.
    */
   private int scrollX;
   /**
    * Party data: hp, mana, rage, levels, experience, money, items and skills, all indexed by hero
    * id through heroIds.
    */
   private HeroEquipment player;
   private GameCanvas game;
   /**
    * Per-enemy stats. Their hp values decide who has fallen, while the actors decide who is
    * visible and takes turns.
    */
   private Enemy[] enemies;
   private Actor[] heroActors;
   private Sprite[] heroSprites;
   private Actor[] enemyActors;
   private Sprite[] enemySprites;
   /**
    * Effect actors. Only the first effectCount entries are in use, and spawnEffect reuses any of
    * those that is no longer visible.
    */
   private Actor[] effects;
   private int effectCount;
   private Sprite effectSprite;
   private Sprite burstSprite;
   private Sprite statusSprite;
   private Actor cursorActor;
   private Sprite cursorSprite;
   private Shop shop;
   /**
    * Screen positions for heroes. One hero stands in the middle slot, two use the outer slots 0
    * and 2, and three use all three.
    */
   private static final int[][] heroSlots = {{180, 160}, {170, 200}, {180, 240}};
   /**
    * Positions for up to five enemies, handed out like heroSlots: the middle slot for one, slots 0
    * and 2 for two, in order for three or more.
    */
   private static final int[][] enemySlots = {{60, 159}, {50, 189}, {40, 229}, {80, 174}, {60, 214}};
   /**
    * Item ids that can drop, one row per tier. updateVictory picks the row from the enemy's level
    * / 30: levels 0-29 use row 0, 30-59 row 1, 60 or more row 2.
    */
   private static final int[][] dropTable = {{0, 1, 3, 4, 5}, {6, 7, 8, 9, 10}, {11, 12, 13}};
   /**
    * Six fixed points for skills whose targetCount is 5; the first effect goes to point 0 and the
    * other five follow on every second update.
    */
   private static final int[][] effectSlots = {{29, 160}, {29, 206}, {76, 122}, {76, 235}, {125, 160}, {125, 209}};
   /**
    * Resting position of each hero, copied from heroSlots by setup. Attacks move the actors away,
    * and the code puts them back at these coordinates afterwards.
    */
   private int[][] heroPositions;
   private int[][] enemyPositions;
   private int[][] enemySetup;
   /**
    * Hero id of each slot, used to index player data, sprites, name rows, head icons and head
    * text.
    */
   private int[] heroIds;
   /**
    * True while a hero still has a turn this round, not merely while it is standing. It is cleared
    * as soon as the hero acts and rebuilt by refreshHeroTurns, which leaves it false for any hero
    * whose getHp value is 0 or less or whose stunTurns is positive. nextWithTurn and
    * previousWithTurn read it to decide which heroes can be selected, and enemy skills read it to
    * pick targets.
    */
   private boolean[] heroHasTurn;
   /**
    * True while an enemy still has a turn this round. Hero targeting reads it too, so an enemy
    * without it cannot be picked. refreshEnemyTurns rebuilds it from visibility and stunTurns.
    */
   private boolean[] enemyHasTurn;
   /**
    * endTurn's "some hero can still act" flag: it clears the flag on entry and sets it again when
    * it finds the next hero with a turn. setup and the end of the enemy phase also set it.
    */
   private boolean heroTurnFound;
   /**
    * Per-hero counter set to 0 by setup; applyItem's category 2 branch compares it with
    * primaryValue + 1 and resets it.
    */
   private int[] heroCooldown;
   private int[] enemyCooldown;
   /**
    * Command label images shown once the cursor rests, in the same index order as the icon arrays.
    */
   private Image[] commandLabels;
   /**
    * Command label images drawn for the first two paints after the cursor moves.
    */
   private Image[] commandLabelsMoving;
   private Image[] selectedCommandIcons;
   private Image[] commandIcons;
   /**
    * Battle UI images by index: 0 background, 1 and 6 digit strips, 2 bottom panel, 7 level label,
    * 11 bar strip of four rows, 15 and 17 damage digits, 16 miss image, 18 hero name strip of four
    * rows. loadImages leaves indices 3, 4, 5, 10, 12, 13 and 14 null.
    */
   private Image[] uiImages;
   /**
    * Twelve frame tiles for the bordered panels drawn by paint and by ImageLoader's panel helpers.
    */
   private Image[] panelImages;
   private Image[] headIcons;
   private Image[] bannerImages;
   private Image[] headTextIcons;
   /**
    * Counter reused by many waits: the walk-in, the pause before each enemy acts, and the delays
    * inside skills and attacks. Each user resets it to 0 when its wait ends.
    */
   private int frameTimer;
   /**
    * Allows the category 3 item that ends the battle; when false, updateItemMenu shows the
    * cannot-use notice instead.
    */
   private boolean randomBattle;
   private int idleTimer;
   /**
    * Set once the defeat panel has waited 31 updates; visible to other classes in the package.
    */
   boolean gameOver;
   /**
    * Slide of the result and victory panels: they are drawn at x -200 + slideX, move 60 per
    * update, rest at 240 (x 40) and leave the screen at 480.
    */
   private int slideX;
   /**
    * True once a panel has finished sliding in; only then is its text drawn and confirm accepted.
    */
   private boolean victoryReady;
   /**
    * True once the victory panel may be drawn, which updateVictory allows only after the other
    * effects are gone.
    */
   private boolean resultShown;
   /**
    * Set by endTurn on victory so updateVictory hands out the rewards once, on its first update.
    */
   private boolean needsReset;
   /**
    * True while a confirmed panel slides off to the right.
    */
   private boolean slidingOut;
   /**
    * Experience shown on the victory panel. updateVictory recomputes it for each standing hero, so
    * it ends as the value of the last standing hero in slot order.
    */
   private int expPerUnit;

   /**
    * Stores the arguments and resets every field. setup, loadSprites and loadImages must follow
    * before update or paint, and setup must come before loadSprites because loadSprites reads the
    * positions and turn arrays that setup creates.
    */
   BattleScreen2(GameCanvas game, int[] battleHeroIds, int[][] enemySetup, boolean randomBattle, boolean unusedFlag) {
      // Ring position 0 shows icon 2 and enters state 2, position 1 icon 1 and state 3, and so on;
      // the two arrays must stay in step.
      this.frameOrder = new int[]{2, 1, 0, 4, 3};
      this.commandMap = new int[]{2, 3, 6, 4, 5};
      this.secondStrikeAllowed = false;
      this.scrollX = 0;
      this.player = null;
      this.game = null;
      this.enemies = null;
      this.heroActors = null;
      this.heroSprites = null;
      this.enemyActors = null;
      this.enemySprites = null;
      // Room for 100 effect actors. spawnEffect appends only when no existing slot is invisible,
      // so at most 100 effects can be visible at the same time.
      this.effects = new Actor[100];
      this.effectCount = 0;
      this.effectSprite = null;
      this.burstSprite = null;
      this.statusSprite = null;
      this.cursorActor = null;
      this.cursorSprite = null;
      this.shop = null;
      this.heroPositions = null;
      this.enemyPositions = null;
      this.enemySetup = null;
      this.heroIds = null;
      this.heroHasTurn = null;
      this.enemyHasTurn = null;
      this.heroTurnFound = false;
      this.heroCooldown = null;
      this.enemyCooldown = null;
      this.commandLabels = null;
      this.commandLabelsMoving = null;
      this.selectedCommandIcons = null;
      this.commandIcons = null;
      this.randomBattle = false;
      this.idleTimer = 0;
      this.gameOver = false;
      this.slideX = 0;
      this.victoryReady = false;
      this.resultShown = false;
      this.needsReset = false;
      this.slidingOut = false;
      this.expPerUnit = 0;
      // game gives the reward code access to quests, the chapter and map numbers and shared game
      // data.
      this.game = game;
      this.enemySetup = enemySetup;
      this.heroIds = battleHeroIds;
      this.randomBattle = randomBattle;
      this.idleTimer = 0;
      this.gameOver = false;
   }

   /**
    * Sizes the per-battle arrays and lays out the slots. heroCount must be 1..3 and enemyCount
    * 1..5 to fit heroSlots and enemySlots. enemySetup needs at least enemyCount rows, and
    * heroIds at least heroCount entries, each 0..3, to match the four head icons.
    */
   public final void setup(HeroEquipment heroEquipment, int heroCount, int enemyCount) {
      this.heroCount = heroCount;
      this.enemyCount = enemyCount;
      this.player = heroEquipment;
      this.enemies = new Enemy[enemyCount];
      this.heroPositions = new int[heroCount][2];
      this.enemyPositions = new int[enemyCount][2];
      this.heroHasTurn = new boolean[heroCount];
      this.enemyHasTurn = new boolean[enemyCount];
      this.heroCooldown = new int[heroCount];
      this.enemyCooldown = new int[enemyCount];
      this.heroTurnFound = true;
      this.frameTimer = 0;

      int index;
      for(index = 0; index < this.heroCooldown.length; ++index) {
         this.heroCooldown[index] = 0;
      }

      for(index = 0; index < this.enemyCooldown.length; ++index) {
         this.enemyCooldown[index] = 0;
      }

      // Column 0 of each enemySetup row is the enemy id, which also selects its sprite in
      // enemySpritePaths; column 1 is passed to Enemy as given.
      for(index = 0; index < this.enemies.length; ++index) {
         this.enemies[index] = new Enemy(this.enemySetup[index][0], this.enemySetup[index][1]);
      }

      int slot;
      // For two heroes, index << 1 maps slots 0 and 1 to heroSlots 0 and 2, leaving the middle
      // empty: the second hero stands at (180, 240).
      switch(heroCount) {
      case 1:
         this.heroPositions[0][0] = heroSlots[1][0];
         this.heroPositions[0][1] = heroSlots[1][1];
         break;
      case 2:
         for(index = 0; index < this.heroPositions.length; ++index) {
            slot = index << 1;
            this.heroPositions[index][0] = heroSlots[slot][0];
            this.heroPositions[index][1] = heroSlots[slot][1];
         }
         break;
      case 3:
         for(index = 0; index < this.heroPositions.length; ++index) {
            this.heroPositions[index][0] = heroSlots[index][0];
            this.heroPositions[index][1] = heroSlots[index][1];
         }
      }

      // Enemies use the same scheme. With four or five, slots 3 and 4 fall between the first
      // three.
      if(enemyCount == 1) {
         this.enemyPositions[0][0] = enemySlots[1][0];
         this.enemyPositions[0][1] = enemySlots[1][1];
      } else if(enemyCount == 2) {
         for(index = 0; index < this.enemyPositions.length; ++index) {
            slot = index << 1;
            this.enemyPositions[index][0] = enemySlots[slot][0];
            this.enemyPositions[index][1] = enemySlots[slot][1];
         }
      } else if(enemyCount >= 3) {
         for(index = 0; index < this.enemyPositions.length; ++index) {
            this.enemyPositions[index][0] = enemySlots[index][0];
            this.enemyPositions[index][1] = enemySlots[index][1];
         }
      }

      // Head icons and head text images are looked up by hero id, not by slot; the banner images
      // are the tiles of the skill-name banner.
      this.headIcons = new Image[4];

      for(index = 0; index < this.headIcons.length; ++index) {
         this.headIcons[index] = ImageLoader.loadImage("/head/" + index + ".png");
      }

      this.bannerImages = new Image[3];

      for(index = 0; index < this.bannerImages.length; ++index) {
         this.bannerImages[index] = ImageLoader.loadImage("/battle/hh" + index + ".png");
      }

      this.headTextIcons = new Image[4];

      for(index = 0; index < this.headTextIcons.length; ++index) {
         this.headTextIcons[index] = ImageLoader.loadImage("/battle/head/tx" + index + ".png");
      }

      // Corner image drawn four times while flashing is set.
      this.flashImage = ImageLoader.loadImage("/battle/s_eff/22.png");
   }

   /**
    * Creates an actor for each hero and enemy plus the shared effect and pointer sprites, and
    * empties the effect list. It reads heroPositions, enemyPositions and heroHasTurn, so setup
    * must have run.
    */
   public final void loadSprites() {
      int index;
      this.heroSprites = new Sprite[this.heroCount];
      this.enemySprites = new Sprite[this.enemyCount];
      this.heroActors = new Actor[this.heroCount];

      for(index = 0; index < this.heroCount; ++index) {
         // heroSpritePaths builds a fresh pair on each call; it is called once for the .sprite
         // path and once for the .png path.
         this.heroSprites[index] = new Sprite(heroSpritePaths(this.heroIds[index])[0], heroSpritePaths(this.heroIds[index])[1]);
         // Fallen heroes start on their slot. Standing heroes start 80 px to the right; the
         // walk-in moves them 8 px left on each of 11 updates, 88 px in all, so they rest 8 px
         // left of the slot until an attack or a popup sets x again.
         if(this.player.getHp(this.heroIds[index]) <= 0) {
            this.heroActors[index] = new Actor(this.heroSprites[index], 0, this.heroPositions[index][0], this.heroPositions[index][1]);
         } else {
            this.heroActors[index] = new Actor(this.heroSprites[index], 0, this.heroPositions[index][0] + 80, this.heroPositions[index][1]);
         }

         if(this.player.getHp(this.heroIds[index]) <= 0) {
            System.out.println("$$$$$$$$$$$");
            this.heroActors[index].setAction(5);
            this.heroHasTurn[index] = false;
         } else if(this.player.getHp(this.heroIds[index]) <= this.player.calcMaxHp(this.heroIds[index]) * 3 / 10) {
            this.heroActors[index].setAction(4);
         }
      }

      // Enemies have no walk-in and start on their slots.
      this.enemyActors = new Actor[this.enemyCount];

      for(index = 0; index < this.enemyCount; ++index) {
         this.enemySprites[index] = new Sprite(enemySpritePaths(this.enemySetup[index][0])[0], enemySpritePaths(this.enemySetup[index][0])[1]);
         this.enemyActors[index] = new Actor(this.enemySprites[index], 1, this.enemyPositions[index][0], this.enemyPositions[index][1]);
      }

      // burstSprite serves kind 2 effects and statusSprite kind 4 status icons; spawnEffect
      // replaces effectSprite for every other kind.
      this.burstSprite = new Sprite("/battle/effect/7.sprite", "/battle/effect/7.png");
      this.statusSprite = new Sprite("/battle/effect/12.sprite", "/battle/effect/12.png");
      this.effectSprite = new Sprite("/battle/effect/1.sprite", "/battle/effect/1.png");
      this.cursorSprite = new Sprite("/battle/shouzhi.sprite", "/battle/shouzhi.png");
      // The pointer actor is created at 0,0 and is placed only through the coordinates passed to
      // draw.
      this.cursorActor = new Actor(this.cursorSprite, -1, 0, 0);

      // Clearing the list keeps effects of an earlier battle from being updated or drawn;
      // effectCount 0 makes spawnEffect start filling from slot 0.
      for(index = 0; index < this.effects.length; ++index) {
         this.effects[index] = null;
      }

      this.effectCount = 0;
   }

   /**
    * Drops the actor and sprite references. update and paint dereference heroActors, so
    * loadSprites must run again before either; their catch blocks would absorb the
    * NullPointerException.
    */
   public final void releaseSprites() {
      this.heroActors = null;
      this.heroSprites = null;
      this.enemyActors = null;
      this.enemySprites = null;
      this.cursorSprite = null;
      this.cursorActor = null;
   }

   /**
    * Maps hero ids 0..3 to their .sprite and .png paths; any other id leaves both strings empty.
    */
   private static String[] heroSpritePaths(int heroId) {
      String[] paths = new String[]{"", ""};
      switch(heroId) {
      case 0:
         paths[0] = "/battle/act/nan1.sprite";
         paths[1] = "/battle/act/nan1.png";
         break;
      case 1:
         paths[0] = "/battle/act/nv1.sprite";
         paths[1] = "/battle/act/nv1.png";
         break;
      case 2:
         paths[0] = "/battle/act/nv2.sprite";
         paths[1] = "/battle/act/nv2.png";
         break;
      case 3:
         paths[0] = "/battle/act/nan2.sprite";
         paths[1] = "/battle/act/nan2.png";
      }

      return paths;
   }

   /**
    * Maps enemy ids 0..39 to their sprite pair. Several ids share files: 14 and 18, 16 and 19, 17
    * and 20, 33 and 34, 4 and 26, and 35 to 39 with 3. Any other id gives empty strings.
    */
   private static String[] enemySpritePaths(int enemyId) {
      String[] paths = new String[]{"", ""};
      switch(enemyId) {
      case 0:
         paths[0] = "/battle/act/jiangshi.sprite";
         paths[1] = "/battle/act/jiangshi.png";
         break;
      case 1:
         paths[0] = "/battle/act/mp.sprite";
         paths[1] = "/battle/act/mp.png";
         break;
      case 2:
         paths[0] = "/battle/act/lizhuaguihun.sprite";
         paths[1] = "/battle/act/lizhuaguihun.png";
         break;
      case 3:
         paths[0] = "/battle/act/xiaohunhun2.sprite";
         paths[1] = "/battle/act/xiaohunhun2.png";
         break;
      case 4:
         paths[0] = "/battle/act/xiaohunhun1.sprite";
         paths[1] = "/battle/act/xiaohunhun1.png";
         break;
      case 5:
         paths[0] = "/battle/act/qingshe.sprite";
         paths[1] = "/battle/act/qingshe.png";
         break;
      case 6:
         paths[0] = "/battle/act/chishe.sprite";
         paths[1] = "/battle/act/chishe.png";
         break;
      case 7:
         paths[0] = "/battle/act/qinbin.sprite";
         paths[1] = "/battle/act/qinbin.png";
         break;
      case 8:
         paths[0] = "/battle/act/qinbing2.sprite";
         paths[1] = "/battle/act/qinbing2.png";
         break;
      case 9:
         paths[0] = "/battle/act/qinbing3.sprite";
         paths[1] = "/battle/act/qinbing3.png";
         break;
      case 10:
         paths[0] = "/battle/act/sy.sprite";
         paths[1] = "/battle/act/sy.png";
         break;
      case 11:
         paths[0] = "/battle/act/jwjcwq.sprite";
         paths[1] = "/battle/act/jwjcwq.png";
         break;
      case 12:
         paths[0] = "/battle/act/jwjcj.sprite";
         paths[1] = "/battle/act/jwjcj.png";
         break;
      case 13:
         paths[0] = "/battle/act/jwjdd.sprite";
         paths[1] = "/battle/act/jwjdd.png";
         break;
      case 14:
         paths[0] = "/battle/act/chuguojiangshi.sprite";
         paths[1] = "/battle/act/chuguojiangshi.png";
         break;
      case 15:
         paths[0] = "/battle/act/ydr.sprite";
         paths[1] = "/battle/act/ydr.png";
         break;
      case 16:
         paths[0] = "/battle/act/zhaohuanshi.sprite";
         paths[1] = "/battle/act/zhaohuanshi.png";
         break;
      case 17:
         paths[0] = "/battle/act/qlz.sprite";
         paths[1] = "/battle/act/qlz.png";
         break;
      case 18:
         paths[0] = "/battle/act/chuguojiangshi.sprite";
         paths[1] = "/battle/act/chuguojiangshi.png";
         break;
      case 19:
         paths[0] = "/battle/act/zhaohuanshi.sprite";
         paths[1] = "/battle/act/zhaohuanshi.png";
         break;
      case 20:
         paths[0] = "/battle/act/qlz.sprite";
         paths[1] = "/battle/act/qlz.png";
         break;
      case 21:
         paths[0] = "/battle/act/chiyouzhanjiang.sprite";
         paths[1] = "/battle/act/chiyouzhanjiang.png";
         break;
      case 22:
         paths[0] = "/battle/act/chiyouzhanhun.sprite";
         paths[1] = "/battle/act/chiyouzhanhun.png";
         break;
      case 23:
         paths[0] = "/battle/act/niutou.sprite";
         paths[1] = "/battle/act/niutou.png";
         break;
      case 24:
         paths[0] = "/battle/act/mamian.sprite";
         paths[1] = "/battle/act/mamian.png";
         break;
      case 25:
         paths[0] = "/battle/act/yanwa.sprite";
         paths[1] = "/battle/act/yanwa.png";
         break;
      case 26:
         paths[0] = "/battle/act/xiaohunhun1.sprite";
         paths[1] = "/battle/act/xiaohunhun1.png";
         break;
      case 27:
         paths[0] = "/battle/act/baishe.sprite";
         paths[1] = "/battle/act/baishe.png";
         break;
      case 28:
         paths[0] = "/battle/act/xuanshe.sprite";
         paths[1] = "/battle/act/xuanshe.png";
         break;
      case 29:
         paths[0] = "/npc/qnsyy.sprite";
         paths[1] = "/npc/qnsyy.png";
         break;
      case 30:
         paths[0] = "/npc/daxiy.sprite";
         paths[1] = "/npc/daxiy.png";
         break;
      case 31:
         paths[0] = "/npc/fanze.sprite";
         paths[1] = "/npc/fanze.png";
         break;
      case 32:
         paths[0] = "/npc/linzs.sprite";
         paths[1] = "/npc/linzs.png";
         break;
      case 33:
         paths[0] = "/npc/cyzih.sprite";
         paths[1] = "/npc/cyzih.png";
         break;
      case 34:
         paths[0] = "/npc/cyzih.sprite";
         paths[1] = "/npc/cyzih.png";
         break;
      case 35:
         paths[0] = "/battle/act/xiaohunhun2.sprite";
         paths[1] = "/battle/act/xiaohunhun2.png";
         break;
      case 36:
         paths[0] = "/battle/act/xiaohunhun2.sprite";
         paths[1] = "/battle/act/xiaohunhun2.png";
         break;
      case 37:
         paths[0] = "/battle/act/xiaohunhun2.sprite";
         paths[1] = "/battle/act/xiaohunhun2.png";
         break;
      case 38:
         paths[0] = "/battle/act/xiaohunhun2.sprite";
         paths[1] = "/battle/act/xiaohunhun2.png";
         break;
      case 39:
         paths[0] = "/battle/act/xiaohunhun2.sprite";
         paths[1] = "/battle/act/xiaohunhun2.png";
      }

      return paths;
   }

   /**
    * Loads the panel tiles, the battle UI images with the background numbered by background, and
    * the four command image arrays. paint reads all of these, so this must run before the first
    * paint.
    */
   public final void loadImages(int background) {
      this.panelImages = null;
      this.panelImages = new Image[12];

      for(int index = 0; index < this.panelImages.length; ++index) {
         this.panelImages[index] = ImageLoader.loadImage("/ui/k" + index + ".png");
      }

      // Only backgrounds 1 and 2 get an animated overlay. For any other value, overlayActor keeps
      // its previous value.
      if(background == 1) {
         this.overlayActor = new Actor(new Sprite("/battle/b_bat/huoguang.sprite", "/battle/b_bat/huoguang.png"), -1, 0, 0);
      } else if(background == 2) {
         this.overlayActor = new Actor(new Sprite("/battle/b_bat/luoye.sprite", "/battle/b_bat/luoye.png"), -1, 0, 0);
      }

      this.uiImages = null;
      this.uiImages = new Image[19];
      // The background file is chosen by the same number that selects the overlay above.
      this.uiImages[0] = ImageLoader.loadImage("/battle/b_bat/" + background + ".png");
      this.uiImages[1] = ImageLoader.loadImage("/ui/b_num.png");
      this.uiImages[2] = ImageLoader.loadImage("/battle/bottom_back.png");
      // The digit strips at 1 and 6 feed ImageLoader.drawNumber: 1 for levels, 6 for hp and mana
      // figures.
      this.uiImages[6] = ImageLoader.loadImage("/battle/b_num.png");
      this.uiImages[7] = ImageLoader.loadImage("/ui/ui_lv.png");
      this.uiImages[8] = ImageLoader.loadImage("/battle/zi_mie.png");
      this.uiImages[9] = ImageLoader.loadImage("/battle/mie_back.png");
      this.uiImages[11] = ImageLoader.loadImage("/battle/hm_cao.png");
      this.uiImages[15] = ImageLoader.loadImage("/battle/h_num.png");
      this.uiImages[16] = ImageLoader.loadImage("/battle/sanb.png");
      this.uiImages[17] = ImageLoader.loadImage("/battle/bo_num.png");
      this.uiImages[18] = ImageLoader.loadImage("/battle/r_name.png");
      // All four command arrays share one index order; frameOrder maps the ring position to that
      // index.
      this.commandLabels = null;
      this.commandLabels = new Image[5];
      this.commandLabels[0] = ImageLoader.loadImage("/battle/zi/fy2.png");
      this.commandLabels[1] = ImageLoader.loadImage("/battle/zi/jn2.png");
      this.commandLabels[2] = ImageLoader.loadImage("/battle/zi/gj2.png");
      this.commandLabels[3] = ImageLoader.loadImage("/battle/zi/wp2.png");
      this.commandLabels[4] = ImageLoader.loadImage("/battle/zi/sd2.png");
      this.commandLabelsMoving = null;
      this.commandLabelsMoving = new Image[5];
      this.commandLabelsMoving[0] = ImageLoader.loadImage("/battle/zi/fy1.png");
      this.commandLabelsMoving[1] = ImageLoader.loadImage("/battle/zi/jn1.png");
      this.commandLabelsMoving[2] = ImageLoader.loadImage("/battle/zi/gj1.png");
      this.commandLabelsMoving[3] = ImageLoader.loadImage("/battle/zi/wp1.png");
      this.commandLabelsMoving[4] = ImageLoader.loadImage("/battle/zi/sd1.png");
      this.selectedCommandIcons = null;
      this.selectedCommandIcons = new Image[5];
      this.selectedCommandIcons[0] = ImageLoader.loadImage("/battle/zipic/fangd.png");
      this.selectedCommandIcons[1] = ImageLoader.loadImage("/battle/zipic/jid.png");
      this.selectedCommandIcons[2] = ImageLoader.loadImage("/battle/zipic/gongd.png");
      this.selectedCommandIcons[3] = ImageLoader.loadImage("/battle/zipic/wud.png");
      this.selectedCommandIcons[4] = ImageLoader.loadImage("/battle/zipic/shangd.png");
      this.commandIcons = null;
      this.commandIcons = new Image[5];
      this.commandIcons[0] = ImageLoader.loadImage("/battle/zipic/fangx.png");
      this.commandIcons[1] = ImageLoader.loadImage("/battle/zipic/jix.png");
      this.commandIcons[2] = ImageLoader.loadImage("/battle/zipic/gongx.png");
      this.commandIcons[3] = ImageLoader.loadImage("/battle/zipic/wux.png");
      this.commandIcons[4] = ImageLoader.loadImage("/battle/zipic/shangx.png");
   }

   /**
    * Frees only panelImages and uiImages; the command images and the images loaded by setup stay.
    * loadImages must run again before paint.
    */
   public final void releaseImages() {
      this.panelImages = null;
      this.uiImages = null;
   }

   /**
    * Draws one frame: the background with shake and blink, the panel frames, every actor sorted by
    * y with its damage popup, the skill banner, the overlay of the current state and the corner
    * flash. It also advances the timers of these effects, so their lengths are counted in paints.
    */
   public final void paint(Graphics graphics) {
      // Any RuntimeException, such as an index error or a division by a zero maximum in a bar, is
      // printed and ends this frame early.
      try {
         ImageLoader.resetClip(graphics);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         // While shaking is set, the background jumps between x 0 and x -5 on alternate paints
         // for 11 paints.
         if(this.shaking) {
            ++this.shakeTimer;
            if(this.shakeTimer % 2 == 0) {
               // The background sits at y 35, just under the top panel frame.
               graphics.drawImage(this.uiImages[0], 0, 35, 0);
               if(this.overlayActor != null) {
                  this.overlayActor.draw(graphics, 0, 35);
               }
            } else {
               graphics.drawImage(this.uiImages[0], -5, 35, 0);
               if(this.overlayActor != null) {
                  this.overlayActor.draw(graphics, -5, 35);
               }
            }

            if(this.shakeTimer > 10) {
               this.shakeTimer = 0;
               this.shaking = false;
            }
         } else {
            this.shakeTimer = 0;
            graphics.drawImage(this.uiImages[0], 0, 35, 0);
            if(this.overlayActor != null) {
               this.overlayActor.draw(graphics, 0, 35);
            }
         }

         // While blinking, the screen is filled on two of every three paints, in black for blackFill
         // or red for redFill. The effect ends after 11 paints and clears both flags.
         if(this.blinking) {
            ++this.blinkTimer;
            if(this.blinkTimer % 3 != 0) {
               if(this.blackFill) {
                  graphics.setColor(0);
               }

               if(this.redFill) {
                  graphics.setColor(16711680);
               }

               graphics.fillRect(0, 0, 240, 320);
            }

            if(this.blinkTimer > 10) {
               this.blinkTimer = 0;
               this.blinking = false;
               this.blackFill = false;
               this.redFill = false;
            }
         } else {
            this.blinkTimer = 0;
            // blackFill and redFill are cleared only when a blink ends. Until then they fill the
            // screen here on every paint, over the background but under the actors drawn next.
            if(this.blackFill) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
            }

            if(this.redFill) {
               graphics.setColor(16711680);
               graphics.fillRect(0, 0, 240, 320);
            }
         }

         int index;
         // Frames are drawn in every state except walk-in, results and victory. State 0 skips the
         // bottom frame because drawHeroStatus covers that area with its own panel image.
         if(this.state != -1 && this.state != 9 && this.state != 11) {
            if(this.state != 0) {
               // bottom panel frame
               graphics.setColor(16639936);
               graphics.fillRect(2, 263, 236, 55);

               // The bottom frame is built from tiles: panelImages[11] every 10 px along the top
               // edge, [1] every 16 px along the bottom, [2] down both sides, and corner pieces,
               // several drawn through ImageLoader.drawTransformed.
               for(index = 1; index < 24; ++index) {
                  graphics.drawImage(this.panelImages[11], 0 + index * 10, 261, 0);
               }

               for(index = 1; index < 15; ++index) {
                  ImageLoader.drawTransformed(graphics, this.panelImages[1], (byte)1, 0 + index * 16, 304);
               }

               for(index = 1; index < 3; ++index) {
                  graphics.drawImage(this.panelImages[2], 0, 261 + (index << 4), 20);
                  ImageLoader.drawTransformed(graphics, this.panelImages[2], (byte)2, 224, 261 + (index << 4));
               }

               graphics.drawImage(this.panelImages[10], 0, 261, 20);
               ImageLoader.drawTransformed(graphics, this.panelImages[10], (byte)2, 216, 261);
               ImageLoader.drawTransformed(graphics, this.panelImages[0], (byte)1, 0, 304);
               ImageLoader.drawTransformed(graphics, this.panelImages[0], (byte)3, 224, 304);
            }

            // top panel frame
            graphics.setColor(16639936);
            graphics.fillRect(2, 2, 236, 34);

            for(index = 1; index < 15; ++index) {
               graphics.drawImage(this.panelImages[1], 0 + index * 16, 0, 0);
            }

            for(index = 1; index < 24; ++index) {
               ImageLoader.drawTransformed(graphics, this.panelImages[11], (byte)1, 0 + index * 10, 34);
            }

            for(index = 1; index < 2; ++index) {
               graphics.drawImage(this.panelImages[2], 0, 16, 20);
               ImageLoader.drawTransformed(graphics, this.panelImages[2], (byte)2, 224, 16);
            }

            graphics.drawImage(this.panelImages[0], 0, 0, 20);
            ImageLoader.drawTransformed(graphics, this.panelImages[0], (byte)2, 224, 0);
            ImageLoader.drawTransformed(graphics, this.panelImages[0], (byte)1, 0, 22);
            ImageLoader.drawTransformed(graphics, this.panelImages[0], (byte)3, 224, 22);
         }

         // Heroes, enemies and the first effectCount effects go into one list so they can be drawn
         // in depth order.
         int total = this.heroCount + this.enemyCount;
         if(this.effects != null) {
            total += this.effectCount;
         }

         // The three arrays are rebuilt on every paint, so actors added since the last frame are
         // included.
         Actor[] actors = new Actor[total];
         int[] order = new int[total];
         int[] depth = new int[total];

         int other;
         for(index = 0; index < total; ++index) {
            if(index < this.heroCount) {
               actors[index] = this.heroActors[index];
               // Depth is the actor's current y. order holds the entry's place in this list, so
               // for heroes it equals the hero slot and for enemies it is the enemy slot plus
               // heroCount.
               depth[index] = this.heroActors[index].y;
               order[index] = index;
            } else if(index < this.heroCount + this.enemyCount) {
               actors[index] = this.enemyActors[index - this.heroCount];
               depth[index] = this.enemyActors[index - this.heroCount].y;
               order[index] = index;
            } else {
               actors[index] = this.effects[index - this.heroCount - this.enemyCount];
               depth[index] = this.effects[index - this.heroCount - this.enemyCount].y;
               order[index] = index;
            }
         }

         // sort by y so lower actors are drawn on top
         for(index = 0; index < total; ++index) {
            // The exchange sort compares every pair, O(n²) for at most 3 + 5 + 100 entries, and
            // moves only depth and order, leaving actors in place.
            for(other = index + 1; other < total; ++other) {
               if(depth[index] > depth[other]) {
                  int swap = depth[index];
                  depth[index] = depth[other];
                  depth[other] = swap;
                  swap = order[index];
                  order[index] = order[other];
                  order[other] = swap;
               }
            }
         }

         for(index = 0; index < total; ++index) {
            if(actors[order[index]] != null) {
               if(actors[order[index]].visible) {
                  actors[order[index]].draw(graphics, 0, 0);
               }

               // Popup bounce: the step checks are separate ifs, so a finished step hands over in
               // the same paint. The height shown runs 5, 10, 15, 15, 10, 5, 5, 10, 10, 5, 0 over
               // 11 paints while the popup drifts 22 px right.
               if(actors[order[index]].showDamage) {
                  actors[order[index]].damageOffsetX += 2;
                  if(actors[order[index]].damageStep == 0) {
                     actors[order[index]].damageOffsetY += 5;
                     if(actors[order[index]].damageOffsetY >= 20) {
                        ++actors[order[index]].damageStep;
                     }
                  }

                  if(actors[order[index]].damageStep == 1) {
                     actors[order[index]].damageOffsetY -= 5;
                     if(actors[order[index]].damageOffsetY <= 0) {
                        ++actors[order[index]].damageStep;
                     }
                  }

                  if(actors[order[index]].damageStep == 2) {
                     actors[order[index]].damageOffsetY += 5;
                     if(actors[order[index]].damageOffsetY >= 15) {
                        ++actors[order[index]].damageStep;
                     }
                  }

                  if(actors[order[index]].damageStep == 3) {
                     actors[order[index]].damageOffsetY -= 5;
                     if(actors[order[index]].damageOffsetY <= 0) {
                        ++actors[order[index]].damageStep;
                     }
                  }

                  // The popup is drawn 50 px above the actor plus the bounce, and takes its style
                  // from the current critLevel, not from one stored with the hit.
                  this.drawDamageText(graphics, this.critLevel, actors[order[index]].damage, actors[order[index]].x + actors[order[index]].damageOffsetX, actors[order[index]].y - 50 - actors[order[index]].damageOffsetY);
                  if(actors[order[index]].damageStep == 4) {
                     actors[order[index]].damageStep = 0;
                     actors[order[index]].damageOffsetX = 0;
                     actors[order[index]].damageOffsetY = 0;
                     actors[order[index]].showDamage = false;
                     // When a popup ends, a struck actor that is not poisoned returns to its
                     // resting x. Heroes move back only in pose 0; order[index] is used as the
                     // hero slot here, and minus heroCount as the enemy slot.
                     if(actors[order[index]].poisonTurns <= 0) {
                        if(actors[order[index]].kind == 0) {
                           if(actors[order[index]].state == 0) {
                              actors[order[index]].x = this.heroPositions[order[index]][0];
                           }
                        } else if(actors[order[index]].kind == 1) {
                           actors[order[index]].x = this.enemyPositions[order[index] - this.heroCount][0];
                        }
                     }
                  }
               } else {
                  actors[order[index]].damageOffsetX = 0;
                  actors[order[index]].damageOffsetY = 0;
               }
            }
         }

         // Skill banner driven by animTimer, one step per paint; it ends after paint 20, when
         // animating is cleared and the timer returns to 0.
         if(this.animating) {
            ++this.animTimer;
            if(this.animTimer > 20) {
               this.animating = false;
               this.animTimer = 0;
            }

            // Paints 1 to 5 open a black bar with a red outline around y 163: height 8 per paint
            // and top 4 higher, so paint 5 shows a 40 px bar from y 143.
            if(this.animTimer <= 5) {
               graphics.setColor(0);
               graphics.fillRect(-1, 163 - 40 * this.animTimer / 10, 242, 40 * this.animTimer / 5);
               graphics.setColor(16711680);
               graphics.drawRect(0, 163 - 40 * this.animTimer / 10, 240, 40 * this.animTimer / 5);
            } else if(this.animTimer >= 5 && this.animTimer < 10) {
               ImageLoader.drawTiledPanel(graphics, this.bannerImages, 0, 0, 143, 240, 40);
               ImageLoader.resetClip(graphics);
               graphics.drawImage(this.headTextIcons[this.heroIds[this.bannerHero]], 240 - 100 * (this.animTimer - 5) / 5, 144, 0);
            } else if(this.animTimer >= 10) {
               ImageLoader.drawTiledPanel(graphics, this.bannerImages, 0, 0, 143, 240, 40);
               ImageLoader.resetClip(graphics);
               graphics.setColor(16763904);
               String shown = "";

               for(other = 0; other < this.animTimer - 10 && other < this.skillName.length(); ++other) {
                  shown = shown + this.skillName.charAt(other);
               }

               graphics.drawString(shown, 30, 148, 0);
               graphics.drawImage(this.headTextIcons[this.heroIds[this.bannerHero]], 140, 144, 0);
            }
         }

         switch(this.state) {
         case 0:
            ImageLoader.resetClip(graphics);
            this.cursorActor.setAction(1);
            // In state 0 the pointer sits on the selected hero and the bottom panel shows that
            // hero's bars.
            this.cursorActor.draw(graphics, this.heroPositions[this.selectedHero][0], this.heroPositions[this.selectedHero][1]);
            this.drawHeroStatus(graphics, this.selectedHero);
            break;
         case 1:
            this.drawCommandMenu(graphics);
            break;
         case 2:
            ImageLoader.resetClip(graphics);
            // While a target is chosen the pointer marks the enemy and the top shows its hp; once
            // the attack starts only the party bars remain.
            if(this.menuCursor == 0) {
               this.cursorActor.setAction(0);
               this.cursorActor.draw(graphics, this.enemyPositions[this.selectedEnemy][0], this.enemyPositions[this.selectedEnemy][1]);
               this.drawEnemyStatus(graphics, this.selectedEnemy);
            } else if(this.menuCursor == 1) {
               this.drawPartyStatus(graphics);
            }
            break;
         case 3:
            this.drawSkillMenu(graphics);
            break;
         case 4:
            this.drawShop(graphics);
            break;
         case 5:
            this.drawItemMenu(graphics);
            break;
         case 7:
            this.drawPartyStatus(graphics);
            break;
         case 8:
            // While the enemy phase is choosing (enemyStep 0 or 1) the acting enemy's hp is shown
            // too; during its action only the party bars are drawn.
            if(this.enemyStep != 0 && this.enemyStep != 1) {
               this.drawPartyStatus(graphics);
            } else {
               this.drawEnemyStatus(graphics, this.actingEnemy);
            }
            break;
         case 9:
            this.drawResults(graphics);
            break;
         case 10:
            ImageLoader.resetClip(graphics);
            ImageLoader.drawTiledPanel(graphics, this.panelImages, 16639936, 40, 40, 160, 30);
            graphics.setColor(4466728);
            graphics.drawString("战斗失败", 120, 44, 17);
            break;
         case 11:
            // The victory panel slides with slideX like the result panels, and its three lines
            // appear only after it rests at x 40.
            int panelX = -200 + this.slideX;
            if(this.resultShown) {
               ImageLoader.resetClip(graphics);
               ImageLoader.drawTiledPanel(graphics, this.panelImages, 16639936, panelX, 100, 160, 74);
               if(this.victoryReady) {
                  graphics.setColor(4466728);
                  graphics.drawString("战斗胜利", 120, 104, 17);
                  graphics.drawString(new StringBuffer("获得").append(this.expPerUnit).append("经验").toString(), 120, 126, 17);
                  graphics.drawString(new StringBuffer("获得").append(this.goldGained).append("金钱").toString(), 120, 148, 17);
               }
            }
            break;
         default:
            break;
         }

         // With anchor 24 (top and right) the first copy's corner meets the screen's top-right
         // corner; the other three copies go to the remaining corners.
         if(this.flashing) {
            ImageLoader.resetClip(graphics);
            graphics.drawImage(this.flashImage, 240, 0, 24);
            ImageLoader.drawTransformed(graphics, this.flashImage, (byte)2, 0, 0);
            ImageLoader.drawTransformed(graphics, this.flashImage, (byte)3, 0, 320 - this.flashImage.getHeight());
            ImageLoader.drawTransformed(graphics, this.flashImage, (byte)1, 240 - this.flashImage.getWidth(), 320 - this.flashImage.getHeight());
            ++this.flashTimer;
            if(this.flashTimer > 5) {
               this.flashing = false;
               this.flashTimer = 0;
            }
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws the status bar for one hero. Row 0 of uiImages[11] is the empty bar, and rows 1, 2 and
    * 3 are the fills for getHp, getMana and getRage. Each fill is cut to current / maximum
    * width.
    */
   private void drawHeroStatus(Graphics graphics, int index) {
      // Draws the selected hero's full status: name at the top, and at the bottom the name, level
      // and the hp, mana and rage bars with their figures.
      ImageLoader.resetClip(graphics);
      // Anchor 36 (bottom and left) puts the panel's lower-left corner at the bottom of the
      // screen; the head icon uses anchor 40 for the lower-right corner.
      graphics.drawImage(this.uiImages[2], 0, 320, 36);
      graphics.drawImage(this.headIcons[this.heroIds[index]], 235, 316, 40);
      // uiImages[18] holds four name rows; the hero id picks a row a quarter of the image tall.
      // The name is drawn centred at the top and again at the bottom left.
      ImageLoader.drawRegion(graphics, this.uiImages[18], 120, 5, 0, this.heroIds[index] * this.uiImages[18].getHeight() / 4, this.uiImages[18].getWidth(), this.uiImages[18].getHeight() / 4, 17);
      ImageLoader.resetClip(graphics);
      ImageLoader.drawRegion(graphics, this.uiImages[18], 50, 266, 0, this.heroIds[index] * this.uiImages[18].getHeight() / 4, this.uiImages[18].getWidth(), this.uiImages[18].getHeight() / 4, 20);
      graphics.drawImage(this.uiImages[7], 99, 266, 20);
      ImageLoader.drawNumber(graphics, new StringBuffer().append(this.player.getLevel(this.heroIds[index])).toString(), this.uiImages[1], 117, 266, 20);
      ImageLoader.drawRegion(graphics, this.uiImages[11], 17, 292, 0, 0, this.uiImages[11].getWidth(), this.uiImages[11].getHeight() / 4, 36);
      // A calcMaxHp or calcMaxMana of 0 would throw ArithmeticException in the width division.
      // paint() catches RuntimeException, so the rest of that frame would be skipped.
      ImageLoader.drawRegion(graphics, this.uiImages[11], 17, 292, 0, this.uiImages[11].getHeight() / 4, this.uiImages[11].getWidth() * this.player.getHp(this.heroIds[index]) / this.player.calcMaxHp(this.heroIds[index]), this.uiImages[11].getHeight() / 4, 36);
      ImageLoader.drawNumber(graphics, new StringBuffer(String.valueOf(this.player.getHp(this.heroIds[index]))).append("/").toString(), this.uiImages[6], 66, 292 - this.uiImages[11].getHeight() / 4, 24);
      ImageLoader.drawNumber(graphics, new StringBuffer().append(this.player.calcMaxHp(this.heroIds[index])).toString(), this.uiImages[6], 66, 292 - this.uiImages[11].getHeight() / 4, 20);
      ImageLoader.drawRegion(graphics, this.uiImages[11], 17, 301, 0, 0, this.uiImages[11].getWidth(), this.uiImages[11].getHeight() / 4, 36);
      ImageLoader.drawRegion(graphics, this.uiImages[11], 17, 301, 0, (this.uiImages[11].getHeight() << 1) / 4, this.uiImages[11].getWidth() * this.player.getMana(this.heroIds[index]) / this.player.calcMaxMana(this.heroIds[index]), this.uiImages[11].getHeight() / 4, 36);
      ImageLoader.drawNumber(graphics, new StringBuffer(String.valueOf(this.player.getMana(this.heroIds[index]))).append("/").toString(), this.uiImages[6], 66, 301 - this.uiImages[11].getHeight() / 4, 24);
      ImageLoader.drawNumber(graphics, new StringBuffer().append(this.player.calcMaxMana(this.heroIds[index])).toString(), this.uiImages[6], 66, 301 - this.uiImages[11].getHeight() / 4, 20);
      ImageLoader.drawRegion(graphics, this.uiImages[11], 17, 311, 0, 0, this.uiImages[11].getWidth(), this.uiImages[11].getHeight() / 4, 36);
      // Rage has no maximum method here; its bar divides by the fixed 100, so rage 45 fills 45% of
      // the width and the figure reads 45/100.
      ImageLoader.drawRegion(graphics, this.uiImages[11], 17, 311, 0, this.uiImages[11].getHeight() * 3 / 4, this.uiImages[11].getWidth() * this.player.getRage(this.heroIds[index]) / 100, this.uiImages[11].getHeight() / 4, 36);
      ImageLoader.drawNumber(graphics, new StringBuffer(String.valueOf(this.player.getRage(this.heroIds[index]))).append("/").toString(), this.uiImages[6], 66, 311 - this.uiImages[11].getHeight() / 4, 24);
      ImageLoader.drawNumber(graphics, new StringBuffer().append(100).toString(), this.uiImages[6], 66, 311 - this.uiImages[11].getHeight() / 4, 20);
   }

   /**
    * Shows the enemy's name and level at the top left, its hp bar and figures at the top right,
    * then the party bars at the bottom.
    */
   private void drawEnemyStatus(Graphics graphics, int index) {
      ImageLoader.resetClip(graphics);
      graphics.setColor(0);
      graphics.drawString(new StringBuffer(String.valueOf(this.enemies[index].name)).append(" ").append(this.enemies[index].level).append("级").toString(), 9, 8, 20);
      ImageLoader.drawRegion(graphics, this.uiImages[11], 141, 15, 0, 0, this.uiImages[11].getWidth(), this.uiImages[11].getHeight() / 4, 20);
      // Like the hero bars, the fill is the enemy's hp share of the bar width; a maxHp of 0 would
      // end the frame through paint's catch.
      ImageLoader.drawRegion(graphics, this.uiImages[11], 141, 15, 0, this.uiImages[11].getHeight() / 4, this.uiImages[11].getWidth() * this.enemies[index].hp / this.enemies[index].maxHp, this.uiImages[11].getHeight() / 4, 20);
      ImageLoader.drawNumber(graphics, new StringBuffer(String.valueOf(this.enemies[index].hp)).append("/").toString(), this.uiImages[6], 141 + (this.uiImages[11].getWidth() >> 1), 7, 24);
      ImageLoader.drawNumber(graphics, new StringBuffer().append(this.enemies[index].maxHp).toString(), this.uiImages[6], 141 + (this.uiImages[11].getWidth() >> 1), 7, 20);
      this.drawPartyStatus(graphics);
   }

   /**
    * Draws one compact column per hero, 65 px apart from x 30: name row, hp and mana figures, and
    * two 40 px bars. The fill is 39 * current / maximum pixels, so hp 50 of 200 gives 9 px; red is
    * hp and blue mana.
    */
   private void drawPartyStatus(Graphics graphics) {
      ImageLoader.resetClip(graphics);

      for(int index = 0; index < this.heroCount; ++index) {
         ImageLoader.drawRegion(graphics, this.uiImages[18], 30 + index * 65, 270, 0, this.heroIds[index] * this.uiImages[18].getHeight() / 4, this.uiImages[18].getWidth(), this.uiImages[18].getHeight() / 4, 20);
         ImageLoader.drawNumber(graphics, new StringBuffer(String.valueOf(this.player.getHp(this.heroIds[index]))).append("/").toString(), this.uiImages[6], 30 + index * 65 + 20, 285, 24);
         ImageLoader.drawNumber(graphics, new StringBuffer().append(this.player.calcMaxHp(this.heroIds[index])).toString(), this.uiImages[6], 30 + index * 65 + 20, 285, 20);
         graphics.setColor(0);
         graphics.drawRect(30 + index * 65, 292, 40, 4);
         graphics.setColor(16711680);
         graphics.fillRect(30 + index * 65 + 1, 293, 39 * this.player.getHp(this.heroIds[index]) / this.player.calcMaxHp(this.heroIds[index]), 3);
         ImageLoader.drawNumber(graphics, new StringBuffer(String.valueOf(this.player.getMana(this.heroIds[index]))).append("/").toString(), this.uiImages[6], 30 + index * 65 + 20, 300, 24);
         ImageLoader.drawNumber(graphics, new StringBuffer().append(this.player.calcMaxMana(this.heroIds[index])).toString(), this.uiImages[6], 30 + index * 65 + 20, 300, 20);
         graphics.setColor(0);
         graphics.drawRect(30 + index * 65, 307, 40, 4);
         graphics.setColor(255);
         graphics.fillRect(30 + index * 65 + 1, 308, 39 * this.player.getMana(this.heroIds[index]) / this.player.calcMaxMana(this.heroIds[index]), 3);
      }

   }

   /**
    * Draws the selected hero's status and the command ring: the opening animation first, then
    * three copies of the icon row, the highlighted icon and the label of the entry in the centre.
    */
   private void drawCommandMenu(Graphics graphics) {
      ImageLoader.resetClip(graphics);
      this.drawHeroStatus(graphics, this.selectedHero);
      ImageLoader.resetClip(graphics);
      // Opening: enterX grows 40 per paint to 120, spreading two lines from the centre; then
      // enterY grows 5 per paint until 15, opening the band between them. Only after that is the
      // ring drawn, with both fields back at 0.
      if(this.enterAnim) {
         if(this.enterX < 120) {
            this.enterX += 40;
         } else {
            GameCanvas.fadeAlpha = 150;
            GameCanvas.drawColorBands(graphics, 0, 0, 80 - this.enterY, 240, this.enterY << 1);
            this.enterY += 5;
            if(this.enterY >= 15) {
               this.enterAnim = false;
               this.enterX = 0;
               this.enterY = 0;
            }
         }

         graphics.setColor(9865842);
         graphics.drawLine(120 - this.enterX, 80 - this.enterY, 120 + this.enterX, 80 - this.enterY);
         graphics.drawLine(120 - this.enterX, 80 + this.enterY, 120 + this.enterX, 80 + this.enterY);
         return;
      }

      // GameCanvas.fadeAlpha is set before each drawColorBands call; the ring band lies between
      // the lines at y 65 and 95.
      GameCanvas.fadeAlpha = 150;
      GameCanvas.drawColorBands(graphics, 0, 0, 65, 240, 30);
      graphics.setColor(9865842);
      graphics.drawLine(0, 65, 240, 65);
      graphics.drawLine(0, 95, 240, 95);
      // The clip hides icons outside x 20..220, so only the part of the row near the centre shows.
      graphics.setClip(20, 0, 200, 320);

      int index;
      // The row is drawn three times, 200 px apart, so the ring looks continuous as it shifts 40
      // px per position. At position 1, icon 1 sits at 40 * 1 + 35 + 40 = 115, the centre, which
      // is why frameOrder[1] is 1.
      for(index = 0; index < 5; ++index) {
         graphics.drawImage(this.commandIcons[index], index * 40 + 35 + 40 * this.menuCursor, 80, 3);
      }

      for(index = 0; index < 5; ++index) {
         graphics.drawImage(this.commandIcons[index], 40 * (index + 5) + 35 + 40 * this.menuCursor, 80, 3);
      }

      for(index = 0; index < 5; ++index) {
         graphics.drawImage(this.commandIcons[index], 40 * (index - 5) + 35 + 40 * this.menuCursor, 80, 3);
      }

      // Negative positions use 5 + menuCursor, so -1 shows the same entry as 4. The highlighted
      // icon sits at x 115, offset vertically by enterY.
      if(this.menuCursor >= 0) {
         graphics.drawImage(this.selectedCommandIcons[this.frameOrder[this.menuCursor]], 115, 80 + this.enterY, 3);
      } else {
         graphics.drawImage(this.selectedCommandIcons[this.frameOrder[5 + this.menuCursor]], 115, 80 + this.enterY, 3);
      }

      // For two paints after the cursor moves the moving label is shown, then the resting label.
      if(this.frameCount < 2) {
         ++this.frameCount;
         if(this.menuCursor >= 0) {
            graphics.drawImage(this.commandLabelsMoving[this.frameOrder[this.menuCursor]], 115, 160, 3);
         } else {
            graphics.drawImage(this.commandLabelsMoving[this.frameOrder[5 + this.menuCursor]], 115, 160, 3);
         }
      } else if(this.menuCursor >= 0) {
         graphics.drawImage(this.commandLabels[this.frameOrder[this.menuCursor]], 115, 160, 3);
      } else {
         graphics.drawImage(this.commandLabels[this.frameOrder[5 + this.menuCursor]], 115, 160, 3);
      }

      // bob the selected icon up and down
      if(this.enterX == 0) {
         // enterX is the bob direction here: enterY falls to -2, climbs to 2 and falls again, so
         // the icon moves between y 78 and 82.
         --this.enterY;
         if(this.enterY < -1) {
            this.enterX = 1;
         }
      } else {
         ++this.enterY;
         if(this.enterY > 1) {
            this.enterX = 0;
         }
      }

   }

   /**
    * Draws a popup 20 px left of x. Levels 0 and 3 use the uiImages[15] digits with '-' or '+',
    * level 2 the uiImages[17] digits with '-', and level 1 draws the uiImages[16] image in place
    * of a number; any other level draws nothing.
    */
   private void drawDamageText(Graphics graphics, int critLevel, int damage, int x, int y) {
      ImageLoader.resetClip(graphics);
      int textX = x - 20;
      String prefix = "";
      if(critLevel == 0) {
         ImageLoader.drawNumber(graphics, new StringBuffer(String.valueOf(prefix)).append("-").append(damage).toString(), this.uiImages[15], textX, y, 20);
      } else if(critLevel == 1) {
         graphics.drawImage(this.uiImages[16], textX, y, 0);
      } else if(critLevel == 2) {
         ImageLoader.drawNumber(graphics, new StringBuffer(String.valueOf(prefix)).append("-").append(damage).toString(), this.uiImages[17], textX, y, 20);
      } else if(critLevel == 3) {
         ImageLoader.drawNumber(graphics, new StringBuffer(String.valueOf(prefix)).append("+").append(damage).toString(), this.uiImages[15], textX, y, 20);
      }
   }

   /**
    * Draws the result panel chosen by menuCursor: 0 lists the drops, 1 shows one hero's level-up.
    * Both slide with slideX and draw their text only once victoryReady is set.
    */
   private void drawResults(Graphics graphics) {
      switch(this.menuCursor) {
      case 0:
         int panelX = -200 + this.slideX;
         // The panel grows 22 px per drop row, so two drops give 52 + 44 = 96.
         int panelHeight = 52 + this.dropCount * 22;
         ImageLoader.drawTiledPanel(graphics, this.panelImages, 16639936, panelX, 80, 160, panelHeight);
         if(this.victoryReady) {
            graphics.setColor(4466728);
            graphics.drawString("获得物品", 120, 84, 17);
            graphics.drawLine(panelX + 12, 107, panelX + 160 - 12, 107);
            if(this.dropCount == 0) {
               graphics.drawString("无", 120, 108, 17);
               return;
            }

            for(int index = 0; index < this.dropCount; ++index) {
               // An ItemDrop is built for each row to read the item's name.
               ItemDrop drop = new ItemDrop(this.dropList[index][0], 0);
               graphics.setColor(116001);
               if(this.dropList[index][0] == 15) {
                  this.game.gameData.crystalCount += this.dropList[index][1];
                  graphics.drawString(new StringBuffer("血晶石x").append(this.dropList[index][1]).toString(), 120, 108 + index * 22, 17);
               } else {
                  graphics.drawString(new StringBuffer().append(drop.name).append("x").append(this.dropList[index][1]).toString(), 120, 108 + index * 22, 17);
               }
            }

            return;
         }
         break;
      case 1:
         int upgradeX = -200 + this.slideX;
         ImageLoader.drawTiledPanel(graphics, this.panelImages, 16639936, upgradeX, 80, 160, 162);
         if(this.victoryReady) {
            graphics.setColor(4466728);
            // upgradeList[upgradeIndex][0] is a slot; heroIds turns it into the hero id for the
            // name, levels and statBase.
            graphics.drawString(new StringBuffer(String.valueOf(this.player.names[this.heroIds[this.upgradeList[this.upgradeIndex][0]]])).append("升级").toString(), 120, 84, 17);
            graphics.setColor(116001);
            graphics.drawString(new StringBuffer(String.valueOf(this.heroActors[this.upgradeList[this.upgradeIndex][0]].level)).append("级->").append(this.player.getLevel(this.heroIds[this.upgradeList[this.upgradeIndex][0]])).append("级").toString(), 120, 106, 17);
            // heroActors[].level still holds the level from before the battle, so this is the
            // number of levels gained. Each stat line multiplies it by that hero's statBase
            // entry.
            int levelsGained = this.player.getLevel(this.heroIds[this.upgradeList[this.upgradeIndex][0]]) - this.heroActors[this.upgradeList[this.upgradeIndex][0]].level;
            ImageLoader.drawOutlinedText(graphics, new StringBuffer("攻击+").append(levelsGained * this.player.statBase[this.heroIds[this.upgradeList[this.upgradeIndex][0]]][13]).toString(), 120, 128, 7546642, 16777215, 17);
            ImageLoader.drawOutlinedText(graphics, new StringBuffer("生命+").append(levelsGained * this.player.statBase[this.heroIds[this.upgradeList[this.upgradeIndex][0]]][15]).toString(), 120, 150, 7546642, 16777215, 17);
            ImageLoader.drawOutlinedText(graphics, new StringBuffer("真气+").append(levelsGained * this.player.statBase[this.heroIds[this.upgradeList[this.upgradeIndex][0]]][16]).toString(), 120, 172, 7546642, 16777215, 17);
            ImageLoader.drawOutlinedText(graphics, new StringBuffer("防御+").append(levelsGained * this.player.statBase[this.heroIds[this.upgradeList[this.upgradeIndex][0]]][14]).toString(), 120, 194, 7546642, 16777215, 17);
            // Column 1 of the row, from checkUnlock, selects the last line: 0 names a learned
            // skill, 1 a raised one, and any other value adds none. The skill comes from skillIds
            // and skillLevels at column 2.
            if(this.upgradeList[this.upgradeIndex][1] == 0) {
               Item learned = new Item(HeroEquipment.skillIds[this.heroIds[this.upgradeList[this.upgradeIndex][0]]][this.upgradeList[this.upgradeIndex][2]], this.player.skillLevels[this.heroIds[this.upgradeList[this.upgradeIndex][0]]][this.upgradeList[this.upgradeIndex][2]]);
               graphics.setColor(4466728);
               graphics.drawString(new StringBuffer("习得").append(learned.name).toString(), 120, 216, 17);
               return;
            }

            if(this.upgradeList[this.upgradeIndex][1] == 1) {
               Item improved = new Item(HeroEquipment.skillIds[this.heroIds[this.upgradeList[this.upgradeIndex][0]]][this.upgradeList[this.upgradeIndex][2]], this.player.skillLevels[this.heroIds[this.upgradeList[this.upgradeIndex][0]]][this.upgradeList[this.upgradeIndex][2]]);
               graphics.setColor(4466728);
               graphics.drawString(new StringBuffer(String.valueOf(improved.name)).append("等级提升").toString(), 120, 216, 17);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the battle shop for subMode 0 (goods list), 1 (quantity and price) or 2 (purchase
    * result), always from row 0 of shop.goods.
    */
   private void drawShop(Graphics graphics) {
      graphics.setColor(0);
      graphics.drawString("战斗商店", 30, 8, 20);
      switch(this.subMode) {
      case 0:
         ImageLoader.resetClip(graphics);
         graphics.setColor(16639936);
         graphics.fillRect(40, 100, 160, 123);

         // Three rows are always drawn from scrollOffset, so goods[0] must hold at least
         // scrollOffset + 3 entries.
         for(int index = 0; index < 3; ++index) {
            graphics.setColor(6045739);
            graphics.drawString(this.shop.goods[0][index + this.scrollOffset].name, 120, 110 + index * 30, 17);
         }

         graphics.setColor(16639936);
         // The selected row is drawn again over a bar, in the highlight colour, with its price
         // below the list.
         graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 25);
         graphics.setColor(116001);
         graphics.drawString(this.shop.goods[0][this.menuCursor + this.scrollOffset].name, 120, 110 + 30 * this.menuCursor, 17);
         graphics.setColor(13534542);
         graphics.fillRect(40, 197, 160, 25);
         graphics.setColor(787094);
         graphics.drawString(new StringBuffer(String.valueOf(this.shop.goods[0][this.menuCursor + this.scrollOffset].price)).append(" 两").toString(), 120, 200, 17);
         graphics.setClip(23, 270, 194, 50);
         // A description wider than 180 px scrolls: scrollX rises 1 per paint and the text is
         // drawn at 20 - scrollX. Past (length - 4) * charWidth it jumps to -210, putting the text
         // at x 230, just right of the clip's edge at 217, so it scrolls in again.
         if(this.shop.goods[0][this.menuCursor + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
            ++this.scrollX;
            if(this.scrollX > (this.shop.goods[0][this.menuCursor + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
               this.scrollX = -210;
            }

            graphics.setColor(0);
            graphics.drawString(this.shop.goods[0][this.menuCursor + this.scrollOffset].description, 20 - this.scrollX, 290, 20);
         } else {
            graphics.setColor(0);
            graphics.drawString(this.shop.goods[0][this.menuCursor + this.scrollOffset].description, 120, 290, 17);
         }

         graphics.setClip(0, 0, 240, 320);
         ImageLoader.drawFrame(graphics, this.panelImages, 40, 100, 160, 123);
         return;
      case 1:
         ImageLoader.resetClip(graphics);
         graphics.setColor(16639936);
         graphics.fillRect(40, 85, 160, 153);
         graphics.setColor(6045739);
         graphics.drawString(this.shop.goods[0][this.menuCursor + this.scrollOffset].name, 120, 95, 17);
         graphics.setColor(16639936);
         graphics.fillRect(40, 122, 160, 25);
         graphics.setColor(4466728);
         graphics.drawString(new StringBuffer(String.valueOf(this.itemQuantity)).append("个").toString(), 120, 125, 17);
         graphics.setColor(6045739);
         // The total shown is the same price * itemQuantity that a purchase deducts; the player's
         // money is shown below it.
         graphics.drawString(new StringBuffer("总价：").append(this.shop.goods[0][this.menuCursor + this.scrollOffset].price * this.itemQuantity).append("两").toString(), 120, 155, 17);
         graphics.setColor(6045739);
         graphics.drawString(new StringBuffer("金钱：").append(this.player.money).append("两").toString(), 120, 185, 17);
         graphics.drawString("确定", 49, 215, 20);
         graphics.drawString("取消", 191, 215, 24);
         graphics.setColor(0);
         graphics.drawString(this.shop.goods[0][this.menuCursor + this.scrollOffset].description, 120, 290, 17);
         ImageLoader.drawFrame(graphics, this.panelImages, 40, 85, 160, 153);
         return;
      case 2:
         ImageLoader.resetClip(graphics);
         ImageLoader.drawTiledPanel(graphics, this.panelImages, 16639936, 40, 145, 160, 35);
         graphics.setColor(4466728);
         // One notice per purchaseResult: 0 bought, 1 money short, 2 stack limit.
         if(this.purchaseResult == 0) {
            graphics.drawString("购买成功", 120, 150, 17);
            return;
         }

         if(this.purchaseResult == 1) {
            graphics.drawString("金钱不够", 120, 150, 17);
            return;
         }

         if(this.purchaseResult == 2) {
            graphics.drawString("超过最大携带数量", 120, 150, 17);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the item menu for subMode 0 (list), 1 (target), 4 (escape notice) and 5 (cannot-use
    * notice); subModes 2 and 3 add nothing.
    */
   private void drawItemMenu(Graphics graphics) {
      ImageLoader.resetClip(graphics);
      switch(this.subMode) {
      case 0:
         graphics.setColor(0);
         graphics.drawString("使用药品", 30, 8, 20);
         ImageLoader.resetClip(graphics);
         graphics.setColor(16639936);
         graphics.fillRect(40, 100, 160, 123);
         // Without an item table only the empty panel and its frame are drawn.
         if(this.player.table.items != null) {
            int index;
            // Lists of three or fewer draw every row; longer ones draw three rows from
            // scrollOffset. Both branches then draw the same highlight, carried count and
            // scrolling description.
            if(this.player.table.items.length <= 3) {
               for(index = 0; index < this.player.table.items.length; ++index) {
                  graphics.setColor(6045739);
                  graphics.drawString(this.player.table.items[index].name, 120, 110 + index * 30, 17);
               }

               graphics.setColor(16639936);
               graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 30);
               graphics.setColor(116001);
               graphics.drawString(this.player.table.items[this.menuCursor + this.scrollOffset].name, 120, 110 + 30 * this.menuCursor, 17);
               graphics.setColor(13534542);
               graphics.fillRect(40, 192, 160, 30);
               graphics.setColor(787094);
               graphics.drawString(new StringBuffer(String.valueOf(this.player.table.items[this.menuCursor + this.scrollOffset].count)).append("个").toString(), 120, 195, 17);
               graphics.setClip(23, 270, 194, 50);
               if(this.player.table.items[this.menuCursor + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
                  ++this.scrollX;
                  if(this.scrollX > (this.player.table.items[this.menuCursor + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
                     this.scrollX = -210;
                  }

                  graphics.setColor(0);
                  graphics.drawString(this.player.table.items[this.menuCursor + this.scrollOffset].description, 20 - this.scrollX, 290, 20);
               } else {
                  graphics.setColor(0);
                  graphics.drawString(this.player.table.items[this.menuCursor + this.scrollOffset].description, 120, 290, 17);
               }

               graphics.setClip(0, 0, 240, 320);
            } else {
               for(index = 0; index < 3; ++index) {
                  graphics.setColor(6045739);
                  graphics.drawString(this.player.table.items[index + this.scrollOffset].name, 120, 110 + index * 30, 17);
               }

               graphics.setColor(16639936);
               graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 30);
               graphics.setColor(116001);
               graphics.drawString(this.player.table.items[this.menuCursor + this.scrollOffset].name, 120, 110 + 30 * this.menuCursor, 17);
               graphics.setColor(13534542);
               graphics.fillRect(40, 192, 160, 30);
               graphics.setColor(787094);
               graphics.drawString(new StringBuffer(String.valueOf(this.player.table.items[this.menuCursor + this.scrollOffset].count)).append("个").toString(), 120, 195, 17);
               graphics.setClip(23, 270, 194, 50);
               if(this.player.table.items[this.menuCursor + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
                  ++this.scrollX;
                  if(this.scrollX > (this.player.table.items[this.menuCursor + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
                     this.scrollX = -210;
                  }

                  graphics.setColor(0);
                  graphics.drawString(this.player.table.items[this.menuCursor + this.scrollOffset].description, 20 - this.scrollX, 290, 20);
               } else {
                  graphics.setColor(0);
                  graphics.drawString(this.player.table.items[this.menuCursor + this.scrollOffset].description, 120, 290, 17);
               }

               graphics.setClip(0, 0, 240, 320);
            }
         }

         ImageLoader.drawFrame(graphics, this.panelImages, 40, 100, 160, 123);
         return;
      case 1:
         // Items with targetAll 0 point at one hero, whose slot is in selectedEnemy, and show its
         // full status; others point at every hero and show the party bars.
         if(this.player.table.items[this.menuCursor + this.scrollOffset].targetAll == 0) {
            this.cursorActor.setAction(1);
            this.cursorActor.draw(graphics, this.heroPositions[this.selectedEnemy][0], this.heroPositions[this.selectedEnemy][1]);
            this.drawHeroStatus(graphics, this.selectedEnemy);
            return;
         }

         for(int index = 0; index < this.heroCount; ++index) {
            this.cursorActor.setAction(1);
            this.cursorActor.draw(graphics, this.heroPositions[index][0], this.heroPositions[index][1]);
         }

         this.drawPartyStatus(graphics);
         return;
      case 4:
         ImageLoader.resetClip(graphics);
         ImageLoader.drawTiledPanel(graphics, this.panelImages, 16639936, 40, 145, 160, 33);
         graphics.setColor(4466728);
         graphics.drawString("逃跑成功", 120, 150, 17);
         return;
      case 5:
         ImageLoader.resetClip(graphics);
         ImageLoader.drawTiledPanel(graphics, this.panelImages, 16639936, 40, 145, 160, 35);
         graphics.setColor(4466728);
         graphics.drawString("不能使用", 120, 150, 17);
         break;
      default:
         break;
      }

   }

   /**
    * Draws the skill list, the target pointers, or a cost notice, depending on subMode.
    */
   private void drawSkillMenu(Graphics graphics) {
      ImageLoader.resetClip(graphics);
      int index;
      switch(this.subMode) {
      case 0:
         graphics.setColor(0);
         graphics.drawString("使用技能", 30, 8, 20);
         ImageLoader.resetClip(graphics);
         graphics.setColor(16639936);
         graphics.fillRect(40, 100, 160, 123);
         // skillCount is written here during paint; update's down key relies on it.
         this.skillCount = this.player.heroSkills[this.heroIds[this.selectedHero]].length;
         // A hero with no skills sees only the empty panel and its frame.
         if(this.skillCount != 0) {
            if(this.skillCount <= 3) {
               for(index = 0; index < this.skillCount; ++index) {
                  graphics.setColor(6045739);
                  graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][index].name, 120, 110 + index * 30, 17);
               }

               graphics.setColor(16639936);
               graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 25);
               graphics.setColor(116001);
               graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].name, 120, 110 + 30 * this.menuCursor, 17);
               graphics.setColor(13534542);
               graphics.fillRect(40, 197, 160, 25);
               graphics.setColor(787094);
               graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].costText, 120, 200, 17);
               graphics.setClip(23, 270, 194, 50);
               if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
                  ++this.scrollX;
                  if(this.scrollX > (this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
                     this.scrollX = -210;
                  }

                  graphics.setColor(0);
                  graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].description, 20 - this.scrollX, 290, 20);
               } else {
                  graphics.setColor(0);
                  graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].description, 120, 290, 17);
               }

               graphics.setClip(0, 0, 240, 320);
            } else {
               for(index = 0; index < 3; ++index) {
                  graphics.setColor(6045739);
                  graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][index + this.scrollOffset].name, 120, 110 + index * 30, 17);
               }

               graphics.setColor(16639936);
               graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 25);
               graphics.setColor(116001);
               graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].name, 120, 110 + 30 * this.menuCursor, 17);
               graphics.setColor(13534542);
               graphics.fillRect(40, 197, 160, 25);
               graphics.setColor(787094);
               graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].costText, 120, 200, 17);
               graphics.setClip(23, 270, 194, 50);
               if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
                  ++this.scrollX;
                  if(this.scrollX > (this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
                     this.scrollX = -210;
                  }

                  graphics.setColor(0);
                  graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].description, 20 - this.scrollX, 290, 20);
               } else {
                  graphics.setColor(0);
                  graphics.drawString(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].description, 120, 290, 17);
               }

               graphics.setClip(0, 0, 240, 320);
            }
         }

         ImageLoader.drawFrame(graphics, this.panelImages, 40, 100, 160, 123);
         return;
      case 1:
         // Target pointers show only while phaseStep is 0, during selection; the top line keeps
         // showing the first target's hp while the skill plays.
         if(this.phaseStep == 0) {
            for(index = 0; index < this.targetCount; ++index) {
               this.cursorActor.setAction(0);
               this.cursorActor.draw(graphics, this.enemyPositions[this.targetList[index]][0], this.enemyPositions[this.targetList[index]][1]);
            }
         }

         this.drawEnemyStatus(graphics, this.targetList[0]);
         return;
      case 2:
         if(this.phaseStep == 0) {
            for(index = 0; index < this.targetCount; ++index) {
               this.cursorActor.setAction(1);
               this.cursorActor.draw(graphics, this.heroPositions[this.targetList[index]][0], this.heroPositions[this.targetList[index]][1]);
            }
         }

         this.drawPartyStatus(graphics);
         return;
      case 3:
         ImageLoader.resetClip(graphics);
         ImageLoader.drawTiledPanel(graphics, this.panelImages, 16639936, 40, 145, 160, 35);
         graphics.setColor(4466728);
         graphics.drawString("真气不足", 120, 150, 17);
         return;
      case 4:
         ImageLoader.resetClip(graphics);
         ImageLoader.drawTiledPanel(graphics, this.panelImages, 16639936, 40, 145, 160, 35);
         graphics.setColor(4466728);
         graphics.drawString("怒气不足", 120, 150, 17);
         break;
      default:
         break;
      }

   }

   /**
    * Advances the battle by one step: updates actors and effects, checks for defeat, then runs the
    * current state. Input comes from the GameCanvas key flags, and most handled keys are cleared
    * so they act once.
    */
   public final void update() {
      try {
         if(this.cursorActor != null) {
            // The pointer keeps animating while the banner holds back everything else.
            this.cursorActor.update();
         }

         if(this.animating) {
            return;
         }

         int index;
         for(index = 0; index < this.heroCount; ++index) {
            this.heroActors[index].update();
         }

         for(index = 0; index < this.enemyCount; ++index) {
            this.enemyActors[index].update();
         }

         if(this.effects != null) {
            for(index = 0; index < this.effectCount; ++index) {
               if(this.effects[index].visible) {
                  // status icons follow the actor they are attached to
                  if(this.effects[index].kind == 4 && this.effects[index].onHero) {
                     this.effects[index].x = this.heroActors[this.effects[index].ownerIndex].x;
                     this.effects[index].y = this.heroActors[this.effects[index].ownerIndex].y;
                  } else if(this.effects[index].kind == 4 && !this.effects[index].onHero) {
                     this.effects[index].x = this.enemyActors[this.effects[index].ownerIndex].x;
                     this.effects[index].y = this.enemyActors[this.effects[index].ownerIndex].y;
                  }
               }

               // Every effect in use is updated, visible or not.
               this.effects[index].update();
            }
         }

         if(this.overlayActor != null) {
            this.overlayActor.update();
         }

         // Checked before the state switch, so once no hero has getHp above 0 every state yields
         // to state 10, including a skill or enemy strike in progress.
         boolean anyAlive = false;

         for(index = 0; index < this.heroActors.length; ++index) {
            if(this.player.getHp(this.heroIds[index]) > 0) {
               anyAlive = true;
            }
         }

         if(!anyAlive) {
            for(index = 0; index < this.heroCount; ++index) {
               this.heroActors[index].setAction(5);
            }

            this.state = 10;
         }

         int other;
         switch(this.state) {
         // The walk-in runs for 11 updates, after which postures and turn flags are set from the
         // current getHp values and the first hero with a turn is selected.
         case -1:
            ++this.frameTimer;

            for(index = 0; index < this.heroCount; ++index) {
               if(this.player.getHp(this.heroIds[index]) <= 0) {
                  this.heroActors[index].setAction(5);
               } else {
                  this.heroActors[index].setAction(1);
                  // Standing heroes walk in 8 px per update in pose 1; fallen ones stay in pose 5.
                  this.heroActors[index].x -= 8;
               }
            }

            if(this.frameTimer > 10) {
               this.frameTimer = 0;

               for(index = 0; index < this.heroCount; ++index) {
                  if(this.player.getHp(this.heroIds[index]) <= 0) {
                     this.heroActors[index].setAction(5);
                     this.heroHasTurn[index] = false;
                  } else {
                     if(this.player.getHp(this.heroIds[index]) <= this.player.calcMaxHp(this.heroIds[index]) * 3 / 10) {
                        this.heroActors[index].setAction(4);
                     } else {
                        this.heroActors[index].setAction(0);
                     }

                     this.heroHasTurn[index] = true;
                  }
               }

               // At least one flag is set here, since the defeat check above has already sent the
               // battle to state 10 if no hero is standing.
               this.selectedHero = this.nextWithTurn(this.heroHasTurn, this.selectedHero, this.heroCount);
               this.state = 0;
               return;
            }

            return;
         case 0:
            // Up and down step to the previous or next hero that still has a turn, wrapping around
            // the party.
            if(GameCanvas.keyUp) {
               GameCanvas.clearKeys();
               --this.selectedHero;
               this.selectedHero = this.previousWithTurn(this.heroHasTurn, this.selectedHero, this.heroCount);
            }

            if(GameCanvas.keyDown) {
               GameCanvas.clearKeys();
               ++this.selectedHero;
               this.selectedHero = this.nextWithTurn(this.heroHasTurn, this.selectedHero, this.heroCount);
            }

            // Select opens the command ring for the selected hero with its opening animation.
            if(GameCanvas.keySelect) {
               GameCanvas.clearKeys();
               this.openCommandMenu(1);
            }

            return;
         case 1:
            // Keys are ignored while the ring's opening plays.
            if(!this.enterAnim) {
               if(GameCanvas.keyBack) {
                  GameCanvas.clearKeys();
                  // Back returns to hero selection on the first hero that still has a turn.
                  this.selectedHero = 0;
                  this.selectedHero = this.nextWithTurn(this.heroHasTurn, this.selectedHero, this.heroCount);
                  this.state = 0;
               }

               if(GameCanvas.keyLeft) {
                  GameCanvas.clearKeys();
                  --this.menuCursor;
                  // The ring position runs from -4 to 4; stepping past either end returns to 0, so
                  // right from 4 and left from -4 both give 0. frameCount 0 restarts the moving
                  // label.
                  if(this.menuCursor == -5) {
                     this.menuCursor = 0;
                  }

                  this.frameCount = 0;
               }

               if(GameCanvas.keyRight) {
                  GameCanvas.clearKeys();
                  ++this.menuCursor;
                  if(this.menuCursor == 5) {
                     this.menuCursor = 0;
                  }

                  this.frameCount = 0;
               }

               if(GameCanvas.keySelect) {
                  GameCanvas.clearKeys();
                  // Both signs of the position map to one command: -1 reads commandMap[4], the
                  // same entry as position 4.
                  if(this.menuCursor >= 0) {
                     this.state = this.commandMap[this.menuCursor];
                  } else {
                     this.state = this.commandMap[5 + this.menuCursor];
                  }

                  if(this.state == 4) {
                     // Each visit to the shop builds a fresh Shop(3) stock.
                     this.shop = new Shop(3);
                  }

                  // The list cursors are reset for whatever state was entered.
                  this.menuCursor = 0;
                  this.selectedEnemy = 0;
                  this.subMode = 0;
                  this.scrollX = 0;
                  // Starts on the first enemy with a turn. enemyHasTurn must already have been
                  // filled by refreshEnemyTurns, or this never returns.
                  this.selectedEnemy = this.nextWithTurn(this.enemyHasTurn, this.selectedEnemy, this.enemyCount);
               }
            }

            return;
         case 2:
            // menuCursor 0 means the target is still being chosen; select switches to 1 and pose
            // 1, and heroAttack then runs on each update until it ends the turn.
            if(this.menuCursor == 0) {
               if(GameCanvas.keyUp) {
                  GameCanvas.clearKeys();
                  --this.selectedEnemy;
                  this.selectedEnemy = this.previousWithTurn(this.enemyHasTurn, this.selectedEnemy, this.enemyCount);
               }

               if(GameCanvas.keyDown) {
                  GameCanvas.clearKeys();
                  ++this.selectedEnemy;
                  this.selectedEnemy = this.nextWithTurn(this.enemyHasTurn, this.selectedEnemy, this.enemyCount);
               }

               if(GameCanvas.keySelect) {
                  GameCanvas.clearKeys();
                  this.menuCursor = 1;
                  this.animStep = 0;
                  this.heroActors[this.selectedHero].setAction(1);
               }

               // Back reopens the command ring with its opening animation.
               if(GameCanvas.keyBack) {
                  GameCanvas.clearKeys();
                  this.openCommandMenu(1);
                  return;
               }
            } else if(this.menuCursor == 1) {
               this.heroAttack(this.selectedHero, this.selectedEnemy);
            }

            return;
         case 3:
            switch(this.subMode) {
            case 0:
               // Up at row 0 scrolls the list up if it is scrolled; the description ticker
               // restarts at x 140.
               if(GameCanvas.keyUp) {
                  GameCanvas.clearKeys();
                  --this.menuCursor;
                  if(this.menuCursor < 0) {
                     if(this.scrollOffset > 0) {
                        --this.scrollOffset;
                     }

                     this.menuCursor = 0;
                  }

                  this.scrollX = -120;
               }

               if(GameCanvas.keyDown) {
                  GameCanvas.clearKeys();
                  ++this.menuCursor;
                  // With three or more skills, moving past row 2 scrolls while entries remain:
                  // five skills at row 2 with offset 1 scroll to offset 2, and another press stays
                  // on the last skill. With fewer, the row is clamped to the last skill.
                  if(this.skillCount > 2) {
                     if(this.menuCursor > 2) {
                        if(this.menuCursor + this.scrollOffset < this.skillCount) {
                           ++this.scrollOffset;
                           this.menuCursor = 2;
                        } else {
                           this.menuCursor = 2;
                        }
                     }
                  } else if(this.menuCursor > this.skillCount - 1) {
                     this.menuCursor = this.skillCount - 1;
                  }

                  this.scrollX = -120;
               }

               // Left and right are consumed and do nothing in the list.
               if(GameCanvas.keyLeft) {
                  GameCanvas.clearKeys();
               }

               if(GameCanvas.keyRight) {
                  GameCanvas.clearKeys();
               }

               if(GameCanvas.keySelect) {
                  GameCanvas.clearKeys();
                  // Select checks the cost but does not pay it; paySkillCost runs only when the
                  // targets are confirmed, so backing out costs nothing.
                  this.targetCount = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].targetCount;
                  int costType = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].costType;
                  int cost;
                  if(costType == 0) {
                     cost = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].cost;
                     // costType 0 is paid from the getMana value and costType 1 from the
                     // getRage gauge. When it cannot be paid, subMode 3 or 4 shows the matching
                     // notice.
                     if(this.player.getMana(this.heroIds[this.selectedHero]) >= cost) {
                        // targetType 0 aims at enemies (subMode 1); every other type aims at
                        // heroes (subMode 2).
                        if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].targetType == 0) {
                           this.subMode = 1;
                           this.targetList = null;
                           this.targetList = new int[this.targetCount];

                           // Targets are filled in order from the first enemies with a turn,
                           // skipping ones already listed. With enemyHasTurn {false, true, true}
                           // and two targets, entry 0 becomes 1; entry 1 starts at 1, collides and
                           // moves to 2.
                           for(index = 0; index < this.targetList.length; ++index) {
                              this.targetList[index] = index;
                              this.targetList[index] = this.nextWithTurn(this.enemyHasTurn, this.targetList[index], this.enemyCount);

                              for(other = 0; other < index; ++other) {
                                 if(this.targetList[index] == this.targetList[other]) {
                                    ++this.targetList[index];
                                    this.targetList[index] = this.nextWithTurn(this.enemyHasTurn, this.targetList[index], this.enemyCount);
                                 }
                              }
                           }
                        } else {
                           this.subMode = 2;
                           this.targetList = null;
                           // Hero target lists are capped at heroCount and start as slots 0, 1,
                           // ..., whether or not those heroes are standing.
                           if(this.targetCount > this.heroCount) {
                              this.targetCount = this.heroCount;
                           }

                           this.targetList = new int[this.targetCount];

                           for(index = 0; index < this.targetList.length; ++index) {
                              this.targetList[index] = index;
                           }
                        }

                        this.phaseStep = 0;
                     } else {
                        this.subMode = 3;
                        this.phaseStep = 0;
                     }
                  } else if(costType == 1) {
                     cost = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].cost;
                     if(this.player.getRage(this.heroIds[this.selectedHero]) >= cost) {
                        if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].targetType == 0) {
                           this.subMode = 1;
                           this.targetList = null;
                           this.targetList = new int[this.targetCount];

                           for(index = 0; index < this.targetList.length; ++index) {
                              this.targetList[index] = index;
                              this.targetList[index] = this.nextWithTurn(this.enemyHasTurn, this.targetList[index], this.enemyCount);

                              for(other = 0; other < index; ++other) {
                                 if(this.targetList[index] == this.targetList[other]) {
                                    ++this.targetList[index];
                                    this.targetList[index] = this.nextWithTurn(this.enemyHasTurn, this.targetList[index], this.enemyCount);
                                 }
                              }
                           }
                        } else {
                           this.subMode = 2;
                           this.targetList = null;
                           if(this.targetCount > this.heroCount) {
                              this.targetCount = this.heroCount;
                           }

                           this.targetList = new int[this.targetCount];

                           for(index = 0; index < this.targetList.length; ++index) {
                              this.targetList[index] = index;
                           }
                        }
                     } else {
                        this.subMode = 4;
                     }

                     this.phaseStep = 0;
                  }
               }

               if(GameCanvas.keyBack) {
                  GameCanvas.clearKeys();
                  this.openCommandMenu(1);
                  return;
               }
               break;
            case 1:
               switch(this.phaseStep) {
               case 0:
                  // Up and down move every target to the previous or next enemy with a turn, each
                  // entry stepping past slots taken by earlier entries, so the group shifts as a
                  // block.
                  if(GameCanvas.keyUp) {
                     GameCanvas.clearKeys();

                     for(index = 0; index < this.targetList.length; ++index) {
                        --this.targetList[index];
                        this.targetList[index] = this.previousWithTurn(this.enemyHasTurn, this.targetList[index], this.enemyCount);

                        for(other = 0; other < index; ++other) {
                           if(this.targetList[index] == this.targetList[other]) {
                              --this.targetList[index];
                              this.targetList[index] = this.previousWithTurn(this.enemyHasTurn, this.targetList[index], this.enemyCount);
                           }
                        }
                     }
                  }

                  if(GameCanvas.keyDown) {
                     GameCanvas.clearKeys();

                     for(index = 0; index < this.targetList.length; ++index) {
                        ++this.targetList[index];
                        this.targetList[index] = this.nextWithTurn(this.enemyHasTurn, this.targetList[index], this.enemyCount);

                        for(other = 0; other < index; ++other) {
                           if(this.targetList[index] == this.targetList[other]) {
                              ++this.targetList[index];
                              this.targetList[index] = this.nextWithTurn(this.enemyHasTurn, this.targetList[index], this.enemyCount);
                           }
                        }
                     }
                  }

                  // Confirming pays the cost, starts the banner with this hero and skill name, and
                  // moves to phaseStep 1.
                  if(GameCanvas.keySelect || GameCanvas.keyAction) {
                     GameCanvas.clearKeys();
                     this.paySkillCost();
                     this.animating = true;
                     this.animTimer = 0;
                     this.bannerHero = this.selectedHero;
                     this.skillName = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].name;
                     this.phaseStep = 1;
                     this.subPhase = 0;
                  }

                  // Back returns to the skill list with nothing paid.
                  if(GameCanvas.keyBack) {
                     GameCanvas.clearKeys();
                     this.subMode = 0;
                     this.phaseStep = 0;
                     this.selectedEnemy = 0;
                  }

                  return;
               case 1:
                  switch(this.subPhase) {
                  case 0:
                     // Waits for paint to end the banner, then shows the cast pose and effect 13
                     // on the caster.
                     if(!this.animating) {
                        this.heroActors[this.selectedHero].setAction(3);
                        this.spawnEffect(this.selectedHero, 5, 13, 0, this.heroActors[this.selectedHero].x, this.heroActors[this.selectedHero].y, true);
                        this.phaseStep = 1;
                        this.subPhase = 1;
                     }

                     return;
                  case 1:
                     // After the cast pose ends the caster's pose is set from its current getHp.
                     if(this.heroActors[this.selectedHero].isActionDone()) {
                        if(this.player.getHp(this.heroIds[this.selectedHero]) <= 0) {
                           this.heroActors[this.selectedHero].setAction(5);
                           this.heroHasTurn[this.selectedHero] = false;
                        } else if(this.player.getHp(this.heroIds[this.selectedHero]) <= this.player.calcMaxHp(this.heroIds[this.selectedHero]) * 3 / 10) {
                           this.heroActors[this.selectedHero].setAction(4);
                        } else {
                           this.heroActors[this.selectedHero].setAction(0);
                        }

                        // Skills with more than one target darken the field with blackFill, which
                        // lasts until the blink started at phaseStep 2 ends.
                        if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].targetCount > 1) {
                           this.blackFill = true;
                        }

                        // A targetCount of 5 covers the field through effectSlots instead of
                        // following the enemies.
                        if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].targetCount == 5) {
                           this.spawnEffect(0, 3, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction, effectSlots[0][0], effectSlots[0][1], false);
                           this.frameTimer = 0;
                           this.subPhase = 2;
                           return;
                        }

                        // Other skills put one effect on each target enemy.
                        for(index = 0; index < this.targetList.length; ++index) {
                           this.spawnEffect(this.targetList[index], 3, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction, this.enemyActors[this.targetList[index]].x, this.enemyActors[this.targetList[index]].y, false);
                        }

                        this.frameTimer = 0;
                        this.subPhase = 0;
                        this.phaseStep = 2;
                     }

                     return;
                  case 2:
                     // full-screen skills burst over several fixed points
                     ++this.frameTimer;
                     // The remaining five points get an effect on updates 2, 4, 6, 8 and 10; the
                     // last one moves on to phaseStep 2.
                     if(this.frameTimer == 2) {
                        this.spawnEffect(0, 3, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction, effectSlots[1][0], effectSlots[1][1], false);
                     } else if(this.frameTimer == 4) {
                        this.spawnEffect(0, 3, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction, effectSlots[2][0], effectSlots[2][1], false);
                     } else if(this.frameTimer == 6) {
                        this.spawnEffect(0, 3, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction, effectSlots[3][0], effectSlots[3][1], false);
                     } else if(this.frameTimer == 8) {
                        this.spawnEffect(0, 3, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction, effectSlots[4][0], effectSlots[4][1], false);
                     } else if(this.frameTimer >= 10) {
                        this.spawnEffect(0, 3, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction, effectSlots[5][0], effectSlots[5][1], false);
                        this.subPhase = 0;
                        this.phaseStep = 2;
                        this.frameTimer = 0;
                     }

                     return;
                  default:
                     return;
                  }
               case 2:
                  // Waits until none of the skill's effects is visible, then gives the targets the
                  // hit pose and a hit effect just below their y.
                  if(this.effectsIdle(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction)) {
                     for(index = 0; index < this.targetList.length; ++index) {
                        this.enemyActors[this.targetList[index]].setAction(2);
                        this.spawnEffect(this.targetList[index], 5, 10, 0, this.enemyActors[this.targetList[index]].x, this.enemyActors[this.targetList[index]].y + 1, false);
                     }

                     // Multi-target skills blink and flash; those paid from rage also shake the
                     // background.
                     if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].targetCount > 1) {
                        if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].costType == 1) {
                           this.shaking = true;
                        }

                        this.blinking = true;
                        this.flashing = true;
                        this.flashTimer = 0;
                     }

                     // Skills pass 0 as the miss chance and the caster's calcCrit as the crit
                     // chance.
                     this.critLevel = rollCrit(0, this.player.calcCrit(this.heroIds[this.selectedHero]));
                     this.phaseStep = 3;
                  }

                  return;
               case 3:
                  // Counts the enemies still holding a turn, to bound the damage loop below.
                  int aliveCount = 0;

                  for(other = 0; other < this.enemyHasTurn.length; ++other) {
                     if(this.enemyHasTurn[other]) {
                        ++aliveCount;
                     }
                  }

                  // Damage is applied to at most as many targets as there are enemies with
                  // enemyHasTurn set, so repeated entries in targetList are not hit twice.
                  for(other = 0; other < this.targetCount && other < aliveCount; ++other) {
                     // Each struck enemy is pushed 5 px left of its slot and gets a popup.
                     this.enemyActors[this.targetList[other]].x = this.enemyPositions[this.targetList[other]][0] - 5;
                     this.enemyActors[this.targetList[other]].showDamage = true;
                     // Damage is a roll between calcMinDamage and calcMaxDamage, scaled by (100 +
                     // attackBonus)% and power%, minus defense, floored at 0. A roll of 100 with
                     // attackBonus 20 and power 150 gives 100 * 120 * 150 / 100 / 100 = 180;
                     // against defense 50 that is 130, or 260 on a crit. The one critLevel rolled
                     // above applies to every target.
                     int baseDamage = ImageLoader.randomRange(this.player.calcMinDamage(this.heroIds[this.selectedHero]), this.player.calcMaxDamage(this.heroIds[this.selectedHero]));
                     int defense;
                     // statusType 4 lowers the defense used by statusValue percent: defense 50
                     // with value 40 counts as 30.
                     if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].statusType == 4) {
                        defense = this.enemies[this.targetList[other]].defense * (100 - this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].statusValue) / 100;
                     } else {
                        defense = this.enemies[this.targetList[other]].defense;
                     }

                     this.enemyActors[this.targetList[other]].damage = subtractClamp(baseDamage * (100 + this.heroActors[this.selectedHero].attackBonus) * this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].power / 100 / 100, defense);
                     if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].statusType == 1) {
                        // ImageLoader.chance with a resistance out of 1000 decides whether the
                        // status is resisted. If not, earlier statuses are cleared and only the
                        // new one is set for statusValue rounds, with a status icon whose action
                        // is 2 for stun, 1 for poison and 0 for confusion.
                        if(!ImageLoader.chance(this.enemies[this.targetList[other]].resistances[0], 1000)) {
                           this.clearEnemyStatus(this.targetList[other]);
                           this.enemyActors[this.targetList[other]].stunTurns = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].statusValue;
                           this.spawnEffect(this.targetList[other], 4, 12, 2, this.enemyActors[this.targetList[other]].x, this.enemyActors[this.targetList[other]].y + 1, false);
                        }
                     } else if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].statusType == 2) {
                        if(!ImageLoader.chance(this.enemies[this.targetList[other]].resistances[1], 1000)) {
                           this.clearEnemyStatus(this.targetList[other]);
                           this.enemyActors[this.targetList[other]].poisonTurns = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].statusValue;
                           // Poison per tick starts at 30% of this hit before any crit doubling,
                           // so a hit of 130 gives 39.
                           this.enemyActors[this.targetList[other]].poisonDamage = this.enemyActors[this.targetList[other]].damage * 30 / 100;
                           this.spawnEffect(this.targetList[other], 4, 12, 1, this.enemyActors[this.targetList[other]].x, this.enemyActors[this.targetList[other]].y + 1, false);
                        }
                     } else if(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].statusType == 3 && !ImageLoader.chance(this.enemies[this.targetList[other]].resistances[2], 1000)) {
                        this.clearEnemyStatus(this.targetList[other]);
                        this.enemyActors[this.targetList[other]].confuseTurns = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].statusValue;
                        this.spawnEffect(this.targetList[other], 4, 12, 0, this.enemyActors[this.targetList[other]].x, this.enemyActors[this.targetList[other]].y + 1, false);
                     }

                     if(this.critLevel == 1) {
                        this.enemyActors[this.targetList[other]].damage = 0;
                     } else if(this.critLevel == 2) {
                        this.blinking = true;
                        this.shaking = true;
                        this.flashing = true;
                        this.flashTimer = 0;
                        this.enemyActors[this.targetList[other]].damage += this.enemyActors[this.targetList[other]].damage;
                     }

                     this.enemies[this.targetList[other]].hp = subtractClamp(this.enemies[this.targetList[other]].hp, this.enemyActors[this.targetList[other]].damage);
                  }

                  // Targets whose hit pose has already finished return to pose 0 now; phaseStep 4
                  // handles the rest.
                  for(other = 0; other < this.targetCount; ++other) {
                     if(this.enemyActors[this.targetList[other]].state != 0 && this.enemyActors[this.targetList[other]].visible && this.enemyActors[this.targetList[other]].isActionDone()) {
                        this.enemyActors[this.targetList[other]].setAction(0);
                     }
                  }

                  this.phaseStep = 4;
                  return;
               case 4:
                  // Waits until every target's hit pose is over, then returns the targets to their
                  // slots and removes the fallen: statuses cleared, burst effect 7, hidden, and no
                  // turn.
                  boolean busy = false;

                  for(other = 0; other < this.targetCount; ++other) {
                     if(this.enemyActors[this.targetList[other]].state != 0 && this.enemyActors[this.targetList[other]].visible) {
                        if(this.enemyActors[this.targetList[other]].isActionDone()) {
                           this.enemyActors[this.targetList[other]].setAction(0);
                        } else {
                           busy = true;
                        }
                     }
                  }

                  if(busy) {
                     return;
                  }

                  for(other = 0; other < this.targetCount; ++other) {
                     this.enemyActors[this.targetList[other]].x = this.enemyPositions[this.targetList[other]][0];
                  }

                  for(other = 0; other < this.targetCount; ++other) {
                     if(this.enemies[this.targetList[other]].hp <= 0) {
                        this.clearEnemyStatus(this.targetList[other]);
                        this.spawnEffect(this.targetList[other], 2, 7, 0, this.enemyActors[this.targetList[other]].x, this.enemyActors[this.targetList[other]].y, false);
                        this.enemyActors[this.targetList[other]].visible = false;
                        this.enemyHasTurn[this.targetList[other]] = false;
                     }
                  }

                  this.frameTimer = 0;
                  this.phaseStep = 5;
                  return;
               case 5:
                  // The caster's turn is spent and endTurn decides what follows; subMode and
                  // phaseStep are reset for the next skill.
                  this.heroHasTurn[this.selectedHero] = false;
                  this.endTurn(this.selectedHero);
                  this.subMode = 0;
                  this.phaseStep = 0;
                  return;
               default:
                  return;
               }
            case 2:
               switch(this.phaseStep) {
               case 0:
                  // Hero targets move as a group, each entry wrapping within 0..heroCount-1; the
                  // list starts as consecutive slots, so the shift keeps them distinct.
                  if(GameCanvas.keyUp) {
                     GameCanvas.clearKeys();

                     for(index = 0; index < this.targetList.length; ++index) {
                        --this.targetList[index];
                        if(this.targetList[index] < 0) {
                           this.targetList[index] = this.heroCount - 1;
                        }
                     }
                  }

                  if(GameCanvas.keyDown) {
                     GameCanvas.clearKeys();

                     for(index = 0; index < this.targetList.length; ++index) {
                        ++this.targetList[index];
                        if(this.targetList[index] > this.heroCount - 1) {
                           this.targetList[index] = 0;
                        }
                     }
                  }

                  if(GameCanvas.keySelect || GameCanvas.keyAction) {
                     GameCanvas.clearKeys();
                     this.paySkillCost();
                     this.animating = true;
                     this.animTimer = 0;
                     this.bannerHero = this.selectedHero;
                     this.skillName = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].name;
                     this.phaseStep = 1;
                  }

                  if(GameCanvas.keyBack) {
                     GameCanvas.clearKeys();
                     this.subMode = 0;
                     this.phaseStep = 0;
                     this.selectedEnemy = 0;
                  }

                  return;
               case 1:
                  // Once the banner has ended, the caster gets effect 13 and the cast pose.
                  if(!this.animating) {
                     this.spawnEffect(this.selectedHero, 5, 13, 0, this.heroActors[this.selectedHero].x, this.heroActors[this.selectedHero].y, true);
                     this.heroActors[this.selectedHero].setAction(3);
                     this.phaseStep = 2;
                  }

                  return;
               case 2:
                  // After the cast pose the caster's pose is set from its getHp and each target
                  // hero gets the skill's effect.
                  if(this.heroActors[this.selectedHero].isActionDone()) {
                     if(this.player.getHp(this.heroIds[this.selectedHero]) <= 0) {
                        this.heroActors[this.selectedHero].setAction(5);
                        this.heroHasTurn[this.selectedHero] = false;
                     } else if(this.player.getHp(this.heroIds[this.selectedHero]) <= this.player.calcMaxHp(this.heroIds[this.selectedHero]) * 3 / 10) {
                        this.heroActors[this.selectedHero].setAction(4);
                     } else {
                        this.heroActors[this.selectedHero].setAction(0);
                     }

                     for(index = 0; index < this.targetList.length; ++index) {
                        this.spawnEffect(this.targetList[index], 5, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction, this.heroActors[this.targetList[index]].x, this.heroActors[this.targetList[index]].y, true);
                     }

                     this.phaseStep = 3;
                  }

                  return;
               case 3:
                  // The skill takes hold only after its effects are gone.
                  if(this.effectsIdle(this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectId, this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].effectAction)) {
                     this.phaseStep = 4;
                  }

                  return;
               case 4:
                  // Applies the skill by targetType: 1 heals heroes not in pose 5, 2 clears
                  // statuses and sets attackBonus, 3 does nothing here, 4 heals every listed hero
                  // including fallen ones, 5 clears statuses.
                  int targetType = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].targetType;
                  int newHp;
                  if(targetType == 1) {
                     for(index = 0; index < this.targetCount; ++index) {
                        if(this.heroActors[this.targetList[index]].state != 5) {
                           // critLevel 3 makes the popups show +N.
                           this.heroActors[this.targetList[index]].showDamage = true;
                           this.critLevel = 3;
                           // Healing is capped at the maximum: getHp + calcMaxHp * power /
                           // 100, limited to calcMaxHp. With calcMaxHp 200, a current value of
                           // 150 and power 40, the result is 230, capped to 200, and the popup
                           // shows +50.
                           newHp = clampSum(this.player.getHp(this.heroIds[this.targetList[index]]), this.player.calcMaxHp(this.heroIds[this.targetList[index]]) * this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].power / 100, this.player.calcMaxHp(this.heroIds[this.targetList[index]]));
                           this.heroActors[this.targetList[index]].damage = newHp - this.player.getHp(this.heroIds[this.targetList[index]]);
                           this.player.setHp(this.heroIds[this.targetList[index]], newHp);
                           if(this.player.getHp(this.heroIds[this.targetList[index]]) > this.player.calcMaxHp(this.heroIds[this.targetList[index]]) * 3 / 10) {
                              this.heroActors[this.targetList[index]].setAction(0);
                           } else if(this.player.getHp(this.heroIds[this.targetList[index]]) <= this.player.calcMaxHp(this.heroIds[this.targetList[index]]) * 3 / 10 && this.player.getHp(this.heroIds[this.targetList[index]]) > 0) {
                              this.heroActors[this.targetList[index]].setAction(4);
                           }
                        }
                     }
                  } else if(targetType == 2) {
                     for(index = 0; index < this.targetCount; ++index) {
                        this.clearStatus(this.targetList[index]);
                        // attackBonus is replaced, not added to: power 30 makes this hero's later
                        // hits deal 130% before defense.
                        this.heroActors[this.targetList[index]].attackBonus = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].power;
                     }
                  } else if(targetType != 3) {
                     // targetType 4 has no downed check, so it also raises heroes whose getHp
                     // value is 0. Their turn flag is not restored until refreshHeroTurns runs at
                     // the end of the phase.
                     if(targetType == 4) {
                        for(index = 0; index < this.targetCount; ++index) {
                           this.heroActors[this.targetList[index]].showDamage = true;
                           this.critLevel = 3;
                           newHp = clampSum(this.player.getHp(this.heroIds[this.targetList[index]]), this.player.calcMaxHp(this.heroIds[this.targetList[index]]) * this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].power / 100, this.player.calcMaxHp(this.heroIds[this.targetList[index]]));
                           this.heroActors[this.targetList[index]].damage = newHp - this.player.getHp(this.heroIds[this.targetList[index]]);
                           this.player.setHp(this.heroIds[this.targetList[index]], newHp);
                           if(this.player.getHp(this.heroIds[this.targetList[index]]) > this.player.calcMaxHp(this.heroIds[this.targetList[index]]) * 3 / 10) {
                              this.heroActors[this.targetList[index]].setAction(0);
                           } else if(this.player.getHp(this.heroIds[this.targetList[index]]) <= this.player.calcMaxHp(this.heroIds[this.targetList[index]]) * 3 / 10 && this.player.getHp(this.heroIds[this.targetList[index]]) > 0) {
                              this.heroActors[this.targetList[index]].setAction(4);
                           }
                        }
                     } else if(targetType == 5) {
                        for(index = 0; index < this.targetCount; ++index) {
                           this.clearStatus(this.targetList[index]);
                        }
                     }
                  }

                  this.phaseStep = 5;
                  return;
               case 5:
                  // Waits three updates so the popups start before the turn passes.
                  ++this.frameTimer;
                  if(this.frameTimer > 2) {
                     this.frameTimer = 0;
                     this.phaseStep = 6;
                  }

                  return;
               case 6:
                  this.menuCursor = 0;
                  this.animStep = 0;
                  this.confusedStep = 0;
                  this.heroHasTurn[this.selectedHero] = false;
                  this.endTurn(this.selectedHero);
                  this.subMode = 0;
                  this.phaseStep = 0;
                  return;
               default:
                  return;
               }
            case 3:
               // The cost notices close on select or action and return to the skill list.
               if(GameCanvas.keyLeft) {
                  GameCanvas.clearKeys();
               }

               if(GameCanvas.keyRight) {
                  GameCanvas.clearKeys();
               }

               if(!GameCanvas.keySelect && !GameCanvas.keyAction) {
                  break;
               }

               GameCanvas.clearKeys();
               this.subMode = 0;
               this.phaseStep = 0;
               return;
            case 4:
               if(GameCanvas.keyLeft) {
                  GameCanvas.clearKeys();
               }

               if(GameCanvas.keyRight) {
                  GameCanvas.clearKeys();
               }

               if(!GameCanvas.keySelect && !GameCanvas.keyAction) {
                  break;
               }

               GameCanvas.clearKeys();
               this.subMode = 0;
               this.phaseStep = 0;
               break;
            default:
               break;
            }

            return;
         case 4:
            switch(this.subMode) {
            case 0:
               // Up at row 0 scrolls the goods list up if it is scrolled; the ticker restarts at x
               // 140.
               if(GameCanvas.keyUp) {
                  GameCanvas.clearKeys();
                  --this.menuCursor;
                  if(this.menuCursor < 0) {
                     if(this.scrollOffset > 0) {
                        --this.scrollOffset;
                     }

                     this.menuCursor = 0;
                  }

                  this.scrollX = -120;
               }

               if(GameCanvas.keyDown) {
                  GameCanvas.clearKeys();
                  ++this.menuCursor;
                  // Moving past row 2 scrolls while goods remain beyond the visible rows; the row
                  // stays at 2 either way.
                  if(this.menuCursor > 2) {
                     if(this.menuCursor + this.scrollOffset < this.shop.goods[0].length) {
                        ++this.scrollOffset;
                     }

                     this.menuCursor = 2;
                  }

                  this.scrollX = -120;
               }

               if(GameCanvas.keyLeft) {
                  GameCanvas.clearKeys();
               }

               if(GameCanvas.keyRight) {
                  GameCanvas.clearKeys();
               }

               // Select opens the quantity screen starting at one unit.
               if(GameCanvas.keySelect) {
                  GameCanvas.clearKeys();
                  this.subMode = 1;
                  this.itemQuantity = 1;
               }

               if(GameCanvas.keyBack) {
                  GameCanvas.clearKeys();
                  this.openCommandMenu(1);
                  return;
               }
               break;
            case 1:
               // Up and down are not cleared here, so the quantity moves once per update while
               // GameCanvas keeps the flag set. Up stops at 1.
               if(GameCanvas.keyUp) {
                  --this.itemQuantity;
                  if(this.itemQuantity <= 0) {
                     this.itemQuantity = 1;
                  }
               }

               if(GameCanvas.keyDown) {
                  ++this.itemQuantity;
                  // Down is capped so the carried stack stays at 99 or less: with 90 carried the
                  // quantity stops at 9, and for an item not carried at 99.
                  if(this.player.table.indexOf(this.shop.goods[0][this.menuCursor + this.scrollOffset].itemId) != -1) {
                     if(this.itemQuantity > 99 - this.player.table.items[this.player.table.indexOf(this.shop.goods[0][this.menuCursor + this.scrollOffset].itemId)].count) {
                        this.itemQuantity = 99 - this.player.table.items[this.player.table.indexOf(this.shop.goods[0][this.menuCursor + this.scrollOffset].itemId)].count;
                     }
                  } else if(this.itemQuantity > 99) {
                     this.itemQuantity = 99;
                  }
               }

               if(GameCanvas.keyLeft) {
                  GameCanvas.clearKeys();
               }

               if(GameCanvas.keyRight) {
                  GameCanvas.clearKeys();
               }

               // Buying checks the 99-unit limit first, then money; on success price * quantity is
               // deducted and the items added. The result notice follows in every case.
               if(GameCanvas.keySelect || GameCanvas.keyAction) {
                  GameCanvas.clearKeys();
                  if(this.player.table.indexOf(this.shop.goods[0][this.menuCursor + this.scrollOffset].itemId) != -1) {
                     if(this.itemQuantity + this.player.table.items[this.player.table.indexOf(this.shop.goods[0][this.menuCursor + this.scrollOffset].itemId)].count > 99) {
                        this.purchaseResult = 2;
                     } else if(this.player.money >= this.shop.goods[0][this.menuCursor + this.scrollOffset].price * this.itemQuantity) {
                        this.player.money -= this.shop.goods[0][this.menuCursor + this.scrollOffset].price * this.itemQuantity;
                        this.player.table.addItem(this.shop.goods[0][this.menuCursor + this.scrollOffset].itemId, this.itemQuantity);
                        this.purchaseResult = 0;
                     } else {
                        this.purchaseResult = 1;
                     }
                  } else if(this.player.money >= this.shop.goods[0][this.menuCursor + this.scrollOffset].price * this.itemQuantity) {
                     this.player.money -= this.shop.goods[0][this.menuCursor + this.scrollOffset].price * this.itemQuantity;
                     this.player.table.addItem(this.shop.goods[0][this.menuCursor + this.scrollOffset].itemId, this.itemQuantity);
                     this.purchaseResult = 0;
                  } else {
                     this.purchaseResult = 1;
                  }

                  this.subMode = 2;
               }

               if(GameCanvas.keyBack) {
                  GameCanvas.clearKeys();
                  this.subMode = 0;
                  return;
               }
               break;
            case 2:
               if(!GameCanvas.keySelect && !GameCanvas.keyAction) {
                  break;
               }

               GameCanvas.clearKeys();
               // Closing the notice returns to the list and resets the quantity; a purchaseResult
               // of 1 is set back to 0.
               if(this.purchaseResult == 1) {
                  this.purchaseResult = 0;
               }

               this.subMode = 0;
               this.itemQuantity = 0;
               break;
            default:
               break;
            }

            return;
         case 5:
            this.updateItemMenu();
            return;
         case 6:
            // defend: raise defense for two turns
            this.heroActors[this.selectedHero].defenseBonus = this.player.calcDefense(this.heroIds[this.selectedHero]) >> 1;
            // defenseBonus is half of calcDefense, so calcDefense 45 gives 22. The count is decremented
            // each time a hero phase ends, so the bonus covers the next enemy phase and the
            // following hero phase, and is cleared when that hero phase closes.
            this.heroActors[this.selectedHero].defenseTurns = 2;
            // Effect 14 marks the defending hero, and the defend command ends the turn at once.
            this.spawnEffect(this.selectedHero, 5, 14, 0, this.heroActors[this.selectedHero].x, this.heroActors[this.selectedHero].y, true);
            this.heroHasTurn[this.selectedHero] = false;
            this.endTurn(this.selectedHero);
            return;
         case 7:
            this.updateSpecialAttack();
            return;
         case 8:
            this.updateEnemyTurn();
            return;
         case 9:
            this.updateResultPanels();
            return;
         case 10:
            // The defeat panel stays for 31 updates before gameOver is set and the scene changes
            // to 47.
            ++this.idleTimer;
            if(this.idleTimer > 30) {
               this.idleTimer = 0;
               this.gameOver = true;
               GameCanvas.sceneId = 47;
            }

            return;
         case 11:
            this.updateVictory();
            return;
         case 12:
            this.updateConfusedHeroes();
            return;
         default:
            return;
         }
      } catch (RuntimeException e) {
         // An exception abandons this update's step and leaves the state as it was, so the same
         // step runs again next update.
         System.out.println(new StringBuffer("逻辑出错").append(e).toString());
      }

   }

   /**
    * Resets the list cursors and skill steps and opens the command ring with its opening
    * animation.
    */
   private void openCommandMenu(int mode) {
      this.animStep = 0;
      this.subMode = 0;
      this.scrollOffset = 0;
      this.phaseStep = 0;
      this.enterX = 0;
      this.enterY = 0;
      this.enterAnim = true;
      this.menuCursor = 0;
      this.state = 1;
   }

   /**
    * Runs one enemy skill over several updates. Step 0 picks targets and spawns the effects, step
    * 1 waits for them and rolls the crit, step 2 applies damage and status, step 3 restores
    * positions and poses, and step 4 waits for hit animations before handing back to enemyStep 0.
    */
   private void enemySkillAttack(int skillSlot) {
      int index;
      int other;
      Item skill;
      switch(this.phaseStep) {
      case 0:
         // The skill is rebuilt from the enemy's skill id at level 0 on every step; only
         // targetCount and targetList carry over between steps.
         skill = new Item(this.enemies[this.actingEnemy].skills[skillSlot], 0);
         this.targetCount = skill.targetCount;
         if(this.targetCount > this.heroCount) {
            this.targetCount = this.heroCount;
         }

         if(skill.targetType == 0) {
            this.targetList = null;
            this.targetList = new int[this.targetCount];

            for(index = 0; index < this.targetList.length; ++index) {
               // Each target starts as a random hero and moves on to the next one that still has a
               // turn, skipping any already picked. heroHasTurn was rebuilt when the hero phase
               // closed, so stunned heroes are passed over unless every standing hero is stunned.
               this.targetList[index] = ImageLoader.randomRange(0, this.heroCount - 1);
               this.targetList[index] = this.nextWithTurn(this.heroHasTurn, this.targetList[index], this.heroCount);

               for(other = 0; other < index; ++other) {
                  if(this.targetList[index] == this.targetList[other]) {
                     ++this.targetList[index];
                     this.targetList[index] = this.nextWithTurn(this.heroHasTurn, this.targetList[index], this.heroCount);
                  }
               }
            }

            // With three or more targets the effect fills a 3 x 3 grid at x 40, 110, 180 and y
            // 100, 170, 240 instead of following the heroes.
            if(this.targetCount >= 3) {
               for(index = 0; index < 3; ++index) {
                  for(other = 0; other < 3; ++other) {
                     this.spawnEffect(0, 3, skill.effectId, skill.effectAction, 40 + index * 70, 100 + other * 70, false);
                  }
               }
            } else {
               for(index = 0; index < this.targetList.length; ++index) {
                  this.spawnEffect(this.targetList[index], 3, skill.effectId, skill.effectAction, this.heroActors[this.targetList[index]].x, this.heroActors[this.targetList[index]].y, false);
               }
            }

            if(this.targetCount > 1) {
               this.blackFill = true;
            }
         }

         this.phaseStep = 1;
         return;
      case 1:
         skill = new Item(this.enemies[this.actingEnemy].skills[skillSlot], 0);
         // Once the effects are gone, multi-target skills blink and flash, and one crit is rolled
         // for all targets with a miss chance of 0.
         if(this.effectsIdle(skill.effectId, skill.effectAction)) {
            this.phaseStep = 2;
            if(this.targetCount > 1) {
               this.blinking = true;
               this.flashing = true;
               this.flashTimer = 0;
            }

            this.critLevel = rollCrit(0, this.enemies[this.actingEnemy].critRate);
            return;
         }
         break;
      case 2:
         skill = new Item(this.enemies[this.actingEnemy].skills[skillSlot], 0);

         for(index = 0; index < this.targetCount; ++index) {
            // Each target takes hit pose 6 and a hit effect, is pushed 5 px right of its slot and
            // gets a popup.
            this.heroActors[this.targetList[index]].setAction(6);
            this.spawnEffect(this.targetList[index], 5, 10, 1, this.heroActors[this.targetList[index]].x, this.heroActors[this.targetList[index]].y + 1, true);
            this.heroActors[this.targetList[index]].x = this.heroPositions[this.targetList[index]][0] + 5;
            this.heroActors[this.targetList[index]].showDamage = true;
            int attack = this.enemies[this.actingEnemy].attack;
            int defense;
            if(skill.statusType == 4) {
               // Hero defense for skills is calcDefense plus any defend bonus. statusType 4 cuts it
               // by statusValue percent.
               defense = (this.player.calcDefense(this.heroIds[this.targetList[index]]) + this.heroActors[this.targetList[index]].defenseBonus) * (100 - skill.statusValue) / 100;
            } else {
               defense = this.player.calcDefense(this.heroIds[this.targetList[index]]) + this.heroActors[this.targetList[index]].defenseBonus;
            }

            // Attack 80, attackBonus 0 and power 150 give 120 before defense; against 40 defense
            // that is 80. It is set before the statuses, so poison takes 30% of this hit.
            this.heroActors[this.targetList[index]].damage = subtractClamp(attack * (100 + this.enemyActors[this.actingEnemy].attackBonus) * skill.power / 100 / 100, defense);

            if(skill.statusType == 1) {
               if(!ImageLoader.chance(this.player.calcResistance(this.heroIds[this.targetList[index]], 0), 1000)) {
                  this.clearStatus(this.targetList[index]);
                  this.heroActors[this.targetList[index]].stunTurns = skill.statusValue;
                  this.spawnEffect(this.targetList[index], 4, 12, 2, this.heroActors[this.targetList[index]].x, this.heroActors[this.targetList[index]].y + 1, true);
               }
            } else if(skill.statusType == 2) {
               if(!ImageLoader.chance(this.player.calcResistance(this.heroIds[this.targetList[index]], 1), 1000)) {
                  this.clearStatus(this.targetList[index]);
                  this.heroActors[this.targetList[index]].poisonTurns = skill.statusValue;
                  this.heroActors[this.targetList[index]].poisonDamage = this.heroActors[this.targetList[index]].damage * 30 / 100;
                  this.spawnEffect(this.targetList[index], 4, 12, 1, this.heroActors[this.targetList[index]].x, this.heroActors[this.targetList[index]].y + 1, true);
               }
            } else if(skill.statusType == 3 && !ImageLoader.chance(this.player.calcResistance(this.heroIds[this.targetList[index]], 2), 1000)) {
               this.clearStatus(this.targetList[index]);
               this.heroActors[this.targetList[index]].confuseTurns = skill.statusValue;
               this.spawnEffect(this.targetList[index], 4, 12, 0, this.heroActors[this.targetList[index]].x, this.heroActors[this.targetList[index]].y + 1, true);
            }
            if(this.critLevel == 1) {
               this.heroActors[this.targetList[index]].damage = 0;
            } else if(this.critLevel == 2) {
               this.blinking = true;
               this.shaking = true;
               this.flashing = true;
               this.flashTimer = 0;
               this.heroActors[this.targetList[index]].damage += this.heroActors[this.targetList[index]].damage;
            }

            this.player.setHp(this.heroIds[this.targetList[index]], subtractClamp(this.player.getHp(this.heroIds[this.targetList[index]]), this.heroActors[this.targetList[index]].damage));
            // Each target's getRage rises by 10 per hit, capped at 100, as with plain strikes.
            this.player.setRage(this.heroIds[this.targetList[index]], clampSum(this.player.getRage(this.heroIds[this.targetList[index]]), 10, 100));
         }

         // Heroes whose hit pose has already ended return to pose 0; steps 3 and 4 repeat this for
         // the rest.
         for(index = 0; index < this.heroCount; ++index) {
            if(this.heroActors[index].state == 6 && this.heroActors[index].isActionDone()) {
               this.heroActors[index].setAction(0);
            }
         }

         this.phaseStep = 3;
         return;
      case 3:
         for(index = 0; index < this.heroCount; ++index) {
            if(this.heroActors[index].state == 6 && this.heroActors[index].isActionDone()) {
               this.heroActors[index].setAction(0);
            }
         }

         // After three updates the targets return to their slots and get poses from their new
         // getHp, and the acting enemy's turn is cleared.
         ++this.frameTimer;
         if(this.frameTimer > 2) {
            for(index = 0; index < this.targetCount; ++index) {
               this.heroActors[this.targetList[index]].x = this.heroPositions[this.targetList[index]][0];
            }

            for(index = 0; index < this.targetCount; ++index) {
               if(this.player.getHp(this.heroIds[this.targetList[index]]) <= 0) {
                  this.heroActors[this.targetList[index]].setAction(5);
                  this.heroHasTurn[this.targetList[index]] = false;
               } else if(this.player.getHp(this.heroIds[this.targetList[index]]) <= this.player.calcMaxHp(this.heroIds[this.targetList[index]]) * 3 / 10) {
                  this.heroActors[this.targetList[index]].setAction(4);
               }
            }

            this.frameTimer = 0;
            this.enemyHasTurn[this.actingEnemy] = false;
            this.phaseStep = 4;
            return;
         }
         break;
      case 4:
         boolean busy = false;

         for(index = 0; index < this.heroCount; ++index) {
            if(this.heroActors[index].state == 6) {
               if(this.heroActors[index].isActionDone()) {
                  this.heroActors[index].setAction(0);
               } else {
                  busy = true;
               }
            }
         }

         // Once no hero is still in the hit pose, control returns to enemyStep 0 to find the next
         // enemy.
         if(!busy) {
            this.enemyStep = 0;
            this.subMode = 0;
            this.phaseStep = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Runs the item menu: pick an item, pick its target, play the effect, then consume one unit and
    * end the turn. The item acted on is always player.table.items[menuCursor + scrollOffset].
    */
   private void updateItemMenu() {
      int index;
      switch(this.subMode) {
      case 0:
         // Back goes straight to state 1 without the ring's opening animation.
         if(GameCanvas.keyBack) {
            GameCanvas.clearKeys();
            this.subMode = 0;
            this.menuCursor = 0;
            this.scrollOffset = 0;
            this.state = 1;
         }

         // With no item table only back works.
         if(this.player.table.items == null) {
            return;
         }

         if(GameCanvas.keyUp) {
            GameCanvas.clearKeys();
            --this.menuCursor;
            if(this.menuCursor < 0) {
               if(this.scrollOffset > 0) {
                  --this.scrollOffset;
               }

               this.menuCursor = 0;
            }

            this.scrollX = -120;
         }

         if(GameCanvas.keyDown) {
            GameCanvas.clearKeys();
            ++this.menuCursor;
            // With three or more items, moving past row 2 scrolls while items remain; with fewer
            // the row is clamped to the last item.
            if(this.player.table.items.length > 2) {
               if(this.menuCursor > 2) {
                  if(this.menuCursor + this.scrollOffset < this.player.table.items.length) {
                     ++this.scrollOffset;
                     this.menuCursor = 2;
                  } else {
                     this.menuCursor = 2;
                  }
               }
            } else if(this.menuCursor > this.player.table.items.length - 1) {
               this.menuCursor = this.player.table.items.length - 1;
            }

            this.scrollX = -120;
         }

         if(GameCanvas.keyLeft) {
            GameCanvas.clearKeys();
         }

         if(GameCanvas.keyRight) {
            GameCanvas.clearKeys();
         }

         if(GameCanvas.keySelect) {
            GameCanvas.clearKeys();
            // Items of category 10 cannot be chosen; select does nothing for them.
            if(this.player.table.items[this.menuCursor + this.scrollOffset].category != 10) {
               this.subMode = 1;
               this.itemQuantity = 1;
               this.selectedEnemy = 0;
               return;
            }
         }
         break;
      case 1:
         // The target pointer wraps through every hero slot, standing or not.
         if(GameCanvas.keyUp) {
            GameCanvas.clearKeys();
            --this.selectedEnemy;
            if(this.selectedEnemy < 0) {
               this.selectedEnemy = this.heroCount - 1;
            }
         }

         if(GameCanvas.keyDown) {
            GameCanvas.clearKeys();
            ++this.selectedEnemy;
            if(this.selectedEnemy > this.heroCount - 1) {
               this.selectedEnemy = 0;
            }
         }

         if(GameCanvas.keySelect || GameCanvas.keyAction) {
            GameCanvas.clearKeys();
            // A category 3 item is consumed and ends the battle through subMode 4 only when
            // randomBattle is set. Otherwise the "cannot use" notice appears and the item is kept.
            if(this.player.table.items[this.menuCursor + this.scrollOffset].category == 3) {
               if(this.randomBattle) {
                  this.player.table.removeItem(this.menuCursor + this.scrollOffset, 1);
                  this.subMode = 4;
               } else {
                  this.subMode = 5;
               }
            } else if(this.player.table.items[this.menuCursor + this.scrollOffset].category == 2) {
               // Category 2 cures statuses: primaryValue 1 stun, 2 poison, 3 confusion, 4 all. The
               // cure skips the effect and popup and goes straight to subMode 3; refreshStatusIcon
               // hides the icon once no status is left.
               if(this.player.table.items[this.menuCursor + this.scrollOffset].targetAll != 0) {
                  for(index = 0; index < this.heroCount; ++index) {
                     switch(this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue) {
                     case 1:
                        this.heroActors[index].stunTurns = 0;
                        break;
                     case 2:
                        this.heroActors[index].poisonDamage = 0;
                        this.heroActors[index].poisonTurns = 0;
                        break;
                     case 3:
                        this.heroActors[index].confuseTurns = 0;
                        break;
                     case 4:
                        this.clearStatus(index);
                        break;
                     default:
                        break;
                     }

                     this.refreshStatusIcon(index);
                  }

                  this.subMode = 3;
               } else {
                  switch(this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue) {
                  case 1:
                     this.heroActors[this.selectedEnemy].stunTurns = 0;
                     break;
                  case 2:
                     this.heroActors[this.selectedEnemy].poisonDamage = 0;
                     this.heroActors[this.selectedEnemy].poisonTurns = 0;
                     break;
                  case 3:
                     this.heroActors[this.selectedEnemy].confuseTurns = 0;
                     break;
                  case 4:
                     this.clearStatus(this.selectedEnemy);
                     break;
                  default:
                     break;
                  }

                  this.refreshStatusIcon(this.selectedEnemy);
                  this.subMode = 3;
               }
            } else if(this.player.table.items[this.menuCursor + this.scrollOffset].targetAll != 0) {
               for(index = 0; index < this.heroCount; ++index) {
                  this.critLevel = 3;
                  this.applyItem(index);
                  if(this.player.getHp(this.heroIds[index]) > 0) {
                     this.spawnEffect(index, 5, 11, 0, this.heroActors[index].x, this.heroActors[index].y, true);
                  }
               }

               this.subMode = 2;
            } else {
               this.critLevel = 3;
               this.applyItem(this.selectedEnemy);
               // A single target still down after applyItem gets the effect only for items whose
               // two values are both above 0; otherwise the cannot-use notice appears and the item
               // is kept.
               if(this.player.getHp(this.heroIds[this.selectedEnemy]) > 0) {
                  this.spawnEffect(this.selectedEnemy, 5, 11, 0, this.heroActors[this.selectedEnemy].x, this.heroActors[this.selectedEnemy].y, true);
                  this.subMode = 2;
               } else if(this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue > 0 && this.player.table.items[this.menuCursor + this.scrollOffset].secondaryValue > 0) {
                  this.spawnEffect(this.selectedEnemy, 5, 11, 0, this.heroActors[this.selectedEnemy].x, this.heroActors[this.selectedEnemy].y, true);
                  this.subMode = 2;
               } else {
                  this.subMode = 5;
               }
            }
         }

         if(GameCanvas.keyBack) {
            GameCanvas.clearKeys();
            this.subMode = 0;
            this.selectedEnemy = 0;
            return;
         }
         break;
      case 2:
         // Once effect 11 is gone, popups start on the standing targets.
         if(this.effectsIdle(11, 0)) {
            if(this.player.table.items[this.menuCursor + this.scrollOffset].targetAll != 0) {
               for(index = 0; index < this.heroCount; ++index) {
                  this.critLevel = 3;
                  if(this.player.getHp(this.heroIds[index]) > 0) {
                     this.heroActors[index].showDamage = true;
                  }
               }
            } else {
               this.critLevel = 3;
               if(this.player.getHp(this.heroIds[this.selectedEnemy]) > 0) {
                  this.heroActors[this.selectedEnemy].showDamage = true;
               }
            }

            this.subMode = 3;
            return;
         }
         break;
      case 3:
         // freeAction 0 spends the hero's turn; any other value leaves it set, so endTurn may hand
         // the next action to this same hero. One unit is removed in both cases.
         if(this.player.table.items[this.menuCursor + this.scrollOffset].freeAction == 0) {
            this.heroHasTurn[this.selectedHero] = false;
         }

         this.player.table.removeItem(this.menuCursor + this.scrollOffset, 1);
         this.endTurn(this.selectedHero);
         return;
      case 4:
         if(!GameCanvas.keySelect && !GameCanvas.keyAction) {
            break;
         }

         GameCanvas.clearKeys();
         // After the escape notice, confirm leaves the battle through scene 47.
         GameCanvas.sceneId = 47;
         return;
      case 5:
         if(!GameCanvas.keySelect && !GameCanvas.keyAction) {
            break;
         }

         GameCanvas.clearKeys();
         // Closing the cannot-use notice returns to target choice.
         this.subMode = 1;
         break;
      default:
         break;
      }

   }

   /**
    * Fells every enemy in four steps, with menuCursor as the step: 0 starts a red blink and a
    * shake, 1 waits for paint to finish both (which clears redFill) and then sets each living
    * enemy's hp to 0 behind a burst, 2 waits for the bursts, 3 calls endTurn, which finds every
    * enemy at 0 and starts the victory.
    */
   private void updateSpecialAttack() {
      switch(this.menuCursor) {
      case 0:
         this.redFill = true;
         this.blinking = true;
         this.shaking = true;
         this.menuCursor = 1;
         return;
      case 1:
         if(!this.shaking && !this.blinking && !this.redFill) {
            for(int index = 0; index < this.enemies.length; ++index) {
               if(this.enemies[index].hp > 0) {
                  this.enemies[index].hp = 0;
                  this.clearEnemyStatus(index);
                  this.enemyActors[index].visible = false;
                  this.spawnEffect(index, 2, 7, 0, this.enemyActors[index].x, this.enemyActors[index].y, false);
               }
            }

            this.menuCursor = 2;
            return;
         }
         break;
      case 2:
         if(this.effectsIdle(7, 0)) {
            this.menuCursor = 3;
            return;
         }
         break;
      case 3:
         this.menuCursor = 0;
         this.endTurn(this.selectedHero);
         break;
      default:
         break;
      }

   }

   /**
    * Returns true when no visible effect has both this effectId and this action as its state.
    * Callers poll it on each update to wait until an effect has played out.
    */
   private boolean effectsIdle(int effectId, int action) {
      boolean busy = false;

      for(int index = 0; index < this.effectCount; ++index) {
         if(this.effects[index].effectId == effectId && this.effects[index].state == action) {
            if(this.effects[index].kind != 2 && this.effects[index].kind != 5) {
               if(this.effects[index].visible) {
                  busy = true;
                  break;
               }
            } else if(this.effects[index].visible) {
               busy = true;
               break;
            }
         }
      }

      if(!busy) {
         return true;
      }

      return false;
   }

   /**
    * Called when a hero's action is over. It checks for victory, applies heroIndex's poison tick,
    * then hands control to the first hero still holding a turn (state 0, or state 12 if that hero
    * is confused). With none left it ticks hero statuses, rebuilds both turn arrays and starts the
    * enemy phase.
    */
   private void endTurn(int heroIndex) {
      this.heroTurnFound = false;
      boolean allDead = true;

      int index;
      for(index = 0; index < this.enemies.length; ++index) {
         if(this.enemies[index].hp > 0) {
            allDead = false;
         }
      }

      // Victory: the panel fields are reset and needsReset set, so updateVictory computes rewards
      // on its first update; standing heroes take pose 7.
      if(allDead) {
         this.menuCursor = 0;
         this.resultShown = false;
         this.slideX = 0;
         this.victoryReady = false;
         this.needsReset = true;

         for(index = 0; index < this.heroCount; ++index) {
            if(this.player.getHp(this.heroIds[index]) > 0) {
               this.heroActors[index].setAction(7);
            }
         }

         this.state = 11;
         return;
      }

      // Poison ticks each time this hero ends a turn, with critLevel 0 so the popup shows -N; the
      // hero may fall from it.
      if(this.heroActors[heroIndex].poisonTurns > 0) {
         this.heroActors[heroIndex].showDamage = true;
         this.heroActors[heroIndex].damageOffsetX = 0;
         this.heroActors[heroIndex].damageOffsetY = 0;
         this.critLevel = 0;
         this.heroActors[heroIndex].damage = this.heroActors[heroIndex].poisonDamage;
         this.player.setHp(this.heroIds[heroIndex], subtractClamp(this.player.getHp(this.heroIds[heroIndex]), this.heroActors[heroIndex].damage));
         if(this.player.getHp(this.heroIds[heroIndex]) <= 0) {
            this.heroActors[heroIndex].setAction(5);
            this.heroHasTurn[heroIndex] = false;
         } else if(this.player.getHp(this.heroIds[heroIndex]) <= this.player.calcMaxHp(this.heroIds[heroIndex]) * 3 / 10) {
            this.heroActors[heroIndex].setAction(4);
         }
      }

      index = 0;

      // Heroes are scanned in slot order, so the lowest slot still holding a turn acts next, not
      // the one after heroIndex.
      while(index < this.heroHasTurn.length) {
         if(!this.heroHasTurn[index]) {
            ++index;
            continue;
         }

         if(this.heroActors[index].confuseTurns > 0) {
            this.heroTurnFound = true;
            this.confusedStep = 0;
            this.state = 12;
         } else {
            this.heroTurnFound = true;
            this.selectedHero = index;
            this.state = 0;
         }
         break;
      }

      if(!this.heroTurnFound) {
         // every hero has acted: tick hero status effects and pass to the enemies
         this.menuCursor = 0;
         this.selectedHero = 0;

         // Each counter drops by 1 when the hero phase ends. When one reaches 0, the hero's first
         // visible icon is hidden if it matches that status: effect 12 with action 2 for stun, 1
         // for poison, 0 for confusion, or effect 14 for defense.
         for(index = 0; index < this.heroCount; ++index) {
            if(this.heroActors[index].defenseTurns > 0) {
               --this.heroActors[index].defenseTurns;
               if(this.heroActors[index].defenseTurns == 0) {
                  this.heroActors[index].defenseBonus = 0;
                  if(this.findHeroStatusEffect(index) >= 0 && this.effects[this.findHeroStatusEffect(index)].kind == 4 && this.effects[this.findHeroStatusEffect(index)].onHero && this.effects[this.findHeroStatusEffect(index)].effectId == 14 && this.effects[this.findHeroStatusEffect(index)].state == 0) {
                     this.effects[this.findHeroStatusEffect(index)].visible = false;
                  }
               }
            }

            if(this.heroActors[index].stunTurns > 0) {
               --this.heroActors[index].stunTurns;
               if(this.heroActors[index].stunTurns == 0 && this.findHeroStatusEffect(index) >= 0 && this.effects[this.findHeroStatusEffect(index)].kind == 4 && this.effects[this.findHeroStatusEffect(index)].onHero && this.effects[this.findHeroStatusEffect(index)].effectId == 12 && this.effects[this.findHeroStatusEffect(index)].state == 2) {
                  this.effects[this.findHeroStatusEffect(index)].visible = false;
               }
            }

            if(this.heroActors[index].poisonTurns > 0) {
               --this.heroActors[index].poisonTurns;
               // Poison weakens each round to two thirds: 39 becomes 26, then 17.
               this.heroActors[index].poisonDamage = (this.heroActors[index].poisonDamage << 1) / 3;
               if(this.heroActors[index].poisonTurns == 0) {
                  this.heroActors[index].poisonDamage = 0;
                  if(this.findHeroStatusEffect(index) >= 0 && this.effects[this.findHeroStatusEffect(index)].kind == 4 && this.effects[this.findHeroStatusEffect(index)].onHero && this.effects[this.findHeroStatusEffect(index)].effectId == 12 && this.effects[this.findHeroStatusEffect(index)].state == 1) {
                     this.effects[this.findHeroStatusEffect(index)].visible = false;
                  }
               }
            }

            if(this.heroActors[index].confuseTurns > 0) {
               --this.heroActors[index].confuseTurns;
               if(this.heroActors[index].confuseTurns == 0 && this.findHeroStatusEffect(index) >= 0 && this.effects[this.findHeroStatusEffect(index)].kind == 4 && this.effects[this.findHeroStatusEffect(index)].onHero && this.effects[this.findHeroStatusEffect(index)].effectId == 12 && this.effects[this.findHeroStatusEffect(index)].state == 0) {
                  this.effects[this.findHeroStatusEffect(index)].visible = false;
               }
            }

            this.refreshStatusIcon(index);
         }

         // Both turn arrays are rebuilt from the current getHp, visibility and stun counters
         // before the enemies act.
         this.refreshHeroTurns();
         this.refreshEnemyTurns();
         // When every standing hero is stunned, the enemies would find no target: the standing
         // heroes are offered to them. The enemy phase's end rebuilds the turns again.
         boolean anyTarget = false;
         for(index = 0; index < this.heroCount; ++index) {
            anyTarget |= this.heroHasTurn[index];
         }

         if(!anyTarget) {
            for(index = 0; index < this.heroCount; ++index) {
               this.heroHasTurn[index] = this.player.getHp(this.heroIds[index]) > 0;
            }
         }

         // enemyStep 0 begins with the first enemy whose enemyHasTurn flag is set.
         this.enemyStep = 0;
         this.state = 8;
      }
   }

   /**
    * Runs the enemy phase one update at a time: find the next enemy with a turn, pause, apply its
    * poison, choose an action and carry it out. When no enemy is left it ticks enemy statuses and
    * starts the next hero round.
    */
   private void updateEnemyTurn() {
      int index;
      int effectIndex;
      switch(this.enemyStep) {
      case 0:
         boolean found = false;

         for(index = 0; index < this.enemyHasTurn.length; ++index) {
            if(this.enemyHasTurn[index]) {
               found = true;
               this.actingEnemy = index;
               break;
            }
         }

         if(found) {
            // Each enemy waits 11 updates before acting, which spaces the enemies' turns apart.
            ++this.frameTimer;
            if(this.frameTimer > 10) {
               this.frameTimer = 0;
               // Poison is applied before the enemy acts. If it kills the enemy, enemyStep stays 0
               // and the next enemy is taken on a later update.
               if(this.enemyActors[this.actingEnemy].poisonTurns > 0) {
                  this.enemyActors[this.actingEnemy].showDamage = true;
                  this.enemyActors[this.actingEnemy].damageOffsetX = 0;
                  this.enemyActors[this.actingEnemy].damageOffsetY = 0;
                  this.critLevel = 0;
                  this.enemyActors[this.actingEnemy].damage = this.enemyActors[this.actingEnemy].poisonDamage;
                  this.enemies[this.actingEnemy].hp = subtractClamp(this.enemies[this.actingEnemy].hp, this.enemyActors[this.actingEnemy].poisonDamage);
                  if(this.enemies[this.actingEnemy].hp <= 0) {
                     this.clearEnemyStatus(this.actingEnemy);
                     this.spawnEffect(this.actingEnemy, 2, 7, 0, this.enemyActors[this.actingEnemy].x, this.enemyActors[this.actingEnemy].y, false);
                     this.enemyActors[this.actingEnemy].visible = false;
                     this.enemyHasTurn[this.actingEnemy] = false;
                     return;
                  }

                  this.enemyStep = 1;
                  return;
               }

               this.enemyStep = 1;
               return;
            }
            break;
         }

         // every enemy has acted: tick enemy status effects and start a new round
         this.heroTurnFound = true;
         this.menuCursor = 0;

         for(index = 0; index < this.enemyCount; ++index) {
            if(this.enemyActors[index].defenseTurns > 0) {
               --this.enemyActors[index].defenseTurns;
               if(this.enemyActors[index].defenseTurns == 0) {
                  this.enemyActors[index].defenseBonus = 0;
                  if((effectIndex = this.findEnemyStatusEffect(index)) >= 0 && this.effects[effectIndex].kind == 4 && !this.effects[effectIndex].onHero && this.effects[effectIndex].effectId == 14 && this.effects[effectIndex].state == 0) {
                     this.effects[effectIndex].visible = false;
                  }
               }
            }

            if(this.enemyActors[index].stunTurns > 0) {
               --this.enemyActors[index].stunTurns;
               if(this.enemyActors[index].stunTurns == 0 && (effectIndex = this.findEnemyStatusEffect(index)) >= 0 && this.effects[effectIndex].kind == 4 && !this.effects[effectIndex].onHero && this.effects[effectIndex].effectId == 12 && this.effects[effectIndex].state == 2) {
                  this.effects[effectIndex].visible = false;
               }
            }

            if(this.enemyActors[index].poisonTurns > 0) {
               --this.enemyActors[index].poisonTurns;
               this.enemyActors[index].poisonDamage = (this.enemyActors[index].poisonDamage << 1) / 3;
               if(this.enemyActors[index].poisonTurns == 0) {
                  this.enemyActors[index].poisonDamage = 0;
                  if((effectIndex = this.findEnemyStatusEffect(index)) >= 0 && this.effects[effectIndex].kind == 4 && !this.effects[effectIndex].onHero && this.effects[effectIndex].effectId == 12 && this.effects[effectIndex].state == 1) {
                     this.effects[effectIndex].visible = false;
                  }
               }
            }

            if(this.enemyActors[index].confuseTurns > 0) {
               --this.enemyActors[index].confuseTurns;
               if(this.enemyActors[index].confuseTurns == 0 && (effectIndex = this.findEnemyStatusEffect(index)) >= 0 && this.effects[effectIndex].kind == 4 && !this.effects[effectIndex].onHero && this.effects[effectIndex].effectId == 12 && this.effects[effectIndex].state == 0) {
                  this.effects[effectIndex].visible = false;
               }
            }
         }

         // Both turn arrays are rebuilt here, which also withdraws the flags endTurn gave stunned
         // heroes so they could be targeted.
         this.refreshHeroTurns();
         this.refreshEnemyTurns();
         boolean allDead = true;

         for(index = 0; index < this.enemies.length; ++index) {
            if(this.enemies[index].hp > 0) {
               allDead = false;
               break;
            }
         }

         // If poison or an ally's strike felled the last enemy, endTurn(0) sees that and starts
         // the victory.
         if(allDead) {
            this.menuCursor = 0;
            this.animStep = 0;
            this.confusedStep = 0;
            this.endTurn(0);
            this.subMode = 0;
            this.phaseStep = 0;
            return;
         }

         boolean anyHero = false;

         for(index = 0; index < this.heroHasTurn.length; ++index) {
            if(this.heroHasTurn[index]) {
               anyHero = true;
               break;
            }
         }

         // State 12 first lets confused heroes act on their own and then hands over to state 0;
         // selectedHero starts at the first hero with a turn.
         if(anyHero) {
            this.selectedHero = 0;
            this.selectedHero = this.nextWithTurn(this.heroHasTurn, 0, this.heroCount);
            this.confusedStep = 0;
            this.state = 12;
            return;
         }

         // When no hero can act, for instance when every standing hero is stunned, endTurn(0)
         // finds no turn, ticks the hero statuses and starts another enemy phase; it also applies
         // hero 0's poison tick.
         this.menuCursor = 0;
         this.animStep = 0;
         this.confusedStep = 0;
         this.endTurn(0);
         this.subMode = 0;
         this.phaseStep = 0;
         return;
      case 1:
         int roll;
         // A confused enemy picks an ally on most rolls and a hero only on a roll of 0.
         if(this.enemyActors[this.actingEnemy].confuseTurns > 0) {
            // a confused enemy usually strikes one of its own side
            roll = ImageLoader.randomRange(0, 5);
            if(roll != 0) {
               this.enemyTarget = ImageLoader.randomRange(0, this.enemyCount - 1);
               // A pick that is down or is the attacker itself leaves enemyStep at 1, so the choice
               // is rolled again on the next update.
               if(this.enemies[this.enemyTarget].hp > 0 && this.enemyTarget != this.actingEnemy) {
                  this.enemyStep = 3;
               }

               int visibleCount = 0;

               for(index = 0; index < this.enemyActors.length; ++index) {
                  if(this.enemyActors[index].visible) {
                     ++visibleCount;
                  }
               }

               if(visibleCount == 1) {
                  this.enemyHasTurn[this.actingEnemy] = false;
               }
            } else {
               // A picked hero without a turn leaves enemyStep at 1, so the choice is rolled again
               // next update.
               this.enemyTarget = ImageLoader.randomRange(0, this.heroCount - 1);
               if(this.heroHasTurn[this.enemyTarget]) {
                  this.enemyStep = 2;
               }
            }
         } else {
            // An enemy that is not confused uses a skill only on a roll of 0 and only if skills[0]
            // is 0 or more; a negative id means no skill. With two skills either slot is chosen at
            // random.
            roll = ImageLoader.randomRange(0, 5);
            if(roll == 0) {
               if(this.enemies[this.actingEnemy].skills[0] >= 0) {
                  if(this.enemies[this.actingEnemy].skills[1] >= 0) {
                     if(ImageLoader.randomRange(0, 1) == 0) {
                        this.enemyStep = 4;
                     } else {
                        this.enemyStep = 5;
                     }
                  } else {
                     this.enemyStep = 4;
                  }
               } else {
                  // Without skills it falls back to a plain strike; a picked hero without a turn
                  // leaves enemyStep at 1 for another try.
                  this.enemyTarget = ImageLoader.randomRange(0, this.heroCount - 1);
                  if(this.heroHasTurn[this.enemyTarget]) {
                     this.enemyStep = 2;
                     this.enemyAttackStep = 0;
                  }
               }
            } else {
               this.enemyTarget = ImageLoader.randomRange(0, this.heroCount - 1);
               if(this.heroHasTurn[this.enemyTarget]) {
                  this.enemyStep = 2;
               }
            }
         }

         // Every path leaves enemyAttackStep at 0, so the chosen action starts from its first
         // step.
         this.enemyAttackStep = 0;
         return;
      case 2:
         switch(this.enemyAttackStep) {
         case 0:
            boolean reachedX = false;
            boolean reachedY = false;
            // The enemy closes a fifth of the slot distance per update. Enemy slot x 60 and hero
            // slot x 180 give stepX (180 - 80) / 5 = 20, so an enemy at 60 reaches 160, where 160
            // + 20 is no longer below 180, after five updates.
            int stepX = (this.heroPositions[this.enemyTarget][0] - (this.enemyPositions[this.actingEnemy][0] + 20)) / 5;
            int stepY = Math.abs(this.heroPositions[this.enemyTarget][1] - (this.enemyPositions[this.actingEnemy][1] + 1)) / 5;
            if(this.enemyActors[this.actingEnemy].x + 20 < this.heroActors[this.enemyTarget].x) {
               this.enemyActors[this.actingEnemy].x += stepX;
            } else {
               reachedX = true;
            }

            // Vertically the enemy moves stepY at a time until it is within stepY of the hero's y;
            // when the slots line up, stepY is 0 and y counts as reached at once.
            if(this.enemyActors[this.actingEnemy].y + 1 > this.heroActors[this.enemyTarget].y + stepY) {
               this.enemyActors[this.actingEnemy].y -= stepY;
            } else if(this.enemyActors[this.actingEnemy].y + 1 < this.heroActors[this.enemyTarget].y - stepY) {
               this.enemyActors[this.actingEnemy].y += stepY;
            } else {
               reachedY = true;
            }

            if(reachedX && reachedY) {
               this.enemyActors[this.actingEnemy].setAction(1);
               this.enemyAttackStep = 1;
               return;
            }
            return;
         case 1:
            // After the enemy's swing the hero takes the hit pose and effect, and the miss chance
            // is the hero's calcDodge.
            if(this.enemyActors[this.actingEnemy].isActionDone()) {
               this.heroActors[this.enemyTarget].setAction(6);
               this.spawnEffect(this.enemyTarget, 5, 10, 1, this.heroActors[this.enemyTarget].x, this.heroActors[this.enemyTarget].y, true);
               this.enemyActors[this.actingEnemy].setAction(0);
               // The target hero's calcDodge is the miss chance and the enemy's critRate the crit
               // chance.
               this.critLevel = rollCrit(this.player.calcDodge(this.heroIds[this.enemyTarget]), this.enemies[this.actingEnemy].critRate);
               this.enemyAttackStep = 2;
               return;
            }
            return;
         case 2:
            // Each hit taken adds 10 to the hero's getRage gauge, capped at 100, so 95 becomes
            // 100. That gauge pays for costType 1 skills.
            this.player.setRage(this.heroIds[this.enemyTarget], clampSum(this.player.getRage(this.heroIds[this.enemyTarget]), 10, 100));
            this.heroActors[this.enemyTarget].x = this.heroPositions[this.enemyTarget][0] + 5;
            this.heroActors[this.enemyTarget].showDamage = true;
            // Plain enemy damage is attack minus the sum of calcDefense and defenseBonus, floored at
            // 0. Attack 70 against calcDefense 40 plus a defend bonus of 20 gives 10, or 20 on a
            // crit.
            this.heroActors[this.enemyTarget].damage = subtractClamp(this.enemies[this.actingEnemy].attack, this.player.calcDefense(this.heroIds[this.enemyTarget]) + this.heroActors[this.enemyTarget].defenseBonus);
            if(this.critLevel == 1) {
               this.heroActors[this.enemyTarget].damage = 0;
            } else if(this.critLevel == 2) {
               this.blinking = true;
               this.shaking = true;
               this.flashing = true;
               this.flashTimer = 0;
               this.heroActors[this.enemyTarget].damage += this.heroActors[this.enemyTarget].damage;
            }

            this.player.setHp(this.heroIds[this.enemyTarget], subtractClamp(this.player.getHp(this.heroIds[this.enemyTarget]), this.heroActors[this.enemyTarget].damage));
            this.enemyAttackStep = 3;
            return;
         case 3:
            // Waits for the hit pose to end. The low-health test here is getHp * 10 / 3 <=
            // calcMaxHp: with calcMaxHp 200, 60 gives 200 (pose 4) and 61 gives 203 (pose 0), the
            // same split as calcMaxHp * 3 / 10.
            if(this.heroActors[this.enemyTarget].state == 6 && this.heroActors[this.enemyTarget].isActionDone()) {
               if(this.player.getHp(this.heroIds[this.enemyTarget]) <= 0) {
                  this.heroActors[this.enemyTarget].setAction(5);
                  this.heroHasTurn[this.enemyTarget] = false;
               } else if(this.player.getHp(this.heroIds[this.enemyTarget]) * 10 / 3 <= this.player.calcMaxHp(this.heroIds[this.enemyTarget])) {
                  this.heroActors[this.enemyTarget].setAction(4);
               } else {
                  this.heroActors[this.enemyTarget].setAction(0);
               }

               this.enemyStep = 0;
               // The enemy returns to its slot.
               this.enemyActors[this.actingEnemy].x = this.enemyPositions[this.actingEnemy][0];
               this.enemyActors[this.actingEnemy].y = this.enemyPositions[this.actingEnemy][1];
               // Clearing the flag marks this enemy as having acted. enemyStep 0 then picks the
               // next one.
               this.enemyHasTurn[this.actingEnemy] = false;
               this.frameTimer = 0;
               this.enemyAttackStep = 0;
            }
            return;
         default:
            return;
         }
      case 3:
         switch(this.enemyAttackStep) {
         case 0:
            boolean reachedX = false;
            boolean reachedY = false;
            // Both ends of this approach are enemies: enemyTarget holds the struck ally's index.
            int stepX = (this.enemyPositions[this.enemyTarget][0] - (this.enemyPositions[this.actingEnemy][0] + 20)) / 5;
            int stepY = Math.abs(this.enemyPositions[this.enemyTarget][1] - this.enemyPositions[this.actingEnemy][1]) / 5;
            if(this.enemyActors[this.actingEnemy].x + 20 < this.enemyActors[this.enemyTarget].x) {
               this.enemyActors[this.actingEnemy].x += stepX;
            } else {
               reachedX = true;
            }

            if(this.enemyActors[this.actingEnemy].y > this.enemyActors[this.enemyTarget].y + stepY) {
               this.enemyActors[this.actingEnemy].y -= stepY;
            } else if(this.enemyActors[this.actingEnemy].y < this.enemyActors[this.enemyTarget].y - stepY) {
               this.enemyActors[this.actingEnemy].y += stepY;
            } else {
               reachedY = true;
            }

            if(reachedX && reachedY) {
               this.enemyActors[this.actingEnemy].setAction(1);
               this.enemyAttackStep = 1;
               return;
            }
            return;
         case 1:
            // After the swing the struck ally takes pose 2, and the roll uses its own dodgeRate as
            // the miss chance.
            if(this.enemyActors[this.actingEnemy].state == 1 && this.enemyActors[this.actingEnemy].isActionDone()) {
               this.enemyActors[this.actingEnemy].setAction(0);
               this.enemyActors[this.enemyTarget].setAction(2);
               this.critLevel = rollCrit(this.enemies[this.enemyTarget].dodgeRate, this.enemies[this.actingEnemy].critRate);
               this.enemyAttackStep = 2;
               return;
            }
            return;
         case 2:
            this.spawnEffect(this.enemyTarget, 5, 10, 1, this.enemyActors[this.enemyTarget].x, this.enemyActors[this.enemyTarget].y, false);
            this.enemyActors[this.enemyTarget].x = this.enemyPositions[this.enemyTarget][0] + 5;
            this.enemyActors[this.enemyTarget].showDamage = true;
            // Damage to an ally is the attacker's attack minus the target's defense, floored at 0,
            // doubled on a crit.
            this.enemyActors[this.enemyTarget].damage = subtractClamp(this.enemies[this.actingEnemy].attack, this.enemies[this.enemyTarget].defense);
            if(this.critLevel == 1) {
               this.enemyActors[this.enemyTarget].damage = 0;
            } else if(this.critLevel == 2) {
               this.blinking = true;
               this.shaking = true;
               this.flashing = true;
               this.flashTimer = 0;
               this.enemyActors[this.enemyTarget].damage += this.enemyActors[this.enemyTarget].damage;
            }

            this.enemies[this.enemyTarget].hp = subtractClamp(this.enemies[this.enemyTarget].hp, this.enemyActors[this.enemyTarget].damage);
            // A felled ally is cleared, hidden behind burst 7 and loses its turn at once.
            if(this.enemies[this.enemyTarget].hp <= 0) {
               this.clearEnemyStatus(this.enemyTarget);
               this.spawnEffect(this.enemyTarget, 2, 7, 0, this.enemyActors[this.enemyTarget].x, this.enemyActors[this.enemyTarget].y, false);
               this.enemyActors[this.enemyTarget].visible = false;
               this.enemyHasTurn[this.enemyTarget] = false;
            }

            if(this.enemyActors[this.enemyTarget].state == 2 && this.enemyActors[this.enemyTarget].isActionDone()) {
               this.enemyActors[this.enemyTarget].setAction(0);
            }

            this.enemyAttackStep = 3;
            return;
         case 3:
            // The attacker goes home and its turn ends once the ally is back in pose 0.
            if(this.enemyActors[this.enemyTarget].state == 0) {
               this.enemyActors[this.actingEnemy].x = this.enemyPositions[this.actingEnemy][0];
               this.enemyActors[this.actingEnemy].y = this.enemyPositions[this.actingEnemy][1];
               this.enemyHasTurn[this.actingEnemy] = false;
               this.frameTimer = 0;
               this.enemyStep = 0;
               this.enemyAttackStep = 0;
               return;
            }

            if(this.enemyActors[this.enemyTarget].state == 2 && this.enemyActors[this.enemyTarget].isActionDone()) {
               this.enemyActors[this.enemyTarget].setAction(0);
            }
            return;
         default:
            return;
         }
      case 4:
         this.enemySkillAttack(0);
         return;
      case 5:
         this.enemySkillAttack(1);
         break;
      default:
         break;
      }

   }

   /**
    * Shows the drop panel (menuCursor 0), then one level-up panel per upgradeList row (menuCursor
    * 1). Each panel slides in 60 px per update to rest at slideX 240 after four updates, waits for
    * select or action, slides out to 480, then the next panel starts or the scene changes to 47.
    * GameCanvas.paused is held true while a panel moves.
    */
   private void updateResultPanels() {
      if(this.menuCursor == 0) {
         if(!this.slidingOut) {
            GameCanvas.paused = true;
            this.slideX += 60;
            if(this.slideX >= 240) {
               this.slideX = 240;
               this.victoryReady = true;
               GameCanvas.paused = false;
            }
         }

         if(this.victoryReady && (GameCanvas.keySelect || GameCanvas.keyAction)) {
            GameCanvas.clearKeys();
            this.slidingOut = true;
            this.victoryReady = false;
            GameCanvas.paused = true;
         }

         if(this.slidingOut) {
            this.slideX += 60;
            if(this.slideX >= 480) {
               this.slideX = 0;
               this.resultShown = false;
               this.slidingOut = false;
               this.slideX = 0;
               // Level-up panels follow only when some hero levelled; otherwise the battle ends
               // here.
               if(this.rewardCount > 0) {
                  this.menuCursor = 1;
                  return;
               }

               this.menuCursor = 0;
               GameCanvas.sceneId = 47;
               return;
            }
         }
      } else if(this.menuCursor == 1) {
         if(!this.slidingOut) {
            GameCanvas.paused = true;
            this.slideX += 60;
            if(this.slideX >= 240) {
               this.slideX = 240;
               this.victoryReady = true;
               GameCanvas.paused = false;
            }
         }

         if(this.victoryReady && (GameCanvas.keySelect || GameCanvas.keyAction)) {
            GameCanvas.clearKeys();
            this.slidingOut = true;
            this.victoryReady = false;
            GameCanvas.paused = true;
         }

         if(this.slidingOut) {
            this.slideX += 60;
            if(this.slideX >= 480) {
               this.slideX = 0;
               this.resultShown = false;
               this.slidingOut = false;
               this.slideX = 0;
               // After each level-up panel the next row follows, until all rewardCount rows have
               // been shown.
               ++this.upgradeIndex;
               if(this.upgradeIndex >= this.rewardCount) {
                  this.menuCursor = 0;
                  this.upgradeIndex = 0;
                  GameCanvas.sceneId = 47;
               }

               GameCanvas.paused = false;
            }
         }
      }

   }

   /**
    * Victory state. The needsReset block runs once, handing out gold, drops, quest kills,
    * getMana recovery and experience. After that, each update waits for the remaining effects
    * and slides the victory panel before moving to state 9.
    */
   private void updateVictory() {
      int index;
      int other;
      if(this.needsReset) {
         this.goldGained = 0;
         this.dropList = null;
         // Ten rows are enough: each enemy adds at most one drop and there are at most five
         // enemies.
         this.dropList = new int[10][2];
         this.dropCount = 0;

         for(index = 0; index < this.dropList.length; ++index) {
            this.dropList[index][0] = -1;
            this.dropList[index][1] = -1;
         }

         for(index = 0; index < this.enemies.length; ++index) {
            // Gold is summed from every enemy and added to the party's money at once.
            this.goldGained += this.enemies[index].gold;
         }

         this.player.money += this.goldGained;

         for(index = 0; index < this.enemies.length; ++index) {
            // Each enemy drops with chance 20 in 100, and its level / 30 picks the tier: a level
            // 45 enemy draws from dropTable[1].
            if(ImageLoader.chance(20, 100)) {
               int tier;
               int pick;
               if(this.enemies[index].level / 30 == 0) {
                  tier = 0;
                  pick = ImageLoader.randomRange(0, dropTable[0].length - 1);
               } else if(this.enemies[index].level / 30 == 1) {
                  tier = 1;
                  pick = ImageLoader.randomRange(0, dropTable[1].length - 1);
               } else {
                  tier = 2;
                  pick = ImageLoader.randomRange(0, dropTable[2].length - 1);
               }

               boolean isNew = true;

               // A repeated item raises the count of its existing row instead of taking a new one.
               for(other = 0; other < this.dropCount; ++other) {
                  if(this.dropList[other][0] == dropTable[tier][pick]) {
                     ++this.dropList[other][1];
                     isNew = false;
                     break;
                  }
               }

               if(isNew) {
                  this.dropList[this.dropCount][0] = dropTable[tier][pick];
                  this.dropList[this.dropCount][1] = 1;
                  ++this.dropCount;
               }
            }
         }

         if(this.dropCount > 0) {
            for(index = 0; index < this.dropList.length; ++index) {
               // In chapter 27 on map 17 a roll above 10 replaces the first drop with item 17,
               // count 1.
               if(index == 0 && ImageLoader.randomRange(0, 60) > 10 && this.game.chapter == 27 && this.game.currentMap == 17) {
                  this.dropList[0][0] = 17;
                  this.dropList[0][1] = 1;
               }

               this.player.table.addItem(this.dropList[index][0], this.dropList[index][1]);
            }
         }

         // Each enemy whose id matches an open kill quest (type 1, not done) adds one
         // kill, up to targetSlot.
         if(this.game.questRecords != null) {
            for(index = 0; index < this.game.questRecords.length; ++index) {
               if(this.game.quests[this.game.questRecords[index][0]].type == 1 && !this.game.quests[this.game.questRecords[index][0]].done) {
                  for(other = 0; other < this.enemies.length; ++other) {
                     if(this.game.quests[this.game.questRecords[index][0]].target == this.enemies[other].id && this.game.quests[this.game.questRecords[index][0]].progress < this.game.quests[this.game.questRecords[index][0]].targetSlot) {
                        ++this.game.quests[this.game.questRecords[index][0]].progress;
                     }
                  }
               }
            }
         }

         for(index = 0; index < this.heroActors.length; ++index) {
            // Each hero's level is recorded before experience is added, so the level-up panel can
            // show the old and new levels.
            this.heroActors[index].level = this.player.getLevel(this.heroIds[index]);
            if(this.player.getHp(this.heroIds[index]) > 0) {
               // Standing heroes recover 20% of calcMaxMana, capped at the maximum: calcMaxMana
               // 150 gives 30, so 140 becomes 150.
               int restored = 20 * this.player.calcMaxMana(this.heroIds[index]) / 100;
               int newMp = this.player.getMana(this.heroIds[index]) + restored;
               newMp = newMp > this.player.calcMaxMana(this.heroIds[index]) ? this.player.calcMaxMana(this.heroIds[index]) : newMp;
               this.player.setMana(this.heroIds[index], newMp);
               this.heroActors[index].expGain = 0;
               this.expPerUnit = 0;

               // Per enemy: at or above the hero's level it gives exp plus 10% per level of
               // difference, more than 7 levels below 5%, and 1 to 7 below 10%. An enemy of level
               // 12 with exp 50 against a level 10 hero gives 50 + 10 = 60.
               for(other = 0; other < this.enemies.length; ++other) {
                  if(this.enemies[other].level >= this.player.getLevel(this.heroIds[index])) {
                     this.heroActors[index].expGain += (this.enemies[other].level - this.player.getLevel(this.heroIds[index])) * 10 * this.enemies[other].exp / 100 + this.enemies[other].exp;
                     this.expPerUnit += (this.enemies[other].level - this.player.getLevel(this.heroIds[index])) * 10 * this.enemies[other].exp / 100 + this.enemies[other].exp;
                  } else if(this.player.getLevel(this.heroIds[index]) - this.enemies[other].level > 7) {
                     this.heroActors[index].expGain += 5 * this.enemies[other].exp / 100;
                     this.expPerUnit += 5 * this.enemies[other].exp / 100;
                  } else if(this.player.getLevel(this.heroIds[index]) - this.enemies[other].level <= 7 && this.player.getLevel(this.heroIds[index]) > this.enemies[other].level) {
                     this.heroActors[index].expGain += 10 * this.enemies[other].exp / 100;
                     this.expPerUnit += 10 * this.enemies[other].exp / 100;
                  }
               }

               // The total is divided by heroCount, fallen heroes included: 60 with three heroes
               // gives 20 each. Fallen heroes gain nothing.
               this.heroActors[index].expGain = this.heroActors[index].expGain / this.heroCount;
               this.expPerUnit = this.expPerUnit / this.heroCount;
               this.heroActors[index].expRemaining = this.heroActors[index].expGain;
               int level = this.player.getLevel(this.heroIds[index]);

               // getExp holds experience toward the next level here. Each level-up spends only the
               // missing part, refills getHp and getMana, and resets the count to 0;
               // getExpNeeded is read again for the new level. For example, 80 of 100 held plus a
               // gain of 150 gives a level with 130 left; if 120 is then needed, another level
               // follows with 10 left over. getExpNeeded must be positive, or the loop never ends.
               while(this.player.getExp(this.heroIds[index]) + this.heroActors[index].expRemaining >= this.player.getExpNeeded(this.heroIds[index])) {
                  this.heroActors[index].expRemaining = this.heroActors[index].expRemaining - (this.player.getExpNeeded(this.heroIds[index]) - this.player.getExp(this.heroIds[index]));
                  ++level;
                  this.player.setLevel(this.heroIds[index], level);
                  this.player.setHp(this.heroIds[index], this.player.calcMaxHp(this.heroIds[index]));
                  this.player.setMana(this.heroIds[index], this.player.calcMaxMana(this.heroIds[index]));
                  this.player.setExp(this.heroIds[index], 0);
               }

               this.player.setExp(this.heroIds[index], this.player.getExp(this.heroIds[index]) + this.heroActors[index].expRemaining);
            }
         }

         this.rewardCount = 0;
         this.upgradeList = new int[3][3];

         // A hero whose level differs from the recorded one gets a row; checkUnlock's result says
         // whether a skill was learned or raised.
         for(index = 0; index < this.heroActors.length; ++index) {
            if(this.heroActors[index].level != this.player.getLevel(this.heroIds[index])) {
               this.upgradeList[this.rewardCount][0] = index;
               int[] learned = this.player.checkUnlock(this.heroIds[index]);
               this.upgradeList[this.rewardCount][1] = learned[0];
               this.upgradeList[this.rewardCount][2] = learned[1];
               ++this.rewardCount;
            }
         }

         this.menuCursor = 0;
         this.needsReset = false;
      }

      // Before the panel appears, status icons are hidden at once and other effects, such as death
      // bursts, must finish.
      boolean effectsDone = true;

      for(index = 0; index < this.effectCount; ++index) {
         if(this.effects[index] != null) {
            if(this.effects[index].kind != 4) {
               if(this.effects[index].visible) {
                  effectsDone = false;
               }
            } else {
               this.effects[index].visible = false;
            }
         }
      }

      // The victory panel slides like the result panels; when it leaves, state 9 starts with the
      // drop panel.
      if(effectsDone) {
         this.resultShown = true;
         if(!this.slidingOut) {
            GameCanvas.paused = true;
            this.slideX += 60;
            if(this.slideX >= 240) {
               this.slideX = 240;
               this.victoryReady = true;
               GameCanvas.paused = false;
            }
         }

         if(this.victoryReady && (GameCanvas.keySelect || GameCanvas.keyAction)) {
            GameCanvas.clearKeys();
            this.slidingOut = true;
            this.victoryReady = false;
            GameCanvas.paused = true;
         }

         if(this.slidingOut) {
            this.slideX += 60;
            if(this.slideX >= 480) {
               this.slideX = 0;
               this.resultShown = false;
               this.slidingOut = false;
               this.slideX = 0;
               this.state = 9;
            }
         }
      }

   }

   /**
    * Applies the selected item to hero slot target and stores the gain in the actor's damage for
    * the +N popup.
    */
   private void applyItem(int target) {
      if(this.player.table.items[this.menuCursor + this.scrollOffset].category == 0) {
         if(this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue > 0 && this.player.table.items[this.menuCursor + this.scrollOffset].secondaryValue > 0) {
            // primaryValue and secondaryValue both at 100 mean a full restore: getHp and
            // getMana go to their maximums and getRage to 100.
            if(this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue == 100 && this.player.table.items[this.menuCursor + this.scrollOffset].secondaryValue == 100) {
               this.heroActors[target].damage = clampSum(this.player.getHp(this.heroIds[target]), this.player.calcMaxHp(this.heroIds[target]), this.player.calcMaxHp(this.heroIds[target])) - this.player.getHp(this.heroIds[target]);
               this.player.setHp(this.heroIds[target], this.player.calcMaxHp(this.heroIds[target]));
               this.player.setMana(this.heroIds[target], this.player.calcMaxMana(this.heroIds[target]));
               this.player.setRage(this.heroIds[target], 100);
               this.heroActors[target].setAction(0);
               return;
            }

            // Restores calcMaxHp * primaryValue / 100 + primaryBonus, capped at calcMaxHp. With
            // calcMaxHp 300, value 25 and bonus 10 that is 85; from 250 it caps at 300 and shows
            // +50. This branch has no standing check, so it also raises downed heroes.
            this.heroActors[target].damage = clampSum(this.player.getHp(this.heroIds[target]), this.player.calcMaxHp(this.heroIds[target]) * this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue / 100 + this.player.table.items[this.menuCursor + this.scrollOffset].primaryBonus, this.player.calcMaxHp(this.heroIds[target])) - this.player.getHp(this.heroIds[target]);
            this.player.setHp(this.heroIds[target], clampSum(this.player.getHp(this.heroIds[target]), this.player.calcMaxHp(this.heroIds[target]) * this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue / 100 + this.player.table.items[this.menuCursor + this.scrollOffset].primaryBonus, this.player.calcMaxHp(this.heroIds[target])));
            this.player.setMana(this.heroIds[target], clampSum(this.player.getMana(this.heroIds[target]), this.player.calcMaxMana(this.heroIds[target]) * this.player.table.items[this.menuCursor + this.scrollOffset].secondaryValue / 100 + this.player.table.items[this.menuCursor + this.scrollOffset].secondaryBonus, this.player.calcMaxMana(this.heroIds[target])));
            if(this.player.getHp(this.heroIds[target]) > this.player.calcMaxHp(this.heroIds[target]) * 3 / 10) {
               this.heroActors[target].setAction(0);
               return;
            }

            this.heroActors[target].setAction(4);
            return;
         }

         // Single-value items work only on standing heroes: primaryValue alone restores hp,
         // secondaryValue alone restores mana. With calcMaxMana 120, value 50 and bonus 0, mana
         // rises by 60, capped at 120.
         if(this.player.getHp(this.heroIds[target]) > 0) {
            if(this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue > 0 && this.player.table.items[this.menuCursor + this.scrollOffset].secondaryValue == 0) {
               this.heroActors[target].damage = clampSum(this.player.getHp(this.heroIds[target]), this.player.calcMaxHp(this.heroIds[target]) * this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue / 100 + this.player.table.items[this.menuCursor + this.scrollOffset].primaryBonus, this.player.calcMaxHp(this.heroIds[target])) - this.player.getHp(this.heroIds[target]);
               this.player.setHp(this.heroIds[target], clampSum(this.player.getHp(this.heroIds[target]), this.player.calcMaxHp(this.heroIds[target]) * this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue / 100 + this.player.table.items[this.menuCursor + this.scrollOffset].primaryBonus, this.player.calcMaxHp(this.heroIds[target])));
               if(this.player.getHp(this.heroIds[target]) > this.player.calcMaxHp(this.heroIds[target]) * 3 / 10) {
                  this.heroActors[target].setAction(0);
                  return;
               }

               this.heroActors[target].setAction(4);
               return;
            }

            if(this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue == 0 && this.player.table.items[this.menuCursor + this.scrollOffset].secondaryValue > 0) {
               this.heroActors[target].damage = clampSum(this.player.getMana(this.heroIds[target]), this.player.calcMaxMana(this.heroIds[target]) * this.player.table.items[this.menuCursor + this.scrollOffset].secondaryValue / 100 + this.player.table.items[this.menuCursor + this.scrollOffset].secondaryBonus, this.player.calcMaxMana(this.heroIds[target])) - this.player.getMana(this.heroIds[target]);
               this.player.setMana(this.heroIds[target], clampSum(this.player.getMana(this.heroIds[target]), this.player.calcMaxMana(this.heroIds[target]) * this.player.table.items[this.menuCursor + this.scrollOffset].secondaryValue / 100 + this.player.table.items[this.menuCursor + this.scrollOffset].secondaryBonus, this.player.calcMaxMana(this.heroIds[target])));
               return;
            }
         }
      } else {
         if(this.player.table.items[this.menuCursor + this.scrollOffset].category == 1) {
            // Category 1 raises the getRage gauge by primaryValue, capped at 100.
            this.heroActors[target].damage = clampSum(this.player.getRage(this.heroIds[target]), this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue, 100) - this.player.getRage(this.heroIds[target]);
            this.player.setRage(this.heroIds[target], clampSum(this.player.getRage(this.heroIds[target]), this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue, 100));
            return;
         }

         // A category 2 item resets heroCooldown only when it equals primaryValue + 1.
         if(this.player.table.items[this.menuCursor + this.scrollOffset].category == 2 && this.heroCooldown[target] == this.player.table.items[this.menuCursor + this.scrollOffset].primaryValue + 1) {
            this.heroCooldown[target] = 0;
         }
      }
   }

   /**
    * Lets each confused hero with a turn act on its own, one at a time; when none is left, normal
    * selection resumes in state 0.
    */
   private void updateConfusedHeroes() {
      int index;
      switch(this.confusedStep) {
      case 0:
         boolean found = false;

         for(index = 0; index < this.heroActors.length; ++index) {
            // The confused hero's turn is taken as soon as it is found, so it is not found again.
            if(this.heroHasTurn[index] && this.heroActors[index].confuseTurns > 0) {
               this.confusedHero = index;
               this.heroHasTurn[index] = false;
               found = true;
               break;
            }
         }

         if(found) {
            this.confusedStep = 1;
            return;
         }

         this.confusedHero = 0;
         this.confusedTarget = 0;
         this.confusedStep = 0;
         this.state = 0;
         return;
      case 1:
         // A roll of 0 attacks a random enemy, which must still have hp; other rolls attack a
         // random standing ally other than the hero. A failed pick is retried next update.
         if(ImageLoader.randomRange(0, 5) == 0) {
            this.confusedTarget = ImageLoader.randomRange(0, this.enemyCount - 1);
            if(this.enemies[this.confusedTarget].hp > 0) {
               this.confusedStep = 2;
               this.animStep = 0;
               return;
            }
            break;
         }

         this.confusedTarget = ImageLoader.randomRange(0, this.heroCount - 1);
         if(this.player.getHp(this.heroIds[this.confusedTarget]) > 0 && this.confusedTarget != this.confusedHero) {
            this.confusedStep = 3;
            this.animStep = 0;
         }

         int livingCount = 0;

         for(index = 0; index < this.heroActors.length; ++index) {
            if(this.player.getHp(this.heroIds[index]) > 0) {
               ++livingCount;
            }
         }

         // With one standing hero there is no ally to hit, so it gives up its turn and step 0
         // looks for the next confused hero.
         if(livingCount == 1) {
            this.heroHasTurn[this.confusedHero] = false;
            this.confusedStep = 0;
            return;
         }
         break;
      case 2:
         // The enemy strike reuses heroAttack, whose last step ends the turn.
         this.heroAttack(this.confusedHero, this.confusedTarget);
         return;
      case 3:
         int attacker = this.confusedHero;
         int target = this.confusedTarget;
         int baseDamage;
         switch(this.animStep) {
         case 0:
            boolean reachedX = false;
            boolean reachedY = false;
            // The attacker moves toward the target's x + 20 and y, and both blocks run twice per
            // update, first against the target's slot y and then its actor y. Hero 0 striking hero
            // 1 has stepY |160 - 200| / 5 = 8, so y goes 160, 176, 192 and is within reach on the
            // third update.
            int stepX = (this.heroPositions[attacker][0] - (this.heroPositions[target][0] + 20)) / 5;
            int stepY = Math.abs(this.heroPositions[attacker][1] - this.heroPositions[target][1]) / 5;
            if(this.heroActors[attacker].x > this.heroActors[target].x + 20) {
               this.heroActors[attacker].x -= stepX;
            } else {
               reachedX = true;
            }

            if(this.heroActors[attacker].y > this.heroPositions[target][1] + stepY) {
               this.heroActors[attacker].y -= stepY;
            } else if(this.heroActors[attacker].y < this.heroPositions[target][1] - stepY) {
               this.heroActors[attacker].y += stepY;
            } else {
               reachedY = true;
            }

            if(this.heroActors[attacker].x > this.heroActors[target].x + 20) {
               this.heroActors[attacker].x -= stepX;
            } else {
               reachedX = true;
            }

            if(this.heroActors[attacker].y > this.heroActors[target].y + stepY) {
               this.heroActors[attacker].y -= stepY;
            } else if(this.heroActors[attacker].y < this.heroActors[target].y - stepY) {
               this.heroActors[attacker].y += stepY;
            } else {
               reachedY = true;
            }

            // Once there it waits six updates, pushes the target 5 px left, swings and rolls with
            // the target's calcDodge and its own calcCrit.
            if(reachedX && reachedY) {
               ++this.frameTimer;
               if(this.frameTimer > 5) {
                  this.heroActors[target].x = this.heroPositions[target][0] - 5;
                  this.heroActors[attacker].setAction(2);
                  this.animStep = 1;
                  this.critLevel = 0;
                  this.frameTimer = 0;
                  this.critLevel = rollCrit(this.player.calcDodge(this.heroIds[target]), this.player.calcCrit(this.heroIds[attacker]));
                  return;
               }
            }
            break;
         case 1:
            // Hero id 0 hits on sprite frame 2 and again when the swing ends unless the roll
            // missed; other heroes hit once when the swing ends.
            if(this.heroIds[attacker] == 0) {
               if(this.heroActors[attacker].sprite.frame == 2) {
                  this.heroActors[target].setAction(6);
                  this.spawnEffect(target, 5, 10, 1, this.heroActors[target].x, this.heroActors[target].y, true);
                  this.heroActors[target].showDamage = true;
                  baseDamage = ImageLoader.randomRange(this.player.calcMinDamage(this.heroIds[attacker]), this.player.calcMaxDamage(this.heroIds[attacker]));
                  this.heroActors[target].damage = subtractClamp(baseDamage * (100 + this.heroActors[attacker].attackBonus) / 100, this.player.calcDefense(this.heroIds[target]) + this.heroActors[target].defenseBonus);
                  if(this.critLevel == 1) {
                     this.heroActors[target].damage = 0;
                  } else if(this.critLevel == 2) {
                     this.blinking = true;
                     this.shaking = true;
                     this.flashing = true;
                     this.flashTimer = 0;
                     this.heroActors[target].damage += this.heroActors[target].damage;
                  }

                  this.player.setHp(this.heroIds[target], subtractClamp(this.player.getHp(this.heroIds[target]), this.heroActors[target].damage));
               }

               if(this.critLevel != 1) {
                  if(this.heroActors[attacker].isActionDone()) {
                     this.heroActors[target].setAction(6);
                     this.spawnEffect(target, 5, 10, 1, this.heroActors[target].x, this.heroActors[target].y, true);
                     this.heroActors[target].showDamage = true;
                     this.critLevel = rollCrit(this.player.calcDodge(this.heroIds[target]), this.player.calcCrit(this.heroIds[attacker]));
                     baseDamage = ImageLoader.randomRange(this.player.calcMinDamage(this.heroIds[attacker]), this.player.calcMaxDamage(this.heroIds[attacker]));
                     this.heroActors[target].damage = subtractClamp(baseDamage * (100 + this.heroActors[attacker].attackBonus) / 100, this.player.calcDefense(this.heroIds[target]) + this.heroActors[target].defenseBonus);
                     if(this.critLevel == 1) {
                        this.heroActors[target].damage = 0;
                     } else if(this.critLevel == 2) {
                        this.blinking = true;
                        this.shaking = true;
                        this.flashing = true;
                        this.flashTimer = 0;
                        this.heroActors[target].damage += this.heroActors[target].damage;
                     }

                     this.player.setHp(this.heroIds[target], subtractClamp(this.player.getHp(this.heroIds[target]), this.heroActors[target].damage));
                     this.animStep = 2;
                     return;
                  }
                  break;
               }

               this.animStep = 2;
               return;
            }

            if(this.heroActors[attacker].isActionDone()) {
               this.heroActors[target].setAction(6);
               this.spawnEffect(target, 5, 10, 1, this.heroActors[target].x, this.heroActors[target].y, true);
               this.heroActors[target].showDamage = true;
               baseDamage = ImageLoader.randomRange(this.player.calcMinDamage(this.heroIds[attacker]), this.player.calcMaxDamage(this.heroIds[attacker]));
               this.heroActors[target].damage = subtractClamp(baseDamage * (100 + this.heroActors[attacker].attackBonus) / 100, this.player.calcDefense(this.heroIds[target]) + this.heroActors[target].defenseBonus);
               if(this.critLevel == 1) {
                  this.heroActors[target].damage = 0;
               } else if(this.critLevel == 2) {
                  this.blinking = true;
                  this.shaking = true;
                  this.flashing = true;
                  this.flashTimer = 0;
                  this.heroActors[target].damage += this.heroActors[target].damage;
               }

               this.player.setHp(this.heroIds[target], subtractClamp(this.player.getHp(this.heroIds[target]), this.heroActors[target].damage));
               this.animStep = 2;
               return;
            }
            break;
         case 2:
            // After three updates both heroes get poses from their getHp and the attacker returns
            // to its slot.
            ++this.frameTimer;
            if(this.frameTimer > 2) {
               if(this.player.getHp(this.heroIds[target]) <= 0) {
                  this.heroActors[target].setAction(5);
                  this.heroHasTurn[target] = false;
               } else if(this.player.getHp(this.heroIds[target]) <= this.player.calcMaxHp(this.heroIds[target]) * 3 / 10) {
                  this.heroActors[target].setAction(4);
               }

               if(this.player.getHp(this.heroIds[attacker]) <= this.player.calcMaxHp(this.heroIds[attacker]) * 3 / 10) {
                  this.heroActors[attacker].setAction(4);
               } else {
                  this.heroActors[attacker].setAction(0);
               }

               this.heroActors[attacker].x = this.heroPositions[attacker][0];
               this.heroActors[attacker].y = this.heroPositions[attacker][1];
               this.frameTimer = 0;
               this.animStep = 3;
               return;
            }
            break;
         case 3:
            this.menuCursor = 0;
            this.animStep = 0;
            this.confusedStep = 0;
            this.heroHasTurn[attacker] = false;
            this.endTurn(attacker);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Plays a hero's strike on an enemy in steps held in animStep: approach, swing and damage, wait
    * for the enemy's hit pose, then end the turn. The attack command and confused heroes both use
    * it.
    */
   private void heroAttack(int heroIndex, int enemyIndex) {
      int baseDamage;
      switch(this.animStep) {
      case 0:
         boolean reachedX = false;
         boolean reachedY = false;
         // The hero closes a fifth of the slot distance per update. A hero at x 180 against an
         // enemy slot at x 60 has stepX (180 - 70) / 5 = 22 and moves while x is above 60 + 10 +
         // 22 = 92, reaching 92 after four updates.
         int stepX = (this.heroPositions[heroIndex][0] - (this.enemyPositions[enemyIndex][0] + 10)) / 5;
         int stepY = Math.abs(this.heroPositions[heroIndex][1] - (this.enemyPositions[enemyIndex][1] + 1)) / 5;
         if(this.heroActors[heroIndex].x > this.enemyActors[enemyIndex].x + 10 + stepX) {
            this.heroActors[heroIndex].x -= stepX;
         } else {
            reachedX = true;
         }

         // Vertically it moves toward the enemy slot's y + 1 by stepY; hero y 160 against enemy
         // slot y 159 gives stepY 0, and y counts as reached at once.
         if(this.heroActors[heroIndex].y > this.enemyPositions[enemyIndex][1] + 1 + stepY) {
            this.heroActors[heroIndex].y -= stepY;
         } else if(this.heroActors[heroIndex].y < this.enemyPositions[enemyIndex][1] + 1) {
            this.heroActors[heroIndex].y += stepY;
         } else {
            reachedY = true;
         }

         if(reachedX && reachedY) {
            // Once there it waits three updates, pushes the enemy 5 px left and starts swing pose
            // 2.
            ++this.frameTimer;
            if(this.frameTimer > 2) {
               this.enemyActors[enemyIndex].x = this.enemyPositions[enemyIndex][0] - 5;
               this.heroActors[heroIndex].setAction(2);
               this.critLevel = 0;
               this.frameTimer = 0;
               // The enemy's dodgeRate is the miss chance and the hero's calcCrit the crit
               // chance. Any roll other than a miss sets secondStrikeAllowed, which allows the second
               // strike of hero 0; a miss clears it.
               this.critLevel = rollCrit(this.enemies[enemyIndex].dodgeRate, this.player.calcCrit(this.heroIds[heroIndex]));
               this.secondStrikeAllowed = this.critLevel != 1;

               this.animStep = 2;
               return;
            }
         }
         break;
      case 1:
         return;
      case 2:
         if(this.heroIds[heroIndex] == 0) {
            // this hero strikes twice: once mid-animation, once when it ends
            if(this.heroActors[heroIndex].sprite.frame == 2 && !this.enemyActors[enemyIndex].showDamage) {
               this.spawnEffect(enemyIndex, 5, 10, 0, this.enemyActors[enemyIndex].x, this.enemyActors[enemyIndex].y, false);
               this.enemyActors[enemyIndex].damageOffsetX = 0;
               this.enemyActors[enemyIndex].damageOffsetY = 0;
               this.enemyActors[enemyIndex].showDamage = true;
               baseDamage = ImageLoader.randomRange(this.player.calcMinDamage(this.heroIds[heroIndex]), this.player.calcMaxDamage(this.heroIds[heroIndex]));
               this.enemyActors[enemyIndex].damage = subtractClamp(baseDamage * (100 + this.heroActors[heroIndex].attackBonus) / 100, this.enemies[enemyIndex].defense);
               if(this.critLevel == 1) {
                  this.enemyActors[enemyIndex].damage = 0;
               } else if(this.critLevel == 2) {
                  this.blinking = true;
                  this.shaking = true;
                  this.flashing = true;
                  this.flashTimer = 0;
                  this.enemyActors[enemyIndex].damage += this.enemyActors[enemyIndex].damage;
               }

               if(this.critLevel != 1) {
                  this.enemyActors[enemyIndex].setAction(2);
               }

               this.enemies[enemyIndex].hp = subtractClamp(this.enemies[enemyIndex].hp, this.enemyActors[enemyIndex].damage);
            }

            // After frame 2, a second hit with a fresh roll follows when the swing ends, unless
            // the first missed; either way the hero returns to its slot and animStep moves to 3.
            if(this.heroActors[heroIndex].sprite.frame > 2) {
               if(this.secondStrikeAllowed) {
                  if(this.heroActors[heroIndex].isActionDone()) {
                     this.enemyActors[enemyIndex].setAction(2);
                     this.spawnEffect(enemyIndex, 5, 10, 0, this.enemyActors[enemyIndex].x, this.enemyActors[enemyIndex].y, false);
                     this.critLevel = rollCrit(this.enemies[enemyIndex].dodgeRate, this.player.calcCrit(this.heroIds[heroIndex]));
                     this.enemyActors[enemyIndex].damageOffsetX = 0;
                     this.enemyActors[enemyIndex].damageOffsetY = 0;
                     this.enemyActors[enemyIndex].showDamage = true;
                     baseDamage = ImageLoader.randomRange(this.player.calcMinDamage(this.heroIds[heroIndex]), this.player.calcMaxDamage(this.heroIds[heroIndex]));
                     this.enemyActors[enemyIndex].damage = subtractClamp(baseDamage * (100 + this.heroActors[heroIndex].attackBonus) / 100, this.enemies[enemyIndex].defense);
                     if(this.critLevel == 1) {
                        this.enemyActors[enemyIndex].damage = 0;
                     } else if(this.critLevel == 2) {
                        this.blinking = true;
                        this.shaking = true;
                        this.flashing = true;
                        this.flashTimer = 0;
                        this.enemyActors[enemyIndex].damage += this.enemyActors[enemyIndex].damage;
                     }

                     this.enemies[enemyIndex].hp = subtractClamp(this.enemies[enemyIndex].hp, this.enemyActors[enemyIndex].damage);
                     if(this.player.getHp(this.heroIds[heroIndex]) <= this.player.calcMaxHp(this.heroIds[heroIndex]) * 3 / 10) {
                        this.heroActors[heroIndex].setAction(4);
                     } else {
                        this.heroActors[heroIndex].setAction(0);
                     }

                     this.heroActors[heroIndex].x = this.heroPositions[heroIndex][0];
                     this.heroActors[heroIndex].y = this.heroPositions[heroIndex][1];
                     this.animStep = 3;
                  }
               } else {
                  if(this.player.getHp(this.heroIds[heroIndex]) <= this.player.calcMaxHp(this.heroIds[heroIndex]) * 3 / 10) {
                     this.heroActors[heroIndex].setAction(4);
                  } else {
                     this.heroActors[heroIndex].setAction(0);
                  }

                  this.heroActors[heroIndex].x = this.heroPositions[heroIndex][0];
                  this.heroActors[heroIndex].y = this.heroPositions[heroIndex][1];
                  this.animStep = 3;
               }
            }

            if(this.enemyActors[enemyIndex].isActionDone()) {
               this.enemyActors[enemyIndex].setAction(0);
            }
         } else if(this.heroActors[heroIndex].isActionDone()) {
            this.enemyActors[enemyIndex].showDamage = true;
            this.enemyActors[enemyIndex].damageOffsetX = 0;
            this.enemyActors[enemyIndex].damageOffsetY = 0;
            baseDamage = ImageLoader.randomRange(this.player.calcMinDamage(this.heroIds[heroIndex]), this.player.calcMaxDamage(this.heroIds[heroIndex]));
            this.enemyActors[enemyIndex].damage = subtractClamp(baseDamage * (100 + this.heroActors[heroIndex].attackBonus) / 100, this.enemies[enemyIndex].defense);
            if(this.critLevel == 1) {
               this.enemyActors[enemyIndex].damage = 0;
            } else if(this.critLevel == 2) {
               this.blinking = true;
               this.shaking = true;
               this.flashing = true;
               this.flashTimer = 0;
               this.enemyActors[enemyIndex].damage += this.enemyActors[enemyIndex].damage;
            }

            if(this.critLevel != 1) {
               this.enemyActors[enemyIndex].setAction(2);
               this.spawnEffect(enemyIndex, 5, 10, 0, this.enemyActors[enemyIndex].x, this.enemyActors[enemyIndex].y, false);
            }

            this.enemies[enemyIndex].hp = subtractClamp(this.enemies[enemyIndex].hp, this.enemyActors[enemyIndex].damage);
            if(this.player.getHp(this.heroIds[heroIndex]) <= this.player.calcMaxHp(this.heroIds[heroIndex]) * 3 / 10) {
               this.heroActors[heroIndex].setAction(4);
            } else {
               this.heroActors[heroIndex].setAction(0);
            }

            this.heroActors[heroIndex].x = this.heroPositions[heroIndex][0];
            this.heroActors[heroIndex].y = this.heroPositions[heroIndex][1];
            this.animStep = 3;
         }

         // frameTimer is reset on every update of this step so the next wait starts from 0.
         this.frameTimer = 0;
         return;
      case 3:
         // When the enemy's hit pose ends, an enemy at hp 0 or less is cleared, hidden behind
         // burst 7 and loses its turn.
         if(this.enemyActors[enemyIndex].isActionDone()) {
            this.enemyActors[enemyIndex].setAction(0);
            if(this.enemies[enemyIndex].hp <= 0) {
               this.clearEnemyStatus(enemyIndex);
               this.spawnEffect(enemyIndex, 2, 7, 0, this.enemyActors[enemyIndex].x, this.enemyActors[enemyIndex].y, false);
               this.enemyActors[enemyIndex].visible = false;
               this.enemyHasTurn[enemyIndex] = false;
            }

            this.frameTimer = 0;
            this.animStep = 4;
            return;
         }
         break;
      case 4:
         // The hero's turn is spent and confusedStep reset, since confused heroes also come
         // through here.
         this.menuCursor = 0;
         this.animStep = 0;
         this.confusedStep = 0;
         this.heroHasTurn[heroIndex] = false;
         this.endTurn(heroIndex);
         break;
      default:
         break;
      }

   }

   /**
    * Once a hero has no stun, poison or confusion left, its poison damage is zeroed and its first
    * visible status icon hidden; while any status remains nothing changes.
    */
   private void refreshStatusIcon(int heroIndex) {
      if(this.heroActors[heroIndex].stunTurns == 0 && this.heroActors[heroIndex].poisonTurns == 0 && this.heroActors[heroIndex].confuseTurns == 0) {
         this.heroActors[heroIndex].poisonDamage = 0;
         if(this.findHeroStatusEffect(heroIndex) >= 0 && this.effects[this.findHeroStatusEffect(heroIndex)].kind == 4 && this.effects[this.findHeroStatusEffect(heroIndex)].onHero) {
            this.effects[this.findHeroStatusEffect(heroIndex)].visible = false;
         }
      }

   }

   /**
    * Returns the index of the first visible kind 4 effect attached to this hero, or -1. An
    * exception is printed and also gives -1.
    */
   private int findHeroStatusEffect(int heroIndex) {
      try {
         for(int index = 0; index < this.effectCount; ++index) {
            if(this.effects[index].visible && this.effects[index].onHero && this.effects[index].kind == 4 && this.effects[index].ownerIndex == heroIndex) {
               return index;
            }
         }

         return -1;
      } catch (Exception e) {
         System.out.println(new StringBuffer("roleskilld").append(e).toString());
      }

      return -1;
   }

   /**
    * Enemy counterpart of findHeroStatusEffect, matching effects whose onHero is false.
    */
   private int findEnemyStatusEffect(int enemyIndex) {
      try {
         for(int index = 0; index < this.effectCount; ++index) {
            if(this.effects[index].visible && !this.effects[index].onHero && this.effects[index].kind == 4 && this.effects[index].ownerIndex == enemyIndex) {
               return index;
            }
         }

         return -1;
      } catch (Exception e) {
         System.out.println(new StringBuffer("enemykilld").append(e).toString());
      }

      return -1;
   }

   /**
    * Zeroes a hero's status counters; unlike clearEnemyStatus it leaves the icon to
    * refreshStatusIcon or the round-end tick.
    */
   private void clearStatus(int heroIndex) {
      this.heroActors[heroIndex].stunTurns = 0;
      this.heroActors[heroIndex].poisonDamage = 0;
      this.heroActors[heroIndex].poisonTurns = 0;
      this.heroActors[heroIndex].confuseTurns = 0;
   }

   /**
    * Zeroes an enemy's status counters and hides its first visible status icon.
    */
   private void clearEnemyStatus(int enemyIndex) {
      this.enemyActors[enemyIndex].stunTurns = 0;
      this.enemyActors[enemyIndex].poisonDamage = 0;
      this.enemyActors[enemyIndex].poisonTurns = 0;
      this.enemyActors[enemyIndex].confuseTurns = 0;
      int effectIndex = this.findEnemyStatusEffect(enemyIndex);
      if(effectIndex >= 0) {
         this.effects[effectIndex].visible = false;
      }

   }

   /**
    * Returns start if its flag is set, or searches backward with wraparound: flags {true, false,
    * false} with start 2 check 2, then 1, and return 0. A start below 0 begins at the last index.
    * Each step is a recursive call, so at least one flag must be set or the recursion ends in
    * StackOverflowError, which is not a RuntimeException and escapes update's catch.
    */
   private int previousWithTurn(boolean[] hasTurn, int start, int count) {
      int index = start;
      if(start < 0) {
         index = count - 1;
      }

      if(!hasTurn[index]) {
         --index;
         if(index < 0) {
            index = count - 1;
         }

         index = this.previousWithTurn(hasTurn, index, count);
      }

      return index;
   }

   /**
    * Deducts the selected skill's cost from mana (costType 0) or rage (costType 1); the check in
    * the skill list has already made sure the hero can pay.
    */
   private void paySkillCost() {
      int costType = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].costType;
      int cost;
      if(costType == 0) {
         cost = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].cost;
         this.player.setMana(this.heroIds[this.selectedHero], this.player.getMana(this.heroIds[this.selectedHero]) - cost);
         return;
      }

      if(costType == 1) {
         cost = this.player.heroSkills[this.heroIds[this.selectedHero]][this.menuCursor + this.scrollOffset].cost;
         this.player.setRage(this.heroIds[this.selectedHero], this.player.getRage(this.heroIds[this.selectedHero]) - cost);
      }

   }

   /**
    * Forward counterpart of previousWithTurn: a start past the end wraps to 0 and the search steps
    * upward with wraparound. Flags {false, true, false} with start 2 check 2, wrap to 0, then
    * return 1. At least one flag must be set.
    */
   private int nextWithTurn(boolean[] hasTurn, int start, int count) {
      int index = start;
      if(start > count - 1) {
         index = 0;
      }

      if(!hasTurn[index]) {
         ++index;
         if(index > count - 1) {
            index = 0;
         }

         index = this.nextWithTurn(hasTurn, index, count);
      }

      return index;
   }

   // 1 = miss, 2 = critical, 0 = normal hit
   private static int rollCrit(int missChance, int critChance) {
      // The miss is rolled first, so a crit can only come from a roll that did not miss.
      // Throughout this class the miss chance is the defender's (an enemy's dodgeRate or a hero's
      // calcDodge) and the crit chance the attacker's (a hero's calcCrit or an enemy's critRate).
      if(ImageLoader.chance(missChance, 100)) {
         return 1;
      } else if(ImageLoader.chance(critChance, 100)) {
         return 2;
      } else {
         return 0;
      }
   }

   /**
    * Returns value - amount, floored at 0: 30 - 50 gives 0. Used both for damage after defense and
    * for hp after damage.
    */
   private static int subtractClamp(int value, int amount) {
      int result = 0;
      if(value - amount >= 0) {
         result = value - amount;
      }

      return result;
   }

   /**
    * Returns base + add capped at max, with no lower bound: 95 + 10 with max 100 gives 100.
    */
   private static int clampSum(int base, int add, int max) {
      if(base + add >= max) {
         return max;
      } else {
         return base + add;
      }
   }

   /**
    * A hero gets a turn when its getHp value is positive and stunTurns is 0 or less.
    */
   public final void refreshHeroTurns() {
      for(int index = 0; index < this.heroHasTurn.length; ++index) {
         if(this.player.getHp(this.heroIds[index]) > 0 && this.heroActors[index].stunTurns <= 0) {
            this.heroHasTurn[index] = true;
         } else {
            this.heroHasTurn[index] = false;
         }
      }

   }

   /**
    * An enemy gets a turn when its actor is visible and stunTurns is 0 or less. hp is not read, so
    * hiding the actor when an enemy falls is what removes it from turns and targeting.
    */
   public final void refreshEnemyTurns() {
      for(int index = 0; index < this.enemyHasTurn.length; ++index) {
         if(this.enemyActors[index].visible && this.enemyActors[index].stunTurns <= 0) {
            this.enemyHasTurn[index] = true;
         } else {
            this.enemyHasTurn[index] = false;
         }
      }

   }

   /**
    * Creates an effect actor and stores it in the first invisible slot of effects, or appends it.
    * Kind 2 uses the shared burst sprite, kind 4 the shared status sprite, and every other kind
    * loads /battle/effect/<effectId> files again.
    */
   private void spawnEffect(int ownerIndex, int kind, int effectId, int action, int x, int y, boolean onHero) {
      Actor effect;
      if(kind == 2) {
         effect = new Actor(this.burstSprite, ownerIndex, kind, x, y);
      } else if(kind == 4) {
         effect = new Actor(this.statusSprite, ownerIndex, kind, x, y);
      } else {
         this.effectSprite = null;
         this.effectSprite = new Sprite("/battle/effect/" + effectId + ".sprite", "/battle/effect/" + effectId + ".png");
         effect = new Actor(this.effectSprite, ownerIndex, kind, x, y);
      }

      effect.effectId = effectId;
      effect.ownerIndex = ownerIndex;
      effect.kind = kind;
      effect.x = x;
      // Effects sit 2 px lower than the given y, so paint's y sort draws them after an actor at
      // that y, on top of it.
      effect.y = y + 2;
      effect.onHero = onHero;
      // setAction picks the animation; effectsIdle later matches effects by effectId and this
      // action.
      effect.setAction(action);
      effect.visible = true;
      boolean reused = false;

      // reuse a finished slot before growing the list
      for(int index = 0; index < this.effectCount; ++index) {
         if(!this.effects[index].visible) {
            this.effects[index] = effect;
            reused = true;
            break;
         }
      }

      // effectCount only grows during a battle; loadSprites sets it back to 0.
      if(!reused) {
         this.effects[this.effectCount++] = effect;
      }

   }
}
