package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.modell.Channel;

public abstract class HttpAdapterPostBase extends HttpAdapterBase {

    protected HttpAdapterConfigBase configuration;

    protected HttpAdapterPostBase() {
        super(HTTP_OPERATION.HTTP_POST);
    }

    protected HttpAdapterPostBase(HTTP_OPERATION... httpOperations) {
        super(httpOperations);
    }

    @Override
    public HttpAdapterConfigBase getConfiguration() {
        return configuration;
    }

    /**
     * Initializes the channel with the given channel configuration.
     *
     * @param configuration
     *            The configuration instance representing the current state of the running channel.
     * @throws EpiBaseException
     *             if the initialization fails
     */
    @Override
    public void init(Channel configuration) throws EpiBaseException {
        super.init(configuration);
        this.configuration = (HttpAdapterConfigBase) configuration;
    }

    /**
     * This method should return true, if an anonymous-certificate shall generate access in case of an anonymous call.
     *
     * @return true, if anonymous call shall generate an anonymous context.
     */
    public boolean grantAccessToAnonymousCertificate() {
        return configuration.isAllowAnonymousAccess();
    }

    public boolean checkSignersAgainstTrustStore() {
        return configuration.isCheckSignersAgainstTrustStore();
    }

    public boolean checkCertificateChain() {
        return configuration.isCheckCertificateChain();
    }

    public boolean checkCertificateValidity() {
        return configuration.isCheckCertificateValidity();
    }

}
