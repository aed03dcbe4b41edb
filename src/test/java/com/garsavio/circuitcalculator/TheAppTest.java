/*
 * Checks TheApp's favourites and its object encoding. The first test fills the favourites, passes
 * them through encodeObject and back through decodeObject, and checks the order. The second
 * expects decodeObject to reject plain text with IOException.
 */
package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import model.Indexed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TheAppTest {
    /**
     * Minimal Indexed stages whose order and code both equal the ordinal, A = 0, B = 1, C = 2.
     */
    enum Kind implements Indexed {
        A, B, C;
        public int getOrder() { return ordinal(); }
        public int getCode() { return ordinal(); }
    }

    /** A repeated favourite moves to the front; the others keep their order. */
    @Test
    public void duplicateFavoriteMovesToFront() throws IOException {
        // The favourites are held statically, so clearing first keeps entries from earlier tests
        // out of the expected order.
        TheApp.clearFavorites();
        TheApp.addFavorite(Kind.A, null);
        TheApp.addFavorite(Kind.B, "b");
        TheApp.addFavorite(Kind.C, null);
        TheApp.addFavorite(Kind.A, null);
        TheApp.FavoriteStage[] fav = (TheApp.FavoriteStage[]) TheApp.decodeObject(TheApp.encodeObject(TheApp.getFavorites()));
        assertEquals(Kind.A, fav[0].getStage());
        assertEquals(Kind.C, fav[1].getStage());
        assertEquals("b", fav[2].getName());
        assertNull(fav[3]);
    }

    @Test(expected = IOException.class)
    public void garbageDoesNotDecode() throws IOException {
        TheApp.decodeObject("not an object");
    }
}
