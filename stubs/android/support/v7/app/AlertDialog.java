// Replacement for appcompat-v7's AlertDialog in this project: a platform AlertDialog whose Builder applies title,
// icon, message, buttons, single-choice items and cancelable to a new dialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Extends the platform AlertDialog, unlike appcompat, whose AlertDialog extends AppCompatDialog.
 */
public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title, message, positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener, itemListener;
		private int iconId, checkedItem;
		private CharSequence[] items;
		private boolean cancelable = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setIcon(int iconId) {
			this.iconId = iconId;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			this.items = items;
			this.checkedItem = checkedItem;
			itemListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public AlertDialog create() {
			final AlertDialog dialog = new AlertDialog(context);
			if (title != null) dialog.setTitle(title);
			if (iconId != 0) dialog.setIcon(iconId);
			if (message != null) dialog.setMessage(message);
			if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			if (items != null) {
				ListView list = new ListView(context);
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_single_choice, items));
				if (checkedItem >= 0) list.setItemChecked(checkedItem, true);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (itemListener != null) itemListener.onClick(dialog, position);
					}
				});
				dialog.setView(list);
			}
			// Only setCancelable is applied here, unlike appcompat's create(), which also calls
			// setCanceledOnTouchOutside(true) when the dialog is cancelable.
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}
}
