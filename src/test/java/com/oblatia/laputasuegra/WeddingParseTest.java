/*
 * Checks that a wedding's blocked-user list survives a save and a fresh fetch from the Parse
 * server. It is empty when never set, holds one id after the same user is added twice, and no
 * longer blocks that user after removal.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.parse.ParseQuery;

import org.junit.Test;

import java.util.Collections;

public class WeddingParseTest extends AppTestBase {

    @Test
    public void blockingRoundTripsThroughTheServer() throws Exception {
        UserParse ana = signUp("Ana");
        UserParse bea = signUp("Bea");
        String id = newWedding(false).getWeddingParse().getObjectId();

        // Never set on the server: nobody is blocked.
        WeddingParse wedding = ParseQuery.getQuery(WeddingParse.class).get(id);
        assertTrue(wedding.getUsersBlocked().isEmpty());
        assertFalse(wedding.isBlocked(ana));

        wedding.addUserBlocked(ana);
        // Adding the same user twice must still store that id only once.
        wedding.addUserBlocked(ana);
        wedding.save();
        wedding = ParseQuery.getQuery(WeddingParse.class).get(id);
        assertEquals(Collections.singletonList(ana.getObjectId()), wedding.getUsersBlocked());
        assertTrue(wedding.isBlocked(ana));
        // bea was never added, and isUserBlocked is checked alongside isBlocked.
        assertFalse(wedding.isUserBlocked(bea));

        wedding.removeUserBlocked(ana);
        wedding.save();
        wedding = ParseQuery.getQuery(WeddingParse.class).get(id);
        assertFalse(wedding.isBlocked(ana));
    }
}
