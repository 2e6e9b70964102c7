/*
 * Lets the user pick a sound file and hands its location back to the activity that started this
 * one. The text field can be typed into, or filled from FileChooser through getfile and
 * onActivityResult. The confirm button checks that the text is not empty and that its extension is
 * in a fixed list. It then returns the full text, its parent folder and its bare file name as
 * extras and finishes.
 */
package com.taltevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

public class FileexplorerActivity extends Activity {

    /**
     * Request code for FileChooser, checked in onActivityResult so that other results are ignored.
     */
    private final static int REQUEST_PATH = 1;
    EditText edittext;
    CharSequence currentDir;
    String nomFichier;
    Button button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_fileexplorer);

        edittext = (EditText) findViewById(R.id.editText);

        button = (Button) findViewById(R.id.buttonValider);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string; text made only of spaces gets past
                // this check.
                if (edittext.getText().toString().matches("")) {
                    edittext.setError("Please, choose a file");
                }
                else {
                    // The extension is the text after the last dot, and the match is
                    // case-sensitive: "/sdcard/a.b/song.mp3" gives "mp3" and passes, while
                    // "SONG.MP3" fails.
                    if (getFileExt(edittext.getText().toString()).equals("mp3") || getFileExt(edittext.getText().toString()).equals("wma") ||
                            getFileExt(edittext.getText().toString()).equals("wav") || getFileExt(edittext.getText().toString()).equals("3gp") ||
                            getFileExt(edittext.getText().toString()).equals("mp4") ||  getFileExt(edittext.getText().toString()).equals("m4a") ||
                            getFileExt(edittext.getText().toString()).equals("aac") || getFileExt(edittext.getText().toString()).equals("flac") ||
                            getFileExt(edittext.getText().toString()).equals("mid") || getFileExt(edittext.getText().toString()).equals("xmf") ||
                            getFileExt(edittext.getText().toString()).equals("mxmf") || getFileExt(edittext.getText().toString()).equals("rtttl") ||
                            getFileExt(edittext.getText().toString()).equals("rtx") ||  getFileExt(edittext.getText().toString()).equals("ota") ||
                            getFileExt(edittext.getText().toString()).equals("imy") || getFileExt(edittext.getText().toString()).equals("ogg") ||
                            getFileExt(edittext.getText().toString()).equals("mkv")) {
                        Intent intent = new Intent();
                        intent.putExtra("GetFileName", edittext.getText().toString());
                        // The path and name come from the text, typed or filled in by the chooser.
                        intent.putExtra("GetPath", new File(edittext.getText().toString()).getParent());
                        // getName keeps only the last path element: "/sdcard/Music/song.mp3" gives
                        // "song.mp3".
                        intent.putExtra("nomFichier", new File(edittext.getText().toString()).getName());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else {
                        edittext.setError("Please, select a sound file");
                    }
                }
            }
        });
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Clears any error left from an earlier rejected attempt when the user comes back, for
        // example from the chooser.
        edittext.setError(null);
    }

    /**
     * Takes a View, so it can serve as a click handler; the chosen file comes back through
     * onActivityResult.
     */
    public void getfile (View view) {
        Intent intent1 = new Intent(FileexplorerActivity.this, FileChooser.class);
        startActivityForResult(intent1, REQUEST_PATH);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PATH) {
            if (resultCode == RESULT_OK) {
                currentDir = data.getStringExtra("GetPath");//folder path
                nomFichier = data.getStringExtra("nomFichier");
                // The field is rebuilt as folder + "/" + name, so the confirm button sees a full
                // path.
                edittext.setText(currentDir+"/"+nomFichier);
            }
        }
    }


    /**
     * lastIndexOf gives -1 when there is no dot, so the whole name is returned. "song.mp3" gives 5
     * as the start and "mp3"; "a.tar.gz" gives "gz".
     */
    public String getFileExt(String fileName) {
        return fileName.substring((fileName.lastIndexOf(".") + 1), fileName.length());
    }
}
