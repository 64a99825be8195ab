/*
 * Loads a sprite sheet image and a binary description of it, then draws composite frames and steps
 * through animation sequences. The data form three tables: image regions (x, y, width, height in
 * the sheet); composite frames, each made of parts that place one region with a transform, plus a
 * bounding box per frame; and sequences, whose elements name a composite frame and an x, y offset.
 * load must succeed before any getter or draw call, because every table is null until loadData
 * fills it. The current element index of each sequence is held here, so every caller of the same
 * object shares it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    private Image image = null;
    private String imagePath;
    private String dataPath;
    private int frameRects[][];
    private int parts[][][];
    private int frameBoxes[][];
    private int sequences[][][];
    private int frameIndices[];
    private int version;

    // maps the transform index stored in the sprite data to the MIDP Sprite transform value
    private static byte transforms[] = {
    javax.microedition.lcdui.game.Sprite.TRANS_NONE,
    javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
    javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
    javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270};


    public Sprite(String imageRes, String dataRes)
    {
        this.imagePath = imageRes;
        this.dataPath = dataRes;
    }

    public final boolean load()
    {
        boolean retVal = loadImage();
        boolean dataVal = loadData();
        // Both loaders run even when the image fails, so the data are still read; the result is
        // true only if both succeed.
        return retVal && dataVal;
    }


    /**
     * Reads a 16-bit little-endian value and sign-extends it: bytes 0xFE, 0xFF give 0xFFFE, which
     * the shift pair turns into -2. An IOException yields 0.
     */
    private int readShort(InputStream in)
    {
        try
        {
            byte b[] = new byte[2];
            in.read(b,0,2);
            int high = (b[1] & 0xff) << 8;
            int low  = b[0] & 0xff;
            return ((high | low) << 16) >> 16;
        }
        catch (IOException ex)
        {   ex.printStackTrace();
        }
        return 0;
    }

    private boolean loadImage()
    {
        // The image is loaded once and reused on later calls.
        if ( null!=image )
            return true;
        try
        {	image = Image.createImage( imagePath );
        }
        catch(Exception e)
        {   try
            {   image = Image.createImage( "/" +imagePath );
            } catch(Exception e1)
            {   System.out.println("Exception while loading Sprite Image:"+e1.toString());
                return false;
            }
        }
        return true;
    }


    private boolean loadData() 
    {
        try
        {   InputStream inputStream = Class.forName("Sprite").getResourceAsStream(dataPath);

            //===== version info
            version = readShort(inputStream);
            if( version!=0x01 )
                return false;

            //===== image info
            readShort(inputStream);
            int nFrames = readShort(inputStream);
            frameRects = new int[ nFrames ][ 4 ];
            for(int i = 0; i < nFrames; i++)
            {   frameRects[i][0] = readShort(inputStream); //x,y base position
                frameRects[i][1] = readShort(inputStream);
                frameRects[i][2] = readShort(inputStream); //width, height
                frameRects[i][3] = readShort(inputStream);
            }

            //===== Frame Info
            int nFramebox = readShort(inputStream);
            parts = new int[nFramebox][][];
            // Each composite frame holds a part count, then for each part a region index, x, y and
            // transform index, then its four-value bounding box.
            frameBoxes = new int[nFramebox][4];

            for(int i=0; i<nFramebox; i++)
            {   int nmodules = readShort(inputStream);
                parts[i] = new int[nmodules][4];
                for(int j = 0; j < nmodules; j++)
                {
                    parts[i][j][0] = readShort(inputStream );
                    parts[i][j][1] = readShort(inputStream );
                    parts[i][j][2] = readShort(inputStream );
                    parts[i][j][3] = readShort(inputStream );
                }
                frameBoxes[i][0] = readShort(inputStream );
                frameBoxes[i][1] = readShort(inputStream );
                frameBoxes[i][2] = readShort(inputStream );
                frameBoxes[i][3] = readShort(inputStream );
            }


            //===== Animation Info
            int nSequences = readShort(inputStream);
            sequences = new int[nSequences][][];
            frameIndices = new int[nSequences];

            //===== read sequences
            for(int i=0; i<nSequences; i++)
            {   frameIndices[i] = 0;
                int nElem = readShort(inputStream);
                sequences[i] = new int[nElem][3];
                for(int j = 0; j < nElem; j++)
                {   sequences[i][j][0] = readShort(inputStream); // frame index
                    sequences[i][j][1] = readShort(inputStream); // offset X
                    sequences[i][j][2] = readShort(inputStream); // offset Y
                }
            }
            inputStream.close();
        }
        catch (Exception ex)
        {   System.out.println("Exception while loading Sprite Data:"+ex.toString());
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public final int getFrameWidth(int frame)
    {   return frameRects[frame][2];
    }

    public final int getFrameHeight(int frame)
    {   return frameRects[frame][3];
    }


    public final int getPartFrame(int frame, int part)
    {   return parts[frame][part][0];
    }

    public final int getPartX(int frame, int part)
    {   return parts[frame][part][1];
    }

    public final int getPartY(int frame, int part)
    {   return parts[frame][part][2];
    }

    public final int getMinX(int frame)
    {
        int retval =  1000;
        // Starts at 1000, so a frame with no parts reports 1000.
        for (int i=0; i<parts[frame].length; i++)
            if( retval > parts[frame][i][1])
                retval = parts[frame][i][1];
        return retval;
    }

    public final int getMinY(int frame)
    {
        int retval = 1000;
        for(int i=0; i<parts[frame].length; i++)
        {  if( retval > parts[frame][i][2])
               retval = parts[frame][i][2];
            }
        return retval;
    }

    /**
     * Right edge of the widest part minus the leftmost part x: parts at x 2 with width 10 and at x
     * 8 with width 6 give 14 - 2 = 12.
     */
    public final int getWidth(int frame)
    {
        int maxval = 0;
        for(int i=0; i<parts[frame].length; i++)
        {
            int fHeight = getFrameWidth(parts[frame][i][0]);
            if( maxval < (fHeight + parts[frame][i][1]))
                 maxval = fHeight + parts[frame][i][1];
        }
        return maxval - getMinX(frame);
    }

    /**
     * Same as getWidth on the y axis, using region heights.
     */
    public final int getHeight(int frame)
    {
        int retVal=0;
        for (int i=0; i<parts[frame].length; i++)
            if(retVal < (getFrameHeight(parts[frame][i][0])+parts[frame][i][2]) )
                retVal =  getFrameHeight( parts[frame][i][0] ) + parts[frame][i][2];
        return (retVal - getMinY(frame));
    }


    public final void drawParts(Graphics g, int frame, int x, int y)
    {
        // Part positions are relative to x, y; the translate is undone at the end, so the caller's
        // origin is unchanged.
        g.translate(x,y);
        for(int i=0; i<parts[frame].length; i++)
        {   int[] part = parts[frame][i];
            int  index = part[0];
            int  xPos  = part[1];
            int  yPos  = part[2];
            int  seq   = part[3];
            try
            {
                // Drawing at the region centre with centre anchoring keeps a rotated or mirrored
                // region centred where the untransformed one sits: a 10 by 6 region at part x 4, y
                // 0 is centred at 9, 3.
                int dx = xPos+(frameRects[index][2] >> 1);
                int dy = yPos+(frameRects[index][3] >> 1);
                g.drawRegion(
                        image,
                        frameRects[index][0],
                        frameRects[index][1],
                        frameRects[index][2],
                        frameRects[index][3],
                        transforms[seq],
                        dx, dy, Graphics.HCENTER | Graphics.VCENTER);
            }
            catch (Exception ex)
            {   System.out.println("error:"+ex+"in module no:"+index);
            }
        }
        g.translate(-x,-y);
    }

    public final int getFrameIndex(int sequence)
    {   return frameIndices[sequence];
    }

    public final int[] getBounds(int frame)
    {
        int bounds[] = new int[4];
        // Returns a copy, so callers may shift it without changing the stored box.
        System.arraycopy( frameBoxes[frame], 0, bounds, 0, bounds.length);
        return bounds;
    }

    public final int[] getCurrentBox(int sequence)
    {   int frame = sequences[sequence][frameIndices[sequence]][0];
        int retval[] = getBounds(frame);
        int dx    = getOffsetX(sequence, frameIndices[sequence]);
        int dy    = getOffsetY(sequence, frameIndices[sequence]);
        retval[0] += dx;
        retval[1] += dy;
        return retval;
    }

    // for sequence 0
    public final int getFrameIndexAt(int sequence, int index)
    {   return sequences[0][index][0];
    }

    public final int getOffsetX(int sequence, int index)
    {   return sequences[sequence][index][1];
    }

    public final int getOffsetY(int sequence, int index)
    {   return sequences[sequence][index][2];
    }

    public final int getSequenceLength(int sequence)
    {   return sequences[sequence].length;
    }

    public final void nextFrame(int sequence)
    {   frameIndices[sequence] =
         (frameIndices[sequence]+1)%(sequences[sequence].length);
    }

    public final void drawFrame(Graphics g, int sequence, int x, int y)
    {   g.translate(x,y);
        drawParts(g, sequences[sequence][frameIndices[sequence]][0], // frame index
        sequences[sequence][frameIndices[sequence]][1], // offset x
        sequences[sequence][frameIndices[sequence]][2]  // offset y
        );
        g.translate(-x,-y);
    }

    public final boolean advanceFrame(int sequence)
    {   boolean retval = false;
        // Stops at the last element instead of wrapping and reports false there: with 3 elements,
        // calls from index 0 return true, true, then false, leaving the index at 2.
        if(frameIndices[sequence] < (sequences[sequence].length-1))
        {   ++frameIndices[sequence];
            retval = true;
        }
        return retval;
    }
    
    public final void drawFrameOffset(Graphics g, int sequence, int x, int y)
    {   g.translate(x,y);
        drawParts(g, sequences[sequence][frameIndices[sequence]][0], // frame index
        sequences[sequence][frameIndices[sequence]][1], // offset x
        sequences[sequence][frameIndices[sequence]][2]  // offset y
        );
        g.translate(-x,-y);
    }

    public final void resetFrame(int sequence)
    {   frameIndices[sequence] = 0;
    }    
}
