/*
 * Shows a full-screen SurfaceView on a presentation-category display other than the activity's
 * own, and reports that surface's lifecycle, activity state and touches to a Backend. refresh
 * picks or keeps a display and shows a Pane there. detach, setEnabled(false) and close tear the
 * Pane down. The Pane tags each surface with a number from a static counter, and every backend
 * call carries it, so calls for a retired surface can be told apart. Touches are scaled to surface
 * pixels, mapped into content coordinates by SecondaryTouchRouter, and forwarded only while the
 * pane is active. Every public method must run on the main thread.
 */
package com.wellenor.hades2.dualscreen;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public final class SecondaryDisplayController implements AutoCloseable {
    /**
     * Calls for one surface share a generation: surfaceAvailable comes first, then
     * activeChanged(false), possibly activeChanged(true), and surfaceDestroyed ends it.
     */
    public interface Backend {
        void surfaceAvailable(long generation, Surface surface,
                SecondaryViewport viewport);

        void surfaceChanged(long generation, SecondaryViewport viewport);

        void surfaceDestroyed(long generation);

        void activeChanged(long generation, boolean active);

        void touch(long generation, int action, int pointerId, float x, float y, long timeMillis);
    }

    /**
     * Shared by every controller and touched only on the main thread. It starts at 1 because a
     * generation of 0 means no surface has been handed to the backend.
     */
    private static long nextGeneration = 1L;

    private final Activity activity;
    private final DisplayManager displays;
    private final Backend backend;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean enabled;
    private boolean closed;
    private boolean hostActive;
    /**
     * Zero until setContentSize is called; while zero the viewport uses the surface size as the
     * content size.
     */
    private int contentWidth;
    private int contentHeight;
    private Pane pane;

    private final DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            refresh();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // Only removal of the display the pane is on matters. Detaching first leaves pane
            // null, so refresh looks for another display instead of keeping the dead one.
            if (pane != null && pane.getDisplay().getDisplayId() == displayId) {
                detach();
                refresh();
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // A state change on the current display, such as turning off, goes through refresh,
            // which re-evaluates active or replaces the pane.
            if (pane != null && pane.getDisplay().getDisplayId() == displayId) refresh();
        }
    };

    public SecondaryDisplayController(Activity activity, Backend backend) {
        requireMain();
        if (activity == null || backend == null) throw new NullPointerException();
        this.activity = activity;
        this.backend = backend;
        displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void setEnabled(boolean value) {
        requireMain();
        // Returning on an unchanged value keeps listener register and unregister calls paired.
        if (closed || enabled == value) return;
        enabled = value;
        if (value) {
            displays.registerDisplayListener(listener, main);
            refresh();
        } else {
            displays.unregisterDisplayListener(listener);
            detach();
        }
    }

    public void setHostActive(boolean value) {
        requireMain();
        if (closed) return;
        // Recorded even with no pane, so a pane created later reads the current value in
        // updateActive.
        hostActive = value;
        if (pane != null) pane.updateActive();
        if (value) refresh();
    }

    public void setContentSize(int width, int height) {
        requireMain();
        // Checked before the closed test, so a bad size throws even after close.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid content size");
        if (closed || (contentWidth == width && contentHeight == height)) return;
        contentWidth = width;
        contentHeight = height;
        if (pane != null) pane.resize();
    }

    /**
     * Keeps the current pane if its display is still listed, valid and not the host's display.
     * Otherwise it detaches and shows a new Pane on the first valid presentation display that is
     * not the host's.
     */
    public void refresh() {
        requireMain();
        if (!enabled || closed || activity.isFinishing() || activity.isDestroyed()) return;
        Display host = activity.getDisplay();
        if (host == null) {
            detach();
            return;
        }
        Display[] candidates = displays.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (pane != null) {
            int current = pane.getDisplay().getDisplayId();
            boolean available = false;
            for (Display display : candidates) {
                if (display.isValid() && display.getDisplayId() == current
                        && current != host.getDisplayId()) {
                    available = true;
                    break;
                }
            }
            if (available) {
                pane.updateActive();
                return;
            }
            detach();
        }
        for (Display display : candidates) {
            if (!display.isValid() || display.getDisplayId() == host.getDisplayId()) continue;
            Pane created = new Pane(display);
            // Assigned before show so a failed show's detach and the dismiss listener both find
            // this pane.
            pane = created;
            // The identity check stops a dismissal of an already replaced pane from clearing its
            // successor.
            created.setOnDismissListener(dialog -> {
                created.releaseSurface();
                if (pane == created) pane = null;
            });
            try {
                created.show();
                return;
            } catch (WindowManager.InvalidDisplayException | WindowManager.BadTokenException e) {
                Log.w("Hades2DualScreen", "Presentation display unavailable", e);
                // After detach the loop goes on and tries the next candidate display.
                detach();
            }
        }
    }

    private void detach() {
        Pane old = pane;
        // Cleared before dismiss, so the dismiss listener's identity check finds a different pane
        // and changes nothing. Releasing first sends surfaceDestroyed before the window goes away.
        pane = null;
        if (old != null) {
            old.releaseSurface();
            old.dismiss();
        }
    }

    public void close() {
        requireMain();
        if (closed) return;
        // Unregistering only when enabled matches the registration made in setEnabled.
        if (enabled) displays.unregisterDisplayListener(listener);
        enabled = false; closed = true;
        detach();
    }

    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Secondary display requires UI thread");
    }

    private final class Pane extends Presentation implements SurfaceHolder.Callback {
        private SurfaceView view;
        /**
         * 0 while no surface has been handed to the backend; set from nextGeneration on the first
         * usable surfaceChanged.
         */
        private long generation;
        private boolean active;
        /**
         * Once set, surfaceChanged ignores further surfaces, so a released pane never starts a
         * second generation.
         */
        private boolean released;
        private int width;
        private int height;
        private final SecondaryTouchRouter touches = new SecondaryTouchRouter(
                (action, id, x, y, time) -> {
                    // Drops router output while no generation exists, such as the cancels sent by
                    // setViewport before the first surfaceAvailable.
                    if (generation != 0) backend.touch(generation, action, id, x, y, time);
                });

        Pane(Display display) { super(activity, display); }

        @Override
        protected void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            Window window = getWindow();
            // Not focusable, so key input stays with the host activity. The two dispatch overrides
            // below also return false for keys and generic motion.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDecorFitsSystemWindows(false);
            view = new SurfaceView(getContext());
            view.setFocusable(false); view.setFocusableInTouchMode(false);
            view.getHolder().addCallback(this);
            view.setOnTouchListener((v, event) -> onSecondaryTouch(event));
            setContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WindowInsetsController insets = window.getInsetsController();
            if (insets != null) {
                insets.hide(WindowInsets.Type.systemBars());
                insets.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }

        @Override public boolean dispatchKeyEvent(KeyEvent event) { return false; }
        @Override public boolean dispatchGenericMotionEvent(MotionEvent event) { return false; }

        @Override public void surfaceCreated(SurfaceHolder holder) {}

        @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Zero sizes and invalid surfaces are ignored, so the backend never gets a surface it
            // cannot draw to.
            if (released || w <= 0 || h <= 0 || !holder.getSurface().isValid()) return;
            width = w; height = h;
            // setViewport cancels pointers mapped with the old size before the new mapping
            // applies.
            touches.setViewport(viewport(), SystemClock.uptimeMillis());
            // The first usable size opens a generation and reports it inactive, then updateActive
            // may switch it to active. Later sizes only send surfaceChanged.
            if (generation == 0) {
                generation = nextGeneration++;
                backend.surfaceAvailable(generation, holder.getSurface(), viewport());
                backend.activeChanged(generation, false);
                updateActive();
            } else backend.surfaceChanged(generation, viewport());
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) { retireGeneration(); }

        /**
         * With no content size set, a 1920x1080 surface gets 1920x1080 content: scale 1 and no
         * bars.
         */
        private SecondaryViewport viewport() {
            return new SecondaryViewport(width, height,
                    contentWidth > 0 ? contentWidth : width,
                    contentHeight > 0 ? contentHeight : height);
        }

        void resize() {
            if (generation == 0) return;
            touches.setViewport(viewport(), SystemClock.uptimeMillis());
            backend.surfaceChanged(generation, viewport());
        }

        /**
         * Active needs the host active and this display valid and not off. Touches are cancelled
         * before activeChanged(false), so the backend gets their cancels first.
         */
        void updateActive() {
            boolean value = hostActive && getDisplay().isValid()
                    && getDisplay().getState() != Display.STATE_OFF;
            if (generation == 0 || active == value) return;
            if (!value) touches.cancel(SystemClock.uptimeMillis());
            active = value;
            backend.activeChanged(generation, active);
        }

        private boolean onSecondaryTouch(MotionEvent event) {
            // Returns true even when the event is ignored, so the view consumes every touch.
            if (!active || generation == 0 || released || view.getWidth() <= 0
                    || view.getHeight() <= 0) return true;
            int index = event.getActionIndex();
            int id = event.getPointerId(index); long time = event.getEventTime();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A first-finger down starts a new gesture, so any pointers still tracked are
                    // cancelled before it.
                    touches.cancel(time);
                    touches.down(id, surfaceX(event, index), surfaceY(event, index), time);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touches.down(id, surfaceX(event, index), surfaceY(event, index), time);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move event carries positions for every pointer, so each is forwarded, not
                    // only the one at the action index.
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        touches.move(event.getPointerId(i), surfaceX(event, i),
                                surfaceY(event, i), time);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    touches.up(id, surfaceX(event, index), surfaceY(event, index), time);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touches.cancel(time);
                    break;
                default:
                    break;
            }
            return true;
        }

        private float surfaceX(MotionEvent event, int index) {
            // Converts view pixels to surface pixels. With a view 960 wide and a surface 1920
            // wide, x=100 becomes 200.
            return event.getX(index) * width / view.getWidth();
        }

        private float surfaceY(MotionEvent event, int index) {
            return event.getY(index) * height / view.getHeight();
        }

        private void retireGeneration() {
            if (generation == 0) return;
            // Cancels are sent while generation is still set, so the sink forwards them before
            // surfaceDestroyed.
            touches.cancel(SystemClock.uptimeMillis());
            long retired = generation;
            // Zeroed before calling the backend, so a repeat call from stop or dismiss returns
            // early.
            generation = 0; active = false;
            backend.surfaceDestroyed(retired);
        }

        void releaseSurface() {
            released = true;
            retireGeneration();
        }

        @Override protected void onStop() { releaseSurface(); super.onStop(); }
    }
}
