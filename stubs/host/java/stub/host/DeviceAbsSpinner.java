package stub.host;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Host stand-in: lets AbsSpinner (the detections Gallery) run Android's own code, as on a device.
 * Robolectric's default shadow calls the selection listener straight from setSelection, even for
 * position -1, which Android never does. Named in robolectric.properties.
 */
@Implements(AbsSpinner.class)
public class DeviceAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
