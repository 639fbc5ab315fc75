/*
 * Runs full-screen landscape playback of one content item, optionally one episode, whose ids come
 * from the launching intent. It reads the saved resume position from ContinueWatchingStore and
 * passes it to the PlayerBootstrap composable. It then keeps whichever player that composable
 * reports, an ExoPlayer or a libVLC MediaPlayer, so lifecycle callbacks and remote-control keys
 * can drive it. Progress is written back from the periodic save callback, on close or back, and in
 * onDestroy.
 */
package com.cyvilia.app.ui.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import com.cyvilia.app.data.ContinueWatchingStore
import com.cyvilia.app.ui.theme.CyviLiaTheme

class PlayerActivity : ComponentActivity() {

    /**
     * Empty when the intent has no content id, because the extra is read with orEmpty.
     */
    private var contentId: String = ""
    /**
     * Null for content without episodes; it is passed unchanged as part of every progress read and
     * save.
     */
    private var episodeId: String? = null
    /**
     * At most one of this and vlcPlayer is set, because each creation callback clears the other;
     * onKeyDown relies on this by checking vlcPlayer first.
     */
    private var player: ExoPlayer? = null
    private var vlcPlayer: org.videolan.libvlc.MediaPlayer? = null

    companion object {
        const val EXTRA_CONTENT_ID = "content_id"
        const val EXTRA_EPISODE_ID = "episode_id"

        /**
         * FLAG_ACTIVITY_NEW_TASK is added only for a non-Activity context such as the application
         * context, which Android requires to start an activity from outside a task. A null episode
         * id is left out, so getStringExtra later returns null.
         */
        fun start(context: Context, contentId: String, episodeId: String?) {
            val intent = Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_CONTENT_ID, contentId)
                if (episodeId != null) putExtra(EXTRA_EPISODE_ID, episodeId)
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Sensor landscape allows either landscape direction but never portrait.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()

        contentId = intent.getStringExtra(EXTRA_CONTENT_ID).orEmpty()
        episodeId = intent.getStringExtra(EXTRA_EPISODE_ID)

        val cwStore = ContinueWatchingStore(this)
        // With no saved entry the lookup yields null, so playback starts at 0 ms.
        val progressEntry = cwStore.getProgress(contentId, episodeId)
        val startPos = progressEntry?.positionMs ?: 0L

        setContent {
            CyviLiaTheme {
                // The save callback writes only when the duration is above 0, so an entry is never
                // stored without a usable duration.
                PlayerBootstrap(
                    contentId = contentId,
                    episodeId = episodeId,
                    initialPositionMs = startPos,
                    onPlayerCreated = { exoPlayer ->
                        player = exoPlayer
                        vlcPlayer = null
                    },
                    onVlcPlayerCreated = { mp ->
                        vlcPlayer = mp
                        player = null
                    },
                    onSaveProgress = { pos, dur ->
                        if (dur > 0) cwStore.saveProgress(contentId, episodeId, pos, dur)
                    },
                    onClose = {
                        saveAndFinish(cwStore)
                    },
                )
            }
        }
    }

    /**
     * Only an ExoPlayer's position is saved here. Exceptions from the player are swallowed, so
     * finish always runs.
     */
    private fun saveAndFinish(cwStore: ContinueWatchingStore) {
        player?.let { p ->
            try {
                // ExoPlayer reports an unknown duration as C.TIME_UNSET, which is negative, so
                // this check skips saving in that case.
                if (p.duration > 0) {
                    cwStore.saveProgress(contentId, episodeId, p.currentPosition, p.duration)
                }
            } catch (_: Exception) {}
        }
        finish()
    }

    override fun onStop() {
        super.onStop()
        // Each pause has its own try, so a failure in one does not skip the other.
        try { player?.pause() } catch (_: Exception) {}
        try { vlcPlayer?.pause() } catch (_: Exception) {}
    }

    override fun onDestroy() {
        val p = player
        // The field is cleared before release, so nothing else in the activity reaches the
        // released instance.
        player = null
        if (p != null) {
            val cwStore = ContinueWatchingStore(this)
            try {
                if (p.duration > 0) {
                    // Progress is saved before release, while position and duration can still be
                    // read.
                    cwStore.saveProgress(contentId, episodeId, p.currentPosition, p.duration)
                }
            } catch (_: Exception) {}
            try { p.release() } catch (_: Exception) {}
        }
        // The VLC player is only dropped here. It is not stopped or released in this method.
        vlcPlayer = null
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When VLC is active, only play, pause and back are handled. D-pad left and right and the
        // other keys go to the default handling, so there is no seeking on this path.
        val vlc = vlcPlayer
        if (vlc != null) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, -> {
                    if (vlc.isPlaying) vlc.pause() else vlc.play()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> { vlc.play(); return true }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> { vlc.pause(); return true }
                KeyEvent.KEYCODE_BACK -> {
                    saveAndFinish(ContinueWatchingStore(this))
                    return true
                }
            }
            return super.onKeyDown(keyCode, event)
        }
        // With no player yet, every key, including back, gets the default handling.
        val p = player ?: return super.onKeyDown(keyCode, event)
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            -> {
                if (p.isPlaying) p.pause() else p.play()
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { p.play(); true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { p.pause(); true }
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            -> {
                // For example, at 4,000 ms a rewind goes to 0 instead of -6,000.
                p.seekTo((p.currentPosition - 10_000L).coerceAtLeast(0L))
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            -> {
                val dur = p.duration.coerceAtLeast(0L)
                // For example, at 95,000 ms with a 100,000 ms duration, the target is capped at
                // 100,000.
                p.seekTo((p.currentPosition + 10_000L).coerceAtMost(dur))
                true
            }
            KeyEvent.KEYCODE_BACK -> {
                // Returning true consumes back, so the default back handling does not also run.
                saveAndFinish(ContinueWatchingStore(this))
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun hideSystemUi() {
        // Content is drawn behind the system bars. A swipe shows the bars briefly, and then they
        // hide again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
