/*
 * Starts the main activity once and walks its content view depth-first, printing each visible,
 * non-empty text indented by its depth. It then draws that same view into an ARGB bitmap and saves
 * it as a PNG.
 */
package com.quabevan.streak;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The start command (README): runs MainActivity_App with Robolectric as its host, prints what the screen
// shows and writes a picture of it to target/streak-screen.png. Left out of the normal test run.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity_App activity = AppTestSupport.startMain().get();

        View content = activity.findViewById(android.R.id.content);
        System.out.println("== " + activity.getTitle());
        printTexts(content, "");

        // createBitmap rejects a zero width or height, so a content view with no size yet still
        // gives a 1×1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the write throws if target/ does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/streak-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/streak-screen.png");
    }

    private static void printTexts(View view, String indent) {
        // An invisible or gone view ends the walk there, so its whole subtree is skipped, even
        // children marked visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces, so a text three groups deep prints after six spaces.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent + "  ");
        }
    }
}
