package toolbox

import android.graphics.Bitmap
import app.ads2.ImageManager
import io.reactivex.Observable

/** Loads the request as a bitmap, at the size given to resize() if any. */
fun ImageManager.ImageRequestBuilder.asBitmapObservable(): Observable<Bitmap> = resizedBitmap()
