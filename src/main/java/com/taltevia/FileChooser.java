/*
 * Browses the device's files as a list screen. fill rebuilds the row labels and the matching File
 * list for one folder and remembers it in currentDir. A tap either calls fill again on the tapped
 * folder or finishes the screen with the chosen file, reading currentDir to report the file's
 * folder.
 */
package com.taltevia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and files of a folder, starting at the external storage folder. A tap on a
 * folder lists it, ".." goes back up to the parent, and a tap on a file returns its folder as
 * "GetPath" and its name as "nomFichier" with RESULT_OK.
 */
public class FileChooser extends ListActivity {

    File currentDir;
    /**
     * Index-aligned with the adapter's labels, so a list position maps straight to its File; fill
     * clears both before each refill.
     */
    List<File> entries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fill(Environment.getExternalStorageDirectory());
    }

    private void fill(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();
        // A filesystem root has no parent, so it gets no ".." row and its first row is its first
        // child.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        // listFiles gives null for a folder that cannot be read: the list then stays empty.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorting uses File's natural path order, so the rows come out in a stable order.
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = entries.get(position);
        if (f.isDirectory()) {
            fill(f);
        }
        else {
            Intent intent = new Intent();
            // currentDir is f's folder, since f came from the listing of currentDir.
            intent.putExtra("GetPath", currentDir.getAbsolutePath());
            intent.putExtra("nomFichier", f.getName());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
