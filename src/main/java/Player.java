import java.util.Random;

public final class Player
{
  // Базовая модель игрока
  // Зоны разгона для каждого этапа: {начало, конец}
  private static final int[][] msl_frL=
        { {0,480}, {480,960}, {960,1440}, {1440,2176} };
  /**
   * Wider windows for type 1. Types 2 and 3 use no window.
   */
  private static final int[][] msl_frH=
        { {0,640}, {640,1280}, {1280,1920}, {1920,2752} };

  private final int maxPower = 160;
  private final int minPower = -288;

  public short[] heat = new short[6];
  public short pend_heat;
  public final int maxError;
  public int offset;
  public boolean crashed, gameFinished, troll_pos;
  public short sparks_cnt, sparks_cntM, sparks_cntL, sparks_cntH;
  // Текущий этап
  public short ms_src;
  private GameView canvas;
  private DragRaceScreen game;
  private MenuScreen settings;
  private RaceController world;
  public boolean starting;
  public Sprite body;
  private Sprite fxElec, fxSide;
  public boolean jumping;
  private int flameFrame;
  private Sprite sparks;
  private byte hit_frm, ms_frm_m;
  private Sprite fx;
  private int fireFrame;
  public short offs_x, missl_x;
  public int realdist, missl_spd, tilt;
  // Тип игрока (0..3)
  public int type;
  public int endDist, startDist;
  private boolean tbool01;
  public int missl_angle;
  private int targetAngle;
  public int timeCount;
  private Random random;

  public Player(DragRaceScreen mycanvas, int x,   boolean access, boolean ah, int ye, RaceController world, Random random)
  {
	canvas = mycanvas;
    game = mycanvas;
    this.world = world;
    settings = world.replayData;
    this.random = random;
    
    type=ye;
    // maxError grows with settings.phase and with type. Phase 0 gives 1, so initZone's offset is
    // then always 0.
    if(type==0) maxError=(settings.phase*22)+1;
    else if(type==1) maxError=(settings.phase*42)+1;
    else if(type==2) maxError=(settings.phase*70)+1;
    else maxError=(settings.phase*120)+1;

    if(!ah) body=canvas.getSprite(48+ye); else body=canvas.getSprite(44+ye);
    fx=canvas.getSprite(18);
    fxElec=canvas.getSprite(31);
    fxSide=canvas.getSprite(19);
    sparks=canvas.getSprite(34);
    hit_frm=0;
    sparks_cnt=0; sparks_cntM=0; sparks_cntL=20; sparks_cntH=25;
    realdist=0;

    // Lane start depends on access and ah. Example: with maxW 240, access and not ah give
    // 240-5-80-12-40-16+3 = 90.
    if(access)
    {
      if(!ah)
        { missl_x=(short)canvas.screenWidth; missl_x-=5; missl_x-=80;
          missl_x-=12; missl_x-=40; 
          missl_x-=16; missl_x+=3; }
      else {missl_x=5; missl_x+=40; missl_x-=16; }
    }
    else
    {
      if(!ah)
        { missl_x=5; missl_x+=80; missl_x+=12;missl_x+=40; 
          missl_x-=16; }
      else {missl_x=(short)canvas.screenWidth; missl_x-=5;missl_x-=40; 
              missl_x-=16; }
    }

    flameFrame=10; fireFrame=10;
  }

  public void reset()
  {
	    crashed=false; gameFinished=false; troll_pos=false;
	  	ms_src=0; offs_x=0; tilt=0; missl_spd=0;
	  	heat[0]=0; heat[1]=0; heat[2]=0; heat[3]=0;
	  	heat[4]=0; heat[5]=0;
	    pend_heat=0;
	    timeCount=38;
	    ms_frm_m=5;
	}

    public void initZone()
    {
      // The Java remainder keeps the sign of nextInt, so offset lies in -(maxError-1)..maxError-1.
      offset=(random.nextInt())%maxError;
      // Types 2 and 3 keep their previous zone.
      if(type==0) {endDist=msl_frL[ms_src][1]; startDist=msl_frL[ms_src][0];}
      else if (type==1) {endDist=msl_frH[ms_src][1]; startDist=msl_frH[ms_src][0];}
    }

  // Двигает игрока на наматываемое расстояние
  public void advanceDistance()
  {
    // Speed is kept in 1/32 units: missl_spd 160 adds 5 to realdist per call.
    realdist += missl_spd>>5;
  }

  public int get_player_pad() {
    return missl_x + body.frameWidth/2;
  }

  public void updatePhysics() {
      int valRan=random.nextInt();
      int valLuck=random.nextInt();
      if (missl_spd > 0) { //Если едет
    	  if(realdist < 4284) {
    		  if(!tbool01) {
    			  // valRan is folded into 0..99, so a counter's value is its percent chance per
    			  // tick. Each swerve that starts spends one from the counter. The type 0 and 1
    			  // counters start at 0.
    			  valRan%=100;
    			  if(valRan<0) { valRan=-valRan; }
    			  if(type == 0) { if (valRan < sparks_cnt) { --sparks_cnt; targetAngle=valLuck%0; tbool01=true; } }
    			  else if(type == 1) { if (valRan < sparks_cntM) { --sparks_cntM; targetAngle=valLuck%0; tbool01=true; } }
    			  else if(type == 2) { if (valRan < sparks_cntL) { --sparks_cntL; targetAngle=valLuck%5; tbool01=true; } }
    			  else if(type == 3) { if (valRan < sparks_cntH) { --sparks_cntH; targetAngle=valLuck%6; tbool01=true; } }
    		  }
    		  else {
    			  // missl_angle steps by one toward targetAngle, then back to 0. Only at 0 can a
    			  // new swerve start.
    			  if(missl_angle>targetAngle) --missl_angle;
    			  else if(missl_angle<targetAngle) ++missl_angle;
    			  else if(targetAngle==0) tbool01=false;
    			  else targetAngle=0;
    		  }
    	  }
    	// Смещение от наклона
    	int drift = tilt/3;
    // ДРАЙВ РАСКИДЫВАНИЕ МЕХАНИКА
    if(drift+missl_angle<0) { 
    	// Lateral offset is held to ±24. Reaching the edge pins it, cancels the swerve, points
    	// tilt back and marks a crash.
    	if(offs_x + drift+missl_angle<-24) { 
    		offs_x=-24; tilt=1; 
    		missl_angle = 0; tbool01=false;crashed=true;
    	}
    	else { 
    		offs_x += drift+missl_angle; 
    		// Tilt returns toward 0 by one per tick, against the steps of 3 from tiltLeft and
    		// tiltRight.
    		++tilt; 
    	} 
    }else if(drift+missl_angle>0) { 
    	if(offs_x + drift+missl_angle>24) { 
    		offs_x=24; tilt=-1; 
    		missl_angle=0; tbool01=false;crashed=true;
    	}
    	else { 
    		offs_x += drift+missl_angle; 
    		--tilt; 
    	} 
     } 
    }
  }

  public void render(int hitPos) {
    body.draw(missl_x+offs_x,hitPos-realdist,0,0);
    if(type <= 2) {
    	// Electric exhaust plays while ms_frm_m is under 15: 10 frames after reset (from 5), 15
    	// after nextStage (from 0).
    	if ((ms_frm_m < 15)&&(hit_frm==0)) {
            ms_frm_m++;
            int frame=ms_frm_m%5;
            fxElec.draw(missl_x+offs_x,hitPos-realdist+body.frameHeight,frame,0);
            fxElec.draw((missl_x+offs_x+body.frameWidth)-fxElec.frameWidth,hitPos-realdist+body.frameHeight,frame,0);
            // The second pair shows the same strip 3 frames ahead on each nozzle.
            fxElec.draw(missl_x+offs_x,hitPos-realdist+body.frameHeight,(frame+3)%5,0);
            fxElec.draw((missl_x+offs_x+body.frameWidth)-fxElec.frameWidth,hitPos-realdist+body.frameHeight,(frame+3)%5,0);
    	}
    } else {
    // A jump restarts both flames. They then run 3 and 5 frames and stop until the next jump.
    if(jumping)
    {
      if(fireFrame>=3) fireFrame=0;
      if(flameFrame>=5) flameFrame=0; 
    }

    if((fireFrame<3)&&(hit_frm==0))
    { ms_frm_m++; 
      fx.draw(missl_x+offs_x+4,hitPos-realdist+body.frameHeight,fireFrame,0); 
      fxSide.draw(missl_x+offs_x+(body.frameWidth/2)+7 ,hitPos-realdist+(body.frameHeight/2) ,fireFrame,0);
      fxSide.draw(missl_x+offs_x -12,hitPos-realdist+(body.frameHeight/2),2-fireFrame,1);
    }   

    if((type==3)&&(flameFrame<5)&&(hit_frm==0))
    { fxElec.draw(missl_x+offs_x,hitPos-realdist+body.frameHeight,flameFrame,0);
      fxElec.draw(missl_x+offs_x+body.frameWidth-fxElec.frameWidth ,hitPos-realdist+body.frameHeight,flameFrame ,0); }
    fireFrame++; flameFrame++;
     }
    // jumping lasts one render only, and jump() sets it again.
    jumping=false;
    // When fast, sparks play frames 0..4 and then loop 2..4. While (missl_spd-50)>>5 is under 10,
    // they hold frame 5.
    if(hit_frm!=0)
      { if(((missl_spd-50)>>5)<10) hit_frm=6;
        
        sparks.draw(missl_x+offs_x+(body.frameWidth/2)-(sparks.frameWidth/2),
              hitPos-realdist+body.frameHeight,hit_frm-1,0);
        
        hit_frm++; if(hit_frm>=6) hit_frm=3;
      }
    if(starting)
    {
      fireFrame++;  if(fireFrame>=3) fireFrame=0; 
      if((fireFrame<3)&&(hit_frm==0))
      { ms_frm_m++; 
        fx.draw(missl_x+offs_x+4,hitPos-realdist+body.frameHeight,fireFrame,0); } 
    }

  }

  public void drawGauge(int hitPos)
  {
	  int max=0,min=0;
	  
      // Negative power (falling) and types 2 and 3 show no gauge.
      if(missl_spd<0) return;
      if((type!=0)&&(type!=1)) return;
      
      if(type==0) 
      { max = msl_frL[ms_src][1]; 
        min = msl_frL[ms_src][0]; }
      else
      { max = msl_frH[ms_src][1]; 
        min = msl_frH[ms_src][0]; }


      int mis_y;
      // Maps speed in the window to bar pixels: stage 0 spans 0..64, later stages 10..64. Above
      // the window it keeps rising up to 80. Example: type 0 stage 1, speed 720 gives
      // 240*54/480+10 = 37.
      if(ms_src==0) {mis_y=((missl_spd-min)*64)/(max-min);}
      else {mis_y=((missl_spd-min)*54)/(max-min); mis_y+=10;}
      int sparkValue=0;
      // Below 64 the bar grows greener. From 64 to 80 it fades from yellow to black.
      if(64>mis_y) { sparkValue=(mis_y*250)/64;  }
      else  { sparkValue=((mis_y-64)*250)/16;  }
      if(sparkValue>250) sparkValue=250;
      if(sparkValue<0) sparkValue=0;
      if(mis_y>80) mis_y=80;
      
      canvas.applyClip();

      canvas.graphics.setColor(255,255,255); canvas.graphics.fillRect(5,5,11,83);
      if(mis_y<64) canvas.graphics.setColor(0,sparkValue,0);
      else canvas.graphics.setColor(250-sparkValue,250-sparkValue,0);
      canvas.graphics.fillRect(6,86-mis_y,8,mis_y);
      
      canvas.graphics.setColor(0,0,0);
      canvas.graphics.drawLine(6,6,6,86); canvas.graphics.drawLine(13,6,13,86);
      canvas.graphics.drawLine(6,6,13,6); canvas.graphics.drawLine(6,86,13,86);
      canvas.graphics.setColor(255,0,0); 
      // The red mark sits at bar height 64, the top of the window.
      canvas.graphics.drawLine(4,22,15,22);canvas.graphics.drawLine(4,21,15,21);
      canvas.drawText(new StringBuffer().append(canvas.readString(675899)).append(" ").append(ms_src + 1).toString(), 0, canvas.statusBarY - 10, 0, 0);
  }

  public void tiltLeft()
  {
    tilt=tilt-3;
  }

  public void tiltRight()
  {
	 tilt=tilt+3;
  }

  public void tickTimer()
  {
	// Only for the first 38 calls after reset, and only with offs_x within ±4, launch power is
	// added: 10 on stage 0, down to 7 on stage 3.
	if(--timeCount>=0) {
		if(this.offs_x<5) {
			if(this.offs_x>-5) {
				starting=true;  missl_spd+=(10-ms_src);
			}
		}
	}
  }

  public void adjustPower(boolean way)
  {
	  if(way) 
      {
		// Braking takes 48 and stops at 0. Accelerating adds 16, up to maxPower 160.
		if((this.missl_spd-=48)<0) this.missl_spd=0;
      }
      else
      {
	    this.missl_spd+=16;
        if(this.missl_spd>maxPower) this.missl_spd=maxPower;
      }
  }

  // Разгон при нажатии
  public void jump()
  {
    if((type==0)||(type==1))
    { int add;
      if(type==0) 
      { add=22; 
        endDist=msl_frL[ms_src][1]; startDist=msl_frL[ms_src][0]; }
      else
      { add=42; 
        endDist=msl_frH[ms_src][1]; startDist=msl_frH[ms_src][0]; }

      // Inside the window a jump gains add minus the lane offset. Below it, gain shrinks by
      // shortfall/4 but keeps at least add/3. Above it, gain shrinks by overshoot/3 with no floor.
      // Example: type 0, stage 0, speed 600 gives 22-40 = -18.
      if(this.missl_spd<startDist)
        { int inc=add-((startDist-this.missl_spd)/4);
           if(inc<add/3) { inc=add/3; }
           this.missl_spd+=inc;
        }
      else if(this.missl_spd>endDist)
            { int inc=add-((this.missl_spd-endDist)/3);
              this.missl_spd+=inc; }
      else
        {if(this.offs_x>0) this.missl_spd+=(add-this.offs_x);
        else this.missl_spd+=(add+this.offs_x); }
    }
    else if(type==2)
    {
      // Types 2 and 3 lose 2 or 5 per unit of lane offset and are capped at 4096 and 4576.
      this.missl_spd+=70-((this.offs_x>0? (this.offs_x):-(this.offs_x))*2);
      if(this.missl_spd>4096) this.missl_spd=4096;
    }
    else if(type==3)
    {
      this.missl_spd+=120-((this.offs_x>0? (this.offs_x):-(this.offs_x))*5);
      if(this.missl_spd>4576) this.missl_spd=4576;
    }
    jumping=true;
  }

  public void relax()
  {
    // Decay applies only while missl_spd is at least 82, since (spd-50)>>5 must be positive.
    if((((this.missl_spd-50)>>5)>0)) this.missl_spd-=50;
  }
  

  public void nextStage()
  {
    // Only types 0 and 1 have stages, and stage 3 is the last.
    if(((type==0)||(type==1))&&(ms_src<3))
    { ms_frm_m = 0;
      ++ms_src;   initZone(); }
  }

  public boolean reachedTarget(int limit) {
	  if(realdist>=limit) {
		  // At the target, distance is clamped and power zeroed. Otherwise power keeps rising
		  // toward maxPower.
		  realdist=limit; this.missl_spd = 0;
		  return true;
	  }
	  int diff = (this.missl_spd/20);
	  adjustPower(false);
	  return false;
  }
  
  public boolean updateFall() {
	    // Power drops 16 per call to -288, i.e. -9 distance per advance. Reaching 0 ends the fall.
	    if((this.missl_spd-=16)<minPower) this.missl_spd=minPower;
	    if(realdist<=0) { this.missl_spd=0; realdist=0;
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
	  return (this.missl_spd>>5); 
  }

  /**
   * A hit already playing is not restarted.
   */
  public void startHit(){ if(hit_frm==0) hit_frm=1;}
}
