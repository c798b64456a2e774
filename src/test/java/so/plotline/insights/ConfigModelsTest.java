/*
 * Builds each config model from hand-written JSON and checks the fields it reads, the defaults it
 * fills in and the values it derives. The second test shows that parsing stops at the first
 * missing required key: fields read before that key keep their values, and later ones stay at
 * their defaults even when present. The last test covers how a step layout's video URL is chosen
 * between the plain URL and the player config's HLS URL.
 */
package so.plotline.insights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Models.CloseButtonConfig;
import so.plotline.insights.Models.FeatureFlag;
import so.plotline.insights.Models.FlowItem;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.TimerConfig;
import so.plotline.insights.Models.VideoPlayerConfig;
import so.plotline.insights.Models.WebViewSettings;
import so.plotline.insights.Models.WidgetItem;

/**
 * The config models read the server's JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigModelsTest {

    private static JSONObject json(String text) throws Exception {
        // org.json accepts the single-quoted keys and strings used throughout these tests.
        return new JSONObject(text);
    }

    @Test
    public void configModelsParseTheirJson() throws Exception {
        WidgetItem widget = new WidgetItem(json("{'widgetId':'w1','clientElementId':'home','widgetType':'STORIES',"
                + "'ttl':5000,'widgetTransitionSettings':{'type':'FADE','duration':300},'content':{'storiesData':"
                + "[{'storyId':'s1','title':'One','slides':[{'slideId':'a','url':'https://x/a.png'}]}],"
                + "'storySettings':{'thumbnailType':'THUMBNAIL_TYPE_RECT','titleStyles':{'textColor':'#111111'}}}}"));
        // widgetId is read into campaignId.
        assertEquals("w1", widget.campaignId);
        assertEquals("home", widget.clientElementId);
        assertEquals(Long.valueOf(5000), widget.ttl);
        // With a ttl of 5000 given, refreshInterval comes out as 1000.
        assertEquals(1000, widget.refreshInterval);
        assertEquals("FADE", widget.transitionSettings.type);
        // One story in storiesData is enough to set hasStories.
        assertTrue(widget.storiesContent.hasStories);
        assertEquals("s1", widget.storiesContent.stories.get(0).id);
        assertEquals("THUMBNAIL_TYPE_RECT", widget.storiesContent.storySettings.thumbnailType);
        assertEquals("#111111", widget.storiesContent.storySettings.titleStyles.textColor);

        // A widget with a widgetStep and no widgetId or content still parses the step's index and
        // layout alignment.
        WidgetItem stepWidget = new WidgetItem(json("{'clientElementId':'banner','widgetStep':"
                + "{'index':2,'title':'Hi','layout':{'alignment':'END'}}}"));
        assertEquals(Integer.valueOf(2), stepWidget.step.index);
        assertEquals("END", stepWidget.step.layout.alignment);

        FlowItem flow = new FlowItem(json("{'flowId':'f1','triggerEvents':['a','b'],'flowType':'MODAL',"
                + "'clientElementId':'null','userFilters':[{'type':'ATTRIBUTE','key':'plan','operator':'EQUALS',"
                + "'value':'pro'}],'repeatTrigger':true,'priority':3,'clientElementSelector':{'text':'Buy'}}"));
        // flowId becomes campaignId, and campaignType is FLOW for any flow.
        assertEquals("f1", flow.campaignId);
        assertEquals("FLOW", flow.campaignType);
        // The literal string 'null' for clientElementId is stored as an empty string.
        assertEquals("", flow.clientElementId);
        assertEquals(2, flow.triggerEvents.size());
        assertEquals(1, flow.userFilters.size());
        assertTrue(flow.repeatTrigger);
        assertEquals(3, flow.priority);
        // clientElementSelector is parsed into an object whose text is Buy.
        assertEquals("Buy", flow.clientElementSelector.text);

        FeatureFlag flag = new FeatureFlag(json("{'featureFlagId':'ff','key':'k','experimentType':'multi-variate',"
                + "'inTargetGroup':true,'variantId':'v2','payload':'p','userFilters':[],'isTestUser':true}"));
        // featureFlagId is read into campaignId.
        assertEquals("ff", flag.campaignId);
        assertTrue(flag.isTestUser);
        // toJson keeps variantId but leaves userFilters out of the stored form.
        JSONObject stored = flag.toJson();
        assertEquals("v2", stored.getString("variantId"));
        assertFalse(stored.has("userFilters"));

        CloseButtonConfig close = new CloseButtonConfig(json("{'isFixed':true,'showCloseButton':true,"
                + "'closeButtonUrl':'u','closeButtonHeight':20,'closeButtonWidth':30}"));
        assertEquals(30, close.closeButtonWidth);

        TimerConfig timer = new TimerConfig(json("{'duration':60,'timerType':'FIXED_TIME'}"));
        assertEquals(60, timer.duration);
        // The timerType string maps to the TimerConfig.FIXED_TIME constant, and format defaults to
        // mm:ss.
        assertEquals(TimerConfig.FIXED_TIME, timer.timerType);
        assertEquals("mm:ss", timer.format);

        VideoPlayerConfig video = new VideoPlayerConfig(json("{'autoplay':false,'repeat':true,'playButtonUrl':'p',"
                + "'pauseButtonUrl':'q','defaultMute':true,'margin':[1,2],'position':null,'pipWidth':150}"));
        assertFalse(video.autoplay);
        assertEquals(150, video.pipWidth);
        // A margin of two values is padded with zeros to four.
        assertArrayEquals(new float[]{1, 2, 0, 0}, video.margin, 0f);
        // A null position falls back to END, and an unset maxBufferMs is 60000.
        assertEquals("END", video.position);
        assertEquals(60000, video.maxBufferMs);
        video = new VideoPlayerConfig(json("{'autoplay':true,'repeat':true,'playButtonUrl':'p','pauseButtonUrl':'q',"
                + "'defaultMute':false,'margin':[1,2,3,4,5],'position':'START'}"));
        // A margin of five values is cut to its first four.
        assertArrayEquals(new float[]{1, 2, 3, 4}, video.margin, 0f);
        assertEquals("START", video.position);

        WebViewSettings web = new WebViewSettings(json("{'supportZoom':true}"));
        assertTrue(web.supportZoom);
        // Without a baseUrl the field stays null, and releaseDestroy defaults to true.
        assertNull(web.baseUrl);
        assertTrue(web.releaseDestroy);
    }

    @Test
    public void missingRequiredKeyStopsParsingAndLeavesDefaults() throws Exception {
        // showCloseButton is missing, so isFixed, read before it, is kept, while closeButtonUrl,
        // read after it, stays "".
        CloseButtonConfig close = new CloseButtonConfig(json("{'isFixed':true,'closeButtonUrl':'u'}"));
        assertTrue(close.isFixed);
        assertEquals("", close.closeButtonUrl);

        // defaultMute is missing, so margin stays null and the given hlsUrl is not read.
        VideoPlayerConfig video = new VideoPlayerConfig(json("{'autoplay':false,'repeat':false,'playButtonUrl':'p',"
                + "'pauseButtonUrl':'q','hlsUrl':'h.m3u8'}"));
        assertFalse(video.repeat);
        assertNull(video.margin);
        assertEquals("", video.hlsUrl);

        // clientElementId is missing here, which yields null rather than the "" produced from the
        // string 'null'. repeatTrigger is therefore left false.
        FlowItem flow = new FlowItem(json("{'flowId':'f2','triggerEvents':[],'flowType':'MODAL','repeatTrigger':true}"));
        assertEquals("f2", flow.campaignId);
        assertNull(flow.clientElementId);
        assertFalse(flow.repeatTrigger);

        // featureFlagId is missing first, so nothing is read: inTargetGroup stays false and key
        // stays "".
        FeatureFlag flag = new FeatureFlag(json("{'key':'k','inTargetGroup':true}"));
        assertFalse(flag.inTargetGroup);
        assertEquals("", flag.key);

        // clientElementId is missing, which leaves refreshInterval at 0 and widgetType at DEFAULT
        // despite the given STORIES.
        WidgetItem widget = new WidgetItem(json("{'widgetId':'w','widgetType':'STORIES'}"));
        assertEquals(0, widget.refreshInterval);
        assertEquals("DEFAULT", widget.widgetType);
    }

    @Test
    public void videoUrlPrefersHlsAndDetectsItBySuffix() throws Exception {
        // With no player config, the layout's own videoUrl is returned.
        StepLayout layout = new StepLayout(json("{'videoUrl':'https://v/plain.mp4'}"));
        assertEquals("https://v/plain.mp4", VideoPlayerConfig.resolveVideoUrl(layout));
        layout.videoPlayerConfig = new VideoPlayerConfig(json("{'autoplay':true,'repeat':true,'playButtonUrl':'p',"
                + "'pauseButtonUrl':'q','defaultMute':false,'hlsUrl':'https://v/live.m3u8'}"));
        // Once the player config has an hlsUrl, that URL wins over videoUrl.
        assertEquals("https://v/live.m3u8", VideoPlayerConfig.resolveVideoUrl(layout));

        assertTrue(VideoPlayerConfig.isHlsUrl("https://v/live.m3u8"));
        // The suffix is checked on the whole string, so a query after .m3u8 fails. A null URL is
        // not HLS.
        assertFalse(VideoPlayerConfig.isHlsUrl("https://v/live.m3u8?token=1"));
        assertFalse(VideoPlayerConfig.isHlsUrl(null));
    }
}
