/*
 * Robolectric tests that drive MainActivity, FileexplorerActivity and FileChooser through their
 * menus, buttons and result intents, then check button labels, colours and the stored preferences.
 * launch seeds the "id_button_N" keys before the activity is built, because the buttons are
 * expected to come from them. add walks the whole pick chain and uses receiveResult to hand each
 * screen's result back to the screen that started it.
 */
package com.taltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundBoardTest {

    /**
     * The expected button colours, in order; button i uses COLOURS[i % 6], so a seventh button
     * gets the first colour again.
     */
    static final String[] COLOURS = {"#F2D9A1", "#F2B263", "#F29A2E", "#D9751E", "#BF5315", "#8C3B0B"};

    /**
     * The same preference store MainActivity opens under PREF_NAME; tests seed it and read it
     * back.
     */
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);

    MainActivity launch(String... uris) {
        // Keys are 1-based, so uris[0] goes to "id_button_1"; commit writes at once, so the values
        // exist before the activity is built.
        for (int i = 0; i < uris.length; i++) prefs.edit().putString("id_button_" + (i + 1), uris[i]).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static LinearLayout buttons(MainActivity main) {
        // The buttons are expected to be the children of the ScrollView's single layout, in stored
        // order.
        return (LinearLayout) ((ScrollView) main.findViewById(R.id.scrollViewFinal)).getChildAt(0);
    }

    static Button button(MainActivity main, int i) {
        return (Button) buttons(main).getChildAt(i);
    }

    static void assertButton(MainActivity main, int i, String label, int colour) {
        assertEquals(label, button(main, i).getText().toString());
        // The background must be a ColorDrawable, or the cast throws and the test fails.
        assertEquals(Color.parseColor(COLOURS[colour]), ((ColorDrawable) button(main, i).getBackground()).getColor());
    }

    static void tap(FileChooser chooser, String name) {
        ListView list = chooser.getListView();
        for (int p = 0; p < list.getCount(); p++) {
            // This matches the adapter's label strings, so folders must be passed with the
            // trailing "/" that FileChooser adds; performItemClick with a null view still reaches
            // onListItemClick.
            if (name.equals(list.getItemAtPosition(p))) { list.performItemClick(null, p, p); return; }
        }
        throw new AssertionError(name + " not listed in " + chooser.currentDir);
    }

    /** Add from the menu through FileexplorerActivity and FileChooser, doing the host's part. */
    static void add(MainActivity main, String folder, String file) {
        shadowOf(main).clickMenuItem(R.id.action_ajouter);
        Intent toExplorer = shadowOf(main).getNextStartedActivity();
        assertEquals(FileexplorerActivity.class.getName(), toExplorer.getComponent().getClassName());
        FileexplorerActivity explorer = Robolectric.buildActivity(FileexplorerActivity.class, toExplorer).setup().get();
        EditText editText = explorer.findViewById(R.id.editText);
        ((ViewGroup) editText.getParent()).getChildAt(1).performClick();
        Intent toChooser = shadowOf(explorer).getNextStartedActivity();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, toChooser).setup().get();
        // Going into the folder, back up through "..", and in again checks both directions of
        // navigation before the file is picked.
        tap(chooser, folder + "/");
        tap(chooser, "..");
        tap(chooser, folder + "/");
        tap(chooser, file);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The explorer is expected to join GetPath and nomFichier into its text, e.g. storage
        // folder + "/sons" + "/a.mp3".
        shadowOf(explorer).receiveResult(toChooser, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        String path = new File(Environment.getExternalStorageDirectory(), folder + "/" + file).getAbsolutePath();
        assertEquals(path, editText.getText().toString());
        explorer.findViewById(R.id.buttonValider).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        // The explorer's result goes back to main, which should then add one button for the file.
        shadowOf(main).receiveResult(toExplorer, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
    }

    @Test
    public void start() {
        // Seven sounds check the colour wrap-around. The labels expected below show that the
        // folder and everything from the first dot of the name are dropped, so "g.b.ogg" becomes
        // "g".
        MainActivity main = launch("/sdcard/Music/b.mp3", "/sdcard/a.wav", "/x/c.ogg", "/x/d.ogg", "/x/e.ogg", "/x/f.ogg", "/x/g.b.ogg");
        // Runs anything posted to the main thread during setup before the toolbar and menu are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(toolbar.getTitle(), main.getSupportActionBar().getTitle());
        Menu menu = toolbar.getMenu();
        assertFalse(menu.findItem(R.id.action_settings).isVisible());
        assertTrue(menu.findItem(R.id.action_ajouter).isVisible());
        assertTrue(menu.findItem(R.id.action_remove_all_sounds).isVisible());
        String[] labels = {"b", "a", "c", "d", "e", "f", "g"};
        // Each label is a play sign, five spaces and the name; button 6 gets colour 6 % 6 = 0.
        for (int i = 0; i < 7; i++) assertButton(main, i, "\u25ba     " + labels[i], i % 6);
    }

    @Test
    public void addTwoSounds() throws Exception {
        // The files are real, so FileChooser can list them under the test's external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "sons");
        folder.mkdirs();
        new File(folder, "a.mp3").createNewFile();
        new File(folder, "b.wav").createNewFile();
        MainActivity main = launch();
        add(main, "sons", "a.mp3");
        assertButton(main, 0, "\u25ba     a", 0);
        // The stored value is the full absolute path, and each new sound takes the next free key.
        assertEquals(folder.getAbsolutePath() + "/a.mp3", prefs.getString("id_button_1", null));
        add(main, "sons", "b.wav");
        assertButton(main, 1, "\u25ba     b", 1);
        assertEquals(folder.getAbsolutePath() + "/b.wav", prefs.getString("id_button_2", null));
    }

    @Test
    public void unlistableFolderShowsOnlyTheParent() {
        // This folder is never created, so listFiles gives null; only the ".." row for the cache
        // folder is left.
        ShadowEnvironment.setExternalStorageDirectory(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing").toPath());
        ListView list = Robolectric.buildActivity(FileChooser.class).setup().get().getListView();
        assertEquals(1, list.getCount());
        assertEquals("..", list.getItemAtPosition(0));
    }

    @Test
    public void fileScreenChecks() {
        FileexplorerActivity explorer = Robolectric.buildActivity(FileexplorerActivity.class).setup().get();
        EditText editText = explorer.findViewById(R.id.editText);
        // With the field empty, the first error is shown.
        explorer.findViewById(R.id.buttonValider).performClick();
        assertEquals("Please, choose a file", editText.getError().toString());
        editText.setText("/sdcard/notes.txt");
        explorer.findViewById(R.id.buttonValider).performClick();
        // A file without a sound extension is refused: the error is set, no result is given and
        // the screen stays open.
        assertEquals("Please, select a sound file", editText.getError().toString());
        assertNull(shadowOf(explorer).getResultIntent());
        assertFalse(explorer.isFinishing());
        editText.setText("/sdcard/Music/c.m4a");
        explorer.findViewById(R.id.buttonValider).performClick();
        // A valid path is split at its last slash into the folder and the name.
        assertEquals("/sdcard/Music", shadowOf(explorer).getResultIntent().getStringExtra("GetPath"));
        assertEquals("c.m4a", shadowOf(explorer).getResultIntent().getStringExtra("nomFichier"));
    }

    @Test
    public void play() {
        // Only /sdcard/a.mp3 gets media info (1000 ms long, no preparation delay); the other
        // sources have none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("/sdcard/a.mp3")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every player created, so the test can inspect the latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = launch("/sdcard/a.mp3", "/sdcard/gone.mp3");
        shadowOf(main).clickMenuItem(R.id.action_ajouter);
        // Adds a third sound, lost.mp3, whose source also has no media info.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("GetPath", "/sdcard").putExtra("nomFichier", "lost.mp3"));
        // i / 2 gives 1, 1, 2, 2, so the buttons for gone.mp3 and lost.mp3 are each tapped twice;
        // the test only requires that these taps not throw.
        for (int i = 0; i < 4; i++) button(main, 1 + i / 2).performClick();
        button(main, 0).performClick();
        ShadowMediaPlayer first = Shadow.extract(players.get(players.size() - 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
        // Playback is expected at half volume.
        assertEquals(0.5f, first.getLeftVolume(), 0);
        button(main, 0).performClick();
        ShadowMediaPlayer second = Shadow.extract(players.get(players.size() - 1));
        // A second tap on the same button should release the earlier player (END) and start a new
        // one.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());
    }

    @Test
    public void deleteMode() {
        // The folder name holds a dot; the label "a" shows that the name is cut at the dot of the
        // file, not the folder.
        prefs.edit().putString("id_button_1", "/sdcard/my.music/a.mp3").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The first toggle turns delete mode on, which shows a toast and changes the label prefix
        // to "X : ".
        shadowOf(main).clickMenuItem(R.id.action_remove_all_sounds);
        assertEquals("Delete mode : ON", ShadowToast.getTextOfLatestToast());
        assertEquals("X : a", button(main, 0).getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_remove_all_sounds);
        assertEquals("Delete mode : OFF", ShadowToast.getTextOfLatestToast());
        assertEquals("\u25ba     a", button(main, 0).getText().toString());
        // A third toggle turns the mode on again; pause and resume are expected to turn it off,
        // since the play label comes back.
        shadowOf(main).clickMenuItem(R.id.action_remove_all_sounds);
        controller.pause().resume();
        assertEquals("\u25ba     a", button(main, 0).getText().toString());
    }

    @Test
    public void deleteSound() {
        MainActivity main = launch("/sdcard/a.mp3", "/sdcard/b.mp3");
        shadowOf(main).clickMenuItem(R.id.action_remove_all_sounds);
        // In delete mode a tap removes the sound. The remaining one moves down to "id_button_1",
        // and main finishes and starts itself again.
        button(main, 0).performClick();
        assertEquals(1, prefs.getAll().size());
        assertEquals("/sdcard/b.mp3", prefs.getString("id_button_1", null));
        assertTrue(main.isFinishing());
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        // The restart intent is built into a new activity to check the rebuilt screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertEquals(1, buttons(again).getChildCount());
        assertButton(again, 0, "\u25ba     b", 0);
    }

    @Test
    public void keepSounds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        for (String name : new String[] {"b.mp3", "a.mp3"}) {
            shadowOf(main).clickMenuItem(R.id.action_ajouter);
            Intent request = shadowOf(main).getNextStartedActivity();
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("GetPath", "/sdcard").putExtra("nomFichier", name));
        }
        // The store is cleared while the activity is still alive; the sounds must be written back
        // during pause, stop and destroy for the new launch to find two buttons.
        prefs.edit().clear().commit();
        controller.pause().stop().destroy();
        MainActivity again = launch();
        assertEquals(2, buttons(again).getChildCount());
        assertButton(again, 0, "\u25ba     b", 0);
        // The buttons keep the order in which they were added, not name order: b comes before a.
        assertButton(again, 1, "\u25ba     a", 1);
    }
}
