package com.miverix.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.miverix.debug.DebugUtil;

import java.lang.ref.WeakReference;

/**
 * Fragment слушает сенсоры движения и приближения. Класс запрашивает системную нотификацию при следующих событиях:
 * 1. Приближение  или удаление устройства.
 * 2. Остановка и начало движения устройства. Если сенсор движения молчит дольше заданного таймаута, то устройство
 * считается неподвижным.
 * Класс может передавать события пользователю любого класса, если он реализует интерфейс {@link UserSensorFragment.UserEventListener}.
 */
public class UserSensorFragment extends Fragment implements SensorEventListener {

    public static final int PROXIMITY_SENSOR = 0;
    public static final int MOTION_SENSOR = 1;
    /**
     * Used when the arguments carry no MOVE_TIMEOUT, or through
     * Builder.setAccelerateEnabled(boolean).
     */
    private final static int DEFAULT_MOVE_TIMEOUT_MS = 10 * 1000;

    private static final String IS_MOVE_ENABLED = "isMoveEnabled";
    private static final String IS_CLOSE_ENABLED = "isCloseEnable";
    private static final String IS_ENABLED = "isEnabled";
    private static final String MOVE_TIMEOUT = "MOVE_TIMEOUT";
    /**
     * Set when listening starts, so the timeout counts from then until a change above the
     * threshold.
     */
    private long lastMotionTime;
    private int mMoveTimeOut;

    /**
     * Слабая ссылка на класс, который реализует UserEventListener интерфейс, которому отправляются сообщения о событиях.
     */
    private WeakReference<UserEventListener> mWROnUserEventListener = new WeakReference<UserEventListener>(null);

    /**
     * Сенсорный менеджер. Если null - то не поддерживается.
     */
    private SensorManager mSensorManager;
    private boolean isCloseSensorEnabled;
    private boolean isAccelSensorEnabled;

    private boolean isEnabled = false;
    /**
     * Previous and current filtered values, one per axis x, y, z.
     */
    private float [] last_linear_acceleration = new float[3];
    private float [] linear_acceleration = new float[3];
    private long lastReport = 0;

    /**
     * Both start as present, so the first report from each sensor can only be a loss of the user.
     */
    private boolean isUserPresent_accel = true;
    private boolean isUserPresent_proximity = true;
    private Handler proximityDelayHandler;

    public UserSensorFragment() {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Stays null when the service is absent; every later use checks for null.
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Events reach only a host activity that implements UserEventListener. Otherwise the
        // reference stays empty and the first sensor event unregisters everything.
        if (activity instanceof UserEventListener) {
            mWROnUserEventListener = new WeakReference<UserEventListener>((UserEventListener) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Expects arguments as Builder.build sets them. Absent keys read as false.
        this.isCloseSensorEnabled = args.getBoolean(IS_CLOSE_ENABLED);
        this.isAccelSensorEnabled = args.getBoolean(IS_MOVE_ENABLED);
        // Timeout is read only for the motion sensor, otherwise it stays 0.
        if (isAccelSensorEnabled)
            this.mMoveTimeOut = args.getInt(MOVE_TIMEOUT, DEFAULT_MOVE_TIMEOUT_MS);
        // Restores the enabled flag after recreation, so onResume registers the sensors again.
        if (savedInstanceState != null)
            this.isEnabled = savedInstanceState.getBoolean(IS_ENABLED, false);
    }

    @Override
    public void onDetach() {
        // Unregisters all sensors, drops the listener and cancels a pending proximity report, so
        // no callback runs after detach.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mSensorManager = null;
        mWROnUserEventListener.clear();

        if (proximityDelayHandler != null) {
            proximityDelayHandler.removeCallbacksAndMessages(null);
            proximityDelayHandler = null;
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        // isEnabled is kept, so the next onResume registers again.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSensorManager != null && isEnabled) {
            if (isCloseSensorEnabled)
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
            if (isAccelSensorEnabled) {
                lastMotionTime = System.currentTimeMillis();
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_ENABLED, isEnabled);
    }

    /**
     * Filter: new = 0.2 * previous + 0.8 * sample. From previous 0 and sample 0.5 the value is
     * 0.4, a change of 0.4 that counts as motion.
     */
    private final static float LOWPASS_ALF = 0.8f;
    private final static float HIGHPASS_ALF = 1.0f - LOWPASS_ALF;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With the listener gone, events are dropped and all sensors are unregistered.
        UserEventListener cl = mWROnUserEventListener.get();
        if (cl != null) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_PROXIMITY:
                    processProximity(event);
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    processAcceleration(event);
                    break;
            }
        } else {
            if (mSensorManager != null)
                mSensorManager.unregisterListener(this);
        }
    }

    private void processAcceleration(SensorEvent event) {
        // Threshold on the per-axis change of the filtered value, checked on each axis separately.
        final float canal_level = 0.1f;
        for (int i = 0; i < linear_acceleration.length; i++) {
            last_linear_acceleration[i] = linear_acceleration[i];
            linear_acceleration[i] = HIGHPASS_ALF * last_linear_acceleration[i] + LOWPASS_ALF * event.values[i];
            if (Math.abs(linear_acceleration[i] - last_linear_acceleration[i]) > canal_level) {
                lastMotionTime = System.currentTimeMillis();
                lastReport = 0;
            }
        }
        long stopTime = System.currentTimeMillis() - lastMotionTime;
        // Debug builds use a quarter of the timeout: 10000 ms gives 2500 ms.
        boolean isMoved = stopTime <= (DebugUtil.isDebugBuild() ? 0.25f : 1f) * mMoveTimeOut;
        if (stopTime > lastReport + 5* 1000) {
            lastReport = stopTime;
        }
        // The listener is told only when the moving state flips, not on every event.
        if (isMoved != isUserPresent_accel) {
            isUserPresent_accel = isMoved;
            UserEventListener cl = mWROnUserEventListener.get();
            if (cl != null) {
                if (isMoved)
                    cl.onUserBack();
                else
                    cl.onUserGone(MOTION_SENSOR);
            }
        }
    }

    private void processProximity(SensorEvent event) {
        // Any nonzero reading counts as present; 0 counts as gone.
        boolean isUserPresentNow = event.values[0] != 0;
        if (isUserPresentNow != isUserPresent_proximity) {
            // A change is reported after 500 ms. A reading back to the reported state within that
            // time cancels the pending report, so brief flickers are not reported.
            if(proximityDelayHandler == null &&
                    mWROnUserEventListener.get() != null) {

                // Handler() binds to the looper of the thread delivering sensor events.
                proximityDelayHandler = new Handler();
                proximityDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserEventListener cl = mWROnUserEventListener.get();
                        if (cl != null) {
                            if (isUserPresentNow) cl.onUserBack(); else cl.onUserGone(PROXIMITY_SENSOR);
                        }
                        // The committed state changes only when the delay expires, even if the
                        // listener is gone.
                        isUserPresent_proximity = isUserPresentNow;
                        proximityDelayHandler.removeCallbacksAndMessages(null);
                        proximityDelayHandler = null;
                    }
                },500);
            }

        } else if (proximityDelayHandler != null) {
            proximityDelayHandler.removeCallbacksAndMessages(null);
            proximityDelayHandler = null;
        }
    }

    /**
     * Drives the same registration as the lifecycle methods. The flag survives recreation through
     * onSaveInstanceState.
     */
    public void setSensorsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        if (isEnabled) onResume(); else onPause();
    }

    /**
     * Интерфейс для получения событий общения с сенсорами.
     */
    public interface UserEventListener {

        /**
         * Пользователь вернулся к устройству.
         */
        void onUserBack();

        /**
         * Пользователь куда-то пропал. Возможно что-то произошло.
         * @param sensorUses - датчик, который сообщил о событии ({@link #PROXIMITY_SENSOR} или {@link #MOTION_SENSOR}).
         */
        void onUserGone(int sensorUses);
    }

    /**
     * Строитель UserSensorFragment. Примеры использования:
     * <p>
     *   UserSensorFragment userSensorFragment;
     *   userSensorFragment = new UserSensorFragment.Builder()
     *                                      .setProximityEnabled(true)
     *                                      .setAccelerateEnabled(true, 3*1000) // задержка 3 сек , слушать сенсор движения.
     *                                      .build();
     *   userSensorFragment.setSensorsEnabled(true) - включение сенсоров
     *
     *    Минимальные требования, чтобы использовать UserSensorFragment:
     *<p>
     *   userSensorFragment = new UserSensorFragment.Builder().build();
     *   userSensorFragment.setSensorsEnabled(true);
     *</p>
     */
    public static class Builder {

        /**
         * Stays 0 unless set; written to the arguments only when motion is enabled.
         */
        private int timeOut;                // таймаут для сенсора движения
        boolean isProximity,                // включить датчик приближения
                isAccelerate;               // включать датчик движения.

        public UserSensorFragment build() {
            UserSensorFragment usf = new UserSensorFragment();
            Bundle bundle = new Bundle();
            // Only true values are stored; onCreate reads missing keys as false.
            if (isProximity) bundle.putBoolean(IS_CLOSE_ENABLED, true);
            if (isAccelerate) {
                bundle.putBoolean(IS_MOVE_ENABLED, true);
                bundle.putInt(MOVE_TIMEOUT, timeOut);
            }
            usf.setArguments(bundle);
            return usf;
        }

        /**
         * Включить сенсор движения со стандартным таймаутом.
         * @param enable - включить сенсор движения.
         * @return этот строитель.
         */
        public Builder setAccelerateEnabled(boolean enable) {
            return setAccelerateEnabled(enable, DEFAULT_MOVE_TIMEOUT_MS);
        }

        /**
         * Включить сенсор движения с указанным таймаутом.
         * @param enable - включить сенсор движения.
         * @param timeOut - таймаут в милисекундах.
         * @return этот строитель.
         */
        public Builder setAccelerateEnabled(boolean enable, int timeOut) {
            this.isAccelerate = enable;
            this.timeOut = timeOut;
            return this;
        }

        public Builder setProximityEnabled(boolean enable) {
            this.isProximity = enable;
            return this;
        }

    }
}
