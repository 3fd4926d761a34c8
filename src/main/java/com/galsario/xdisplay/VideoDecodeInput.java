/*
 * Separates reading frames from the native input from handing them to the decoder. open starts a
 * producer thread that reads frames through the superclass's processBuffer into fresh direct
 * buffers and queues them, at most five at a time, dropping the oldest when the queue is full. The
 * decoder's processBuffer call takes from this queue and copies each frame into the decoder's
 * buffer. A null or zero-size frame marks the end, after which getFormat returns null. close
 * interrupts and joins the producer, then closes the listener.
 */
package com.galsario.xdisplay;

import com.galsario.video.Decoder;
import com.galsario.video.DecoderHook;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDecodeInput extends DecoderInputForwarder {
    private final Logger log = LoggerFactory.getLogger("ST-Video");

    /**
     * This is set in processBuffer and read in getFormat.
     */
    private boolean ended = false;

    private Thread workerThread;
    private final int width;
    private final int height;

    /**
     * The capacity of 5 bounds how many decoded-ahead frames can wait, and so how far display can
     * lag behind input.
     */
    private LinkedBlockingQueue<QueuedFrame> frameQueue = new LinkedBlockingQueue<QueuedFrame>(5);

    public VideoDecodeInput(int instanceId, int width, int height, long timeout){
        super(new DecoderInputImplNative(instanceId, width, height, timeout));
        this.width = width;
        this.height = height;
    }

    public VideoDecodeInput(DecoderHook nativeInput, int width, int height) {
        super(nativeInput);
        this.width = width;
        this.height = height;
    }

    @Override
    public void open(Decoder decoder) {
        super.open(decoder);
        // This guard keeps a repeated open from starting a second producer; close clears
        // workerThread so a later open starts a new one.
        if(this.workerThread == null) {
            workerThread = new Thread(new FrameProducer(decoder));
            workerThread.setName("Input");
            workerThread.start();
        }
    }

    @Override
    public Decoder.VideoFormat getFormat(Decoder decoder) {
        log.trace("+");
        Decoder.VideoFormat fmt = super.getFormat(decoder);
        log.trace("- fmt:{}",fmt);

        // The superclass format is still fetched even after the end has been reached.
        if(ended)
            return null;

        return fmt;
    }

    private class QueuedFrame{
        private Decoder.VideoBufferInfo info;

        private ByteBuffer buffer;

        public QueuedFrame(Decoder.VideoBufferInfo info, ByteBuffer buffer) {
            this.info =info;
            this.buffer = buffer;
        }
    }

    @Override
    public Decoder.VideoBufferInfo processBuffer(Decoder decoder, ByteBuffer buffer){
        log.trace("+");
        Decoder.VideoBufferInfo holder;
        try {
            // take blocks until the producer has queued a frame.
            QueuedFrame frame = this.frameQueue.take();
            holder = frame.info;
            buffer.put(frame.buffer);
            ((Buffer) buffer).rewind();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt flag is restored, and the null holder is treated as the end of the
            // stream.
            Thread.currentThread().interrupt();
            holder = null;
        }

        // For example, a queued frame with size 0 sets ended, and the decoder receives null.
        ended = (holder == null) || (holder.size == 0);
        log.trace("-");

        return ended?null:holder;
    }

    @Override
    public void close(Decoder decoder) {
        // The interrupt comes before the close that unblocks the producer's read, so the producer
        // leaves its loop instead of reading the closed input again.
        if (workerThread != null)
            workerThread.interrupt();
        super.close(decoder);
        try {
            if ((workerThread != null)) {
                // join waits until the producer has left its loop before the listener is closed.
                workerThread.join();
                workerThread = null;
            }
        } catch (InterruptedException e) {
            log.warn("Failed to join worker", e);
            Thread.currentThread().interrupt();
        }

        if(listener != null)
            listener.close();
    }

    /**
     * The listener is told the remaining queue capacity after each dropped frame and is closed at
     * the end of close.
     */
    private BufferQueueListener listener = null;

    interface BufferQueueListener{
        void onRemainingChanged(int cnt);

        void close();
    }

    private class FrameProducer implements Runnable {
        Decoder decoder;

        public FrameProducer(Decoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public void run() {
            while(!Thread.currentThread().isInterrupted()) {
                // Each pass allocates a new buffer of width*height*4 bytes, so queued frames never
                // share memory; 1920x1080 gives 8,294,400 bytes.
                ByteBuffer frameBuffer = ByteBuffer.allocateDirect(width * height * 4);

                // VideoDecodeInput.super reaches the forwarder's processBuffer directly, bypassing
                // this class's override, which reads from the queue.
                Decoder.VideoBufferInfo holder = VideoDecodeInput.super.processBuffer(decoder, frameBuffer);
                QueuedFrame frame = new QueuedFrame(holder, frameBuffer);
                // Only this thread adds to the queue, so after taking one frame there is room. For
                // example, with five frames waiting the oldest is removed and the listener
                // receives 1.
                if (frameQueue.remainingCapacity() == 0) {
                    //Drop the oldest frame when the queue is full.
                    try {
                        frameQueue.take();
                        if(listener != null)
                            listener.onRemainingChanged(frameQueue.remainingCapacity());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
                // offer does not block; it inserts because a slot was freed above or was already
                // free.
                frameQueue.offer(frame);
            }
        }
    }

    public void setListener(BufferQueueListener listener){
        this.listener = listener;
    }
}
