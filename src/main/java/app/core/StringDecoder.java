/*
 * Converts between bytes and standard Base64 text that uses the A-Z, a-z, 0-9, '+', '/' alphabet
 * and '=' padding. The static block builds ALPHABET, mapping a 6-bit value to its character, and
 * DECODE_TABLE, its inverse; the decode methods funnel into decodeRange and the encode methods
 * into encodeRange. Decoding rejects input whose length is not a multiple of 4 and any character
 * outside the alphabet, line breaks included.
 */
package app.core;

public final class StringDecoder
{
   private static final String LINE_SEPARATOR;
   /**
    * The index equals the 6-bit value: 'A' is 0, 'a' is 26, '0' is 52, '+' is 62 and '/' is 63.
    */
   private static final char[] ALPHABET;
   private static final byte[] DECODE_TABLE;
   
   static {
      LINE_SEPARATOR = System.getProperty("line.separator");
      ALPHABET = new char[64];
      int index = 0;
      for (char i = 'A'; i <= 'Z'; ++i) {
         StringDecoder.ALPHABET[index++] = i;
      }
      for (char i = 'a'; i <= 'z'; ++i) {
         StringDecoder.ALPHABET[index++] = i;
      }
      for (char i = '0'; i <= '9'; ++i) {
         StringDecoder.ALPHABET[index++] = i;
      }
      StringDecoder.ALPHABET[index++] = '+';
      StringDecoder.ALPHABET[index++] = '/';
      // Covers only chars 0 to 127; each entry outside the alphabet stays -1, which marks that
      // character as illegal.
      DECODE_TABLE = new byte[128];
      for (int i = 0; i < StringDecoder.DECODE_TABLE.length; ++i) {
         StringDecoder.DECODE_TABLE[i] = -1;
      }
      for (int i = 0; i < 64; ++i) {
         StringDecoder.DECODE_TABLE[StringDecoder.ALPHABET[i]] = (byte)i;
      }
   }
   
   public static byte[] decodeToBytes(final String s) {
      return decodeCharsToBytes(s.toCharArray());
   }
   
   public static byte[] decodeCharsToBytes(final char[] input) {
      return decodeRange(input, 0, input.length);
   }
   
   public static byte[] decodeRange(final char[] input, final int offset, int length) {
      // Checked before padding is stripped, so "QQ" throws while "QQ==" decodes.
      if (length % 4 != 0) {
         throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
      }
      // Strip trailing padding
      while (length > 0) {
         if (input[offset + length - 1] != '=') {
            break;
         }
         --length;
      }
      // Sized from the unpadded length: "QQ==" leaves 2 chars and 2*3/4 gives 1 byte, while "QUI="
      // leaves 3 and gives 2.
      final byte[] output = new byte[length * 3 / 4];
      final int end = offset + length;
      int pos = offset;
      int outPos = 0;
      while (pos < end) {
         char ch0 = (char)input[pos++];
         char ch1 = (char)input[pos++];
         char ch2;
         if (pos < end) {
            ch2 = (char)input[pos++];
         }
         else {
            // Chars removed as padding are read as 'A', value 0, so the bit math below stays the
            // same and the length checks drop the extra bytes.
            ch2 = 'A';
         }
         char ch3;
         if (pos < end) {
            ch3 = (char)input[pos++];
         }
         else {
            ch3 = 'A';
         }
         // Must run before the lookups, since DECODE_TABLE has only 128 entries and a larger char
         // would index past its end.
         if (ch0 > '\u007f' || ch1 > '\u007f' || ch2 > '\u007f' || ch3 > '\u007f') {
            throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
         }
         final int value0 = StringDecoder.DECODE_TABLE[ch0];
         final int value1 = StringDecoder.DECODE_TABLE[ch1];
         final int value2 = StringDecoder.DECODE_TABLE[ch2];
         final int value3 = StringDecoder.DECODE_TABLE[ch3];
         if (value0 < 0 || value1 < 0 || value2 < 0 || value3 < 0) {
            throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
         }
         final int secondByte = (value1 & 0xF) << 4 | value2 >>> 2;
         final int thirdByte = (value2 & 0x3) << 6 | value3;
         int next = outPos + 1;
         // Packs four 6-bit values into three bytes; with two 'Q's (16 each), the first byte is
         // 16<<2 | 16>>>4 = 65.
         output[outPos] = (byte)(value0 << 2 | value1 >>> 4);
         if (next < output.length) {
            output[next] = (byte)secondByte;
            ++next;
         }
         if (next < output.length) {
            output[next] = (byte)thirdByte;
            outPos = next + 1;
         }
         else {
            outPos = next;
         }
      }
      return output;
   }
   
   public static String decodeToString(final String s) {
      // new String(byte[]) uses the platform's default charset.
      return new String(decodeToBytes(s));
   }
   
   public static char[] encodeToChars(final byte[] input) {
      return encodeRange(input, 0, input.length);
   }
   
   /**
    * offset + length must not exceed input.length, or the reads throw
    * ArrayIndexOutOfBoundsException.
    */
   public static char[] encodeRange(final byte[] input, int offset, int length) {
      // Number of output characters before padding
      final int dataChars = ((length << 2) + 2) / 3;
      // Whole groups of four: 1 to 3 bytes give 4 chars and 4 bytes give 8; the division runs
      // before the shift.
      final char[] output = new char[(length + 2) / 3 << 2];
      final int end = offset + length;
      int outPos = 0;
      while (offset < end) {
         final int byte0 = input[offset++] & 0xFF;
         int byte1;
         int byte2;
         if (offset < end) {
            byte1 = (input[offset++] & 0xFF);
            byte2 = 0;
         }
         else {
            byte1 = (byte2 = 0);
         }
         if (offset < end) {
            byte2 = (input[offset++] & 0xFF);
         }
         final int index0 = byte0 >>> 2;
         final int index1 = (byte0 & 0x3) << 4 | byte1 >>> 4;
         final int index2 = (byte1 & 0xF) << 2 | byte2 >>> 6;
         final int index3 = byte2 & 0x3F;
         final int next = outPos + 1;
         output[outPos] = StringDecoder.ALPHABET[index0];
         outPos = next + 1;
         output[next] = StringDecoder.ALPHABET[index1];
         // Positions at or past dataChars become '=', so one byte ends with two '=' and two bytes
         // end with one.
         output[outPos] = ((outPos < dataChars) ? StringDecoder.ALPHABET[index2] : '=');
         ++outPos;
         output[outPos] = ((outPos < dataChars) ? StringDecoder.ALPHABET[index3] : '=');
         ++outPos;
      }
      return output;
   }
}
