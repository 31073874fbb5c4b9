/*
 * Stand-in for the AMap SDK (com.amap.api), which is a map renderer with native code and a client of AMap's
 * servers and can't be had here. It holds only the members the app calls.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A plain view holding its {@link AMap}: it draws no tiles; a drag pans the camera, a tap clicks the map. */
public class MapView extends FrameLayout {
    private final AMap map;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        map = new AMap(context.getResources().getDisplayMetrics().density);
        setBackgroundColor(0xFFECE8DF);
    }

    public AMap getMap() { return map; }

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x; downY = lastY = y; dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) < 8 * getResources().getDisplayMetrics().density) return true;
                dragging = true;
                map.dragBy(lastX - x, lastY - y);   // 拖动方向与相机移动方向相反
                lastX = x; lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) map.dragEnded(); else map.tap(x - getWidth() / 2f, y - getHeight() / 2f);
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }
}
