/*
 * Provides signed fixed-point arithmetic on long values with fractionBits bits after the binary
 * point, 24 by default. It covers decimal parsing and printing, multiplication and division that
 * avoid intermediate overflow, Newton square roots, and polynomial sine and arccosine from which
 * cosine, tangent and arctangent are built. sin and cos take fixed-point degrees, while acos and
 * atan return radians scaled by the fixed-point pi. All values that depend on precision are shared
 * static fields that setFractionBits rewrites together, so numbers must be created and used at one
 * precision.
 */
package game.xopool;

public final class FixedMath
{
  public static int fractionBits=24; //default precision for fixed point calculation: 24 bits after point (or 1/16777216 precision)
  public static int decimalDigits=8; //eight decimal digits
  public static long one=((long)1)<<fractionBits; //1 in fixed point
  public static long fractionMask=one-1; //this mask represents the fractional part in fixed point number
  public static long decimalScale=100000000; //ten to the power of decimalDigits
  public static long shiftDiff=0; //24-fractionBits
  public static long pi=52707178; //pi in fixed point

  /**
   * Degree constants read by sin and PoolTable.isCushionBlocked; setFractionBits rebuilds them.
   */
  static long deg90=toFixed(90);
  static long deg180=toFixed(180);
  static long deg270=toFixed(270);
  static long deg360=toFixed(360);
  static long deg45=toFixed(45);
  static long deg135=toFixed(135);
  static long deg225=toFixed(225);
  static long deg315=toFixed(315);

  /**
   * A precision outside 0..24 is rejected: nothing changes, and the current decimalDigits is
   * returned. Otherwise one, the mask and pi are rescaled by the 24-bit difference. Only this
   * class's constants are rescaled; fixed-point values already held elsewhere are not.
   */
  public static final int setFractionBits(int fractionBits)
  {
    if(fractionBits>24 || fractionBits<0) return FixedMath.decimalDigits;

    FixedMath.fractionBits=fractionBits;
    one=((long)1)<<fractionBits; //1 in fixed point
    shiftDiff=24-fractionBits;
    decimalDigits=0;
    decimalScale=1;
    fractionMask=one-1; //this mask represents the fractional part in fixed point number
    pi=52707178 >> shiftDiff;
    // decimalDigits becomes the digit count of one: 16777216 at 24 bits gives 8 digits and scale
    // 10^8, and 65536 at 16 bits gives 5 digits and 10^5.
    long y=one;
    while(y!=0)
    {
      y/=10;
      decimalDigits++;
      decimalScale*=10;
    }

    deg90=toFixed(90);
    deg180=toFixed(180);
    deg270=toFixed(270);
    deg360=toFixed(360);
    deg45=toFixed(45);
    deg135=toFixed(135);
    deg225=toFixed(225);
    deg315=toFixed(315);
    return FixedMath.decimalDigits;
  }


  public static final long roundToInt(long x)
  {
    // Adds a half with the sign of x, then divides by one, which cuts toward zero.
    return (roundAt(x, 0))/one;
  }


  public static final long toFixed(long x)
  {
    return x<<fractionBits;
  }


  public static final long fromInt(long x)
  {
    return toFixed(x);
  }


  /**
   * The arithmetic shift rounds toward negative infinity, so -0.5 gives -1.
   */
  public static final long toInt(long x)
  {
    return x>>fractionBits;
  }


  public static final long mul(long x1, long x2)
  {
    return multiply(x1, x2);
  }


  public static final int setPrecision(int fractionBits)
  {
    return setFractionBits(fractionBits);
  }


  /**
   * Reads an optional minus, whole digits and decimal digits padded or cut to decimalDigits; the
   * string must not be empty. Example at 24 bits: "2.5" gives whole part 2 and fraction 50000001,
   * and (50000001<<24)/10^8 truncates to 8388608, so the result is exactly 2.5.
   */
  public static final long parse(String str)
  {
    int signLength=0;
    if(str.charAt(0)=='-')signLength=1;

    //digits between the point and the end of the string
    String fract="-1";
    long i=0;
    int pointIndex=str.indexOf('.');

    if(pointIndex>=0)
    {
      {
        fract=str.substring(pointIndex+1, str.length());
        while(fract.length()<decimalDigits)
        {
          fract=fract+"0";
        }
        if(fract.length()>decimalDigits)fract=fract.substring(0, decimalDigits);
      }
    }
    else pointIndex=str.length();

    // Skipped when nothing sits between the sign and the point, as in ".5", which leaves the whole
    // part 0.
    if(signLength!=pointIndex)i=Long.parseLong(str.substring(signLength, pointIndex));

    // Without a point fract stays "-1", so ifrac is 0 and only the whole part counts.
    long ifrac=(Long.parseLong(fract))+1;

    long x=(i<<fractionBits)+((ifrac<<fractionBits)/decimalScale);
    if(signLength==1)x=-(x);
    return x;
  }


  /**
   * Prints the whole part of the magnitude and decimalDigits zero-padded fraction digits, so 2.5
   * at 24 bits prints 2.50000000.
   */
  public static final String toDecimalString(long x)
  {
    boolean isNegative=false;
    if(x<0)
    {
      isNegative=true;
      x=-x;
    }

    long int_part=x>>fractionBits;
    long frac_part=(decimalScale*(x&fractionMask))>>fractionBits;
    String strFracPart=Long.toString(frac_part);
    while(strFracPart.length()<decimalDigits)
    {
      strFracPart="0"+strFracPart;
    }

    return ((isNegative==true)?"-":"")+Long.toString(int_part)+"."+strFracPart;
  }


  public static final long max(long x1, long x2)
  {
    return (x1>=x2)?x1:x2;
  }


  public static final long min(long x1, long x2)
  {
    return (x2>=x1)?x1:x2;
  }


  /**
   * Does not round by itself. It adds 5/10^(decimal_place+1) with the sign of x, which is 0.5 for
   * place 0 and 0.05 for place 1, and leaves the truncation to the caller.
   */
  public static final long roundAt(long x, int decimal_place)
  {
    long val=10;

    for(int i=0; i<decimal_place; i++)
    {
      val*=10;
    }

    long one_half=divide(toFixed(5), toFixed(val));

    if(x<0)one_half=-one_half;

    return x+one_half;
  }


  public static final long multiply(long x1, long x2)
  {
    return multiplyRaw(x1, x2);
  }


  public static final long multiplyRaw(long x1, long x2)
  {
    try
    {
      // For two's complement, x == (x>>fb<<fb) + (x&mask) holds for negative x too, so the four
      // partial products rebuild the full product. The integer parts take the fractions without
      // the shift, so no partial product wraps while the full product fits.
      long x1Integer=x1>>fractionBits;
      long x2Integer=x2>>fractionBits;

      // Example: 1.5 * 2.0 gives the integer product 2 shifted up plus the fraction 0.5 times the
      // integer 2, which is 3.0.
      long result= ((((x1Integer*x2Integer) << fractionBits)+

                      (((((x1&fractionMask)*(x2&fractionMask)) >> fractionBits)+

                      (x1Integer*(x2&fractionMask))) +

                      ((x1&fractionMask)*x2Integer))));

      return result;
    }
    catch(Exception e)
    {
      throw new ArithmeticException("Overflow");
    }
  }


  /**
   * The sign is handled apart from the magnitudes. A whole-number divisor takes plain integer
   * division, which truncates toward zero and throws ArithmeticException for a zero divisor.
   */
  public static final long divide(long x1, long x2)
  {
    boolean rneg=false;

    int off=fractionBits;

    long result;

    if(x2==one) return x1;
    if((x2&fractionMask)==0) return x1/(x2>>off);

    if(((x1<0 && x2>0) || (x1>0 && x2<0))==true) rneg=true;

    if(x1<0) x1=-x1;
    if(x2<0) x2=-x2;

    // Halves both operands until x1<<off fits in 63 bits, giving up one bit of result precision
    // per halving.
    while(max(x1,x2)>=((long)1<<(63-off)))
    {
      x1>>=1;
      x2>>=1;
      off--;
    }
    // Example: 1/0.5 at 24 bits needs no halving, and (2^24<<24)/2^23 = 2^25, which is 2.0.
    result=(((x1<<off)/(x2))<<(fractionBits-off));
    if(rneg==true) return -result;
    return result;
  }


  public static final long abs(long x)
  {
    return (x<0)?-x:x;
  }


  /**
   * Newton iteration that starts from (x+1)/2; negative input throws and zero returns zero. For 4
   * the guesses go 2.5, 2.05, about 2.0006, and then settle on 2.
   */
  public static final long sqrtIterative(long x, int iterations)
  {
    if(x<0) throw new ArithmeticException("Bad Input");
    if(x==0) return 0;

    long guess=(x+one)>>1;

    for(int i=0; i<iterations; i++)
    {
      guess=(guess+divide(x, guess))>>1;
    }

    if(guess<0) throw new ArithmeticException("Overflow");

    return guess;
  }


  public static final long sqrt(long num)
  {
    return sqrtIterative(num, 24);
  }


  /**
   * Folds the angle into -90..90 degrees, where sine has the same value (200 becomes -20, 300
   * becomes -60). It then evaluates an odd polynomial in theta/90 by Horner's rule, with
   * coefficients shifted to the current precision.
   */
  public static final long sin(long theta)
  {
    long orig=theta;

    theta%=deg360;

    if(theta<0) theta+=deg360;

    if(theta>=deg90 && theta<deg270) theta=deg180-theta;
    else if(theta>=deg270 && theta<deg360) theta=-(deg360-theta);

    // Dividing the fixed-point value by a plain 90 maps 45 degrees to 0.5.
    theta/=90;

    long thetaSq=multiplyRaw(theta,theta);
    long retVal=(-73190 >>shiftDiff);
    retVal=multiplyRaw(retVal,thetaSq);
    retVal+=(1333581 >>shiftDiff);
    retVal=multiplyRaw(retVal,thetaSq);
    retVal-=(10836755 >>shiftDiff);
    retVal=multiplyRaw(retVal,thetaSq);
    retVal+=(26353564 >>shiftDiff);

    retVal=multiplyRaw(retVal,theta);

    return retVal;
  }

  public static final long acos(long x)
  {
    // |x| must be at most one. The result is in radians.
    if(abs(x)>one)
    {
      throw new ArithmeticException("Bad Input");
    }

    boolean isNegative=(x<0)?true:false;

    x=abs(x);

    long theta=(145103 >>shiftDiff);
    theta=multiply(theta,x);
    theta-=(599880 >>shiftDiff);
    theta=multiply(theta,x);
    theta+=(1420468 >>shiftDiff);
    theta=multiply(theta,x);
    theta-=(3592413 >>shiftDiff);
    theta=multiply(theta,x);
    theta+=(26353447 >>shiftDiff);

    // The result is a polynomial in |x| times sqrt(1-|x|), and a negative x uses acos(-x) = pi -
    // acos(x).
    theta=multiply(sqrt(one-x), theta);

    if(isNegative) return pi-theta;

    return theta;
  }


  /**
   * Adding 90 degrees turns sine into cosine.
   */
  public static final long cos(long theta)
  {
    return sin(deg90+theta);
  }

  public static final long tan(long theta)
  {
    return divide(sin(theta), cos(theta));
  }

  /**
   * Uses atan(x) = pi/2 - acos(x/sqrt(1+x^2)) and returns radians; angleBetween passes only
   * non-negative ratios.
   */
  public static final long atan(long x)
  {
    return (pi/2)-acos(divide(x, sqrt(one+multiply(x,x))));
  }
}
