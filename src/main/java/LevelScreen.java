/*
 * Loads, scrolls and draws one level's tiled scenery, and places the level's enemies into
 * MainCanvas.characters. loadMap picks a map resource by level, reads the collision table and
 * copies that level's row of frameTable into frameIndices. followTarget moves scrollX/scrollY
 * toward a point and clamps them to a map size worked out from collisionMap. render and
 * renderForeground then draw sheet frames offset by the scroll, the static shake offsets and
 * baseX/baseY. loadMap must run before render, followTarget or the map-size getters, since they
 * read tileMap, frameIndices and collisionMap.
 */
import javax.microedition.lcdui.Graphics;
import game.engine.res.GameState;
import game.engine.res.SpriteSheet;

public class LevelScreen{

	public SpriteSheet tileMap;

	/************上帝视角**************/
	int cursorX, cursorY;

	/**
	 * Added to every layer's draw position in render and renderForeground, so all layers shift by
	 * the same amount.
	 */
	public static int baseX = 1048, baseY = 1048;

	public boolean visible = false;

	/**当前关卡的帧索引表*/
	private int[] frameIndices;

	public boolean shaking = false;

	/**
	 * Counts render calls since startShake; updateShake reads it modulo 5.
	 */
	public int shakeTick = 0;
	
	public static boolean reloaded=false;
	
	public static byte lastSpawnType=-1;

	private final byte frameSize = 40;

	/**
	 * Worked out once, when the object is built, from the screen width at that moment. For
	 * example, a width of 240 gives (240 - 40) / 2 = 100.
	 */
	private final int marginX = (MainCanvas.screenWidth - frameSize) / 2;

	private final byte targetOffsetY = 0;

	/**指示分值框大小*/
	private final byte padding = 0xc;
	private final byte padding2 = 0x8;

	private byte state;

	static int shakeX, shakeY;

	/**
	 * 地图内容是否越界的标志, 越界取决于两个条件: 1.当前视口是否不再滚动 2.主角是否已经超出地图边缘
	 */
	static boolean outOfBounds = false;

	/**每一张地图上的动态生成的敌人的初始数据*/
	private short[][] spawnData = {
			{//0-0
				11, 11, 0x01, 0x03, 0x00
				, 36, 16, 0x01, 0x00, 0x00
			}
			, {//0-1
				9, 14, 0x05, 0xa, 0x00
				, 22, 6, 0x01, 0x03, 0x00
			}
			,{//0-2
				8, 17, 0x01, 0x01, 0x00
				, 14, 17, 0x01, 0x01, 0x00
				, 20, 16, 0x01, 0x01, 0x00
			}
			,{//
				20, 16, 0x01, 0x01, 0x00
				,25,12, 0x05, 0xa, 0x00
			}
			,{//
				8, 18, 0x05, 0xa, 0x00
				,12,18,0x05,0xa,0x00,
				-50,-50,0x05,0x0b,0x00,   //中boss
				-50,-50,0x05,0x02,0x00
			}
			,{//
				11,13,0x01,0x04,0x00 
				,30,13,0x01,0x04,0x00 
				,50,13,0x01,0x04,0x00 
				,4,18,0x05,0x0a,0x00    
				,6,18,0x05,0x0a,0x00     //三条周期循环线路的小怪
			}
			,{//6-2
				-50,-50,0x05,0x0c,0x00
				,6,18,0x05,0x0a,0x00
				,10,18,0x05,0x0a,0x00   //乌龟盔甲
				,15,18,0x05,0x0a,0x00
			}
			,{//6-3
				20,13,0x05,0x1f,0x00	//灯管
				,10,21,0x05,0x20,0x00	//灯管
				,15,21,0x05,0x21,0x00	//灯管
				
				,20,21,0x05,0x22,0x00	//灯管
				,25,21,0x05,0x23,0x00	//灯管
				,30,21,0x05,0x24,0x00	//灯管
				
				,2,20,0x05,0x25,0x00	//渐出块
				,37,20,0x05,0x25,0x00	//渐出块
				
			}
			
			,{//6-4
				18,15,0x01,0x0a,0x00
				,25,15,0x01,0x0a,0x00
			}
			
			,{//6-5
				15,15,0x02,0x0a,0x00   //分布高台方柱1，状态10
				,22,15,0x02,0x0a,0x00
				,29,15,0x02,0x0a,0x00
				,31,15,0x02,0x0a,0x00
				
				,48,15,0x02,0x0a,0x00   //分布高台方柱1
				,50,15,0x02,0x0a,0x00
				,55,15,0x02,0x0a,0x00
				,60,15,0x02,0x0a,0x00
				,64,15,0x02,0x0a,0x00
				,66,15,0x02,0x0a,0x00
				,72,15,0x02,0x0a,0x00
				,75,15,0x02,0x0a,0x00
				,80,15,0x02,0x0a,0x00
				
				,85,15,0x02,0x0a,0x00
				,88,15,0x02,0x0a,0x00
				,92,15,0x02,0x0a,0x00
				,94,15,0x01,0x07,0x00   //讨厌的黑色炸弹1
			}
			
			,{//6-6
				10,15,0x03,0x0a,0x00
				,8,15,0x03,0x0a,0x00
				,18,15,0x03,0x0a,0x00
				,35,15,0x03,0x0a,0x00
				,22,15,0x03,0x0a,0x00    //冲击波炸弹
				
				,26,15,0x03,0x0a,0x00    //圆形轨道上的转圈炸弹
				,31,15,0x03,0x0a,0x00    //圆形轨道上的转圈炸弹
				
				,60,15,0x04,0x0a,0x00 	 //竖着排列的蓝色炸弹
				,68,15,0x03,0x0a,0x00    //圆形轨道上的转圈炸弹
				,76,15,0x04,0x0a,0x00 	 //竖着排列的蓝色炸弹
				,80,15,0x04,0x0a,0x00
				,85,15,0x04,0x0a,0x00
				,95,15,0x03,0x0a,0x00    //圆形轨道上的转圈炸弹
				,9,15,0x05,0x0b,0x00		  //绿色炸弹，状态11，时钟炸弹
			}
			
			,{//6-7
				-50,-50,0X05,0X0b,0X00   
				
			}
			
			,{//6-8
				//炸弹状态6，装甲状态9,火焰状态7=7
				17,15,0x05,0x0a,0x00		//装甲painted
				,22,15,0x05,0x0a,0x00		//装甲painted
				,20,15,0x05,0x0a,0x00		//装甲painted
				,32,15,0x05,0x0a,0x00		//装甲painted
				,36,15,0x06,0x0a,0x00		//炸弹painted
				,40,15,0x06,0x0a,0x00		//炸弹painted
				,47,15,0x05,0x0a,0x00		//装甲painted
				,65,15,0x06,0x0a,0x00		//炸弹painted
				,71,15,0x07,0x0a,0x00       //火焰painted
				,72,15,0x07,0x0a,0x00		//火焰
			}
			
			,{//6-9
				//炸弹状态6，装甲状态9,火焰状态7=7
				5,15,0x06,0x0a,0x00		//炸弹painted
				,9,15,0x06,0x0a,0x00		//炸弹painted
				,20,15,0x06,0x0a,0x00		//炸弹painted
				,30,15,0x07,0x0a,0x00		//火焰painted
				,38,15,0x07,0x0a,0x00		//火焰painted
				,48,15,0x07,0x0a,0x00		//火焰painted
				,50,15,0x07,0x0a,0x00		//火焰painted
				,52,15,0x07,0x0a,0x00		//火焰painted
				,53,15,0x08,0x0a,0x00		//炸弹花painted
				,54,15,0x08,0x0a,0x00		//炸弹花painted
			}
			
			,{//6-10
				-50,-50,0x07,0x0b,0x00		//火焰
				,7,15,0x07,0x0a,0x00		//火焰
				,18,15,0x07,0x0a,0x00		//火焰
				,23,15,0x08,0x0a,0x00		//炸弹花
				,26,15,0x08,0x0a,0x00		//炸弹花
				,28,15,0x08,0x0a,0x00		//炸弹花
				,30,15,0x08,0x0a,0x00		//炸弹花
				,31,15,0x09,0x0a,0x00		//装甲
				,34,15,0x09,0x0a,0x00		//装甲
				,36,15,0x09,0x0a,0x00		//装甲
				,42,15,0x09,0x0a,0x00		//装甲
				,46,15,0x09,0x0a,0x00		//装甲
				
				,48,15,0x0a,0x0a,0x00		//全能系=10
			}
	};

	private short[] entityData = new short[0];

	/**
	 * 地图窗口原点x坐标
	 */
	public short scrollX;
	/**
	 * 地图窗口原点y坐标
	 */
	public short scrollY;

	public final byte tileWidth = 16;

	public final byte tileHeight = 16;

	public static byte level = 0;

	/**各关卡的帧索引表*/
	private int[][] frameTable = {
			{ // 0-0
					0x00, 0x01,0x01,
					0x01, 0x01,0x01,
					0x02, 0x06,0x04, 
					0x03, 0x04,0x01 // L9~L11
			} ,{// 0-1
					0x04, 0x01,0x01, // L0~L2
					0x05, 0x01,0x01, // L3~L5
					0x06, 0x04,0x04, // L6~L8
					0x07, 0x04,0x01 // L9~L11
			} ,{// 0-2
					0x08, 0x01,0x01, // L0~L2
					0x09, 0x01,0x01, // L3~L5
					0x0a, 0x04,0x02, // L6~L8
					0x0b, 0x01,0x01 // L9~L11
			} ,{// 0-3
					0x0c, 0x01,0x01, // L0~L2
					0x0d, 0x01,0x01, // L3~L5
					0x0e, 0x04,0x02, // L6~L8
					0x0f, 0x01,0x01, // L9~L11
					0x10, 0x01,0x01 // L12~L14
			} ,{// 0-4
					/*
					 * 背景层: L0~L2 水面波光: L3~L5
					 * 拉门: L6,7 全屏泡泡: L8 跷板: L9, 10 推板: L11
					 */
					0x00, 0x01,0x01, // L0~L2
					0x01, 0x01,0x01, // L3~L5
					0x02, 0x01,0x01, // L6~L8
					0x03, 0x03,0x01 // L9~L11
			} ,{// 0-5 拉门
					-1, 1,1, // L0~L2
					-1, 1,1, // L3~L5
					0x00, 1,1, // L6~L8
					-1, 1,1 // L9~L11
			} ,{// 0-6地板开合
					-1, 1,1, // L0~L2
					-1, 1,1, // L3~L5
					1, 1,1, // L6~L8
					-1, 1,1 // L9~L11
			} ,{// 0-7
					-1, 1,1, // L0~L2
					-1, 1,1, // L3~L5
					0x00, 4,1, // L6~L8
					-1, 1,1 // L9~L11
			} ,{// 0-8
					-1, 1,1, // L0~L2
					-1, 8,1, // L3~L5
					0x00, 1,1, // L6~L8
					-1, 1,1 // L9~L11
			} ,{// 0-9
					-1, 1,1, // L0~L2
					-1, 8,1, // L3~L5
					1, 8,1, // L6~L8
					-1, 1,1 // L9~L11
			} ,{// 0-10
					-1, 1,1, // L0~L2
					-1, 8,1, // L3~L5
					0x02, 8,1, // L6~L8
					-1, 1,1 // L9~L11
			} ,{// BOSS
					-1, 1,1, // L0~L2
					-1, 1,1, // L3~L5
					0x00, 4,4, // L6~L8
					-1, 1,1 // L9~L11
			} ,{// BOSS
					0x00, 1,1, // L0~L2
					-1, 1,1, // L3~L5
					0x01, 1,1, // L6~L8
					-1, 1,1 // L9~L11
			} ,{// BOSS
					0x00, 1,1, // L0~L2
					-1, 1,1, // L3~L5
					0x02, 1,1, // L6~L8
					-1, 1,1 // L9~L11
			} ,{// BOSS
					0x00, 1,1, // L0~L2
					-1, 1,1, // L3~L5
					0x03, 1,1, // L6~L8
					-1, 1,1 // L9~L11
			}
	};

	/**各关卡的碰撞数据*/
	public byte[][] collisionMap = new byte[0][];

	public byte getTileHeight() {
		return tileHeight;
	}

	public byte getTileWidth() {
		return tileWidth;
	}
	public short getScrollX(){
		return scrollX;
	}
	public short getScrollY(){
		return scrollY;
	}
	public void unloadMapLayer(GameState game) {
		// Only drops the reference; the next loadMap then builds a fresh sheet.
		tileMap = null;
	}

	public void release(){
		tileMap=null;
		frameIndices=null;
	}

	/**
	 * A new sheet is built only while tileMap is null, so a sheet from an earlier level is kept
	 * until unloadMapLayer or release clears it. Levels matching no case still load collision and
	 * frame data. Any exception is logged and swallowed, leaving frameIndices as it was.
	 */
	public void loadMap(GameState game) {

		try {

			switch (level) {

			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				game.openResource("/map0");
				if (tileMap == null) {
					tileMap = new SpriteSheet(game,0);
					tileMap.setImage(game.loadImage(6));
				}
				game.closeResource();
				break;

			case 5:
			case 6:
				game.openResource("/map2");
				if (tileMap == null) {
					tileMap = new SpriteSheet(game,0);
					tileMap.setImage(game.loadImage(6));
				}
				game.closeResource();
				break;

			case 7:
				game.openResource("/map3");
				if (tileMap == null) {
					tileMap = new SpriteSheet(game,0);
					tileMap.setImage(game.loadImage(6));
				}
				game.closeResource();
				break;

			case 8:
			case 9:
			case 10:
				game.openResource("/map4");
				if (tileMap == null) {
					tileMap = new SpriteSheet(game,0);
					tileMap.setImage(game.loadImage(6));
				}
				game.closeResource();
				break;

			case 11:
				game.openResource("/map5");
				if (tileMap == null) {
					tileMap = new SpriteSheet(game,0);
					tileMap.setImage(game.loadImage(6));
				}
				game.closeResource();
				break;
				
			case 12:
			case 13:
			case 14:	
				game.openResource("/map6");
				if (tileMap == null) {
					tileMap = new SpriteSheet(game,0);
					tileMap.setImage(game.loadImage(6));
				}
				game.closeResource();
				break;

			default:
				break;
			}

			loadCollisionMap(game);
			// Copies the row so later edits to frameIndices leave frameTable unchanged for the
			// next load of this level.
			frameIndices = new int[frameTable[level].length];
			System.arraycopy(frameTable[level], 0, frameIndices, 0,
					frameTable[level].length);
		} catch (Exception e) {
			Draw.log("导入地图图片时出错关卡：" + level);
			e.printStackTrace();
		}
	}

	private void loadCollisionMap(GameState game) {

		// Row count gives map height and row 0's length gives width; see getMapWidth and
		// getMapHeight.
		collisionMap = null;
		game.openResource("/crashData");
		collisionMap = game.readByteTable(level);
		game.closeResource();

	}
	
	public void startShake(){
		if(shaking){
			return;
		}

		shaking=true;
		// Restarting at tick 0 makes the first offset pair (-4, 2).
		shakeTick = 0;
	}
	
	private void updateShake(){
		
		// A five-frame cycle: four offset frames, then frame 4 resets both offsets and stops
		// shaking. startShake() ignores calls while a cycle is running.
		if(shakeTick%5==0){
			shakeX = -4;
			shakeY = 2;
		}else if(shakeTick%5==1){
			shakeX = 0;
			shakeY = -2;
		}else if (shakeTick%5==2){
			shakeX = -2;
			shakeY = 2;
		}else if (shakeTick%5==3){
			shakeX = 0;
			shakeY = -2;
		}else {
			shaking=false;
			shakeX = 0;
			shakeY = 0;
		}
	
		shakeTick++;
	}
	
	public void render(Graphics g)
	{
		
		// 绘制背景
		switch (level)
		{
			case 0:
			case 7:
				Draw.fillGradient(0xcdfaf9, 0xcdfaf9, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, g);
				break;
			
			case 5:
			case 6:
				Draw.fillGradient(0x4b5242, 0x4b5242, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, g);
				break;
			
			case 11:
				Draw.fillGradient(0x72764f, 0x72764f, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, g);
				break;
				
			default:
				Draw.fillGradient(0x000000, 0x000000, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, g);
				break;
		}
		
		// Parallax: layer 0 moves at a third of the scroll speed and layer 3 at half, both
		// truncated toward zero. Only layer 6, and layer 9 in renderForeground, track the scroll
		// fully and get the shake.
		drawLayer0(g, -scrollX / 3 + baseX, -scrollY + baseY);
		drawLayer3(g, -scrollX / 2 + baseX, -scrollY + baseY);

		drawLayer6(g, -scrollX + shakeX + baseX, -scrollY + shakeY + baseY);

		// Advanced after drawing, so offsets set here show on the next render. A shake therefore
		// spans five render calls.
		if(shaking){
			updateShake();
		}
	}
	
	public void renderForeground(Graphics g)
	{
		// Layer 9 is drawn only from level 5 upward.
		if (level > 4)
		{
			drawLayer9(g, -scrollX + shakeX + baseX, -scrollY + shakeY + baseY);
		}
		
		MainCanvas.handleEvent(9);
		MainCanvas.handleEvent(23);
		
		if (level == 11)
		{
			int x = MainCanvas.screenWidth >> 1;
			int y = 50;
			
			// The red counter shows on level 11 only while busyTimer is positive and no arena is
			// queued.
			if (!MainCanvas.arenaQueued && MainCanvas.busyTimer > 0)
			{
				Draw.drawNumber(0xff0000, x, y, MainCanvas.busyTimer, g);
			}
		}
	}
	
	private void drawLayer0(Graphics g,int x,int y){
		drawFrame(g,x,y,0);
	}

	private void drawLayer3(Graphics g,int x,int y){
		drawFrame(g,x,y,3);
	}

	private void drawLayer6(Graphics g,int x,int y){
		drawFrame(g,x,y,6);
	}

	private void drawLayer9(Graphics g,int x,int y){
		drawFrame(g,x,y,9);
	}

	private void drawFrame(Graphics g, int x, int y,int layer){

		if (frameIndices[layer] != -1) {
			tileMap.draw(x,y, frameIndices[layer], 0,0,g);
		}
	}
	
	/**
	 * The clearing test runs after the setting test, so when both hold, outOfBounds ends up false.
	 * The flag is cleared only when player.posX is within [minX + 20 + screenWidth/2, maxX - 20 +
	 * screenWidth/2].
	 */
	protected void updateBounds(int minX, int maxX) {

		if (scrollX >= maxX || scrollX <= minX) {
			outOfBounds = true;
		}

		if (MainCanvas.player.posX <= maxX - 20 + MainCanvas.screenWidth / 2
				&& MainCanvas.player.posX >= minX + 20
						+ MainCanvas.screenWidth / 2) {
			outOfBounds = false;
		}
	}

	/**
	 * mirrored chooses which screen edge the target is kept marginX from. With width 240 and
	 * marginX 100, the unmirrored snap point is scrollX = x - 140. From scrollX 300 and x 500,
	 * dist is -60, so scrollX rises by 8 each call until it is within 10 and then snaps.
	 * Horizontal movement stops while outOfBounds is set.
	 */
	protected final void followTarget(int x, int y, boolean mirrored) {

		// 处理横向跟随
		if (!outOfBounds) {
			if (!mirrored) {
				final int dist = scrollX + MainCanvas.screenWidth - marginX
						- x;
				if (dist > 10) {
					scrollX -= 12;// 快跟
				} else if (dist < -10) {
					scrollX += 8;// 慢跟
				} else {
					scrollX =(short) (x - MainCanvas.screenWidth + marginX);
				}
			} else {
				final int dist = scrollX + marginX - x;
				if (dist > 10) {
					scrollX -= 8;// 慢跟
				} else if (dist < -10) {
					scrollX += 12;// 快跟
				} else {
					scrollX = (short) (x - marginX);
				}
			}

		}

		// 处理纵向跟随
		final int dist = scrollY + (MainCanvas.screenHeight >>> 1)
				+ targetOffsetY - y;
		// Vertically the view moves 16 pixels per call until within 10 of centring y, then snaps.
		if (dist > 10) {
			scrollY -= 0x10;
		} else if (dist < -10) {
			scrollY += 0x10;
		} else {
			scrollY = (short) (y - (MainCanvas.screenHeight >>> 1) - targetOffsetY);
		}

		// Modify scrollX
		scrollX = (short) Math.max(0, scrollX);
		scrollX = (short) (Math.min(getMapWidth(), scrollX
				+ MainCanvas.screenWidth) - MainCanvas.screenWidth);

		// Modify scrollY
		scrollY = (short) Math.max(0, scrollY);
		scrollY = (short) (Math.min(getMapHeight(), scrollY
				+ MainCanvas.screenHeight) - MainCanvas.screenHeight);
	}

	public short getMapWidth() {//根据碰撞数据表的长和宽获取实际地图长和宽
		// Throws if collisionMap has no rows, as it does before the first loadMap.
		return (short) (collisionMap[0].length * tileWidth);
	}

	public short getMapHeight() {
		return (short) (collisionMap.length * tileHeight);
	}
	/**
	 * Replaces every character: the list is cleared first, then one Enemy is added per five-short
	 * record. Tile (11, 11) becomes pixel (11*16+8, 11*16+19) = (184, 195).
	 */
	public void loadEntities(GameState game){
		// 添加关卡中的初始怪物
		
		MainCanvas.characters.removeAllElements();
		
		reloaded=false;
		
		entityData = new short[spawnData[level].length];
		System.arraycopy(spawnData[level], 0, entityData, 0,
				spawnData[level].length);
		int tileX, tileY;
		int n=0;
		int facing;
		int spawnState;
		int eType;
		
		// n advances by five per pass inside the body, so a row whose length is not a multiple of
		// five would read past its end.
		for (n = 0; n < entityData.length;) {
			tileX = entityData[n++];
			tileY = entityData[n++];
			facing =entityData[n++];
			spawnState = entityData[n++];
			eType=entityData[n++];
			
			Enemy sprite = new Enemy();
			sprite.setX((short) (tileX * tileWidth + 8));
			sprite.setY((short) (tileY * tileHeight + 19));
			sprite.setState((byte) spawnState);
			sprite.init((byte)
					((entityData.length-1) / 3), sprite.getState(),game);

			sprite.facing=(byte) facing;
			sprite.updateAi();
			
			
			// The filter runs after init and updateAi, so a skipped sprite has already been built;
			// only adding it to characters is suppressed. On level 9, state 7 appears only when
			// flags[9] is 2; on level 10, state 18 appears only when flags[17] is 2.
			if (level == 9 && spawnState == 7 && MainCanvas.flags[9] != 2)
			{
				continue;
			}
			
			if (level == 10 && spawnState == 18 && MainCanvas.flags[17] != 2)
			{
				continue;
			}
			
			MainCanvas.characters.addElement(sprite);

		}
	}
	
	/**
	 * On levels 5 and 6, state 0x0b always gets facing 3. Type 0 or 0x0a treats x, y as pixels;
	 * any other type treats them as tiles. For example, type 1 at (2, 3) becomes (40, 67). Unlike
	 * loadEntities, this appends without clearing and passes 0 to init.
	 */
	public void spawnEntity(int x, int y, int spawnState, int facing, byte eType)
	{
		if (level >= 5 && level < 7 && spawnState == 0x0b)
		{
			facing = 0x03;
		}
		
		final GameState game = new GameState();

		Enemy sprite = new Enemy();
		
		if (eType != 0 && eType != 0x0a)
		{
			// 按图块坐标
			sprite.setX((short) (x * tileWidth + 8));
			sprite.setY((short) (y * tileHeight + 19));
		}
		else
		{
			// 按像素坐标
			sprite.setX((short) x);
			sprite.setY((short) y);
		}
		
		sprite.setState((byte) spawnState);
		sprite.init((byte) 0, sprite.getState(), game);
		sprite.facing = (byte) facing;
		// Kept in a static field so other code can read the type of the most recent spawn.
		lastSpawnType=eType;
		
		sprite.updateAi();
		
		MainCanvas.characters.addElement(sprite);
	}
}
