/*
 * Shows one coloured button per chosen sound file in a vertical layout inside a scroll view. Each
 * button carries its file URI as a tag and owns a one-slot MediaPlayer array. The add menu item
 * opens FileexplorerActivity, and its result builds a new button. savePrefs writes the URIs to
 * SharedPreferences as keys id_button_1..n in layout order, and loadPrefs rebuilds the buttons
 * from them when the activity is created. A delete mode, toggled from the menu, relabels the
 * buttons and makes a click remove its button, save, and restart the activity.
 */
package com.taltevia;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    LinearLayout linearLayout;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    public static final int REQUEST_PATH = 1;
    String currentDir,nomFichier;
    SharedPreferences preferencesSettings;
    SharedPreferences.Editor preferenceEditor;
    public static final String PREF_NAME = "MyPrefs";
    static final int TAG_URI = 1;
    boolean modeDelete = false;
    /**
     * Six colours at indexes 0 to 5, chosen by numberOfButtons so that button colours repeat in a
     * cycle of six.
     */
    ArrayList lesCouleurs;
    List<Integer> colors = new ArrayList<>();
    /** The player slot of each button, released in onDestroy. */
    List<MediaPlayer[]> players = new ArrayList<>();
    /**
     * Static counter used as the colour index: reset to 0 in loadPrefs, raised for each new
     * button, lowered on delete.
     */
    public static int numberOfButtons;
    ScrollView sc;

    DisplayMetrics metrics;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferencesSettings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        preferenceEditor = preferencesSettings.edit();

        lesCouleurs = new ArrayList<>();
        lesCouleurs.add(0,Color.parseColor("#F2D9A1"));
        lesCouleurs.add(1,Color.parseColor("#F2B263"));
        lesCouleurs.add(2,Color.parseColor("#F29A2E"));
        lesCouleurs.add(3,Color.parseColor("#D9751E"));
        lesCouleurs.add(4,Color.parseColor("#BF5315"));
        lesCouleurs.add(5,Color.parseColor("#8C3B0B"));

        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        params.gravity = Gravity.FILL;
        sc = (ScrollView) findViewById(R.id.scrollViewFinal);
        // The buttons are the only children of this layout, so child i matches key id_button_(i+1)
        // in savePrefs.
        sc.addView(linearLayout);

        metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, used to size each button at half the width
        // and a sixth of the height.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // Must run after linearLayout and lesCouleurs are set, because it adds views and reads
        // colours.
        loadPrefs();
    }

    @Override
    public void onResume () {super.onResume();resetButtonLabel();}

    @Override
    public void onStart () {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Rewrites the stored list from the current buttons each time the activity stops.
        savePrefs();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        resetButtonLabel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (MediaPlayer[] player : players) {player[0].release();}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_settings);
        // The settings item from the menu resource is hidden on every preparation of the menu.
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PATH) {
            if (resultCode == RESULT_OK) {
                nomFichier = data.getStringExtra("nomFichier");
                currentDir = data.getStringExtra("GetPath");
               // addButton reads the nomFichier and currentDir fields just set here.
               addButton();
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ajouter :
                Intent intent = new Intent(this, FileexplorerActivity.class);
                startActivityForResult(intent, REQUEST_PATH);
                break;

            case R.id.action_remove_all_sounds :
                // Turning delete mode off restores the play labels, rebuilt from each button's URI
                // tag.
                if(modeDelete) {modeDelete = false; Toast.makeText(this, "Delete mode : OFF",Toast.LENGTH_LONG).show();
                    for(int i = 0;i<linearLayout.getChildCount();i++) {
                        String uri =String.valueOf(linearLayout.getChildAt(i).getTag(R.id.tag_uri));
                        Button b = (Button)  linearLayout.getChildAt(i);
                        // The label is the part of the URI between the last "/" and the first dot
                        // after it: "/sdcard/my.music/song.mp3" gives "song".
                        b.setText("\u25ba     "+ uri.substring(uri.lastIndexOf("/")+1, uri.indexOf(".", uri.lastIndexOf("/"))));
                    }
                }

                else {
                    modeDelete = true;
                    Toast.makeText(this, "Delete mode : ON", Toast.LENGTH_LONG).show();
                    for(int i = 0;i<linearLayout.getChildCount();i++) {
                        String uri =String.valueOf(linearLayout.getChildAt(i).getTag(R.id.tag_uri));
                        Button b = (Button)  linearLayout.getChildAt(i);
                        // In delete mode the label gets the "X : " prefix, so
                        // "/sdcard/Music/beat.mp3" shows "X : beat".
                        b.setText("X : "+ uri.substring(uri.lastIndexOf("/")+1, uri.indexOf(".", uri.lastIndexOf("/"))));
                    }
                }
                    break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void addButton() {

        final Button button = new Button(this);
        // A one-element array lets the final listener swap a new player into the same slot, which
        // the players list also holds.
        final MediaPlayer[] finalMediaPlayer = {new MediaPlayer()};
        finalMediaPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);

        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        button.setWidth(metrics.widthPixels/2);
        // On a 1080 x 1920 display the button gets 540 x 320 pixels.
        button.setHeight(metrics.heightPixels/6);
        linearLayout.addView(button);

        // The label is the name up to its first dot: "my.song.mp3" shows "my".
        int index = nomFichier.indexOf(".");
        String fileNameForButton = nomFichier.substring(0, index);
        button.setText("\u25ba     " + fileNameForButton);
        button.setTextSize(25);
        button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // After six buttons the counter wraps to 0, so the seventh button reuses colour index 0.
        if (numberOfButtons == 6)  {numberOfButtons =0;}
        button.setBackgroundColor((int)lesCouleurs.get(numberOfButtons));
        /** Playing selected track **/

        final Uri myUri = Uri.parse(currentDir+"/"+nomFichier);
        // The tag holds the Uri; savePrefs stores String.valueOf of it, which loadPrefs parses
        // back.
        button.setTag(R.id.tag_uri,myUri);


        players.add(finalMediaPlayer);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete path: free the player, drop the button, save the shorter list, then
                // restart the activity with its own intent so that loadPrefs rebuilds the buttons
                // with keys renumbered from 1.
                if (modeDelete) {
                    finalMediaPlayer[0].stop();
                   finalMediaPlayer[0].release();
                    linearLayout.removeView(button);
                    numberOfButtons--;
                    savePrefs();
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                else {
                        // Each click throws away the slot's player and builds a new one with
                        // MediaPlayer.create, which returns it prepared, so playback always starts
                        // from the beginning.
                        finalMediaPlayer[0].stop();
                        finalMediaPlayer[0].release();
                        finalMediaPlayer[0] = MediaPlayer.create(getApplicationContext(), myUri);
                        // create gives null for a file that is gone or cannot be read: keep an idle
                        // player for the next stop and release.
                        if (finalMediaPlayer[0] == null) {finalMediaPlayer[0] = new MediaPlayer(); return;}
                        finalMediaPlayer[0].setVolume(0.5f, 0.5f);
                        finalMediaPlayer[0].start();
                    }
                }

            });

        finalMediaPlayer[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        // Raised after the colour is picked, so the next button takes the next colour.
        numberOfButtons++;

        // Saved at once, so the new button persists even before onStop.
        savePrefs();

    }

    public void savePrefs(){
        // The store is cleared first, so keys from a longer earlier list do not remain. It then
        // holds only id_button_ keys, which loadPrefs counts with getAll().size().
        preferenceEditor.clear();
        preferenceEditor.commit();
        for (int j = 1; j<=linearLayout.getChildCount();j++) {
            // Keys start at 1: three buttons give id_button_1, id_button_2 and id_button_3.
            preferenceEditor.putString("id_button_" + j, String.valueOf(linearLayout.getChildAt(j - 1).getTag(R.id.tag_uri)));
        }
        preferenceEditor.commit();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void loadPrefs(){
        preferencesSettings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        preferenceEditor = preferencesSettings.edit();
        // Restarts the colour cycle at index 0 for the rebuilt list.
        numberOfButtons = 0;

        // The loop count is the number of stored entries, matching the consecutive keys that
        // savePrefs writes.
        for(int i=1; i<=preferencesSettings.getAll().size() ; i++) {

            final Button buttonLoad = new Button(this);
            final MediaPlayer[] finalMediaPlayer = {new MediaPlayer()};
            finalMediaPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);

            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            buttonLoad.setWidth(metrics.widthPixels/2);
            buttonLoad.setHeight(metrics.heightPixels/6);
            linearLayout.addView(buttonLoad);

            String myString = preferencesSettings.getString("id_button_"+i, "");
            // This finds the first dot after the last "/": in "/sdcard/Music/beat.mp3" it keeps
            // "beat".
            int index = myString.indexOf(".", myString.lastIndexOf("/"));
            // Keeps the text between the last "/" and the first dot after it, the same rule as the
            // delete-mode labels.
            String fileNameForButton = myString.substring(myString.lastIndexOf("/")+1, index);
            buttonLoad.setText("\u25ba     " + fileNameForButton);
            buttonLoad.setTextSize(25);
            buttonLoad.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            if (numberOfButtons == 6)  {numberOfButtons =0;}

            buttonLoad.setBackgroundColor((int)lesCouleurs.get(numberOfButtons));
            numberOfButtons++;

            // The same stored string is read again and parsed into the Uri that is used both for
            // playback and as the tag.
            final Uri myUri = Uri.parse(preferencesSettings.getString("id_button_"+i,null));
            buttonLoad.setTag(R.id.tag_uri,myUri);

            players.add(finalMediaPlayer);
            buttonLoad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same delete steps as in addButton, with the view removed before the player
                    // is stopped and released.
                    if(modeDelete) {
                        linearLayout.removeView(buttonLoad);
                        numberOfButtons--;
                            finalMediaPlayer[0].stop();
                            finalMediaPlayer[0].release();
                        savePrefs();
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }

                    else {
                        finalMediaPlayer[0].stop();
                        finalMediaPlayer[0].release();
                        finalMediaPlayer[0] = MediaPlayer.create(getApplicationContext(), myUri);
                        // A missing or unreadable file gives null here; an idle player is kept so
                        // that the next stop and release have an object.
                        if (finalMediaPlayer[0] == null) {finalMediaPlayer[0] = new MediaPlayer(); return;}
                        finalMediaPlayer[0].setVolume(0.5f, 0.5f);
                        finalMediaPlayer[0].start();
                    }
                }
            });

            finalMediaPlayer[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

    /**
     * Acts only in delete mode: it turns the mode off and puts the play prefix back on each label.
     */
    public void resetButtonLabel() {
        if(modeDelete) {
            modeDelete = false;
            for(int i=0;i<linearLayout.getChildCount();i++) {
                String uri = String.valueOf(linearLayout.getChildAt(i).getTag(R.id.tag_uri));
                Button b = (Button) linearLayout.getChildAt(i);
                b.setText("\u25ba     " + uri.substring(uri.lastIndexOf("/")+1, uri.indexOf(".", uri.lastIndexOf("/"))));
            }
        }
    }

}
