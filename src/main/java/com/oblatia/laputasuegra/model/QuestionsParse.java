/*
 * Models one yes/no question for a wedding as a Parse object. It holds the question text, three
 * button labels, and lists of user ids that answered yes or no. Yes comments are kept as
 * "userId##comment" strings. addYes and addNo move a user id from one answer list to the other and
 * queue a save. countAnswers runs a blocking count of answering users who are guests or managers
 * of the question's wedding, and caches the result in answersCount. findQuestion is a blocking
 * lookup by objectId.
 */
package com.oblatia.laputasuegra.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@ParseClassName("Wed_alert")
public class QuestionsParse extends ParseObject {

    private static final String FIELD_QUESTION = "question";
    private static final String FIELD_YES = "yes";
    private static final String FIELD_YES_COMMENT = "yes_comment";
    private static final String FIELD_NO = "no";
    public static final String FIELD_WEDDING = "wedding";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_ORDER = "order";

    private static final String FIELD_LABEL_YES = "label_yes";
    private static final String FIELD_LABEL_NO = "label_no";
    private static final String FIELD_LABEL_OTHER = "label_other";

    /**
     * Client-side cache for countAnswers that is never stored in Parse. Null means no count has
     * succeeded yet, so the next call queries again. It is public, so callers can clear it or
     * overwrite it.
     */
    public Integer answersCount = null;

    public QuestionsParse(){
    }

    public QuestionsParse (WeddingParse wedding) {
        super();
        // A new question starts active so it is picked up by queries filtering on FIELD_ACTIVE.
        put(FIELD_WEDDING,wedding);
        put(FIELD_ACTIVE,true);
    }

    public String getLabelNo() {
        return getString(FIELD_LABEL_NO);
    }

    public void setLabelNo(String text) {
        put(FIELD_LABEL_NO, text);
    }

    public String getLabelYes() {
        return getString(FIELD_LABEL_YES);
    }

    public void setLabelYes(String text) {
        put(FIELD_LABEL_YES, text);
    }

    public String getLabelOther() {
        return getString(FIELD_LABEL_OTHER);
    }

    public void setLabelOther(String text) {
        put(FIELD_LABEL_OTHER, text);
    }

    //Yes / No / Yes comment arrays

    public List<String> getNoArray(){
        // When the column is absent, an empty JSONArray is put so callers get an empty list
        // instead of null. The put also becomes part of the next save. The other two array getters
        // follow the same pattern.
        if (getList(FIELD_NO)==null) {
            put(FIELD_NO, new JSONArray());
        }

        return getList(FIELD_NO);
    }

    public List<String> getYesArray (){

        if (getList(FIELD_YES)==null) {
            put(FIELD_YES, new JSONArray());
        }

        return getList(FIELD_YES);
    }

    public List<String> getYesCommentArray (){

        if (getList(FIELD_YES_COMMENT)==null) {

            put(FIELD_YES_COMMENT, new JSONArray());
        }

        return getList(FIELD_YES_COMMENT);
    }

    //Question

    public String getQuestion() {
        return getString(FIELD_QUESTION);
    }

    public void setQuestion(String text) {
        put(FIELD_QUESTION, text);
    }

    /**
     * Makes a blocking network call when the wedding pointer has not been loaded yet, and throws
     * ParseException if that fails. A wedding pointer must be set for this to work.
     */
    public WeddingParse getWedding() throws ParseException{

        return getParseObject(FIELD_WEDDING).fetchIfNeeded();
    }

    public boolean inYesArray(String userId){

        return getYesArray().contains(userId);
    }

    public boolean inNoArray(String userId){

        return getNoArray().contains(userId);
    }

    public boolean isAnswered (String userId){

        return inYesArray(userId) || inNoArray(userId);
    }

    /**
     * Counts users whose objectId is in the yes or no list and whose weddings_invitado or
     * weddings_gestor array holds this wedding's id. For example, with yes=[a,b] and no=[c], where
     * a is a guest, c is a manager and b is neither, the count is 2. The count is computed again
     * only when nothing is cached or when forceRefresh is true, and each recount is a blocking
     * call.
     */
    public int countAnswers(boolean forceRefresh){

        if (answersCount == null || forceRefresh){

            List<String> weddingIds = new ArrayList<String>();

            try {
                weddingIds.add(getWedding().getObjectId());

            } catch (ParseException e) {
                // Without the wedding nothing can be counted: the cached count, if any, is kept.
                e.printStackTrace();
                return answersCount == null ? 0 : answersCount;
            }

            List<String> answers = new ArrayList<String>();

            answers.addAll(getYesArray());
            answers.addAll(getNoArray());

            ParseQuery<UserParse> guestQuery = ParseQuery.getQuery(UserParse.class);
            // weddingIds holds a single id, so this matches users whose array field contains that
            // wedding's id.
            guestQuery.whereContainedIn("objectId", answers);
            guestQuery.whereContainedIn("weddings_invitado", weddingIds);

            ParseQuery<UserParse> managerQuery = ParseQuery.getQuery(UserParse.class);
            managerQuery.whereContainedIn("objectId", answers);
            managerQuery.whereContainedIn("weddings_gestor", weddingIds);

            List<ParseQuery<UserParse>> queries = new ArrayList<ParseQuery<UserParse>>();
            queries.add(guestQuery);
            queries.add(managerQuery);

            // The OR query returns each user only once, so a user who is both guest and manager is
            // counted a single time.
            ParseQuery<UserParse> mainQuery = ParseQuery.or(queries);

            try {
                // If the count fails, the cached count is kept; with none cached, 0 is returned and
                // nothing is cached, so the next call counts again.
                answersCount = mainQuery.count();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return answersCount == null ? 0 : answersCount;
    }



    //Addings or removings methods
    public void addYes (String userId){

        ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(userId);
        addAllUnique(FIELD_YES, userIds);
        removeAll(FIELD_NO, userIds);

        saveEventually();
    }

    /**
     * Replaces the user's yes comment. The last existing entry that starts with userId is removed,
     * then a new "userId##comment" entry is added. For example, "u1" with "great" becomes
     * "u1##great". Each step queues its own saveEventually.
     */
    public void addYesComment (String userId, String comment) {

        List<String> comments = getYesCommentArray();
        String previousComment = null;

        for (String c:comments){

            if (c.startsWith(userId)) previousComment = c;

        }

        if (previousComment!=null){
            ArrayList<String> previousComments = new ArrayList<String>();
            previousComments.add(previousComment);
            removeAll(FIELD_YES_COMMENT, previousComments);
            saveEventually();
        }

        // userId is reused here to hold the combined entry that gets stored.
        userId = userId + "##" + comment;

        ArrayList<String> newComments = new ArrayList<String>();
        newComments.add(userId);
        addAllUnique(FIELD_YES_COMMENT, newComments);
        saveEventually();
    }

    /**
     * Returns the text after the first '#' plus two characters, which skips the "##" separator.
     * For example, in "u1##great" indexOf('#') is 2, so pos is 4 and the result is "great".
     * Returns null when no entry starts with userId.
     */
    public String getYesComment (String userId){

        List<String> comments = getYesCommentArray();


        for (String comment:comments)
        {
            if (comment.startsWith(userId)) {
                int pos = comment.indexOf('#')+2;
                return comment.substring(pos);
            }

        }

        return null;
    }

    /**
     * Mirrors addYes: the id is removed from the yes list and added once to the no list, then a
     * save is queued.
     */
    public void addNo (String userId){

        ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(userId);
        removeAll(FIELD_YES, userIds);
        addAllUnique(FIELD_NO, userIds);

        saveEventually();
    }

    // QUESTIONS conultas

    public static QuestionsParse findQuestion (String questionId){

        ParseQuery<QuestionsParse> query = ParseQuery.getQuery(QuestionsParse.class);
        query.whereEqualTo("objectId", questionId);

        QuestionsParse questionsParse = null;

        try {
            questionsParse = query.getFirst();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return questionsParse;
    }


}
