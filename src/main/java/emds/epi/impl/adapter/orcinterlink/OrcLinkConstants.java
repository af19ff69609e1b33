/*
 * Holds five named static int codes, valued 200 to 205, for the inter-link exchange.
 */
package emds.epi.impl.adapter.orcinterlink;

public class OrcLinkConstants {
	


	public static int OK_WITH_DATA = 200;
	public static int OK_ASYNCHRONOUS = 201;
	public static int OK_ALREADY_EXECUTED = 202;
	public static int EXEC_WITH_ERROR = 204;
	public static int OK_TIMEOUT_OCCURRED = 205;
	
}
