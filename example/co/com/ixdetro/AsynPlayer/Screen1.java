package co.com.ixdetro.AsynPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does the App Inventor host's part for one AsynPlayer on a screen.
 * mvn test -Dtest=Screen1 -Dmedia=http://localhost/song.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1 {
    /** The screen that App Inventor would build for one AsynPlayer. */
    public static class Screen extends Form {
        private AsynPlayer AsynPlayer1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AsynPlayer1 = new AsynPlayer(this);
            AsynPlayer1.PlayofUrl(System.getProperty("media"));
        }

        @Override
        public boolean dispatchEvent(Component component, String eventName, Object... args) {
            // Every event is printed with the player's state at that moment, and returning true
            // reports it as handled.
            System.out.println(eventName + ": duration " + AsynPlayer1.Duration() + " ms, playing "
                    + AsynPlayer1.isPlaying());
            return true;
        }
    }

    @Test
    public void start() {
        // Robolectric stands in for Android's decoder: every source is one minute long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Robolectric.buildActivity(Screen.class).setup();
        // Runs the main-thread work queued so far, including the prepared callback, so OnPrepared
        // reaches dispatchEvent before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
