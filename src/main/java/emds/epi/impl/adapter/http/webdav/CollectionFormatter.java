/*
 * Writes a property as an element named after it, with an empty nested collection element only
 * when the value is non-empty.
 */
package emds.epi.impl.adapter.http.webdav;

public class CollectionFormatter implements PropertyFromatter {

    @Override
    public void formatProperty(MultiStatusResponse response, String name, String value) {
        response.createElement(name);
        if (value.length() > 0) {
            response.createElement("collection");
            response.close();
        }
        response.close();
    }

}
