package app.export;

import java.io.IOException;
import java.io.OutputStream;

/**
 * LZW compressor for 8-bit indexed pixels, using variable code sizes up to 12 bits. Output goes in
 * length-prefixed sub-blocks.
 */
class LzwEncoder
{
	private byte[]	pixels;
	private int minCodeSize;

	private int		imageWidth;
	private int		imageHeight;

	private int		remaining;
	private int		inputOffset;
	int		accumCount;

	// block compression parameters -- after all codes are used up,
	// and compression rate changes, start over.
	int		clearCode;
	int		endCode;
	int		initCodeSize;
	int		codeSize;
	int		maxCode;

	int		maxBits			= 12;
	int		maxTableSize	= 1 << maxBits;

	/**
	 * The table size of 5003 exceeds the at most 4096 codes in use, so open addressing always
	 * finds an empty slot.
	 */
	int[]	hashCodes		= new int[5003];
	int[]	codeTable		= new int[5003];

	int		hashSize		= 5003;

	int		freeEntry		= 0; // First unused entry

	// block compression parameters -- after all codes are used up,
	// and compression rate changes, start over.
	boolean	clearFlag		= false;

	int		curAccum		= 0;
	int		curBitCount	= 0;

	int[]	bitMasks		= { 0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F,
					0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF,
					0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF };
	/**
	 * Sub-blocks are flushed at 254 bytes, so one length byte always covers the data.
	 */
	byte[]	accumBuffer	= new byte[256];


	LzwEncoder(int width, int height, byte[] pixels, int minCodeSize)
	{
		imageWidth		= width;
		imageHeight		= height;
		this.pixels		= pixels;
		// Raised to at least 2, so the first code size is never below 3 bits.
		this.minCodeSize	= Math.max(2, minCodeSize);
	}

	/**
	 * Return -1 if no more pixels. Use an byte array.
	 */
	private int readPixel()
	{
		if (remaining == 0)
		{
			return -1;
		}
		remaining--;
		// The mask turns signed bytes into 0 to 255.
		return (int) pixels[inputOffset++] & 0xff;
	}

	/**
	 * Add a character to the end of the current packet, and if it is 254
	 * characters, flush the packet to disk.
	 */
	void addToBuffer(byte c, OutputStream outs) throws IOException
	{
		accumBuffer[accumCount++] = c;
		if (accumCount >= 254)
		{
			flushPacket(outs);
		}
	}

	/**
	 * table clear for block compress
	 */
	void resetEncoder(OutputStream outs) throws IOException
	{
		clearHashTable(hashSize);
		// Codes below clearCode + 2 are literals plus the clear and end codes, so new entries
		// start after them.
		freeEntry	= clearCode + 2;
		clearFlag	= true;

		output(clearCode, outs);
	}

	void encodeLzw(int initialCodeSize, OutputStream outs) throws IOException
	{
		int prefix;
		int h;
		int hashShift;
		int fcode;
		
		this.initCodeSize	= initialCodeSize;
		clearFlag			= false;
		codeSize			= initialCodeSize;
		maxCode				= maxCodeFor(initialCodeSize);
		// For minCodeSize 8, the initial code size is 9, clearCode is 256, endCode is 257,
		// freeEntry starts at 258 and maxCode is 511.
		clearCode			= 1 << (initialCodeSize - 1);
		endCode				= clearCode + 1;
		freeEntry			= clearCode + 2;
		accumCount			= 0;
		prefix				= readPixel();
		
		hashShift = 0;
		// With hashSize 5003 the loop runs 4 times, so hashShift becomes 4. Then h << 4 ^ prefix
		// stays below 4096, inside the table.
		for (fcode = hashSize; fcode < 65536; fcode *= 2)
		{
			++hashShift;
		}
		
		// set hash code range
		hashShift = 8 - hashShift;

		// clear hash table
		int hsize = hashSize;
		
		clearHashTable(hsize);

		output(clearCode, outs);
		
		while ((h = readPixel()) != -1)
		{
			// The key packs the next pixel above the 12-bit prefix code, so each (prefix, pixel)
			// pair is distinct.
			fcode = (h << maxBits) + prefix;
			
			// xor hashing
			int i = h << hashShift ^ prefix;

			if (hashCodes[i] == fcode)
			{
				prefix = codeTable[i];
				continue;
			}
			
			if (hashCodes[i] >= 0)
			{
				// non-empty slot
				int disp = hsize - i;
				if (i == 0)
				{
					disp = 1;
				}
				do
				{
					if ((i -= disp) < 0)
					{
						i += hsize;
					}

					if (hashCodes[i] == fcode)
					{
						prefix = codeTable[i];
						break;
					}
				}
				while (hashCodes[i] >= 0);

				if (hashCodes[i] == fcode)
				{
					continue;
				}
			}
			// Here i is the empty slot found by probing, and the new entry goes there.
			output(prefix, outs);
			prefix = h;
			if (freeEntry < maxTableSize)
			{
				codeTable[i] = freeEntry++; // code -> hashtable
				hashCodes[i] = fcode;
			}
			else
			{
				// Once all 4096 codes are used, a clear code is sent and the table starts over.
				resetEncoder(outs);
			}
		}
		
		// Put out the final code.
		output(prefix, outs);
		output(endCode, outs);
	}

	/**
	 * Encodes LZW data to the output stream.
	 */
	void encode(OutputStream os) throws IOException
	{
		os.write(minCodeSize);

		remaining	= imageWidth * imageHeight; // reset navigation variables
		inputOffset	= 0;

		encodeLzw(minCodeSize + 1, os); // compress and write the pixel data

		os.write(0); // write block terminator
	}

	/**
	 * Flush the packet to disk, and reset the accumulator.
	 */
	void flushPacket(OutputStream outs) throws IOException
	{
		if (accumCount > 0)
		{
			outs.write(accumCount);
			outs.write(accumBuffer, 0, accumCount);
			accumCount = 0;
		}
	}

	void output(int code, OutputStream outs) throws IOException
	{
		// Keeps only the bits still pending, so the new code is packed directly above them, least
		// significant bit first.
		curAccum &= bitMasks[curBitCount];

		if (curBitCount > 0)
		{
			curAccum |= (code << curBitCount);
		}
		else
		{
			curAccum = code;
		}
		
		curBitCount += codeSize;

		while (curBitCount >= 8)
		{
			addToBuffer((byte) (curAccum & 0xff), outs);
			curAccum >>= 8;
			curBitCount -= 8;
		}
		
		// If the next entry is going to be too big for the code size,
		// then increase it, if possible.
		if (freeEntry > maxCode || clearFlag)
		{
			// After a clear code, the size goes back to the initial size. Otherwise it grows by
			// one bit and stops growing at 12 bits.
			if (clearFlag)
			{
				maxCode		= maxCodeFor(codeSize = initCodeSize);
				clearFlag	= false;
			}
			else
			{
				++codeSize;
				if (codeSize == maxBits)
				{
					maxCode = maxTableSize;
				}
				else
				{
					maxCode = maxCodeFor(codeSize);
				}
			}
		}
		
		if (code == endCode)
		{
			// At EOF, write the rest of the buffer.
			while (curBitCount > 0)
			{
				addToBuffer((byte) (curAccum & 0xff), outs);
				curAccum >>= 8;
				curBitCount -= 8;
			}
			
			flushPacket(outs);
		}
	}

	final int maxCodeFor(int nBits)
	{
		return (1 << nBits) - 1;
	}

	/**
	 * Blank the table.
	 */
	void clearHashTable(int hsize)
	{
		for (int i = 0; i < hsize; ++i)
		{
			hashCodes[i] = -1;
		}
	}
}
