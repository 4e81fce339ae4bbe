/*
 * Prints the fixed version string 1.5.2 to standard output when run.
 */
package air.com.dalvelix.express;

public class GetVersionCode {

	public static void main(String[] args) {
		System.out.println("1.5.2");
	}

}
