/*
 * Checks that AnimationCache.preloadAll downloads each animation URL listed in the stored
 * message-type preference, and that getCachedFile then returns the local copy. Each test stores
 * the type list with PrefsUtil and calls preloadAll. It then polls with TestServer.idleUntil until
 * getCachedFile returns an entry, and compares the bytes at entry.path with the served file.
 */
package com.dorrevik.widget;

import static org.junit.Assert.*;

import android.content.Context;

import com.dorrevik.TestServer;
import com.dorrevik.data.to.CacheEntry;
import com.dorrevik.stub.StandInServer;
import com.dorrevik.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
        // Only the type-3 entry has an animationUrl, and the last assertion expects getMsgTypeMap
        // to hold just key "3", so entries without a URL must stay out of the map.
        PrefsUtil.putObject(context, "dj_KEY_MSG_TYPES", List.of(Map.of("type", 3, "animationUrl", url), Map.of("type", 4)));
        // Nothing is cached beforehand, so the entry found later can only come from preloadAll.
        assertNull(AnimationCache.getCachedFile(context, url));
        AnimationCache.preloadAll(context);
        // The download completes in the background, so the test polls instead of reading the cache
        // right after preloadAll returns.
        TestServer.idleUntil(() -> AnimationCache.getCachedFile(context, url) != null);
        CacheEntry entry = AnimationCache.getCachedFile(context, url);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/msg_anim.json")), Files.readAllBytes(Paths.get(entry.path)));
        assertEquals(Set.of("3"), AnimationCache.getMsgTypeMap(context).keySet());
    }

    @Test
    public void preloadAllCachesNonAsciiJsonByteForByte() throws Exception {
        File dir = Files.createTempDirectory("anim").toFile();
        // Multi-byte UTF-8 text makes any re-encoding during download show up as a byte mismatch.
        byte[] json = "{\"nm\":\"消息\"}".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "zh.json").toPath(), json);
        // This server serves the temporary directory, so files/zh.json resolves to the file
        // written just above.
        StandInServer server = StandInServer.start(0, new File("stubs/data/server.json"), dir);
        String url = server.url() + "files/zh.json";
        Context context = RuntimeEnvironment.getApplication();
        PrefsUtil.putObject(context, "dj_KEY_MSG_TYPES", List.of(Map.of("type", 5, "animationUrl", url)));
        AnimationCache.preloadAll(context);
        TestServer.idleUntil(() -> AnimationCache.getCachedFile(context, url) != null);
        // The server stops before the read, so the assertion can only pass on the cached copy on
        // disk.
        server.stop();
        assertArrayEquals(json, Files.readAllBytes(Paths.get(AnimationCache.getCachedFile(context, url).path)));
    }
}
