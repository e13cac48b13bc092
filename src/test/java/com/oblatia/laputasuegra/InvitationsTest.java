/*
 * Checks the invitation screen: the names and guest code painted onto the template image, and what
 * the send button does. Pixels of the shown bitmap are compared band by band with a freshly
 * decoded blank template, so a single changed pixel in a band is enough. As the test names say,
 * newWedding(false) makes a private wedding whose send is refused in a dialog, and
 * newWedding(true) makes a public one whose send ends in a toast when WhatsApp is missing.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.InvitationsActivity;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Robolectric draw real pixels into bitmaps, which the pixel comparison
 * needs in order to find the painted text.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationsTest extends AppTestBase {

    @Test
    public void invitationShowsNamesAndCodeAndPrivateWeddingRefusesToSend() throws Exception {
        WeddingCustomizedParse wedding = newWedding(false);
        signUp("Ana");
        join(wedding.getWeddingParse().getCodeNovio());

        InvitationsActivity activity = Robolectric.buildActivity(InvitationsActivity.class).setup().get();
        final ImageView template = (ImageView) activity.findViewById(R.id.template);
        // Polling until the template holds a BitmapDrawable waits for the painted result to be
        // set.
        waitFor(() -> template.getDrawable() instanceof BitmapDrawable);
        // The names end on line 408 and the guest code on line 445 (dp): both are painted over the template.
        Bitmap drawn = ((BitmapDrawable) template.getDrawable()).getBitmap();
        // An unpainted copy of the same resource is the reference for each pixel.
        Bitmap blank = BitmapFactory.decodeResource(activity.getResources(), R.drawable.invitacion_codigo_esp);
        float dp = activity.getResources().getDisplayMetrics().density;
        // The bands are given in dp and scaled by density: at density 2 the names band covers rows
        // 760 to 815 and the code band covers rows 856 to 889.
        assertTrue(changed(drawn, blank, (int) (380 * dp), (int) (408 * dp)));
        assertTrue(changed(drawn, blank, (int) (428 * dp), (int) (445 * dp)));

        activity.findViewById(R.id.send).performClick();
        // A private wedding answers the send with a dialog that carries no_invitations_allowed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_invitations_allowed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Scans rows from top up to but not including bottom across the full drawn width, returning at
     * the first pixel that differs. An empty band, where top >= bottom, gives false. Both bitmaps
     * must reach row bottom-1 and the drawn width, or getPixel throws.
     */
    private static boolean changed(Bitmap drawn, Bitmap blank, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if (drawn.getPixel(x, y) != blank.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void publicWeddingWithoutWhatsAppSaysSo() throws Exception {
        WeddingCustomizedParse wedding = newWedding(true);
        signUp("Ana");
        join(wedding.getWeddingParse().getCodeNovio());

        InvitationsActivity activity = Robolectric.buildActivity(InvitationsActivity.class).setup().get();
        final ImageView template = (ImageView) activity.findViewById(R.id.template);
        // Waiting for the painted template first means the send runs with the invitation ready.
        waitFor(() -> template.getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.send).performClick();
        // A public wedding goes on to share the invitation, and with no WhatsApp under test this
        // ends in the whatsapp_not_found toast.
        assertEquals(activity.getString(R.string.whatsapp_not_found), ShadowToast.getTextOfLatestToast());
    }
}
