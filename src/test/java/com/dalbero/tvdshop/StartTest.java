package com.dalbero.tvdshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends ShopTestBase {

    @Test
    public void memberStartsOnTheHomeScreenFilledFromTheServer() {
        startAsMember();
        String texts = visibleTexts(current().getView());
        assertTrue(texts, texts.length() > 0);
        assertEquals(TVDShopApplication.getAppContext(), RuntimeEnvironment.getApplication());
    }

    @Test
    public void newGuestStartsOnTheQuestionnaire() {
        start("", "AskGenderFragmentV2");
    }
}
