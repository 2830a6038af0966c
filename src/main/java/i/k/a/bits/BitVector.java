/*
 * Reads unsigned big-endian integers at arbitrary bit offsets from bytes packed into ints.
 */
package i.k.a.bits;

import i.k.a.consent.fields.BitField;

/**
 * Bits of a decoded consent segment held in 32-bit words. Bit 0 is the most significant bit of the
 * first byte, as the TCF v2 format orders them.
 */
public final class BitVector {
   public final int[] words;

   public BitVector(int[] words) {
      this.words = words;
   }

   /** Packs bytes four to a word, big-endian; a short last word is padded with zero bits. */
   public static int[] toWords(byte[] bytes) {
      // Rounds up: five bytes need two words, and the second holds one byte followed by 24 zero
      // bits.
      int[] words = new int[(bytes.length + 3) / 4];
      for (int i = 0; i < bytes.length; i++) {
         // Byte i lands at shift 24, 16, 8 or 0 within its word. The & 0xff stops a negative byte
         // from filling the high bits with ones.
         words[i / 4] |= (bytes[i] & 0xff) << (24 - 8 * (i % 4));
      }
      return words;
   }

   /** length bits of word starting at bit from (0 = most significant), as an unsigned int. */
   public int bits(int word, int from, int length) {
      // Widening to long before >>> keeps the sign bit out. For example, word 0x80000000 with from
      // 0 and length 1 gives 1.
      return (int) (((word & 0xffffffffL) >>> (32 - from - length)) & ((1L << length) - 1));
   }

   public boolean isSet(int offset) {
      // offset >>> 5 picks the word and offset & 31 the bit within it, so bit 37 is bit 5 of word
      // 1.
      return bits(this.words[offset >>> 5], offset & 31, 1) == 1;
   }

   public int readField(BitField field) {
      return read(field.offset, field.length);
   }

   public int readInt6(int offset) {
      return read(offset, 6);
   }

   public int readInt12(int offset) {
      return read(offset, 12);
   }

   public int readInt16(int offset) {
      return read(offset, 16);
   }

   private int read(int offset, int length) {
      int value = 0;
      for (int i = 0; i < length; i++) {
         // Builds the value most significant bit first, with one isSet per bit.
         value = value << 1 | (isSet(offset + i) ? 1 : 0);
      }
      return value;
   }
}
