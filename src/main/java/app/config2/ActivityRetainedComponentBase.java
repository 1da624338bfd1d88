package app.config2;

import components.ActivityRetainedComponent;

import dagger.hilt.android.internal.managers.a_2;

import generated.GeneratedComponent;

/**
 * Base type for the component that outlives an activity's configuration changes.
 */
public abstract class ActivityRetainedComponentBase implements ActivityRetainedComponent, a_2.a_3,
    dagger.hilt.android.internal.managers.b_2.d_2, GeneratedComponent {
}
