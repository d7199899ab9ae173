package fr.belmerix.gind.commons.utils.io;

/**
 * Stand-in for the commons utilities module of the larger program (file helpers): only the member
 * that the engine calls.
 */
public class FileUtil {

	/**
	 * The text after the last '.', or an empty string when there is none. "file:/x/orders.bpmn"
	 * gives "bpmn".
	 */
	public static String getExtension(String fileName) {
		return fileName.substring(fileName.lastIndexOf('.') + 1);
	}
}
