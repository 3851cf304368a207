/*
 * Restores a multi-select preference's saved state through reflection. It treats the first nested
 * class of MultiSelectListPreference as its saved-state type, passes that state's inner super
 * state up, then reads the private "values" field and applies it with setValues. Reflection
 * failures are caught, and the preference then keeps its current values.
 */
package com.callerio.phone_schedule;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyMultiSelectListPreference extends MultiSelectListPreference {

    public MyMultiSelectListPreference(Context context) {
        super(context);
    }

    public MyMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Method getSuperMethod = null;
        Parcelable superState;
        Class[] nestedClasses = MultiSelectListPreference.class.getDeclaredClasses();
        // Relies on the first declared nested class being the saved-state type; a state of any
        // other class goes to super as it is.
        Class savedStateClass = nestedClasses[0];

        try {
            getSuperMethod = savedStateClass.getMethod("getSuperState");
            getSuperMethod.setAccessible(true);
        } catch (Exception e1) {
        }

        if (state == null || !state.getClass().equals(savedStateClass)) {
            super.onRestoreInstanceState(state);
        } else {
            Object savedState = savedStateClass.cast(state);
            if(getSuperMethod != null) { 
                try {
                    superState = (Parcelable) getSuperMethod.invoke(savedState);
                    super.onRestoreInstanceState(superState);
                } catch (Exception e) {
                    // If extracting the super state fails, super receives null instead.
                    super.onRestoreInstanceState(null);
                }

            }

            try {
                // The selected values are restored separately from the super state, even when
                // getSuperMethod could not be found.
                Field field = savedStateClass.getDeclaredField("values");
                field.setAccessible(true);
                Set<String> values = (Set<String>) field.get(savedState);
                setValues(values);
            } catch (Exception e) {
            }
        }
    }
}
