/*
 * Builds image loads through a fluent builder and runs them on a Picasso singleton. That singleton
 * uses a shared memory cache and an OkHttp client with its own sized disk cache. Callers get a
 * builder from newBuilder, with or from, pick a source (Image, ValidImage or a URL), set shaping
 * options, then load into an ImageView or FLMediaView, or ask for a bitmap, bytes or the raw body.
 * A load into a view takes one of four paths: an on-demand check of the HTTP cache, GIF decoding
 * through Movie with shared downloads and a weak Movie cache, an immediate Picasso load when the
 * view is sized, or a wait for the first layout that gives it a size. The GIF path's shared maps
 * are guarded by locking movieCache, and view tags tie each view to its current load emitter and
 * progress tracker.
 */
package app.ads2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ImageView.ScaleType

import androidx.annotation.DrawableRes
import androidx.annotation.UiThread
import androidx.collection.ArrayMap

import com.flipboard.data.models.ValidImage
import com.jakewharton.rxbinding3.view.layoutChangeEvents
import com.jakewharton.rxbinding3.view.layoutChanges
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target

import flipboard.app.R
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager

import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

import kotlin.math.max

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer
import okio.ForwardingSource
import okio.buffer

import rx.ObserverAdapter
import rxutil.SilentObserver
import app.events.ValueHolder
import rxutil.ViewLifecycle

import util.BrowserLauncher
import util.bindTo
import toolbox.IoUtil

import app.settings.CacheSettingsFragment

/**
 * Its init block runs on first access to any member and installs the Picasso singleton, so every
 * Picasso.get() below depends on it having run first.
 */
object ImageManager {

    /**
     * The first stage of a request; the load methods return ImageRequestBuilder, which adds the
     * loading operations.
     */
    interface ImageRequestOptions {
        fun fitCenter(): ImageRequestOptions
        fun placeholder(drawable: Drawable): ImageRequestOptions
        fun placeholderRes(@DrawableRes drawableId: Int): ImageRequestOptions
        fun defaultBorder(): ImageRequestOptions
        /**
         * A null image clears the source, so the URL then comes only from loadUrl.
         */
        fun loadValidImage(image: ValidImage?): ImageRequestBuilder
        fun loadImage(image: Image?): ImageRequestBuilder
        fun useArgb8888(): ImageRequestOptions
        /**
         * This URL is used only when no image source is set, or when the source builds no URL.
         */
        fun loadUrl(itemImageUrl: String?): ImageRequestBuilder
        /** Crops the image to a circle (for avatars). */
        fun circleCrop(): ImageRequestOptions
        /**
         * In the implementation this stores the same field as placeholderRes.
         */
        fun placeholder(@DrawableRes drawableId: Int): ImageRequestOptions
        fun load(url: String?): ImageRequestBuilder
        fun load(image: Image?): ImageRequestBuilder
        /** Loads a validated image (same as [loadValidImage]). */
        fun load(image: ValidImage?): ImageRequestBuilder = loadValidImage(image)
        /** Crops the image to a circle (same as [circleCrop]). */
        fun asCircle(): ImageRequestOptions = circleCrop()
        /**
         * Asks for the image as a drawable. Every request of this loader decodes to a drawable
         * (animated images included), so the options are returned as they are.
         */
        fun asDrawable(): ImageRequestOptions = this
        /** A request for [image] (same as [loadImage]). */
        fun newBuilder(image: Image?): ImageRequestBuilder = loadImage(image)

        /** Loads [image] (the same as [loadImage]). */
        fun withImage(image: Image?): ImageRequestBuilder = loadImage(image)
    }

    /**
     * Options are overridden with narrower return types, so that a chain started after a load call
     * keeps access to the loading methods.
     */
    interface ImageRequestBuilder : ImageRequestOptions {
        /** This request, complete: ready to be loaded [into] a view. */
        fun build(): ImageRequestBuilder = this
        override fun fitCenter(): ImageRequestBuilder
        override fun placeholder(drawable: Drawable): ImageRequestBuilder
        override fun placeholderRes(@DrawableRes drawableId: Int): ImageRequestBuilder
        override fun defaultBorder(): ImageRequestBuilder
        override fun circleCrop(): ImageRequestBuilder
        /**
         * A thickness of 0 still turns the border transformation on, as defaultBorder does.
         */
        fun border(borderThicknessPx: Int, borderColor: Int): ImageRequestBuilder
        fun loadIntoImageView(imageView: ImageView)
        fun getBitmap(width: Int, height: Int): Observable<Bitmap>
        /**
         * Returns null, not an error observable, when no URL can be built.
         */
        fun getBytes(): Observable<ValueHolder<Pair<ByteArray, String>>>?
        fun isCached(width: Int, height: Int): Boolean
        fun getCachedBytes(): Pair<ByteArray, MediaType>?
        fun getDownloadObservable(): Observable<ResponseBody>
        /** The downloaded body of the image, unchanged (same as [getDownloadObservable]). */
        fun observeBody(): Observable<ResponseBody> = getDownloadObservable()
        fun enableAlpha(): ImageRequestBuilder
        fun centerCrop(): ImageRequestBuilder
        fun disableGifAnimation(): ImageRequestBuilder
        /**
         * Sets fit-center on this builder as a side effect, and asks for Int.MAX_VALUE bounds;
         * because resizing only scales down, the bitmap comes out at its decoded size.
         */
        fun maxSize(): Observable<Bitmap>
        /**
         * Fire-and-forget: loads and subscribes internally, with nothing returned to the caller.
         */
        fun loadInto(mediaView: FLMediaView)
        /**
         * Unlike loadInto, this hands back the observable, and the caller must subscribe for the
         * Picasso load to start.
         */
        fun loadWithView(mediaView: FLMediaView): Observable<View>
        override fun placeholder(@DrawableRes drawableId: Int): ImageRequestBuilder
        fun into(imageView: ImageView)
        fun into(mediaView: FLMediaView): Observable<View>
        /** Same as [into]: loads the image into [mediaView] and emits the view once shown. */
        fun intoObservable(mediaView: FLMediaView): Observable<View> = into(mediaView)
        /** Asks for a bitmap of the given size (in px) from [resizedBitmap]. */
        fun resize(width: Int, height: Int): ImageRequestBuilder
        /** The bitmap at the size given to [resize], or at its decoded size when no size was given. */
        fun resizedBitmap(): Observable<Bitmap>
        /** Crops the image to fill the target view (same as [centerCrop]). */
        fun crop(): ImageRequestBuilder = centerCrop()
        /** Scales the image to fit inside the target view (same as [fitCenter]). */
        fun fit(): ImageRequestBuilder = fitCenter()
        /** Loads the image into [imageView] (same as [loadIntoImageView]). */
        fun intoImageView(imageView: ImageView) = loadIntoImageView(imageView)
    }

    /**
     * Lazily created the first time httpClient is built, which happens in init. The size is at
     * least 32 MB: a setting of 10 gives 32*1024*1024 = 33554432 bytes, while 100 gives 104857600
     * bytes.
     */
    private val diskCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val path = ImageDownloader.getCacheDirectory(context, "image-download-cache", true)
        val max = max(32, CacheSettingsFragment.Companion.getSettings().sizeMegabytes) * 1024 * 1024
        Cache(path, max.toLong())
    }

    /**
     * Decoded GIF movies are held weakly, so they can be collected once no drawable uses them.
     * Both this map and drawableCache are only touched inside synchronized(movieCache).
     */
    val movieCache: ArrayMap<String, WeakReference<Movie>> = ArrayMap(16)

    // GIF download observables by url, shared while their downloads are running
    val drawableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()

    /**
     * Debug logging for the GIF path; each log call checks isEnabled first.
     */
    var logger: Logger = Logger.get("gif_loading")
        private set

    /**
     * The name of an older cache directory under cacheDir, which init deletes once; the preference
     * key below records that the delete has run.
     */
    private var diskCacheName = "image_manager_disk_cache"
    private var clearedCacheKey = "has_cleared_old_glide_cache"

    /**
     * Derived from the app's shared client, so it keeps that client's settings but adds the image
     * disk cache and extra interceptors.
     */
    val httpClient: OkHttpClient by lazy {
        FlipboardManager.instance.networkManager.httpClient.newBuilder()
                .cache(diskCache)
                .apply {
                    // Network interceptors see only requests that actually reach the network, not
                    // responses served from the disk cache.
                    networkInterceptors().add(ImageNetworkInterceptor())
                    addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): Response {
                            var request = chain.request()
                            val url = request.url.toString()
                            request = request.newBuilder().url(url).build()
                            return chain.proceed(request)
                        }
                    })
                }.build()
    }

    /**
     * Kept here so that clearMemoryCache empties the same cache the Picasso singleton uses.
     */
    private var memoryCache: LruCache

    // strong references to pending targets, Picasso only holds them weakly
    private val activeTargets = mutableSetOf<Target>()

    /**
     * The order matters: memoryCache must be set, and reading httpClient builds diskCache, before
     * the Picasso instance that uses both is made.
     */
    init {
        val fmInstance = FlipboardManager.instance
        val context = fmInstance.appContext
        memoryCache = LruCache(context)

        // Picasso refuses a second singleton once one exists, so this must run before anything
        // calls Picasso.get().
        Picasso.setSingletonInstance(
                Picasso.Builder(context)
                        .memoryCache(memoryCache)
                        .downloader(OkHttp3Downloader(httpClient))
                        .build()
        )
        // A one-time cleanup posted 1000 ms later. If the process ends before it runs, the flag
        // stays false and it is tried again on the next start.
        if (!fmInstance.sharedPreferences2.getBoolean(clearedCacheKey, false)) {
            fmInstance.postDelayedFunction(1000L) {
                context.cacheDir?.also { cacheDir ->
                    IoUtil.deleteRecursively(cacheDir.resolve(diskCacheName))
                }
                FlipboardManager.instance.sharedPreferences2.edit().putBoolean(clearedCacheKey, true).apply()
            }
        }
    }

    /**
     * Removes every entry from the image disk cache. Failures are logged only when the default
     * logger is enabled, and never rethrown.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            diskCache.evictAll()
        } catch (e: IOException) {
            val log = Logger.defaultLogger
            if (log.isEnabled) {
                // The main logger logs under the bare tag; any other logger appends its name, as
                // "tag: name".
                Log.d(if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                        "And exception occurred when clearing image disk cache", e)
            }
        } catch (e: InterruptedException) {
            val log = Logger.defaultLogger
            if (log.isEnabled) {
                Log.d(if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                        "And exception occurred when clearing image disk cache", e)
            }
        }

    }

    @JvmStatic
    fun clearMemoryCache() {
        memoryCache.clear()
    }

    @JvmStatic
    fun newBuilder(application: Context): ImageRequestOptions {
        return ImageRequestBuilderImpl(application)
    }

    @JvmStatic
    fun with(context: Context): ImageRequestOptions = newBuilder(context)

    /** A new request for [context] (same as [newBuilder]). */
    @JvmStatic
    fun from(context: Context): ImageRequestOptions = newBuilder(context)

    /**
     * The option methods only store fields and return this; the fields are read when a load or
     * bitmap call runs, so any option set before that call applies.
     */
    private class ImageRequestBuilderImpl(private val context: Context) : ImageRequestBuilder {
        private var disableGifAnimation: Boolean = false
        private var hasBorder: Boolean = false
        private var circleCrop: Boolean = false
        // Used only when border or defaultBorder has set hasBorder.
        private var borderColor: Int = Color.WHITE
        private var borderThickness = 0
        // Null means a focal-point crop when the source has a focal point, and center-crop
        // otherwise (see applyResize).
        private var scaleType: ScaleType? = null
        private var fadeIn = true
        // 0 means no resource placeholder; only values above 0 are applied.
        private var placeholderResId: Int = 0
        private var placeholder: Drawable? = null
        private var useArgb8888Flag = false
        private var alphaEnabled: Boolean = false
        private var fallbackUrl: String? = null
        // Set by loadImage or loadValidImage. Gives the sized URLs, dimensions, colors, focal
        // point and alpha flag.
        private var imageSource: ImageInfo? = null
        // An unsized URL, unlike getImageUrl, which builds one for the screen size. It keys
        // movieCache and drawableCache.
        private val gifUrl: String?
            get() = imageSource?.getUrl() ?: fallbackUrl
        private var skipGifCheck: Boolean = false
        // Set only by loadInto and loadWithView. When set, it enables the on-demand and GIF paths,
        // visibility-based priority and progress display.
        var mediaView: FLMediaView? = null
            private set

        val isGif: Boolean
            get() {
                val imgSource = imageSource
                if (imgSource != null && imgSource.hasAlpha()) {
                    return false
                }
                return MimeTypeMap.getFileExtensionFromUrl(gifUrl) == "gif"
            }

        // Construction

        override fun loadValidImage(image: ValidImage?): ImageRequestBuilder {
            // Replaces any earlier source, so the last load call wins.
            imageSource = if (image != null) ValidImageInfo(image) else null
            return this
        }

        override fun loadImage(image: Image?): ImageRequestBuilder {
            imageSource = if (image != null) ImageInfo2(image) else null
            return this
        }

        override fun loadUrl(itemImageUrl: String?): ImageRequestBuilder {
            fallbackUrl = itemImageUrl
            return this
        }

        // Goes through fitCenter, so a focal point is ignored here: applyResize takes its
        // focal-point branch only when scaleType is null.
        override fun maxSize(): Observable<Bitmap> {
            return fitCenter().getBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        // Options

        override fun fitCenter(): ImageRequestBuilderImpl {
            this.scaleType = ScaleType.FIT_CENTER
            return this
        }

        override fun defaultBorder(): ImageRequestBuilderImpl {
            // Thickness 0 with white, which still applies BorderTransformation.
            return border(0, Color.WHITE)
        }

        override fun border(borderThicknessPx: Int, borderColor: Int): ImageRequestBuilderImpl {
            this.hasBorder = true// allow setting border size to 0
            this.borderThickness = borderThicknessPx
            this.borderColor = borderColor
            return this
        }

        override fun circleCrop(): ImageRequestBuilderImpl {
            circleCrop = true
            return this
        }

        override fun useArgb8888(): ImageRequestBuilderImpl {
            useArgb8888Flag = true
            return this
        }

        override fun enableAlpha(): ImageRequestBuilderImpl {
            alphaEnabled = true
            return this
        }

        override fun centerCrop(): ImageRequestBuilderImpl {
            this.scaleType = ScaleType.CENTER_CROP
            return this
        }

        override fun disableGifAnimation(): ImageRequestBuilderImpl {
            this.disableGifAnimation = true
            return this
        }

        override fun placeholderRes(@DrawableRes drawableId: Int): ImageRequestBuilderImpl {
            placeholderResId = drawableId
            return this
        }

        override fun placeholder(drawable: Drawable): ImageRequestBuilderImpl {
            placeholder = drawable
            return this
        }

        override fun placeholder(@DrawableRes drawableId: Int): ImageRequestBuilderImpl = placeholderRes(drawableId)

        override fun load(url: String?): ImageRequestBuilder = loadUrl(url)

        override fun load(image: Image?): ImageRequestBuilder = loadImage(image)

        override fun into(imageView: ImageView) = loadIntoImageView(imageView)

        override fun into(mediaView: FLMediaView): Observable<View> = loadWithView(mediaView)

        // 0 means no size was asked for; resizedBitmap then falls back to maxSize.
        private var resizeWidth = 0
        private var resizeHeight = 0

        override fun resize(width: Int, height: Int): ImageRequestBuilderImpl {
            resizeWidth = width
            resizeHeight = height
            return this
        }

        // resize(200, 100) gives getBitmap(200, 100), while resize(0, 100) or no resize at all
        // gives maxSize().
        override fun resizedBitmap(): Observable<Bitmap> =
            if (resizeWidth > 0 && resizeHeight > 0) getBitmap(resizeWidth, resizeHeight) else maxSize()

        // Loading

        override fun loadIntoImageView(imageView: ImageView) {
            imageSource?.let {
                mediaView?.setImageSize(it.getWidth(), it.getHeight())
            }
            val url = getImageUrl()
            val mediaView = mediaView
            // In on-demand mode a cached image loads at once; otherwise a placeholder shows and
            // the media view takes over the request.
            if (url != null && mediaView != null && !disableGifAnimation
                    && FlipboardManager.instance.networkManager.shouldLoadImagesOnDemand()) {
                loadWithCacheCheck(url, imageView, mediaView).subscribe(DefaultObserverImpl())
            } else if (!skipGifCheck && mediaView != null && isGif) {
                // Any error on the GIF path, such as an invalid movie, falls back to a static
                // Picasso load of the same view.
                loadGifDrawable(imageView).bindTo(imageView)
                        .onErrorResumeNext { _: Throwable -> loadWithSubscriber(imageView) }
                        .subscribe(DefaultObserverImpl())
            } else if (imageView.width > 0 && imageView.height > 0) {
                // Size is already specified, load into image view
                loadIntoView(imageView)
            } else {
                // Waits for the first layout with a positive size, loads once, and ties the wait
                // to the view's lifecycle so it does not outlive the view.
                imageView.layoutChangeEvents()
                        .filter { imageView.width > 0 && imageView.height > 0 }
                        .firstElement()
                        .doOnSuccess { loadIntoView(imageView) }
                        .compose(ViewLifecycle.bind(imageView))
                        .subscribe(SilentObserver())
            }
        }

        // A size of zero or less throws right away, instead of being emitted as an error. A
        // missing URL is reported and comes back as an error observable.
        override fun getBitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width <= 0 || height <= 0) {
                if (Logger.MAIN.isEnabled) {
                    Log.e(Logger.tag, "Width and height are " + width + "x" + height)
                }
                throw IllegalArgumentException("Width and height must be > 0")
            }
            val imageUrl = getImageUrl() ?: return RuntimeException("No valid image to load").run {
                printStackTrace()
                ErrorReporter.report(this, null)
                Observable.error<Bitmap>(this)
            }

            // Picasso delivers to the Target on the main thread, so subscription, cancellation and
            // into all run there.
            return Observable.create<Bitmap> { emitter ->
                val creator = Picasso.get()
                        .load(imageUrl)
                        .priority(priority)
                // Applies the same focal-point or scale logic as view loads, using the requested
                // size in place of a view size.
                applyResize(width, height, creator)
                if (hasBorder) {
                    creator.transform(BorderTransformation(borderThickness, borderColor))
                }
                if (circleCrop) {
                    creator.transform(CircleCropTransformation())
                }
                // RGB_565 is the default and halves memory per pixel; ARGB_8888 is needed when the
                // bitmap must keep alpha or full color.
                creator.config(if (useArgb8888Flag) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                // Each callback removes the target from activeTargets, so it is held only while
                // the load is pending.
                val target = object : Target {
                    override fun onBitmapFailed(e: Exception, drawable: Drawable?) {
                        emitter.onError(e)
                        activeTargets.remove(this)
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        emitter.onNext(bitmap)
                        emitter.onComplete()
                        activeTargets.remove(this)
                    }

                    override fun onPrepareLoad(drawable: Drawable?) {}
                }
                // Disposing cancels the Picasso request and drops the strong reference, both on
                // the main thread.
                emitter.setCancellable {
                    FlipboardManager.instance.runOnMainThreadFunction {
                        Picasso.get().cancelRequest(target)
                        activeTargets.remove(target)
                    }
                }
                // Added before into is posted, so the target is strongly held for the whole life
                // of the request.
                activeTargets.add(target)
                FlipboardManager.instance.runOnMainThreadFunction { creator.into(target) }
            }.subscribeOn(AndroidSchedulers.mainThread())
        }

        // Downloads with httpClient, so the bytes can come from the image disk cache.
        override fun getBytes(): Observable<ValueHolder<Pair<ByteArray, String>>>? {
            val imageUrl = getImageUrl()
            if (imageUrl == null) {
                RuntimeException("No valid image to load")
                return null
            }

            return ImageDownloader.downloadBytes(imageUrl, httpClient)
        }

        override fun loadInto(mediaView: FLMediaView) {
            this.mediaView = mediaView
            loadIntoImageView(mediaView.getOrCreateImageView())
        }

        // Checks the URL built for this size, which may differ from the screen-sized URL used by
        // getBitmap; returns false when no URL exists.
        override fun isCached(width: Int, height: Int): Boolean {
            val url = getUrlForSize(width, height) ?: return false
            return ImageDownloader.isCached(url, httpClient)
        }

        override fun getCachedBytes(): Pair<ByteArray, MediaType>? {
            return getImageUrl()?.let {
                ImageDownloader.getCachedBytes(it, httpClient)
            }
        }

        // Records the media view first, because the GIF and on-demand checks inside loadImage read
        // it.
        override fun loadWithView(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            return loadImage(mediaView.getOrCreateImageView())
        }

        // Without a URL this emits a NullPointerException, not null.
        override fun getDownloadObservable(): Observable<ResponseBody> {
            return getImageUrl()?.let { ImageDownloader.download(it, httpClient) }
                    ?: Observable.error(NullPointerException("url is null"))
        }

        // Lets a source serve a URL suited to the view's pixel size, and falls back to the plain
        // URL.
        private fun getUrlForSize(widthPx: Int, heightPx: Int): String? =
                imageSource?.buildUrl(widthPx, heightPx) ?: fallbackUrl

        // Sized to the screen, so bitmaps, bytes and cache checks not tied to a view use one
        // stable URL.
        private fun getImageUrl(): String? =
                imageSource?.buildUrl(BrowserLauncher.getScreenWidth(), BrowserLauncher.getScreenHeight()) ?: fallbackUrl

        // No media view gives NORMAL. A media view visible to the user gives HIGH, and a hidden
        // one gives LOW.
        private val priority: Picasso.Priority
            get() {
                val mediaView = mediaView
                return if (mediaView == null) Picasso.Priority.NORMAL
                else if (mediaView.isVisibleToUser()) Picasso.Priority.HIGH
                else Picasso.Priority.LOW
            }

        // Placeholder order: an explicit drawable, then a resource id above 0, then the source's
        // first color. When an emitter is given, it completes with the view on success.
        private fun loadIntoView(imageView: ImageView, observableEmitter: ObservableEmitter<View>? = null) {
            val imageSource: ImageInfo? = imageSource
            // The URL is built for the view's current size, so the view must already be laid out
            // with positive dimensions.
            val creator = Picasso.get().load(getUrlForSize(imageView.width, imageView.height)).priority(priority)
            applyResize(imageView.width, imageView.height, creator)

            val placeholder = placeholder
            if (placeholder != null) {
                creator.placeholder(placeholder)
            } else {
                if (placeholderResId > 0) {
                    creator.placeholder(placeholderResId)
                } else if (imageSource != null && imageSource.getColors()?.isNotEmpty() == true) {
                    creator.placeholder(ColorDrawable(imageSource.getColors()!![0]))
                }
            }
            if (!fadeIn) {
                creator.noFade()
            }
            if (hasBorder) {
                creator.transform(BorderTransformation(borderThickness, borderColor))
            }
            if (circleCrop) {
                creator.transform(CircleCropTransformation())
            }
            creator.config(if (useArgb8888Flag) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            // Only loadWithSubscriber passes an emitter; other callers fire and forget.
            if (observableEmitter != null) {
                creator.into(imageView, object : Callback {
                    override fun onError(e: Exception) {
                        observableEmitter.onError(e)
                    }

                    override fun onSuccess() {
                        observableEmitter.onNext(imageView)
                        observableEmitter.onComplete()
                    }
                })
            } else {
                creator.into(imageView)
            }
        }

        // When the source has a focal point and no scale type was chosen, the bitmap is cropped
        // around that point, which needs a positive size or require throws. Otherwise the image is
        // only ever scaled down: a 2000x1000 image into 400x400 with center-crop becomes 400x400,
        // while a 200x100 image stays unresized.
        private fun applyResize(widthPx: Int, heightPx: Int, creator: RequestCreator) {
            val focalPoint = imageSource?.getFocalPoint()
            if (focalPoint != null && scaleType == null) {
                require(widthPx > 0 && heightPx > 0) { "Invalid width or height $widthPx x $heightPx" }
                creator.transform(FocalPointTransformation(widthPx, heightPx, focalPoint))
            } else {
                creator.resize(widthPx, heightPx).onlyScaleDown()
                when (scaleType) {
                    null, ScaleType.CENTER_CROP -> creator.centerCrop()
                    ScaleType.FIT_CENTER -> {
                        creator.centerInside()
                    }
                    else -> {
                    }
                }
            }
        }

        // The cache lookup runs on the io scheduler and the result comes back on the main thread.
        // When it is not cached, the placeholder is shown and this builder goes to the media view,
        // and the view is emitted at once, before any download.
        private fun loadWithCacheCheck(imageUrl: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            return Observable.just(imageUrl)
                    .subscribeOn(Schedulers.io())
                    .map { url -> ImageDownloader.isCached(url, httpClient) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { fromCache ->
                        if (fromCache) startLoading(imageView) else {
                            applyPlaceholder(imageView)
                            mediaView.setOnDemandImageUrl(this)
                            Observable.just<View>(imageView)
                        }
                    }
        }

        // Completes any earlier load still bound to this view. It then merges an immediate request
        // with later layout changes and loads only once, at the first positive size.
        @UiThread
        private fun loadWithSubscriber(imageView: ImageView): Observable<View> {
            if (getImageUrl() == null) {
                val exception = RuntimeException("No valid image to load")
                return Observable.error<View>(exception)
            }
            // finish a load that is still bound to this view
            (imageView.getTag(R.id.image_view_subscriber) as Emitter<*>?)?.onComplete()
            var subscriber: Emitter<*>? = null
            val loadRequested = Observable.just(imageView)
            val viewResized = imageView.layoutChanges()
                    .map { imageView }
            return loadRequested.mergeWith(viewResized)
                    .filter { view -> view.width > 0 && view.height > 0 }
                    .take(1)
                    .flatMap { view ->
                        Observable.create<View> { emitter ->
                            subscriber = emitter
                            // The tag lets a later load of the same view complete this one, as
                            // done at the top of this method.
                            imageView.setTag(R.id.image_view_subscriber, emitter)
                            loadIntoView(view, emitter)
                        }
                    }
                    .doOnDispose {
                        // Clears the tag only while it still holds this load's emitter, so a newer
                        // load's emitter is not removed.
                        if (subscriber === imageView.getTag(R.id.image_view_subscriber)) {
                            imageView.setTag(R.id.image_view_subscriber, null)
                        }
                    }
                    .bindTo(imageView)
        }

        // The same GIF test as loadIntoImageView: GIFs need a media view, and a failed GIF decode
        // falls back to loadWithSubscriber.
        private fun startLoading(imageView: ImageView): Observable<View> {
            return if (skipGifCheck || mediaView == null || !isGif)
                loadWithSubscriber(imageView)
            else {
                loadGifDrawable(imageView).bindTo(imageView)
                        .onErrorResumeNext { _: Throwable -> loadWithSubscriber(imageView) }
            }
        }

        // Shows the placeholder and resets progress first. It then reuses a live cached Movie, or
        // joins or starts a shared download for the URL.
        @UiThread
        private fun loadGifDrawable(imageView: ImageView): Observable<View> {
            val placeholder = placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else {
                if (placeholderResId > 0) {
                    imageView.setImageResource(placeholderResId)
                }
            }
            mediaView?.setDownloadProgress(0f)
            // Creating the tracker stores it in the view's tag, so any tracker from an earlier
            // load stops updating.
            val tracker = mediaView?.let { ProgressTracker(it, imageView) }

            val imageUrl = gifUrl
                    ?: return Observable.error(NullPointerException("gifUrl is null"))

            // The weak reference may already be cleared, in which case this is null and the
            // download path runs.
            val movieDrawable: MovieDrawable? = synchronized(movieCache) {
                movieCache[imageUrl]?.get()?.let { MovieDrawable(it) }
            }
            val source: Observable<out Drawable>
            if (movieDrawable != null) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name,
                            "Already had drawable for url: $imageUrl")
                }
                source = Observable.just<MovieDrawable>(movieDrawable)
            } else {
                synchronized(movieCache) {
                    // With share, every view asking for the same URL while a download runs gets
                    // one download and one decode. The entry is removed when the shared upstream
                    // is disposed, which happens once all subscribers leave.
                    val createdObservable = drawableCache[imageUrl]
                            ?: ImageDownloader.download(imageUrl, httpClient)
                                    .subscribeOn(Schedulers.computation())
                                    .map { response -> decodeMovie(response, tracker, imageUrl) }
                                    .doOnDispose {
                                        synchronized(movieCache) {
                                            drawableCache.remove(imageUrl)
                                            if (logger.isEnabled) {
                                                Log.d(if (logger === Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name,
                                                        "Unsubscribed, removing observable, for url: " + imageUrl + ", " + drawableCache.size + " left")
                                            }
                                        }
                                    }
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .share()
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name,
                                "Caching observable for url: " + imageUrl + ", " + drawableCache.size + " cached")
                    }
                    drawableCache[imageUrl] = createdObservable
                    source = createdObservable
                }
            }
            // Every view subscribed to a shared download gets its own showDrawable call with the
            // same drawable.
            return source.doOnNext { drawable: Drawable -> showDrawable(imageView, drawable, imageUrl) }
                    .map { imageView }
        }

        // Counts bytes as Movie reads them and reports the fraction of contentLength: 50,000 of
        // 200,000 bytes gives 0.25. A null or zero-length movie throws, which the callers turn
        // into a static fallback.
        private fun decodeMovie(response: ResponseBody, tracker: ProgressTracker?, imageUrl: String): MovieDrawable {
            val bodySource = response.source()
            val movie = Movie.decodeStream(object : ForwardingSource(bodySource) {
                private var totalBytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // The -1 that marks end of stream is not added to the total.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                    tracker?.setProgress(totalBytesRead.toFloat() / response.contentLength())
                    return bytesRead
                }
            }.buffer().inputStream())
            // Closed once decoding ends; the Movie no longer needs the stream.
            IoUtil.closeQuietly(response)
            if (movie == null || movie.duration() <= 0) {
                throw RuntimeException("Invalid movie")
            }
            synchronized(movieCache) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name,
                            "Saving Movie to weak cache for url: $imageUrl")
                }
                // Stored weakly, so a later load of the same URL can reuse it for as long as it
                // stays in memory.
                movieCache.put(imageUrl, WeakReference(movie))
            }
            return MovieDrawable(movie)
        }

        // An animated drawable starts only if the media view, when present, is visible to the user
        // and the image view is on screen. The flipping container parent is refreshed, and
        // progress is set to full.
        private fun showDrawable(imageView: ImageView, drawable: Drawable, imageUrl: String) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name,
                        "Got result for url: $imageUrl")
            }
            imageView.setImageDrawable(drawable)
            if (drawable is Animatable) {
                var shouldStart = true
                val view = mediaView
                if (view != null) {
                    shouldStart = view.isVisibleToUser()
                    BrowserLauncher.findParent(view, FlippingContainer::class.java)?.refresh()
                    view.setDownloadProgress(1.0f)
                }
                if (shouldStart && BrowserLauncher.isVisibleOnScreen(imageView)) {
                    drawable.start()
                }
            }
        }

        // Behind loadWithView. A null or blank URL shows the placeholder and emits the view at
        // once, with no network request.
        private fun loadImage(imageView: ImageView): Observable<View> {
            val imageSource: ImageInfo? = imageSource
            val mediaView: FLMediaView? = mediaView
            if (imageSource != null && mediaView != null) {
                mediaView.setImageSize(imageSource.getWidth(), imageSource.getHeight())
            }
            val imageUrl = getImageUrl()
            if (imageUrl == null || imageUrl.isBlank()) {
                applyPlaceholder(imageView)
                return Observable.just<View>(imageView)
            }

            if (mediaView != null && !disableGifAnimation
                    && FlipboardManager.instance.networkManager.shouldLoadImagesOnDemand()) {
                return loadWithCacheCheck(imageUrl, imageView, mediaView)
            } else {
                return startLoading(imageView)
            }
        }

        // Same order as loadIntoView's placeholder. When nothing applies, it clears the image, so
        // an old bitmap does not stay in a recycled view.
        private fun applyPlaceholder(imageView: ImageView) {
            val imageSource = imageSource
            val placeholder = placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else {
                if (placeholderResId > 0) {
                    imageView.setImageResource(placeholderResId)
                } else if (imageSource != null && imageSource.getColors()?.isNotEmpty() == true) {
                    imageView.setImageDrawable(ColorDrawable(imageSource.getColors()!![0]))
                } else {
                    imageView.setImageDrawable(null)
                }
            }
        }
    }

    /**
     * The newest tracker for an image view owns its tag. setProgress is called from the decode
     * thread and posts to the main thread. Once the tag holds another tracker, this one drops both
     * views for good.
     */
    class ProgressTracker(private var mediaView: FLMediaView?, private var imageView: ImageView?) : Runnable {
        private var progress: Float = 0f

        init {
            imageView?.setTag(R.id.image_progress_tracker, this)
        }

        fun setProgress(progress: Float) {
            if (mediaView != null) {
                if (imageView?.getTag(R.id.image_progress_tracker) === this) {
                    this.progress = progress
                    // Only the latest value is kept, so a run that comes late shows the newest
                    // progress.
                    FlipboardManager.instance.runOnMainThread(this)
                } else {
                    // the view is tracking another download now, stop updating
                    mediaView = null
                    imageView = null
                }
            }
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }

    /**
     * Errors are only printed; success and completion need no handling here.
     */
    class DefaultObserverImpl : ObserverAdapter<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }
}
