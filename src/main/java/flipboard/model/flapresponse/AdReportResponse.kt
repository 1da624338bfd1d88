package flipboard.model.flapresponse

/**
 * The answer to an ad report.
 */
class AdReportResponse : FlipboardBaseResponse() {
    /** Where the report's attachments go, when the server wants them. */
    var presignedUrl: String? = null
}
