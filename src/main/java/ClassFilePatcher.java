/*
 * Searches and rewrites the CONSTANT_Utf8 entries of a class file's constant pool. It walks the
 * pool using the count in the header and steps over the other entry kinds by their size.
 * containsAny matches words byte for byte, and containsAnyString matches them ignoring case.
 * replaceInClass swaps a UTF-8 pattern inside those entries. A same-length replacement is written
 * straight into the given array; any other length splices the untouched stretches and the
 * rewritten entries into the shared output stream, which then becomes a new array. The static
 * output, matchPositions and changed fields carry state from call to call, and replaceAll is a
 * plain string substitution that does not touch class data.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * ClassFilePatcher makes changes to Java class file contents.
 */
public final class ClassFilePatcher
{
	/**
	 * Shared by every call. It collects the rewritten class when a replacement changes an entry's
	 * length, and it is reset after such a result is taken or when the class fails to parse.
	 */
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Start offsets of the matches found in one entry. When it fills, it is doubled and the larger
	 * array is kept for later calls.
	 */
	private static int[] matchPositions = new int[16384];
	/**
	 * Set when the current replaceBytesInClass call rewrote any entry. It decides between
	 * returning the bytes and returning null.
	 */
	private static boolean changed = false;
	
	private static byte[] replaceInClassUtf8(byte[] classBytes, String search, String replacement, boolean caseSensitive)
	{
		try
		{
			// The last argument lets the pattern match inside entries longer than it, not only
			// inside entries of exactly its length.
			return replaceBytesInClass(classBytes, search.getBytes("utf-8"), replacement.getBytes("utf-8"), true);
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}
	
	/**
	 * Returns the patched bytes, or null when nothing matched or the data failed to parse. With
	 * equal-length strings, the array passed in is modified and then returned.
	 */
	public static byte[] replaceInClass(byte[] classBytes, String search, String replacement)
	{
		return replaceInClassUtf8(classBytes, search, replacement, true);
	}
	
	/**
	 * Returns a string identical to the source parameter, except that whenever
	 * the search string appears in the source, it is substituted with
	 * the replacement string.
	 */
	public static String replaceAll(String search, String replacement, String source)
	{
		if (source == null || search == null) return null;
		
		int position;
		StringBuffer buffer = new StringBuffer();
		
		// Example: replaceAll("ab", "X", "cabab") appends "c"+"X", leaving "ab", then ""+"X",
		// leaving "", and so returns "cXX".
		while ((position = source.indexOf(search)) != -1)
		{
			buffer.append(source.substring(0, position)).append(replacement);
			source = source.substring(position + search.length());
		}
		
		buffer.append(source);
		return buffer.toString();
	}
	
	public static boolean containsAnyString(byte[] classBytes, String[] words)
	{
		// The header is ten bytes: magic, minor version, major version and the constant pool
		// count.
		if (classBytes.length < 10) return false;
		
		int remaining, constantCount, numConstants, constType, skipBytes, amount;
		
		for (int i = 0; i < words.length; i++)
		{
			// Lowercases the caller's array in place, so the comparison below ignores case.
			words[i] = words[i].toLowerCase();
		}
		
		try
		{
			// The constant pool starts after the 10-byte header
			remaining = 10;
			// Big-endian u2 at offset 8. Pool indices run from 1 to count-1, which is why
			// numConstants starts at 1.
			constantCount = ((classBytes[8] & 0xff) << 8) | (classBytes[9] & 0xff);
			numConstants = 1;

			while (numConstants < constantCount)
			{
				constType = classBytes[remaining];
				remaining++;
				
				switch (constType)
				{
					case 1: // CONSTANT_Utf8
					{
						amount = ((classBytes[remaining++] & 0xff) << 8) | (classBytes[remaining++] & 0xff);
						byte[] searched = new byte[amount];
						
						System.arraycopy(classBytes, remaining, searched, 0, amount);
						
						// Each entry is decoded as UTF-8 and lowercased before the substring test.
						String underTest = new String(searched, "utf-8").toLowerCase();
						
						for (int i = 0; i < words.length; i++)
						{
							if (underTest.indexOf(words[i]) != -1)
							{
								return true;
							}
						}
						
						skipBytes = amount;
						break;
					}
					case 7: // CONSTANT_Class
					case 8: // CONSTANT_String
					{
						skipBytes = 2;
						break;
					}
					case 5: // CONSTANT_Long
					case 6: // CONSTANT_Double
					{
						// Long and Double entries take two pool indices, so the index is advanced
						// once more.
						numConstants++;
						skipBytes = 8;
						break;
					}
					default:
					{
						// All other tags are stepped over as four bytes of data.
						skipBytes = 4;
						break;
					}
				}
				
				remaining+= skipBytes;
				numConstants++;
			}
		}
		catch (Exception e)
		{
			// Malformed class data counts as no match
		}

		return false;
	}
	
	public static boolean containsAny(byte[] classBytes, String[] words)
	{
		try
		{
			byte[][] wordBytes = new byte[words.length][];
			
			for (int i = 0; i < words.length; i++)
			{
				// Words become UTF-8 bytes and are compared byte for byte, so this search is
				// case-sensitive.
				wordBytes[i] = words[i].getBytes("utf-8");
			}
			
			return containsAnyBytes(classBytes, wordBytes);
		}
		catch (UnsupportedEncodingException e)
		{
			return false;
		}
	}

	private static boolean containsAnyBytes(byte[] classBytes, byte[][] searchItems)
	{
		if (classBytes.length < 10) return false;
		
		int remaining, constantCount, numConstants, constType, skipBytes, amount;

		try
		{
			// The constant pool starts after the 10-byte header
			remaining = 10;
			constantCount = ((classBytes[8] & 0xff) << 8) | (classBytes[9] & 0xff);
			numConstants = 1;

			while (numConstants < constantCount)
			{
				constType = classBytes[remaining];
				remaining++;
				
				switch (constType)
				{
					case 1: // CONSTANT_Utf8
					{
						amount = ((classBytes[remaining++] & 0xff) << 8) | (classBytes[remaining++] & 0xff);
						byte[] searched = new byte[amount];
						int posA = -1;
						
						System.arraycopy(classBytes, remaining, searched, 0, amount);
						
						for (int i = 0; i < searchItems.length; i++)
						{
							byte[] needle = searchItems[i];
							byte[] haystack = searched;
							int aSize = needle.length;
							boolean result = false;
							int bLen;
							// Tries every window of the entry where the needle fits, and returns
							// true on the first word found in any entry.
							if (!((bLen = haystack.length) < aSize || bLen < aSize)) {
								innerLoop: for (int i2 = 0; i2 <= bLen - aSize; i2++) {
									for (int j2 = 0; j2 < aSize; j2++) {
										if (haystack[i2+j2] != needle[j2])
											continue innerLoop;
									}
									result = true;
									break;
								}
							}
							if (result) {
								posA = i;
								break;
							}
						}
						
						if (posA != -1)
						{
							return true;
						}
						
						skipBytes = amount;
						break;
					}
					case 7: // CONSTANT_Class
					case 8: // CONSTANT_String
					{
						skipBytes = 2;
						break;
					}
					case 5: // CONSTANT_Long
					case 6: // CONSTANT_Double
					{
						numConstants++;
						skipBytes = 8;
						break;
					}
					default:
					{
						skipBytes = 4;
						break;
					}
				}
				
				remaining+= skipBytes;
				numConstants++;
			}
		}
		catch (Exception e)
		{
			// Malformed class data counts as no match
		}

		return false;
	}
	
	private static byte[] replaceBytesInClass(byte[] classBytes, byte[] oldUsed, byte[] newUsed, boolean searchLongerEntries)
	{
		// Equal lengths choose the in-place path, which needs no output stream and keeps the array
		// size.
		boolean sameLength = oldUsed.length == newUsed.length;
		// A class shorter than the pattern or the header is returned unchanged, not null.
		if (classBytes.length < oldUsed.length || classBytes.length < 10) return classBytes;
		
		// startReplaced is the offset in classBytes up to which bytes have already been copied to
		// output.
		int amount = oldUsed.length, startReplaced = 0;
		
		// Cleared on every call because the field is static.
		changed = false;
		
		try
		{
			int constType, skipBytes, numConstants = 1;
			// The constant pool starts after the 10-byte header
			int remaining = 10;
			int constantCount = ((classBytes[8] & 0xff) << 8) | (classBytes[9] & 0xff);
		
			while (numConstants < constantCount)
			{
				constType = classBytes[remaining];
				remaining++;
				
				switch (constType)
				{
					case 1: // CONSTANT_Utf8
					{
						// skipBytes takes the original length, so the walk always moves past the
						// old entry data whatever is written to output.
						int byteAt = ((classBytes[remaining++] & 0xff) << 8) | (classBytes[remaining++] & 0xff);
						skipBytes = byteAt;
						
						// Entries shorter than the pattern cannot contain it and are stepped over.
						if (byteAt >= amount)
						{
							if (sameLength) // Same length: replace in place
							{
								// With searchLongerEntries false, only entries of exactly the
								// pattern length are searched.
								if (byteAt == amount || searchLongerEntries)
								{
									int startAt = remaining;
									byte[] pattern = oldUsed;
									int aLen = pattern.length;
									int positionsFound = 0;
									
									if (byteAt >= aLen) {
										int endAt = startAt + byteAt - aLen + 1;
										
										// Every offset is checked, including offsets inside a
										// match just replaced, against the bytes as already
										// rewritten.
										for (int c = startAt; c < endAt; c++) {
											innerLoop: {
												for (int d = 0; d < aLen; d++) {
													if (classBytes[c+d] != pattern[d])
														break innerLoop;
												}
												positionsFound++;
												System.arraycopy(newUsed, 0, classBytes, c, aLen);
											}
										}
									}
									
									if (positionsFound > 0) {
										changed = true;
									}
								}
								
								// Leaves the switch with classBytes edited in place. Nothing goes
								// to output on this path.
								break;
							}
							
							if (byteAt == amount || searchLongerEntries)
							{
								int startAt = remaining;
								byte[] replacement = newUsed;
								byte[] pattern = oldUsed;
								int aLen = pattern.length;
								int positionsFound = 0;
								
								// Local alias of the shared buffer. After growth, the local and
								// the field are both pointed at the new array.
								int[] positions = matchPositions;
								
								if (byteAt >= aLen) {
									int endAt = startAt + byteAt - aLen + 1;
									int length = positions.length;
									
									for (int c = startAt; c < endAt; c++) {
										innerLoop: {
											for (int d = 0; d < aLen; d++) {
												if (classBytes[c+d] != pattern[d])
													break innerLoop;
											}
											
											positions[positionsFound++] = c;
											// Jumps past the match so matches never overlap; the
											// loop's c++ supplies the last step.
											c += aLen - 1;
											
											if (positionsFound == length) {
												int[] positionsB = new int[length << 1];
												System.arraycopy(matchPositions, 0, positionsB, 0, length);
												positions = positionsB;
												matchPositions = positions;
												length = positions.length;
											}
										}
									}
								}
								
								byte[] replaceData;
								
								if (positionsFound > 0) {
									int newLen = replacement.length;
									// Example: entry "a/Foo/Foo" (9 bytes), pattern "Foo" (3),
									// replacement "Barb" (4), two matches: 9 + (4-3)*2 = 11 bytes.
									byte[] bytes = new byte[byteAt + (newLen - aLen) * positionsFound];
									int totalSoFar = 0, amountSoFar = startAt;
									
									for (int k = 0; k < positionsFound; k++) {
										int matchAt;
										// The gap before a match is copied only when it is
										// non-empty; adjacent matches leave none.
										if ((matchAt = positions[k]) > amountSoFar) {
											int bytesCopied;
											System.arraycopy(classBytes, amountSoFar, bytes, totalSoFar, bytesCopied = matchAt - amountSoFar);
											totalSoFar += bytesCopied;
										}
										System.arraycopy(replacement, 0, bytes, totalSoFar, newLen);
										totalSoFar += newLen;
										amountSoFar = matchAt + aLen;
									}
									
									// Copies the entry's tail after the last match.
									if (amountSoFar < startAt + byteAt) {
										System.arraycopy(classBytes, amountSoFar, bytes, totalSoFar, startAt + byteAt - amountSoFar);
									}
									replaceData = bytes;
								}
								else
								{
									replaceData = null;
								}
								
								if (replaceData != null)
								{
									// remaining points at the entry data, so remaining-2 is its u2
									// length field. Everything since the last splice is copied up
									// to that field, then the new length is written high byte
									// first (write(int) keeps the low eight bits), followed by the
									// new data.
									output.write(classBytes, startReplaced, remaining-2-startReplaced);
									int newLength = replaceData.length;
									output.write(newLength >> 8);
									output.write(newLength);
									output.write(replaceData);
									
									// The next unchanged stretch starts right after the old
									// entry's data.
									startReplaced = remaining + byteAt;
									changed = true;
								}
							}
						}
						
						break;
					}
					case 7: // CONSTANT_Class
					case 8: // CONSTANT_String
					{
						skipBytes = 2;
						break;
					}
					case 5: // CONSTANT_Long
					case 6: // CONSTANT_Double
					{
						numConstants++;
						skipBytes = 8;
						break;
					}
					default:
					{
						skipBytes = 4;
						break;
					}
				}
				
				remaining+= skipBytes;
				numConstants++;
			}
		}
		catch (Exception e)
		{
			// Data that fails to parse, or an offset past the array, ends the walk with null, and
			// what was collected for this class is dropped.
			output.reset();
			return null;
		}
		
		// An untouched class yields null rather than the input.
		if (changed)
		{
			if (!sameLength) {
				// Appends the rest of the class after the last rewritten entry to finish the new
				// array.
				output.write(classBytes, startReplaced, classBytes.length-startReplaced);
				classBytes = output.toByteArray();
				output.reset();
			}
			return classBytes;
		}
		else
		{
			return null;
		}
	}
}
