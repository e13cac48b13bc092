/*
 * Holds process-wide state: one manager of each kind, installed by MyApplication, plus caches of
 * the current wedding, its customised record and the wedding user. Each getActual method takes an
 * id and returns its cached object when that object's id matches, ignoring case. Otherwise it
 * looks the object up again and caches the result. The setters let callers fill the caches
 * directly. WeddingActivity calls these getters from its background task.
 */
package com.oblatia.laputasuegra.base;

import com.oblatia.laputasuegra.manager.AmazonS3Manager;
import com.oblatia.laputasuegra.manager.AnalyticsManager;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.manager.ParseManager;
import com.oblatia.laputasuegra.manager.PreferencesManager;
import com.oblatia.laputasuegra.manager.TypefacesManager;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;

import java.util.List;

public class Session {

	private ParseManager parseManager;
	private AmazonS3Manager amazonS3Manager;
	private UniversalImageLoaderManager universalImageLoaderManager;
	private PreferencesManager preferencesManager;
	private MultimediaManager multimediaManager;
	private AnalyticsManager analyticsManager;
	private TypefacesManager typefacesManager;

	/**
	 * Stored as given, with no copy made.
	 */
	private List<FileParse> files;
	private WeddingParse actualWedding;
	private WeddingCustomizedParse actualWeddingCustomized;
	private WeddingUserParse actualWeddingUserParse;

	/**
	 * Static, so one value is shared by every Session and can be changed from anywhere in the
	 * process.
	 */
	public static boolean DEBUG_ALWAYS_COUPLE = false;

	public ParseManager getParseManager() {
		return parseManager;
	}

	public void setParseManager(ParseManager parseManager) {
		this.parseManager = parseManager;
	}

	public AmazonS3Manager getAmazonS3Manager() {
		return amazonS3Manager;
	}

	public void setAmazonS3Manager(AmazonS3Manager amazonS3Manager) {
		this.amazonS3Manager = amazonS3Manager;
	}

	public UniversalImageLoaderManager getUniversalImageLoaderManager() {
		return universalImageLoaderManager;
	}

	public void setUniversalImageLoaderManager(UniversalImageLoaderManager universalImageLoaderManager) {
		this.universalImageLoaderManager = universalImageLoaderManager;
	}

	public PreferencesManager getPreferencesManager() {
		return preferencesManager;
	}

	public void setPreferencesManager(PreferencesManager preferencesManager) {
		this.preferencesManager = preferencesManager;
	}

	public MultimediaManager getMultimediaManager() {
		return multimediaManager;
	}

	public void setMultimediaManager(MultimediaManager multimediaManager) {
		this.multimediaManager = multimediaManager;
	}

	public AnalyticsManager getAnalyticsManager() {
		return analyticsManager;
	}

	public void setAnalyticsManager(AnalyticsManager analyticsManager) {
		this.analyticsManager = analyticsManager;
	}

	public TypefacesManager getTypefacesManager() {
		return typefacesManager;
	}

	public void setTypefacesManager(TypefacesManager typefacesManager) {
		this.typefacesManager = typefacesManager;
	}

	public List<FileParse> getFiles() {
		return files;
	}

	public void setFiles(List<FileParse> files) {
		this.files = files;
	}

	/**
	 * Filling a cache directly makes the matching getter skip its lookup for as long as the ids
	 * match.
	 */
	public void setActualWedding(WeddingParse w){
		this.actualWedding = w;
	}

	public void setActualWeddingUser(WeddingUserParse w){
		this.actualWeddingUserParse = w;
	}

	public void setActualWeddingCustomized(WeddingCustomizedParse w){
		this.actualWeddingCustomized = w;
	}

	//always task
	public WeddingParse getActualWedding(String weddingId) {
		// Example: with a cached wedding whose id is "abc", a request for "ABC" returns the cache,
		// while "xyz" triggers a new lookup. A null id with a cache present also refetches, since
		// equalsIgnoreCase(null) is false. If a lookup returns null, the cache becomes null and
		// the next call looks up again.
		if (this.actualWedding == null){
			this.actualWedding = getParseManager().findWedding(weddingId);
		} else if (!this.actualWedding.getObjectId().equalsIgnoreCase(weddingId)) {
			this.actualWedding = getParseManager().findWedding(weddingId);
		}

		return this.actualWedding;
	}

	//always task
	public WeddingCustomizedParse getActualWeddingCustomized(String weddingCustomizedId){
		// Same rule as getActualWedding, but the lookup is the static
		// WeddingCustomizedParse.findWeddingCustomized rather than a ParseManager call.
		if (this.actualWeddingCustomized == null){
			this.actualWeddingCustomized = WeddingCustomizedParse.findWeddingCustomized(weddingCustomizedId);
		} else if (!this.actualWeddingCustomized.getObjectId().equalsIgnoreCase(weddingCustomizedId)) {
			this.actualWeddingCustomized = WeddingCustomizedParse.findWeddingCustomized(weddingCustomizedId);
		}

		return this.actualWeddingCustomized;
	}

	//always task
	public WeddingUserParse getActualWeddingUser(String weddingUserId){
		// Same id-matching cache rule, using WeddingUserParse.findWeddingUserParse.
		if (this.actualWeddingUserParse == null){
			this.actualWeddingUserParse = WeddingUserParse.findWeddingUserParse(weddingUserId);
		} else if (!this.actualWeddingUserParse.getObjectId().equalsIgnoreCase(weddingUserId)) {
			this.actualWeddingUserParse = WeddingUserParse.findWeddingUserParse(weddingUserId);
		}

		return this.actualWeddingUserParse;
	}
}
