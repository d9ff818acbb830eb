/*
 * Checks the status groups of WebServiceResponse on ids at or next to their edges.
 */
package com.dalbero.tvdshop.webservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceResponseTest {

    @Test
    public void statusGroupsSortSuccessLoginAndUpdate() {
        assertTrue(new WebServiceResponse(16, "", null).isSuccess());
        assertFalse(new WebServiceResponse(17, "", null).isSuccess());

        // 208 is asserted to be in both groups, so a reply that requires an update also counts as
        // one that requires a login.
        WebServiceResponse update = new WebServiceResponse(208, "", null);
        assertTrue(update.isRequireUpdate());
        assertTrue(update.isRequireLogin());

        WebServiceResponse login = new WebServiceResponse(239, "", null);
        assertTrue(login.isRequireLogin());
        assertFalse(login.isRequireUpdate());

        // 240 and 207 lie just outside the login and update groups that 239 and 208 belong to.
        assertFalse(new WebServiceResponse(240, "", null).isRequireLogin());
        assertFalse(new WebServiceResponse(207, "", null).isRequireUpdate());
    }
}
