package com.dorrevik.widget;

import static org.junit.Assert.*;

import android.content.Context;

import com.dorrevik.TestServer;
import com.dorrevik.data.to.CacheEntry;
import com.dorrevik.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AnimationCacheTest {
    @Test
    public void preloadAllCachesWhatGetCachedFileFinds() throws Exception {
        String url = TestServer.start().url() + "files/msg_anim.json";
        Context context = RuntimeEnvironment.getApplication();
        PrefsUtil.putObject(context, "dj_KEY_MSG_TYPES", List.of(Map.of("type", 3, "animationUrl", url), Map.of("type", 4)));
        assertNull(AnimationCache.getCachedFile(context, url));
        AnimationCache.preloadAll(context);
        TestServer.idleUntil(() -> AnimationCache.getCachedFile(context, url) != null);
        CacheEntry entry = AnimationCache.getCachedFile(context, url);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/msg_anim.json")), Files.readAllBytes(Paths.get(entry.path)));
        assertEquals(Set.of("3"), AnimationCache.getMsgTypeMap(context).keySet());
    }
}
