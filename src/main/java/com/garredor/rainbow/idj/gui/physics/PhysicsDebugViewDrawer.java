/*
 * Turns JBox2D debug-draw callbacks into Android shapes in screen coordinates. Each world point
 * and radius is converted with Physics.worldToScreen, and the resulting Path or Rect is handed to
 * the DebugDrawView in VIEW_CANVAS. When VIEW_CANVAS is null the shape is not shown and the call
 * is only logged. Colors are ignored. Points and circles are reduced to drawSolidCircle, and solid
 * polygons to the outline built by drawPolygon.
 */
package com.garredor.rainbow.idj.gui.physics;

import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import org.jbox2d.callbacks.DebugDraw;
import org.jbox2d.common.Color3f;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;

public class PhysicsDebugViewDrawer extends DebugDraw {

    private static final String TAG = "Box2D";

    /**
     * Set by every constructor call, so it holds the most recently created drawer.
     */
    public static PhysicsDebugViewDrawer screen;

    public DebugDrawView VIEW_CANVAS;

    public PhysicsDebugViewDrawer() {
        super(null);
        screen = this;

        // The flag value 31 is handed unchanged to the DebugDraw base.
        this.setFlags(31);
    }

    @Override
    public void drawCircle(Vec2 center, float radius, Color3f color) {
        this.drawSolidCircle(center, radius, null, color);
    }

    @Override
    public void drawPoint(Vec2 center, float radius, Color3f color) {
        // The radius argument is ignored: every point becomes a circle of world radius 10, which
        // drawSolidCircle then converts to screen units.
        drawCircle(center, 10, color);
        Log.v(TAG, "drawPoint");
    }

    @Override
    public void drawPolygon(Vec2[] vertices, int vertexCount, Color3f color) {

        Path p = new Path();

        for(int i = 0; i < vertexCount; i++){
            // Wraps the last vertex back to index 0 so the outline closes; with 4 vertices, i=3
            // gives 3+1-4=0.
            int nexti = i+1 < vertexCount ? i+1 : i+1-vertexCount;

            Vec2 screenP1 = Physics.worldToScreen(vertices[i]);
            Vec2 screenP2 = Physics.worldToScreen(vertices[nexti]);
            // Each edge starts where the previous one ended, so the edges join into one connected
            // outline; on the first edge this call starts the path.
            p.setLastPoint(screenP1.x, screenP1.y);
            p.lineTo(screenP2.x, screenP2.y);
        }
        if(VIEW_CANVAS != null)
        VIEW_CANVAS.addPath(p);

        Log.v(TAG, "drawPolygon");

    }

    @Override
    public void drawSegment(Vec2 p1, Vec2 p2, Color3f color) {
        Vec2 screenP1 = Physics.worldToScreen(p1);
        Vec2 screenP2 = Physics.worldToScreen(p2);

        if(VIEW_CANVAS != null) {
            Path p = new Path();
            p.setLastPoint(screenP1.x, screenP1.y);

            // Endpoints are marked by small circles of radius 2 in screen pixels.
            p.addCircle(screenP1.x, screenP1.y, 2, Path.Direction.CW);
            p.lineTo(screenP2.x, screenP2.y);
            p.addCircle(screenP2.x, screenP2.y, 2, Path.Direction.CW);

            VIEW_CANVAS.addPath(p);
        }
        Log.v(TAG, "drawSegment from " + screenP1 + " to " + screenP2);
    }

    @Override
    public void drawSolidCircle(Vec2 center, float radius, Vec2 axis, Color3f color) {
        Vec2 screenCenter = Physics.worldToScreen(center);
        float screenRadius = Physics.worldToScreen(radius);

        // The circle's bounding box is truncated to int pixels; axis is passed through and is null
        // when reached from drawCircle.
        if(VIEW_CANVAS != null)
        VIEW_CANVAS.addCircle(new Rect((int)(screenCenter.x-screenRadius), (int)(screenCenter.y-screenRadius), (int)(screenCenter.x+screenRadius), (int)(screenCenter.y+screenRadius)), axis);

        Log.v(TAG, "CIRCLE Center (" + screenCenter.toString() + ") radius " + screenRadius);
    }

    @Override
    public void drawSolidPolygon(Vec2[] vertices, int vertexCount, Color3f color) {
        drawPolygon(vertices, vertexCount, color);
    }

    /**
     * Text and transforms are accepted but produce no output.
     */
    @Override
    public void drawString(float x, float y, String text, Color3f color) {
    }

    @Override
    public void drawTransform(Transform xf) {
    }


}
