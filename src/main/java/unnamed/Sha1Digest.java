/*
 * Computes SHA-1 over bytes fed one at a time into a 64-byte block of sixteen words, running the
 * 80-step compression each time the block fills. update hashes its array and then appends the
 * padding and the 64-bit bit length, leaving the 20-byte result in digestBytes, so it finishes the
 * hash. updateBlock feeds bytes without finishing, and hmac chains two instances this way.
 */
package unnamed;

public final class Sha1Digest {
  
  /**
   * Starts at the SHA-1 initial hash values, and each full block adds its compressed result into
   * it.
   */
  private int[] state = new int[] { 1732584193, -271733879, -1732584194, 271733878, -1009589776 };
  
  private long bitCount = 0L;
  
  private byte[] digestBytes = new byte[20];
  
  /**
   * The current block, four bytes per word, with the least significant byte first until the block
   * is processed.
   */
  private int[] words = new int[16];
  
  private int bufferIndex = 0;
  
  private static final int rotateLeft(int value, int shift) {
    return value << shift | value >>> 32 - shift;
  }
  
  /**
   * Modulo 16 these indices reach back 3, 8, 14 and 16 steps, so schedule word i is built in the
   * sixteen-word ring and overwrites the word that is no longer needed.
   */
  private final int expandWord(int i) {
    int[] wordArr = this.words;
    int value = rotateLeft(wordArr[i + 13 & 0xF] ^ wordArr[i + 8 & 0xF] ^ wordArr[i + 2 & 0xF] ^ wordArr[i & 0xF], 1);
    wordArr[i & 0xF] = value;
    return value;
  }
  
  private void updateByte(byte value) {
    // Byte n of the block lands in word n/4 at bit offset 8*(n%4), so byte 5 goes into word 1 at
    // shift 8 after that byte lane is cleared.
    int shift = (this.bufferIndex & 0x3) << 3;
    // The SHA-1 length field counts bits.
    this.bitCount += 8L;
    this.words[this.bufferIndex >> 2] &= ~(255 << shift);
    this.words[this.bufferIndex >> 2] |= (value & 0xFF) << shift;
    this.bufferIndex++;
    if (this.bufferIndex == 64) {
      int[] temp = new int[5];
      temp[0] = this.state[0];
      temp[1] = this.state[1];
      temp[2] = this.state[2];
      temp[3] = this.state[3];
      temp[4] = this.state[4];
      // register roles rotate by index instead of moving values
      int a = 1;
      int b = 2;
      int c = 3;
      int d = 4;
      int e = 0;
      int step = 0;
      // Steps 0-15 use the block words directly and steps 16-19 the same choose function on
      // expanded words. Steps 20-39 and 60-79 use parity and steps 40-59 majority, each group with
      // its own round constant.
      for (int i = 0; i < 80; i++) {
        int t = e;
        e = d;
        d = c;
        c = b;
        b = a;
        a = t;
        switch (step) {
          case 0:
            // bytes were buffered little-endian; swap to big-endian
            this.words[i] = rotateLeft(this.words[i], 24) & ~0xFF00FF | rotateLeft(this.words[i], 8) & 0xFF00FF;
            temp[e] += (temp[b] & (temp[c] ^ temp[d]) ^ temp[d]) + this.words[i] + 1518500249 + rotateLeft(temp[a], 5);
            temp[b] = rotateLeft(temp[b], 30);
            if (i == 15) {
              step++;
            }
            break;
          case 1:
            temp[e] += (temp[b] & (temp[c] ^ temp[d]) ^ temp[d]) + this.expandWord(i) + 1518500249 + rotateLeft(temp[a], 5);
            temp[b] = rotateLeft(temp[b], 30);
            if (i == 19) {
              step++;
            }
            break;
          case 2:
            temp[e] += (temp[b] ^ temp[c] ^ temp[d]) + this.expandWord(i) + 1859775393 + rotateLeft(temp[a], 5);
            temp[b] = rotateLeft(temp[b], 30);
            if (i == 39) {
              step++;
            }
            break;
          case 3:
            temp[e] += ((temp[b] | temp[c]) & temp[d] | temp[b] & temp[c]) + this.expandWord(i) - 1894007588 + rotateLeft(temp[a], 5);
            temp[b] = rotateLeft(temp[b], 30);
            if (i == 59) {
              step++;
            }
            break;
          case 4:
            temp[e] += (temp[b] ^ temp[c] ^ temp[d]) + this.expandWord(i) - 899497514 + rotateLeft(temp[a], 5);
            temp[b] = rotateLeft(temp[b], 30);
            break;
          default:
            break;
        } 
      } 
      this.state[0] += temp[0];
      this.state[1] += temp[1];
      this.state[2] += temp[2];
      this.state[3] += temp[3];
      this.state[4] += temp[4];
      this.bufferIndex = 0;
    } 
  }
  
  private void updateBlock(byte[] block) {
    updateRange(block, 0, block.length);
  }
  
  private void updateRange(byte[] data, int pos, int len) {
    int ix = pos, n = pos + len;
    while (ix < n) {
      updateByte(data[ix++]);
    }
  }
  
  public final void update(byte[] data) {
    updateRange(data, 0, data.length);
    // The length is captured before padding, since the padding bytes also bump bitCount.
    byte[] lengthBytes = new byte[8];
    for (int i = 0; i < 8; i++) {
      lengthBytes[i] = (byte)(this.bitCount >>> 8 * (7 - i) & 0xFFL);
    }
    this.updateByte((byte)-128);
    // Zero-fills until 56 bytes are in the block, leaving exactly eight for the length. If the
    // 0x80 byte landed past 56, this runs through one more block.
    while (this.bufferIndex != 56) {
      this.updateByte((byte)0);
    }
    for (int j = 0; j < lengthBytes.length; j++)
      this.updateByte(lengthBytes[j]); 
    int k = 0;
    while (k < 20) {
      // State words are written big-endian: k 0..3 come from state[0], top byte first.
      this.digestBytes[k] = (byte)(this.state[k >> 2] >> 8 * (3 - (k & 0x3)));
      k++;
    } 
  }
  
  /**
   * Returns a copy, so callers cannot alter the stored digest.
   */
  public final byte[] getDigest() {
    byte[] result = new byte[20];
    System.arraycopy(this.digestBytes, 0, result, 0, 20);
    return result;
  }
  
  public final String toString() {
    return MiscUtils.bytesToHex(this.digestBytes);
  }
  
  /**
   * HMAC-SHA1 keyed by salt: a salt of up to 64 bytes is zero-padded to one block, and a longer
   * one is replaced by its 20-byte hash. The inner hash covers the key XOR the inner pad, then the
   * input; the outer hash covers the key XOR the outer pad, then the inner digest.
   */
  public static byte[] hmac(byte[] salt, byte[] input) {
    byte[] secretBuf = new byte[64];
    byte[] padBuf = new byte[64];
    if (salt != null && salt.length > 0) {
      if (salt.length <= secretBuf.length) {
        System.arraycopy(salt, 0, secretBuf, 0, salt.length);
      } else {
        Sha1Digest shortenSecret = new Sha1Digest();
        shortenSecret.update(salt);
        byte[] digested;
        System.arraycopy(digested = shortenSecret.getDigest(), 0, secretBuf, 0, digested.length);
      } 
    }
    for (int i = 0; i < 64; i++)
      padBuf[i] = (byte)(54 ^ secretBuf[i]); 
    Sha1Digest firstRound = new Sha1Digest();
    firstRound.updateBlock(padBuf);
    firstRound.update(input);
    byte[] firstDigest = firstRound.getDigest();
    for (int j = 0; j < 64; j++)
      padBuf[j] = (byte)(92 ^ secretBuf[j]); 
    Sha1Digest secondRound = new Sha1Digest();
    secondRound.updateBlock(padBuf);
    secondRound.update(firstDigest);
    return secondRound.getDigest();
  }
}
