package jp.dorlavex.app.jtgconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    private WebPage page;

    @Before
    public void openApp() {
        page = new WebPage(TestApp.launch(null).get());
    }

    @Test
    public void setProfileIsStoredLocallyAndOnTheServer() throws Exception {
        String set = TestApp.call(page, "setProfile",
                "[{\"nationality\":\"FR\",\"countryId\":\"250\",\"gender\":\"f\",\"birthyear\":\"1990\",\"lang\":\"en\"}]");
        assertTrue(set, set.startsWith("S"));

        String got = TestApp.call(page, "getProfile", "[]");
        JSONObject profile = new JSONObject(got.substring(got.indexOf('{')));
        assertEquals("250", profile.getString("countryId"));
        assertEquals("en", profile.getString("lang"));
        JSONObject stored = TestApp.received("profile", TestApp.terminalId()).getJSONObject(0);
        assertEquals("250", stored.getString("country_id"));
    }
}
