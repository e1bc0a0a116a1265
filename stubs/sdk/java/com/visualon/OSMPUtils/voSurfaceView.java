// Stand-in for VisualOn OSMP+ voSurfaceView: a SurfaceView whose holder callbacks follow attach, size and detach.
package com.visualon.OSMPUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The view the player renders into. Its holder keeps its own callbacks and reports the surface as
 * created (then changed, with the view's size) shortly after the view is attached to a window,
 * changed when the view's size changes, and destroyed when it is detached. So the callbacks also
 * fire under Robolectric, where a SurfaceView's surface never appears. Everything else goes to the
 * SurfaceView's own holder.
 */
public class voSurfaceView extends SurfaceView {

    private final Holder holder = new Holder();
    private boolean created;

    /** Posted on attach, so the creator can add its callback after adding the view. */
    private final Runnable create = new Runnable() {
        @Override
        public void run() {
            created = true;
            holder.creating = true;
            for (SurfaceHolder.Callback c : holder.callbacks()) {
                c.surfaceCreated(holder);
            }
            holder.creating = false;
            changed.run();
        }
    };

    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            if (created) {
                for (SurfaceHolder.Callback c : holder.callbacks()) {
                    c.surfaceChanged(holder, holder.format, getWidth(), getHeight());
                }
            }
        }
    };

    public voSurfaceView(Context context) {
        super(context);
    }

    @Override
    public SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(create);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (created) {
            post(changed);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(create);
        removeCallbacks(changed);
        if (created) {
            created = false;
            for (SurfaceHolder.Callback c : holder.callbacks()) {
                c.surfaceDestroyed(holder);
            }
        }
        super.onDetachedFromWindow();
    }

    private SurfaceHolder base() {
        return voSurfaceView.super.getHolder();
    }

    private final class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        private int format = PixelFormat.OPAQUE;
        private boolean creating;

        /** A copy, so callbacks may add or remove callbacks while being called. */
        Callback[] callbacks() {
            return callbacks.toArray(new Callback[0]);
        }

        @Override
        public void addCallback(Callback callback) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setType(int type) {
            base().setType(type);
        }

        @Override
        public void setFixedSize(int width, int height) {
            base().setFixedSize(width, height);
        }

        @Override
        public void setSizeFromLayout() {
            base().setSizeFromLayout();
        }

        @Override
        public void setFormat(int format) {
            this.format = format;
            base().setFormat(format);
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            base().setKeepScreenOn(screenOn);
        }

        @Override
        public Canvas lockCanvas() {
            return base().lockCanvas();
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return base().lockCanvas(dirty);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            base().unlockCanvasAndPost(canvas);
        }

        @Override
        public Rect getSurfaceFrame() {
            return base().getSurfaceFrame();
        }

        @Override
        public Surface getSurface() {
            return base().getSurface();
        }
    }
}
