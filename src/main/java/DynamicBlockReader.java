/**
 * Reads Huffman-encoded data using dynamic Huffman coding.
 */
final class DynamicBlockReader
{
	/**
	 * The order in which DEFLATE sends the code-length code lengths. Slots that are not read stay
	 * zero.
	 */
	private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
	
	private int literalCount;
	private int distanceCount;
	private int clCount;
	private int totalCount;
	private int repeatCode;
	private int index;
	private byte lastLength;
	
	private byte[] lengths;
	private byte[] clCodeLengths;
	private HuffmanDecoder lengthDecoder;
	
	/**
	 * The step decode resumes at. The cases fall through, so a call that stops early returns false
	 * at its current step and the next call carries on there.
	 */
	private int state;
	
	public final boolean decode(BitReader reader)
	{
		int symbol, extra;
		
		for (;;)
		{
			switch (state)
			{
				case 0:
					// A negative peek ends the call with false before any bits are skipped, so the
					// same field is read again on the next call.
					literalCount = reader.peekBits(5);
					
					if (literalCount < 0)
					{
						return false;
					}
					
					// The 5-bit field 0..31 gives 257..288 literal/length codes.
					literalCount += 257;
					reader.skipBits(5);
					state = 1;
					
				case 1:
					distanceCount = reader.peekBits(5);

					if (distanceCount < 0)
					{
						return false;
					}
					
					distanceCount += 1;
					reader.skipBits(5);
					state = 2;
					// Literal and distance lengths share one array, with the literal lengths
					// first; a run may cross from one part into the other.
					totalCount = literalCount + distanceCount;
					lengths = new byte[totalCount];
					
				case 2:
					clCount = reader.peekBits(4);

					if (clCount < 0)
					{
						return false;
					}
					
					// From 4 to 19 code-length lengths follow, 3 bits each.
					clCount += 4;
					reader.skipBits(4);
					clCodeLengths = new byte[19];
					index = 0;
					state = 3;

				case 3:
					while (index < clCount)
					{
						int len = reader.peekBits(3);
						
						if (len < 0)
						{
							return false;
						}
						
						reader.skipBits(3);
						clCodeLengths[CODE_LENGTH_ORDER[index]] = (byte) len;
						index++;
					}
					lengthDecoder = new HuffmanDecoder(clCodeLengths, 19);
					clCodeLengths = null;
					index = 0;
					state = 4;

				case 4:
					// A zero result under ~15 means a symbol from 0 to 15 is a plain length.
					// Repeat codes and negative failure results leave the loop.
					while (((symbol = lengthDecoder.decode(reader)) & ~15) == 0)
					{
						/* Normal case: symbol in [0..15] */
						lengths[index++] = lastLength = (byte)symbol;
						
						if (index == totalCount)
						{
							/* We have decoded all lengths */
							return true;
						}
					}
					
					if (symbol < 0)
					{
						/* No symbol could be decoded */
						return false;
					}
					
					// For symbol 16, lastLength keeps the previous length, which is then repeated.
					if (symbol >= 17)
					{
						/* Codes 17 and 18 repeat a zero length */
						lastLength = 0;
					}
					
					// Symbols 16, 17 and 18 give repeatCode 0, 1 and 2.
					repeatCode = symbol - 16;
					state = 5;
					
				case 5:
					// Example: 16 reads 2 bits for 3..6 repeats, 17 reads 3 bits for 3..10, and 18
					// reads 7 bits for 11..138.
					int bits = repeatCode > 1 ? 7 : (repeatCode + 2);
					
					if ((extra = reader.peekBits(bits)) < 0)
					{
						return false;
					}
					
					reader.skipBits(bits);
					int repeat = extra + (repeatCode > 1 ? 11 : 3);
					
					// A run that would go past the end of the table throws instead of writing
					// beyond lengths.
					if (index + repeat > totalCount)
					{
						throw new RuntimeException("Недопустимые данные");
					}
					
					while (repeat-- > 0)
					{
						lengths[index++] = lastLength;
					}
					
					if (index == totalCount)
					{
						/* We have decoded all lengths */
						return true;
					}
					
					state = 4;
					break;
			}
		}
	}
	
	/**
	 * Valid only after decode has returned true. It takes the first literalCount lengths.
	 */
	public final HuffmanDecoder buildLiteralDecoder()
	{
		byte[] literalLengths = new byte[literalCount];
		System.arraycopy(lengths, 0, literalLengths, 0, literalCount);
		return new HuffmanDecoder(literalLengths, literalCount);
	}
	
	public final HuffmanDecoder buildDistanceDecoder()
	{
		byte[] distanceLengths = new byte[distanceCount];
		System.arraycopy(lengths, literalCount, distanceLengths, 0, distanceCount);
		return new HuffmanDecoder(distanceLengths, distanceCount);
	}
}
