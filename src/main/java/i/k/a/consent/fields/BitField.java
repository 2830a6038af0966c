package i.k.a.consent.fields;

/**
 * A span of bits in a BitVector, where offset is the first bit index and length is the bit count.
 * The constructor takes length first, then offset.
 */
public final class BitField {
   public final int length;
   public final int offset;

   public BitField(int length, int offset) {
      this.length = length;
      this.offset = offset;
   }

   /** The field of the given length that starts right after this one. */
   public BitField next(int length) {
      return new BitField(length, this.offset + this.length);
   }

   @Override
   public boolean equals(Object var1) {
      boolean var2;
      if(this != var1) {
         label34: {
            if(var1 instanceof BitField) {
               BitField var3 = (BitField)var1;
               if(this.length == var3.length && this.offset == var3.offset) {
                  break label34;
               }
            }

            var2 = false;
            return var2;
         }
      }

      var2 = true;
      return var2;
   }

   @Override
   public int hashCode() {
      // For example, (length 1, offset 229) hashes to 1 * 31 + 229 = 260.
      return this.length * 31 + this.offset;
   }

   @Override
   public String toString() {
      StringBuilder var1 = new StringBuilder();
      var1.append("Field(length=");
      var1.append(this.length);
      var1.append(", offset=");
      var1.append(this.offset);
      var1.append(")");
      return var1.toString();
   }
}
