/*
 * Saves a feed item's largest image into the device's shared image collection and tells the user
 * how it went. saveImageWithPermission asks for write-storage permission. If it is granted, it
 * calls saveImage; if not, it shows a snackbar that links to the app's settings. saveImage records
 * a usage event and shows a progress dialog tagged "saving_image". It then downloads the image and
 * writes it through the content resolver. Back on the main thread it posts a SaveNotification,
 * dismisses that dialog by its tag and shows a toast. On failure it dismisses the same dialog and
 * offers a retry dialog that calls saveImage again. SaveNotification decodes the saved file to
 * build its big picture and uses cropSquare to make the square icon.
 */
package app.ads2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import app.R
import app.events.DefaultObserver
import com.google.android.material.snackbar.Snackbar
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import dialogs.ConfirmDialog
import dialogs.ProgressDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.AvatarDrawables
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import okio.sink
import java.io.IOException
import notifications.BaseNotification
import usage.DisplayStyles
import util.ContextUtil
import util.CoreActionConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable

object ImageSaver {

    /**
     * This named logger is checked only for the success message; failures are logged through
     * Logger.main.
     */
    val log = Logger.getOrCreate("imageSave")

    /**
     * Lint's permission check is turned off here; saveImageWithPermission is the entry point that
     * requests write-storage permission before calling this.
     */
    @SuppressLint("MissingPermission")
    fun saveImage(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // The method returns before any event, dialog or download, so nothing is left to dismiss.
        if (!ImageSaveChecker.canSaveFromItem(feedItem)) {
            logNonFatal(IllegalStateException("Trying to save invalid image"))
            return
        }

        // The event is submitted before the download starts, so it is counted even when the save
        // later fails.
        UsageEvent.create(
            UsageEvent.EventAction.save_image,
            UsageEvent.EventCategory.general
        ).apply {
            // The section id is added only when a section was given.
            section?.let {
                set(UsageEvent.CommonEventData.section_id, it.remoteId)
            }

            set(UsageEvent.CommonEventData.item_id, feedItem.idString)
                .set(UsageEvent.CommonEventData.item_type, feedItem.type)
                .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                .set(UsageEvent.CommonEventData.display_style, DisplayStyles.getDisplayStyle(feedItem))
            submit()
        }

        // Throws if the item has no largest URL; by then the usage event is already submitted but
        // no dialog is shown yet.
        val largestUrl = feedItem.largestUrl!!

        // The dialog must exist before the request so that both the success and error steps can
        // find it by its "saving_image" tag.
        showSavingDialog(act)

        ImageManager.newBuilder(act)
            .load(largestUrl)
            .observeBody()
            .map { response ->
                val contentDescription =
                        "${AvatarDrawables.getItemTitle(feedItem, act.getString(R.string.image))}-${System.currentTimeMillis()}"
                // The display name is the item title plus "-" and the current time in
                // milliseconds, which keeps repeated saves of one item distinct. The finally block
                // always closes the response body, and an error while closing is only logged.
                try {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.TITLE, contentDescription)
                        put(MediaStore.MediaColumns.DISPLAY_NAME, contentDescription)
                        // The MIME type is taken from the content type reported by the downloaded
                        // body.
                        put(MediaStore.MediaColumns.MIME_TYPE, response.contentType().toString())
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Android 10 and later the row starts as pending, which hides it
                            // from other apps until the bytes are written and the flag is cleared
                            // below.
                            put(MediaStore.Images.Media.IS_PENDING, 1)
                        }
                    }

                    val resolver = FlipboardManager.instance.appContext.contentResolver
                    // insert can return null; in that case nothing is written and null becomes the
                    // mapped value.
                    val uri = resolver.insert(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        } else {
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }, values
                    )

                    if (uri != null) {
                        // use closes the output stream after okio copies the whole body into it. A
                        // null stream raises an IOException, which the catch below handles.
                        resolver.openOutputStream(uri)?.use {
                            response.source().readAll(it.sink())
                        } ?: throw IOException("Failed to open output stream to save image")

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The values are cleared so that the update changes only IS_PENDING,
                            // which publishes the finished image.
                            values.clear()
                            values.put(MediaStore.Images.Media.IS_PENDING, 0)
                            resolver.update(uri, values, null, null)
                        }

                        // 기본 로거가 아니면 태그 뒤에 로거 이름을 붙인다
                        if (log.isEnabled) {
                            Log.i(
                                if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "Image saved to $uri"
                            )
                        }
                    }


                    // This URI is the one handed to the notification step.
                    return@map uri
                } catch (e: IOException) {
                    if (Logger.main.isEnabled) {
                        Log.w(Logger.tag, "image save failed", e)
                    }
                    // The exception is wrapped and rethrown so the stream ends with an error and
                    // the retry dialog path runs.
                    throw RuntimeException(e)
                } finally {
                    try {
                        response.close()
                    } catch (e: Exception) {
                        if (Logger.main.isEnabled) {
                            Log.w(Logger.tag, "couldn't close response body", e)
                        }
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // This runs on the main thread because of observeOn; a notification is posted only
                // when a URI was produced.
                if (it != null) {
                    SaveNotification(5, it).show(act, "general_flipboard")
                }
            }
            .doOnNext {
                // The dialog is looked up by the tag given in showSavingDialog, and it is
                // dismissed only while the activity is active. The toast is shown in every case.
                if (act.isActive()) {
                    (act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?)?.dismiss()
                }
                act.getToaster().show(act.getString(R.string.image_saved_toast))
            }
            .doOnError {
                // The retry dialog cannot be dismissed. Its positive button re-enters saveImage,
                // which submits another usage event and shows a new progress dialog; the negative
                // button only closes it.
                if (act.isActive()) {
                    (act.supportFragmentManager.findFragmentByTag("saving_image") as ProgressDialog?)?.dismiss()

                    AlertDialogBuilder().apply {
                        setTitleRes(R.string.save_image_failed)
                        setDismissible(false)
                        setNegativeButtonRes(R.string.cancel_button)
                        setPositiveButtonRes(R.string.retry_button)
                        setListener(object : BaseDialogAction() {
                            override fun onPositiveClick(dialog: DialogFragment) {
                                saveImage(act, feedItem, section)
                            }
                        })
                        show((act).supportFragmentManager, "save_failed")
                    }
                }
            }
            .subscribe(DefaultObserver())
    }

    /**
     * The notification built here is for one saved image URI. Tapping it opens that image, and its
     * action button shares it.
     */
    class SaveNotification(notificationId: Int, private val imageUri: Uri) : BaseNotification(notificationId) {

        override fun createNotification(context: Context, channelId: String): Observable<Notification> {
            // The read grant lets the viewer app open the content URI.
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(imageUri, "image/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Both pending intents use request code 0, but they stay separate because their
            // intents have different actions.
            val viewPendingIntent = PendingIntent.getActivity(
                context,
                0,
                viewIntent,
                CoreActionConfig.getPendingIntentFlags(0, false)
            )

            // EXTRA_STREAM hands the saved image URI to the app the user shares with.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, imageUri)
            }
            val sharePendingIntent = PendingIntent.getActivity(
                context,
                0,
                shareIntent,
                CoreActionConfig.getPendingIntentFlags(0, false)
            )

            // Android 9 and later decode with ImageDecoder, while older versions use
            // MediaStore.getBitmap. Both decode synchronously at full size, and the one bitmap
            // feeds both the big picture and the square icon.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source =
                    ImageDecoder.createSource(
                        FlipboardManager.instance.appContext.contentResolver,
                        imageUri
                    )
                ImageDecoder.decodeBitmap(source)
            } else {
                MediaStore.Images.Media.getBitmap(
                    FlipboardManager.instance.appContext.contentResolver,
                    imageUri
                )
            }
            // With auto-cancel set, the notification is removed once it is tapped.
            val notification = NotificationCompat.Builder(context, "general_flipboard")
                .setContentIntent(viewPendingIntent)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.image_saved_toast))
                .addAction(
                        R.drawable.ic_share_24px,
                    context.getString(R.string.share_button_text),
                    sharePendingIntent
                )
                .setSmallIcon(R.drawable.ic_white_24dp)
                .setColor(ContextUtil.getColor(context, R.color.brand_red))
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigLargeIcon(cropSquare(bitmap))
                        .bigPicture(bitmap)
                )
                .build()
            // All of the work above runs eagerly before the Observable is returned, so decode
            // errors are thrown from this call.
            return Observable.just(notification)
        }
    }

    /** 가운데를 정사각형으로 잘라내고, 512px보다 크면 축소한다. */
    private fun cropSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        var newSize = height
        var originX = 0
        var originY = 0

        // For a landscape 1200x800 image, originX = (1200 - 800) / 2 = 200 and the square side
        // stays 800. For a portrait 600x1000 image, originY = 200 and the side becomes 600.
        if (width > height) {
            originX = (width - height) / 2
        } else {
            originY = (height - width) / 2
            newSize = width
        }

        val maxThumbSize = 512
        var scaleMatrix: Matrix? = null
        if (newSize > maxThumbSize) {
            // For a side of 800 the scale is 512 / 800 = 0.64, which gives a 512x512 result. Sides
            // of 512 or less get no matrix and are not scaled.
            val scale = maxThumbSize.toFloat() / newSize
            scaleMatrix = Matrix()
            scaleMatrix.setScale(scale, scale)
        }

        // The filter flag smooths the downscale. The source bitmap is not modified.
        return Bitmap.createBitmap(bitmap, originX, originY, newSize, newSize, scaleMatrix, true)
    }

    @JvmStatic
    fun saveImageWithPermission(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // Each value emitted by the permission request is handled on its own: a grant starts a
        // save, and a denial shows the settings snackbar.
        act.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .doOnNext { granted ->
                if (granted) {
                    saveImage(act, feedItem, section)
                } else {
                    Snackbar.make(act.getContentView(), R.string.save_image_error, Snackbar.LENGTH_INDEFINITE)
                        .apply {
                        // The action opens this app's system details page, where the user can
                        // grant the permission.
                        setAction(R.string.settings_button_label) {
                            Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                data = Uri.fromParts("package", act.packageName, null)
                                act.startActivity(this)
                            }
                        }
                        // This call replaces LENGTH_INDEFINITE, so the snackbar stays for 8000 ms.
                        setDuration(8000)
                        show()
                    }
                }
            }
            .subscribe(DefaultObserver())
    }

    /**
     * When the activity is inactive, no dialog is shown. Later tag lookups then find nothing, and
     * the null-safe dismiss calls do nothing.
     */
    private fun showSavingDialog(act: FlipboardActivity) {
        if (act.isActive()) {
            ConfirmDialog().apply {
                setTitleResId(R.string.save_image_title)
                setIndeterminate(true)
                setDismissible(false)
                show((act).supportFragmentManager, "saving_image")
            }
        }
    }
}
