/*
 * Decodes image frames read from native code into Bitmaps in parallel, while delivering them in
 * the order they were read. An input thread pulls each buffer through nativeReadBuffer, appends a
 * DecodeTask to pendingTasks and submits it to a fixed pool sized to the core count. Each task
 * decodes outside any lock, then waits until it heads the queue before delivering and removing
 * itself. start opens the native source before the threads run. stop closes it, interrupts and
 * joins the input thread, then shuts the pool down.
 */
package com.galsario.xdisplay.video;

import a.a.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.galsario.xdisplay.stats.FrameStats;
import com.galsario.xdisplay.util.BitmapDecoder;
import com.galsario.xdisplay.util.CpuInfo;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@g
public class DecoderBitmapFactory extends VideoDecoder
{
    /**
     * Filled by nativeReadBuffer; the frame is the length bytes of data starting at offset.
     */
    @a.a.d
    @g
    public class BitmapBuffer {
        public byte[] data;
        public int offset;
        public int length;
    }

    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    /**
     * Both the pool size and the most tasks the input thread queues before it waits for a
     * delivery.
     */
    private int threadCount;
    private ExecutorService executor;
    private Thread inputThread;
    /**
     * FIFO of tasks in read order, and also the monitor used for ordered delivery and for input
     * backpressure.
     */
    private final Queue<Runnable> pendingTasks = new LinkedList<Runnable>();

    private int width;
    private int height;
    private FrameStats frameStats;

    public DecoderBitmapFactory(Context context)
    {
        super();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        logger.trace("width:{} height:{} densityDpi:{}", metrics.widthPixels,
                metrics.heightPixels, metrics.densityDpi);

        // The display size is passed to BitmapDecoder as the target size for every frame.
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        frameStats = FrameStats.getInstance();
    }

    @Override
    public void start()
    {
        super.start();

        logger.trace("+");
        nativeOpen();

        threadCount = CpuInfo.getCoreCount();
        executor = Executors.newFixedThreadPool(threadCount);

        inputThread = new Thread(inputTask);
        inputThread.setName("input");
        inputThread.start();

        frameStats.start();
        logger.trace("-");
    }

    @Override
    public void stop()
    {
        super.stop();

        logger.trace("+");
        nativeClose();

        if (inputThread != null) {
            inputThread.interrupt();
            try {
                inputThread.join();
            } catch (InterruptedException e) {
                logger.warn("Failed to join input thread", e);
            }
            inputThread = null;
        }

        executor.shutdownNow();
        logger.trace("-");
    }

    private class DecodeTask implements Runnable
    {
        private byte[] data;
        private int offset;
        private int length;

        public DecodeTask(byte[] data, int offset, int length)
        {
            this.data = data;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public void run()
        {
            // Decoding happens before taking the lock, so up to threadCount frames decode at once.
            Bitmap bitmap = BitmapDecoder.decode(data, offset, length, width, height);
            // Deliver decoded frames in the order they were queued
            synchronized (pendingTasks) {
                // equals here is the task's identity check against the head. Example: with A then
                // B queued and B finishing first, B waits until A delivers, polls itself and calls
                // notifyAll.
                while (!equals(pendingTasks.peek())) {
                    try {
                        pendingTasks.wait();
                    } catch (InterruptedException e) {
                        logger.warn("Decoder be interrupted\n", e);
                    }
                }
                // Delivered before the head is removed, so the next task delivers after this one.
                frameStats.frameCount++;
                frameStats.decoderType = 0;
                deliver(bitmap);
                pendingTasks.poll();
                // Wakes both tasks waiting for their turn and an input thread waiting for room.
                pendingTasks.notifyAll();
            }
        }
    }

    private final Runnable inputTask = new Runnable() {
        @Override
        public void run()
        {
            BitmapBuffer buffer = new BitmapBuffer();
            Runnable task;
            logger.info("+ start polling image");
            // The loop ends on interrupt from stop or when a native read fails.
            while (!inputThread.isInterrupted()) {
                if (!nativeReadBuffer(buffer)) {
                    logger.warn("exit for read image failed");
                    break;
                }
                task = new DecodeTask(buffer.data, buffer.offset, buffer.length);
                synchronized (pendingTasks) {
                    // With threadCount tasks outstanding, for example 4 on a four-core device,
                    // input waits for a delivery before queueing the fifth.
                    if (pendingTasks.size() >= threadCount) {
                        try {
                            pendingTasks.wait();
                        } catch (InterruptedException e) {}
                    }
                    // Queued before submit, so the queue order is the read order even if a pool
                    // thread runs the task at once.
                    pendingTasks.offer(task);
                }
                executor.submit(task);
            }
            logger.info("-");
        }
    };

    private static native boolean nativeOpen();
    private static native boolean nativeReadBuffer(BitmapBuffer buffer);
    private static native void nativeClose();
}
