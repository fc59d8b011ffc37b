/*
 * Gives a joint a fixed end: a static body at the world position passed in, drawn as a green dot.
 * The physics thread calls getBodyDef to create the body, then onBodyCreation, which adds a circle
 * fixture to it.
 */
package com.garredor.rainbow.idj.gui.physics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;

public class AnchorPoint extends AbstractPhysicsDependantView
{
	Vec2 _worldPosition;
	Paint _paint;
	
	public AnchorPoint(Context a_context, Vec2 a_worldPosition)
	{
		super(a_context);
		_worldPosition = a_worldPosition;
		_paint = new Paint();
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(Color.GREEN);
	}

	@Override
	public BodyDef getBodyDef()
	{
		BodyDef out = new BodyDef();
		out.position.set(_worldPosition);
		// A static body is not moved by the simulation, so it holds its end of a joint in place.
		out.type = BodyType.STATIC;
		out.linearDamping = 1.0f;
		return out;
	}
	
	@Override
	public void onBodyCreation(Body a_body)
	{
		super.onBodyCreation(a_body);
		
		CircleShape circle = new CircleShape();
		// The radius is in screen pixels, converted to world units; at 320 pixels per meter, 15 /
		// 320 ≈ 0.047.
		circle.setRadius(Physics.screenToWorld(15f));
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = circle; // set the shape
		fixtureDef.density = 1.0f;
		a_body.createFixture(fixtureDef);
	}
	
	@Override
	protected void onDraw(Canvas a_canvas)
	{
		super.onDraw(a_canvas);
		
		// The world position is converted to pixels on each draw, so the dot is placed by the
		// current pixel-per-meter scale.
		Vec2 pos = Physics.worldToScreen(_worldPosition);
		a_canvas.drawCircle(pos.x, pos.y, 20, _paint);
	}
	
	@Override
	public void onWorldStep()
	{
		
	}

}
