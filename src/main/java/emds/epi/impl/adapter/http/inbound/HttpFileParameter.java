/*
 * Holds one uploaded file from a multipart request: its bytes, the content type the client sent
 * and the client-side file name, alongside the inherited parameter name.
 */
package emds.epi.impl.adapter.http.inbound;

public class HttpFileParameter extends HttpParameter {

    private byte[] values;

    private String contentType;

    private String fileName;

    public HttpFileParameter(String parameterName, byte[] values, String contentType, String fileName) {
        super(parameterName);
        this.values = values;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    public byte[] getValues() {
        return values;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }
}
