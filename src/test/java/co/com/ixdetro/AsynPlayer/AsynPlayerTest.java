/*
 * Robolectric tests drive an AsynPlayer on a screen that records the names of the events it
 * receives, while Robolectric's media player shadow reports every source as one minute long. A
 * static create listener keeps the latest MediaPlayer and the thread that built it, so each test
 * can inspect the player behind the component. Tests run main-looper work with idle or idleFor to
 * deliver callbacks and move the clock, or wait on AsyncTask's serial executor for background
 * work. They then check the player's state, the shadow's state and the recorded events.
 */
package co.com.ixdetro.AsynPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AsynPlayerTest {
    /** A screen that records the events its components raise. */
    public static class Screen extends Form {
        /**
         * Names are kept in dispatch order with duplicates, so tests compare whole lists.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public boolean dispatchEvent(Component component, String eventName, Object... args) {
            events.add(eventName);
            // Returning true reports each event as handled.
            return true;
        }
    }

    private Screen screen;
    private AsynPlayer player;
    /**
     * Each new MediaPlayer overwrites this, so it always holds the most recent one.
     */
    private MediaPlayer created;
    /**
     * The thread that built the latest player; it lets a test check that creation happened off the
     * main thread.
     */
    private Thread creator;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay: 60000 ms long and prepared with no
        // delay, which is why Duration() reads 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            created = mediaPlayer;
            creator = Thread.currentThread();
        });
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        player = new AsynPlayer(screen);
    }

    private void playUrl() {
        player.PlayofUrl("http://localhost/song.mp3");
        // Prepare completes asynchronously; idling the main looper delivers the prepared callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks queued so far, which run one after another. */
    private void awaitBackground() throws Exception {
        // SERIAL_EXECUTOR runs tasks in submission order, so this empty task finishes only after
        // every task queued before it, and get blocks until then.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
    }

    private void advance(long ms) {
        // Moves the main looper's clock forward by ms and runs what falls due; a playing shadow
        // player's position advances with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playofUrlStartsOncePrepared() {
        player.PlayofUrl("http://localhost/song.mp3");
        // Nothing has run on the looper yet, so preparation has not finished.
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(60000, player.Duration());
        assertEquals(List.of("OnPrepared"), screen.events);

        MediaPlayer first = created;
        playUrl();
        // A second URL play leaves the first player in END, the state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(player.isPlaying());
    }

    @Test
    public void playoflocalFileStartsAtOnce() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        player.PlayoflocalFile("/song.mp3");
        // The "/song.mp3" argument is resolved against external storage.
        assertEquals(file.getPath(), shadowOf(created).getSourceUri().getPath());
        assertTrue(player.isPlaying());
        assertEquals(List.of("OnPrepared"), screen.events);

        String missing = Environment.getExternalStorageDirectory().getPath() + "/missing.mp3";
        // Makes setting that data source throw IOException, so the player is expected not to
        // start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(screen, Uri.parse(missing)), new IOException());
        player.PlayoflocalFile("/missing.mp3");
        assertFalse(player.isPlaying());
    }

    @Test
    public void playAudioCachesTheDownloadAndPlays() throws Exception {
        File song = new File(screen.getFilesDir(), "song.mp3");
        byte[] bytes = new byte[40000];
        // A fixed seed gives the same 40000 bytes on every run.
        new Random(7).nextBytes(bytes);
        Files.write(song.toPath(), bytes);
        player.playAudio(song.toURI().toString());
        awaitBackground();
        assertNotEquals(Looper.getMainLooper().getThread(), creator);
        // The download is copied into the cache file "mediafile".
        assertArrayEquals(bytes, Files.readAllBytes(new File(screen.getCacheDir(), "mediafile").toPath()));
        assertTrue(created.isPlaying());

        created = null;
        player.playAudio(new File(screen.getFilesDir(), "missing.mp3").toURI().toString());
        awaitBackground();
        // For a missing file no MediaPlayer is created at all.
        assertNull(created);
    }

    @Test
    public void pauseResumeSeekAndStop() {
        playUrl();
        advance(1000);
        player.Pause();
        advance(5000);
        assertFalse(player.isPlaying());
        // The position froze at 1000 ms while paused, even though the clock moved 5000 ms more.
        assertEquals(1000, player.CurrentPosition());
        player.Resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(1000, player.CurrentPosition());
        player.SeekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.CurrentPosition());
        player.Stop();
        assertFalse(player.isPlaying());
    }

    @Test
    public void volumePropertyClampsAndFunctionPassesOn() {
        playUrl();
        // Integer volume is treated as a percentage and clamped: 150 gives 1.0, -5 gives 0.0 and
        // 50 gives 0.5.
        player.Volume(150);
        assertEquals(1.0f, shadowOf(created).getLeftVolume(), 0f);
        player.Volume(-5);
        assertEquals(0.0f, shadowOf(created).getRightVolume(), 0f);
        player.Volume(50);
        assertEquals(0.5f, shadowOf(created).getLeftVolume(), 0f);
        // The float overload passes 0.3 through unchanged.
        player.Volume(0.3f);
        assertEquals(0.3f, shadowOf(created).getRightVolume(), 0f);
    }

    @Test
    public void loopReachesNewAndLivePlayers() {
        // Set before any player exists; the later player is still expected to loop.
        player.Loop(true);
        playUrl();
        assertTrue(created.isLooping());
        player.Loop(false);
        assertFalse(created.isLooping());
        assertFalse(player.Loop());
    }

    @Test
    public void callsWithoutAPlayerDoNothing() {
        player.Pause();
        player.Resume();
        player.Stop();
        player.Play();
        player.SeekTo(100);
        player.Volume(0.5f);
        // With no player, position reads 0.
        assertEquals(0, player.CurrentPosition());

        playUrl();
        // After Reset the released player stays in END; Play and SeekTo do not revive it, and
        // Duration and CurrentPosition read 0.
        player.Reset();
        player.Play();
        player.SeekTo(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created).getState());
        assertFalse(player.isPlaying());
        assertEquals(0, player.Duration());
        assertEquals(0, player.CurrentPosition());
    }

    @Test
    public void focusChangesReachTheScreen() {
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Both a loss and a gain raise OtherPlayerStarted.
        assertEquals(List.of("OtherPlayerStarted", "OtherPlayerStarted"), screen.events);
    }
}
