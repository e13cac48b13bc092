/*
 * Builds a guest invitation image and shares it. The couple's name and the wedding's guest code
 * are drawn onto a copy of a drawable template, and the result is shown on screen. On send, if the
 * wedding is public, the image is written as a JPEG to the public Pictures folder and handed to
 * WhatsApp. The views and the first image are built only after the base class reports the wedding
 * loaded. Each language button re-runs fillTemplate, and the bitmap field carries the drawn image
 * from fillTemplate to sendWhatsApp.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.manager.TypefacesManager;
import com.oblatia.laputasuegra.model.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class InvitationsActivity extends WeddingActivity {

    //Language Enum
    public enum Language {
        SPANISH, CATALAN, ENGLISH
    }

    /**
     * Set from the device locale in onCreate and again by each language button.
     */
    private Language actualLanguage;

    private ImageView template;
    private LinearLayout languagesLayout;
    private ImageView languageSpanish;
    private ImageView languageCatalan;
    private ImageView languageEnglish;
    private TextView send;

    /**
     * Mutable copy of the template with the text drawn on it. fillTemplate writes it and
     * sendWhatsApp compresses it, and onWeddingLoaded fills it before the send button can be
     * pressed.
     */
    private Bitmap bitmap;


    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, InvitationsActivity.class);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitations);

        // A compareTo result of 0 means the language codes are equal: "es" maps to Spanish, "ca"
        // to Catalan and any other language to English.
        if (Locale.getDefault().getLanguage().compareTo("es") == 0) {
            setLanguage(Language.SPANISH);
        } else if (Locale.getDefault().getLanguage().compareTo("ca") == 0) {
            setLanguage(Language.CATALAN);
        } else {
            setLanguage(Language.ENGLISH);
        }

    }


    private void setLanguage(Language language) {
        this.actualLanguage = language;
        Resources standardResources = getResources();
        standardResources.getAssets();
        standardResources.getDisplayMetrics();
        new Configuration(standardResources.getConfiguration());
    }


    @Override
    protected void onWeddingLoaded() {
        setStandardActionBar(R.string.invitations);
        ((ImageView)mCustomBar.findViewById(R.id.actionOptional)).setImageResource(R.drawable.invitation_language_icon);
        // INVISIBLE hides the optional action icon but keeps its space in the bar.
        mCustomBar.findViewById(R.id.actionOptional).setVisibility(View.INVISIBLE);
        initViews();
        fillTemplate();
    }


    private void initViews() {
        template = (ImageView) findViewById(R.id.template);

        languagesLayout = (LinearLayout) findViewById(R.id.languagesLayout);

        languageSpanish = (ImageView) findViewById(R.id.languageSpanish);
        languageSpanish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage(Language.SPANISH);
                fillTemplate();
            }
        });

        languageCatalan = (ImageView) findViewById(R.id.languageCatalan);
        languageCatalan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage(Language.CATALAN);
                fillTemplate();
            }
        });

        languageEnglish = (ImageView) findViewById(R.id.languageEnglish);
        languageEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage(Language.ENGLISH);
                fillTemplate();
            }
        });

        send = (TextView) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a public wedding may send invitations; otherwise a dialog with a single OK
                // button explains why.
                if(mWedding.isPublic())
                    sendWhatsApp();
                else
                    new AlertDialog.Builder(InvitationsActivity.this)
                            .setMessage(getString(R.string.no_invitations_allowed))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

            }
        });
    }


    private int getActualDrawable() {
        return R.drawable.invitacion_codigo_esp;
    }


    private void fillTemplate() {
        Resources resources = getApplicationContext().getResources();
        // Sizes and positions below are given in density-independent units and multiplied by this
        // scale. For example, at density 2 the name is drawn 64 px high at y=816 px and the code
        // 44 px high at y=890 px.
        float scale = resources.getDisplayMetrics().density;
        bitmap = BitmapFactory.decodeResource(resources, getActualDrawable());

        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);

        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);

        // text size in pixels
        paint.setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_PIER_REGULAR));
        // The cast truncates toward zero: at density 1.5, 32 * 1.5 = 48 px, and 22 * 1.5 = 33 px
        // for the code.
        paint.setTextSize((int) (32 * scale));
        paint.setColor(ContextCompat.getColor(this, R.color.gray));
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text
        canvas.drawText(mWeddingCustomized.getMarryName(), bitmap.getWidth() / 2, 408 * scale, paint);


        paint.setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_PIER_BOLD));
        paint.setTextSize((int) (22 * scale));
        paint.setColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // draw text
        canvas.drawText(mWedding.getCodeGuest(), bitmap.getWidth() / 2, 445 * scale, paint);


        template.setImageBitmap(bitmap);
    }


    private void sendWhatsApp() {
        try {
            // The file name is fixed, so each send overwrites the image from the previous send.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wedding_invitation" + ".jpg");
            Uri outputFileUri = Uri.fromFile(file);

            OutputStream fOut = new FileOutputStream(file);
            try {
                // JPEG at quality 100; the finally block closes the stream even when compression
                // or flush throws, and the outer catch then shows the error toast.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
            // The scan is requested after flush and close, so the media scanner reads the whole
            // file.
            android.media.MediaScannerConnection.scanFile(this,
                    new String[]{file.toString()}, null, null);

            shareWhatsApp(outputFileUri);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Lists every activity that accepts an image/jpeg ACTION_SEND and targets the first one whose
     * package name starts with "com.whatsapp", in query order. When none matches, a toast is shown
     * instead of a chooser.
     */
    private void shareWhatsApp(Uri uriShareImage) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Config.getWhatsappText());
        sendIntent.putExtra(Intent.EXTRA_STREAM, uriShareImage);

        boolean isWhatsappInstalled = false;
        PackageManager pm = getApplicationContext().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(sendIntent, 0);
        for (ResolveInfo info : activities) {
            if (info.activityInfo.packageName.startsWith("com.whatsapp")) {
                ComponentName name = new ComponentName(
                        info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // The launched share screen starts in a new task and is not kept in that task's
                // history.
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                sendIntent.setComponent(name);
                isWhatsappInstalled = true;
                break;
            }
        }
        if (isWhatsappInstalled) {
            startActivity(sendIntent);
        } else {
            Toast.makeText(this, getString(R.string.whatsapp_not_found), Toast.LENGTH_SHORT).show();
        }
    }
}
