/*
 * Moves one bird along a vertical path chosen by its state byte and draws it. spawn places the
 * bird for its state. move is then called once per tick, stepping posY by speed (15), and returns
 * false when the path is done, leaving posY parked at 329 or -40. draw renders the current pose.
 * Drop birds fall to y 160, then play the Sprite's sequence 0 and refresh the partBox rectangles;
 * the other states draw a fixed composite frame chosen by updateSequence.
 */
import javax.microedition.lcdui.Graphics;

public final class Bird
{
    static final byte FLY_NONE  = 0;
    static final byte FLY_DROP  = 1;
    static final byte FLY_DOWN  = 2;
    static final byte FLY_UP    = 3;
    static final byte FLY_RIGHT = 4;

    private int posX;
    int posY;
    int margin;
    private int sequenceIndex;
    private int speed;
    private Sprite sprite;
    byte state;
    /**
     * 0 while rising and 1 while falling back; used only by FLY_UP and FLY_RIGHT.
     */
    private byte phase;
    private boolean randomFlap;

    /**
     * Screen x, y, width and height of each drawn piece of a landed drop bird, filled by move;
     * parts 1 to 3 change only when the composite frame number exceeds 4.
     */
    int part0Box[] = new int[4];
    int part1Box[] = new int[4];
    int part2Box[] = new int[4];
    int part3Box[] = new int[4];

    public Bird(int initState, Sprite mysprite)
    {   // state 5 picks state 3 or 4 at random on every spawn
        state = (byte)initState;
        if (state == FLY_RIGHT+1)
                 randomFlap = true;
           else  randomFlap = false;
        margin = 18;
        speed  = 15;
        sprite = mysprite;
    }

    public final void spawn( int x, int y)
    {   if ((state == FLY_NONE) || state == FLY_DROP)
        {   posX = x;
            posY = (y+margin)-2;
            if( state == FLY_DROP)
                sprite.resetFrame(0);
            return;
        }
        if ((state == FLY_DOWN)  || (state == FLY_UP) ||
            (state == FLY_RIGHT) || (state == FLY_RIGHT+1))
        {   posX = 20;
            posX += Util.randomBelow(220);
            posY = y-7;
            if (randomFlap)
            {   state = (byte)(FLY_UP + System.currentTimeMillis() % 2);
            }
            if ((state == FLY_UP) || (state == FLY_RIGHT))
                phase = 0;
        }
    }

    public final int[] getPosition()
    {   int xy[] = null;
        // getBounds returns a fresh copy of the frame box, so shifting it here leaves the sprite
        // data unchanged.
        xy = sprite.getBounds(sequenceIndex);
        xy[0] += posX;
        xy[1] += posY;
        return xy;
    }

    /**
     * draw passes the result to drawParts as a composite frame, and move passes it to advanceFrame
     * as a sequence.
     */
    private void updateSequence()
    {
        if (state == 0)
        {   sequenceIndex = 0;
            return;
        }
        if (state == FLY_DROP)
        {   if (posY < 160)
                 sequenceIndex = 1;
            else sequenceIndex = 0;
            return;
        }
        if (state == FLY_DOWN)
        {   sequenceIndex = 0;
            return;
        }
        if ((state==FLY_UP)||(state==FLY_RIGHT))
        {   sequenceIndex = 14;
            return;
        }
    }
    /*  return value is false if bird has finished flying, true otherwise
     */
    public final boolean move()
    {   if ( state == FLY_NONE)
        {   if ( posY > 290 )
            {   posY = 320+(margin>>1);
                return false;
            }
            posY = posY + speed;
            return true;
        }
        if ( state == FLY_DROP)
        {   if ( posY >= 160 )
            {   posY = 160;
                updateSequence();
                boolean ok = sprite.advanceFrame(sequenceIndex);
                if ( ok == false)
                {   posY = -40;
                    return false;
                }
                // Each box is the part's x, y plus the element's offset plus the bird position,
                // sized by the image region the part draws.
                int frame = sprite.getFrameIndexAt( 0, sprite.getFrameIndex(0) );
                part0Box[0] = sprite.getPartX( frame, 0);
                part0Box[1] = sprite.getPartY( frame, 0);
                part0Box[0] += sprite.getOffsetX(0, sprite.getFrameIndex(0));
                part0Box[1] += sprite.getOffsetY(0, sprite.getFrameIndex(0));
                part0Box[0] += posX;
                part0Box[1] += posY;
                part0Box[2] = sprite.getFrameWidth(sprite.getPartFrame(frame,0));
                part0Box[3] = sprite.getFrameHeight(sprite.getPartFrame(frame,0));
                if (frame > 4)
                {
                    part1Box[0] = sprite.getPartX( frame, 1);
                    part1Box[1] = sprite.getPartY( frame, 1);
                    part1Box[0] += sprite.getOffsetX(0, sprite.getFrameIndex(0));
                    part1Box[1] += sprite.getOffsetY(0, sprite.getFrameIndex(0));
                    part1Box[0] += posX;
                    part1Box[1] += posY;
                    part1Box[2] = sprite.getFrameWidth(sprite.getPartFrame(frame,1));
                    part1Box[3] = sprite.getFrameHeight(sprite.getPartFrame(frame,1));

                    part2Box[0] = sprite.getPartX( frame, 2);
                    part2Box[1] = sprite.getPartY( frame, 2);
                    part2Box[0] += sprite.getOffsetX(0, sprite.getFrameIndex(0));
                    part2Box[1] += sprite.getOffsetY(0, sprite.getFrameIndex(0));
                    part2Box[0] += posX;
                    part2Box[1] += posY;
                    part2Box[2] = sprite.getFrameWidth(sprite.getPartFrame(frame,2));
                    part2Box[3] = sprite.getFrameHeight(sprite.getPartFrame(frame,2));

                    part3Box[0] = sprite.getPartX( frame, 3);
                    part3Box[1] = sprite.getPartY( frame, 3);
                    part3Box[0] += sprite.getOffsetX(0, sprite.getFrameIndex(0));
                    part3Box[1] += sprite.getOffsetY(0, sprite.getFrameIndex(0));
                    part3Box[0] += posX;
                    part3Box[1] += posY;
                    part3Box[2] = sprite.getFrameWidth(sprite.getPartFrame(frame,3));
                    part3Box[3] = sprite.getFrameHeight(sprite.getPartFrame(frame,3));
                }
                return true;
            }
            updateSequence();
            posY = posY + speed;
        } else if (state == FLY_DOWN)
        {   if ( posY < -margin )
            {   posY = -40;
                return false;
            }
            posY = posY - speed;
        } else if ( state == FLY_UP)
        {   if ( phase == 0)
            {   if ( posY < 20 )
                {   phase = 1;
                    return true;
                }
                else posY = posY - speed; 
            } else
            if ( phase == 1)
            {   if ( posY > 290 )
                {   posY = 320+(margin>>1);
                    return false;
                }
                else posY = posY + speed;
            }
        } else if ( state == FLY_RIGHT)
        {   if ( phase == 0)
            {   if ( posY < 160 )
                {   phase = 1;
                    return true;
                }
                else  posY = posY - speed; 
            } else
            if ( phase == 1)
            {   if ( posY > 290 )
                {   posY = 320+(margin>>1);
                    return false;
                }
                else posY = posY + speed;
            }
        }
        return true;
    }

    public final void draw(Graphics g)
    {
        updateSequence();
        if ( state == FLY_NONE)
        {   sprite.drawParts(g, sequenceIndex, posX, posY);
            return;
        }
        if ( state == FLY_DROP)
        {   if (posY >= 160)
                 sprite.drawFrameOffset(g, sequenceIndex, posX, posY);
            else sprite.drawParts(g, sequenceIndex, posX, posY);
            return;
        }
        if (( state == FLY_DOWN)||( state == FLY_UP)||( state == FLY_RIGHT))
        {   sprite.drawParts(g, sequenceIndex, posX, posY);
            return;
        }
    }
}
