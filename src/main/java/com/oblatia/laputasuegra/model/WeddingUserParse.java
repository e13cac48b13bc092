/*
 * Maps a Parse "WeddingUser" record that links a user to a wedding and its customized wedding,
 * with a role, relationship, single flag and chat flag. The role checks read the "rol" string, and
 * the debug flag Session.DEBUG_ALWAYS_COUPLE overrides them so every user acts as a couple member.
 * The single and relationship setters queue a saveEventually, while changeRol only changes the
 * local copy. The static lookups run blocking getFirst queries and return null after printing the
 * stack trace when the query throws. chatLogin signs in to SendBird and sets the chat flag once
 * the channel list answers.
 */
package com.oblatia.laputasuegra.model;

import android.content.Context;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.Session;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sendbird.android.ChannelListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.model.Channel;

import java.util.Collection;

@ParseClassName("WeddingUser")
public class WeddingUserParse extends ParseObject {

	public static final String FIELD_OBJECT_ID = "objectId";
	public static final String FIELD_USER = "user";
	public static final String FIELD_WEDDING = "wedding";
	public static final String FIELD_WEDDING_CUSTOMIZED = "wcustomize";
	public static final String FIELD_RELATIONSHIP = "relationship";
	public static final String FIELD_ROL = "rol";
	public static final String FIELD_CHAT = "chat";
	public static final String FIELD_SINGLE = "single";

	/**
	 * Role "n" in any case counts as novio; the value must be present, because equalsIgnoreCase is
	 * called on the stored string.
	 */
	public Boolean isNovio() {
		if (Session.DEBUG_ALWAYS_COUPLE)
			return true;
		return getString(FIELD_ROL).equalsIgnoreCase("n");
	}

	/**
	 * Under the debug flag nobody is a gestor, so the flag makes isNovio true and this false for
	 * every record.
	 */
	public Boolean isGestor() {
		if (Session.DEBUG_ALWAYS_COUPLE)
			return false;
		return getString(FIELD_ROL).equalsIgnoreCase("g");
	}

	/**
	 * Reads rol through getFieldRol, which returns the same value as getString(FIELD_ROL) in the
	 * other checks.
	 */
	public boolean isInvitado() {
		if (Session.DEBUG_ALWAYS_COUPLE)
		return false;

		return getFieldRol().equalsIgnoreCase("i");
	}

	public Boolean getFieldSingle() {
		return getBoolean(FIELD_SINGLE);
	}

	public void setFieldSingle(boolean isFieldSingle) {
		put(FIELD_SINGLE, isFieldSingle);
        // saveEventually queues the write, so it is kept and sent later if the device is offline.
        saveEventually();
	}
	
	public void chatLogin(Context context) {
		// Logs in to SendBird with this record's objectId, not the user's, so each wedding
		// membership has its own chat identity.
		SendBird.init(context, context.getString(R.string.sendbird_app_id));
		SendBird.login(getObjectId(), getFieldUser().getDisplayName());
		
		// Once the channel list answers, mark the chat as enabled.
		ChannelListQuery channelListQuery = SendBird.queryChannelList();
		channelListQuery.next(new ChannelListQuery.ChannelListQueryResult() {
			@Override
			public void onResult(Collection<Channel> channels) {
				// The chat flag changes only on a successful answer; onError leaves the record
				// untouched.
				put(FIELD_CHAT, true);
				saveInBackground();
			}
			
			@Override
			public void onError(Exception e) {
				return;
			}
		});
	}
	
	public String getFieldRol() {
		return getString(FIELD_ROL);
	}
	
	public WeddingParse getFieldWedding() {
		return (WeddingParse) getParseObject(FIELD_WEDDING);
	}
	
	public WeddingCustomizedParse getFieldWeddingCustomized() {
		return (WeddingCustomizedParse) getParseObject(FIELD_WEDDING_CUSTOMIZED);
	}

	public UserParse getFieldUser() {
		return (UserParse) getParseObject(FIELD_USER);
	}

	public String getFieldRelationship() {
		return getString(FIELD_RELATIONSHIP);
	}

	public void setFieldRelationship(String fieldRelationship) {
		put(FIELD_RELATIONSHIP, fieldRelationship);
        saveEventually();
	}

	/**
	 * The wedding pointer comes from weddingCus, so both wedding fields stay consistent; chat
	 * starts true and nothing is saved here.
	 */
	public WeddingUserParse(WeddingCustomizedParse weddingCus, UserParse user, String rol) {
		super();
		put(FIELD_WEDDING_CUSTOMIZED, weddingCus);
		put(FIELD_WEDDING, weddingCus.getWeddingParse());
		put(FIELD_USER, user);
		put(FIELD_ROL, rol);
		put(FIELD_CHAT, true);
	}

	/**
	 * Parse needs a no-argument constructor to create subclass instances from query results.
	 */
	public WeddingUserParse() {

	}

	/*
	 * Change user roles between the wedding
	 * @param rol , n->novio, g->gestor
	 */
	
	public void changeRol(String rol) {
		// Only puts the value; the caller must save for the change to reach the server.
		put(FIELD_ROL, rol);		
	}
	
	/* 
	 * Busca el rol de un usuario en su boda
	 * @param user
	 * @param wedding
	 * @return rol: i->invitado, g->gestor, n->novio
	 */
	
	public static String getRol(UserParse user, WeddingParse wedding) {

		// Buscamos la información:
		ParseQuery<WeddingUserParse> query = ParseQuery
				.getQuery(WeddingUserParse.class);
		// Both conditions compare pointers, so the record must match this exact wedding and user.
		query.whereEqualTo(WeddingUserParse.FIELD_WEDDING, wedding);
		query.whereEqualTo(WeddingUserParse.FIELD_USER, user);
		String rol = null;
		try {
			rol = query.getFirst().getFieldRol();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return rol;
	}

	public static WeddingUserParse findWeddingUserParse(String weddingUserObjectId) {
		ParseQuery<WeddingUserParse> query = ParseQuery.getQuery(WeddingUserParse.class);
		query.whereEqualTo(WeddingUserParse.FIELD_OBJECT_ID, weddingUserObjectId);
		WeddingUserParse weddingUserParse = null;
		try {
			weddingUserParse = query.getFirst();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return weddingUserParse;
	}

	/**
	 * Matches the user through an inner query on objectId, so the caller needs only the id string,
	 * not a UserParse instance.
	 */
	public static WeddingUserParse findWeddingUserParse(WeddingParse wedding, String userObjectId) {
		// Inner query
		ParseQuery<UserParse> innerQuery = ParseQuery.getQuery(UserParse.class);
		innerQuery.whereEqualTo("objectId", userObjectId);

		ParseQuery<WeddingUserParse> query = ParseQuery
				.getQuery(WeddingUserParse.class);
		query.whereEqualTo(WeddingUserParse.FIELD_WEDDING, wedding);
		query.whereMatchesQuery(WeddingUserParse.FIELD_USER, innerQuery);
		// Includes the user so the returned record carries the full user object rather than a bare
		// pointer.
		query.include(WeddingUserParse.FIELD_USER);
		WeddingUserParse weddingUserParse = null;
		try {
			weddingUserParse = query.getFirst();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return weddingUserParse;
	}

	public static WeddingUserParse findWeddingUserParse(WeddingParse wedding, ParseUser user) {
		ParseQuery<WeddingUserParse> query = ParseQuery
				.getQuery(WeddingUserParse.class);
		query.whereEqualTo(WeddingUserParse.FIELD_WEDDING, wedding);
		query.whereEqualTo(WeddingUserParse.FIELD_USER, user);
		// Includes both wedding and user so callers can read their fields without further fetches.
		query.include(WeddingUserParse.FIELD_WEDDING);
		query.include(WeddingUserParse.FIELD_USER);
		WeddingUserParse weddingUserParse = null;
		try {
			weddingUserParse = query.getFirst();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return weddingUserParse;
	}
}
