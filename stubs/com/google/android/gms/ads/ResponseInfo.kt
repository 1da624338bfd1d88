// Stand-in for Google Mobile Ads' ResponseInfo (com.google.android.gms.ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads

/** About the ad network response that filled an ad: the mediation adapter that delivered it. */
class ResponseInfo(val mediationAdapterClassName: String?, val responseId: String?)
