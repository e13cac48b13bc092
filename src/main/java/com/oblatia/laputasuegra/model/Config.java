/*
 * Static accessors over the Parse remote config, one per key. Each call reads
 * ParseConfig.getCurrentConfig() afresh, so no value is held here and each one is whatever config
 * was last fetched or cached on the device. No method here fetches a new config.
 */
package com.oblatia.laputasuegra.model;

import com.parse.ParseConfig;

public class Config {
    private static final String FIELD_MAX_TEXT_NUM_CHARACTERS = "max_text_num_characters";
    private static final String FIELD_MAX_VIDEO_DURATION = "max_video_duration";
    private static final String FIELD_MIN_TEXT_NUM_CHARACTERS = "min_text_num_characters";
    private static final String FIELD_MIN_USERNAME_NUM_CHARACTERS = "min_username_num_characters";
    private static final String FIELD_ACTUAL_VERSION_CODE = "android_version";
    private static final String FIELD_INVITATION_WHATSAPP_TEXT = "invitacion_whatsapp_text";
    private static final String FIELD_URL_LEGAL = "url_legal";
    private static final String FIELD_URL_GIFT = "url_ecommerce_gift";
    private static final String FIELD_URL_BUY = "url_ecommerce_buy";

    /**
     * getInt gives 0 when the key is absent or not a number, so a missing limit reads as zero
     * rather than failing.
     */
    public static int getMaxTextNumCharacters() {
        return ParseConfig.getCurrentConfig().getInt(FIELD_MAX_TEXT_NUM_CHARACTERS);
    }
    public static int getMaxVideoDuration() {
        return ParseConfig.getCurrentConfig().getInt(FIELD_MAX_VIDEO_DURATION);
    }
    public static int getMinTextNumCharacters() {
        return ParseConfig.getCurrentConfig().getInt(FIELD_MIN_TEXT_NUM_CHARACTERS);
    }
    public static int getMinUsernameNumCharacters() {
        return ParseConfig.getCurrentConfig().getInt(FIELD_MIN_USERNAME_NUM_CHARACTERS);
    }
    public static int getActualVersionCode() {
        return ParseConfig.getCurrentConfig().getInt(FIELD_ACTUAL_VERSION_CODE);
    }
    /**
     * getString gives null when the key is absent, so callers of these string getters must handle
     * null.
     */
    public static String getWhatsappText() {
        return ParseConfig.getCurrentConfig().getString(FIELD_INVITATION_WHATSAPP_TEXT);
    }
    public static String getUrlLegal() {
        return ParseConfig.getCurrentConfig().getString(FIELD_URL_LEGAL);
    }
    /**
     * Returns the URL text stored under url_ecommerce_gift, not a key name.
     */
    public static String getFieldUrlGift() {
        return ParseConfig.getCurrentConfig().getString(FIELD_URL_GIFT);
    }
    public static String getFieldUrlBuy() {
        return ParseConfig.getCurrentConfig().getString(FIELD_URL_BUY);
    }
}
