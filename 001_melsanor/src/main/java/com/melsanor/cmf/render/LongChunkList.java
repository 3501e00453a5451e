/*
 * Stores an append-only sequence of longs in fixed-length chunks, so growth never copies the
 * values, only the array of chunk references, which grows by numberOfBlocks slots at a time.
 * readRange copies a span that may cross chunk boundaries. reset rewinds writing to the start but
 * keeps every allocated chunk.
 */
package com.melsanor.cmf.render;

class LongChunkList {
    private long[][] blocks;
    private int maxBlocks;
    private int blockLength;
    private int currentBlockIndex;
    private long[] currentBlock;
    private int currentPosition;
    private final IndexedRecordStore owner;

	public LongChunkList(IndexedRecordStore owner, int numberOfBlocks, int blockLength) {
        this.owner = owner;

        this.maxBlocks = numberOfBlocks;
        this.blockLength = blockLength;

        blocks = new long[numberOfBlocks][];
        blocks[0] = new long[blockLength];
        currentBlockIndex = 0;
        currentBlock = blocks[0];
        currentPosition = 0;
	}

	/**
	 * When the current chunk is full, a new one is allocated at the next slot, first enlarging the
	 * reference array if that slot would lie past its end.
	 */
	public void append(long value) {
        if (currentPosition < blockLength) {
            currentBlock[currentPosition++] = value;
        } else {
            if (currentBlockIndex >= blocks.length - 1) {
                long[][] newBlocks = new long[blocks.length + maxBlocks][];
                System.arraycopy(blocks, 0, newBlocks, 0, blocks.length);
                blocks = newBlocks;
            }

            blocks[++currentBlockIndex] = new long[blockLength];
            currentPosition = 0;
            currentBlock = blocks[currentBlockIndex];
            currentBlock[currentPosition++] = value;
        }
	}

    /**
     * Example: with chunks of 1000, start 1500 and count 700 begin in chunk 1 at offset 500, copy
     * 500 values, then take 200 from chunk 2; each chunk counts at its full length whether or not
     * it was filled.
     */
    public long[] readRange(int start, int count) {
        long[] result = new long[count];

        int blockNo = start / blockLength;
        int offset = start - blockNo * blockLength;

        long[] blockResult = blocks[blockNo];

        int resultOffset = 0;
        while (true) {
            int blockCount = blockResult.length - offset;
            boolean isEnd = blockCount >= count;

            if (isEnd) {
                blockCount = count;
            }

            System.arraycopy(blockResult, offset, result, resultOffset, blockCount);
            if (isEnd) {
                break;
            }

            blockResult = blocks[++blockNo];
            offset = 0;

            count -= blockCount;
            resultOffset += blockCount;
        }

        return result;
    }

    public void reset() {
        currentBlockIndex = 0;
        currentBlock = blocks[0];
        currentPosition = 0;
    }
}
