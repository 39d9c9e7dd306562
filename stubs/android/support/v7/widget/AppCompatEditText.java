// Replacement for appcompat-v7's AppCompatEditText in this project: the platform EditText, usable from layouts.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Unlike appcompat's, no tinting and no three-argument constructor.
 */
public class AppCompatEditText extends EditText {
	public AppCompatEditText(Context context) {
		super(context);
	}

	public AppCompatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
