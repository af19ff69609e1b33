/* Stand-in for the integration server's HTTP client library (host API, not part of the adapters): the channel side of an HTTP call. */
package emds.util.communication;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.ssl.CertificateCheckException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Implemented by an outbound channel that lets {@link HttpOutboundHandler} do the connection work:
 * the handler calls {@link #setOutputFlags}, then {@link #handleRequestParameter} to write the
 * request, and one of the response methods for the answer.
 */
public interface HttpOutboundCallback {

	/** Sets the connection flags (e.g. setDoOutput) before the request is written. */
	void setOutputFlags(HttpURLConnection connection);

	/** Sets the request headers and writes the request body. */
	void handleRequestParameter(HttpURLConnection connection, Map<String, Object> requestProperties,
			Map<String, Object> configurationProperties) throws EpiBaseException, IOException, CertificateCheckException;

	/** Status 200 with a response wanted: reads the response into result. */
	void handleResponse(int status, HttpURLConnection connection, Map<String, Object> result,
			Map<String, Object> configurationProperties, boolean optimizeForMassData) throws IOException, EpiBaseException;

	/** Status 200 without a response wanted. */
	void handleEmptyResponse(int status, HttpURLConnection connection, Map<String, Object> result,
			boolean optimizeForMassData) throws IOException, EpiBaseException;

	/** Any status other than 200. */
	void handleServerError(int status, HttpURLConnection connection, Map<String, Object> result)
			throws EpiBaseException, IOException;
}
