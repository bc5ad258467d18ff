/**
 * Computes a table-driven CRC-32 with the reflected polynomial 0xedb88320. The first instance
 * built fills a 256-entry lookup table shared by all instances. update folds in one byte per
 * lookup on the inverted register, and getCrc returns the result as an unsigned value.
 */
public final class Crc32
{
	private int crc = 0;
	private static int[] crcTable;

	private static int[] makeCrcTable()
	{
		int[] crcTable = new int[256];
		
		for (int n = 0, c; n < 256; n++)
		{
			c = n;
			
			for (int k = 8; --k >= 0;)
			{
				if ((c & 1) != 0)
				{
					c = 0xedb88320 ^ (c >>> 1);
				}
				else
				{
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
		
		return crcTable;
	}

	public Crc32()
	{
		if (crcTable == null)
		{
			crcTable = makeCrcTable();
		}
	}
	
	public final long getCrc()
	{
		return crc & 0xffffffffL;
	}
	
	public final void reset()
	{
		crc = 0;
	}
	
	public final void update(byte[] buf, int off, int len)
	{
		int c = ~crc;

		while (--len >= 0)
		{
			c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
		}
		
		crc = ~c;
	}
}
