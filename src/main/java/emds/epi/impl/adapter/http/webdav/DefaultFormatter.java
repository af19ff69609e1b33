/*
 * Writes the property as one simple element holding its value.
 */
package emds.epi.impl.adapter.http.webdav;

public class DefaultFormatter implements PropertyFromatter {

    @Override
    public void formatProperty(MultiStatusResponse response, String name, String value) {
        response.createSimpleElement(name, value);
    }

}
