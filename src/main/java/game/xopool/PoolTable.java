/*
 * Holds the table geometry as shared static fixed-point state: the play rectangle, six pockets and
 * twenty-two cushion segments, all offset by originX and originY. The constructor loads the table
 * image and builds both layouts, and Ball.move and Ball.findPocket read these arrays to pocket
 * balls and bounce them. isNearRail is a cheap test that gates the per-segment work, and
 * isCushionBlocked filters segments by heading so a ball is reflected only by a cushion it moves
 * toward.
 */
package game.xopool;

import javax.microedition.lcdui.Image;

import u.Config;

public final class PoolTable
{
  /**
   * Offset added to every layout coordinate; the constructor sets it to zero before any layout is
   * built.
   */
  static long originX;
  static long originY;
  static long left;
  static long top;
  static long tableWidth;
  static long tableHeight;
  static long cushionInset;
  static long insetX;
  static long innerLeftX;
  static long innerTopY;
  static long innerWidth;
  static long innerHeight;
  static long margin;
  static long innerInset;
  /**
   * Rows are pocket centre x, y and radius, and Ball.findPocket scans them in order.
   */
  static long pockets[][]=new long[6][3]; //x y radius
  /**
   * Row order matters, because Ball.move and isCushionBlocked choose diagonal tests and heading
   * windows by row index.
   */
  static long cushionSegments[][]=new long[22][4]; //x1 y1 x2 y2

  static final long bounds[]=new long[4];
  static final long defaultBounds[]=new long[4];

  public static Image tableImage;

  /**
   * A failed image load is only printed and leaves tableImage null.
   */
  public PoolTable(String path)
  {
    try
    {
      tableImage=Image.createImage(path+"table0.png");
    }
    catch(Exception e)
    {
      System.out.println("table image error");
    }
    originY=0;
    originX=0;
    initLayout();
    initAltLayout();
  }


  /**
   * With the panel on the left, everything shifts right by the side panel width.
   * PoolTable2.panelImage must exist by then.
   */
  public static final void initAltLayout()
  {
    innerInset=FixedMath.toFixed(6);
    if(!Config.rightHand)innerLeftX=innerInset+originX;
    else
    innerLeftX=innerInset+FixedMath.toFixed(PoolTable2.panelImage.getWidth())+originX;

    innerTopY=FixedMath.toFixed(6)+originY;
    innerWidth=FixedMath.toFixed(72);
    innerHeight=FixedMath.toFixed(138);
    margin=FixedMath.toFixed(3);

    // The first two entries carry the inner origin and the last two do not, the same pattern as
    // defaultBounds.
    bounds[0]=innerLeftX+FixedMath.toFixed(5);
    bounds[1]=innerTopY+FixedMath.toFixed(103);
    bounds[2]=FixedMath.toFixed(64);
    bounds[3]=FixedMath.toFixed(33);
  }


  public static final void initLayout()
  {
    insetX=FixedMath.toFixed(6);
    left=insetX+originX;
    top=FixedMath.toFixed(6)+originY;
    tableWidth=FixedMath.toFixed(72);
    tableHeight=FixedMath.toFixed(138);
    cushionInset=FixedMath.toFixed(3);

    defaultBounds[0]=left+FixedMath.toFixed(5);
    defaultBounds[1]=top+FixedMath.toFixed(103);
    defaultBounds[2]=FixedMath.toFixed(64);
    defaultBounds[3]=FixedMath.toFixed(33);
    // Pocket rows in table units before scaling; the two pockets at y 76 have radius 6, the other
    // four 5.
    long holes[][]={{9, 9, 5},{76, 9, 5},{6, 76, 6},{79, 76, 6},{9, 142, 5},{76, 142, 5}};
    // Segments are x1, y1, x2, y2 in table units. Rows with equal x are vertical, rows with equal
    // y horizontal, and the rest run at 45 degrees, which is what the diagonal tests in Ball.move
    // rely on.
    long cushions[][]={{12, 8, 16, 12},
                        {16, 12, 70, 12},
                        {70, 12, 74, 8},
                        {73, 17, 78, 12},
                        {73, 17, 73, 71},
                        {73, 81, 73, 134},
                        {73, 134, 78, 139},
                        {69, 139, 74, 144},
                        {69, 139, 17, 139},
                        {17, 139, 12, 144},
                        {7, 139, 12, 134},
                        {12, 134, 12, 81},
                        {12, 71, 12, 16},
                        {12, 16, 8, 12},
                        {7, 73, 10, 73}, {7, 79, 10, 79},
                        {75, 73, 78, 73}, {75, 79, 78, 79},
                        {10, 73, 12, 71},
                        {10, 79, 12, 81},
                        {73, 71, 75, 73},
                        {73, 81, 75, 79}
            };
    for(int i=0; i<pockets.length; i++)
    {
      pockets[i][0]=originX+FixedMath.toFixed(holes[i][0]);
      pockets[i][1]=originY+FixedMath.toFixed(holes[i][1]);
      pockets[i][2]=FixedMath.toFixed(holes[i][2]);
    }
    for(int i=0; i<cushionSegments.length; i++)
    {
      cushionSegments[i][0]=originX+FixedMath.toFixed(cushions[i][0]);
      cushionSegments[i][1]=originY+FixedMath.toFixed(cushions[i][1]);
      cushionSegments[i][2]=originX+FixedMath.toFixed(cushions[i][2]);
      cushionSegments[i][3]=originY+FixedMath.toFixed(cushions[i][3]);
    }
  }


  /**
   * True when the centre is within Ball.radius plus cushionInset, 5.5 units, of any side of the
   * play rectangle; with originX 0, a posX at or below 11.5 counts as near the left rail.
   */
  public static final boolean isNearRail(Ball ball)
  {
    if(ball.posX<=left+Ball.radius+cushionInset)
    {
      return true;
    }
    if(ball.posX>=left+tableWidth-Ball.radius-cushionInset)
    {
      return true;

    }
    if(ball.posY<=top+Ball.radius+cushionInset)
    {
      return true;
    }
    if(ball.posY>=top+tableHeight-Ball.radius-cushionInset)
    {
      return true;
    }
    return false;
  }


  //whether the ball's direction points towards cushion segment i
  public static final boolean isCushionBlocked(Ball ball, int i)
  {
    // Adding 360 before the modulus brings any heading above -360 into 0..360.
    long ang=(ball.angle + FixedMath.deg360) % FixedMath.deg360;
    {
      // Each case accepts headings with a component toward that segment. Row 1, the top rail at y
      // 12, accepts headings strictly between 0 and 180, which move toward smaller y.
      switch(i)
      {
        case 4: case 5:
        {
          if(ang<FixedMath.deg90 || ang>FixedMath.deg270)
          {
            return true;
          }
          break;
        }
        case 0:case 6: case 20:
        {
          if(ang<FixedMath.deg135 || ang>FixedMath.deg315)
          {
            return true;
          }
          break;
        }

        case 1:
        {
          if(ang>0 && ang<FixedMath.deg180)
          {
            return true;
          }
          break;
        }

        // Row 2 runs from (70,12) to (74,8), so it accepts headings strictly between 45 and 225.
        case 2:  case 10:case 18:
        {
          if(ang<FixedMath.deg225 && ang >FixedMath.deg45)
          {
            return true;
          }
          break;
        }

        case 3:  case 9:  case 21:
        {
          if(ang<FixedMath.deg45 || ang >FixedMath.deg225)
          {
            return true;
          }
          break;
        }
        case 8:
        {
          if(ang<FixedMath.deg360 && ang>FixedMath.deg180)
          {
            return true;
          }
          break;
        }
        case 7:  case 19:case 13:
        {
          if(ang<FixedMath.deg315 && ang >FixedMath.deg135)
          {
            return true;
          }
          break;
        }
        case 11: case 12:
        {
          if(ang<FixedMath.deg270 && ang >FixedMath.deg90)
          {
            return true;
          }
          break;
        }
        // Rows 14 to 17 reach this default, so move never tests those short horizontal segments.
        default:
          return false;
      }
    }
    return false;
  }
}
