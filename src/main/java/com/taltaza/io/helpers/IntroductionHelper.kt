/*
 * Provides top-level helpers for a screen that plays an intro video and lets the user pick or
 * capture an image or video. A playback source can get an English VTT subtitle track merged in,
 * and the current player state can be handed to a full-screen activity. Picking checks the camera
 * permission first. If that permission still has to be asked for, it only requests it, so the
 * caller must call again after the grant; otherwise it builds a chooser from MediaHelper's camera
 * and gallery intents. Storage permission checks, MIME and name extraction for changed media, and
 * an info dialog complete the set.
 */
package com.taltaza.io.helpers

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.taltaza.io.R
import com.taltaza.io.util.FileUtils
import com.taltaza.io.views.activities.FullScreenVideoActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.MimeTypes
import com.canhub.cropper.CropImage

/**
 * Returns videoSource unchanged when subtitleUri is null or empty. Otherwise it merges videoSource
 * with a single-sample subtitle track so both play together.
 */
fun addSubtitleSourceIfExists(player: SimpleExoPlayer,
                              dataSourceFactory: DefaultDataSourceFactory, videoSource: MediaSource, subtitleUri: String?): MediaSource {
    if (subtitleUri != null) {
        if (subtitleUri.isNotEmpty()) {
            val uri = Uri.parse(subtitleUri)
            val subtitle = MediaItem.Subtitle(
                    uri,  // The URI to the subtitle file
                    MimeTypes.TEXT_VTT,  // The MIME type. (Always required.)
                    "en",  // The subtitle language. (Always required.)
                    Format.NO_VALUE // No selection flags for this track.
            )
            // The subtitle loads through the caller's data source factory, and C.TIME_UNSET leaves
            // its duration unknown to the player.
            val subtitleSource = SingleSampleMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
                    .createMediaSource(subtitle, C.TIME_UNSET)

            try {
                return MergingMediaSource(videoSource, subtitleSource)
            } catch (e: ExoPlaybackException) {
            }
        }
    }

    return videoSource
}

/**
 * The receiving activity gets the URI, the position in milliseconds, whether playback should
 * continue and the volume. Its result comes back under the ARG_FULL_SCREEN_VIDEO request code.
 */
fun openVideoFullScreen(activity: Activity, currentVideoUrl: String?, player: SimpleExoPlayer?) {
    FullScreenVideoActivity()
    val intent = Intent(activity, FullScreenVideoActivity::class.java)
    intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_URI, currentVideoUrl)
    intent.putExtra(FullScreenVideoActivity.ARG_MILLI_SECONDS_PLAYING, player?.currentPosition)
    intent.putExtra(FullScreenVideoActivity.ARG_IS_VIDEO_PLAYER_PLAYING, player?.playWhenReady)
    intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_VOLUME, player?.volume)
    activity.startActivityForResult(intent, FullScreenVideoActivity.ARG_FULL_SCREEN_VIDEO)
}

fun pickImageOrVideo(mimeType: String, activity: Activity) {
    val allCamIntents: MutableList<Intent> = ArrayList()

    //picking file from data...
    if (isExplicitCameraPermissionRequired(activity)) { // Marshmallow+
        requestPermissionForCamera(activity)
    } else {
        allCamIntents.addAll(MediaHelper.getCameraIntents(activity, activity.packageManager, mimeType))
        // ACTION_GET_CONTENT handlers are preferred, and ACTION_PICK on the images content URI is
        // queried only when none match.
        var targetIntents = MediaHelper.getGalleryIntents(activity.packageManager, Intent.ACTION_GET_CONTENT, mimeType)
        if (targetIntents.size == 0) {
            targetIntents = MediaHelper.getGalleryIntents(activity.packageManager, Intent.ACTION_PICK, mimeType)
        }
        allCamIntents.addAll(targetIntents)

        // The last intent becomes the chooser target, the others are offered as initial intents
        val target: Intent
        if (allCamIntents.isEmpty()) {
            target = Intent()
        } else {
            // Example: with two camera intents and one gallery intent, the gallery intent becomes
            // the chooser target and the two camera intents appear beside it as initial intents.
            // If nothing matched, a blank Intent is the target.
            target = allCamIntents[allCamIntents.size - 1]
            allCamIntents.removeAt(allCamIntents.size - 1)
        }
        val chooserIntent = Intent.createChooser(target, "Choose")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allCamIntents.toTypedArray())
        // The chosen result arrives in the activity's result callback with request code 333, which
        // the caller has to match.
        activity.startActivityForResult(chooserIntent, 333)
    }
}

/**
 * Returns true without a runtime check below API 23, or when the manifest does not declare
 * READ_EXTERNAL_STORAGE. Otherwise it returns true only when WRITE_EXTERNAL_STORAGE is granted.
 */
fun isWriteExternalStoragePermissionGranted(context: Context): Boolean {
    // Should we show an explanation?
    if (Build.VERSION.SDK_INT >= 23) {
        if (CropImage.hasPermissionInManifest(context, READ_EXTERNAL_STORAGE)) {
            if (context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true
            }
        } else
            return true
    } else {
        return true

    }
    return false
}

/**
 * Returns true below API 23 or when READ_EXTERNAL_STORAGE is not declared. Otherwise the result
 * follows the runtime grant of that permission.
 */
fun isReadExternalStoragePermissionGranted(context: Context): Boolean {

    if (Build.VERSION.SDK_INT >= 23) {
        if (CropImage.hasPermissionInManifest(context, READ_EXTERNAL_STORAGE)) {
            if (context.checkSelfPermission(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true
            }
        } else
            return true
    } else {
        return true
    }

    return false
}

/**
 * Returns true only on Marshmallow or later, when CAMERA is declared in the manifest but not yet
 * granted. When it is undeclared, camera intents are offered without asking.
 */
fun isExplicitCameraPermissionRequired(activity: Activity): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Should we show an explanation?
        CropImage.hasPermissionInManifest(activity, CAMERA)
                && activity.checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED

    } else false
}

/**
 * The answer reaches onRequestPermissionsResult with request code 777. Exceptions are printed and
 * then rethrown, so callers still see them.
 */
fun requestPermissionForCamera(activity: Activity) {
    try {
        ActivityCompat.requestPermissions(activity, arrayOf(CAMERA), 777)
    } catch (e: Exception) {
        e.printStackTrace()
        throw e
    }

}

/**
 * Both storage permissions are asked for in one prompt under request code 555.
 */
fun requestPermissionForReadWriteExternalStorage(activity: Activity) {
    try {
        ActivityCompat.requestPermissions(
                activity, arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), 555)
    } catch (e: Exception) {
        e.printStackTrace()
        throw e
    }

}

/**
 * Both values are null when imageHasChanged is false. Otherwise the MIME type comes from the
 * content resolver, with "image/jpeg" as the default, and the name is uriImagePath, or "" when
 * that is null.
 */
fun extractImageInfo(activity: Activity, imageHasChanged: Boolean, apkURI: Uri, uriImagePath: String?): Pair<String?, String?> {
    val imageExt = if (imageHasChanged) activity.getContentResolver().getType(apkURI) ?: "image/jpeg" else null
    val imageName = if (imageHasChanged) (if (uriImagePath != null) uriImagePath else "") else null

    return Pair(imageExt, imageName)
}

/**
 * Works like extractImageInfo, but the name is the path FileUtils.getPath resolves from the URI
 * ("" when none) and the MIME default is "video/mp4".
 */
fun extractVideoInfo(activity: Activity, videoHasChanged: Boolean, apkURI: Uri): Pair<String?, String?> {
    val videoExt = if (videoHasChanged) activity.getContentResolver().getType(apkURI) ?: "video/mp4" else null
    val videoName = if (videoHasChanged) FileUtils.getPath(activity, apkURI) ?: "" else null

    return Pair(videoExt, videoName)
}

fun showInfoDialog(activity: Activity) {
    val builder = AlertDialog.Builder(activity)

    // Get the layout inflater
    val inflater = LayoutInflater.from(activity)

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    val dialogLayoutId = R.layout.dialog_my_introduction_info
    // The four tag views, where present, get a bold typeface on their current font family.
    val dialogView = inflater.inflate(dialogLayoutId, null)
    dialogView.findViewById<TextView>(R.id.tag1)?.setTypeface(null, Typeface.BOLD)
    dialogView.findViewById<TextView>(R.id.tag2)?.setTypeface(null, Typeface.BOLD)
    dialogView.findViewById<TextView>(R.id.tag3)?.setTypeface(null, Typeface.BOLD)
    dialogView.findViewById<TextView>(R.id.tag4)?.setTypeface(null, Typeface.BOLD)
    // This id comes from the com.taltaza.io.roland R class, not com.taltaza.io.R. The ?. calls
    // skip any views the layout lacks.
    val closeButton = dialogView.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)

    val builtView = builder.setView(dialogView)
    val dialog = builtView.create()

    // The listener is attached after create() so that it can capture the dialog it dismisses.
    closeButton?.setOnClickListener { dialog.dismiss() }
    dialog.show()
}
