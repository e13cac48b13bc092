/*
 * Navigation drawer for a wedding app that shows the signed-in user's avatar, display name and
 * relationship text, plus a list of section entries that open other screens. onCreateView inflates
 * and binds the views, then starts a background task that loads the customized wedding and wedding
 * user from the session, using ids kept in the preferences manager. When the task finishes, it
 * shows or hides each entry according to the customization flags and the isInvitado() result. A
 * click on an entry starts that section's activity and finishes the host, unless the static
 * actualMenu already records that section, in which case the drawer just closes. onResume and the
 * profile-edit callbacks refresh the user data.
 */
package com.oblatia.laputasuegra.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.activity.AnswersActivity;
import com.oblatia.laputasuegra.activity.Chat.ChatListActivity;
import com.oblatia.laputasuegra.activity.EditProfileActivity;
import com.oblatia.laputasuegra.activity.GuestsActivity;
import com.oblatia.laputasuegra.activity.InformationActivity;
import com.oblatia.laputasuegra.activity.InvitationsActivity;
import com.oblatia.laputasuegra.activity.PlanificationActivity;
import com.oblatia.laputasuegra.activity.QuestionsActivity;
import com.oblatia.laputasuegra.activity.SetWeddingActivity;
import com.oblatia.laputasuegra.activity.SuppliersActivity;
import com.oblatia.laputasuegra.activity.wall.WallActivity;
import com.oblatia.laputasuegra.base.MyFragment;
import com.oblatia.laputasuegra.base.StandardActivity;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParseUser;

public class WeddingDrawerFragment  extends MyFragment {
    /**
     * Static, so one value is shared by every instance of this fragment and survives the host
     * activity being finished. It starts as null, so the first tap on any section always launches
     * it, because null never equals an enum constant.
     */
    private static ActualMenuValues actualMenu;
    private TextView relative;
    private LinearLayout informationSection, planificationSection, wallSection, chatSection, creditsSection, questionsSection;
    private LinearLayout invitationsSection, guestSection, answersSection, coupleSection;
    private ImageView redDot;
    private ImageView avatar;
    private TextView name;
    private ProgressBar profileProgressBar;

    private UserParse userParse;
    private WeddingUserParse mWeddingUser;
    private WeddingCustomizedParse mWeddingCustomized;

    private enum ActualMenuValues {
        INFORMATION,
        PLANIFICATION,
        WALL,
        GUESTS,
        CHAT,
        INVITATIONS,
        CREDITS,
        QUESTIONS,
        ANSWERS
    }

    /**
     * Passed to EditProfileActivity.startActivity from the edit entry. The spinner is shown while
     * a photo change is in progress and hidden once setUserData has re-read the current user.
     */
    public EditProfileActivity.EditProfileListener editProfileCallback = new EditProfileActivity.EditProfileListener() {
        @Override
        public void onChangingPhoto() {
            profileProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onChangedPhoto() {
            setUserData();
            profileProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onProfileDataChanged() {
            setUserData();
            profileProgressBar.setVisibility(View.INVISIBLE);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each section case follows the same rule, shown here with actualMenu at WALL. Tapping
            // informationSection starts InformationActivity, records INFORMATION and finishes the
            // current host. Tapping it again from the new host's drawer only closes the drawer.
            // The cast requires the host to be a StandardActivity.
            switch (v.getId()) {
                case R.id.editSection:
                    EditProfileActivity.startActivity(getActivity(), editProfileCallback);
                    break;
                case R.id.informationSection:
                    if (actualMenu != ActualMenuValues.INFORMATION) {
                        InformationActivity.startActivity(getActivity());
                        actualMenu = ActualMenuValues.INFORMATION;
                        getActivity().finish();
                    } else
                        ((StandardActivity) getActivity()).closeNavigationDrawer();
                    break;
                case R.id.planificationSection:
                    if (actualMenu != ActualMenuValues.PLANIFICATION) {
                        PlanificationActivity.startActivity(getActivity());
                        actualMenu = ActualMenuValues.PLANIFICATION;
                        getActivity().finish();
                    } else
                        ((StandardActivity) getActivity()).closeNavigationDrawer();
                    break;
                case R.id.questionsSection:
                    if (actualMenu != ActualMenuValues.QUESTIONS) {
                        QuestionsActivity.startActivity(getActivity());
                        actualMenu = ActualMenuValues.QUESTIONS;
                        getActivity().finish();
                    } else
                        ((StandardActivity) getActivity()).closeNavigationDrawer();
                    break;
                case R.id.wallSection:
                    if (actualMenu != ActualMenuValues.WALL) {
                        WallActivity.startActivity(getActivity());
                        actualMenu = ActualMenuValues.WALL;
                        getActivity().finish();
                    } else
                        ((StandardActivity) getActivity()).closeNavigationDrawer();
                    break;
                case R.id.chatSection:
                    if (actualMenu != ActualMenuValues.CHAT) {
                        ChatListActivity.startActivity(getActivity());
                        actualMenu = ActualMenuValues.CHAT;
                        getActivity().finish();
                    } else
                        ((StandardActivity) getActivity()).closeNavigationDrawer();
                    break;
                case R.id.creditsSection:
                    if (actualMenu != ActualMenuValues.CREDITS) {
                        SuppliersActivity.startActivity(getActivity());
                        actualMenu = ActualMenuValues.CREDITS;
                        getActivity().finish();
                    } else
                        ((StandardActivity) getActivity()).closeNavigationDrawer();
                    break;
                case R.id.answersSection:
                    if (actualMenu != ActualMenuValues.ANSWERS) {
                        AnswersActivity.startActivity(getActivity());
                        actualMenu = ActualMenuValues.ANSWERS;
                        getActivity().finish();
                    } else
                        ((StandardActivity) getActivity()).closeNavigationDrawer();
                    break;
                case R.id.invitationsSection:
                    if (actualMenu != ActualMenuValues.INVITATIONS) {
                        InvitationsActivity.startActivity(getActivity());
                        actualMenu = ActualMenuValues.INVITATIONS;
                        getActivity().finish();
                    } else
                        ((StandardActivity) getActivity()).closeNavigationDrawer();
                    break;
                case R.id.guestSection:
                    if (actualMenu != ActualMenuValues.GUESTS) {
                        GuestsActivity.startActivity(getActivity());
                        actualMenu = ActualMenuValues.GUESTS;
                        getActivity().finish();
                    } else
                        ((StandardActivity) getActivity()).closeNavigationDrawer();
                    break;
                // Leaving the wedding clears all three stored ids, so the next onCreateView lookup
                // no longer has them. actualMenu is left unchanged here.
                case R.id.exitSection:
                    getSession().getPreferencesManager().setWeddingCustomizeId(null);
                    getSession().getPreferencesManager().setWeddingId(null);
                    getSession().getPreferencesManager().setWeddingUserId(null);
                    // finish() only schedules the close, so getActivity() is still usable as the
                    // context on the next line.
                    getActivity().finish();
                    SetWeddingActivity.startActivity(getActivity());
                    break;
            }
        }
    };

    /**
     * Creates the fragment with an empty arguments bundle, so nothing per-instance is passed in.
     */
    public static WeddingDrawerFragment createFragment() {
        WeddingDrawerFragment weddingDrawerFragment = new WeddingDrawerFragment();
        weddingDrawerFragment.setArguments(new Bundle());
        return weddingDrawerFragment;
    }

    /**
     * Makes INFORMATION the current section, so a later tap on the information entry closes the
     * drawer instead of relaunching it.
     */
    public static void resetActualMenu() {
        actualMenu = ActualMenuValues.INFORMATION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wedding_drawer, container, false);
        initViews(rootView);

        // The session lookups run off the main thread. They write the two fields that
        // onPostExecute later reads on the main thread. The isAdded() check skips the lookups when
        // the fragment is no longer attached, because getSession() depends on it.
        task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean passed = false;

                if (isAdded()) {
                    mWeddingCustomized = getSession().getActualWeddingCustomized(getSession().getPreferencesManager().getWeddingCustomizeId());
                    mWeddingUser = getSession().getActualWeddingUser(getSession().getPreferencesManager().getWeddingUserId());
                    passed = true;
                }
                return passed;
            }

            // The Boolean result is not used. mWeddingCustomized being non-null is the only gate,
            // and this path relies on mWeddingUser having been set alongside it.
            @Override
            protected void onPostExecute(Boolean result) {
                if (mWeddingCustomized != null) {
                    setWeddingCustomizedMenus();

                    // The relationship is set here as well, because onResume can run setUserData
                    // before this task completes, while mWeddingUser is still null.
                    if (mWeddingUser.getFieldRelationship() != null && !mWeddingUser.getFieldRelationship().isEmpty()) {
                        relative.setText(mWeddingUser.getFieldRelationship());
                    }
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting in the default
        // serial queue behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        return rootView;
    }

    /**
     * This runs on each return to the screen, so name and avatar changes made elsewhere appear
     * without recreating the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUserData();
    }

    /**
     * The avatar is loaded only when there is a current user with a medium profile picture.
     * Otherwise the placeholder set in initViews stays. A null or empty relationship leaves
     * whatever text relative already shows.
     */
    private void setUserData() {
        if (ParseUser.getCurrentUser() != null && ((UserParse) ParseUser.getCurrentUser()).getProfilePictureMedium() != null) {
            UniversalImageLoaderManager.loadImage(((UserParse) ParseUser.getCurrentUser()).getProfilePictureMedium().getUrl(), avatar, profileProgressBar);
        }

        userParse = (UserParse) ParseUser.getCurrentUser();
        if (userParse != null) {
            name.setText(userParse.getDisplayName());
        }

        if (mWeddingUser != null && mWeddingUser.getFieldRelationship() != null && !mWeddingUser.getFieldRelationship().isEmpty()) {
            relative.setText(mWeddingUser.getFieldRelationship());
        }
    }

    /**
     * Both mWeddingCustomized and mWeddingUser must be non-null before this is called. Each
     * menuInvitados flag maps its entry to VISIBLE when true and to GONE when false. GONE removes
     * the entry from the layout rather than leaving a blank gap.
     */
    public void setWeddingCustomizedMenus() {
        //Invitados Menu
        if (mWeddingCustomized.menuInvitadosInformationAvailable()) {
            informationSection.setVisibility(View.VISIBLE);
        } else {
            informationSection.setVisibility(View.GONE);
        }

        if (mWeddingCustomized.menuInvitadosPlanificationAvailable()) {
            planificationSection.setVisibility(View.VISIBLE);
        } else {
            planificationSection.setVisibility(View.GONE);
        }

        if (mWeddingCustomized.menuInvitadosWallAvailable()) {
            wallSection.setVisibility(View.VISIBLE);
        } else {
            wallSection.setVisibility(View.GONE);
        }

        if (mWeddingCustomized.menuInvitadosChatAvailable()) {
            chatSection.setVisibility(View.VISIBLE);
        } else {
            chatSection.setVisibility(View.GONE);
        }

        if (mWeddingCustomized.menuInvitadosCreditsAvailable()) {
            creditsSection.setVisibility(View.VISIBLE);
        } else {
            creditsSection.setVisibility(View.GONE);
        }

        if (mWeddingCustomized.menuInvitadosQuestionsAvailable()) {
            questionsSection.setVisibility(View.VISIBLE);
        } else {
            questionsSection.setVisibility(View.GONE);
        }

        // When isInvitado() is true, the whole coupleSection is hidden and the three menuNovios
        // flags are not checked. The inner entries then keep their layout visibility, but they
        // stay unseen inside their hidden parent.
        if(mWeddingUser.isInvitado()){
            coupleSection.setVisibility(View.GONE);
        }else{
            if (mWeddingCustomized.menuNoviosInvitationsAvailable()) {
                invitationsSection.setVisibility(View.VISIBLE);
            } else {
                invitationsSection.setVisibility(View.GONE);
            }

            if (mWeddingCustomized.menuNoviosGuestsAvailable()) {
                guestSection.setVisibility(View.VISIBLE);
            } else {
                guestSection.setVisibility(View.GONE);
            }

            if (mWeddingCustomized.menuNoviosAnswersAvailable()) {
                answersSection.setVisibility(View.VISIBLE);
            } else {
                answersSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run before anything that touches the views, because every field used by setUserData,
     * setWeddingCustomizedMenus and refreshAlerts is assigned here. All entries share the single
     * onClickListener, which dispatches on view id.
     */
    public void initViews(View rootView) {
        redDot = (ImageView) rootView.findViewById(R.id.redDot);
        avatar = (ImageView) rootView.findViewById(R.id.avatar);
        profileProgressBar = (ProgressBar) rootView.findViewById(R.id.profileProgressBar);
        // The placeholder shows until setUserData loads a picture, and it stays when the user has
        // none.
        avatar.setImageResource(R.drawable.user_placeholder_big);

        name = (TextView) rootView.findViewById(R.id.name);
        relative = (TextView) rootView.findViewById(R.id.relative);

        coupleSection = (LinearLayout) rootView.findViewById(R.id.coupleSection);

        profileProgressBar = (ProgressBar) rootView.findViewById(R.id.profileProgressBar);

        rootView.findViewById(R.id.editSection).setOnClickListener(onClickListener);

        rootView.findViewById(R.id.informationSection).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.wallSection).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.planificationSection).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.chatSection).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.creditsSection).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.questionsSection).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.answersSection).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.invitationsSection).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.guestSection).setOnClickListener(onClickListener);

        rootView.findViewById(R.id.exitSection).setOnClickListener(onClickListener);

        informationSection = (LinearLayout) rootView.findViewById(R.id.informationSection);
        wallSection = (LinearLayout) rootView.findViewById(R.id.wallSection);
        planificationSection = (LinearLayout) rootView.findViewById(R.id.planificationSection);
        chatSection = (LinearLayout) rootView.findViewById(R.id.chatSection);

        creditsSection = (LinearLayout) rootView.findViewById(R.id.creditsSection);
        questionsSection = (LinearLayout) rootView.findViewById(R.id.questionsSection);
        invitationsSection = (LinearLayout) rootView.findViewById(R.id.invitationsSection);
        guestSection = (LinearLayout) rootView.findViewById(R.id.guestSection);
        answersSection = (LinearLayout) rootView.findViewById(R.id.answersSection);
    }

    /**
     * Results are forwarded to the multimedia manager. Its boolean return has no effect here,
     * since both outcomes fall through.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getSession().getMultimediaManager().onActivityResult(requestCode, resultCode, data, getActivity())) {
            //Result handled by the multimedia manager, nothing else to do
        }
    }

    /**
     * A count above zero shows the dot. For example, 3 makes it visible, while 0 or any negative
     * value hides it. Calls made before initViews has run are ignored, because redDot is still
     * null.
     */
    public void refreshAlerts(int notificationNumber) {
        if (redDot != null) {
            if (notificationNumber > 0)
                redDot.setVisibility(View.VISIBLE);
            else
                redDot.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the loader started in onCreateView. Each new view creation replaces it with a fresh
     * task.
     */
    private AsyncTask<Void, Void, Boolean> task;
}
