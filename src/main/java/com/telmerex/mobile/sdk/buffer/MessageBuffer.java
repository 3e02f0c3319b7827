/*
 * Keeps a cached count of LC messages written to an SdkCore store, and runs every store call under
 * one private lock object. enqueue refuses a new message once the cached count reaches 50000;
 * otherwise it stores the message and increments the count. refreshCount reloads the count from
 * the store, and acknowledge subtracts the store's reader count from it. Each SdkDetailedException
 * from the store is rethrown as BufferFullException with the same status, so callers see one
 * exception type for a full buffer and for a store failure.
 */
package com.telmerex.mobile.sdk.buffer;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.file.Endpoint;
import com.telmerex.mobile.sdk.file.FileName;
import com.telmerex.mobile.sdk.file.LcMessage;
import com.telmerex.mobile.sdk.file.Party;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.types.TransportType;

import org.json.JSONArray;

/*
 * Buffer of messages for the backend, kept in the backing store.
 *
 * NOTE: The class is using an internal lock for synchronized access.
 */
public class MessageBuffer
{
    private SdkCore store;
    /**
     * Cached message count; only enqueue, refreshCount and acknowledge change it, and size()
     * returns it without asking the store.
     */
    private int count;
    /**
     * Reader count fetched by the most recent acknowledge call.
     */
    private int removedCount;

    /**
     * Private monitor, so code outside the class cannot hold it and block the buffer.
     */
    private final Object lock;

    public MessageBuffer(SdkCore store)
    {
        this.store = store;
        count = 0;
        removedCount = 0;

        lock = new Object();
    }

    public void enqueue(Party source, Endpoint destination, FileName fileName,
                        long creationTimestamp, String correlationId, TransportType transportType, byte[] data)
            throws BufferFullException
    {
        synchronized (lock)
        {
            try
            {
                // size() takes the same lock again, which Java monitors allow. With a count of
                // 49999 the message is stored; with 50000 it is refused.
                if (size() >= 50000)
                {
                    SdkStatus2 status = ErrorFactory.createStatus(ErrorCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL, "LC Message Buffer for Backend is full");
                    throw new BufferFullException(status);
                }

                LcMessage message = new LcMessage(1, 1, source, destination, fileName, creationTimestamp, correlationId, transportType, data);
                store.storeLcMessage(message);
                // Incremented only after storeLcMessage returns, so a failed store leaves the
                // count unchanged.
                count++;
            }
            catch (SdkDetailedException e)
            {
                // Carries the store's own status, so callers can tell a store failure from the
                // full-buffer code.
                throw new BufferFullException(e.getStatus());
            }
        }
    }

    public JSONArray exportJson() throws BufferFullException
    {
        JSONArray list;
        synchronized (lock)
        {
            try
            {
                list = store.getProperties();
            }
            catch (SdkDetailedException e)
            {
                throw new BufferFullException(e.getStatus());
            }
        }

        return list;
    }

    // Getter
    public int size()
    {
        synchronized (lock)
        {
            return count;
        }
    }

    public void refreshCount() throws BufferFullException
    {
        synchronized (lock)
        {
            try
            {
                // Replaces the cached count with the store's value, overwriting any increments
                // made by enqueue.
                count = store.getUpdateCount();
            }
            catch (SdkDetailedException e)
            {
                throw new BufferFullException(e.getStatus());
            }
        }
    }

    public void trimToLimit() throws BufferFullException
    {
        synchronized (lock)
        {
            try
            {
                // The cached count is not touched here; call refreshCount afterwards to bring
                // size() back in line with the store.
                store.markLcMessagePending(819200);
            }
            catch (SdkDetailedException e)
            {
                throw new BufferFullException(e.getStatus());
            }
        }
    }

    public void acknowledge() throws BufferFullException
    {
        synchronized (lock)
        {
            try
            {
                removedCount = store.getReaderCount();
                // For example, a count of 120 and a reader count of 20 leave 100.
                count -= removedCount;
            }
            catch (SdkDetailedException e)
            {
                throw new BufferFullException(e.getStatus());
            }
        }
    }
}
