package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.StreamStepConfig;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of a generic http outbound channel.
 */
public class HttpOutboundGeneralChannel extends HttpOutboundConfig {

    
    /** is the request enabled */
    private boolean requestEnabled;
    
    
    /** is the response enabled */
    private boolean responseEnabled;
    
    /** is error response supported */
    private boolean errorEnabled;
    
    /** success status codes list formated as expression */
    private String statusCodes;
    
    /** error status codes list formated as expression */
    private String errorCodes;
    
    /** the http header definition */
    private List<Parameter> httpHeader;
    
    /** the query parameter definition */
    private List<Parameter> queryParameter;
    
    /** define how the outgoing body must be converted */
    private MessageSerializationConfig requestSerialization;
    
    /** the selected content type */
    private String contentType;

    /** define how the incoming body must be converted */
    private MessageSerializationConfig responseSerialization;
    
    /** define how the incoming error body must be converted */
    private MessageSerializationConfig errorSerialization;
    
    /** this are the filter option to tuning a message before sending */
    private List<StreamStepConfig> requestSteps = new ArrayList<StreamStepConfig>();
    
    /** this are the filter option to tuning a received response message */
    private List<StreamStepConfig> responseSteps = new ArrayList<StreamStepConfig>();

    /** this are the filter option to tuning a received error message */
    private List<StreamStepConfig> errorSteps = new ArrayList<StreamStepConfig>();    
    /** Creates a channel adapter configuration. */
    public HttpOutboundGeneralChannel(final String processScenarioID, final long ID) {
        // Both identifiers go to the base configuration unchanged; this class only adds the fields
        // below.
        super(processScenarioID, ID);

        // Success codes default to the single expression "200". errorCodes and contentType get no
        // default and stay null until set.
        statusCodes = "200";
    }


    /**
     * @return Returns the isRequestEnabled.
     */
    public boolean isRequestEnabled() {
        return requestEnabled;
    }
    /**
     * @param isRequestEnabled The isRequestEnabled to set.
     */
    public void setRequestEnabled(boolean isRequestEnabled) {
        this.requestEnabled = isRequestEnabled;
    }
    
    
    /**
     * @return Returns the isResponseEnabled.
     */
    public boolean isResponseEnabled() {
        return responseEnabled;
    }
    /**
     * @param isResponseEnabled The isResponseEnabled to set.
     */
    public void setResponseEnabled(boolean isResponseEnabled) {
        this.responseEnabled = isResponseEnabled;
    }



        
    /**
     * @return http header description
     */
    public List<Parameter> getHttpHeader() {
        // Null until setHttpHeader is called, unlike the step lists, which start as empty lists.
        return httpHeader;
    }
    
    
    /**
     * @param header http header description
     */
    public void setHttpHeader(final List<Parameter> header) {
        // The list is stored by reference, so later changes by the caller show up here.
        this.httpHeader = header;
    }
    


    /**
     * @return query parameter description
     */
    public List<Parameter> getQueryParameter() {
        // Null until setQueryParameter is called.
        return queryParameter;
    }
    
    
    /**
     * @param parameter the query parameter description to set
     */
    public void setQueryParameter(List<Parameter> parameter) {
        // The list is stored by reference, so later changes by the caller show up here.
        this.queryParameter = parameter;
    }
    
    /**
     * @return Returns the requestSerialization.
     */
    public MessageSerializationConfig getRequestSerialization() {
        return requestSerialization;
    }
    /**
     * @param requestSerialization The requestSerialization to set.
     */
    public void setRequestSerialization(MessageSerializationConfig requestSerialization) {
        this.requestSerialization = requestSerialization;
    }

    
    /**
     * @return Returns the response Serialization.
     */
    public MessageSerializationConfig getResponseSerialization() {
        return responseSerialization;
    }
    /**
     * @param msgSerialization The response Serialization to set.
     */
    public void setResponseSerialization(MessageSerializationConfig msgSerialization) {
        this.responseSerialization = msgSerialization;
    }
    

    /**
     * @return Returns the requestSteps.
     */
    public List<StreamStepConfig> getRequestSteps() {
        // Returns the held list itself, so changes by the caller alter this configuration.
        return requestSteps;
    }   
    /**
     * @param requestSteps The requestSteps to set.
     */
    public void setRequestSteps(List<StreamStepConfig> requestSteps) {
        // Replaces the initial empty list, and may replace it with null.
        this.requestSteps = requestSteps;
    }


    /**
     * @return Returns the response Steps.
     */
    public List<StreamStepConfig> getResponseSteps() {
        // Returns the held list itself, so changes by the caller alter this configuration.
        return responseSteps;
    }    
    /**
     * @param responseSteps The response Steps to set.
     */
    public void setResponseSteps(List<StreamStepConfig> responseSteps) {
        // Replaces the initial empty list, and may replace it with null.
        this.responseSteps = responseSteps;
    }


    /**
     * @return Returns the content-type.
     */
    public String getContentType() {
        return contentType;
    }
    /**
     * @param contentType The content-type to set.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }


    /**
     * @return Returns the status codes which indicate successfull operation as expression.
     */
    public String getStatusCodes() {
        // "200" unless it has been overwritten.
        return statusCodes;
    }
    /**
     * @param statusCodes The status codes which indicate successfull operation as expression to set.
     */
    public void setStatusCodes(String statusCodes) {
        this.statusCodes = statusCodes;
    }


    /**
     * @return Returns the error response serialization.
     */
    public MessageSerializationConfig getErrorSerialization() {
        return errorSerialization;
    }
    /**
     * @param msgSerialization Serialization for error response to set.
     */
    public void setErrorSerialization(MessageSerializationConfig msgSerialization) {
        this.errorSerialization = msgSerialization;
    } 
    
    
    /**
     * @return Returns the error Steps.
     */
    public List<StreamStepConfig> getErrorSteps() {
        // Returns the held list itself, so changes by the caller alter this configuration.
        return errorSteps;
    }  
    /**
     * @param errorSteps The error Steps to set.
     */
    public void setErrorSteps(List<StreamStepConfig> errorSteps) {
        // Replaces the initial empty list, and may replace it with null.
        this.errorSteps = errorSteps;
    }    
        
    /**
     * @return Returns the errorEnabled.
     */
    public boolean isErrorEnabled() {
        // When true, the editor enables the error serializer and the error codes field.
        return errorEnabled;
    }
    /**
     * @param errorEnabled The errorEnabled to set.
     */
    public void setErrorEnabled(boolean errorEnabled) {
        this.errorEnabled = errorEnabled;
    }    

    
    /**
     * @return Returns specific error codes as expression.
     */
    public String getErrorCodes() {
        // Null until set, because the constructor gives no default.
        return errorCodes;
    }
    /**
     * @param errorCodes specific error codes as expression to set.
     */
    public void setErrorCodes(String errorCodes) {
        this.errorCodes = errorCodes;
    }
}
