/*
 * Shows the user's profile picture in an ImageView and lets them replace it with a camera shot or
 * a gallery image, or remove it. At construction it loads the stored profile image URL for the
 * "flipboard" account and makes taps on the image and the optional subtitle open an options
 * dialog. Camera and gallery picks come back as a URI. uploadImage downscales that image, rotates
 * it by its EXIF orientation, encodes it as JPEG and uploads it, and the server's reply becomes
 * the new avatarUrl. Because avatarUrl's setter redraws the image, each assignment updates the
 * view. onChooseComplete runs after an upload, a removal and a dialog dismissal.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import core.R
import flipboard.activities.BaseActivity
import flipboard.service.FlipboardManager
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import app.events.DefaultObserver
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.BrowserLauncher
import toolbox.asBitmapObservable
import extensions.observeOnMain
import extensions.subscribeOnIo
import app.ads2.ImageManager
import util.setTitleFromResource

class AvatarChooser(
        private val flipboardActivity: BaseActivity,
        private val imageView: ImageView,
        private val subtitle: TextView? = null,
        private val onChooseComplete: () -> Unit = {}) {

    // A null or blank value shows the silhouette drawable. Any other value is loaded
    // circle-cropped, with the silhouette as placeholder, so setting "" clears the picture
    // locally.
    var avatarUrl: String? = null
        private set(value) {
            field = value
            if (value.isNullOrBlank()) {
                imageView.setImageResource(R.drawable.profile_silhouette_1)
            } else {
                ImageManager.newBuilder(flipboardActivity)
                        .circleCrop()
                        .placeholder(R.drawable.profile_silhouette_1)
                        .load(value)
                        .into(imageView)
            }
        }

    init {
        // With no such account the URL is null, so the silhouette shows and the dialog offers no
        // remove option.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        avatarUrl = account?.profileImageUrl
        imageView.setOnClickListener { showOptionsDialog() }
        subtitle?.setOnClickListener { showOptionsDialog() }
    }

    private fun uploadImage(imageUri: Uri?) {
        // A gallery result without data arrives here as null, and nothing is uploaded.
        if (imageUri == null || imageUri.toString().isBlank()) {
            return
        }
        // Resizing to 256 by 256 before encoding keeps the uploaded JPEG small.
        ImageManager.newBuilder(flipboardActivity)
                .load(imageUri.toString())
                .resize(256, 256)
                .asBitmapObservable()
                .doOnNext { bitmap ->
                    // Rotate the bitmap to match the EXIF orientation of the source image.
                    var bitmapContent = bitmap
                    with(FlipboardManager.instance) {
                        postFunction {
                            flipboardActivity.progressIndicator.show()
                        }
                    }
                    // The orientation is read from the source stream because a decoded Bitmap has
                    // no EXIF data. If the stream cannot be opened, the bitmap is used unrotated.
                    flipboardActivity.contentResolver.openInputStream(imageUri)?.use {
                        val exifInterface = ExifInterface(it)
                        // Only the plain 90, 180 and 270 rotations are handled. Mirrored and
                        // undefined orientations leave the bitmap as is.
                        when (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> bitmapContent = rotateBitmap(bitmapContent, 90f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> bitmapContent = rotateBitmap(bitmapContent, 270f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> bitmapContent = rotateBitmap(bitmapContent, 180f)
                        }
                    }
                    val stream = ByteArrayOutputStream()
                    // Quality 85 on a 0 to 100 scale. The bytes are sent with media type
                    // image/jpeg to match.
                    bitmapContent.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                    val bytes = stream.toByteArray()

                    // The request runs on the IO scheduler and its result is observed on main, so
                    // the setter touches the ImageView on the main thread.
                    FlipboardManager.instance.flapClient.api
                            .uploadAvatar(bytes.toRequestBody("image/jpeg".toMediaTypeOrNull()))
                            .subscribeOnIo()
                            .observeOnMain()
                            .doOnNext { result ->
                                avatarUrl = result.result
                                // The progress indicator is dismissed on both the success and the
                                // error path of the upload.
                                flipboardActivity.dismissProgressIndicator()
                                onChooseComplete()
                            }
                            .doOnError { flipboardActivity.dismissProgressIndicator() }
                            .subscribe(DefaultObserver())
                }
                .doOnError { _ ->
                    with(FlipboardManager.instance) {
                        // A failure while loading or rotating the image dismisses the indicator
                        // and shows the rotation_failed message on the main thread.
                        runOnMainThreadFunction {
                            flipboardActivity.dismissProgressIndicator()
                            flipboardActivity.messenger.showError(flipboardActivity.getString(R.string.rotation_failed))
                        }
                    }
                }
                .subscribe(DefaultObserver())
    }

    // Returns a new bitmap. Rotating a 256x192 bitmap by 90 degrees gives 192x256, and filtering
    // smooths the resampled pixels.
    private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun showOptionsDialog() {
        val options = ArrayList<OptionItem>()
        options.add(OptionItem(R.string.take_photo, R.drawable.ic_item_camera) {
            // The timestamped name gives each capture its own file. If no file can be created, the
            // camera option does nothing.
            val file = BrowserLauncher.createFile(flipboardActivity, "avatar_images", "${System.currentTimeMillis()}.jpg")
            if (file != null) {
                val photoURI =
                        FileProvider.getUriForFile(flipboardActivity, flipboardActivity.getString(R.string.file_provider),
                                file)
                // With EXTRA_OUTPUT the camera writes into the file, so the known photoURI is
                // uploaded and the result data is ignored.
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // Every activity that can handle the capture intent gets read and write access
                    // to the FileProvider URI. Access is revoked in the result callback, whatever
                    // the result code.
                    val packages = flipboardActivity.packageManager.queryIntentActivities(this, PackageManager.MATCH_DEFAULT_ONLY)
                            .map { info -> info.activityInfo.packageName }
                    packages.forEach { packageName -> flipboardActivity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    // Request code 123 is for the camera; the gallery uses 124.
                    flipboardActivity.launchForResult(this, 123) { _, resultCode, _ ->
                        flipboardActivity.revokeUriPermission(photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (resultCode == Activity.RESULT_OK) {
                            uploadImage(photoURI)
                        }
                    }
                }
            }
        })
        options.add(OptionItem(R.string.choose_photo, R.drawable.ic_item_camera_roll) {
            // Gets an image from the gallery
            val intent =
                    Intent().apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        // Any image MIME type is accepted from the content picker.
                        type = "image/*"
                        action = Intent.ACTION_GET_CONTENT
                    }
            flipboardActivity.launchForResult(intent, 124) { _, resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    val selectedImage: Uri? = data?.data
                    uploadImage(selectedImage)
                }
            }
        })
        // After a removal avatarUrl is "", not null, so this option still appears the next time.
        if (avatarUrl != null) {
            options.add(OptionItem(R.string.remove_photo, R.drawable.ic_item_delete) {
                // Only the local URL is cleared; no server call is made here.
                avatarUrl = ""
                onChooseComplete()
            })
        }
        val adapter = OptionsAdapter(options)
        MaterialAlertDialogBuilder(flipboardActivity)
                .setTitleFromResource(R.string.choose_profile_photo_title)
                .setAdapter(adapter) { _, which ->
                    val menuItem = adapter.getItem(which)
                    menuItem.optionAction.invoke()
                }
                .setOnDismissListener { onChooseComplete() }
                .show()
    }

    // Feeds the OptionItems to the dialog list, showing each one's icon and title in the
    // remote_file_list_item layout.
    internal class OptionsAdapter(private val items: List<OptionItem>) : BaseAdapter() {
        override fun getCount() = items.size

        override fun getItem(position: Int): OptionItem = items[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled convertView is reused, and only a missing one is inflated.
            var itemView = convertView
            if (itemView == null) {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.remote_file_list_item, parent, false)
            }
            val option = items[position]
            itemView!!.findViewById<ImageView>(R.id.remote_file_list_item_service_icon).setImageResource(option.optionIconResId)
            itemView.findViewById<TextView>(R.id.remote_file_list_item_title).setText(option.optionNameResId)
            return itemView
        }

    }

}
