import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  private GameView canvas;
  public int originX;
  public int originY;
  public Image image;
  public int frameWidth;
  public int frameHeight;
  public int frameCount;
  public int mode;
  

  // The sprite's index in the resource pack, and the atlas image it is cut from (-1 for none).
  public int resourceIndex, atlasIndex;
  // The y at which the sprite was last drawn.
  public int y;

  public Sprite(GameView canvas,int width,int height,int frameCount,int rowDivisor,int mode,Image img,int originX,int originY,boolean hasAlpha,int resourceIndex, int atlasIndex,boolean compressed)
  {
    this.canvas=canvas;
    this.resourceIndex = resourceIndex;
    this.atlasIndex = atlasIndex;
    
    this.originX=originX; this.originY=originY;
    this.frameCount=frameCount;
    this.mode=mode; frameHeight=height;

    // The strip width is split by frame count. Height is split by rowDivisor, then halved for modes
    // 1 and 2 and quartered for mode 3, giving the rows that draw picks by row.
    frameWidth=(width/frameCount);
    if(rowDivisor!=0) frameHeight/=rowDivisor;
    if(this.mode==1||this.mode==2) frameHeight>>=1;
    else if(this.mode==3) frameHeight>>=2;
    image=img; 
  }

  public final void draw(int X,int Y,int frame,int row)
  {
    Graphics g=canvas.graphics;
    y=Y;

    int left   = X-originX;
    int right  = (X-originX+frameWidth);
    int up     = Y-originY;
    int down   = (Y-originY+frameHeight);

    if(canvas.clipX>left) left = canvas.clipX;
    if(canvas.clipY>up) up = canvas.clipY;
    if(canvas.clipRight<right) right = canvas.clipRight;
    if(canvas.clipBottom<down) down = canvas.clipBottom;

    // The clip is the frame rectangle within the canvas clip, so drawing the whole image shows one
    // frame.
    g.setClip(left,up,(right-left),(down-up));
    // In mode 2 only bit 1 of row matters, choosing row 0 or 1.
    if(mode==2) row=((row&0x2)!=0)?1:0;

    g.drawImage(image,X-(frame*frameWidth)-originX,Y-(row*frameHeight)-originY,0);
  }

}
