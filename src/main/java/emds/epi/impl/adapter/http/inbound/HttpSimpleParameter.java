/*
 * Text parameter holding one or more string values. The single-string constructor wraps its value,
 * so "abc" becomes the one-element array ["abc"].
 */
package emds.epi.impl.adapter.http.inbound;

public class HttpSimpleParameter extends HttpParameter {

    private String[] values;

    public HttpSimpleParameter(String parameterName, String[] values) {
        super(parameterName);
        this.values = values;
    }

    public HttpSimpleParameter(String parameterName, String values) {
        super(parameterName);
        this.values = new String[1];
        this.values[0] = values;
    }

    public String[] getValues() {
        return values;
    }
}
