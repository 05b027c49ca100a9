package com.talrotix.djbadliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1590681232_ac2c38a3b6.class, "playlist_1590681232_ac2c38a3b6", "audio_cache_1590681232_ac2c38a3b6", 3},
                {Audioplayer_1590708075_346ad776d7.class, "playlist_1590708075_346ad776d7", "audio_cache_1590708075_346ad776d7", 2}});
    }

    private final Class<? extends PlayerActivity> screen;
    private final String playlistFile;
    private final String cacheFile;
    private final int trackCount;
    private HttpServer media;
    private Host host;

    public PlayerScreenTest(Class<? extends PlayerActivity> screen, String playlistFile, String cacheFile, int trackCount) {
        this.screen = screen;
        this.playlistFile = playlistFile;
        this.cacheFile = cacheFile;
        this.trackCount = trackCount;
    }

    @Before
    public void setUp() throws Exception {
        media = Host.serveMedia();
        host = new Host();
    }

    @After
    public void tearDown() {
        media.stop(0);
    }

    @Test
    public void openingExpandsSavesAndListsThePlaylistThenLoadsItBack() {
        Activity first = host.launch(screen);
        assertEquals(trackCount, Host.rows(first).size());
        assertTrue(host.runUntil(() -> first.getFileStreamPath(playlistFile).exists()));
        assertTrue(AudioCacheService.getCache(cacheFile) != null);

        Activity second = host.launch(screen);
        assertEquals(Host.rows(first), Host.rows(second));
    }
}
