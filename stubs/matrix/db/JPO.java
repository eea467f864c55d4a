// Stand-in for the platform's Java program objects: the platform programs (migration, data setup stamp) are
// not rebuilt; a call is logged with its program, method and arguments and answers 0 (success).
package matrix.db;

import java.util.Arrays;

import org.slf4j.LoggerFactory;

public class JPO {
	public static int invoke(Context ctx, String program, String[] initArgs, String method, String[] args) {
		LoggerFactory.getLogger("JPO").info("{}.{}({})", program, method, Arrays.toString(args));
		return 0;
	}
}
