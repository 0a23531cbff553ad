package com.ixtavik.project.media.glec;

/**
 * The render thread's loop: renders one frame per frame interval until stop, then releases the
 * renderer.
 */
public class EGLRenderWorker implements Runnable {
    private final EGLRender render;
    private volatile boolean running = true;

    public EGLRenderWorker(EGLRender render) {
        this.render = render;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        render.makeCurrent();
        long next = System.nanoTime();
        while (running) {
            render.renderFrame(next);
            next += render.frameIntervalNs;
            long waitNs = next - System.nanoTime();
            if (waitNs > 0) {
                try {
                    Thread.sleep(waitNs / 1000000, (int) (waitNs % 1000000));
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
        render.release();
    }
}
