/*
 * Wraps an Android MediaPlayer as a non-visible component that plays audio from an
 * external-storage path, a streamed URL or a downloaded cache file. Every control function and
 * property works on the single mediaPlayer field and does nothing, or reports 0 or false, while
 * that field is null. PlayoflocalFile and PlayofUrl first call Reset, then build a new player that
 * picks up the stored loop flag and raises OnPrepared once it starts. playAudio instead downloads
 * and plays on a background thread with a player of its own. At construction the component
 * requests music audio focus, and every later focus change is reported as OtherPlayerStarted.
 */
package co.com.ixdetro.AsynPlayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * AsynPlayer Extension.
 * Uses:
 * Play and pause music from URLs or local files.
 * Loop, volume, duration, current position, etc.
 */
@DesignerComponent(version = AsynPlayer.VERSION,
                    description = "",
                    category = ComponentCategory.EXTENSION,
                    nonVisible = true,
                    iconName = "https://assets.example/asynplayer-icon.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET," +
        "android.permission.WRITE_EXTERNAL_STORAGE," +
        "android.permission.READ_EXTERNAL_STORAGE," +
        "android.permission.WAKE_LOCK," +
        "android.permission.INTERNET," +
        "android.permission.ACCESS_NETWORK_STATE")
public class AsynPlayer extends AndroidNonvisibleComponent implements Component {
    private static final String LOG_TAG = "";
    public static final int VERSION = 1;

    /**
     * The one player the control functions act on; it is replaced by each PlayoflocalFile or
     * PlayofUrl call and set to null by Reset.
     */
    private MediaPlayer mediaPlayer;
    private boolean intialStage = true;

    private Context context;
    private ComponentContainer container;
    //Variables
    private boolean loop;
    private boolean playPause;
    private Activity activity;
    /**
     * Holds only the most recently started download task.
     */
    private AsyncTask downloadTask;
    /**
     * Position in milliseconds captured by Pause and used by Resume.
     */
    private int pausedPosition;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = null;
    /**
     * Cache file that each playAudio call writes to under the same name, so a new download
     * overwrites the previous one.
     */
    private File mediaFile;

    /**
     * The cast requires the container's context to be an Activity, which the event methods later
     * need for runOnUiThread; audio focus is requested as soon as the component exists.
     */
    public AsynPlayer(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        this.context = container.$context();
        Log.d(LOG_TAG, "AsynPlayer");
        activity = (Activity) this.context;
        FocusListener();
    }

    @SimpleFunction(description = "")
    public void Reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            // Dropping the reference makes every other function a no-op until a new Play call
            // creates a player.
            mediaPlayer = null;
        }
    }

    @SimpleFunction(description = "")
    public void Pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            // The position is read after pausing, so Resume continues from where playback actually
            // stopped.
            pausedPosition = mediaPlayer.getCurrentPosition();
        }
    }

    @SimpleProperty
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    @SimpleProperty
    public int Duration() {
        if (mediaPlayer != null) {
            // Milliseconds from MediaPlayer, or 0 when there is no player.
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    @SimpleProperty
    public int CurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @SimpleFunction(description = "")
    public void Resume() {
        if (mediaPlayer != null) {
            // pausedPosition stays 0 until Pause has run, so Resume without a prior Pause restarts
            // from the beginning.
            mediaPlayer.seekTo(pausedPosition);
            mediaPlayer.start();
        }
    }

    @SimpleFunction(description = "")
    public void SeekTo(int msec) {
        if (mediaPlayer != null) {
            // The offset is in milliseconds and is passed through unchecked.
            mediaPlayer.seekTo(msec);
        }
    }

    @SimpleFunction(description = "")
    public void Stop() {
        if (mediaPlayer != null) {
            // A stopped MediaPlayer must be prepared again before it can start; PlayoflocalFile
            // and PlayofUrl do this by building a new player.
            mediaPlayer.stop();
        }
    }

    @SimpleFunction(description = "")
    public void Volume(float v) {
        if (mediaPlayer != null) {
            // The same gain goes to the left and right channels on MediaPlayer's 0.0 to 1.0 scale,
            // unlike the 0 to 100 Volume property.
            mediaPlayer.setVolume(v, v);
        }
    }

    @SimpleFunction(description = "")
    public void Play() {
        if (mediaPlayer != null) {
            // This only resumes an existing player and never loads a source.
            mediaPlayer.start();
        }
    }//end Play


    @SimpleFunction(description = "")
    public void PlayoflocalFile(String mediaUrl) {
        // Releasing the previous player first keeps two players from sounding at once.
        Reset();
        // The argument is appended directly to the external storage path, so it must begin with a
        // path separator; create returns null for an unreadable or unsupported file.
        mediaPlayer = MediaPlayer.create(context, Uri.parse(Environment.getExternalStorageDirectory().getPath() + mediaUrl));
        if (mediaPlayer == null) return;
        mediaPlayer.setLooping(loop);
        // MediaPlayer.create already returns a prepared player, so it starts at once.
        mediaPlayer.start();
        OnPrepared();

    }//end PlayoflocalFile


    @SimpleFunction(description = "")
    public void PlayofUrl(String mediaUrl) {
        Reset();
        mediaPlayer = new MediaPlayer();
        // The type must be set before the data source for it to take effect.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(loop);
        try {
            mediaPlayer.setDataSource(mediaUrl);
            // Preparation runs asynchronously, so playback and the OnPrepared event happen in the
            // listener and not when this function returns.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    OnPrepared();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // setDataSource throws IOException for a source it can't open; Reset then releases the
            // half-built player and clears the field.
            Reset();
        }
    }//end PlayofUrl


    // downloads the audio file into the cache and plays it
    @SimpleFunction(description = "")
    public void playAudio(final String mediaUrl) {
        // Android forbids network access on the UI thread, so the download and the synchronous
        // prepare run in the background.
        downloadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(mediaUrl);
                    URLConnection cn = url.openConnection();
                    InputStream is = cn.getInputStream();
                    // Network access isn't allowed on the UI thread, so the download and the
                    // blocking prepare both run inside doInBackground.
                    mediaFile = new File(context.getCacheDir(), "mediafile");
                    FileOutputStream fos = new FileOutputStream(mediaFile);
                    byte[] buf = new byte[16384];
                    int numread;
                    Log.i("FileOutputStream", "Download");
                    // read returns -1 at end of stream, which ends the loop; each pass writes only
                    // the numread bytes actually filled, up to the 16384-byte buffer.
                    while ((numread = is.read(buf)) > 0){
                        fos.write(buf, 0, numread);
                    }
                    is.close();
                    fos.flush();
                    fos.close();
                    Log.i("FileOutputStream", "Saved");
                    // This player is a local, not the mediaPlayer field, so Pause, Stop, Loop and
                    // Volume don't reach it and OnPrepared isn't raised; it releases itself when
                    // playback completes.
                    MediaPlayer mp = new MediaPlayer();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(final MediaPlayer mp) {
                            mp.release();
                            Log.i("MediaPlayer.OnCompletionListener", "MediaPlayer Released");
                        }
                    });
                    FileInputStream fis = new FileInputStream(mediaFile);
                    mp.setDataSource(fis.getFD());
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned.
                    fis.close();
                    mp.prepare();
                    Log.i("MediaPlayer", "Start Player");
                    mp.start();
                } catch (Exception e) {
                    // Any failure, network or file or player, is only printed and nothing is
                    // reported to the app.
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }//end playAudio

    @SimpleProperty(
            description = "If true, the player will loop when it plays. Setting Loop while the player is " +
                    "playing will affect the current playing.",
            category = PropertyCategory.BEHAVIOR)
    public boolean Loop() {
        // Returns the stored flag, which can differ from the current player only if that player
        // was changed elsewhere.
        return loop;
    }

    @DesignerProperty(editorType = "boolean",
            defaultValue = "False")
    @SimpleProperty
    public void Loop(boolean shouldLoop) {
        if (mediaPlayer != null)
            mediaPlayer.setLooping(shouldLoop);
        // The flag is stored even without a player, so the next player takes it when
        // PlayoflocalFile or PlayofUrl builds it.
        loop = shouldLoop;
    }


    @DesignerProperty(editorType = "non_negative_float",
            defaultValue = "50")
    @SimpleProperty(
            description = "Sets the volume to a number between 0 and 100. Values less than 0 will be " +
                    "treated as 0, and values greater than 100 will be treated as 100.")
    public void Volume(int vol) {
        // Clamps to 0..100 and scales to MediaPlayer's range; for example 150 becomes 100 and
        // gives 1.0f, and 50 gives 0.5f. Nothing is stored, so a value set with no player is lost.
        vol = Math.max(vol, 0);
        vol = Math.min(vol, 100);
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(vol / 100.0f, vol / 100.0f);
        }
    }


    @SimpleEvent(description = "")
    public void OnPrepared() {
        // Posting to the UI thread keeps the event dispatch there no matter which thread calls
        // this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.dispatchEvent(AsynPlayer.this, "OnPrepared");
            }
        });
    }

    @SimpleEvent(description = "")
    public void OtherPlayerStarted() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.dispatchEvent(AsynPlayer.this, "OtherPlayerStarted");
            }
        });
    }

    /**
     * Creates the listener at most once and registers it with the AudioManager, so focus changes
     * raise OtherPlayerStarted.
     */
    public void FocusListener() {
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    // Gains and losses alike raise OtherPlayerStarted, and other focus codes are
                    // ignored.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            OtherPlayerStarted();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            OtherPlayerStarted();
                            break;
                    }
                }
            };
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(
                    mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }


}//end extends AndroidNonvisibleComponent
