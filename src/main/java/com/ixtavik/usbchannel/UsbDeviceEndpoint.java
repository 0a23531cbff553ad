/*
 * Multiplexes five logical channels over one USB link. The constructor adds the channels in a
 * fixed order, so the channel number 0–4 carried in a segment header is used directly as the list
 * index by both readWorker and WriteToChannel. start() runs two threads. The read thread pulls
 * segments from UsbIO, checks the two leading header bytes and hands each segment to its channel,
 * or to the handler when the data is malformed or out of range. The write thread drains every
 * channel's send queue. WriteToChannel splits a buffer into segments, queues them and wakes the
 * writer through the shared lock and condition; the volatile running flag tells both threads when
 * to stop.
 */
package com.ixtavik.usbchannel;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class UsbDeviceEndpoint {
    private static final String TAG = UsbDeviceEndpoint.class.getSimpleName();
    private ArrayList<UsbChannel>  channelArray;
    private UsbIO ioImp;
    private UsbChannlMsgHandlerItf msgHandler;
    private ExecutorService exeService;
    private volatile boolean running;
    /**
     * Static, so every endpoint shares it. setMaxSegmentLen changes it together with
     * sMaxContentLen.
     */
    private static int sMaxSegmentLen = 1024;
    // 16-byte frame header per segment
    private static int sMaxContentLen = sMaxSegmentLen - UsbChannelMsg.UsbChannelMsgHeaderLength;

    //发送数据条件锁
    private ReentrantLock snedDataLock;
    /**
     * The writer waits on this when a full pass finds nothing queued. Each queued segment and
     * stop() signal it.
     */
    private Condition sendDataCond;


    /**
     * msgHandler may be null; the read loop checks it before every callback. Channels must be
     * added in index order, because a list position has to match the header channel number.
     */
    public UsbDeviceEndpoint(UsbIO usbimp,  UsbChannlMsgHandlerItf msgHandler)
    {
        this.ioImp = usbimp;
        this.msgHandler = msgHandler;
        running = false;
        channelArray = new ArrayList<UsbChannel>();
        channelArray.add(new UsbChannel(this, UsbChannel.CONST_USB_CHANNEL_CTRL));
        channelArray.add(new UsbChannel(this, UsbChannel.CONST_USB_CHANNEL_AUDIO));
        channelArray.add(new UsbChannel(this, UsbChannel.CONST_USB_CHANNEL_VIDEO));
        channelArray.add(new UsbChannel(this, UsbChannel.CONST_USB_CHANNEL_FILE));
        channelArray.add(new UsbChannel(this, UsbChannel.CONST_USB_CHANNEL_COMMON_DATA));

        snedDataLock = new ReentrantLock();
        sendDataCond = snedDataLock.newCondition();
    }

    /**
     * Payload bytes per segment. With the default 1024-byte segment and the 16-byte header this is
     * 1008.
     */
    public static int getMaxContentLen()
    {
        return sMaxContentLen;
    }

    public static int getMaxSegmentLen()
    {
        return sMaxSegmentLen;
    }


    /**
     * Runs until running is false. Each read is given a timeout of 1000, and a null result simply
     * retries, so the flag is re-checked every time a read returns.
     */
    private void readWorker()
    {
        while (running)
        {
            byte[] buffer = ioImp.read(sMaxSegmentLen, 1000);
            if (buffer == null)
            {
                continue;
            }
            // A buffer shorter than the header cannot be parsed. It goes whole to
            // onInvalidChannelMsg, and this check also guarantees that buffer[0] and buffer[1]
            // exist for the magic-byte test.
            if(buffer.length < UsbChannelMsg.UsbChannelMsgHeaderLength)
            {
                if(msgHandler == null)
                {
                    continue;
                }
                msgHandler.onInvalidChannelMsg(buffer, 0, buffer.length);
                continue;
            }

            // frame header magic bytes
            if(buffer[0] == (byte)0xef && buffer[1] == (byte)0xdc) {
                // The length is cast to short, so it is only exact for reads shorter than 32768
                // bytes.
                UsbChannelMsg msg = new UsbChannelMsg(buffer, 0, (short)buffer.length);
                short channel = msg.getChannel();
                // Only 0–4 match the five list entries. Any other number goes to onOtherChannelMsg
                // instead of being used as an index.
                if (channel > 4 ||  channel < 0)
                {
                    if (msgHandler != null)
                    {
                        msgHandler.onOtherChannelMsg(msg);
                    }

                    continue;
                }

                UsbChannel usbChannel = channelArray.get(channel);
                usbChannel.OnMsg(msg);
            }
            else
            {
                if(msgHandler == null)
                {
                    continue;
                }
                msgHandler.onInvalidChannelMsg(buffer, 0, buffer.length);
            }
        }

    }
    /**
     * Updates both statics for all endpoints. For example, 512 gives a content length of 496.
     * Later reads and later splits in WriteToChannel use the new values.
     */
    public static void setMaxSegmentLen(int maxSegmentLen){
        sMaxSegmentLen = maxSegmentLen;
        sMaxContentLen = maxSegmentLen - UsbChannelMsg.UsbChannelMsgHeaderLength;
        Log.i(TAG,"setMaxSegmentLen: "+maxSegmentLen);

    }
    /**
     * Each pass visits the channels in index order and drains each one before moving to the next.
     * A segment is popped only after write reports its full length; on a short write the segment
     * stays at the head, and the do-while peeks and retries it at once.
     */
    private void writeWorker()
    {
        int usbChannelCount = channelArray.size();
        while (running)
        {
            UsbChannelMsg msg;
            boolean isNeedWaitSendData = true;
            for(int i = 0; i < usbChannelCount;   i++)
            {
                UsbChannel usbChannel = channelArray.get(i);
                do
                {
                    msg = usbChannel.peekSendQueneMsg();
                    if (msg != null)
                    {
                        isNeedWaitSendData = false;
                        int writeLen = ioImp.write(msg.getRawData(),0, msg.getRawDataLen());
                        if (writeLen == msg.getRawDataLen())
                        {
                            usbChannel.popSendQueneFrontMsg();
                        }
                        else
                        {
                            Log.w("USB", "writeWorker: ret:"+writeLen +" length:"+msg.getRawData().length);
                        }
                    }
                    // Checking the flag inside the inner loop lets stop() end this thread even
                    // while a channel keeps refilling or a write keeps retrying.
                    if (!running)
                    {
                        return;
                    }
                } while(msg != null);
            }
            // If anything was sent, the next pass starts at once without waiting.
            if(!isNeedWaitSendData){
                continue;
            }
            try {
                snedDataLock.lock();
                // Bounded: a segment queued between the pass and this wait signals no one.
                sendDataCond.await(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }finally {
                snedDataLock.unlock();
            }
        }
    }

    /**
     * Returns the number of bytes queued. This is 0 for a channel outside 0–4 or a length of 0 or
     * less, and less than length if acquireSendMsg returns null partway. For example, 2500 bytes
     * with 1008 bytes of content per segment gives segments of 1008, 1008 and 484, and only the
     * last carries USB_MSG_FLAG_MARK.
     */
    public int WriteToChannel(short channelIdx, short msgType,long msgId, byte[]buffer, int offset, int length)
    {
        int ret = 0;
        if (channelIdx >= 0 && channelIdx <= 4)
        {
            byte nMsgFlag = 0;
            int count = 0;
            UsbChannel usbChannel = channelArray.get(channelIdx);
            ret = offset;
            while (length > 0)
            {
                count = length;
                if (count > sMaxContentLen)
                {
                    count = sMaxContentLen;
                }
                UsbChannelMsg msg = usbChannel.acquireSendMsg();
                if (msg == null)
                {
                    break;
                }
                // Length drops only after a message has been acquired, so bytes left when
                // acquisition fails are neither queued nor counted in the result.
                length -= count;
                if (length <= 0)
                {
                    nMsgFlag |= UsbChannelMsg.USB_MSG_FLAG_MARK;
                }
                msg.InitForSend(channelIdx, nMsgFlag, msgType, msgId, buffer, offset, (short)count);
                usbChannel.addMsgToSendQuene(msg);
                offset += count;
                // Signalling after every segment lets the writer start sending before the whole
                // buffer is queued.
                try{
                    snedDataLock.lock();
                    sendDataCond.signal();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    snedDataLock.unlock();
                }

            }
            ret  = offset - ret;
        }
        return ret;
    }

    /**
     * Same splitting and return value as the overload above, with msgId fixed at 0.
     */
    public int WriteToChannel(short channelIdx, short msgType, byte[]buffer, int offset, int length)
    {
        int ret = 0;
        if (channelIdx >= 0 && channelIdx <= 4)
        {
            byte nMsgFlag = 0;
            UsbChannel usbChannel = channelArray.get(channelIdx);
            ret = offset;
            while (length > 0)
            {
                int count = length;
                if (count > sMaxContentLen)
                {
                    count = sMaxContentLen;
                }
                UsbChannelMsg msg = usbChannel.acquireSendMsg();
                if (msg == null)
                {
                    break;
                }
                length -= count;
                if (length <= 0)
                {
                    nMsgFlag |= UsbChannelMsg.USB_MSG_FLAG_MARK;
                }
                msg.InitForSend(channelIdx, nMsgFlag, msgType, 0, buffer, offset, (short)count);
                usbChannel.addMsgToSendQuene(msg);
                offset += count;
                try{
                    snedDataLock.lock();
                    sendDataCond.signal();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    snedDataLock.unlock();
                }

            }
            ret  = offset - ret;
        }
        return ret;
    }

    public UsbChannlMsgHandlerItf getMsgHandler()
    {
        return msgHandler;
    }
    /**
     * One pool thread per worker. running is set before submitting, so neither loop sees false and
     * exits at once.
     */
    public void start()
    {
        Log.i(TAG, "UsbDeviceEndpoint start maxSegmentLen:"+sMaxSegmentLen );
        exeService = Executors.newFixedThreadPool(2);
        running = true;
        exeService.submit(new Runnable() {
            @Override
            public void run() {
                writeWorker();
            }
        });

        exeService.submit(new Runnable() {
            @Override
            public void run() {
                readWorker();
            }
        });
    }

    /**
     * running is cleared before the signal, so a waiting writer wakes and sees the flag instead of
     * waiting out its 100 ms.
     */
    public void stop()
    {
        Log.i(TAG, "UsbDeviceEndpoint stop " );
        running = false;
        try{
            snedDataLock.lock();
            sendDataCond.signal();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            snedDataLock.unlock();
        }
        // shutdown does not wait for the workers, so a read in progress ends on its own timeout.
        exeService.shutdown();
        for(UsbChannel channel : channelArray)
        {
            channel.clear();
        }
        exeService = null;
        Log.i(TAG, "UsbDeviceEndpoint stop done" );
    }

}
