/*
 * Wraps a Robolectric-built MainActivity with helpers that act and look as a user would. Each
 * helper then drains the main looper, so work a step posted has run before the next assertion.
 * Instance helpers reach views through the activity; static ones read Robolectric's record of the
 * latest toast and dialog. list and item lay the window out at a fixed phone size, so
 * RecyclerViews create their rows. pictures, read and write handle the image files the screens
 * show.
 */
package com.telvolia.nfcepaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives MainActivity as a user would: the drawer, buttons, dialogs, toasts. */
final class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppDriver() {
        // Set before setup so the activity sees mounted external storage from its first lifecycle
        // call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever the activity posted while it was being created, started and resumed.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock forward, tick by tick, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 ticks of 10 ms of looper time, about 20 seconds of simulated time. The real
        // 5 ms sleep lets work on other threads advance between ticks.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // Checked once more so a condition that first holds after the last tick still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    void open(int navId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Fires the menu item directly, as selecting it in the drawer would, without opening the
        // drawer.
        nav.getMenu().performIdentifierAction(navId, 0);
        idle();
    }

    Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    String string(int id) {
        return activity.getString(id);
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    void click(int id) {
        click(activity.findViewById(id));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void answer(int button) {
        // Acts on whichever dialog was shown last; the cast in dialog() fails if that is not an
        // AlertDialog.
        dialog().getButton(button).performClick();
        idle();
    }

    static void confirm() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the success dialog, if it is the latest dialog shown. */
    static CharSequence successMessage() {
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or the latest one has been closed, so tests can tell
        // that the success dialog is not up.
        if (latest == null || !latest.isShowing()) return null;
        android.widget.TextView content = latest.findViewById(R.id.content);
        return content == null ? null : content.getText();
    }

    /** Lays the screen out at phone size so that lists bind their items. */
    RecyclerView list(int id) {
        View decor = activity.getWindow().getDecorView();
        // 1080 by 4000 pixels, tall enough that a list binds many rows in one pass.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
        return activity.findViewById(id);
    }

    /** The item at that position, scrolled into view. */
    View item(int listId, int position) {
        // list is called a second time so the layout runs again after the scroll;
        // findViewHolderForAdapterPosition returns null for a row that is not bound, which would
        // throw here.
        list(listId).scrollToPosition(position);
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    View item(int listId, int position, int viewId) {
        return item(listId, position).findViewById(viewId);
    }

    File pictures(String folder) {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder);
    }

    static Bitmap read(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    static void write(Bitmap bitmap, File file) throws IOException {
        // Creates the folder first; PNG is lossless, so the quality value 100 has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void close() {
        // Pause, stop and destroy in lifecycle order, then idle to run what teardown posted.
        controller.pause().stop().destroy();
        idle();
    }
}
