package zenratra.com.gitressette.contract;

/**
 * Receives on the main thread the result of a request made by HttpRequestHelper.
 */
public interface IHttpRequestHelper {

	void webPageResult(int keyReq, boolean err, Exception ex, String page);
}
