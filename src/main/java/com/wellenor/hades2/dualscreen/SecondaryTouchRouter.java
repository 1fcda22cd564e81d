/*
 * Tracks pointers that went down inside the viewport's content area and forwards their events to a
 * Sink in content coordinates. A pointer that goes down outside the content area is ignored for
 * its whole gesture. A tracked pointer that moves or lifts outside it ends with CANCEL at its last
 * content position.
 */
package com.wellenor.hades2.dualscreen;

import java.util.LinkedHashMap;
import java.util.Map;

final class SecondaryTouchRouter {
    static final int DOWN = 0;
    static final int UP = 1;
    static final int MOVE = 2;
    static final int CANCEL = 3;

    interface Sink { void touch(int action, int pointerId, float x, float y, long time); }

    private final Sink sink;
    /**
     * Insertion order makes cancel report pointers in the order they went down. Each array holds
     * the pointer's last content x and y.
     */
    private final Map<Integer, float[]> pointers = new LinkedHashMap<>();
    private SecondaryViewport viewport;

    SecondaryTouchRouter(Sink sink) { this.sink = sink; }

    void setViewport(SecondaryViewport value, long time) {
        cancel(time);
        viewport = value;
    }

    void down(int id, float x, float y, long time) {
        // A down for an id that is already tracked is dropped, so each pointer gets a single DOWN.
        if (viewport == null || !viewport.contains(x, y) || pointers.containsKey(id)) return;
        float[] position = {viewport.contentX(x), viewport.contentY(y)};
        pointers.put(id, position);
        sink.touch(DOWN, id, position[0], position[1], time);
    }

    void move(int id, float x, float y, long time) {
        float[] position = pointers.get(id);
        if (position == null) return;
        // The viewport is non-null here, because a pointer is only tracked after down succeeded
        // with one.
        if (!viewport.contains(x, y)) {
            pointers.remove(id);
            sink.touch(CANCEL, id, position[0], position[1], time);
            return;
        }
        position[0] = viewport.contentX(x);
        position[1] = viewport.contentY(y);
        sink.touch(MOVE, id, position[0], position[1], time);
    }

    void up(int id, float x, float y, long time) {
        float[] position = pointers.remove(id);
        if (position == null) return;
        if (viewport.contains(x, y)) {
            sink.touch(UP, id, viewport.contentX(x), viewport.contentY(y), time);
        } else {
            sink.touch(CANCEL, id, position[0], position[1], time);
        }
    }

    void cancel(long time) {
        // The map is copied and cleared before the callbacks, so sink calls that re-enter the
        // router see no tracked pointers.
        Map<Integer, float[]> cancelled = new LinkedHashMap<>(pointers);
        pointers.clear();
        for (Map.Entry<Integer, float[]> entry : cancelled.entrySet()) {
            float[] position = entry.getValue();
            sink.touch(CANCEL, entry.getKey(), position[0], position[1], time);
        }
    }
}
