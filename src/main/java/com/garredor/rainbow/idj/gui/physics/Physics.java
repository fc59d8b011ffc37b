package com.garredor.rainbow.idj.gui.physics;

import android.content.Context;
import android.util.Log;

import com.garredor.rainbow.idj.Tools;

import java.util.Vector;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.JointDef;
import org.jbox2d.dynamics.joints.JointType;
import org.jbox2d.dynamics.joints.MouseJoint;
import org.jbox2d.dynamics.joints.MouseJointDef;
import org.jbox2d.dynamics.joints.RevoluteJointDef;

/**
 * Runs one JBox2D world on a background thread. Other threads queue bodies and joints, and the
 * thread applies the queues between steps.
 */
public class Physics
{
	/**
	 * Max iterations for resolving velocity contraints in a time step
	 */
	public static final int velIterations = 6;
	
	/**
	 * Max iterations for resolving position contraints in a time step
	 */
	public static final int posIterations = 2;
	
	/**
	 * Step frequency in seconds of the physics thread
	 */
	public static final float stepFrequency = 1f / 60f; // 1/60th of a second
	
	/**
	 * 320 pixels per meter until InitScreenWorldMapping replaces it with 320 dp in pixels, for
	 * example 640 at density 2.
	 */
	private static float PPM = 320; // pixels per meters
	
	public static DebugDrawView DEBUG_DRAW_VIEW = null;
	
	private static Vec2 gravity = new Vec2(0f, 0f);
	
	private static PhysicsThread pThread = null;
	
	private static class PhysicsThread extends Thread
	{
		private volatile boolean running = false;
		
		private World physicsWorld = null;
		
		private long _previousDebugTime = 0;
		
		public boolean stop = false;
		
		public Vec2 getGravity()
		{
			if(physicsWorld != null)
			{
				return physicsWorld.getGravity();
			}
			return null;
		}
		
		public boolean isRunning()
		{
			return running;
		}
		
		@Override
		public void run()
		{
			running = true;
			
			// -- JBOX2D World initialization -- //
			physicsWorld = new World(Physics.gravity); // create the world with the gravity last set
			physicsWorld.setAllowSleep(true);
			
			// --------------------------------- //
			
			//The queues are filled from other threads and processed here at the beginning of each step.
			//The thread stops once no body is left.
			while(!stop)
			{
				// At 60 steps per second the budget is about 16.67 ms. A 5 ms step then sleeps
				// (long)11.67 = 11 ms, and a step over budget does not sleep.
				long startingTime = System.currentTimeMillis();
				
				// Joints are removed before bodies, because destroying a body also destroys its
				// joints. Bodies are added before joints, so a joint queued with a new anchor
				// point finds that body in the same step.
				removeWaitingJoints();
				
				removeWaitingObjects();
				
				addWaitingObjects();
				
				addWaitingJoints();
				
				physicsWorld.step(stepFrequency, velIterations, posIterations);
				
				for(PhysicsDependantObject obj: Physics.currentObjectList)
				{
					obj.onWorldStep();
				}
				
				// With no bodies left the thread ends. The next requestBodyCreation then starts a
				// new thread with a fresh world. Decided under the lock of requestBodyCreation, so
				// a request either keeps this thread or sees it stopping.
				synchronized(Physics.class)
				{
					if(bodyCount == 0)
					{
						stop = true;
					}
				}
				
				long delta = System.currentTimeMillis() - startingTime;
				// sleep for the rest of the step
				if(delta < stepFrequency * 1000)
				{
					try
					{
						Thread.sleep((long)(stepFrequency * 1000 - delta));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			running = false;
		}
		
		public void setGravity(Vec2 a_gravity)
		{
			if(physicsWorld != null)
			{
				physicsWorld.setGravity(a_gravity);
			}
		}

		/**
		 * Create the physics objects when at the beginning of the next world step
		 */
		private void addWaitingObjects()
		{
			// Checking the size first avoids taking the lock when nothing is queued. Entries added
			// after the check wait for the next step.
			if(Physics.bodyCreateQ.size() > 0)
			{
				synchronized(Physics.bodyCreateQ)
				{
					for(PhysicsDependantObject obj : Physics.bodyCreateQ)
					{
						Body body = physicsWorld.createBody(obj.getBodyDef());
						obj.onBodyCreation(body);
						Physics.currentObjectList.add(obj);
					}
					
					Physics.bodyCreateQ.clear();
				}
			}
		}
		
		/**
		 * Create the waiting joints at the beginning of the next world step, once both bodies exist
		 */
		private void addWaitingJoints()
		{
			if(Physics.jointCreateQ.size() > 0)
			{
				synchronized(Physics.jointCreateQ)
				{
					for(JointCreationInfos infos : Physics.jointCreateQ)
					{
						Body bodyA = infos.objectA.getBody();
						Body bodyB = infos.objectB.getBody();
						
						// A joint whose bodies do not exist yet is skipped, and the clear() below
						// drops it.
						if(bodyA == null || bodyB == null)
						{
							continue;
						}
						
						JointDef jd = null;
						
						switch(infos.jointType)
						{
							case MOUSE:
								// The mouse joint's bodyA is a new dynamic body, not the anchor
								// point's body. The target starts at B's center plus anchorInB and
								// is moved to anchorInA once the joint exists.
								BodyDef tmpBodyDef = new BodyDef();
								tmpBodyDef.type = BodyType.DYNAMIC;
								
								MouseJointDef mjd = new MouseJointDef();
								
								mjd.bodyA = physicsWorld.createBody(tmpBodyDef);
								mjd.bodyB = bodyB;
								mjd.target.set(bodyB.getWorldCenter());
								mjd.target.addLocal(infos.anchorInB);
								mjd.dampingRatio = infos.damping;
								mjd.frequencyHz = infos.frequency;
								// Caps the force the joint can use to pull the body toward its
								// target.
								mjd.maxForce = 10;
								
								jd = mjd;
								
							break;
							
							case DISTANCE:
								DistanceJointDef djd = new DistanceJointDef();
								djd.initialize(bodyA, bodyB, bodyA.getWorldCenter().add(infos.anchorInA), bodyB.getWorldCenter().add(infos.anchorInB));
								djd.length = infos.length;
								djd.frequencyHz = infos.frequency;
								djd.dampingRatio = infos.damping;
								
								jd = djd;
								
							break;
							
							case REVOLUTE:
								RevoluteJointDef rjd = new RevoluteJointDef();
								rjd.initialize(bodyA, bodyB, bodyA.getWorldCenter().addLocal(infos.anchorInA));
								rjd.referenceAngle = 0.0f;
								
								jd = rjd;
							break;
							
							default:
								jd = null;
							break;
						}
						
						
						
						infos.jointObject = physicsWorld.createJoint(jd);
						Physics.currentJointList.add(infos);
						
						// The world allows sleep, so the bodies are woken to make the new joint
						// take effect.
						bodyA.setAwake(true);
						bodyB.setAwake(true);
						
						if(infos.jointType == JointType.MOUSE)
						{
							((MouseJoint)(infos.jointObject)).setTarget(infos.anchorInA);
						}
					}
					
					Physics.jointCreateQ.clear();
				}
			}
		}
		
		/**
		 * Remove the physics objects at the beginning of the next world step if awaiting
		 */
		private void removeWaitingJoints()
		{
			if(Physics.jointDestroyQ.size() > 0)
			{
				synchronized(Physics.jointDestroyQ)
				{
					for(JointCreationInfos infos: Physics.jointDestroyQ)
					{
						physicsWorld.destroyJoint(infos.jointObject);
						
						Physics.currentJointList.remove(infos);
					}
					
					Physics.jointDestroyQ.clear();
				}
			}
		}
		
		/**
		 * Remove the physics objects at the beginning of the next world step if awaiting
		 */
		private void removeWaitingObjects()
		{
			if(Physics.bodyDestroyQ.size() > 0)
			{
				synchronized(Physics.bodyDestroyQ)
				{
					for(PhysicsDependantObject obj : Physics.bodyDestroyQ)
					{
						physicsWorld.destroyBody(obj.getBody());
						Physics.currentObjectList.remove(obj);
						
						// Balances the increment in requestBodyCreation, under the same lock.
						// Reaching zero stops the thread.
						synchronized(Physics.class)
						{
							bodyCount--;
						}
					}
					
					Physics.bodyDestroyQ.clear();
				}
			}
		}
	}
	
	/**
	 * Queues an anchor body and a mouse joint, which are both created on the next step. Length is
	 * only read for distance joints.
	 */
	public static void attachObjectToPoint(PhysicsDependantObject objectToAttachTo, Vec2 contactPointOnObjectLocal, Vec2 pointToAttachTo, float length, float frequency, float damping, Context context)
	{
		Log.d("PHYSICS", "attach object " + objectToAttachTo.toString() + " at coord " + contactPointOnObjectLocal.toString() + " to point " + pointToAttachTo.toString() + " with lenght " + length);
		
		//All bodies require a location in space, we create one (an anchorpoint)
		AnchorPoint anchorPoint = new AnchorPoint(context, pointToAttachTo);
		Physics.requestBodyCreation(anchorPoint);
		
		//Joints build are stored here
		JointCreationInfos jDef = new JointCreationInfos();
		jDef.jointType = JointType.MOUSE;
		jDef.objectA = anchorPoint;
		jDef.anchorInA = pointToAttachTo;
		jDef.objectB = objectToAttachTo;
		jDef.anchorInB = contactPointOnObjectLocal;
		jDef.frequency = frequency;
		jDef.damping = damping;
		jDef.length = length;
		
		Physics.jointCreateQ.add(jDef);
	}
	
	public static float degreesToRadians(float a_degrees)
	{
		// 90 degrees gives PI/2, about 1.5708.
		return (float)(a_degrees / 180f * Math.PI);
	}
	
	public static void destroyBody(PhysicsDependantObject a_object)
	{
		Physics.bodyDestroyQ.add(a_object);
	}
	
	public static Vec2 getGravity()
	{
		return gravity;
	}

	public static void InitScreenWorldMapping(Context a_context)
	{
		PPM = Tools.getPixelsFromDip(320f, a_context);
	}
	
	public static void makeObjectRevoluteAroundItsCenter(Context a_context, PhysicsDependantObject a_object)
	{
		makeObjectRevoluteAroundPoint(a_context, a_object, null);
	}
	
	public static void makeObjectRevoluteAroundPoint(Context a_context, PhysicsDependantObject a_object, Vec2 a_pointRevolveAround)
	{
		if(a_pointRevolveAround == null)
		{
			// This path needs the object's body to already exist.
			a_pointRevolveAround = a_object.getBody().getWorldCenter();
		}
		
		Log.d("PHYSICS", "makeObject " + a_object.toString() + " RevoluteAroundPoint " + a_pointRevolveAround.toString());
		AnchorPoint anchorPoint = new AnchorPoint(a_context, a_pointRevolveAround);
		Physics.requestBodyCreation(anchorPoint);
		
		//Joints build are stored here
		JointCreationInfos jDef = new JointCreationInfos();
		jDef.jointType = JointType.REVOLUTE;
		jDef.objectA = anchorPoint;
		jDef.objectB = a_object;
		
		Physics.jointCreateQ.add(jDef);
	}
	
	public static float radiansToDegrees(float a_radians)
	{
		return (float)(180f * a_radians / Math.PI);
	}
	
	public static void removeAllAttachmentsToObject(PhysicsDependantObject a_object, JointType a_jointType)
	{
		synchronized(Physics.currentJointList)
		{
			for(JointCreationInfos infos: Physics.currentJointList)
			{
				// Matches joints of the given type with the object at either end. The anchor
				// bodies are queued for destruction with the joint, and the joint is removed first
				// on the next step.
				if(infos.jointType == a_jointType && (infos.objectA == a_object || infos.objectB == a_object))
				{
					// Destroy the anchorpoint after having it disassociated from the joint
					if(infos.objectB instanceof AnchorPoint)
					{
						destroyBody(infos.objectB);
					}
					
					if(infos.objectA instanceof AnchorPoint)
					{
						destroyBody(infos.objectA);
					}
					
					Physics.jointDestroyQ.add(infos);
				}
			}
		}
	}

	public static synchronized void requestBodyCreation(PhysicsDependantObject a_object)
	{
		synchronized(Physics.bodyCreateQ)
		{
			Physics.bodyCreateQ.add(a_object);
		}
		
		// No thread yet, or the last one is stopping. Waiting for it keeps a single world thread
		// at a time. A thread that is not stopping takes the body at its next step.
		if(pThread == null || pThread.stop)
		{
			if(pThread != null)
			{
				while(pThread.isRunning()); // wait for the previous thread to finish
			}
					
			pThread = new PhysicsThread();
			pThread.start();
		}
		
		// Counts every request, including anchor points. It is only decremented when a body is
		// destroyed. The thread reads the count under this method's lock, so never before this.
		bodyCount++;
	}

	public static float screenToWorld(float a_input)
	{
		return a_input / PPM;
	}
	
	public static Vec2 screenToWorld(Vec2 a_input)
	{
		return new Vec2(a_input.x / PPM, a_input.y / PPM);
	}
	
	public static void setGravity(Vec2 a_gravity)
	{
		// Applied to the running world, if any.
		if(pThread != null)
		{
			pThread.setGravity(a_gravity);
		}
		gravity = a_gravity;
	}
	
	public static float worldToScreen(float a_input){
		return a_input * PPM;
	}
	
	public static Vec2 worldToScreen(Vec2 a_input)
	{
		return new Vec2(a_input.x * PPM, a_input.y * PPM);
	}
	
	/**
	 * Describes a joint to create between two objects, with its anchors and parameters.
	 */
	public static class JointCreationInfos
	{
		public PhysicsDependantObject objectA, objectB;
		public Vec2 anchorInA = new Vec2();
		public Vec2 anchorInB = new Vec2();
		public JointType jointType;
		public Joint jointObject;
		public float frequency;
		public float damping;
		public float length;
		
		public JointCreationInfos()
		{
			
		}
	}
	
	/**
	 * Shared between caller threads and the physics thread. The thread empties each queue under
	 * its lock.
	 */
	private static final Vector<PhysicsDependantObject> bodyDestroyQ = new Vector<PhysicsDependantObject>();
	private static final Vector<PhysicsDependantObject> bodyCreateQ = new Vector<PhysicsDependantObject>();
	private static final Vector<PhysicsDependantObject> currentObjectList = new Vector<PhysicsDependantObject>();
	
	private static final Vector<JointCreationInfos> jointCreateQ = new Vector<JointCreationInfos>();
	private static final Vector<JointCreationInfos> jointDestroyQ = new Vector<JointCreationInfos>();
	private static final Vector<JointCreationInfos> currentJointList = new Vector<JointCreationInfos>();
	
	private static int bodyCount = 0;
}
