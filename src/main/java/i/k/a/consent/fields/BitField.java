/*
 * Immutable (length, offset) pair naming a run of bits in a bit vector, with value equality. next
 * chains fields end to end, which is how layouts whose later positions depend on earlier lengths
 * are built.
 */
package i.k.a.consent.fields;

public final class BitField {
   public final int length;
   public final int offset;

   public BitField(int length, int offset) {
      this.length = length;
      this.offset = offset;
   }

   /** The field of the given length that starts right after this one. */
   public BitField next(int length) {
      // E.g. (16, 213).next(1) gives (1, 229).
      return new BitField(length, this.offset + this.length);
   }

   @Override
   public boolean equals(Object other) {
      if(this != other) {
         label34: {
            if(other instanceof BitField) {
               BitField field = (BitField)other;
               if(this.length == field.length && this.offset == field.offset) {
                  break label34;
               }
            }

            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Uses the same two values as equals, so equal fields hash alike; e.g. (1, 229) hashes to 31
      // + 229 = 260.
      return this.length * 31 + this.offset;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Field(length=");
      sb.append(this.length);
      sb.append(", offset=");
      sb.append(this.offset);
      sb.append(")");
      return sb.toString();
   }
}
