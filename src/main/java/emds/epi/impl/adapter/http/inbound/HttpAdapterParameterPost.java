/*
 * Reads POST request parameters, and the content type decides how. A type containing "multipart"
 * is parsed as a form upload with Commons FileUpload, and any other type is left to the inherited
 * parser. For multipart bodies, each name in parameterNames becomes either a text parameter or a
 * file parameter that holds the whole upload in memory. Names absent from the body are left out of
 * the map.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.util.StreamHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Implements helper functions for plain POST request handling
 *
 *
 */
public class HttpAdapterParameterPost extends HttpAdapterParameter {

    public HttpAdapterParameterPost() {
        super(HTTP_OPERATION.HTTP_POST);
    }

    @Override
    protected Map<String, HttpParameter> parseParameters(HttpServletRequest request) throws EpiBaseException, IOException {
        String contentType = request.getContentType();
        // The check is a plain substring test, so "multipart/form-data; boundary=..." matches, and
        // a missing content type falls through to the inherited parser.
        if (contentType != null && contentType.contains("multipart")) {
            return parseMultipart(request);
        } else {
            return super.parseParameters(request);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, HttpParameter> parseMultipart(HttpServletRequest req) throws EpiBaseException, IOException {
        Map<String, HttpParameter> result = new HashMap<String, HttpParameter>();
        // Create a factory for disk-based file items
        FileItemFactory factory = new DiskFileItemFactory();
        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Parse the request
        List<FileItem> items = null;
        Map<String, FileItem> itemMap = new HashMap<String, FileItem>();
        // default the request encoding to utf-8 if none is set
        String encoding = req.getCharacterEncoding();
        // Set before parseRequest so the upload parser and the later getString calls decode text
        // fields with the same charset.
        if (encoding == null) {
            encoding = "utf-8";
            req.setCharacterEncoding(encoding);
        }
        try {
            items = upload.parseRequest(req);
            for (FileItem item : items) {
                // Keyed by field name, so when a name occurs twice in the body the later item
                // replaces the earlier one.
                itemMap.put(item.getFieldName(), item);
            }
        } catch (FileUploadException e) {
            throw new TechnicalException("Failed to parse formular data", e, true);
        }
        // Only the configured names are copied; extra fields in the body are ignored.
        for (String parameter : parameterNames) {
            if (itemMap.containsKey(parameter)) {
                FileItem item = itemMap.get(parameter);
                if (item.isFormField()) {
                    result.put(parameter, new HttpSimpleParameter(parameter, item.getString(encoding)));
                } else {
                    result.put(parameter, new HttpFileParameter(parameter, StreamHelper.readContent(item
                            .getInputStream()), item.getContentType(), item.getName()));
                }
            }
        }
        // the values are read above; drop the items' temporary files
        for (FileItem item : items) {
            item.delete();
        }
        return result;
    }

}
