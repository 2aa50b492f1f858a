/*
 * Each test loads one of VoTest's sample responses through a static helper and checks a few parsed
 * fields at fixed list positions. The helpers take an Android Context, which the Robolectric
 * runner supplies. The tests share no state, so they can run in any order.
 */
package com.galnovio.gfan.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galnovio.gfan.common.vo.TagsInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsers of ApiResponseFactory fill the value classes from VoTest's sample responses. */
@RunWith(RobolectricTestRunner.class)
public class VoParsersTest {

    /**
     * This is only valid under RobolectricTestRunner, which creates the application before each
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tagsKeepTheirGroups() {
        // Tags come back grouped by the list key they sat under, so each group is read by key and
        // then by index.
        HashMap<String, ArrayList<TagsInfo>> tags = VoTest.TestGetTagsByApp(context);
        assertEquals("官方", tags.get("c_list").get(0).getTagName());
        // Ids and counts are compared as strings, so these getters return String rather than a
        // number.
        assertEquals("360", tags.get("s_list").get(0).getTagId());
        assertEquals("53", tags.get("r_list").get(1).getAppCount());
    }

    @Test
    public void bannersOfEachTypeCarryTheirTarget() {
        ArrayList<Banner> banners = VoTest.TestGetBanner(context);
        // Six banners parse, but only the first four are checked, one for each target type.
        assertEquals(6, banners.size());
        assertEquals("指纹识别器", ((ApkInfo) banners.get(0).getObject()).getName());
        assertTrue(banners.get(1).getObject() instanceof TopicInfo);
        // A campaign banner without properties still comes through, inactive.
        assertTrue(banners.get(2).getObject() instanceof CampaignInfo);
        assertTrue(banners.get(3).getObject() instanceof WebViewInfo);
        assertEquals("4", banners.get(3).getPosition());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pagedListsCarryTheirPagingAndItems() {
        HashMap<String, Object> products = VoTest.TestGetProductList(context);
        // The expected int is boxed to Integer and compared with equals, so this passes only if
        // the parser stores total_size as an Integer, not a Long or a String.
        assertEquals(130298, products.get("total_size"));
        // Map values are typed Object, so each list needs an unchecked cast.
        ProductInfo first = ((ArrayList<ProductInfo>) products.get("product_list")).get(0);
        assertEquals("烧饼游戏修改器", first.getName());
        assertEquals("应用 > 实用工具", first.getSub_category());
        // Float ratings need a tolerance, here 0.001.
        assertEquals(4.1f, first.getRating(), 0.001f);
        assertEquals("718.67K", first.getApp_size());

        HashMap<String, Object> topics = VoTest.TestTopicList(context);
        assertEquals("塔防策略", ((ArrayList<TopicInfo>) topics.get("topic_list")).get(1).getTitle());
        HashMap<String, Object> campaigns = VoTest.TestGetCampaignList(context);
        assertEquals("A2送笔记本", ((ArrayList<CampaignInfo>) campaigns.get("campagin_list")).get(2).getName());
        HashMap<String, Object> contents = VoTest.TestGetContentList(context);
        // A content item holds a nested ProductInfo, and its name is read from that.
        assertEquals("神庙逃亡2:魔境仙踪", ((ArrayList<ContentInfo>) contents.get("content_list")).get(1)
                .getProductinfo().getName());
        HashMap<String, Object> recommends = VoTest.TestGetGameRecommend(context);
        assertEquals("昨日", ((ArrayList<RecommendInfo>) recommends.get("recommend_list")).get(1).getTitle());
    }

    @Test
    public void categoriesGroupsAndHubTiles() {
        ArrayList<CategoryInfo> categories = VoTest.TestCategoryEx(context);
        assertEquals("消除精选", categories.get(1).getTitle());
        assertEquals("tag", categories.get(1).getType());
        ArrayList<GroupInfo> groups = VoTest.TestGetNessesaryInstall(context);
        assertEquals("工具", groups.get(0).getName());
        assertEquals(2, groups.get(0).getProductList().size());
        ArrayList<HappyInfo> tiles = VoTest.TestGfanHappyHome(context);
        assertEquals("2", tiles.get(1).getType());
    }
}
