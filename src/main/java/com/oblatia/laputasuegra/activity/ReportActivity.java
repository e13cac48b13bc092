/*
 * Lets the user pick a report reason from terms entries loaded for the device language, and
 * returns the choice to the fragment that opened the screen. onCreate starts a background load,
 * and once it succeeds, initViews uses the first entry as the heading and body text, then removes
 * it. Only entries of type "o" become list rows. Tapping a row returns that entry's id plus the
 * title and content of the last remaining entry, and closes the screen.
 */
package com.oblatia.laputasuegra.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.StandardActivity;
import com.oblatia.laputasuegra.model.EulaParse;
import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class ReportActivity extends StandardActivity {
    /**
     * LoadEula fills this, and initViews then removes the first entry, so after that it holds only
     * the entries below the heading.
     */
    private List<EulaParse> eulaParseArray;
    private String language;
    private ArrayList<String> optionTexts;
    private ProgressBar progressBar;
    private TextView title;
    private TextView title2;



    /**
     * Starting through the fragment delivers the result to that fragment's onActivityResult, not
     * to its host activity.
     */
    public static void startActivityForResult(AppCompatDialogFragment fragment, final int requestCodeReport) {
        final Intent intent = new Intent(fragment.getActivity(), ReportActivity.class);
        fragment.startActivityForResult(intent, requestCodeReport);
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // The language is read before LoadEula runs, because the background query uses it.
        language=UtilsAndroid.getLang();
        progressBar = findViewById(R.id.progressBar);
        title=findViewById(R.id.title);
        title2=findViewById(R.id.title2);

        setBackActionBar(getString(R.string.content));
        LoadEula();

    }

    private void initViews() {

        ListView listView = findViewById(R.id.listView);
        optionTexts = new ArrayList<>();

        // get(0) relies on onPostExecute calling initViews only when the list isn't empty.
        title.setText(eulaParseArray.get(0).getTitle());
        title2.setText(eulaParseArray.get(0).getContent());
        // Removing the heading shifts every index down by one. If the list held only the heading,
        // no rows are built, so the click handler can never run.
        eulaParseArray.remove(0);

        // Only entries of type "o" (case ignored) become rows; optionArray keeps them in row
        // order, since row positions can differ from indexes in eulaParseArray when other types
        // are mixed in.
        final List<EulaParse> optionArray = new ArrayList<>();
        for(EulaParse eulaParse:eulaParseArray){
            if(eulaParse.getType().compareToIgnoreCase("o")==0) {
                optionTexts.add(eulaParse.getContent());
                optionArray.add(eulaParse);
            }
        }

        listView.setAdapter(new ArrayAdapter
                (this, R.layout.row_report, optionTexts));



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The launching intent is reused to carry the result data.
                Intent i = getIntent();
                // The id is read by the row's position in the filtered list; the last entry
                // supplies the response title and content sent back with it.
                i.putExtra("eulaId", optionArray.get(position).getObjectId());
                // Example: entries [heading, o1, o2, reply] become [o1, o2, reply], and the rows
                // are o1 and o2. Tapping row 1 returns o2's id, with the reply entry's title and
                // content.
                i.putExtra("responseTitle", eulaParseArray.get(eulaParseArray.size()-1).getTitle());
                i.putExtra("responseContent", eulaParseArray.get(eulaParseArray.size()-1).getContent());
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    public void LoadEula() {
        // execute() uses the shared serial executor, unlike the thread-pool load in
        // QuestionsActivity.
        new AsyncTask<Void, Void, Boolean>() {
            ParseException e;

            @Override
            protected Boolean doInBackground(final Void... params) {
                boolean succeeded;
                try {
                    // Passing the language makes the result, and therefore the heading and
                    // options, match the device language.
                    eulaParseArray = getSession().getParseManager().findEula(language);
                    succeeded = true;
                } catch (final ParseException e) {
                    e.printStackTrace();
                    this.e = e;
                    succeeded = false;
                }
                return succeeded;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                // The spinner is hidden even on failure; a failed load shows its error.
                progressBar.setVisibility(View.GONE);
                // Without a loaded list, or with no terms in this language, there is nothing to show
                if (!isCancelled() && result && !eulaParseArray.isEmpty()) {
                    initViews();
                } else if (!isCancelled() && e != null) {
                    UtilsDialogs.showOkDialog(ReportActivity.this, getString(R.string.error), e.getMessage());
                }
            }
        }.execute();
    }

}
