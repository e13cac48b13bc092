package com.oblatia.laputasuegra.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.activity.ReportActivity;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.model.AlertParse;
import com.oblatia.laputasuegra.model.EulaParse;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Collections;

public class MoreOptionsDialogFragment extends AppCompatDialogFragment{

    private static final int REQUEST_REPORT = 100;
    /**
     * Static so startMoreOptionsDialog can hand values to the instance without arguments; every
     * open overwrites them, so only one dialog's state is kept at a time.
     */
    private static AppCompatActivity mActivity;
    private static FileParse parseFile;
    private static boolean parentIsActivity;
    private ProgressBar progressBar;
    private boolean doingOperation;

    /**
     * The host activity must implement FinishOptionsListener and be a WeddingActivity, because
     * onCreateView and the save callbacks cast to both. A null file makes the dialog dismiss
     * itself without showing options.
     */
    public static void startMoreOptionsDialog(AppCompatActivity activity, boolean fromActivity, FileParse file){
        mActivity = activity;
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // show() only commits the transaction, and the view is built on a later pass of the main
        // thread. That is why parseFile and parentIsActivity can still be assigned after this call
        // and are read in onCreateView.
        new MoreOptionsDialogFragment().show(ft, "txn_tag");

        parseFile = file;
        parentIsActivity = fromActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the busy flag each time the dialog becomes visible, so a flag left set by an
        // earlier run does not block new actions.
        doingOperation = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_fragment_more_options, container, false);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getDialog().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        } // todo esto es para que el status bar cambie de color, pero el dialog no lo consume, es independiente

        final TextView privacityTextAll = (TextView) root.findViewById(R.id.privacityTextAll);
        final TextView privacityTextNotAll = (TextView) root.findViewById(R.id.privacityTextNotAll);
        final SwitchButton privacySwitch = (SwitchButton) root.findViewById(R.id.privacySwitch);

        LinearLayout dialogPrivacityLayout = (LinearLayout) root.findViewById(R.id.dialogPrivacityLayout);
        TextView dialogDelete = (TextView) root.findViewById(R.id.dialogDelete);
        final TextView dialogBlock = (TextView) root.findViewById(R.id.dialogBlock);
        TextView dialogReport = (TextView) root.findViewById(R.id.dialogReport);
        TextView dialogCancel = (TextView) root.findViewById(R.id.dialogCancel);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        // The current user is read here but the ownership checks below go through
        // parseFile.userIsOwner().
        UserParse currentUser = (UserParse) ParseUser.getCurrentUser();
        if (parseFile == null) { // Sin archivo no hay opciones que mostrar
            dismiss();
        } else {

            // Do different things depending on if the curent user is who owns the File
            if (parseFile.userIsOwner()) { // Si el archivo es mio, y soy yo

                dialogPrivacityLayout.setVisibility(View.VISIBLE); // Le muestro la opcion para elegir la privacidad

                if (parseFile.isPublic()) { // Dependiendo de si es publico o no, le muestro un text resaltado o el otro
                    privacityTextAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    privacityTextNotAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                } else {
                    privacityTextAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    privacityTextNotAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
                privacySwitch.setChecked(!parseFile.isPublic()); // Acomodo el switch segun la privacidad de mi archivo

                privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        // Si no se esta haciendo ninguna operacion mas
                        if(!doingOperation) {

                            // The switch stays disabled after this point, unless the save fails.
                            // Otherwise only the dialog being dismissed and reopened gives a
                            // fresh switch.
                            privacySwitch.setEnabled(false); // Deshabilito cualquier cambio mas hasta que termine esta operacion
                            if (isChecked) { // Si lo pasaron a Novios
                                privacityTextNotAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                                privacityTextAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                            } else { // Se lo pasaron a Todos
                                privacityTextAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                                privacityTextNotAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                            }
                            // The local object is changed before the save; a failed save reverts
                            // it and puts the switch back.
                            parseFile.setPublic(!isChecked); // Le cambio el valor segun corresponda
                            progressBar.setVisibility(View.VISIBLE);
                            doingOperation = true;
                            // showInfoDialog clears the progress bar and the busy flag on success.
                            // The error branch clears them itself.
                            parseFile.saveInBackground(new SaveCallback() { // guardo el cambio en parse
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) { // Si salio bien
                                        if (isChecked) { // Lo pasaron a Novios
                                            showInfoDialog(R.string.dialog_share_novios, false);
                                        } else { // Lo pasaron a Todos
                                            showInfoDialog(R.string.dialog_share_all, false);
                                        }
                                        // Notify to the parent activity that we changed the data
                                        ((FinishOptionsListener) mActivity).onDataChangedDialog();
                                    } else { // Si hubo algun error al guardar
                                        parseFile.revert(FileParse.FIELD_PUBLIC);
                                        // doingOperation is still set, so this starts no save
                                        privacySwitch.setChecked(!isChecked);
                                        privacySwitch.setEnabled(true);
                                        privacityTextAll.setTextColor(ContextCompat.getColor(mActivity, isChecked ? R.color.white : R.color.colorPrimary));
                                        privacityTextNotAll.setTextColor(ContextCompat.getColor(mActivity, isChecked ? R.color.colorPrimary : R.color.white));
                                        progressBar.setVisibility(View.INVISIBLE);
                                        doingOperation = false;
                                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });

                // Si el cuadro que dice 'Todos' lo seleccionan, el switch cambia a 'Todos'
                privacityTextAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles only when the state really differs, so tapping the label that is
                        // already selected starts no save.
                        if (!parseFile.isPublic()) {
                            privacySwitch.toggle();
                        }
                    }
                });
                // Si el cuadro que dice 'Novios' lo seleccionan, el switch cambia a 'Novios'
                privacityTextNotAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parseFile.isPublic()) {
                            privacySwitch.toggle();
                        }
                    }
                });

            } else {
                dialogPrivacityLayout.setVisibility(View.GONE);
            }

            // ++++++++++++++++++++++++++++++++++++++++++ BORRAR ++++++++++++++++++++++++++++++++++++++++++ //
            if (parseFile.userIsOwner() || !((WeddingActivity) getActivity()).getWeddingUserParse().isInvitado()) {
                dialogDelete.setVisibility(View.VISIBLE);
                doingOperation = true;

                // Muestro un dialog para preguntar si realmente se desea borrar, y si se acepta se borra
                dialogDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Show dialog asking if they really want to delete the image
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.dialog_delete_warning)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { // Quieren borrarlo
                                        progressBar.setVisibility(View.VISIBLE);
                                        // On success the info dialog is passed true, so when the
                                        // parent is an activity the parent is finished rather than
                                        // only this dialog being closed. deleteAllInBackground, as
                                        // the SDK's deleteInBackground reports success even when the
                                        // delete fails.
                                        ParseObject.deleteAllInBackground(Collections.singletonList(parseFile), new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // Le aviso que ya lo pude borrar
                                                    showInfoDialog(R.string.dialog_deleted, true);

                                                    // Lo borro de la lista de la activity
                                                    ((FinishOptionsListener) mActivity).deleteFile(parseFile);
                                                } else {
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }).setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() { // No no lo quieren borrar
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                }).create().show();
                    }
                });
            }

            // ++++++++++++++++++++++++++++++++++++++++++ BLOQUEAR ++++++++++++++++++++++++++++++++++++++++++ //
            if (!parseFile.userIsOwner() && !((WeddingActivity) getActivity()).getWeddingUserParse().isInvitado()) {
                dialogBlock.setVisibility(View.VISIBLE);
                if (parseFile.getWeddingParse().isBlocked(parseFile.getUserParse())) {
                    dialogBlock.setText(getString(R.string.dialog_unblock_button));
                } else {
                    dialogBlock.setText(getString(R.string.dialog_block_button));
                }
                dialogBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // WeddingUserParse.getRol is run in doInBackground, off the main thread.
                        // onPostExecute then runs back on the main thread, where the views can be
                        // touched.
                        AsyncTask<Void, Void, String> checkUserRolTask = new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                return WeddingUserParse.getRol(parseFile.getUserParse(), parseFile.getWeddingParse());
                            }

                            @Override
                            protected void onPostExecute(String rol) {
                                // A role of "n" cannot be blocked, so the user gets a toast and
                                // the wedding is left unchanged; so does a failed role lookup.
                                if (rol == null) {
                                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_LONG).show();
                                } else if (rol.compareTo("n") == 0) {
                                    Toast.makeText(mActivity, getString(R.string.dialog_block_novio), Toast.LENGTH_LONG).show();
                                } else {
                                    if (!doingOperation) {
                                        final WeddingParse wedding = parseFile.getWeddingParse(); // Guardo el weddingParse
                                        // The blocked list is flipped on the local wedding object
                                        // before saving, and a failed save reverts it. The button
                                        // text is then set again from that local state.
                                        if (wedding.isBlocked(parseFile.getUserParse())) { // Lo desbloqueo
                                            wedding.removeUserBlocked(parseFile.getUserParse());
                                        } else { // Lo bloqueo
                                            wedding.addUserBlocked(parseFile.getUserParse());
                                        }

                                        progressBar.setVisibility(View.VISIBLE);
                                        doingOperation = true;
                                        wedding.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    if (wedding.isBlocked(parseFile.getUserParse())) { // Lo bloquearon
                                                        showInfoDialog(R.string.dialog_block, false);
                                                        dialogBlock.setText(getString(R.string.dialog_unblock_button));
                                                    } else { // Lo desbloquearon
                                                        showInfoDialog(R.string.dialog_unblock, false);
                                                        dialogBlock.setText(getString(R.string.dialog_block_button));
                                                    }
                                                    // Aviso a la activity que cambiaron los datos
                                                    ((FinishOptionsListener) mActivity).onDataChangedDialog();
                                                } else { // Hubo un error AL GUARDAR la modificacion
                                                    wedding.revert(WeddingParse.FIELD_USERS_BLOCKED);
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    doingOperation = false;
                                                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_LONG).show();
                                                }

                                                // Actualizo el texto del boton segun el estado actual
                                                if (wedding.isBlocked(parseFile.getUserParse())) { //Lo quisieron bloquear
                                                    dialogBlock.setText(getString(R.string.dialog_unblock_button));
                                                } else { // Lo quisieron desbloquear
                                                    dialogBlock.setText(getString(R.string.dialog_block_button));
                                                }

                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting
                        // behind other AsyncTasks on the default serial executor.
                        checkUserRolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }

            // ++++++++++++++++++++++++++++++++++++++++++ REPORTAR ++++++++++++++++++++++++++++++++++++++++++ //
            if (!parseFile.userIsOwner() && ((WeddingActivity) getActivity()).getWeddingUserParse().isInvitado()) {
                dialogReport.setVisibility(View.VISIBLE);
                dialogReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReportActivity.startActivityForResult(MoreOptionsDialogFragment.this, REQUEST_REPORT);
                    }
                });
            }

            // ++++++++++++++++++++++++++++++++++++++++++ CANCELAR ++++++++++++++++++++++++++++++++++++++++++ //
            dialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses only the dialog window. The host activity stays open.
                    getDialog().dismiss(); // Sale el dialog
                }
            });
        }

        return root;
    }

    /**
     * Single place that ends a successful operation. It hides the progress bar and clears the busy
     * flag before asking for confirmation.
     */
    private void showInfoDialog(int stringResource, final boolean closeIfParentIsActivity){
        progressBar.setVisibility(View.GONE);
        doingOperation = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.information);
        builder.setMessage(stringResource);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The host activity is finished only when both the caller asks for it and
                        // the dialog was opened from an activity. Otherwise just this fragment is
                        // dismissed.
                        if(closeIfParentIsActivity && parentIsActivity){
                            getActivity().finish(); // Cierra la activity que abrio el dialog
                        }else{
                            MoreOptionsDialogFragment.this.dismiss();
                        }
                    }
                });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Intent must carry the extras "eulaId", "responseTitle" and "responseContent". The
        // alert is built only from the object ids of the file, the current user and the EULA, via
        // createWithoutData.
        if (resultCode == Activity.RESULT_OK) {
            // Save the report and show the dialog with the information
            final AlertParse alert = new AlertParse();
            alert.setFile((FileParse) ParseObject.createWithoutData("File", parseFile.getObjectId()));
            alert.setFromUser((UserParse) ParseObject.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId()));
            alert.setEulaParse((EulaParse) ParseObject.createWithoutData("EULA", data.getStringExtra("eulaId")));
            progressBar.setVisibility(View.VISIBLE);
            doingOperation = true;

            alert.saveInBackground(new SaveCallback() { // guardo el reporte en parse
                // The response dialog is shown once the report is saved, and its button closes
                // this fragment.
                public void done(ParseException e) {
                    progressBar.setVisibility(View.GONE);
                    doingOperation = false;
                    if (e != null) {
                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(data.getStringExtra("responseTitle"));
                    builder.setMessage(data.getStringExtra("responseContent"));
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MoreOptionsDialogFragment.this.dismiss();
                                }
                            });
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Callbacks the host activity receives once a change has been saved. deleteFile lets it drop
     * the file from its list, and onDataChangedDialog tells it privacy or blocking changed.
     */
    public interface FinishOptionsListener{
        void deleteFile(FileParse file);
        void onDataChangedDialog();
    }

}
