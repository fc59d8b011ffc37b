/*
 * Contract for an object that pairs a JBox2D body with an Android View and follows the world's
 * position and rotation.
 */
package com.garredor.rainbow.idj.gui.physics;

import android.view.View;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;

public interface PhysicsDependantObject {

  /**
   * An interface field is implicitly public static final, so this is a constant 0 shared by every
   * implementer.
   */
  int objectId = 0;

  public void onBodyCreation(Body body);

  public Body getBody();

  public BodyDef getBodyDef();

  public void onWorldStep();

  public View getViewObject();

  public void moveObjectToPosition(Vec2 newPos);

  public void rotateObjectToAngle(float teta);

}
