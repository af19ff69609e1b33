/* Stand-in for the integration server's HTTP operation kinds (host API, not part of the adapters). */
package emds.epi.decl.http;

/**
 * HTTP operation a processor is registered for. GET and POST requests are dispatched as
 * HTTP_GET and HTTP_POST, every other method (PROPFIND, PUT, DELETE, HEAD, OPTIONS, ...) as HTTP_ANY.
 */
public enum HTTP_OPERATION {
	HTTP_GET,
	HTTP_POST,
	HTTP_ANY
}
