/*
 * Holds per-wedding customisation as a Parse object. This covers the "nos casamos" section texts
 * and header options, signatures, presents texts and a bank account with its visibility flag. It
 * also holds two integer flag lists that switch menu entries on or off. The constructor seeds
 * example texts from string resources plus default flags. The menu methods read one flag each by
 * its position in a list. findWeddingCustomized fetches one record by id, with its wedding
 * included.
 */
package com.oblatia.laputasuegra.model;

import android.app.Activity;

import com.oblatia.laputasuegra.R;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;

@ParseClassName("Wcustomize")
public class WeddingCustomizedParse extends ParseObject {

    public static final String FIELD_WEDDING = "wedding";
    private static final String FIELD_NOSCASAMOS_NAME= "noscasamos_name";
    private static final String FIELD_NOSCASAMOS_TITLE= "noscasamos_title";
    private static final String FIELD_NOSCASAMOS_TEXT= "noscasamos_text";
    private static final String FIELD_NOSCASAMOS_IMGHEADER= "noscasamos_imgheader";
    private static final String FIELD_NOSCASAMOS_DEFAULTHEADER = "noscasamos_defaultheader";
    private static final String FIELD_NOSCASAMOS_SHOW_IMGHEADER_FRAME = "noscasamos_showimgheaderframe";
    private static final String FIELD_NOSCASAMOS_COUNTDOWN= "noscasamos_countdown";
    private static final String FIELD_EVENTS_SIGNATURE = "events_signature";
    private static final String FIELD_PRESENTS_TITLE = "regalos_title";
    private static final String FIELD_PRESENTS_TEXT = "regalos_text";
    private static final String FIELD_PRESENTS_SIGNATURE = "regalos_signature";
    private static final String FIELD_MENUS_NOVIOS = "menus_novios";
    private static final String FIELD_MENUS_INVITADOS = "menus";
    private static final String FIELD_PRESENTS_ACCOUNT = "regalos_bankaccount";
    private static final String FIELD_PRESENTS_SHOW_ACCOUNT= "regalos_show_bankaccount";


   public WeddingCustomizedParse(){}

   /**
    * The Activity is used only to read localized example strings. New records use the default
    * header with its frame, show the countdown and hide the bank account. No header image is set.
    */
   public WeddingCustomizedParse (Activity activity, WeddingParse wedding) {
        // Couple menu flags by position: 0 answers, 1 invitations, 2 guests, 3 coupon, 4
        // projector. Only the first three are on by default.
        put(FIELD_MENUS_NOVIOS, Arrays.asList(1, 1, 1, 0, 0));
        // Guest menu flags by position: 0 information, 1 wall, 2 planification, 3 questions, 4
        // presents, 5 credits, 6 chat, 7 paper lover. All except paper lover are on by default.
        put(FIELD_MENUS_INVITADOS, Arrays.asList(1, 1, 1, 1, 1, 1, 1, 0));
        put(FIELD_WEDDING, wedding);
        put(FIELD_NOSCASAMOS_NAME,activity.getString(R.string.wedding_example_married_name));
        put(FIELD_NOSCASAMOS_TITLE,activity.getString(R.string.wedding_example_married_title));
        put(FIELD_NOSCASAMOS_TEXT,activity.getString(R.string.wedding_example_married_text));
        put(FIELD_NOSCASAMOS_DEFAULTHEADER,true);
        put(FIELD_NOSCASAMOS_SHOW_IMGHEADER_FRAME,true);
        put(FIELD_NOSCASAMOS_COUNTDOWN,true);
        put(FIELD_EVENTS_SIGNATURE,activity.getString(R.string.wedding_example_events_signature));
        put(FIELD_PRESENTS_TITLE,activity.getString(R.string.wedding_example_presents_title));
        put(FIELD_PRESENTS_TEXT,activity.getString(R.string.wedding_example_presents_text));
        put(FIELD_PRESENTS_SIGNATURE,activity.getString(R.string.wedding_example_presents_signature));
        put(FIELD_PRESENTS_SHOW_ACCOUNT,false);
    }

    //Wedding
    public WeddingParse getWeddingParse() {
        // Casts the stored pointer. Its fields are only filled once the wedding has been loaded,
        // for example through the include in findWeddingCustomized.
        return (WeddingParse)getParseObject(FIELD_WEDDING);
    }

    public void setWeddingParse(WeddingParse wedding) {
        put(FIELD_WEDDING, wedding);
    }

    //Nos casamos
    public boolean getMarryDefaultHeader() {
        // Parse's getBoolean returns false when the column is absent, so a record without this
        // flag reads as not using the default header.
        return getBoolean(FIELD_NOSCASAMOS_DEFAULTHEADER);
    }

    public void setMarryDefaultHeader(boolean defaultHeader) {
        put(FIELD_NOSCASAMOS_DEFAULTHEADER, defaultHeader);
    }

    public boolean getMarryCountdown() {
        return getBoolean(FIELD_NOSCASAMOS_COUNTDOWN);
    }

    public void setMarryCountdown(boolean countdown) {
        put(FIELD_NOSCASAMOS_COUNTDOWN,countdown);
    }

    public boolean getMarryHeaderFrame () {
        return getBoolean(FIELD_NOSCASAMOS_SHOW_IMGHEADER_FRAME);
    }

    public void setMarryHeaderFrame (boolean showFrame) {
        put(FIELD_NOSCASAMOS_SHOW_IMGHEADER_FRAME,showFrame);
    }


    public String getMarryName() {
        return getString(FIELD_NOSCASAMOS_NAME);
    }

    public void setMarryName(String name) {
        put(FIELD_NOSCASAMOS_NAME,name);
    }

    public String getMarryTitle() {
        return getString(FIELD_NOSCASAMOS_TITLE);
    }

    public void setMarryTitle(String title) {
        put(FIELD_NOSCASAMOS_TITLE,title);
    }

    public String getMarryText() {
        return getString(FIELD_NOSCASAMOS_TEXT);
    }

    public void setMarryText(String text) {
        put(FIELD_NOSCASAMOS_TEXT,text);
    }

    public ParseFile getMarryImgHeader() {
        return getParseFile(FIELD_NOSCASAMOS_IMGHEADER);
    }

    public void setMarryImgHeader(ParseFile file) {
        put(FIELD_NOSCASAMOS_IMGHEADER, file);
    }

    //Events Assistance
    public String getEventsSignature() {
        return getString(FIELD_EVENTS_SIGNATURE);
    }

    /**
     * Unlike the other setters, this one also starts a background save straight away.
     */
    public void setEventsSignature(String text) {
        put(FIELD_EVENTS_SIGNATURE,text);
        saveInBackground();
    }

    //Presents
    public String getPresentsSignature() {
        return getString(FIELD_PRESENTS_SIGNATURE);
    }

    public void setPresentsSignature(String text) {
        put(FIELD_PRESENTS_SIGNATURE,text);
    }

    public String getPresentsTitle() {
        return getString(FIELD_PRESENTS_TITLE);
    }

    public void setFieldPresentsTitle(String text) {
        put(FIELD_PRESENTS_TITLE, text);
    }

    public String getPresentsText() {
        return getString(FIELD_PRESENTS_TEXT);
    }

    public void setFieldPresentsText(String text) {
        put(FIELD_PRESENTS_TEXT, text);
    }

    public String getPresentsAccount() {
        return getString(FIELD_PRESENTS_ACCOUNT);
    }

    public void setPresentsAccount(String text) {
        put(FIELD_PRESENTS_ACCOUNT, text);
    }


    /**
     * Boxes the primitive result of getBoolean, so the value is never null.
     */
    public Boolean showPresentsAccount (){
        return getBoolean(FIELD_PRESENTS_SHOW_ACCOUNT);
    }

    public void setShowPresentsAccount(boolean show) {
        put(FIELD_PRESENTS_SHOW_ACCOUNT, show);
    }


    //Menu's avaiable

    public boolean menuNoviosAnswersAvailable (){
        // Each menu check reads the list element at a fixed index and returns true only when it
        // equals 1. The list must exist and have that index. For example, with the default
        // [1,1,1,0,0], index 3 is 0, so the coupon menu reads false.
        return ((Integer) getList(FIELD_MENUS_NOVIOS).get(0)) == 1;
    }

    public boolean menuNoviosInvitationsAvailable (){
        return ((Integer) getList(FIELD_MENUS_NOVIOS).get(1)) == 1;
    }

    public boolean menuNoviosGuestsAvailable (){
        return ((Integer) getList(FIELD_MENUS_NOVIOS).get(2)) == 1;
    }

    public boolean menuNoviosCouponAvailable (){
        return ((Integer) getList(FIELD_MENUS_NOVIOS).get(3)) == 1;
    }

    public boolean menuNoviosProjectorAvailable (){
        return ((Integer) getList(FIELD_MENUS_NOVIOS).get(4)) == 1;
    }

    /**
     * Guest menu checks use the same rule on the eight-entry list. With the default, only index 7
     * is off.
     */
    public boolean menuInvitadosInformationAvailable (){
        return ((Integer) getList(FIELD_MENUS_INVITADOS).get(0)) == 1;
    }

    public boolean menuInvitadosWallAvailable (){
        return ((Integer) getList(FIELD_MENUS_INVITADOS).get(1)) == 1;
    }

    public boolean menuInvitadosPlanificationAvailable (){
        return ((Integer) getList(FIELD_MENUS_INVITADOS).get(2)) == 1;
    }

    public boolean menuInvitadosQuestionsAvailable (){
        return ((Integer) getList(FIELD_MENUS_INVITADOS).get(3)) == 1;
    }

    public boolean menuInvitadosPresentsAvailable (){
        return ((Integer) getList(FIELD_MENUS_INVITADOS).get(4)) == 1;
    }

    public boolean menuInvitadosCreditsAvailable (){
        return ((Integer) getList(FIELD_MENUS_INVITADOS).get(5)) == 1;
    }

    public boolean menuInvitadosChatAvailable (){
        return ((Integer) getList(FIELD_MENUS_INVITADOS).get(6)) == 1;
    }

    public boolean menuInvitadosPaperLoverAvailable (){
        return ((Integer) getList(FIELD_MENUS_INVITADOS).get(7)) == 1;
    }

    // WEDDINGSCUSTOMED conultas

    public static WeddingCustomizedParse findWeddingCustomized (String weddingCustomizeId){

        ParseQuery<WeddingCustomizedParse> weddingsQuery = ParseQuery.getQuery(WeddingCustomizedParse.class);
        weddingsQuery.whereEqualTo("objectId", weddingCustomizeId);
        weddingsQuery.include(FIELD_WEDDING);

        WeddingCustomizedParse weddingCustomized = null;
        try {
            weddingCustomized = weddingsQuery.getFirst();
        } catch (ParseException e){
            e.printStackTrace();
        }

        return weddingCustomized;
    }

}
