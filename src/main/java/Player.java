/*
 * Models one racer's straight run, with speed in 1/32 units, distance, lateral drift and crashes,
 * plus its exhaust, spark and shift-gauge drawing. The constructor takes sprites and a starting
 * lane from the canvas and an error bound from the replay phase. accelerate, tiltLeft, tiltRight,
 * boost, relax and adjustPower change speed or tilt. updatePhysics turns tilt and swerve angle
 * into lateralOffset, advanceDistance turns speed into realdist, and render and drawGauge draw
 * from these fields. Types 0 and 1 accelerate by per-stage speed windows that nextStage steps
 * through, while types 2 and 3 have flat gains with caps and random swerves.
 */
import java.util.Random;

public final class Player
{
  // Базовая модель игрока
  // Зоны разгона для каждого этапа: {начало, конец}
  private static final int[][] shiftWindows=
        { {0,480}, {480,960}, {960,1440}, {1440,2176} };
  /**
   * Type 1's per-stage speed ranges, wider than type 0's, indexed by gear 0..3.
   */
  private static final int[][] wideShiftWindows=
        { {0,640}, {640,1280}, {1280,1920}, {1920,2752} };

  /**
   * Ceiling applied when adjustPower adds power.
   */
  private final int maxPower = 160;
  /**
   * Floor for speed as updateFall drives it negative.
   */
  private final int minPower = -288;

  public short[] splits = new short[6];
  public short finishSpeed;
  /**
   * Bound for initZone's random offset, growing with phase and type. Example: type 1 at phase 2
   * gives 2*42+1 = 85.
   */
  public final int maxError;
  public int offset;
  public boolean crashed, gameFinished, launched;
  /**
   * Per-frame percent chances of a swerve for types 0, 1, 2 and 3 in that order. Each swerve
   * lowers that type's chance by one.
   */
  public short swerveChance, swerveChanceM, swerveChanceL, swerveChanceH;
  // Текущий этап
  public short gear;
  private GameView canvas;
  private MenuScreen settings;
  private RaceController world;
  public boolean boosting;
  public Sprite body;
  private Sprite fxElec, fxSide;
  public boolean accelerating;
  private int flameFrame;
  private Sprite sparks;
  private byte sparkFrame, exhaustFrame;
  private Sprite fx;
  private int fireFrame;
  /**
   * lateralOffset is the sideways drift, held within ±24 by updatePhysics. laneX is the lane's
   * left x.
   */
  public short lateralOffset, laneX;
  public int realdist, speed, tilt;
  // Тип игрока (0..3)
  public int type;
  public int windowEnd, windowStart;
  private boolean swerving;
  public int angle;
  private int targetAngle;
  public int boostsLeft;
  private Random random;

  public Player(DragRaceScreen canvas, int level,   boolean mirrored, boolean isPlayer1, int type, RaceController world, Random random)
  {
	this.canvas = canvas;
    this.world = world;
    settings = world.replayData;
    this.random = random;
    
    this.type=type;
    if(type==0) maxError=(settings.phase*22)+1;
    else if(type==1) maxError=(settings.phase*42)+1;
    else if(type==2) maxError=(settings.phase*70)+1;
    else maxError=(settings.phase*120)+1;

    // Player 1 uses sprites 44..47 and the other racer 48..51, picked by type.
    if(!isPlayer1) body=canvas.getSprite(48+type); else body=canvas.getSprite(44+type);
    fx=canvas.getSprite(18);
    fxElec=canvas.getSprite(31);
    fxSide=canvas.getSprite(19);
    sparks=canvas.getSprite(34);
    sparkFrame=0;
    swerveChance=0; swerveChanceM=0; swerveChanceL=20; swerveChanceH=25;
    realdist=0;

    // Lane start depends on mirrored and isPlayer1. Example: with maxW 240, mirrored and not
    // isPlayer1 give 240-5-80-12-40-16+3 = 90.
    if(mirrored)
    {
      if(!isPlayer1)
        { laneX=(short)canvas.screenWidth; laneX-=5; laneX-=80;
          laneX-=12; laneX-=40; 
          laneX-=16; laneX+=3; }
      else {laneX=5; laneX+=40; laneX-=16; }
    }
    else
    {
      if(!isPlayer1)
        { laneX=5; laneX+=80; laneX+=12;laneX+=40; 
          laneX-=16; }
      else {laneX=(short)canvas.screenWidth; laneX-=5;laneX-=40; 
              laneX-=16; }
    }

    // Starting past their ranges keeps both flame animations off until accelerate restarts them.
    flameFrame=10; fireFrame=10;
  }

  public void reset()
  {
	    crashed=false; gameFinished=false; launched=false;
	  	gear=0; lateralOffset=0; tilt=0; speed=0;
	  	splits[0]=0; splits[1]=0; splits[2]=0; splits[3]=0;
	  	splits[4]=0; splits[5]=0;
	    finishSpeed=0;
	    boostsLeft=38;
	    exhaustFrame=5;
	}

    public void initZone()
    {
      // The % keeps the sign of nextInt, so offset lies between -(maxError-1) and maxError-1.
      offset=(random.nextInt())%maxError;
      if(type==0) {windowEnd=shiftWindows[gear][1]; windowStart=shiftWindows[gear][0];}
      else if (type==1) {windowEnd=wideShiftWindows[gear][1]; windowStart=wideShiftWindows[gear][0];}
    }

  // Двигает игрока на наматываемое расстояние
  public void advanceDistance()
  {
    // Speed is kept in 1/32 units: speed 160 adds 5 to realdist per call.
    realdist += speed>>5;
  }

  public int getCenterX() {
    return laneX + body.frameWidth/2;
  }

  public void updatePhysics() {
      // Both values are drawn on every call, even when unused, so the random sequence moves on by
      // two each time.
      int valRan=random.nextInt();
      int valLuck=random.nextInt();
      if (speed > 0) { //Если едет
    	  // Swerves start and play out only before distance 4284. Drift from tilt still applies
    	  // after that.
    	  if(realdist < 4284) {
    		  if(!swerving) {
    			  // Folded into 0..99 so it compares with a percent chance.
    			  valRan%=100;
    			  if(valRan<0) { valRan=-valRan; }
    			  if(type == 0) { if (valRan < swerveChance) { --swerveChance; targetAngle=valLuck%0; swerving=true; } }
    			  else if(type == 1) { if (valRan < swerveChanceM) { --swerveChanceM; targetAngle=valLuck%0; swerving=true; } }
    			  else if(type == 2) { if (valRan < swerveChanceL) { --swerveChanceL; targetAngle=valLuck%5; swerving=true; } }
    			  else if(type == 3) { if (valRan < swerveChanceH) { --swerveChanceH; targetAngle=valLuck%6; swerving=true; } }
    		  }
    		  else {
    			  // angle steps by one toward targetAngle, then back to 0. Only at 0 can a
    			  // new swerve start.
    			  if(angle>targetAngle) --angle;
    			  else if(angle<targetAngle) ++angle;
    			  else if(targetAngle==0) swerving=false;
    			  else targetAngle=0;
    		  }
    	  }
    	// Смещение от наклона
    	int drift = tilt/3;
    // ДРАЙВ РАСКИДЫВАНИЕ МЕХАНИКА
    if(drift+angle<0) { 
    	// Drifting left past -24 clamps the offset, crashes and ends any swerve. Otherwise the
    	// offset moves and tilt rises by one.
    	if(lateralOffset + drift+angle<-24) { 
    		lateralOffset=-24; tilt=1; 
    		angle = 0; swerving=false;crashed=true;
    	}
    	else { 
    		lateralOffset += drift+angle; 
    		++tilt; 
    	} 
    }else if(drift+angle>0) { 
    	// Example: offset 20, tilt 9, angle 2 gives 20+3+2 = 25, over 24, so the car crashes at 24
    	// with tilt -1.
    	if(lateralOffset + drift+angle>24) { 
    		lateralOffset=24; tilt=-1; 
    		angle=0; swerving=false;crashed=true;
    	}
    	else { 
    		lateralOffset += drift+angle; 
    		--tilt; 
    	} 
     } 
    }
  }

  public void render(int scrollY) {
    // y is scrollY minus distance, so the car is drawn higher as it travels further.
    body.draw(laneX+lateralOffset,scrollY-realdist,0,0);
    if(type <= 2) {
    	// Electric exhaust plays while exhaustFrame is under 15: 10 frames after reset (from 5), 15
    	// after nextStage (from 0).
    	if ((exhaustFrame < 15)&&(sparkFrame==0)) {
            exhaustFrame++;
            int frame=exhaustFrame%5;
            fxElec.draw(laneX+lateralOffset,scrollY-realdist+body.frameHeight,frame,0);
            fxElec.draw((laneX+lateralOffset+body.frameWidth)-fxElec.frameWidth,scrollY-realdist+body.frameHeight,frame,0);
            // A second pass three frames ahead overlays another frame at each rear corner.
            fxElec.draw(laneX+lateralOffset,scrollY-realdist+body.frameHeight,(frame+3)%5,0);
            fxElec.draw((laneX+lateralOffset+body.frameWidth)-fxElec.frameWidth,scrollY-realdist+body.frameHeight,(frame+3)%5,0);
    	}
    } else {
    // accelerate() restarts both flames. They then run 3 and 5 frames and stop until its next call.
    if(accelerating)
    {
      if(fireFrame>=3) fireFrame=0;
      if(flameFrame>=5) flameFrame=0; 
    }

    if((fireFrame<3)&&(sparkFrame==0))
    { exhaustFrame++; 
      fx.draw(laneX+lateralOffset+4,scrollY-realdist+body.frameHeight,fireFrame,0); 
      fxSide.draw(laneX+lateralOffset+(body.frameWidth/2)+7 ,scrollY-realdist+(body.frameHeight/2) ,fireFrame,0);
      fxSide.draw(laneX+lateralOffset -12,scrollY-realdist+(body.frameHeight/2),2-fireFrame,1);
    }   

    if((type==3)&&(flameFrame<5)&&(sparkFrame==0))
    { fxElec.draw(laneX+lateralOffset,scrollY-realdist+body.frameHeight,flameFrame,0);
      fxElec.draw(laneX+lateralOffset+body.frameWidth-fxElec.frameWidth ,scrollY-realdist+body.frameHeight,flameFrame ,0); }
    fireFrame++; flameFrame++;
     }
    // accelerating lasts one render only, and accelerate() sets it again.
    accelerating=false;
    // When fast, sparks play frames 0..4 and then loop 2..4. While (speed-50)>>5 is under 10,
    // they hold frame 5.
    if(sparkFrame!=0)
      { if(((speed-50)>>5)<10) sparkFrame=6;
        
        sparks.draw(laneX+lateralOffset+(body.frameWidth/2)-(sparks.frameWidth/2),
              scrollY-realdist+body.frameHeight,sparkFrame-1,0);
        
        sparkFrame++; if(sparkFrame>=6) sparkFrame=3;
      }
    if(boosting)
    {
      // While boosting, the rear fire cycles 0..2 with an extra step per render on top of the one
      // above.
      fireFrame++;  if(fireFrame>=3) fireFrame=0; 
      if((fireFrame<3)&&(sparkFrame==0))
      { exhaustFrame++; 
        fx.draw(laneX+lateralOffset+4,scrollY-realdist+body.frameHeight,fireFrame,0); } 
    }

  }

  public void drawGauge(int scrollY)
  {
	  int max=0,min=0;
	  
      // Only types 0 and 1 with non-negative speed have a gauge.
      if(speed<0) return;
      if((type!=0)&&(type!=1)) return;
      
      if(type==0) 
      { max = shiftWindows[gear][1]; 
        min = shiftWindows[gear][0]; }
      else
      { max = wideShiftWindows[gear][1]; 
        min = wideShiftWindows[gear][0]; }


      int barHeight;
      // Stage 0 maps its window onto 0..64. Later stages map onto 10..64. Example: type 0, gear 1,
      // speed 720 gives (240*54)/480+10 = 37.
      if(gear==0) {barHeight=((speed-min)*64)/(max-min);}
      else {barHeight=((speed-min)*54)/(max-min); barHeight+=10;}
      int shade=0;
      // Below 64 the bar is green and brightens. From 64 it turns yellow and darkens over 16 more.
      // Example: height 72 gives shade 125, colour 125,125,0.
      if(64>barHeight) { shade=(barHeight*250)/64;  }
      else  { shade=((barHeight-64)*250)/16;  }
      if(shade>250) shade=250;
      if(shade<0) shade=0;
      // Capped so the bar stays within the 80-pixel frame.
      if(barHeight>80) barHeight=80;
      
      canvas.applyClip();

      canvas.graphics.setColor(255,255,255); canvas.graphics.fillRect(5,5,11,83);
      if(barHeight<64) canvas.graphics.setColor(0,shade,0);
      else canvas.graphics.setColor(250-shade,250-shade,0);
      // The bar grows upward from y 86.
      canvas.graphics.fillRect(6,86-barHeight,8,barHeight);
      
      canvas.graphics.setColor(0,0,0);
      canvas.graphics.drawLine(6,6,6,86); canvas.graphics.drawLine(13,6,13,86);
      canvas.graphics.drawLine(6,6,13,6); canvas.graphics.drawLine(6,86,13,86);
      canvas.graphics.setColor(255,0,0); 
      // y 22 is where a bar of height 64 ends, so the red line marks the top of the window.
      canvas.graphics.drawLine(4,22,15,22);canvas.graphics.drawLine(4,21,15,21);
      // Prints the stage number, counted from 1, just above the status bar.
      canvas.drawText(new StringBuffer().append(canvas.readString(675899)).append(" ").append(gear + 1).toString(), 0, canvas.statusBarY - 10, 0, 0);
  }

  public void tiltLeft()
  {
    tilt=tilt-3;
  }

  public void tiltRight()
  {
	 tilt=tilt+3;
  }

  public void boost()
  {
	// Only for the first 38 calls after reset, and only with lateralOffset within ±4, launch power is
	// added: 10 on stage 0, down to 7 on stage 3.
	if(--boostsLeft>=0) {
		// Together with the check below, only offsets -4..4 count.
		if(this.lateralOffset<5) {
			if(this.lateralOffset>-5) {
				// Adds 10 minus the stage, from 10 on stage 0 to 7 on stage 3.
				boosting=true;  speed+=(10-gear);
			}
		}
	}
  }

  public void adjustPower(boolean way)
  {
	  if(way) 
      {
		// true brakes by 48, floored at 0. false adds 16, capped at maxPower.
		if((this.speed-=48)<0) this.speed=0;
      }
      else
      {
	    this.speed+=16;
        if(this.speed>maxPower) this.speed=maxPower;
      }
  }

  // Разгон при нажатии
  public void accelerate()
  {
    if((type==0)||(type==1))
    { int add;
      if(type==0) 
      { add=22; 
        windowEnd=shiftWindows[gear][1]; windowStart=shiftWindows[gear][0]; }
      else
      { add=42; 
        windowEnd=wideShiftWindows[gear][1]; windowStart=wideShiftWindows[gear][0]; }

      // Inside the window acceleration gains add minus the lane offset. Below it, gain shrinks by
      // shortfall/4 but keeps at least add/3. Above it, gain shrinks by overshoot/3 with no floor.
      // Example: type 0, stage 0, speed 600 gives 22-40 = -18.
      if(this.speed<windowStart)
        { int inc=add-((windowStart-this.speed)/4);
           if(inc<add/3) { inc=add/3; }
           this.speed+=inc;
        }
      else if(this.speed>windowEnd)
            { int inc=add-((this.speed-windowEnd)/3);
              this.speed+=inc; }
      else
        {if(this.lateralOffset>0) this.speed+=(add-this.lateralOffset);
        else this.speed+=(add+this.lateralOffset); }
    }
    else if(type==2)
    {
      // Gain is 70 minus twice the absolute offset. Example: offset -10 gives 50. Capped at 4096.
      this.speed+=70-((this.lateralOffset>0? (this.lateralOffset):-(this.lateralOffset))*2);
      if(this.speed>4096) this.speed=4096;
    }
    else if(type==3)
    {
      // Gain is 120 minus five times the absolute offset. At offset ±24 it is 0. Capped at 4576.
      this.speed+=120-((this.lateralOffset>0? (this.lateralOffset):-(this.lateralOffset))*5);
      if(this.speed>4576) this.speed=4576;
    }
    accelerating=true;
  }

  public void relax()
  {
    // Decay applies only while speed is at least 82, since (spd-50)>>5 must be positive.
    if((((this.speed-50)>>5)>0)) this.speed-=50;
  }
  

  public void nextStage()
  {
    // Stages stop at 3, the last row of both window tables.
    if(((type==0)||(type==1))&&(gear<3))
    { exhaustFrame = 0;
      ++gear;   initZone(); }
  }

  public boolean reachedTarget(int limit) {
	  // At or past the limit, distance is pinned to it, speed is zeroed and true returned.
	  // Otherwise power rises as in adjustPower(false).
	  if(realdist>=limit) {
		  realdist=limit; this.speed = 0;
		  return true;
	  }
	  int diff = (this.speed/20);
	  adjustPower(false);
	  return false;
  }
  
  public boolean updateFall() {
	    // Each call lowers speed by 16 down to minPower. Once distance reaches 0, it and speed are
	    // zeroed and true returned.
	    if((this.speed-=16)<minPower) this.speed=minPower;
	    if(realdist<=0) { this.speed=0; realdist=0;
	          return true;
 	       }
	    return false;
  }

  public int getDistance()
  { 
	  return realdist; 
  }
  public int getPowerLevel()
  { 
	  // Whole power units. Example: speed 160 gives 5.
	  return (this.speed>>5); 
  }

  /**
   * Starts the spark animation only if it is not already running.
   */
  public void startSparks(){ if(sparkFrame==0) sparkFrame=1;}
}
