/*
 * A file picker that starts at external storage and keeps the current directory in folder and its
 * listing in names, which the adapter displays. Tapping a folder or ".." calls showFolder again to
 * refill the same list in place. Tapping any other entry returns its absolute path with RESULT_OK
 * and finishes.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user walk the folders of the storage and pick an .mp3 or .wav file. The chosen path
 * comes back in EXTRA_SELECTED_FILE with RESULT_OK.
 */
public class SelectAzan extends Activity {

    public static final String EXTRA_SELECTED_FILE = "selected_file";

    private static final String PARENT = "..";

    private File folder;
    private ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(MyApp.getUserSettings().getAppTheme());
        super.onCreate(savedInstanceState);

        ListView list = new ListView(this);
        setContentView(list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                // ".." is listed only when the folder has a parent, so getParentFile is not null
                // when it is tapped.
                File file = name.equals(PARENT) ? folder.getParentFile() : new File(folder, name);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_FILE, file.getAbsolutePath()));
                    finish();
                }
            }
        });
        showFolder(Environment.getExternalStorageDirectory());
    }

    /** Lists the folder's sub-folders and sound files, with ".." to go up. */
    private void showFolder(File dir) {
        folder = dir;
        setTitle(dir.getAbsolutePath());
        // names is cleared and refilled rather than replaced, because the adapter holds this same
        // list object.
        names.clear();
        if (dir.getParentFile() != null)
            names.add(PARENT);
        File[] files = dir.listFiles();
        if (files != null) {
            // File sorts by pathname, so within one folder the folders and files are mixed in a
            // single order.
            Arrays.sort(files);
            for (File f : files) {
                // Extensions are matched after lower-casing, so SONG.MP3 counts too. Folders are
                // kept whatever their name.
                String lower = f.getName().toLowerCase();
                if (f.isDirectory() || lower.endsWith(".mp3") || lower.endsWith(".wav"))
                    names.add(f.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }
}
