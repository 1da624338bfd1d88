package flipboard.model.flapresponse

/**
 * The answer to an ad report.
 */
class AdReportResponse : FlipboardBaseResponse()
