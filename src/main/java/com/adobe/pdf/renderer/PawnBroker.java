package com.adobe.pdf.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Similar to a pawn broker, will hold onto an object and
 * give it to you later if you have the ticket.
 */
public class PawnBroker<T>
{
    /**
     * Default constructor for the PawnBroker.
     */
    public PawnBroker()
    {
    }
    
    /**
     * Claim checks are keys into this map; zero is never used as a key, so a check of zero never
     * refers to a held item.
     */
    private Map<Integer, T> mPawnedItems = new HashMap<Integer, T>();
    private int mNextClaimCheck = 0;
    
    /**
     * Returns whether the PawnBroker is full.
     * @return true if full, false otherwise
     */
    public boolean isFull()
    {
        // A HashMap cannot hold more entries than this, so at this size no free claim check is
        // left.
        return mPawnedItems.size() == Integer.MAX_VALUE;
    }
    
    /**
     * Returns whether the PawnBroker is empty.
     * @return true if empty, false otherwise
     */
    public boolean isEmpty()
    {
        return mPawnedItems.size() == 0;
    }
    
    /**
     * Inserts an item into the PawnBroker.
     * @param item The item to insert.
     * @return The integer association with the item. 
     */
    public int insert(T item) throws Exception
    {
        // Without this check the search loop below would never end once every positive check is
        // taken.
        if (isFull())
        {
            throw new PDFExtensionUtils.ExtensionError(PDFExtensionUtils.ExtensionError.INSUFFICIENT_CAPACITY);
        }
        
        int claimCheck = 0;
        while (claimCheck == 0)
        {
            // Wraps before incrementing so the counter never overflows to a negative; checks stay
            // in the range 1 to Integer.MAX_VALUE.
            if (Integer.MAX_VALUE == mNextClaimCheck)
            {
                mNextClaimCheck = 0;
            }
            
            mNextClaimCheck++;
            claimCheck = mNextClaimCheck;
            // After wrapping, low checks may still be held; skip them so an item is never
            // overwritten.
            if (mPawnedItems.containsKey(claimCheck))
            {
                claimCheck = 0;
            }
        }
        
        mPawnedItems.put(claimCheck, item);
        return claimCheck;
    }
    
    /**
     * Returns the item associated with the supplied integer.
     * @param claimCheck The integer associated with the item.
     * @return The item, or null if none is held for the integer.
     */
    public T get(int claimCheck)
    {
        // Returns null both for unknown checks and for items pawned as null.
        return mPawnedItems.get(claimCheck);
    }
    
    /**
     * Removes the instance associated with the supplied integer.
     * @param claimCheck The integer associated with the instance.
     * @return The instance that was removed.
     */
    public T remove(int claimCheck)
    {
        return mPawnedItems.remove(claimCheck);
    }
}
