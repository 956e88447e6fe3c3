package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu;

import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.click;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.StreamedData;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the program's skins and screens
public class VideoMenuTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final DialogScreen.ServiceStandIn mServiceStandIn = new DialogScreen.ServiceStandIn();

    @After
    public void tearDown() {
        AppDialogPresenter.instance(mApp).closeDialog();
        DialogScreen.useSkin(1); // the program's default skin again for later tests
    }

    private AppDialogActivity menu(Video video) throws InterruptedException {
        VideoMenuPresenter.instance(mApp).showMenu(video);
        return DialogScreen.openStarted(AppDialogActivity.class).get();
    }

    /** The menu's channel, report and filter-exclusion items open the channel, the report and the exclusion dialog. */
    @Test
    public void channelReportAndFilterExclusionItems() throws Exception {
        StreamedData.instance(mApp).setMode(2); // a section filter that hides: the exclusion item shows
        Video video = new Video();
        video.videoId = "codeRegex01";
        video.channelId = "UCbytesizedcode0000000002";
        video.author = "Byte Sized Code";

        click(menu(video), "Channel");
        assertEquals("UCbytesizedcode0000000002", ChannelPresenter.instance(mApp).getChannelId());

        click(menu(video), "Report channel");
        AppDialogActivity confirm = DialogScreen.openStarted(AppDialogActivity.class).get();
        assertEquals("Report @bytesizedcode as Anonymous?", texts(confirm).get(0));
        AppDialogPresenter.instance(mApp).closeDialog();

        click(menu(video), "Show despite filters");
        assertTrue(texts(DialogScreen.openStarted(AppDialogActivity.class).get()).contains("Show Byte Sized Code despite these filters"));
    }
}
