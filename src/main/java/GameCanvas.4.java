import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

		public final class GameCanvas extends Canvas implements Runnable{

		public static boolean paused = false;
		private String[] dialogLines3 = null;
		public boolean musicOn;
		private static int frame = 0;
		static int sceneId = -1;
	//按键
			static boolean keyAction = false;
			static boolean keyBack = false;
			static boolean keySelect = false;
			static boolean cancelPressed = false;
			static boolean keyDown = false;
	
//装备界面
	private int dialogMode;
	private int offsetX;
	private int offsetY;
	private int fadeLevel;
	private int cursor;
	static int pendingAction = 0;
	private int linesPerPage;
	private boolean canScroll;
	private int countB;
	HeroEquipment gameData;



	public static int counter=0;
    public int chapter2;

	/**
	 * Draws one list row: icon box, name box and an optional value box. The row at the cursor gets
	 * the highlight colours.
	 */
	private void drawItemRow(Graphics atco,int x,int posY,int index,String schoolmate,Image istg,int m,String exp){

				if(cursor!=index){

					ImageLoader.resetClip(atco);

					ImageLoader.drawBox(atco,50,posY,19,26,3756386,3756386,11450269,3756386);

					// The 15x22 clip shows one 15-pixel frame of the icon strip. Shifting the
					// strip left by m*15 selects frame m: m=2 draws it at x=22, so strip columns
					// 30..44 fall in the window.
					atco.setClip(52,posY+2,15,22);

					atco.drawImage(istg,52-m*15,posY+4,0);


					ImageLoader.resetClip(atco);

					ImageLoader.drawBox(atco,71,posY,79,26,3756386,3756386,11450269,3756386);
					atco.setColor(16173168);//普通字体颜色
					atco.drawString(schoolmate,70+40,posY+2,Graphics.TOP|Graphics.HCENTER);

					if(exp!=null){

						ImageLoader.resetClip(atco);

						ImageLoader.drawBox(atco,152,posY,38,26,3756386,3756386,11450269,3756386);
						atco.setColor(16777215);
						atco.drawString(""+exp,171,posY+2,Graphics.TOP|Graphics.HCENTER);
	

						// Puts the clip back to the full 240x320 screen after the value box.
						atco.setClip(0,0,240,320);

					}


				}else{

					ImageLoader.resetClip(atco);

					ImageLoader.drawBox(atco,50,posY,19,26,12484957,12484957,3756386,11450269);

					atco.setClip(52,posY+2,15,22);

					atco.drawImage(istg,52-m*15,posY+4,0);


					ImageLoader.resetClip(atco);

					ImageLoader.drawBox(atco,71,posY,79,26,12484957,12484957,3756386,11450269);
					atco.setColor(16772265);
					atco.drawString(schoolmate,70+40,posY+2,Graphics.TOP|Graphics.HCENTER);

					if(exp!=null){

						ImageLoader.resetClip(atco);

						ImageLoader.drawBox(atco,152,posY,38,26,12484957,12484957,3756386,11450269);
						atco.setColor(16777215);
						atco.drawString(""+exp,171,posY+2,Graphics.TOP|Graphics.HCENTER);

						atco.setClip(0,0,240,320);



					}
				}
	
	}

	private void resetOffsets() {
		this.fadeLevel = 0;
		this.offsetX = 0;
	}

	/**
	 * Edges are tiled in 16-pixel steps. For width 100, dx runs 1..5, so tiles sit at x+16..x+80
	 * and the right edge is at x+84.
	 */
	private static void drawFrame(Graphics g, Image border[], int x, int y, int width, int height, int insets) {

		// 边框尺寸被限制在屏幕范围内，底色仍按原始尺寸填充
		int frameWidth = width;
		int frameHeight = height;
		if(width < 32)
			frameWidth = 32;
		else if(width > 240)
			frameWidth = 240;

		if(height <= 32)
			frameHeight = 32;
		else
			if(height > 320)
				frameHeight = 320;

		// The fill uses the caller's width and height, not the clamped frame size, so it can reach
		// past the border.
		g.setColor(16639936);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		int dx, dy;
		for(dx = 1; dx < frameWidth / 16; dx++) {
			g.drawImage(border[1], x + dx * 16, y, 0);
			if(frameHeight == 16)
				ImageLoader.drawTransformed(g, border[1], (byte) 3, x + dx * 16, y + 8);
			else
				ImageLoader.drawTransformed(g, border[1], (byte) 3, x + dx * 16, y + frameHeight - 16);
		}

		for(dy = 1; dy < frameHeight / 16; dy++) {
			g.drawImage(border[2], x, y + (dy << 4), 20);
			ImageLoader.drawTransformed(g, border[2], (byte) 2, x + frameWidth - 16, y + (dy << 4));
		}

		// The corners are drawn after the edge tiles so they cover the tile ends.
		g.drawImage(border[0], x, y, 20);
		ImageLoader.drawTransformed(g, border[0], (byte) 2, x + frameWidth - 16, y);
		if(frameHeight == 16) {
			ImageLoader.drawTransformed(g, border[0], (byte) 1, x, y + 8);
			ImageLoader.drawTransformed(g, border[0], (byte) 3, x + frameWidth - 16, y + 8);
		} else {
			ImageLoader.drawTransformed(g, border[0], (byte) 1, x, y + frameHeight - 16);
			ImageLoader.drawTransformed(g, border[0], (byte) 3, x + frameWidth - 16, y + frameHeight - 16);
		}

	}

	/**
	 * offsetY is the screen state. 0 is browsing; 1, 2 and 10 are messages that any select key
	 * closes back to 0.
	 */
	private void updateState() {
		switch(this.offsetY) {
			case 0:
				if(cancelPressed)
				{
					clearKeys();

					// The cursor stays within 0..activeIds.length-1. Each move reloads the
					// description text for the new row.
					cursor = cursor - 1;

					if(cursor < 0)
					cursor = 0;

					resetOffsets();
					ImageLoader.prepareText(HeroEquipment.descriptions[cursor], 80);

				}
				if(keyDown){
					clearKeys();
					
					cursor = cursor + 1;
					
					if(cursor > gameData.activeIds.length- 1){
						cursor = gameData.activeIds.length - 1;
				}
					resetOffsets();
					ImageLoader.prepareText(HeroEquipment.descriptions[cursor], 80);

				}
				if(keySelect || keyAction) {
					clearKeys();
					
					// 未装备则放入空槽，已装备则卸下（第一槽不可卸下）
					int index = cursor;
					GameCanvas game= this;
					int offs = -1;

					int i = -1;
					if(game.indexOfSlot(game.gameData.activeIds[index]) != -1)
						i = game.indexOfSlot(game.gameData.activeIds[index]);

					// Negative entries in equippedIds are empty slots. Three or more filled slots
					// means nothing more can be equipped, which gives state 1.
					int ac = 0;
					for(int i1 = 0; i1 < game.gameData.equippedIds.length; i1++){

						if(game.gameData.equippedIds[i1] >= 0)
							ac++;
					}

					if(i == -1){
						if(ac >= 3){
							offs = 1;
						}
						else if(index == 1 && game.chapter2 == 18)
							offs = 10;
						else{
							// Equips into the first empty slot. If no slot is empty, offs stays
							// -1.
							for(int k1 = 0; k1 < game.gameData.equippedIds.length; k1++){

								if(game.gameData.equippedIds[k1] >= 0)
									continue;

								game.gameData.equippedIds[k1] = game.gameData.activeIds[index];
								offs = 0;
								break;
							}
						}
					}
					else{

						// The item in slot 0 cannot be removed, which gives state 2.
						if(i == 0)
							offs = 2;
						else{
							game.gameData.equippedIds[i] = -1;
							offs = 0;
						}
					}

					offsetY = offs;
				}
				if(keyBack) {
					clearKeys();

					dialogMode = 0;
					return;
				}

				break;
			case 1:
				if(keySelect  || keyAction) {
					clearKeys();
					this.offsetY = 0;
					return;
				}
				break;
			case 2:
				if(keySelect  || keyAction) {
					clearKeys();
					this.offsetY = 0;
					return;
				}
				break;
			case 10:
				if( keySelect  || keyAction) {
					clearKeys();
					this.offsetY = 0;
				}
				break;
			default:
				break;
		}
	}

	private void refreshSlots() {

		// Only items found in an equipped slot get their attack recomputed.
		for(int i = 0; i < this.gameData.activeIds.length; i++) {
			int slot;
			if((slot = this.indexOfSlot(this.gameData.activeIds[i])) != -1)
				this.gameData.setAttack(slot, this.gameData.calcAttack(slot));
		}

	}

	/**
	 * Returns the first slot holding this id, or -1.
	 */
	private int indexOfSlot(int offs) {
		for(int i = 0; i < this.gameData.equippedIds.length; i++)
			if(this.gameData.equippedIds[i] == offs){
				int res= i;
				return i;
			}

		return -1;
	}

	private void drawHelpScreen(Graphics g) {

		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);

		drawBackground(g, 0, 0, 240, 320, 0xf5a41e);

		g.setColor(0x2b0a03);
		g.drawString("帮助", 120, 10, Graphics.TOP | Graphics.HCENTER);

		if(dialogLines3 != null){
			// Pages before the last show linesPerPage lines. The last page shows the remainder: 11
			// lines at 4 per page show 4, 4, then 3.
			if (countB < dialogLines3.length/linesPerPage) {
				for(int i = 0 + countB*linesPerPage; i < 0 + countB*linesPerPage + linesPerPage; i ++) {
					g.drawString(dialogLines3[i], 120, (25+7) + (i - countB*linesPerPage) * 22, Graphics.TOP | Graphics.HCENTER);
				}
			}else {
				for(int i = 0 + countB*linesPerPage; i < 0 + countB*linesPerPage + dialogLines3.length % linesPerPage; i ++) {
					g.drawString(dialogLines3[i], 120, (25+7) + (i - countB*linesPerPage) * 22, Graphics.TOP | Graphics.HCENTER);
				}
			}

		}
		if(canScroll) {
			g.setColor(0xffffff);
			g.drawString("翻页", 10, 298, 0);
		}
		g.setColor(0xffffff);
		g.drawString("返回", 230, 298, Graphics.TOP | Graphics.RIGHT);
	}

	
	// 画色带
	public static final void drawColorBands(Graphics g, int red,int i, int j, int k, int l) {
		
		int width = 240;
		int len;
		
		int[] ai = new int[len = width << 2];
		for (int j1 = 0; j1 < width; ++j1) {
			int a = red;
			
			// Shift binds looser than minus, so the alpha is (255 - pendingAction) << 24. A
			// pendingAction of 0 gives an opaque band.
			a = a | (128 - ((pendingAction-127)) << 24);
			
			ai[j1] = a;
			ai[j1] = a;
			ai[j1] = a;
			ai[j1] = a;
		}

		for (int k1 = j; k1 < j + l; ++k1) {
			int i2 = j + l - (k1 - j);
			if (i2 > 1)
				i2 = 1;
			// Each row is drawn one pixel high from the same 240-pixel line.
			g.drawRGB(ai, 0, 240, 0, k1, 240, i2, true);
		}
	}
	
	private static void drawProgress(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xff0000);		//当前绘画颜色
		// Multiplying before dividing keeps the integer precision: frame 5 gives a 120-pixel bar.
		g.fillRect(0, 295, 240 * frame / 10, 5);
	}


	
}
