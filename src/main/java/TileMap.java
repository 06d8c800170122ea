/*
 * Loads one map record from resource "/bd" and the tile sheets it lists from "/bi", then renders
 * tiles into a static ring-buffer image that covers the view plus spare tiles. setViewSize must
 * size the buffer first. clampToMap fills the whole buffer around the target, and each setTarget
 * plus scrollToTarget step then redraws only the column or row that comes into view. paint draws
 * the buffer four times, offset by shiftX and shiftY, so its wrapped parts join. The buffer,
 * images, scroll position and cursor are static and shared by every instance. cursor must be set
 * before drawTiles meets a tile with a wall value.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap 

{

    /**
     * Graphics of buffer; all tile drawing goes through it.
     */
    private static Graphics canvasGraphics;
    private static Image buffer;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Buffer size in 40-pixel tiles.
     */
    private static byte tilesWide;
    private static byte tilesHigh;
    /**
     * scrollCol and scrollRow are the map tile at the buffer's logical top-left corner; shiftX and
     * shiftY are the pixel slot in the buffer holding that tile, kept as multiples of 40 inside
     * the buffer.
     */
    private static short scrollCol;
    private static short scrollRow;
    private static int shiftX;
    private static int shiftY;
    public int targetX;
    public int targetY;
    /**
     * Half of the view size, used to centre the target.
     */
    static int halfWidth;
    static int halfHeight;
    private static int viewWidth;
    private static int viewHeight;
    public int offsetX;
    public int offsetY;
    /**
     * mapRows is one less than the row count stored in the file.
     */
    private short mapCols;
    private short mapRows;
    private short pixelWidth;
    private short pixelHeight;
    /**
     * Indexed by sheet number from sheetIndices; imageVersions is compared with sheetFrames to
     * decide whether sheets are read again.
     */
    private static Image[] tileImages;
    /**
     * Packed per tile number: low byte is the frame in its sheet, bits 8 to 11 index sheetIndices,
     * bits 12 and 13 a drawRegion transform, bits 16 to 23 the wall value, top four bits the clip
     * side.
     */
    private int[] tileDefs;
    private byte[] sheetIndices;
    private byte[] sheetFrames;
    /**
     * One byte per tile number, returned by tileAt.
     */
    private byte[] tileValues;
    private static byte[] imageVersions;
    private byte layerMode;
    /**
     * Low eight bits of each cell's tile number, row-major; layerBits adds high bits when
     * layerMode is non-zero.
     */
    private byte[] tileData;
    private byte[] layerBits;
    private byte layerShift;
    private byte layerMask;
    /**
     * Maps setTile's tile argument to a stored byte; filled from the row after tileData.
     */
    private byte[] tileLookup = new byte[11]; 
    static Indicator cursor;

    // Sizes the scroll buffer for the given view.
    public static void setViewSize(int width, int height) {
        TileMap.viewWidth = width;
        TileMap.viewHeight = height;
        // Rounds up to whole tiles and adds one spare, e.g. width 176 gives (4 + 1 + 1) * 40 =
        // 240, width 240 gives 280.
        int neededWidth = (width / 40 + 1 + (width % 40 != 0 ? 1 : 0)) * 40;
        int neededHeight = (height / 40 + 1 + (height % 40 != 0 ? 1 : 0)) * 40;
        // The image is rebuilt only when the size changes; otherwise the existing buffer and its
        // contents are kept.
        if (TileMap.buffer == null || neededWidth != bufferWidth || neededHeight != bufferHeight) {
            TileMap.buffer = null;
            TileMap.canvasGraphics = null;
            bufferWidth = neededWidth;
            bufferHeight = neededHeight;
            TileMap.tilesWide = (byte) (bufferWidth / 40);
            TileMap.tilesHigh = (byte) (bufferHeight / 40);
            TileMap.buffer = Image.createImage(bufferWidth, bufferHeight);
            TileMap.canvasGraphics = TileMap.buffer.getGraphics();
        }
        halfWidth = width >> 1;
        halfHeight = height >> 1;
    }

    public TileMap(int mapIndex, Game game) {
        try {
            // "/bd" starts with a sheet count, then map records each prefixed by an unsigned short
            // length; mapIndex records are skipped, then the target's own length.
            DataInputStream input = new DataInputStream(Main.openResource("/bd"));
            byte ti = input.readByte();
            // Sized once from the first map loaded; later maps reuse these arrays.
            if (TileMap.tileImages == null) {
                TileMap.tileImages = new Image[ti];
                TileMap.imageVersions = new byte[ti];
            }
            for (int i = 0; i < mapIndex; ++i) {
                input.skipBytes(input.readUnsignedShort());
            }
            input.skipBytes(2);
            readMapData(input, game);
            input.close();
            boolean missing;
            int j;
            // Drops loaded sheets this map does not list.
            for (ti = 0; ti < TileMap.tileImages.length; ++ti) {
                if (TileMap.tileImages[ti] != null) {
                    missing = true;
                    for (j = 0; j < sheetIndices.length; ++j) {
                        if (sheetIndices[j] == ti) {
                            missing = false;
                        }
                    }
                   
                    if (missing) {
                        TileMap.tileImages[ti] = null;
                    }
                }
            }
            // One listed sheet that is unloaded or whose frame value differs makes every listed
            // sheet be read again.
            missing = false;
            for (j = 0; j < sheetIndices.length; ++j) {
                byte a = sheetIndices[j];
                if (TileMap.tileImages[a] == null || TileMap.imageVersions[a] != sheetFrames[j]) {
                    missing = true;
                    break;
                }
            }

            if (missing) {
                input = new DataInputStream(Main.openResource("/bi"));
                // "/bi" holds sheets in order, and j advances only on a match, so sheetIndices
                // must be ascending; e.g. {1, 3} skips 0, reads 1, skips 2, reads 3, then stops.
                for (ti = 0, j = 0; j < sheetIndices.length; ++ti) {
                    if (sheetIndices[j] != ti) {
                        GameCanvas.skipImages(input, 1);
                    } else {
                        TileMap.tileImages[sheetIndices[j]] = GameCanvas.readImage(input, sheetFrames[j], true);
                        ++j;
                    }
                }
                input.close();
            }
        } catch (Exception e) { }
    
    }

    /**
     * The order of reads is the record layout: flags, sheet count, sheet indices and frames, tile
     * definitions, tileValues, columns, rows, tileData, lookup row, layer bits, then tiles,
     * markers and optional extras.
     */
    private void readMapData(DataInputStream input, Game game) 
    {
        try 
        {
            // Read layer configuration
            byte b = input.readByte();
            // The low two bits select the high-bit layer. Mode 1 packs 8 cells per byte of
            // layerBits (shift 3); mode 3 packs 4 two-bit cells (shift 2).
            layerMode = (byte) (b & 0x03);// bits 1-2
            if (layerMode == 1) 
            {
                layerShift = 3;
                layerMask = 1;
            } 
            else if (layerMode == 3) 
            {
                layerShift = 2;
                layerMask = 3;
            }
            // When the 16 bit is set, game.readExtras reads data that follows the markers.
            boolean hasExtendedData = ((b & 16) != 0);// bit 5

            // Read tile data
            byte sheetCount = input.readByte();
            sheetIndices = new byte[sheetCount];
            sheetFrames = new byte[sheetCount];

            input.readFully(sheetIndices);
            input.readFully(sheetFrames);
            short tileValueCount = input.readShort();

            tileDefs = new int[tileValueCount];
            for (int i = 0; i < tileDefs.length; ++i) 
            {
                tileDefs[i] = input.readInt();
            }
            tileValues = new byte[tileDefs.length];
            input.readFully(tileValues);
            mapCols = input.readShort();
            // The stored row count is one more than the rows held in tileData.
            mapRows = (short) (input.readShort() - 1);
            int mapSize = mapCols * mapRows;
            tileData = new byte[mapSize];
            input.readFully(tileData);
            
            // The lookup is the first 11 bytes of a row mapCols bytes long; the rest of that row
            // is skipped.
            input.readFully(tileLookup);
            input.skipBytes(mapCols - tileLookup.length);

            if (layerMode != 0) 
            {
                // Rounds up to whole bytes, e.g. mapSize 100 in mode 1 gives 100 >> 3 = 12, and 96
                // < 100 makes it 13.
                int layerLength = mapSize >> layerShift;
                if (layerLength << layerShift < mapSize) 
                {
                    layerLength++;
                }
                layerBits = new byte[layerLength];
                input.readFully(layerBits);
            }
            // Every tile is a 40-pixel square, the same size drawTiles uses.
            pixelWidth = (short) (mapCols * 40);
            pixelHeight = (short) (mapRows * 40);
            
            // Load cells
            loadCells(input);

            // Load room
            loadRoom(input);

            // Load extra
            if (hasExtendedData) 
            {
                game.readExtras(input);
            }
        } 
        catch (Exception e) 
        { }
    }
    
    /**
     * This method reads the tile entries of the level.
     * 
     * @param levelFile File to read from.
     */
    private void loadCells(DataInputStream levelFile) {
        try {
            // The count is an unsigned byte, so up to 255 tiles; this replaces the static
            // Tile.TILES.
            Tile.TILES = new Tile[levelFile.readUnsignedByte()];
            for (int i = 0; i < Tile.TILES.length; i++) {
                boolean active = false;
                short code = levelFile.readShort();
                // The top bit of the code carries no data and is cleared.
                if ((code & 0x8000) != 0) {
                    code -= (short) 0x8000;
                }
                // The top bit of the flags is cleared; when it was set, a length byte and an
                // attribute list follow.
                short flags = levelFile.readShort();
                if ((flags & 0x8000) != 0) {
                    active = true;
                    flags -= (short) 0x8000;
                }
                if (active) {
                    // The attribute list length is an unsigned byte.
                    byte[] attributes = new byte[levelFile.readUnsignedByte()];
                    levelFile.readFully(attributes);
                    Tile.TILES[i] = new Tile(code, flags, (short) i, attributes);
                } else {
                    Tile.TILES[i] = new Tile(code, flags, (short) i, null);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * This method reads room information from level file.
     * 
     * @param levelFile
     *            File to read from.
     */
    private void loadRoom(DataInputStream levelFile) 
    {
        try {
            // Replaces the static Marker.markers with this map's markers.
            Marker.markers = new Marker[levelFile.readUnsignedByte()];
            for (int i = 0; i < Marker.markers.length; i++) {
                short x = (short) levelFile.readUnsignedByte();
                short y = (short) levelFile.readUnsignedByte();
                
                // Used when no context byte follows.
                byte rotation = 1;
                byte alignment = 1;
                
                // Bits 0 to 2 become x bits 8 to 10 and bits 3 to 5 become y bits 8 to 10, e.g. x
                // byte 10 with compressed 0x09 gives x 266 and y + 256; bit 6 flags a context byte
                // and bit 7 hides the marker.
                int compressed = levelFile.readUnsignedByte();
                x += ((compressed & 0x07) << 8);
                y += ((compressed & 0x38) << 5);
                boolean isHidden = (compressed & 0x80) != 0;
                // restoreIndex comes before the optional context byte, so this read order must
                // hold.
                byte restoreIndex = levelFile.readByte();
                
                // Context value contains information about rotation and alignment.
                boolean hasContext = (compressed & 0x40) != 0;
                if(hasContext) {
                    int context = levelFile.readUnsignedByte();
                    // Rotation is the low nibble and alignment the high nibble.
                    rotation = (byte)(context & 0x0F);
                    alignment = (byte)((context & 0xF0) >> 4);
                }
                Marker.markers[i] = new Marker(x, y, rotation, alignment, restoreIndex, isHidden);
            }
        } catch (Exception e) { }
    }

    /**
     * The first tile goes to buffer slot (shiftX, shiftY) and later ones follow 40 pixels apart,
     * wrapping at the buffer edges, so callers arrange for that slot to be where tile (tileX,
     * tileY) belongs.
     */
    private void drawTiles(int tileX, int tileY, int tilesWide, int tilesHigh) 
    {
        int startX = TileMap.shiftX;
        int startY = TileMap.shiftY;
        int currentX = startX;
        for (int y = tileY; y < tileY + tilesHigh; ++y) 
        {
            for (int x = tileX; x < tileX + tilesWide; ++x) 
            {
                // Cells outside the map are filled black.
                if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) 
                {
                    int index = y * mapCols + x;
                    int tileIndex = tileData[index] & 0xFF;
                    if (layerMode != 0) 
                    {
                        // Adds the high bits from layerBits: mode 1 at index 13 reads bit 5 of
                        // byte 1 as +256; mode 3 at index 6 reads bits 4 and 5 of byte 1 as 0 to 3
                        // times 256.
                        int actualIndex = index >> layerShift;
                        int offset = (index - (actualIndex << layerShift)) << (3 - layerShift);
                        tileIndex += ((layerBits[actualIndex] & 0xFF & (layerMask << offset)) >> offset) << 8;
                    }
                    int tileValue = tileDefs[tileIndex];// Decode tile definition
                    tileIndex = tileValue & 0xFF;// tile index on tile image
                    int imageIndex = (tileValue & 0xF00) >> 8;// image index in tile image array
                    int wall = (tileValue >> 16) & 0xFF;
                    // Draw tile into buffer.
                    canvasGraphics.drawRegion(tileImages[sheetIndices[imageIndex]],
                            tileIndex * 40, 0, 40, 40,
                            (tileValue & 0x3000) >> 12, startX, startY, 20);
                    if (wall > 0) 
                    {
                        // The side in the top four bits limits the wall overlay to a half or a
                        // quarter of the tile; other values leave the clip unchanged.
                        int side = (tileValue & 0xF0000000) >>> 28;
                        switch (side) 
                        {
                            case 1:
                                canvasGraphics.setClip(startX + 20, startY, 20, 40);
                                break;
                            case 2:
                                canvasGraphics.setClip(startX, startY, 20, 40);
                                break;
                            case 3:
                                canvasGraphics.setClip(startX, startY + 20, 40, 20);
                                break;
                            case 4:
                                canvasGraphics.setClip(startX, startY, 40, 20);
                                break;
                            case 5:
                                canvasGraphics.setClip(startX + 20, startY, 20, 20);
                                break;
                            case 6:
                                canvasGraphics.setClip(startX + 20, startY + 20, 20, 20);
                                break;
                            case 7:
                                canvasGraphics.setClip(startX, startY + 20, 20, 20);
                                break;
                            case 8:
                                canvasGraphics.setClip(startX, startY, 20, 20);
                                break;
                        }
                        
                        // Overlay the wall pieces selected by the tile's wall value.
                        wall--;
                        int colorIndex = wall / 10;
                        int repeats = wall - colorIndex * 10;
                        // This also resets subFrame, which each case then overwrites per piece.
                        cursor.setFrameLooping(colorIndex);
                        switch (repeats) 
                        {
                            case 0:
                                cursor.subFrame = 0;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 2;
                                cursor.paint(canvasGraphics, startX, startY);
                                break;

                            case 1:
                                cursor.subFrame = 3;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 1;
                                cursor.paint(canvasGraphics, startX, startY);
                                break;

                            case 2:
                                cursor.subFrame = 0;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 3;
                                cursor.paint(canvasGraphics, startX, startY);
                                break;

                            case 3:
                                cursor.subFrame = 0;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 1;
                                cursor.paint(canvasGraphics, startX, startY);
                                break;

                            case 4:
                                cursor.subFrame = 3;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 2;
                                cursor.paint(canvasGraphics, startX, startY);
                                break;

                            case 5:
                                cursor.subFrame = 1;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 2;
                                cursor.paint(canvasGraphics, startX, startY);
                                break;

                            case 6:
                                cursor.subFrame = 0;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 3;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 1;
                                cursor.paint(canvasGraphics, startX, startY);
                                break;

                            case 7:
                                cursor.subFrame = 2;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 3;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 1;
                                cursor.paint(canvasGraphics, startX, startY);
                                break;

                            case 8:
                                cursor.subFrame = 0;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 2;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 1;
                                cursor.paint(canvasGraphics, startX, startY);
                                
                                break;
                                
                            case 9:
                                cursor.subFrame = 0;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 2;
                                cursor.paint(canvasGraphics, startX, startY);
                                cursor.subFrame = 3;
                                cursor.paint(canvasGraphics, startX, startY);
                                break;
                        }
                        // Restores the full-buffer clip so the next tiles are not cut.
                        if (side > 0) {
                            canvasGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                        }
                    }
                } 
                else 
                {
                    canvasGraphics.setColor(0x000000);
                    canvasGraphics.fillRect(startX, startY, 40, 40);
                }
                // Moves one slot right, wrapping to the buffer's left edge.
                startX += 40;
                if (startX >= bufferWidth) 
                {
                    startX = 0;
                }
            }
            startY += 40;
            if (startY >= bufferHeight) 
            {
                startY = 0;
            }
            // Each row starts again at the first column's slot.
            startX = currentX;
        }
    }

    /**
     * Set the target position that will be used to scroll the map.
     * @param x New x coordinate of target position.
     * @param y New y coordinate of target position.
     */
    public final void setTarget(int x, int y) {
        // Adding 20 aims at the centre of a 40-pixel tile whose corner is at x, y.
        this.targetX = x + 20;
        this.targetY = y + 20;
    }

    /**
     * Will move the offset of the map so that the last set target position
     * will be in the center of the screen. Offset should reflect the target
     * position only if map is not scrolled in a direction out of viewport bounds.
     * If target would make map scroll out of bounds, offset will be adjusted so
     * that the map scrolls only up to the specific bound.
     */
    public final void scrollToTarget() {
        // Centres the target, then clamps; when the map is narrower than the view, the last clamp
        // wins and the offset goes negative. E.g. view 176 and target 50 give -38, clamped to 0.
        offsetX = targetX - halfWidth;
        offsetY = targetY - halfHeight;
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
        if (offsetX + viewWidth > pixelWidth) {
            offsetX = pixelWidth - viewWidth;
        }
        if (offsetY + viewHeight > pixelHeight) {
            offsetY = pixelHeight - viewHeight;
        }

        // See if next scroll offset crosses the tile boundary.
        int tilesOffsetX = scrollCol - (offsetX / 40);
        int tilesOffsetY = scrollRow - (offsetY / 40);
        if (tilesOffsetX != 0 || tilesOffsetY != 0) {
            // Crossed a tile boundary, update the buffer.
            if (tilesOffsetX == -1 && scrollCol + tilesWide < mapCols) {
                scrollCol++;
                // Redraw only the newly exposed column.
                drawTiles(scrollCol + tilesWide - 1, scrollRow, 1, tilesHigh);
                shiftX += 40;
                // Wrap buffer if needed.
                if (shiftX > (bufferWidth - 40)) {
                    shiftX = 0;
                }
            } else if (tilesOffsetX == 1) {
                scrollCol--;
                // shiftX moves first so the new left column lands in the slot before the old one.
                shiftX -= 40;
                // Wrap buffer if needed.
                if (shiftX < 0) {
                    shiftX += bufferWidth;
                }
                // Redraw only the newly exposed column.
                drawTiles(scrollCol, scrollRow, 1, tilesHigh);
            }

            if (tilesOffsetY == -1 && scrollRow + tilesHigh < mapRows) {
                scrollRow++;
                // Redraw only the newly exposed row.
                drawTiles(scrollCol, scrollRow + tilesHigh - 1, tilesWide, 1);
                shiftY += 40;
                // Wrap buffer if needed.
                if (shiftY > (bufferHeight - 40)) {
                    shiftY = 0;
                }
            } else if (tilesOffsetY == 1) {
                scrollRow--;
                shiftY -= 40;
                // Wrap buffer if needed.
                if (shiftY < 0) {
                    shiftY += bufferHeight;
                }
                // Redraw only the newly exposed row.
                drawTiles(scrollCol, scrollRow, tilesWide, 1);
            }
        }
    }

    /**
     * Draws the wrapped scroll buffer onto the specified graphics. The buffer
     * is drawn four times so that its wrapped parts line up seamlessly.
     * @param graphics Where to paint
     */
    public final void paint(Graphics graphics) {
        // Screen position of tile scrollCol, scrollRow; slot (shiftX, shiftY) is drawn there, e.g.
        // offsetX 50 and scrollCol 1 give -10.
        int targetX = (-offsetX) + (scrollCol * 40);
        int targetY = (-offsetY) + (scrollRow * 40);
        graphics.drawImage(buffer, targetX - shiftX, targetY - shiftY, 0);
        graphics.drawImage(buffer, targetX + (bufferWidth - shiftX), targetY - shiftY, 0);
        graphics.drawImage(buffer, targetX - shiftX, targetY + (bufferHeight - shiftY), 0);
        graphics.drawImage(buffer, targetX + (bufferWidth - shiftX), targetY + (bufferHeight - shiftY), 0);
    }

    /**
     * This will put scrolling offset to target and will clamp it so that
     * player does not scroll out of bounds. Also does the buffer resetting.
     */
    public final void clampToMap() {
        // Rebuilds the whole buffer from the current target, ignoring the previous scroll, so call
        // it after setTarget.
        scrollCol = (short) ((targetX - halfWidth) / 40);
        scrollRow = (short) ((targetY - halfHeight) / 40);
        if (scrollCol < 0) {
            scrollCol = 0;
        }
        if (scrollRow < 0) {
            scrollRow = 0;
        }
        if ((scrollCol + tilesWide) > mapCols) {
            scrollCol = (short) (mapCols - tilesWide);
        }
        if ((scrollRow + tilesHigh) > mapRows) {
            scrollRow = (short) (mapRows - tilesHigh);
        }
        // Starts the slot near the buffer's middle on a tile boundary, e.g. width 240 or 280 gives
        // 120.
        shiftX = ((bufferWidth >> 1) / 40) * 40;
        shiftY = ((bufferHeight >> 1) / 40) * 40;
        drawTiles(scrollCol, scrollRow, tilesWide, tilesHigh);
    }

    /**
     * Clears the tile images. Constructing a new map loads the
     * needed images again.
     */
    public static void clearImages() {
        // tileImages must already exist, which a constructor ensures.
        for (int i = 0; i < TileMap.tileImages.length; ++i) {
            TileMap.tileImages[i] = null;
        }
    }
    
    /**
     * Same decoding as drawTiles, but returns the tileValues byte for the cell's tile number.
     */
    public final int tileAt(int x, int y){
        int index = y * mapCols + x;
        int tileIndex = this.tileData[index] & 0xFF;
        if(this.layerMode != 0)
        {
            int actualIndex = index >> this.layerShift;
            int offset = (index - (actualIndex << this.layerShift)) << (3 - this.layerShift);
            tileIndex += ((this.layerBits[actualIndex] & 0xFF & (this.layerMask << offset)) >> offset) << 8;
        }
        
        return this.tileValues[tileIndex];
    }
    
    public final int getMapWidth(){
        return mapCols;
    }
    
    public final int getMapHeight(){
        return mapRows;
    }

    /**
     * Writes only the low byte; layerBits and the buffer are untouched, so the change shows when
     * drawTiles next draws that cell.
     */
    public final void setTile(int x, int y, int tile){
        tileData[y * mapCols + x] = tileLookup[tile];
    }
}
