package clash.charles.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;

import clash.charles.clash.API.MUser;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void launchRegistersTheUserAndShowsTheFourTabs() {
        launch();
        assertTrue(backend.users.containsKey(MUser.currentUser().userId));
        assertEquals(backend.users.get(MUser.currentUser().userId).token, MUser.currentUser().token);
        TabWidget tabs = find(android.R.id.tabs);
        assertEquals(4, tabs.getChildCount());
        System.out.println(texts(tabBar.getWindow().getDecorView()));
    }
}
