// Replacement for the PhotoSelector library in this project: a plain picker listing the image files under the
// public Pictures and DCIM folders as checkable rows (views built in code). At most the "IMAGE_MAX" extra
// (default 9) can be checked; OK returns RESULT_OK with "photos" = ArrayList<PhotoModel>, or RESULT_CANCELED when
// nothing is checked.
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds images by walking the public Pictures and DCIM folders and matching file extensions. It
 * shows them sorted by path as plain text rows without thumbnails. A tap that would push the
 * checked count past IMAGE_MAX is undone.
 */
public class PhotoSelectorActivity extends Activity {

	private final ArrayList<String> paths = new ArrayList<String>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int max = getIntent().getIntExtra("IMAGE_MAX", 9);
		scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		Collections.sort(paths);
		listView = new ListView(this);
		listView.setId(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listView.getCheckedItemCount() > max) {
					listView.setItemChecked(position, false);
					Toast.makeText(PhotoSelectorActivity.this, "最多选择" + max + "张", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < paths.size(); i++) {
					if (checked.get(i)) photos.add(new PhotoModel(paths.get(i)));
				}
				if (!photos.isEmpty()) setResult(RESULT_OK, new Intent().putExtra("photos", photos));
				finish();
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(ok, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setContentView(root);
	}

	private void scan(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) scan(f);
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp")
					|| name.endsWith(".gif") || name.endsWith(".bmp")) paths.add(f.getAbsolutePath());
		}
	}
}
