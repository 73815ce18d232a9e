// Stand-in for the extension runtime's Java API (the host is not here): an ActionScript BitmapData.
// Its pixels are 4 bytes each, in B, G, R, A order, premultiplied, and can be reached only while
// the bitmap is acquired.
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREBitmapData extends FREObject
{
    private final int mWidth;
    private final int mHeight;
    private final ByteBuffer mBits;
    private boolean mAcquired = false;

    private FREBitmapData(int width, int height, ByteBuffer bits)
    {
        super(null);
        mWidth = width;
        mHeight = height;
        mBits = bits;
    }

    /** fillColor holds the fill's B, G, R and A bytes; without transparency A is always 0xFF. */
    public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor)
    {
        if (width <= 0 || height <= 0 || fillColor == null || fillColor.length != 4) {
            throw new IllegalArgumentException("Bad bitmap size or fill colour");
        }
        ByteBuffer bits = ByteBuffer.allocate(width * height * 4);
        while (bits.hasRemaining()) {
            bits.put(fillColor[0]).put(fillColor[1]).put(fillColor[2]).put(transparent ? fillColor[3] : (byte) 0xFF);
        }
        bits.clear();
        return new FREBitmapData(width, height, bits);
    }

    public void acquire() throws FREInvalidObjectException
    {
        if (mAcquired) {
            throw new FREInvalidObjectException("Bitmap already acquired");
        }
        mAcquired = true;
    }

    public void release() throws FREInvalidObjectException
    {
        if (!mAcquired) {
            throw new FREInvalidObjectException("Bitmap not acquired");
        }
        mAcquired = false;
    }

    public ByteBuffer getBits() throws FREInvalidObjectException
    {
        if (!mAcquired) {
            throw new FREInvalidObjectException("Bitmap not acquired");
        }
        return mBits.duplicate();
    }

    public boolean isPremultiplied()
    {
        return true;
    }

    /**
     * Only checks that the bitmap is acquired here, unlike the runtime, which marks the rectangle
     * for redrawing.
     */
    public void invalidateRect(int x, int y, int width, int height) throws FREInvalidObjectException
    {
        if (!mAcquired) {
            throw new FREInvalidObjectException("Bitmap not acquired");
        }
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }
}
