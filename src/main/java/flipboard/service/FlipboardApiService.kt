/*
 * Wraps the app's server API for the rest of the app. It builds OkHttp clients whose interceptors
 * rewrite every request, puts Retrofit interfaces on top of them, and exposes calls that chain
 * those interfaces into RxJava streams. A request passes first through the base-URL follower, then
 * the common-parameter and user-id interceptors, then the interceptors of the network manager's
 * shared client; on the main API client the answer can also be peeked for a reset-user flag. Each
 * public method picks its own scheduler, timeout, lifecycle binding and side effects, and the
 * private function classes below are the single map, filter and callback steps. Clients and device
 * strings are built lazily on first use and then kept, while the user, ids and settings are read
 * from the shared manager at each request.
 */
package flipboard.service

import android.content.Context
import app.flap.FlapService
import app.network.NetworkResultCallAdapterFactory
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import androidx.exifinterface.media.ExifInterface
import config.AppConfig
import dialogs.SimpleDialogFragment
import extensions.AndroidUtil
import app.util.HttpUtil
import util.StringFormatter
import extensions.hasElements
import extensions.observeOnComputation
import app.util.observeOnIo
import extensions.observeOnMain
import extensions.subscribeIo
import extensions.subscribeOnComputation
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.CommunityListResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenSectionResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent
import i18n.LocaleUtil
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import json.JsonUtil
import json.StreamUtil
import logging.DebugLog
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import res.R
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.ListFlattener
import util.UsageEventFactory
import app.ads2.ErrorReporter
import app.ads2.ImageManager
import util.ImageToUpload
import util.UserAgentUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Holds no mutable state of its own besides the lazily built clients and strings; every value that
 * depends on the user or the settings is read from the shared manager when a request is made.
 */
class FlipboardApiService {
    /**
     * Builds the device description from the manager's device id and the Build manufacturer, model
     * and SDK level. Through the lazy delegate below it is computed on first access and reused
     * from then on, so a later change of the device id is not picked up.
     */
    class DeviceInfoProvider : () -> String {
        override fun invoke(): String {
            val manager = FlipboardManager.instance
            val deviceId = manager.deviceId
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val sdkInt = Build.VERSION.SDK_INT
            return StringFormatter.format("", deviceId, manufacturer, model, sdkInt)
        }
    }

    /**
     * Same idea as the device description, but with only manufacturer and model; it is read once
     * through the lazy model property.
     */
    class DeviceModelProvider : () -> String {
        override fun invoke(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return StringFormatter.format("", manufacturer, model)
        }
    }

    /**
     * Joins the version name, cut at its first space, to the build number with a dot; for example,
     * the version name "5.3.2 beta" and build number 4501 give "5.3.2.4501".
     */
    class AppVersionProvider : () -> String {
        override fun invoke(): String {
            val manager = FlipboardManager.instance
            val versionName = manager.versionName
            // A space at index 0 does not count, so a name that starts with a space is kept whole
            // rather than cut to nothing.
            val spaceIndex = versionName.indexOf(' ')
            val baseVersion = if (spaceIndex > 0) {
                versionName.substring(0, spaceIndex)
            } else {
                versionName
            }
            val buildNumber = manager.buildNumber
            return "$baseVersion.$buildNumber"
        }
    }

    /**
     * Uses lazy with its default synchronized mode, so concurrent first calls from interceptors on
     * several threads still compute the value only once.
     */
    val device: String by lazy(DeviceInfoProvider())

    val model: String by lazy(DeviceModelProvider())

    val appVersion: String by lazy(AppVersionProvider())

    /** The client's version as the static-file cache keys its copies by: [appVersion]. */
    val version: String
        get() = appVersion

    /** The account calls (username checks and the like). */
    val userService: FlapUserService by lazy { FlapUserService(client) }

    /** The static file calls (contentGuide.json and the like). */
    val staticFileService: StaticFileService by lazy { StaticFileService(client) }

    /**
     * Appends the query parameters every API call carries (version, device, locales, screen size,
     * app name and variant flag) and sets the User-Agent. It is an inner class only so that it can
     * reach the service's lazy version and device strings.
     */
    inner class CommonHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalUrl = chain.request().url
            val manager = FlipboardManager.instance
            // The app name follows the manager's isBriefingPlus check at each request, so the
            // value can differ between requests if that check changes.
            val appName = if (manager.isBriefingPlus()) "briefingplus" else "flipboard"
            val urlBuilder = originalUrl.newBuilder()
            urlBuilder.addQueryParameter("", appVersion)
            urlBuilder.addQueryParameter("device", device)
            // locale and lang are filled in only when the request has none, so a call that sets
            // its own locale or lang keeps it; the other parameters are added without such a
            // check.
            if (originalUrl.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", LocaleUtil.getLocale())
            }
            if (originalUrl.queryParameter("lang") == null) {
                urlBuilder.addQueryParameter("lang", Locale.getDefault().language)
            }
            // The content-guide locale comes from ContentGuideSettings at each request and is kept
            // separate from the device locale above.
            urlBuilder.addQueryParameter("locale_cg", ContentGuideSettings.getLocale())
            urlBuilder.addQueryParameter("screensize", StringFormatter.format("", manager.screenSize))
            urlBuilder.addQueryParameter("app", appName)
            // The variant parameter is sent only on variant builds.
            if (AppConfig.isVariantBuild()) {
                urlBuilder.addQueryParameter("variant", "")
            }
            // The rebuilt URL replaces the request's URL, and the rest of the request is kept,
            // including its method, body and headers.
            val modifiedUrl = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(modifiedUrl)
            // The User-Agent is overridden only when the platform reports a default agent string;
            // when that is null, the request keeps whatever agent it already had.
            val defaultUserAgentString = AndroidUtil.getUserAgentInfo(manager.appContext).first
            if (defaultUserAgentString != null) {
                val userAgent = UserAgentUtil.formatFlipboardAndroidUserAgent(defaultUserAgentString)
                requestBuilder.header("User-Agent", userAgent)
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Adds the user and session identifiers to each request and fills a user-id placeholder in the
     * path. It reads the current user at every request, so a sign-in or sign-out takes effect on
     * the next call without rebuilding the client.
     */
    class UserIdInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalUrl = chain.request().url
            // A userid already on the request wins, both as the query parameter and as the value
            // put into the path.
            var userIdParam = originalUrl.queryParameter("userid")
            val manager = FlipboardManager.instance
            val jobId = manager.networkManager.jobId
            val urlBuilder = originalUrl.newBuilder()
            val userId = manager.user.uid
            if (userIdParam == null) {
                urlBuilder.addQueryParameter("userid", userId)
            }
            // jobid, udid and tuuid are always added, taken from the manager at the time of the
            // request.
            urlBuilder.addQueryParameter("jobid", jobId)
            urlBuilder.addQueryParameter("udid", manager.udid)
            urlBuilder.addQueryParameter("tuuid", manager.tuuid)
            // Replaces a "{uid}" path placeholder with the user id
            if (originalUrl.pathSegments.indexOf("{uid}") > 0) {
                // Example: a request whose path segments are users, {uid} and magazines, with no
                // userid parameter, gets the current user's uid in place of the placeholder and as
                // the userid parameter. If the caller passed userid=42, then 42 goes into the
                // path.
                if (userIdParam == null) {
                    userIdParam = userId
                }
                val index = originalUrl.pathSegments.indexOf("{uid}")
                urlBuilder.setPathSegment(index, userIdParam)
            }
            val modifiedUrl = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(modifiedUrl)
            val udid = manager.udid
            // The tracing debug header, built as udid-jobid, is sent only while debug tracing is
            // enabled and a udid is known.
            if (udid != null && DebugLog.tracing.isEnabled) {
                requestBuilder.addHeader("jaeger-debug-id", "$udid-$jobId")
            }
            val modifiedRequest = requestBuilder.build()
            return chain.proceed(modifiedRequest)
        }
    }

    /**
     * One instance of each interceptor is shared by all the clients built below.
     */
    private val commonHeaderInterceptor = CommonHeaderInterceptor()

    private val userIdInterceptor = UserIdInterceptor()

    /**
     * Looks at each answer for a server request to reset the local user and, if it finds one,
     * resets the user; the answer itself is returned unchanged to the caller.
     */
    inner class ResetUserInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // The request proceeds first, so the check sees the finished answer on its way back up
            // the chain.
            val response = chain.proceed(request)
            val body = response.body
            if (body != null) {
                try {
                    // peekBody copies at most the first 5000 bytes without consuming the body, so
                    // the caller can still read the full answer; a flag placed after that point is
                    // not seen.
                    val peekedBody = response.peekBody(5000L)
                    // Any exception from reading or parsing is swallowed, so a malformed or
                    // non-JSON answer does not fail the request itself.
                    checkResetUser(peekedBody)
                } catch (exception: Exception) {
                    // Failures while checking the response are ignored
                }
            }
            return response
        }
    }

    private val resetUserInterceptor = ResetUserInterceptor()

    /**
     * Reads the base-URL override at each request, so clients built before a change of that
     * setting still reach the new server.
     */
    private val baseUrlInterceptor = followBaseUrl { FlapBaseUrlOverride.baseUrl }

    /**
     * Built on a copy of the network manager's shared client. Each add at index 0 goes in front of
     * the ones added before it, so the final order is base-URL follower, common parameters, user
     * id, then the shared client's own interceptors. This client has no reset-user check, and it
     * is the one flapService uses.
     */
    val httpClient: OkHttpClient by lazy {
        val networkManager = FlipboardManager.instance.networkManager
        val builder = networkManager.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(0, userIdInterceptor)
        interceptors.add(0, commonHeaderInterceptor)
        interceptors.add(0, baseUrlInterceptor)
        builder.build()
    }

    /**
     * The main Retrofit API, built the same way as httpClient but on its own client. The
     * reset-user setting is read only once, on first access, so turning it on later has no effect
     * on this instance.
     */
    val client: FlipboardApi by lazy {
        val networkManager = FlipboardManager.instance.networkManager
        val builder = networkManager.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(0, userIdInterceptor)
        interceptors.add(0, commonHeaderInterceptor)
        interceptors.add(0, baseUrlInterceptor)
        val enableResetUserInterceptor = getSetting().enableResetUserInterceptor
        if (enableResetUserInterceptor) {
            // Added at the end, after the shared client's interceptors, so it runs last on the way
            // out and sees the answer first on the way back.
            interceptors.add(resetUserInterceptor)
        }
        val httpClient = builder.build()
        // The base URL is fixed into Retrofit here; later changes of the setting are handled by
        // the base-URL interceptor.
        val retrofitBuilder = createRetrofitBuilder(httpClient)
        val retrofit = retrofitBuilder.build()
        retrofit.create(FlipboardApi::class.java)
    }

    /** The community group member lists, with the same headers and user id as [client]. */
    val contributorsApi: ContributorsApi by lazy {
        // Uses the same interceptor order as client, but never gets the reset-user check.
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.interceptors().add(0, userIdInterceptor)
        builder.interceptors().add(0, commonHeaderInterceptor)
        builder.interceptors().add(0, baseUrlInterceptor)
        createRetrofitBuilder(builder.build()).build().create(ContributorsApi::class.java)
    }

    /** The API, by the name section code reaches it under. */
    val api: FlipboardApi
        get() = client

    /** The API, by the name report actions reach it under. */
    val apiContext: FlipboardApi
        get() = client

    /** The account endpoints: signing in and creating accounts. */
    fun user(): FlapUserService = userService

    /** The community endpoints (joining and leaving community groups). */
    val communityService: FlipboardApi
        /**
         * The JvmName keeps this getter from clashing on the JVM with the getCommunityService
         * function below, which would otherwise have the same signature.
         */
        @JvmName("communityServiceApi") get() = client

    /** The same as [communityService], for the callers that ask with a call. */
    fun getCommunityService(): FlipboardApi = client

    /** The feed stream endpoints, by the calls the feed updater makes. */
    fun service(): FlipboardApiService = this

    /**
     * Refreshes the feeds of the sections [sectionIds] (comma-separated) in one stream of items;
     * [body] lists the items the client holds, so the server can abbreviate unchanged ones.
     */
    fun updateFeed(
        sectionIds: String,
        wasAutoRefresh: Boolean,
        limit: Int,
        coverSections: String?,
        ngl: Boolean,
        options: Map<String, Any>,
        body: okhttp3.RequestBody
    ): Observable<okhttp3.ResponseBody> =
        client.updateFeedWithOptions(sectionIds, wasAutoRefresh, limit, coverSections, ngl, options, body)

    /** Loads the page [pageKey] (already URL-encoded) of the feed of [sectionId]. */
    fun loadMoreItems(sectionId: String, limit: Int, pageKey: String, ngl: Boolean): Observable<okhttp3.ResponseBody> =
        client.updateFeedPage(sectionId, limit, pageKey, ngl)

    /** The social activity (counts, followers...) of the objects [oids]. */
    fun commentary(oids: List<String>): Observable<flipboard.model.CommentaryResult<flipboard.model.FeedItem>> =
        client.getCommentary(oids, false)

    /** The boards of the user. */
    fun fetchUserBoards(): Observable<flipboard.model.BoardsResponse> = client.getAllBoards()

    /**
     * Removes the contributor [userId] from the magazine [magazineTarget]; [observer] is told the
     * outcome on the main thread.
     */
    fun removeContributor(magazineTarget: String, userId: String, observer: FlapClient.DefaultObserver<Map<String, Any>>) {
        // Subscribed right here, on the I/O scheduler, with results delivered on the main thread.
        // The subscription is not handed back, so the caller learns the outcome only through
        // observer.
        client.removeContributor(magazineTarget, userId)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.success) {
                    // A success without a result map is reported as an empty map rather than null.
                    observer.notifySuccess(response.result ?: emptyMap())
                } else {
                    // For a failure answer, the display message is preferred, then the error
                    // message, then a fixed text.
                    observer.notifyFailure(response.displaymessage ?: response.errormessage ?: "removeContributor failed")
                }
            }, { error -> observer.notifyFailure(error.message ?: error.toString()) })
    }

    /**
     * The suspending form of the API for the comment screens: the same HTTP client (and so the
     * same interceptors) and base URL as [client], answers read with kotlinx.serialization and
     * failures delivered as NetworkResult.Error.
     */
    val flapService: FlapService by lazy {
        // Uses httpClient, so these calls get the rewriting interceptors but not the reset-user
        // check that client may have.
        val retrofit = Retrofit.Builder()
            .client(httpClient)
            .baseUrl(baseUrlWithSlash())
            .addCallAdapterFactory(NetworkResultCallAdapterFactory.create())
            .addConverterFactory(app.serialization.json.asConverterFactory("application/json".toMediaType()))
            .build()
        retrofit.create(FlapService::class.java)
    }

    /**
     * Retrofit needs a base URL that ends in a slash, so one is appended when the setting lacks
     * it.
     */
    private fun baseUrlWithSlash(): String {
        val baseUrl = FlapBaseUrlOverride.baseUrl
        return if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
    }

    /**
     * The link that invites people to contribute to the magazine [sectionId] (with [invite]), and
     * its permalink; the same as [shortenSectionUrl].
     */
    fun galleNexInviteLink(
        activity: FlipboardActivity,
        sectionId: String,
        title: String?,
        imageUrl: String?,
        invite: Boolean,
        rootTopicId: String?
    ): Observable<Pair<String, String>> = shortenSectionUrl(activity, sectionId, title, imageUrl, invite, rootTopicId)

    /**
     * Asks the server for a short link to the section and emits it with its permalink on the main
     * thread. On error it shows an error dialog on the activity, and the whole stream is bound to
     * the activity's lifecycle.
     */
    fun shortenSectionUrl(
        activity: FlipboardActivity,
        sectionId: String,
        title: String?,
        imageUrl: String?,
        invite: Boolean,
        rootTopicId: String?
    ): Observable<Pair<String, String>> {
        // Without an invite, this parameter is null.
        val inviteParam = if (invite) "inviteToContribute" else null
        val apiCall = client.shortenSection(sectionId, title, imageUrl, inviteParam, rootTopicId)
        val observable = apiCall.subscribeIo()
        val mappedObservable = observable.map(ShortenSectionMapper())
        // The switch to the main thread comes before doOnError, so the dialog fragment is shown on
        // the main thread.
        val mainObservable = mappedObservable.observeOnMain()
        // The dialog is shown and the error is still passed on to the subscriber.
        val errorHandler = SectionErrorDialog(activity)
        val errorObservable = mainObservable.doOnError(errorHandler)
        // Binding to the lifecycle ends the stream at the matching lifecycle event of the
        // activity, so no result is delivered to a screen that has gone away.
        return errorObservable.compose(activity.lifecycleProvider().bindToLifecycle<Pair<String, String>>())
    }

    /**
     * Shortens url, optionally tied to itemId, and fails with a timeout after ten seconds. A
     * successful short link is stored into args, and results are delivered on the main thread
     * within the activity's lifecycle.
     */
    fun shortenUrl(
        activity: FlipboardActivity,
        args: Bundle?,
        url: String,
        itemId: String?
    ): Observable<ShortenURLResponse> {
        val apiCall = client.shortenUrl(url, itemId)
        val observable = apiCall.subscribeIo()
        // The timeout sits after subscribeIo and before the logger, so a server that does not
        // answer within 10 seconds produces a TimeoutException that the logger can see.
        val timeoutObservable = observable.timeout(10L, TimeUnit.SECONDS)
        val timeoutLogger = TimeoutLogger()
        val errorLogger = timeoutObservable.doOnError(timeoutLogger)
        // Runs before observeOnMain, so args is written on the thread the answer arrives on, not
        // on the main thread.
        val referenceLinkSaver = ReferenceLinkSaver(args)
        val responseObservable = errorLogger.doOnNext(referenceLinkSaver)
        val mainObservable = responseObservable.observeOnMain()
        return mainObservable.compose(activity.lifecycleProvider().bindToLifecycle<ShortenURLResponse>())
    }

    fun shortenArticleLinks(
        activity: FlipboardActivity,
        args: Bundle?,
        url: String,
        itemId: String?
    ): Observable<ShortenURLMultipleLinkResponse> {
        // Makes two shorten requests for the same url, the first without itemId and the second
        // with it. Each goes through shortenUrl, so both have the timeout and both write into
        // args, and the one that writes last leaves its link there.
        val observable1 = shortenUrl(activity, args, url, null)
        val observable2 = shortenUrl(activity, args, url, itemId)
        // zip pairs the first answer of each request; if either request fails or times out, the
        // combined stream fails.
        return Observable.zip(observable1, observable2, ShortenUrlZipper())
    }

    /**
     * Likes or unlikes the item optimistically. The item's liked state changes as soon as this is
     * called, before anyone subscribes, and it is set back if the request or the answer check
     * fails.
     */
    fun likeItem(
        contentItem: FeedItem,
        section: Section,
        flipboardSocialId: String,
        shouldLike: Boolean,
        navFrom: String,
        isPromotedItem: Boolean,
        filter: UsageEvent.Filter?
    ): Observable<FlapObjectResult<Any>> {
        contentItem.setLiked(shouldLike)
        val apiCall = if (shouldLike) {
            client.like(flipboardSocialId)
        } else {
            client.unlike(flipboardSocialId)
        }
        val observable = apiCall.subscribeIo()
        // The tracker records usage only after a successful answer; for a failure answer it
        // throws, which turns the stream into an error that reaches the revert handler below.
        val usageTracker = LikeUsageTracker(
            shouldLike,
            section,
            contentItem,
            isPromotedItem,
            navFrom,
            filter
        )
        // The tracker accepts results of any type argument, so the stream has to be cast back to
        // the declared type.
        @Suppress("UNCHECKED_CAST")
        val trackedObservable = observable.doOnNext(usageTracker) as Observable<FlapObjectResult<Any>>
        val errorHandler = LikeRevertHandler(contentItem, shouldLike)
        // doOnError comes after doOnNext, so errors thrown by the tracker are reverted too, not
        // only network errors.
        return trackedObservable.doOnError(errorHandler)
    }

    /**
     * Uploads an image from imageUri in four steps. It loads the bitmap through ImageManager with
     * maxDimension as both bounds, reserves an upload URL, fixes the EXIF rotation and encodes the
     * result as JPEG, then uploads the bytes. It emits the URL from the upload answer together
     * with the bitmap that was sent.
     */
    fun uploadImage2(
        context: Context,
        imageUri: Uri,
        maxDimension: Int
    ): Observable<Pair<String, Bitmap>> {
        val imageManager = ImageManager.newBuilder(context)
        val loadRequest = imageManager.loadUrl(imageUri.toString())
        val bitmapObservable = loadRequest.getBitmap(maxDimension, maxDimension).observeOnIo()
        // The reservation runs once per loaded bitmap and pairs the reserved URL with it; a failed
        // reservation becomes an error at this step.
        val uploadObservable = bitmapObservable.flatMap { bitmap: Bitmap ->
            val fetchUploadCall = client.reserveUrl()
            fetchUploadCall.map(BitmapUploadMapper(bitmap))
        }
        // Rotation and JPEG encoding are CPU work, so they run on the computation scheduler; the
        // upload after them switches back to I/O.
        val computationObservable = uploadObservable.observeOnComputation()
        // The EXIF data is read again from the original uri, because the decoded bitmap carries no
        // orientation.
        val orientedObservable = computationObservable.map(ImageOrientationFixer(context, imageUri, this))
        val uploadObservable2 = orientedObservable.observeOnIo()
        val extractedBitmap = uploadObservable2.flatMap { triple ->
            val uploadedImageUrl = triple.first
            val bitmap = triple.second
            val imageBytes = triple.third
            val mediaType = "image/jpeg".toMediaType()
            val requestBody = imageBytes.toRequestBody(mediaType)
            // Width and height come from the possibly rotated bitmap, so they match the encoded
            // bytes; for example, a 4000×3000 photo turned 90 degrees is sent as 3000×4000.
            val width = bitmap.width
            val height = bitmap.height
            val imageUploadCall = client.uploadImage(width, height, uploadedImageUrl, requestBody)
            // The upload answer is accepted when it carries a URL, whatever its success flag says.
            imageUploadCall.map(ImageUploadResultMapper(bitmap))
        }
        return extractedBitmap
    }

    /**
     * Fetches a static file with the stored ETag and Last-Modified values, runs the call
     * synchronously on an I/O thread, and fails if the answer lacks the server's identifying
     * headers.
     */
    fun fetchStaticFile(
        fileName: String,
        storedETag: String?,
        storedLastModified: String?
    ): Observable<retrofit2.Response<ResponseBody>> {
        // The call object is created when this method runs, not at subscription.
        val call = client.fetchStaticFile(fileName, storedETag, storedLastModified, null, null)
        val observable = Observable.just(call).subscribeIo()
        // Emits the raw Retrofit response for any HTTP status, so the caller has to look at the
        // status code itself.
        val responseObservable = observable.map(CallExecutor())
        // The header check runs on every response, non-success ones included, before the caller
        // sees it.
        return responseObservable.doOnNext(FlipboardHeaderChecker())
    }

    /**
     * Uploads an image file from disk after checking that it decodes as an image, sending its
     * pixel size and name along with the file.
     */
    fun uploadImageFile(imageToUpload: ImageToUpload): Observable<FlapObjectResult<String>> {
        val observable = Observable.just(imageToUpload)
        val inputObservable = observable.subscribeIo()
        val uploadObservable = inputObservable.flatMap { item ->
            val imageFile = File(item.path)
            val absolutePath = imageFile.absolutePath
            val options = BitmapFactory.Options()
            // inJustDecodeBounds reads only the image header, so no pixel memory is allocated; a
            // file that cannot be decoded reports a size that is not positive, and the check below
            // rejects it.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(absolutePath, options)
            val width = options.outWidth
            val height = options.outHeight
            // A missing or undecodable file ends the stream with IllegalArgumentException instead
            // of sending the request.
            if (!imageFile.exists() || width <= 0 || height <= 0) {
                val fileExists = imageFile.exists()
                val errorMessage = "Image file was invalid: exists=$fileExists, size = $width$height"
                throw IllegalArgumentException(errorMessage)
            }
            val mimeType = HttpUtil.mimeType(imageFile)
            // Falls back to JPEG when the type cannot be told from the file.
            val contentType = mimeType ?: "image/jpeg"
            val mediaType = contentType.toMediaType()
            // The file is streamed from disk as the request body rather than read into memory
            // first.
            val requestBody = imageFile.asRequestBody(mediaType)
            val imageName = item.name
            client.uploadImage(width, height, imageName, requestBody)
        }
        return uploadObservable
    }

    fun flagComment(
        section: Section,
        item: FeedItem,
        commentId: String,
        commentAuthorId: String,
        type: String
    ): Observable<FlipboardBaseResponse> {
        // The section named in the report is the item's own choice when it has one, and otherwise
        // the remote id of section.
        val sectionIdToReportWhenFlagged = item.getSectionIdToReportWhenFlagged() ?: section.remoteId
        val itemSocialActivityId = item.getSocialActivityId()
        val sourceUrl = item.getSourceURL()
        val apiCall = client.flagItem(
            itemSocialActivityId,
            sectionIdToReportWhenFlagged,
            sourceUrl,
            type,
            commentId,
            commentAuthorId
        )
        // Only the subscription is placed on I/O; the answer is delivered on that same thread.
        return apiCall.subscribeIo()
    }

    /**
     * Fetches the user's boards and mirrors each one into a local section with its root topic
     * before the answer is emitted.
     */
    fun fetchBoards(): Observable<BoardsResponse> {
        // No scheduler is set here, so with the synchronous RxJava2 adapter the request runs on
        // whatever thread subscribes; the caller chooses it.
        val apiCall = client.getAllBoards()
        val updater = BoardSectionUpdater()
        return apiCall.doOnNext(updater)
    }

    /**
     * Fetches the boards of section's board and stores the first board's root topic on that
     * section. As with fetchBoards, the request runs on the subscribing thread.
     */
    fun fetchBoardsForSection(section: Section): Observable<BoardsResponse> {
        val apiCall = client.getBoards(section.boardId)
        val updater = SectionRootTopicUpdater(section)
        return apiCall.doOnNext(updater)
    }

    /**
     * Brings [section]'s board up to date from the server (its root topic and subsections); the
     * same request as [fetchBoardsForSection].
     */
    fun syncBoard(section: Section): Observable<BoardsResponse> = fetchBoardsForSection(section)

    /**
     * Sections matching [query], grouped by category; [seeMore] names the kind of list asked for
     * ("vertical" for topics to make boards from).
     */
    fun fetchSearchResults(query: String, seeMore: String): Observable<List<flipboard.model.SearchResultCategory>> =
        client.searchSectionCategories(query, seeMore, null)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .map { it.stream ?: emptyList() }

    /** The user's boards (same as [fetchBoards]). */
    fun boards(): Observable<BoardsResponse> = fetchBoards()

    /** The API itself, by the call some callers use; same as [client]. */
    fun api(): FlipboardApi = client

    /** The user's boards, each with the magazines attached to it; same as [fetchBoards]. */
    fun getMagazines(): Observable<BoardsResponse> = fetchBoards()

    /**
     * A short link (and the permalink) to share the magazine [magazineId] titled [title];
     * [invite] makes it a link that invites the receiver to contribute.
     */
    fun getShortenedUrl(
        activity: FlipboardActivity,
        title: String?,
        magazineId: String,
        imageUrl: String?,
        invite: Boolean,
        rootTopicId: String?
    ): Observable<Pair<String, String>> = shortenSectionUrl(activity, magazineId, title, imageUrl, invite, rootTopicId)

    /** The community groups the user is a member of, same as [fetchCommunityGroups]. */
    fun getCommunities(): Observable<List<flipboard.model.Magazine>> =
        fetchCommunityGroups().map { groups ->
            groups.map { group ->
                flipboard.model.Magazine(
                    remoteid = group.remoteId,
                    title = group.title,
                    description = group.description,
                    magazineVisibility = MagazineVisibility.fromKey(group.visibility),
                    magazineTarget = group.magazineTarget,
                    author = flipboard.model.Author(userid = group.authorId),
                    service = group.service,
                    imageURL = group.imageUrl,
                    magazineDateCreated = group.dateCreated,
                    magazineCategory = group.category,
                    magazineIsDefault = group.isDefault,
                )
            }
        }

    /** The API, by the name magazine creation reaches it under. */
    val flipboardApi: FlipboardApi
        get() = client

    /**
     * Lists the community groups of the signed-in user; a logged-out user gets an empty list at
     * once, with no request.
     */
    fun fetchCommunityGroups(): Observable<List<Magazine>> {
        val manager = FlipboardManager.instance
        val user = manager.user
        val isLoggedOut = user.isLoggedOut()
        val result = if (!isLoggedOut) {
            // Goes through the manager's flap client rather than this instance's client.
            val flapClient = manager.flapClient
            val userId = user.uid
            val call = flapClient.client.getCommunityMembers(userId)
            val observable = call.subscribeIo()
            val extractMagazines = CommunityListExtractor()
            // A missing community list becomes an empty list.
            observable.map(extractMagazines)
        } else {
            Observable.just(emptyList<Magazine>())
        }
        return result
    }

    /**
     * Finds the entry userCommsId in the server's answer. A missing entry fails the stream with
     * NoSuchElementException, which is logged as non-fatal and then passed on.
     */
    fun fetchUserComms(userCommsId: String): Observable<UserCommsItem> {
        val apiCall = client.getEduUsersById(userCommsId)
        val observable = apiCall.subscribeIo()
        val finder = UserCommsFinder(userCommsId)
        val mappedObservable = observable.map(finder)
        val errorHandler = CommsErrorLogger()
        val errorObservable = mappedObservable.doOnError(errorHandler)
        return errorObservable
    }

    /**
     * Loads the personalised recommendation feed, with the two limits embedded in the section id.
     */
    fun fetchForYouRecommendations(
        topicCount: Int,
        magazineCount: Int
    ): Observable<FeedItemStream> {
        // Example: topicCount 5 and magazineCount 3 end the id with
        // magazineMoreFollow.limit=3:topicMoreFollow.limit=5.
        val json =
            "auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=$magazineCount:topicMoreFollow.limit=$topicCount"
        // No scheduler is applied, so the request runs on the subscribing thread.
        val apiCall = client.updateFeedFlushed(json)
        return apiCall
    }

    /**
     * Fetches the commentary for the items and all their cross posts in one request, attaches each
     * returned entry to the feed item it belongs to, and emits all returned entries as one list.
     */
    fun fetchCrossPostCommentary(vararg items: FeedItem): Single<List<CommentaryResult.Item<FeedItem>>> {
        // With no items, it returns an empty list without a request.
        if (items.isEmpty()) {
            return Single.just(emptyList<CommentaryResult.Item<FeedItem>>())
        }
        // Maps each social activity id to the item or cross post it came from, so that answers can
        // be matched back; items without an id are skipped.
        val socialItems = ArrayMap<String, FeedItem>()
        val socialActivityIds = ArrayList<String>()
        for (item in items) {
            val activityId = item.getSocialActivityId()
            if (activityId != null) {
                socialItems[activityId] = item
                // An id seen twice is requested twice, and the map keeps the last item for it. For
                // example, two items where the first has one cross post, all with ids, send three
                // ids.
                socialActivityIds += activityId
            }
            val crossPosts = item.getCrossPosts()
            if (crossPosts != null) {
                for (crossPost in crossPosts) {
                    val crossPostActivityId = crossPost.getSocialActivityId()
                    if (crossPostActivityId != null) {
                        socialItems[crossPostActivityId] = crossPost
                        socialActivityIds += crossPostActivityId
                    }
                }
            }
        }
        val apiCall = client.getCommentary(socialActivityIds, true)
        val observable = apiCall.subscribeIo()
        val predicate = HasCommentaryItems()
        // Answers without items are dropped, so the Single then emits an empty list rather than
        // failing.
        val filtered = observable.filter(predicate)
        val flatMap = filtered.flatMap(object : Function<CommentaryResult<FeedItem>, ObservableSource<out CommentaryResult.Item<FeedItem>>> {
            override fun apply(it: CommentaryResult<FeedItem>): ObservableSource<out CommentaryResult.Item<FeedItem>> {
                return Observable.fromIterable(it.items)
            }
        })
        // The applier changes the feed items in place as a side effect; an entry whose id was not
        // asked for is still emitted but is attached to nothing.
        val applier = CommentaryApplier(socialItems)
        val doOnNext = flatMap.doOnNext(applier)
        // toList waits for the request to complete and collects every entry in answer order.
        return doOnNext.toList()
    }

    /**
     * Expands a short link and fails with a timeout after ten seconds; a timeout is logged as
     * non-fatal and passed on. Unlike shortenUrl, there is no main-thread switch and no lifecycle
     * binding.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        val apiCall = client.lengthenUrl(url)
        val observable = apiCall.subscribeIo()
        val timeoutObservable = observable.timeout(10L, TimeUnit.SECONDS)
        val errorHandler = LengthenTimeoutLogger()
        val errorObservable = timeoutObservable.doOnError(errorHandler)
        return errorObservable
    }

    /**
     * Searches with a result count and keeps only the topic and magazine categories of the answer;
     * a null stream gives an empty list.
     */
    fun searchSections(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        val apiCall = client.searchSectionsWithCount(searchQuery, resultCount)
        val observable = apiCall.subscribeIo()
        val filter = SearchCategoryFilter()
        return observable.map(filter)
    }

    /**
     * Sends the user state as a form body whose single data field holds the state's JSON,
     * URL-encoded and UTF-8, wrapped in GzipRequestBody, together with the state's user id and
     * revision.
     */
    fun putUserState(newState: UserState): Observable<UserState> {
        val observable = Observable.just(newState)
        // Serialising the state is done on the computation scheduler, and the request itself is
        // subscribed on I/O.
        val inputObservable = observable.subscribeOnComputation()
        val putObservable = inputObservable.flatMap { state ->
            val mediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
            val stateData = state.state.data
            val json = JsonUtil.toJson(stateData)
            // The JSON is URL-encoded because it travels as the value of a form field; unencoded,
            // characters such as & or = in it would split the field.
            val encoded = "data=${HttpUtil.urlEncode(json)}"
            val bytes = encoded.toByteArray(Charsets.UTF_8)
            val requestBody = bytes.toRequestBody(mediaType)
            val gzipRequestBody = GzipRequestBody(requestBody)
            val userId = state.userid
            val revision = state.revision
            val apiCall = client.putUserState(userId, revision, gzipRequestBody)
            apiCall.subscribeOn(Schedulers.io())
        }
        return putObservable
    }

    /**
     * Streams the search answer as a series of items, keeps those with both a category list and a
     * category title, and emits them together.
     */
    fun searchSectionsFull(searchQuery: String): Single<List<SearchResultItem>> {
        val apiCall = client.searchSectionsSimple(searchQuery)
        val observable = apiCall.subscribeIo()
        val parser = SearchResultParser()
        val parsedObservable = observable.map(parser)
        // The flatMap turns each parsed list into separate items, so they can be filtered one by
        // one.
        val flattenedObservable = parsedObservable.flatMap(ListFlattener<SearchResultItem>())
        val itemChecker = NonEmptySearchItemCheck()
        val filtered = flattenedObservable.filter(itemChecker)
        return filtered.toList()
    }

    /**
     * Searches without a result count and keeps the categories that have at least one item.
     */
    fun searchCategories(searchQuery: String): Observable<List<SearchResultCategory>> {
        val apiCall = client.searchSectionsWithCount(searchQuery, null)
        val observable = apiCall.subscribeIo()
        val filter = NonEmptyCategoryFilter()
        return observable.map(filter)
    }

    /**
     * Searches by type and emits each category response that has items as an element of its own,
     * rather than as a list.
     */
    fun searchSectionsByType(
        searchQuery: String,
        searchType: String
    ): Observable<SectionSearchResponse> {
        val apiCall = client.searchSectionsMedium(searchQuery, searchType)
        val observable = apiCall.subscribeIo()
        val parser = SectionSearchParser()
        val parsedObservable = observable.map(parser)
        val flattenedObservable = parsedObservable.flatMap(ListFlattener<SectionSearchResponse>())
        val checker = HasSectionSearchItems()
        val filtered = flattenedObservable.filter(checker)
        return filtered
    }

    /**
     * The rest of the results of the category [searchType] names (the "more" key a category of
     * [search] gave), as one category; categories without results are left out.
     */
    fun searchSectionsSeeMore(
        searchQuery: String,
        searchType: String?
    ): Observable<List<flipboard.model.SearchResultCategory>> =
        searchCategoryStream(client.searchSectionsMedium(searchQuery, searchType))

    /** The sections matching [searchQuery], by category (topics, magazines, people, stories...). */
    fun search(searchQuery: String): Observable<List<flipboard.model.SearchResultCategory>> =
        searchCategoryStream(client.searchSectionsMedium(searchQuery, null))

    /**
     * The accounts of other services matching [searchQuery], each with the group ([categoryList])
     * and sub-category ([categoryTitle]) it is listed under.
     */
    fun searchSocial(searchQuery: String): Single<List<SearchResultItem>> = searchSectionsFull(searchQuery)

    /**
     * Suggestions while the user types [searchQuery]: the first results of every category in one
     * answer ([type] names the kind of search for the server's counts).
     */
    fun autosuggest(searchQuery: String, type: String): Observable<SectionSearchResponse> =
        client.searchSectionsSimple(searchQuery).subscribeIo()
            .map { body ->
                val categories = StreamUtil.toList(JsonUtil.fromJsonStreaming(body.byteStream(), SectionSearchResponse::class.java))
                // Merges all categories into one response named after type; for example,
                // categories with 2 and 3 items give one response with 5 items, in answer order.
                SectionSearchResponse().apply {
                    category = type
                    searchResultItems = categories.flatMap { it.searchResultItems }
                }
            }

    /** The categories a streamed search answer holds, those without results left out. */
    private fun searchCategoryStream(apiCall: Observable<ResponseBody>): Observable<List<flipboard.model.SearchResultCategory>> =
        apiCall.subscribeIo().map { body ->
            StreamUtil.toList(JsonUtil.fromJsonStreaming(body.byteStream(), flipboard.model.SearchResultCategory::class.java))
                .filter { it.searchResultItems.isNotEmpty() }
        }

    /**
     * Reads the first JSON object of the peeked answer and resets the user when its isResetUser
     * check is true; an empty answer, or one without the flag, changes nothing.
     */
    private fun checkResetUser(body: ResponseBody) {
        val stream = JsonUtil.fromJsonStreamingGson(body.byteStream(), ResetUserResponse::class.java)
        if (stream.hasNext() && stream.next().isResetUser()) {
            FlipboardManager.instance.resetUser()
        }
        stream.close()
    }

    /**
     * Builds a Retrofit builder on httpClient with both RxJava adapters, the shared Gson instance
     * as converter and the current base URL.
     */
    private fun createRetrofitBuilder(httpClient: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        val adapterFactory = RxJava2CallAdapterFactory.create()
        // Retrofit asks the adapter factories in order, and the RxJava2 factory handles only
        // RxJava2 types, so the RxJava3 factory gets the endpoints that use RxJava3 types.
        builder.addCallAdapterFactory(adapterFactory)
        // The few endpoints declared with RxJava 3 types get their own adapter.
        builder.addCallAdapterFactory(retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory.create())
        builder.client(httpClient)
        val baseUrl = FlapBaseUrlOverride.baseUrl
        val formattedUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        builder.baseUrl(formattedUrl)
        // Uses the app's shared Gson, so the models parse with the same adapters as elsewhere in
        // the app.
        builder.addConverterFactory(GsonConverterFactory.create(JsonUtil.getGson()))
        return builder
    }

    /**
     * Turns a shorten-section answer into the short link and its permalink; a failure flag or a
     * missing link fails the stream. For example, result s with no permalink gives the pair (s,
     * s).
     */
    private class ShortenSectionMapper : Function<ShortenSectionResponse, Pair<String, String>> {
        override fun apply(response: ShortenSectionResponse): Pair<String, String> {
            if (!response.success) {
                val errorMessage = response.errormessage
                throw RuntimeException(errorMessage)
            }
            val result = response.result ?: throw RuntimeException("shortenSection answered no link")
            val permalink = response.permalink ?: result
            return Pair(result, permalink)
        }
    }

    /**
     * Shows a generic error dialog on the activity for any error; it does not look at the error
     * itself.
     */
    private class SectionErrorDialog(private val activity: FlipboardActivity) : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            val dialog = SimpleDialogFragment()
            val titleRes = R.string.error_title
            dialog.setTitleId(titleRes)
            val messageRes = R.string.error_message
            dialog.setMessageId(messageRes)
            val fragmentManager = activity.supportFragmentManager
            dialog.show(fragmentManager, "error")
        }
    }

    /**
     * Reports only the timeouts produced by the timeout operator; other errors pass through
     * without being logged here.
     */
    private class TimeoutLogger : (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            val isTimeout = throwable is TimeoutException
            if (isTimeout) {
                ErrorReporter.logNonFatal(throwable)
            }
        }
    }

    /**
     * Stores a successful short link into args under the reference-link key; failures and a null
     * bundle leave it untouched.
     */
    private class ReferenceLinkSaver(private val args: Bundle?) : (ShortenURLResponse) -> Unit {
        override fun invoke(response: ShortenURLResponse) {
            val isSuccess = response.success
            if (isSuccess && args != null) {
                val key = "flipboard.extra.reference.link"
                val result = response.result
                args.putString(key, result)
            }
        }
    }

    private class ShortenUrlZipper : BiFunction<ShortenURLResponse, ShortenURLResponse, ShortenURLMultipleLinkResponse> {
        /**
         * The first argument is the answer without itemId and the second the answer with it, as
         * shortenArticleLinks passes them; their links fill the two fields in that order.
         */
        override fun apply(nonCrediblatarResponse: ShortenURLResponse, noTrackerResponse: ShortenURLResponse): ShortenURLMultipleLinkResponse {
            val nonCrediblatarUrl = nonCrediblatarResponse.result
            val noTrackerUrl = noTrackerResponse.result
            return ShortenURLMultipleLinkResponse(nonCrediblatarUrl, noTrackerUrl)
        }
    }

    /**
     * Runs after each like or unlike answer. It fails the stream for an unsuccessful answer or any
     * code other than 200; otherwise it submits a usage event, logs ad like URLs and updates the
     * user's liked flag.
     */
    private class LikeUsageTracker(
        private val shouldLike: Boolean,
        private val section: Section,
        private val item: FeedItem,
        private val isPromotedItem: Boolean,
        private val navFrom: String,
        private val filter: UsageEvent.Filter?
    ) : (FlapObjectResult<*>) -> Unit {
        override fun invoke(result: FlapObjectResult<*>) {
            val code = result.code
            val isSuccess = result.success
            // Throwing here, inside doOnNext, turns the answer into an error, which makes
            // likeItem's revert handler undo the optimistic change.
            if (!isSuccess || code != 200) {
                val errorMessage = result.errormessage
                throw IOException(errorMessage)
            }
            val eventCategory = UsageEvent.EventCategory.item
            val eventAction = if (shouldLike) {
                UsageEvent.EventAction.like
            } else {
                UsageEvent.EventAction.unlike
            }
            val service = item.getService()
            val usageEvent = UsageEventFactory.create(
                eventCategory,
                eventAction,
                section,
                item,
                service
            )
            // For an item that is itself a section, the method field carries that section's remote
            // id, which may be null.
            if (item.isSection()) {
                val feedSection = item.getSection()
                val remoteId = feedSection?.remoteid
                usageEvent.set(UsageEvent.CommonEventData.method, remoteId)
            }
            // The promoted mark is set only on likes of promoted items, never on unlikes.
            if (shouldLike && isPromotedItem) {
                usageEvent.set(UsageEvent.CommonEventData.promoted, true)
            }
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            if (filter != null) {
                usageEvent.set(UsageEvent.CommonEventData.filter, filter)
            }
            usageEvent.submit(true)
            val adMetricValues = item.getAdMetricValues()
            // Ad like-tracking URLs are logged only on a like, and only for items that carry ad
            // metrics.
            if (shouldLike && adMetricValues != null) {
                val loggingUrls = adMetricValues.getLike()
                val flintAd = item.getFlintAd()
                val permitFallbackUrl = true
                AdService.logUrls(loggingUrls, flintAd, permitFallbackUrl, false)
            }
            val manager = FlipboardManager.instance
            val user = manager.user
            user.setLikedFlag(shouldLike)
        }
    }

    /**
     * Sets the item back to the state it had before likeItem changed it: when shouldLike is false,
     * the item was liked before.
     */
    private class LikeRevertHandler(private val item: FeedItem, private val shouldLike: Boolean) : (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            val currentlyLiked = !shouldLike
            item.setLiked(currentlyLiked)
        }
    }

    /**
     * Keeps the reserved upload URL together with the bitmap for the next steps; a failure flag or
     * a missing URL fails the stream.
     */
    private class BitmapUploadMapper(private val bitmap: Bitmap) : (FlapObjectResult<String>) -> Pair<String, Bitmap> {
        override fun invoke(response: FlapObjectResult<String>): Pair<String, Bitmap> {
            val success = response.success
            if (!success) {
                val errorMessage = response.errormessage
                throw RuntimeException(errorMessage)
            }
            val result = response.result ?: throw RuntimeException("reserveURL answered no URL")
            return Pair(result, bitmap)
        }
    }

    /**
     * Returns a new bitmap turned by angle degrees, with filtering. For 90 or 270 degrees, width
     * and height swap; for example, 4000×3000 becomes 3000×4000.
     */
    private fun rotateBitmap(bitmap: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        val width = bitmap.width
        val height = bitmap.height
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        return rotatedBitmap
    }

    /**
     * Unlike the reservation mapper, this checks only for a URL: any answer that carries one
     * counts as a success.
     */
    private class ImageUploadResultMapper(private val bitmap: Bitmap) : (FlapObjectResult<String>) -> Pair<String, Bitmap> {
        override fun invoke(response: FlapObjectResult<String>): Pair<String, Bitmap> {
            val url = response.result
            if (url != null) {
                return Pair(url, bitmap)
            } else {
                val errorMessage = response.errormessage
                throw RuntimeException(errorMessage)
            }
        }
    }

    // Rotates the bitmap according to the EXIF orientation of the source image and encodes it as JPEG
    private class ImageOrientationFixer(
        private val context: Context,
        private val uri: Uri,
        private val service: FlipboardApiService
    ) : (Pair<String, Bitmap>) -> Triple<String, Bitmap, ByteArray> {
        override fun invoke(input: Pair<String, Bitmap>): Triple<String, Bitmap, ByteArray> {
            val remoteImageUrl = input.first
            var finalBitmap = input.second
            // Opens a fresh stream on the uri only to read the EXIF data; use closes it, and a
            // null stream leaves the bitmap unrotated.
            val inputStream = context.contentResolver.openInputStream(uri)
            inputStream?.use { stream ->
                val exifInterface = ExifInterface(stream)
                // 0 is returned when the tag is missing, and it matches no branch below.
                val orientation = exifInterface.getAttributeInt("Orientation", 0)
                // The standard EXIF orientation values 3, 6 and 8 mean the image has to be turned
                // 180, 90 and 270 degrees clockwise; any other value leaves it as it is.
                when (orientation) {
                    3 -> finalBitmap = service.rotateBitmap(finalBitmap, 180.0F)
                    6 -> finalBitmap = service.rotateBitmap(finalBitmap, 90.0F)
                    8 -> finalBitmap = service.rotateBitmap(finalBitmap, 270.0F)
                }
            }
            val outputStream = ByteArrayOutputStream()
            // Quality 100 asks for the highest JPEG quality; these bytes, not the source file, are
            // what gets uploaded.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            val byteArray = outputStream.toByteArray()
            return Triple(remoteImageUrl, finalBitmap, byteArray)
        }
    }

    /**
     * Mirrors every board of the answer into a local section: it finds or creates the section,
     * records the board's root topic and saves it.
     */
    private class BoardSectionUpdater : (BoardsResponse) -> Unit {
        override fun invoke(response: BoardsResponse) {
            val sections = response.results
            for (section in sections) {
                val remoteId = section.remoteid
                val boardId = section.boardId
                // Boards without a remote id or board id cannot be mapped, so they are reported
                // with their JSON and skipped, and the loop goes on.
                if (remoteId.isNotEmpty() && !boardId.isNullOrEmpty()) {
                    val feedType = section.feedType
                    val title = section.title
                    val service = section.service
                    val sectionResult = FlipboardManager.instance.user
                        .findOrCreateSection(remoteId, feedType, title, service, null, false)
                    val meta = sectionResult.meta
                    val rootTopicGroup = section.rootTopic
                    // A board without a root topic gets a fixed marker, so the field is always set
                    // on sections written here.
                    val rootTopic = rootTopicGroup?.remoteid ?: "no_root_topic-bag_board"
                    meta.rootTopic = rootTopic
                    sectionResult.save()
                    continue
                }
                val exception = IllegalStateException("board remoteid or boardId should not be null or empty")
                val json = JsonUtil.toJson(section)
                ErrorReporter.reportError(exception, json)
            }
        }
    }

    /**
     * Records the root topic of the first board in the answer on section and saves it; an empty
     * result list makes first() throw, which fails the stream.
     */
    private class SectionRootTopicUpdater(private val section: Section) : (BoardsResponse) -> Unit {
        override fun invoke(response: BoardsResponse) {
            val meta = section.meta
            val results = response.results
            val boardSection = results.first()
            val rootTopicGroup = boardSection.rootTopic
            val rootTopic = rootTopicGroup?.remoteid ?: "no_root_topic-bag_board"
            meta.rootTopic = rootTopic
            section.save()
        }
    }

    private class CommunityListExtractor : (CommunityListResult) -> List<Magazine> {
        override fun invoke(result: CommunityListResult): List<Magazine> {
            val communities = result.communities
            return communities ?: emptyList()
        }
    }

    /**
     * Returns the first valid result whose id matches; for example, for id b and results a
     * (valid), b (invalid), b (valid), it returns the second b. With no valid match, it throws.
     */
    private class UserCommsFinder(private val userCommsId: String) : (UserCommsResponse) -> UserCommsItem {
        override fun invoke(response: UserCommsResponse): UserCommsItem {
            val results = response.results
            val validResults = results.filter { it.isValid() }
            for (validResult in validResults) {
                val id = validResult.id
                if (id == userCommsId) {
                    return validResult
                }
            }
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }
    }

    /**
     * Logs every error as non-fatal; doOnError still passes the error on after this.
     */
    private class CommsErrorLogger : Function1<Throwable, Unit> {
        override fun invoke(throwable: Throwable) {
            ErrorReporter.logNonFatal(throwable)
        }
    }

    /**
     * Lets through only answers with a non-null, non-empty item list.
     */
    private class HasCommentaryItems : Predicate<CommentaryResult<FeedItem>> {
        override fun test(it: CommentaryResult<FeedItem>): Boolean {
            val items = it.items
            return if (items != null) {
                val isEmpty = items.isEmpty()
                !isEmpty
            } else {
                false
            }
        }
    }

    /**
     * Links each commentary entry to the feed item requested under its id and gives that item the
     * entry as new commentary.
     */
    private class CommentaryApplier(private val socialIdMap: ArrayMap<String, FeedItem>) : Function1<CommentaryResult.Item<FeedItem>, Unit> {
        override fun invoke(item: CommentaryResult.Item<FeedItem>) {
            val socialId = item.id
            val feedItem = socialIdMap[socialId]
            if (feedItem != null) {
                item.item = feedItem
                val isNewCommentary = true
                feedItem.setNewCommentary(item, isNewCommentary)
            }
        }
    }

    private class LengthenTimeoutLogger : Function1<Throwable, Unit> {
        override fun invoke(throwable: Throwable) {
            val isTimeout = throwable is TimeoutException
            if (isTimeout) {
                ErrorReporter.logNonFatal(throwable)
            }
        }
    }

    /**
     * Keeps only the categories equal to the topic or magazine feed-type constants, and treats a
     * null stream as empty.
     */
    private class SearchCategoryFilter : Function1<SearchResultStream, List<SearchResultCategory>> {
        override fun invoke(it: SearchResultStream): List<SearchResultCategory> {
            val streamResult = it.stream ?: emptyList()
            val filteredStream = streamResult.filter { category ->
                (category.category == SearchResultItem.FEED_TYPE_TOPIC) || (category.category == SearchResultItem.FEED_TYPE_MAGAZINE)
            }
            return filteredStream
        }
    }

    /**
     * Parses the body as a stream of JSON objects, read one by one into a list.
     */
    private class SearchResultParser : Function1<ResponseBody, List<SearchResultItem>> {
        override fun invoke(it: ResponseBody): List<SearchResultItem> {
            val json = JsonUtil.fromJsonStreaming(it.byteStream(), SearchResultItem::class.java)
            val result = StreamUtil.toList(json)
            return result
        }
    }

    /**
     * Rejects a null item, and any item with a blank category list or a blank category title.
     */
    private class NonEmptySearchItemCheck : Predicate<SearchResultItem> {
        override fun test(it: SearchResultItem?): Boolean {
            val categoryList = it?.categoryList
            if (categoryList.isNullOrBlank()) {
                return false
            }
            val categoryTitle = it.categoryTitle
            return !categoryTitle.isNullOrBlank()
        }
    }

    private class NonEmptyCategoryFilter : Function1<SearchResultStream, List<SearchResultCategory>?> {
        override fun invoke(it: SearchResultStream): List<SearchResultCategory>? {
            val streamResult = it.stream
            val filteredStream = streamResult?.filter { category ->
                category.searchResultItems.hasElements()
            }
            return filteredStream
        }
    }

    /**
     * Parses the body as a stream of category responses, read one by one into a list.
     */
    private class SectionSearchParser : Function1<ResponseBody, List<SectionSearchResponse>> {
        override fun invoke(it: ResponseBody): List<SectionSearchResponse> {
            val json = JsonUtil.fromJsonStreaming(it.byteStream(), SectionSearchResponse::class.java)
            val result = StreamUtil.toList(json)
            return result
        }
    }

    /**
     * Rejects null responses and those whose item list is null or empty.
     */
    private class HasSectionSearchItems : Predicate<SectionSearchResponse> {
        override fun test(it: SectionSearchResponse?): Boolean {
            val searchResultItems = it?.searchResultItems
            return searchResultItems != null && searchResultItems.isNotEmpty()
        }
    }

    private class CategoryWithItemsFilter : Function1<SearchResultStream, List<SearchResultCategory>?> {
        override fun invoke(it: SearchResultStream): List<SearchResultCategory>? {
            val items = it.stream
            val categoryWithItems = items?.filter { category ->
                val searchResultItems = category.searchResultItems
                searchResultItems?.isNotEmpty() ?: false
            }
            return categoryWithItems
        }
    }

    /**
     * execute blocks until the answer arrives, so this has to run off the main thread, and
     * fetchStaticFile places it on I/O. An IOException thrown here becomes an error of the stream.
     */
    private class CallExecutor : (Call<ResponseBody>) -> retrofit2.Response<ResponseBody> {
        override fun invoke(call: Call<ResponseBody>): retrofit2.Response<ResponseBody> {
            return call.execute()
        }
    }

    /**
     * Accepts the answer when either of the two server header names is present, whatever the
     * status code.
     */
    private class FlipboardHeaderChecker : (retrofit2.Response<ResponseBody>) -> Unit {
        override fun invoke(response: retrofit2.Response<ResponseBody>) {
            val names = response.headers().names()
            val containsFlipboardHeader =
                names.contains("X-Flipboard-Server") || names.contains("x-amz-meta-flipboard")
            // Without those headers, the body is taken to come from some other page on the
            // network, such as a sign-in portal, and is not used as the file.
            if (!containsFlipboardHeader) {
                throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
            }
        }
    }
}

/**
 * Sends each request to the server that [baseUrl] names at the time of the request (the base-URL
 * setting), so a changed setting applies from the next request on, also to clients made before
 * the change.
 */
fun followBaseUrl(baseUrl: () -> String): Interceptor = Interceptor { chain ->
    val request = chain.request()
    // A setting that cannot be parsed as a URL leaves the request as it is.
    val current = baseUrl().toHttpUrlOrNull()
    // Only scheme, host and port are compared and replaced; path and query stay as Retrofit built
    // them, so a path in the setting is not applied.
    if (current == null || (request.url.scheme == current.scheme && request.url.host == current.host && request.url.port == current.port)) {
        chain.proceed(request)
    } else {
        // Example: a request built for one host on port 443, while the setting names another host
        // over http on port 8080, goes out over http to that other host on port 8080 with the same
        // path and query.
        val url = request.url.newBuilder().scheme(current.scheme).host(current.host).port(current.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }
}
