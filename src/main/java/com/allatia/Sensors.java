/*
 * Forwards device orientation from the rotation-vector sensor to native code as three key-state
 * values. onCreate looks up the sensor and registers this object as its listener. onPause
 * unregisters it and onResume registers it again, so updates arrive only between resume and pause.
 * Each event becomes a rotation matrix, then azimuth, pitch and roll in radians, which are pushed
 * to native code.
 */
package com.allatia;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Sensors implements SimpleComponent, SensorEventListener {
	
    public SensorManager mSensorManager;
    public Sensor mSensor;
    /**
     * Key codes for the native side: X carries pitch, Y carries roll, Z carries azimuth.
     */
    public static final int  K_ROTATION_X     = 1640;
	public static final int  K_ROTATION_Y     = 1641;
	public static final int  K_ROTATION_Z     = 1642;

	public JNexusInterface parent;
	
	@Override
	public void onCreate(JNexusInterface ctx) {
        parent = ctx;
        mSensorManager = (SensorManager) parent.getSystemService(parent.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // On a device without this sensor mSensor stays null and no updates are ever delivered;
        // onResume makes the same check.
        if (mSensor != null)
        	mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	@Override
	public void onDestroy(JNexusInterface ctx) {}
	
	@Override
	public void onStart(JNexusInterface ctx) {}

	@Override
	public void onStop(JNexusInterface ctx) {}

	@Override
	public void onPause(JNexusInterface ctx) {
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	public void onResume(JNexusInterface ctx) {
		if (mSensor != null)
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public String CallExtension(Object me, String extension, String params) {
		return "NOTPROCESSED";
	}

	  @Override
	  public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

	        // calculate the rotation matrix
	        SensorManager.getRotationMatrixFromVector( rMat, event.values );
	        // orientation angles in radians: azimuth, pitch, roll
	        float azimuth = SensorManager.getOrientation( rMat, orientation )[0];
	        // getOrientation fills and returns the orientation buffer, so each call recomputes the
	        // same three angles from rMat.
	        float pitch = SensorManager.getOrientation( rMat, orientation )[1];
	        float roll = SensorManager.getOrientation( rMat, orientation )[2];
			NativeFunctions.update_keystate_f(K_ROTATION_X, pitch);
			NativeFunctions.update_keystate_f(K_ROTATION_Y, roll);
			NativeFunctions.update_keystate_f(K_ROTATION_Z, azimuth);
		}
	  }

	  /**
	   * Reused buffers for every event instead of new arrays: a 3x3 rotation matrix and the three
	   * orientation angles.
	   */
	  public float[] rMat = new float[9] ;
	  public float[] orientation = new float[3] ;
	  
	  @Override
	  public void onAccuracyChanged(Sensor sensor, int accuracy) {
	  }

}
