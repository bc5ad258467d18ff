/**
 * Class to store the Huffman tree.
 */
final class HuffmanTree
{
	/**
	 * Frequency of character <i>i</i>
	 */
	short[] freq;
	
	/**
	 * Bit length of the code of character <i>i</i>
	 */
	byte[] codeLengths;
	
	/**
	 * Bit string of the code of character <i>i</i>
	 */
	private short[] codes;
	
	/**
	 * Number of codes at each bit length
	 */
	private int[] blCount;
	
	private int minCodes;
	/**
	 * Number of symbols whose codes are used and sent; buildTree sets it to at least minCodes.
	 */
	int maxCode;
	/**
	 * Longest allowed code length; blCount[i] counts the codes of length i + 1.
	 */
	private int maxBits;
	private int elemCount;
	
	private BitWriter writer;
	
	/**
	 * A tree passed to scanTreeLengths as treeB needs elemCount of at least 19, because
	 * freq[16..18] are used.
	 */
	HuffmanTree(int elemCount, int minCodes, int maxLength, BitWriter writer)
	{
		this.writer = writer;
		this.minCodes = minCodes;
		maxBits = maxLength;
		this.elemCount = elemCount;
		
		freq = new short[elemCount];
		blCount = new int[maxLength];
	}
	
	/**
	 * Get the encoded length
	 */
	public final int computeLength()
	{
		// Sum of freq times code length, which is the bits needed for the counted symbols without
		// extra bits. Needs codeLengths from buildTree or setCodes.
		int length = 0;
		for (int i = 0; i < elemCount; i++)
		{
			length += freq[i] * codeLengths[i];
		}
		return length;
	}
	
	public final void reset()
	{
		for (int i = elemCount - 1; i >= 0; i--)
		{
			freq[i] = 0;
		}
		// writeSymbol and computeLength have no lengths until buildTree or setCodes runs again.
		codes = null;
		codeLengths = null;
	}
	
	public final void writeSymbol(int code)
	{
		// The mask drops the sign extension of the short code.
		writer.writeBits(codes[code] & 0xffff, codeLengths[code]);
	}
	
	public final void setCodes(short[] newCodes, byte[] newLengths)
	{
		codes = newCodes;
		codeLengths = newLengths;
	}
	
	public final void generateCodes()
	{
		// Canonical codes are built left-aligned in 16 bits, and a code of length L covers 1 <<
		// (16 - L) of that range. Example: lengths 1, 2, 2 give 0x0000, 0x8000 and 0xC000.
		int[] startPositions = new int[maxBits];
		int code = 0;
		codes = new short[elemCount];
		
		for (int bits = 0; bits < maxBits; bits++)
		{
			startPositions[bits] = code;
			code += blCount[bits] << (15 - bits);
		}
		
		for (int n = 0; n < maxCode; n++)
		{
			int codeLength = codeLengths[n];
			
			if (codeLength > 0)
			{
				codes[n] = BitReverser.reverse(startPositions[codeLength - 1]);
				startPositions[codeLength - 1] += 1 << (16 - codeLength);
			}
		}
	}
	
	public final void buildTree()
	{
		int numSymbols = elemCount;
		int nextNode;
		int[] heap = new int[numSymbols];
		int numHeapElems = 0;
		int maxCode = 0;
		
		// Min-heap by freq of the symbols with non-zero frequency; maxCode ends as the highest
		// such symbol.
		for (int n = 0; n < numSymbols; n++)
		{
			short freqVal;
			
			if ((freqVal = freq[n]) != 0)
			{
				int pos = numHeapElems++;
				int parent;
				
				while (pos > 0 && freq[heap[parent = (pos - 1) / 2]] > freqVal)
				{
					heap[pos] = heap[parent];
					pos = parent;
				}
				heap[pos] = n;
				maxCode = n;
			}
		}
		
		/* At least two codes are needed */
		while (numHeapElems < 2)
		{
			// With no symbols, 1 and 2 are added. With one symbol s, s + 1 is added when s is
			// below 2, and 0 otherwise.
			heap[numHeapElems++] = (maxCode < 2) ? ++maxCode : 0;
		}
		
		this.maxCode = Math.max(maxCode + 1, minCodes);
		int nodes = numHeapElems;
		// Leaves are nodes 0..nodes - 1 and internal nodes follow. Node i's children sit at 2i and
		// 2i + 1; a leaf holds its symbol at 2i and -1 at 2i + 1.
		int arrSize = nodes * 4 - 2;
		int[] childNodes;
		childNodes = new int[arrSize];
		int[] values = new int[nodes * 2 - 1];
		nextNode = nodes;
		
		for (int i = 0; i < nodes; i++)
		{
			int symbol = heap[i];
			childNodes[i*2]   = symbol;
			childNodes[i*2+1] = -1;
			// The value is freq << 8 plus the subtree depth in the low byte, so equal frequencies
			// favour the shallower subtree.
			values[i] = freq[symbol] << 8;
			heap[i] = i;
		}
		
		while (true)
		{
			int first = heap[0];
			int last = heap[--numHeapElems];
			
			/* Move the hole at the root down, always to the child with the smaller value */
			
			int j = 1;
			int i = 0;
			
			while (j < numHeapElems)
			{
				if (j + 1 < numHeapElems && values[heap[j]] > values[heap[j + 1]])
				{
					j++;
				}
				heap[i] = heap[j];
				i = j;
				j = 2 * j + 1;
			}
			
			/* Put the last element back, starting at the hole */
			
			int lastValue = values[last];
			int pos = i;
			int parent;
			
			while (pos > 0 && values[heap[parent = (pos - 1) / 2]] > lastValue)
			{
				heap[pos] = heap[parent];
				pos = parent;
			}
			heap[pos] = last;
			
			int second = heap[0];

			/* n is the parent of first and second */
			
			int n = nextNode++;
			childNodes[n*2] = first;
			childNodes[n*2+1] = second;
			
			/* The low byte holds the depth of the subtree */
			int min = Math.min(values[first] & 0xff, values[second] & 0xff), newValue = values[first] + values[second] - min + 1;
			// Example: depths 2 and 3 give 2 + 3 - 2 + 1 = 4, one more than the deeper child.
			values[n] = newValue;
			
			/* Replace the root by the new node */
			i = 0;
			j = 1;
			
			while (j < numHeapElems)
			{
				if (j + 1 < numHeapElems && values[heap[j]] > values[heap[j + 1]])
				{
					j++;
				}
				heap[i] = heap[j];
				i = j;
				j = 2 * j + 1;
			}
			
			pos = i;
			
			while (pos > 0 && values[heap[parent = (pos - 1) / 2]] > newValue)
			{
				heap[pos] = heap[parent];
				pos = parent;
			}
			heap[pos] = n;

			if (numHeapElems <= 1)
			{
				/* There is exactly one element left in the heap, which is the root of the Huffman tree. */
				
				break;
			}
		}

		int maxBits = this.maxBits;
		codeLengths = new byte[elemCount];
		numSymbols = arrSize / 2;
		int numLeafs = (numSymbols + 1) / 2;
		blCount = new int[maxBits];
		int overflow = 0;
		int[] depths;
		
		/* First calculate optimal bit lengths */
		depths = new int[numSymbols];
		
		depths[numSymbols - 1] = 0;
		
		// A parent always has a higher index than its children. Walking down from the root, which
		// is the last node, sets each depth before its children read it.
		for (int n = numSymbols - 1; n >= 0; n--)
		{
			if (childNodes[n*2+1] != -1)
			{
				int bitLength;
				
				/* Child nodes are internal: add 1 to the parent's depth. */
				
				if ((bitLength = depths[n] + 1) > maxBits)
				{
					// Clip to maxBits and count it; the count is settled below.
					bitLength = maxBits;
					overflow++;
				}
				
				depths[childNodes[n*2+1]] = bitLength;
				depths[childNodes[n*2]] = bitLength;
			}
			else
			{
				/* Leaf: add 1 to the number of leaves at this bit length. */
				blCount[depths[n] - 1]++;
				codeLengths[childNodes[n*2]] = (byte) depths[n];
			}
		}
		
		// Some lengths were clipped. Shift counts in blCount toward longer lengths, then reassign
		// codeLengths from the new counts, longest first.
		if (overflow != 0)
		{
			int bits = maxBits - 1;
			
			do
			{
				while (blCount[--bits] == 0)
				{
				}
				/* Move one leaf down the tree and one leaf to overflow. */
				do
				{
					blCount[bits]--;
					blCount[++bits]++;
					overflow -= 1 << (maxBits - 1 - bits);
				}
				while (overflow > 0 && bits < maxBits - 1);
			}
			while (overflow > 0);
			
			blCount[maxBits - 1] += overflow;
			blCount[maxBits - 2] -= overflow;
			
			/* Now recompute all bit lengths, walking the children of the internal nodes, least frequent first. */
			int i = numLeafs * 2, n = maxBits;
			while (n != 0)
			{
				int leavesLeft = blCount[n - 1];
				
				while (leavesLeft > 0)
				{
					int p = childNodes[i++];

					if (childNodes[2 * p + 1] == -1)
					{
						codeLengths[childNodes[2 * p]] = (byte) n;
						leavesLeft--;
					}
				}
				n--;
			}
		}
	}
	
	public final void scanTreeLengths(HuffmanTree treeB)
	{
		// Counts into treeB.freq exactly the symbols that sendTreeLengths writes, so both loops
		// must split runs the same way. Symbol 16 repeats the previous length 3-6 times, 17
		// repeats zero 3-10 times, and 18 repeats zero 11-138 times.
		byte prevBitLen = -1;
		byte bitLen;
		int index = 0;
		
		while (index < maxCode)
		{
			int amount;
			int charLen = 1;
			
			if ((bitLen = codeLengths[index]) == 0)
			{
				amount = 138;
			}
			else
			{
				amount = 6;
				
				if (prevBitLen != bitLen)
				{
					treeB.freq[bitLen]++;
					// A new non-zero length goes out once as itself, so the run counts only later
					// copies; hence the limit of 6.
					charLen = 0;
				}
			}
			
			prevBitLen = bitLen;
			index++;
			
			/* Count the run of equal lengths, up to the maximum repeat count. */
			
			while (index < maxCode && prevBitLen == codeLengths[index])
			{
				index++;
				
				if (++charLen >= amount)
				{
					break;
				}
			}
			
			if (charLen < 3)
			{
				treeB.freq[prevBitLen] += charLen;
			}
			else
			{
				if (prevBitLen != 0)
				{
					treeB.freq[16]++;
				}
				else
				{
					if (charLen <= 10)
					{
						treeB.freq[17]++;
					}
					else
					{
						treeB.freq[18]++;
					}
				}
			}
		}
	}
	
	public final void sendTreeLengths(HuffmanTree treeB)
	{
		byte prevBitLen = -1;
		byte bitLen;
		int index = 0;
		
		while (index < maxCode)
		{
			int amount;
			int charLen = 1;
			
			if ((bitLen = codeLengths[index]) == 0)
			{
				amount = 138;
			}
			else
			{
				amount = 6;
				
				if (prevBitLen != bitLen)
				{
					treeB.writeSymbol(bitLen);
					charLen = 0;
				}
			}
			
			prevBitLen = bitLen;
			index++;
			
			/* Count the run of equal lengths, up to the maximum repeat count. */
			
			while (index < maxCode && prevBitLen == codeLengths[index])
			{
				index++;
				
				if (++charLen >= amount)
				{
					break;
				}
			}
			
			// Runs under 3 are sent as plain lengths. Example: five 5s go out as 5, then 16 with
			// extra bits 1; twelve zeros go out as 18 with extra bits 1.
			if (charLen < 3)
			{
				while (charLen-- > 0)
				{
					treeB.writeSymbol(prevBitLen);
				}
			}
			else
			{
				if (prevBitLen != 0)
				{
					treeB.writeSymbol(16);
					writer.writeBits(charLen - 3, 2);
				}
				else
				{
					if (charLen <= 10)
					{
						treeB.writeSymbol(17);
						writer.writeBits(charLen - 3, 3);
					}
					else
					{
						treeB.writeSymbol(18);
						writer.writeBits(charLen - 11, 7);
					}
				}
			}
		}
	}
}
