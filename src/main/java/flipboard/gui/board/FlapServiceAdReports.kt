package flipboard.gui.board

import app.flap.FlapService
import flipboard.model.AdReportingBodyFlapWrapper
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/*
 * The ad report calls, reached through the Flap service: they are requests of the Rx API
 * (FlipboardApi), made with the same HTTP client.
 */

/** Reports an ad the user flagged; the answer may carry a presigned URL for the attachments. */
fun FlapService.reportAd(
    queryId: String,
    sectionId: String,
    type: String,
    needsSignedUrl: Boolean,
    body: AdReportingBodyFlapWrapper
): Observable<AdReportResponse> =
    FlipboardManager.instance.flapClient.client.reportAd(queryId, sectionId, type, needsSignedUrl, body)

/** Uploads an ad report's attachments to the presigned URL; null parts are left out. */
fun FlapService.postAdInfo(
    presignedUrl: String,
    deviceInfo: String,
    screenshot: RequestBody?,
    ad: RequestBody?,
    metadata: RequestBody?
): Observable<Response<ResponseBody>> =
    FlipboardManager.instance.flapClient.client.postAdInfo(presignedUrl, deviceInfo, screenshot, ad, metadata)
