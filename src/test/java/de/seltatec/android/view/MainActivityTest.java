package de.seltatec.android.view;

import static de.seltatec.android.AppTestSupport.clickComponent;
import static de.seltatec.android.AppTestSupport.idle;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import contentserver.ContentServer;
import de.seltatec.android.view.external.ExternalContentFragment;
import de.seltatec.android.view.imprint.ImprintDialogFragment;
import de.seltatec.android.view.shop.ShopFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = serveSampleContent();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherShowsTheInitialComponentThenTheChosenOnes() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.layout_main_content) instanceof ShopFragment);
        assertNotNull(activity.findViewById(R.id.recyclerview_shop_list));

        clickComponent(activity, "Web");
        assertTrue(fragments.findFragmentById(R.id.layout_main_content) instanceof ExternalContentFragment);
        assertNotNull(activity.findViewById(R.id.webview_html));
        assertEquals("Web", activity.getTitle());

        clickComponent(activity, "Impressum");
        ImprintDialogFragment imprint = (ImprintDialogFragment) fragments.findFragmentByTag("Impressum");
        assertTrue(imprint.getDialog().isShowing());
        assertTrue(fragments.findFragmentById(R.id.layout_main_content) instanceof ExternalContentFragment);
    }
}
