/*
 * Loads one map region and the resources it uses from a single "map.bin" stream, then renders the
 * ground layer through an off-screen image used as a wrapping ring buffer for a fixed 240×320
 * screen. load reads the layers, the event, tile and animation tables, and only those sprites
 * whose ids those tables mark as used, into the shared sprites array. It also sizes the static
 * buffer and flags a first draw. render blits the visible part of the buffer to the screen in up
 * to four pieces and queues object-layer tiles to DrawQueue. updateBuffer redraws into the buffer
 * only the columns and rows that have scrolled into view. The buffer, its size and the view
 * bookkeeping are static, so they are shared by all maps.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 表现类：地块。
 */
public final class TileMap {
	
	//================================================
	// 地图数据
	//================================================
	/** 地图宽度 */
	private short width;
	
	/** 地图高度 */
	private short height;
	
	/** 地块宽度 */
	private byte tileWidth;
	
	/** 地块高度 */
	private byte tileHeight;
	
	/** 实际宽度 */
	private short pixelWidth;
	
	/** 实际高度 */
	private short pixelHeight;
	
	/** 地面层 */
	private byte[] groundLayer;
	
	/** 物体层 */
	private byte[] objectLayer;
	
	/** 碰撞层 */
	private byte[] collisionLayer;
	
	/** 地图资源索引 */
	private byte tileSetIndex;
	
	//================================================
	// 资源数据
	//================================================
	/** 事件ID表(短整型) */
	private short[] eventIds;
	
	/** 事件模块(短整型) */
	private short[][] eventData;
	
	/** 精灵静态表(字节) */
	private byte[] spriteTable;
	
	/** 地块静态表(字节) */
	private byte[] tileTable;
	
	/** 事件数量 */
	private byte eventCount;
	
	//================================================
	// 动画数据
	//================================================
	/** 地图动画索引 */
	private byte animIndex;
	
	/** 动画ID表(短整型) */
	private short[] animIds;
	
	/** 动画模块(短整型) */
	private short[][] animData;
	
	/** 动画静态表(字节) */
	private byte[] animPairs;
	
	/** 动画精灵表(字节) */
	private byte[][] animTable;
	
	/** 动画数量 */
	private byte animCount;

	/** 精灵列表 */
	public static Sprite[] sprites;
	
	/** 开始列 */
	private static int startCol;
	
	/** 开始行 */
	private static int startRow;
	
	/** 开始绘图X坐标 */
	private static int offsetX;
	
	/** 开始绘图Y坐标 */
	private static int offsetY;
	
	/** 结束列 */
	private static int endCol;
	
	/** 结束行 */
	private static int endRow;
	
	/** 可视列数 */
	private static byte visibleCols;
	
	/** 可视行数 */
	private static byte visibleRows;
	
	/** 可视宽度 */
	private static int bufferWidth;
	
	/** 可视高度 */
	private static int bufferHeight;
	
	/** 缓存图像 */
	private static Image bufferImage;
	
	/** 缓存图像画笔 */
	private static Graphics bufferGraphics;
	
	/** 开始列:旧位置 */
	private static int lastStartCol;
	
	/** 结束列:旧位置 */
	private static int lastEndCol;
	
	/** 开始行:旧位置 */
	private static int lastStartRow;
	
	/** 结束行:旧位置 */
	private static int lastEndRow;
	
	/** 首次绘图 */
	private static boolean firstDraw;
	
	/**
	 * 构造方法。
	 */
	public TileMap() {
	}
	
	//================================================
	// 渲染
	//================================================
	/**
	 * 绘制动画。
	 */
	public final void drawSprites(Graphics graphics, int x, int y, int index) {
		// Each animation frame is stored as 4-byte records (pair, transform, dx, dy); the pair
		// picks a (sprite index, frame) entry in animPairs, and each part is drawn at the offset
		// with anchor 20, which is TOP|LEFT in MIDP Graphics.
		int count = animTable[index].length >> 2;
		
		byte pair;
		byte transform;
		byte dx;
		byte dy;
		byte spriteIndex;
		
		int offset;
		int column;
		
		for (int i = 0; i < count; i++) {
			column = i << 2;
			pair = animTable[index][column++];
			transform = animTable[index][column++];
			dx = animTable[index][column++];
			dy = animTable[index][column++];
			offset = pair << 1;
			
			spriteIndex = animPairs[offset++];
			offset = animPairs[offset];
			sprites[spriteIndex].draw(graphics, offset, x + dx, y + dy, 20, transform);
		}
	}
	
	//================================================
	// 地图资源
	//================================================
	/**
	 * 从数据文件加载指定区域地块。
	 */
	public static TileMap load(int id) {
		DataInputStream stream = null;
		
		try {
			int index;
			int length;
			int[] offset;
			
			// [有效标记]
			final long[] assetUses = new long[GameWorld.tileCount / 64 + 1];
			short ii = 0;
			
			// [地图文件]
			stream = GameWorld.openStream("map.bin");
			// 地图组个数
			length = stream.readByte();
			// The map-group offset table is read only to move past it; the region table that
			// follows gives where each region starts.
			offset = new int[length + 1];
			
			for (index = 0; index < offset.length; index++) {
				offset[index] = stream.readInt();
			}
			
			// 地图区域个数
			length = stream.readByte();
			offset = new int[length + 1];
			for (index = 0; index < offset.length; index++) {
				offset[index] = stream.readInt();
			}
			// 跳到地图区域
			stream.skip(offset[id]);
			TileMap map = new TileMap();
			
			// 地图常量
			map.width = (short)(stream.readByte() & 255);
			map.height = (short)(stream.readByte() & 255);
			map.tileWidth = stream.readByte();
			map.tileHeight = stream.readByte();
			map.pixelWidth = (short)(map.width * map.tileWidth);
			map.pixelHeight = (short)(map.height * map.tileHeight);
			
			// 地块资源索引
			map.tileSetIndex = stream.readByte();
			
			// 动画资源索引
			map.animIndex = stream.readByte();
			
			// 地图层数据
			map.groundLayer = new byte[map.width * map.height];
			// All three layers are row-major, one byte per tile, with index y*width+x.
			stream.readFully(map.groundLayer);
			map.objectLayer = new byte[map.width * map.height];
			stream.readFully(map.objectLayer);
			map.collisionLayer = new byte[map.width * map.height];
			stream.readFully(map.collisionLayer);
			
			// [地图结束标记]
			stream.skip(offset[offset.length - 1] - offset[id + 1]);
			
			// [数据文件]
			// 地图资源组个数【地图区域数】
			length = stream.readByte() & 255;
			offset = new int[length + 1];
			
			for (index = 0; index < offset.length; index++) {
				offset[index] = stream.readInt();
			}
			
			// 地块实际位置
			stream.skip(offset[map.tileSetIndex]);
			
			// [事件模块]
			map.eventCount = stream.readByte();
			map.eventIds = new short[map.eventCount];
			map.eventData = new short[map.eventCount][];
			
			// 地图有效模块表
			for (index = 0; index < map.eventCount; index++) {
				map.eventIds[index] = stream.readShort();
				assetUses[map.eventIds[index] / 64] |= 1L << (map.eventIds[index] % 64);
			}
			
			// 地图资源模块
			for (index = 0; index < map.eventCount; index++) {
				length = stream.readShort();
				map.eventData[index] = new short[length];
				
				for (ii = 0; ii < length; ii++) {
					map.eventData[index][ii] = stream.readShort();
				}
			}
			
			// [精灵动态表]
			length = stream.readByte() & 255;
			// Both tables hold 2-byte entries: spriteTable pairs are (sprite index, frame) and
			// tileTable pairs are (spriteTable entry, transform), as redrawRegion reads them.
			map.spriteTable = new byte[length << 1];
			stream.readFully(map.spriteTable);
			
			// [地块动态表]
			length = stream.readByte() & 255;
			map.tileTable = new byte[length << 1];
			stream.readFully(map.tileTable);
			
			// 将地图资源跳跃到结束位置
			stream.skip(offset[offset.length - 1] - offset[map.tileSetIndex + 1]);
			
			// [动画文件]
			length = stream.readByte();
			offset = new int[length + 1];
			
			for (index = 0; index < offset.length; index++) {
				offset[index] = stream.readInt();
			}
			
			// 动画实际位置
			stream.skip(offset[map.animIndex]);
			
			// [动画模块]
			map.animCount = stream.readByte();
			map.animIds = new short[map.animCount];
			map.animData = new short[map.animCount][];
			
			// 动画有效模块表
			for (index = 0; index < map.animCount; index++) {
				map.animIds[index] = stream.readShort();
				assetUses[map.animIds[index] / 64] |= 1L << (map.animIds[index] % 64);
			}
			
			// 动画资源模块
			for (index = 0; index < map.animCount; index++) {
				length = stream.readShort();
				map.animData[index] = new short[length];
				
				for (ii = 0; ii < length; ii++) {
					map.animData[index][ii] = stream.readShort();
				}
			}
			
			// [动画动态表]
			length = stream.readByte();
			map.animPairs = new byte[length << 1];
			stream.readFully(map.animPairs);
			
			// [精灵列表：每个动画帧容量]
			map.animTable = new byte[stream.readByte()][];
			
			for (index = 0; index < map.animTable.length; index++) {
				// The frame count is multiplied by 4 because drawSprites reads 4 bytes per part.
				map.animTable[index] = new byte[stream.readByte() << 2];
				stream.readFully(map.animTable[index]);
			}
			
			// 动画资源跳跃到结束位置
			stream.skip(offset[offset.length - 1] - offset[map.animIndex + 1]);
			
			// [精灵：精灵部分]
			// 精灵偏移量表
			offset = new int[GameWorld.tileCount + 1];
			
			for (index = 0; index < offset.length; index++) {
				offset[index] = stream.readInt();
			}
			
			// 加载精灵
			for (index = 0; index < GameWorld.tileCount; index++) {
				// Marked sprites are decoded in place; any other sprite is passed over by the
				// difference of consecutive offsets, so the offset table needs tileCount+1
				// entries.
				if ((assetUses[index / 64] & (1L << (index % 64))) != 0) {
					sprites[index] = Sprite.readSprite(stream);
					if (Config.debugEnabled) {
						System.out.print(index + ",");
					}
				}
				else {
					stream.skip(offset[index + 1] - offset[index]);
				}
			}
			
			stream.close();
			
			// 最大可视格子数
			visibleCols = (byte)(240 / map.tileWidth);
			visibleRows = (byte)(320 / map.tileHeight);
			
			if (240 % map.tileWidth != 0) {
				visibleCols++;
			}
			if (320 % map.tileHeight != 0) {
				visibleRows++;
			}
			// 多出一列
			visibleCols++;
			visibleRows++;
			firstDraw = true;
			
			int x0;
			int y0;
			
			// Buffer size: 16-pixel tiles give 240+16 = 256 wide and 320+32 = 352 tall; 32-pixel
			// tiles give (7+2)*32 = 288 wide. It is always larger than the screen, which the wrap
			// logic in render depends on.
			if (240 % map.tileWidth == 0) {
				x0 = 240 + map.tileWidth;
			}
			else {
				x0 = (240 / map.tileWidth + 2) * map.tileWidth;
			}
			
			if (320 % map.tileHeight == 0) {
				y0 = 320 + map.tileHeight * 2;
			}
			else {
				y0 = (320 / map.tileHeight + 2) * map.tileHeight;
			}
			
			// The image is created again only when the size changes, so maps with the same tile
			// size reuse it.
			if (x0 != bufferWidth || y0 != bufferHeight) {
				bufferWidth = x0;
				bufferHeight = y0;
				bufferImage = Image.createImage(bufferWidth, bufferHeight);
				bufferGraphics = bufferImage.getGraphics();
			}
			return map;
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 设置地块【动画地块可以根据索引替换】。
	 */
	public final short setTile(byte layer, int x, int y, byte index) {
		// Layer 0 checks against the number of tileTable pairs and layer 1 against the number of
		// animation frames; layer 2 has no limit.
		int limit = 0;
		
		// 获取地面层和物体层数据个数
		if (layer == 0) {
			limit = tileTable.length >> 1;
		}
		else if (layer == 1) {
			limit = animTable.length;
		}
		if (layer < 2 && index > limit - 1) {
			// -1 means the index was rejected and nothing was written; otherwise the return value
			// is the row-major position cast to short.
			return -1;
		}
		
		int position = y * width + x;
		
		switch (layer) {
			case 0:
				groundLayer[position] = index;
				break;
			case 1:
				objectLayer[position] = index;
				break;
			case 2:
				collisionLayer[position] = index;
				break;
		}
		return (short)position;
	}
	
	/**
	 * 获取碰撞状态。
	 */
	public final byte getCollision(int x, int y) {
		// Takes pixel coordinates; any point off the map gets type 3.
		byte type = 3;
		
		// 超出地图范围
		if (x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight) {
			return type;
		}
		
		// With 16-pixel tiles, pixel (40,20) maps to row 1 and column 2, so index = width+2.
		int index = y / tileHeight * width + x / tileWidth;
		
		// 位置无效
		if (index < 0 || index >= groundLayer.length) {
			return type;
		}
		
		byte value = collisionLayer[index];
		
		// Maps collision codes to types: 2 gives 1, 3 gives 4, 1 and 4 to 7 give 3, and 0,
		// negative or other codes give 0.
		if (value > 0) {
			switch (value) {
				case 2:
					type = 1;
					return type;
				
				case 3:
					type = 4;
					return type;
				case 1:
				case 4:
				case 5:
				case 6:
				case 7:
					type = 3;
					return type;	
				default :
					break;
			}
		}
		return 0;
	}
	
	/**
	 * 移除图层数据。
	 */
	public final void release() {
		// Drops the layer and table arrays but keeps the sizes, the static buffer and the sprites;
		// render and getCollision cannot be used on this map afterwards.
		groundLayer = null;
		objectLayer = null;
		collisionLayer = null;
		eventIds = null;
		eventData = null;
		spriteTable = null;
		tileTable = null;
		animIds = null;
		animData = null;
		animPairs = null;
		animTable = null;
	}
	
	/**
	 * 渲染。
	 */
	public final void render(Graphics graphics, int x, int y) {
		// The start row and column and the pixel offsets are stored in static fields; endRow and
		// endCol use the visible counts set by load.
		startRow = y / tileHeight;
		startCol = x / tileWidth;
		endRow = startRow + visibleRows;
		endCol = startCol + visibleCols;
		offsetY = -(y % tileHeight);
		offsetX = -(x % tileWidth);
		
		// Screen position folded into buffer space. When the end wraps below the start, the view
		// crosses the buffer edge: with bufferWidth 256 and x=100, srcX0=100 and srcX1=84, so 156
		// pixels come from 100..255 and 84 from 0..83, drawn at screen x 156.
		int srcX0 = x % bufferWidth;
		int srcY0 = y % bufferHeight;
		int srcX1 = (x + 240) % bufferWidth;
		int srcY1 = (y + 320) % bufferHeight;
		
		// [缓存可视区域]
		if (firstDraw) {
			// render refreshes the buffer itself only on the first frame after load; later frames
			// rely on updateBuffer being called with each new position.
			updateBuffer(x, y, firstDraw);
			firstDraw = !firstDraw;
		}
		
		// [绘制地图]
		if (srcX1 > srcX0) {
			if (srcY1 > srcY0) {
				drawBufferPart(graphics, srcX0, srcY0, 240, 320, 0, 0);
			}
			else {
				drawBufferPart(graphics, srcX0, srcY0, 240, 320 - srcY1, 0, 0);
				drawBufferPart(graphics, srcX0, 0, 240, srcY1, 0, 320 - srcY1);
			}
		}
		else {
			if (srcY1 > srcY0) {
				drawBufferPart(graphics, srcX0, srcY0, 240 - srcX1, 320, 0, 0);
				drawBufferPart(graphics, 0, srcY0, srcX1, 320, 240 - srcX1, 0);
			}
			else {
				// Both axes wrap, so the four buffer corners are drawn as four screen quadrants.
				drawBufferPart(graphics, srcX0, srcY0, 240 - srcX1, 320 - srcY1, 0, 0);
				drawBufferPart(graphics, srcX0, 0, 240 - srcX1, srcY1, 0, 320 - srcY1);
				drawBufferPart(graphics, 0, srcY0, srcX1, 320 - srcY1, 240 - srcX1, 0);
				drawBufferPart(graphics, 0, 0, srcX1, srcY1, 240 - srcX1, 320 - srcY1);
			}
		}
		
		// [绘制物体]：可视范围四周各扩展4格
		startRow -= 4;
		endRow += 4;
		startCol -= 4;
		endCol += 4;
		
		for (int row = startRow; row < endRow; row++) {
			if (row < 0) {
				continue;
			}
			if (row >= height) {
				break;
			}
			
			int rowOffset = row * width;
			
			for (int col = startCol; col < endCol; col++) {
				if (col < 0) {
					continue;
				}
				if (col >= width) {
					break;
				}
				byte tileIndex = objectLayer[rowOffset + col];
				
				// A negative object-layer byte means no object in that cell.
				if (tileIndex < 0) {
					continue;
				}
				// Objects go to DrawQueue with pixel positions taken from GameWorld.tileMap's tile
				// size, not from this map's fields.
				DrawQueue.add(tileIndex, (byte)1, (short)(col * GameWorld.tileMap.tileWidth), (short)(row * GameWorld.tileMap.tileHeight), (short)1);
			}
		}
	}
	
	/**
	 * 释放缓存图像。
	 */
	public static void releaseBuffer() {
		// Only the references are dropped; the size fields keep their values, so a later load with
		// the same sizes does not create a new image.
		bufferGraphics = null;
		bufferImage = null;
	}
	
	/**
	 * 更新可视区域。
	 */
	public final void updateBuffer(int x, int y, boolean forceRedraw) {
		// Visible range in tiles: columns span ceil(240/tileWidth) and rows 320/tileHeight+1 from
		// the start tile.
		int startColInfo = x / tileWidth;
		int endColInfo = startColInfo + (240 + tileWidth - 1) / tileWidth;
		int startRowInfo = y / tileHeight;
		int endRowInfo = startRowInfo + 320 / tileHeight + 1;
		
		// 重置整体视口
		if (forceRedraw) {
			// A forced redraw fills the whole view and records it as the last range, so the checks
			// below find nothing changed.
			redrawRegion(startColInfo, startRowInfo, endColInfo, endRowInfo);
			lastStartCol = startColInfo;
			lastStartRow = startRowInfo;
			lastEndCol = endColInfo;
			lastEndRow = endRowInfo;
		}
		
		if (lastStartCol != startColInfo || lastEndCol != endColInfo) {
			int rowStart;
			int rowEnd;
			int colStart;
			int colEnd;
			
			// Only newly exposed strips are drawn: moving right from columns 0..15 to 1..16
			// redraws lastEndCol+1 to 16, that is column 16 alone; moving left redraws from the
			// new start to lastStartCol-1.
			if (lastStartCol < startColInfo) {
				colStart = lastEndCol + 1;
				colEnd = endColInfo;
			}
			else {
				colStart = startColInfo;
				colEnd = lastStartCol - 1;
			}
			rowStart = startRowInfo;
			rowEnd = endRowInfo;
			redrawRegion(colStart, rowStart, colEnd, rowEnd);
			lastStartCol = startColInfo;
			lastEndCol = endColInfo;
		}
		
		if (lastStartRow != startRowInfo || lastEndRow != endRowInfo) {
			int rowStart;
			int rowEnd;
			int colStart;
			int colEnd;
			
			if (lastStartRow < startRowInfo) {
				// Rows use the same rule as columns, across the new column range.
				rowStart = lastEndRow + 1;
				rowEnd = endRowInfo;
			}
			else {
				rowStart = startRowInfo;
				rowEnd = lastStartRow - 1;
			}
			colStart = startColInfo;
			colEnd = endColInfo;
			redrawRegion(colStart, rowStart, colEnd, rowEnd);
			lastStartRow = startRowInfo;
			lastEndRow = endRowInfo;
		}
	}
	
	/**
	 * 重绘可视区域。
	 */
	private void redrawRegion(int minCol, int minRow, int maxCol, int maxRow) {
		// Requested ranges are clamped to the map, so strips past the edge draw nothing.
		if (minCol < 0) {
			minCol = 0;
		}
		if (minRow < 0) {
			minRow = 0;
		}
		if (maxCol >= width) {
			maxCol = width - 1;
		}
		if (maxRow >= height) {
			maxRow = height - 1;
		}
		
		// 重绘区域初始坐标
		int offsetX;
		// Buffer positions are tile pixel positions modulo the buffer size, so a tile always lands
		// in the same ring-buffer cell and no copying is needed while scrolling.
		int offsetY = minRow * tileHeight % bufferHeight;
		
		// 渲染底层地图
		
		for (int row = minRow; row <= maxRow; row++) {
			offsetX = minCol * tileWidth % bufferWidth;
			
			for (int col = minCol; col <= maxCol; col++) {
				// The ground byte is read unsigned, so up to 256 tile indexes can be addressed.
				int tileIndex = groundLayer[row * width + col] & 255;
				
				if (tileIndex < 0) {
					offsetX += tileWidth;
					if (offsetX >= bufferWidth) {
						offsetX -= bufferWidth;
					}
					continue;
				}
				
				try {
					// Resolves the tile through tileTable (spriteTable entry, transform) and then
					// through spriteTable (sprite index, frame).
					int tileInfo1 = tileTable[tileIndex << 1] & 255;
					int tileInfo2 = tileTable[(tileIndex << 1) + 1] & 255;
					int spriteID = (tileInfo1 << 1);
					int spriteId0 = spriteTable[spriteID++] & 255;
					int spriteId1 = spriteTable[spriteID] & 255;
					
					sprites[spriteId0].draw(bufferGraphics, spriteId1, offsetX, offsetY, 20, tileInfo2);
				}
				catch (Exception exception) {
					// A failing tile is printed and skipped, and the position still advances, so
					// the rest of the region is drawn.
					exception.printStackTrace();
				}
				offsetX += tileWidth;
				if (offsetX >= bufferWidth) {
					offsetX -= bufferWidth;
				}
			}
			offsetY += tileHeight;
			if (offsetY >= bufferHeight) {
				offsetY -= bufferHeight;
			}
		}
	}
	
	/**
	 * 排版图像区域。
	 */
	private static void drawBufferPart(Graphics graphics, int x, int y, int width, int height, int px, int py) {
		// Clips to the destination rectangle and draws the whole buffer shifted so buffer point
		// (x,y) lands at (px,py), then restores the full-screen clip.
		graphics.setClip(px, py, width, height);
		graphics.drawImage(bufferImage, px - x, py - y, 20);
		graphics.setClip(0, 0, 240, 320);
	}
	
	//================================================
	// 属性返回
	//================================================
	/**
	 * 实际宽度
	 */
	public final int getPixelWidth() {
		return this.pixelWidth;
	}
	
	/**
	 * 实际高度
	 */
	public final int getPixelHeight() {
		return this.pixelHeight;
	}
	
	/**
	 * 地块宽度
	 */
	public final int getTileWidth() {
		// tileWidth is a signed byte, so the width returned is negative for values of 128 or more.
		return this.tileWidth;
	}
	
	/**
	 * 地块高度
	 */
	public final int getTileHeight() {
		return this.tileHeight;
	}
}
