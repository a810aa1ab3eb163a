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
  

  public int speed, layer;
  // The y at which the sprite was last drawn.
  public int y;

  public Sprite(GameView mycanvas,int inw,int inh,int fCount,int div,int mode,Image img,int kx,int ky,boolean unused,int speed, int layer,boolean unused2)
  {
    canvas=mycanvas;
    this.speed = speed;
    this.layer = layer;
    
    originX=kx; originY=ky;
    frameCount=fCount;
    this.mode=mode; int jc=frameCount; frameHeight=inh;
    int t=mode&0xf;

    // The strip width is split by frame count. Height is split by div, then halved for modes 1 and
    // 2 and quartered for mode 3, giving rows chosen by ac.
    frameWidth=(inw/jc);
    if(div!=0) frameHeight/=div;
    if(this.mode==1||this.mode==2) frameHeight>>=1;
    else if(this.mode==3) frameHeight>>=2;
    image=img; 
  }

  public final void draw(int X,int Y,int frm,int ac)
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
    // In mode 2 only bit 1 of ac matters, choosing row 0 or 1.
    if((mode!=0)&&(mode!=1)&&(mode!=3)&&(mode==2)) ac=((ac&0x2)!=0)?1:0;

    g.drawImage(image,X-(frm*frameWidth)-originX,Y-(ac*frameHeight)-originY,0);
  }

}
