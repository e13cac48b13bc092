package com.oblatia.laputasuegra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.SetWeddingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example, not a test (surefire's default pattern leaves it out): does the host's part,
 * starting the app's launcher against the local servers, saves the screen as target/start.png and
 * prints the texts on it. Run by `./run.sh start`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Setup runs layout, so the decor view has its size here.
        SetWeddingActivity activity = Robolectric.buildActivity(SetWeddingActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // A view never laid out would give zero width or height, and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Only views on screen. An empty TextView prints its hint instead.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("screen text: " + (text.length() > 0 ? text.getText() : text.getHint()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
