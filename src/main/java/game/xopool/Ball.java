/*
 * Simulates each ball on the table one step at a time. move checks the pockets first, then
 * collisions with the other balls in PoolTable2.balls, then reflections off PoolTable's cushion
 * segments, and it moves the ball only when nothing was hit. Ball-to-ball contact goes through
 * collide, which exchanges the parts of the two velocities that lie along the line of centres.
 * angleBetween turns component pairs back into headings. Positions, speeds and headings are
 * FixedMath values, and y grows downward. The static target keeps the first ball that ball 0
 * touches, and speedAfterFriction reduces a speed by the shared friction.
 */
package game.xopool;

import javax.microedition.lcdui.Image;

import u.Sound;

/**
 * One ball: fixed-point position and speed, with the direction in fixed-point degrees (0 along +x,
 * 90 toward smaller y). Index 0 is the ball reported through PoolTable2.onCueBallHit.
 */
public final class Ball
{
  /**
   * Must equal this ball's slot in PoolTable2.balls, because move skips slot j==index as itself;
   * index 0 also marks the ball whose contacts set target.
   */
  int index;
  /**
   * Centre position in fixed point; y grows downward, so move subtracts the sine part of each step
   * from posY.
   */
  long posX, posY;
  /**
   * speed is what collisions write; angle is the heading in fixed-point degrees, and the updates
   * in collide and move keep it within 0 to 360.
   */
  long speed, angle;
  /**
   * Set by findPocket together with a zero speed; the collision loop in other balls' move skips
   * pocketed balls.
   */
  boolean pocketed=false;
  /**
   * Row in PoolTable.cushionSegments of the last segment that actually reflected this ball in
   * move.
   */
  int cushionIndex;
  /**
   * Stays -1 until findPocket records a pocket; leaving the table rectangle is recorded as pocket
   * 1.
   */
  int pocketIndex=-1;

  /**
   * First ball touched by ball 0, assigned only while null; move never clears it.
   */
  static Ball target;
  /**
   * Set on any ball or cushion contact in move and blocks the position update; move never clears
   * it, so while it stays true every later move returns before the ball moves.
   */
  boolean hitWall=false;
  Image image;
  /**
   * Current animation frame, advanced once per move that is not stopped by a pocket.
   */
  int frame;
  int frameCount;


  //static:
  static long spinX=0, spinY=0;
  //half the drawn ball cell, set by PoolTable2.configureLayout
  static long halfSize;
  //the aim contact point: computeAim sets it, the draw methods read it
  static long targetX, targetY;


  /**
   * 2.5 units, so two balls touch when their centres are 5 units apart.
   */
  static long radius=FixedMath.toFixed(5)>>1;
  static long cushionInset=FixedMath.toFixed(7)>>1;

  /**
   * Read by speedAfterFriction; the parsed value is about 0.011 in fixed point.
   */
  static long friction=(FixedMath.parse("0.011"));
  static final long cushionRestitution=(FixedMath.parse("0.13"));
  static final long deg90=FixedMath.toFixed(90);
  static final long deg180=FixedMath.toFixed(180);
  static final long deg270=FixedMath.toFixed(270);
  static final long deg360=FixedMath.toFixed(360);

    /**
     * A null or empty path leaves image null, and so does a load failure, which is only printed.
     */
    public Ball(String path, int frameCount, int index)
    {
      this.index=index;
      this.frameCount=frameCount;
      if(path!=null && path.equals("")==false)
      {
        try
        {
          Image loadedImage;
          if((loadedImage=Image.createImage(path))!=null)
          {
            image=loadedImage;
          }
        }
        catch(Exception e)
        {
          System.out.println("error");
        }
      }
      speed=0;

      angle=FixedMath.toFixed(91);

      frame=0;
    }


    /**
     * Whether a ball centred at (x, y) would touch b2. The per-axis window rejects far balls
     * before the squared test. Example: offsets 3 and 4 pass the window of 5 and give 9+16=25,
     * equal to 5*5, so exact touching counts as overlap.
     */
    public final boolean overlaps(long x, long y, Ball b2)
    {
      long minDist=radius<<1;
      long ydiff;
      if((ydiff=b2.posY-y) <=minDist && ydiff>=-minDist)
      {
        long xDiff;

        if((xDiff=b2.posX-x) <=minDist && xDiff>=-minDist)
        {
          if((FixedMath.multiplyRaw(minDist, minDist))>=(FixedMath.multiplyRaw(xDiff, xDiff)+FixedMath.multiplyRaw(ydiff, ydiff))) //Pythagorean triangle
          {
            return true;
          }
        }
      }
      return false;
    }


    /**
     * Direction of (xd, yd) in degrees [0,360). yd must be nonzero, because divide by a zero whole
     * number throws. atan gives radians, and 180*radians/pi converts them: an atan of pi/4
     * becomes 45.
     */
    public static final long angleBetween(long xd, long yd)
    {
      // The result is the heading of a vector whose horizontal part is yd and whose upward part is
      // xd, which is why collide passes the upward offset first.
      long xdiff=FixedMath.abs(xd);
      long ydiff=FixedMath.abs(yd);

      // The ratio is of magnitudes, so atan gives an angle in [0, pi/2) measured from the yd axis,
      // and the branches below put it in the right quadrant.
      long radians=FixedMath.atan(FixedMath.divide(xdiff, ydiff));

      //radians are turned into degrees by 180/pi
      if(xd>=0 && yd>0)
      {
        // xd>=0 and yd>0: adding 180 and taking mod 180 leaves the degrees as they are, so (1,1)
        // gives 45.
        return (deg180+FixedMath.divide(180*radians, FixedMath.pi))%deg180;
      }
      else if(xd>=0 && yd<0)
      {
        // (1,-1) gives 180-45 = 135.
        return deg180-(deg180+FixedMath.divide(180*radians, FixedMath.pi))%deg180;
      }
      else if(xd<=0 && yd<0)
      {
        // (-1,-1) gives 180+45 = 225.
        return deg180+(deg180+FixedMath.divide(180*radians, FixedMath.pi))%deg180;
      }
      // The remaining case is xd<0 with yd>0, so (-1,1) gives 360-45 = 315.
      return deg360-(deg180+FixedMath.divide(180*radians, FixedMath.pi))%deg180;
    }


    /**
     * Tests each pocket with a per-axis window and then the squared distance against the squared
     * pocket radius, and returns the first pocket hit. A hit sets pocketIndex, pocketed and zero
     * speed and plays sound 9. Returns -1 while the ball stays on the table.
     */
    public final int findPocket()
    {
      for(int i=0; i<PoolTable.pockets.length; i++)
      {
        long radiusSq=FixedMath.multiplyRaw(PoolTable.pockets[i][2], PoolTable.pockets[i][2]);
        long dxSq;
        long dySq;
        if((dySq=FixedMath.multiplyRaw((posY-PoolTable.pockets[i][1]), (posY-PoolTable.pockets[i][1])))<=(radiusSq) && (dxSq=FixedMath.multiplyRaw((posX-PoolTable.pockets[i][0]), (posX-PoolTable.pockets[i][0])))<=(radiusSq) &&
              (radiusSq>=(dxSq+dySq)))

        {
          pocketIndex=i;
          Sound.play(9);
          pocketed=true;
          speed=0;
          return i;
        }
      }
      // A centre outside the play rectangle, for example posX below PoolTable.left, is pocketed as
      // well and reported as pocket 1.
      if(posX<PoolTable.left || posX>PoolTable.left+PoolTable.tableWidth|| posY<PoolTable.top || posY>PoolTable.top+PoolTable.tableHeight)
      {
        pocketIndex=1;
        Sound.play(9);
        pocketed=true;
        speed=0;
        return 1;
      }
      return -1;
    }


    /**
     * Returns {new b1 speed, new b2 speed, new b1 heading, new b2 heading} and does not change the
     * balls. Velocities are rotated into a frame whose x axis points from b1 to b2. The balls
     * exchange their x parts and keep their y parts, and the results are rotated back.
     */
    public static final long[] collide(Ball b1, Ball b2)
    {
      long[] res=new long[4];

      // Equal x coordinates would make angleBetween divide by zero, so that case takes 90.
      long collisionAngle=deg90;

      if(b1.posX!=b2.posX)
      {
        // Heading from b1 to b2, built from the upward offset b1.posY-b2.posY and the horizontal
        // offset b2.posX-b1.posX. b2 directly to the right gives 0, and directly to the left gives
        // 180.
        collisionAngle=angleBetween(b1.posY-b2.posY, b2.posX-b1.posX);
      }

      // Headings relative to the line of centres; adding 360 before the modulus keeps the result
      // non-negative for any angle above -360.
      long b1Angle=(deg360 + (b1.angle-collisionAngle)) % deg360;
      long b2Angle=(deg360 + (b2.angle-collisionAngle))% deg360;

      if(b1Angle%(deg180)==0 && b2Angle%(deg180)==0) //if lines of movement paralel but in different direction
      {
        //swap angles and speeds:
        res[0]=b2.speed;
        res[1]=b1.speed;
        res[2]=b2.angle;
        res[3]=b1.angle;
      }
      else

      {
        // Components along the line of centres (x) and across it (y); the x parts are what pass to
        // the other ball.
        long b1Xspeed=FixedMath.multiplyRaw(FixedMath.cos(b1Angle), b1.speed);
        long b1Yspeed=FixedMath.multiplyRaw(FixedMath.sin(b1Angle), b1.speed);
        long b2Xspeed=FixedMath.multiplyRaw(FixedMath.cos(b2Angle), b2.speed);
        long b2Yspeed=FixedMath.multiplyRaw(FixedMath.sin(b2Angle), b2.speed);

        // b1 keeps its own across part and takes b2's along part. Example: b1 at speed 1 heading
        // straight at a resting b2 ends with speed 0, and b2 with speed 1 along the line.
        long newB1Speed=FixedMath.sqrt(FixedMath.multiplyRaw(b2Xspeed, b2Xspeed)+FixedMath.multiplyRaw(b1Yspeed, b1Yspeed));
        long newB2Speed=FixedMath.sqrt(FixedMath.multiplyRaw(b1Xspeed, b1Xspeed)+FixedMath.multiplyRaw(b2Yspeed, b2Yspeed));

        long angle1=deg90;

        // angleBetween needs a non-zero second argument. Otherwise the heading points straight
        // across the line, 90 or 270 by the sign of the across part.
        if(b2Xspeed!=0)
        {
          angle1=angleBetween(b1Yspeed, b2Xspeed);
        }
        else if(b1Yspeed<0)angle1=deg270;//b2Xspeed==0 and b1Yspeed<0 then angle is 270

        res[0]=newB1Speed;
        res[1]=newB2Speed;
        // Adding collisionAngle rotates the frame heading back to a table heading.
        res[2]=(angle1+collisionAngle)%deg360;

        long angle2=deg90;

        if(b1Xspeed!=0)
        {
          angle2=angleBetween(b2Yspeed, b1Xspeed);
        }
        else if(b2Yspeed<0)angle2=deg270;//b1xspeed==0 then angle is 270

        res[3]=(angle2+collisionAngle)%deg360;
      }
      return res;
    }


    /**
     * Advances the ball one step of the given length. The argument shadows the speed field, and
     * collisions below write the field. The order is pockets, then other balls, then cushions, and
     * the position changes only when neither a ball nor a cushion was hit.
     */
    public final void move(long speed)
    {
      if(findPocket()>=0)
      {
        return;
      }

      advanceFrame();

      long newX, newY;
      // A heading of 90 moves toward smaller y; heading 0 with step 2 adds 2 to x only.
      newX=posX+FixedMath.multiplyRaw(FixedMath.cos(angle), speed);
      newY=posY-FixedMath.multiplyRaw(FixedMath.sin(angle), speed);
      // Each unpocketed ball that overlaps the new position collides with this one in turn, and
      // each pair uses the speeds and headings left by the previous pair.
      for(int j=0; j<PoolTable2.balls.length; j++)
      {
        if(j!=index)
        {
          if(PoolTable2.balls[j].pocketed) continue;
          if(overlaps(newX, newY,PoolTable2.balls[j]))
          {
            // Records the first contact that involves ball 0: the other ball if this is ball 0, or
            // this ball if the other one is.
            if(target==null)
            {
              if(index==0)
              {
                target=PoolTable2.balls[j];
              }
              else

              if(PoolTable2.balls[j].index==0)
              {
                target=this;
              }
            }
            long[] res=collide(this, PoolTable2.balls[j]);
            this.speed=res[0];
            PoolTable2.balls[j].speed=res[1];
            angle=res[2];
            PoolTable2.balls[j].angle=res[3];
            hitWall=true;
          }
        }
      }

      // After a ball contact the step ends here, without testing cushions or moving.
      if(hitWall)
      {
        if(index==0)
        {
          PoolTable2.onCueBallHit();
        }
        return;
      }

      // isNearRail is a cheap rectangle test, so segments are examined only near the rails.
      if(PoolTable.isNearRail(this))
      {
        PoolTable2.onRailContact(angle, posX, posY);
        // Only segments the heading points toward are tested, and the loop stops at the first one
        // that reflects the ball.
        for(int i=0; i<PoolTable.cushionSegments.length; i++)
        {
          if(PoolTable.isCushionBlocked(this, i))
          {
            long lx, ly, rx, ry;
            lx=PoolTable.cushionSegments[i][0];
            ly=PoolTable.cushionSegments[i][1];
            rx=PoolTable.cushionSegments[i][2];
            ry=PoolTable.cushionSegments[i][3];

            //horisontal or vertical cushion
            if(lx==rx)
            {
              // Table centre x decides which side a vertical segment is on. A left segment blocks
              // once the new centre reaches or passes it, and a right one likewise from the other
              // side.
              long x=PoolTable.originX+(PoolTable.tableWidth>>1);

              if((lx<x) && (newY>=FixedMath.min(ly, ry)) && (newY<=FixedMath.max(ly, ry)))
              {
                if((newX <= lx))
                {
                  // Mirrors the heading across a vertical line: 30 becomes 150 and 330 becomes
                  // 210.
                  angle=(deg360+(deg180-angle))%deg360;
                  hitWall=true;
                }
              }

              else if((lx>x) && (newY>=FixedMath.min(ly, ry)) && (newY<=FixedMath.max(ly, ry)))
              {
                if((newX >= lx))
                {
                  angle=(deg360+(deg180-angle))%deg360;
                  hitWall=true;
                }
              }
            }
            else if(ly==ry)
            {
              long y=PoolTable.originY+(PoolTable.tableHeight>>1);
              if(ly<y && (newX>=FixedMath.min(lx, rx)) && (newX<=FixedMath.max(lx, rx)))
              {
                if((newY <= ly))
                {
                  hitWall=true;
                  // Mirrors the heading across a horizontal line: 45 becomes 315, and 0 becomes
                  // 360.
                  angle=(FixedMath.abs(deg360-angle));
                }
              }
              else if(ly>y && (newX>=FixedMath.min(lx, rx)) && (newX<=FixedMath.max(lx, rx)))
              {
                if(newY >= ly)
                {
                  angle=(FixedMath.abs(deg360-angle));
                  hitWall=true;
                }
              }
            }
            else
            {
              //diagonal cushion segments
              if(i==0 && newX>=FixedMath.min(lx, rx) && newX<=FixedMath.max(lx, rx) && newY<=FixedMath.max(ly, ry))
              {
                // tableSize appears on both sides and cancels. Each test compares newY-ly
                // with ±(newX-lx), the side of a 45° line through (lx, ly). Reflection uses 90-θ
                // or 270-θ, so 0 becomes 90.
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY>=-newX+FixedMath.toFixed(PoolTable2.tableSize)-ly+lx)

                {
                  hitWall=true;
                  angle=(deg270-angle+deg360)%deg360;
                }
              }
              else
              if(i==2 && newX>=FixedMath.min(lx, rx) && newX<=FixedMath.max(lx, rx) && newY<=FixedMath.max(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY>=newX+FixedMath.toFixed(PoolTable2.tableSize)-ly-lx)
                {
                  hitWall=true;
                  angle=(deg90-angle+deg360)%deg360;
                }
              }
              else
              if(i==3 && newX>=FixedMath.min(lx, rx) && newY<=FixedMath.max(ly, ry) && newY>=FixedMath.min(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY<=newX+FixedMath.toFixed(PoolTable2.tableSize)-ly-lx)
                {
                  hitWall=true;
                  angle=(deg90-angle+deg360)%deg360;
                }
              }
              else
              if(i==6 && newX>=FixedMath.min(lx, rx) && newY>=FixedMath.min(ly, ry) && newY<=FixedMath.max(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY>=-newX+FixedMath.toFixed(PoolTable2.tableSize)-ly+lx)
                {
                  hitWall=true;
                  angle=(deg270-angle+deg360)%deg360;
                }
              }
              else
              if(i==7 && newX>=FixedMath.min(lx, rx) && newX<=FixedMath.max(lx, rx) && newY>=FixedMath.min(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY<=-newX+FixedMath.toFixed(PoolTable2.tableSize)-ly+lx)
                {
                  hitWall=true;
                  angle=(deg270-angle+deg360)%deg360;
                }
              }
              else
              if(i==9 && newX>=FixedMath.min(lx, rx) && newX<=FixedMath.max(lx, rx) && newY>=FixedMath.min(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY<=newX+FixedMath.toFixed(PoolTable2.tableSize)-ly-lx)
                {
                  hitWall=true;
                  angle=(deg90-angle+deg360)%deg360;
                }
              }
              else
              if(i==10 && newX<=FixedMath.max(lx, rx) && newY>=FixedMath.min(ly, ry) && newY<=FixedMath.max(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY>=newX+FixedMath.toFixed(PoolTable2.tableSize)-ly-lx)
                {
                  hitWall=true;
                  angle=(deg90-angle+deg360)%deg360;
                }
              }
              else
              if(i==13 && newX<=FixedMath.max(lx, rx) && newY>=FixedMath.min(ly, ry) && newY<=FixedMath.max(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY<=-newX+FixedMath.toFixed(PoolTable2.tableSize)-ly+lx)
                {
                  hitWall=true;
                  angle=(deg270-angle+deg360)%deg360;
                }
              }
              else
              if(i==18 && newX<=FixedMath.max(lx, rx) && newY>=FixedMath.min(ly, ry) && newY<=FixedMath.max(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY>=newX+FixedMath.toFixed(PoolTable2.tableSize)-ly-lx)
                {
                  hitWall=true;
                  angle=(deg90-angle+deg360)%deg360;
                }
              }
              else
              if(i==19 && newX<=FixedMath.max(lx, rx) && newY>=FixedMath.min(ly, ry) && newY<=FixedMath.max(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY<=-newX+FixedMath.toFixed(PoolTable2.tableSize)-ly+lx)
                {
                  hitWall=true;
                  angle=(deg270-angle+deg360)%deg360;
                }
              }
              else
              if(i==20 && newX>=FixedMath.min(lx, rx) && newY>=FixedMath.min(ly, ry) && newY<=FixedMath.max(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY>=-newX+FixedMath.toFixed(PoolTable2.tableSize)-ly+lx)
                {
                  hitWall=true;
                  angle=(deg270-angle+deg360)%deg360;
                }
              }
              else
              if(i==21 && newX>=FixedMath.min(lx, rx) && newY>=FixedMath.min(ly, ry) && newY<=FixedMath.max(ly, ry))
              {
                long flippedY=FixedMath.toFixed(PoolTable2.tableSize)-newY;
                if(flippedY<=newX+FixedMath.toFixed(PoolTable2.tableSize)-ly-lx)
                {
                  hitWall=true;
                  angle=(deg90-angle+deg360)%deg360;
                }
              }
            }
            // cushionIndex is set only on an actual reflection, and ball 0 reports the cushion
            // contact through onCueBallHit too.
            if(hitWall)
            {
              if(index==0)
              {
                PoolTable2.onCueBallHit();
              }
              cushionIndex=i;
              break;
            }
          }
        }
      }
      // Otherwise the ball stays where it was, and only its heading or speed changed.
      if(hitWall==false)
      {
        posX=newX;
        posY=newY;
      }
    }



    /**
     * Returns sqrt(v*v - 2*friction*v), or 0 once that is negative, which happens for v below
     * 2*friction. Example: v=1 gives sqrt(1-0.022), about 0.989.
     */
    public static final long speedAfterFriction(long speed)
    {
      long speedSq;
      if((speedSq=FixedMath.multiplyRaw(speed,speed)-((FixedMath.multiplyRaw(friction,speed))<< 1))<0)
      {
        return 0;
      }
      return FixedMath.sqrt(speedSq);
    }

    /**
     * Cycles frame through 0..frameCount-1. A count of 0 or 1 keeps it at 0.
     */
    public final void advanceFrame()
    {
      if(frame<frameCount-1)
      {
        frame++;
      }
      else frame=0;
    }
  }
