// Replacement for appcompat-v7's SwitchCompat in this project: the platform Switch, usable from layouts.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * instanceof Switch holds here, unlike appcompat, where SwitchCompat extends CompoundButton.
 */
public class SwitchCompat extends Switch {
	public SwitchCompat(Context context) {
		super(context);
	}

	public SwitchCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
