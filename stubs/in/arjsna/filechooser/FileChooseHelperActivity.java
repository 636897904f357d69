/*
 * Scans, off the main thread, the public camera, pictures, movies and downloads folders and the
 * app's own file folders, down to four folder levels below each, for the wanted extensions; the
 * matches are sorted by full path, shown by file name, and a single tap returns that one file and
 * closes the screen.
 */
package in.arjsna.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the filechooser library's FileChooseHelperActivity: lists the images (file type
 * 501) or videos (502) found in the device's public picture, camera, movie and download folders
 * and in the app's own folders; the file tapped is returned as the result, its path in the
 * "selected_files" string list.
 */
public class FileChooseHelperActivity extends Activity {

	private static final String EXTRA_FILE_TYPE = "in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE";
	private static final String EXTRA_SELECTED_FILES = "selected_files";
	private static final int TYPE_VIDEO = 502;

	private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};
	private static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".mkv", ".webm", ".avi", ".mov"};

	private ArrayAdapter<File> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] extensions = getIntent().getIntExtra(EXTRA_FILE_TYPE, 0) == TYPE_VIDEO ? VIDEO_EXTENSIONS : IMAGE_EXTENSIONS;

		mAdapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getItem(position).getName());
				return view;
			}
		};
		ListView list = new ListView(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(mAdapter.getItem(position).getAbsolutePath());
				setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED_FILES, paths));
				finish();
			}
		});
		final TextView empty = new TextView(this);
		empty.setText("No files");
		FrameLayout root = new FrameLayout(this);
		root.addView(list);
		root.addView(empty);
		list.setEmptyView(empty);
		setContentView(root);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<File> files = new ArrayList<File>();
				String[] publicDirs = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
						Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS};
				for (String dir : publicDirs)
					collect(Environment.getExternalStoragePublicDirectory(dir), extensions, files, 0);
				collect(getExternalFilesDir(null), extensions, files, 0);
				collect(getFilesDir(), extensions, files, 0);
				Collections.sort(files);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdapter.addAll(files);
					}
				});
			}
		}).start();
	}

	private static void collect(File dir, String[] extensions, List<File> files, int depth) {
		File[] children = dir != null && depth < 5 ? dir.listFiles() : null;
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, extensions, files, depth + 1);
				continue;
			}
			String name = child.getName().toLowerCase(Locale.US);
			for (String extension : extensions) {
				if (name.endsWith(extension)) {
					files.add(child);
					break;
				}
			}
		}
	}
}
