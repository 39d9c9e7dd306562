// Replacement for appcompat-v7's AppCompatTextView in this project: the platform TextView, usable from layouts.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Unlike appcompat's, no tinting and no three-argument constructor.
 */
public class AppCompatTextView extends TextView {
	public AppCompatTextView(Context context) {
		super(context);
	}

	public AppCompatTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
