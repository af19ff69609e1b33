/*
 * Base type for request parameters, holding only the name; subclasses add text values or uploaded
 * file contents.
 */
package emds.epi.impl.adapter.http.inbound;

/**
 * Base class for HTTP request parameters
 *
 *
 */
public class HttpParameter {

    private String parameterName;

    public HttpParameter(String parameterName) {
        super();
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }

}
