// Stand-in for afinal's FinalActivity: only its static @ViewInject(id, click, itemClick) view injector.
package net.tsz.afinal;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * In afinal FinalActivity is an Activity that injects from setContentView; this stub is a plain
 * class whose static injector callers run themselves.
 */
public class FinalActivity {

    public static void initInjectedView(Activity activity) {
        initInjectedView(activity, activity.getWindow().getDecorView());
    }

    /**
     * Fills target's @ViewInject fields with root.findViewById(id) and binds the named click /
     * item-click methods of target to those views.
     */
    public static void initInjectedView(Object target, View root) {
        for (Class<?> c = target.getClass(); isAppClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = root.findViewById(inject.id());
                if (view == null) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                if (!inject.click().isEmpty()) {
                    // Unlike afinal, which finds the click method when the view is clicked, this
                    // lookup runs during injection, so a missing method throws here.
                    Method method = findMethod(target.getClass(), inject.click(), View.class);
                    view.setOnClickListener(v -> invoke(method, target, v));
                }
                if (!inject.itemClick().isEmpty() && view instanceof AdapterView) {
                    // looked up when an item is clicked, as afinal does: a screen may set its own listener after injection
                    ((AdapterView<?>) view).setOnItemClickListener((parent, v, position, id) -> invoke(findMethod(target.getClass(),
                            inject.itemClick(), AdapterView.class, View.class, int.class, long.class), target, parent, v, position, id));
                }
            }
        }
    }

    private static boolean isAppClass(Class<?> c) {
        return c != null && !c.getName().startsWith("android.") && c != Object.class;
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... params) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No method " + name + " in " + type.getName());
    }

    private static void invoke(Method method, Object target, Object... args) {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
