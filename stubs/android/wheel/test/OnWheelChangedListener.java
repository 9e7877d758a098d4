// Stand-in for the android-wheel library's listener: called when the wheel's current item changes.
package android.wheel.test;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
