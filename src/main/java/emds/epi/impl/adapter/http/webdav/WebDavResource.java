package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Interface to the WebDav resource provider
 *
 */
public interface WebDavResource {

	/**
	 * These are single-bit rights flags that are OR-ed into one mask. For example, read plus
	 * update gives 0x04 | 0x08 = 12, and all four flags give 15. A mask of 0 grants none of these
	 * rights.
	 */
	public static int WEB_DAV_DELETE 	= 0x01;
	public static int WEB_DAV_CREATE 	= 0x02;
	public static int WEB_DAV_READ 		= 0x04;
	public static int WEB_DAV_UPDATE 	= 0x08;

	/**
	 * returns true if the user has access
	 * @return true if the user has access
	 * @throws EpiBaseException the exception if the test for accessing the resource fails
	 */
	public boolean isAccessAllowed() throws EpiBaseException;

	/**
	 * returns true if the resource is existing
	 * @return true if the resource is existing
	 * @throws EpiBaseException the exception if the test for accessing the resource fails
	 */
	public boolean isExisting() throws EpiBaseException;

	/**
	 * returns the file name
	 * @return the file name
	 */
	public String getName();

	/**
	 * returns the child
	 * @param name is the name of the child
	 * @return the child
	 */
	public WebDavResource getChild(String name) throws EpiBaseException;

	/**
	 * test if this is a collection
	 * @return true in case of a collection
	 */
	public boolean isCollection();

	/**
	 * returns the collection
	 * @return the collection
	 */
	public List<WebDavResource> getCollection() throws EpiBaseException ;

	/**
	 * returns the reference to the parent
	 * @return the parent
	 */
	public WebDavResource getParent();

	/**
	 * returns the name of the parent
	 * @return the parent
	 */
	public String getParentName();

	/**
	 * imports the resource
	 * @param inputStream is the stream to the data
	 * @throws EpiBaseException 
	 */
	public void importResource(InputStream inputStream) throws EpiBaseException;

	/**
	 * returns the properties of the resource
	 * @return the properties of the resource
	 * @throws EpiBaseException the exception
	 */
	public Map<String,String> getProperties() throws EpiBaseException;

	/**
	 * returns the href of this resource
	 * @return the href of this resource
	 */
	public String getHRef();

	/**
	 * returns the local href of this resource
	 * @return the local href of this resource
	 */
	public String getHRefLocal();

	/**
	 * deletes the resource
	 * @throws EpiBaseException the exception
	 */
	public void delete() throws EpiBaseException;

	/**
	 * exports the resource
	 * @param response is the http response to write to
	 * @throws EpiBaseException the exception
	 */
	public void exportResource(HttpServletResponse response) throws EpiBaseException;

	/**
	 * returns to the message if the resource is a message
	 * @return the message
	 * @throws EpiBaseException 
	 */
	public Message getMessage() throws EpiBaseException;

}
