/*
 * Wraps a BigInteger in a mutable holder. Methods ending in "eq", and negate, replace the held
 * value in place and return this for chaining. The static "2" methods build a new Bignum from
 * their operands. The copy constructor shares the BigInteger, which is immutable, so later
 * in-place changes to either object leave the other unchanged.
 */
package hal.math;

import java.math.BigInteger;

/**
  Large integer arithmetic backed by java.math.BigInteger.
*/
public class Bignum {
  protected BigInteger value;

  protected final static BigInteger one = BigInteger.valueOf(1);
  /**
   * Equals 2^32 - 1, with only bits 0 to 31 set.
   */
  protected final static BigInteger lswMask = Bignum.one.shiftLeft(32).subtract(Bignum.one);

/**
  Constructor. Creates a new object to represent a large integer.
  The value of this object will be initialized to zero.
*/
  public Bignum(){
    value = BigInteger.valueOf(0);
  }
  public Bignum(int a){
    value = BigInteger.valueOf(a);
  }
  public Bignum(Bignum orig){
    value = orig.value;
  }
  public Bignum(BigInteger initvalue){
    value = initvalue;
  }

  public int countbits(){
    // bitLength excludes the sign bit, so zero gives 0 and 255 gives 8.
    return value.bitLength();
  }

  // returns the least significant 32 bits
  public int lsw (){
    // Masking works the same for negative values: -1 keeps 0xFFFFFFFF, which intValue returns as
    // -1.
    return value.and(lswMask).intValue();
  }

  public Bignum lshifteq (int nbits){
    value = value.shiftLeft(nbits);
    return this;
  }

  public Bignum rshifteq (int nbits){
    // The shift is arithmetic, so negative values round toward negative infinity: -5 shifted by 1
    // gives -3.
    value = value.shiftRight(nbits);
    return this;
  }

  public static Bignum add2 (Bignum a, Bignum b){
    return new Bignum(a.value.add(b.value));
  }

  public Bignum addeq(Bignum a){
    value = this.value.add(a.value);
    return this;
  }

  public static Bignum sub2 (Bignum a, Bignum b){
    return new Bignum(a.value.subtract(b.value));
  }

  public Bignum muleq(Bignum a){
    value = this.value.multiply(a.value);
    return this;
  }

  public static Bignum modexp2 (Bignum value, Bignum exponent, Bignum power){
    return new Bignum(value.value.modPow(exponent.value,power.value));
  }

  // returns the quotient; the remainder is stored into the third argument
  public static Bignum div2 (Bignum value, Bignum divisor, Bignum remainder){
    // The quotient truncates toward zero and the remainder takes the dividend's sign: -7 divided
    // by 2 gives -3 with remainder -1. A zero divisor throws ArithmeticException.
    BigInteger temp[] = value.value.divideAndRemainder(divisor.value);

    remainder.value = temp[1];
    return new Bignum(temp[0]);
  }

  public boolean even(){
    if (value.testBit(0)){
      return false;
    } else {
      return true;
    }
  }

  // compare two bignums numerically
  public static int cmp2 (Bignum a, Bignum b){
    return a.value.compareTo(b.value);
  }

  public void negate(){
    value = BigInteger.valueOf(0).subtract(value);
  }

  public boolean negative(){
    if (value.signum() < 0){
      return true;
    } else {
      return false;
    }
  }

  public boolean zero(){
    if (value.signum()==0){
      return true;
    } else {
      return false;
    }
  }

  public int intValue(){
    return value.intValue();
  }

  public String toString(){
    return value.toString();
  }


}
