/*
 * Draws a tiled map view and moves it in response to keys and commands. The view centre (x, y) is
 * held in full-detail coordinates, and zoom is a right-shift count that turns them into screen
 * pixels, so moving, painting and pin placement all shift by the same zoom. Painting picks the
 * 128-pixel tiles that overlap the screen and orders them by visible area, then by distance from
 * the centre. It asks the tile manager for each tile and draws its image or a coloured
 * placeholder, then draws pins and a cross-hair. loadPosition and savePosition move the view to
 * and from the preferences.
 */
package org.elvovex.j2me.gmapviewer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.elvovex.j2me.util.Comparator;
import org.elvovex.j2me.util.Dialog;
import org.elvovex.j2me.util.Sort;

class GMapCanvas extends Canvas implements CommandListener
{
    private final GMapViewer app;

    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * x and y are the full-detail coordinates of the screen centre; zoom runs from 0 (most detail)
     * to 14, and each step halves the scale.
     */
    private int x, y, zoom;

    private static final String MAIN_MENU      = "Back";
    private static final String ZOOM_IN        = "Zoom in";
    private static final String ZOOM_OUT       = "Zoom out";
    private static final String CREATE_MAP_PIN = "New map pin";
    private static final String MAP_PIN_MENU   = "Map pin menu";
    private static final String SEARCH_MENU    = "Search menu";

    GMapCanvas(GMapViewer app)
    {
        this.app = app;

        setCommandListener(this);

        addCommand(new Command(MAIN_MENU,      Command.BACK,   1));
        addCommand(new Command(ZOOM_IN,        Command.SCREEN, 1));
        addCommand(new Command(ZOOM_OUT,       Command.SCREEN, 1));
        addCommand(new Command(CREATE_MAP_PIN, Command.SCREEN, 2));
        addCommand(new Command(MAP_PIN_MENU,   Command.SCREEN, 2));
        addCommand(new Command(SEARCH_MENU,    Command.SCREEN, 2));
    }

    /**
     * Every move re-sorts the pins so the ones near the new centre come first, which paint relies
     * on to draw them on top.
     */
    void setXY(int newX, int newY)
    {
        x = newX;
        y = newY;

        // Make sure the pins near this location appear first in the list
        app.mpm.sortPinsNearestFirst();

        repaint();
    }

    int getX()
    {
        return x;
    }

    int getY()
    {
        return y;
    }

    int getZ()
    {
        return zoom;
    }
    
    /**
     * Time of the previous move, used to detect a second press within the moveSpeedTimeout window.
     */
    private long lastMoveTime =  0;

    private void moveView(int xDir, int yDir)
    {
        long now = System.currentTimeMillis();
        // A move within moveSpeedTimeout milliseconds (default 800) of the last one counts as a
        // double tap and uses the faster moveSpeed2 step.
        boolean isDoubleTap = now < lastMoveTime + 
            app.prefs.getInt("moveSpeedTimeout", 800);

        int pixels;
        
        if (isDoubleTap)
            pixels = app.prefs.getInt("moveSpeed2", 20) ;
        else
            pixels = app.prefs.getInt("moveSpeed1", 8);
        
        // Steps are in screen pixels, so shifting by zoom turns them into full-detail units: 8
        // pixels at zoom 6 moves the centre by 512.
        pixels <<= zoom;

        setXY(x + (xDir * pixels), y + (yDir * pixels));
        
        lastMoveTime = now;
    }

    private void zoomIn()
    {
        // A lower zoom means less shift and more detail, so zooming in decrements, stopping at 0.
        if (zoom > 0) zoom--;

        repaint();
    }

    private void zoomOut()
    {
        if (zoom < 14) zoom++;

        repaint();
    }

    public void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();

        // ox, oy is the top-left corner of the screen in zoomed pixel coordinates.
        int ox = (x >> zoom) - (w / 2);
        int oy = (y >> zoom) - (h / 2);

        // Tiles are 128 pixels square
        int startX_t = ox >> 7;
        int startY_t = oy >> 7;

        int startX_p = startX_t << 7;
        int startY_p = startY_t << 7;

        // The arithmetic shift floors, so startX_n is the screen edge's offset inside the first
        // tile, 0 to 127: with zoom 6, x = -2505728 and a 240-pixel width, ox is -39272, the tile
        // index -307, its start -39296 and the offset 24.
        int startX_n = ox - startX_p;
        int startY_n = oy - startY_p;

        // One column more than the width rounded up to whole tiles, because an offset first tile
        // adds a partial column: 240 pixels gives 2 + 1 = 3.
        int x_count = (w + 128 - 1) / 128 + 1;
        int y_count = (h + 128 - 1) / 128 + 1;

        // The image cache is sized to hold one more than the tile grid.
        app.cache.imageCacheSize = (x_count * y_count) + 1;

        XYZ[] toLoad = new XYZ[x_count * y_count];
        int loadCount = 0;

        // collect the tiles that are at least partly visible
        for (int ty=0; ty<y_count; ty++)
        {
            for (int tx=0; tx<x_count; tx++)
            {
                XYZ xyz = new XYZ(startX_t+tx, startY_t+ty, zoom);

                // Tiles in the extra row or column that lie fully off screen are skipped.
                if (computeTileVisiblePixels(xyz, ox, oy, w, h) > 0)
                {
                    toLoad[loadCount++] = xyz;
                }
            }
        }

        Sort.sort(toLoad, 0, loadCount, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                // We want to prioritise tiles that cover more 
                // onscreen space, and are closer to the centre

                XYZ xyz1 = (XYZ)o1;
                XYZ xyz2 = (XYZ)o2;

                int visPixels1 = computeTileVisiblePixels(xyz1,ox,oy,w,h);
                int visPixels2 = computeTileVisiblePixels(xyz2,ox,oy,w,h);

                // A larger visible area sorts first; ties go to the tile whose centre is nearest
                // the screen centre.
                if (visPixels1 != visPixels2)
                {
                    return (visPixels2-visPixels1);
                }

                int dist1 = computeTileDistance(xyz1,ox,oy,w,h);
                int dist2 = computeTileDistance(xyz2,ox,oy,w,h);

                return (dist1-dist2);
            }
        });

        // Increment the request ID, so that pending requests
        // can tell if they have been superceded
        requestID++;

        for (int i=0; i<loadCount; i++)
        {
            XYZ xyz = toLoad[i];
            
            // Tiles are requested in the sorted order, so the most visible ones are asked for
            // first.
            MapTile mapTile = app.mtm.getMapTile(xyz);
            
            // startX_p + startX_n equals ox, so this is the tile's left edge relative to the
            // screen, negative for a partly hidden first tile.
            int imageX = (xyz.x * 128) - (startX_p + startX_n);            
            int imageY = (xyz.y * 128) - (startY_p + startY_n);            

            Image image = mapTile.image;

            if (image != null)
            {
                g.drawImage(image, imageX, imageY, Graphics.LEFT|Graphics.TOP);
            }
            else if (mapTile.bytes == null && mapTile.rmsID == -1)
            {
                // With no image, no bytes and no record id, the tile is yellow while downloading
                // and orange otherwise; green marks decoding, and blue marks a tile that has bytes
                // or a record id but no image yet.
                if (mapTile.downloading)
                    drawEmptyTile(g, 0xffff00, imageX, imageY);
                else
                    drawEmptyTile(g, 0xff8000, imageX, imageY);                
            }
            else if (mapTile.decoding)
            {
                drawEmptyTile(g, 0x00ff00, imageX, imageY);
            }
            else
            {
                drawEmptyTile(g, 0x0000ff, imageX, imageY);
            }
        }

        g.setFont(font);

        long maxDist = app.prefs.getInt("mapPinTextRadius", 600);
        // The radius is squared as a long so the distance check needs no square root and squared
        // full-detail differences cannot overflow int.
        long maxDistSquare = maxDist*maxDist;

        // render pins in reverse order, so the sorted ones are on top
        for (int i=app.mpm.getMapPinCount()-1; i>=0; i--)
        {
            MapPin pin = app.mpm.getMapPin(i);

            if (pin == null)
                continue;

            int px = (pin.x >> zoom) - ox;
            int py = (pin.y >> zoom) - oy;

            // Pins more than 100 pixels beyond any screen edge are skipped; pins inside that
            // margin are still drawn because their head and label extend past the pin point.
            if (px < -100 || px > w+100 || py < -100 || py > h+100)
                continue;
            
            // Draw the pin head
            g.setColor((pin.isPermanent)?0xff0000:0x0000ff);
            // The head is a narrow 15-degree sector of a 32-pixel circle centred on the pin point,
            // pointing straight up from it.
            g.fillArc(px-16, py-16, 32, 32, 90, 15);
            
            // draw line down
            g.drawLine(px, py-16, px, py);
            
            // Display the text if it's close enough to the centre
            // Otherwise display as an icon only
            long dx = Math.abs(this.x - pin.x);
            long dy = Math.abs(this.y - pin.y);
            
            // Distance is measured in full-detail units from the view centre, so whether the text
            // shows does not depend on zoom.
            if (dx*dx + dy*dy < maxDistSquare)
            {
                g.setColor(0xffffff);
                // A white box behind the text keeps it readable over the tiles.
                g.fillRect(px+1, py-16, font.stringWidth(pin.text), font.getHeight());

                g.setColor(0x000000);
                g.drawString(pin.text, px+1, py-16, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setColor(0x808080);
        // A small grey cross marks the screen centre, which is where new pins are placed.
        g.drawLine(w/2-3, h/2, w/2+3, h/2);
        g.drawLine(w/2, h/2-3, w/2, h/2+3);
        
        // With callGC at 3 or more, a collection is forced after every paint.
        if (app.prefs.getInt("callGC", 0) >= 3)
            System.gc();
    }

    /**
     * Returns the overlap area in pixels of the tile and the view rectangle, or 0 when they do not
     * meet; all values are in zoomed pixel coordinates.
     */
    private int computeTileVisiblePixels(XYZ xyz, int vx, int vy, int vw, int vh)
    {
        int tx = xyz.x * 128;
        int ty = xyz.y * 128;

        int overlapLeft = Math.max(tx, vx);
        int overlapTop = Math.max(ty, vy);

        int overlapRight = Math.min(tx + 128, vx + vw);
        int overlapBottom = Math.min(ty + 128, vy + vh);

        return Math.max(0, overlapRight - overlapLeft) * Math.max(0, overlapBottom - overlapTop);
    }

    /**
     * Returns the squared distance between the view centre and the tile centre, which is enough
     * for ordering.
     */
    private int computeTileDistance(XYZ xyz, int vx, int vy, int vw, int vh)
    {
        int tx = xyz.x * 128;
        int ty = xyz.y * 128;

        int centreX = vx + vw / 2;
        int centreY = vy + vh / 2;

        int centreTileX = tx + 128 / 2;
        int centreTileY = ty + 128 / 2;

        int dx = Math.abs(centreX - centreTileX);
        int dy = Math.abs(centreY - centreTileY);

        return (dx * dx + dy * dy);
    }

    int requestID = 0; // internal variable, don't modify

    /**
     * drawRect with a size of 128 outlines 129 pixels, so neighbouring placeholders share a border
     * line.
     */
    private void drawEmptyTile(Graphics g, int color, int x, int y)
    {
        g.setColor(color);
        g.fillRect(x, y, 128, 128);
        g.setColor(0);
        g.drawRect(x, y, 128, 128);
    }

    protected void keyPressed(int keyCode)
    {
        doKey(keyCode);
    }

    /**
     * Held keys repeat the move, and repeats within the timeout take the faster step.
     */
    protected void keyRepeated(int keyCode)
    {
        doKey(keyCode);
    }

    private void doKey(int keyCode)
    {
        // Only the four directions act; other game actions and keys are ignored.
        switch (getGameAction(keyCode))
        {
            case DOWN:
                moveView(0,1);
                break;
            case UP:
                moveView(0,-1);
                break;
            case LEFT:
                moveView(-1,0);
                break;
            case RIGHT:
                moveView(1,0);
                break;
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        String label = c.getLabel();

        // The labels are distinct, so at most one of these separate checks matches.
        if (label.equals(ZOOM_IN))
        {
            zoomIn();
        }
        if (label.equals(ZOOM_OUT))
        {
            zoomOut();
        }
        if (label.equals(CREATE_MAP_PIN))
        {
            createMapPin();
        }
        if (label.equals(MAP_PIN_MENU))
        {
            // Records this canvas as the screen the menu was opened from, and reloads the list
            // before showing it.
            app.mapPinMenu.cameFrom = this;
            app.mapPinMenu.loadList();
            app.display.setCurrent(app.mapPinMenu);
        }
        if (label.equals(SEARCH_MENU))
        {
            app.searchMenu.cameFrom = this;
            app.searchMenu.loadList();
            app.display.setCurrent(app.searchMenu);
        }
        if (label.equals(MAIN_MENU))
        {
            app.display.setCurrent(app.mainMenu);
        }
    }

    private void createMapPin()
    {
        final Dialog dlg = Dialog.createTextDialog("New map pin", "Map pin text", "", 40, TextField.ANY);
        
        dlg.setCallback(new Runnable()
        {
            public void run()
            {
                // The position is read when the dialog completes, so the pin goes at the view
                // centre at that moment; a null response creates nothing.
                String text = (String)dlg.getUserResponse();
                if (text != null)
                {
                    MapPin pin = new MapPin(x, y);
                    pin.text = text;
                    app.mpm.keepPin(pin);
                }
            }
        });
        
        dlg.showOn(app);
    }

    void loadPosition()
    {
        // These defaults apply when no position has been saved yet.
        x = app.prefs.getInt("canvas.x",  -2505728);
        y = app.prefs.getInt("canvas.y",  -1282048);
        zoom = app.prefs.getInt("canvas.zoom", 6);
    }

    void savePosition()
    {
        app.prefs.put("canvas.x", Integer.toString(x));
        app.prefs.put("canvas.y", Integer.toString(y));
        app.prefs.put("canvas.zoom", Integer.toString(zoom));
    }
}
