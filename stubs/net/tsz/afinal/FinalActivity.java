// Stand-in for afinal's FinalActivity: setContentView injects the @ViewInject fields and binds
// each named click method, looked up when the click happens.
package net.tsz.afinal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

public class FinalActivity extends Activity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initInjectedView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initInjectedView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initInjectedView();
    }

    private void initInjectedView() {
        // Fields are gathered from the activity's class and each superclass below FinalActivity,
        // and each annotated field is set even when it already holds a view, whereas afinal's
        // FinalActivity reads only the activity's own declared fields and skips those already set.
        for (Class<?> c = getClass(); c != FinalActivity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = findViewById(inject.id());
                try {
                    field.setAccessible(true);
                    field.set(this, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (view != null && inject.click().length() > 0) {
                    final String method = inject.click();
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            invokeClick(method, v);
                        }
                    });
                }
            }
        }
    }

    private void invokeClick(String name, View v) {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, View.class);
                m.setAccessible(true);
                m.invoke(this, v);
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass; a click with no such method does nothing
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
