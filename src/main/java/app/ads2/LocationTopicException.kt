package app.ads2

/**
 * throwable becomes the exception's cause and may be null; errorType is always required.
 */
class LocationTopicException(val errorType: ErrorType, val throwable: Throwable?) :
        RuntimeException(throwable) {

    /**
     * 위치 토픽 오류 유형
     */
    enum class ErrorType(val errorString: String) {
        /** 클라이언트 GPS Timeout */
        LOCATION_RETRIEVAL_TIMEOUT("client_gps_timeout"),
        /** 클라이언트 GPS 오류 */
        LOCATION_RETRIEVAL_ERROR("client_gps_error"),
        /** 서버 오류 */
        LOCAL_TOPIC_ERROR("server_error"),
        /** 서버 Timeout 오류 */
        LOCAL_TOPIC_TIMEOUT("server_timeout")
    }
}
